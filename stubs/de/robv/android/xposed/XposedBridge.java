// Stand-in for the Xposed framework's XposedBridge (a host; its API jar is not served): just the
// members this module calls. The framework hooks members inside the app's process; here
// hookMethod records each callback against its Member, and invokeHooked lets the host's part (an
// example, a test) call a hooked member through its callbacks.
package de.robv.android.xposed;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
	private static final Map<Member, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

	private XposedBridge() {
	}

	public static void log(String text) {
		android.util.Log.i("Xposed", text);
	}

	public static void hookMethod(Member hookMethod, XC_MethodHook callback) {
		hooks.computeIfAbsent(hookMethod, m -> new CopyOnWriteArrayList<>()).add(callback);
	}

	public static void hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
		for (Constructor<?> constructor : hookClass.getDeclaredConstructors()) {
			hookMethod(constructor, callback);
		}
	}

	/**
	 * The host's part: the before-callbacks, then the original unless one of them set a result,
	 * then the after-callbacks. Returns the result, or the new object for a constructor.
	 */
	public static Object invokeHooked(Member method, Object thisObject, Object... args) throws Throwable {
		List<XC_MethodHook> callbacks = hooks.getOrDefault(method, new ArrayList<XC_MethodHook>());
		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.method = method;
		param.thisObject = thisObject;
		param.args = args;
		for (XC_MethodHook callback : callbacks) {
			callback.beforeHookedMethod(param);
		}
		if (!param.returnEarly) {
			((AccessibleObject) method).setAccessible(true);
			try {
				if (method instanceof Constructor) {
					param.thisObject = ((Constructor<?>) method).newInstance(args);
				} else {
					param.result = ((Method) method).invoke(thisObject, args);
				}
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
		for (XC_MethodHook callback : callbacks) {
			callback.afterHookedMethod(param);
		}
		return method instanceof Constructor ? param.thisObject : param.result;
	}
}
