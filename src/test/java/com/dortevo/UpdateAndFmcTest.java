/*
 * Tests the downloads started from the OptionExtra options screen. The app update is checked
 * against the Version.txt the servers serve. The FMC directory is fetched into the csvcontacts
 * table and then browsed by group through SipPhone, ContactGroupMember and CsvContactsInfo. Before
 * each test, setUp brings up Device and the servers and waits until both registrations and a
 * call-manager session exist, so each test starts on a registered service with the options screen
 * open.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.StandInServers;

/** OptionExtra downloads the FMC directory and the app update from the HTTP server of the PTT host. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndFmcTest {
	/**
	 * Replaced in olderBuildWithALaterDateIsNotInstalled when that test restarts the servers on
	 * other data, so tearDown stops whichever instance is current.
	 */
	private StandInServers servers;
	private OptionExtra options;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		servers = new StandInServers(new File("stubs/data"));
		SipStackService service = Device.startService();
		servers.start();
		// Waits up to 20 s for the PBX registration, the PTT registration and a non-null session
		// to be set on the service. The downloads below need the service in that state.
		Device.waitFor("registration and the channel", 20000, () -> service.isRegPbx && service.isRegPtt && service.callManager.session != null);
		// The extra list=Extra selects which option list OptionExtra shows. R.id.opt_ver,
		// app_update and fmc_download are read from it.
		options = Device.open(OptionExtra.class, new Intent().putExtra("list", "Extra"));
	}

	@After
	public void tearDown() {
		Device.tearDown();
		servers.stop();
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		assertEquals("v1-010826", Device.text(options, R.id.opt_ver)); // older than v2-010826 in Version.txt
		options.findViewById(R.id.app_update).performClick();
		// The update has been handed over once any activity start is recorded. Peeking leaves that
		// start queued, so getNextStartedActivity can still take it on the next line.
		Device.waitFor("installer intent", 20000, () -> shadowOf(Device.app()).peekNextStartedActivity() != null);
		Intent install = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The intent's data path must point at this file under external storage, and the file must
		// be non-empty. Together these show the APK was written before the installer was started.
		File apk = new File(Environment.getExternalStorageDirectory(), "everytalk/download/update.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(apk.length() > 0);
	}

	/** The server offers v0 built on a later day than the installed v1: the version number decides, nothing is installed. */
	@Test
	public void olderBuildWithALaterDateIsNotInstalled() throws Exception {
		// Builds a data directory nested as tmp/stubs/data, so that the manifest copy at
		// data/../../src/main sits at the same relative spot it has from stubs/data in the
		// project. The two data files are copied unchanged, and only Version.txt differs.
		File data = new File(Files.createTempDirectory("olderBuild").toFile(), "stubs/data");
		data.mkdirs();
		for (String name : new String[] { "standin.txt", "fmc_contacts.csv" })
			Files.copy(new File("stubs/data", name).toPath(), new File(data, name).toPath());
		Files.write(new File(data, "Version.txt").toPath(), "versionName=v0-020826".getBytes(StandardCharsets.UTF_8));
		new File(data, "../../src/main").mkdirs();
		Files.copy(new File("src/main/AndroidManifest.xml").toPath(), new File(data, "../../src/main/AndroidManifest.xml").toPath());
		// The servers set up in setUp are stopped before new ones start on the altered data, so
		// that only the new instances serve the app.
		servers.stop();
		servers = new StandInServers(data);
		servers.start();

		options.findViewById(R.id.app_update).performClick();
		String already = Device.app().getString(R.string.txt_already_version);
		// The already-latest toast alone does not prove that nothing was installed. The next line
		// also checks that no installer activity was started.
		Device.waitFor("already-latest toast", 20000, () -> already.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(Device.app()).peekNextStartedActivity());
	}

	@Test
	public void fmcDirectoryIsDownloadedAndShownByGroup() throws Exception {
		options.findViewById(R.id.fmc_download).performClick();
		// Polls until the table holds exactly 5 rows, the count the stubs/data directory is
		// expected to yield.
		Device.waitFor("csvcontacts rows", 20000, () -> Device.query("select _id from csvcontacts").size() == 5);

		// Opens SipPhone with call_mode 5, then uses the contacts menu item and spinner position 1
		// to switch the contact list to groups.
		SipPhone phone = Device.open(SipPhone.class, new Intent().putExtra("call_mode", 5));
		Device.menu(phone, R.id.phone_cmd_contacts);
		((Spinner) phone.findViewById(R.id.expand_list_spinner)).setSelection(1); // groups
		Device.idle();
		ListView groups = (ListView) phone.findViewById(R.id.tab03_contactlist);
		// Each row is a group name with its member count. The last row is the Ungrouped entry,
		// which has 0 members here.
		assertEquals(Arrays.asList("기술부 (1)", "영업부 (2)", "Ungrouped (0)"), Device.rows(groups));
		// Clicks the view the adapter builds for row 1, the group with 2 members, which opens
		// ContactGroupMember with the contact_fmc extra set.
		groups.getAdapter().getView(1, null, groups).performClick();

		ContactGroupMember members = Device.next(ContactGroupMember.class).get();
		assertTrue(members.getIntent().getBooleanExtra("contact_fmc", false));
		ListView list = (ListView) members.findViewById(R.id.contact_group_member_list);
		// Each row shows an initial-consonant index letter, the name, the title and the FMC
		// number, in index-letter order.
		assertEquals(Arrays.asList("ㄱ 김철수 대리 2001", "ㅎ 홍길동 과장 2000"), Device.rows(list));
		list.performItemClick(null, 0, 0);
		// Clicking the first member opens ContactInfoView, which finishes at once because the
		// entry is no stored contact. CsvContactsInfo then shows the csvcontacts row, checked
		// through its name, FMC number and cell number.
		assertTrue(Device.next(ContactInfoView.class).get().isFinishing()); // not a stored contact: hands over
		CsvContactsInfo card = Device.next(CsvContactsInfo.class).get();
		assertEquals("김철수", Device.text(card, R.id.csvcontact_info_name));
		assertEquals("2001", Device.text(card, R.id.csvcontact_fmc_number));
		assertEquals("01023456789", Device.text(card, R.id.csvcontact_cell_number));
	}
}
