package com.calvovan.mod.collection4ouya;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ToggleButton;

import com.bda.controller.Controller;
import com.bda.controller.IControllerService;
import com.bda.controller.service.ControllerService;
import com.bda.controller.service.Device;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Xposed framework's part, for the module's start and its tests: the controller page's MOGA
 * toggle installs the library and writes the module list, the entry is loaded for the MOGA Pivot
 * app and for a game with a .keycode file, the hooked members are called as those apps would call
 * them, each binder transaction is carried to the service's hooked onTransact, and raw controller
 * events go into the game's MogaInputHook.
 */
public class XposedHost {
	static final String GAME = "com.example.game";

	XposedEntry entry = new XposedEntry();
	ControllerService service;
	Device device;
	MogaInputHook input;

	static XC_LoadPackage.LoadPackageParam load(String packageName) {
		XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
		lpparam.packageName = packageName;
		lpparam.classLoader = XposedHost.class.getClassLoader();
		return lpparam;
	}

	/** The console's /data partition, and the MOGA toggle switched on on the controller page. */
	static void installModule() {
		new File("/data").mkdirs();
		ToggleButton toggle = (ToggleButton) Robolectric.buildActivity(MainActivity.class).setup().get()
				.findViewById(R.id.toggleButtonMogaListenerHook);
		if (!toggle.isChecked())
			toggle.performClick();
	}

	/** The MOGA Pivot app starts its service and meets the controller. */
	void startPivot() throws Throwable {
		entry.handleLoadPackage(load("com.bda.pivot.mogapgp"));
		service = (ControllerService) XposedBridge.invokeHooked(ControllerService.class.getConstructor(), null);
		XposedBridge.invokeHooked(ControllerService.class.getMethod("onCreate"), service);
		device = (Device) XposedBridge.invokeHooked(
				Device.class.getConstructor(ControllerService.class, android.bluetooth.BluetoothDevice.class), null,
				service, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
	}

	/** The game's .keycode file, as the Game list and an editor leave it. */
	static void keycodeFile(String text) throws Exception {
		File file = new File(android.os.Environment.getExternalStorageDirectory(), "Collection4Ouya/" + GAME + ".keycode");
		file.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(file)) {
			w.write(text);
		}
	}

	/** The game starts, makes its Controller and connects the MOGA service. */
	void startGame() throws Throwable {
		entry.handleLoadPackage(load(GAME));
		Context context = RuntimeEnvironment.getApplication();
		Controller controller = (Controller) XposedBridge.invokeHooked(
				Controller.class.getConstructor(Context.class), null, context);
		XposedBridge.invokeHooked(
				Controller.Connection.class.getMethod("onServiceConnected", ComponentName.class, IBinder.class),
				controller.new Connection(), null, serviceBinder());
		input = entry.mogaListenerHook.mogaInputHook;

		// What the controller, a device these machines lack, would give: its InputDevice and axis ranges
		InputDevice.Builder builder = new InputDevice.Builder().setName("OUYA Game Controller")
				.setSources(InputDevice.SOURCE_JOYSTICK);
		for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
				MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER})
			builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0);
		input.inputDevice = builder.build();
		input.rawAbsInfoArray = new RawAbsInfo[6];
		for (int i = 0; i < 6; i++) {
			RawAbsInfo info = new RawAbsInfo();
			info.index = i;
			info.maximum = i == 2 || i == 5 ? 1023 : 65535;
			info.flat = i == 2 || i == 5 ? 0 : 4096;
			input.rawAbsInfoArray[i] = info;
		}
	}

	/** The game's end of the MOGA service's binder: each transaction reaches the service's onTransact. */
	IBinder serviceBinder() throws Exception {
		final IBinder stub = service.onBind(null);
		final java.lang.reflect.Method onTransact = IControllerService.Stub.class.getDeclaredMethod(
				"onTransact", int.class, Parcel.class, Parcel.class, int.class);
		return (IBinder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IBinder.class},
				(proxy, method, args) -> {
					if (!method.getName().equals("transact"))
						return null;
					((Parcel) args[1]).setDataPosition(0);
					return XposedBridge.invokeHooked(onTransact, stub, args);
				});
	}

	/** The module installed, then the MOGA Pivot app and a game with this .keycode file started. */
	void startAll(String keycodeFile) throws Throwable {
		installModule();
		keycodeFile(keycodeFile);
		startPivot();
		startGame();
	}

	/** A raw event as the controller's event node gives it. */
	void send(int type, int code, int value) {
		RawEvent event = new RawEvent();
		event.type = type;
		event.code = code;
		event.value = value;
		input.parseRawEvent(event);
	}
}
