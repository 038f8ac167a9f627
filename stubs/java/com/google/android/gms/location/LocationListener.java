// Stand-in for com.google.android.gms.location.LocationListener (old Google Play services API).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
