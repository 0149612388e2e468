// Stand-in for the MOGA Pivot app's device manager (a host program's class): register gives a
// device its controller id and records it.
package com.bda.controller.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManager {
	public final List<Device> devices = new CopyOnWriteArrayList<Device>();

	void register(Device device) {
		devices.add(device);
		device.mControllerId = devices.size();
	}
}
