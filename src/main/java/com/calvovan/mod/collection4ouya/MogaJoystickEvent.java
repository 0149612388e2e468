/*
 * Immutable-by-convention bundle of six raw axis values (left stick, right stick, both triggers)
 * passed from NativeInput to processMogaJoystickEvent.
 */
package com.calvovan.mod.collection4ouya;

public class MogaJoystickEvent {
	/**
	 * Fields are package-private and read directly by MogaInputHook in this order.
	 */
	float axisX;
	float axisY;
	float axisZ;
	float axisRZ;
	float axisLT;
	float axisRT;
	public MogaJoystickEvent(float mAxisX,float mAxisY,float mAxisZ,float mAxisRZ,float mAxisLT,float mAxisRT) {
		axisX = mAxisX;
		axisY = mAxisY;
		axisZ = mAxisZ;
		axisRZ = mAxisRZ;
		axisLT = mAxisLT;
		axisRT = mAxisRT;
	}
}
