// Stand-in for the MOGA Pivot app's monitor manager (a host program's class): it records what it
// broadcasts, so that a run can show it.
package com.bda.controller.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitorManager {
	public final List<String> broadcasts = new CopyOnWriteArrayList<String>();

	void broadcast(int type, int controllerId, String message) {
		broadcasts.add("monitor type=" + type + " id=" + controllerId + " " + message);
	}
}
