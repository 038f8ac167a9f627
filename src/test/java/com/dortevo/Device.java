package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stub.server.StandInServers;

/** The phone as the tests have it: Wi-Fi at 127.0.0.2, a device id, the PnP server on 127.0.0.1. */
final class Device {
	static final String IP = "127.0.0.2";
	static final String DEVICE_ID = "356938035643809";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Network, device id and the optionset row, set before the service starts. */
	static void setUp() throws Exception {
		Application app = app();
		// an app that targets SDK 22 has every permission of its manifest from the install on
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(IP));
		shadowOf(info).setMacAddress("02:00:00:00:00:02");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		new DbSchema().dbOpen(app);
		ContentValues values = new ContentValues();
		values.put("auth_server_ip", "127.0.0.1");
		SQLiteDatabase db = app.openOrCreateDatabase("EveryTalk", 0, null);
		db.update("optionset", values, null, null);
		db.close();
	}

	static SipStackService service;

	/** Destroys the service a test started, so that its timers and sockets end with the test. */
	static void tearDown() {
		if (service != null) {
			// a session still open would keep its media ports bound for the later tests
			if (service.callManager != null && service.callManager.session != null) {
				try {
					endSession();
				} catch (Throwable e) {
				}
			}
			// A service-timer run under way still opens a PnP socket after onDestroy has closed the last one (it first
			// waits up to 0.5 s for that one's thread); that socket would hold 127.0.0.2:5070 for the later tests.
			service.stopServiceTimer();
			try {
				Thread.sleep(700);
			} catch (InterruptedException e) {
			}
			service.onDestroy();
		}
		service = null;
	}

	/** Creates and starts the service as Android does after startService, and serves bindService with it. */
	static SipStackService startService() {
		service = Robolectric.buildService(SipStackService.class).create().startCommand(0, 1).get();
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), SipStackService.class), service.onBind(new Intent()));
		idle();
		return service;
	}

	/** Builds and shows the activity the intent names. */
	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after the given time. */
	static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** waitFor with the main looper's clock running, for screens and sessions that post delayed steps or read the clock. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		waitFor(what, 20000, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Starts the service, then the stand-in servers, and waits for the default channel: the channel is entered as soon
	 * as PTT registers, and its session needs the overlays the service makes when it starts.
	 */
	static SipStackService startInChannel(StandInServers servers) throws Exception {
		SipStackService s = startService();
		servers.start();
		await("the default channel", () -> s.callManager.session != null);
		return s;
	}

	/** Ends the PTT session with no channel entered again, so that its last work on the overlays is done before tearDown(). */
	static void endSession() throws InterruptedException {
		service.chInfo.isStopChannel = true;
		service.callManager.endCall();
		await("the session ended", () -> service.callManager.session == null);
	}

	/** Builds and shows the screen the app started last, which must be of the given class. */
	static <T extends Activity> ActivityController<T> next(Class<T> cls) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller;
	}

	/** The user is back on parent once child has finished: child's result (if asked for) arrives, parent resumes. */
	static void back(ActivityController<? extends Activity> parent, Activity child) {
		assertTrue(child.isFinishing());
		boolean delivered = false;
		for (IntentForResult r; (r = shadowOf(parent.get()).getNextStartedActivityForResult()) != null; )
			if (!delivered && r.requestCode >= 0 && r.intent.filterEquals(child.getIntent())) {
				shadowOf(parent.get()).receiveResult(r.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
				delivered = true;
			}
		parent.pause().resume();
		idle();
	}

	/** Answers the dialog shown last with its positive button. */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks an entry the options menu shows. */
	static void menu(Activity activity, int id) {
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(id).isVisible());
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/**
	 * A tap as the user gives it: down and up at the middle of the place where the view is laid out, sent to its
	 * window, not to the view. The place must have a size and lie on the screen.
	 */
	static void tap(View view) {
		int[] window = new int[2], screen = new int[2];
		view.getLocationInWindow(window);
		view.getLocationOnScreen(screen);
		DisplayMetrics display = view.getResources().getDisplayMetrics();
		int dx = view.getWidth() / 2, dy = view.getHeight() / 2;
		assertTrue("laid out on the screen", view.getWidth() > 0 && view.getHeight() > 0
				&& screen[0] + dx < display.widthPixels && screen[1] + dy < display.heightPixels);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, window[0] + dx, window[1] + dy, 0));
		idle();
	}

	/** Types text into a field of the screen. */
	static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** The text a view of the screen shows. */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Each row of the list as the user reads it: its shown texts joined by spaces. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(list.getAdapter().getView(i, null, list)).trim().replaceAll(" +", " "));
		return rows;
	}

	private static String text(View v) {
		String text = "";
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView)
			text = " " + ((TextView) v).getText();
		else if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				text += text(((ViewGroup) v).getChildAt(i));
		return text;
	}

	/** Runs a statement on the app's database. */
	static void exec(String sql, Object... args) {
		SQLiteDatabase db = app().openOrCreateDatabase("EveryTalk", 0, null);
		db.execSQL(sql, args);
		db.close();
	}

	/** The rows a query gives on the app's database, columns joined by '|'. */
	static List<String> query(String sql, String... args) {
		SQLiteDatabase db = app().openOrCreateDatabase("EveryTalk", 0, null);
		Cursor c = db.rawQuery(sql, args);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) {
			String row = "";
			for (int i = 0; i < c.getColumnCount(); i++)
				row += (i > 0 ? "|" : "") + c.getString(i);
			rows.add(row);
		}
		c.close();
		db.close();
		return rows;
	}

	/** A BM100 cradle, paired and connected as a headset; set before startService(), which takes the headset profile. */
	static BluetoothDevice pairCradle() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice cradle = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(cradle).setName("BM100");
		shadowOf(adapter).setBondedDevices(Collections.singleton(cradle));
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(cradle);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		return cradle;
	}

	/** The cradle's link comes up (ACL_CONNECTED) and the service opens its serial line; returns what feeds that line. */
	static OutputStream connectCradle(BluetoothDevice cradle) throws Exception {
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, cradle));
		BluetoothSocket socket = cradle.createRfcommSocketToServiceRecord(UUID.randomUUID()); // Robolectric's one socket
		waitFor("the cradle's serial line", 5000, () -> socket.isConnected());
		return shadowOf(socket).getInputStreamFeeder();
	}
}
