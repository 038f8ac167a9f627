/*
 * Checks speed dial. SipPhone runs with the service paused and with one saved contact numbered
 * 2002. A digit is assigned either from the contacts menu's ContactSpeedDial list or from a long
 * press on a free dialer key; both go through the ContactSpeedDialSelect picker. Each digit N is
 * stored as the speeddial row whose _id is N+1. A long press on an assigned key starts a VoIP call
 * only when isRegPbx is set. Tapping edit on an assigned slot clears it. Loading the list must
 * leave no open database behind.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Speed dial, assigned from the contacts menu or from the dialer, called by a long press on the dialer. */
@RunWith(RobolectricTestRunner.class)
public class SpeedDialTest {
	private SipStackService service;
	private ActivityController<SipPhone> phone;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		Device.exec("update optionset set service_paused=1");	// no registration traffic
		service = Device.startService();
		// The column names and the values are parallel arrays, one value per column.
		Util.saveContacts(Device.app(), new String[] {"name", "photo_uri", "base_no", "email", "addr", "groupname", "mode"},
				new String[] {"김철수", "", "2002", "", "", "", "N"});
		// setup() takes the activity through create, start and resume; idle then runs the work it
		// posted.
		phone = Robolectric.buildActivity(SipPhone.class, new Intent(Device.app(), SipPhone.class).putExtra("call_mode", 5)).setup();
		Device.idle();
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void aDigitAssignedInTheSpeedDialListIsCalledByALongPress() throws Exception {
		Device.menu(phone.get(), R.id.phone_cmd_contacts);
		// The speed dial list is a sub-item, so the contacts menu is opened first.
		Device.menu(phone.get(), R.id.phone_cmd_contacts_speed_dial);
		ActivityController<ContactSpeedDial> speedDial = Device.next(ContactSpeedDial.class);
		ListView slots = (ListView) speedDial.get().findViewById(R.id.contact_speed_dial_list);
		// Slots 0 to 99; an empty slot shows only its digit.
		assertEquals(100, slots.getCount());
		assertEquals("3", Device.rows(slots).get(3));
		// Edit on an empty slot opens the picker.
		slots.getAdapter().getView(3, null, slots).findViewById(R.id.contact_dial_edit).performClick();
		pick(speedDial, "ㄱ 김철수 2002");
		assertEquals("3 김철수 2002", Device.rows(slots).get(3));
		// Digit 3 is stored at _id=4 with position 4, that is the digit plus one.
		assertEquals(Arrays.asList("김철수|2002|4"), Device.query("select name, number, position from speeddial where _id=4"));
		speedDial.get().onBackPressed();
		Device.back(phone, speedDial.get());

		Device.menu(phone.get(), R.id.phone_cmd_dial);
		phone.get().findViewById(R.id.voip_dialer_3_btn).performLongClick();
		// A long press while not registered to the PBX shows voip_auth_error and starts no
		// activity.
		assertEquals(Device.app().getString(R.string.voip_auth_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(Device.app()).getNextStartedActivity());
		// The flag is set directly because the service is paused and never registers.
		service.isRegPbx = true;
		phone.get().findViewById(R.id.voip_dialer_3_btn).performLongClick();
		assertEquals(VoiceCall.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(_Phone.callType.VOIP_OUT, _Phone.callMode);
		// The long press dials the stored number as an outgoing VoIP call.
		assertEquals("2002", _Phone._getCalled());
	}

	@Test
	public void aLongPressOnAFreeDigitOffersToAssignIt() throws Exception {
		// Digit 5 has no assignment, so the long press offers to assign it.
		phone.get().findViewById(R.id.voip_dialer_5_btn).performLongClick();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Device.app().getString(R.string.contact_speed_dial_empty), shadowOf(offer).getMessage());
		// Accepting starts the picker from SipPhone itself, hence pick(phone, ...).
		Device.confirm();
		pick(phone, "ㄱ 김철수 2002");
		assertEquals(Device.app().getString(R.string.contact_speed_dial_save), ShadowToast.getTextOfLatestToast());
		// Digit 5 lands at _id=6 with position 6, following the same plus-one rule.
		assertEquals(Arrays.asList("김철수|2002|6"), Device.query("select name, number, position from speeddial where _id=6"));

		Device.menu(phone.get(), R.id.phone_cmd_contacts);
		Device.menu(phone.get(), R.id.phone_cmd_contacts_speed_dial);
		ActivityController<ContactSpeedDial> speedDial = Device.next(ContactSpeedDial.class);
		ListView slots = (ListView) speedDial.get().findViewById(R.id.contact_speed_dial_list);
		assertEquals("5 김철수 2002", Device.rows(slots).get(5));
		// Edit on an assigned slot clears it instead of opening the picker.
		slots.getAdapter().getView(5, null, slots).findViewById(R.id.contact_dial_edit).performClick();
		assertEquals("5", Device.rows(slots).get(5));
		// The row for digit 5 stays, with name, number and position empty.
		assertEquals(Arrays.asList("||"), Device.query("select name, number, position from speeddial where _id=6"));
	}

	@Test
	public void theListIsLoadedWithoutLeavingTheDatabaseOpen() {
		ActivityController<ContactSpeedDial> speedDial = Robolectric.buildActivity(ContactSpeedDial.class).setup();
		// dbAdapter is private, so it is read through reflection; either it was never created or
		// its database is closed.
		DbAdapter db = ReflectionHelpers.getField(speedDial.get(), "dbAdapter");
		assertTrue(db == null || !db.mDb.isOpen());
	}

	/** ContactSpeedDialSelect, started by parent, lists the contacts shown; the first is picked. */
	private static void pick(ActivityController<?> parent, String... shown) {
		// The picker's rows are compared in full, the first row is clicked, and the result goes
		// back to parent.
		ActivityController<ContactSpeedDialSelect> select = Device.next(ContactSpeedDialSelect.class);
		ListView contacts = (ListView) select.get().findViewById(R.id.contact_speed_dial_select);
		assertEquals(Arrays.asList(shown), Device.rows(contacts));
		contacts.performItemClick(null, 0, 0);
		Device.back(parent, select.get());
	}
}
