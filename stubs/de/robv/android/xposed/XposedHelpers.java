// Stand-in for the Xposed framework's XposedHelpers (a host; its API jar is not served): the
// reflection helpers this module calls, doing their real work on the classes they are given.
package de.robv.android.xposed;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class XposedHelpers {
	private XposedHelpers() {
	}

	public static Class<?> findClass(String className, ClassLoader classLoader) {
		try {
			return Class.forName(className, false, classLoader);
		} catch (ClassNotFoundException e) {
			// Unlike Xposed, which throws its own ClassNotFoundError, this stub throws
			// NoClassDefFoundError for a class the loader lacks.
			throw new NoClassDefFoundError(className);
		}
	}

	/** The last argument is the callback, the others the parameter types. */
	public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
		// Parameter types given as class-name strings fail here with ArrayStoreException, while
		// Xposed also resolves names; this stub also returns no Unhook.
		int count = parameterTypesAndCallback.length - 1;
		Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, count, Class[].class);
		try {
			XposedBridge.hookMethod(clazz.getDeclaredMethod(methodName, types),
					(XC_MethodHook) parameterTypesAndCallback[count]);
		} catch (NoSuchMethodException e) {
			throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(types));
		}
	}

	public static Object callMethod(Object obj, String methodName, Object... args) {
		return invoke(obj.getClass(), obj, methodName, args);
	}

	public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
		return invoke(clazz, null, methodName, args);
	}

	public static Object getObjectField(Object obj, String fieldName) {
		try {
			return findField(obj.getClass(), fieldName).get(obj);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	public static int getIntField(Object obj, String fieldName) {
		return (Integer) getObjectField(obj, fieldName);
	}

	public static boolean getBooleanField(Object obj, String fieldName) {
		return (Boolean) getObjectField(obj, fieldName);
	}

	public static void setStaticBooleanField(Class<?> clazz, String fieldName, boolean value) {
		try {
			findField(clazz, fieldName).setBoolean(null, value);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	private static Field findField(Class<?> clazz, String fieldName) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldError(clazz.getName() + "#" + fieldName);
	}

	/** The first method of that name, in the class or a superclass, that takes these arguments. */
	private static Object invoke(Class<?> clazz, Object obj, String methodName, Object[] args) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
					method.setAccessible(true);
					try {
						return method.invoke(obj, args);
					} catch (InvocationTargetException e) {
						// Xposed wraps the thrown cause in its InvocationTargetError, while this
						// stub rethrows unchecked causes unwrapped.
						if (e.getCause() instanceof RuntimeException) {
							throw (RuntimeException) e.getCause();
						}
						if (e.getCause() instanceof Error) {
							throw (Error) e.getCause();
						}
						throw new RuntimeException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new IllegalAccessError(e.getMessage());
					}
				}
			}
		}
		throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			Class<?> type = MethodType.methodType(types[i]).wrap().returnType();
			if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
