package com.calvovan.mod.collection4ouya;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The module's start, with XposedHost playing the Xposed framework's part: it sends a few raw
 * controller events into a game and prints what the MOGA service broadcasts.
 * Run it with: mvn test -Dtest=ModuleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart extends XposedHost {
	@Test
	public void start() throws Throwable {
		startAll("LeftStickSendDPad=0\n");
		send(NativeInput.EV_KEY, NativeInput.BUTTON_A, 1);
		send(NativeInput.EV_KEY, NativeInput.BUTTON_A, 0);
		send(NativeInput.EV_ABS, 0, 0);
		send(NativeInput.EV_ABS, 0, 32768);
		send(NativeInput.EV_ABS, 5, 1023);
		System.out.println("Sent A pressed and released, the left stick left and back, the right trigger pulled.");
		System.out.println("The MOGA service broadcast:");
		for (String broadcast : service.mListenerManager.broadcasts)
			System.out.println("  " + broadcast);
	}
}
