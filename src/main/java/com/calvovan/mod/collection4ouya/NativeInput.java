/*
 * Connects a native input device to Android input codes. openInputDevice opens the device through
 * the native library and fetches its per-axis ranges. readInputDevice starts a thread that blocks
 * on native polls, and closeInputDevice waits briefly for that thread before closing the device.
 * parseRawEvent handles each polled event on the poll thread. Mouse buttons and relative motion
 * are written straight back with a sync event, other keys become Android key codes, and the first
 * six absolute axes are scaled and merged into one six-axis snapshot.
 */
package com.calvovan.mod.collection4ouya;

import android.view.InputDevice;
import android.view.KeyEvent;

import de.robv.android.xposed.XposedBridge;

public class NativeInput {

	static {
		// Runs once when the class initialises; if the library cannot load at this absolute path,
		// the class cannot be used at all.
		System.load( "/data/Collection4Ouya/libNativeInput.so" );
	}

	/**
	 * openInputDevice counts a positive result as success, and only then fetches the axis table.
	 */
	native public int nativeOpenInputDevice( String deviceName );
	native public RawAbsInfo[] nativeGetAbsInfo();
	/**
	 * A null result ends the poll thread's loop.
	 */
	native public RawEvent  nativePollInputDevice();
	native public int nativeSendInputEvent( RawEvent event );
	native public int nativeCloseInputDevice();

	/**
	 * Logs only when Config.DEBUG is set, while Warning below always logs.
	 */
	void Log( String msg ){
		if( Config.DEBUG ){
			XposedBridge.log(msg);
		}
	}
	static void Warning( String msg ){
		XposedBridge.log(msg);
	}

	PollInputDeviceRunnable readInputDeviceRunnable;
	Thread readInputDeviceThread;
	
	/**
	 * Stays null until an open succeeds, and is indexed by absolute axis code in
	 * parseRawJoystickEvent.
	 */
	RawAbsInfo[] rawAbsInfoArray = null;
	/**
	 * Keeps the latest value of each axis 0 to 5, so a single axis update can still build a full
	 * snapshot. The constructor fills the array with default entries so that early reads never hit
	 * null.
	 */
	MogaJoystickAxis[] mogaJoystickAxisArray = new MogaJoystickAxis[6];
	
	/**
	 * Shared empty sync event (type EV_SYN, code 0, value 0) sent after each forwarded event so
	 * the device reads it as one complete report.
	 */
	RawEvent rawSyncEvent;
	
	public NativeInput(){
		for( int i = 0; i < 6; i++ ){
			mogaJoystickAxisArray[i] = new MogaJoystickAxis();
		}
		
		rawSyncEvent = new RawEvent();
		rawSyncEvent.type = EV_SYN;
		rawSyncEvent.code = 0;
		rawSyncEvent.value = 0;
	}

	/**
	 * Blocks on nativePollInputDevice and handles every event on this thread; a null result, the
	 * device closed or gone, ends the thread.
	 */
	class PollInputDeviceRunnable implements Runnable{
		/**
		 * The loop never checks a flag, so the only way out is a null poll result.
		 */
		@Override
		public void run(){
			Log( "Collection4Ouya, NativeInput, PollInputDeviceRunnable start" );
			while( true ){
				RawEvent rawEvent = nativePollInputDevice();
				if( rawEvent == null ){
					return;
				}
				parseRawEvent( rawEvent );
			}
		}
	}

	/**
	 * A zero or negative result leaves rawAbsInfoArray as it was, which is null after
	 * construction.
	 */
	public int openInputDevice( String deviceName ){
		int rtn = nativeOpenInputDevice( deviceName );
		if( rtn > 0 ){
			rawAbsInfoArray = nativeGetAbsInfo();
		}
		return rtn;
	}
	/**
	 * Requires a successful openInputDevice first, because it iterates rawAbsInfoArray. Each call
	 * starts a new poll thread and replaces both thread fields, and it always returns 0.
	 */
	public int readInputDevice(){
		Log( "Collection4Ouya, NativeInput, readInputDevice start" );
		for( RawAbsInfo rawAbsInfo : rawAbsInfoArray ){
			Log( "Collection4Ouya, NativeInput, rawAbsInfo index " + rawAbsInfo.index
			    + ", value " + rawAbsInfo.value
			    + ", minimum " + rawAbsInfo.minimum
			    + ", maximum " + rawAbsInfo.maximum 
			    + ", fuzz " + rawAbsInfo.fuzz 
			    + ", flat " + rawAbsInfo.flat
			    + ", resolution " + rawAbsInfo.resolution
			    );
		}
		readInputDeviceRunnable = new PollInputDeviceRunnable();
		readInputDeviceThread = new Thread( readInputDeviceRunnable );
		readInputDeviceThread.start();
		return 0;
	}
	/**
	 * Waits at most 500 ms for the poll thread, then closes the native device whether or not the
	 * thread has ended. An interrupt only cuts the wait short.
	 */
	public int closeInputDevice(){
		try {
			readInputDeviceThread.join( 500 );
		} catch (InterruptedException e) {
		}
		return nativeCloseInputDevice();
	}
	
	/**
	 * Returns the first device, in getDeviceIds order, whose sources include the joystick class,
	 * or null if there is none.
	 */
	public static InputDevice getFirstJoystick() {
        int[] deviceIds = InputDevice.getDeviceIds();
        for ( int deviceId : deviceIds ) {
            InputDevice dev = InputDevice.getDevice( deviceId );
            int sources = dev.getSources();

            // Verify that the device belongs to the joystick source class.
            if ( (sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 ) {
                return dev;
            }
        }
        return null;
    }
	

	/**
	 * Runs on the poll thread, so the two process hooks and the axis array are touched from there.
	 * Event types with no action are consumed silently.
	 */
	public void parseRawEvent( RawEvent rawEvent ){
		switch( rawEvent.type ){
		case EV_SYN:
			break;
		case EV_KEY:
			switch( rawEvent.code ){
			// Mouse buttons are passed back unchanged instead of being translated into gamepad
			// keys.
			case NativeInput.BTN_LEFT:
			case NativeInput.BTN_MIDDLE:
			case NativeInput.BTN_RIGHT:
				nativeSendInputEvent( rawEvent );
				nativeSendInputEvent( rawSyncEvent );
				break;
			default:
				// Key codes with no mapping still arrive here, with keycode 0.
				MogaKeyEvent mogaKeyEvent = parseRawKeyEvent( rawEvent );
				processMogaKeyEvent( mogaKeyEvent );
				break;
			}
			break;
		case EV_REL:
			nativeSendInputEvent( rawEvent );
			nativeSendInputEvent( rawSyncEvent );
			break;
		case EV_ABS:
			// Only axis codes 0 to 5 are handled; higher codes are dropped.
			if( rawEvent.code <= 5 ){
				MogaJoystickAxis mogaJoystickAxis = parseRawJoystickEvent( rawEvent );
				mogaJoystickAxisArray[mogaJoystickAxis.axis] = mogaJoystickAxis;
				// axes 0, 1, 3, 4 are the sticks; 2 and 5 are the left and right triggers
				MogaJoystickEvent mogaJoystickEvent = new MogaJoystickEvent( mogaJoystickAxisArray[0].axisvalue,  mogaJoystickAxisArray[1].axisvalue,
						mogaJoystickAxisArray[3].axisvalue, mogaJoystickAxisArray[4].axisvalue,
						mogaJoystickAxisArray[2].axisvalue, mogaJoystickAxisArray[5].axisvalue );
				Log( "Collection4Ouya, NativeInput, parseRawJoystickEvent axis x " + mogaJoystickEvent.axisX
				    + ", y " + mogaJoystickEvent.axisY
				    + ", z " + mogaJoystickEvent.axisZ
				    + ", rz " + mogaJoystickEvent.axisRZ
				    + ", lt " + mogaJoystickEvent.axisLT
				    + ", rt " + mogaJoystickEvent.axisRT
					);
				processMogaJoystickEvent( mogaJoystickEvent );
			}
			break;
		case EV_MSC:
			break;
		case EV_SW:
			break;
		case EV_LED:
			break;
		case EV_SND:
			break;
		case EV_REP:
			break;
		case EV_FF:
			break;
		case EV_PWR:
			break;
		case EV_FF_STATUS:
			break;
		}
	}
	public MogaKeyEvent parseRawKeyEvent( RawEvent rawEvent ){
		MogaKeyEvent mogaKeyEvent = new MogaKeyEvent();
		mogaKeyEvent.keycode = rawEventKey2MogaKey( rawEvent.code );
		mogaKeyEvent.action = ( rawEvent.value == 0 ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN );
		return mogaKeyEvent;
	}
	/**
	 * Has an empty body here, so translated keys have an effect only where a subclass overrides
	 * it.
	 */
	public void processMogaKeyEvent( MogaKeyEvent mogaKeyEvent ){
	}
	
	/**
	 * Requires rawAbsInfoArray to hold an entry for the code. The stick centre is fixed at 32768
	 * and is not derived from the axis range. For example, with min 0, max 65535 and flat 4000,
	 * values from 28769 to 36767 give 0, and 49152 gives about 0.5.
	 */
	public MogaJoystickAxis parseRawJoystickEvent( RawEvent rawEvent ){
		MogaJoystickAxis mogaJoystickAxis = new MogaJoystickAxis();
		mogaJoystickAxis.axis = rawEvent.code;
		if( rawEvent.code != 2 && rawEvent.code != 5 ){
			// stick axes: dead zone around the center, scaled to -1..1
			if( rawEvent.value < rawAbsInfoArray[rawEvent.code].flat + 32768 &&
				rawEvent.value > 32768 - rawAbsInfoArray[rawEvent.code].flat ){
				mogaJoystickAxis.axisvalue = 0.0f;
			}else{
				mogaJoystickAxis.axisvalue = (float)( rawEvent.value - rawAbsInfoArray[rawEvent.code].minimum ) / (float)( rawAbsInfoArray[rawEvent.code].maximum - rawAbsInfoArray[rawEvent.code].minimum ) * 2 - 1.0f;
			}
		}else{
			// trigger axes: dead zone at the bottom, scaled to 0..1
			if( rawEvent.value < rawAbsInfoArray[rawEvent.code].flat ){
				mogaJoystickAxis.axisvalue = 0.0f;
			}else{
				// Values at or above flat scale linearly. For example, min 0, max 255 and value
				// 128 give about 0.502.
				mogaJoystickAxis.axisvalue = (float)( rawEvent.value - rawAbsInfoArray[rawEvent.code].minimum ) / (float)( rawAbsInfoArray[rawEvent.code].maximum - rawAbsInfoArray[rawEvent.code].minimum );
			}
		}
		return mogaJoystickAxis;
	}
	/**
	 * Empty here, so joystick snapshots have an effect only where a subclass overrides it.
	 */
	public void processMogaJoystickEvent( MogaJoystickEvent mogaJoystickEvent ){
	}
	
	void sendKeyClick( int code, int action ){
		RawEvent rawEvent = new RawEvent();
		rawEvent.type = EV_KEY;
		rawEvent.code = code;
		// A key down becomes press value 1; any other action becomes release value 0.
		rawEvent.value = ( action == KeyEvent.ACTION_DOWN ? 1 : 0 );
		nativeSendInputEvent( rawEvent );
		nativeSendInputEvent( rawSyncEvent );
	}
	/**
	 * Builds the same press or release event as sendKeyClick and is meant for mouse button codes.
	 */
	void sendMouseClick( int code, int action ){
		RawEvent rawEvent = new RawEvent();
		rawEvent.type = EV_KEY;
		rawEvent.code = code;
		rawEvent.value = ( action == KeyEvent.ACTION_DOWN ? 1 : 0 );
		nativeSendInputEvent( rawEvent );
		nativeSendInputEvent( rawSyncEvent );
	}
	/**
	 * Sends X (relative code 0) and then Y (code 1), followed by one sync, so both deltas form a
	 * single motion.
	 */
	void sendMouseMove( int mx, int my ){
		RawEvent rawEvent = new RawEvent();
		rawEvent.type = EV_REL;
		rawEvent.code = 0;
		rawEvent.value = mx;
		nativeSendInputEvent( rawEvent );
		rawEvent.type = EV_REL;
		rawEvent.code = 1;
		rawEvent.value = my;
		nativeSendInputEvent( rawEvent );
		nativeSendInputEvent( rawSyncEvent );
	}

	
	/**
	 * Returns 0 for any unmapped code. HOME_ALT is passed through as its raw code because it has
	 * no Android equivalent in this table.
	 */
	public int rawEventKey2MogaKey( int rawKeyCode ){
		int keycode = 0;
		switch( rawKeyCode ){
		case NativeInput.BUTTON_A:
			keycode = KeyEvent.KEYCODE_BUTTON_A;
			break;
		case NativeInput.BUTTON_B:
			keycode = KeyEvent.KEYCODE_BUTTON_B;
			break;
		case NativeInput.BUTTON_X:
			keycode = KeyEvent.KEYCODE_BUTTON_X;
			break;
		case NativeInput.BUTTON_Y:
			keycode = KeyEvent.KEYCODE_BUTTON_Y;
			break;
		case NativeInput.BUTTON_THUMBL:
			keycode = KeyEvent.KEYCODE_BUTTON_THUMBL;
			break;
		case NativeInput.BUTTON_THUMBR:
			keycode = KeyEvent.KEYCODE_BUTTON_THUMBR;
			break;
		case NativeInput.BUTTON_L1:
			keycode = KeyEvent.KEYCODE_BUTTON_L1;
			break;
		case NativeInput.BUTTON_R1:
			keycode = KeyEvent.KEYCODE_BUTTON_R1;
			break;
		case NativeInput.BUTTON_L2:
			keycode = KeyEvent.KEYCODE_BUTTON_L2;
			break;
		case NativeInput.BUTTON_R2:
			keycode = KeyEvent.KEYCODE_BUTTON_R2;
			break;
		case NativeInput.MENU:
			keycode = KeyEvent.KEYCODE_BUTTON_START;
			break;
		case NativeInput.HOME_ALT:
			keycode = NativeInput.HOME_ALT;
			break;
		case NativeInput.DPAD_UP:
			keycode = KeyEvent.KEYCODE_DPAD_UP;
			break;
		case NativeInput.DPAD_DOWN:
			keycode = KeyEvent.KEYCODE_DPAD_DOWN;
			break;
		case NativeInput.DPAD_LEFT:
			keycode = KeyEvent.KEYCODE_DPAD_LEFT;
			break;
		case NativeInput.DPAD_RIGHT:
			keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
			break;
		}
    	return keycode;
	}

	/**
	 * Event type values that match the Linux input event types read from the device.
	 */
	public final static int EV_SYN = 0x00;
	public final static int EV_KEY = 0x01;
	public final static int EV_REL = 0x02;
	public final static int EV_ABS = 0x03;
	public final static int EV_MSC = 0x04;
	public final static int EV_SW  = 0x05;
	public final static int EV_LED = 0x11;
	public final static int EV_SND = 0x12;
	public final static int EV_REP = 0x14;
	public final static int EV_FF  = 0x15;
	public final static int EV_PWR = 0x16;
	public final static int EV_FF_STATUS = 0x17;

	/**
	 * Mouse button codes that parseRawEvent forwards unchanged.
	 */
	public final static int BTN_LEFT   = 0x110;
	public final static int BTN_RIGHT  = 0x111;
	public final static int BTN_MIDDLE = 0x112;

	/**
	 * Gamepad key codes that rawEventKey2MogaKey translates to Android key codes.
	 */
	public final static int BUTTON_A = 0x130;
	public final static int BUTTON_B = 0x133;
	public final static int BUTTON_X = 0x131;
	public final static int BUTTON_Y = 0x132;
	public final static int BUTTON_THUMBL = 0x136;
	public final static int BUTTON_THUMBR = 0x137;
	public final static int BUTTON_L1 = 0x134;
	public final static int BUTTON_R1 = 0x135;
	public final static int BUTTON_L2 = 0x13c;
	public final static int BUTTON_R2 = 0x13d;
	public final static int MENU      = 0x13e;
	public final static int HOME_ALT  = 0x13f;
	public final static int DPAD_UP    = 0x138;
	public final static int DPAD_DOWN  = 0x139;
	public final static int DPAD_LEFT  = 0x13a; 
	public final static int DPAD_RIGHT = 0x13b;
}
