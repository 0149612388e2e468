/*
 * Mutable key event; MogaInputHook rewrites keycode in place, for example turning THUMBR into
 * SELECT.
 */
package com.calvovan.mod.collection4ouya;

public class MogaKeyEvent {
	public int action;
	public int keycode;
}
