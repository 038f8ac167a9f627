/*
 * Loads the native aria library at class initialization, only logging a load failure, and declares
 * static native encrypt and decrypt over byte arrays.
 */
package com.dortevo;

import android.util.Log;

public class Aria {
	static {
		try {
			System.loadLibrary("aria");
		} catch (UnsatisfiedLinkError e) {
			Log.i("EVERYTALK", "Native code aria library failed to load.");
		}
	}
	public native static void encrypt(byte[] sPlain, byte[] sCipher, int size);

	public native static void decrypt(byte[] sCipher, byte[] sPlain, int size);
}
