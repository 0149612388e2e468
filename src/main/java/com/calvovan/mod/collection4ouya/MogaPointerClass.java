/*
 * Holds reflection handles and object references in public fields with null or false defaults. It
 * has no logic, so whatever code uses it sets and reads the fields directly.
 */
package com.calvovan.mod.collection4ouya;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MogaPointerClass {
	public Class<?> clsMogaPtrVarParent = null;
	public Field fieldMogaPtrVar = null;
	public Class<?> clsMogaHdl = null;
	public Method hdlMogaKeyEvent = null;
	public Method hdlMogaMotionEvent = null;
	public Method hdlMogaStateEvent = null;
	public Boolean isMogaHdlInMain = false;
	public Class<?> clsMain = null;
	public Object objControllerListener = null;
	public Object objController = null;
	MogaPointerClass() {
	}
}
