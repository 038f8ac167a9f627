// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API): keeps its
// position, title and whether its info window is shown; draws nothing.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private String title;
	private boolean infoWindowShown = false;

	// made by the stand-in GoogleMap.addMarker
	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
