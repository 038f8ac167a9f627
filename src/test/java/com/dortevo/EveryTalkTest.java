/*
 * Drives the launcher activity under Robolectric. Creating it must request the SIP stack service.
 * Once the service runs and the activity is resumed, the app database must hold its seven tables.
 * The FMC, PTT and SMS buttons must open their screens, and the channel button must fail with a
 * toast. The first three option rows must open their screens, each with its row text as the "list"
 * extra. openNext consumes the next started-activity intent, so each click is followed by exactly
 * one openNext, in click order.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The launcher starts the service and opens every entry. */
@RunWith(RobolectricTestRunner.class)
public class EveryTalkTest {
	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void launcherStartsTheServiceAndOpensItsEntries() throws Exception {
		// Only create() runs here, so the service request can be checked before
		// Device.startService brings the service up; start and resume follow once it exists.
		ActivityController<EveryTalk> controller = Robolectric.buildActivity(EveryTalk.class).create();
		Intent started = shadowOf(Device.app()).getNextStartedService();
		assertEquals(SipStackService.class.getName(), started.getComponent().getClassName());
		SipStackService service = Device.startService();
		EveryTalk everyTalk = controller.start().postCreate(null).resume().visible().get();
		Device.idle();
		// Checked after idling, so main-thread work queued by resume has run first.
		assertNotNull(service.callManager);

		SQLiteDatabase db = Device.app().openOrCreateDatabase("EveryTalk", 0, null);
		for (String table : new String[] {"callcontact", "optionset", "callhistory", "smshistory", "contactgroup", "csvcontacts", "speeddial"}) {
			Cursor c = db.rawQuery("select name from sqlite_master where type='table' and name=?", new String[] {table});
			// sqlite_master holds one row per table name, so a count of 1 means the table exists;
			// the table name is the failure message.
			assertTrue(table, c.getCount() == 1);
			c.close();
		}
		db.close();

		everyTalk.findViewById(R.id.everytalk_fmc_btn).performClick();
		assertEquals(5, openNext(SipPhone.class).getIntent().getIntExtra("call_mode", 0));
		everyTalk.findViewById(R.id.everytalk_ptt_btn).performClick();
		assertEquals(6, openNext(SipPhone.class).getIntent().getIntExtra("call_mode", 0));
		everyTalk.findViewById(R.id.everytalk_sms_btn).performClick();
		openNext(SmsChat.class);
		everyTalk.findViewById(R.id.everytalk_channel_btn).performClick(); // no PTT server here
		assertEquals(Device.app().getString(R.string.ptt_auth_error), ShadowToast.getTextOfLatestToast());

		ListView options = (ListView) everyTalk.findViewById(R.id.everytalk_option_list);
		Class<?>[] screens = {OptionSound.class, OptionSoundEffect.class, OptionExtra.class};
		for (int i = 0; i < screens.length; i++) {
			// Position and id are both i, as for a tap on row i; no row view is passed.
			options.performItemClick(null, i, i);
			Activity screen = openNext(screens[i]);
			// The screen receives the adapter's item text for row i as its "list" extra.
			assertEquals(options.getAdapter().getItem(i), screen.getIntent().getStringExtra("list"));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T openNext(Class<?> expected) {
		// getNextStartedActivity removes the intent from the shadow's queue, so the next call sees
		// the following start.
		Intent intent = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// The unchecked cast lets each caller pick the return type it assigns to.
		return Device.open((Class<T>) expected, intent);
	}
}
