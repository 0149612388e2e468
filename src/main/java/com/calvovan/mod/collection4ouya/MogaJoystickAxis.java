/*
 * Plain holder pairing an axis number with its float value.
 */
package com.calvovan.mod.collection4ouya;

public class MogaJoystickAxis {
	public MogaJoystickAxis() {
		axis = 0;
		axisvalue = 0f;
	}
	public int axis;
	public float axisvalue;
}
