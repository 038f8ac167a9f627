package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.sip.header.ExtensionHeader;
import javax.sip.message.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StandInServers;

/** Group and private PTT calls out and in; the group lists, ad-hoc groups and member lists. */
@RunWith(RobolectricTestRunner.class)
public class PttCallTest {
	/**
	 * A copy-on-write list, so the receiver can add codes while await conditions iterate it
	 * without a concurrent modification.
	 */
	private final List<Integer> info = new CopyOnWriteArrayList<Integer>();
	private StandInServers servers;
	private SipStackService service;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		// Registered before the service starts, so codes sent while entering the channel are
		// caught too; -1 marks a broadcast without the extra.
		Device.app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				info.add(i.getIntExtra("CALLINFO", -1));
			}
		}, new IntentFilter("com.dortevo.callMessage"));
		servers = new StandInServers(new File("stubs/data"));
		service = Device.startInChannel(servers);
	}

	@After
	public void tearDown() throws Exception {
		Device.endSession();
		Device.tearDown();
		servers.stop();
	}

	@Test
	public void groupAndPrivateCallsFromThePttDialerAndACallIn() throws Exception {
		ActivityController<SipPhone> phone = Robolectric.buildActivity(SipPhone.class,
				new Intent(Device.app(), SipPhone.class).putExtra("call_mode", 6)).setup();
		dial(phone.get(), "3000");
		ActivityController<VoiceCall> call = Device.next(VoiceCall.class);
		Device.await("group 3000 connected", () -> info.contains(17));
		// Kept so that the end of the call can be checked as the manager holding a different
		// session object.
		Session session = service.callManager.session;
		assertTrue(session.getIsPtt() && !session.getIsChannelMode());
		assertEquals("3000", session.groupNo);
		// 1002 talks; the call screen's intercept key takes the floor from it for the soft PTT key
		servers.ptt.memberKey("3000", "1002", "1|");
		Device.await("1002 talking", () -> info.contains(22) && session.getIsReceive());
		// Intercept is tapped first; the PTT key then gets only a down, so the key stays held
		// until the call ends.
		touch(call.get(), R.id.intercept_btn, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		touch(call.get(), R.id.ptt_key, MotionEvent.ACTION_DOWN);
		Device.await("my floor", () -> info.contains(21) && session.getIsSend());
		touch(call.get(), R.id.finish_btn, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		Device.await("call ended", () -> info.contains(18) && service.callManager.session != session);
		call.pause().stop().destroy();

		// private: the number goes out as "*1002", which the server knows as a phone that is not registered now
		touch(phone.get(), R.id.ptt_type_btn, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		dial(phone.get(), "1002");
		call = Device.next(VoiceCall.class);
		// The type button switched the dialer to private before dialing.
		assertTrue(_Phone._getIsPrivate());
		Device.await("1002 unavailable", () -> info.contains(13));
		call.pause().stop().destroy();

		// 1002 calls group 3100: answered by itself on the call screen
		info.clear();
		assertTrue(servers.ptt.callApp("1002", "3100"));
		// Device.next takes an already started activity, so this waits until the incoming call has
		// started one.
		Device.await("the call screen", () -> shadowOf(Device.app()).peekNextStartedActivity() != null);
		Device.next(VoiceCall.class);
		Device.await("group 3100 connected", () -> info.contains(17));
		assertEquals(3, _Phone._getCallMode());
		assertEquals("3100", service.callManager.session.groupNo);
		assertFalse(service.callManager.session.getIsChannelMode());
	}

	@Test
	public void groupListsAdhocGroupsAndMembers() throws Exception {
		// the channel's members, from the channel menu
		Robolectric.buildActivity(EveryTalk.class).setup();
		Device.idle();
		((ImageView) ReflectionHelpers.getField(service.controlMenu, "trayBtn")).performClick();
		Device.idle();
		touch(((View) ReflectionHelpers.getField(service.controlMenu, "menuLayout")).findViewById(R.id.view91));
		assertEquals("1001 1002 1003", members("1000"));

		// the PTT phone's group list: a group shows its members, its video button calls it
		SipPhone phone = Robolectric.buildActivity(SipPhone.class,
				new Intent(Device.app(), SipPhone.class).putExtra("call_mode", 6)).setup().get();
		Device.menu(phone, R.id.phone_cmd_contacts);
		ListView groups = (ListView) phone.findViewById(R.id.tab03_contactlist);
		// Both the list notice and a full adapter are needed; the notice alone may arrive before
		// the rows are bound.
		Device.await("the group list", () -> info.contains(40) && groups.getAdapter().getCount() == 3);
		// Position 1 is group 3100, as the member check that follows shows.
		groups.performItemClick(null, 1, 1);
		assertEquals("1001 1003", members("3100"));
		// getView builds the row for position 0, group 3000, so its video button can be clicked
		// without a laid-out list.
		groups.getAdapter().getView(0, null, groups).findViewById(R.id.contact_video_send).performClick();
		Device.next(VideoCall.class);
		Device.await("group 3000 connected", () -> info.contains(17));
		assertTrue(service.callManager.session.getIsVideo());

		// ad hoc: the call moves to a group picked from the call menu's list; a closed group cannot be picked
		((ImageView) ReflectionHelpers.getField(service.controlMenuPtt, "trayBtn")).performClick();
		Device.idle();
		touch(((View) ReflectionHelpers.getField(service.controlMenuPtt, "menuLayout")).findViewById(R.id.view86));
		ListView list = ReflectionHelpers.getField(service.groupView, "listView");
		View popup = ReflectionHelpers.getField(service.groupView, "groupLayout");
		Device.await("the group popup", () -> popup.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3);
		// Position 2 is the closed group; the popup staying visible shows the pick was refused.
		list.performItemClick(null, 2, 2);
		Device.idle();
		assertEquals(View.VISIBLE, popup.getVisibility());
		list.performItemClick(null, 1, 1);
		Device.await("moved to 3100", () -> service.callManager.session != null && service.callManager.session.groupNo.equals("3100"));
		assertTrue(service.callManager.session.getIsVideo());
		assertEquals("3100", _Phone._getCalled());
	}

	@Test
	public void anEmergencyPrivateCallReachesThePhoneAsAnEmergency() throws Exception {
		OtherPhone peer = new OtherPhone();
		try {
			Device.await("1002 registered", () -> peer.registered);
			info.clear();
			// These static call settings are made before the call screen is set up, which then
			// dials 1002 as a private emergency call.
			_Phone._setCallInfo(4, "", "1002");
			_Phone._setPrivate(true);
			_Phone._setEmergency(true);
			Robolectric.buildActivity(VoiceCall.class).setup();
			// Waits up to ten seconds for the INVITE the peer received.
			Request invite = peer.got.poll(10, TimeUnit.SECONDS);
			assertEquals(Request.INVITE, invite.getMethod());
			assertEquals("emergency", ((ExtensionHeader) invite.getHeader("X-Call-Type")).getValue());
			Device.await("the call connected", () -> info.contains(17));
		} finally {
			// Shut in finally so the peer's SIP node is closed even when an assertion fails.
			peer.shut();
		}
	}

	/** The numbers the member list overlay shows once it is up for the group. */
	private String members(String group) throws Exception {
		View layout = ReflectionHelpers.getField(service.memberView, "memberLayout");
		// Also checks that the header ends with the group number, so a list still showing another
		// group is not read.
		Device.await("members of " + group, () -> layout.getVisibility() == View.VISIBLE
				&& ((TextView) layout.findViewById(R.id.group_text)).getText().toString().endsWith(group));
		ListView list = (ListView) layout.findViewById(R.id.member_list);
		String numbers = "";
		// Joins the numbers with single spaces, for example 1001 1002 1003.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			numbers += (i > 0 ? " " : "") + ((MemberListView.MemberList) list.getAdapter().getItem(i)).number;
		// Hidden afterwards, so the next call waits for the overlay to come up again.
		service.memberView.hideMemberLayout();
		Device.idle();
		return numbers;
	}

	private static void dial(SipPhone phone, String number) {
		// Only keys 0 to 3 are mapped, so numbers may use only those digits; 3000 presses keys 3,
		// 0, 0, 0.
		int[] keys = {R.id.ptt_dialer_0_btn, R.id.ptt_dialer_1_btn, R.id.ptt_dialer_2_btn, R.id.ptt_dialer_3_btn};
		for (char c : number.toCharArray())
			touch(phone, keys[c - '0'], MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		touch(phone, R.id.ptt_dialer_voice_btn, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	private static void touch(Activity screen, int id, int... actions) {
		for (int action : actions)
			screen.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		// Runs the work the touches posted before the caller checks anything.
		Device.idle();
	}

	/** A tap on a button of an overlay menu. */
	private static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Device.idle();
	}
}
