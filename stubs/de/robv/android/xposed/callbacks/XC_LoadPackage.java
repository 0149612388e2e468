// Stand-in for the Xposed framework's XC_LoadPackage (a host; its API jar is not served): the
// parameter the framework hands the module's entry for each app it loads.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
	public static class LoadPackageParam {
		public String packageName;
		public ClassLoader classLoader;
	}
}
