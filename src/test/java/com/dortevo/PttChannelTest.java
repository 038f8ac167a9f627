package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StandInServers;

/** The channel entered after the PTT registration, its tray and menu, switching it; talking in it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PttChannelTest {
	private final List<String> info = new CopyOnWriteArrayList<String>();
	private StandInServers servers;
	private SipStackService service;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
				try {
					Thread.sleep(size / 16); // silence, in real time
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		Device.app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				int code = i.getIntExtra("CALLINFO", -1);
				info.add(code == 22 ? code + " " + i.getStringExtra("TELNO") : "" + code);
			}
		}, new IntentFilter("com.dortevo.callMessage"));
		servers = new StandInServers(new File("stubs/data"));
		service = Device.startInChannel(servers);
	}

	@After
	public void tearDown() throws Exception {
		if (Device.service != null)
			Device.endSession();
		Device.tearDown();
		servers.stop();
	}

	@Test
	public void channelIsEnteredShownInTheTrayAndSwitchedFromItsList() throws Exception {
		CallManager cm = service.callManager;
		assertTrue(cm.session.getIsChannelMode());
		assertEquals("1000", cm.session.groupNo);
		assertEquals(Arrays.asList("1000", "1100"), cm.channelList);
		assertEquals(0, cm.connectChannelPos);
		assertTrue(info.contains("31"));

		// the session hid the tray; the app's screen shows it again, a tap opens the menu with the map key, Home puts both in the status bar
		ImageButton tray = ReflectionHelpers.getField(service.controlMenu, "trayBtn");
		View menu = ReflectionHelpers.getField(service.controlMenu, "menuLayout");
		assertEquals(View.GONE, tray.getVisibility());
		ActivityController<EveryTalk> everyTalk = Robolectric.buildActivity(EveryTalk.class).setup();
		Device.idle();
		assertEquals(View.VISIBLE, tray.getVisibility());
		tray.performClick();
		Device.idle();
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.GONE, tray.getVisibility());
		Device.tap(menu.findViewById(R.id.view101)); // its last key, the map
		assertEquals(MapView.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
		everyTalk.userLeaving().pause();
		Device.idle();
		assertEquals(View.GONE, menu.getVisibility());
		assertNotNull(shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-65532));

		// the launcher's entry asks the PTT server for the channel list; picking Channel-2 moves the session there
		everyTalk.resume().get().findViewById(R.id.everytalk_channel_btn).performClick();
		ListView list = ReflectionHelpers.getField(service.groupView, "listView");
		Device.await("the channel list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 1);
		Device.await("channel 1100", () -> cm.session != null && cm.session.groupNo.equals("1100"));
		assertEquals(1, cm.connectChannelPos);
		assertEquals("1100", cm.previousChannel);

		// the tray windows go with the service
		ShadowWindowManagerImpl windows = Shadow.extract(service.wm);
		Object pttTray = ReflectionHelpers.getField(service.controlMenuPtt, "trayBtn");
		assertTrue(windows.getViews().contains(tray) && windows.getViews().contains(pttTray));
		Device.endSession();
		Device.tearDown();
		assertFalse(windows.getViews().contains(tray) || windows.getViews().contains(pttTray));
	}

	@Test
	public void talkListenAndBeIntercepted() throws Exception {
		Session session = service.callManager.session;
		ImageButton tray = ReflectionHelpers.getField(service.controlMenu, "trayBtn");
		List<Integer> moving = Arrays.asList(R.drawable.pop_channel_icon_1, R.drawable.pop_channel_icon_2,
				R.drawable.pop_channel_icon_3, R.drawable.pop_channel_icon_4);

		// the PTT key the service handles: EveryTalk comes up, the floor is granted, audio goes out, the tray moves
		pttKey(true);
		assertEquals(EveryTalk.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
		Device.await("my floor", () -> info.contains("21") && info.contains("34"));
		long sent = session.sendCount;
		Device.await("audio sent and the tray moving", () -> session.sendCount > sent + 10 && moving.contains(icon(tray)));
		pttKey(false);
		Device.await("floor released", () -> info.contains("23") && !session.getIsHold());
		assertEquals(R.drawable.pop_channel_icon, icon(tray));

		// another member talks: shown and heard
		info.clear();
		servers.ptt.memberKey("1000", "1002", "1|");
		Device.await("1002 talking", () -> info.contains("22 1002") && session.recvCount > 10 && moving.contains(icon(tray)));
		assertEquals("1002", session.getPttSpeaker());
		servers.ptt.memberKey("1000", "1002", "2|");
		Device.await("1002 done", () -> info.contains("23") && !session.getIsReceive());

		// 1002 intercepts while this phone talks
		info.clear();
		pttKey(true);
		Device.await("my floor", () -> info.contains("21"));
		servers.ptt.memberKey("1000", "1002", "5|");
		Device.await("intercepted", () -> info.contains("23") && info.contains("22 1002"));
		assertFalse(session.getIsHold());
		assertTrue(session.getIsReceive());
	}

	/** The key is let go only after a second on the clock the app reads (it holds the floor at least that long). */
	private static void pttKey(boolean pressed) {
		Device.app().sendBroadcast(new Intent("com.dortevo.pttKeyMessage").putExtra("ISPRESSED", pressed));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(pressed ? 0 : 1));
	}

	private static int icon(ImageButton b) {
		return shadowOf(b.getDrawable()).getCreatedFromResId();
	}
}
