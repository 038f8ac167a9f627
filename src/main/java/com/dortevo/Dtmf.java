/*
 * Declares two native static methods from the "dtmf" library, loaded at class initialization; a
 * load failure is only logged.
 */
package com.dortevo;

import android.util.Log;

public class Dtmf {


	
	public native static void initVar();
	public native static void getPacket(byte[] byinStream, boolean isBigEndian, 
							int  count, int outCount, boolean option);

	static {
		try {
			
			System.loadLibrary("dtmf");
		} catch (UnsatisfiedLinkError e) {
			Log.i("EVERYTALK", "Native code dtmf library failed to load.");
		}

		
	}
}
