// Stand-in for the MOGA Pivot app's ControllerService (a host program's class): just the fields
// and methods that the module's MogaPGP hooks read, call and hook. onBind hands out the binder
// whose onTransact MogaPGP hooks.
package com.bda.controller.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bda.controller.IControllerService;

import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ControllerService extends Service {
	/** The controller names the service accepts. */
	public final HashSet<String> mIncludes = new HashSet<String>();
	public final ListenerManager mListenerManager = new ListenerManager();
	public final MonitorManager mMonitorManager = new MonitorManager();
	public final DeviceManager mDeviceManager = new DeviceManager();
	final BlockingQueue<String> connectQueue = new LinkedBlockingQueue<String>();
	final IControllerService.Stub mBinder = new IControllerService.Stub();

	@Override
	public void onCreate() {
		super.onCreate();
		loadFilterList();
	}

	void loadFilterList() {
		mIncludes.add("MOGA");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
