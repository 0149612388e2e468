/*
 * Sets up the controller bridge for one game package under Xposed. Xposed first loads the
 * package's Config and stops when no keycode file exists, then uses MogaHelper to confirm the game
 * ships a Moga controller class with a setListener method. Two hooks then collect shared state:
 * Controller constructors supply the game's Context and trigger creation of the single
 * MogaInputHook, and onServiceConnected supplies the IControllerService object that MogaInputHook
 * later turns into a binder. traceAll is a separate logging aid that hooks every method of a class
 * and selected ancestors.
 */
package com.calvovan.mod.collection4ouya;

import android.content.ComponentName;
import android.os.IBinder;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class MogaListenerHook {

	public MogaListenerHook() {
		mContext = null;
		mService = null;
		mogaInputHook = null;
	}
	/**
	 * Pairs a Context field with the controller object it belongs to.
	 */
	class Controller {
		Controller(Field refContext,Object refController) {
			objController = refController;
			fContext = refContext;
		}
		public Field fContext;
		public Object objController;
	}
	Config config;
	MogaHelper mogaHelper;
	/**
	 * IControllerService interface from the first service connection; MogaInputHook calls asBinder
	 * on it.
	 */
	Object mService;
	/**
	 * The game's Context taken from the latest constructed Controller that had one; MogaInputHook
	 * reads it for display metrics, starting the home screen and log output.
	 */
	public Object mContext;
	void Log(String logstr) {
		if ( Config.DEBUG )
			XposedBridge.log(logstr);
	}
	static void Warning(String logstr) {
		XposedBridge.log(logstr);
	}
	/**
	 * Installs a logging hook on every method declared by the class, then recurses into interfaces
	 * and the superclass whose names contain com.bda., com.unity3d. or android.view.; hooks are
	 * installed even when Config.DEBUG is off, only the log lines are suppressed.
	 */
	public void traceAll(Class<?> targetClass) {
		try {
			String errorclass[] = {
					"HidChecker","writeToParcel",
					"com.bda.controller.service.Device.getState",
					"IControllerService$Stub.onTransact",
					"com.bda.controller.service.Device$DeviceThread.run",
					"onSensorChanged",
					"com.unity3d.player.h.",
					"com.unity3d.player.UnityPlayer$15",
					"getOrientation",
					"queueEvent",
					"canUse32bitDisplayBuffer",
					"onDrawFrame",
					"com.unity3d.player.q.",
					"com.unity3d.player.UnityPlayer.s",
					" com.unity3d.player.i.",
					" com.unity3d.player.o.",
					" com.unity3d.player.n."
			};
			
			Method[] methods = targetClass.getDeclaredMethods();
			for (Method m : methods) {
				boolean foundError = false;
				if ( !foundError ) {
					XposedBridge.hookMethod(m, new XC_MethodHook() {
						@Override
						protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
							String strArgs = "";
							if ( param.args.length > 0 )
							{
								for (int i=0;i<param.args.length;i++)
									strArgs += ", arg"+i+" "+param.args[i];
							}
							Log("Collection4Ouya, MogaHook, "+param.method.getDeclaringClass().getName()+"->"+param.method.getName()+" called "+strArgs);
						}
					});
				}
			}
			Class[] ifs = targetClass.getInterfaces();
			for (Class c : ifs) {
				if (
						(c.toString().contains("com.bda.")) ||
						(c.toString().contains("com.unity3d.")) ||
						(c.toString().contains("android.view."))
				)
					traceAll(c);
			}
			Class _super = targetClass.getSuperclass();
			if ( _super != null )
				if (
						(_super.toString().contains("com.bda.")) ||
						(_super.toString().contains("com.unity3d.")) ||
						(_super.toString().contains("android.view."))
				)
					traceAll(_super);
		} catch (Throwable ee) {
			Warning("Collection4Ouya, MogaHook, traceAll failed.");
			ee.printStackTrace();
		}
	}
	MogaInputHook mogaInputHook;
	public void Xposed(final XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
		// The game's package name selects the config; a missing keycode file stops all hooking for
		// this package.
		config = new Config(lpparam.packageName);
		if ( config.keyCodes == null )
		{
			Warning("Collection4Ouya, MogaHook, keycode file "+lpparam.packageName+".keycode not found");
			return;
		}
		Warning("Collection4Ouya, MogaHook, Start - "+lpparam.packageName);
		
		Class<?> MogaHandlerAbstractClass = null;
		Member MogaSetListenerMethod = null;
		
		mogaHelper = new MogaHelper(lpparam);
		
		// Find a Moga Controller Abstract Class
		MogaHandlerAbstractClass = mogaHelper.findMogaHandlerAbstractClass(false);
		if ( MogaHandlerAbstractClass == null ) {
			// The lookup is retried with the flag set to true before giving up.
			MogaHandlerAbstractClass = mogaHelper.findMogaHandlerAbstractClass(true);
			if ( MogaHandlerAbstractClass == null ) {
				Warning("Collection4Ouya, MogaHook, "+lpparam.packageName+" Controller Abstract Class not found, exit.");
				return;
			}
		}
		
		// Find a setListener method in Controller Class
		MogaSetListenerMethod = mogaHelper.findMogaSetListener(MogaHandlerAbstractClass);

		if ( MogaSetListenerMethod == null ) {
			Warning("Collection4Ouya, MogaHook, "+lpparam.packageName+" setListener not found in Class"+MogaHandlerAbstractClass.getName()+", exit.");
			return;
		}
		
		// Hook all Controller constructors to pick up the Context;
		// the input hook is created only once
		final Class<?> clsMogaController = XposedHelpers.findClass("com.bda.controller.Controller",lpparam.classLoader);
		
		try {
			XposedBridge.hookAllConstructors(clsMogaController,new XC_MethodHook() {
	            @Override
	            protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
					Log("Collection4Ouya, MogaHook, "+param.method.getDeclaringClass().getName()+"->"+param.method+" called");
	            }
				@Override
				protected void afterHookedMethod(MethodHookParam param) throws Throwable {
					Field fContext = mogaHelper.findFieldByClass(clsMogaController,"android.content.Context");
					Log("Collection4Ouya, MogaHook, fContext "+fContext);
					// A constructor that leaves the Context field null does not clear an earlier
					// mContext.
					Object tmpContext = fContext.get(param.thisObject);
					if ( tmpContext == null )
					{
						Log("Collection4Ouya, MogaHook, mContext is null");
						return;
					}
					// mContext must be assigned before init, because init reads it right away.
					mContext = tmpContext;
					if ( mogaInputHook == null ) {
						mogaInputHook = new MogaInputHook();
						mogaInputHook.init(lpparam, MogaListenerHook.this,config.sendDPad);
					}
					Log("Collection4Ouya, MogaHook, mContext "+tmpContext);
				}
			});
			Warning("Collection4Ouya, MogaHook, "+clsMogaController.getName()+"-><init> hooked.");
		} catch (Throwable e) {
			Warning("Collection4Ouya, MogaHook, failed to hook "+clsMogaController.getName()+"-><init>");
			e.printStackTrace();
		}
		
		try {
			Class<?> clsServiceConnection = mogaHelper.findMogaOnServiceConnected().getDeclaringClass();
			
			XposedHelpers.findAndHookMethod(clsServiceConnection,"onServiceConnected",ComponentName.class,IBinder.class,new XC_MethodHook() {
	            @Override
	            protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	        		// Getting IControllerService for control moga device
	            	if ( mService == null ) {
		            	IBinder binder = (IBinder) param.args[1]; 
		            	// asInterface wraps the raw binder in the game's own IControllerService
		            	// type, so MogaInputHook can call asBinder on it reflectively.
		            	mService = XposedHelpers.callStaticMethod(XposedHelpers.findClass("com.bda.controller.IControllerService$Stub",lpparam.classLoader), "asInterface", binder);
		            	Log("Collection4Ouya, MogaHook, onServiceConnected "+mService);
	            	}
	            }
			});
			Warning("Collection4Ouya, MogaHook, "+clsServiceConnection.getName()+".onServiceConnected hooked.");
		} catch (Throwable e) {
			Warning("Collection4Ouya, MogaHook, failed to hook com.bda.controller.Controller.ServiceConnection.onServiceConnected");
			e.printStackTrace();
		}
	}
}
