// Stand-in for the Xposed framework's XC_MethodHook (a host; its API jar is not served): the
// callbacks and the parameter members this module uses.
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
	protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	}

	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	}

	public static class MethodHookParam {
		public Member method;
		public Object thisObject;
		public Object[] args;
		Object result;
		boolean returnEarly;

		public Object getResult() {
			return result;
		}

		/** Set in a before-callback, the original is not called. */
		public void setResult(Object result) {
			this.result = result;
			returnEarly = true;
		}
	}
}
