// Stand-in for the MOGA Pivot app's Device and its DeviceThread (a host program's classes): just
// the fields and methods that the module's MogaPGP hooks read, call and hook.
package com.bda.controller.service;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

public class Device {
	final ControllerService mService;
	final BluetoothDevice mDevice;
	public int mControllerId;
	public final int[] mKey = new int[16];
	public final int[] mKeyOld = new int[16];
	public final float[] mAxis = new float[6];
	public final float[] mAxisOld = new float[6];
	public final int[] mState = new int[4];
	public final int[] mStateOld = new int[4];

	public Device(ControllerService service, BluetoothDevice device) {
		mService = service;
		mDevice = device;
	}

	void reset() {
		mControllerId = 0;
		Arrays.fill(mState, 0);
		Arrays.fill(mStateOld, 0);
	}

	/** Connects the device; the module's hook takes the place of run. */
	public class DeviceThread extends Thread {
		boolean mIsAlive = true;

		@Override
		public void run() {
		}

		void addDeviceToQueue(BlockingQueue<String> queue, String address) {
			queue.add(address);
		}

		void moveToBackOfQueue(BlockingQueue<String> queue) {
			queue.remove(mDevice.getAddress());
			queue.add(mDevice.getAddress());
		}
	}
}
