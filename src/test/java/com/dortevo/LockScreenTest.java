/*
 * Checks LockToastActivity with the keyguard reported as up. It finishes at once and shows the
 * unlock hint as a toast without starting anything. It starts EveryTalk only after the shadow
 * keyguard leaves restricted input mode. Both outcomes come after the activity is already
 * finishing, so each is polled with Device.waitFor.
 */
package com.dortevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

/**
 * A PTT call while the keyguard is up opens LockToastActivity (Session.openScreen, with the intent built here),
 * which asks the user to unlock and brings EveryTalk up once the keyguard is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
	@Before
	public void setUp() throws Exception {
		Device.setUp();
	}

	@After
	public void tearDown() {
		Device.tearDown();
	}

	@Test
	public void lockedPttCallWaitsForTheUnlockThenOpensEveryTalk() throws Exception {
		SipStackService service = Device.startService();
		ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) Device.app().getSystemService(Context.KEYGUARD_SERVICE));
		// Restricted input mode is how the shadow keyguard reports itself as up.
		keyguard.setInRestrictedInputMode(true);

		Intent in = new Intent(service, LockToastActivity.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		LockToastActivity lock = Device.open(LockToastActivity.class, in);
		assertTrue(lock.isFinishing());

		String unlock = service.getString(R.string.txt_lock_screen_info);
		Device.waitFor("the unlock toast", 3000, () -> unlock.equals(ShadowToast.getTextOfLatestToast()));
		// peek rather than getNext, so the queue is left as it is.
		assertNull(shadowOf(Device.app()).peekNextStartedActivity());

		keyguard.setInRestrictedInputMode(false);
		// peek polls without consuming, and getNextStartedActivity below then takes the intent.
		Device.waitFor("EveryTalk", 3000, () -> shadowOf(Device.app()).peekNextStartedActivity() != null);
		assertEquals(EveryTalk.class.getName(), shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
	}
}
