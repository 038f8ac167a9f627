/*
 * Shows a floating push-to-talk overlay in its own system window, with status texts, a speaker
 * animation, a call timer and a drag-to-set volume booster gauge. The constructor inflates the
 * layout, adds it to the WindowManager hidden, and precomputes small and large frame sizes from
 * the display width. showAudioLayout and hideAudioLayout post their work to the service's main
 * looper. Timer callbacks also hop back to that looper before they touch views. The status area's
 * touch listener drags the small frame within fixed bounds. In channel mode, a double tap on it
 * toggles large mode, while the booster listeners map the bar's left margin to a booster factor on
 * the current session.
 */
package com.dortevo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Every field below is read and written from main-looper callbacks and touch listeners, and timer
 * threads only post back to that looper.
 */
public class AudioPtt {
	private SipStackService sipService = null;
	private WindowManager windowManager = null;
	public LinearLayout pttLayout = null;
	private ImageView audioView = null;
	public FrameLayout statusView = null;
	public LinearLayout statusInfo = null;
	private TextView statusSession = null;
	private TextView statusSpeaker = null;
	private TextView statusTime = null;
	private Timer timer = null;
	private Timer volTimer = null;
	private TimerTask task = null;
	private TimerTask volTask = null;
	private ImageView volumeSpeaker = null;
	private ImageView volumeMic = null;
	private ImageView volumeBg = null;
	private ImageView volumeCenter = null;
	private ImageView volumeBar = null;

	/**
	 * Left margin of the volume bar in pixels. It equals the step width multiplied by the booster
	 * factor, so factor 1.0 sits at one step.
	 */
	private int volPos = 0;
	private int timerCount = 0;
	/**
	 * Toggled by each press on the speaker or mic icon; when true, releasing that icon opens the
	 * gauge.
	 */
	private boolean isPressed = false;
	
	/**
	 * Time of the last channel-mode press that did not complete a double tap; 0 means no pending
	 * first tap.
	 */
	private long mTouchDownTime = 0;
	private boolean fDoubleTouch = false;	

	/**
	 * Audio view frame parameters
	 */
	private WindowManager.LayoutParams params = null;

	/**
	 * Small audio width & height
	 */
	private int smallWidth, smallHeight;
	/**
	 * Extra pixels added to both sides of the small overlay window, read from an integer resource.
	 */
	private int smallDensity = 0;

	/**
	 * Large audio width & height
	 */
	private int largeWidth, largeHeight;

	/**
	 * Small audio frame
	 */
	private FrameLayout.LayoutParams smallParams = null;

	/**
	 * Large audio frame
	 */
	private FrameLayout.LayoutParams largeParams = null;

	private FrameLayout.LayoutParams small_imageParams = null;

	private FrameLayout.LayoutParams large_imageParams = null;

	/**
	 * Starts true so the first small-mode show applies the small window size an extra time;
	 * changeAudio sets it again when leaving large mode.
	 */
	private boolean isLargeFrame = true;

	/**
	 * Audio position bounds and current position
	 */
	private int MAX_X = -1, MAX_Y = -1;
	/**
	 * Top-left of the small overlay in screen pixels, kept within 0..MAX_X and 0..MAX_Y by
	 * optimizePosition.
	 */
	private int posX = 0, posY = 0;

	/**
	 * Previous audio position
	 */
	private int PREV_X, PREV_Y;

	/**
	 * Start touch position
	 */
	private float START_X, START_Y;

	/**
	 * View Status values
	 */
	private int mode = NONE;
	/**
	 * Drag state for the status area: MOVE is set on a press only in small mode, and each release
	 * resets it to NONE.
	 */
	private static final int NONE = 0;
	private static final int MOVE = 1;

	/**
	 * Builds the whole overlay at once and adds it to the window manager, so close must run before
	 * this object is dropped.
	 */
	public AudioPtt(SipStackService _service, WindowManager _wm) {
		sipService = _service;
		windowManager = _wm;
		LayoutInflater inflater = (LayoutInflater) sipService
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Configuration configuration = sipService.getResources()
				.getConfiguration();
		// A configuration of exactly 320 by 508 dp gets an alternative layout; every other size
		// uses the default one.
		if (configuration.screenHeightDp == 508
				&& configuration.screenWidthDp == 320) {
			pttLayout = (LinearLayout) inflater.inflate(R.layout.audioptt_other,
					null);
		} else {
			pttLayout = (LinearLayout) inflater
					.inflate(R.layout.audioptt, null);
		}
		audioView = (ImageView) pttLayout.findViewById(R.id.audio_img);
		statusView = (FrameLayout) pttLayout.findViewById(R.id.statusLayout);
		statusView.setOnTouchListener(touchListener);
		statusInfo = (LinearLayout) pttLayout.findViewById(R.id.status_info);
		statusSession = (TextView) pttLayout.findViewById(R.id.textView1);
		statusSpeaker = (TextView) pttLayout.findViewById(R.id.textView2);
		statusTime = (TextView) pttLayout.findViewById(R.id.textView3);

		volumeSpeaker = (ImageView) pttLayout.findViewById(R.id.volbooster_speaker);
		volumeSpeaker.setOnTouchListener(btnTouchListner);
		
		volumeMic = (ImageView) pttLayout.findViewById(R.id.volbooster_mic);
		volumeMic.setOnTouchListener(btnTouchListner);

		volumeBg = (ImageView) pttLayout.findViewById(R.id.volbooster_bg);
		volumeCenter = (ImageView) pttLayout.findViewById(R.id.volbooster_center);
		volumeBar = (ImageView) pttLayout.findViewById(R.id.volbooster_bar);
		
		// Posted so it runs after the first layout pass. Before that, getHitRect would return an
		// empty rect. The rect is grown by 200 px on every edge, and the delegate is set on the
		// bar's parent so touches in that rect go to volumeBar.
		statusView.post(new Runnable() {
	        public void run() {
	            Rect bounds = new Rect();
	            volumeBar.getHitRect(bounds);
	            bounds.top    = bounds.top - 200;
	            bounds.right  = bounds.right + 200;
	            bounds.bottom = bounds.bottom + 200;
	            bounds.left   = bounds.left - 200;
	            TouchDelegate touchDelegate = new TouchDelegate(bounds, volumeBar);
	  
	            if (View.class.isInstance(volumeBar.getParent()))
	            {
	                ((View) volumeBar.getParent()).setTouchDelegate(touchDelegate);
	            }
	        }
	    });
		// The drag listener goes on the bar itself; the touch delegate posted above only widens
		// the area that reaches it.
		volumeBar.setOnTouchListener(volumeTouchListener);

		// Full width by content height, laid out from the top-left corner; showAudioLayout and
		// changeAudio later overwrite x, y, width and height on this same object.
		params = new WindowManager.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				0x688088,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		windowManager.addView(pttLayout, params);

		DisplayMetrics matrix = new DisplayMetrics();
		sipService.wm.getDefaultDisplay().getMetrics(matrix);
		
		// The small frame is a third of the screen width with an 11:9 height ratio. For example,
		// 1080 px wide gives 360 by 440, and the large frame gives 1080 by 1320.
		smallDensity = sipService.getResources().getInteger(R.integer.video_small_density);
		smallWidth = matrix.widthPixels * 1 / 3;
		smallHeight = smallWidth * 11 / 9;
		largeWidth = matrix.widthPixels;
		largeHeight = matrix.widthPixels * 11 / 9;
		// small size
		smallParams = new FrameLayout.LayoutParams(smallWidth, smallHeight);
		smallParams.setMargins(0, 0, 0, 0);
		// large size
		largeParams = new FrameLayout.LayoutParams(largeWidth, largeHeight);
		largeParams.setMargins(0, 0, 0, 0);
		// small & large image
		small_imageParams = new FrameLayout.LayoutParams(smallWidth * 9
				/ 10, smallWidth * 9 / 10);
		small_imageParams.gravity = Gravity.CENTER;
		small_imageParams.setMargins(0, 0, 0, 0);
		// The animation image fills 90% of the small frame width (324 px for a 360 px frame) but
		// half the screen width in the large frame (540 px at 1080).
		large_imageParams = new FrameLayout.LayoutParams(largeWidth / 2,
				largeWidth / 2);
		large_imageParams.gravity = Gravity.CENTER;
		large_imageParams.setMargins(0, 0, 0, 0);
		// Drag bounds keep the whole small frame on screen. At 1080 by 1920 px with a 360 by 440
		// frame, x stays within 0..720 and y within 0..1480.
		MAX_X = matrix.widthPixels - smallWidth;
		MAX_Y = matrix.heightPixels - smallHeight;

		// The overlay starts hidden; hideAudioLayout runs later on the main looper, so the window
		// is briefly attached before the post runs.
		hideAudioLayout();
		hideVolumeBooster();
	}

	/**
	 * Audio view optimize position
	 */
	private void optimizePosition() {
		// Clamps the upper bound first and the lower bound second, so a negative MAX would still
		// end at 0.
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
	 * The session's send flag picks the target: the mic factor while sending, the speaker factor
	 * otherwise. This matches getVolumeBooster, so the gauge edits the factor it shows.
	 */
	private void setVolumeBooster(float volume) {
		if( sipService.callManager.session.getIsSend() ){
			Session.setVolMicBooster(volume);
		}else{
			Session.setVolSpeakerBooster(volume);
		}
	}
	
	private float getVolumeBooster() {
		if( sipService.callManager.session.getIsSend() ){
			return Session.getVolMicBooster();
		}else{
			return Session.getVolSpeakerBooster();
		}
	}
	
	/**
	 * Rebuilds the gauge from the stored factor on the main looper. With a step resource of 1.5,
	 * the step is 36 px, and a factor of 2.5 puts the bar at a 90 px margin with a 90 px wide
	 * filled center.
	 */
	private void setVolumePos() {
		Handler h = new Handler(sipService.getMainLooper());
        h.post(
                new Runnable() {
                    @Override
                    public void run() {
        				float curVol = getVolumeBooster();
        				TypedValue outValue = new TypedValue();
        				sipService.getResources().getValue(R.dimen.volume_booster_step, outValue, true);
        				float volInt = outValue.getFloat();
        				// Base step in pixels before scaling by the dimension resource; it has the
        				// same value as VOLUME_STEP_BASIC, which the drag listener uses, so both
        				// map factors to pixels alike.
        				int volBasic = 24;

        				int volStep = (int) (volBasic * volInt);
        				volPos = (int)(volStep * curVol);

        				if( sipService.callManager.session.getIsSend() ){
        		            volumeCenter.setImageResource(R.drawable.volume_gauge_call);
        				}else{
        		            volumeCenter.setImageResource(R.drawable.volume_gauge);
        				}
        				
        				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) volumeBar.getLayoutParams();
        	            params.leftMargin = volPos;
        	            volumeBar.setLayoutParams(params);
        	            // The filled part of the gauge is as wide as the bar's margin, keeping its
        	            // height, so it ends where the bar begins.
        	            volumeCenter.setLayoutParams(new FrameLayout.LayoutParams(volPos, volumeCenter.getHeight()));

        	            volumeBar.invalidate();
        	            volumeCenter.invalidate();

        	            // Also makes the gauge visible and restarts its auto-hide countdown.
        	            showVolumeBooster();
                    }
                }
        );
	}
	
	/**
	 * Shows the gauge and the pressed icon for the current direction, then arms a timer that hides
	 * them. The timer does nothing when there is no session.
	 */
	private void showVolumeBooster() {
		if( sipService.callManager.session != null ){
			if( sipService.callManager.session.getIsSend() ){
				volumeMic.setImageResource(R.drawable.icon_volum_mike_p);
				volumeMic.setVisibility(View.VISIBLE);
				volumeSpeaker.setVisibility(View.INVISIBLE);
			}else{
				volumeMic.setVisibility(View.INVISIBLE);
				volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker_p);
				volumeSpeaker.setVisibility(View.VISIBLE);
			}
			volumeBg.setVisibility(View.VISIBLE);
	        volumeCenter.setVisibility(View.VISIBLE);
	        volumeBar.setVisibility(View.VISIBLE);
	        
	        // Canceling the old timer before arming a new one means each call restarts the 10
	        // second countdown.
	        if( volTimer != null ){
	        	volTimer.cancel();
	        	volTimer = null;
	        }
	        volTimer = new Timer();
	        volTask = new TimerTask() {
	            @Override
	            public void run() {
	            	Handler h = new Handler(sipService.getMainLooper());
	                h.post(
	                        new Runnable() {
	                            @Override
	                            public void run() {
	                            	volumeMic.setImageResource(R.drawable.icon_volum_mike);
	                            	volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
	                                volumeBg.setVisibility(View.INVISIBLE);
	                                volumeCenter.setVisibility(View.INVISIBLE);
	                                volumeBar.setVisibility(View.INVISIBLE);
	                                // The hide task cancels its own timer, so the 1 second repeat
	                                // never fires a second time after the first run.
	                                if( volTimer != null ){
	                                	volTimer.cancel();
	                                	volTimer = null;
	                                }
	                            }
	                        }
	                );
	            }
	        };
	        // First run after 10 s with a 1 s period; the task above ends it on its first run.
	        volTimer.schedule(volTask, 10000, 1000);
		}        
	}
	
	/**
	 * Hides the gauge and both icons at once, synchronously, so callers must already be on the
	 * main thread.
	 */
	private void hideVolumeBooster() {
		volumeSpeaker.setVisibility(View.INVISIBLE);
        volumeBg.setVisibility(View.INVISIBLE);
        volumeCenter.setVisibility(View.INVISIBLE);
        volumeBar.setVisibility(View.INVISIBLE);
        volumeMic.setVisibility(View.INVISIBLE);
	}

	/**
	 * Posted to the main looper so background callers can use it. Besides hiding the window, it
	 * stops the call timer, hides the booster, and clears the icon toggle.
	 */
	public void hideAudioLayout() {
		Handler h = new Handler(sipService.getMainLooper());
        h.post(
                new Runnable() {
                    @Override
                    public void run() {
            			pttLayout.setVisibility(View.INVISIBLE);
            			if (sipService.callManager.session != null) {
            				// The control menu's buttons are hidden only when the session is
            				// neither receiving nor sending.
            				if (!sipService.callManager.session.getIsReceive() && !sipService.callManager.session.getIsSend()) {
            					sipService.controlMenu.hideBtnLayout();
            				}
            			}
            			if (timer != null) {
            				timer.cancel();
            				timer = null;
            			}
            			hideVolumeBooster();
            			isPressed = false;
                    }
                }
        );
	}

	/**
	 * Fills the status texts, starts the animation and the seconds counter, then sizes the window
	 * for large or small mode and reapplies the audio route. It assumes a current session, read
	 * inside the posted runnable.
	 */
	public void showAudioLayout() {
		Handler h = new Handler(sipService.getMainLooper());
        h.post(
                new Runnable() {
                    @Override
                    public void run() {
                		// set speaker information
                		String speaker = sipService.callManager.session
                				.getPttSpeaker();

                		// In large mode the unpressed mic icon is shown while sending and the
                		// speaker icon otherwise.
                		if(sipService.chInfo.isVideoLarge){
                			if (sipService.callManager.session.getIsSend()) {
                				volumeMic.setImageResource(R.drawable.icon_volum_mike);
                				volumeMic.setVisibility(View.VISIBLE);
                				volumeSpeaker.setVisibility(View.INVISIBLE);
                			}else {
                				volumeMic.setVisibility(View.INVISIBLE);
                				volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
                				volumeSpeaker.setVisibility(View.VISIBLE);
                			}
                		}
                		
                		// if onePTT
                		boolean onePTT = false;
                		String callNo;
                		// Outgoing calls (type "O") take the called number; any other type takes
                		// the display name.
                		if (sipService.callManager.session.sessionInfo.callType
                				.equals("O")) {
                			callNo = sipService.callManager.session.sessionInfo.calledNumber;
                		} else {
                			callNo = sipService.callManager.session.sessionInfo.displayName;
                		}

                		// A leading '*' marks a one-to-one PTT. Outgoing numbers drop the star,
                		// for example "*1234" becomes "1234", while incoming ones switch to the
                		// caller's number.
                		if (callNo.charAt(0) == '*') {
                			onePTT = true;
                			if (sipService.callManager.session.sessionInfo.callType
                					.equals("O")) {
                				callNo = callNo.substring(1);
                			} else {
                				callNo = sipService.callManager.session.sessionInfo.callerTelNo;
                			}
                		}
                		String uName = "";
                		// For one-to-one sessions the peer's name is shown; otherwise the name is
                		// that of the current speaker.
                		if (onePTT) {
                			uName = Util.getUserName(sipService, callNo);
                		} else {
                			uName = Util.getUserName(sipService, speaker);
                		}

                		// show information
                		// if channel mode
                		if( sipService.callManager.session.getIsChannelMode() ){
                			// Channel mode also shows the control menu's buttons, which
                			// hideAudioLayout hides again once the session is idle.
                			statusSession.setText(sipService.getResources()
                					.getString(R.string.status_channel) + callNo);
                			if( sipService.callManager.session.getPttSpeaker().isEmpty() ){
                				statusSpeaker.setText("");
                			}else{
                				statusSpeaker.setText(sipService.getResources()
                						.getString(R.string.status_speaker) + uName);
                			}
                			sipService.controlMenu.showBtnLayout();
                		} else if (onePTT) {
                			statusSession.setText(sipService.getResources()
                					.getString(R.string.status_private) + uName);
                			statusSpeaker.setText("");
                		} else {
                			statusSession.setText(sipService.getResources()
                					.getString(R.string.status_group) + callNo);
                			if( sipService.callManager.session.getPttSpeaker().isEmpty() ){
                				statusSpeaker.setText("");
                			}else{
                				statusSpeaker.setText(sipService.getResources()
                						.getString(R.string.status_speaker) + uName);
                			}
                		}

                		int imageResource;
                		// The animation is chosen by whether someone holds the floor: an empty
                		// speaker uses the voice animation.
                		if( speaker.isEmpty() ){
                			imageResource = R.anim.voice_animation;
                		}else{
                			imageResource = R.anim.speaker_animation;
                		}
                		audioView.setBackgroundResource(imageResource);
                		AnimationDrawable frameAnimation = (AnimationDrawable) audioView.getBackground();
                		frameAnimation.start();

                		statusTime.setText(sipService.getResources().getString(R.string.status_time)+"00:00");

                		// Restarting from zero on each show makes the displayed time count from
                		// this call, not from an earlier session.
                		if (timer != null) {
                			timer.cancel();
                			timer = null;
                		}				
                		timerCount = 0;
                		timer = new Timer();
                		task = new TimerTask() {
                			@Override
                			public void run() {
                            	Handler h = new Handler(sipService.getMainLooper());
                                h.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                    			// The increment runs on the main looper, so the
                                    			// count is only changed there; after one second the
                                    			// label reads the formatted 1.
                                    			AudioPtt.this.displayTime(++timerCount);
                                            }
                                        }
                                );
                			}
                		};
                		// First tick after one second, then once a second until hideAudioLayout or
                		// close cancels it.
                		timer.schedule(task, 1000, 1000);

                		// Large mode pins the window to the top-left at full width, 30 px taller
                		// than the frame. Small mode restores the dragged position.
                		if (sipService.chInfo.isVideoLarge) {
                			params.x = 0;
                			params.y = 0;
                			params.width = largeWidth;
                			params.height = largeHeight + 30;
                			windowManager.updateViewLayout(pttLayout, params);
                			statusView.setLayoutParams(largeParams);
                			audioView.setLayoutParams(large_imageParams);
                			statusInfo.setVisibility(View.VISIBLE);
                		} else {
                			params.x = posX;
                			params.y = posY;
                			params.width = smallWidth + smallDensity;
                			params.height = smallHeight + smallDensity;
                			windowManager.updateViewLayout(pttLayout, params);
                			// After the size is applied, isLargeFrame is cleared, so only the
                			// first small-mode show after a large frame passes this branch.
                			if(isLargeFrame){
                				params.width = smallWidth + smallDensity;
                				params.height = smallHeight + smallDensity;
                				windowManager.updateViewLayout(pttLayout, params);
                				isLargeFrame = false;
                			}
                			// layout size
                			statusView.setLayoutParams(smallParams);
                			audioView.setLayoutParams(small_imageParams);
                			statusInfo.setVisibility(View.GONE);
                		}
                		pttLayout.setVisibility(View.VISIBLE);
                		// Routing is reapplied on each show, since Bluetooth state may have
                		// changed since the last call.
                		changeAudioMode();
                    }
                }
        );

	}

	/**
	 * Audio view close
	 */
	public void close() {
		// Safe to call twice: the nulled fields make a second call skip both steps.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (pttLayout != null) {
			windowManager.removeView(pttLayout);
			pttLayout = null;
		}
	}

	/**
	 * Display Status time
	 * 
	 * @param count elapsed seconds
	 */
	private void displayTime(int count) {
		String duTime;
		duTime = Util.cySecTime(count);
		// The text after the first three characters of the formatted duration is shown after the
		// time label.
		statusTime.setText(sipService.getResources().getString(R.string.status_time)+duTime.substring(3));
	}

	/**
	 * Picks a play mode from touch support, Bluetooth connection and the Bluetooth option. Mode 3
	 * is requested only when SCO is not already on, mode 2 only when Bluetooth mode is set but
	 * nothing is connected, and mode 1 in every remaining case.
	 */
	private void changeAudioMode() {
		if (sipService.isTouchEnable) {
			if (sipService.isBtAudioConnected
					|| sipService.isBtControlConnected) {
				if (sipService.chInfo.isBluetoothMode) {
					AudioManager am = (AudioManager) sipService.getSystemService(Context.AUDIO_SERVICE);
					if (am.isBluetoothScoOn() != true) {
						sipService.callManager.changeAudioPlayMode(3);
					}
				} else {
					sipService.callManager.changeAudioPlayMode(1);
				}
			} else {
				if (sipService.chInfo.isBluetoothMode) {
					sipService.callManager.changeAudioPlayMode(2);
				} else {
					sipService.callManager.changeAudioPlayMode(1);
				}
			}
		} else {
			sipService.callManager.changeAudioPlayMode(1);
		}
	}

	/**
	 * Drags the small frame and, in channel mode, turns a double tap into a switch between small
	 * and large mode. It consumes every event.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			switch (arg1.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Dragging is armed only in small mode; in large mode a press only counts toward a
				// double tap.
				if (!sipService.chInfo.isVideoLarge) {
					START_X = arg1.getRawX();
					START_Y = arg1.getRawY();
					PREV_X = posX;
					PREV_Y = posY;
					mode = MOVE;
				}
				if( sipService.callManager.session != null ){
					if( sipService.callManager.session.getIsChannelMode() ){
						long curTime = System.currentTimeMillis();
						// A second press within 250 ms of the stored one marks a double tap
						// without updating the stored time; otherwise this press becomes the new
						// first tap.
						if( mTouchDownTime > 0 && (curTime - mTouchDownTime) < 250 ){
							fDoubleTouch = true;
						}else{
							mTouchDownTime = curTime;
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == MOVE) {
					int x_diff_move = (int) (arg1.getRawX() - START_X);
					int y_diff_move = (int) (arg1.getRawY() - START_Y);

					// The offset is from the press point, not from the previous move, so rounding
					// does not build up. A press at 100 followed by a move to 160 shifts posX by
					// 60 from PREV_X.
					posX = PREV_X + x_diff_move;
					posY = PREV_Y + y_diff_move;

					optimizePosition();
					// layout position
					params.x = posX;
					params.y = posY;
					windowManager.updateViewLayout(pttLayout, params);
				}
				break;
			case MotionEvent.ACTION_UP:
				// The switch happens on release, after the frame has been resized by changeAudio
				// while the large-mode flag still holds its old value.
				if (fDoubleTouch) {
					changeAudio();
					sipService.callManager.changeVideo();

					// Entering large mode saves the option and brings up the EveryTalk activity;
					// leaving it saves 0 and broadcasts a finish request to that activity.
					if (!sipService.chInfo.isVideoLarge) {
						sipService.chInfo.isVideoLarge = true;
						sipService.optionUpdate(sipService, "ch_video_large", 1);
						Intent in = new Intent(sipService, EveryTalk.class);
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						sipService.startActivity(in);
					} else {
						sipService.chInfo.isVideoLarge = false;
						sipService.optionUpdate(sipService, "ch_video_large", 0);
						Intent finishEveryTalkIntent = new Intent("com.dortevo.EveryTalkFinish");
						sipService.sendBroadcast(finishEveryTalkIntent);
					}
					
					// Both are cleared so the next press starts a new double-tap sequence.
					fDoubleTouch = false;
					mTouchDownTime = 0;
				}
					// Cleared on every release, so a move after release does nothing.
					mode = NONE;
				break;
			}
			return true;
		}
	};

	/**
	 * Resizes the window to the opposite of the current large-mode flag but does not change that
	 * flag; the touch listener flips it right after calling this.
	 */
	public void changeAudio() {
		if (sipService.chInfo.isVideoLarge) {
			params.x = posX;
			params.y = posY;
			params.width = smallWidth + smallDensity;
			params.height = smallHeight + smallDensity;
			windowManager.updateViewLayout(pttLayout, params);
			statusView.setLayoutParams(smallParams);
			audioView.setLayoutParams(small_imageParams);
			statusInfo.setVisibility(View.GONE);
			isLargeFrame = true;
			hideVolumeBooster();
		} else {
			params.x = 0;
			params.y = 0;
			params.width = largeWidth;
			params.height = largeHeight + 30;
			windowManager.updateViewLayout(pttLayout, params);
			statusView.setLayoutParams(largeParams);
			audioView.setLayoutParams(large_imageParams);
			statusInfo.setVisibility(View.VISIBLE);
			isLargeFrame = false;
			showVolumeBooster();
		}
	}
	
	/**
	 * Maps horizontal drags on the bar to a booster factor between 1.0 and 10.0. Input is ignored
	 * unless the service has started and the black view is hidden.
	 */
	private OnTouchListener volumeTouchListener = new OnTouchListener() {
        private int x_prev;
        private int x_start;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	if(sipService.getServiceStarted() && !sipService.blackView.getIsShow()){
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                	Vibrator v2 = (Vibrator) sipService.getSystemService(Context.VIBRATOR_SERVICE);
	                	long[] pattern = {200, 50};
	                	v2.vibrate(pattern, -1);
	                    // get x start position
	                    x_start = (int) event.getRawX();
	                    // The bar's current margin at press time; moves add the finger's raw
	                    // offset to it.
	                    x_prev = volPos;
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                    // calculate x
	                    volPos = x_prev + ((int) event.getRawX() - x_start);
	                    
	    				// The step scale is read again on each move from the dimension resource,
	    				// as in setVolumePos.
	    				TypedValue outValue = new TypedValue();
	    				sipService.getResources().getValue(R.dimen.volume_booster_step, outValue, true);
	    				float volInt = outValue.getFloat();

	                    int volStep = (int) (VOLUME_STEP_BASIC * volInt);
	                    // show and calculate
	                    if( volPos <= volStep ){
	                        // At or below one step, the factor pins to 1.0 and setVolumePos
	                        // redraws the gauge from it.
	                        volPos = volStep;
	                        setVolumeBooster(1.0f);
	                        setVolumePos();
	                    }else if( volPos >= (int)(VOLUME_MAX_BASIC * volInt) ){
	                        // With a scale of 1.5 the ceiling is 360 px, and the factor pins to
	                        // 10.0, which equals 360 divided by the 36 px step.
	                        volPos = (int)(VOLUME_MAX_BASIC * volInt);
	                        setVolumeBooster(10.0f);
	                        setVolumePos();
	                    }else if( volPos > (volumeBg.getWidth() - volumeBar.getWidth()) ){
	                    	// Past the gauge width the margin is clamped, but on this event
	                    	// neither the layout nor the factor changes.
	                    	volPos = volumeBg.getWidth() - volumeBar.getWidth();
	                    }else{
		                    // The bar and the filled center are moved directly here instead of
		                    // through setVolumePos, so the update shows at once during the drag.
		                    volumeCenter.setLayoutParams(new FrameLayout.LayoutParams(volPos, volumeCenter.getHeight()));

	    		            volumeCenter.invalidate();

	                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
	                        layoutParams.leftMargin = volPos;
	                        volumeBar.setLayoutParams(layoutParams);

	                        volumeBar.invalidate();

	                        // Factor is margin over step: 90 px with a 36 px step gives 2.5.
	                        float volResult = (float) volPos / (float) volStep;
	                        
	                        setVolumeBooster(volResult);
	                        
	                        showVolumeBooster();
	                    }
	                    break;
	                case MotionEvent.ACTION_UP:
	                    // Release only restarts the auto-hide countdown; the factor was already
	                    // stored during the moves.
	                    showVolumeBooster();
	                    break;
	                default:
	                    break;
	            }
        	}

            return true;
        }
    };
    
	/**
	 * The speaker and mic icons act as toggles. A press flips isPressed and shows the pressed
	 * image with a hint toast, and a release opens the gauge or hides it according to the new
	 * state.
	 */
	private OnTouchListener btnTouchListner = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int imageID = 0;
			ImageView btnView = (ImageView) v;
			
			int vid;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				vid = btnView.getId();
				switch (vid) {
				case R.id.volbooster_speaker:
					// The two icons share one flag, so a press on either flips the same state.
					isPressed = !isPressed;
					imageID = R.drawable.icon_volum_speaker_p;
					if( isPressed ){
						Toast.makeText(sipService, sipService.getString(R.string.txt_volume_booster_speaker), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.volbooster_mic:
					isPressed = !isPressed;
					imageID = R.drawable.icon_volum_mike_p;
					if( isPressed ){
						Toast.makeText(sipService, sipService.getString(R.string.txt_volume_booster_mic), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
				break;
			// On release, the pressed image from the press stays until a later show or hide
			// replaces it, since imageID is 0 here.
			case MotionEvent.ACTION_UP:
				vid = btnView.getId();
				switch (vid) {
				case R.id.volbooster_speaker:
					if( isPressed ){
						// The gauge is redrawn from the stored factor, which also starts its
						// auto-hide.
						setVolumePos();
					}else{
			        	volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
			            volumeSpeaker.setVisibility(View.VISIBLE);
			            
			            volumeBg.setVisibility(View.INVISIBLE);
		                volumeCenter.setVisibility(View.INVISIBLE);
		                volumeBar.setVisibility(View.INVISIBLE);
					}
					break;
				case R.id.volbooster_mic:
					if( isPressed ){
						setVolumePos();
					}else{
						volumeMic.setImageResource(R.drawable.icon_volum_mike);
			            volumeMic.setVisibility(View.VISIBLE);
			            
			            volumeBg.setVisibility(View.INVISIBLE);
		                volumeCenter.setVisibility(View.INVISIBLE);
		                volumeBar.setVisibility(View.INVISIBLE);
					}

		            break;
				default:
					break;
				}
		        break;
			default:
				break;
		}

		// Only a press sets an image ID, so the icon image changes only on the press.
		if (imageID != 0) {
			btnView.setImageResource(imageID);
			btnView.invalidate();
		}

		return true;
		}
	};

	/**
	 * Pixel limits before scaling by the step resource: the maximum is ten steps, matching the
	 * 10.0 factor ceiling.
	 */
	private final int VOLUME_MAX_BASIC = 240;
	private final int VOLUME_STEP_BASIC = 24;


}
