/*
 * Exposes three static wrappers that pass their arguments to native methods in the "speex"
 * library. A load failure at class initialization is only logged, so later calls throw
 * UnsatisfiedLinkError.
 */
package com.dortevo;

import android.util.Log;

public class EchoCanceller {  
   	
	public static void ecInit(int sampleRate, int tail_length, int nb_mic){			 		
		open(sampleRate, tail_length, nb_mic);	
	}
	
	public static short[] ecGetBuffer(short buffer[], short Echo[]){		 
		return process(buffer, Echo);	
	}
	
	public static void ecDeinit(){	
		close();
	}
	
	
	private native static short[] process(short buffer[], short Echo[]);

	private native static void open(int m_sampleRate, int tail_length, int m_inChannels);

	private native static void close();
	
    static {              
    	
    	try {
			System.loadLibrary("speex");
		} catch (UnsatisfiedLinkError e) {
			Log.i("EVERYTALK", "Native code speex library failed to load.");
		}  	
    }
}
