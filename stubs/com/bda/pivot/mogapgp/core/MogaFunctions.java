// Stand-in for the MOGA Pivot app's MogaFunctions (a host program's class): the device-name
// checks that the module's MogaPGP hooks widen to the OUYA controller.
package com.bda.pivot.mogapgp.core;

public class MogaFunctions {
	public static boolean isMOGADevice(String name) {
		return name.toUpperCase().contains("MOGA");
	}

	public static boolean isProSPPDevice(String name) {
		return name.toUpperCase().contains("MOGA PRO");
	}
}
