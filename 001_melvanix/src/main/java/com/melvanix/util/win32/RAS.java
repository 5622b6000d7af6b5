/*
 * Loads a native library when the class is initialized and exposes connection-state codes and four
 * static native calls for dial-up remote access connections. If loading fails, a warning is logged
 * and dllLoaded stays false. Calling a native method then throws UnsatisfiedLinkError, so
 * dllLoaded lets callers check first.
 */
package com.melvanix.util.win32;

import org.apache.log4j.Logger;

public class RAS {
	private static final Logger LOG = Logger.getLogger(RAS.class);
	public static boolean dllLoaded = false;
	
	static {
		try{
			System.loadLibrary("ras-win32-1.3");
			dllLoaded = true;
		}catch (UnsatisfiedLinkError ex) {
			LOG.warn("Cannot load dlls "+ex.getMessage());
		}
	}	
	
	/**
	 * Codes follow the Windows RAS connection states. Values 0 to 23 are progress steps, 0x1000
	 * and up are paused states, and 0x2000 and up are final states.
	 */
	public static final int RASCS_OpenPort=0;
	public static final int RASCS_PortOpened=1;
	public static final int RASCS_ConnectDevice=2;
	public static final int RASCS_DeviceConnected=3;
	public static final int RASCS_AllDevicesConnected=4;
	public static final int RASCS_Authenticate=5;
	public static final int RASCS_AuthNotify=6;
	public static final int RASCS_AuthRetry=7;
	public static final int RASCS_AuthCallback=8;
	public static final int RASCS_AuthChangePassword=9;
	public static final int RASCS_AuthProject=10;
	public static final int RASCS_AuthLinkSpeed=11;
	public static final int RASCS_AuthAck=12;
	public static final int RASCS_ReAuthenticate=13;
	public static final int RASCS_Authenticated=14;
	public static final int RASCS_PrepareForCallback=15;
	public static final int RASCS_WaitForModemReset=16;
	public static final int RASCS_WaitForCallback=17;
	public static final int RASCS_Projected=18;
	public static final int RASCS_StartAuthentication=19;   
	public static final int RASCS_CallbackComplete=20;
	public static final int RASCS_LogonNetwork=21;
	public static final int RASCS_SubEntryConnected=22;
	public static final int RASCS_SubEntryDisconnected=23;
	/**
	 * RASCS_PAUSED and RASCS_Interactive share 0x1000, so a state value cannot tell them apart.
	 */
	public static final int RASCS_PAUSED=0x1000;
	public static final int RASCS_Interactive=0x1000;
	public static final int RASCS_RetryAuthentication=0x1001;
	public static final int RASCS_CallbackSetByCaller=0x1002;
	public static final int RASCS_PasswordExpired=0x1003;
	public static final int RASCS_InvokeEapUI=0x1004;
	public static final int RASCS_DONE=0x2000;
	public static final int RASCS_Connected=RASCS_DONE;
	/**
	 * Equals 0x2001, one past Connected, which itself equals DONE.
	 */
	public static final int RASCS_Disconnected = RASCS_DONE+1;
	

	static public native String [] listConnectionNames();
	static public native int dial(String user,String pass,String phoneBook,String entry);
	static public native String getServerIPaddress(int handle);	
	static public native int hangup(int handle);	
}
