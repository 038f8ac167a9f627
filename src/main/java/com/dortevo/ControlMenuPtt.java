/*
 * Runs a floating push-to-talk control as two overlay windows: a draggable tray button and a menu
 * panel of image buttons that toggle camera, audio output and video size, pick a video bitrate,
 * and start intercept, group, ad-hoc or map actions. Touches on the tray button either drag it or
 * toggle the menu, and the menu hides itself after 10 seconds without a touch. The code shares the
 * `isShowMenu`, `callStatus` and timer fields between touch callbacks and timer threads, so every
 * view change is posted to the service's main looper. Menu actions write their new state into
 * `sipService.chInfo` and persist it through `optionUpdate`.
 */
package com.dortevo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Timer;
import java.util.TimerTask;

public class ControlMenuPtt {
	private SipStackService sipService;
	/**
	 * Slots 0 to 14 hold `view11` through `view101` in the order the constructor fills them, so
	 * toggle pairs sit side by side: 2/3 camera, 4/5 audio output, 6/7 video size.
	 */
	private ImageView[] view = new ImageView[15];
	private WindowManager windowManager;
	private LinearLayout menuLayout;
	private Spinner bitrateSpinner;
	private WindowManager.LayoutParams params;
	private ImageButton trayBtn;
	private Timer aniTimer;
	private TimerTask aniTimeTask;
	/**
	 * Starts true so the `hideMenuLayout()` call at the end of the constructor really runs; while
	 * it is false, `hideMenuLayout()` does nothing.
	 */
	private boolean isShowMenu = true;
	/**
	 * Holds the last state given to `setTrayBtnImage`: 0 draws the static icon, 1 and 2 animate
	 * it. `hideMenuLayout` reapplies it to refresh the tray icon.
	 */
	private int callStatus = 1;
	/**
	 * Animation frame, kept in 1..5, where 1 is the plain icon and 2..5 are `pop_ptt_icon_1` to
	 * `_4`.
	 */
	private int aniPos = 1;
	/**
	 * Largest tray button x and y that keep it on screen; `optimizePosition` clamps to them.
	 */
	private int MAX_X = -1, MAX_Y = -1;
	private int posX = 0, posY = 0;
	/**
	 * Window position and raw touch point captured on ACTION_DOWN; each drag step is measured from
	 * these, not from the previous move, so rounding does not build up.
	 */
	private int PREV_X, PREV_Y;
	private float START_X, START_Y;
	/**
	 * Auto-hide timer. Any code that restarts it first cancels the old one, so at most one is
	 * pending, and `hideMenuLayout` cancels it once the menu is gone.
	 */
	private Timer overTimer;
	private TimerTask overTimeTask;
	
	/**
	 * Gives each menu button a pressed image on ACTION_DOWN and runs its action on ACTION_UP. It
	 * always returns true except in one case, so the view keeps getting the rest of the gesture.
	 */
	private View.OnTouchListener menuTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int vid = 0;
			ImageView iView = (ImageView)v;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				// A finger on the menu stops the countdown; ACTION_UP starts a fresh 10 second
				// one.
				if (overTimer != null) {
					overTimer.cancel();
					overTimer = null;
				}
				switch(v.getId()) {
				case R.id.view12:
					vid = R.drawable.pop_top_exit_p;
					break;
				case R.id.view21:
					// Returning false from ACTION_DOWN makes Android send no more events for this
					// gesture, so no ACTION_UP follows and the camera never switches.
					if (Util.isSupportFrontCamera() < 0) {
						sipService.callManager.showToast(sipService.getString(R.string.txt_front_camera_not_support));
						overTimer = new Timer();
						overTimeTask = new TimerTask() {
							@Override
							public void run() {
								hideMenuLayout();
							}
						};
						overTimer.schedule(overTimeTask, 10 * 1000, 10 * 1000);
						return false;
					}
					// A `vid` of 0 means the button is already the active side of its pair, so its
					// image stays as it is.
					vid = sipService.chInfo.isFrontCamera ? 0 : R.drawable.pop_btn_front_p;
					break;
				case R.id.view22:
					vid = sipService.chInfo.isFrontCamera ? R.drawable.pop_btn_rear_p : 0;
					break;
				case R.id.view31:
					// With a Bluetooth link the button stands for Bluetooth output, without one
					// for the speaker. Both use the same `isBluetoothMode` flag.
					if (sipService.isBtAudioConnected || sipService.isBtControlConnected)
						vid = sipService.chInfo.isBluetoothMode ? 0 : R.drawable.pop_btn_bluetooth_p;
					else
						vid = sipService.chInfo.isBluetoothMode ? 0 : R.drawable.pop_btn_speaker_p;
					break;
				case R.id.view32:
					vid = sipService.chInfo.isBluetoothMode ? R.drawable.pop_btn_receiver_p : 0;
					break;
				case R.id.view61:
					vid = sipService.chInfo.isVideoLarge ? 0 : R.drawable.pop_btn_large_p;
					break;
				case R.id.view62:
					vid = sipService.chInfo.isVideoLarge ? R.drawable.pop_btn_small_p : 0;
					break;
				case R.id.view71:
					vid = R.drawable.pop_btn_intercept_p;
					break;
				case R.id.view82:
					vid = R.drawable.main_menu_bitrate_icon_p;
					break;
				case R.id.view91:
					vid = _Phone._getIsPrivate() ? 0 : R.drawable.pop_btn_ptt_p;
					break;
				case R.id.view101:
					vid = R.drawable.pop_btn_location_p;
					break;
				case R.id.view86:
					vid = R.drawable.pop_btn_adhoc_p;
					break;
				}
				
				if (vid != 0) {
					iView.setImageResource(vid);
					iView.invalidate();
				}
				break;
			// `view81` and `view85` have no case here or above, so touching them only restarts the
			// auto-hide countdown.
			case MotionEvent.ACTION_UP :
				if (overTimer != null) {
					overTimer.cancel();
					overTimer = null;
				}
				overTimer = new Timer();
				overTimeTask = new TimerTask() {
					@Override
					public void run() {
						hideMenuLayout();
					}
				};
				// A 10 second delay and period. The repeat is normally cut short because
				// `hideMenuLayout` cancels `overTimer` when it runs.
				overTimer.schedule(overTimeTask, 10 * 1000, 10 * 1000);
				switch(v.getId()) {
				case R.id.view12:
					vid = R.drawable.pop_top_exit;
					break;
				case R.id.view21:
					// Each half of a toggle pair acts only when the other half is active. It
					// switches its partner to the unpressed image, calls the manager, flips the
					// flag and saves it as 1 or 0.
					if (!sipService.chInfo.isFrontCamera) {
						view[3].setImageResource(R.drawable.pop_btn_rear);
						view[3].invalidate();
						
						vid = R.drawable.pop_btn_front_p;
						sipService.callManager.changeCamera();
						sipService.chInfo.isFrontCamera = true;
						sipService.optionUpdate(sipService, "ch_front_camera", 1);
					}
					break;
				case R.id.view22:
					if (sipService.chInfo.isFrontCamera) {
						view[2].setImageResource(R.drawable.pop_btn_front);
						view[2].invalidate();
						
						vid = R.drawable.pop_btn_rear_p;
						sipService.callManager.changeCamera();
						sipService.chInfo.isFrontCamera = false;
						sipService.optionUpdate(sipService, "ch_front_camera", 0);
					}
					break;
				case R.id.view31:
					// Picks play mode 3 with a Bluetooth link and mode 2 without one. In both
					// cases it marks `isBluetoothMode` true and resets the receiver button
					// (`view32`, mode 1).
					if (sipService.isBtAudioConnected || sipService.isBtControlConnected) {
						if (!sipService.chInfo.isBluetoothMode) {
							view[5].setImageResource(R.drawable.pop_btn_receiver);
							view[5].invalidate();
							
							vid = R.drawable.pop_btn_bluetooth_p;
							sipService.callManager.changeAudioPlayMode(3);
							
							sipService.chInfo.isBluetoothMode = true;
							sipService.optionUpdate(sipService, "ch_bluetooth_mode", 1);
							
							sipService.callManager.broadcastSetupInfo(51);
						}
					}
					else {
						if (!sipService.chInfo.isBluetoothMode) {
							view[5].setImageResource(R.drawable.pop_btn_receiver);
							view[5].invalidate();
							
							vid = R.drawable.pop_btn_speaker_p;
							sipService.callManager.changeAudioPlayMode(2);
							
							sipService.chInfo.isBluetoothMode = true;
							sipService.optionUpdate(sipService, "ch_bluetooth_mode", 1);
							
							sipService.callManager.broadcastSetupInfo(51);
						}
					}
					break;
				case R.id.view32:
					if (sipService.chInfo.isBluetoothMode) {
						if (sipService.isBtAudioConnected || sipService.isBtControlConnected)
							view[4].setImageResource(R.drawable.pop_btn_bluetooth);
						else
							view[4].setImageResource(R.drawable.pop_btn_speaker);
						view[4].invalidate();
						
						vid = R.drawable.pop_btn_receiver_p;
						sipService.callManager.changeAudioPlayMode(1);
						
						sipService.chInfo.isBluetoothMode = false;
						sipService.optionUpdate(sipService, "ch_bluetooth_mode", 0);
						
						sipService.callManager.broadcastSetupInfo(51);
					}
					break;
				case R.id.view61:
					if (!sipService.chInfo.isVideoLarge) {
						view[7].setImageResource(R.drawable.pop_btn_small);
						view[7].invalidate();
						
						vid = R.drawable.pop_btn_large_p;
						sipService.callManager.changeVideo();
						sipService.chInfo.isVideoLarge = true;
						sipService.optionUpdate(sipService, "ch_video_large", 1);
					}
					break;
				case R.id.view62:
					if (sipService.chInfo.isVideoLarge) {
						view[6].setImageResource(R.drawable.pop_btn_large);
						view[6].invalidate();
						
						vid = R.drawable.pop_btn_small_p;
						sipService.callManager.changeVideo();
						sipService.chInfo.isVideoLarge = false;
						sipService.optionUpdate(sipService, "ch_video_large", 0);
					}
					break;
				case R.id.view71:
					vid = R.drawable.pop_btn_intercept;
					sipService.callManager.interceptPtt();
					break;
				case R.id.view82:
					vid = R.drawable.main_menu_bitrate_icon;
					// Stops auto-hide while the spinner's dropdown is open; `onItemSelected`
					// starts a new countdown after a choice.
					if (overTimer != null) {
						overTimer.cancel();
						overTimer = null;
					}
					
					bitrateSpinner.performClick();
					break;
				case R.id.view91:
					// When `_Phone._getIsPrivate()` is true, the button keeps no pressed image and
					// sends no request.
					if (!_Phone._getIsPrivate()) {
						vid = R.drawable.pop_btn_ptt;
						sipService.callManager.groupMemberRequest(sipService.callManager.session.groupNo);
					}
					break;
				case R.id.view101:
					vid = R.drawable.pop_btn_location;
					
					Intent mapIntent = new Intent(sipService, MapView.class);
					// NEW_TASK is needed because the activity is started from a service context,
					// not from an activity.
					mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					sipService.startActivity(mapIntent);
					break;
				case R.id.view86:
					vid = R.drawable.pop_btn_adhoc;
					sipService.callManager.groupRequestForList(false);
					break;
				}
				
				if (vid != 0) {
					iView.setImageResource(vid);
					iView.invalidate();
				}
				
				// The exit button hides the menu only after its released image is set.
				if (v.getId() == R.id.view12)
					hideMenuLayout();
				break;
			}
			
			return true;
		}
	};
	
	/**
	 * A tap on the tray button toggles the menu. It fires only when `touchListener` returns false
	 * on ACTION_UP, that is, when the touch was not a drag.
	 */
	private View.OnClickListener trayMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isShowMenu)
				hideMenuLayout();
			else
				showMenuLayout();
		}
	};
	
	public ControlMenuPtt (SipStackService service, WindowManager wm) {
		sipService = service;
		windowManager = wm;
		
		LayoutInflater layoutInflater = (LayoutInflater)sipService.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Configuration config = sipService.getResources().getConfiguration();
		// A 320x508 dp screen gets an alternate menu layout; every other configuration uses the
		// default one.
		if (config.screenHeightDp == 508 && config.screenWidthDp == 320)
			menuLayout = (LinearLayout) layoutInflater.inflate(R.layout.control_menu_ptt_other, null);
		else
			menuLayout = (LinearLayout) layoutInflater.inflate(R.layout.control_menu_ptt, null);
		// TYPE_PHONE lets the menu float over other apps, and FLAG_NOT_FOCUSABLE leaves key input
		// with the window below.
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		
		params.gravity = Gravity.CENTER;
		windowManager.addView(menuLayout, params);
		
		view[0] = (ImageView) menuLayout.findViewById(R.id.view11);
		view[1] = (ImageView) menuLayout.findViewById(R.id.view12);
		view[2] = (ImageView) menuLayout.findViewById(R.id.view21);
		view[3] = (ImageView) menuLayout.findViewById(R.id.view22);
		view[4] = (ImageView) menuLayout.findViewById(R.id.view31);
		view[5] = (ImageView) menuLayout.findViewById(R.id.view32);
		view[6] = (ImageView) menuLayout.findViewById(R.id.view61);
		view[7] = (ImageView) menuLayout.findViewById(R.id.view62);
		view[8] = (ImageView) menuLayout.findViewById(R.id.view71);
		view[9] = (ImageView) menuLayout.findViewById(R.id.view81);
		view[10] = (ImageView) menuLayout.findViewById(R.id.view82);
		view[11] = (ImageView) menuLayout.findViewById(R.id.view85);
		view[12] = (ImageView) menuLayout.findViewById(R.id.view86);
		view[13] = (ImageView) menuLayout.findViewById(R.id.view91);
		view[14] = (ImageView) menuLayout.findViewById(R.id.view101);

		// Every slot must be found in the inflated layout; a missing id leaves null here and this
		// loop throws.
		for (int i = 0; i < view.length; i++) {
			view[i].setOnTouchListener(menuTouchListener);
		}

		//setup bitrateSpinner
		BitrateItemSelectedListener listener = new BitrateItemSelectedListener();

		bitrateSpinner = (Spinner) menuLayout.findViewById(R.id.bitrate_spinner);
		bitrateSpinner.setOnItemSelectedListener(listener);

		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(sipService, R.array.video_bitrate_type, R.layout.spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bitrateSpinner.setAdapter(adapter);
		// The stored bitrate is 1-based and spinner positions are 0-based, hence the minus 1.
		// `onItemSelected` returns early when the position matches the stored value.
		bitrateSpinner.setSelection(sipService.streamInfo.videoBitrate - 1);

		// The same params object is then set up for the tray button. With top-left gravity, x and
		// y count from the screen's top-left corner.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		trayBtn = new ImageButton(sipService);
		trayBtn.setImageResource(R.drawable.pop_ptt_icon);
		trayBtn.setBackgroundColor(Color.argb(0, 0, 0, 0));

		DisplayMetrics matrix = new DisplayMetrics();
		sipService.wm.getDefaultDisplay().getMetrics(matrix);
		trayBtn.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		MAX_X = matrix.widthPixels - trayBtn.getMeasuredWidth();
		MAX_Y = matrix.heightPixels - trayBtn.getMeasuredHeight();
		// The start position is 10 by 20 dp converted to pixels. For example, a density of 2.0
		// gives x=20 and y=40.
		posX = (int)(10 * matrix.density);
		posY = (int)(20 * matrix.density);

		params.x = posX;
		params.y = posY;

		windowManager.addView(trayBtn, params);

		trayBtn.setOnClickListener(trayMenuClickListener);
		trayBtn.setOnTouchListener(touchListener);

		// Both layers start hidden, so the control shows nothing until `showBtnLayout` is called.
		hideMenuLayout();
		hideBtnLayout();
	}
	
	/**
	 * Maps spinner positions 0..5 to 1024, 768, 512, 256, 128 and 64 kbps. It stores the choice,
	 * applies it to a running video session and restarts the auto-hide countdown.
	 */
	private class BitrateItemSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (pos == sipService.streamInfo.videoBitrate - 1)
				return;

			// While the stack is off the choice is neither saved nor applied, though the spinner
			// still shows it.
			if (!sipService.isStackOn)
				return;

			int bitrate = 512000;
			String strItem = "512 kbps";
			String strBitrate = "512";
			// For example, pos 3 gives bitrate 256000, saved as "256 kbps", stored as
			// `videoBitrate` 4 and sent to `SetBitrate` as "256". A position outside 0..5 keeps
			// the 512 kbps defaults.
			switch(pos) {
				case 0: bitrate = 1024000; strItem = "1024 kbps"; strBitrate = "1024"; break;
				case 1: bitrate = 768000; strItem = "768 kbps"; strBitrate = "768"; break;
				case 2: bitrate = 512000; strItem = "512 kbps"; strBitrate = "512"; break;
				case 3: bitrate = 256000; strItem = "256 kbps"; strBitrate = "256"; break;
				case 4: bitrate = 128000; strItem = "128 kbps"; strBitrate = "128"; break;
				case 5: bitrate = 64000; strItem = "64 kbps"; strBitrate = "64"; break;
			}

			sipService.streamInfo.videoBitrate = pos + 1;
			sipService.optionUpdate(sipService, "video_bitrate", strItem);

			// `FFmpeg` is reset only during a video session; `SetBitrate` runs either way.
			if (sipService.callManager.session != null && sipService.callManager.session.getIsVideo()) {
				FFmpeg.resetBitrate(bitrate);
			}

			sipService.SetBitrate(strBitrate);
			
			if (overTimer != null) {
				overTimer.cancel();
				overTimer = null;
			}
			overTimer = new Timer();
			overTimeTask = new TimerTask() {
				@Override
				public void run() {
					hideMenuLayout();
				}
			};
			overTimer.schedule(overTimeTask, 10 * 1000, 10 * 1000);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	/**
	 * Runs on the main looper. It always stops any running animation before applying the new
	 * state, so two animation timers never run at once, and it records the state in `callStatus`
	 * last.
	 */
	public void setTrayBtnImage(int state) {
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (aniTimer != null) {
					aniTimer.cancel();
					aniTimer = null;
				}
				
				// State 0 draws a static icon, bright while the menu is shown and dimmed to alpha
				// 96 while hidden. 1 and 2 start a 200 ms frame timer running the cycle backward
				// and forward.
				switch(state) {
				case 0:
					trayBtn.setImageAlpha(isShowMenu ? 255 : 96);
					trayBtn.setImageResource(R.drawable.pop_ptt_icon);
					trayBtn.invalidate();
					break;
				case 1:
					aniTimer = new Timer();
					aniTimeTask = new TimerTask(){
		    			@Override
		    			public void run() {
		    				animateTrayBtn(false);
		    			}
		    		};
		    		aniPos = 1;
		    		aniTimer.schedule(aniTimeTask, 200, 200);
					break;
				case 2:
					aniTimer = new Timer();
					aniTimeTask = new TimerTask(){
		    			@Override
		    			public void run() {
		    				animateTrayBtn(true);
		    			}
		    		};
		    		// Starting at 5 makes the first forward tick wrap to 1. The backward cycle
		    		// starts at 1, so its first tick wraps to 5.
		    		aniPos = 5;
		    		aniTimer.schedule(aniTimeTask, 200, 200);
					break;
				}
				callStatus = state;
			}
		});
	}
	
	/**
	 * Called on the timer thread each 200 ms. It moves `aniPos` one step inside 1..5 and posts the
	 * frame change to the main looper.
	 */
	private void animateTrayBtn(final boolean isSend) {
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				// Forward goes 5, 1, 2, 3, 4, 5; backward goes 1, 5, 4, 3, 2, 1.
				if (isSend) {
					aniPos++;
					if (aniPos == 6)
						aniPos = 1;
				}
				else {
					aniPos--;
		    		if (aniPos == 0)
		    			aniPos = 5;
				}
				
				int bid = -1;
	    		
	    		switch(aniPos) {
	    		case 1: bid = R.drawable.pop_ptt_icon; break;
	    		case 2: bid = R.drawable.pop_ptt_icon_1; break;
	    		case 3: bid = R.drawable.pop_ptt_icon_2; break;
	    		case 4: bid = R.drawable.pop_ptt_icon_3; break;
	    		case 5: bid = R.drawable.pop_ptt_icon_4; break;
	    		}
	    		
	    		// Skips drawing once `callStatus` is 0, so a tick already posted before the idle
	    		// state was set cannot overwrite the static icon. The hidden-menu alpha here is
	    		// 126.
	    		if (callStatus != 0 && bid > 0) {
	    			trayBtn.setImageAlpha(isShowMenu ? 255 : 126);
	    			trayBtn.setImageResource(bid);
	    			trayBtn.invalidate();
	    		}
			}
		});
	}
	
	/**
	 * Drags the tray button. The return value on ACTION_UP decides whether the tap also reaches
	 * `trayMenuClickListener`.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				START_X = event.getRawX();
				START_Y = event.getRawY();
				PREV_X = posX; PREV_Y = posY;
				break;
			case MotionEvent.ACTION_MOVE:
				// For example, a touch starting at raw (100, 200) and moving to (130, 205) sets
				// posX = PREV_X + 30 and posY = PREV_Y + 5 before clamping.
				int move_x = (int)(event.getRawX() - START_X);
				int move_y = (int)(event.getRawY() - START_Y);
				posX = PREV_X + move_x;
				posY = PREV_Y + move_y;
				optimizePosition();
				params.x = posX;
				params.y = posY;
				windowManager.updateViewLayout(trayBtn, params);
				
				break;
			case MotionEvent.ACTION_UP:
				// A move of more than 10 px on either axis counts as a drag: returning true
				// consumes the event so no click fires. A smaller move returns false and the tap
				// toggles the menu.
				if (Math.abs(PREV_X - posX) > 10 || Math.abs(PREV_Y - posY) > 10) {
					return true;
				}
			}
			return false;
		}
	};
	
	/**
	 * Clamps the upper bounds first and zero last, so if MAX_X or MAX_Y were negative the position
	 * would end up at 0.
	 */
	private void optimizePosition() {
    	if (posX > MAX_X)
    		posX = MAX_X;
    	if (posY > MAX_Y)
    		posY = MAX_Y;
    	if (posX < 0)
    		posX = 0;
    	if (posY < 0)
    		posY = 0;
    }
	
	/**
	 * Checks `isShowMenu` on the calling thread, but changes views and clears the flag on the main
	 * looper. It also cancels auto-hide and shows the tray button.
	 */
	public void hideMenuLayout() {
		if (isShowMenu) {
			Handler h = new Handler(sipService.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					if (menuLayout == null)
						return;
					if (overTimer != null) {
						overTimer.cancel();
						overTimer = null;
					}
					
					menuLayout.setVisibility(View.GONE);
					trayBtn.setVisibility(View.VISIBLE);
					
					// Reapplies the current call state to dim the icon for the hidden menu. In an
					// animating state this also restarts the animation.
					setTrayBtnImage(callStatus);
					
					sipService.callManager.broadcastSetupInfo(50);
					
					isShowMenu = false;
				}
			});
		}
	}
	
	/**
	 * Before showing the menu, it redraws every toggle pair and the spinner from `chInfo`,
	 * `streamInfo` and the Bluetooth link flags. This keeps the images in step with state changed
	 * while the menu was hidden.
	 */
	public void showMenuLayout() {
		if (!isShowMenu) {
			Handler h = new Handler(sipService.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					if (menuLayout == null)
						return;
					view[0].setImageResource(R.drawable.pop_top_menu);
					
					if (sipService.chInfo.isFrontCamera) {
						view[2].setImageResource(R.drawable.pop_btn_front_p);
						view[3].setImageResource(R.drawable.pop_btn_rear);
					}
					else {
						view[2].setImageResource(R.drawable.pop_btn_front);
						view[3].setImageResource(R.drawable.pop_btn_rear_p);
					}
					
					if (sipService.isBtAudioConnected || sipService.isBtControlConnected) {
						if (sipService.chInfo.isBluetoothMode) {
							view[4].setImageResource(R.drawable.pop_btn_bluetooth_p);
							view[5].setImageResource(R.drawable.pop_btn_receiver);
						}
						else {
							view[4].setImageResource(R.drawable.pop_btn_bluetooth);
							view[5].setImageResource(R.drawable.pop_btn_receiver_p);
						}
					}
					else {
						if (sipService.chInfo.isBluetoothMode) {
							view[4].setImageResource(R.drawable.pop_btn_speaker_p);
							view[5].setImageResource(R.drawable.pop_btn_receiver);
						}
						else {
							view[4].setImageResource(R.drawable.pop_btn_speaker);
							view[5].setImageResource(R.drawable.pop_btn_receiver_p);
						}
					}
					
					if (sipService.chInfo.isVideoLarge) {
						view[6].setImageResource(R.drawable.pop_btn_large_p);
						view[7].setImageResource(R.drawable.pop_btn_small);
					}
					else {
						view[6].setImageResource(R.drawable.pop_btn_large);
						view[7].setImageResource(R.drawable.pop_btn_small_p);
					}
					
					// Matches the stored value, so `onItemSelected` returns early and the bitrate
					// is not applied again.
					bitrateSpinner.setSelection(sipService.streamInfo.videoBitrate - 1);
					
					menuLayout.setVisibility(View.VISIBLE);
					trayBtn.setVisibility(View.GONE);
					
					if (overTimer != null) {
						overTimer.cancel();
						overTimer = null;
					}
					overTimer = new Timer();
					overTimeTask = new TimerTask() {
						@Override
						public void run() {
							hideMenuLayout();
						}
					};
					// Starts the 10 second countdown after which an untouched menu hides itself.
					overTimer.schedule(overTimeTask, 10 * 1000, 10 * 1000);
					
					isShowMenu = true;
				}
			});
		}
	}
	
	public boolean getIsShowMenu() {
		return isShowMenu;
	}
	
	/**
	 * Hides the whole control. If the menu is open, it is closed first so its timer and state are
	 * reset, then the tray button is hidden.
	 */
	public void hideBtnLayout() {
		final Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (isShowMenu)
					hideMenuLayout();
				h.post(new Runnable() {
					@Override
					public void run() {
						trayBtn.setVisibility(View.GONE);
					}
				});
			}
		});
	}
	
	/**
	 * Shows only the tray button; the menu stays as it was.
	 */
	public void showBtnLayout() {
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				trayBtn.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Stops both timers so no posted hide or animation frame runs afterward, then removes the menu
	 * window and clears the field so a second call does not remove it again.
	 */
	public void close() {
		if (aniTimer != null) {
    		aniTimer.cancel();
    		aniTimer = null;
    	}
		if (overTimer != null) {
			overTimer.cancel();
			overTimer = null;
		}
		if (menuLayout != null) {
			windowManager.removeView(menuLayout);
			menuLayout = null;
		}
		if (trayBtn != null)
			windowManager.removeView(trayBtn);
	}
}
