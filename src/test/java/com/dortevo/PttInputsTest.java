/*
 * Robolectric tests that follow each hardware PTT input into the service without a PTT session.
 * Vendor intents and Bluetooth cradle frames are checked through the lines the service logs under
 * its tag. The CODA and media button broadcasts are checked through the pttKeyMessage broadcasts
 * the service sends. logged counts exact log matches, so each input is expected to log its line
 * just once.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The hardware PTT inputs: vendor key intents, the CODA button, the media button and the Bluetooth cradle's
 * serial line. With no PTT session CallManager.pttKeyPush/sendPttKey have nothing to act on, so each input is followed
 * to the service's handling of it: the pttKeyMessage broadcasts and the service's own line for each key.
 */
@RunWith(RobolectricTestRunner.class)
public class PttInputsTest {
	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void vendorKeyIntentsReachTheService() {
		// No servers are started here, so the inputs are handled with no session.
		Device.startService();
		// Each pair is an intent action and the exact log line the service writes for it.
		String[][] keys = {
				{"kr.co.bluebird.android.barcodeservice.KEY_PTT_PRESS", "BlueBird PttKey Pressed"},
				{"kr.co.bluebird.android.barcodeservice.KEY_PTT_RELEASE", "BlueBird PttKey Released"},
				{"com.runbo.ptt.intercom", "RUNBO PttKey Pressed"},
				{"com.runbo.ptt.intercom.close", "RUNBO PttKey Release"},
				{"com.tintele.ltd.sos", "RUNBO SOS Key Pressed"},
				{"com.android.network.intercom", "RUNBO ET Key Pressed"},
				{"com.android.network.intercom.close", "RUNBO ET Key Released"},
				{"com.dortevo.android.keyevent.KEY_PTT_PRESS", "MERCURY PttKey Pressed"},
				{"com.dortevo.android.keyevent.KEY_PTT_RELEASE", "MERCURY PttKey Released"}};
		for (String[] key : keys) {
			Device.app().sendBroadcast(new Intent(key[0]));
			Device.idle();
			// The action is the failure message, so a failing key names itself; exactly one log
			// line means none was logged twice.
			assertEquals(key[0], 1, logged(key[1]));
		}
	}

	/** CODA: extra_status 1 presses, 2 releases, anything else is no key. Media button: a first key-down toggles. */
	@Test
	public void codaAndMediaButtonsSendThePttKeyMessage() {
		// The key option is written to the database before the service starts, and the assertion
		// below shows the service read it at start.
		SQLiteDatabase db = Device.app().openOrCreateDatabase("EveryTalk", 0, null);
		ContentValues values = new ContentValues();
		values.put("ptt_key", "Media Button");
		db.update("optionset", values, null, null);
		db.close();
		SipStackService service = Device.startService();
		assertEquals(SipStackService.PTT_KEY_MEDIA_BUTTON, service.pttKeyMethod);

		// Status 0 is neither press nor release, so these three broadcasts should give two
		// messages.
		for (int status : new int[] {1, 2, 0})
			Device.app().sendBroadcast(new Intent("kr.co.enus.android.button.DEVICE").putExtra("extra_status", status));
		// Of these three media events only one should send a message; the last has repeat count 1.
		for (KeyEvent key : new KeyEvent[] {new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK),
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK),
				new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1)})
			Device.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key));
		Device.idle();

		List<String> messages = new ArrayList<String>();
		for (Intent intent : shadowOf(Device.app()).getBroadcastIntents())
			if (intent.getAction().equals("com.dortevo.pttKeyMessage"))
				messages.add(intent.getBooleanExtra("ISPRESSED", false) + "/" + intent.getBooleanExtra("ISTOGGLED", false));
		// The first two entries come from CODA and the toggled one from the media button.
		assertEquals(List.of("true/false", "false/false", "false/true"), messages);
		assertEquals(3, logged("pttKeyReceiver"));
	}

	/** Zello-style "+PTT=P"/"+PTT=R" lines and 7-byte frames whose byte 5 is 0 (press) or 1 (release). */
	@Test
	public void bluetoothCradleLinesReachTheService() throws Exception {
		// Paired before the service starts, so the service can find the cradle when it starts.
		BluetoothDevice cradle = Device.pairCradle();
		Device.startService();
		OutputStream line = Device.connectCradle(cradle);
		Object[][] frames = {{"+PTT=P".getBytes(), "BM100 : Zello PTT ON"}, {"+PTT=R".getBytes(), "BM100 : Zello PTT OFF"},
				{new byte[] {0x02, 0x07, 0, 0, 0, 0, 0x03}, "BM100 : PTT ON"}, {new byte[] {0x02, 0x07, 0, 0, 0, 1, 0x03}, "BM100 : PTT OFF"}};
		for (Object[] frame : frames) {
			line.write((byte[]) frame[0]);
			line.flush();
			// Reading from the line is asynchronous, so each frame waits up to 3000 ms for its log
			// line before the next is written.
			Device.waitFor((String) frame[1], 3000, () -> logged((String) frame[1]) == 1);
		}
	}

	private static int logged(String message) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SipStackService.TAG))
			if (item.msg.equals(message))
				n++;
		return n;
	}
}
