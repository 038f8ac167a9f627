/*
 * Runs a floating push-to-talk video overlay: the constructor inflates a layout and adds it to the
 * WindowManager as a non-focusable phone-type window, which then switches between a large
 * full-width frame with status text and a small draggable frame. showVideoLayout and
 * hideVideoLayout post their work to the main looper; showing fills the status lines from the
 * current session, starts a one-second elapsed-time timer, sizes the frames through
 * setWindowDimension and picks audio routing. Touches on myView drag the small window, pinch-zoom
 * the camera, or in channel mode toggle the frame size on a double tap. A booster slider maps its
 * thumb offset to a gain for the mic while sending and the speaker otherwise, hiding itself after
 * ten idle seconds. close removes the window and stops the elapsed timer.
 */
package com.dortevo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPtt {
	private SipStackService sipService;
	private WindowManager windowManager;
	/**
	 * Cleared by showVideoLayout after it shrinks the window in small mode, and set again when
	 * changeVideo shrinks the frame; the small-mode resize in showVideoLayout only runs while this
	 * is true.
	 */
	private boolean isLargeFrame = true;
	private static final int NONE = 0;
	private static final int ZOOM = 1;
	private static final int MOVE = 2;
	/**
	 * Gesture state for myView: MOVE is set on a down while the video is small, ZOOM when a second
	 * finger lands more than 10 px from the first, and NONE on any up.
	 */
	private int mode = NONE;
	/**
	 * Left margin of the booster thumb in pixels, also used as the width of the filled gauge; the
	 * gain is this divided by one step width.
	 */
	private int volPos = 0;
	private float oldDist;
	private Timer timer;
	private TimerTask task;
	/**
	 * Seconds since the last showVideoLayout, incremented on the main thread by each timer tick.
	 */
	private int timerCount = 0;

	/**
	 * Largest window x and y that keep the small frame on screen; -1 until setWindowDimension
	 * runs, which the constructor calls before any drag can happen.
	 */
	private int MAX_X = -1;
	private int MAX_Y = -1;

	private WindowManager.LayoutParams params;
	public LinearLayout pttLayout;
	public FrameLayout statusView;
	public FrameLayout myView;
	public FrameLayout othersView;
	public FrameLayout alphaView;

	public LinearLayout statusLayout;
	private TextView statusSession;
	private TextView statusSpeaker;
	private TextView statusTime;
	private ImageView volumeSpeaker;
	private ImageView volumeMic;
	private ImageView volumeBg;
	private ImageView volumeCenter;
	private ImageView volumeBar;

	private FrameLayout.LayoutParams largeParams;
	private int largeWidth;
	private int largeHeight;
	private FrameLayout.LayoutParams smallParams;
	private int smallWidth;
	private int smallHeight;
	/**
	 * Top-left of the small window, kept across frame switches so it reopens where it was dragged.
	 */
	private int posX = 0;
	private int posY = 0;

	/**
	 * Window position and raw touch point captured on ACTION_DOWN; each move applies the finger
	 * travel as a delta from these.
	 */
	private int PREV_X;
	private int PREV_Y;
	private float START_X;
	private float START_Y;

	private boolean isShown = false;

	/**
	 * Extra pixels added to both small-window dimensions, read from an integer resource.
	 */
	private int smallDensity = 0;
	private AlphaAnimation alpha;
	private Timer volTimer;
	private TimerTask volTask;
	/**
	 * Shared by the speaker and mic icons and toggled by every press on either; on release, true
	 * shows the slider and false hides it.
	 */
	private boolean isPressed = false;

	/**
	 * Time of the last counted tap; a second down within 250 ms sets fDoubleTouch, which the
	 * following up consumes.
	 */
	private long mTouchDownTime = 0;
	private boolean fDoubleTouch = false;

	public VideoPtt(SipStackService service, WindowManager wm) {
		this.sipService = service;
		this.windowManager = wm;

		LayoutInflater inflater = (LayoutInflater)sipService.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Configuration config = sipService.getResources().getConfiguration();

		// One exact screen size in dp gets an alternate layout; every other screen uses the
		// default one.
		if ((config.screenHeightDp == 508) && (config.screenWidthDp == 320))
			pttLayout= (LinearLayout) inflater.inflate(R.layout.videoptt_other, null);
		else
			pttLayout= (LinearLayout) inflater.inflate(R.layout.videoptt, null);

		// TYPE_PHONE lets the view float above other apps, and FLAG_NOT_FOCUSABLE leaves key input
		// to the window beneath; the remaining flags keep the screen on and show the overlay over
		// the lock screen.
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				PixelFormat.TRANSLUCENT);

		// TOP|LEFT gravity makes params.x and params.y absolute offsets from the screen's
		// top-left, which the drag clamping in optimizePosition assumes.
		params.gravity = (Gravity.TOP | Gravity.LEFT);

		windowManager.addView(pttLayout, params);

		statusView = (FrameLayout)pttLayout.findViewById(R.id.statusFrame);
		myView = (FrameLayout)pttLayout.findViewById(R.id.frameLayout1);
		othersView = (FrameLayout)pttLayout.findViewById(R.id.frameLayout2);
		alphaView = (FrameLayout)pttLayout.findViewById(R.id.frameLayout3);

		statusLayout = (LinearLayout)pttLayout.findViewById(R.id.statusLayout);
		statusSession = (TextView)pttLayout.findViewById(R.id.textView1);
		statusSpeaker = (TextView)pttLayout.findViewById(R.id.textView2);
		statusTime = (TextView)pttLayout.findViewById(R.id.textView3);

		volumeSpeaker = (ImageView)pttLayout.findViewById(R.id.volbooster_speaker);
		volumeSpeaker.setOnTouchListener(btnTouchListner);
		volumeMic = (ImageView)pttLayout.findViewById(R.id.volbooster_mic);
		volumeMic.setOnTouchListener(btnTouchListner);
		volumeBg = (ImageView)pttLayout.findViewById(R.id.volbooster_bg);
		volumeCenter = (ImageView)pttLayout.findViewById(R.id.volbooster_center);
		volumeBar = (ImageView)pttLayout.findViewById(R.id.volbooster_bar);
		
		statusView.post(new Runnable() {
			
			@Override
			public void run() {
				Rect touchRect = new Rect();
				volumeBar.getHitRect(touchRect);
				// The hit rect is grown by 200 pixels on every edge. This runs after layout,
				// because getHitRect is empty before it.
				touchRect.bottom += 200;
				touchRect.top -= 200;
				touchRect.left -= 200;
				touchRect.right += 200;
				
				TouchDelegate touchDelegate = new TouchDelegate(touchRect, volumeBar);
				// The delegate is attached to the thumb's parent only when that parent is a View,
				// so touches inside the grown rect reach volumeBar's listener.
				if(View.class.isInstance(volumeBar.getParent())){
					((View)volumeBar.getParent()).setTouchDelegate(touchDelegate);
				}
			}
		});
		
		volumeBar.setOnTouchListener(volumeTouchListener);

		myView.setOnTouchListener(touchListener);

		// Computed here so the frame params and MAX_X/MAX_Y are valid before the first show or
		// drag.
		setWindowDimension();

		smallDensity = sipService.getResources().getInteger(R.integer.video_small_density);

		// Fades alphaView from opaque to clear over three seconds; fillAfter keeps it clear
		// afterwards. It is only started while receiving.
		alpha = new AlphaAnimation(1f, 0f);
		alpha.setDuration(3000);
		alpha.setFillAfter(true);

		// Both hides are asynchronous in effect for the layout, since hideVideoLayout posts to the
		// main looper.
		hideVideoLayout();
		hideVolumeBooster();
	}

	/**
	 * Routes the gain to the mic booster while the session is sending, otherwise to the speaker
	 * booster; callManager.session must be non-null here.
	 */
	private void setVolumeBooster(float value) {
		if(sipService.callManager.session.getIsSend()) {
			Session.setVolMicBooster(value);
		} else {
			Session.setVolSpeakerBooster(value);
		}
	}

	private float getVolumeBooster() {
		if(sipService.callManager.session.getIsSend()) {
			return Session.getVolMicBooster();
		} else {
			return Session.getVolSpeakerBooster();
		}
	}

	/**
	 * Sizes volumeCenter to volPos pixels wide as the filled part of the gauge and moves the
	 * touched view's left margin to volPos, applying those params to volumeBar.
	 */
	private void moveVolumeThumb(View v) {
		volumeCenter.setLayoutParams(new FrameLayout.LayoutParams(volPos, volumeCenter.getHeight()));
		volumeCenter.invalidate();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
		lp.leftMargin = volPos;
		volumeBar.setLayoutParams(lp);
		volumeBar.invalidate();
	}

	/**
	 * Drag handler for the thumb; x_start and x_prev hold the raw finger x and thumb offset from
	 * ACTION_DOWN. While the service is not started or blackView is shown, events are consumed and
	 * ignored.
	 */
	private View.OnTouchListener volumeTouchListener = new View.OnTouchListener() {
		private int x_start;
		private int x_prev;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (sipService.getServiceStarted() && !sipService.blackView.getIsShow()) {
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					Vibrator v2 = (Vibrator)sipService.getSystemService(Context.VIBRATOR_SERVICE);
					long[] pattern = { 200, 50 };
					v2.vibrate(pattern, -1);

					x_start = (int)event.getRawX();
					x_prev = volPos;
					break;
				case MotionEvent.ACTION_MOVE:
					// Raw screen x is used so the delta does not shift as the thumb itself moves
					// under the finger.
					volPos = x_prev + (int)event.getRawX() - x_start;

					TypedValue outValue = new TypedValue();
					sipService.getResources().getValue(R.dimen.volume_booster_step, outValue, true);
					float volInt = outValue.getFloat();

					int volBasic = 24;
					int volMax = 240;
					// One step is 24 px scaled by the volume_booster_step resource, and the top of
					// the range is ten steps. With a scale of 1.5, volStep is 36, the max is 360,
					// and volPos 108 gives a gain of 3.0.
					int volStep = (int) (volBasic * volInt);
					// Below one step the gain is pinned to 1, and the thumb is redrawn at the
					// clamped spot.
					if(volPos <= volStep) {
						volPos = volStep;
						setVolumeBooster(1);
						moveVolumeThumb(v);
						break;
					}

					if(volPos >= (int) (volMax * volInt)) {
						volPos = (int) (volMax * volInt);
						setVolumeBooster(10);
						moveVolumeThumb(v);
						break;
					}
					
					// Caps the thumb at the track end; this branch leaves the loop before the
					// redraw and gain update below.
					if(volPos > (volumeBg.getWidth()-volumeBar.getWidth())) {
						volPos = (volumeBg.getWidth()-volumeBar.getWidth());
						break;
					}

					moveVolumeThumb(v);
					float volResult = ((float)volPos/(float)volStep);
					setVolumeBooster(volResult);
					showVolumeBooster();
					break;
				// Releasing restarts the ten-second hide countdown.
				case MotionEvent.ACTION_UP:
					showVolumeBooster();
				}
			}
		return true;
		}
	};

	/**
	 * On down, flips isPressed, swaps in the pressed icon and shows a toast when turning on; on
	 * release, either positions and shows the slider or restores the plain icon and hides the
	 * slider parts.
	 */
	private View.OnTouchListener btnTouchListner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView view = (ImageView)v;
			int vid=0;
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				switch(view.getId()) {
				case R.id.volbooster_speaker:
					// speaker
					isPressed = !isPressed;
					vid=R.drawable.icon_volum_speaker_p;
					if(isPressed)
					{
						Toast.makeText(sipService, sipService.getString(R.string.txt_volume_booster_speaker), Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.volbooster_mic:
					// mic
					isPressed = !isPressed;
					vid=R.drawable.icon_volum_mike_p;
					if(isPressed)
					{
						Toast.makeText(sipService, sipService.getString(R.string.txt_volume_booster_mic), Toast.LENGTH_SHORT).show();
					}
					break;
				}
				break;
			case MotionEvent.ACTION_UP:
				switch(view.getId()) {
				case R.id.volbooster_speaker:
					if (isPressed)
					{
						setVolumePos();
					}
					else
					{
					volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
					volumeSpeaker.setVisibility(View.VISIBLE);
					volumeBg.setVisibility(View.INVISIBLE);
					volumeCenter.setVisibility(View.INVISIBLE);
					volumeBar.setVisibility(View.INVISIBLE);
					}
					break;
				case R.id.volbooster_mic:
					if (isPressed)
					{
						setVolumePos();
					}
					else
					{
						volumeMic.setImageResource(R.drawable.icon_volum_mike);
						volumeMic.setVisibility(View.VISIBLE);
						volumeBg.setVisibility(View.INVISIBLE);
						volumeCenter.setVisibility(View.INVISIBLE);
						volumeBar.setVisibility(View.INVISIBLE);
					}
					break;
				}
				break;
			}

			// vid is only set on a down over one of the two icons, so other events leave the image
			// alone.
			if(vid != 0) {
				view.setImageResource(vid);
				view.invalidate();
			}

			return true;
		}
	};

	/**
	 * Reverses the drag mapping on the main looper: volPos = volStep × current gain, so with
	 * volStep 36 and gain 2.5 the thumb sits at 90 px. The gauge drawable differs while sending.
	 */
	private void setVolumePos()
	{
			Handler h = new Handler(sipService.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					float curVol = getVolumeBooster();
					TypedValue outValue = new TypedValue();
					sipService.getResources().getValue(R.dimen.volume_booster_step, outValue, true);
					float volInt = outValue.getFloat();

					int volBasic = 24;
					int volStep = (int) (volBasic * volInt);
					volPos = (int) ((volStep)*curVol);
					if(sipService.callManager.session.getIsSend()) {
						volumeCenter.setImageResource(R.drawable.volume_gauge_call);
					} else {
						volumeCenter.setImageResource(R.drawable.volume_gauge);
					}
					FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) volumeBar.getLayoutParams();
					params.leftMargin = volPos;
					volumeBar.setLayoutParams(params);
					volumeCenter.setLayoutParams(new FrameLayout.LayoutParams(volPos, volumeCenter.getHeight()));
					volumeBar.invalidate();
					volumeCenter.invalidate();
					showVolumeBooster();
				}
			});
	}

	/**
	 * Does nothing without a session. Shows the mic icon while sending and the speaker icon
	 * otherwise, then replaces any pending hide timer so each call restarts the countdown.
	 */
	private void showVolumeBooster() {
		if(sipService.callManager.session == null) {
			return;
		}
		
		if(sipService.callManager.session.getIsSend()) {
			volumeMic.setImageResource(R.drawable.icon_volum_mike_p);
			volumeMic.setVisibility(View.VISIBLE);
			volumeSpeaker.setVisibility(View.INVISIBLE);
		} else {
			volumeMic.setVisibility(View.INVISIBLE);
			volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker_p);
			volumeSpeaker.setVisibility(View.VISIBLE);
		}
		volumeBg.setVisibility(View.VISIBLE);
		volumeCenter.setVisibility(View.VISIBLE);
		volumeBar.setVisibility(View.VISIBLE);

		if(volTimer != null) {
			volTimer.cancel();
			volTimer = null;
		}	

		volTimer = new Timer();
		volTask = new TimerTask() {
			@Override
			public void run() {
				Handler h = new Handler(sipService.getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						volumeMic.setImageResource(R.drawable.icon_volum_mike);
						volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
						volumeBg.setVisibility(View.INVISIBLE);
						volumeCenter.setVisibility(View.INVISIBLE);
						volumeBar.setVisibility(View.INVISIBLE);			

						if(volTimer != null) {
							volTimer.cancel();
							volTimer = null;
						}
					}
				});
			}
		};
		// First run is ten seconds out; the hide task cancels volTimer on that run.
		volTimer.schedule(volTask, 1000*10, 1000);
	}

	private void hideVolumeBooster() {
		volumeSpeaker.setVisibility(View.INVISIBLE);
		volumeBg.setVisibility(View.INVISIBLE);
		volumeCenter.setVisibility(View.INVISIBLE);
		volumeBar.setVisibility(View.INVISIBLE);
		volumeMic.setVisibility(View.INVISIBLE);
	}

	/**
	 * Handles touches on myView: single-finger drag of the small window, two-finger pinch for
	 * camera zoom, and double tap.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Dragging is only armed while the video is small; in large mode the window stays
				// put.
				if(!sipService.chInfo.isVideoLarge) {
					START_X = event.getRawX();
					START_Y = event.getRawY();
					PREV_X = posX;
					PREV_Y = posY;
					mode = MOVE;
				}

				// Double taps are only tracked in channel mode; the second down breaks out before
				// overwriting mTouchDownTime.
				if (sipService.callManager.session != null
						&& sipService.callManager.session.getIsChannelMode()) {
					long curTime = System.currentTimeMillis();

					// Double Click  
					if (mTouchDownTime > 0 && curTime - mTouchDownTime < 250) {
						fDoubleTouch = true;
						break;
					}
					mTouchDownTime = curTime;
				}

				break;
			case MotionEvent.ACTION_UP:
				// Swaps video and audio, flips isVideoLarge and stores it as ch_video_large, then
				// either broadcasts the finish action or opens EveryTalk. changeVideo reads the
				// flag before it is flipped here.
				if (fDoubleTouch) {
						// Code to handle for double Click.
						sipService.callManager.changeVideo();
						sipService.audioPtt.changeAudio();
						if (sipService.chInfo.isVideoLarge == true) {
							sipService.chInfo.isVideoLarge = false;
							sipService.optionUpdate(sipService, "ch_video_large", 0);
							Intent finishEveryTalkIntent = new Intent("com.dortevo.EveryTalkFinish");
							sipService.sendBroadcast(finishEveryTalkIntent);
						} else {
							sipService.chInfo.isVideoLarge = true;
							sipService.optionUpdate(sipService, "ch_video_large", 1);
							Intent everyTalkIntent = new Intent(sipService, EveryTalk.class);
							// NEW_TASK is required when starting an activity from a Service
							// context; SINGLE_TOP with CLEAR_TOP reuses a running instance.
							everyTalkIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TOP 
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							sipService.startActivity(everyTalkIntent);
						}
					fDoubleTouch = false;
					mTouchDownTime = 0;
				}
				mode = NONE;
				break;
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// A spacing of 10 px or less is not treated as a pinch, so mode stays as it was.
				if (oldDist > 10f) {
					mode = ZOOM;
					Log.i("EVERYTALK", "mode=ZOOM");
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == ZOOM) {
					if (event.getPointerCount() >= 2) {
						float newDist = spacing(event);
						// zoomDist is the change in finger spacing since the last move, positive
						// when spreading; resetting oldDist makes each call an increment.
						int zoomDist = (int) (newDist - oldDist);
						Log.i("EVERYTALK", "newDist=" + newDist);
						sipService.callManager.setZoomCamera(zoomDist);
						oldDist = newDist;
					}
				} else if (mode == MOVE) {
					// New window position is the position at down plus raw finger travel, clamped
					// before the window is updated.
					int x = (int) (event.getRawX() - START_X);
					int y = (int) (event.getRawY() - START_Y);

					posX = PREV_X + x;
					posY = PREV_Y + y;
					optimizePosition();

					params.x = posX;
					params.y = posY;

					windowManager.updateViewLayout(pttLayout, params);
				}
				break;

			}
			return true;
		}
	};

	/**
	 * Clamps posX and posY to 0..MAX; upper bounds run first, so a negative MAX still ends at 0.
	 */
	private void optimizePosition() {
		if(posX > MAX_X) {
			posX = MAX_X;
		}
		if(posY > MAX_Y) {
			posY = MAX_Y;
		}
		if(posX < 0) {
			posX = 0;
		}
		if(posY < 0) {
			posY = 0;
		}
	}


	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Needs a second pointer; ACTION_MOVE checks getPointerCount and ACTION_POINTER_DOWN
		// implies one.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * On the main looper: hides the overlay, hides the control buttons only when the session
	 * neither sends nor receives, stops the elapsed timer, and resets the booster.
	 */
	public void hideVideoLayout() {
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				isShown = false;
				pttLayout.setVisibility(View.INVISIBLE);

				if(sipService.callManager.session != null) {
					if (sipService.callManager.session.getIsReceive() == false
							&& sipService.callManager.session.getIsSend() == false) {
						sipService.controlMenu.hideBtnLayout();
					}
				}

				if(timer != null) {
					timer.cancel();
					timer = null;
				}
				
				hideVolumeBooster();
				isPressed = false;
			}
		});
	}

	/**
	 * Needs callManager.session to be non-null, since it is read without a check.
	 */
	public void showVideoLayout() {
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				String speaker = sipService.callManager.session.getPttSpeaker();
				isShown = true;
				if(sipService.chInfo.isVideoLarge) {
					if(sipService.callManager.session.getIsSend()) {
						volumeMic.setImageResource(R.drawable.icon_volum_mike);
						volumeMic.setVisibility(View.VISIBLE);
						volumeSpeaker.setVisibility(View.INVISIBLE);
					} else {
						volumeMic.setVisibility(View.INVISIBLE);
						volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
						volumeSpeaker.setVisibility(View.VISIBLE);
					}
				}

				String sesstionPtt = null;
				
				Log.i("EVERYTALK", "show VideoPtt Layout");
				// Outgoing calls, type "O", name the session by called number; others use the
				// display name.
				if (sipService.callManager.session.sessionInfo.callType.equals("O")) {
					sesstionPtt = sipService.callManager.session.sessionInfo.calledNumber;
				} else {
					sesstionPtt = sipService.callManager.session.sessionInfo.displayName;
				}


				boolean isOnePtt = false;
				String speakerName;

				// A leading '*' marks a one-to-one PTT: outgoing strips the star, incoming uses
				// the caller number, and the shown name comes from that party rather than the
				// current speaker.
				if(sesstionPtt.charAt(0) == '*') {
					isOnePtt = true;
					if (sipService.callManager.session.sessionInfo.callType.equals("O")) {
						sesstionPtt = sesstionPtt.substring(1);
					} else {
						sesstionPtt = sipService.callManager.session.sessionInfo.callerTelNo;
					}
					speakerName = Util.getUserName(sipService, sesstionPtt);
				} else {
					speakerName = Util.getUserName(sipService, speaker);
				}

				// Channel mode shows the channel name, a speaker line and the control buttons;
				// otherwise a private call shows only the party name, and a group call shows the
				// group plus speaker line.
				if (sipService.callManager.session.getIsChannelMode() == true) {
					statusSession.setText(sipService.getResources().getString(R.string.status_channel) + sesstionPtt);	
					if(sipService.callManager.session.getPttSpeaker().isEmpty()) {
						statusSpeaker.setText("");
					} else {				
						statusSpeaker.setText(sipService.getResources().getString(R.string.status_speaker) + speakerName);
					}
					sipService.controlMenu.showBtnLayout();
				} else {
					if(isOnePtt) {
						statusSession.setText(sipService.getResources().getString(R.string.status_private) + speakerName);
						statusSpeaker.setText("");
					} else {
						statusSession.setText(sipService.getResources().getString(R.string.status_group) + sesstionPtt);		
						if(sipService.callManager.session.getPttSpeaker().isEmpty()) {
							statusSpeaker.setText("");
						} else {				
							statusSpeaker.setText(sipService.getResources().getString(R.string.status_speaker) + speakerName);
						}
					}
				}
				statusTime.setText(sipService.getResources().getString(R.string.status_time) + "00:00");

				// Restarts the elapsed clock from zero; each tick posts to the main thread, so the
				// first update, one second in, shows 1.
				if(timer != null) {
					timer.cancel();
					timer = null;
				}

				timerCount = 0;
				timer = new Timer();
				task = new TimerTask() {
					@Override
					public void run() {
						Handler h = new Handler(sipService.getMainLooper());
						h.post(new Runnable() {
							@Override
							public void run() {
								displayTime(++timerCount);
							}
						});
					}
				};
				timer.schedule(task, 1000, 1000);

				// While sending, alphaView is fully clear; while receiving it starts opaque and
				// fades out through the alpha animation.
				if(sipService.callManager.session.getIsSend()) {
					alphaView.setAlpha(0);
				} else {
					alphaView.setAlpha(1);
				}

				// Recomputed on each show so a changed orientation or CCTV flag takes effect.
				setWindowDimension();

				if(sipService.chInfo.isVideoLarge) {
					myView.setLayoutParams(largeParams);
					othersView.setLayoutParams(largeParams);
					alphaView.setLayoutParams(largeParams);
					statusLayout.setVisibility(View.VISIBLE);
				} else {
					// The window is resized to the small size only once after a shrink, then
					// isLargeFrame blocks repeats.
					if(isLargeFrame) {
						params.x = posX;
						params.y = posY;
						params.width = smallWidth + smallDensity;
						params.height = smallHeight + smallDensity;
						windowManager.updateViewLayout(pttLayout, params);
						isLargeFrame = false;
					}
					myView.setLayoutParams(smallParams);
					othersView.setLayoutParams(smallParams);
					alphaView.setLayoutParams(smallParams);
					statusLayout.setVisibility(View.GONE);
				}

				pttLayout.setVisibility(View.VISIBLE);

				if(!sipService.callManager.session.getIsSend()) {
					alphaView.startAnimation(alpha);
				}

				changeAudioMode();
			}
		});
	}

	public boolean getIsShowVideoLayout() {
		return isShown;
	}

	/**
	 * Toggles the frame based on isVideoLarge before the caller flips it: large goes to the small
	 * window at posX/posY with the booster hidden, small goes to a full-width window at 0,0 with
	 * 30 extra pixels of height and the booster shown.
	 */
	public void changeVideo() {
		if(sipService.chInfo.isVideoLarge) {
			params.x = posX;
			params.y = posY;
			params.width = smallWidth + smallDensity;
			params.height = smallHeight + smallDensity;
			windowManager.updateViewLayout(pttLayout, params);

			statusLayout.setVisibility(View.GONE);
			myView.setLayoutParams(smallParams);
			othersView.setLayoutParams(smallParams);
			alphaView.setLayoutParams(smallParams);
			isLargeFrame = true;

			hideVolumeBooster();
		} else {
			params.x = 0;
			params.y = 0;
			params.width = largeWidth;
			params.height = largeHeight + 30;
			windowManager.updateViewLayout(pttLayout, params);

			myView.setLayoutParams(largeParams);
			othersView.setLayoutParams(largeParams);
			alphaView.setLayoutParams(largeParams);
			statusLayout.setVisibility(View.VISIBLE);
			isLargeFrame = false;
			
			showVolumeBooster();
		}
	}

	/**
	 * Stops the elapsed timer and removes the window; the null checks make a second call do
	 * nothing.
	 */
	public void close() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		if(pttLayout != null) {
			windowManager.removeView(pttLayout);
			pttLayout = null;
		}
	}

	/**
	 * Formats the count with Util.cySecTime and drops its first three characters before showing
	 * it.
	 */
	private void displayTime(int timerCount) {		
		String duTime = Util.cySecTime(timerCount);

		statusTime.setText(sipService.getResources().getString(R.string.status_time) + duTime.substring(3));		
	}

	/**
	 * Chooses a play mode: touch disabled gives 1; a Bluetooth link with Bluetooth mode gives 3,
	 * only while SCO is off; a link without that mode gives 1; no link gives 2 in Bluetooth mode,
	 * else 1.
	 */
	private void changeAudioMode()
	{
		if (sipService.isTouchEnable == true)
		{
			if(sipService.isBtAudioConnected || sipService.isBtControlConnected)
			{
				if (sipService.chInfo.isBluetoothMode == true)
				{
					AudioManager am= (AudioManager) sipService.getSystemService (Context.AUDIO_SERVICE);
					if (!am.isBluetoothScoOn()) {
						sipService.callManager.changeAudioPlayMode(3);
					}
				}
				else
				{
					sipService.callManager.changeAudioPlayMode(1);
				}
			}
			else
			{
				if (sipService.chInfo.isBluetoothMode == true)
				{
					sipService.callManager.changeAudioPlayMode(2);
				}
				else
				{
					sipService.callManager.changeAudioPlayMode(1);
				}
			}
		}
		else
		{
			sipService.callManager.changeAudioPlayMode(1);
		}
	}

	/**
	 * In landscape the width and height are swapped so sizes are computed as in portrait. For
	 * 1080×1920, the small frame is 360×440, the large one is 1080×1320, or 1440 for CCTV, and
	 * MAX_X/MAX_Y are 720/1480.
	 */
	private void setWindowDimension() {
		DisplayMetrics matrix = new DisplayMetrics();
		sipService.wm.getDefaultDisplay().getMetrics(matrix);
		if (sipService.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int swichtemp=matrix.widthPixels;
			matrix.widthPixels=matrix.heightPixels;
			matrix.heightPixels=swichtemp;
		}
		// Integer math multiplies first, so a 1080 px width gives 360 and then 440.
		smallWidth = matrix.widthPixels*1/3;
		smallHeight = smallWidth * 11/9;

		largeWidth = matrix.widthPixels;
		if(sipService.callManager.session != null) {
			// Updates the global CCTV flag from the session before the height choice below reads
			// it.
			_Phone._setCCTV(sipService.callManager.session.getIsCCTV());
		}
		
		if(_Phone._getIsCCTV()) {
			largeHeight = matrix.widthPixels * 4/3;			
		} else {
			largeHeight = matrix.widthPixels * 11/9;
		}

		smallParams = new FrameLayout.LayoutParams(smallWidth, smallHeight);
		smallParams.setMargins(0, 0, 0, 0);
		largeParams = new FrameLayout.LayoutParams(largeWidth, largeHeight);
		largeParams.setMargins(0, 0, 0, 0);

		MAX_X = matrix.widthPixels - smallWidth;
		MAX_Y = matrix.heightPixels - smallHeight;
	}	
}
