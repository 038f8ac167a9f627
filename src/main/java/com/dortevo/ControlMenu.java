/*
 * Drives a floating call-control overlay made of a draggable tray button and a pop-up menu of
 * paired toggle images, both added directly to the WindowManager. Tapping the tray toggles the
 * menu. Releasing a menu image flips a call setting in the service's chInfo, persists it with
 * optionUpdate, has callManager apply it, and swaps the pair's images. A ten-second Timer hides
 * the menu unless a touch or a bitrate choice restarts it, and a long press on the tray toggles
 * isHidePttReceiveView. Timer callbacks run off the main thread, so visibility and image changes
 * are posted to the service's main looper, and close cancels every timer before removing the
 * windows.
 */
package com.dortevo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ControlMenu {

	private SipStackService sipService;
	private WindowManager windowManager;
	private LinearLayout menuLayout;
	private WindowManager.LayoutParams params;
	private ImageButton trayBtn;
	/**
	 * Holds the 27 menu images in constructor order. Indexes 2 to 11 form five pairs (2/3, 4/5,
	 * 6/7, 8/9, 10/11): on release one image gets its pressed version and the other is reset.
	 * Indexes 12/13 are the show/hide pair. Indexes 0, 14 and 18 to 26 match no case in
	 * menuTouchListener, so touching them only restarts auto-hide.
	 */
	private ImageView[] view = new ImageView[27];
	private Spinner bitrateSpinner;
	/**
	 * Starts true so that the hideMenuLayout call at the end of the constructor passes its guard
	 * and hides the freshly added menu.
	 */
	private boolean isShowMenu = true;
	private boolean isShowTray = true;
	
	/**
	 * Last state passed to setTrayBtnImage. Animation frames are drawn only while it is non-zero,
	 * and hideMenuLayout passes it back to setTrayBtnImage to redraw the tray.
	 */
	private int callStatus = 1;
	
	private Timer aniTimer;
	/**
	 * Current animation frame, kept within 1 to 5 by the wrap-around in animateTrayBtn.
	 */
	private int aniPos = 1;
	
	/**
	 * Auto-hide timer. Each schedule runs hideMenuLayout after 10 seconds and then every 10
	 * seconds, and each restart cancels the previous Timer first so only one is pending.
	 */
	private Timer overTimer;
	private TimerTask overTimeTask;
	
	/**
	 * Stay -1 until the constructor subtracts the tray button's measured size from the display
	 * size; optimizePosition clamps the tray position to them.
	 */
	private int MAX_X  = -1, MAX_Y  = -1; 
    private int posX = 0, posY = 0;
    /**
     * START_X/START_Y are the raw screen coordinates at ACTION_DOWN, and PREV_X/PREV_Y the tray
     * position at that moment, so a move places the tray at PREV plus the finger's displacement.
     */
    private float START_X, START_Y;
    private int PREV_X, PREV_Y;
    /**
     * Set when the tray has been dragged more than 20 px from where the gesture started; the
     * long-press polling cancels itself while this is true.
     */
    private boolean isMoved = false;
    /**
     * Start of the current hold. It is set on ACTION_DOWN and reset on every move beyond 20 px, so
     * checkLongPressed measures from the last time the tray was held still.
     */
    private long touchTimeMillis = 0;
    private int LONG_TOUCH_PRESSED_TIME = 1000;
    private Timer longClickTimer;
    private TimerTask longClickTimeTask;
    
    /**
     * ACTION_DOWN cancels auto-hide and shows a pressed image for a control that is not already
     * active. ACTION_UP restarts auto-hide and applies the change, while ACTION_MOVE only restarts
     * auto-hide. Returning true consumes the gesture, so the image keeps receiving its later
     * events.
     */
    private OnTouchListener menuTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

        	ImageView iView = (ImageView) v;
        	int vid = 0;
        	
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// Cancelling here keeps the menu from hiding while a finger rests on it; ACTION_UP
            	// schedules a fresh timer.
            	if(overTimer != null)
	        	{
	        		overTimer.cancel();
	        		overTimer = null;
	        	}
            	
	            switch(v.getId()) {
	            case R.id.view12:
	            	vid = R.drawable.pop_top_exit_p;
        			break;
	            	
        		case R.id.view21:
        			// A negative result is treated as no front camera. Only a toast is shown,
        			// auto-hide is rescheduled (it was cancelled just above), and the event is
        			// left unconsumed without a pressed image.
        			if(Util.isSupportFrontCamera() < 0) {
        				sipService.callManager.showToast(sipService.getString(R.string.txt_front_camera_not_support));
        				overTimer = new Timer();
        				overTimeTask = new TimerTask() {
        					@Override
        					public void run() {
        						hideMenuLayout();
        					}
        				};
        				overTimer.schedule(overTimeTask, 10000L, 10000L);
        				return false;
        			}
        			
	            	// Pressed images below are set only when the touch would change the setting.
	            	// For example, touching view21 while isFrontCamera is already true leaves its
	            	// image as it is.
	            	if(!sipService.chInfo.isFrontCamera) {
	            		vid = R.drawable.pop_btn_front_p;
	            	}
	            	break;
        			
        		case R.id.view22:
	            	if(sipService.chInfo.isFrontCamera) {
	            		vid = R.drawable.pop_btn_rear_p;
	            	}
        			break;
        			
        		case R.id.view31:
        			// view31 shows a Bluetooth image when either Bluetooth flag is set and a
        			// speaker image otherwise; both branches check the same isBluetoothMode flag.
        			if(sipService.isBtAudioConnected || sipService.isBtControlConnected) {
    	            	if(!sipService.chInfo.isBluetoothMode) {
    	            		vid = R.drawable.pop_btn_bluetooth_p;
    	            	}
        			} else {
	            		if(!sipService.chInfo.isBluetoothMode) {
	            			vid = R.drawable.pop_btn_speaker_p;
	            		}
        			}
        			break;
        			
        		case R.id.view32:
	            	if(sipService.chInfo.isBluetoothMode) {
	            		vid = R.drawable.pop_btn_receiver_p;
	            	}
        			break;
        			
        		case R.id.view41:
	            	if(sipService.chInfo.isVideoRecvMode) {
	            		vid = R.drawable.pop_btn_audio_p;
	            	}
        			break;
        			
        		case R.id.view42:
	            	if(!sipService.chInfo.isVideoRecvMode) {
	            		vid = R.drawable.pop_btn_video_p;
	            	}
        			break;
        			
        		case R.id.view51:
	            	if(sipService.chInfo.isVideoSendMode) {
	            		vid = R.drawable.pop_btn_voice_p;
	            	}
        			break;
        			
        		case R.id.view52:
	            	if(!sipService.chInfo.isVideoSendMode) {
	            		vid = R.drawable.pop_btn_video_p;
	            	}
        			break;
        			
        		case R.id.view61:
	            	if(!sipService.chInfo.isVideoLarge) {
	            		vid = R.drawable.pop_btn_large_p;
	            	}
        			break;
        			
        		case R.id.view62:
	            	if(sipService.chInfo.isVideoLarge) {
	            		vid = R.drawable.pop_btn_small_p;
	            	}
        			break;
        			
        		case R.id.view71:
        			vid = R.drawable.pop_btn_view_p;
        			break;
        			
        		case R.id.view72:
        			vid = R.drawable.pop_btn_hide_p;
        			break;

        		case R.id.view82:
        			vid = R.drawable.main_menu_bitrate_icon_p;
        			break;
        			
        		case R.id.view91:
        			vid = R.drawable.pop_btn_current_p;
        			break;

        		case R.id.view101:
        			vid = R.drawable.pop_btn_location_p;
        			break;
        		default:
	            	break;
	            }
	            
	            // vid stays 0 for an id with no case, or for a control already in the touched
	            // state, so no image is replaced.
	            if(vid != 0) {
					iView.setImageResource(vid);
					iView.invalidate();
            	}
				break;

            case MotionEvent.ACTION_UP:
	        	if(overTimer != null)
	        	{
	        		overTimer.cancel();
	        		overTimer = null;
	        	}
	        	// Restarted on every release so the menu stays up for ten seconds after the last
	        	// touch.
	        	overTimer = new Timer();

	        	overTimeTask = new TimerTask() {
	        		@Override
	        		public void run() {
	        			hideMenuLayout();
	        		}
	        	};
	        	
	        	overTimer.schedule(overTimeTask, 10000L, 10000L);
	        	
	            switch(v.getId()) {
	            case R.id.view12:
	            	vid = R.drawable.pop_top_exit;
	            	
	            	// Leaving through view12 after the menu was opened from the notification bar
	            	// moves that selection to isShowEveryTalk. hideMenuLayout checks that flag
	            	// when deciding whether to hide the tray.
	            	if(sipService.isSelectedNotibar) {
	            		sipService.isShowEveryTalk = true;
	            		sipService.isSelectedNotibar = false;
	            	}
        			break;
        			
        		case R.id.view21:
	            	// The toggles below share one pattern: reset the partner image, pick this
	            	// image's pressed version, update chInfo, persist it with optionUpdate as 1 or
	            	// 0, and have callManager apply it. Nothing happens if the setting already has
	            	// the touched value.
	            	if(!sipService.chInfo.isFrontCamera) {
	            		view[3].setImageResource(R.drawable.pop_btn_rear);
	            		view[3].invalidate();
	            		vid = R.drawable.pop_btn_front_p;
	            		
	            		sipService.callManager.changeCamera();
	            		sipService.chInfo.isFrontCamera = true;
	            		sipService.optionUpdate(sipService, "ch_front_camera", 1);
	            	}
        			break;
        			
        		case R.id.view22:
	            	if(sipService.chInfo.isFrontCamera) {
	            		view[2].setImageResource(R.drawable.pop_btn_front);
	            		view[2].invalidate();
	            		vid = R.drawable.pop_btn_rear_p;
	            		
	            		sipService.callManager.changeCamera();
	            		sipService.chInfo.isFrontCamera = false;
	            		sipService.optionUpdate(sipService, "ch_front_camera", 0);
	            	}
        			break;
        			
        		case R.id.view31:
        			// Both branches set isBluetoothMode to true and persist 1. They differ only in
        			// the image shown and the mode passed to changeAudioPlayMode: 3 when a
        			// Bluetooth flag is set, 2 otherwise.
        			if(sipService.isBtAudioConnected || sipService.isBtControlConnected) {
    	            	if(!sipService.chInfo.isBluetoothMode) {
    	            		view[5].setImageResource(R.drawable.pop_btn_receiver);
    	            		view[5].invalidate();

    	            		vid = R.drawable.pop_btn_bluetooth_p;
    	            		sipService.callManager.changeAudioPlayMode(3);
    	            		sipService.chInfo.isBluetoothMode = true;
    	            		sipService.optionUpdate(sipService, "ch_bluetooth_mode", 1);
    	            		sipService.callManager.broadcastSetupInfo(51);
    	            	}
        			} else {
        				if(!sipService.chInfo.isBluetoothMode) {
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
	            	// Restores the partner image with the same Bluetooth-or-speaker choice that
	            	// view31 makes, then switches back with mode 1.
	            	if(sipService.chInfo.isBluetoothMode) {
	            		if(sipService.isBtAudioConnected || sipService.isBtControlConnected) {
		            		view[4].setImageResource(R.drawable.pop_btn_bluetooth);
	            		} else {
		            		view[4].setImageResource(R.drawable.pop_btn_speaker);
	            		}

	            		view[4].invalidate();

	            		vid = R.drawable.pop_btn_receiver_p;
	            		sipService.callManager.changeAudioPlayMode(1);
	            		sipService.chInfo.isBluetoothMode = false;
	            		sipService.optionUpdate(sipService, "ch_bluetooth_mode", 0);
	            		sipService.callManager.broadcastSetupInfo(51);
	            	}
        			break;
        			
        		case R.id.view41:
	            	if(sipService.chInfo.isVideoRecvMode) {
	            		view[7].setImageResource(R.drawable.pop_btn_video);
	            		view[7].invalidate();
	            		vid = R.drawable.pop_btn_audio_p;
	            		
	            		sipService.chInfo.isVideoRecvMode = false;
	            		sipService.optionUpdate(sipService, "ch_video_recv_mode", 0);
	            		sipService.callManager.updateVideoRecvStatus();
	            	}
        			break;
        			
        		case R.id.view42:
	            	if(!sipService.chInfo.isVideoRecvMode) {
	            		view[6].setImageResource(R.drawable.pop_btn_audio);
	            		view[6].invalidate();

	            		vid = R.drawable.pop_btn_video_p;
	            		sipService.chInfo.isVideoRecvMode = true;
	            		sipService.optionUpdate(sipService, "ch_video_recv_mode", 1);
	            		sipService.callManager.updateVideoRecvStatus();
	            	}
        			break;
        			
        		case R.id.view51:
	            	if(sipService.chInfo.isVideoSendMode) {
	            		view[9].setImageResource(R.drawable.pop_btn_video);
	            		view[9].invalidate();
	            		vid = R.drawable.pop_btn_voice_p;
	            		sipService.chInfo.isVideoSendMode = false;
	            		sipService.optionUpdate(sipService, "ch_video_send_mode", 0);
	            		
	            		sipService.callManager.changePttKeyHoldStatus();
	            	}
        			break;
        			
        		case R.id.view52:
	            	if(!sipService.chInfo.isVideoSendMode) {
	            		view[8].setImageResource(R.drawable.pop_btn_voice);
	            		view[8].invalidate();
	            		vid = R.drawable.pop_btn_video_p;
	            		sipService.chInfo.isVideoSendMode = true;
	            		sipService.optionUpdate(sipService, "ch_video_send_mode", 1);
	            		
	            		sipService.callManager.changePttKeyHoldStatus();
	            	}
        			break;
        			
        		case R.id.view61:
	            	if(!sipService.chInfo.isVideoLarge) {
	            		view[11].setImageResource(R.drawable.pop_btn_small);
	            		view[11].invalidate();

	            		vid = R.drawable.pop_btn_large_p;
						sipService.callManager.changeVideo();
						sipService.chInfo.isVideoLarge = true;
	            		sipService.optionUpdate(sipService, "ch_video_large", 1);
	            	}
        			break;
        			
        		case R.id.view62:
	            	if(sipService.chInfo.isVideoLarge) {
	            		view[10].setImageResource(R.drawable.pop_btn_large);
	            		view[10].invalidate();

	            		vid = R.drawable.pop_btn_small_p;
						sipService.callManager.changeVideo();
						sipService.chInfo.isVideoLarge = false;
	            		sipService.optionUpdate(sipService, "ch_video_large", 0);

	            		// Switching back to small video also broadcasts the EveryTalkFinish
	            		// action.
	            		Intent finishEveryTalkIntent = new Intent("com.dortevo.EveryTalkFinish");
	            		sipService.sendBroadcast(finishEveryTalkIntent);
	            	}
        			break;
        			
        		case R.id.view71:
	            	// Acts only while isHidePttReceiveView is set: it clears the flag, posts obj 1
	            	// so mHandler restores the normal tray icon and toast, and refreshes video
	            	// receive status. During a receive it also broadcasts UpdateECM. vid is not
	            	// set in this case, so the image keeps whatever ACTION_DOWN gave it.
	            	if(sipService.isHidePttReceiveView) {
	            		view[13].setImageResource(R.drawable.pop_btn_hide);
	            		view[13].invalidate();
	            		
	            		sipService.isHidePttReceiveView = false;

	            		Message msg = new Message();
	        			msg.obj = 1;
	        			mHandler.sendMessage(msg);
						sipService.callManager.updateVideoRecvStatus();

						if(sipService.callManager.session != null
								&& sipService.callManager.session.getIsReceive()) {
							Intent updateECMIntent = new Intent("com.dortevo.UpdateECM");
							sipService.sendBroadcast(updateECMIntent);
						}
	            	}
        			break;
        			
        		case R.id.view72:
	            	// view72 hides in every case. During a receive it first closes whichever
	            	// pttLayout of audioPtt or videoPtt is visible and broadcasts EveryTalkFinish.
	            	// It then posts obj 0 so mHandler shows the hidden tray icon.
	            	if(sipService.callManager.session != null
	            			&& sipService.callManager.session.getIsReceive()) {
	            		if(sipService.audioPtt.pttLayout.getVisibility() == View.VISIBLE) {
	            			sipService.audioPtt.hideAudioLayout();
	            		}
	            		if(sipService.videoPtt.pttLayout.getVisibility() == View.VISIBLE) {
	            			sipService.videoPtt.hideVideoLayout();
	            		}

	            		Intent finishEveryTalkIntent = new Intent("com.dortevo.EveryTalkFinish");
	        			sipService.sendBroadcast(finishEveryTalkIntent);
	            	}
	            	view[12].setImageResource(R.drawable.pop_btn_view);
	            	view[12].invalidate();

	            	Message msg = new Message();
	        		msg.obj = 0;
	        		mHandler.sendMessage(msg);

	        		sipService.isHidePttReceiveView = true;
	            	break;
        			
        		case R.id.view82:
        			vid = R.drawable.main_menu_bitrate_icon;
	        		// The timer is cancelled before the spinner opens so the menu does not hide
	        		// under its dropdown. BitrateItemSelectedListener restarts it when a different
	        		// bitrate is picked.
	        		if(overTimer != null)
		        	{
		        		overTimer.cancel();
		        		overTimer = null;
		        	}
	        		bitrateSpinner.performClick();
        			break;
        			
        		case R.id.view91:
        			vid = R.drawable.pop_btn_current;
        			sipService.callManager.channelMemberRequest();
        			break;
        			
        		case R.id.view101:
        			vid = R.drawable.pop_btn_location;
        			
        			Intent mapIntent = new Intent(sipService, MapView.class);
        			mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
        					| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			sipService.startActivity(mapIntent);
        			break;
        			
        		default:
	            	break;
	            }
	            
	            if(vid != 0) {
					iView.setImageResource(vid);
					iView.invalidate();
            	}
	            
	            // view12 is the only id this listener closes the menu for, and it does so after
	            // its image and flags have been updated.
	            if(v.getId() == R.id.view12) {
	    			hideMenuLayout();
	    		}
				break;

            case MotionEvent.ACTION_MOVE:
	        	// A finger moving inside the menu counts as activity and pushes auto-hide back
	        	// another ten seconds.
	        	if(overTimer != null)
	        	{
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
	        	
	        	overTimer.schedule(overTimeTask, 10000L, 10000L);
	        	break;
            default:
            	break;
            }
        	
        	return true;
        }
    };

    /**
     * A tray tap toggles the menu, clears isMoved and stops any long-press polling. A drag of more
     * than 20 px does not reach here, because touchListener consumes that ACTION_UP.
     */
    private OnClickListener trayMenuClickListener = new OnClickListener() {
	   	 
        public void onClick(View v) {
			if(isShowMenu) {
    			hideMenuLayout();
			} else {
    			showMenuLayout();
			}
			
			isMoved = false;
	        
			if(longClickTimer != null) longClickTimer.cancel();
			longClickTimer = null;
		}	
    };
    
    /**
     * Once the system reports a long press, this polls every 500 ms starting at once. A tick
     * toggles isHidePttReceiveView only when the tray has not moved and at least 1000 ms have
     * passed since touchTimeMillis. Returning true keeps the release from also counting as a
     * click.
     */
    private OnLongClickListener trayLongClickListener = new OnLongClickListener() { 
	
		public boolean onLongClick(View v) {
			longClickTimer = new Timer();
	        longClickTimeTask = new TimerTask() {
	    		@Override
				public void run() {
	    			if(!isMoved) {
	        			if(checkLongPressed(System.currentTimeMillis())) {
			        		Message msg = new Message();
			        		
			    			// Showing means vibrating, clearing the flag and posting obj 1. If the
			    			// session is receiving or sending, it also brings EveryTalk forward
			    			// and refreshes video receive status. The hiding branch mirrors view72
			    			// and also vibrates.
			    			if(sipService.isHidePttReceiveView) {
			    				((Vibrator) sipService.getSystemService(Context.VIBRATOR_SERVICE))
			    					.vibrate(100L);
			    				sipService.isHidePttReceiveView = false;

			    				msg.obj = 1;
					    		mHandler.sendMessage(msg);

						        if(sipService.callManager.session != null &&
						        		(sipService.callManager.session.getIsReceive() || 
						        		sipService.callManager.session.getIsSend())) {
							        Intent intent = new Intent();
							        intent.setClass(sipService, EveryTalk.class);
							        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							        		| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									sipService.startActivity(intent);
									
									sipService.callManager.updateVideoRecvStatus();
						        }
			        		} else {
							    if(sipService.callManager.session != null
							    		&& sipService.callManager.session.getIsReceive()) {
							    	if(sipService.audioPtt.pttLayout.getVisibility() == View.VISIBLE) {
								    	sipService.audioPtt.hideAudioLayout();
								    }
							    	if(sipService.videoPtt.pttLayout.getVisibility() == View.VISIBLE) {
								    	sipService.videoPtt.hideVideoLayout();
								    }
							    	
					    			Intent finishEveryTalkIntent = new Intent("com.dortevo.EveryTalkFinish");
					    			sipService.sendBroadcast(finishEveryTalkIntent);
							    }
					    		msg.obj = 0;
					    		mHandler.sendMessage(msg);
					    		((Vibrator) sipService.getSystemService(Context.VIBRATOR_SERVICE))
					    						.vibrate(100L);
					    		sipService.isHidePttReceiveView = true;
				        	}
	        			}
	    			} else {
	    				// A drag stops the polling. isMoved is cleared again only by a new
	    				// ACTION_DOWN, a short ACTION_UP or a tap.
	    				longClickTimer.cancel();
	    				longClickTimeTask.cancel();
	    			}
	    		}
	    	};
	    	longClickTimer.schedule(longClickTimeTask, 0, 500);
			return true;
		}
    };
    
    /**
     * Maps spinner positions 0 to 5 to 1024, 768, 512, 256, 128 and 64 kbps and stores the
     * position plus one in videoBitrate. For example, position 3 stores 4, saves "256 kbps",
     * resets FFmpeg to 256000 during a video session, and passes "256" to SetBitrate.
     */
    private class BitrateItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		// Picking the position that already matches videoBitrate does nothing; this covers the
		// setSelection calls in the constructor and in showMenuLayout. Nothing is applied while
		// isStackOn is false.
		if(pos != sipService.streamInfo.videoBitrate - 1
				&& sipService.isStackOn) {

			// These 512 kbps defaults remain only for a position outside 0 to 5.
			int bitrate = 512000;
			String strItem = "512 kbps";
			String strBitrate = "512";

			switch (pos) {
    			case 0:
    				bitrate = 1024000;
    				strItem = "1024 kbps";
    				strBitrate = "1024";
    				break;
    			case 1:
    				bitrate = 768000;
    				strItem = "768 kbps";
    				strBitrate = "768";
    				break;
    			case 2:
    				bitrate = 512000;
    				strItem = "512 kbps";
    				strBitrate = "512";
    				break;
    			case 3:
    				bitrate = 256000;
    				strItem = "256 kbps";
    				strBitrate = "256";
    				break;
    			case 4:
    				bitrate = 128000;
    				strItem = "128 kbps";
    				strBitrate = "128";
    				break;
    			case 5:
    				bitrate = 64000;
    				strItem = "64 kbps";
    				strBitrate = "64";
    				break;
    			}
    			
    			sipService.streamInfo.videoBitrate = pos + 1;
    			sipService.optionUpdate(sipService, "video_bitrate", strItem);

    			// 영상 세션이면 비트레이트를 재설정 한다.
    			if(sipService.callManager.session != null 
    					&& sipService.callManager.session.getIsVideo()) {
    				FFmpeg.resetBitrate(bitrate);
    			}
    			
    			sipService.SetBitrate(strBitrate);
	    		
	    		// Restarts the auto-hide timer that view82 cancelled when it opened the spinner.
	    		if(overTimer != null)
	    		{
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
	    		
	    		overTimer.schedule(overTimeTask, 10000L, 10000L);
	    	}
	    }
	
	    public void onNothingSelected(AdapterView<?> parent) {
	  	
	    }
	}
    
    /**
     * obj 0 selects the hidden tray icon and the hide toast; any other value selects the normal
     * icon and the show toast. In both cases the icon is dimmed to alpha 126 while the menu is
     * closed, and long-press polling ends.
     */
    Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			trayBtn.setImageAlpha(isShowMenu ? 255 : 126);
			if(msg.obj.toString().equals("0")) {
				trayBtn.setImageResource(R.drawable.pop_channel_icon_hide);
        		Toast.makeText(sipService, 
        				sipService.getResources().getString(R.string.txt_ch_ptt_hide), Toast.LENGTH_SHORT).show();
        	} else {
        		trayBtn.setImageResource(R.drawable.pop_channel_icon);
        		Toast.makeText(sipService, 
        				sipService.getResources().getString(R.string.txt_ch_ptt_show), Toast.LENGTH_SHORT).show();
        	}
			
			if(longClickTimer != null) longClickTimer.cancel();
			longClickTimer = null;
		}
	};
	
	/**
	 * Each ACTION_MOVE puts the tray at its ACTION_DOWN position plus the finger's raw
	 * displacement, clamps it to the screen and updates the window. Returning false lets the
	 * button's own click and long-click handling see the same events.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
	 
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction() & MotionEvent.ACTION_MASK) {
	            case MotionEvent.ACTION_DOWN:
	            	sipService.isSelectedNotibar = false;
	            	
	            	touchTimeMillis = System.currentTimeMillis();
	                START_X = event.getRawX();
	                START_Y = event.getRawY();
	                PREV_X = posX;
	                PREV_Y = posY;
	                isMoved = false;
	                break;
	            case MotionEvent.ACTION_UP:
	            	if(longClickTimer != null) longClickTimer.cancel();
	    			longClickTimer = null;
	    			// A release more than 20 px from the start is consumed so it does not also
	    			// count as a tap. For example, a drag from x 100 to 130 covers 30 px and
	    			// returns true.
	    			if((Math.abs(PREV_X - posX) > 20) 
	                	|| (Math.abs(PREV_Y - posY) > 20)) {
               		return true;
	            	} else {
	            		isMoved = false;
	            		break;
	            	}

	            case MotionEvent.ACTION_MOVE:
	            	// 드래그를 하였을 때의 이벤트를 처리한다.
	                int x=(int)(event.getRawX()-START_X);
	                int y=(int)(event.getRawY()-START_Y);
	                
	                posX = PREV_X + x;
	                posY = PREV_Y + y;
	                
	                optimizePosition();
	                
	                params.x = posX;
	                params.y = posY;
	                
	                windowManager.updateViewLayout(trayBtn, params);
	                
	                // Example: a finger moving 25 px right from PREV_X 40 gives posX 65. Since 25
	                // is more than 20, isMoved becomes true and touchTimeMillis is reset, which
	                // holds off the long-press toggle.
	                if((Math.abs(PREV_X - posX) > 20)
	                	|| (Math.abs(PREV_Y - posY) > 20)) {
	                    touchTimeMillis = System.currentTimeMillis();
	                    isMoved = true;
	                } else {
	                	isMoved = false;
               		}
	                break;
			}
			
			return false;
	    }
	};
	
	/**
	 * State 0 redraws the tray icon and hides both layouts; 1 and 2 start the receive and send
	 * animation. Every state stops the running animation and is stored in callStatus.
	 */
	public void setTrayBtnImage(final int state) {
		
		// Posting to the main looper lets any thread call this while the view changes run on the
		// UI thread.
		Handler h = new Handler(sipService.getMainLooper());
    	h.post(new Runnable() {
    		public void run() {
    		
	    		if(aniTimer != null) {
	    			aniTimer.cancel();
	    			aniTimer = null;
	    		}
				
		    	switch(state) {
		    	case 0:
					trayBtn.setImageAlpha(isShowMenu ? 255 : 126);
					if(sipService.isHidePttReceiveView) {
						trayBtn.setImageResource(R.drawable.pop_channel_icon_hide);
					} else {
						trayBtn.setImageResource(R.drawable.pop_channel_icon);
					}
					
					if(sipService != null) hideMenuBtnLayout();
					
					trayBtn.invalidate();
					break;
		    	case 1:
		    	case 2:
		    		// Send starts at 5 and animateTrayBtn increments with wrap-around, giving
		    		// frames 1, 2, 3, 4, 5, 1 and so on. Receive starts at 1 and decrements with
		    		// wrap-around, giving 5, 4, 3, 2, 1, 5. A frame advances every 200 ms after an
		    		// initial 200 ms delay.
		    		aniPos = (state == 2) ? 5 : 1;
		    		aniTimer = new Timer();
		    		aniTimer.schedule(new TimerTask() {
		    			public void run() {
		    				animateTrayBtn(state == 2);
		    			}
		    		}, 200, 200);
		    		break;
		    	}
		    	
		    	callStatus = state;
	        }
    	});
	}
	
	private void animateTrayBtn(final boolean isSend) {
		
		// Called from the animation Timer thread, so the frame change is posted to the main
		// looper.
		Handler h = new Handler(sipService.getMainLooper());
    	h.post(new Runnable() {
    		public void run() {
    			
	    		if(isSend) {
		    		if((++aniPos) == 6) {
		    			aniPos = 1;
		    		}
		    	} else {
		    		if((--aniPos) == 0) {
		    			aniPos = 5;
		    		}
		    	}
				
				int bid = -1;
				if(sipService.isHidePttReceiveView) {
					switch(aniPos) {
					case 1:
						bid = R.drawable.pop_channel_icon_hide;
						break;
					case 2:
						bid = R.drawable.pop_channel_icon_hide_1;
						break;
					case 3:
						bid = R.drawable.pop_channel_icon_hide_2;
						break;
					case 4:
						bid = R.drawable.pop_channel_icon_hide_3;
						break;
					case 5:
						bid = R.drawable.pop_channel_icon_hide_4;
						break;
					}
				} else {
					switch(aniPos) {
					case 1:
						bid = R.drawable.pop_channel_icon;
						break;
					case 2:
						bid = R.drawable.pop_channel_icon_1;
						break;
					case 3:
						bid = R.drawable.pop_channel_icon_2;
						break;
					case 4:
						bid = R.drawable.pop_channel_icon_3;
						break;
					case 5:
						bid = R.drawable.pop_channel_icon_4;
						break;
					}
				}
				
				// A frame queued before setTrayBtnImage(0) ran is dropped here and cannot
				// overwrite the static icon. bid stays -1 only if aniPos leaves 1 to 5.
				if(callStatus != 0) {
					if(bid > 0) {
						trayBtn.setImageAlpha(isShowMenu ? 255 : 126);
						trayBtn.setImageResource(bid);
						trayBtn.invalidate();
					}
				}
	        }
    	});
	}
    
	/**
	 * Example: with touchTimeMillis at 5000, a time of 5900 gives 900 ms and false, while 6000
	 * gives 1000 ms and true.
	 */
	private boolean checkLongPressed(long currentTime) {
        long diffTime = currentTime - touchTimeMillis;
        return (diffTime >= LONG_TOUCH_PRESSED_TIME);
    }
	
	/**
	 * The upper bounds are applied before the lower ones, so if MAX_X were negative, posX would
	 * end at 0. For example, with MAX_X 960, posX 1000 becomes 960 and -15 becomes 0.
	 */
	private void optimizePosition() {
		if(posX > MAX_X) posX = MAX_X;
		if(posY > MAX_Y) posY = MAX_Y;
		if(posX < 0) posX = 0;
		if(posY < 0) posY = 0;
	}
	
	/**
	 * Adds the menu window centred and the tray window at the top left. It then hides both, so
	 * nothing shows until showBtnLayout is called.
	 */
	public ControlMenu(SipStackService service, WindowManager wm) {

		sipService = service;
		windowManager = wm;
		
		LayoutInflater inflater = (LayoutInflater) sipService.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Configuration config = sipService.getResources().getConfiguration();
		// A 320 by 508 dp configuration selects control_menu_other; every other size uses
		// control_menu.
		if(config.screenHeightDp == 508 && config.screenWidthDp == 320)	{
		    // Other Device
			menuLayout = (LinearLayout) inflater.inflate(R.layout.control_menu_other, null);
		} else {
		    // Main Device
			menuLayout = (LinearLayout) inflater.inflate(R.layout.control_menu, null);
		}
		
		// TYPE_PHONE lets both windows float over other apps, and FLAG_NOT_FOCUSABLE leaves key
		// input with the window behind them.
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
				
    	params.gravity = Gravity.CENTER;
		windowManager.addView(menuLayout, params);
		
		view[0] = (ImageView) menuLayout.findViewById(R.id.view11);
		view[1] = (ImageView) menuLayout.findViewById(R.id.view12);
		view[2] = (ImageView) menuLayout.findViewById(R.id.view21);
		view[3] = (ImageView) menuLayout.findViewById(R.id.view22);
		view[4] = (ImageView) menuLayout.findViewById(R.id.view31);
		view[5] = (ImageView) menuLayout.findViewById(R.id.view32);
		view[6] = (ImageView) menuLayout.findViewById(R.id.view41);
		view[7] = (ImageView) menuLayout.findViewById(R.id.view42);
		view[8] = (ImageView) menuLayout.findViewById(R.id.view51);
		view[9] = (ImageView) menuLayout.findViewById(R.id.view52);
		view[10] = (ImageView) menuLayout.findViewById(R.id.view61);
		view[11] = (ImageView) menuLayout.findViewById(R.id.view62);
		view[12] = (ImageView) menuLayout.findViewById(R.id.view71);
		view[13] = (ImageView) menuLayout.findViewById(R.id.view72);
		view[14] = (ImageView) menuLayout.findViewById(R.id.view81);
		view[15] = (ImageView) menuLayout.findViewById(R.id.view82);
		view[16] = (ImageView) menuLayout.findViewById(R.id.view91);
		view[17] = (ImageView) menuLayout.findViewById(R.id.view101);
		view[18] = (ImageView) menuLayout.findViewById(R.id.view20);
		view[19] = (ImageView) menuLayout.findViewById(R.id.view30);
		view[20] = (ImageView) menuLayout.findViewById(R.id.view40);
		view[21] = (ImageView) menuLayout.findViewById(R.id.view50);
		view[22] = (ImageView) menuLayout.findViewById(R.id.view60);
		view[23] = (ImageView) menuLayout.findViewById(R.id.view70);
		view[24] = (ImageView) menuLayout.findViewById(R.id.view80);
		view[25] = (ImageView) menuLayout.findViewById(R.id.view90);
		view[26] = (ImageView) menuLayout.findViewById(R.id.view100);
		
		// Every image, including those with no action, gets the listener, so any touch in the menu
		// restarts auto-hide.
		for(int i = 0; i < view.length; i++) {
			view[i].setOnTouchListener(menuTouchListener);
		}

		BitrateItemSelectedListener listener = new BitrateItemSelectedListener();
        bitrateSpinner = (Spinner) menuLayout.findViewById(R.id.bitrate_spinner);
        bitrateSpinner.setOnItemSelectedListener(listener);
        
        ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(sipService, R.array.video_bitrate_type, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrateSpinner.setAdapter(adapter);
        
		// Setting Value와 Spinner와 맞추기 위함
		bitrateSpinner.setSelection(sipService.streamInfo.videoBitrate - 1);
		
		// Switched to top-left after the menu is added so the tray's params.x and params.y are
		// offsets from the top-left corner, the range optimizePosition clamps to.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		
		trayBtn = new ImageButton(sipService);
		trayBtn.setImageResource(R.drawable.pop_channel_icon);
		trayBtn.setBackgroundColor(Color.argb(0, 0, 0, 0));

		DisplayMetrics matrix = new DisplayMetrics();
		sipService.wm.getDefaultDisplay().getMetrics(matrix);
        
        // Unspecified measure specs give the icon's natural size before the button is attached.
        // For example, a 1080 by 1920 display and a 120 px button give MAX_X 960 and MAX_Y 1800.
        trayBtn.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        		View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        MAX_X = matrix.widthPixels - trayBtn.getMeasuredWidth();
        MAX_Y = matrix.heightPixels - trayBtn.getMeasuredHeight();
		
        // 초기 트레이 버튼 위치는 TopLeft
		posX = (int) (10.0f * matrix.density);
		posY = (int) (20.0f * matrix.density);

		params.x = posX;
		params.y = posY;
		
		windowManager.addView(trayBtn, params);
		
		trayBtn.setOnClickListener(trayMenuClickListener);
		trayBtn.setOnTouchListener(touchListener);
		trayBtn.setOnLongClickListener(trayLongClickListener);
		hideMenuLayout();
		hideBtnLayout();
	}
	
	/**
	 * Runs only while isShowMenu is set and does its work on the main looper. The tray is hidden
	 * when a session exists but is neither receiving nor sending and any of isShowEveryTalk,
	 * isSelectedNotibar or isHidePttReceiveView is set. Otherwise the tray is redrawn through
	 * setTrayBtnImage(callStatus), after calling setTrayBtnIndicator(false) if the tray is not on
	 * screen.
	 */
	public void hideMenuLayout() {
		
		if(isShowMenu) {
			Handler h = new Handler(sipService.getMainLooper());
	    	h.post(new Runnable() {
	    		public void run() {
	    			if(overTimer != null)
	    			{
	    				overTimer.cancel();
	    				overTimer = null;
	    			}
	    			
	    			// menuLayout is null after close, so a late timer returns here without
	    			// broadcasting or clearing isShowMenu.
	    			if(menuLayout == null) return;
	    			menuLayout.setVisibility(LinearLayout.GONE);
					if(sipService.callManager.session != null 
							&& !sipService.callManager.session.getIsReceive()
							&& !sipService.callManager.session.getIsSend()
							&& (sipService.isShowEveryTalk || 
									sipService.isSelectedNotibar || sipService.isHidePttReceiveView)) {
						
						trayBtn.setVisibility(LinearLayout.GONE);
		    			isShowTray = false;
					} else if(trayBtn != null) {
						if(!trayBtn.isShown()) {
							sipService.setTrayBtnIndicator(false);
						}
						setTrayBtnImage(callStatus);
					}
					sipService.callManager.broadcastSetupInfo(50);
	    			isShowMenu = false;
	    		}
	    	});
		}
	}

	/**
	 * Before showing, redraws each pair from current chInfo so the active option has its pressed
	 * image. It then shows the menu, hides the tray and starts auto-hide. isShowMenu flips only
	 * once the posted runnable runs.
	 */
	public void showMenuLayout() {
		
		if(!isShowMenu) {
			Handler h = new Handler(sipService.getMainLooper());
	    	h.post(new Runnable() {
	    		public void run() {
	    			view[0].setImageResource(R.drawable.pop_top_home);

	            	if(sipService.chInfo.isFrontCamera) {
	            		view[2].setImageResource(R.drawable.pop_btn_front_p); 
	            		view[3].setImageResource(R.drawable.pop_btn_rear);
	            	} else {
	            		view[2].setImageResource(R.drawable.pop_btn_front); 
	            		view[3].setImageResource(R.drawable.pop_btn_rear_p);
	            	}

	    			if(sipService.isBtAudioConnected || sipService.isBtControlConnected) {
		            	if(sipService.chInfo.isBluetoothMode) {
		            		view[4].setImageResource(R.drawable.pop_btn_bluetooth_p); 
		            		view[5].setImageResource(R.drawable.pop_btn_receiver);
		            	} else {
		            		view[4].setImageResource(R.drawable.pop_btn_bluetooth); 
		            		view[5].setImageResource(R.drawable.pop_btn_receiver_p);
		            	}
	    			} else {
						if(sipService.chInfo.isBluetoothMode) {
							view[4].setImageResource(R.drawable.pop_btn_speaker_p); 
	            			view[5].setImageResource(R.drawable.pop_btn_receiver);
						} else {
		            		view[4].setImageResource(R.drawable.pop_btn_speaker); 
		            		view[5].setImageResource(R.drawable.pop_btn_receiver_p);
						}
	    			}
	    			
	    			if(sipService.chInfo.isVideoRecvMode) {
	            		view[6].setImageResource(R.drawable.pop_btn_audio); 
	            		view[7].setImageResource(R.drawable.pop_btn_video_p);
	            	} else {
	            		view[6].setImageResource(R.drawable.pop_btn_audio_p); 
	            		view[7].setImageResource(R.drawable.pop_btn_video);
	            	}
	    			
	    			if(sipService.chInfo.isVideoSendMode) {
	            		view[8].setImageResource(R.drawable.pop_btn_voice); 
	            		view[9].setImageResource(R.drawable.pop_btn_video_p);
	            	} else {
	            		view[8].setImageResource(R.drawable.pop_btn_voice_p); 
	            		view[9].setImageResource(R.drawable.pop_btn_video);
	            	}
	    			
	    			if(sipService.chInfo.isVideoLarge) {
	            		view[10].setImageResource(R.drawable.pop_btn_large_p); 
	            		view[11].setImageResource(R.drawable.pop_btn_small);
	            	} else {
	            		view[10].setImageResource(R.drawable.pop_btn_large); 
	            		view[11].setImageResource(R.drawable.pop_btn_small_p);
	            	}
	    			
	    			// When this matches the stored value, BitrateItemSelectedListener ignores the
	    			// resulting selection.
	    			bitrateSpinner.setSelection(sipService.streamInfo.videoBitrate - 1);
	    			
	    			if(menuLayout != null) menuLayout.setVisibility(LinearLayout.VISIBLE);
	    			if(trayBtn != null) trayBtn.setVisibility(LinearLayout.GONE);
					
					if(overTimer != null)
					{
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
					
					overTimer.schedule(overTimeTask, 10000L, 10000L);
	    			isShowMenu = true;
	    		}
	    	});
		}
	}
	
	public boolean getIsShowMenu() {
		return isShowMenu;
	}
	
	public void hideBtnLayout() {
		
		Handler h = new Handler(sipService.getMainLooper());
    	h.post(new Runnable() {
    		public void run() {
    			// The menu is closed first, so hiding the tray never leaves the menu open on its
    			// own.
    			if(isShowMenu) hideMenuLayout();
				trayBtn.setVisibility(LinearLayout.GONE);
				isShowTray = false;
	        }
    	});
	}
	
	public void showBtnLayout() {
		Handler h = new Handler(sipService.getMainLooper());
    	h.post(new Runnable() {
    		public void run() {
				// Only the tray is affected; the menu keeps its current visibility.
				trayBtn.setVisibility(LinearLayout.VISIBLE);
				isShowTray = true;
	        }
    	});
	}
	
	/**
	 * Detaches the three tray listeners; both windows stay added until close.
	 */
	public void releaseListener() {
		if(trayBtn != null) {
			trayBtn.setOnClickListener(null);
	        trayBtn.setOnTouchListener(null);
	        trayBtn.setOnLongClickListener(null);
		}
	}
	
	public void hideMenuBtnLayout() {
		hideBtnLayout();
		hideMenuLayout();
		// Both hides are posted, so when this runs on the main thread the flags still show what
		// was visible at the time of the call.
		if(isShowMenu || isShowTray) sipService.setTrayBtnIndicator(true);
	}
	
	public boolean isShowBtnLayout() {
		return isShowTray;
	}
	
	public void close() {
		
		// Timers are cancelled before the windows are removed so no later tick posts work for
		// them. menuLayout is nulled so a hideMenuLayout runnable that is still queued returns
		// early.
		if(aniTimer != null) {
			aniTimer.cancel();
			aniTimer = null;
		}

		if(overTimer != null) {
			overTimer.cancel();
			overTimer = null;
		}

		if(longClickTimer != null) {
			longClickTimer.cancel();
			longClickTimer = null;
		}
		
		if(menuLayout != null) {
			windowManager.removeView(menuLayout);
			menuLayout = null;
		}
		if(trayBtn != null) windowManager.removeView(trayBtn);
	}
}
