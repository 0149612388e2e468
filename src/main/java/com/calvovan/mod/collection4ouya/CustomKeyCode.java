/*
 * Holds one key remapping parsed from a keycode file line: the original and replacement key codes
 * and scan codes, plus the value from the optional D prefix.
 */
package com.calvovan.mod.collection4ouya;

public class CustomKeyCode
{
	public int orgCode;
	public int modCode;
	
	public int orgScanCode;
	public int modScanCode;
	
	public int debugStartCode;
	
	public CustomKeyCode(int orgCode, int modCode, int orgScanCode, int modScanCode, int debugStartCode)
	{
		this.orgCode=orgCode;
		this.modCode=modCode;
		
		this.orgScanCode=orgScanCode;
		this.modScanCode=modScanCode;
		
		this.debugStartCode=debugStartCode;
	}
}
