// Stand-in for the MOGA SDK's Controller class that a game holds (a host program's class): just
// the members that the module's hooks look up, read and hook.
package com.bda.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

public class Controller {
	Context mContext;
	ControllerListener mListener;
	IControllerService mService;

	public Controller(Context context) {
		mContext = context;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		mListener = listener;
	}

	/** The connection to the MOGA service. */
	public class Connection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = IControllerService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	}
}
