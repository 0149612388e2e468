/*
 * Bridges a physical joystick to a game that expects a Moga controller service by reading the
 * device through the NativeInput base class and replaying its buttons and axes as binder
 * transactions on the game's IControllerService. MogaListenerHook builds one instance and calls
 * init once it has the game's Context, then shares that Context and the captured service object
 * with it. init opens the device and installs hooks, and after that the overridden
 * processMogaKeyEvent and processMogaJoystickEvent do the translating. A combo switches to a mouse
 * mode, where the right stick drives a background thread that repeatedly sends relative mouse
 * moves.
 */
package com.calvovan.mod.collection4ouya;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.Arrays;
import java.util.Date;

public class MogaInputHook extends NativeInput {
	public MogaInputHook() {
		mouseX = 0;
		mouseY = 0;
		lastMenuKey = 0;
		mouseMoveThread = null;
		mogaListenerHook = null;
		inputDevice = null;
		sendDPad = 0;
		// Java zero-fills int arrays, and zero is KeyEvent.ACTION_DOWN, so without these fills
		// every slot would start as a held key and the four-button mouse combo could fire on the
		// first press.
		Arrays.fill(mKey, KeyEvent.ACTION_UP);
		Arrays.fill(mKeyOld, KeyEvent.ACTION_UP);
		mouseMoveRunnable = new MouseMoveRunnable();
	}
	/**
	 * Binder for the controller service, set by the Stub$Proxy constructor hook in init or lazily
	 * via asBinder; the two send methods share it.
	 */
	Object mRemote = null;
	/**
	 * Last six axis values sent, compared against each new event so unchanged joystick reports are
	 * dropped.
	 */
	float mAxisOld[] = new float[6];
	@Override
	void Log(String logstr) {
		if ( Config.DEBUG )
			XposedBridge.log(logstr);
	}
	static void Warning(String logstr) {
		XposedBridge.log(logstr);
	}

	/**
	 * Sends one button change to the game's controller service, and silently does nothing while no
	 * service binder can be found.
	 */
	void setKey2Service(int deviceId, int keycode, int action) {
		Parcel data = null;
		Parcel reply = null;
		Log("Collection4Ouya, MogaHook, setKey2Service, deviceId 0x"+Integer.toHexString(deviceId)+", keycode "+Integer.toHexString(keycode)+", action "+Integer.toHexString(action));
		
		try
		{
			try
			{
				// mogaListenerHook.mService stays null until the game's onServiceConnected has
				// run, so an early press lands in the catch or the null check and is dropped
				// rather than queued.
				if ( mRemote == null )
					mRemote = XposedHelpers.callMethod(mogaListenerHook.mService,"asBinder");
				if ( mRemote == null )
					return;
			}
			catch (Throwable e)
			{
				return;
			}
			data = Parcel.obtain();
			reply = Parcel.obtain();
			// Binder parcels are read back in write order, so the token and the three ints must
			// stay in this sequence; flag 0 makes transact a synchronous call.
			data.writeInterfaceToken("com.bda.controller.IControllerService");
			data.writeInt(deviceId);
			data.writeInt(keycode);
			data.writeInt(action);
			((IBinder)mRemote).transact(101,data,reply,0);
			
			reply.recycle();
			data.recycle();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply.recycle();
			data.recycle();
		}
	}
	/**
	 * Sends all six axes at once, each first passed through JoyStick.getCenteredAxis2 with the
	 * opened device and that axis's MotionEvent constant.
	 */
	void setMotion2Service(int deviceId, MogaJoystickEvent mogaJoystickEvent) {
		float axisX = JoyStick.getCenteredAxis2(mogaJoystickEvent.axisX, inputDevice, MotionEvent.AXIS_X);
		float axisY = JoyStick.getCenteredAxis2(mogaJoystickEvent.axisY, inputDevice, MotionEvent.AXIS_Y);
		float axisZ = JoyStick.getCenteredAxis2(mogaJoystickEvent.axisZ, inputDevice, MotionEvent.AXIS_Z);
		float axisRZ = JoyStick.getCenteredAxis2(mogaJoystickEvent.axisRZ, inputDevice, MotionEvent.AXIS_RZ);
		float axisLTR = JoyStick.getCenteredAxis2(mogaJoystickEvent.axisLT, inputDevice, MotionEvent.AXIS_LTRIGGER);
		float axisRTR = JoyStick.getCenteredAxis2(mogaJoystickEvent.axisRT, inputDevice, MotionEvent.AXIS_RTRIGGER);
		Log("Collection4Ouya, MogaHook, setMotion2Service, deviceId 0x"+Integer.toHexString(deviceId)+", x "+axisX+", y "+axisY+", z "+axisZ+", rz "+axisRZ+", ltrigger "+axisLTR+", rtrigger "+axisRTR);
		Parcel data = null;
		Parcel reply = null;
		try
		{
			try
			{
				if ( mRemote == null )
					mRemote = XposedHelpers.callMethod(mogaListenerHook.mService,"asBinder");
				if ( mRemote == null )
					return;
			}
			catch (Throwable e)
			{
				return;
			}
			data = Parcel.obtain();
			reply = Parcel.obtain();
			data.writeInterfaceToken("com.bda.controller.IControllerService");
			data.writeInt(deviceId);
			data.writeFloat(axisX);
			data.writeFloat(axisY);
			data.writeFloat(axisZ);
			data.writeFloat(axisRZ);
			data.writeFloat(axisLTR);
			data.writeFloat(axisRTR);
			((IBinder)mRemote).transact(102,data,reply,0);
			
			reply.recycle();
			data.recycle();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			reply.recycle();
			data.recycle();
		}
	}
	
	/**
	 * Current and last-sent action per button slot from getKeyIndex; a key is forwarded only when
	 * the two arrays differ.
	 */
	int mKey[] = new int[16];
	int mKeyOld[] = new int[16];
	/**
	 * Whether stick-emulated up, down, left, right (in that order) is currently reported as
	 * pressed, so each direction sends exactly one DOWN and one UP.
	 */
	int mDpad[] = new int[4];
	boolean isMouse = false;
	long lastMenuKey;
	Thread mouseMoveThread;
	MouseMoveRunnable mouseMoveRunnable;
	MogaListenerHook mogaListenerHook;
	InputDevice inputDevice;
	int sendDPad;
	int mouseX, mouseY;
	/**
	 * Shared with MouseMoveRunnable as both sleep factor and stop flag: any value of 0 or less
	 * ends its loop, and volatile makes the write visible to that thread.
	 */
	volatile int mouseMoveSpeed;
	/**
	 * Screen height relative to 1080 pixels, used to scale both step size and move interval.
	 */
	float mouseMoveScale;
	
	/**
	 * Must run after mogaListenerHook.mContext is set, since it reads display metrics from that
	 * Context.
	 */
	public void init(XC_LoadPackage.LoadPackageParam lpparam, MogaListenerHook moga,int senddpad) {
		mogaListenerHook = moga;
		sendDPad = senddpad;
		try {
			// The controller's nodes are opened to this game's uid alone
			String uid = String.valueOf(android.os.Process.myUid());
			new Shell().SU(new String[] { "chown " + uid + " /dev/input/* /dev/uinput", "chmod 660 /dev/input/* /dev/uinput" });
		} catch (Exception e) {
			e.printStackTrace();
		}
		DisplayMetrics dm = ((Context)mogaListenerHook.mContext).getResources().getDisplayMetrics();
		// For example, a 720-pixel-tall screen gives 720/1080 ≈ 0.667, and a 1080-pixel screen
		// gives 1.0.
		mouseMoveScale = dm.heightPixels/1080.0f;
		
		// The device is opened only after the permission change above, because before it the nodes
		// may not be readable by this uid.
		startHook();
		
        // public com.bda.controller.IControllerService$Stub$Proxy(android.os.IBinder arg1)
        // Save the binder in order to send key and motion events
        // See setKey2Service and setMotion2Service
		try {
	    	Class<?> IControllerServiceStubProxyClass = XposedHelpers.findClass("com.bda.controller.IControllerService$Stub$Proxy", lpparam.classLoader);
            XposedBridge.hookAllConstructors(IControllerServiceStubProxyClass,new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) throws Throwable {
                	Log("Collection4Ouya, MogaHook, "+param.method.getDeclaringClass().getName()+"-><init> called");
                	// The proxy's first constructor argument is the remote binder, which replaces
                	// any binder found earlier through asBinder.
                	mRemote = param.args[0];
                }
            });
            Warning("Collection4Ouya, MogaHook, com.bda.controller.IControllerService$Stub$Proxy.<init> hooked.");
		} catch (Throwable e) {
            Warning("Collection4Ouya, MogaHook, com.bda.controller.IControllerService$Stub$Proxy.<init> not found.");
		}
		
		if ( lpparam.packageName.equals("com.gameloft.android.ANMP.GloftN3HM") )
		{
			// For this game, report joystick-class devices as "Moga Pro"
			// by hooking InputDevice.getName
			try {
				XposedHelpers.findAndHookMethod(InputDevice.class,"getName",
	                    new XC_MethodHook() {
	                        @Override
	                        protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	                        	InputDevice dev = (InputDevice) param.thisObject;
	                        	if ( ( dev.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK ) != 0 )
	                        	{
	                        		param.setResult("Moga Pro");
	                        	}
	                        }
	                });
			} catch (Throwable e) {
	            Warning("Collection4Ouya, MogaHook, InputDevice.getName not found.");
			}
		}
	}
	/**
	 * Picks the first joystick and opens it by name; a non-positive descriptor aborts before
	 * readInputDevice, and any throw, such as no joystick found, is only logged.
	 */
	public void startHook() {

		try {
			inputDevice = getFirstJoystick();
			int fd = openInputDevice(inputDevice.getName());
			if ( fd <= 0 )
			{
				Log("Collection4Ouya, MogaHook, openInputDevice failed.");
				return;
			}
			readInputDevice();
		} catch (Throwable ee) {
			Log("Collection4Ouya, MogaHook, startHook failed.");
			ee.printStackTrace();
		}
	}
	@Override
	public void processMogaKeyEvent(MogaKeyEvent mogaKeyEvent) {
		// A START release more than 500 ms after the previous one only records its time and then
		// falls through to be forwarded like any other key; the second quick release leaves the
		// game instead.
		if ( mogaKeyEvent.keycode == KeyEvent.KEYCODE_BUTTON_START )
		{
			Log("Collection4Ouya, MogaHook, processMogaKeyEvent home key, "+mogaKeyEvent.action);
			if ( mogaKeyEvent.action == KeyEvent.ACTION_UP )
			{
				long curMenuKey = new Date().getTime();
				// Two releases within 500 ms go to the home screen
				if ( ( curMenuKey - lastMenuKey ) <= 500 )
				{
					Intent quickGoHome = new Intent(Intent.ACTION_MAIN);
					quickGoHome.addCategory(Intent.CATEGORY_HOME);
					quickGoHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					((Context)mogaListenerHook.mContext).startActivity(quickGoHome);
					closeInputDevice();
					return;
				} else {
					lastMenuKey = curMenuKey;
				}
			}
		}
		// HOME_ALT is never forwarded; on press the device is closed before the process kills
		// itself so the mouse thread is stopped first.
		if ( mogaKeyEvent.keycode == NativeInput.HOME_ALT )
		{
			Log("Collection4Ouya, MogaHook, processMogaKeyEvent home key long, "+mogaKeyEvent.action);
			if ( mogaKeyEvent.action == KeyEvent.ACTION_DOWN )
			{
				closeInputDevice();
				android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL );
			}
			return;
		}
		// The remap happens before indexing, so right-stick click lands in the SELECT slot and
		// takes part in the mouse combo.
		if ( mogaKeyEvent.keycode == KeyEvent.KEYCODE_BUTTON_THUMBR )
			mogaKeyEvent.keycode = KeyEvent.KEYCODE_BUTTON_SELECT;
		
		int mKeyIndex = getKeyIndex(mogaKeyEvent.keycode);
		// 999 is getKeyIndex's marker for a key with no slot; such keys are dropped.
		if ( mKeyIndex == 999 )
			return;
		mKey[mKeyIndex] = mogaKeyEvent.action;

		// Holding L1, R1, THUMBL and SELECT together toggles mouse mode
		if ( mKey[getKeyIndex(KeyEvent.KEYCODE_BUTTON_L1)] == KeyEvent.ACTION_DOWN &&
				mKey[getKeyIndex(KeyEvent.KEYCODE_BUTTON_R1)] == KeyEvent.ACTION_DOWN &&
				mKey[getKeyIndex(KeyEvent.KEYCODE_BUTTON_THUMBL)] == KeyEvent.ACTION_DOWN &&
				mKey[getKeyIndex(KeyEvent.KEYCODE_BUTTON_SELECT)] == KeyEvent.ACTION_DOWN )
		{
			isMouse = !isMouse;
			// Clearing the four slots means the combo needs a fresh press of all four to toggle
			// again; the pointer delta is zeroed so the cursor stops.
			mKey[getKeyIndex(KeyEvent.KEYCODE_BUTTON_L1)] = KeyEvent.ACTION_UP;
			mKey[getKeyIndex(KeyEvent.KEYCODE_BUTTON_R1)] = KeyEvent.ACTION_UP;
			mKey[getKeyIndex(KeyEvent.KEYCODE_BUTTON_THUMBL)] = KeyEvent.ACTION_UP;
			mKey[getKeyIndex(KeyEvent.KEYCODE_BUTTON_SELECT)] = KeyEvent.ACTION_UP;
			mouseX = 0;
			mouseY = 0;
			Log("Collection4Ouya, MogaHook, mouse mode "+isMouse);
			return;
		}
		
		// In mouse mode only L1 and R1 become clicks; every other button still goes to the service
		// below.
		if ( isMouse )
		{
			if ( mogaKeyEvent.keycode == KeyEvent.KEYCODE_BUTTON_L1 )
			{
				Log("Collection4Ouya, MogaHook, mouse mode send left click");
				sendMouseClick(NativeInput.BTN_LEFT,mogaKeyEvent.action);
				return;
			}
			if ( mogaKeyEvent.keycode == KeyEvent.KEYCODE_BUTTON_R1 )
			{
				Log("Collection4Ouya, MogaHook, mouse mode send right click");
				sendMouseClick(NativeInput.BTN_RIGHT,mogaKeyEvent.action);
				return;
			}
		}
		
		// A repeated identical action for the same key leaves mKey unchanged and is therefore not
		// resent.
		if ( !Arrays.equals(mKey, mKeyOld) ) {
			System.arraycopy(mKey, 0, mKeyOld, 0, 16);
			setKey2Service(1,mogaKeyEvent.keycode,mogaKeyEvent.action);
		}
		
	}
	
	/**
	 * Stops the mouse thread first by zeroing its speed and waiting up to 500 ms, then closes the
	 * device in the base class.
	 */
	@Override
	public int closeInputDevice() {
		mouseMoveSpeed = 0;
		try {
			if ( mouseMoveThread != null )
				mouseMoveThread.join(500);
		} catch (InterruptedException e) {}
		return super.closeInputDevice();
	}
	
	/**
	 * In mouse mode the right stick (Z and RZ) moves the pointer and nothing reaches the service;
	 * otherwise changed axes are forwarded and may also produce d-pad keys.
	 */
	@Override
	public void processMogaJoystickEvent(MogaJoystickEvent mogaJoystickEvent) {
		if ( isMouse )
		{
			// With axisZ 0.5 and scale 1.0, the step is round(3.5) = 4 pixels per tick.
			mouseX = Math.round(mogaJoystickEvent.axisZ * 7f * mouseMoveScale);
			mouseY = Math.round(mogaJoystickEvent.axisRZ * 7f * mouseMoveScale);
			mouseMoveSpeed = Math.round((Math.abs(mogaJoystickEvent.axisZ) + Math.abs(mogaJoystickEvent.axisRZ)) * 10);
			// A centred stick stops the loop; clearing the thread reference lets the next
			// deflection start a new thread.
			if ( mouseMoveSpeed == 0 )
			{
				try {
					if ( mouseMoveThread != null ) {
						mouseMoveThread.join(200);
						mouseMoveThread = null;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else {
				// The sum of both deflections times ten is turned into a delay factor: 0.5+0.3
				// gives 8, so 12-8 = 4; any sum over 10, for example 1.5, clamps to the fastest
				// factor 2.
				if ( mouseMoveSpeed > 10 )
					mouseMoveSpeed = 2;
				else
					mouseMoveSpeed = 12 - mouseMoveSpeed;
				if ( mouseMoveThread == null ) {
					mouseMoveThread = new Thread(mouseMoveRunnable);
					mouseMoveThread.start();
				}
			}
			return;
		} else {
			// A fresh snapshot in the same order as mAxisOld, so Arrays.equals can compare it
			// element by element.
			float mAxis[] = new float[6];
			mAxis[0] = mogaJoystickEvent.axisX;
			mAxis[1] = mogaJoystickEvent.axisY;
			mAxis[2] = mogaJoystickEvent.axisZ;
			mAxis[3] = mogaJoystickEvent.axisRZ;
			mAxis[4] = mogaJoystickEvent.axisLT;
			mAxis[5] = mogaJoystickEvent.axisRT;
			if ( !Arrays.equals(mAxis, mAxisOld) ) {
				System.arraycopy(mAxis, 0, mAxisOld, 0, 6);
				setMotion2Service(1,mogaJoystickEvent);
				// With sendDPad 1 the left stick beyond ±0.2 also emits d-pad keys: axisY -0.5
				// sends UP down once, and a later axisY of -0.1 sends UP up.
				if ( sendDPad == 1 ) {
					if ( mogaJoystickEvent.axisY < -0.2f && mDpad[0] != 1 )
					{
						setKey2Service(1,KeyEvent.KEYCODE_DPAD_UP,KeyEvent.ACTION_DOWN);
						mDpad[0] = 1;
					}
					if ( mogaJoystickEvent.axisY > 0.2f && mDpad[1] != 1 )
					{
						setKey2Service(1,KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.ACTION_DOWN);
						mDpad[1] = 1;
					}
					if ( mogaJoystickEvent.axisX < -0.2f && mDpad[2] != 1 )
					{
						setKey2Service(1,KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.ACTION_DOWN);
						mDpad[2] = 1;
					}
					if ( mogaJoystickEvent.axisX > 0.2f && mDpad[3] != 1 )
					{
						setKey2Service(1,KeyEvent.KEYCODE_DPAD_RIGHT,KeyEvent.ACTION_DOWN);
						mDpad[3] = 1;
					}
					// Releases are checked after presses, so a stick that swings straight across
					// centre in one event presses the new direction before releasing the old one.
					if ( mogaJoystickEvent.axisY >= -0.2f && mDpad[0] == 1 )
					{
						setKey2Service(1,KeyEvent.KEYCODE_DPAD_UP,KeyEvent.ACTION_UP);
						mDpad[0] = 0;
					}
					if ( mogaJoystickEvent.axisY <= 0.2f && mDpad[1] == 1 )
					{
						setKey2Service(1,KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.ACTION_UP);
						mDpad[1] = 0;
					}
					if ( mogaJoystickEvent.axisX >= -0.2f && mDpad[2] == 1 )
					{
						setKey2Service(1,KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.ACTION_UP);
						mDpad[2] = 0;
					}
					if ( mogaJoystickEvent.axisX <= 0.2f && mDpad[3] == 1 )
					{
						setKey2Service(1,KeyEvent.KEYCODE_DPAD_RIGHT,KeyEvent.ACTION_UP);
						mDpad[3] = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Maps the sixteen supported buttons to slots 0–15 of mKey and mKeyOld; any other keycode
	 * returns 999.
	 */
	int getKeyIndex(int keyCode) {
		int keyIndex = 999;
		switch ( keyCode )
		{
		case KeyEvent.KEYCODE_DPAD_UP		: keyIndex = 0; break;
		case KeyEvent.KEYCODE_DPAD_DOWN		: keyIndex = 1; break;
		case KeyEvent.KEYCODE_DPAD_LEFT		: keyIndex = 2; break;
		case KeyEvent.KEYCODE_DPAD_RIGHT	: keyIndex = 3; break;
		case KeyEvent.KEYCODE_BUTTON_A		: keyIndex = 4; break;
		case KeyEvent.KEYCODE_BUTTON_B		: keyIndex = 5; break;
		case KeyEvent.KEYCODE_BUTTON_X		: keyIndex = 6; break;
		case KeyEvent.KEYCODE_BUTTON_Y		: keyIndex = 7; break;
		case KeyEvent.KEYCODE_BUTTON_L1		: keyIndex = 8; break;
		case KeyEvent.KEYCODE_BUTTON_R1		: keyIndex = 9; break;
		case KeyEvent.KEYCODE_BUTTON_L2		: keyIndex = 10; break;
		case KeyEvent.KEYCODE_BUTTON_R2		: keyIndex = 11; break;
		case KeyEvent.KEYCODE_BUTTON_THUMBL	: keyIndex = 12; break;
		case KeyEvent.KEYCODE_BUTTON_THUMBR	: keyIndex = 13; break;
		case KeyEvent.KEYCODE_BUTTON_START	: keyIndex = 14; break;
		case KeyEvent.KEYCODE_BUTTON_SELECT	: keyIndex = 15; break;
		}
		return keyIndex;
	}
	
	/**
	 * Sends the current mouseX and mouseY delta repeatedly until mouseMoveSpeed drops to zero or
	 * below; the main thread keeps updating the delta and speed while it runs.
	 */
	class MouseMoveRunnable implements Runnable {
		@Override
		public void run() {
			while ( mouseMoveSpeed > 0 )
			{
				Log("Collection4Ouya, MogaHook, mouse move scale "+mouseMoveScale+", mouseX "+mouseX+", mouseY "+mouseY+", speed "+Math.round(mouseMoveSpeed*10*(2.0 - mouseMoveScale)));
				sendMouseMove(mouseX,mouseY);
				try {
					// Factor 4 at scale 1.0 sleeps 4*10*(2.0-1.0) = 40 ms; a smaller screen, with
					// a lower scale, waits longer between steps.
					Thread.sleep(Math.round(mouseMoveSpeed*10*(2.0 - mouseMoveScale)));
				} catch (InterruptedException e) {}
			}
		}
		
	}
	
}
