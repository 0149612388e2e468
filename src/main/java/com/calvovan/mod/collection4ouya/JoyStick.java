package com.calvovan.mod.collection4ouya;

import android.view.InputDevice;
import android.view.MotionEvent;

public class JoyStick 
{
	// get the axis value, or 0 while it is inside the flat region around the center
	public static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos) 
	{
		// A negative historyPos reads the current value. Otherwise it reads that historical
		// sample.
		final InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());

		// A joystick at rest does not always report an absolute position of
		// (0,0). Use the getFlat() method to determine the range of values
		// bounding the joystick axis center.
		if (range != null) {
			final float flat = range.getFlat();
			final float value =
					historyPos < 0 ? event.getAxisValue(axis):
						event.getHistoricalAxisValue(axis, historyPos);

			// Ignore axis values that are within the 'flat' region of the
			// joystick axis center.
			if (Math.abs(value) > flat) {
				return value;
			}
		}
		return 0;
	}
	
	/**
	 * Uses the joystick range whatever the event source. A value equal to flat counts as centred:
	 * with flat 0.1, 0.1 gives 0 and 0.15 stays 0.15. An axis with no range has no flat region.
	 */
	public static float getCenteredAxis2(float axisValue, InputDevice inputDevice, int axis) 
	{
		final InputDevice.MotionRange range = inputDevice.getMotionRange(axis, InputDevice.SOURCE_JOYSTICK);
		return range == null || Math.abs(axisValue) > range.getFlat() ? axisValue : 0;
	}
}
