/*
 * Runs the module's hooks on the MOGA SDK classes through XposedHost and checks the results. It
 * covers the entry's package filtering, the Controller constructor hook, raw key and stick events
 * becoming service broadcasts, the mouse chord, left stick to D-pad, a double start press going
 * home, and the Pivot app's hooks that accept and register the OUYA controller. Before each test
 * the console is reset and XposedBridge's static hooks map is cleared. Each handleLoadPackage adds
 * hooks, so an earlier test's hooks would otherwise run again.
 */
package com.calvovan.mod.collection4ouya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.containsString;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.bda.controller.Controller;
import com.bda.controller.service.BuildOptions;
import com.bda.controller.service.ControllerService;
import com.bda.controller.service.Device;
import com.bda.pivot.mogapgp.core.MogaFunctions;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest extends XposedHost {
	@Before
	public void newProcesses() throws Exception {
		AppTest.freshConsole();
		Field hooks = XposedBridge.class.getDeclaredField("hooks");
		hooks.setAccessible(true);
		((Map<?, ?>) hooks.get(null)).clear();
	}

	List<String> broadcasts() {
		return service.mListenerManager.broadcasts;
	}

	@Test
	public void nativeInputFindsNoSuchController() {
		installModule();
		// A name no input device carries must give a result of zero or below.
		assertTrue(new NativeInput().openInputDevice("No such controller") <= 0);
	}

	@Test
	public void gamesGetNoHooksWithoutTheModuleOrAKeycodeFile() throws Throwable {
		// A keycode file alone is not enough: without the module toggle the entry returns before
		// making any hook.
		keycodeFile("LeftStickSendDPad=0\n");
		entry.handleLoadPackage(load(GAME));
		assertNull(entry.mogaListenerHook);

		installModule();
		// With the module on, a package without a .keycode file still gets a MogaListenerHook. It
		// has no helper, and the constructor call leaves its context unset.
		entry.handleLoadPackage(load("com.example.other"));
		assertNull(entry.mogaListenerHook.mogaHelper);
		XposedBridge.invokeHooked(Controller.class.getConstructor(Context.class), null, RuntimeEnvironment.getApplication());
		assertNull(entry.mogaListenerHook.mContext);
	}

	@Test
	public void constructingTheControllerMakesTheInputHook() throws Throwable {
		installModule();
		keycodeFile("LeftStickSendDPad=0\n");
		entry.handleLoadPackage(load(GAME));
		// Loading the package makes no input hook yet. The hooked Controller constructor creates
		// it, keeps the game's context, and links the input hook back to its MogaListenerHook.
		assertNull(entry.mogaListenerHook.mogaInputHook);
		Context context = RuntimeEnvironment.getApplication();
		XposedBridge.invokeHooked(Controller.class.getConstructor(Context.class), null, context);
		assertSame(context, entry.mogaListenerHook.mContext);
		assertSame(entry.mogaListenerHook, entry.mogaListenerHook.mogaInputHook.mogaListenerHook);
		// the controller's nodes are opened to this game alone
		assertThat(AppTest.suLog(), containsString("chown " + android.os.Process.myUid()
				+ " /dev/input/* /dev/uinput\nchmod 660 /dev/input/* /dev/uinput\n"));
	}

	@Test
	public void keysAndSticksReachTheMogaService() throws Throwable {
		startAll("LeftStickSendDPad=0\n");
		// Pressing and releasing A broadcasts keycode 96 with actions 0 then 1. Raw 0 on code 0,
		// the bottom of 0..65535, gives -1.0 on the first axis. The device keeps A's state at
		// mKey[4] and the axis at mAxis[0].
		send(NativeInput.EV_KEY, NativeInput.BUTTON_A, 1);
		send(NativeInput.EV_KEY, NativeInput.BUTTON_A, 0);
		send(NativeInput.EV_ABS, 0, 0);
		assertEquals(Arrays.asList("key id=1 keycode=96 action=0", "key id=1 keycode=96 action=1",
				"motion id=1 axes=[0, 1, 11, 14, 17, 18] values=[-1.0, 0.0, 0.0, 0.0, 0.0, 0.0] precision=[0.0, 0.0]"),
				broadcasts());
		assertEquals(1, device.mKey[4]);
		assertEquals(-1.0f, device.mAxis[0], 0);

		// a gamepad whose InputDevice has ranges for the left stick only
		input.inputDevice = new InputDevice.Builder().setName("Gamepad").setSources(InputDevice.SOURCE_JOYSTICK)
				.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0).build();
		// Raw 65535 on code 3 still gives 1.0 at mAxis[2], even though this InputDevice has no
		// range for that axis.
		send(NativeInput.EV_ABS, 3, 65535);
		assertEquals(1.0f, device.mAxis[2], 0);
	}

	@Test
	public void theMouseChordSwitchesMouseMode() throws Throwable {
		startAll("LeftStickSendDPad=0\n");
		// Holding L1, R1 and both thumb clicks together switches to mouse mode. Only three of the
		// four presses are broadcast, and once in mouse mode releasing L1 adds no broadcast.
		for (int code : new int[] {NativeInput.BUTTON_L1, NativeInput.BUTTON_R1, NativeInput.BUTTON_THUMBL,
				NativeInput.BUTTON_THUMBR})
			send(NativeInput.EV_KEY, code, 1);
		assertTrue(input.isMouse);
		assertEquals(3, broadcasts().size());
		send(NativeInput.EV_KEY, NativeInput.BUTTON_L1, 0);
		assertEquals(3, broadcasts().size());
	}

	@Test
	public void leftStickSendDPadTurnsStickMovesIntoDPadKeys() throws Throwable {
		startAll("LeftStickSendDPad=1\n");
		// With LeftStickSendDPad=1, full left (raw 0) presses keycode 21 and the centre (32768)
		// releases it.
		send(NativeInput.EV_ABS, 0, 0);
		send(NativeInput.EV_ABS, 0, 32768);
		assertTrue(broadcasts().contains("key id=1 keycode=21 action=0"));
		assertEquals("key id=1 keycode=21 action=1", broadcasts().get(broadcasts().size() - 1));
		// straight from left to right, and back to a rest a little off centre
		send(NativeInput.EV_ABS, 0, 0);
		send(NativeInput.EV_ABS, 0, 65535);
		assertEquals("key id=1 keycode=21 action=1", broadcasts().get(broadcasts().size() - 1));
		send(NativeInput.EV_ABS, 0, 32768 + 5000);
		assertEquals("key id=1 keycode=22 action=1", broadcasts().get(broadcasts().size() - 1));
	}

	@Test
	public void startTwiceGoesHome() throws Throwable {
		startAll("LeftStickSendDPad=0\n");
		// Starts the reading thread, which must be stopped by the end of the test.
		input.readInputDevice();
		// mouse mode, the pointer moving
		for (int code : new int[] {NativeInput.BUTTON_L1, NativeInput.BUTTON_R1, NativeInput.BUTTON_THUMBL,
				NativeInput.BUTTON_THUMBR})
			send(NativeInput.EV_KEY, code, 1);
		send(NativeInput.EV_ABS, 3, 65535);
		assertTrue(input.mouseMoveThread.isAlive());
		// Pressing and releasing MENU twice must start a home intent and stop both the
		// pointer-moving thread and the reading thread.
		for (int i = 0; i < 2; i++) {
			send(NativeInput.EV_KEY, NativeInput.MENU, 1);
			send(NativeInput.EV_KEY, NativeInput.MENU, 0);
		}
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(input.mouseMoveThread.isAlive());
		assertFalse(input.readInputDeviceThread.isAlive());
	}

	@Test
	public void thePivotAppAcceptsTheOuyaController() throws Throwable {
		installModule();
		startPivot();
		// The Pivot hooks must set all three BuildOptions flags. Calling loadFilterList through
		// its hook must leave the OUYA controller and Broadcom Bluetooth HID names among the
		// service's includes.
		assertTrue(BuildOptions.DEV && BuildOptions.LOG && BuildOptions.MONITOR);
		XposedBridge.invokeHooked(ControllerService.class.getDeclaredMethod("loadFilterList"), service);
		assertTrue(service.mIncludes.containsAll(Arrays.asList("MOGA", "OUYA GAME CONTROLLER", "BROADCOM BLUETOOTH HID")));
		// Both name checks must accept the OUYA controller, Broadcom Bluetooth HID and MOGA Pro,
		// and refuse Other Gamepad. MOGA Pocket fails isProSPPDevice.
		for (String check : new String[] {"isMOGADevice", "isProSPPDevice"}) {
			java.lang.reflect.Method method = MogaFunctions.class.getMethod(check, String.class);
			assertEquals(true, XposedBridge.invokeHooked(method, null, "OUYA Game Controller"));
			assertEquals(true, XposedBridge.invokeHooked(method, null, "Broadcom Bluetooth HID"));
			assertEquals(false, XposedBridge.invokeHooked(method, null, "Other Gamepad"));
			assertEquals(true, XposedBridge.invokeHooked(method, null, "MOGA Pro"));
		}
		assertEquals(false, XposedBridge.invokeHooked(
				MogaFunctions.class.getMethod("isProSPPDevice", String.class), null, "MOGA Pocket"));
	}

	@Test
	public void theDeviceThreadRegistersTheControllerAndBroadcastsItsState() throws Throwable {
		installModule();
		startPivot();
		// DeviceThread.run is called through its hook on a daemon thread, so a run that never
		// returns cannot keep the JVM alive. The test polls up to 100 rounds of 50 ms for two
		// broadcasts.
		final Device.DeviceThread deviceThread = device.new DeviceThread();
		Thread thread = new Thread(() -> {
			try {
				XposedBridge.invokeHooked(Device.DeviceThread.class.getMethod("run"), deviceThread);
			} catch (Throwable e) {
				throw new AssertionError(e);
			}
		});
		thread.setDaemon(true);
		thread.start();
		for (int i = 0; i < 100 && broadcasts().size() < 2; i++)
			Thread.sleep(50);
		// The state broadcasts come as 4 then 1, the device is the device manager's only entry,
		// its state array reads 1,0,1,1, and the monitor log records the assigned id.
		assertEquals(Arrays.asList("state id=1 state=4 action=1", "state id=1 state=1 action=1"), broadcasts());
		assertEquals(Arrays.asList(device), service.mDeviceManager.devices);
		assertArrayEquals(new int[] {1, 0, 1, 1}, device.mState);
		assertTrue(service.mMonitorManager.broadcasts.contains("monitor type=4 id=1 Assigned device id."));
	}
}
