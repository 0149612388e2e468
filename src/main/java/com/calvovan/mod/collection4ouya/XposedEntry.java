package com.calvovan.mod.collection4ouya;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * The module's entry, named in assets/xposed_init. The MOGA Pivot app gets MogaPGP, every other
 * app MogaListenerHook, which returns at once where the app has no .keycode file.
 */
public class XposedEntry implements IXposedHookLoadPackage {
	MogaListenerHook mogaListenerHook;

	@Override
	public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
		if ( !Config.getPref().contains("MogaListenerHook") )
			return;
		if ( lpparam.packageName.equals("com.bda.pivot.mogapgp") ) {
			MogaPGP.mInstance = new MogaPGP();
			MogaPGP.mInstance.Xposed(lpparam);
		} else {
			mogaListenerHook = new MogaListenerHook();
			mogaListenerHook.Xposed(lpparam);
		}
	}
}
