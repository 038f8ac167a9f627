/*
 * Declares native video frame calls backed by the ffmpeg library, which is loaded once when the
 * class is first used. A failed load is only logged, so any native method called afterwards throws
 * UnsatisfiedLinkError.
 */
package com.dortevo;

import android.util.Log;

public class FFmpeg {
	static {
		try {
			System.loadLibrary("ffmpeg");
		} catch (UnsatisfiedLinkError e) {
			Log.i("EVERYTALK", "Native code FFmpeg library failed to load.");
		}
	}

	public static native int openFFmpeg(int frameWidth, int frameHeight);
	
	public static native void closeFFmpeg();

	public static native void envelopeFrame(byte[] img, int width, int height, byte[] pixel, boolean screenTimeStamp, boolean showTimeStamp, int screenOrientation, boolean outputErr, boolean setBlackBar, int quality);

	public static native int compressFrame(int g, byte[] pixel, int imgWidth, int imgHeight, byte[] frameData, int packetSize, boolean requestKeyFrame);
	
	public static native int decompressFrame(int g, byte[] inFrame, int frameSize, int[] frame, int numBlock);

	public static native void resetBitrate(int g);

}
