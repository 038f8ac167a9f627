package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StandInServers;

/** The PTT overlays small and large, with EveryTalk under the large one; the maps. */
@RunWith(RobolectricTestRunner.class)
public class PttViewsTest {
	private StandInServers servers;
	private SipStackService service;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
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
	public void overlaysSmallAndLargeWithEveryTalkUnderTheLargeOne() throws Exception {
		// Both overlay layouts are held here, so later waits can read their visibility.
		View video = service.videoPtt.pttLayout, audio = service.audioPtt.pttLayout;
		// 1002 talks with video: the large video overlay over EveryTalk; a double tap makes it small and closes EveryTalk
		servers.ptt.memberKey("1000", "1002", "8|");
		Device.await("the video overlay", () -> video.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, service.videoPtt.statusLayout.getVisibility());
		// The large overlay should have started EveryTalk, which the small one then closes.
		ActivityController<EveryTalk> everyTalk = next(EveryTalk.class);
		doubleTap(service.videoPtt.myView);
		// A double tap switches the overlay size, which is read from the service's channel info.
		assertFalse(service.chInfo.isVideoLarge);
		assertEquals(View.GONE, service.videoPtt.statusLayout.getVisibility());
		assertTrue(everyTalk.get().isFinishing());
		servers.ptt.memberKey("1000", "1002", "2|");
		Device.await("1002 done", () -> !service.callManager.session.getIsReceive() && video.getVisibility() != View.VISIBLE);

		// 1002 talks with voice only: the small audio overlay and no EveryTalk, until a double tap makes it large
		shadowOf(Device.app()).clearNextStartedActivities();
		servers.ptt.memberKey("1000", "1002", "1|");
		Device.await("the audio overlay", () -> audio.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, audio.findViewById(R.id.status_info).getVisibility());
		assertNull(shadowOf(Device.app()).peekNextStartedActivity());
		doubleTap(audio.findViewById(R.id.statusLayout));
		assertTrue(service.chInfo.isVideoLarge);
		assertEquals(View.VISIBLE, audio.findViewById(R.id.status_info).getVisibility());
		next(EveryTalk.class);
	}

	@Test
	public void ownAndMembersPositionsOnTheMapAndAnEmergencyPosition() throws Exception {
		// 1002's position comes with its floor notices; this phone's from the location provider while someone talks
		servers.ptt.memberKey("1000", "1002", "9|gps|37.5665|126.978|38.0|5.0|0.0|0.0|1700000000000|");
		servers.ptt.memberKey("1000", "1002", "1|");
		LocationManager lm = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.1796);
		here.setLongitude(129.0756);
		// The location is fed again on each poll, as the service may start listening only after
		// the first one.
		Device.await("own position", () -> {
			shadowOf(lm).simulateLocation(here);
			return service.currentLocation != null;
		});
		servers.ptt.memberKey("1000", "1002", "2|");

		// the channel menu's map button; the map-type button; 1002 moving
		Robolectric.buildActivity(EveryTalk.class).setup();
		Device.idle();
		((ImageView) ReflectionHelpers.getField(service.controlMenu, "trayBtn")).performClick();
		Device.idle();
		touch(((View) ReflectionHelpers.getField(service.controlMenu, "menuLayout")).findViewById(R.id.view101));
		MapView mapView = next(MapView.class).get();
		GoogleMap map = map(mapView);
		// The own marker comes first and 1002's second, as the checks below show.
		Device.await("two markers", () -> map.markers.size() == 2);
		assertTrue(map.markers.get(0).getTitle().startsWith("내 위치정보"));
		assertEquals(35.1796, map.markers.get(0).getPosition().latitude, 1e-6);
		assertEquals(37.5665, map.markers.get(1).getPosition().latitude, 1e-6);
		// The camera is on 1002's position, not on this phone's.
		assertEquals(37.5665, map.cameraTarget.latitude, 1e-6);
		touch(mapView.findViewById(R.id.maptype));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) ReflectionHelpers.getField(map, "mapType"));
		servers.ptt.memberKey("1000", "1002", "9|gps|37.4|127.1|38.0|5.0|0.0|0.0|1700000060000|");
		// Exact equality holds because the marker takes the same value sent in the position
		// message.
		Device.await("1002 moved", () -> map.markers.get(1).getPosition().latitude == 37.4);
		assertEquals(2, map.markers.size());

		// an emergency position from the intent's extras; this phone's own position stays as it is
		Intent emergency = new Intent(Device.app(), EmgStatusMapView.class).putExtra("statusMsg", "fire")
				.putExtra("latitude", "36.35").putExtra("longitude", "127.38");
		GoogleMap emgMap = map(Robolectric.buildActivity(EmgStatusMapView.class, emergency).setup().get());
		Device.await("the emergency marker", () -> emgMap.markers.size() == 1);
		Marker marker = emgMap.markers.get(0);
		assertTrue(marker.getTitle().endsWith("fire"));
		assertEquals(127.38, marker.getPosition().longitude, 1e-6);
		assertEquals(36.35, emgMap.cameraTarget.latitude, 1e-6);
		// Showing the emergency marker leaves the service's own location unchanged.
		assertEquals(35.1796, service.currentLocation.getLatitude(), 1e-6);
	}

	private static GoogleMap map(Activity screen) {
		// Tests read the map's markers and camera target through the fragment with id pttmap.
		return ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.pttmap)).getMap();
	}

	private static void doubleTap(View v) {
		touch(v);
		touch(v);
	}

	private static void touch(View v) {
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			shadowOf(v).getOnTouchListener().onTouch(v, MotionEvent.obtain(0, 0, action, 0, 0, 0));
		Device.idle();
	}

	private static <T extends Activity> ActivityController<T> next(Class<T> cls) throws Exception {
		// Waits for a started activity before Device.next takes it.
		Device.await(cls.getSimpleName(), () -> shadowOf(Device.app()).peekNextStartedActivity() != null);
		return Device.next(cls);
	}
}
