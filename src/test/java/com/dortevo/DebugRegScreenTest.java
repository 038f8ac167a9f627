/*
 * Types the dialer code key by key on SipPhone and expects the registration debug screen. The test
 * also checks that the screen turns the service's debug flag on and off. The log must show the PnP
 * request the service's timer sends and a line passed to onSipMessage.
 */
package com.dortevo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The dialer code *23592359# opens the registration debug screen, which shows the service's log lines. */
@RunWith(RobolectricTestRunner.class)
public class DebugRegScreenTest {
	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void dialerCodeShowsTheRegistrationLog() throws Exception {
		// Not paused here, so the service's timer keeps asking the PnP server.
		SipStackService service = Device.startService();
		SipPhone phone = Device.open(SipPhone.class, new Intent(Device.app(), SipPhone.class).putExtra("call_mode", 5));
		int[] keys = {R.id.voip_dialer_star_btn, R.id.voip_dialer_2_btn, R.id.voip_dialer_3_btn, R.id.voip_dialer_5_btn,
				R.id.voip_dialer_9_btn, R.id.voip_dialer_2_btn, R.id.voip_dialer_3_btn, R.id.voip_dialer_5_btn,
				R.id.voip_dialer_9_btn, R.id.voip_dialer_sharp_btn};
		for (int key : keys) {
			for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
				phone.findViewById(key).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
			Device.idle();
		}

		ActivityController<DebugRegInfomation> debug = Device.next(DebugRegInfomation.class);
		assertTrue(service.isDebugInfo);
		TextView log = (TextView) debug.get().findViewById(R.id.debug_reginfo_txt);

		// the service's timer asks the PnP server every 2 s; the stack reports its registrations through onSipMessage
		Device.waitFor("the PnP request line", 6000, () -> log.getText().toString().contains("PNP Request : " + Device.DEVICE_ID + "\n"));
		// Called directly as the stack would report a successful REGISTER.
		service.onSipMessage(false, "", "REGISTER 200 OK", SipStackService.MSG_RECV_REGISTEROK);
		Device.idle();
		assertTrue(log.getText().toString().contains("REGISTER 200 OK\n"));

		// Destroying the screen must turn the service's debug flag back off.
		debug.pause().stop().destroy();
		assertFalse(service.isDebugInfo);
	}
}
