/*
 * Captures microphone audio on its own thread and cuts it into 320-byte frames, 160 mono 16-bit
 * samples or 20 ms at the default 8000 Hz. Each frame is scaled by the session's mic booster and
 * written into the session's 32-slot send ring. Advancing session.recordIndex and
 * session.recordCount tells the sending thread which frames are ready. Frequency and channel are
 * read once, when run() starts.
 */
package com.dortevo;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RtpAudioRecord implements Runnable {

	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	private int frequency;
	private int channelConfiguration;
	/**
	 * Both flags start so that run() loops but captures nothing until setPaused(false) is called
	 * from another thread.
	 */
	private volatile boolean isRecording = true;
	private volatile boolean isPaused = true;
	private Session session;
	public AudioRecord recordInstance;

	public RtpAudioRecord(Session session) {
		this.session = session;
		setFrequency(8000);
		setChannelConfiguration(AudioFormat.CHANNEL_IN_MONO);
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		int bufferSize = AudioRecord.getMinBufferSize(getFrequency(), getChannelConfiguration(), getAudioEncoding());

		// round up to a whole number of 320-byte frames
		if (bufferSize % 320 > 0) {
			// For example a minimum of 1000 bytes gives 1000 % 320 = 40, so 1000 - 40 + 320 =
			// 1280, four whole frames.
			bufferSize = bufferSize - bufferSize % 320 + 320;
		}

		recordInstance = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, getFrequency(), getChannelConfiguration(), getAudioEncoding(), bufferSize);

		AcousticEchoCanceler aec = null;
		NoiseSuppressor ns = null;
		AutomaticGainControl agc = null;
		// Each effect is attached only when the device offers it and create() returns an instance;
		// the non-null ones are released after the loop.
		if(AcousticEchoCanceler.isAvailable()){
			aec = AcousticEchoCanceler.create(recordInstance.getAudioSessionId());
			if(aec!=null){
				aec.setEnabled(true);
			}
		}

		if(NoiseSuppressor.isAvailable()){
			ns = NoiseSuppressor.create(recordInstance.getAudioSessionId());
			if(ns!=null){
				ns.setEnabled(true);
			}
		}

		if(AutomaticGainControl.isAvailable()){
			agc = AutomaticGainControl.create(recordInstance.getAudioSessionId());
			if (agc!=null){
				agc.setEnabled(true);
			}
		}

		byte recBuffer[] = new byte[bufferSize];

		recordInstance.startRecording();

		// Pausing stops the recorder, and it restarts below once recording resumes; the flags are
		// volatile so changes from other threads are seen.
		while (isRecording()) {
			if (isPaused()) {
				recordInstance.stop();
				while (isPaused() && isRecording()) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (!isRecording()) break;

			if (recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
				recordInstance.startRecording();
			}

			int bufferRead = recordInstance.read(recBuffer, 0, bufferSize);

			// If pause was set during the read, the captured audio is dropped rather than queued.
			if (!isPaused()) {
				if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION) {
					Log.i("EVERYTALK", "read() returned AudioRecord.ERROR_INVALID_OPERATION");
				} else if (bufferRead == AudioRecord.ERROR_BAD_VALUE) {
					Log.i("EVERYTALK", "read() returned AudioRecord.ERROR_BAD_VALUE");
				} else if (bufferRead == AudioRecord.ERROR) {
					Log.i("EVERYTALK", "read() returned AudioRecord.ERROR");
				}

				// A negative error code leaves remainedSize below zero, so no frame is queued for
				// that read.
				int offSet = 0, remainedSize = bufferRead;

				while (remainedSize > 0 && isRecording() && !isPaused()) {
					int copySize;
					if (remainedSize >= 320) {
						copySize = 320;
					} else {
						copySize = remainedSize;
					}

					// Copies up to one frame into the current ring slot; the scaling loop below
					// always works on the slot's first 320 bytes.
					System.arraycopy(recBuffer, offSet, session.rtpAudioSendBuffer[session.recordIndex], 0, copySize);

					// สำหรับเพิ่มระดับสัญญาณไมค์ให้ดังขึ้น
					for (int i = 0; i < 320; i += 2)	{
						int b1 = session.rtpAudioSendBuffer[session.recordIndex][i];
						int b2 = session.rtpAudioSendBuffer[session.recordIndex][i + 1];

						b1 = b1 & 0xff;
						b2 = b2 << 8;
						// Rebuilds a signed little-endian sample: the low byte is masked to
						// unsigned and the sign comes from the high byte, so bytes 0x00,0x80 give
						// -32768.
						float sample = (float) (b1 | b2);
						float fNewSample = sample * Session.getVolMicBooster();

						// Results past the 16-bit range are clamped; for example sample 20000 with
						// booster 2.0 gives 40000, which is written as 0x7FFF.
						if(fNewSample >= 32767.0f)	{
							session.rtpAudioSendBuffer[session.recordIndex][i]   = (byte) 0xFF;
							session.rtpAudioSendBuffer[session.recordIndex][i+1] = (byte) 0x7F;
						}else if(fNewSample <= -32768.0f){
							session.rtpAudioSendBuffer[session.recordIndex][i]   = (byte) 0x00;
							session.rtpAudioSendBuffer[session.recordIndex][i+1] = (byte) 0x80;
						}else{
							// Adding 0.5 and then casting rounds positive values to the nearest
							// integer, while the cast truncates toward zero; 1000.6 becomes 1001
							// and -1000.6 becomes -1000.
							int nNewSample = (int) (fNewSample + (0.5f));
							session.rtpAudioSendBuffer[session.recordIndex][i] = (byte) (nNewSample & 0xFF);
							session.rtpAudioSendBuffer[session.recordIndex][i+1] = (byte) ((nNewSample >> 8) & 0xFF);
						}
					}

					session.recordIndex += 1;
					// The ring has 32 slots, so the index wraps to 0 after slot 31.
					if (session.recordIndex == 32) {
						session.recordIndex = 0;
					}

					// recordCount never wraps; the sender compares it with its own count to find
					// frames it has not sent.
					session.recordCount += 1;
					remainedSize -= copySize;
					offSet += copySize;
				}
			}
		}

		recordInstance.stop();
		if (aec != null) aec.release();
		if (ns != null) ns.release();
		if (agc != null) agc.release();
		recordInstance.release();
	}


	/**
	 * Reads the bytes as little-endian 16-bit values; an odd final byte is dropped by the integer
	 * division.
	 */
	public short[] byteToShortArray(byte[] data)	{
		short[] buffer = new short[data.length / 2];
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer);
		return buffer;
	}

	public byte[] shortToByteArray(short[] s)	{
		byte[] buffer = new byte[s.length * 2];
		ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(s);
		return buffer;
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setChannelConfiguration(int channelConfiguration) {
		this.channelConfiguration = channelConfiguration;
	}

	public int getChannelConfiguration() {
		return channelConfiguration;
	}

	public int getAudioEncoding() {
		return audioEncoding;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	public boolean isPaused() {
		return isPaused;
	}
}
