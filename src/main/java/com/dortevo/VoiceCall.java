/*
 * Runs the in-call screen for both regular calls and push-to-talk calls, and picks its layout and
 * controls from the call mode that onCreate reads from _Phone. onStart binds SipStackService; once
 * it connects, the service's CallManager places the outgoing call the first time and then takes
 * button, headset and volume-key actions. Progress arrives as "com.dortevo.callMessage"
 * broadcasts, and their CALLINFO code updates the status text, the notification and the history
 * record. On a terminal code the screen stops its timers and starts a DoWait on this activity. A
 * one-second Timer counts call seconds, the proximity sensor blanks or dims the screen and
 * switches audio, and a draggable booster bar sets the Session speaker or mic gain.
 */
package com.dortevo;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements SensorEventListener so the proximity sensor registered in onStart delivers readings
 * to onSensorChanged on this activity.
 */
public class VoiceCall extends Activity implements SensorEventListener {
	/**
	 * Voice Call Screen
	 */
	private static final int NOTI_MESSAGE_TELNO = 1;
	/**
	 * Slot ids handed to Util.setCallMessage: displayStatus writes the status text with
	 * NOTI_MESSAGE_TELNO and displayUpdate writes the elapsed time with this one.
	 */
	private static final int NOTI_MESSAGE_DURATION = 2;
	/**
	 * Minimum gap in milliseconds between handled proximity readings; a reading that arrives
	 * within 100 ms of the last handled one is dropped.
	 */
	private static final int SENSOR_LIMIT_TIME = 100;
	/**
	 * The end button, the PTT finish button and the remote broadcast share clickCount against this
	 * limit. Press 1 (count 1) asks CallManager to end, cancel or reject. Press 2 (count 2) ends
	 * the timers and finishes the activity locally.
	 */
	private static final int CLICK_MAX_COUNT = 1;

	/**
	 * Both fields hold this activity: mCtx is used as the Context for services and receivers, and
	 * voice is handed to DoWait and finished by end().
	 */
	private Context mCtx = this;
	private VoiceCall voice = this;

	private TextView statusText, duTimeText;
	private ImageView mainImage;
	/**
	 * Filled only for non-PTT modes, in the order of _vid: index 0 is the audio path or accept
	 * key, 1 finish, 2 multi-function, 3 keypad toggle.
	 */
	private ImageView[] vButton = new ImageView[4];
	private Notification notification;
	/**
	 * volTimer hides the booster bar after 10 s, timer counts call seconds for the duration
	 * display, and statusTimer repeats the lock-screen notice.
	 */
	private Timer volTimer, timer, statusTimer;
	private TimerTask volTask, task, statusTimeTask;
	private LinearLayout statusView, dialerBtnLayout, dialerLayout;
	private FrameLayout volumeLayout;
	private ImageView volumeSpeaker, volumeMic, volumeBar, volumeCenter, volumeBg, pttBtn, finishBtn, interceptBtn;
	private TextView dialerText;

	private AnimationDrawable frameAnimation;
	/**
	 * Holds the last PTT "connected" text so message 23 can put it back after a sending or
	 * receiving notice; being static, it is shared by every instance of the activity.
	 */
	private static String statusMsg = "";
	private String sDisplay = "";
	
	/**
	 * Horizontal offset in pixels of the booster bar, which is also the width given to the filled
	 * centre image.
	 */
	private int volPos = 0;
	/**
	 * Copied from Util.getPttKeyMethod: 0 enables the on-screen PTT key, 1 makes volume-up the PTT
	 * key, 2 makes volume-down the PTT key.
	 */
	private int pttKeyMethod;
	/**
	 * Counts end-key presses; compared with CLICK_MAX_COUNT and never reset in this class.
	 */
	private int clickCount = 0;

	/**
	 * isSpeaker picks which Session booster the bar edits; the two pressed flags toggle on each
	 * tap of their icon and clear each other.
	 */
	private boolean isSpeaker = false, isSpeakerPressed = false, isMicPressed = false;
	/**
	 * isLoudSpeaker is flipped by the audio path key after changeAudioStatus has used its old
	 * value; isMute mirrors the last setMicMute call.
	 */
	private boolean isLoudSpeaker = false, isMute = false;

	/**
	 * Read from _Phone._getCallMode() in onCreate; throughout the class, 3 and 4 are handled as
	 * push-to-talk and 1 and 2 as regular calls.
	 */
	private static int callType;
	private SipStackService sipService = null;
	private CallManager callManager = null;
	/**
	 * Set true at the end of the first onServiceConnected. A later rebind from onStart then
	 * switches on 0, which matches no case, so the call is not placed twice.
	 */
	private boolean isCallRequested = false;
	/**
	 * Seconds counted by timer; reset to 0 when message 17 arrives, so the displayed and saved
	 * duration run from the connect rather than from screen open.
	 */
	private int timerCount = 0;

	/**
	 * Same value as pttKeyMethod. When it is nonzero, setSoftPttBtnStatus does nothing and
	 * proximity handling dims the window instead of showing the black layout.
	 */
	private int isSoftPttKey = 0;

	/**
	 * In lock mode a PTT press toggles transmit depending on the session's hold state instead of
	 * following the finger.
	 */
	private boolean isSoftPttBtnLockMode = false;
	private boolean isSoftPttOneTouchMode = false;
	/**
	 * Set by onUserLeaveHint so the following onPause can tell a home-key exit from other pauses.
	 */
	private boolean isHomeKeyDown = false;

	/**
	 * Down and up times of the on-screen PTT key; their difference decides the switch to one-touch
	 * mode.
	 */
	private long touchTimeMillis = 0, lastTouchTime = 0;

	// 이 시간(ms)보다 짧게 누르면 one touch mode 로 전환
	private int SINGLE_TOUCH_PRESSED_TIME = 1500;
	/**
	 * 1 while the PTT key, on screen or volume key, is held and 0 otherwise; the key handlers
	 * check it so repeated key-down events push PTT only once.
	 */
	private int pttBtnStatus = 0;
	/**
	 * Records in lock mode whether the last press started (1) or stopped (0) transmitting; it
	 * selects the pressed PTT image.
	 */
	private int softPttBtnDownMode = 1;
	
	/**
	 * isDimming is true while the proximity handling has forced brightness to 0. brightness is the
	 * saved system level on a 0..1 scale.
	 */
	private boolean isDimming = false;
	private float brightness = 0;

	/**
	 * Set by displayPhoto for conference calls; message 17 uses roomNo in the status text when
	 * isConferenceChanged is set.
	 */
	private boolean isConferenceChanged = false;
	private String roomNo = "9000";

	/**
	 * True when the configuration reports 320x508 dp; it selects the alternate layouts and smaller
	 * margins and photo size.
	 */
	private boolean isScreen480x800 = false;
	
	// Multi Func Dialer
	private boolean isDtmf = false;

	/**
	 * Static views found on first open of the DTMF keypad; each index matches voip_dialer_id,
	 * ordered 1-9, star, 0, sharp.
	 */
	static private ImageView[] voip_dialer_view = new ImageView [12];
	static private int[] voip_dialer_id = { R.id.voip_dialer_1_btn, R.id.voip_dialer_2_btn, R.id.voip_dialer_3_btn, 
											R.id.voip_dialer_4_btn, R.id.voip_dialer_5_btn, R.id.voip_dialer_6_btn, 
											R.id.voip_dialer_7_btn, R.id.voip_dialer_8_btn, R.id.voip_dialer_9_btn, 
											R.id.voip_dialer_star_btn, R.id.voip_dialer_0_btn, R.id.voip_dialer_sharp_btn }; 
	
	/**
	 * updateDisplay appends while the length is at most 48, so the keypad text can reach 49
	 * characters.
	 */
	static private final int MAX_DISPLAY_LENGTH = 48;
	
	// Multi Func UI Contents
	static private final int [] _vid = { R.id.voicecall_audiopath, R.id.voicecall_finish, R.id.voicecall_multi_func, R.id.dialer_keypad };

	/**
	 * Runs when SipStackService binds after onStart. It caches the service and its CallManager,
	 * then syncs indicators, PTT buttons and audio state before placing any outgoing call.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			callManager = sipService.callManager;
			// Turns on the channel indicator only when the manager has channels and a connected
			// channel position.
			if (callManager.channelCount > 0 && callManager.connectChannelPos >= 0) {
				sipService.setChannelIndicator(true);
			}

			// Clears the tray button indicator while the call screen is in front; onPause sets it
			// again.
			sipService.setTrayBtnIndicator(false);

			// PTT modes show the service's PTT button layout. The button image is refreshed only
			// when a session exists, because setSoftPttBtnStatus reads the session's hold state.
			if (callType == 3
					|| callType == 4) {
				sipService.controlMenuPtt.showBtnLayout();
				if (sipService.callManager.session != null) {
					setSoftPttBtnStatus();
				}
			}

			// A PTT call that starts in bluetooth mode begins with isLoudSpeaker set.
			if ((callType == 3
					|| callType == 4) && sipService.chInfo.isBluetoothMode == true) {
				isLoudSpeaker = true;
			}
			
			// Mode 1 is skipped because displayAudioBtn would replace the accept image that
			// onCreate put on vButton[0].
			if (callType != 1)
				displayAudioBtn(false);

			// Outgoing calls are placed here rather than in onCreate because CallManager exists
			// only after binding. Mode 2 places a regular call, and mode 4 places a one-to-one or
			// group PTT call.
			switch (isCallRequested ? 0 : callType) {
			case 2:
				if (!_Phone._getIsECM() && !_Phone._getIsConference()) {
					// A number starting with "*#" is dialled directly. The remaining characters
					// are appended to "192.168.100." with port 5064; for example "*#25" goes to
					// host 192.168.100.25.
					if (_Phone._getCalled().length() > 1 && _Phone._getCalled().substring(0, 2).equals("*#")) {
		        		callManager.voipD2DCall("192.168.100." + _Phone._getCalled().substring(2), 5064, _Phone._getIsVideo());
		        	}
					else {
						callManager.voipCall(_Phone._getCalled(), _Phone._getIsVideo());
					}
				}
				break;
			case 4:
				// The private flag chooses onePttCall for a one-to-one PTT, otherwise pttCall;
				// both carry the video and emergency flags.
				if (_Phone._getIsPrivate()) {
					callManager.onePttCall(_Phone._getCalled(), _Phone._getIsVideo(), _Phone._getIsEmergency());
				} else {
					callManager.pttCall(_Phone._getCalled(), _Phone._getIsVideo(), _Phone._getIsEmergency());
				}
				break;
			}
			isCallRequested = true;

			// A regular call that is already connected when the service binds gets its booster
			// position restored and its speaker and mic icons shown again.
			if (_Phone.bConnect == true
					&& (callType == 1 || callType == 2)) {
				if (sipService.callManager.session != null) {
					setVolumePos();
				}
				showVolumeBooster(false);
			}
		}

		// Dropping both references makes the null checks elsewhere skip service work until the
		// next bind.
		public void onServiceDisconnected(ComponentName className) {
			sipService = null;
			callManager = null;
		}
	};

	/**
	 * Turns CALLINFO codes from "com.dortevo.callMessage" into screen changes. Codes 21-23 cover
	 * PTT sending, receiving and idle, 17 is the connect, and 13-16, 18 and 19 end the call with a
	 * status text.
	 */
	private final BroadcastReceiver callInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DoWait waitTime;
			// A missing extra gives -1, which matches no case, so the broadcast is ignored.
			int infoMsg = intent.getIntExtra("CALLINFO", -1);
			switch (infoMsg) {
			case 22:
				// On API 21 and later, when the keyguard is active and the service is bound,
				// getShowWarning starts the repeating lock-screen notice.
				if (Build.VERSION.SDK_INT >= 21) {
					KeyguardManager myKeyManager = (KeyguardManager) getSystemService(mCtx.KEYGUARD_SERVICE);
					if (myKeyManager.inKeyguardRestrictedInputMode())
					{
						if (sipService != null)
						{
							getShowWarning();
						}
					}
				}

				// The status line shows the receiving text with the sender number from the TELNO
				// extra.
				String telNo = intent.getStringExtra("TELNO");
				displayStatus(getResources().getString(R.string.ptt_receiving) + "["
						+ getResources().getString(R.string.ptt_sender) + ":" + telNo + "]");

				// Reads the session without a null check, so this branch expects an active
				// session; the intercept button lights when the session is receiving.
				if (sipService.callManager.session.getIsReceive())
					interceptBtn.setImageResource(R.drawable.ptt_l_intercept);

				break;
			case 21:
				if (Build.VERSION.SDK_INT >= 21) {
					KeyguardManager myKeyManager = (KeyguardManager) getSystemService(mCtx.KEYGUARD_SERVICE);
					if (myKeyManager.inKeyguardRestrictedInputMode())
					{
						if (sipService != null)
						{
							getShowWarning();
						}
					}
				}

				displayStatus(getResources().getString(R.string.ptt_sending) + "..");
				setSoftPttBtnStatus();

				if (sipService.callManager.session.getIsReceive())
					interceptBtn.setImageResource(R.drawable.ptt_l_intercept);

				break;
			case 23:
				// Code 23 puts back the saved connected text when there is one, stops the
				// lock-screen notice and turns the intercept button image off.
				if (statusMsg.length() > 0)
					displayStatus(statusMsg);

				if (statusTimer != null)
				{
					statusTimer.cancel();
					statusTimer = null;
				}

				interceptBtn.setImageResource(R.drawable.ptt_l_intercept_off);
				
				break;
			// Code 17 marks the call connected in _Phone and resets the second counter. It then
			// refreshes the audio and PTT buttons and writes a connected text per call mode.
			case 17:
				_Phone._connected();
				timerCount = 0;
				displayAudioBtn(false);
				if ((callType == 3 || callType == 4)
						&& isSoftPttKey == 0)
				{
					setSoftPttBtnStatus();
				}

				// The booster icons stay hidden from onCreate until a regular call connects.
				if ((callType == 1 || callType == 2)
						&& (_Phone.bConnect == true)) {
					volumeMic.setVisibility(View.VISIBLE);
					volumeSpeaker.setVisibility(View.VISIBLE);
				}

				// The window attributes are fetched once here and written back by the PTT branches
				// only when they dim the screen.
				Window w = getWindow();
				WindowManager.LayoutParams lp = w.getAttributes();
				switch (callType) {
				case 1:
					displayStatus(_Phone.caller + " " + getResources().getString(R.string.call_connected) + "..");
					break;
				case 2:
					if (_Phone._getIsConference()) {
						((ImageView)findViewById(R.id.voice_main_image)).setImageResource(R.drawable.bg_conference);
						displayStatus(_Phone._getCalled() + "방 회의통화 참여");
					}
					else if (isConferenceChanged) {
						displayStatus(roomNo + "방 회의통화 참여");
					}
					else {
						displayStatus(_Phone._getCalled() + " " + getResources().getString(R.string.call_connected) + "..");
					}
					break;
				case 3:
					// A PTT connect that happens while the screen is already dimmed by proximity,
					// with a hardware PTT key, forces brightness to 0 and hides the PTT and black
					// layouts.
					if (sipService.isProximityMode && isDimming &&
							(isSoftPttKey == 1 || isSoftPttKey == 2)) {
						lp.screenBrightness = 0;
						w.setAttributes(lp);
						sipService.controlMenuPtt.hideBtnLayout();
						sipService.hideBlackLayout();
					}

					// For mode 3 the party shown is the caller; mode 4 below shows the called
					// number.
					if (_Phone._getIsPrivate())
						statusMsg = getResources().getString(R.string.call_privateptt_connect) + " : " + _Phone._getCaller();
					else
						statusMsg = getResources().getString(R.string.call_groupptt_connect) + " : " + _Phone._getCaller();

					displayStatus(statusMsg);
					break;
				case 4:
					if (sipService.isProximityMode && isDimming &&
							(isSoftPttKey == 1 || isSoftPttKey == 2)) {
						lp.screenBrightness = 0;
						w.setAttributes(lp);
						sipService.controlMenuPtt.hideBtnLayout();
						sipService.hideBlackLayout();
					}
						
					if (_Phone._getIsPrivate())
						statusMsg = getResources().getString(R.string.call_privateptt_connect) + " : " + _Phone._getCalled();
					else
						statusMsg = getResources().getString(R.string.call_groupptt_connect) + " : " + _Phone._getCalled();
					displayStatus(statusMsg);
					break;
				}
				break;
			// Codes 18, 14, 15, 13, 19 and 16 all end the same way: stop timers, show a text, save
			// history, then start a DoWait on this activity. Only the text differs.
			case 18:
				timerEnd();
				displayStatus(getResources().getString(R.string.call_status_finished));
				saveHistory();
				waitTime = new DoWait(voice);
				waitTime.start();
				break;
			case 14:
				timerEnd();
				displayStatus(getResources().getString(R.string.call_status_reject));
				saveHistory();
				waitTime = new DoWait(voice);
				waitTime.start();
				break;
			case 15:
				timerEnd();
				// With no session, code 15 first marks the call missed in _Phone, so saveHistory
				// records direction "3".
				if (sipService != null && sipService.callManager.session != null)
					displayStatus(getResources().getString(R.string.call_status_canceled));
				else {
					_Phone._setMissed();
					displayStatus(getResources().getString(R.string.call_status_canceled));
				}
				saveHistory();
				waitTime = new DoWait(voice);
				waitTime.start();
				break;
			case 13:
				timerEnd();
				displayStatus(getResources().getString(R.string.call_status_noanswer));
				saveHistory();
				waitTime = new DoWait(voice);
				waitTime.start();
				break;
			case 19:
				timerEnd();
				displayStatus(getResources().getString(R.string.call_status_notfound));
				saveHistory();
				waitTime = new DoWait(voice);
				waitTime.start();
				break;
			case 16:
				timerEnd();
				displayStatus(getResources().getString(R.string.call_status_callbusy));
				saveHistory();
				waitTime = new DoWait(voice);
				waitTime.start();
				break;
			// Code 51 only repaints the audio path key, which picks the bluetooth or speaker image
			// from the current connection state.
			case 51:
				displayAudioBtn(false);
				break;
			}
		}
	};

	
	// BlueTooth, 이어폰 control button receiver
	private BroadcastReceiver remoteBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// BROAD_TYPE "CALL" answers a ringing call that is not yet connected; any other type
			// behaves like the end key. Nothing happens until CallManager is bound.
			String type = intent.getStringExtra("BROAD_TYPE");
			if (callManager != null) {
				if (type.equals("CALL")) {
					if (!_Phone.bConnect)
						callManager.responseCall();
				} else {
					// End presses are ignored while the session is being built, so they do not
					// count toward CLICK_MAX_COUNT.
					if (!callManager.isSessionBuilding) { 
						clickCount++;
						if (clickCount <= CLICK_MAX_COUNT) {
							if (_Phone.bConnect)
								callManager.endCall();
							else if (callType == 2 || callType == 4)
								callManager.cancelCall();
							else if (callType == 1 ||callType == 3)
								callManager.rejectCall();	
						} 
						else {
							// A second press stops timers and finishes without waiting for
							// CallManager; no history is saved on this path.
							timerEnd();
							displayStatus(getResources().getString(R.string.call_status_finished));
							DoWait waitTime = new DoWait(voice);
							waitTime.start();
							finish();
						}
					}
				}
				
			}
		}
	};

	/**
	 * Builds the screen for the mode read from _Phone. It binds the controls of the chosen layout,
	 * registers the three receivers and starts the duration timer. Service work waits for
	 * onServiceConnected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// For emergency calls, the native phone call is ended through the hidden ITelephony
		// interface, reached by reflection on TelephonyManager. Each failure is only printed, and
		// onCreate carries on.
		if (_Phone._getIsEmergency()) {
			// phone 수화기 제어
			TelephonyManager telephonyManager = (TelephonyManager) mCtx
					.getSystemService(mCtx.TELEPHONY_SERVICE);
			try {
				Class<?> telephonyClass = Class.forName(telephonyManager
						.getClass().getName());
				Method method = telephonyClass
						.getDeclaredMethod("getITelephony");
				method.setAccessible(true);
				ITelephony telephonyService = (ITelephony) method
						.invoke(telephonyManager);
				// endCall is invoked on the ITelephony object that the reflected getITelephony
				// returned.
				ITelephony.class.getMethod("endCall").invoke(telephonyService);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} // end of if
		
		// A 320x508 dp configuration selects the alternate layouts and sizes used throughout.
		Configuration config = getResources().getConfiguration();
		if (config.screenHeightDp == 508 && config.screenWidthDp == 320) {
			isScreen480x800 = true;
		}

		// callType must be set before the layout choice and before any receiver reads it.
		callType = _Phone._getCallMode();
		// Both fields receive the same configured key method.
		isSoftPttKey = pttKeyMethod = Util.getPttKeyMethod(this);

		// Registered before setContentView; its onReceive reaches pttBtn only in the on-screen key
		// method, where pttBtn is bound for PTT modes.
		registerAppReceiver(softBtnReceiver, new IntentFilter("com.dortevo.UpdateSoftBtn"));

		// PTT modes use the voice_call layouts and regular calls use the cradle layouts, each with
		// a 480x800 variant.
		if (callType == 3
				|| callType == 4)
		{
			if (isScreen480x800) {
				setContentView(R.layout.voice_call_other);
			} else {
				setContentView(R.layout.voice_call);
			}
		}
		else
		{
			if (isScreen480x800) {
				setContentView(R.layout.voice_call_cradle_other);
			} else {
				setContentView(R.layout.voice_call_cradle);
			}
		}
		// The screen is locked to portrait, so the layout sizes below never need a landscape case.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// These flags let the call screen show over the lock screen, turn the display on and keep
		// it on.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		registerAppReceiver(callInfoReceiver, new IntentFilter("com.dortevo.callMessage"));
		registerAppReceiver(remoteBroadcastReceiver, new IntentFilter("com.dortevo.VoiceCall"));
		mainImage = (ImageView) findViewById(R.id.voice_main_image);

		if (callType == 3
				|| callType == 4) {
			// The background must be an animation-list drawable, since the next line casts it to
			// AnimationDrawable.
			mainImage.setBackgroundResource(R.anim.ptt_animation);
		} else {
			mainImage.setBackgroundResource(R.anim.call_animation);
		}

		frameAnimation = (AnimationDrawable) mainImage.getBackground();
		
		frameAnimation.start();
		// The notification stays non-null until timerEnd releases it; displayStatus and
		// displayUpdate write to it only while it exists.
		notification = Util.setCallIndicator(mCtx, "notification",
				"VOICE-CALL NOTIFICATION");

		// PTT modes wire the three PTT buttons to softKeyListener; the other modes bind the four
		// vButton keys and the volume booster.
		if (callType == 3 || callType == 4) {
			pttBtn = (ImageView) findViewById(R.id.ptt_key);
			finishBtn = (ImageView) findViewById(R.id.finish_btn);
			interceptBtn = (ImageView) findViewById(R.id.intercept_btn);

			pttBtn.setOnTouchListener(softKeyListener);
			finishBtn.setOnTouchListener(softKeyListener);
			interceptBtn.setOnTouchListener(softKeyListener);
			
			// On a 384x567 dp screen the finish button gets a right margin of 88.
			if (config.screenHeightDp == 567 && config.screenWidthDp == 384) {
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) finishBtn.getLayoutParams();
				layoutParams.rightMargin = 88;
				finishBtn.setLayoutParams(layoutParams);
			}
		} else {
			// vButton and _vid have the same length of four, so each key is found by its id in the
			// same order.
			for(int i=0; i<vButton.length; i++) {
				vButton[i] = (ImageView) findViewById(_vid[i]);
				vButton[i].setOnTouchListener(voiceListener);
				vButton[i].setLongClickable(true);
			}
			
			Log.i("EVERYTALK", "콜타입 : " + callType);
			vButton[0].setImageResource(R.drawable.key_accept);
			vButton[0].invalidate();
			
			// Has to run before the next two lines, because it is what assigns volumeMic and
			// volumeSpeaker.
			displayVolumeBooster();
			
			// Booster icons stay hidden until code 17 connects a regular call.
			volumeMic.setVisibility(View.INVISIBLE);
			volumeSpeaker.setVisibility(View.INVISIBLE);
			
			// The keypad views are bound here; setDTMFDialer shows or hides them when the keypad
			// toggle is used.
			dialerText = (TextView) findViewById(R.id.dialer_keypad_text);
			dialerBtnLayout = (LinearLayout) findViewById(R.id.dialer_keypad_btn_layout);
			dialerLayout = (LinearLayout) findViewById(R.id.dialer_keypad_layout);
			
			// The keypad button row starts with no top margin; setDTMFDialer changes it when the
			// keypad opens.
			LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) dialerBtnLayout.getLayoutParams();
			btnParams.topMargin = 0;
			dialerBtnLayout.setLayoutParams(btnParams);
		}

		statusText = (TextView) findViewById(R.id.voice_display1);
		duTimeText = (TextView) findViewById(R.id.voice_display2);

		// The first status text depends on the mode. Modes 1 and 3 show the caller, and modes 2
		// and 4 show the called number.
		switch (callType) {
		case 1:
			displayStatus(_Phone._getCaller() + " " + getResources().getString(R.string.call_receiving) + "..");
			break;
		case 2:
			displayStatus(_Phone._getCalled() + " " + getResources().getString(R.string.call_trying) + "..");
			break;
		case 3:
			if (_Phone._getIsPrivate()) {
				displayStatus(getResources().getString(R.string.call_privateptt_connecting) + ": " + _Phone._getCaller());
			} else {
				displayStatus(getResources().getString(R.string.call_groupptt_connecting) + ": " + _Phone._getCaller());
			}
			break;
		case 4:
			if (_Phone._getIsPrivate()) {
				displayStatus(getResources().getString(R.string.call_privateptt_connecting) + " : " + _Phone._getCalled());
			} else {
				displayStatus(getResources().getString(R.string.call_groupptt_connecting) + " : " + _Phone._getCalled());
			}
			break;
		}

		// statusView and volumeLayout are assigned only by displayVolumeBooster, which runs only
		// for modes 1 and 2, so this block is limited to those modes.
		if (callType == 2 || callType == 1) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusView.getLayoutParams();
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) volumeLayout.getLayoutParams();
			if (isScreen480x800) {
				params.height = 530;
				statusView.setLayoutParams(params);

				lParams.topMargin = 60;
				volumeLayout.setLayoutParams(lParams);
			}

			// Runs after the 480x800 block, so on a device with a navigation bar its resource
			// heights replace those fixed values.
			if (Util.hasNavBar(mCtx)) {
				params.height = mCtx.getResources().getInteger(R.integer.main_layout_height);
				statusView.setLayoutParams(params);

				lParams.topMargin = mCtx.getResources().getInteger(R.integer.voice_booster_height);
				volumeLayout.setLayoutParams(lParams);
			}
		}

		displayPhoto();
		
		// Calculate Time
		timer = new Timer();
		// Each tick starts a short thread that posts displayUpdate to the UI thread; the count is
		// incremented on the timer thread. The schedule starts after 1 s and repeats every 1 s
		// until timerEnd cancels it.
		task = new TimerTask() {
			@Override
			public void run() {
				try {
					new Thread(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									displayUpdate(timerCount);
								}
							});
						}
					}).start();
					timerCount++;
				} catch (Exception e) {
					Log.i("EVERYTALK", "CALL-DISPLAY TIMER ERROR>>" + e.toString());
				}
			}
		};
		// The first tick comes after one second, and timerCount starts at 0.
		timer.schedule(task, 1000, 1000);

		// A device without a proximity sensor leaves proximitySensor null, and onStart then skips
		// registering the listener.
		this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		this.proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		this.lastTime = System.currentTimeMillis();
	}

	/**
	 * Finishes this activity through the voice reference.
	 */
	public void end() {
		voice.finish();
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so broadcasts from other
	 * apps are not delivered to it; older versions use the plain registration.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			mCtx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mCtx.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Binds the booster views, widens the bar's touch area and attaches its drag listener. It then
	 * hides the bar until a speaker or mic icon is tapped.
	 */
	private void displayVolumeBooster() {
		/**
		 * 볼륨부스터 설정값 붙이기 ---
		 */ 
		statusView = (LinearLayout) findViewById(R.id.voice_main_layout);
		volumeLayout = (FrameLayout) findViewById(R.id.volbooster_layout);
		volumeSpeaker = (ImageView) findViewById(R.id.volbooster_speaker);
		volumeSpeaker.setOnTouchListener(btnTouchListner);
		volumeMic = (ImageView) findViewById(R.id.volbooster_mic);
		volumeMic.setOnTouchListener(btnTouchListner);
		volumeBg = (ImageView) findViewById(R.id.volbooster_bg);
		volumeCenter = (ImageView) findViewById(R.id.volbooster_center);
		volumeBar = (ImageView) findViewById(R.id.volbooster_bar);
		
		// 볼륨부스터 바의 터치영역 지정
		statusView.post(new Runnable() {
			@Override
			public void run() {
				// Posted to statusView so getHitRect runs after layout has given the bar its real
				// position.
				Rect bounds = new Rect();

				volumeBar.getHitRect(bounds);
				// All four edges are moved out by 200 px, which enlarges the touch area.
				bounds.bottom += 200;
				bounds.top -= 200;
				bounds.left -= 200;
				bounds.right += 200;

				TouchDelegate touchDelegate = new TouchDelegate(bounds, volumeBar);

				// The TouchDelegate is installed only when the bar's parent is a View, since only
				// a View can hold a touch delegate.
				if (View.class.isInstance(volumeBar.getParent())) {
					((View) volumeBar.getParent()).setTouchDelegate(touchDelegate);
				}
			}
		});

		// Dragging is handled by volumeTouchListener, which writes the booster value as the bar
		// moves.
		volumeBar.setOnTouchListener(volumeTouchListener);
		hideVolumeBooster();
	}

	/**
	 * isSpeaker chooses whether the value goes to the speaker booster or the mic booster.
	 */
	private void setVolumeBooster(float booster) {
		if (isSpeaker)
			Session.setVolSpeakerBooster(booster);
		else
			Session.setVolMicBooster(booster);
	}

	/**
	 * Reads the same booster that setVolumeBooster writes, chosen by isSpeaker.
	 */
	private float getVolumeBooster() {
		return isSpeaker ? Session.getVolSpeakerBooster() : Session.getVolMicBooster();
	}

	/**
	 * Moves the bar to match the stored booster. One booster unit is 24 times the
	 * volume_booster_step dimension; with a step of 1.5, volStep is 36 and a booster of 2.0 puts
	 * the bar at 72 px.
	 */
	private void setVolumePos() {
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				float curVol = getVolumeBooster();
				TypedValue outValue = new TypedValue();
				// The dimension is read as a plain float from the service's resources, so it
				// scales the base step per screen.
				sipService.getResources().getValue(R.dimen.volume_booster_step, outValue, true);
				float volInt = outValue.getFloat();
				int volBasic = 24;												// Default booster Value(1)
				int volStep = (int) (volBasic * volInt);
			
				// The same volStep is used by the drag listener, so the bar position and the
				// booster value convert both ways.
				volPos = (int) (volStep * curVol);

				if (isSpeaker)
					volumeCenter.setImageResource(R.drawable.volume_gauge);
				else
					volumeCenter.setImageResource(R.drawable.volume_gauge_call);
				
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) volumeBar.getLayoutParams();
				
				params.leftMargin = volPos;
				volumeBar.setLayoutParams(params);
				// The centre gauge is given the bar's offset as its width, so it fills up to the
				// bar.
				volumeCenter.setLayoutParams(new FrameLayout.LayoutParams(volPos, volumeCenter.getHeight()));

				volumeBar.invalidate();
				volumeCenter.invalidate();

				// Making the bar visible here also undoes hideVolumeBooster.
				volumeBg.setVisibility(View.VISIBLE);
				volumeCenter.setVisibility(View.VISIBLE);
				volumeBar.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * For connected regular calls only. It shows the speaker and mic icons and, when asked, moves
	 * the bar to the stored booster. It then restarts a 10-second timer that hides the bar.
	 */
	private void showVolumeBooster(boolean isShow) {
		if (_Phone.bConnect == true && (callType == 1 || callType == 2)) {
			volumeSpeaker.setVisibility(View.VISIBLE);
			volumeMic.setVisibility(View.VISIBLE);
			if (isShow) {
				if (sipService.callManager.session != null) {
					setVolumePos();
				}
			}

			// The old timer is cancelled, so each call pushes the hide back by a full 10 seconds.
			if (volTimer != null) {
				volTimer.cancel();
				volTimer = null;
			}

			// Every run creates a new Timer; the one before it has already been cancelled above.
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

							if (volTimer != null) {
								volTimer.cancel();
								volTimer = null;
							}
						}
					});
				}
			};

			// Fires first after 10 s. The posted runnable cancels volTimer, which ends the 1 s
			// repeats.
			volTimer.schedule(volTask, 10 * 1000, 1000);
		}
	}

	/**
	 * Resets the icon of the button that is not selected, then hides the bar, centre and
	 * background.
	 */
	private void hideVolumeBooster() {
		if (isSpeaker)
			volumeMic.setImageResource(R.drawable.icon_volum_mike);
		else
			volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);

		volumeBg.setVisibility(View.INVISIBLE);
		volumeCenter.setVisibility(View.INVISIBLE);
		volumeBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * For PTT calls it toggles the stored bluetooth mode and its "ch_bluetooth_mode" option, then
	 * picks the play mode. For regular calls it picks from isLoudSpeaker before the caller flips
	 * it; for example, a current loudspeaker state gives mode 1.
	 */
	private void changeAudioStatus() {
		boolean isPtt = (callType == 3 || callType == 4) ? true
				: false;

		// Either a bluetooth audio link or a control link counts as bluetooth being available.
		boolean isCanBluetooth = (sipService.isBtAudioConnected == true || sipService.isBtControlConnected)
				? true : false;
		// In PTT, turning bluetooth mode off always selects mode 1; turning it on selects 3 with
		// bluetooth and 2 without.
		if (isPtt) {
			if (isCanBluetooth) {
				if (sipService.chInfo.isBluetoothMode) {
					sipService.chInfo.isBluetoothMode = false;
					sipService.optionUpdate(sipService, "ch_bluetooth_mode", 0);
					sipService.callManager.changeAudioPlayMode(1);
				} else {
					sipService.chInfo.isBluetoothMode = true;
					sipService.optionUpdate(sipService, "ch_bluetooth_mode", 1);
					sipService.callManager.changeAudioPlayMode(3);
				}
			} else {
				if (sipService.chInfo.isBluetoothMode) {
					sipService.chInfo.isBluetoothMode = false;
					sipService.optionUpdate(sipService, "ch_bluetooth_mode", 0);
					sipService.callManager.changeAudioPlayMode(1);
				} else {
					sipService.chInfo.isBluetoothMode = true;
					sipService.optionUpdate(sipService, "ch_bluetooth_mode", 1);
					sipService.callManager.changeAudioPlayMode(2);
				}
			}
		} else {
			// A regular call that is on loudspeaker goes to mode 1; otherwise it goes to 3 with
			// bluetooth and 2 without.
			if (isCanBluetooth) {
				if (isLoudSpeaker)
					sipService.callManager.changeAudioPlayMode(1);
				else
					sipService.callManager.changeAudioPlayMode(3);
			} else {
				if (isLoudSpeaker)
					sipService.callManager.changeAudioPlayMode(1);
				else
					sipService.callManager.changeAudioPlayMode(2);
			}
		}
	}

	/**
	 * Repaints vButton[0] for regular calls with one of eight images, chosen by bluetooth
	 * availability, isLoudSpeaker and pressed state. It does nothing before binding or for PTT.
	 */
	private void displayAudioBtn(boolean isPressed) {
		if (sipService == null) {
			return;
		}

		boolean isPtt = (callType == 3 || callType == 4) ? true
				: false;
		
		boolean isCanBluetooth = (sipService.isBtAudioConnected == true || sipService.isBtControlConnected)
				? true
				: false;

		
		// The check is needed because vButton is filled only for non-PTT modes.
		if (!isPtt) {
			int resId = 0;
			if (isCanBluetooth) {
				if (isLoudSpeaker)
					resId = (isPressed) ? R.drawable.key_bluetooth_on_p
							: R.drawable.key_bluetooth_on;
				else
					resId = (isPressed) ? R.drawable.key_bluetooth_p
							: R.drawable.key_bluetooth;
			} else {
				if (isLoudSpeaker)
					resId = (isPressed) ? R.drawable.key_speaker_on_p : R.drawable.key_speaker_on;
				else
					resId = (isPressed) ? R.drawable.key_speaker_p : R.drawable.key_speaker;
			}
			vButton[0].setImageResource(resId);
			vButton[0].invalidate();
		}
	}

	/**
	 * Writes the status line and mirrors the same text into the call notification while the
	 * notification exists.
	 */
	public void displayStatus(String text) {
		statusText.setText(text);
		if (notification != null)
			Util.setCallMessage(mCtx, notification, text, NOTI_MESSAGE_TELNO);
	}

	/**
	 * Re-adds the lock-screen window flags. On the service's main looper it then restarts
	 * statusTimer, which shows a toast while the keyguard is still active.
	 */
	private void getShowWarning() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// Any earlier notice timer is cancelled first, so only one repeats at a time.
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (statusTimer != null)
				{
					statusTimer.cancel();
					statusTimer = null;
				}
				
				statusTimer = new Timer();
				statusTimeTask = new TimerTask() {
					@Override
					public void run() {
						
						Handler h = new Handler(sipService.getMainLooper());
						h.post(new Runnable() {
							@Override
							public void run() {
								KeyguardManager myKeyManager = (KeyguardManager) getSystemService(mCtx.KEYGUARD_SERVICE);
								if (myKeyManager.inKeyguardRestrictedInputMode())
								{
									Toast.makeText(sipService, sipService.getResources().getString(R.string.txt_lock_screen_info), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				};

				// The lock-screen notice first appears after 500 ms and then every 5 s, until
				// message 23, timerEnd or another call to this method cancels the timer.
				statusTimer.schedule(statusTimeTask, 500, 5000);
			}
		});
	}

	/**
	 * Shows the duration as formatted by Util.cySecTime and mirrors it into the notification's
	 * duration slot.
	 */
	public void displayUpdate(int count) {
		String duTime = Util.cySecTime(count);
		duTimeText.setText(duTime);
		if (notification != null)
			Util.setCallMessage(mCtx, notification, duTime, NOTI_MESSAGE_DURATION);
	}

	/**
	 * Can run more than once, from terminal codes, end presses and onDestroy. Each resource is
	 * released only while its reference is non-null and is then set to null.
	 */
	private void timerEnd() {
		if (sipService != null) {
			sipService.hideBlackLayout();
		}

		// Puts back the saved system brightness in case proximity dimming had set it to 0.
		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// brightness is the system setting read in onResume, scaled to 0..1, and is put back here.
		lp.screenBrightness = brightness;

		w.setAttributes(lp);

		// Stopping the timer freezes timerCount, so saveHistory, called after this, records the
		// final duration.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (statusTimer != null) {
			statusTimer.cancel();
			statusTimer = null;
		}

		// Releasing the indicator also stops displayStatus and displayUpdate from writing to it,
		// since they check for null.
		if (notification != null) {
			Util.releaseCallIndicator(mCtx);
			notification = null;
		}

		// PTT 통화면 PTT 버튼 레이아웃 숨김
		if ((callType == 3
				|| callType == 4) && sipService != null) {
			sipService.controlMenuPtt.hideBtnLayout();
		}

	}

	/**
	 * Turns horizontal drags on the bar into a booster between 1.0 and 10.0. Positions are
	 * measured from the raw X at touch-down, added to the bar offset of that moment.
	 */
	private View.OnTouchListener volumeTouchListener = new View.OnTouchListener() {
		private int x_start, x_prev;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			
			// Touches are swallowed while the service has not started or the proximity black
			// layout is showing.
			if (!sipService.getServiceStarted() || sipService.blackView.getIsShow()) {
				return true;
			}

			// Raw right limit before scaling; multiplied by the step dimension it matches a
			// booster of 10 at volStep times 10.
			int volMax = 240;									
			
			switch (event.getAction()) {
			// A short vibration marks the touch-down.
			case MotionEvent.ACTION_DOWN:
				// Detect User Action by Vibrate
				Vibrator v = (Vibrator) sipService.getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = { 200, 50 }; // OFF/ON/OFF/ON/...
				v.vibrate(pattern, -1);

				// The drag origin and the starting offset are kept so each move computes an
				// absolute position.
				x_start = (int) event.getRawX();
				x_prev = volPos;
				break;

			case MotionEvent.ACTION_MOVE:
				// For example, with a step of 1.0, volStep is 24 and the limit is 240. Starting at
				// 48 and moving 60 px right gives 108, a booster of 4.5. Anything at or below 24
				// clamps to 1.0, and anything at or above 240 clamps to 10.0.
				volPos = x_prev + (int) event.getRawX() - x_start;
				TypedValue outValue = new TypedValue();
				sipService.getResources().getValue(R.dimen.volume_booster_step, outValue, true);
				float volInt = outValue.getFloat();
				int volBasic = 24;												// Default booster Value(1)
				int volStep = (int) (volBasic * volInt);
				
				// At either limit the booster is set, but the bar and gauge views are not moved in
				// this event.
				if (volPos <= volStep) {
					volPos = volStep;
					setVolumeBooster(1.0f);
				} else if (volPos >= (int) (volMax * volInt)) {
					volPos = (int) (volMax * volInt);
					setVolumeBooster(10.0f);
				} else {
					// Past the background width minus the bar width, volPos is clamped and nothing
					// else is updated in this event.
					if (volPos > volumeBg.getWidth() - volumeBar.getWidth())
						volPos = volumeBg.getWidth() - volumeBar.getWidth();
					else {
						volumeCenter.setLayoutParams(
								new FrameLayout.LayoutParams(volPos, volumeCenter.getHeight()));
						volumeCenter.invalidate();
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
						layoutParams.leftMargin = volPos;
						volumeBar.setLayoutParams(layoutParams);
						volumeBar.invalidate();
						
						// The booster is the offset divided by the unit step, so 108/24 gives 4.5.
						float volResult = (float) volPos / (float) volStep;
						setVolumeBooster(volResult);
						showVolumeBooster(true);
					}
				}
				break;

			// On release the hide timer restarts and the bar snaps to the stored booster when a
			// session exists.
			case MotionEvent.ACTION_UP:
				showVolumeBooster(true);
				if (sipService.callManager.session != null)
					setVolumePos();
				break;
			}

			return true;
		}
	};

	/**
	 * The speaker and mic icons choose which booster the bar edits. Touch-down toggles the
	 * selection and shows a toast on selecting; release shows the bar for a selection or hides it
	 * otherwise.
	 */
	private View.OnTouchListener btnTouchListner = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int vid = 0;
			ImageView view = (ImageView) v;
			switch (event.getAction()) {
			// Only the pressed image is set by vid; release sets icons directly and leaves vid at
			// 0.
			case MotionEvent.ACTION_DOWN:
				switch (view.getId()) {
				case R.id.volbooster_speaker:
					vid = R.drawable.icon_volum_speaker_p;
					isSpeaker = true;
					// Each tap on the same icon flips its pressed state, so a second tap closes
					// the bar.
					isSpeakerPressed = isSpeakerPressed ? false : true;
					isMicPressed = false;

					if (isSpeakerPressed)
						Toast.makeText(sipService,
								sipService.getString(R.string.txt_volume_booster_speaker), Toast.LENGTH_SHORT).show();

					hideVolumeBooster();
					break;
				case R.id.volbooster_mic:
					vid = R.drawable.icon_volum_mike_p;
					isSpeaker = false;
					isMicPressed = isMicPressed ? false : true;
					isSpeakerPressed = false;

					if (isMicPressed)
						Toast.makeText(sipService,
								sipService.getString(R.string.txt_volume_booster_mic), Toast.LENGTH_SHORT).show();

					hideVolumeBooster();
					break;
				}
				break;
			// On release the selection state from touch-down decides whether to show the bar or
			// hide all booster views.
			case MotionEvent.ACTION_UP:
				switch (view.getId()) {
				case R.id.volbooster_speaker:
					if (isSpeakerPressed) {
						showVolumeBooster(true);
					} else {
						volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
						volumeMic.setImageResource(R.drawable.icon_volum_mike);

						volumeBg.setVisibility(View.INVISIBLE);
						volumeCenter.setVisibility(View.INVISIBLE);
						volumeBar.setVisibility(View.INVISIBLE);
					}
					break;
				case R.id.volbooster_mic:
					if (isMicPressed) {
						showVolumeBooster(true);
					} else {
						volumeSpeaker.setImageResource(R.drawable.icon_volum_speaker);
						volumeMic.setImageResource(R.drawable.icon_volum_mike);

						volumeBg.setVisibility(View.INVISIBLE);
						volumeCenter.setVisibility(View.INVISIBLE);
						volumeBar.setVisibility(View.INVISIBLE);
					}
					break;
				}
				break;
			}

			if (vid != 0) {
				view.setImageResource(vid);
				view.invalidate();
			}

			return true;
		}
	};

	/**
	 * Handles the four vButton keys. Touch-down picks a pressed image, and release picks the
	 * normal image and the action. The action switch below runs on the chosen drawable id.
	 */
	private View.OnTouchListener voiceListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int vid = 0;
			
			ImageView view = (ImageView) v;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				switch(view.getId()) {
				// Before the connect this key shows no pressed image.
				case R.id.voicecall_multi_func:
					if(_Phone.bConnect) {
						if (callType == 3 || callType == 4)
							vid = R.drawable.key_intercept_p;
						else
							vid = isMute ? R.drawable.key_mute_on_p : R.drawable.key_mute_p;
					}
					break;
					
				case R.id.dialer_keypad:
					if(_Phone.bConnect && (callType == 1 || callType == 2)) {
						vid = isDtmf ? R.drawable.key_keypad_close_p : R.drawable.key_keypad_open_p;
					}
					break;
					
				case R.id.voicecall_finish:
					vid = R.drawable.key_end_p;
					break;
					
				// Before a mode-1 call connects, the key is an accept key. Afterwards it repaints
				// the audio key as pressed and returns early, so vid stays 0.
				case R.id.voicecall_audiopath:
					if(!_Phone.bConnect && callType == 1) {
						vid = R.drawable.key_accept_p;
					}
					else {
						if(sipService != null && sipService.callManager.session != null) {
							displayAudioBtn(true);		// 눌려진 느낌 살리기 
							return true;
						}
					}
				}
				break;
				
			// Release sets the state-changing image; only release images trigger actions in the
			// switch below.
			case MotionEvent.ACTION_UP:
				switch(view.getId()) {
				case R.id.voicecall_multi_func:
					if(_Phone.bConnect) {
						if (callType == 3 || callType == 4)
						{
							vid = R.drawable.key_intercept;
						}
						else {
							// Each release toggles the mute state and tells CallManager to mute or
							// unmute the microphone to match.
							isMute = isMute ? false : true;
							if(isMute) {
								vid = R.drawable.key_mute_on;
								
								// sound change => mic off
								callManager.setMicMute(true);
							}
							else {
								vid = R.drawable.key_mute;
								
								// sound change => mic on 
								callManager.setMicMute(false);
							}
						}
					}
					break;

				case R.id.dialer_keypad:
					if(_Phone.bConnect
							&& (callType == 1 || callType == 2)) {
						// Each release on a connected regular call toggles the DTMF keypad and its
						// key image together.
						isDtmf = isDtmf ? false : true;
						if(isDtmf) {
							vid = R.drawable.key_keypad_close;
						} else {
							vid = R.drawable.key_keypad_open;
						}
						setDTMFDialer(isDtmf);
					}
					break;
					
				case R.id.voicecall_finish:
					vid = R.drawable.key_end;
					break;
					
				// Release on a connected call applies the audio change with the old isLoudSpeaker
				// value, then flips it and repaints the key.
				case R.id.voicecall_audiopath:
					if (!_Phone.bConnect && callType == 1) {
						vid = R.drawable.key_accept;
					}
					else {
						if(sipService != null && sipService.callManager.session != null) {
							// changeAudioStatus has to run before the flip, because it chooses the
							// mode from the current value.
							changeAudioStatus();
							isLoudSpeaker = !isLoudSpeaker;
							displayAudioBtn(false);
						}
					}
					break;
				}
			}
			
			// Actions are keyed on the release drawable ids, so touch-down images never trigger
			// them.
			if (vid != 0) {
				view.setImageResource(vid);
				view.invalidate();
				
				switch(vid) {
				case R.drawable.key_intercept:
					callManager.interceptPtt();
					break;
					
				// First press ends, cancels or rejects depending on the connect state and mode.
				// The next press ends the screen locally after showing the finished status.
				case R.drawable.key_end:
					if (!callManager.isSessionBuilding)
					{
						clickCount++;
						if (clickCount <= CLICK_MAX_COUNT)
						{
							if (_Phone.bConnect)
								callManager.endCall();
							else if (callType == 2 || callType == 4)
								callManager.cancelCall();
							else if (callType == 1 ||callType == 3)
								callManager.rejectCall();
						}
						else {
							displayStatus(getResources().getString(R.string.call_status_finished));
							timerEnd();
							DoWait waitTime = new DoWait(voice);
							waitTime.start();
							finish();
						}
					}
					break;
					
				// Accepting waits for CallManager, since it is null until the service binds.
				case R.drawable.key_accept:
					if (callManager != null)
						callManager.responseCall();
					break;
				}
			}	
			return true;
		}
	};

	/**
	 * Keypad keys send the digit as DTMF and append it to the keypad text on touch-down; release
	 * only restores the key image.
	 */
	private View.OnTouchListener dialerListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int _id = 0;
			ImageView view = (ImageView) v;
			
			switch(event.getAction()) {
			
			// Each case reads callManager.session directly, so the keypad expects an active
			// session.
			case MotionEvent.ACTION_DOWN:
				switch(view.getId()) {
				case R.id.voip_dialer_1_btn:
					updateDisplay("1");
					// The same digit goes to the display and to the session, one key per
					// touch-down.
					sipService.callManager.session.sendDtmfNo("1");
					_id = R.drawable.key_number_1_p;
					break;
					
				case R.id.voip_dialer_2_btn:
					updateDisplay("2");
					sipService.callManager.session.sendDtmfNo("2");
					_id = R.drawable.key_number_2_p;
					break;
					
				case R.id.voip_dialer_3_btn:
					updateDisplay("3");
					sipService.callManager.session.sendDtmfNo("3");
					_id = R.drawable.key_number_3_p;
					break;
					
				case R.id.voip_dialer_4_btn:
					updateDisplay("4");
					sipService.callManager.session.sendDtmfNo("4");
					_id = R.drawable.key_number_4_p;
					break;
					
				case R.id.voip_dialer_5_btn:
					updateDisplay("5");
					sipService.callManager.session.sendDtmfNo("5");
					_id = R.drawable.key_number_5_p;
					break;
					
				case R.id.voip_dialer_6_btn:
					updateDisplay("6");
					sipService.callManager.session.sendDtmfNo("6");
					_id = R.drawable.key_number_6_p;
					break;
					
				case R.id.voip_dialer_7_btn:
					updateDisplay("7");
					sipService.callManager.session.sendDtmfNo("7");
					_id = R.drawable.key_number_7_p;
					break;
					
				case R.id.voip_dialer_8_btn:
					updateDisplay("8");
					sipService.callManager.session.sendDtmfNo("8");
					_id = R.drawable.key_number_8_p;
					break;
					
				case R.id.voip_dialer_9_btn:
					updateDisplay("9");
					sipService.callManager.session.sendDtmfNo("9");
					_id = R.drawable.key_number_9_p;
					break;
					
				case R.id.voip_dialer_star_btn:
					updateDisplay("*");
					sipService.callManager.session.sendDtmfNo("*");
					_id = R.drawable.key_number_star_p;
					break;
					
				case R.id.voip_dialer_0_btn:
					updateDisplay("0");
					sipService.callManager.session.sendDtmfNo("0");
					_id = R.drawable.key_number_0_p;
					break;
					
				case R.id.voip_dialer_sharp_btn:
					updateDisplay("#");
					sipService.callManager.session.sendDtmfNo("#");
					_id = R.drawable.key_number_sharp_p;
					break;
				}
				break;
				
			// The release switch reads v's id, which is the same view as the cast view.
			case MotionEvent.ACTION_UP:
				switch (v.getId()) {
				case R.id.voip_dialer_1_btn:
					_id = R.drawable.key_number_1;
					break;
					
				case R.id.voip_dialer_2_btn:
					_id = R.drawable.key_number_2;
					break;
					
				case R.id.voip_dialer_3_btn:
					_id = R.drawable.key_number_3;
					break;
					
				case R.id.voip_dialer_4_btn:
					_id = R.drawable.key_number_4;
					break;
					
				case R.id.voip_dialer_5_btn:
					_id = R.drawable.key_number_5;
					break;
					
				case R.id.voip_dialer_6_btn:
					_id = R.drawable.key_number_6;
					break;
					
				case R.id.voip_dialer_7_btn:
					_id = R.drawable.key_number_7;
					break;
					
				case R.id.voip_dialer_8_btn:
					_id = R.drawable.key_number_8;
					break;
					
				case R.id.voip_dialer_9_btn:
					_id = R.drawable.key_number_9;
					break;
					
				case R.id.voip_dialer_star_btn:
					_id = R.drawable.key_number_star;
					break;
					
				case R.id.voip_dialer_0_btn:
					_id = R.drawable.key_number_0;
					break;
					
				case R.id.voip_dialer_sharp_btn:
					_id = R.drawable.key_number_sharp;
					break;
				}
			}
			
			// No image changes for ids outside the twelve keys.
			if (_id != 0) {
				view.setImageResource(_id);
				view.invalidate();
			}
			
			return true;
		}
	};
	
	/**
	 * Drives the PTT key, finish button and intercept button in PTT modes. The PTT key handles
	 * plain press-to-talk, one-touch mode and lock mode, and pushes PTT through CallManager.
	 */
	private View.OnTouchListener softKeyListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView view = (ImageView) v;
			// The on-screen PTT key works only once connected and only when the key method is 0.
			if (view.getId() == R.id.ptt_key) {
				if (!_Phone.bConnect || pttKeyMethod != 0) {
					return true;
				}
			}

			// Every touch is ignored while the proximity black layout is showing.
			if (sipService.blackView.getIsShow()) {
				return true;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				switch (view.getId()) {
				case R.id.ptt_key:
					// The down time is kept to measure the press length on release.
					touchTimeMillis = System.currentTimeMillis();
					pttBtnStatus = 1;

					// In lock mode a held session makes the press stop transmitting, and otherwise
					// start it; softPttBtnDownMode records which one happened.
					if (isSoftPttBtnLockMode) {
						if (sipService.callManager.session.getIsHold()) {
							softPttBtnDownMode = 0;
							sipService.callManager.pttKeyPush(false);
						} else {
							softPttBtnDownMode = 1;
							sipService.callManager.pttKeyPush(true);
						}
					} else {
						sipService.callManager.pttKeyPush(true);
					}

					setSoftPttBtnStatus();
					break;
				case R.id.finish_btn:
					view.setImageResource(R.drawable.ptt_l_call_end_p);
					view.invalidate();
					break;

				// The intercept button shows its lit image only while a session is receiving;
				// otherwise it shows the off image.
				case R.id.intercept_btn:
					if (sipService.callManager.session != null) {
						if (!sipService.callManager.session.getIsReceive()) {
							view.setImageResource(R.drawable.ptt_l_intercept_off);
							break;
						}
					} else {
						view.setImageResource(R.drawable.ptt_l_intercept_off);
						break;
					}

					view.setImageResource(R.drawable.ptt_l_intercept);
					break;
				}
				break;
			case MotionEvent.ACTION_UP:
				switch (view.getId()) {
				// Outside lock mode, a release shorter than SINGLE_TOUCH_PRESSED_TIME keeps
				// transmitting in one-touch mode. For example, an 800 ms tap calls
				// pttKeyPush(true), and the next release of any length calls pttKeyPush(false). A
				// 2000 ms press releases at once.
				case R.id.ptt_key:
					pttBtnStatus = 0;

					// In lock mode the release does not push, because touch-down already toggled
					// the state.
					if (!isSoftPttBtnLockMode) {

						lastTouchTime = System.currentTimeMillis();
						long singleTime = lastTouchTime - touchTimeMillis;

						if (!isSoftPttOneTouchMode) {
							if (singleTime < SINGLE_TOUCH_PRESSED_TIME) {
								isSoftPttOneTouchMode = true;
								sipService.callManager.pttKeyPush(true);
							} else {
								isSoftPttOneTouchMode = false;
								sipService.callManager.pttKeyPush(false);
							}
						} else {
							isSoftPttOneTouchMode = false;
							sipService.callManager.pttKeyPush(false);
						}
					}

					setSoftPttBtnStatus();

					break;
				// Shares the clickCount rule with the other end paths. Mode 4 cancels and mode 3
				// rejects before the connect, and a second press finishes locally without DoWait.
				case R.id.finish_btn:
					view.setImageResource(R.drawable.ptt_l_call_end);
					view.invalidate();
					// callManager is read without a null check, so this relies on the service
					// being bound.
					if (!callManager.isSessionBuilding) {
						clickCount++;
						if (clickCount <= CLICK_MAX_COUNT) {
							if (_Phone.bConnect)
								callManager.endCall();
							else if (callType == 4)
								callManager.cancelCall();
							else if (callType == 3)
								callManager.rejectCall();
						} else {
							timerEnd();
							displayStatus(getResources().getString(R.string.call_status_finished));
							finish();
						}
					}
					break;
				// Release triggers interceptPtt unless a session exists and is not receiving; with
				// no session it still calls interceptPtt.
				case R.id.intercept_btn:
					if (sipService.callManager.session != null) {
						if (!sipService.callManager.session.getIsReceive()) {
							view.setImageResource(R.drawable.ptt_l_intercept_off);
							break;
						}
					}
					view.setImageResource(R.drawable.ptt_l_intercept);
					sipService.callManager.interceptPtt();
					break;
				}
				break;
			}
			return true;
		}
	};

	/**
	 * Called when the user leaves with the home key. It clears isShowEveryTalk and marks the home
	 * exit for onPause.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (sipService != null) {
			isHomeKeyDown = true;
			sipService.isShowEveryTalk = false;
		}
	}

	/**
	 * After a home-key exit, isShowEveryTalk is set and the PTT buttons are hidden; any other
	 * pause clears it. The tray indicator is turned back on in both cases.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (sipService != null) {
			if (isHomeKeyDown) {
				isHomeKeyDown = false;
				sipService.isShowEveryTalk = true;
				sipService.controlMenuPtt.hideBtnLayout();
			} else {
				sipService.isShowEveryTalk = false;
			}

			sipService.setTrayBtnIndicator(true);
		}

	}

	/**
	 * Binding here means onServiceConnected runs on every start; isCallRequested keeps the call
	 * from being placed again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		bindService(new Intent(mCtx, SipStackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		
		// The listener is registered only when a proximity sensor exists, at the UI delay rate.
		if (proximitySensor != null) {
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * Unbinding and unregistering here pair with onStart, so the service and sensor are held only
	 * while the activity is visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mCtx.unbindService(serviceConnection);
		
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	/**
	 * Declared below their first use; lastTime is set in onCreate so the first proximity event is
	 * throttled against the screen's open time.
	 */
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private long lastTime;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Uses proximity readings to enable or disable touch on the service, then updates the
	 * backlight and audio.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean isPtt = (callType == 3 || callType == 4)
				? true : false;

		// A mode-2 call counts at once, while a mode-1 call counts only after it connects.
		boolean isFmc = ((callType == 1 && _Phone.bConnect) || callType == 2)
				? true : false;

		// Readings are used when proximity mode is on, for PTT outside bluetooth mode, or for a
		// regular call that is not on loudspeaker.
		if (sipService != null && (sipService.isProximityMode || (isPtt && !sipService.chInfo.isBluetoothMode)
				|| (isFmc && !isLoudSpeaker))) {
			
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				long currentTime = System.currentTimeMillis();
				// Readings less than 100 ms apart are ignored, which throttles repeated changes.
				if (currentTime - lastTime > SENSOR_LIMIT_TIME) {
					lastTime = currentTime;

					// A reading of exactly 0 disables touch on the service; any other value
					// enables it.
					if (event.values[0] == 0.0) {
						sipService.isTouchEnable = false;
					} else {
						sipService.isTouchEnable = true;
					}

					// The backlight and audio mode follow each handled reading.
					setLcdBacklight();
				}
			}
		}
	}

	/**
	 * With a hardware PTT key, proximity dims the window to brightness 0 or restores it and
	 * toggles the PTT buttons. Otherwise the service's black layout covers or uncovers the screen.
	 */
	private void setLcdBacklight() {
		boolean isPtt = (callType == 3 || callType == 4)
				? true
				: false;
		// The dimming path is limited to PTT calls whose key method is 1 or 2.
		if (isPtt && (isSoftPttKey == 1 || isSoftPttKey == 2)) {
			Window w = getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();

			if (sipService.isTouchEnable) {
				sipService.hideBlackLayout();
				sipService.controlMenuPtt.showBtnLayout();

				lp.screenBrightness = brightness;
				isDimming = false;
			} else {
				sipService.controlMenuPtt.hideBtnLayout();
				lp.screenBrightness = 0;
				isDimming = true;
			}

			// A dimmed screen forces audio mode 1; an undimmed one picks by bluetooth and
			// loudspeaker.
			changeAudioMode((isDimming) ? false : true);
			w.setAttributes(lp);
		} else {
			if (sipService.isTouchEnable)
				sipService.hideBlackLayout();
			else
				sipService.showBlackLayout();

			changeAudioMode(sipService.isTouchEnable);
		}
	}

	/**
	 * With the screen shown and not dimmed, bluetooth picks mode 3 for loudspeaker and 2
	 * otherwise, while without bluetooth it picks 2 and 1. Any hidden or dimmed state gives mode
	 * 1.
	 */
	private void changeAudioMode(boolean isShow) {
		if (isShow && isDimming == false) {
			if (sipService.isBtAudioConnected == true
					|| sipService.isBtControlConnected == true) {
				if (isLoudSpeaker)
					sipService.callManager.changeAudioPlayMode(3);
				else
					sipService.callManager.changeAudioPlayMode(2);
			} else {
				if (isLoudSpeaker)
					sipService.callManager.changeAudioPlayMode(2);
				else
					sipService.callManager.changeAudioPlayMode(1);
			}
		} else {
			// Change Non-Bluetooth mode
			sipService.callManager.changeAudioPlayMode(1);
		}
	}

	/**
	 * Picks the PTT key image from pttBtnStatus, the session's hold state, lock mode and one-touch
	 * mode. It reads the session directly, so callers need an active one.
	 */
	private void setSoftPttBtnStatus() {
		if (isSoftPttKey != 0) {
			return;
		}

		int resId = R.drawable.main_ptt_btn;

		// While pressed, a held session shows the one-touch or held image. Otherwise lock mode
		// shows start or stop by softPttBtnDownMode, and plain mode shows one-touch or pressed.
		if (pttBtnStatus == 1) {
			if (sipService.callManager.session.getIsHold()) {
				if (isSoftPttOneTouchMode)
					resId = R.drawable.main_ptt_btn_on_p;
				else
					resId = R.drawable.main_ptt_btn_c;
			} else {
				if (isSoftPttBtnLockMode) {
					if (softPttBtnDownMode == 1)
						resId = R.drawable.main_ptt_btn_p;
					else
						resId = R.drawable.main_ptt_btn_red_p;
				} else {
					if (isSoftPttOneTouchMode)
						resId = R.drawable.main_ptt_btn_on;
					else
						resId = R.drawable.main_ptt_btn_p;
				}
			}
		} else {
			// Released with a held session, lock mode shows red and one-touch mode shows the on
			// image; every other case keeps the plain image.
			if (sipService.callManager.session.getIsHold()) {
				if (isSoftPttBtnLockMode) {
					resId = R.drawable.main_ptt_btn_red;
				} else {
					if (isSoftPttOneTouchMode) {
						resId = R.drawable.main_ptt_btn_on;
					}
				}
			}
		}

		pttBtn.setImageResource(resId);
		pttBtn.invalidate();
	}

	/**
	 * Shows the PTT buttons again when returning to a bound PTT call, and saves the system
	 * brightness for later restores.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (sipService != null && (callType == 3 || callType == 4))
			sipService.controlMenuPtt.showBtnLayout();
		
		try {
			// The system brightness 0..255 is scaled to the 0..1 window range; for example, 128
			// becomes about 0.502. If the setting is missing, the old value is kept.
			brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opening binds the twelve keypad keys to dialerListener, sets the button row margin and swaps
	 * the status views for the keypad. Closing restores them and clears the typed text.
	 */
	private void setDTMFDialer(boolean isPressed) {
		LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) dialerBtnLayout.getLayoutParams();
		
		if(isPressed) {
			for(int i=0; i<voip_dialer_id.length; i++) {
				voip_dialer_view[i] = (ImageView) findViewById(voip_dialer_id[i]);
				voip_dialer_view[i].setOnTouchListener(dialerListener);
			}
			
			// The 480x800 and navigation-bar checks run after this, so on such devices their
			// values replace the resource height.
			btnParams.topMargin = mCtx.getResources().getInteger(R.integer.fmc_dtmf_dialer_height);
			
			if (isScreen480x800)
				btnParams.topMargin = 10;
			
			if (Util.hasNavBar(mCtx))
				btnParams.topMargin = mCtx.getResources().getInteger(R.integer.fmc_dtmf_dialer_show_height);
			
			dialerBtnLayout.setLayoutParams(btnParams);
			
			LinearLayout.LayoutParams dialParams = (LinearLayout.LayoutParams) dialerLayout.getLayoutParams();
			dialParams.topMargin = 0;
			dialerLayout.setLayoutParams(dialParams);
			
			// statusView is hidden too, so the booster area gives way to the keypad.
			statusView.setVisibility(View.GONE);
			statusText.setVisibility(View.GONE);
			duTimeText.setVisibility(View.GONE);
			dialerText.setVisibility(View.VISIBLE);
			dialerLayout.setVisibility(View.VISIBLE);
		} else {
			btnParams.topMargin = 0;
			dialerBtnLayout.setLayoutParams(btnParams);
			
			clearDisplay();
			
			statusView.setVisibility(View.VISIBLE);
			statusText.setVisibility(View.VISIBLE);
			duTimeText.setVisibility(View.VISIBLE);
			dialerText.setVisibility(View.GONE);
			dialerLayout.setVisibility(View.GONE);
		}
	}

	

	/**
	 * Appends one key while the text is at most MAX_DISPLAY_LENGTH long; later keys are still sent
	 * as DTMF but not shown.
	 */
	private void updateDisplay(String s) {
		if(sDisplay.length() <= MAX_DISPLAY_LENGTH) {
			sDisplay = sDisplay + s;
			dialerText.setText(sDisplay);
		}
	}
	
	/**
	 * Empties the keypad text and its view.
	 */
	private void clearDisplay() {
		sDisplay = "";
		dialerText.setText(sDisplay);
	}
	

	/**
	 * The first back press is consumed, so the call screen cannot be left with back; repeats and
	 * other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Any "com.dortevo.UpdateSoftBtn" broadcast leaves one-touch mode and, for the on-screen key
	 * method, resets the PTT key image.
	 */
	private BroadcastReceiver softBtnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isSoftPttOneTouchMode = false;
			if (isSoftPttKey == 0)
			{
				pttBtn.setImageResource(R.drawable.main_ptt_btn);
				pttBtn.invalidate();
			}	
		}
	};

	/**
	 * Volume keys double as PTT keys when the configured method says so. When bluetooth SCO is on
	 * they adjust stream 6 themselves, and other keys take the default path.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;

		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		final int flag = event.getFlags();

		boolean isPtt = (callType == 3
				|| callType == 4) ? true : false;

		// The AudioManager is only read for the volume-key branches below.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		int vol = 0;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Method 2 makes volume-down the PTT key in PTT calls; pttBtnStatus makes key repeats
			// push only once, and any non-down action releases.
			if (pttKeyMethod == 2 && isPtt) {
				if (action == KeyEvent.ACTION_DOWN) {
					if (pttBtnStatus == 0) {
						pttBtnStatus = 1;
						setSoftPttBtnStatus();
						sipService.callManager.pttKeyPush(true);
					}
				} else {
					if (pttBtnStatus == 1) {
						pttBtnStatus = 0;
						setSoftPttBtnStatus();
						sipService.callManager.pttKeyPush(false);
					}
				}
			} else {
				// With SCO on, the event is consumed, so the system volume UI for other streams
				// does not react.
				if (am.isBluetoothScoOn()) {
					if (action == KeyEvent.ACTION_DOWN) {
						// The stream volume is only decremented while it is above 0.
						vol = am.getStreamVolume(6);
						if (vol > 0)
							vol--;

						am.setStreamVolume(6, vol, AudioManager.FLAG_SHOW_UI);
					}
					return true;
				} else
					ret = super.dispatchKeyEvent(event);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Method 1 makes volume-up the PTT key; release is accepted only when the event's
			// flags equal FLAG_FROM_SYSTEM.
			if (pttKeyMethod == 1 && isPtt) {
				if (action == KeyEvent.ACTION_DOWN) {
					if (pttBtnStatus == 0) {
						pttBtnStatus = 1;
						setSoftPttBtnStatus();
						sipService.callManager.pttKeyPush(true);
					}
				} else {
					// A non-down event whose flags differ from FLAG_FROM_SYSTEM leaves
					// pttBtnStatus at 1, so transmitting goes on.
					if (pttBtnStatus == 1 && flag == KeyEvent.FLAG_FROM_SYSTEM) {
						pttBtnStatus = 0;
						setSoftPttBtnStatus();
						sipService.callManager.pttKeyPush(false);
					}
				}
			} else {
				if (am.isBluetoothScoOn()) {
					if (action == KeyEvent.ACTION_DOWN) {
						vol = am.getStreamVolume(6);
						if (vol < am.getStreamMaxVolume(6))
							vol++;

						am.setStreamVolume(6, vol, AudioManager.FLAG_SHOW_UI);
					}
					return true;
				} else
					ret = super.dispatchKeyEvent(event);
			}
			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}
		return ret;
	}

	/**
	 * Final cleanup: stops timers and the notification, unregisters the three receivers registered
	 * in onCreate and resets _Phone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// timerEnd is repeated here so the screen's brightness and timers are restored even when
		// no terminal code arrived.
		timerEnd();
		mCtx.unregisterReceiver(callInfoReceiver);
		mCtx.unregisterReceiver(remoteBroadcastReceiver);
		mCtx.unregisterReceiver(softBtnReceiver);

		// _Phone is reset after history and status use, so the next call screen starts from a
		// fresh state.
		_Phone._init();
		finish();
	}

	/**
	 * Chooses the main image. Emergency and ECM calls show an animation, and conferences show a
	 * fixed image. Other calls try the partner's contact photo, cropped to 9:11 and scaled to the
	 * screen.
	 */
	private void displayPhoto() {
		if (_Phone._getIsEmergency() || _Phone._getIsECM()) {
			mainImage.setBackgroundResource(R.anim.emergency_animation);
			frameAnimation = (AnimationDrawable) mainImage.getBackground();
			frameAnimation.start();
			return;
		}

		if (_Phone._getIsConference()) {
			isConferenceChanged = true;
			roomNo = _Phone._getCalled();
			mainImage.setImageResource(R.drawable.bg_conference);
			return;
		}
		
		// Regular calls always try a photo, while PTT calls try one only when private. The partner
		// is the called number for modes 2 and 4 and the caller otherwise.
		boolean isPhotoView = false;
		String partnerTelNo;

		// === 이미지 처리
		if (callType == 2 || callType == 1) { // fmc
			/* 포토 관련------------------------------------------------------------------- */
			isPhotoView = true;
			if (callType == 2)
				partnerTelNo = _Phone._getCalled();
			else
				partnerTelNo = _Phone._getCaller();
		} else {
			if (_Phone._getIsPrivate())
				isPhotoView = true;

			if (callType == 4)
				partnerTelNo = _Phone._getCalled();
			else
				partnerTelNo = _Phone._getCaller();
		}

		// Bitmap load
		if (isPhotoView) {
			// The thumbnail is loaded only to check that the partner has a photo; when it is null
			// no photo is shown.
			int thumb_size = mCtx.getResources().getInteger(R.integer.thumbnail_min_size);
			Bitmap bm = Util.loadThumbnail(mCtx, partnerTelNo, thumb_size);
			if (bm == null)
				isPhotoView = false;
		} // end of if

		// Image Resizing
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Bitmap scaleBmp = null;
		Bitmap resizeBmp = null;
		// The target is 80% of the screen width, cut by a further 10% on small or navigation-bar
		// screens. For example, 1080 px gives 864, then 777, with a height of 777*11/9 = 949.
		int resizeWidth = displayMetrics.widthPixels * 8 / 10;

		if (isScreen480x800 || Util.hasNavBar(mCtx))
			resizeWidth = resizeWidth * 9 / 10;

		// The height keeps the 9:11 shape used by the crop below.
		int resizeHeight = (resizeWidth * 11) / 9;

		if (isPhotoView) {
			String strUri = Util.getUserPhotoUri(mCtx, partnerTelNo);
			if (strUri.isEmpty() == false) {
				Uri photoUri = Uri.parse(strUri);
				String imagePath = Util.getRealPathFromURI(mCtx, photoUri);
				if (imagePath == null) {
					return;
				}

				// A first pass decodes only the bounds, so Util.calculateInSampleSize can choose a
				// sampling factor before the full decode.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;

				try {
					FileInputStream boundsStream = new FileInputStream(new File(imagePath));
					BitmapFactory.decodeStream(boundsStream, null, options);
					Util.closeQuietly(boundsStream);
					// The same file is opened again for the sampled decode, since the bounds
					// stream has been closed.
					int scale = Util.calculateInSampleSize(options, resizeWidth, resizeHeight);
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize = scale;
					try {
						FileInputStream photoStream = new FileInputStream(new File(imagePath));
						scaleBmp = BitmapFactory.decodeStream(photoStream, null, o2);
						Util.closeQuietly(photoStream);
					} catch (FileNotFoundException e) {
						isPhotoView = false;
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();

					// If the file path cannot be opened, the bitmap is read through MediaStore
					// from the content URI instead, without sampling.
					try {
						scaleBmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
					} catch (FileNotFoundException e1) {
						isPhotoView = false;
						e1.printStackTrace();
					} catch (IOException e1) {
						isPhotoView = false;
						e1.printStackTrace();
					}
				}

			} else {
				isPhotoView = false;
			} // end of if

			// Any failed decode leaves scaleBmp null and turns the photo off.
			if (scaleBmp == null)
				isPhotoView = false;

			if (isPhotoView) {
				int w = scaleBmp.getWidth();
				int h = scaleBmp.getHeight();

				Bitmap adjustBmp = null;
				// A wide image is cropped to the centre column of width h*9/11. For example,
				// 900x900 gives width 736, starting at x = 82.
				if (w > (h * 9 / 11)) {
					adjustBmp = Bitmap.createBitmap(scaleBmp, (w - (h * 9 / 11)) / 2, 0, (h * 9 / 11), h);
				} else {
					// A tall image is cropped to the centre band of height w*11/9. For example,
					// 600x1000 gives height 733, starting at y = 133.
					adjustBmp = Bitmap.createBitmap(scaleBmp, 0, (h - (w * 11 / 9)) / 2, w, (w * 11 / 9));
				} // end of if

				// The 9:11 crop is scaled to the computed target size with filtering.
				resizeBmp = Bitmap.createScaledBitmap(adjustBmp, resizeWidth, resizeHeight, true);
			}
		} // end of if

		if (isPhotoView) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainImage.getLayoutParams();
			params.topMargin = 0; // 마진셋팅...
			params.leftMargin = 0;
			mainImage.setLayoutParams(params);
			mainImage.setImageBitmap(resizeBmp);
			mainImage.invalidate();

			// The status text margin is moved for the photo, with the 480x800 and navigation-bar
			// values applied later so they win.
			LinearLayout.LayoutParams tParams = (LinearLayout.LayoutParams) statusText.getLayoutParams();
			tParams.topMargin = getResources().getInteger(R.integer.photoview_height);
			if (isScreen480x800)
				tParams.topMargin = 10;
			
			if (Util.hasNavBar(mCtx))
				tParams.topMargin = 0;

			statusText.setLayoutParams(tParams);

			if (callType == 2 || callType == 1) {
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) volumeLayout.getLayoutParams();
				lParams.topMargin = 20;
				volumeLayout.setLayoutParams(lParams);
			}
		}

		showVolumeBooster(false);
	}

	/**
	 * Writes one history row through Util.saveCallHistory. It holds the start date and time parts,
	 * call kind, direction, PTT kind, the other number and the formatted duration.
	 */
	private void saveHistory() {
		String curTime = _Phone.startTime;
		String called;
		if (callType == 1 || callType == 3)
			called = _Phone.caller;
		else
			called = _Phone.called;

		// Strips a single leading star or hash from the number before saving.
		if ((called.indexOf("*") == 0) || (called.indexOf("#") == 0))
			called = called.substring(1);

		// Needs at least 11 characters because the time part is read from index 11 on; the
		// character at index 10 is skipped.
		if (curTime.length() < 11)
			return;
		if (called.length() == 0)
			called = "No Number";

		// Slots 2-4 are filled below; slot 4 stays "0" for regular calls.
		String[] _values = { curTime.substring(0, 10), curTime.substring(11), "", "", "0", called,
				Util.cySecTime(timerCount) };
		// Kind "1" is for regular calls and "3" for PTT; for PTT, slot 4 is "1" for private and
		// "2" for group.
		if (callType == 1 || callType == 2) {
			_values[2] = "1";
		} else {
			_values[2] = "3";
			if (_Phone.bPrivate)
				_values[4] = "1";
			else
				_values[4] = "2";
		}

		// Direction is "3" when _Phone marks the call missed, otherwise "1" for modes 2 and 4 and
		// "2" for modes 1 and 3.
		if (_Phone.bMissed)
			_values[3] = "3";
		else if (callType == 2 || callType == 4)
			_values[3] = "1";
		else
			_values[3] = "2";

		// The row is saved through the activity context, after timerEnd has frozen timerCount.
		Util.saveCallHistory(mCtx, _values);
	}
}
