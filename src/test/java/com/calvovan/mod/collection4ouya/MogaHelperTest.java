/*
 * Checks that MogaHelper finds the MOGA SDK's listener type, setListener method, Context field and
 * onServiceConnected through the given class loader, and that each lookup gives null where those
 * classes or members are absent.
 */
package com.calvovan.mod.collection4ouya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class MogaHelperTest {
	static MogaHelper helperFor(ClassLoader classLoader) {
		XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
		lpparam.classLoader = classLoader;
		return new MogaHelper(lpparam);
	}

	@Test
	public void findsTheMogaSdkInAGame() throws Exception {
		MogaHelper helper = helperFor(getClass().getClassLoader());
		assertEquals(ControllerListener.class, helper.findMogaHandlerAbstractClass(false));
		assertEquals(ControllerListener.class, helper.findMogaHandlerAbstractClass(true));
		assertEquals(Controller.class.getDeclaredMethod("setListener", ControllerListener.class, android.os.Handler.class),
				helper.findMogaSetListener(ControllerListener.class));
		assertEquals("mContext", helper.findFieldByClass(Controller.class, "android.content.Context").getName());
		// onServiceConnected is expected on Controller's inner Connection class, not on Controller
		// itself.
		assertEquals(Controller.Connection.class, helper.findMogaOnServiceConnected().getDeclaringClass());
	}

	@Test
	public void findsNothingWhereTheGameHasNone() {
		// An empty URLClassLoader with a null parent delegates only to the bootstrap loader, so no
		// com.bda.controller class resolves through it.
		MogaHelper helper = helperFor(new URLClassLoader(new URL[0], null));
		assertNull(helper.findMogaHandlerAbstractClass(false));
		assertNull(helper.findMogaHandlerAbstractClass(true));
		assertNull(helper.findMogaSetListener(ControllerListener.class));
		assertNull(helper.findMogaOnServiceConnected());

		MogaHelper inGame = helperFor(getClass().getClassLoader());
		// Even with the SDK loaded, a listener type that setListener does not take gives null, as
		// does a field type that Controller does not declare.
		assertNull(inGame.findMogaSetListener(Object.class));
		assertNull(inGame.findFieldByClass(Controller.class, "android.os.Handler"));
	}
}
