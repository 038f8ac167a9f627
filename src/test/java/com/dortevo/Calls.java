package com.dortevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import stub.server.StandInServers;

/**
 * The test device registered with the stand-in servers for calls: its microphone hears a 400 Hz tone in real
 * time, and the test sees the level the speaker plays, the CALLINFO broadcasts and the SIP messages the
 * service reports on its debug channel.
 */
final class Calls {
	static final int[] DIGITS = {R.id.voip_dialer_0_btn, R.id.voip_dialer_1_btn, R.id.voip_dialer_2_btn, R.id.voip_dialer_3_btn,
			R.id.voip_dialer_4_btn, R.id.voip_dialer_5_btn, R.id.voip_dialer_6_btn, R.id.voip_dialer_7_btn, R.id.voip_dialer_8_btn,
			R.id.voip_dialer_9_btn};
	StandInServers servers;
	final List<Integer> callInfo = new CopyOnWriteArrayList<>();
	final List<String> sip = new CopyOnWriteArrayList<>();
	volatile double played;
	SipStackService service;

	/** Starts the servers and the service (no channel entered: VoIP only) and waits for the registrations. */
	void start() throws Exception {
		servers = new StandInServers(new File("stubs/data"));
		servers.start();
		Device.setUp();
		Device.exec("update optionset set stop_channel=1");
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long t;

			public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
				for (int i = off; i + 1 < off + size; i += 2, t++) {
					int s = (int) (8000 * Math.sin(2 * Math.PI * 400 * t / 8000));
					b[i] = (byte) s;
					b[i + 1] = (byte) (s >> 8);
				}
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			double sum = 0;
			for (int i = 0; i + 1 < data.length; i += 2)
				sum += Math.pow((short) ((data[i] & 0xff) | data[i + 1] << 8), 2);
			played = Math.sqrt(sum / (data.length / 2));
		});
		Device.app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				callInfo.add(i.getIntExtra("CALLINFO", -1));
			}
		}, new IntentFilter("com.dortevo.callMessage"));
		Device.app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				sip.add(i.getStringExtra("eng_debug_info"));
			}
		}, new IntentFilter("com.dortevo.regInformation"));
		service = Device.startService();
		service.isDebugInfo = true;
		Device.waitFor("registration", 20000, () -> service.isRegPbx && service.isRegPtt);
	}

	void stop() {
		Device.tearDown();
		if (servers != null)
			servers.stop();
		Session.setVolSpeakerBooster(1f);
		_Phone._init();
	}

	/** The stack goes down and the service brings it up again with the options as saved now. */
	void restartStack() throws Exception {
		service.offStack();
		Device.waitFor("registration", 20000, () -> service.isRegPbx);
	}

	/** Waits for a CALLINFO broadcast. */
	void waitFor(int code) throws Exception {
		Device.waitFor("CALLINFO " + code, 10000, () -> callInfo.contains(code));
	}

	/** Phone 2000 calls the app (X-Call-Type callType): the ringing screen. */
	<T extends Activity> ActivityController<T> ring(Class<T> screen, String callType) throws Exception {
		callInfo.clear();
		assertTrue(servers.pbx.callApp("2000", "1001", screen == VideoCall.class, callType));
		Device.waitFor("ringing", 5000, () -> shadowOf(Device.app()).peekNextStartedActivity() != null);
		return Device.next(screen);
	}

	/** The number typed on the FMC dialer (SipPhone, call_mode 5) and the voice or video key pressed: the call screen. */
	static <T extends Activity> ActivityController<T> dial(String number, Class<T> screen) {
		ActivityController<SipPhone> phone = Robolectric.buildActivity(SipPhone.class,
				new Intent(Device.app(), SipPhone.class).putExtra("call_mode", 5)).setup();
		for (char c : number.toCharArray())
			touch(phone.get(), DIGITS[c - '0']);
		touch(phone.get(), screen == VideoCall.class ? R.id.voip_dialer_video_btn : R.id.voip_dialer_voice_btn);
		phone.pause().stop().destroy();
		return Device.next(screen);
	}

	/** A tap on a button of the screen. */
	static void touch(Activity screen, int id) {
		screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Device.idle();
	}

	/** The callhistory rows of a number, each as "type calltype" (type 1 voice, 2 video; calltype 1 out, 2 in, 3 missed). */
	static String history(String number) {
		return String.join(", ", Device.query("select type || ' ' || calltype from callhistory where called=? order by _id", number));
	}
}
