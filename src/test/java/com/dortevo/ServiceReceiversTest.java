package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import stub.server.StandInServers;

/** The service starts at boot and on restart, and shows its registration. A cellular call takes the line from the app's call. */
@RunWith(RobolectricTestRunner.class)
public class ServiceReceiversTest {
	private StandInServers servers;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	@After
	public void tearDown() {
		Device.tearDown();
		if (servers != null)
			servers.stop();
	}

	/** At boot the servers answer at once: the status bar reads registered once the service has registered. */
	@Test
	public void bootAndRestartStartTheService() throws Exception {
		servers = new StandInServers(new File("stubs/data"));
		servers.start();
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "com.dortevo.RestartService"}) {
			Device.app().sendBroadcast(new Intent(action));
			Device.idle();
			Intent started = shadowOf(Device.app()).getNextStartedService();
			assertEquals(action, SipStackService.class.getName(), started.getComponent().getClassName());
		}
		SipStackService service = Device.startService();
		Device.waitFor("registration and the channel", 20000,
				() -> service.isRegPbx && service.isRegPtt && service.callManager.session != null);
		Notification status = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-65534);
		assertEquals(Device.app().getString(R.string.complete_auth), status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * The system's PHONE_STATE broadcast hands the call state to CustomPhoneStateListener. Off-hook ends a connected
	 * app call, cancels an outgoing one and rejects an incoming one (with no SIP call up, CallManager has nothing to
	 * send); the listener then marks the line as the cellular call's. Ringing keeps the music volume, idle gives the
	 * line back and restores that volume.
	 */
	@Test
	public void cellularCallTakesTheLineAndGivesItBack() {
		SipStackService service = Device.startService();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE));
		AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);

		// an outgoing cellular call: a connected app call is ended, an outgoing one cancelled, an incoming one rejected
		for (int call = 0; call < 3; call++) {
			_Phone._setCallInfo(call == 2 ? 1 : 2, "1001", "1002");
			if (call == 0)
				_Phone._connected();
			phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
			Device.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
			Device.idle();
			assertTrue(service.callManager.isPublicCalling);
			phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
			assertFalse(service.callManager.isPublicCalling);
		}
		_Phone._init();

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		Device.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		Device.idle();
		assertTrue(service.callManager.isPublicCalling);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(service.callManager.isPublicCalling);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** An outgoing cellular call (off-hook, then idle, never ringing) leaves the music volume as the user set it. */
	@Test
	public void outgoingCellularCallKeepsTheMusicVolume() {
		SipStackService service = Device.startService();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE));
		AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
		_Phone._init();

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		Device.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		Device.idle();
		assertTrue(service.callManager.isPublicCalling);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(service.callManager.isPublicCalling);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
