/*
 * Tests contacts on SipPhone's contacts tab: adding through ContactNew, listing and searching,
 * ContactInfoView's call, SMS and edit actions, the checks made on save, and deletion through
 * ContactDelete. setUp opens the tab with the service paused, so registration never happens and a
 * test sets isRegPbx itself. The add helper goes through the menu and ContactNew, and with photo
 * true it also feeds a gallery result. Each test checks the callcontact table, the list rows and
 * the thumbnail file kept under the contact's number.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Contacts on the SipPhone contacts tab, ContactNew, ContactInfoView and ContactDelete. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Kept so a test can flip isRegPbx, which stays false while the service is paused.
	 */
	private SipStackService service;
	private ActivityController<SipPhone> phone;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		Device.exec("update optionset set service_paused=1");	// no registration traffic
		service = Device.startService();
		phone = Robolectric.buildActivity(SipPhone.class, new Intent(Device.app(), SipPhone.class).putExtra("call_mode", 5)).setup();
		Device.idle();
		Device.menu(phone.get(), R.id.phone_cmd_contacts);
		list = (ListView) phone.get().findViewById(R.id.tab03_contactlist);
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void addedContactsAreListedUnderTheirInitialSoundAndFound() throws Exception {
		add("김철수", " 1001 ", true);	// the photo is kept under the number as saved, without the spaces
		add("이영희", "3003", false);
		add("고길동", "2002", false);
		add("Alice", "4004", false);
		// Rows keep insertion order by _id; the number is stored without its spaces, with mode N
		// and an empty group.
		assertEquals(Arrays.asList("김철수|1001|N|", "이영희|3003|N|", "고길동|2002|N|", "Alice|4004|N|"),
				Device.query("select name, base_no, mode, groupname from callcontact order by _id"));
		assertTrue(thumbnail("1001").exists());
		// Latin names sort before Hangul, and an initial heads only the first row of its letter:
		// 고길동 and 김철수 share ㄱ, so 김철수's row has none.
		assertEquals(Arrays.asList("A Alice 4004", "ㄱ 고길동 2002", "김철수 1001", "ㅇ 이영희 3003"), Device.rows(list));
		// Row 2 is 김철수, the only contact given a photo.
		assertTrue(((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.contact_photo)).getDrawable() instanceof BitmapDrawable);

		// Setting the search field's text filters the list with no further step; "철" matches only
		// 김철수.
		Device.type(phone.get(), R.id.tab03_seek_input, "철");
		assertEquals(Arrays.asList("김철수 1001"), Device.rows(list));
	}

	@Test
	public void aContactIsViewedCalledTextedAndEdited() throws Exception {
		add("김철수", " 1001 ", true);
		// The only contact is at position 0.
		list.performItemClick(null, 0, 0);
		ActivityController<ContactInfoView> info = Device.next(ContactInfoView.class);
		assertEquals("1001", Device.text(info.get(), R.id.contact_view_info_telno));

		// Unregistered, the call is refused with voip_auth_error and no screen starts.
		info.get().findViewById(R.id.contact_view_info_call).performClick();
		assertEquals(Device.app().getString(R.string.voip_auth_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(Device.app()).getNextStartedActivity());
		// Set by hand, since the paused service never registers.
		service.isRegPbx = true;
		info.get().findViewById(R.id.contact_view_info_call).performClick();
		assertEquals(VoiceCall.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
		// The outgoing call is described through _Phone's static state, which the call screen then
		// reads.
		assertEquals(_Phone.callType.VOIP_OUT, _Phone.callMode);
		assertEquals("1001", _Phone._getCalled());
		info.get().findViewById(R.id.contact_view_info_sms).performClick();
		Intent sms = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(SmsNew.class.getName(), sms.getComponent().getClassName());
		// SmsNew receives a string list: "NEW", an empty entry, then the number.
		assertEquals(Arrays.asList("NEW", "", "1001"), sms.getStringArrayListExtra("call_mode"));

		info.get().findViewById(R.id.contact_view_info_edit_btn).performClick();
		ActivityController<ContactNew> edit = Device.next(ContactNew.class);
		assertEquals("김철수", Device.text(edit.get(), R.id.contact_new_name));
		Device.type(edit.get(), R.id.contact_new_name, "김철민");
		edit.get().findViewById(R.id.contact_save_btn).performClick();
		// Returning from the edit resumes ContactInfoView, which then shows the new name.
		Device.back(info, edit.get());
		assertEquals("김철민", Device.text(info.get(), R.id.contact_view_info_name));
		assertEquals(Arrays.asList("김철민|1001"), Device.query("select name, base_no from callcontact"));
		// The number is unchanged, so the photo kept under it survives the rename.
		assertTrue(thumbnail("1001").exists());
	}

	@Test
	public void contactsAreCheckedOnSaveAndDeleted() throws Exception {
		add("김철수", "1001", true);
		Device.menu(phone.get(), R.id.phone_cmd_contacts_add);
		ActivityController<ContactNew> add = Device.next(ContactNew.class);
		Device.type(add.get(), R.id.contact_new_telno, "1002");
		add.get().findViewById(R.id.contact_save_btn).performClick();
		// A number without a name is refused with data_input_error.
		assertEquals(Device.app().getString(R.string.data_input_error), ShadowToast.getTextOfLatestToast());
		Device.type(add.get(), R.id.contact_new_name, "박민수");
		// The leading space is trimmed before the duplicate check, so " 1001" clashes with the
		// saved 1001.
		Device.type(add.get(), R.id.contact_new_telno, " 1001");
		add.get().findViewById(R.id.contact_save_btn).performClick();
		assertEquals(Device.app().getString(R.string.data_input_duplicate), ShadowToast.getTextOfLatestToast());
		// A refused save leaves ContactNew open, so the number can be corrected and saved again.
		assertFalse(add.get().isFinishing());
		Device.type(add.get(), R.id.contact_new_telno, "1002");
		add.get().findViewById(R.id.contact_save_btn).performClick();
		Device.back(phone, add.get());

		Device.menu(phone.get(), R.id.phone_cmd_contacts_delete);
		ActivityController<ContactDelete> delete = Device.next(ContactDelete.class);
		ListView rows = (ListView) delete.get().findViewById(R.id.contact_delete_contactlist);
		// The delete list shows names and numbers without initials.
		assertEquals(Arrays.asList("김철수 1001", "박민수 1002"), Device.rows(rows));
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.contact_delete_select).performClick();
		delete.get().findViewById(R.id.contact_delete_ok_btn).performClick();
		Device.confirm();
		assertEquals(Arrays.asList("박민수 1002"), Device.rows(rows));
		delete.get().findViewById(R.id.contact_delete_cancel_btn).performClick();
		Device.back(phone, delete.get());
		assertEquals(Arrays.asList("박민수|1002"), Device.query("select name, base_no from callcontact"));
		// Deleting a contact also removes the thumbnail kept under its number.
		assertFalse(thumbnail("1001").exists());
		// The main list is refreshed when SipPhone resumes.
		assertEquals(Arrays.asList("ㅂ 박민수 1002"), Device.rows(list));
	}

	/** Adds a contact through the contacts menu and ContactNew, with a photo picked from the gallery if asked. */
	private void add(String name, String number, boolean photo) throws Exception {
		Device.menu(phone.get(), R.id.phone_cmd_contacts_add);
		ActivityController<ContactNew> add = Device.next(ContactNew.class);
		Device.type(add.get(), R.id.contact_new_name, name);
		Device.type(add.get(), R.id.contact_new_telno, number);
		if (photo) {
			// The photo button starts a picker; the test answers that intent instead of showing a
			// gallery.
			add.get().findViewById(R.id.contact_photo_edit).performClick();
			Intent chooser = shadowOf(Device.app()).getNextStartedActivity();
			File picture = new File(Device.app().getCacheDir(), "picture.jpg");
			// A real 64×64 JPEG is written so the app can decode it into a thumbnail.
			try (FileOutputStream out = new FileOutputStream(picture)) {
				Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			// Delivers the picture's file Uri as the picker's result, matched to the picker intent
			// just taken.
			shadowOf(add.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		}
		add.get().findViewById(R.id.contact_save_btn).performClick();
		// Asserts ContactNew finished after saving, then resumes SipPhone so its list refreshes.
		Device.back(phone, add.get());
	}

	private static File thumbnail(String number) {
		// The thumbnail file path, built from the number as stored (trimmed).
		return new File(Environment.getExternalStorageDirectory(), "everytalk/thumbnail/" + number + ".thm");
	}
}
