/*
 * Wraps a native G.729A codec library that is loaded when the class is first used; a failed load
 * is only logged, so later calls throw UnsatisfiedLinkError. g729InitCodec sets up the encoder and
 * the decoder together.
 */
package com.dortevo;

import android.util.Log;

public class G729 {
	static {
		try {
			System.loadLibrary("g729a");
		} catch (UnsatisfiedLinkError e) {
			Log.i("EVERYTALK", e.getMessage());
		}
	}
		
	public static void g729InitCodec() {
		vaG729aInitEncode();
		vaG729aInitDecode();
	}
	
	public static void g729Encode(byte[] linear, int sampleCount,
			byte[] encoded, int silentFlag) {
		vaG729aEncode(linear, sampleCount, encoded, silentFlag);
	}

	public static void g729Decode(byte[] encoded, int sampleCount, byte[] linear) {
		// Always passes 0 as the bad-frame indicator, so every frame is decoded as it was
		// received.
		vaG729aDecode(encoded, sampleCount, linear, 0);
	}
	
	public static native void vaG729aInitVar();
	private static native void vaG729aInitEncode();
	private static native void vaG729aEncode(byte[] pcm, int sampleCount,
			 					  byte[] encoded, int silentFlag);
	private static native void vaG729aInitDecode();
	private static native void vaG729aDecode(byte[] encoded, int sampleCount,
						  byte[] pcm, int badFrameIndicator);
}
