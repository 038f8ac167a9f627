// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (old Google Play services API):
// the stand-in location client works on the platform LocationManager, so it is always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
