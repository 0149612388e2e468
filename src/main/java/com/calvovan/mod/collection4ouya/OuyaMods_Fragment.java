/*
 * Builds a settings screen for device tweaks and wires each control to one of two kinds of action.
 * Module toggles add or remove a name in the shared modules set and pass the whole set to
 * Config.setPref; their message says changes apply after reboot. The HDMI, overscan, install, log
 * and reboot controls instead pass command arrays to shell.SU. The constructor reads system
 * properties into fields, and onCreateView uses them to preset controls before any listener is
 * attached, so restoring state runs no commands. The two installs run on a worker thread and
 * report back through a Handler and runOnUiThread.
 */
package com.calvovan.mod.collection4ouya;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Set;

public class OuyaMods_Fragment extends Fragment {
	/**
	 * Every command the screen issues goes through this one instance, and each call site treats an
	 * exception from it as failure.
	 */
	Shell shell;
	
	/**
	 * Value of persist.tegra.hdmi.resolution read once at construction; onCreateView treats null
	 * and the empty string alike as "not forced".
	 */
	String strForceHDMIRes;
	
	/**
	 * True only when persist.sys.hdmi.overscan read as "1" at construction; strOverscanVal is read
	 * only in that case.
	 */
	Boolean isOverscan;
	String strOverscanVal;

	/**
	 * Names of the enabled modules. The toggle listeners mutate this set in place and then save
	 * the whole of it, so every save carries the state of all toggles, not just the one that
	 * changed.
	 */
	Set<String> modules;
	
	public OuyaMods_Fragment () {
		this.strForceHDMIRes = null;
		
		this.shell = new Shell("OuyaMods_Fragment");
		
		this.modules = Config.getPref();
		
		this.isOverscan = false;
		this.strOverscanVal = null;

		// Properties are read here rather than in onCreateView, so the preset state reflects the
		// values at the time the fragment was created, not later edits made through this screen.
		this.strForceHDMIRes = SystemProperties.get("persist.tegra.hdmi.resolution");
		if (this.strForceHDMIRes == null) {
			Log.d("Collection4Ouya", "persist.tegra.hdmi.resolution is null");
		}
		
		// Both overscan fields are filled only when the property is exactly "1"; any other value
		// leaves isOverscan false and strOverscanVal null.
		if (SystemProperties.get("persist.sys.hdmi.overscan") != null &&
			SystemProperties.get("persist.sys.hdmi.overscan").equals("1")) {
				isOverscan = true;
				this.strOverscanVal = SystemProperties.get("persist.sys.hdmi.overscan.val");
		}
	}
	
	/**
	 * Offered when a module toggle is switched on but Config.isEnableInXposed() returns false; OK
	 * launches the installer package, looked up by its package name.
	 */
	void ShowXposedInstaller () {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage("Mod Collection For Ouya is not enabled in the Xposed installer").setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("de.robv.android.xposed.installer");
					startActivity(launchIntent);
				}
			}).create();
		alertDialog.show();
		
	}
	
	/**
	 * Shows msg and, on OK, opens url in whatever app handles ACTION_VIEW; there is no cancel
	 * button, so dismissing is the only other way out.
	 */
	void ShowDownloadDialog (String msg, final String url) {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(msg).setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
				}
			}).create();
		alertDialog.show();
	}
	
	/**
	 * Can be called from a worker thread, which the installers do: the dialog is built and shown
	 * inside runOnUiThread, using the Activity captured before posting.
	 */
	void ShowOKDialog (final String msg) {
		final Context context = getActivity();
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(msg).setPositiveButton(android.R.string.ok, null).create();
				alertDialog.show();
			}});
	}

	/**
	 * Precondition: called from the confirm dialog, so it runs on the UI thread, and the Handler
	 * below binds to that thread's looper. This lets the worker thread close the progress dialog
	 * by sending a message instead of touching the view itself.
	 */
	void InstallPlayStore () {
		final ProgressDialog pd = ProgressDialog.show(getActivity(), "Installing Play Store", "Please wait...");
		@SuppressLint("HandlerLeak") final Handler pdHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pd.dismiss();
			}
		};
		
		new Thread(new Runnable() {
			// Wraps shell.SU so that any exception becomes a "Failed to install" dialog and a
			// false result, which keeps the success message from appearing.
			boolean SU (String[] cmds) {
				try {
					shell.SU(cmds);
					return true;
				} catch (Exception e) {
					ShowOKDialog("Failed to install");
					return false;
				}
			}
			
			@Override
			public void run() {
				// The button handler has already checked this file's presence and exact byte size
				// before this thread can start.
				File psZip = new File(Environment.getExternalStorageDirectory(), "/Download/ps4ouya.zip");
				
				String[] assetNames = {
						"busybox"
				};
				
				boolean installed = false;
				// busybox is extracted to /data/local/tmp first because the unzip step calls it by
				// that path. If extraction fails, no shell command runs and installed stays false.
				if (Config.extractAsset(getActivity().getApplicationContext(), assetNames, "/data/local/tmp")) {
					// Order matters: /system is remounted read-write, the archive is unpacked into
					// /system/app, the listed APKs are set to 644, /system is remounted read-only,
					// and the temporary busybox is deleted last.
					installed = SU(new String[] {
							"mount -orw,remount /system",
							"/data/local/tmp/busybox unzip -o "+psZip.getPath()+" -d /system/app",
							"chmod 644 /system/app/com.android.vending.apk",
							"chmod 644 /system/app/com.google.android.gms.apk",
							"chmod 644 /system/app/GoogleLoginService.apk",
							"chmod 644 /system/app/GoogleServicesFramework.apk",
							"chmod 644 /system/app/NetworkLocation.apk",
							"mount -oro,remount /system",
							"rm -r /data/local/tmp/busybox"
					});
				} else {
					ShowOKDialog("Failed to install");
				}
				
				// The progress dialog is dismissed on every path, success or failure, and before
				// the success dialog is posted.
				pdHandler.sendEmptyMessage(0);
				if (installed) {
					ShowOKDialog("Play Store installed, changes will become active on reboot");
				}
			}
		}).start();
	}
	
	/**
	 * Same structure as InstallPlayStore, using a different archive and different helper assets.
	 */
	void InstallCWM () {
		final ProgressDialog pd = ProgressDialog.show(getActivity(), "Installing CWM Recovery", "Please wait...");
		@SuppressLint("HandlerLeak") final Handler pdHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pd.dismiss();
			}
		};
		
		new Thread(new Runnable() {
			boolean SU (String[] cmds) {
				try {
					shell.SU(cmds);
					return true;
				} catch (Exception e) {
					ShowOKDialog("Failed to install");
					return false;
				}
			}

			@Override
			public void run() {
				File cwmZip = new File(Environment.getExternalStorageDirectory(), "/Download/OneClickOuyaRecovery.zip");
				
				String[] assetNames = {
						"7z",
						"CWMFlashScript.sh"
				};
				
				boolean installed = false;
				// Both 7z and the flash script must be extracted to /data/local/tmp, because the
				// commands below reference them there.
				if (Config.extractAsset(getActivity().getApplicationContext(), assetNames, "/data/local/tmp")) {
					// 7z extracts only the single .img entry into /data/media (e flattens paths,
					// -y overwrites). The script is made executable and run, and then both helpers
					// are deleted.
					installed = SU(new String[] {
						"mount -orw,remount /system",
						"/data/local/tmp/7z e -y -o/data/media "+cwmZip.getPath()+" OneClickOuyaRecovery/resources/OuyaCWMrecovery6.0.3.2.img",
						"chmod 755 /data/local/tmp/CWMFlashScript.sh",
						"/data/local/tmp/CWMFlashScript.sh",
						"rm -r /data/local/tmp/7z",
						"rm -r /data/local/tmp/CWMFlashScript.sh",
						"mount -oro,remount /system"
					});
				} else {
					ShowOKDialog("Failed to install");
				}
				
				pdHandler.sendEmptyMessage(0);
				if (installed) {
					ShowOKDialog("CWM Recovery installed");
				}
			}
		}).start();
	}
	
	/**
	 * Records val in strOverscanVal before trying setprop, so the field changes even if the
	 * command throws. The "turn the TV off and on" toast is shown whether or not the command
	 * succeeded.
	 */
	void SetScaleVal (String val) {
		strOverscanVal = val;
			
		try {
			shell.SU(new String[]{
				"setprop persist.sys.hdmi.overscan.val "+strOverscanVal
			});
		} catch (Exception e) {
			Toast.makeText(getActivity().getApplicationContext(), "Cannot set overscan.val", Toast.LENGTH_LONG).show();
		}
		Toast.makeText(getActivity().getApplicationContext(), "Turn you TV on and off to take the effect", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Toast shown through runOnUiThread so it can be called from any thread.
	 */
	void ShowText (final String msg) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}});
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ouyamods, container, false);
        
        // Play Store Mod
        final ToggleButton toggleButtonPlayStore = (ToggleButton) rootView.findViewById(R.id.toggleButtonPlayStore);
        // Each toggle's checked state is set before its listener is attached, so presetting it
        // does not trigger a save.
        toggleButtonPlayStore.setChecked(modules.contains("PlayStore"));
        toggleButtonPlayStore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			if (isChecked) {
    				// When the check fails, setChecked(false) fires this listener again with
    				// isChecked false. That call takes the remove branch, saves the set unchanged
    				// and shows the reboot toast; only then does this call return.
    				if (!Config.isEnableInXposed()) {
    					ShowXposedInstaller();
    					buttonView.setChecked(false);
    					return;
    				}
    				
    				// A standalone module with the same purpose blocks enabling this one; the
    				// toggle is switched back, through the same re-entry path as above.
    				if (Config.CheckXposedModule("com.calvovan.mod.ps4ouya")) {
    					Toast.makeText(getActivity().getApplicationContext(), "Standalone Mod - Play Store Mod For Ouya found\n"+"Disable it first", Toast.LENGTH_LONG).show();
    					buttonView.setChecked(false);
        				return;
    				}
    				
    				modules.add("PlayStore");
    			} else {
    				modules.remove("PlayStore");
    			}
    			Config.setPref(getActivity().getApplicationContext(), modules);
    			Toast.makeText(getActivity().getApplicationContext(), "Changes will become active on reboot", Toast.LENGTH_LONG).show();
    		}});
        
        Button buttonInstallPS = (Button) rootView.findViewById(R.id.buttonInstallPS);
        buttonInstallPS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Checked again in InstallPlayStore's thread path; this check decides between the
				// download page and the confirm dialog.
				File psZip = new File(Environment.getExternalStorageDirectory(), "/Download/ps4ouya.zip");
				if (!psZip.exists()) {
					ShowDownloadDialog("Cannot found ps4ouya.zip in /sdcard/Download\nNow will bring you to the download page",
							"http://d-h.st/3is");
					return;
				}
				// Any size other than this exact byte count deletes the file before redirecting,
				// so the next press starts from the "not found" branch.
				if (psZip.length() != 11528177) {
					psZip.delete();
					ShowDownloadDialog("The file size of ps4ouya.zip is not match\nNow will bring you to the download page",
							"http://d-h.st/3is");
					return;
				}
				
				AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).setMessage("Install Play Store?").setPositiveButton(android.R.string.ok,
        				new DialogInterface.OnClickListener() {
				    			@Override
				    			public void onClick(DialogInterface dialog, int id) {
				    				InstallPlayStore();
				    			}
    				}).setNegativeButton(android.R.string.cancel, null).create();
	            alertDialog.show();
			}});
        
        // Preserver
        final ToggleButton toggleButtonPreserver = (ToggleButton) rootView.findViewById(R.id.toggleButtonPreserver);
        toggleButtonPreserver.setChecked(modules.contains("Preserver"));
        toggleButtonPreserver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			if (isChecked) {
    				if (!Config.isEnableInXposed()) {
    					ShowXposedInstaller();
    					buttonView.setChecked(false);
    					return;
    				}
        			modules.add("Preserver");
    			} else {
    				modules.remove("Preserver");
        		}
    			// The result is kept here, unlike the other toggles, because extraction below runs
    			// only when enabling and the save succeeded.
    			Boolean result = Config.setPref(buttonView.getContext(), modules);
    			
    			if (isChecked && result) {
					// These six assets go to /data/Collection4Ouya rather than /data/local/tmp and
					// are not deleted afterwards; turning the toggle off leaves them in place.
					String[] assetNames = {
							"7z",
							"busybox",
							"ouya_script.sh",
							"updater-script.post",
							"updater-script.pre",
							"post_script.sh"
					};
					
					if (Config.extractAsset(buttonView.getContext(), assetNames, "/data/Collection4Ouya")) {
						Toast.makeText(buttonView.getContext(), "Files extracted", Toast.LENGTH_LONG).show();
					} else {
    					Toast.makeText(buttonView.getContext(), "Cannot extract files", Toast.LENGTH_LONG).show();
					} 
				}
    			Toast.makeText(buttonView.getContext(), "Changes will become active on reboot", Toast.LENGTH_LONG).show();
    		}});

        Button buttonInstallCWM = (Button) rootView.findViewById(R.id.buttonInstallCWM);
        buttonInstallCWM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Same existence and exact-size gate as the other install button, against a
                // different expected byte count.
                final File cwmZip = new File(Environment.getExternalStorageDirectory(), "/Download/OneClickOuyaRecovery.zip");
				if (!cwmZip.exists()) {
					ShowDownloadDialog("Cannot found OneClickOuyaRecovery.zip in /sdcard/Download\nNow will bring you to the download page",
							"http://recovery-host.example/ouya/OneClickOuyaRecovery.zip");
					return;
				}
				if (cwmZip.length() != 17047206) {
					cwmZip.delete();
					ShowDownloadDialog("The file size of OneClickOuyaRecovery.zip is not match\nNow will bring you to the download page",
							"http://recovery-host.example/ouya/OneClickOuyaRecovery.zip");
					return;
				}

				AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).setMessage("Install CWM Recovery?").setPositiveButton(android.R.string.ok,
        				new DialogInterface.OnClickListener() {
				    			@Override
				    			public void onClick(DialogInterface dialog, int id) {
				    				InstallCWM();
				    			}
    				}).setNegativeButton(android.R.string.cancel, null).create();
	            alertDialog.show();
			}});
        
        // Disable Auto Update
        final ToggleButton toggleButtonDisableAutoUpdate = (ToggleButton) rootView.findViewById(R.id.toggleButtonDisableAutoUpdate);
        toggleButtonDisableAutoUpdate.setChecked(modules.contains("DisableAutoUpdate"));
        toggleButtonDisableAutoUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			if (isChecked) {
    				if (!Config.isEnableInXposed()) {
    					ShowXposedInstaller();
    					buttonView.setChecked(false);
    					return;
    				}
    				modules.add("DisableAutoUpdate");
    			} else {
    				modules.remove("DisableAutoUpdate");
    			}
    			Config.setPref(buttonView.getContext(), modules);
    			Toast.makeText(buttonView.getContext(), "Changes will become active on reboot", Toast.LENGTH_LONG).show();
    		}});
    	
        //Force HDMI Resolution
        final ToggleButton toggleButtonHDMIResolution = (ToggleButton) rootView.findViewById(R.id.toggleButtonHDMIResolution);
		final RadioGroup radioGroupForceHDMIResolution = (RadioGroup) rootView.findViewById(R.id.radioGroupForceHDMIResolution);
		final RadioButton radioButtonradio720 = (RadioButton) rootView.findViewById(R.id.radio720);
		final RadioButton radioButtonradio1080 = (RadioButton) rootView.findViewById(R.id.radio1080);

        // Presets run before the listeners at 383 and 432 are attached, so restoring the saved
        // resolution writes nothing to build.prop. A value other than 720p or 1080p checks the
        // toggle but leaves both radios unchecked.
        if (strForceHDMIRes != null && !strForceHDMIRes.equals("")) {
			toggleButtonHDMIResolution.setChecked(true);
			if (strForceHDMIRes.equals("720p")) {
				radioButtonradio720.setChecked(true);
			} else if (strForceHDMIRes.equals("1080p")) {
				radioButtonradio1080.setChecked(true);
			}
		}
        toggleButtonHDMIResolution.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			String[] cmds;
    			
    			if (isChecked) {
    				int selectedID = radioGroupForceHDMIResolution.getCheckedRadioButtonId();
    				// No radio selected means no commands are built and nothing is written; the
    				// toggle stays in its new checked state.
    				if (selectedID == -1) {
    					Toast.makeText(buttonView.getContext(), "Please select a resolution", Toast.LENGTH_LONG).show();
    					return;
    				}
    				
    				String hdmiResolution;
    				// Any selected id other than the 720 button maps to 1080p.
    				if (selectedID == radioButtonradio720.getId()) {
    					hdmiResolution = "720p";
    				} else {
    					hdmiResolution = "1080p";
    				}

    				// build.prop is rewritten without any existing resolution line by running sed
    				// into a temp copy and copying it back; ownership and mode are restored, then
    				// the new line is appended. With 720 selected this appends
    				// "persist.tegra.hdmi.resolution=720p" after a leading newline, so it starts
    				// on its own line even if the file lacked a trailing newline.
    				cmds = new String[] {
    					"mount -orw,remount /system",
    					"sed '/persist.tegra.hdmi.resolution=/d' /system/build.prop > /data/local/tmp/build.prop",
    					"cp -f /data/local/tmp/build.prop /system/build.prop",
    					"chmod 644 /system/build.prop",
    					"chown root:root /system/build.prop",
    					"echo -e \"\\npersist.tegra.hdmi.resolution="+hdmiResolution+"\" >> /system/build.prop",
    					"rm /data/local/tmp/build.prop",
    					"mount -oro,remount /system"
    				};
    			} else {
    				// Turning the toggle off runs the same delete-and-copy-back steps without the
    				// append, which removes the forced resolution.
    				cmds = new String[] {
    					"mount -orw,remount /system",
    					"sed '/persist.tegra.hdmi.resolution=/d' /system/build.prop > /data/local/tmp/build.prop",
    					"cp -f /data/local/tmp/build.prop /system/build.prop",
    					"chmod 644 /system/build.prop",
    					"chown root:root /system/build.prop",
    					"rm /data/local/tmp/build.prop",
    					"mount -oro,remount /system"
    				};
    			}
    			
    			try {
    				shell.SU(cmds);
				} catch (Exception e) {
					Toast.makeText(buttonView.getContext(), "Cannot write to file /system/build.prop", Toast.LENGTH_LONG).show();
				}
    			// Shown after the failure toast too, so the user sees both when shell.SU throws.
    			Toast.makeText(buttonView.getContext(), "Changes will become active on reboot", Toast.LENGTH_LONG).show();
		}});
        
		radioGroupForceHDMIResolution.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Changing the radio only rewrites build.prop while the toggle is on; with it off,
				// the choice is just kept for the next time the toggle is checked.
				if (toggleButtonHDMIResolution.isChecked()) {
					String hdmiResolution;
					if (checkedId == radioButtonradio720.getId()) {
						hdmiResolution = "720p";
					} else {
						hdmiResolution = "1080p";
					}
	    			
					String[] cmds = new String[] {
    					"mount -orw,remount /system",
    					"sed '/persist.tegra.hdmi.resolution=/d' /system/build.prop > /data/local/tmp/build.prop",
    					"cp -f /data/local/tmp/build.prop /system/build.prop",
    					"chmod 644 /system/build.prop",
    					"chown root:root /system/build.prop",
    					"echo -e \"\\npersist.tegra.hdmi.resolution="+hdmiResolution+"\" >> /system/build.prop",
    					"rm /data/local/tmp/build.prop",
    					"mount -oro,remount /system"
   					};
					try {
    					shell.SU(cmds);
					} catch (Exception e) {
						Toast.makeText(group.getContext(), "Cannot write to file /system/build.prop", Toast.LENGTH_LONG).show();
					}
	    			Toast.makeText(group.getContext(), "Changes will become active on reboot", Toast.LENGTH_LONG).show();
		}}});

		//Overscan
        final ToggleButton toggleButtonOverscan = (ToggleButton) rootView.findViewById(R.id.toggleButtonOverscan);
        final RadioGroup radioGroupOverscanVal = (RadioGroup) rootView.findViewById(R.id.radioGroupOverscanVal);
		final RadioButton radiona = (RadioButton) rootView.findViewById(R.id.radiona);
		final RadioButton radio00 = (RadioButton) rootView.findViewById(R.id.radio00);
        final EditText editTextScaleVal = (EditText)rootView.findViewById(R.id.editTextScaleVal);
        // Set before the TextWatcher is attached at 521, as is the stored value at 473, so loading
        // these values shows no validation toasts.
        editTextScaleVal.setText("0.0");
        final Button buttonSetVal = (Button) rootView.findViewById(R.id.buttonSetVal);
        if (isOverscan) {
			toggleButtonOverscan.setChecked(true);
			// Stored values starting with "0." select the custom-value radio and go into the text
			// box; anything else, such as "0", selects the other radio.
			if (strOverscanVal.startsWith("0.")) {
				radio00.setChecked(true);
				editTextScaleVal.setText(this.strOverscanVal);
			} else {
				radiona.setChecked(true);
			}
        }
        toggleButtonOverscan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			String[] cmds;
    			// Toggling writes only the on/off property. Turning it off also deletes its
    			// persisted file under /data/property, while the stored scale value is left in
    			// place.
    			if (isChecked) {
    				cmds = new String[] {
    					"setprop persist.sys.hdmi.overscan 1"
    				};
    			} else {
    				cmds = new String[] {
    					"setprop persist.sys.hdmi.overscan 0",
    					"rm /data/property/persist.sys.hdmi.overscan"
    				};
    			}
    			
					try {
						shell.SU(cmds);
				} catch (Exception e) {
					Toast.makeText(buttonView.getContext(), "Cannot set overscan", Toast.LENGTH_LONG).show();
				}
				Toast.makeText(buttonView.getContext(), "Turn you TV on and off to take the effect", Toast.LENGTH_LONG).show();
    		}});
        radioGroupOverscanVal.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (toggleButtonOverscan.isChecked()) {
					// Choosing the first radio sets the scale to "0" through SetScaleVal, then
					// deletes the persisted file for the value property. This shows two "turn the
					// TV off and on" toasts in a row.
					if (checkedId == radiona.getId()) {
						SetScaleVal("0");
							
						try {
							shell.SU(new String[]{
				    			"rm /data/property/persist.sys.hdmi.overscan.val"
							});
							
						} catch (Exception e) {
							Toast.makeText(group.getContext(), "Cannot set overscan.val", Toast.LENGTH_LONG).show();
						}
						Toast.makeText(group.getContext(), "Turn you TV on and off to take the effect", Toast.LENGTH_LONG).show();
					} else if (checkedId == radio00.getId()) {
						// The custom radio issues no command; the value is only written when the
						// button at 548 is pressed.
						ShowText("Please enter the value and click \"Set Val\" to update");
					}
				}
		}});
        editTextScaleVal.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}	
			@Override
			public void afterTextChanged(Editable s) {
				// Input is checked on every edit. More than four characters is rejected before
				// parsing, so "0.01" and "0.02" pass but "0.015" is refused even though it is in
				// range. "0.1" parses but fails the range test.
				if (s.length() > 4) {
					ShowText("Enter the value between 0.00 and 0.02");
				} else {
					Double v;
					try {
						v = Double.parseDouble(s.toString());
					} catch (NumberFormatException e) {
						ShowText("Enter the value between 0.00 and 0.02");
						return;
					}
					if (v >= 0 && v <= 0.02) {
						// Checking the custom radio here fires the radio-group listener, which
						// shows its own prompt if overscan is on, followed by this toast.
						radio00.setChecked(true);
						ShowText("Click \"Set Val\" to update");
					} else {
						ShowText("Enter the value between 0.00 and 0.02");
					}
				}
		}});
        // Repeats the watcher's checks on the current text before writing. The value sent is
        // Double.toString of the parsed number: "0" becomes "0.0" and "0.01" stays "0.01".
        buttonSetVal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = editTextScaleVal.getText().toString();	
				if (s.length() > 4) {
					ShowText("Enter the value between 0.00 and 0.02");
				} else {
					Double vv;
					try {
						vv = Double.parseDouble(s);
					} catch (NumberFormatException e) {
						ShowText("Enter the value between 0.00 and 0.02");
						return;
					}
					if (vv >= 0 && vv <= 0.02) {
						radio00.setChecked(true);
						SetScaleVal(vv.toString());
					} else {
						ShowText("Enter the value between 0.00 and 0.02");
					}
				}
			}});
        
        //LaunchTaskHack
        final ToggleButton toggleButtonLaunchTaskHack = (ToggleButton) rootView.findViewById(R.id.toggleButtonLaunchTaskHack);
    	// Same save-on-toggle pattern as the other module toggles, using applicationContext rather
    	// than the button's context.
    	toggleButtonLaunchTaskHack.setChecked(modules.contains("LaunchTaskHack"));
    	toggleButtonLaunchTaskHack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			if (isChecked) {
    				if (!Config.isEnableInXposed()) {
    					ShowXposedInstaller();
    					buttonView.setChecked(false);
    					return;
    				}
        			modules.add("LaunchTaskHack");
    			} else {
    				modules.remove("LaunchTaskHack");
        		}
    			Config.setPref(getActivity().getApplicationContext(), modules);
    			Toast.makeText(getActivity().getApplicationContext(), "Changes will become active on reboot", Toast.LENGTH_LONG).show();
    		}});
    	
        //Debug
    	final ToggleButton toggleButtonDebug = (ToggleButton) rootView.findViewById(R.id.toggleButtonDebug);
    	toggleButtonDebug.setChecked(modules.contains("Debug"));
    	toggleButtonDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			if (isChecked) {
    				if (!Config.isEnableInXposed()) {
    					ShowXposedInstaller();
    					buttonView.setChecked(false);
    					return;
    				}
        			modules.add("Debug");
    			} else {
    				modules.remove("Debug");
        		}
    			Config.setPref(getActivity().getApplicationContext(), modules);
    			Toast.makeText(getActivity().getApplicationContext(), "Changes will become active on reboot", Toast.LENGTH_LONG).show();
    		}});
    	Button buttonCopyDebug = (Button) rootView.findViewById(R.id.buttonCopyDebug);
    	buttonCopyDebug.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    		try {
	    			// Redirection writes to /sdcard/Collection4Ouya, so the shell that handles the
	    			// command must be able to read the installer's private log directory.
	    			shell.SU(new String[]{
	    				"cat /data/data/de.robv.android.xposed.installer/log/debug.log > /sdcard/Collection4Ouya/debug.log"
	    			});
	    		} catch (Exception e) {
	    			Toast.makeText(v.getContext(), "Cannot copy debug.log", Toast.LENGTH_LONG).show();
	    		}
    		}});
    	Button buttonCopyLogcat = (Button) rootView.findViewById(R.id.buttonCopyLogcat);
    	buttonCopyLogcat.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
	    		try {
	    			// logcat -d dumps the current buffer and exits instead of streaming, so the
	    			// command finishes.
	    			shell.SU(new String[]{
	    				"logcat -d > /sdcard/Collection4Ouya/logcat.log"
	    			});
	    		} catch (Exception e) {
	    			Toast.makeText(v.getContext(), "Cannot copy logcat.log", Toast.LENGTH_LONG).show();
	    		}
		}});
        
        //Reboot and Reboot Recovery
        Button buttonReboot = (Button) rootView.findViewById(R.id.buttonReboot);
        buttonReboot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).setMessage("Reboot?").setPositiveButton(android.R.string.ok,
    				new DialogInterface.OnClickListener() {
				    			@Override
				    			public void onClick(DialogInterface dialog, int id) {
				    				try {
				    					// Uses the single-string overload of shell.SU rather than
				    					// an array.
				    					shell.SU("reboot");
				    				} catch (Exception e) {
				    					Toast.makeText(getActivity().getApplicationContext(), "Cannot reboot", Toast.LENGTH_LONG).show();
				    				}
    				}}).setNegativeButton(android.R.string.cancel, null).create();
	            alertDialog.show();
			}});
        Button buttonRebootRecovery = (Button) rootView.findViewById(R.id.buttonRebootRecovery);
        buttonRebootRecovery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(v.getContext()).setMessage("Reboot Recovery?").setPositiveButton(android.R.string.ok,
    				new DialogInterface.OnClickListener() {
				    			@Override
				    			public void onClick(DialogInterface dialog, int id) {
				    				try {
				    					// Sets a TCP port for adbd and restarts it, then stops any
				    					// local adb server and asks adb to reboot into recovery.
				    					// The steps run in this order as listed.
				    					shell.SU(new String[]{
				    						"setprop service.adb.tcp.port 5555",
				    						"stop adbd",
				    						"start adbd",
					    					"adb kill-server",
					    					"adb reboot recovery"
				    					});
				    				} catch (Exception e) {
				    					Toast.makeText(getActivity().getApplicationContext(), "Cannot reboot recovery", Toast.LENGTH_LONG).show();
				    				}
				}}).setNegativeButton(android.R.string.cancel, null).create();
				alertDialog.show();
			}});

		// Every listener is attached before the view is returned, so the screen is fully wired
		// when first shown.
		return rootView;
    }
}
