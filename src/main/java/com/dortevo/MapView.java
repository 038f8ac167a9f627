/*
 * Shows a Google map with markers for this device and for the current session's members. onCreate
 * registers the location broadcast receiver, checks for an installed Maps app and sets up the map.
 * onStart binds SipStackService; the connection adjusts the control menus and, when location info
 * is on, starts a StatusDialog whose MAP_MARKER message makes the handler draw every known
 * location. Each later broadcast redraws one number's marker through changeMaker and setMarker.
 * setMarker geocodes on a single background thread and posts the marker change back to the
 * main-thread handler, which keeps one marker per number in markerInfoList.
 */
package com.dortevo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Map screen showing this device's and session members' locations as markers, updated by the
 * "com.dortevo.setLocInfo" broadcast.
 */
public class MapView extends Activity {
	private GoogleMap googleMap;
	private SipStackService sipService;
	
	/**
	 * Holds one entry per telNo and is read and changed only in runnables posted to the
	 * main-thread handler.
	 */
	private ArrayList<MarkerInfo> markerInfoList = null;
	/**
	 * Holds the location most recently passed to setMarker; it is used to centre the camera once.
	 */
	private LatLng position;
	
	private boolean isSetPosition = false;
	/**
	 * Steps through the map types on each tap of mapTypeImg.
	 */
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;
	
	/**
	 * MAP_INIT and MAP_MARKER are message codes for the handler; waitDo passes MAP_MARKER to the
	 * dialog through setWhat.
	 */
	static final int MAP_INIT = 0;
	static final int MAP_MARKER = 1;
	private StatusDialog dialog;
	
	/**
	 * onUserLeaveHint sets this when the user leaves with no call sending or receiving; onResume
	 * and onPause read it.
	 */
	private boolean isHomeKeyDown = false;
	private ImageView mapTitleImg;
	private ImageView mapTypeImg;

	/**
	 * Values 3 and 4 pick the PTT control menu in onServiceConnected; any other value picks the
	 * normal one.
	 */
	private int callType = 0;
	
	private Timer statusTimer;
	private TimerTask statusTimeTask;
	
	private boolean isSupportMaps = false;
	/** Reverse geocoding runs here, off the main thread, one lookup after another. */
	private final ExecutorService geocodeExecutor = Executors.newSingleThreadExecutor();
	
	private class MarkerInfo {
		public String telNo;
		public Marker marker;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);
		
		callType = _Phone._getCallMode();
		mapTitleImg = (ImageView)findViewById(R.id.maptitle);
		mapTypeImg = (ImageView)findViewById(R.id.maptype);
		mapTypeImg.setOnTouchListener(mapTypeTouchListener);
		
		registerReceiver(locInfoReceiver, new IntentFilter("com.dortevo.setLocInfo"));
		
		markerInfoList = new ArrayList<MarkerInfo>();
		
	    final PackageManager pm = getPackageManager();
	    Intent intent = new Intent(Intent.ACTION_MAIN, null);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
	    // Scans launcher activities and stops at the first whose string form names a Google Maps
	    // package; an empty list leaves the flag false.
	    for (int i = 0 ; i < apps.size() ; i++) {
	    	if (apps.get(i).toString().contains("com.google.android.apps.maps") || 
	    			apps.get(i).toString().contains("com.google.android.maps")) {
	    		isSupportMaps = true;
	    		break;
	    	} else {
	    		isSupportMaps = false;
	    	}
	    }
		// Runs after the scan because the map's failure path reads isSupportMaps.
		initilizeMap();
	}
	
	@Override
	protected  void onStart() {
		super.onStart();
		
		Intent bindIntent = new Intent(this, SipStackService.class);
	    bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Stays null until onServiceConnected runs, which comes after onStart's asynchronous bind.
		if (sipService != null) {
			if (sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0) {
				if (sipService.controlMenu.getIsShowMenu()) {
					sipService.controlMenu.showMenuLayout();
				} else {
					// Returning from a home-key leave skips showing the button layout once.
					if (isHomeKeyDown) {
						isHomeKeyDown = false;
					} else {
						sipService.controlMenu.showBtnLayout();
					}
				}
			}
		}
		
		isHomeKeyDown = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// After a home-key leave with no send or receive in progress, hides both control layouts,
		// and finishes only if the notification bar was selected.
		if ((isHomeKeyDown) && (sipService.callManager.session != null)) {
			if (!sipService.callManager.session.getIsReceive() && !sipService.callManager.session.getIsSend()) {
				sipService.controlMenuPtt.hideBtnLayout();
				sipService.controlMenu.hideMenuBtnLayout();
				if(sipService.isSelectedNotibar) {
	        		finish();
	        	}
			}
		}
		
		// Whether or not the home key was used, a selected notification bar hides the layouts and
		// closes the map.
		if (sipService != null) {
			if (sipService.isSelectedNotibar) {
				sipService.controlMenuPtt.hideBtnLayout();
				sipService.controlMenu.hideMenuBtnLayout();
				finish();
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		// The flag is true only when the service is bound and no session is sending or receiving.
		if ((sipService == null) || ((sipService.callManager.session != null) && 
			(sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend()))) {
			isHomeKeyDown = false;
		} else {
			isHomeKeyDown = true;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(locInfoReceiver);
		// After shutdown, setMarker sees isShutdown and queues no more geocoding.
		geocodeExecutor.shutdown();
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName name, IBinder binder) {
			sipService = ((SipStackService.SipStackServiceBinder)binder).getService();
			sipService.controlMenu.hideMenuLayout();
			sipService.controlMenuPtt.hideMenuLayout();
			if (callType != 3 && callType != 4) {
				sipService.controlMenu.showBtnLayout();
			} else {
				sipService.controlMenuPtt.showBtnLayout();
			}
			// The loading dialog triggers the first full marker pass through MAP_MARKER.
			if (sipService.isLocationInfo) {
				waitDo(MAP_MARKER);
			}
		}
	    public void onServiceDisconnected(ComponentName name) {
	    	sipService = null;
	    }
	};
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of zero means a held key acts once; the default handling still runs
        // afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))  {
        	if (sipService != null) {
        		sipService.controlMenu.hideMenuBtnLayout();
        		sipService.controlMenuPtt.hideBtnLayout();
        	}
        }
        return super.onKeyDown(keyCode, event);
    }
	
	private void initilizeMap() {
        if (googleMap == null) {
        	// getMap returns null when a map cannot be provided, and the branch below handles
        	// that.
        	googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.pttmap)).getMap();
            if (googleMap == null) {
            	Log.i("EVERYTALK", "Get googleMap Fail");
            	mapTitleImg.setVisibility(View.INVISIBLE);
            	
            	// With no Maps app found, a one-shot task after 500 ms shows the toast and
            	// finishes the activity, from the Timer thread.
            	if (!isSupportMaps) {
            		statusTimer = new Timer();
            		statusTimeTask = new TimerTask() {
						@Override
						public void run() {
							sipService.callManager.showToast(sipService.getString(R.string.txt_google_play_not_support));
							statusTimer.cancel();
							statusTimer = null;
							finish();
						}
    				};
    				statusTimer.schedule(statusTimeTask, 500);
            	}
            } else {
            	googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            	googleMap.setMyLocationEnabled(true);
            	googleMap.getUiSettings().setZoomControlsEnabled(true);
            	googleMap.getUiSettings().setCompassEnabled(true);
            	googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            	googleMap.getUiSettings().setAllGesturesEnabled(true);
            	// Returning null from getInfoWindow keeps the default frame, and getInfoContents
            	// fills it with the marker layout showing the full multi-line title.
            	googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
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

	private void showMapContents() {
		if (googleMap != null) {
			// The device's own marker is keyed by regInfo.myTelNo.
			if (sipService.currentLocation != null) { // My position
				setMarker(true, sipService.regInfo.myTelNo, sipService.currentLocation);
			}
			
			if (sipService.isLocationInfo && sipService.callManager.session != null) {
				// Locks the shared member list while iterating, so it is not changed between the
				// size check and get.
				if (sipService.callManager.session.locationInfo != null) synchronized (sipService.callManager.session.locationInfo) {
					for (int i = 0; i < sipService.callManager.session.locationInfo.size(); i++) {
						setMarker(false, sipService.callManager.session.locationInfo.get(i).telNo, 
								sipService.callManager.session.locationInfo.get(i).location);
					}
				}
			}
			
			// The camera moves only on the first pass with a position. It jumps to zoom 5 at the
			// last marker's location, then animates to zoom 10 over 2000 ms.
			if (!isSetPosition) {
				if (position != null) {
					isSetPosition = true;
					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 5));
					googleMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
				}
			}
		}
	}
	
	private void setMarker(boolean isMyInfo, final String telNo, final Location loc) {
		// The activity has been destroyed, so nothing is drawn.
		if (geocodeExecutor.isShutdown())
			return;
		final Geocoder gcd = new Geocoder(sipService, Locale.getDefault());
		final String header = isMyInfo ? "내" : Util.getUserName(sipService, telNo);
		
		// position is set at once, while the marker itself appears only after geocoding; markerPos
		// fixes this call's value for the task.
		position = new LatLng(loc.getLatitude(), loc.getLongitude());
		final LatLng markerPos = position;
		geocodeExecutor.execute(new Runnable() {
			@Override
			public void run() {
				String cityName = null;
				List<Address> addresses = null;
				try {
					// Asks for at least one address. An IOException or an empty result leaves
					// cityName null, which the title then prints as "null".
					addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
					if (addresses != null && !addresses.isEmpty()) {
						cityName = addresses.get(0).getLocality();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Location.getTime is in milliseconds since the epoch and is formatted in the
				// default time zone.
				Date date = new Date(loc.getTime());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // set  the format to string
				String formDate = sdf.format(date);
				
				// The title is the header and city, then one line each for provider, latitude,
				// longitude, altitude, accuracy, bearing, speed and fix time.
				final String strLocInfo = header + " 위치정보(" + cityName + ")\n" +
							 "\n소스 : "     + loc.getProvider() + 
						     "\n위도 : "     + loc.getLatitude() + 
						     "\n경도 : "     + loc.getLongitude() + 
						     "\n고도 : "     + loc.getAltitude() + 
						     "\n오차 : "     + loc.getAccuracy() + 
						     "\n방향 : "     + loc.getBearing() + 
						     "\n속도 : "     + loc.getSpeed() + 
						     "\n시간 : "     + formDate;
				
				// Marker calls and markerInfoList must run on the main thread, so the result is
				// posted to the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A known number gets its existing marker moved and retitled; re-showing
						// an open info window makes it display the new title.
						int pos = scanMarkerInfoList(telNo);
						if (pos < 0) {
							Marker marker = googleMap.addMarker(new MarkerOptions()
							.position(markerPos)
				            .title(strLocInfo));
							
							MarkerInfo info = new MarkerInfo();
							info.telNo = telNo;
							info.marker = marker;
							markerInfoList.add(info);
						} else {
							markerInfoList.get(pos).marker.setPosition(markerPos);
							markerInfoList.get(pos).marker.setTitle(strLocInfo);
							if (markerInfoList.get(pos).marker.isInfoWindowShown()) {
								markerInfoList.get(pos).marker.showInfoWindow();
							}
						}
					}
				});
			}
		});
	}
	
	private void changeMaker(boolean isMyInfo, String telNo) {
		// Own location comes from the service and a member's from the session. Nothing is drawn
		// when the service is unbound, there is no session or no location is found.
		Location loc = null;
		if (sipService != null && sipService.callManager.session != null) {
			if (isMyInfo) {
				loc = sipService.currentLocation;
			} else {
				loc = sipService.callManager.session.getMemberLocation(telNo);
			}
			
			if (loc != null) {
				setMarker(isMyInfo, telNo, loc);
			}
		}
	}
	
	/**
	 * Linear search that returns the first index whose telNo matches, or -1 if none does.
	 */
	private int scanMarkerInfoList(String telNo) {
		int pos = -1;
		for (int i = 0; i < markerInfoList.size(); i++) {
			if (markerInfoList.get(i).telNo.equals(telNo)) {
				pos = i;
				break;
			}
		}
		return pos;
	}
	
	/**
	 * Closes any earlier dialog, then starts a new one 100 ms later; exceptions from start are
	 * ignored.
	 */
	private void waitDo(int what) {
		if (dialog != null) {
			dialog.close();
		}
		dialog = new StatusDialog(this, handler);
		dialog.setInterval(30);
		dialog.setWhat(what);
		dialog.setMessage("Google Map Loading...");
		
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                	dialog.start();
                } catch (Exception e) {                   
                }
            }
        }, 100);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so messages and posted
	 * runnables run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MAP_INIT :
					initilizeMap();
					break;
				case MAP_MARKER :
					showMapContents();
					// After all markers are drawn, the dialog's runnable flag is set to false.
					dialog.setRunnable(false);
					break;
				default :
					break;	
			}
		}
	};
	
	private View.OnTouchListener mapTypeTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView iView = (ImageView)v;  
			int vid = 0;
			int action = event.getAction();
			
			// ACTION_DOWN shows the pressed image; ACTION_UP restores it and advances the map
			// type.
			if (action == MotionEvent.ACTION_DOWN) {
				vid = R.drawable.map_style_r;
			} else if (action == MotionEvent.ACTION_UP) {
				vid = R.drawable.map_style;
				if (googleMap != null) {
					mapType++;
					// The map types run NORMAL=1 to HYBRID=4, so after HYBRID the value 5 wraps
					// back to 1.
					if (mapType == GoogleMap.MAP_TYPE_HYBRID + 1) {
						mapType = GoogleMap.MAP_TYPE_NORMAL;
					}
					googleMap.setMapType(mapType);
				}
			}
			
			if (vid != 0) {
				iView.setImageResource(vid);  
				iView.invalidate();
			}
			// Returning true consumes every event, so later events in the same gesture keep coming
			// here.
			return true;
		}
	};
	
	private final BroadcastReceiver locInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ISMINE defaults to false, so a broadcast without it is treated as a member update
			// for TELNO.
			boolean isMyInfo = intent.getBooleanExtra("ISMINE", false);
			String telNo = intent.getStringExtra("TELNO");
			
			changeMaker(isMyInfo, telNo);
		}
	};
}
