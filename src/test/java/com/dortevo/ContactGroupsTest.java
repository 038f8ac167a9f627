/*
 * Tests for the group view of SipPhone's contacts tab, run against the app's own database with the
 * service paused. Each test seeds groups and contacts through Util, calls openGroups to set phone
 * and list, then moves through the screens with Device.next and Device.back. Each step is checked
 * twice: in the rows the lists show and in the contactgroup and callcontact tables. The edit
 * helper drives ContactGroupMemberEdit for both adding and removing members, and the last test
 * mixes csvcontacts (FMC) groups with PBX groups.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Contact groups from the SipPhone contacts tab (group view). */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupsTest {
	/**
	 * Column names for Util.saveContacts; each value array matches them by position, so "1001" is
	 * base_no, the sixth value is the group name and "N" is mode.
	 */
	private static final String[] FIELDS = {"name", "photo_uri", "base_no", "email", "addr", "groupname", "mode"};
	/**
	 * Set by openGroups, so each test calls it before touching phone or list.
	 */
	private ActivityController<SipPhone> phone;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		Device.exec("update optionset set service_paused=1");	// no registration traffic
		// The optionset update comes before the service starts, so the service starts with the
		// flag already set.
		Device.startService();
	}

	@After
	public void tearDown() {
		// Destroys the service started in setUp, so its timers end with the test.
		Device.tearDown();
	}

	@Test
	public void aGroupIsAddedAndMembersAreAddedAndRemoved() throws Exception {
		Util.saveContacts(Device.app(), FIELDS, new String[] {"김철수", "", "1001", "", "", "", "N"});
		Util.saveContacts(Device.app(), FIELDS, new String[] {"이영희", "", "1002", "", "", "", "N"});
		openGroups();
		Device.menu(phone.get(), R.id.phone_cmd_contacts_group_add);
		ActivityController<ContactNewGroup> add = Device.next(ContactNewGroup.class);
		// The trailing space is deliberate: the table at the check below holds "Family", so the
		// name is stored trimmed.
		Device.type(add.get(), R.id.contact_new_group, "Family ");
		add.get().findViewById(R.id.contact_group_save_btn).performClick();
		// Asserts ContactNewGroup has finished and resumes SipPhone, which refreshes the group
		// list read below.
		Device.back(phone, add.get());
		assertEquals(Arrays.asList("Family"), Device.query("select groupname from contactgroup"));
		// Each group row carries its member count; both seeded contacts have an empty group name,
		// so Ungrouped shows 2.
		assertEquals(Arrays.asList("Family (0)", "Ungrouped (2)"), Device.rows(list));

		// Row 0 is Family, the only real group.
		list.getAdapter().getView(0, null, list).performClick();
		ActivityController<ContactGroupMember> members = Device.next(ContactGroupMember.class);
		ListView memberList = (ListView) members.get().findViewById(R.id.contact_group_member_list);
		assertEquals(0, memberList.getCount());
		Device.menu(members.get(), R.id.contact_group_member_add);
		// The edit list offers both contacts; ticking row 1 adds only 이영희, and her row starts with
		// her initial ㅇ.
		edit(members, 1, "김철수 1001", "이영희 1002");
		assertEquals(Arrays.asList("ㅇ 이영희 1002"), Device.rows(memberList));
		Device.menu(members.get(), R.id.contact_group_member_add);
		// 이영희 is already a member, so the list now offers only 김철수, at row 0.
		edit(members, 0, "김철수 1001");
		assertEquals(Arrays.asList("ㄱ 김철수 1001", "ㅇ 이영희 1002"), Device.rows(memberList));
		assertEquals(Arrays.asList("김철수|Family", "이영희|Family"), Device.query("select name, groupname from callcontact order by name"));

		Device.menu(members.get(), R.id.contact_group_member_delete);
		// Delete mode lists both members; ticking row 0 takes 김철수 out, and his groupname becomes
		// empty rather than his row being deleted.
		edit(members, 0, "김철수 1001", "이영희 1002");
		assertEquals(Arrays.asList("ㅇ 이영희 1002"), Device.rows(memberList));
		assertEquals(Arrays.asList("김철수|", "이영희|Family"), Device.query("select name, groupname from callcontact order by name"));

		Device.menu(members.get(), R.id.contact_group_edit);
		ActivityController<ContactNewGroup> rename = Device.next(ContactNewGroup.class);
		// ContactNewGroup opens prefilled with the current name when reached from the group edit
		// menu.
		assertEquals("Family", Device.text(rename.get(), R.id.contact_new_group));
		Device.type(rename.get(), R.id.contact_new_group, "Friends");
		rename.get().findViewById(R.id.contact_group_save_btn).performClick();
		// After a rename the save starts ContactGroupMember again with the new name in "list", so
		// the test reads that intent instead of calling Device.back.
		Intent top = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(ContactGroupMember.class.getName(), top.getComponent().getClassName());
		assertEquals("Friends", top.getStringExtra("list"));
		assertEquals(Arrays.asList("Friends"), Device.query("select groupname from contactgroup"));
		// The rename also rewrites the groupname of the remaining member; 김철수, already ungrouped,
		// stays empty.
		assertEquals(Arrays.asList("김철수|", "이영희|Friends"), Device.query("select name, groupname from callcontact order by name"));
	}

	@Test
	public void aGroupNameIsCheckedAndDeletingAGroupUngroupsItsMembers() throws Exception {
		// Groups and members are saved directly; Ungrouped is still listed when it has no members,
		// as "Ungrouped (0)".
		Util.saveGroups(Device.app(), new String[] {"groupname"}, new String[] {"Family"});
		Util.saveGroups(Device.app(), new String[] {"groupname"}, new String[] {"Work"});
		Util.saveContacts(Device.app(), FIELDS, new String[] {"김철수", "", "1001", "", "", "Family", "N"});
		Util.saveContacts(Device.app(), FIELDS, new String[] {"이영희", "", "1002", "", "", "Work", "N"});
		openGroups();
		assertEquals(Arrays.asList("Family (1)", "Work (1)", "Ungrouped (0)"), Device.rows(list));

		Device.menu(phone.get(), R.id.phone_cmd_contacts_group_add);
		ActivityController<ContactNewGroup> add = Device.next(ContactNewGroup.class);
		// An empty name is refused with data_input_error.
		add.get().findViewById(R.id.contact_group_save_btn).performClick();
		assertEquals(Device.app().getString(R.string.data_input_error), ShadowToast.getTextOfLatestToast());
		// "Work" already exists, so this save is refused with data_input_duplicate and the screen
		// stays open.
		Device.type(add.get(), R.id.contact_new_group, "Work");
		add.get().findViewById(R.id.contact_group_save_btn).performClick();
		assertEquals(Device.app().getString(R.string.data_input_duplicate), ShadowToast.getTextOfLatestToast());
		assertFalse(add.get().isFinishing());
		// Cancel finishes the screen, which Device.back requires.
		add.get().findViewById(R.id.contact_group_cancel_btn).performClick();
		Device.back(phone, add.get());

		Device.menu(phone.get(), R.id.phone_cmd_contacts_group_delete);
		ActivityController<ContactGroupDelete> delete = Device.next(ContactGroupDelete.class);
		ListView groups = (ListView) delete.get().findViewById(R.id.contact_group_delete_contactlist);
		// The delete screen lists only real groups, without counts and without Ungrouped.
		assertEquals(Arrays.asList("Family", "Work"), Device.rows(groups));
		// Row 1 is Work.
		groups.getAdapter().getView(1, null, groups).findViewById(R.id.contact_group_delete_select).performClick();
		delete.get().findViewById(R.id.contact_group_delete_ok_btn).performClick();
		// Deleting asks for confirmation; Device.confirm presses the positive button.
		Device.confirm();
		// The delete screen refreshes its own list in place, so more groups can be deleted without
		// reopening it.
		assertEquals(Arrays.asList("Family"), Device.rows(groups));
		delete.get().findViewById(R.id.contact_group_delete_cancel_btn).performClick();
		Device.back(phone, delete.get());
		assertEquals(Arrays.asList("Family"), Device.query("select groupname from contactgroup"));
		// Work's member 이영희 is ungrouped; Family and its member are untouched.
		assertEquals(Arrays.asList("김철수|Family", "이영희|"), Device.query("select name, groupname from callcontact order by name"));
		assertEquals(Arrays.asList("Family (1)", "Ungrouped (1)"), Device.rows(list));
	}

	@Test
	public void twoGroupsAreDeletedOneAfterTheOther() throws Exception {
		for (String group : new String[] {"Club", "Family", "Work"})
			Util.saveGroups(Device.app(), new String[] {"groupname"}, new String[] {group});
		Util.saveContacts(Device.app(), FIELDS, new String[] {"김철수", "", "1001", "", "", "Family", "N"});
		Util.saveContacts(Device.app(), FIELDS, new String[] {"이영희", "", "1002", "", "", "Work", "N"});
		openGroups();
		Device.menu(phone.get(), R.id.phone_cmd_contacts_group_delete);
		ActivityController<ContactGroupDelete> delete = Device.next(ContactGroupDelete.class);
		ListView groups = (ListView) delete.get().findViewById(R.id.contact_group_delete_contactlist);
		assertEquals(Arrays.asList("Club", "Family", "Work"), Device.rows(groups));
		groups.getAdapter().getView(2, null, groups).findViewById(R.id.contact_group_delete_select).performClick(); // Work
		delete.get().findViewById(R.id.contact_group_delete_ok_btn).performClick();
		Device.confirm();
		assertEquals(Arrays.asList("Club", "Family"), Device.rows(groups));
		groups.getAdapter().getView(1, null, groups).findViewById(R.id.contact_group_delete_select).performClick(); // Family
		delete.get().findViewById(R.id.contact_group_delete_ok_btn).performClick();
		Device.confirm();
		assertEquals(Arrays.asList("Club"), Device.rows(groups));
		assertEquals(Arrays.asList("Club"), Device.query("select groupname from contactgroup"));
		// Club had no members; the members of both deleted groups end with an empty groupname.
		assertEquals(Arrays.asList("김철수|", "이영희|"), Device.query("select name, groupname from callcontact order by name"));
	}

	@Test
	public void anFmcGroupListsOnlyItsOwnMembers() throws Exception {
		// csvcontacts holds two FMC groups; the rows whose gcode equals kcode have no number or
		// name and are not counted, so Sales shows 2 (Hong, Park).
		Device.exec("insert into csvcontacts(kcode,gcode,groupname,fmc_number,position,name,photo_uri,mode) values "
				+ "('K001','K001','Sales','','','','',''),('K001','G01','Sales','2000','','Hong','',''),"
				+ "('K001','G02','Sales','2002','','Park','',''),"
				+ "('K002','K002','Sales East','','','','',''),('K002','G03','Sales East','2001','','Kim','','')");
		// PBX groups beside them: one whose name lies inside "Sales East", one whose name holds "Sales"
		Util.saveGroups(Device.app(), new String[] {"groupname"}, new String[] {"East"});
		Util.saveGroups(Device.app(), new String[] {"groupname"}, new String[] {"Sales West"});
		Util.saveContacts(Device.app(), FIELDS, new String[] {"김철수", "", "1001", "", "", "East", "N"});
		Util.saveContacts(Device.app(), FIELDS, new String[] {"이영희", "", "1002", "", "", "Sales West", "N"});
		openGroups();
		// FMC and PBX groups share one list sorted by name, with Ungrouped last.
		assertEquals(Arrays.asList("East (1)", "Sales (2)", "Sales East (1)", "Sales West (1)", "Ungrouped (0)"), Device.rows(list));

		list.getAdapter().getView(1, null, list).performClick(); // Sales
		ListView members = (ListView) Device.next(ContactGroupMember.class).get().findViewById(R.id.contact_group_member_list);
		// Only exact name matches count: Kim of "Sales East" and 이영희 of "Sales West" are absent;
		// FMC members show a Latin initial and their fmc_number.
		assertEquals(Arrays.asList("H Hong 2000", "P Park 2002"), Device.rows(members));
		// East is a PBX group whose name lies inside "Sales East", yet only its own 김철수 is listed,
		// not Kim.
		list.getAdapter().getView(0, null, list).performClick(); // East: opens as a PBX group
		members = (ListView) Device.next(ContactGroupMember.class).get().findViewById(R.id.contact_group_member_list);
		assertEquals(Arrays.asList("ㄱ 김철수 1001"), Device.rows(members));
	}

	/** SipPhone's contacts tab switched to its group view. */
	private void openGroups() {
		// call_mode 5 opens SipPhone on its FMC dialer, as the other tests do.
		phone = Robolectric.buildActivity(SipPhone.class, new Intent(Device.app(), SipPhone.class).putExtra("call_mode", 5)).setup();
		// Each idle runs the main looper so the menu, the tab and the spinner's change have built
		// the list before it is read.
		Device.idle();
		Device.menu(phone.get(), R.id.phone_cmd_contacts);
		((Spinner) phone.get().findViewById(R.id.expand_list_spinner)).setSelection(1);
		Device.idle();
		// Fetched after the spinner switches, so it holds the group view's adapter.
		list = (ListView) phone.get().findViewById(R.id.tab03_contactlist);
	}

	/** In ContactGroupMemberEdit, which lists the given rows, ticks one row and confirms. */
	private static void edit(ActivityController<ContactGroupMember> members, int row, String... shown) {
		// The add or delete menu item must have started ContactGroupMemberEdit, or Device.next
		// fails.
		ActivityController<ContactGroupMemberEdit> edit = Device.next(ContactGroupMemberEdit.class);
		ListView list = (ListView) edit.get().findViewById(R.id.group_memeber_edit_list);
		// Checks what the edit screen offers before any tick, so the caller's expected rows also
		// cover which contacts are excluded.
		assertEquals(Arrays.asList(shown), Device.rows(list));
		// The tick is clicked on a row view the adapter builds anew, since convertView is null.
		list.getAdapter().getView(row, null, list).findViewById(R.id.contact_delete_select).performClick();
		edit.get().findViewById(R.id.group_memeber_edit_ok_btn).performClick();
		// Delivers the edit screen's result to ContactGroupMember and resumes it, which refreshes
		// its member list.
		Device.back(members, edit.get());
	}
}
