/*
 * Seeds four call records through Util.saveCallHistory and then walks the FMC call history. It
 * covers the grouped list on SipPhone's history tab and its type filter. It also covers the
 * per-number detail screen, whose call button is refused with a toast while isRegPbx is false and
 * then starts a voice call. Last comes the delete screen, which refuses an empty selection and
 * removes every record of a chosen group after a confirm. waitRows polls because the lists fill
 * asynchronously, and each Device.next pairs with the activity the preceding click started.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Call history on the SipPhone history tab (FMC), HistoryContactInfo, call back, History_Delete. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * Kept from setUp so the test can write history through it and later flip isRegPbx.
	 */
	private SipStackService service;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		Device.exec("update optionset set service_paused=1");	// no registration traffic
		// Started after the update so its start already sees service_paused set.
		service = Device.startService();
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void historyIsListedFilteredShownCalledBackAndDeleted() throws Exception {
		// as VoiceCall.saveHistory writes them: stdate, sttime, type (1 voice, 2 video, 3 PTT), calltype (1 out, 2 in, 3 missed), ptt_mode, called, dutime
		Util.saveCallHistory(service, new String[] {"2024/05/01", "10:00:00", "1", "1", "0", "1001", "00:01:05"});
		// The type 3 record for 2000 is the one the FMC list must leave out.
		Util.saveCallHistory(service, new String[] {"2024/05/01", "10:30:00", "3", "2", "2", "2000", "00:00:20"});
		// Same number, day and type as the first record, so both fall into one grouped row with
		// count 2.
		Util.saveCallHistory(service, new String[] {"2024/05/01", "11:00:00", "1", "3", "0", "1001", "00:00:00"});
		Util.saveCallHistory(service, new String[] {"2024/05/02", "09:00:00", "2", "2", "0", "1002", "00:00:30"});

		Device.open(EveryTalk.class, new Intent()).findViewById(R.id.everytalk_fmc_btn).performClick();
		ActivityController<SipPhone> phone = Device.next(SipPhone.class);
		Device.menu(phone.get(), R.id.phone_cmd_history);
		ListView list = (ListView) phone.get().findViewById(R.id.tab02_calllist);
		// one row per number, day and type with its count, newest first; the PTT call is not in the FMC history.
		// A grouped row shows the call SQLite picks for "select *" of the group: here the first one of 1001.
		String video = "2024/05/02 1002(1) 09:00:00 00:00:30", voice = "2024/05/01 1001(2) 10:00:00 00:01:05";
		// Rows are compared in order, and the 1002 video row comes first.
		waitRows(list, video, voice);
		Spinner filter = (Spinner) phone.get().findViewById(R.id.tab02_call_type);
		// Position 1 keeps only the voice row and position 2 only the video row, as the checks
		// show; position 0 brings both back.
		filter.setSelection(1);
		waitRows(list, voice);
		filter.setSelection(2);
		waitRows(list, video);
		filter.setSelection(0);
		waitRows(list, video, voice);

		// Row 1 is the grouped 1001 voice row.
		list.performItemClick(null, 1, 1);
		ActivityController<HistoryContactInfo> info = Device.next(HistoryContactInfo.class);
		assertEquals("1001", Device.text(info.get(), R.id.contact_info_called));
		// The detail list shows each call of the group, newest first, and only its first row
		// carries the day.
		waitRows((ListView) info.get().findViewById(R.id.detail_call_list), "2024/05/01 11:00:00 00:00:00", "10:00:00 00:01:05");
		info.get().findViewById(R.id.contact_info_btn_call).performClick();
		assertEquals(Device.app().getString(R.string.voip_auth_error), ShadowToast.getTextOfLatestToast());
		// A refused call starts no activity.
		assertNull(shadowOf(Device.app()).getNextStartedActivity());
		// Set directly so the next press passes the registration check.
		service.isRegPbx = true;
		info.get().findViewById(R.id.contact_info_btn_call).performClick();
		assertEquals(VoiceCall.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
		// The call's target and mode are read back from _Phone's static fields.
		assertEquals(_Phone.callType.VOIP_OUT, _Phone.callMode);
		assertEquals("1001", _Phone._getCalled());
		assertEquals(false, _Phone._getIsVideo());
		info.get().onBackPressed();
		// Device.back returns to the phone screen after the detail screen finishes, and the list
		// is waited for again because it refills on showing.
		Device.back(phone, info.get());
		waitRows((ListView) phone.get().findViewById(R.id.tab02_calllist), video, voice);

		Device.menu(phone.get(), R.id.phone_cmd_history_delete);
		ActivityController<History_Delete> delete = Device.next(History_Delete.class);
		ListView rows = (ListView) delete.get().findViewById(R.id.history_delete_calllist);
		// The delete screen lists the same groups in a shorter form, with the number and count
		// first and only month and day.
		assertEquals(Arrays.asList("1002(1) 05/02 09:00:00 00:00:30", "1001(2) 05/01 10:00:00 00:01:05"), Device.rows(rows));
		delete.get().findViewById(R.id.history_delete_ok_btn).performClick();
		// Pressing OK with nothing selected gives the delete error toast.
		assertEquals(Device.app().getString(R.string.data_delete_error), ShadowToast.getTextOfLatestToast());
		// Index 1 is the 1001 group; its checkbox is reached through a row view built with
		// getView.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.history_delete_select).performClick();
		delete.get().findViewById(R.id.history_delete_ok_btn).performClick();
		// Device.confirm answers the confirmation. Both 1001 records are then gone, while the 2000
		// record stays because it never appeared in the FMC list.
		Device.confirm();
		assertEquals(Arrays.asList("1002(1) 05/02 09:00:00 00:00:30"), Device.rows(rows));
		assertEquals(Arrays.asList("2000", "1002"), Device.query("select called from callhistory order by _id"));
		delete.get().findViewById(R.id.history_delete_cancel_btn).performClick();
		Device.back(phone, delete.get());
		// Back on the phone screen, only the 1002 video row is left.
		waitRows((ListView) phone.get().findViewById(R.id.tab02_calllist), video);
	}

	/** The history screens fill their lists 100 ms after showing them, from a worker thread. */
	private static void waitRows(ListView list, String... rows) throws InterruptedException {
		// Each try advances the main looper by 100 ms so the delayed fill can run; the expected
		// rows label the wait, and 5000 bounds it.
		Device.waitFor(Arrays.toString(rows), 5000, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return Device.rows(list).equals(Arrays.asList(rows));
		});
	}
}
