package com.dortevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stub.server.StandInServers;

/**
 * A MESSAGE becomes an unread row and a notification, its attachment comes by SFTP; SmsChat and SmsText show it,
 * the reply goes back; a message carrying a position opens the emergency map.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiveTest {
	/**
	 * Built from stubs/data and assigned first in setUp, which is why tearDown stops it without a
	 * null check.
	 */
	private StandInServers servers;
	/**
	 * The second registered phone: it collects the MESSAGEs the app sends in got and sends the
	 * position message itself.
	 */
	private OtherPhone peer;

	@Before
	public void setUp() throws Exception {
		servers = new StandInServers(new File("stubs/data"));
		Device.setUp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SipStackService service = Device.startService();
		servers.start();
		peer = new OtherPhone();
		// Polls for up to 20000 ms; the relayed MESSAGE below is only delivered once both sides
		// are registered and the channel session is up.
		Device.waitFor("registration and the channel", 20000, () -> service.isRegPtt && peer.registered && service.callManager.session != null);
	}

	@After
	public void tearDown() {
		Device.tearDown();
		// setUp can fail before peer is assigned, and tearDown still runs, so it is only shut when
		// it exists.
		if (peer != null)
			peer.shut();
		servers.stop();
	}

	@Test
	public void receiveReadReplyAndPosition() throws Exception {
		byte[] bytes = "picture bytes".getBytes(StandardCharsets.UTF_8);
		// The file is placed under mmsfiles in the SFTP home, so the name in the attach marker
		// resolves to it when the app downloads.
		Files.write(new File(servers.sftpHome, "mmsfiles/pic.png").toPath(), bytes); // 1002 uploaded it
		// The body is the text, a CRLF, then the attach marker; only "look" is kept as details,
		// while addfile holds the local copy's path.
		assertTrue(servers.ptt.message("1002", "1001", "look\r\n<&attach://pic.png&>", "text/plain;charset=UTF-8"));
		File pic = new File(Property.getMmsRecvPath(), "pic.png");
		// Waits until the downloaded file is complete: "picture bytes" is 13 UTF-8 bytes, so
		// pic.length() must reach 13.
		SmsSendTest.await("the row and the download", () -> rows().size() == 1 && pic.length() == bytes.length);
		assertArrayEquals(bytes, Files.readAllBytes(pic.toPath()));
		assertEquals(List.of("1002|look|" + pic.getPath() + "|0"), rows());
		ShadowNotificationManager bar = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE));
		// The SMS notification's id, the same one SmsScreensTest reads; its big text carries the
		// message text.
		Notification notification = bar.getNotification(-65533);
		assertEquals("look", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

		// The notification's pending intent is unwrapped with getSavedIntent, so the chat opens
		// exactly as a tap on the notification would open it.
		SmsChat chat = Device.open(SmsChat.class, shadowOf(notification.contentIntent).getSavedIntent());
		ListView list = (ListView) chat.findViewById(R.id.sms_chat_list);
		assertEquals("look", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.sms_chat_row_text)).getText().toString());
		list.performItemClick(null, 0, 0);
		SmsText text = Device.next(SmsText.class).get();
		assertEquals("look", Device.text(text, R.id.sms_view_text_details));
		// Viewing the message in SmsText turns confirm from 0 to 1, and the notification is
		// cancelled with it.
		assertEquals(List.of("1002|look|" + pic.getPath() + "|1"), rows());
		assertNull(bar.getNotification(-65533));
		text.findViewById(R.id.attach_view).performClick(); // the picture opens from the downloaded file
		Intent view = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(pic.getPath(), view.getData().getPath());

		// The answer button on SmsText opens SmsNew addressed to the sender, 1002.
		text.findViewById(R.id.sms_view_text_send_btn).performClick();
		SmsNew reply = Device.next(SmsNew.class).get();
		reply.findViewById(R.id.sms_new_letter).requestFocus(); // takes the number given for the answer as receiver
		Device.type(reply, R.id.sms_new_letter, "ok");
		reply.findViewById(R.id.sms_new_send_btn).performClick();
		SmsSendTest.await("the reply at 1002", () -> peer.got.size() == 1);
		// With nothing attached, the app still appends an attach marker naming "empty", and it
		// prefixes the body with its own number.
		assertEquals("1001: ok\r\n<&attach://empty&>", OtherPhone.text(peer.got.peek()));

		// The two headers carry the position; the app passes them and the text on as the
		// statusMsg, latitude and longitude extras.
		peer.message("1001", "help", "X-Latitude", "37.5665", "X-Longitude", "126.978");
		// peek leaves the started activity in the queue, so the getNextStartedActivity below still
		// receives it.
		SmsSendTest.await("the emergency map", () -> shadowOf(Device.app()).peekNextStartedActivity() != null);
		Intent map = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(EmgStatusMapView.class.getName(), map.getComponent().getClassName());
		assertEquals("help 37.5665 126.978", map.getStringExtra("statusMsg") + " " + map.getStringExtra("latitude") + " "
				+ map.getStringExtra("longitude"));
	}

	/** The received rows of smshistory: telno|details|addfile|confirm. */
	private static List<String> rows() {
		// type=2 keeps only received rows, and ordering by _id gives arrival order.
		return Device.query("select telno, details, addfile, confirm from smshistory where type=2 order by _id");
	}
}
