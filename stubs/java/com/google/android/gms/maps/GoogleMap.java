// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API): a plain map that
// keeps its markers, map type and camera target/zoom and draws nothing. The public fields
// markers, cameraTarget and cameraZoom are the stand-in's own, for tests to read.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	public final List<Marker> markers = new ArrayList<Marker>();
	public LatLng cameraTarget = new LatLng(0, 0);
	public float cameraZoom = 2;
	private final UiSettings uiSettings = new UiSettings();
	private InfoWindowAdapter infoWindowAdapter;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled = false;

	GoogleMap() {
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null)
			cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	/**
	 * Unlike the Google Maps API, which animates the camera over durationMs and calls onFinish
	 * later, this stub moves the camera at once, ignores durationMs and calls onFinish before
	 * returning.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null)
			callback.onFinish();
	}
}
