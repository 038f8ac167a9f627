/*
 * Tests voice calls through the PBX of the servers started by Calls. It dials out in each audio
 * codec, covers outgoing calls that end busy, not found or unanswered, and incoming calls that are
 * answered, rejected or missed. The in-call controls are driven by touching views on VoiceCall.
 * The tests wait on Calls' call-state codes in callInfo, on the logged SIP lines in sip, and on
 * the played sample count, and they read sendCount on the live session to show that audio flows.
 * Calls.history gives the call log entries for a number, compared as text.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Voice calls out and in through the stand-in PBX, and the in-call controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class VoiceCallTest {
	/**
	 * Started before each test and stopped after it, so every test gets its own service and
	 * servers.
	 */
	private final Calls calls = new Calls();

	@Before
	public void setUp() throws Exception {
		calls.start();
	}

	@After
	public void tearDown() {
		calls.stop();
	}

	/** Dialled on SipPhone to phone 2000, which echoes: the tone comes back through each codec of the options. */
	@Test
	public void callOutCarriesAudioBothWaysInEachCodec() throws Exception {
		// 102 of 255 gives the 0.4 window brightness that each round checks after the call.
		Settings.System.putInt(Device.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		// Pairs each audio_codec option name with the codec number that the session must report
		// for it. Every codec after the first needs a stack restart.
		String[][] codecs = {{"G.729", "18"}, {"G.711 u-law", "0"}, {"G.711 A-law", "8"}, {"iLBC", "97"}, {"Speex", "116"}};
		for (String[] codec : codecs) {
			Device.exec("update optionset set audio_codec=?", codec[0]);
			if (codec != codecs[0])
				calls.restartStack();
			calls.callInfo.clear();
			// Clearing the SIP log every round means that after the loop it holds only the last
			// round's messages, the Speex call.
			calls.sip.clear();
			ActivityController<VoiceCall> call = Calls.dial("2000", VoiceCall.class);
			calls.waitFor(17);
			Session session = calls.service.callManager.session;
			assertEquals(codec[0], Integer.parseInt(codec[1]), session.sessionInfo.audioCodec);
			// Resetting played to 0 makes each codec prove more than 2000 returned samples on its
			// own.
			calls.played = 0;
			// Requires more than 20 packets sent and more than 2000 samples played back from the
			// echoing number before the call is ended.
			Device.waitFor(codec[0] + " tone back from 2000", 10000, () -> session.sendCount > 20 && calls.played > 2000);
			Device.tap(call.get().findViewById(R.id.voicecall_finish));
			calls.waitFor(18);
			// The 200 OK to the BYE shows that the far end accepted the hang-up, not just that the
			// app's state changed.
			Device.waitFor("BYE answered", 10000, () -> calls.sip.contains("SIP/2.0 200 OK (BYE)"));
			assertEquals("brightness back", 0.4f, call.get().getWindow().getAttributes().screenBrightness, 0.01f);
			call.pause().stop().destroy();
		}
		// Because the SIP log is cleared each round, this checks the 180 Ringing of the last call
		// only.
		assertTrue("ringing first", calls.sip.contains("SIP/2.0 180 Ringing (INVITE)"));
		assertEquals("1 1, 1 1, 1 1, 1 1, 1 1", Calls.history("2000"));
	}

	/** Busy, unknown and unanswered numbers end the call with their status. */
	@Test
	public void callOutEndsBusyNotFoundOrUnanswered() throws Exception {
		// Each case gives the dialled number, the call-state code that must end the call, and the
		// status string that voice_display1 must show.
		Object[][] cases = {{"2001", 16, R.string.call_status_callbusy}, {"2002", 19, R.string.call_status_notfound},
				{"2004", 13, R.string.call_status_noanswer}};
		for (Object[] c : cases) {
			calls.callInfo.clear();
			ActivityController<VoiceCall> call = Calls.dial((String) c[0], VoiceCall.class);
			calls.waitFor((Integer) c[1]);
			// None of these numbers may reach 17, the code the answered calls in this class wait
			// for.
			assertFalse(calls.callInfo.contains(17));
			assertEquals(Device.app().getString((Integer) c[2]), Device.text(call.get(), R.id.voice_display1));
			call.pause().stop().destroy();
			assertEquals("1 1", Calls.history((String) c[0]));
		}
	}

	/** Phone 2000 calls: answered, then hung up by 2000; rejected; cancelled by 2000 (missed). */
	@Test
	public void callInIsAnsweredRejectedOrMissed() throws Exception {
		ActivityController<VoiceCall> call = calls.ring(VoiceCall.class, "voip");
		// While an incoming call rings, the display shows the caller number, the receiving text
		// and two dots.
		assertEquals("2000 " + Device.app().getString(R.string.call_receiving) + "..", Device.text(call.get(), R.id.voice_display1));
		Calls.touch(call.get(), R.id.voicecall_audiopath);
		calls.waitFor(17);
		Device.waitFor("tone back from 2000", 10000, () -> calls.played > 2000);
		calls.servers.pbx.hangup("2000");
		calls.waitFor(18);
		call.pause().stop().destroy();

		call = calls.ring(VoiceCall.class, "voip");
		// Touching finish while the call still rings rejects it, ending with code 14 rather than
		// the 18 seen after an answered call.
		Calls.touch(call.get(), R.id.voicecall_finish);
		calls.waitFor(14);
		call.pause().stop().destroy();

		call = calls.ring(VoiceCall.class, "voip");
		// The PBX hangs up before anyone answers, which ends the call with code 15 and leaves it
		// as a missed call.
		calls.servers.pbx.hangup("2000");
		calls.waitFor(15);
		call.pause().stop().destroy();
		assertEquals("1 2, 1 2, 1 3", Calls.history("2000"));
	}

	/** Mute, loudspeaker and earpiece, a Bluetooth headset, DTMF keys, the volume booster, proximity blanking. */
	@Test
	public void inCallControls() throws Exception {
		// Sets up a bonded hands-free Bluetooth headset, an enabled adapter, SCO available off
		// call, and a proximity sensor, all before dialling, so the call sees them from its start.
		BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
		AudioManager am = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
		shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
		SensorManager sensors = (SensorManager) Device.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		ActivityController<VoiceCall> call = Calls.dial("2000", VoiceCall.class);
		calls.waitFor(17);
		Session session = calls.service.callManager.session;
		Device.waitFor("tone back from 2000", 10000, () -> calls.played > 2000);

		// Multi-func toggles mute. The first 300 ms lets sending stop, and the second 300 ms must
		// see no change in sendCount.
		Calls.touch(call.get(), R.id.voicecall_multi_func);
		Thread.sleep(300);
		long sent = session.sendCount;
		Thread.sleep(300);
		assertEquals("muted", sent, session.sendCount);
		Calls.touch(call.get(), R.id.voicecall_multi_func);
		// Unmuting must show at least 6 new packets sent within 5 s.
		Device.waitFor("unmuted", 5000, () -> session.sendCount > sent + 5);

		Calls.touch(call.get(), R.id.voicecall_audiopath);
		// The audio-path button cycles the session's stream: loudspeaker uses STREAM_MUSIC,
		// earpiece uses STREAM_VOICE_CALL.
		assertEquals("loudspeaker", AudioManager.STREAM_MUSIC, session.getStreamType());
		Calls.touch(call.get(), R.id.voicecall_audiopath);
		assertEquals("earpiece", AudioManager.STREAM_VOICE_CALL, session.getStreamType());
		// Announces the headset's link, then waits for code 51 before the next audio-path touch,
		// which must route audio to Bluetooth SCO.
		Device.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		calls.waitFor(51);
		Calls.touch(call.get(), R.id.voicecall_audiopath);
		assertTrue("to the headset", am.isBluetoothScoOn());
		Calls.touch(call.get(), R.id.voicecall_audiopath);
		assertFalse("back to the earpiece", am.isBluetoothScoOn());

		Calls.touch(call.get(), R.id.dialer_keypad);
		// Pressing 5 on the in-call keypad is expected to send a SIP INFO, and the wait needs the
		// far end's 200 OK for it.
		Calls.touch(call.get(), R.id.voip_dialer_5_btn);
		Device.waitFor("INFO answered by the far end", 10000, () -> calls.sip.contains("SIP/2.0 200 OK (INFO)"));

		Calls.touch(call.get(), R.id.volbooster_speaker);
		View bar = call.get().findViewById(R.id.volbooster_bar);
		// Presses the booster bar at x=0 and drags it to x=48, which must set the speaker booster
		// to 3.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 48, 0, 0));
		assertEquals(3f, Session.getVolSpeakerBooster(), 0.01f);
		// played is not reset here, so the threshold of 12000 counts all samples since the call
		// was answered.
		Device.waitFor("louder", 10000, () -> calls.played > 12000);

		// A proximity reading of 0 means near, which must show the black view. A reading of 5,
		// sent 150 ms later, must hide it again.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0}).build());
		Device.idle();
		assertTrue("blank at the ear", calls.service.blackView.getIsShow());
		Thread.sleep(150);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5}).build());
		Device.idle();
		assertFalse(calls.service.blackView.getIsShow());
		call.pause().stop().destroy();
	}
}
