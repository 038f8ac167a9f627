/*
 * Loads the native iLBC library at class initialization, logging instead of failing if absent, and
 * exposes its encode, decode and initialization functions.
 */
package com.dortevo;

import android.util.Log;

public class iLBC {

	static {
        try {
            System.loadLibrary("iLBC");
        } catch (UnsatisfiedLinkError ule) {
        	Log.i("EVERYTALK", ule.getMessage());
        }
    }
	
	public native static int encode( byte[] in,	byte[] out, int size);
	public native static int decode( byte[] in,	byte[] out);
	
	public native static void initVar() ;
	public native static void initCodec();
	
}
