package com.dortevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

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
		if (service != null)
			service.onDestroy();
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
}
