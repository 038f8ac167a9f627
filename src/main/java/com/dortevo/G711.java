/*
 * Loads the native g711 library when the class is first used and exposes its init, encode and
 * decode calls; a failed load is only logged.
 */
package com.dortevo;

import android.util.Log;

public class G711 {
	static {
		try {
			System.loadLibrary("g711");
		} catch (UnsatisfiedLinkError e) {
			Log.i("EVERYTALK", e.getMessage());
		}
	}
	
	public static native void g711InitVar();

	public static native void g711Encode(byte[] linear, byte[] alaw, int log, int max, int len);
	
	public static native void g711Decode(byte[] alaw, byte[] linear, int log, int len);
}
