/*
 * Watches for settings changes and, while Bluetooth SCO is off, mirrors each change of voice-call
 * volume onto the SCO stream at the proportional level. It must be created with the
 * SipStackService as its context.
 */
package com.dortevo;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class SettingsContentObserver extends ContentObserver {
	/**
	 * Last voice-call volume seen, seeded in the constructor so the first change can be detected.
	 */
	private int previousVolume;
	private SipStackService sipService;

	public SettingsContentObserver(Context c, Handler handler) {
		super(handler);

		// The context is cast, so any other Context type throws ClassCastException.
		sipService = (SipStackService)c;
		AudioManager audio = (AudioManager) sipService.getSystemService(Context.AUDIO_SERVICE);
		previousVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	}

	@Override
	public boolean deliverSelfNotifications() {
		return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		if(!((AudioManager)sipService.getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn()) {
			AudioManager audio = (AudioManager)sipService.getSystemService(Context.AUDIO_SERVICE);
			int currentVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			int delta = previousVolume - currentVolume;

			// Notifications that leave the call volume unchanged set nothing.
			if(delta != 0) {
				int volume;

				// Scale the call volume onto the Bluetooth SCO stream
				if(currentVolume == 0) volume = 0;
				else {
					// Full call volume maps to full SCO volume; otherwise integer scaling floors,
					// e.g. SCO max 15, call max 5 and current 3 give 15 * 3 / 5 = 9.
					if(currentVolume == audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) volume = audio.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO);
					else volume = audio.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO) * currentVolume / audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
				}

				audio.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, volume, AudioManager.FLAG_SHOW_UI);
			}

			// Updated only while SCO is off, since the whole block is skipped otherwise.
			previousVolume = currentVolume;
		}
	}
}
