/*
 * Checks the message screens against a stored history without any network. The service is paused,
 * and receive() does for a message what CallManager does: it saves a received row, refreshes the
 * SMS notification and sends the launcher badge. The tests then drive SmsChat's list of
 * conversations, a single conversation, and the two delete screens, SmsDelete and SmsChatDelete.
 * They read the outcome from the list rows, the read icons, the last badge broadcast, the trailing
 * count of the notification text and the smshistory table. badge() and notification() are
 * concatenated, so "3 : 3" means a badge of 3 and a notification ending in " : 3".
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** SmsChat (conversations, read marks, badge and notification), SmsDelete and SmsChatDelete. */
@RunWith(RobolectricTestRunner.class)
public class SmsScreensTest {
	private SipStackService service;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// Written before the service is started.
		Device.exec("update optionset set service_paused=1");	// no registration traffic
		service = Device.startService();
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void conversationsAreListedNewestFirstAndOpeningOneMarksItRead() throws Exception {
		// Type 1 stores a sent row; it is saved with confirm=1, so 1003's conversation later shows
		// the read icon.
		Util.saveSmsMessage(service, "1003", "sent earlier", 1, "");
		receive("1001", "hello");
		receive("1002", "hi there");
		receive("1001", "are you there?");
		// Three received rows are unread ("hello", "hi there", "are you there?"), giving a badge
		// of 3 and the text suffix " : 3".
		assertEquals("3 : 3", badge() + notification());

		ActivityController<SmsChat> chats = openChats();
		ListView list = (ListView) chats.get().findViewById(R.id.sms_chat_list);
		// Conversations are ordered by their newest row: 1001's "are you there?" is newest, then
		// 1002's, then the earlier sent row to 1003.
		assertEquals(Arrays.asList("1001", "1002", "1003"), texts(list, R.id.sms_chat_item_name));
		assertEquals(Arrays.asList("are you there?", "hi there", "sent earlier"), texts(list, R.id.sms_chat_item_text));
		assertEquals(Arrays.asList(R.drawable.icon_sms, R.drawable.icon_sms, R.drawable.icon_sms_open), icons(list));
		receive("1002", "more");	// while the list is shown
		// The open list refreshes on a new message: 1002 moves to the top without reopening the
		// screen.
		assertEquals(Arrays.asList("1002", "1001", "1003"), texts(list, R.id.sms_chat_item_name));

		// After the reorder, position 1 is 1001's conversation.
		list.performItemClick(null, 1, 1);
		ActivityController<SmsChat> chat = Device.next(SmsChat.class);
		assertEquals(Arrays.asList("hello", "are you there?"), texts((ListView) chat.get().findViewById(R.id.sms_chat_list), R.id.sms_chat_row_text));
		// Opening 1001 marks both of its received rows read, while 1002's two rows ("hi there",
		// "more") stay at confirm=0.
		assertEquals(Arrays.asList("1003|1", "1001|1", "1002|0", "1001|1", "1002|0"), Device.query("select telno, confirm from smshistory order by _id"));
		// Those two unread rows of 1002 remain, so the badge and the notification both drop to 2.
		assertEquals("2 : 2", badge() + notification());
		chat.get().onBackPressed();
		Device.back(chats, chat.get());
		// Back on the list, only 1002 still carries the unread icon.
		assertEquals(Arrays.asList(R.drawable.icon_sms, R.drawable.icon_sms_open, R.drawable.icon_sms_open), icons(list));

		list.performItemClick(null, 0, 0);
		Device.next(SmsChat.class);
		// Opening 1002 leaves no unread row at all, so the badge goes to 0 and the notification is
		// removed, not shown with a count of 0.
		assertEquals(Arrays.asList(), Device.query("select _id from smshistory where confirm=0"));
		assertEquals(0, badge());
		assertNull(notification());
	}

	@Test
	public void conversationsAndSingleMessagesAreDeleted() throws Exception {
		Util.saveSmsMessage(service, "1001", "to 1001", 1, "");
		receive("1001", "from 1001");
		receive("1002", "from 1002");
		Util.saveSmsMessage(service, "1002", "to 1002", 1, "");
		receive("1003", "from 1003");
		ActivityController<SmsChat> chats = openChats();
		ListView list = (ListView) chats.get().findViewById(R.id.sms_chat_list);

		chats.get().findViewById(R.id.sms_chat_delete_btn).performClick();
		ActivityController<SmsDelete> delete = Device.next(SmsDelete.class);
		ListView rows = (ListView) delete.get().findViewById(R.id.sms_delete_list);
		// SmsDelete lists conversations newest first: 1003, then 1002 (its sent row is newer than
		// 1001's rows), then 1001.
		assertEquals(Arrays.asList("1003", "1002", "1001"), texts(rows, R.id.sms_delete_name));
		delete.get().findViewById(R.id.sms_delete_ok_btn).performClick();
		// OK with no row ticked shows data_delete_error and deletes nothing.
		assertEquals(Device.app().getString(R.string.data_delete_error), ShadowToast.getTextOfLatestToast());
		// Ticks row 1, 1002; after the confirmation both its rows go, the received one and the
		// sent one.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.sms_delete_select).performClick();
		delete.get().findViewById(R.id.sms_delete_ok_btn).performClick();
		Device.confirm();
		assertEquals(Arrays.asList("1003", "1001"), texts(rows, R.id.sms_delete_name));
		// The rows left, by _id: 1001's sent and received rows, and 1003's received row.
		assertEquals(Arrays.asList("1001", "1001", "1003"), Device.query("select telno from smshistory order by _id"));
		delete.get().findViewById(R.id.sms_delete_cancel_btn).performClick();
		Device.back(chats, delete.get());
		assertEquals(Arrays.asList("1003", "1001"), texts(list, R.id.sms_chat_item_name));

		// With 1002 gone, position 1 is 1001.
		list.performItemClick(null, 1, 1);
		ActivityController<SmsChat> chat = Device.next(SmsChat.class);
		chat.get().findViewById(R.id.sms_chat_delete_btn).performClick();
		ActivityController<SmsChatDelete> chatDelete = Device.next(SmsChatDelete.class);
		ListView chatRows = (ListView) chatDelete.get().findViewById(R.id.smschat_delete_list);
		// SmsChatDelete lists the conversation newest first, so row 0 is the received "from 1001",
		// which is ticked and deleted.
		assertEquals(Arrays.asList("from 1001", "to 1001"), texts(chatRows, R.id.smschat_delete_text));
		chatRows.getAdapter().getView(0, null, chatRows).findViewById(R.id.smschat_delete_sel).performClick();
		chatDelete.get().findViewById(R.id.smschat_delete_ok_btn).performClick();
		Device.confirm();
		assertEquals(Arrays.asList("to 1001"), texts(chatRows, R.id.smschat_delete_text));
		chatDelete.get().findViewById(R.id.smschat_delete_cancel_btn).performClick();
		Device.back(chat, chatDelete.get());
		// The conversation behind the delete screen shows only the row that is left once it is
		// shown again.
		assertEquals(Arrays.asList("to 1001"), texts((ListView) chat.get().findViewById(R.id.sms_chat_list), R.id.sms_chat_row_text));
		assertEquals(Arrays.asList("1001|to 1001", "1003|from 1003"), Device.query("select telno, details from smshistory order by _id"));
	}

	/** What CallManager does with a received MESSAGE. */
	private void receive(String from, String text) {
		// Type 2 marks the row as received, which leaves it unread.
		Util.saveSmsMessage(service, from, text, 2, "");
		Util.checkSmsNotification(service);
		service.updateIconBadgeCount();
		Device.idle();
	}

	/** EveryTalk's message entry. */
	private static ActivityController<SmsChat> openChats() {
		// The conversations list is reached from EveryTalk's message button, as a user would reach
		// it.
		Device.open(EveryTalk.class, new Intent()).findViewById(R.id.everytalk_sms_btn).performClick();
		return Device.next(SmsChat.class);
	}

	/** One text of each row of the list. */
	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		return texts;
	}

	/** The read (icon_sms_open) or unread (icon_sms) mark of each conversation. */
	private static List<Integer> icons(ListView list) {
		List<Integer> icons = new ArrayList<Integer>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			icons.add(shadowOf(((ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.sms_chat_item_icon)).getDrawable()).getCreatedFromResId());
		return icons;
	}

	/** The count of the last launcher badge broadcast. */
	private static int badge() {
		List<Intent> sent = shadowOf(Device.app()).getBroadcastIntents();
		// Scans from the newest broadcast, so only the latest badge count counts.
		for (int i = sent.size() - 1; i >= 0; i--)
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction()))
				return sent.get(i).getIntExtra("badge_count", -1);
		// -1 when no badge broadcast was sent at all.
		return -1;
	}

	/** The unread count the SMS notification shows (its text ends with it), or null without the notification. */
	private static String notification() {
		Notification n = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-65533);
		// Keeps only the trailing " : N", so "... : 3" becomes " : 3"; text without that ending
		// comes back whole.
		return n == null ? null : shadowOf(n).getContentText().toString().replaceAll(".*( : \\d+)$", "$1");
	}
}
