/*
 * Opens each option screen from the launcher's list, changes its controls and leaves with Back. It
 * then checks both the optionset row and the running service's fields. Restarting the service
 * shows which values it loads back from the table. A second test opens six screens while binding
 * to the service is refused and takes each through Home to destroy; it passes if none throws. open
 * consumes the next started activity, so each list click pairs with one open call.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** EveryTalk's option list → OptionSound, OptionSoundEffect, OptionExtra → optionset and the service. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	@Before
	public void setUp() throws Exception {
		Device.setUp();
		Device.exec("update optionset set service_paused=1");	// no registration traffic
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void optionScreensSaveOnBackAndTheServiceTakesTheValues() throws Exception {
		// Started before the screens so they can bind to it and hand values over on Back.
		SipStackService service = Device.startService();
		ListView options = (ListView) Device.open(EveryTalk.class, new Intent()).findViewById(R.id.everytalk_option_list);

		Activity sound = open(options, 0, OptionSound.class);
		// These are the values shown before any change.
		assertSound(sound, "G.729", "H.264", "512 kbps", false);
		((Spinner) sound.findViewById(R.id.opt_audio_codec)).setSelection(1);
		((Spinner) sound.findViewById(R.id.opt_video_codec)).setSelection(0);
		((Spinner) sound.findViewById(R.id.opt_video_bitrate)).setSelection(4);
		// Spinner positions match the labels stored below: audio 1 is G.711 u-law, video 0 is
		// H.263 and bitrate 4 is 128 kbps; this click turns ARIA on, stored as 1.
		sound.findViewById(R.id.aria_switch).performClick();
		back(sound);
		// The four columns come back as one pipe-joined row.
		assertEquals(Arrays.asList("G.711 u-law|H.263|128 kbps|1"), Device.query("select audio_codec, video_codec, video_bitrate, aria_security from optionset"));
		// the screen hands the bitrate and ARIA to the running service; the codecs wait for the next load of the option table
		assertEquals(5, service.streamInfo.videoBitrate);
		assertTrue(service.streamInfo.isAriaSecurity);

		Activity effect = open(options, 1, OptionSoundEffect.class);
		assertTrue(((Switch) effect.findViewById(R.id.channel_sound_effect_switch)).isChecked());
		assertTrue(((Switch) effect.findViewById(R.id.pttkey_sound_effect_switch)).isChecked());
		// Only the channel switch is turned off; the PTT key switch stays on.
		effect.findViewById(R.id.channel_sound_effect_switch).performClick();
		back(effect);
		assertEquals(Arrays.asList("0|1"), Device.query("select channel_sound_effect, pttkey_sound_effect from optionset"));
		assertFalse(service.isChannelSoundEffect);
		assertTrue(service.isPttkeySoundEffect);

		Activity extra = open(options, 2, OptionExtra.class);
		// The screen shows Device.DEVICE_ID and the package's versionName.
		assertEquals(Device.DEVICE_ID, Device.text(extra, R.id.opt_device_id));
		assertEquals(extra.getPackageManager().getPackageInfo(extra.getPackageName(), 0).versionName, Device.text(extra, R.id.opt_ver));
		assertTrue(((Switch) extra.findViewById(R.id.location_switch)).isChecked());
		assertFalse(((Switch) extra.findViewById(R.id.proximity_switch)).isChecked());
		// Location goes from on to off and proximity from off to on, stored as 0 and 1.
		extra.findViewById(R.id.location_switch).performClick();
		extra.findViewById(R.id.proximity_switch).performClick();
		back(extra);
		assertEquals(Arrays.asList("0|1"), Device.query("select location_info, proximity_mode from optionset"));
		assertFalse(service.isLocationInfo);
		assertTrue(service.isProximityMode);

		// the service's next start loads the option table again
		Device.tearDown();
		service = Device.startService();
		// The stored G.711 u-law and H.263 load as codec indexes 2 and 1.
		assertEquals(2, service.streamInfo.audioCodec);
		assertEquals(1, service.streamInfo.videoCodec);
		assertEquals(5, service.streamInfo.videoBitrate);
		assertTrue(service.streamInfo.isAriaSecurity);
		assertFalse(service.isChannelSoundEffect);
		assertFalse(service.isLocationInfo);
		assertTrue(service.isProximityMode);
		// The sound screen opened after the restart shows the saved selections.
		assertSound(open(options, 0, OptionSound.class), "G.711 u-law", "H.263", "128 kbps", true);
	}

	/**
	 * Home pressed on a screen whose bindService has not connected (here it never does): the screens leave without
	 * the service, none may reach for it.
	 */
	@Test
	public void homeBeforeTheServiceConnectsDoesNotCrash() throws Exception {
		// bindService fails, so onServiceConnected never comes and sipService stays null
		shadowOf(Device.app()).declareComponentUnbindable(new ComponentName(Device.app(), SipStackService.class));
		for (Intent screen : Arrays.asList(new Intent(Device.app(), OptionSound.class),
				new Intent(Device.app(), OptionSoundEffect.class), new Intent(Device.app(), OptionExtra.class),
				new Intent(Device.app(), SipPhone.class).putExtra("call_mode", 5), new Intent(Device.app(), SmsNew.class),
				new Intent(Device.app(), CsvContactsMember.class).putExtra("group_id", "100").putExtra("group_name", "Sales"))) {
			// Each intent names its activity class, so the class is recovered from the component
			// for buildActivity.
			Class<? extends Activity> cls = Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
			// Home: the leave hint, then pause, stop and destroy
			Robolectric.buildActivity(cls, screen).setup().userLeaving().pause().stop().destroy();
			// Idling runs work posted during the teardown, so a crash there also fails the test.
			Device.idle();
		}
	}

	private static Activity open(ListView options, int position, Class<? extends Activity> screen) {
		// position is passed as both position and id.
		options.performItemClick(null, position, position);
		return Device.next(screen).get();
	}

	private static void assertSound(Activity sound, String audio, String video, String bitrate, boolean aria) {
		assertEquals(audio, ((Spinner) sound.findViewById(R.id.opt_audio_codec)).getSelectedItem().toString());
		assertEquals(video, ((Spinner) sound.findViewById(R.id.opt_video_codec)).getSelectedItem().toString());
		assertEquals(bitrate, ((Spinner) sound.findViewById(R.id.opt_video_bitrate)).getSelectedItem().toString());
		assertEquals(aria, ((Switch) sound.findViewById(R.id.aria_switch)).isChecked());
	}

	/** The user leaves the screen with the Back key. */
	private static void back(Activity screen) {
		// A full down and up pair, so code reacting to either key event sees a complete Back
		// press.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Idling runs work queued by the Back handling before isFinishing is checked.
		Device.idle();
		assertTrue(screen.isFinishing());
	}
}
