// Stand-in for the Xposed framework's IXposedHookLoadPackage (a host; its API jar is not served).
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
	void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
