// Stand-in for the MOGA Pivot app's build flags (a host program's class), which MogaPGP turns on.
package com.bda.controller.service;

public class BuildOptions {
	public static boolean DEV = false;
	public static boolean LOG = false;
	public static boolean MONITOR = false;
}
