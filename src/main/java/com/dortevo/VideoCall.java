/*
 * Runs the full-screen call screen for video calls and push-to-talk (PTT) calls, including a CCTV
 * variant, choosing a layout and button set in onCreate from the call mode held by _Phone. When
 * onStart binds SipStackService, the connection callback places an outgoing call or sets the
 * camera direction. From then on the screen reacts to integer call-state broadcasts by updating
 * the status text, notification and button images, and it starts a DoWait on each terminal state.
 * Touch listeners, volume keys and a remote broadcast all feed the same CallManager actions
 * (answer, end, cancel, reject, PTT push, intercept), sharing clickCount so only the first end
 * request reaches the CallManager. A one-second Timer drives the duration display, the proximity
 * sensor switches touch, overlay, backlight and audio route, and timerEnd releases timers,
 * brightness and the notification.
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VideoCall extends Activity implements SensorEventListener
{
	// Field
	private Context mCtx = this;
	/**
	 * Handed to every DoWait started on a terminal call state, and used by end() to finish this
	 * screen.
	 */
	private VideoCall video = this;
	private ImageView mainImage;
	/**
	 * Sized for the five video buttons; onCreate swaps in a three-element array for CCTV. Index 0
	 * is the audio or accept button in both layouts, and displayAudioBtn and cctvAudioBtn redraw
	 * it.
	 */
	private ImageView[] vButton = new ImageView[5];

	private AnimationDrawable frameAnimation;
	private TextView statusText ;
	private TextView duTimeText ;
	/**
	 * Starts true and is flipped by each release of the audio-path button. changeAudioMode forces
	 * it to false for PTT calls when bluetooth mode is off.
	 */
	private boolean isLoudSpeaker = true;
	// 1: incoming video, 2: outgoing video, 3: incoming ptt, 4: outgoing ptt
	private static int callType;
	/**
	 * Created in onCreate and updated by displayStatus and displayUpdate; timerEnd releases the
	 * indicator and nulls the field so it is released only once.
	 */
	private Notification notification;
	
	/**
	 * Holds the PTT "connected" text so that PTT OFF (info 23) can bring it back after the sending
	 * or receiving text has replaced it. Because the field is static, it keeps its value across
	 * screen instances.
	 */
	private static String statusMsg = "";

	/**
	 * Counts end requests from every listener and from the remote receiver. With a maximum of 1,
	 * the first request gives 1 and goes to endCall, cancelCall or rejectCall; a second request
	 * gives 2 and closes the screen locally.
	 */
	private int clickCount = 0;
	private static final int CLICK_MAX_COUNT = 1;
	
	// push arround button
	private int[] _vid = new int[] 
	{ 
		R.id.videocall_audiopath, R.id.videocall_finish, 
		R.id.videocall_multi_func, R.id.videocall_camera_change, R.id.videocall_display_exchange 
	};

	// cctv button
	private int[] _cctv = new int[] 
	{ 
		R.id.cctv_audiopath, R.id.cctv_camera_change, R.id.cctv_finish
	};
	
	private SipStackService sipService = null;
	private CallManager callManager = null;
	/**
	 * Set after the first service connection has placed the call; later rebinds in onStart switch
	 * on 0 and request nothing again.
	 */
	private boolean isCallRequested = false;

	// Timer
	private int timerCount = 0;
	private Timer timer;
	private TimerTask task;
	
	// OverTimer
	private Timer overTimer;
	/**
	 * One-shot timer armed by setResponseCall, which answers CCTV calls automatically.
	 */
	private TimerTask overTimeTask;
	
	// StatusTimer
	private Timer statusTimer;
	/**
	 * Repeating timer created by getShowWarning for the lock-screen toast; cancelled on PTT OFF,
	 * on the finished state, on the finish button and in timerEnd.
	 */
	private TimerTask statusTimeTask;

	private VideoOption videoOption = new VideoOption();
	/**
	 * 1 while a PTT key (on-screen or volume) is held and 0 after release; the volume-key handlers
	 * read it to ignore auto-repeated down events.
	 */
	private int pttBtnStatus = 0;
	private int softPttBtnDownMode = 1; // 1: push, 0: release while held 
	private int isSoftPttKey = 0;  // 0 : on-screen ptt key, 1 : volume up key, 2 : volume down key
	private boolean isSoftPttBtnLockMode = false; // lock mode
	private boolean isSoftPttOneTouchMode = false; // one touch ptt mode 
	/**
	 * Passed to Util.setCallMessage to mark whether the text is the status line or the duration.
	 */
	private static final int NOTI_MESSAGE_TELNO = 1;
	private static final int NOTI_MESSAGE_DURATION = 2;
	/**
	 * Set in onUserLeaveHint and read and cleared by the onPause that follows it, which tells a
	 * home-key exit apart from other pauses.
	 */
	private boolean isHomeKeyDown = false;
	/**
	 * Press start time of the on-screen PTT key; its release compares this with
	 * SINGLE_TOUCH_PRESSED_TIME to tell a tap from a hold.
	 */
	private long touchTimeMillis = 0;
	private long lastTouchTime = 0;
	private int SINGLE_TOUCH_PRESSED_TIME = 1500; // 1.5 seconds
	private Sensor proximitySensor;
	private SensorManager sensorManager;
	private static final int SENSOR_LIMIT_TIME = 100; // limit 100 ms
	/**
	 * Time of the last proximity reading that was acted on, used to drop readings less than
	 * SENSOR_LIMIT_TIME apart.
	 */
	private long lastTime;
	/**
	 * True while the proximity sensor has turned the window brightness down to 0 in volume-key PTT
	 * mode.
	 */
	private boolean isDimming = false;
	/**
	 * Window brightness as a fraction from 0 to 1, read from the system setting in onResume and
	 * restored by timerEnd and setLcdBacklight; it stays 0 until onResume has read it.
	 */
	private float brightness = 0;
	private int pttKeyMethod;
	/**
	 * True for a 320x508 dp configuration, which selects the "_other" layout files.
	 */
	private boolean isScreen480x800 = false;
	
	// Service Connection
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		// Stores the service and its CallManager, refreshes the channel and tray indicators, then
		// acts on the call mode only on the first connection.
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			sipService = ((SipStackService.SipStackServiceBinder)service).getService();
			callManager = sipService.callManager;
			
			// Lights the channel indicator only when a channel exists and one is connected
			// (position 0 or above).
			if (callManager.channelCount > 0 && callManager.connectChannelPos >= 0)
			{
				sipService.setChannelIndicator (true);
			}
			
			// Turns the tray indicator off while the call screen holds the service; onPause turns
			// it back on.
			sipService.setTrayBtnIndicator(false);
			
			// Call Mode
			switch (isCallRequested ? 0 : callType)
			{
			case 2:
				if (_Phone._getCalled().length() > 1 && _Phone._getCalled().substring (0, 2).equals("*#"))
				{
					callManager.voipD2DCall ("192.168.100." + _Phone._getCalled().substring (2), 5064, _Phone._getIsVideo());
				}
				else
				{
					callManager.voipCall(_Phone._getCalled(), _Phone._getIsVideo());
				}
				
				break;
			// Incoming PTT places no call here. When isSupportFrontCamera is negative the device
			// has no front camera, so both the saved option and the local flag are forced to the
			// rear camera; otherwise the saved choice is used.
			case 3:

				if (Util.isSupportFrontCamera() < 0)
				{
					sipService.chInfo.isFrontCamera = false;
					sipService.optionUpdate (sipService, "ch_front_camera", 0);
					videoOption.setCameraDir(false);
				}
				else
				{
					videoOption.setCameraDir(sipService.chInfo.isFrontCamera);
				}
				
				break;
			// Outgoing PTT applies the same camera rule, then places a private call (onePttCall)
			// or a group call (pttCall). Incoming video (mode 1) has no case and waits for the
			// accept button.
			case 4:
				
				if (Util.isSupportFrontCamera() < 0)
				{
					sipService.chInfo.isFrontCamera = false;
					sipService.optionUpdate (sipService, "ch_front_camera", 0);
					videoOption.setCameraDir(false);
				}
				else
				{
					videoOption.setCameraDir(sipService.chInfo.isFrontCamera);
				}

				if (_Phone._getIsPrivate()) 
				{
					callManager.onePttCall(_Phone._getCalled(), _Phone._getIsVideo(), _Phone._getIsEmergency());
				}
				else
				{
					callManager.pttCall(_Phone._getCalled(), _Phone._getIsVideo(), _Phone._getIsEmergency());
				}
				
				break;
			}

			isCallRequested = true;

			// CCTV Call
			if (_Phone._getIsCCTV())
			{
				// CCTV calls are answered automatically three seconds after the service connects.
				setResponseCall();
			}
		}

		// Drops both references; listeners that use callManager or sipService afterwards work on
		// null.
		public void onServiceDisconnected(ComponentName name) 
		{
			sipService = null;
			callManager = null;
		}
	};
	
	private final BroadcastReceiver callInfoReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) 
		{
			// A missing CALLINFO extra gives -1, which matches no case and is ignored.
			int infoMsg = intent.getIntExtra("CALLINFO", -1);
			switch (infoMsg)
			{
			// Connected: resets the duration counter, which has been running since onCreate, so
			// the display counts from the moment of connection.
			case 17:	// connected
				_Phone._connected();

				timerCount = 0;

				// CCTV Layout
				if (_Phone._getIsCCTV())
				{
					// Redraws vButton[0] from its accept image into its connected audio-path
					// image.
					cctvAudioBtn (false);
				}
				else
				{
					displayAudioBtn (false);
				}
				
				// Only the on-screen PTT key mode (isSoftPttKey 0) needs the key image refreshed.
				if ((3 == callType || 4 == callType) && (0 == isSoftPttKey))
				{
					setSoftPttBtnStatus();
				}

				// A video call on a device without a front camera shows the rear-camera icon and
				// saves rear as the camera option.
				if ((1 == callType || 2 == callType) && Util.isSupportFrontCamera() < 0)
				{
					if (!_Phone._getIsCCTV())
						vButton [3].setImageResource (R.drawable.key_video_rear);
					
					sipService.chInfo.isFrontCamera = false;
					sipService.optionUpdate (sipService, "ch_front_camera", 0);
					videoOption.setCameraDir(false);
				}
				
				// Window attributes are fetched once here because both PTT cases may need to black
				// out the screen.
				Window w = getWindow();
				WindowManager.LayoutParams lp = w.getAttributes();
				
				switch (callType)
				{
				case 1:
					displayStatus (_Phone.caller + " " + getResources().getString (R.string.call_connected) + "..");
					
					break;

				case 2:
					displayStatus (getResources().getString (R.string.call_connected) + "..");
		
					break;
				case 3:
		
					// With a volume-key PTT in proximity mode, and the screen already dimmed by
					// the sensor before connection, the screen stays dark and the PTT buttons and
					// black overlay stay hidden.
					if (sipService.isProximityMode && isDimming 
							&& (isSoftPttKey == 1 || isSoftPttKey == 2))
					{
						lp.screenBrightness = 0;
						w.setAttributes (lp);
						sipService.controlMenuPtt.hideBtnLayout();
						sipService.hideBlackLayout();
					}
					
					if (_Phone._getIsPrivate())
					{
						// Incoming PTT names the caller and outgoing PTT names the called party;
						// statusMsg keeps the text for PTT OFF.
						statusMsg = getResources().getString (R.string.call_privateptt_connect) + " : " + _Phone._getCaller();
					}
					else
					{
						statusMsg = getResources().getString (R.string.call_groupptt_connect) + " : " + _Phone._getCaller();
					}
					displayStatus (statusMsg);
		
					break;
				case 4:
					
					if (sipService.isProximityMode && isDimming 
							&& (isSoftPttKey == 1 || isSoftPttKey == 2))
					{
						lp.screenBrightness = 0;
						w.setAttributes (lp);
						sipService.controlMenuPtt.hideBtnLayout();
						sipService.hideBlackLayout();
					}
		
					if (_Phone._getIsPrivate())
					{
						statusMsg = getResources().getString (R.string.call_privateptt_connect) + " : " + _Phone._getCalled();
					}
					else
					{
						statusMsg = getResources().getString (R.string.call_groupptt_connect) + " : " + _Phone._getCalled();
					}
					displayStatus (statusMsg);
		
					break;
				}
				
				break;
				
			// Busy, rejected, not found, finished, no answer and canceled each stop the timers,
			// show a status text and start a DoWait with this screen; only finished and canceled
			// also save a history entry.
			case 16:	// busy
				timerEnd();
				displayStatus (getResources().getString (R.string.call_status_callbusy));
				DoWait waitTime = new DoWait(video);
				waitTime.start();
		
				break;
				
			case 14:	// rejected
		
				timerEnd();
				displayStatus (getResources().getString (R.string.call_status_reject));
				DoWait waitTime2 = new DoWait(video);
				waitTime2.start();
		
				break;
				
			case 19:	// not found
				timerEnd();
				displayStatus (getResources().getString (R.string.call_status_notfound));
				DoWait waitTime3 = new DoWait(video);
				waitTime3.start();
		
				break;
		
			case 18: // finished
				if (null != statusTimer)
				{
					statusTimer.cancel();
					statusTimer = null;
				}
				timerEnd();
				displayStatus (getResources().getString (R.string.call_status_finished));
				
				//History 추가
				saveHistory();
				
				DoWait waitTime4 = new DoWait(video);
				waitTime4.start();
		
				break;
				
			case 13: // no answer
				timerEnd();
				displayStatus (getResources().getString (R.string.call_status_noanswer));
				DoWait waitTime5 = new DoWait(video);
				waitTime5.start();
		
				break;
				
			case 15:	// canceled
				timerEnd();
				// With no session the call never connected, so it is marked missed before
				// saveHistory, which then records status "3".
				if (sipService.callManager.session != null)
				{
					displayStatus (getResources().getString (R.string.call_status_canceled));
				}
				else
				{
					_Phone._setMissed();
					displayStatus (getResources().getString (R.string.call_status_canceled));
				}
				
				//History 추가
				saveHistory();
				
				DoWait waitTime6 = new DoWait(video);
				waitTime6.start();
		
				break;
				
			//PTT
			case 21:	// PTT SENDING
				
				// On Lollipop and later, when the keyguard is showing, getShowWarning starts the
				// repeating lock-screen toast.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			    {
					KeyguardManager myKM = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
					if(myKM.inKeyguardRestrictedInputMode() && null != sipService)
					{
						getShowWarning();
					}
			    }
				
				displayStatus (getResources().getString (R.string.ptt_sending)+"..");
		
				setSoftPttBtnStatus();
		
				// The intercept button lights only while the session is receiving; PTT OFF greys
				// it again.
				if (sipService.callManager.session.getIsReceive ())
				{
					interceptBtn.setImageResource(R.drawable.ptt_l_intercept);
				}
				
				break;
			
				
			case 22:	// PTT RECEIVING
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			    {
					KeyguardManager myKM = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
					if(myKM.inKeyguardRestrictedInputMode() && null != sipService)
					{
						getShowWarning();
					}
			    }
				
				// The sender's number comes from the TELNO extra of the same broadcast.
				String telNo = intent.getStringExtra("TELNO");
				displayStatus (getResources().getString (R.string.ptt_receiving) 
						+ "[" + getResources().getString (R.string.ptt_sender) + ":" + telNo + "]");
				
				if (sipService.callManager.session.getIsReceive ())
				{
					interceptBtn.setImageResource(R.drawable.ptt_l_intercept);
				}
		
				break;
				
			case 23:	// PTT OFF
				// An empty statusMsg means no connected text was stored, so the sending or
				// receiving text stays on screen.
				if (statusMsg.length() > 0)
				{
					displayStatus (statusMsg);				
				}
				if (null != statusTimer)
				{
					statusTimer.cancel();
					statusTimer = null;
				}
				interceptBtn.setImageResource(R.drawable.ptt_l_intercept_off);
				
				break;
				
			// The audio route changed outside this screen, so the audio button is redrawn to
			// match.
			case 51:	// Audio Path
		
				if (_Phone._getIsCCTV())
				{
					cctvAudioBtn (false);
				}
				else
				{
					displayAudioBtn (false);
				}
				
				break;
				
			}
		}		
    };

	// [Remote Control Receiver]
	private BroadcastReceiver remoteBroadcastReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
		    // Ignored until the service is bound. BROAD_TYPE "CALL" answers a call that is not yet
		    // connected; any other type acts as the end button. A missing extra would make type
		    // null.
		    String type = intent.getStringExtra("BROAD_TYPE");
		    if(null != callManager)
		    {
		    	if(type.equals("CALL"))
		    	{
		    		if(!_Phone.bConnect)
		    		{
		    			callManager.responseCall();
		    		}		    		
		    	}
		    	else
		    	{
		    		// While a session is being built, end requests are dropped without counting
		    		// toward clickCount.
		    		if(callManager.isSessionBuilding)
		    		{
		    			return;
		    		}
		    		
		    		if(++clickCount <= CLICK_MAX_COUNT)
		    		{
		    			if(_Phone.bConnect)
		    			{
		    				callManager.endCall();
		    			}
		    			else
		    			{
		    				// Outgoing modes (2 and 4) cancel, and incoming modes (1 and 3)
		    				// reject.
		    				if(callType == 4 || callType == 2)
		    				{
		    					callManager.cancelCall();
		    				}
		    				else if(callType == 3 || callType == 1)
		    				{
		    					callManager.rejectCall();
		    				}
		    			}
		    		}
		    		else
		    		{
						displayStatus (getResources().getString (R.string.call_status_finished));
						timerEnd();
						finish();
		    		}
					
		    	}
		    	
		    }
		}
	};	

	// [CCTV_Button Touch Listener]
	private View.OnTouchListener cctvListener = new View.OnTouchListener()
	{
		// ACTION_DOWN only chooses a pressed image. ACTION_UP performs the button's action and
		// chooses the released image. The end action is keyed on key_end_s, which only the finish
		// button's release sets, so ending happens on lift.
		public boolean onTouch(View v, MotionEvent event) 
		{
			ImageView view = (ImageView)v; // drawable Reset
			int vid = 0; // View draw id
			
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				switch (view.getId())
				{
				case R.id.cctv_audiopath:
					vid = (videoOption.isMute()) ? R.drawable.key_mute_s_on_p : R.drawable.key_mute_s_p;
					break;
					
				case R.id.cctv_camera_change:
					// Before connection vid stays 0, so the camera button neither redraws nor
					// acts.
					if (_Phone.bConnect)
					{
						vid = (videoOption.isFrontCamera()) ? R.drawable.key_video_front_s_p : R.drawable.key_video_front_s;
					}
					
					break;
				case R.id.cctv_finish:
					vid = R.drawable.key_end_s_p;
					break;
				}
				break;
				
			case MotionEvent.ACTION_UP:
				switch (view.getId())
				{
				case R.id.cctv_audiopath:
					// The microphone is set to the opposite of the current videoOption state
					// before the state is flipped, which keeps the two in step.
					if (videoOption.isMute())
					{
						vid = R.drawable.key_mute_s;
						callManager.setMicMute (false);
					}
					else
					{
						vid = R.drawable.key_mute_s_on;
						callManager.setMicMute (true);
					}
					videoOption.changeMute();

					break;
					
				case R.id.cctv_camera_change:
					if (_Phone.bConnect)
					{
						// The new direction is saved as option "ch_front_camera" (1 front, 0 rear)
						// before the camera is switched and the local flag flipped.
						if (videoOption.isFrontCamera())
						{
							vid = R.drawable.key_video_front_s_p;

							sipService.chInfo.isFrontCamera = false;
							sipService.optionUpdate (sipService, "ch_front_camera", 0);
						}
						else
						{
							vid = R.drawable.key_video_front_s;

							sipService.chInfo.isFrontCamera = true;
							sipService.optionUpdate (sipService, "ch_front_camera", 1);
						}
						
						callManager.changeCamera();
						videoOption.changeCameraDir();
					}

					break;
					
				case R.id.cctv_finish:
					vid = R.drawable.key_end_s;
					break;
				}
				break;
			}
			
			// vid 0 means the touch changed nothing, but the event is still consumed.
			if (vid != 0)
			{
				view.setImageResource (vid);
				view.invalidate();
				switch (vid) 
				{
					case R.drawable.key_end_s:
						
						if(callManager.isSessionBuilding) // when connecting now. can't touch this button
						{
							return true;
						}
						
						if(++clickCount <= CLICK_MAX_COUNT)
						{
							if(_Phone.bConnect)
							{
								callManager.endCall();
							}
							else
							{
								if(callType == 4 || callType == 2)
								{
									callManager.cancelCall();
								}
								else if(callType == 3 || callType == 1)
								{
									callManager.rejectCall();
								}
							}
						}
						else
						{
							displayStatus (getResources().getString (R.string.call_status_finished));
							timerEnd();
							finish();
						}
		
						break;
					}
				}
			
			return true;
		}
	};
	
	// [Video_Button Touch Listener]
	private View.OnTouchListener videoListener = new View.OnTouchListener()
	{
		// Same press/release pattern as the CCTV listener: ACTION_DOWN sets the "_p" pressed
		// images, and ACTION_UP sets key_end, key_accept or key_intercept. Those three ids select
		// the end, answer and intercept actions at the bottom, so each action fires only on
		// release.
		public boolean onTouch(View v, MotionEvent event) 
		{
			ImageView view = (ImageView)v; // drawable Reset
			int vid = 0; // View draw id
			
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				switch (view.getId())
				{
				case R.id.videocall_camera_change:
					// Returning false from ACTION_DOWN means the view gets no ACTION_UP for this
					// gesture, so a device without a front camera shows a toast and never
					// switches.
					if (Util.isSupportFrontCamera() < 0)
					{
						sipService.callManager.showToast(sipService.getString(R.string.txt_front_camera_not_support));
						vid = R.drawable.key_video_rear;
						view.setImageResource (vid);
						view.invalidate();
						return false;
					}
					else
					{
						if (_Phone.bConnect)
						{
							vid = (videoOption.isFrontCamera()) ? R.drawable.key_video_rear : R.drawable.key_video_front;
						}
					}
					
					break;
					
				case R.id.videocall_audiopath:
					// Before an incoming video call connects, this button is Accept and may also
					// start the lock-screen warning. Afterwards it is the speaker toggle: the
					// pressed image is drawn directly and the method returns with vid 0.
					if (!_Phone.bConnect && callType == 1)
					{
						if (android.os.Build.VERSION.SDK_INT >= 21)
					    {
							KeyguardManager myKM = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
							if(myKM.inKeyguardRestrictedInputMode() && null != sipService)
							{
								getShowWarning();
							}
					    }
						vid = R.drawable.key_accept_p;
					}
					else
					{
						if (_Phone._getIsCCTV())
						{
							cctvAudioBtn (true);
						}
						else
						{
							displayAudioBtn (true);
						}
						return true;
					}
					
					break;
				// During a connected PTT call this button is Intercept; during a video call it is
				// Mute.
				case R.id.videocall_multi_func:
					if (_Phone.bConnect)
					{
						if (callType == 3 || callType == 4)
						{
							// Press Intercept Key
							vid = R.drawable.key_intercept_p;
						}
						else
						{
							// VideoCall Mute
							vid = (videoOption.isMute()) ? R.drawable.key_mute_on_p : R.drawable.key_mute_p;
						}
					}
					break;
				case R.id.videocall_finish:
					vid = R.drawable.key_end_p;
					break;
				// Swapping which video fills the main view applies only to connected, non-CCTV
				// video calls.
				case R.id.videocall_display_exchange:
					if (_Phone.bConnect && (callType == 1 || callType == 2) && !_Phone._getIsCCTV())
					{
						vid = (videoOption.isViewCalled()) ? R.drawable.key_video_caller : R.drawable.key_video_called;
					}
					break;
				}
				break;
				
			case MotionEvent.ACTION_UP:
				switch (view.getId())
				{
				case R.id.videocall_camera_change:
					if (_Phone.bConnect)
					{
						if (videoOption.isFrontCamera())
						{
							vid = R.drawable.key_video_rear;

							// Only PTT calls save the camera choice; video calls switch the camera
							// without storing it.
							if (callType == 3 || callType == 4)
							{
								sipService.chInfo.isFrontCamera = false;
								sipService.optionUpdate (sipService, "ch_front_camera", 0);
							}
						}
						else
						{
							vid = R.drawable.key_video_front;

							if (callType == 3 || callType == 4)
							{
								sipService.chInfo.isFrontCamera = true;
								sipService.optionUpdate (sipService, "ch_front_camera", 1);
							}
						}
						
						callManager.changeCamera();
						videoOption.changeCameraDir();
					}

					break;
				case R.id.videocall_audiopath:
					if (!_Phone.bConnect && callType == 1)
					{
						// [ACCEPT]
						vid = R.drawable.key_accept;
					}
					else
					{
						// [Speaker]
						isLoudSpeaker = !isLoudSpeaker;
						// isLoudSpeaker has already been flipped, so changeAudioStatus routes
						// audio by the new value before the button is redrawn.
						changeAudioStatus();
						if (_Phone._getIsCCTV())
						{
							cctvAudioBtn (false);
						}
						else
						{
							displayAudioBtn (false);
						}
					}
					
					break;
				case R.id.videocall_multi_func:
					if (_Phone.bConnect)
					{
						if (callType == 3 || callType == 4)
						{
							// Release Intercept Key
							vid = R.drawable.key_intercept;
						}
						else
						{
							// VideoCall Mute
							if (videoOption.isMute())
							{
								vid = R.drawable.key_mute;
								callManager.setMicMute (false);
							}
							else
							{
								vid = R.drawable.key_mute_on;
								callManager.setMicMute (true);
							}
							videoOption.changeMute();
						}
					}
					break;
				case R.id.videocall_finish:
					
					// [FINISH]
					vid = R.drawable.key_end;
					
					// Stops the lock-screen toast as soon as the user ends the call.
					if (null != statusTimer)
					{
						statusTimer.cancel();
						statusTimer = null;
					}
					
					break;
				case R.id.videocall_display_exchange:
					if (_Phone.bConnect && (callType == 1 || callType == 2) && !_Phone._getIsCCTV())
					{
						// change my view dir
						if (videoOption.isViewCalled())
						{
							vid = R.drawable.key_video_caller;
						}
						else
						{
							vid = R.drawable.key_video_called;
						}
						
						// Tells the CallManager to swap the views, then flips the local flag that
						// chooses the next icon.
						callManager.changeVideo();
						videoOption.changeViewDir();
					}
					break;
				}
				break;
			}
			
			if (vid != 0)
			{
				view.setImageResource (vid);
				view.invalidate();
				switch (vid) 
				{
					case R.drawable.key_end:
						if(callManager.isSessionBuilding) // when connecting now. can't touch this button
						{
							return true;
						}
						if(++clickCount <= CLICK_MAX_COUNT)
						{
							if(_Phone.bConnect)
							{
								callManager.endCall();
							}
							else
							{
								if(callType == 4 || callType == 2)
								{
									callManager.cancelCall();
								}
								else if(callType == 3 || callType == 1)
								{
									callManager.rejectCall();
								}
							}
						}
						else
						{
							displayStatus (getResources().getString (R.string.call_status_finished));
							timerEnd();
							finish();
						}
						
						break;
					// [ACCEPT]
					case R.drawable.key_accept:
						// The accept press may arrive before the service is bound, so it answers
						// only when callManager is set.
						if(null != callManager)
						{
							callManager.responseCall();
						}
						break;
					// [INTERCEPT]
					case R.drawable.key_intercept:
						callManager.interceptPtt(); 
						break;
					}
		    	}
			return true;
		}
	};

	// phone
	private ImageView pttBtn;
	private ImageView finishBtn;
	private ImageView interceptBtn;

	private View.OnTouchListener softKeyListener = new View.OnTouchListener() 
	{
		// Handles the PTT layout's three buttons. The PTT key acts only when connected in
		// on-screen mode; finish acts on release; intercept acts on release only while the session
		// is receiving.
		public boolean onTouch(View v, MotionEvent event) 
		{
			ImageView view = (ImageView)v;
			
			// the on-screen ptt key only works while connected and in on-screen key mode
			if (view.getId() == R.id.ptt_key && !(_Phone.bConnect && pttKeyMethod == 0))
			{
				return true;
			}
			
			// While the proximity black overlay is shown, every touch is swallowed.
			if (sipService.blackView.getIsShow())
			{
				return true;
			}
			
			switch (event.getAction()) 
			{
				case MotionEvent.ACTION_DOWN:
					switch (view.getId())
					{
						case R.id.ptt_key:
						{
							
							touchTimeMillis = System.currentTimeMillis();
							
							pttBtnStatus = 1;
							// In lock mode a press toggles: if the session is held it releases the
							// key (push false, down mode 0), otherwise it presses (push true, down
							// mode 1). Outside lock mode every press pushes true.
							if (isSoftPttBtnLockMode)
							{
								if (sipService.callManager.session.getIsHold())
								{
									// Touch Jammed
									softPttBtnDownMode = 0;
									sipService.callManager.pttKeyPush (false);
								}
								else
								{
									// Touch
									softPttBtnDownMode = 1;
									sipService.callManager.pttKeyPush (true);
								}
							}
							else
							{
								sipService.callManager.pttKeyPush (true);
							}
							setSoftPttBtnStatus();
						}
						break;
						
						case R.id.finish_btn:
							{
								// [FINISH]
								view.setImageResource(R.drawable.ptt_l_call_end_p);
								view.invalidate();
							}
							break;
							
						case R.id.intercept_btn:
							if(sipService.callManager.session.getIsReceive())
							{
								// Receive Now. Press Intercept
								view.setImageResource(R.drawable.ptt_l_intercept);
							}
							else
							{
								// No Receive. Deactivate Key
								view.setImageResource(R.drawable.ptt_l_intercept_off);
							}
							break;
					}
					break;
					
				case MotionEvent.ACTION_UP:
					switch (view.getId()) 
					{
						case R.id.ptt_key:
						{
							pttBtnStatus = 0;
							
							// Outside lock mode the release decides between a tap and a hold. For
							// example, a 300 ms tap with one-touch off turns one-touch on and
							// keeps the key pushed; the next tap, with one-touch on, releases it.
							// A 2000 ms hold releases on lift.
							if (!isSoftPttBtnLockMode)
							{
								lastTouchTime = System.currentTimeMillis();
								
								long singleTime = lastTouchTime - touchTimeMillis;
								
								if (!isSoftPttOneTouchMode && singleTime < SINGLE_TOUCH_PRESSED_TIME)
								{
									isSoftPttOneTouchMode = true;
									sipService.callManager.pttKeyPush(true);
								}
								else
								{
									isSoftPttOneTouchMode = false;
									sipService.callManager.pttKeyPush(false);
								}
							}
							setSoftPttBtnStatus();
						}
						break;
						
						case R.id.finish_btn:
							
							view.setImageResource(R.drawable.ptt_l_call_end);
							view.invalidate();
							
							if(callManager.isSessionBuilding) // when connecting now. can't touch this button
							{
								break;
							}
							
							// Same double-press rule as the other end buttons, but only the PTT
							// modes 4 (cancel) and 3 (reject) apply here.
							if(++clickCount <= CLICK_MAX_COUNT)
							{
								if(_Phone.bConnect)
								{
									callManager.endCall();
								}
								else
								{
									if(callType == 4)
									{
										callManager.cancelCall();	
									}
									else if(callType == 3)
									{
										callManager.rejectCall();
									}
									
								}
							}
							else
							{
								displayStatus (getResources().getString (R.string.call_status_finished));
								timerEnd();
								finish();
							}
							break;
							
						case R.id.intercept_btn:
							if(sipService.callManager.session.getIsReceive())
							{
								// Receive Now. Press Intercept
								view.setImageResource(R.drawable.ptt_l_intercept);
								sipService.callManager.interceptPtt(); 
							}
							else
							{
								// No Receive. Deactivate Key
								view.setImageResource(R.drawable.ptt_l_intercept_off);
							}
							break;
					}
				break;

			}
			
			return true;
		}
	};
	
	
	/**
	 * Removes the black overlay, cancels the status, auto-answer and duration timers, puts back
	 * the saved window brightness and releases the call indicator. Timers and the notification are
	 * nulled after release, so calls after a terminal state, such as from onDestroy, skip them.
	 */
	private void timerEnd()
	{
		if (sipService != null)
			sipService.hideBlackLayout();

		if (statusTimer != null)
		{
			statusTimer.cancel();
			statusTimer = null;
		}
		if (overTimer != null)
		{
			overTimer.cancel();
			overTimer = null;
		}

		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.screenBrightness = brightness;
		w.setAttributes(lp);
		
		if (timer != null) 
		{
			timer.cancel();
			timer = null;
		}
		if (notification != null) 
		{
			Util.releaseCallIndicator(mCtx);
			notification = null;
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Builds the screen from the call mode: it picks the layout, wires the listeners for the
		// mode's buttons, shows the first status text, starts the duration timer and looks up the
		// proximity sensor. Binding the service is left to onStart.
		super.onCreate(savedInstanceState);
		
		Configuration config = getResources().getConfiguration();
		if (config.screenHeightDp == 508 && config.screenWidthDp == 320)
		{
			isScreen480x800 = true;
		}
		else
		{
			isScreen480x800 = false;
		}
		
		callType = _Phone._getCallMode();
		
		// One setting feeds two fields: isSoftPttKey decides how the on-screen key is drawn, and
		// pttKeyMethod decides which key drives PTT.
		isSoftPttKey = pttKeyMethod = Util.getPttKeyMethod(this);
		
		registerAppReceiver(softBtnReceiver, new IntentFilter("com.dortevo.UpdateSoftBtn"));
		
		// CCTV is checked first, then PTT modes 3 and 4; everything else uses the video "cradle"
		// layout. Each has a 480x800 variant.
		if (_Phone._getIsCCTV())
		{
			if (isScreen480x800)
			{
				setContentView(R.layout.mobile_cctv_other);
			}
			else
			{
				setContentView(R.layout.mobile_cctv);
			}
		}
		else if (callType == 4 || callType == 3)
		{
			if (isScreen480x800)
			{
				setContentView(R.layout.video_call_other);
			}
			else
			{
				setContentView(R.layout.video_call);
			}
		}
		else
		{
			if (isScreen480x800)
			{
				setContentView(R.layout.video_call_cradle_other);
			}
			else
			{
				setContentView(R.layout.video_call_cradle);
			}
		}
		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Lets the call screen appear over the lock screen, wake the display and keep it on.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		registerAppReceiver(callInfoReceiver, new IntentFilter("com.dortevo.callMessage"));
		registerAppReceiver(remoteBroadcastReceiver,new IntentFilter("com.dortevo.VideoCall"));

		mainImage = (ImageView) findViewById (R.id.video_main_image);
		
		// Later calls to setBackgroundResource win, so CCTV overrides emergency, which overrides
		// the PTT or call animation.
		if (callType == 4 || callType == 3)
		{
			mainImage.setBackgroundResource (R.anim.ptt_animation);
		}
		else
		{
			mainImage.setBackgroundResource (R.anim.call_animation);
		}

		if (_Phone._getIsEmergency())
		{
			mainImage.setBackgroundResource (R.anim.emergency_animation);
		}
		
		if (_Phone._getIsCCTV())
		{
			mainImage.setBackgroundResource (R.anim.cctv_animation);
			// CCTV starts on the rear camera with the view direction flipped once from its
			// default.
			videoOption.setCameraDir (false);
			videoOption.changeViewDir();
		}
		
		// The cast requires each animation resource above to be an AnimationDrawable.
		frameAnimation = (AnimationDrawable)mainImage.getBackground();
		frameAnimation.start();

		notification = Util.setCallIndicator (mCtx, "notification", "VIDEO-CALL NOTIFICATION");

		if (callType == 4 || callType == 3)
		{
			pttBtn = (ImageView) findViewById(R.id.ptt_key);
			finishBtn = (ImageView) findViewById(R.id.finish_btn);
			interceptBtn = (ImageView) findViewById(R.id.intercept_btn);
	
			pttBtn.setOnTouchListener (softKeyListener);
			finishBtn.setOnTouchListener(softKeyListener);
			interceptBtn.setOnTouchListener (softKeyListener);

			// The 384x567 dp configuration gets a fixed 88 px right margin on the finish button.
			if (config.screenHeightDp == 567 && config.screenWidthDp == 384)
			{
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) finishBtn.getLayoutParams();
				layoutParams.rightMargin = 88;
				finishBtn.setLayoutParams(layoutParams);
			}
		}
		else
		{
			if (_Phone._getIsCCTV())
			{
				// For CCTV, _vid is replaced by _cctv so index i maps to audio, camera change and
				// finish in that order, matching the three-slot array.
				vButton = new ImageView[3];
				_vid = _cctv;

				for (int i = 0; i < vButton.length; i++)
				{
					vButton[i] = (ImageView) findViewById(_vid[i]);
					vButton[i].setOnTouchListener(cctvListener);
				}
				vButton[0].setImageResource (R.drawable.key_mute_s);
			}
			else
			{
				for (int i = 0; i < vButton.length; i++)
				{
					vButton[i] = (ImageView) findViewById(_vid[i]);
					vButton[i].setOnTouchListener(videoListener);
				}
				// The video audio-path button starts as Accept; the connected handler redraws it
				// as speaker or bluetooth.
				vButton[0].setImageResource (R.drawable.key_accept);
			}
		}
		
		// CCTV layouts have no status or duration views; displayStatus and displayUpdate check
		// CCTV before using them.
		if (!_Phone._getIsCCTV())
		{
			statusText = ((TextView) findViewById(R.id.video_display1)); 
			duTimeText = ((TextView) findViewById(R.id.video_display2));
		}
		
		switch (callType)
		{
			case 1:
				if (_Phone._getIsCCTV())
				{
					displayStatus ("Mobile CCTV 준비중..");
				}
				else
				{
					displayStatus (_Phone.caller + " " + getResources().getString (R.string.call_receiving) + "..");
				}
				
				break;
			case 2:
				displayStatus (_Phone._getCalled()+ " " + getResources().getString (R.string.call_trying) + "..");
		
				break;
	
			case 3:
				if (_Phone._getIsPrivate())
				{
					displayStatus (getResources().getString (R.string.call_privateptt_connecting) + ": " + _Phone._getCaller());
				}
				else
				{
					displayStatus (getResources().getString (R.string.call_groupptt_connecting) + ": " + _Phone._getCaller());
				}
		
				break;
			case 4:
				if (_Phone._getIsPrivate())
				{
					displayStatus (getResources().getString (R.string.call_privateptt_connecting) + " : " + _Phone._getCalled());
				}
				else
				{
					displayStatus (getResources().getString (R.string.call_groupptt_connecting) + " : " + _Phone._getCalled());
				}
				
				break;
		}
		
		if (callType == 4 || callType == 3)
		{
			displayPhoto();
		}

		timer = new Timer();
		// Each tick starts a thread that posts displayUpdate to the UI thread, because TimerTask
		// runs off the UI thread and views may only be touched on it; then the count is increased.
		task = new TimerTask() 
		{
				@Override
				public void run() 
				{
					try 
					{
						new Thread(new Runnable() 
						{
										@Override
										public void run() 
										{
											runOnUiThread(new Runnable()
											{
												@Override
												public void run() 
												{
													displayUpdate(timerCount);
												}
											});
										}
						}).start();
			
						timerCount++;
					} 
					catch (Exception e) 
					{
						Log.i("EVERYTALK", "CALL-DISPLAY TIMER ERROR>>" + e.toString());
					}
				}
		};
		
		// Point : Update Timer
		timer.schedule(task, 1000, 1000);
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		// getDefaultSensor gives null on devices without a proximity sensor, and onStart registers
		// only when it is present.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		lastTime = System.currentTimeMillis();

	}

	public void end() 
	{
		// Public so other classes, such as DoWait, can close the screen.
		video.finish();
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// From Tiramisu on, runtime receivers must state whether they are exported;
		// RECEIVER_NOT_EXPORTED limits them to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			mCtx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			mCtx.registerReceiver(receiver, filter);
		}
	}
	
	private void changeAudioStatus()
	{
		// PTT calls toggle the stored bluetooth mode ("ch_bluetooth_mode"): turning it off selects
		// play mode 1, and turning it on selects 3 with a bluetooth device or 2 without one. Video
		// calls read the already flipped isLoudSpeaker: 3 or 2 with bluetooth, 2 or 1 without.
		boolean isPtt = (callType == 3 || callType == 4);
		boolean isCanBluetooth = (sipService.isBtAudioConnected || sipService.isBtControlConnected) ? true : false;

		if (isPtt)
		{
			if (isCanBluetooth)
			{
				if (sipService.chInfo.isBluetoothMode)
				{
					sipService.chInfo.isBluetoothMode = false;
					sipService.optionUpdate (sipService, "ch_bluetooth_mode", 0);

					sipService.callManager.changeAudioPlayMode (1);
				}
				else 
				{
					sipService.chInfo.isBluetoothMode = true;
					sipService.optionUpdate (sipService, "ch_bluetooth_mode", 1);

					sipService.callManager.changeAudioPlayMode (3);
				}
			}
			else
			{
				if (sipService.chInfo.isBluetoothMode) 
				{
					sipService.chInfo.isBluetoothMode = false;
					sipService.optionUpdate (sipService, "ch_bluetooth_mode", 0);

					sipService.callManager.changeAudioPlayMode (1);
				}
				else
				{
					sipService.chInfo.isBluetoothMode = true;
					sipService.optionUpdate (sipService, "ch_bluetooth_mode", 1);

					sipService.callManager.changeAudioPlayMode (2);
				}
			}
		}
		else 
		{
			if (isCanBluetooth)
			{
				if (isLoudSpeaker)
				{
					sipService.callManager.changeAudioPlayMode (3);
				}
				else
				{
					sipService.callManager.changeAudioPlayMode (2);
				}
			}
			else
			{
				if (isLoudSpeaker)
				{
					sipService.callManager.changeAudioPlayMode (2);
				}
				else
				{
					sipService.callManager.changeAudioPlayMode (1);
				}
			}
		}
	}
	
	private void cctvAudioBtn (boolean isPressed)
	{
		// The CCTV audio button only swaps between pressed and normal mute images; the mute state
		// itself is redrawn by cctvListener.
		int resId = 0;
		
		if (isPressed)
		{
			resId = R.drawable.key_mute_s_p;
		}
		else
		{
			resId = R.drawable.key_mute_s;
		}

		// Update Button Image
		vButton [0].setImageResource (resId);
		vButton [0].invalidate();
	}
	
	private void displayAudioBtn (boolean isPressed)
	{
		// PTT calls leave resId at 0, so the button is not touched. Video calls pick from
		// bluetooth presence, isLoudSpeaker and pressed state; for example, bluetooth present,
		// loudspeaker on and pressed gives key_bluetooth_on_p.
		if (null != sipService)
		{
			boolean isPtt = (callType == 3 || callType == 4);
			boolean isCanBluetooth = (sipService.isBtAudioConnected || sipService.isBtControlConnected) ? true : false;

			int resId = 0;
			
			if (isPtt)
			{
				resId = 0;
			}
			else
			{
				if (isCanBluetooth)
				{
					// bluetooth connected
					if (isLoudSpeaker)
					{
						if (isPressed)
						{
							resId = R.drawable.key_bluetooth_on_p;
						}
						else
						{
							resId = R.drawable.key_bluetooth_on;
						}
					}
					else
					{
						if (isPressed)
						{
							resId = R.drawable.key_bluetooth_p;
						}
						else
						{
							resId = R.drawable.key_bluetooth;
						}
					}
				}
				else
				{
					if (isLoudSpeaker)
					{
						if (isPressed)
						{
							resId = R.drawable.key_speaker_on_p;
						}
						else
						{
							resId = R.drawable.key_speaker_on;
						}
					}
					else
					{
						if (isPressed)
						{
							resId = R.drawable.key_speaker_p;
						}
						else
						{
							resId = R.drawable.key_speaker;
						}
					}
				}
			}
			
			if (0 != resId)
			{
				// Update Button Image
				vButton [0].setImageResource (resId);
				vButton [0].invalidate();
			}
		}
	}
	
	// displayStatus
	public void displayStatus(String message) 
	{
		// Writes the same text into the notification so the status shows outside the screen.
		if (!_Phone._getIsCCTV())
		{
			statusText.setText(message);
			if (null != notification)
			{
				Util.setCallMessage (mCtx, notification, message, NOTI_MESSAGE_TELNO);
			}
		}
	}
	
	// Keyguard Warning Message
    private void getShowWarning()
	{		
		// Adds the lock-screen window flags again, then, on the service's main looper, replaces
		// any earlier status timer with one that checks the keyguard after 500 ms and then every 5
		// seconds. A toast is shown only while the lock screen is still up.
		getWindow().addFlags(
		WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    	
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable()
		{
			@Override
			public void run()
			{
				if(statusTimer != null)
				{
					statusTimer.cancel();
					statusTimer = null;
				}
				statusTimer = new Timer();
	    		statusTimeTask = new TimerTask() 
				{
					@Override
					public void run() 
					{
						Handler h = new Handler(sipService.getMainLooper());
						h.post(new Runnable()
						{
							@Override
							public void run()
							{
								KeyguardManager myKeyboardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
								if(myKeyboardManager.inKeyguardRestrictedInputMode()) // Lock is Show
								{
									Toast.makeText(sipService, sipService.getResources().getString(R.string.txt_lock_screen_info), Toast.LENGTH_SHORT).show();
					    		}
							}
						});
					}
				};
				statusTimer.schedule(statusTimeTask, 500L, 5000L);
			}
		});
    }
	
	// Display Update
	public void displayUpdate(int duTime) 
	{
		if (!_Phone._getIsCCTV())
		{
			// Util.cySecTime formats the count of seconds, and the same text goes to the
			// notification's duration slot.
			String _time = Util.cySecTime(duTime);
	
			duTimeText.setText(_time);
			if (null != notification)
			{
				Util.setCallMessage(mCtx, notification, _time,
						NOTI_MESSAGE_DURATION);
			}
		}
	}

	// setSoftPttBtnStatus
	private void setSoftPttBtnStatus()
	{
		// Draws the on-screen PTT key only when isSoftPttKey is 0. While held: a held session
		// shows main_ptt_btn_on_p in one-touch mode or main_ptt_btn_c otherwise; lock mode shows
		// the push or red image by down mode. After release, a held session keeps the red image in
		// lock mode or the on image in one-touch mode; otherwise the plain key is shown.
		int resId = 0;	
		
		if (0 == isSoftPttKey) {
			resId = R.drawable.main_ptt_btn;
			
			if (pttBtnStatus == 1)
			{
				if (sipService.callManager.session != null && sipService.callManager.session.getIsHold())
				{
					if (isSoftPttOneTouchMode)
					{
						resId = R.drawable.main_ptt_btn_on_p;
					}
					else
					{
						resId = R.drawable.main_ptt_btn_c;
					}
				}
				else
				{
					if(isSoftPttBtnLockMode) 
					{
						if (softPttBtnDownMode == 1)
						{
							resId = R.drawable.main_ptt_btn_p; 
						}
						else 
						{
							resId = R.drawable.main_ptt_btn_red_p;
						}
					}
					else
					{
						if (isSoftPttOneTouchMode)
						{
							resId = R.drawable.main_ptt_btn_on;
						}
						else
						{
							resId = R.drawable.main_ptt_btn_p;
						}
					}
				}
			}
			else
			{
				if (sipService.callManager.session != null && sipService.callManager.session.getIsHold())
				{
					if (isSoftPttBtnLockMode)
					{
						resId = R.drawable.main_ptt_btn_red;
					}
					else if (isSoftPttOneTouchMode)
					{
						resId = R.drawable.main_ptt_btn_on;
					}
				}
			}
			
			// pttBtn is found only in PTT layouts, so in other layouts nothing is drawn.
			if(pttBtn != null) {
				pttBtn.setImageResource(resId);
				pttBtn.invalidate();
			}
		}
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Rebinds on every start; the repeated onServiceConnected that follows is why
		// isCallRequested exists. BIND_AUTO_CREATE creates the service if it is not running.
		Intent service = new Intent (mCtx, SipStackService.class);
		bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		
		if (null != proximitySensor)
		{
			sensorManager.registerListener (this, proximitySensor, SensorManager.SENSOR_DELAY_UI);
		}

	}

	@Override
	protected void onStop() 
	{
		super.onStop();	
		
		// Unbinds on every stop, matching the bind in onStart.
		mCtx.unbindService (serviceConnection);
		
		if (null != sensorManager)
		{
			sensorManager.unregisterListener (this);
		}
	}

	@Override
	public void onAccuracyChanged (Sensor sensor, int accuracy) 
	{
	}

	@Override
	public void onSensorChanged (SensorEvent event) 
	{
		// Acts only in proximity mode, or for PTT without bluetooth mode, or for a video call that
		// is outgoing or connected incoming and uses the earpiece.
		boolean isPtt = (callType == 3 || callType == 4);
		boolean isFmc = ((callType == 1 && _Phone.bConnect) || callType == 2) ? true : false;
	
		if (!((null != sipService && (sipService.isProximityMode || (isPtt && !sipService.chInfo.isBluetoothMode))) || (isFmc && !isLoudSpeaker)))
		{
			return;
		}
		
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
		{
			long currentTime = System.currentTimeMillis();
			// Readings within 100 ms of the last one acted on are dropped. A distance of 0 means
			// something is near, so touch is disabled; any other value enables it.
			if (currentTime - lastTime > SENSOR_LIMIT_TIME)
			{
				lastTime = currentTime;
				
				if (event.values [0] == 0.0)
				{
					sipService.isTouchEnable = false;
				}
				else
				{
					sipService.isTouchEnable = true;
				}

				setLcdBacklight();
			}
		}
	}
	
	private void setLcdBacklight()
	{
		boolean isPtt = (callType == 3 || callType == 4);
		
		// With a volume-key PTT the screen is darkened by setting window brightness to 0 and
		// hiding the PTT buttons; in all other cases the service's black overlay covers the screen
		// instead.
		if (isPtt && (isSoftPttKey == 1 || isSoftPttKey == 2))
		{
			Window w = getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			
			if (sipService.isTouchEnable) 
			{
				sipService.hideBlackLayout();
				sipService.controlMenuPtt.showBtnLayout();
				lp.screenBrightness = brightness;
				isDimming = false;
			}
			else
			{
				sipService.controlMenuPtt.hideBtnLayout();
				lp.screenBrightness = 0;
				isDimming = true;
			}
			
			// changeAudioMode runs before the new brightness is applied, so a near reading also
			// moves audio to play mode 1.
			changeAudioMode (!isDimming);
			
			w.setAttributes(lp);
		}
		else
		{
			if (sipService.isTouchEnable)
			{
				sipService.hideBlackLayout();
			}
			else
			{
				sipService.showBlackLayout();	
			}
			changeAudioMode (sipService.isTouchEnable);
		}
	}
	
	private void changeAudioMode (boolean isShow)
	{
		// When the screen is covered or dimmed, audio always uses play mode 1. Otherwise bluetooth
		// devices give 3 or 2 by isLoudSpeaker; without them, PTT outside bluetooth mode first
		// clears isLoudSpeaker, then mode 2 or 1 is chosen.
		if (isShow && !isDimming)
		{
			if (sipService.isBtAudioConnected || sipService.isBtControlConnected)
			{
				if (isLoudSpeaker)
				{
					sipService.callManager.changeAudioPlayMode (3);	
				}
				else
				{
					sipService.callManager.changeAudioPlayMode (2);	
				}
			}
			else
			{
				if ((callType == 3 || callType == 4) && !sipService.chInfo.isBluetoothMode)
				{
					isLoudSpeaker = false;
				}
				
				if (isLoudSpeaker || sipService.chInfo.isBluetoothMode)
				{
					sipService.callManager.changeAudioPlayMode (2);
				}
				else
				{
					sipService.callManager.changeAudioPlayMode (1);	
				}
			}
		}
		else
		{
			sipService.callManager.changeAudioPlayMode (1);
		}
	}

	@Override
	protected void onUserLeaveHint() 
	{
		// Called just before onPause when the user leaves the screen, such as with the home key,
		// so onPause can tell that case apart.
		super.onUserLeaveHint();
		
		if (sipService != null)
		{
			isHomeKeyDown = true;
			sipService.isShowEveryTalk = false;
		}
		
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		if (sipService != null)
		{
			// Leaving by home key sets isShowEveryTalk to true and hides the PTT buttons; any
			// other pause sets it to false. Either way the tray indicator comes back on.
			if (isHomeKeyDown)
			{
				isHomeKeyDown = false;
				sipService.isShowEveryTalk = true;
				sipService.controlMenuPtt.hideBtnLayout();
			}
			else
			{
				sipService.isShowEveryTalk = false;
			}
			sipService.setTrayBtnIndicator(true);
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();

		if (sipService != null)
		{
			// Shows the PTT buttons again on return, but only when the service is still bound from
			// before.
			if (callType == 3 || callType == 4)
			{
				sipService.controlMenuPtt.showBtnLayout();
			}
		}
		
		try 
		{
			// The system setting runs from 0 to 255; dividing by 255f gives a window fraction, for
			// example 204 becomes 0.8.
			brightness = android.provider.Settings.System.getInt (this.getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f;
		}
		catch (Settings.SettingNotFoundException e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first back press is consumed so back cannot close the call screen; repeated events
		// go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount () == 0)) 
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean isSuccess = true;
		
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		int flag = event.getFlags();
		boolean isPtt = (callType == 3 || callType == 4);
		
		AudioManager am = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
		
		int currentVolume;
		
		// Volume down drives PTT when pttKeyMethod is 2, and volume up when it is 1. pttBtnStatus
		// turns key repeats into a single push and a single release. Other volume presses, while
		// bluetooth SCO is on, change stream 6 by one step within 0 to its maximum and are
		// consumed; otherwise they get default handling.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_VOLUME_DOWN :
			if (pttKeyMethod == 2 && isPtt)
			{
				if (action == KeyEvent.ACTION_DOWN)
				{
					if (pttBtnStatus == 0)
					{
						pttBtnStatus = 1;
						setSoftPttBtnStatus();
						sipService.callManager.pttKeyPush(true);
					}					
				}
				else
				{
					if (pttBtnStatus == 1)
					{
						pttBtnStatus = 0;
						setSoftPttBtnStatus();
						sipService.callManager.pttKeyPush(false);
					}
				}
			}
			else 
			{
				if(am.isBluetoothScoOn())
				{
					if(action == KeyEvent.ACTION_DOWN)
					{
						// bluetooth sco stream
						currentVolume = am.getStreamVolume(6);
						if (currentVolume > 0) 
						{
							--currentVolume;
						}
						am.setStreamVolume(6, currentVolume, AudioManager.FLAG_SHOW_UI);
					}
					break;
				}
				else
				{
					isSuccess = super.dispatchKeyEvent(event);
				}
			}
				
			break;
		case KeyEvent.KEYCODE_VOLUME_UP :
			
			if (pttKeyMethod == 1 && isPtt)
			{
				if (action == KeyEvent.ACTION_DOWN)
				{
					if (pttBtnStatus == 0)
					{
						pttBtnStatus = 1;
						setSoftPttBtnStatus();
						sipService.callManager.pttKeyPush(true);
					}					
				}
				else
				{
					// A volume-up release ends PTT only when its flags equal exactly
					// FLAG_FROM_SYSTEM; other releases leave the key pushed.
					if (pttBtnStatus == 1 && flag == KeyEvent.FLAG_FROM_SYSTEM)
					{
						pttBtnStatus = 0;
						setSoftPttBtnStatus();
						sipService.callManager.pttKeyPush(false);
					}
				}
			}
			else 
			{
				if(am.isBluetoothScoOn())
				{
					if(action == KeyEvent.ACTION_DOWN)
					{
						// bluetooth sco stream
						currentVolume = am.getStreamVolume(6);
						if (currentVolume < am.getStreamMaxVolume(6)) 
						{
							++currentVolume;
						}
						am.setStreamVolume(6, currentVolume, AudioManager.FLAG_SHOW_UI);
					}
					break;
				}
				else
				{
					isSuccess = super.dispatchKeyEvent(event);
				}					
			}
			
			break;
		default :
			isSuccess = super.dispatchKeyEvent(event);
			break;
		}
		
		return isSuccess;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// Stops timers and the notification, then removes the three receivers registered in
		// onCreate.
		timerEnd();
		mCtx.unregisterReceiver (callInfoReceiver);
		mCtx.unregisterReceiver (remoteBroadcastReceiver);
		mCtx.unregisterReceiver (softBtnReceiver);	
		
		finish();
		Log.i("EVERYTALK", "Call Screen Destroy");
	}
	
	private void saveHistory()
	{
		// startTime is split at fixed positions: characters 0 to 9 are the date and everything
		// from index 11 on is the time, so a string shorter than 11 characters saves nothing.
		String curTime = _Phone.startTime;
		String called = (callType == 1 || callType == 3) ? _Phone.caller : _Phone.called;
		
		// Only one leading "*" or "#" is removed; "*#25" becomes "#25".
		if(called.indexOf("*") == 0 || called.indexOf("#") == 0)
		{
			called = called.substring(1);
		}

		if (curTime.length() >= 11)
		{
			if(called.length() == 0)
			{
				called = "No Number";
			}
			
			// Slots: 0 date, 1 time, 2 call kind ("2" video, "4" PTT), 3 status, 4 PTT scope ("0"
			// for video, "1" private, "2" group), 5 number, 6 duration formatted from timerCount.
			String [] _values =
			{"",  	"",		"",		"",		"0",	called,		Util.cySecTime(timerCount)};
	
			// call date
			_values[0] = curTime.substring (0, 10);	
			// call time
			_values[1] = curTime.substring (11);
			
			// video call or ptt call
			if (callType == 1 || callType == 2)
			{
				_values[2] = "2";
			}
			else
			{
				_values[2] = "4";
	
				// private or group ptt
				if (_Phone.bPrivate)
				{
					_values[4] = "1";
				}
				else
				{
					_values[4] = "2";
				}	
			}
			
			// call status : 3 missed, 2 incoming, 1 outgoing
			if (_Phone.bMissed)
			{
				_values[3] = "3";
			}
			else
			{
				// Calls that were not missed are incoming ("2") for modes 1 and 3 and outgoing
				// ("1") for modes 2 and 4.
				if (callType != 4 && callType != 2)
				{
					_values[3] = "2";
				}
				else
				{
					_values[3] = "1";
				}
			}
	
			Util.saveCallHistory(mCtx, _values);
		}		
	}

	// setResponseCall()
	private void setResponseCall()
	{
		// Replaces any earlier auto-answer timer, then answers once after 3000 ms on the timer's
		// thread, provided callManager is still set.
		if(overTimer != null)
		{
			overTimer.cancel();
			overTimer = null;
		}
		overTimer = new Timer();
		overTimeTask = new TimerTask() 
		{
			@Override
			public void run() 
			{
				if(null != callManager)
				{
					callManager.responseCall();
				}
			}
		};
		overTimer.schedule(overTimeTask, 3000);
		
	}
	
	/**
	 * Local mirror of the toggles that decide button images: speaker, mute, camera direction and
	 * which video fills the view. It starts with front camera, unmuted and the called party's
	 * view. Methods only set or flip the flags, and callers must keep them in step with the
	 * CallManager.
	 */
	class VideoOption
	{
		/** true : bluetooth speaker */
		private boolean bluetooth = true;
		/** to use mute func. */
		private boolean mute = false;
		/** true : front camera */
		private boolean front = true;
		/** true : called view */
		private boolean captureCalled = true;
		
		public void changeAudioPath()
		{
			this.bluetooth = !this.bluetooth;
		}
		
		public void changeMute()
		{
			this.mute = !this.mute;
		}
		
		public void setCameraDir (boolean front)
		{
			this.front = front;
		}

		public void changeCameraDir() 
		{
			this.front = !this.front;
		}
		
		public void changeViewDir()
		{
			this.captureCalled = !this.captureCalled;
		}
		
		boolean isBTSpeaker() 
		{
			return bluetooth;
		}
		
		boolean isMute() 
		{
			return mute;
		}

		boolean isFrontCamera()
		{
			return front;
		}
		
		boolean isViewCalled()
		{
			return captureCalled;
		}
	}
	
	private BroadcastReceiver softBtnReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive (Context context, Intent intent)
	    {
	    	// Clears one-touch PTT mode and, in on-screen key mode, shows the idle key image.
	    	isSoftPttOneTouchMode = false;
	    	
	    	if (isSoftPttKey == 0)
	    	{
	    		pttBtn.setImageResource (R.drawable.main_ptt_btn);
				pttBtn.invalidate();
	    	}
	    }
	};
	
	
	private void displayPhoto()
	{
		// Only private PTT calls try a photo; a missing thumbnail falls back to the default
		// animation.
		boolean isPhotoView = _Phone._getIsPrivate(); // true : photoView
		String partnerTelNo;

		if (4 == callType)
		{
			partnerTelNo = _Phone._getCalled(); 
		}
		else
		{
			partnerTelNo = _Phone._getCaller(); 	
		}
		if (isPhotoView) // if isPrivate
		{
			int thumb_size = mCtx.getResources().getInteger (R.integer.thumbnail_min_size); 
			Bitmap bm = Util.loadThumbnail(mCtx, partnerTelNo, thumb_size);
			if (null == bm)//if bitmap null : default photoview
			{
				isPhotoView = false;
			}
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Bitmap resizeBmp = null;
		// The target is 80% of the screen width at a 9:11 ratio; for a 720 px width that gives 576
		// x 704.
		int resizeWidth = displayMetrics.widthPixels * 8 / 10;
		int resizeHeight = resizeWidth * 11 / 9;
		if (isPhotoView)
		{
			String strUri = Util.getUserPhotoUri (mCtx, partnerTelNo);
			
			if (!strUri.isEmpty())
			{
				Uri photoUri = Uri.parse (strUri);
				String imagePath = Util.getRealPathFromURI(mCtx, photoUri);
				
				// Without a file path nothing more is done, and the animation stays in place.
				if (imagePath == null) return;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the image size, so inSampleSize can be chosen before
				// the full, reduced decode.
				options.inJustDecodeBounds = true;
				Bitmap scaleBmp = null;
				try
				{
					FileInputStream boundsStream = new FileInputStream(new File(imagePath));
					BitmapFactory.decodeStream (boundsStream, null, options);
					Util.closeQuietly (boundsStream);
					int scale = Util.calculateInSampleSize(options, resizeWidth, resizeHeight);
					BitmapFactory.Options o2 = new BitmapFactory.Options();
					o2.inSampleSize = scale;
					try
					{
						FileInputStream photoStream = new FileInputStream(new File(imagePath));
						scaleBmp = BitmapFactory.decodeStream (photoStream, null, o2);
						Util.closeQuietly (photoStream);
					}
					catch (FileNotFoundException e)
					{
						isPhotoView = false;
						e.printStackTrace();
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					// When the file cannot be opened by path, the image is loaded through
					// MediaStore from the URI instead, at full size.
					try
					{
						scaleBmp = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
					}
					catch (FileNotFoundException e1) 
					{
						isPhotoView = false;
						e1.printStackTrace();
					}
					catch (IOException e1) 
					{
						isPhotoView = false;
						e1.printStackTrace();
					}
				}
				
				if (null == scaleBmp)
				{
					isPhotoView = false;
				}
				
				if (isPhotoView)
				{
					Bitmap adjustBmp;
					
					int w = scaleBmp.getWidth();
					int h = scaleBmp.getHeight();
					
					// Centre-crops to 9:11 before scaling. For 1000x1100, 1100*9/11 is 900, which
					// is less than 1000, so columns 50 to 949 are kept.
					if ((w) > (h * 9 / 11)) //Crop Image by w
				    {
						adjustBmp = Bitmap.createBitmap(scaleBmp, (w - ((h * 9 / 11))) / 2, 0, h * 9 / 11, h);
				    }
					else //Crop Image by h
				    {
						adjustBmp = Bitmap.createBitmap(scaleBmp, 0, (h - ((w * 11 / 9))) / 2, w, w * 11 / 9);
				    }
					resizeBmp = Bitmap.createScaledBitmap(adjustBmp, resizeWidth, resizeHeight, true);
				}
			}
			else
			{
				isPhotoView = false;
			}
		}

		if (isPhotoView)
		{
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mainImage.getLayoutParams();
			params.topMargin = 0;
			params.leftMargin = 0;
			mainImage.setLayoutParams(params);
			mainImage.setImageBitmap (resizeBmp);
			mainImage.invalidate();
			// move the status text below the photo
			LinearLayout.LayoutParams tParams = (LinearLayout.LayoutParams) statusText.getLayoutParams();
			// The status text is pushed down by the photo's height so it sits below the picture.
			tParams.topMargin = getResources().getInteger(R.integer.photoview_height);
			statusText.setLayoutParams(tParams);
		}
	}
}
