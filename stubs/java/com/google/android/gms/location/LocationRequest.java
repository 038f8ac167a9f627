// Stand-in for com.google.android.gms.location.LocationRequest (old Google Play services API):
// holds the update interval the stand-in LocationClient passes to LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
	long interval = 3600000;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}
}
