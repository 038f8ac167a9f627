/*
 * Exposes the native speex codec's open, encode, decode and close entry points as static methods;
 * the library loads once at class initialization, and a load failure is only logged.
 */
package com.dortevo;

import android.util.Log;

public class Speex {

	static 
	{
		try 
		{
			System.loadLibrary("speex");
		} 
		catch (UnsatisfiedLinkError e) 
		{
			Log.i("EVERYTALK", e.getMessage());
		}
	}

	public static native void initVar();

	public static native void open();

	public static native void encode(byte[] lin, byte[] encoded, int frameSize);

	public static native void decode(byte[] encoded, byte[] lin);

	public static native void close();

}
