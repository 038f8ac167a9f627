/*
 * Runs on its own thread and plays received audio through an AudioTrack, reading 320-byte PCM
 * frames from the session's 32-slot ring buffer. The track buffer is sized from the session type,
 * and delay is tracked as recvCount minus playCount. Every 49 frames the loop skips ahead when the
 * average delay grows too large. Each frame is scaled by the speaker booster and clamped before it
 * is written. Other threads control the loop through the volatile flags: setPaused(false) starts
 * output and setPlaying(false) ends it and releases the track.
 */
package com.dortevo;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

public class RtpAudioPlay implements Runnable{
	
	public AudioTrack track;
	public int trBufSize;
	/**
	 * Starts true, so nothing plays until another thread calls setPaused(false).
	 */
	private volatile boolean isPaused = true;
	private volatile boolean isPlaying = true;
	/**
	 * The number of 20 ms frames to keep as headroom; twice this value is the gap left between
	 * playCount and recvCount when the position is reset.
	 */
	private int bufferLevel = 1;
	public int streamType;
	private Session session;
	
	public RtpAudioPlay(Session session) {
		this.session = session;
	}
	
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		// 8 kHz mono 16-bit PCM; each 320-byte frame holds 160 samples, which is 20 ms.
		trBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (session.getIsPtt()){
			if(session.getIsVideo()) bufferLevel = 3;
			else bufferLevel = 1;
		}
		else {
			// For a video call the buffer becomes the larger of twice the minimum and 4*320*2 =
			// 2560 bytes. For example, a minimum of 1024 gives 2048, which is not above 2560, so
			// 2560 is used.
			if(session.getIsVideo()) {
				bufferLevel = 4;
				if(trBufSize*2 > bufferLevel*320*2)
					trBufSize *= 2;
				else
					trBufSize = bufferLevel*320*2;
			}
			else bufferLevel = 2;
		}

		streamType = session.getAudioStreamType();
		
		track = new AudioTrack(streamType, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, trBufSize, AudioTrack.MODE_STREAM);
		track.play();
		try{
			// start muted and restore the volume after a short delay
			track.setStereoVolume(0.0f, 0.0f);
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(500);
						track.setStereoVolume(1.0f, 1.0f);
					} catch (InterruptedException e) {}
				}
			});
			th.start();
		}
		catch(IllegalStateException ie) { }
		
		int delay = 0;
		int hapDelay = 0;
		int minDelay = 0, maxDelay = 0;
		int playThreshold = 0;
		int diffCount = 0;
		while(isPlaying) {
			if (isPaused) {
				try { Thread.sleep(20); } catch (InterruptedException e) { e.printStackTrace(); }
				continue;
			}
			
			// The number of frames received but not yet played; a negative value means playback is
			// ahead of reception.
			delay = (int) (session.recvCount - session.playCount);
			if (delay < 0) {  
				// After the first 32 frames, playCount is moved back to leave 2*bufferLevel frames
				// of headroom and stale track data is flushed.
				if(session.playCount > 32) {
					Log.i("EVERYTALK","PLAY : No Delay");
					session.playCount = session.recvCount - bufferLevel*2;
					track.flush();
				}
				continue;
			}
			if(diffCount == 0) {
				minDelay = delay;
				maxDelay = delay;
			}
			if(delay < minDelay)
				minDelay = delay;
			if(delay > maxDelay)
				maxDelay = delay;
			
			hapDelay += delay;
			diffCount++;
			// Closes the measurement window: jitter is the max minus min delay, capped at 32, and
			// the average is taken as hapDelay/50.
			if(diffCount == 49) {
				playThreshold = maxDelay - minDelay;
				Log.i("EVERYTALK","playThreshold : " + playThreshold + " " + hapDelay/50);
				if(playThreshold > 32)
					playThreshold = 32;

				// An average delay above 32 frames drops everything but 2*bufferLevel frames.
				if(hapDelay/50 > 32) {
					Log.i("EVERYTALK","PlayCount Delay : " + (session.recvCount - session.playCount));
					session.playCount = session.recvCount - bufferLevel*2;
					Log.i("EVERYTALK","PlayCount Reset : " + (session.recvCount - session.playCount));
					track.flush();
					diffCount = 0;
					hapDelay = 0;
					continue;
				}
				else if(playThreshold < hapDelay/50) {
					int diff = hapDelay/50 - playThreshold;
					if(diff > bufferLevel*2) {
						diff -= bufferLevel*2;
						Log.i("EVERYTALK","PlayCount Dlay : " + (session.recvCount - session.playCount));
						session.playCount += diff;
						if(session.playCount > session.recvCount - bufferLevel*2)
							session.playCount = session.recvCount - bufferLevel*2;
						Log.i("EVERYTALK","PlayCount Reset : " + (session.recvCount - session.playCount));
						track.flush();
						diffCount = 0;
						hapDelay = 0;
						continue;
					}
					diffCount = 0;
					hapDelay = 0;
				}
				else {
					diffCount = 0;
					hapDelay = 0;
				}
			}
			// Waits while the slot to be played is the one the receiver is currently writing, so a
			// frame is never read half-filled.
			int i = (int) (session.playCount % 32);
			while(isPlaying && i == session.recvIndex && isPlaying && !isPaused) {
				try { Thread.sleep(5); } catch (InterruptedException e) { e.printStackTrace(); }
			}
			
			float sample = 0;
			for(int j=0;j<320;j=j+2) {
				// Rebuilds each little-endian 16-bit sample (the high byte keeps its sign) and
				// applies the booster; the result is clamped to the short range and written back
				// in place before playback.
				sample = (float)((session.rtpAudioRecvBuffer[i][j] & 255 | (session.rtpAudioRecvBuffer[i][j+1] << 8))) * Session.getVolSpeakerBooster();  
				if (sample >= Short.MAX_VALUE) {
					session.rtpAudioRecvBuffer[i][j] = (byte)(Short.MAX_VALUE & 255);		
					session.rtpAudioRecvBuffer[i][j+1] = (byte)((Short.MAX_VALUE>>8) & 255);
				}
				else if(sample <= Short.MIN_VALUE) {
					session.rtpAudioRecvBuffer[i][j] = (byte)(Short.MIN_VALUE & 255);		
					session.rtpAudioRecvBuffer[i][j+1] = (byte)((Short.MIN_VALUE>>8) & 255);
				}
				else {
					int s = (int)(sample + 0.5f);
					session.rtpAudioRecvBuffer[i][j] = (byte)(s & 255);		
					session.rtpAudioRecvBuffer[i][j+1] = (byte)((s>>8) & 255);
				}
			}
			
			try {
				track.write(session.rtpAudioRecvBuffer[i], 0, 320);
			} catch(IllegalStateException ie) { 
				
			}
			
			// Advances the play position only after a frame has been handled, so the next pass
			// reads the next ring slot.
			session.playCount++;
		}
		
		try {
			// Mutes before flushing and stopping to avoid a click at shutdown, then releases the
			// native track.
			track.setStereoVolume(0.0f, 0.0f);
			track.flush();
			track.stop();
			track.release();
		}
		catch(IllegalStateException ie) { }
		
	}

	/**
	 * Setting this to false ends the run loop after its current step and releases the track.
	 */
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}
	
	public boolean isPaused() {
		return isPaused;
	}


}
