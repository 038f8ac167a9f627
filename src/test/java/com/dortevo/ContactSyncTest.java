/*
 * Tests the contacts menu's sync, which copies the phone's contacts into the callcontact table.
 * PhoneContacts stands in for the platform contacts provider under ContactsContract.AUTHORITY and
 * answers the contacts, phone and email URIs from its own in-memory tables. The test seeds four
 * contacts and one FMC entry, runs the sync twice from the SipPhone contacts tab, and checks both
 * callcontact and the list.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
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

/** The contacts menu's sync copies the phone's contacts into callcontact. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
	/** The phone's contacts provider: contacts and their data rows, answered as ContactsContract describes them. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * An in-memory database (null path) that lives as long as this provider object.
		 */
		final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			db.execSQL("create table contacts (_id integer primary key, display_name text, has_phone_number integer)");
			db.execSQL("create table data (contact_id integer, mimetype text, data1 text)");
			return true;
		}

		void add(int id, String name, String... data) {
			// has_phone_number is 1 when a phone mimetype appears among data; contact 2, with only
			// an email, gets 0.
			db.execSQL("insert into contacts values (?, ?, ?)", new Object[] {id, name, Arrays.asList(data).contains(Phone.CONTENT_ITEM_TYPE) ? 1 : 0});
			// data is read in pairs, mimetype then value, so it must have even length or the index
			// runs past the end.
			for (int i = 0; i < data.length; i += 2)
				db.execSQL("insert into data values (?, ?, ?)", new Object[] {id, data[i], data[i + 1]});
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI))
				return db.query("contacts", projection, selection, args, null, null, order);
			// Phone and Email URIs narrow the data rows to their item type; any other URI reads
			// every data row.
			String kind = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE : uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : null;
			if (kind == null)
				return db.query("data", projection, selection, args, null, null, order);
			// The caller's selection is parenthesised so an OR inside it cannot escape the added
			// mimetype filter.
			return db.query("data", projection, "(" + selection + ") and mimetype = '" + kind + "'", args, null, null, order);
		}

		/**
		 * The sync only reads, so the other operations do nothing.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private PhoneContacts phoneContacts;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		Device.exec("update optionset set service_paused=1");	// no registration traffic
		Device.startService();
		// Registered under the contacts authority, so the app's queries through its
		// ContentResolver reach this provider.
		phoneContacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void phoneContactsWithANumberAreCopiedOnce() throws Exception {
		// Two numbers, an email and a postal address; the result below keeps the later number in
		// mobile, with the email and "Seoul" in addr.
		phoneContacts.add(1, "홍길동", Phone.CONTENT_ITEM_TYPE, "010-1111-2222", Phone.CONTENT_ITEM_TYPE, "010-3333-4444",
				Email.CONTENT_ITEM_TYPE, "hong@example.com", StructuredPostal.CONTENT_ITEM_TYPE, "Seoul");
		// Has no number, so it is not copied.
		phoneContacts.add(2, "No Number", Email.CONTENT_ITEM_TYPE, "none@example.com");
		phoneContacts.add(3, "Bob", Phone.CONTENT_ITEM_TYPE, "010-5555-6666");
		// Its number equals the cell_number of the FMC entry saved next, so it is not copied into
		// callcontact.
		phoneContacts.add(4, "FMC Kim", Phone.CONTENT_ITEM_TYPE, "010-7777-8888");
		Util.saveCsvContacts(Device.app(), new String[] {"kcode", "gcode", "groupname", "fmc_number", "position", "name", "cell_number", "inter_number", "email", "mode", "date"},
				new String[] {"101", "100", "Sales", "2001", "", "FMC Kim", "010-7777-8888", "", "", "1", "2026/01/01"});
		ActivityController<SipPhone> phone = Robolectric.buildActivity(SipPhone.class, new Intent(Device.app(), SipPhone.class).putExtra("call_mode", 5)).setup();
		Device.idle();
		Device.menu(phone.get(), R.id.phone_cmd_contacts);
		ListView list = (ListView) phone.get().findViewById(R.id.tab03_contactlist);

		// Running the sync twice checks that the second run adds no duplicate rows.
		for (int sync = 0; sync < 2; sync++) {	// a second sync finds the numbers already there
			Device.menu(phone.get(), R.id.phone_cmd_contacts_speed_dial_sync);
			// Taken right after the menu click: the progress dialog closing marks the end of that
			// sync.
			Dialog progress = ShadowDialog.getLatestDialog();
			Device.waitFor("the sync", 10000, () -> !progress.isShowing());
		}
		// Copied rows have an empty base_no and group, and mode 1.
		assertEquals(Arrays.asList("홍길동||010-3333-4444|hong@example.com|Seoul|||1", "Bob||010-5555-6666|||||1"),
				Device.query("select name, base_no, mobile, email, addr, groupname, photo_uri, mode from callcontact order by _id"));
		// The list merges callcontact and FMC entries; FMC Kim appears once, under her fmc_number,
		// with Latin initials before Hangul.
		assertEquals(Arrays.asList("B Bob 010-5555-6666", "F FMC Kim 2001", "ㅎ 홍길동 010-3333-4444"), Device.rows(list));
	}
}
