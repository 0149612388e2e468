/*
 * Writes .keycode files through XposedHost.keycodeFile and checks what Config parses from them:
 * the key codes, LeftStickSendDPad, and a null list when no file exists.
 */
package com.calvovan.mod.collection4ouya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	@Test
	public void keyCodeFileLines() throws Exception {
		// Only two of these lines become key codes: 0x60,0x17,0,0 and D0x10,1,2,3,4. The D line's
		// hex 0x10 gives debugStartCode 16. The comment, the three-field line, the line with x and
		// D5 give none.
		XposedHost.keycodeFile("# a comment,1,2,3\n"
				+ "0x60,0x17,0,0\n"
				+ "D0x10,1,2,3,4\n"
				+ "LeftStickSendDPad=1\n"
				+ "1,2,3\n"
				+ "1,x,3,4\n"
				+ "D5\n");
		Config config = new Config(XposedHost.GAME);
		assertEquals(2, config.keyCodes.size());
		assertEquals(1, config.sendDPad);
		for (CustomKeyCode code : config.keyCodes) {
			if (code.orgCode == 0x60) {
				assertEquals(0x17, code.modCode);
				assertEquals(0, code.debugStartCode);
			} else {
				assertEquals(1, code.orgCode);
				assertEquals(4, code.modScanCode);
				assertEquals(16, code.debugStartCode);
			}
		}
	}

	@Test
	public void leftStickSendDPadThatIsNoNumberTurnsItOff() throws Exception {
		// The later non-numeric value wins over the earlier 1 and reads as 0.
		XposedHost.keycodeFile("LeftStickSendDPad=1\nLeftStickSendDPad=on\n");
		assertEquals(0, new Config(XposedHost.GAME).sendDPad);
	}

	@Test
	public void noKeyCodeFileMeansNoRemapping() {
		assertNull(new Config("com.example.none").keyCodes);
	}
}
