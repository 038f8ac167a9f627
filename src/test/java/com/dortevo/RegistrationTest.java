package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stub.server.StandInServers;

/** PnP provisioning, registration with the PBX and the PTT server, and the keep-alive alarm. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private StandInServers servers;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// Built here but started only after the service, in register or in the test.
		servers = new StandInServers(new File("stubs/data"));
	}

	@After
	public void tearDown() {
		Device.tearDown();
		servers.stop();
	}

	private SipStackService register() throws Exception {
		SipStackService service = Device.startService();
		servers.start();
		// Waits up to 20 s for both registrations and the channel session, not just the first
		// registration to succeed.
		Device.waitFor("registration and the channel", 20000, () -> service.isRegPbx && service.isRegPtt && service.callManager.session != null);
		return service;
	}

	@Test
	public void provisionedDeviceRegistersWithBothServers() throws Exception {
		register();
		assertEquals(Arrays.asList("1001"), Device.query("select telno from optionset")); // number from PnP kept

		boolean pbx = false, ptt = false;
		// A successful registration broadcast counts for PTT when ISPTT is true and for the PBX
		// otherwise; both are needed.
		for (Intent i : shadowOf(Device.app()).getBroadcastIntents())
			if ("com.dortevo.regMessage".equals(i.getAction()) && i.getIntExtra("REGINFO", 0) == SipStackService.INFO_REG_OK) {
				if (i.getBooleanExtra("ISPTT", false))
					ptt = true;
				else
					pbx = true;
			}
		assertTrue(pbx && ptt);
		NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
		String registered = Device.app().getString(R.string.complete_auth);
		Device.waitFor("status notification", 5000, () -> registered.equals(
				shadowOf(nm).getNotification(-65534).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
	}

	@Test
	public void keepAliveAlarmSendsOptionsToBothServers() throws Exception {
		register();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// Exactly one alarm is scheduled, and it is the keep-alive.
		assertEquals(1, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
		assertEquals("com.dortevo.alarmMessage", shadowOf(alarm.operation).getSavedIntent().getAction());
		int pbx = servers.pbx.options.get(), ptt = servers.ptt.options.get();

		// The clock moves 35 s before the alarm is fired by hand, so the check below can see when
		// it is armed again.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(35));
		alarm.operation.send();
		Device.waitFor("OPTIONS at both servers", 5000, () -> servers.pbx.options.get() > pbx && servers.ptt.options.get() > ptt);
		// The next trigger is at least 35000 ms after the one just fired.
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= alarm.triggerAtTime + 35000); // armed again
	}

	@Test
	public void unknownDeviceIsRejectedAndARefusedPasswordShowsTheFailure() throws Exception {
		StandInServers.Account own = servers.accounts.get("1001");
		// Device 0 is not this device, so provisioning is refused.
		own.device = "0";
		SipStackService service = Device.startService();
		servers.start();
		String unregistered = Device.app().getString(R.string.unregistered_device);
		Device.waitFor("reject toast", 10000, () -> ShadowToast.showedToast(unregistered));
		assertFalse(service.isRegPbx || service.isRegPtt);

		// the PnP server now gives the device number 1001 with the password of 1002, which the registrars refuse
		StandInServers.Account other = servers.accounts.get("1002");
		other.tel = own.tel;
		other.device = Device.DEVICE_ID;
		Device.waitFor("403 toasts", 15000, () -> ShadowToast.showedToast("PBX Registration Fail. 403 Forbidden")
				&& ShadowToast.showedToast("PTT Registration Fail. 403 Forbidden"));
		assertFalse(service.isRegPbx || service.isRegPtt);
	}
}
