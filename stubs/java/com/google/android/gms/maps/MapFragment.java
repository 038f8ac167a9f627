// Stand-in for com.google.android.gms.maps.MapFragment (Google Maps Android API): an
// android.app.Fragment usable from a layout <fragment class="com.google.android.gms.maps.MapFragment">,
// showing a plain View and handing out one stand-in GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	public final GoogleMap getMap() {
		return map;
	}
}
