// Stand-in for the MOGA service's binder interface (a host program's class), as a game holds it
// (asInterface, Stub.Proxy) and as the MOGA Pivot app serves it (Stub.onTransact).
package com.bda.controller;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IControllerService extends IInterface {
	class Stub extends Binder implements IControllerService {
		public static IControllerService asInterface(IBinder binder) {
			return binder == null ? null : new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}

		public static class Proxy implements IControllerService {
			IBinder mRemote;

			public Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}
		}
	}
}
