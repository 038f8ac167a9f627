/*
 * Shows one emergency location on a Google map, with a marker that carries a status message. The
 * message and the coordinates arrive as string extras in onCreate, and the map is set up at once.
 * The marker waits until SipStackService is bound in onStart, because the geocoder uses that
 * service as its context. On connection, waitDo gives a StatusDialog the handler and the
 * MAP_MARKER code, and the handler's MAP_MARKER branch places the marker and moves the camera.
 * Geocoding runs on a worker thread, and map edits are posted back to the main thread.
 */
package com.dortevo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.Locale;

public class EmgStatusMapView extends Activity{
	
	private SipStackService sipService;
	private StatusDialog dialog;
	private GoogleMap googleMap;
	private String statusMsg, latitude, longitude;
	private ImageView mapTitleImg, mapTypeImg;
	/**
	 * Set after the first camera move, so later marker refreshes keep the user's current view.
	 */
	private boolean isSetPosition = false;
	/**
	 * Written by setMarker before its worker thread starts, so showMapContents can read it right
	 * after calling setMarker.
	 */
	private LatLng position;
	/**
	 * Cycled by the map type button; it starts at the normal type to match the type initilizeMap
	 * sets.
	 */
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;
	
	private static final int MAP_INIT = 0;
	private static final int MAP_MARKER = 1;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapview);
        // These flags turn the screen on, keep it on and show this activity above the lock screen,
        // so an alert can be seen without unlocking.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        mapTitleImg = (ImageView)findViewById(R.id.maptitle);
		mapTitleImg.setImageResource(R.drawable.ecm_map_title);
		
		mapTypeImg = (ImageView)findViewById(R.id.maptype);
		mapTypeImg.setOnTouchListener(mapTypeTouchListener);
        
        // With no extras, the three strings stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	statusMsg = extras.getString("statusMsg");
        	latitude = extras.getString("latitude");
        	longitude = extras.getString("longitude");
        }
        initilizeMap();
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		Intent bindIntent = new Intent(this, SipStackService.class);
		// onStop unbinds this connection, so every start binds again and the marker is placed
		// again on each new connection.
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideMapContents();
	}
	
	// Google map init
	private void initilizeMap() {
		// Guarded so that repeated calls, including the one from MAP_INIT, reuse the map already
		// fetched.
		if (googleMap == null) {
			googleMap = ((MapFragment)getFragmentManager().findFragmentById(R.id.pttmap)).getMap();
			
			if (googleMap == null) {
				Log.i("EVERYTALK", "Get googleMap Fail");
			} else {
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				googleMap.getUiSettings().setZoomControlsEnabled(true);
				googleMap.getUiSettings().setCompassEnabled(true);
				googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				googleMap.getUiSettings().setAllGesturesEnabled(true);
				googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					@Override
					public View getInfoWindow(Marker arg0) {
						// Returning null keeps the default info window frame and takes its body
						// from getInfoContents: a TextView holding the marker title, which is the
						// multi-line text that setMarker builds.
						return null;
					}
					@Override
					public View getInfoContents(Marker marker) {
						View v = getLayoutInflater().inflate(R.layout.marker, null);
						TextView info = (TextView)v.findViewById(R.id.marker_info);
						info.setText(marker.getTitle());
						return v;
					}
				});
			}
		}
	}

	/**
	 * Needs sipService to be bound.
	 */
	private void showMapContents() {
		if (googleMap != null) {
			Location loc = new Location("");
			loc.setLatitude(Double.parseDouble(latitude));
			loc.setLongitude(Double.parseDouble(longitude));
			setMarker(loc, statusMsg);
			if (!isSetPosition && position != null) {
				isSetPosition = true;
				// Jumps to zoom 5 at the marker, then animates to zoom 15 over 2000 ms, which
				// gives a zoom-in effect.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 5));
				googleMap.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
			}
		}
	}
	
	/**
	 * Posts the clear to the main looper.
	 */
	private void hideMapContents() {
		Handler h = new Handler(getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (googleMap != null) {
					googleMap.clear();
				}
			}
		});
	}
	
	/**
	 * If geocoding throws IOException or finds no address, cityName stays null and the title reads
	 * "(null)".
	 */
	private void setMarker(final Location loc, final String statusMsg) {
		// Uses the bound service as the Context, so this must run only after onServiceConnected.
		final Geocoder gcd = new Geocoder(sipService, Locale.getDefault());
		
		position = new LatLng(loc.getLatitude(), loc.getLongitude());
		final LatLng markerPos = position;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String cityName = null;
				try {
					// Asks for at most one address; an empty result makes get(0) throw
					// IndexOutOfBoundsException, which the catch below handles.
					cityName = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1).get(0).getLocality();
				} catch (IOException | IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				// The title joins a fixed label, the city name in parentheses, a blank line and
				// the status message.
				final String strLocInfo = "긴급상황 발생 지점(" + cityName + ")\n\n" + statusMsg;
				// Map objects are touched only on the main thread, so the marker is added through
				// the main-thread handler; clear first removes any earlier marker, so only one
				// remains.
				handler.post(new Runnable() {
					@Override
					public void run() {
						googleMap.clear();
						Marker marker = googleMap.addMarker(new MarkerOptions()
								.position(markerPos)
								.title(strLocInfo));
						// Opens the info window at once, without waiting for a tap.
						marker.showInfoWindow();
					}
				});
			}
		}).start();
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			
			waitDo(MAP_MARKER);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			sipService = null;
		}
	};
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MAP_INIT:
				initilizeMap();
				break;
			case MAP_MARKER:
				showMapContents();
				// Once the marker is placed, the dialog is told to stop running.
				dialog.setRunnable(false);
				break;
			default:
				break;
			}
		}
	};
	
	private void waitDo(int what) {
		if (dialog != null) {
			// Any earlier dialog is closed first, so only one is active.
			dialog.close();
		}
		
		dialog = new StatusDialog(this, handler);
		dialog.setInterval(30);
		dialog.setWhat(what);
		dialog.setMessage("Google Map Loading...");
		
		// The dialog starts after 100 ms, and any exception from start is swallowed.
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					dialog.start();
				} catch (Exception e) {
				}
			}
		}, 100);
	}
	
	private View.OnTouchListener mapTypeTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int vid = 0;
			ImageView iView = (ImageView) v;
			
			// Pressing shows the map_style_r image; releasing restores map_style and switches the
			// map type.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				vid = R.drawable.map_style_r;
				break;
			case MotionEvent.ACTION_UP:
				vid = R.drawable.map_style;
				if (googleMap != null) {
					// The type constants are normal 1, satellite 2, terrain 3 and hybrid 4, so
					// incrementing and wrapping at 5 cycles 1, 2, 3, 4, then 1 again.
					mapType++;
					if (mapType == 5) {
						mapType = GoogleMap.MAP_TYPE_NORMAL;
					}
					googleMap.setMapType(mapType);
				}
				break;
			default:
				break;
			}
			if(vid != 0) {
				iView.setImageResource(vid);
				iView.invalidate();
			}
			// Consuming every event keeps ACTION_UP coming to this listener after ACTION_DOWN.
			return true;
		}
	};
}
