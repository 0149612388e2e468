// Stand-in for the MOGA Pivot app's listener manager (a host program's class), which tells the
// games' listeners of key, motion and state events: it records what it broadcasts, so that a run
// can show it.
package com.bda.controller.service;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerManager {
	public final List<String> broadcasts = new CopyOnWriteArrayList<String>();

	void broadcastKey(int controllerId, int keyCode, int action) {
		broadcasts.add("key id=" + controllerId + " keycode=" + keyCode + " action=" + action);
	}

	void broadcastMotion(int controllerId, int[] axes, float[] values, int[] precisionAxes, float[] precisionValues) {
		broadcasts.add("motion id=" + controllerId + " axes=" + Arrays.toString(axes) + " values="
				+ Arrays.toString(values) + " precision=" + Arrays.toString(precisionValues));
	}

	void broadcastState(int controllerId, int state, int action) {
		broadcasts.add("state id=" + controllerId + " state=" + state + " action=" + action);
	}
}
