/*
 * Stores the tool's settings in two places: a text file under /data that lists enabled module
 * names one per line (with Debug and BTHID_ entries), and per-package .keycode files on external
 * storage that map key codes and scan codes. setPref creates that file through a root shell when
 * it is missing and then rewrites it. getPref and getBTHID read the file again on every call.
 * Keycode files are parsed either into the instance fields, together with the LeftStickSendDPad
 * setting, or into a new set by the static loader. extractAsset copies bundled assets by staging
 * them in the cache dir and copying them into place as root.
 */
package com.calvovan.mod.collection4ouya;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

public class Config {
	/**
	 * Static and process-wide; getPref sets it to true when the file holds a "Debug" line, and
	 * nothing shown sets it back to false.
	 */
	public static boolean DEBUG=false;
	
	// 配置分两个，一个是Collection4Ouya所支持的mods
	// 第二个是某应用的keycode配置文件列表.
	
	// Config file for Collection4Ouya to indicate enable which mod
	
	public Set<CustomKeyCode> keyCodes;
	
	/**
	 * Value of the last LeftStickSendDPad= line read by loadKeyCodeFile; stays 0 when there is no
	 * such line or its number does not parse.
	 */
	public int sendDPad=0;
	
	
	/**
	 * Parses the package's keycode file at once; keyCodes is null afterwards if the file is
	 * missing or cannot be read.
	 */
	public Config(String packageName)
	{
		loadKeyCodeFile(packageName);
	}
	
	public static Boolean setPref(Context context, Set<String> modules )
	{
		Boolean rst;
    	
    	// Save in config file
    	try
    	{
    		File f=new File("/data/Collection4Ouya/collection4ouya"); 
    		if(!f.exists())
    		{
            	// Root is used to create the directory and file under /data; the app's uid owns
            	// the file with group shell, and mode 664 leaves it readable by everyone.
            	new Shell().SU(new String[]{
        				"mkdir /data/Collection4Ouya",
        				"chown "+android.os.Process.myUid()+":shell /data/Collection4Ouya",
        				"chmod 755 /data/Collection4Ouya",	
        				"touch /data/Collection4Ouya/collection4ouya",
        				"chown "+android.os.Process.myUid()+":shell /data/Collection4Ouya/collection4ouya",
        				"chmod 664 /data/Collection4Ouya/collection4ouya",	
        				});
    		}
    		
	        // PrintWriter truncates the file, so the set replaces the old content completely; an
	        // empty set leaves an empty file.
	        PrintWriter pw = new PrintWriter(f);
	        // Locks the set while iterating, so code that also synchronizes on it cannot change it
	        // mid-write.
	        synchronized (modules)
	        {
		        for(String module : modules)
		        {
		        	pw.println(module);
		        }
	        }
	        pw.close();
	        rst=true;
    	}
    	catch(Exception e)
    	{
    		// Any failure, including in the root shell call, ends here with a toast and false.
    		Toast.makeText(context,
    				"cannot write /data/Collection4Ouya/collection4ouya",
    				Toast.LENGTH_LONG).show();
    		Log.d("Collection4Ouya",
    				"cannot write /data/Collection4Ouya/collection4ouya");
    		rst=false;
    	}

		return rst;
	}
	
	public static Set<String> getPref()
	{
		Set<String> modules=new HashSet<String>();
		
		// Read config file
		try
		{
			BufferedReader br=new BufferedReader(
					new FileReader("/data/Collection4Ouya/collection4ouya"));
			String module;
			
			// Every line, including Debug and BTHID_ entries, goes into the result; a missing or
			// unreadable file gives an empty set.
			while((module = br.readLine()) != null) {
				if(module.equals("Debug"))
				{
					DEBUG=true;
				}
				modules.add(module);
			}
			
			br.close();
		}
		catch(IOException e)
		{
    		Log.d("Collection4Ouya",
    				"cannot read /data/Collection4Ouya/collection4ouya");
		}

		return modules;
	}
	
	public static String getBTHID()
	{
		String bthid=null;
		
		// Read config file
		try
		{
			BufferedReader br=new BufferedReader(
					new FileReader("/data/Collection4Ouya/collection4ouya"));
			String module;
			
			while((module = br.readLine()) != null) {
				// The last BTHID_ line wins, e.g. "BTHID_abc" gives "abc"; replace strips every
				// occurrence, not only the prefix, and the result is null when there is no such
				// line.
				if(module.startsWith("BTHID_"))
				{
					bthid=module.replace("BTHID_", "");
				}
			}
			
			br.close();
		}
		catch(IOException e)
		{
    		Log.d("Collection4Ouya",
    				"cannot read /data/Collection4Ouya/collection4ouya");
		}

		return bthid;
	}
	
	
	public static Set<String> loadKeyCodeFileList()
	{
		Set<String> modules=new HashSet<String>();
		
		try
		{
			File folder=new File(Environment.getExternalStorageDirectory(),
					"Collection4Ouya");
			// listFiles returns null when the folder does not exist; the loop then throws, and the
			// catch leaves the set empty.
			File[] listOfFiles=folder.listFiles(
					new FilenameFilter(){
						@Override
						public boolean accept(File dir, String name) {
							return name.endsWith(".keycode");
						}
					});

			for (File file : listOfFiles) 
			{
				// Yields package names, e.g. "com.example.game.keycode" becomes
				// "com.example.game".
				modules.add(file.getName().replace(".keycode", ""));
			}
		}
		catch(Throwable th)
		{
    		Log.d("Collection4Ouya",
    				"cannot list files in /sdcard/Collection4Ouya");
			th.printStackTrace();
		}
		
		return modules;
	}
	
	public void loadKeyCodeFile(String packageName)
	{
		File fileKeyCode=new File(Environment.getExternalStorageDirectory(),
				"Collection4Ouya/"+packageName+".keycode");
		
		// A missing file gives null, which is distinct from an empty set of mappings.
		if(!fileKeyCode.exists())
		{
			keyCodes=null;
			return;
		}
		
		// KeyCode Set
		keyCodes=new HashSet<CustomKeyCode>();
		
		// Loading Config file
		try
		{
			BufferedReader br=new BufferedReader(new FileReader(fileKeyCode));
			String line,lineDebug;
			int debugStartCode;
			
			Log.d("Collection4Ouya","Loading "+fileKeyCode.getAbsolutePath());
			
			int i=0;
			while((line = br.readLine()) != null) {
				i++;
				try
				{
					if(!line.startsWith("#"))
					{
						debugStartCode=0;
						
						// Optional D prefix: "D0x20,0x13,0x14,0x67,0x68" sets debugStartCode to 32
						// and leaves four fields. Integer.decode accepts decimal, 0x hex and
						// leading-zero octal. A D line with no comma throws and is logged as bad.
						if(line.startsWith("D"))
						{
							lineDebug=line.substring(1, line.indexOf(","));
							
							debugStartCode=Integer.decode(lineDebug);
							line=line.substring(line.indexOf(",")+1);
						}
						
						// Checked before the split; "LeftStickSendDPad= 1" gives 1, and text that
						// is not a number gives 0.
						if(line.startsWith("LeftStickSendDPad="))
						{
							String s=line.replace("LeftStickSendDPad=", "").trim();
							int rst=0;
							
							try
							{
								rst=Integer.parseInt(s);
							}
							catch(NumberFormatException e)
							{
							}
							
							sendDPad=rst;
							
							continue;
						}
						
						String[] args=line.split(",");
						// Lines without exactly four fields are skipped silently; the fields are
						// original key code, new key code, original scan code and new scan code.
						if(args.length==4)
						{
							CustomKeyCode keyCode=
									new CustomKeyCode(
									Integer.decode(args[0]),
									Integer.decode(args[1]),
									Integer.decode(args[2]),
									Integer.decode(args[3]),
									debugStartCode );
							
							// CustomKeyCode has no equals, so each duplicate line adds its own
							// entry.
							keyCodes.add(keyCode);
							
							Log.d("Collection4Ouya",
									"KeyCode "+
									Integer.toHexString(keyCode.orgCode)+", "+
									Integer.toHexString(keyCode.modCode)+", "+
									Integer.toHexString(keyCode.orgScanCode)+", "+
									Integer.toHexString(keyCode.modScanCode)+", "+
									"D"+Integer.toHexString(keyCode.debugStartCode)
								);
						}
					}
				}
				catch(Exception e)
				{
					// A bad line only skips itself; i is its one-based line number.
					Log.d("Collection4Ouya","KeyCode Line "+i+" error, file "+
							fileKeyCode.getAbsolutePath());
				}
			}
			
			br.close();
		}
		catch(IOException e)
		{
    		Log.d("Collection4Ouya","cannot read "+
    				fileKeyCode.getAbsolutePath());
    		
    		// A read failure discards anything already parsed.
    		keyCodes=null;
		}
	}
	
	/**
	 * Uses the same parsing as loadKeyCodeFile but returns a new set and never null: missing or
	 * unreadable files give an empty set. LeftStickSendDPad lines split into one field and are
	 * skipped.
	 */
	public static Set<CustomKeyCode> loadKeyCode(String packageName)
	{
		File fileKeyCode=new File(Environment.getExternalStorageDirectory(),
				"Collection4Ouya/"+packageName+".keycode");
		
		if(!fileKeyCode.exists())
		{
			return new HashSet<CustomKeyCode>();
		}
		
		// KeyCode Set
		Set<CustomKeyCode> keyCodes=new HashSet<CustomKeyCode>();
		
		// Loading Config file
		try
		{
			BufferedReader br=new BufferedReader(new FileReader(fileKeyCode));
			String line,lineDebug;
			int debugStartCode;
			
			Log.d("Collection4Ouya","Loading "+fileKeyCode.getAbsolutePath());
			
			int i=0;
			while((line = br.readLine()) != null) {
				i++;
				try
				{
					if(!line.startsWith("#"))
					{
						debugStartCode=0;
						
						if(line.startsWith("D"))
						{
							lineDebug=line.substring(1, line.indexOf(","));
							
							debugStartCode=Integer.decode(lineDebug);
							line=line.substring(line.indexOf(",")+1);
						}
						
						String[] args=line.split(",");
						if(args.length==4)
						{
							CustomKeyCode keyCode=
									new CustomKeyCode(
									Integer.decode(args[0]),
									Integer.decode(args[1]),
									Integer.decode(args[2]),
									Integer.decode(args[3]),
									debugStartCode );
							
							keyCodes.add(keyCode);
							
							Log.d("Collection4Ouya",
									"KeyCode "+
									Integer.toHexString(keyCode.orgCode)+", "+
									Integer.toHexString(keyCode.modCode)+", "+
									Integer.toHexString(keyCode.orgScanCode)+", "+
									Integer.toHexString(keyCode.modScanCode)+", "+
									"D"+Integer.toHexString(keyCode.debugStartCode)
								);
						}
					}
				}
				catch(Exception e)
				{
					Log.d("Collection4Ouya","KeyCode Line "+i+" error, file "+
							fileKeyCode.getAbsolutePath());
				}
			}
			
			br.close();
		}
		catch(IOException e)
		{
    		Log.d("Collection4Ouya","cannot read "+
    				fileKeyCode.getAbsolutePath());
    		
    		keyCodes=new HashSet<CustomKeyCode>();
		}
		
		return keyCodes;
	}
	
	
	public static Boolean isEnableInXposed()
	{
		// Returns true whatever the device state.
		return true;
	}
	
	public static Boolean CheckXposedModule(String ModuleName)
	{
		// Returns false for any name.
		return false;
	}
	
	public static Boolean extractAsset(Context context, String[] assetNames, String destPath)
	{
		return extractAsset(context, assetNames, destPath, false);
	}
	
	/**
	 * Tries every asset, even after one fails, and returns false if any failed; each asset keeps
	 * its own name under destPath.
	 */
	public static Boolean extractAsset(Context context, String[] assetNames, String destPath, Boolean overWrite)
	{
		Boolean rst=true;
		
		for(String assetName: assetNames)
		{
			Boolean aRst;
			aRst=extractAsset(context, assetName, destPath, assetName, overWrite);
			
			if(!aRst)
			{
				rst=false;
			}
		}
		
		return rst;
	}
	
	public static Boolean extractAsset(Context context, String assetName, String destPath, String destFileName, Boolean overWrite)
	{
		Boolean rst=false;
		
		File fileSrc=null;
		
		try
		{
			File fileDestFolder=new File(destPath);
			if(!fileDestFolder.exists())
			{
				fileDestFolder.mkdirs();
			}
			
			File fileDest=new File(fileDestFolder, destFileName);
			
			// An existing file is kept and counts as success unless overWrite is set.
			if(fileDest.exists())
			{
				if(!overWrite)
				{
					return true;
				}
				
				// delete old
				if(!fileDest.delete())
				{
					// The delete runs with the app's own permissions; when it fails, nothing is
					// copied and the call returns false.
					Log.d("Collection4Ouya","Config.extractAsset, fail to delete "+fileDest.getAbsolutePath());
					return false;
				}
			}
			
			// copy the asset to the cache dir first, then move it into place as root
			fileSrc=new File(context.getCacheDir(), assetName);
			
			InputStream in=context.getAssets().open(assetName);
			FileOutputStream outFile = new FileOutputStream(fileSrc);
			
			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read reports the end of the stream.
			while((len = in.read(buffer)) > 0){
				outFile.write(buffer, 0, len);
			}
			
			in.close();
			outFile.close();
			
			// The root copy leaves the destination owned by the app's uid with group shell and
			// mode 775.
			new Shell().SU(new String[]{
					"cat "+fileSrc.getAbsolutePath()+" > "+ fileDest.getAbsolutePath(),
					"chown "+android.os.Process.myUid()+":shell "+fileDest.getAbsolutePath(),
					"chmod 775 "+fileDest.getAbsolutePath(),
					});
			
			// Removes the staging copy from the cache dir.
			fileSrc.delete();
			
			rst=true;
		}
		catch(Exception e)
		{
			Log.d("Collection4Ouya, Config.extractAsset",e.getMessage());
			rst=false;
			
			// fileSrc is set only after the destination checks pass, so earlier failures have no
			// staging file to remove.
			if(fileSrc!=null)
			{
				fileSrc.delete();
			}
		}
		
		return rst;
	}
}
