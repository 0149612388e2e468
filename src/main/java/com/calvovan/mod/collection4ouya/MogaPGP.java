/*
 * Installs Xposed hooks into a controller service app's classes so that a gamepad reporting either
 * of two fixed Bluetooth names is accepted, registered and fed input through the app's own
 * listener paths. The constructor hooks capture the service's listener manager and the latest
 * Device object into fields. The later hooks for the device thread and for binder transactions
 * read those fields, so those constructors must have run first. Key and motion transactions are
 * decoded here, copied into the captured Device's arrays and broadcast through mListenerManager.
 * Each hook is installed in its own try block, so a missing method only logs a warning and the
 * other hooks still install.
 */
package com.calvovan.mod.collection4ouya;

import static de.robv.android.xposed.XposedHelpers.callMethod;
import static de.robv.android.xposed.XposedHelpers.findAndHookMethod;
import static de.robv.android.xposed.XposedHelpers.findClass;
import static de.robv.android.xposed.XposedHelpers.getBooleanField;
import static de.robv.android.xposed.XposedHelpers.getIntField;
import static de.robv.android.xposed.XposedHelpers.getObjectField;
import static de.robv.android.xposed.XposedHelpers.setStaticBooleanField;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.MotionEvent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MogaPGP {
	Set<String> keycodeFiles;
	/**
	 * Written by the Device constructor hook together with mDevice and mDeviceSelf. Each new
	 * Device overwrites all three, so they describe the most recently constructed Device, not a
	 * particular one.
	 */
	Object mService = null;
	Object mDevice = null;
	Object mDeviceSelf = null;
	HashSet<Method> hookMethod;
	Object MogaDevice;
	/**
	 * Set to the ControllerService instance by its constructor hook.
	 */
	Context mContext = null;
	/**
	 * Logs every time, and is used for hook install results. Log below logs only when Config.DEBUG
	 * is set.
	 */
	static void Warning(String msg) {
		XposedBridge.log(msg);
	}

	void Log(String msg) {
		if (Config.DEBUG) {
			XposedBridge.log(msg);
		}
	}
	public static MogaPGP mInstance;
	/**
	 * Static, so a later ControllerService instance replaces it. It stays null until that
	 * constructor hook runs, and the run hook, the onTransact hook and processKeyEvent all call
	 * methods on it.
	 */
	public static Object mListenerManager;

	/**
	 * Registers every hook against lpparam's class loader. Only NoSuchMethodError is caught, so a
	 * class that findClass cannot resolve throws out of this method and stops the hooks that come
	 * after it.
	 */
	public void Xposed(final LoadPackageParam lpparam) throws Throwable {
		hookMethod = new HashSet<Method>();
		keycodeFiles = Config.loadKeyCodeFileList();

		Class<?> clsControllerService = findClass("com.bda.controller.service.ControllerService",
				lpparam.classLoader);
		// com.bda.controller.service.ControllerService.onCreate(void)
		// Turns on the DEV, LOG and MONITOR flags in com.bda.controller.service.BuildOptions.
		try {
			// A before-hook, so the three flags are already true when the original onCreate body
			// runs.
			findAndHookMethod(clsControllerService, "onCreate", new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param)
						throws Throwable {
					Log("Collection4Ouya, MogaPGP, " 
							+ param.method.getDeclaringClass().getName() 
							+ "->" + param.method.getName() + " called");
					Class<?> clsBuildOptions = findClass(
							"com.bda.controller.service.BuildOptions", lpparam.classLoader);
					setStaticBooleanField(clsBuildOptions, "DEV", true);
					setStaticBooleanField(clsBuildOptions, "LOG", true);
					setStaticBooleanField(clsBuildOptions, "MONITOR", true);
				}
			});
			Warning("Collection4Ouya, MogaPGP, " + clsControllerService.getName() + ".onCreate hooked.");
		} catch (NoSuchMethodError e) {
			Warning("Collection4Ouya, MogaPGP, failed to hook " 
					+ clsControllerService.getName() + ".onCreate");
			e.printStackTrace();
		}

		// com.bda.controller.service.ControllerService.loadFilterList(void)
		// Adds the OUYA controller names to the accepted device filter.
		try {
			// An after-hook, so the original method fills mIncludes first and the two names are
			// then appended. Being a set, a repeated call adds no duplicates.
			findAndHookMethod(clsControllerService, "loadFilterList", new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param)
						throws Throwable {
					Log("Collection4Ouya, MogaPGP, " 
							+ param.method.getDeclaringClass().getName() 
							+ "->" + param.method.getName() + " called");
					@SuppressWarnings("unchecked")
					HashSet<String> mIncludes = (HashSet<String>)
							getObjectField(param.thisObject, "mIncludes");
					mIncludes.add("BROADCOM BLUETOOTH HID");
					mIncludes.add("OUYA GAME CONTROLLER");
				}
			});
			Warning("Collection4Ouya, MogaPGP, " + clsControllerService.getName() + ".loadFilterList hooked.");
		} catch (NoSuchMethodError e) {
			Warning("Collection4Ouya, MogaPGP, failed to hook " 
					+ clsControllerService.getName() + ".loadFilterList");
			e.printStackTrace();
		}

		// com.bda.controller.service.ControllerService.<init>(void)
		// Gain mListenerManager instance
		try {
			// Hooks every constructor overload, and reads the fields afterwards, once the
			// constructor has assigned them.
			XposedBridge.hookAllConstructors(clsControllerService, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param)
						throws Throwable {
					Log("Collection4Ouya, MogaPGP, "
							+ param.method.getDeclaringClass().getName()
							+ "-><init> called");
					mListenerManager = getObjectField(param.thisObject, "mListenerManager");
					if (mListenerManager != null) {
						Log("Collection4Ouya, MogaPGP, "
								+ param.method.getDeclaringClass().getName()
								+ "-><init>, mListenerManager " + mListenerManager);
					} else {
						Log("Collection4Ouya, MogaPGP, "
								+ param.method.getDeclaringClass().getName()
								+ "-><init>, mListenerManager is null");
					}
					mContext = (Context)param.thisObject;
				}
			});
			Warning("Collection4Ouya, MogaPGP, " + clsControllerService.getName() + ".<init> hooked.");
		} catch (NoSuchMethodError e) {
			Warning("Collection4Ouya, MogaPGP, failed to hook " 
					+ clsControllerService.getName() + ".<init>");
			e.printStackTrace();
		}

		// com.bda.controller.service.Device.<init>(void)
		// Gain member mService, mDevice and mDeviceSelf
		Class<?> clsMogaDevice = findClass("com.bda.controller.service.Device", lpparam.classLoader);
		try {
			// An after-hook so mService and mDevice are read after the constructor has set them;
			// mDevice is later cast to BluetoothDevice by the run hook.
			XposedBridge.hookAllConstructors(clsMogaDevice, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param)
						throws Throwable {
					Log("Collection4Ouya, MogaPGP, "
							+ param.method.getDeclaringClass().getName()
							+ "-><init> called");
					mService = getObjectField(param.thisObject, "mService");
					mDevice = getObjectField(param.thisObject, "mDevice");
					mDeviceSelf = param.thisObject;
				}
			});
			Warning("Collection4Ouya, MogaPGP, " + clsMogaDevice.getName() + ".<init> hooked.");
		} catch (NoSuchMethodError e) {
			Warning("Collection4Ouya, MogaPGP, failed to hook com.bda.controller.service.Device" + ".<init>");
			e.printStackTrace();
		}

		// com.bda.pivot.mogapgp.core.MogaFunctions.isMOGADevice
		// Let MOGA Pro app to consider the OUYA controller is MOGA compatible device
		Class<?> clsMogaFunctions = findClass("com.bda.pivot.mogapgp.core.MogaFunctions",
				lpparam.classLoader);
		try {
			// Keeps the original result unless the name matches, ignoring case. For example, "Ouya
			// Game Controller" upper-cases to a string containing "OUYA GAME CONTROLLER", so the
			// result becomes true. Other names fall through unchanged.
			findAndHookMethod(clsMogaFunctions, "isMOGADevice", String.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param)
						throws Throwable {
					Log("Collection4Ouya, MogaPGP, " 
							+ param.method.getDeclaringClass().getName() 
							+ "->" + param.method.getName() + " called");
					String name = (String) param.args[0];
					if (name.toUpperCase().contains("BROADCOM BLUETOOTH HID")) {
						param.setResult(true);
					} else if (name.toUpperCase().contains("OUYA GAME CONTROLLER")) {
						param.setResult(true);
					}
					Log("Collection4Ouya, MogaPGP, " 
							+ param.method.getDeclaringClass().getName() 
							+ "->" + param.method.getName() + " called " + param.getResult());
				}
			});
			Warning("Collection4Ouya, MogaPGP, " + clsMogaFunctions.getName() + ".isMOGADevice hooked.");
		} catch (NoSuchMethodError e) {
			Warning("Collection4Ouya, MogaPGP, failed to hook com.bda.pivot.mogapgp.core.MogaFunctions"
					+ ".isMOGADevice");
			e.printStackTrace();
		}
		
		// com.bda.pivot.mogapgp.core.MogaFunctions.isProSPPDevice
		// Let MOGA Pro app to consider the OUYA controller is MOGA compatible device
		try {
			// Same name test as the isMOGADevice hook, so both hooks must list the same two names
			// for the device to be accepted by each check.
			findAndHookMethod(clsMogaFunctions, "isProSPPDevice", String.class, new XC_MethodHook() {
				@Override
				protected void afterHookedMethod(MethodHookParam param)
						throws Throwable {
					Log("Collection4Ouya, MogaPGP, " 
							+ param.method.getDeclaringClass().getName() 
							+ "->" + param.method.getName() + " called");
					String name = (String) param.args[0];
					if (name.toUpperCase().contains("BROADCOM BLUETOOTH HID")) {
						param.setResult(true);
					} else if (name.toUpperCase().contains("OUYA GAME CONTROLLER")) {
						param.setResult(true);
					}
					Log("Collection4Ouya, MogaPGP, " 
							+ param.method.getDeclaringClass().getName() 
							+ "->" + param.method.getName() + " called " + param.getResult());
				}
			});
			Warning("Collection4Ouya, MogaPGP, " + clsMogaFunctions.getName() + ".isProSPPDevice hooked.");
		} catch (NoSuchMethodError e) {
			Warning("Collection4Ouya, MogaPGP, failed to hook com.bda.pivot.mogapgp.core.MogaFunctions" 
					+ ".isProSPPDevice");
			e.printStackTrace();
		}
		

		// com.bda.controller.service.Device.DeviceThread.run()
		// Register our device
		Class<?> clsDeviceDeviceThread = findClass(
				"com.bda.controller.service.Device$DeviceThread", lpparam.classLoader);
		try {
			// This before-hook stands in for run while the thread is alive, and then skips the
			// original. If it returns early without setting a result, the original run executes.
			findAndHookMethod(clsDeviceDeviceThread, "run", new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param)
						throws Throwable {
					Log("Collection4Ouya, MogaPGP, " 
							+ param.method.getDeclaringClass().getName() 
							+ "->" + param.method.getName() + " called");
					// Every value here comes from mService and mDeviceSelf, so this assumes the
					// thread belongs to the Device captured most recently by the constructor hook.
					@SuppressWarnings("unchecked")
					BlockingQueue<LinkedBlockingQueue> connectQueue = 
							(BlockingQueue<LinkedBlockingQueue>) getObjectField(mService, "connectQueue");
					BluetoothDevice mDevice = (BluetoothDevice) MogaPGP.this.mDevice;
					Object mMonitorManager = getObjectField(mService, "mMonitorManager");
					int mControllerId = getIntField(mDeviceSelf, "mControllerId");
					Object mDeviceManager = getObjectField(mService, "mDeviceManager");
					// Queues the address only if it is absent, so a second run neither enqueues it
					// twice nor repeats the addition broadcast.
					if(!connectQueue.contains(mDevice.getAddress())){
						callMethod(param.thisObject, "addDeviceToQueue", connectQueue, mDevice.getAddress());
						callMethod(mMonitorManager, "broadcast", 4, mControllerId, "Addition of " + mDevice.getName() + " success.");
					}
					if(!getBooleanField(param.thisObject, "mIsAlive")){
						return;
					}
					callMethod(param.thisObject, "moveToBackOfQueue", connectQueue);
					callMethod(mMonitorManager, "broadcast", 4, mControllerId, "Moved " + mDevice.getName() + " to the back of the queue.");
					// reset and register can each change mControllerId, so it is re-read after
					// each call and every broadcast carries the current id.
					callMethod(mDeviceSelf, "reset");
					mControllerId = getIntField(mDeviceSelf, "mControllerId");
					callMethod(mMonitorManager, "broadcast", 4, mControllerId, "Connect attempt to device: " + mDevice.getName());
					callMethod(mDeviceManager, "register", mDeviceSelf);
					mControllerId = getIntField(mDeviceSelf, "mControllerId");
					callMethod(mMonitorManager, "broadcast", 4, mControllerId, "Assigned device id.");
					// The Device's state arrays are filled before the two broadcastState calls
					// announce it.
					setState();
					callMethod(mListenerManager, "broadcastState", mControllerId, 4, 1);
					callMethod(mListenerManager, "broadcastState", mControllerId, 1, 1);
					Log("Collection4Ouya, MogaPGP, " 
							+ param.method.getDeclaringClass().getName() 
							+ "->" + param.method.getName() + " end");
					// Sleeps in 5000 ms steps (500*10) while the thread is alive, so this thread stays
					// busy, and the original run never starts after the manual registration above.
					while(getBooleanField(param.thisObject, "mIsAlive")){
						Thread.sleep(500*10);
					}
					param.setResult(null);
				}
			});
			Warning("Collection4Ouya, MogaPGP, " + clsDeviceDeviceThread.getName() + ".run hooked.");
		} catch (NoSuchMethodError e) {
			Warning("Collection4Ouya, MogaPGP, failed to hook com.bda.controller.service.Device$DeviceThread"
					+ ".run");
			e.printStackTrace();
		}

		// com.bda.controller.IControllerService.Stub.onTransact
		// Handles key (101) and motion (102) transactions directly and
		// broadcasts them through mListenerManager.
		Class<?> clsIControllerServiceStub = findClass(
				"com.bda.controller.IControllerService$Stub", lpparam.classLoader);
		try {
			findAndHookMethod(clsIControllerServiceStub, "onTransact", int.class, Parcel.class, Parcel.class, int.class, 
					new XC_MethodHook() {
				@Override
				protected void beforeHookedMethod(MethodHookParam param)
						throws Throwable {
					// Only codes 101 and 102 set a result. Any other code leaves the result unset,
					// so the original onTransact handles it.
					int code = (Integer) param.args[0];
					Parcel data = (Parcel) param.args[1];
					Parcel reply = (Parcel) param.args[2];
					if (code == 101) {
						// The interface token has to be consumed first. The reads after it must
						// follow the sender's write order: device id, keycode, then action.
						data.enforceInterface("com.bda.controller.IControllerService");
						int deviceId = data.readInt();
						int keycode = data.readInt();
						int action = data.readInt();
						Log("Collection4Ouya, MogaPGP, " 
								+ param.method.getDeclaringClass().getName() 
								+ "->" + param.method.getName() + " called " 
								+ code + ", id " + deviceId + ", action 0x" 
								+ Integer.toHexString(action)
								+ ", keycode 0x" + Integer.toHexString(keycode));
						// Writing no-exception and setting true marks the transaction handled and
						// skips the original onTransact for this code.
						reply.writeNoException();
						param.setResult(true);
						processKeyEvent(deviceId, keycode, action);
					} else if (code == 102) {
						// Motion payload order is the device id followed by six floats: x, y, z,
						// rz, left trigger, right trigger.
						data.enforceInterface("com.bda.controller.IControllerService");
						int deviceId = data.readInt();
						float x = data.readFloat();
						float y = data.readFloat();
						float z = data.readFloat();
						float rz = data.readFloat();
						float ltrigger = data.readFloat();
						float rtrigger = data.readFloat();
						Log("Collection4Ouya, MogaPGP, " 
								+ param.method.getDeclaringClass().getName()
								+ "->" + param.method.getName() + " called " 
								+ code + ", id " + deviceId + ", "
								+ "x " + x + ", " + "y " + y + ", "
								+ "z " + z + ", " + "rz " + rz + ", "
								+ "ltrigger " + ltrigger + ", "
								+ "rtrigger " + rtrigger);
						reply.writeNoException();
						param.setResult(true);
						// The axis ids pair by position with mAxis, so both arrays must keep the
						// same order.
						int[] axis = new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
								MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER};
						float[] mAxis = new float[] {x, y, z, rz, ltrigger, rtrigger};
						// Lists positions 0 and 1, paired in order with the two trigger values in
						// mPrecision.
						int[] precision = new int[] {0, 1};
						float[] mPrecision = new float[] {ltrigger, rtrigger};
						float[] mAxisCurrent = (float[]) getObjectField(mDeviceSelf, "mAxis");
						float[] mAxisOld = (float[]) getObjectField(mDeviceSelf, "mAxisOld");
						// Broadcasts only when some axis value differs from the last copy. For
						// example, two identical packets in a row give one broadcast. Both Device
						// arrays must hold at least six floats for the copies.
						if(!Arrays.equals(mAxis, mAxisOld)){
							System.arraycopy(mAxis, 0, mAxisOld, 0, 6);
							System.arraycopy(mAxis, 0, mAxisCurrent, 0, 6);
							callMethod(mListenerManager, "broadcastMotion", deviceId, axis, mAxis, precision, mPrecision);
						}
					}
				}
			});
			Warning("Collection4Ouya, MogaPGP, " + clsIControllerServiceStub.getName() + ".onTransact hooked.");
		} catch (NoSuchMethodError e) {
			Warning("Collection4Ouya, MogaPGP, failed to hook IControllerListener$Stub.onTransact");
			e.printStackTrace();
		}
		
	}
	/**
	 * Stores action at the slot given by getKeyIndex, then mirrors all 16 slots into mKeyOld, so
	 * both Device arrays need at least 16 entries. A keycode mapping to 999 leaves the arrays
	 * untouched but is still broadcast.
	 */
	void processKeyEvent(int deviceId, int keycode, int action){
		int[] mKey = (int[])getObjectField(mDeviceSelf, "mKey");
		int[] mKeyOld = (int[])getObjectField(mDeviceSelf, "mKeyOld");
		if(getKeyIndex(keycode) != 999){
			mKey[getKeyIndex(keycode)] = action;
			System.arraycopy(mKey, 0, mKeyOld, 0, 16);
		}
		callMethod(mListenerManager, "broadcastKey", deviceId, keycode, action);
	}
	/**
	 * Writes four fixed values into the captured Device's mState and mirrors them into mStateOld;
	 * both need at least four entries.
	 */
	void setState(){
		int[] mState = (int[])getObjectField(mDeviceSelf, "mState");
		int[] mStateOld = (int[])getObjectField(mDeviceSelf, "mStateOld");
		mState[0] = 1;
		mState[1] = 0;
		mState[2] = 1;
		mState[3] = 1;
		System.arraycopy(mState, 0, mStateOld, 0, 4);
	}
	/**
	 * Maps the sixteen handled keycodes onto distinct slots 0 to 15, with the directional pad on 0
	 * to 3. For example, KEYCODE_BUTTON_X gives 6. Any other keycode returns the 999 sentinel that
	 * processKeyEvent tests for.
	 */
	int getKeyIndex(int keycode) {
		int nIndex = 999;

		switch (keycode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			nIndex = 2;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			nIndex = 3;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			nIndex = 0;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			nIndex = 1;
			break;
		case KeyEvent.KEYCODE_BUTTON_A:
			nIndex = 4;
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
			nIndex = 5;
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			nIndex = 6;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			nIndex = 7;
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			nIndex = 8;
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			nIndex = 9;
			break;
		case KeyEvent.KEYCODE_BUTTON_L2:
			nIndex = 10;
			break;
		case KeyEvent.KEYCODE_BUTTON_R2:
			nIndex = 11;
			break;
		case KeyEvent.KEYCODE_BUTTON_THUMBL:
			nIndex = 12;
			break;
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			nIndex = 13;
			break;
		case KeyEvent.KEYCODE_BUTTON_START:
			nIndex = 14;
			break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			nIndex = 15;
			break;
		}

		return nIndex;
	}
}
