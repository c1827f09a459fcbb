/*
 * Thin wrappers over Android logging that use one fixed tag, plus a blocking sleep.
 */
package com.quasazo.common;

import android.util.Log;

public class Debug {
	public static void LogMessage(String message) {
		Log.d("partyplayer", message);
	}
	
	public static void LogError(String message) {
		Log.e("partyplayer", message);
	}
	
	public static void LogError(Exception e) {
		Log.e("partyplayer", "error", e);
	}
	
	/**
	 * Sleeps in one-second steps; an interrupt is logged and cuts only that step short.
	 */
	public static void sleep(int wait_in_seconds) {
    	for(int i=0;i<wait_in_seconds;i++)
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Debug.LogError(e);
			}
    }
}
