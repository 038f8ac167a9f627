/*
 * Reads the app's notifications through Robolectric's notification shadow by fixed ids. Id -65534
 * is the status entry, whose text, icon and summary follow registration, channel and cradle; id
 * -65532 is the tray entry. The first test feeds register and unregister messages to the service
 * and drives its control menu. The second pairs a Bluetooth cradle and writes serial frames, and
 * the third seeds SMS and checks the badge broadcast sent when a conversation opens. Each test
 * starts the service itself, after any seeding it needs.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The status bar shows registration, channel, cradle and tray; the launcher badge counts unread SMS. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private ShadowNotificationManager bar;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// Shadow of the system NotificationManager, fetched for each test after Device.setUp.
		bar = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void registrationChannelAndTrayNotifications() throws Exception {
		SipStackService service = Device.startService();
		assertStatus(R.string.need_sip_auth, R.drawable.service_icon_all_b);
		// Tapping the status entry opens EveryTalk; the intent is read back from the
		// PendingIntent's shadow.
		Intent open = shadowOf(bar.getNotification(-65534).contentIntent).getSavedIntent();
		assertEquals(EveryTalk.class.getName(), open.getComponent().getClassName());

		// the SIP stack reports the registrations
		service.onSipMessage(false, "", "REGISTER 200 OK", SipStackService.MSG_RECV_REGISTEROK);
		assertStatus(R.string.pbx_register, R.drawable.service_icon_nb);
		// With only the false flag registered the text is pbx_register; adding the true flag gives
		// complete_auth and another icon.
		service.onSipMessage(true, "", "REGISTER 200 OK", SipStackService.MSG_RECV_REGISTEROK);
		assertStatus(R.string.complete_auth, R.drawable.service_icon_all_ne);
		service.setChannelIndicator(true); // as CallManager does when it has entered a channel, and false when it has left it
		assertStatus(R.string.complete_auth, R.drawable.service_icon_pbx_on);
		service.setChannelIndicator(false);
		assertStatus(R.string.complete_auth, R.drawable.service_icon_all_ne);

		// a screen left by Home with the channel's tray button up hides it into the status bar; tapping it opens the menu
		service.controlMenu.showBtnLayout();
		// Idling lets the shown button layout settle before it is hidden.
		Device.idle();
		service.controlMenu.hideMenuBtnLayout();
		// Hiding the tray button posts the -65532 entry with the txt_ch_ptt_hide text.
		Notification tray = bar.getNotification(-65532);
		assertEquals(service.getString(R.string.txt_ch_ptt_hide), tray.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending its content intent opens ControlMenuBlank, after which isSelectedNotibar is set
		// and the menu is showing.
		tray.contentIntent.send();
		Device.next(ControlMenuBlank.class);
		assertTrue(service.isSelectedNotibar);
		assertTrue(service.controlMenu.getIsShowMenu());

		// Unregistering both flags returns the status to where it started and removes the tray
		// entry.
		service.onSipMessage(false, "", "UNREGISTER", SipStackService.MSG_RECV_UNREGISTER_OK);
		service.onSipMessage(true, "", "UNREGISTER", SipStackService.MSG_RECV_UNREGISTER_OK);
		assertStatus(R.string.need_sip_auth, R.drawable.service_icon_all_b);
		assertNull(bar.getNotification(-65532));
	}

	/** The cradle's serial line: connected with no battery reading, then battery frames (bytes 5-6). */
	@Test
	public void cradleNotification() throws Exception {
		BluetoothDevice cradle = Device.pairCradle();
		Device.startService();
		// Connected after the service starts, and until a battery frame arrives the summary reads
		// Cradle OFF.
		OutputStream line = Device.connectCradle(cradle);
		Device.waitFor("Cradle OFF", 3000, () -> "Cradle OFF".equals(summary()));
		assertStatus(R.string.need_sip_auth, R.drawable.service_icon_rb);
		line.write(new byte[] {0x02, 0x08, 0x00, 0x00, 0x00, 0x0e, (byte) 0xa6, 0x03}); // (0x0ea6 / 3 - 1150) / 2 = 50 %
		line.flush();
		Device.waitFor("the battery", 3000, () -> "Cradle ON, Battery 50%".equals(summary()));
		line.close(); // the link drops
		// Polled on the icon, because the summary reads Cradle OFF both before the first frame and
		// after the drop.
		Device.waitFor("the plain icon", 3000, () -> bar.getNotification(-65534).getSmallIcon().getResId() == R.drawable.service_icon_all_b);
		assertEquals("Cradle OFF", summary());
	}

	/** Reading a conversation marks its messages read; the launcher badge then counts the unread ones left. */
	@Test
	public void unreadSmsBadge() throws Exception {
		// Three messages are saved with 2 and one with 1. Once 1002's conversation is read, only
		// 1003's message saved with 2 counts, so the badge is 1.
		Util.saveSmsMessage(Device.app(), "1002", "one", 2, "");
		Util.saveSmsMessage(Device.app(), "1002", "two", 2, "");
		Util.saveSmsMessage(Device.app(), "1003", "three", 2, "");
		Util.saveSmsMessage(Device.app(), "1003", "sent", 1, "");
		Device.startService();
		Device.open(SmsChat.class, new Intent(Device.app(), SmsChat.class).putExtra(Util.TELNUM_PARAMETER, "1002"));

		List<Intent> sent = shadowOf(Device.app()).getBroadcastIntents();
		Intent badge = null;
		// Keeps the last BADGE_COUNT_UPDATE intent; if none was sent, badge stays null and the
		// check below throws.
		for (Intent intent : sent)
			if (intent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE"))
				badge = intent;
		assertEquals(1, badge.getIntExtra("badge_count", -1));
		assertEquals("com.dortevo", badge.getStringExtra("badge_count_package_name"));
		assertEquals(EveryTalk.class.getName(), badge.getStringExtra("badge_count_class_name"));
	}

	private String summary() {
		// String.valueOf turns a missing summary into "null" instead of throwing, so waitFor keeps
		// polling.
		return String.valueOf(bar.getNotification(-65534).extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
	}

	private void assertStatus(int text, int icon) {
		// The text is compared through the app's string resource, and the small icon by resource
		// id.
		Notification status = bar.getNotification(-65534);
		assertEquals(Device.app().getString(text), status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(icon, status.getSmallIcon().getResId());
	}
}
