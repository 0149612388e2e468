/*
 * Settings screen with three controls. A toggle installs a native input library and records the
 * MogaListenerHook module. A game list creates or deletes per-app keycode files. A button installs
 * a sensors library into /system. The module set is read once when the fragment is built and
 * written back in full through Config.setPref after each toggle change. Root work goes through
 * Shell and Config.extractAsset, both staging files in /data/local/tmp first, and the sensor
 * install runs on a worker thread that reports back through a Handler and runOnUiThread.
 */
package com.calvovan.mod.collection4ouya;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ControllerMods_Fragment extends Fragment
{
	/**
	 * One Shell is shared by the toggle handler and the install worker thread.
	 */
	Shell shell=new Shell("ControllerMods_Fragment");
	/**
	 * Read once when the fragment is created; toggles change this in-memory set and save all of
	 * it, so edits made to the file elsewhere in the meantime are overwritten.
	 */
	Set<String> modules=Config.getPref();
	
	public ControllerMods_Fragment()
	{
		
	}
	
	/**
	 * Tells the user the module is not enabled and, on OK, starts the launch intent of the Xposed
	 * installer package.
	 */
	void ShowXposedInstaller()
	{
		new AlertDialog.Builder(getActivity())
			.setMessage("Mod Collection For Ouya is not enabled in the Xposed installer")
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent launchIntent=
						getActivity().getPackageManager().getLaunchIntentForPackage("de.robv.android.xposed.installer");
					startActivity(launchIntent);
				}})
			.create().show();
	}
	
	/**
	 * Returns installed apps that have a launcher entry, sorted by display label; sorting before
	 * filtering keeps the result in label order.
	 */
	private List<ApplicationInfo> findAllInstalledLaunchIntent()
	{
		PackageManager packageManager=getActivity().getPackageManager();
		
		List<ApplicationInfo> list=packageManager.getInstalledApplications(
				PackageManager.GET_META_DATA);
		Collections.sort(list,
				new ApplicationInfo.DisplayNameComparator(packageManager));
		
		ArrayList<ApplicationInfo> appList=new ArrayList<ApplicationInfo>();
		
		for(ApplicationInfo info: list)
		{
			try
			{
				if(packageManager.getLaunchIntentForPackage(info.packageName)!=null)
				{
					appList.add(info);
				}
			}
			catch(Exception e)
			{
				// A package whose lookup throws is left out of the list.
				e.printStackTrace();
			}
		}
		
		return appList;
	}
	
	/**
	 * Posts the dialog to the UI thread, so the install worker thread can call it.
	 */
	void ShowOKDialog(final String msg)
	{
		// Taken on the calling thread before posting, so the Runnable does not call getActivity
		// later.
		final Context context=getActivity();
		
		getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
            	new AlertDialog.Builder(context)
            		.setMessage(msg)
            		.setPositiveButton(android.R.string.ok, null)
            		.create().show();
            }
		});
	}
	
	void InstallFakeSensors()
	{
		// Shown on the UI thread before the worker starts.
		final ProgressDialog pd=ProgressDialog.show(getActivity(), 
				 "Installing fake Motion Sensors driver", 
				 "Please wait...");
		
		// A Handler built without a Looper argument binds to the creating thread, here the UI
		// thread that ran the click, so the dismiss runs there.
		final Handler pdHandler=new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				pd.dismiss();
			}
		};
		
		new Thread(
				  new Runnable(){
						  @Override
						  public void run(){
							  boolean installed=false;
							  // Stages the library in /data/local/tmp without overwrite, so a file
							  // already left there is used as is.
							  if(
								Config.extractAsset(
										getActivity().getApplicationContext(),
									new String[]{
											"sensors.tegra.so"
									},
										"/data/local/tmp"
								)
							  )
							  {
								try
								{
									// Remounts /system writable, copies the library into the
									// hardware library folder, then remounts it read-only; mode
									// 644 lets everyone read it.
									shell.SU(new String[]{
										"mount -orw,remount /system",
										"cat /data/local/tmp/sensors.tegra.so > /system/lib/hw/sensors.tegra.so",
										"chmod 644 /system/lib/hw/sensors.tegra.so",
										"rm -r /data/local/tmp/sensors.tegra.so",
										"mount -oro,remount /system",
										});
									installed=true;
								}
								catch(Exception e)
								{
									ShowOKDialog("Failed to install");
								}
							  }
							  else
							  {
								ShowOKDialog("Failed to install");
							  }
							  
							  // Sent whether or not the install worked, so the progress dialog is
							  // dismissed in every case; the success dialog follows it.
							  pdHandler.sendEmptyMessage(0);
							  
							  if(installed)
							  {
								ShowOKDialog("Fake Motion Sensors driver installed");
							  }
						  }
						 }).start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View rootView=inflater.inflate(R.layout.fragment_controllermods,container,false);
		
		ToggleButton toggleButtonMogaListenerHook=(ToggleButton) rootView.findViewById(R.id.toggleButtonMogaListenerHook);
		// The initial state comes from the module set read at construction.
		toggleButtonMogaListenerHook.setChecked(modules.contains("MogaListenerHook"));
		toggleButtonMogaListenerHook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked)
				{
					if(Config.isEnableInXposed())
					{
						if(
								Config.extractAsset(
										getActivity().getApplicationContext(),
									new String[]{
										"libNativeInput.so"
									},
										"/data/local/tmp"
								)
							)
						{
							try
							{
								// The library is copied into /data/Collection4Ouya, made here
								// where no Config.setPref has made it yet.
								shell.SU(new String[]{
										"mkdir /data/Collection4Ouya",
										"cat /data/local/tmp/libNativeInput.so > /data/Collection4Ouya/libNativeInput.so",
										"chmod 664 /data/Collection4Ouya/libNativeInput.so",
										"rm -r /data/local/tmp/libNativeInput.so",
										});
							}
							catch(Exception e)
							{
								// setChecked(false) inside this listener changes the state, so
								// onCheckedChanged runs again with false, which removes the module
								// and saves; this outer call then returns.
								buttonView.setChecked(false);
								ShowOKDialog("Failed to install NativeInput Library");
								return;
							}
						}
						else
						{
							buttonView.setChecked(false);
							ShowOKDialog("Failed to install NativeInput Library");
							return;
						}
						
						// Added only after the library copy succeeded.
						modules.add("MogaListenerHook");
					}
					else
					{
						ShowXposedInstaller();
						// Unchecking here also re-enters the listener with false, as in the
						// failure paths above.
						buttonView.setChecked(false);
						return;
					}
				}
				else
				{
					modules.remove("MogaListenerHook");
				}
				
				// Rewrites the preference file with the full set after every change, whether
				// checked or unchecked.
				Config.setPref(getActivity().getApplicationContext(),modules);
				Toast.makeText(getActivity().getApplicationContext(),
						"Changes will become active on reboot",
						Toast.LENGTH_LONG).show();
			}
		});
		
		
		Button buttonGameList=(Button) rootView.findViewById(R.id.buttonGameList);
		buttonGameList.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Rebuilt on each click, so newly installed apps and newly created files show up.
				final List<ApplicationInfo> listAppInfo=findAllInstalledLaunchIntent();
				
				String[] strAppInfos=new String[listAppInfo.size()];
				boolean[] bAppChecked=new boolean[listAppInfo.size()];
				
				for(int i=0;i<listAppInfo.size();i++)
				{
					strAppInfos[i]=listAppInfo.get(i).loadLabel(getActivity().getPackageManager()).toString();
					
					File f=new File(Environment.getExternalStorageDirectory(),
							"Collection4Ouya/"+listAppInfo.get(i).packageName+".keycode");
					
					// Initial ticks show which apps already have a keycode file.
					if(f.exists())
					{
						bAppChecked[i]=true;
					}
					else
					{
						bAppChecked[i]=false;
					}
				}
				
				new AlertDialog.Builder(v.getContext())
				.setTitle("Game List")
				.setMultiChoiceItems(
			            strAppInfos,
			            bAppChecked,
			            new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// Each tick acts at once; the list's own OK and Cancel buttons do
								// nothing.
								if(isChecked)
								{
									// create file
									
									final File f=new File(Environment.getExternalStorageDirectory(),
											"Collection4Ouya/"+listAppInfo.get(which).packageName+".keycode");
									
									// use the app specific template if one is bundled
									String assetName="template.keycode";
									// Prefers an asset named after the package; AssetManager.open
									// throws IOException when it is absent, which leaves
									// template.keycode.
									try
									{
										InputStream bundled=getActivity().getApplicationContext().getAssets().open(listAppInfo.get(which).packageName+".keycode");
										if(bundled!=null)
										{
											bundled.close();
											assetName=listAppInfo.get(which).packageName+".keycode";
										}
									}
									catch(IOException e)
									{
										
									}
									final String template=assetName;

									if(f.exists())
									{
										// This dialog does not block. The extraction below keeps the
										// file, and OK replaces it with a fresh copy of the template.
										new AlertDialog.Builder(getActivity())
										.setMessage("Keycode file for " + listAppInfo.get(which).loadLabel(
												getActivity().getPackageManager()).toString()+" already exists, replace?")
										.setPositiveButton(android.R.string.ok,
												new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int id) {
										    	Config.extractAsset(getActivity().getApplicationContext(),
										    			template, f.getParent(), f.getName(), true);
											}}
										).setNegativeButton(android.R.string.cancel,
												new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int id) {
											}})
										.create().show();
									}
									
							    	// Overwrite is false, so this creates a missing file and
							    	// leaves an existing one untouched.
							    	Config.extractAsset(getActivity().getApplicationContext(),
							    			assetName,
							    			(new File(Environment.getExternalStorageDirectory(),"Collection4Ouya")).getAbsolutePath(),
							    			listAppInfo.get(which).packageName+".keycode",
							    			false);
								}
								else
								{
									// delete file
									final File f=new File(Environment.getExternalStorageDirectory(),
											"Collection4Ouya/"+listAppInfo.get(which).packageName+".keycode");
									// Nothing happens if the file is already gone; Cancel keeps
									// the file even though the box stays unticked until the list
									// is reopened.
									if(f.exists())
									{
										new AlertDialog.Builder(getActivity())
										.setMessage("Delete Keycode file " + listAppInfo.get(which).loadLabel(
												getActivity().getPackageManager()).toString()+"?")
										.setPositiveButton(android.R.string.ok,
												new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int id) {
										    	f.delete();
											}}
										).setNegativeButton(android.R.string.cancel,
												new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialog, int id) {
											}})
										.create().show();
									}
								}
								
							}
			          })
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
				    	
					}})
				.setNegativeButton(android.R.string.cancel, 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}})
				.create().show();
			}
		});
		
		Button buttonInstallFakeSensors=(Button) rootView.findViewById(R.id.buttonInstallFakeSensors);
		buttonInstallFakeSensors.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Asks for confirmation before the root install starts.
				new AlertDialog.Builder(v.getContext())
					.setMessage("Install fake Motion Sensors driver?")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int id) {
							InstallFakeSensors();
						}})
					.setNegativeButton(android.R.string.cancel, null)
					
					.create().show();
			}
		});
		
		
		
		return rootView;
	}
}
