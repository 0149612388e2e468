package com.calvovan.mod.collection4ouya;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Finds the MOGA SDK's classes and members in a game's class loader. Each finder returns null
 * where the game has none.
 */
public class MogaHelper {
	ClassLoader classLoader;

	public MogaHelper(XC_LoadPackage.LoadPackageParam lpparam) {
		classLoader = lpparam.classLoader;
	}

	Class<?> findMogaController() {
		try {
			return XposedHelpers.findClass("com.bda.controller.Controller", classLoader);
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * The listener type a game's handler implements: ControllerListener by name, or, with
	 * fromSetListener, the first parameter type of Controller.setListener (for a renamed type).
	 */
	public Class<?> findMogaHandlerAbstractClass(boolean fromSetListener) {
		if ( !fromSetListener ) {
			try {
				return XposedHelpers.findClass("com.bda.controller.ControllerListener", classLoader);
			} catch (Throwable e) {
				return null;
			}
		}
		Class<?> controller = findMogaController();
		if ( controller != null ) {
			for (Method m : controller.getDeclaredMethods()) {
				if ( m.getName().equals("setListener") && m.getParameterTypes().length > 0 )
					return m.getParameterTypes()[0];
			}
		}
		return null;
	}

	public Member findMogaSetListener(Class<?> listenerClass) {
		Class<?> controller = findMogaController();
		if ( controller != null ) {
			for (Method m : controller.getDeclaredMethods()) {
				if ( m.getName().equals("setListener") && m.getParameterTypes().length > 0
						&& m.getParameterTypes()[0] == listenerClass )
					return m;
			}
		}
		return null;
	}

	public Field findFieldByClass(Class<?> cls, String className) {
		for (Field f : cls.getDeclaredFields()) {
			if ( f.getType().getName().equals(className) ) {
				f.setAccessible(true);
				return f;
			}
		}
		return null;
	}

	/** onServiceConnected of the Controller's own ServiceConnection class. */
	public Method findMogaOnServiceConnected() {
		Class<?> controller = findMogaController();
		if ( controller != null ) {
			for (Class<?> c : controller.getDeclaredClasses()) {
				if ( ServiceConnection.class.isAssignableFrom(c) ) {
					try {
						return c.getDeclaredMethod("onServiceConnected", ComponentName.class, IBinder.class);
					} catch (NoSuchMethodException e) {
						return null;
					}
				}
			}
		}
		return null;
	}
}
