/*
 * Keeps a lock-screen notice window up while the device is locked, and hands control to EveryTalk
 * once it is unlocked. Work starts when the SipStackService binding connects, and every step is
 * posted to the service's main looper. Two timers share the window flags, the isShow flag and each
 * other's cancellation through stopTimer. The status timer shows a toast every 5 s while the
 * keyguard is up. The lock timer polls every 250 ms and, on unlock, clears the flags, cancels both
 * timers and starts EveryTalk.
 */
package com.dortevo;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class LockToastActivity extends Activity {
	
	/**
	 * Set in onServiceConnected and cleared on disconnect; every timer tick reads it to get the
	 * main looper.
	 */
	private SipStackService sipService = null;
	/**
	 * Set true by each lock-timer tick and by status ticks that find the keyguard up; while true,
	 * a new connection skips getShowWarning.
	 */
	private boolean isShow = false;
	
	private Timer statusTimer;
	private TimerTask statusTimeTask;
	private Timer lockTimer;
	private TimerTask lockTimeTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_toast);
	}
	
	@Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    	// Passing the same value as flags and mask sets exactly these three bits, so the window
    	// shows over the keyguard, dismisses it and turns the screen on.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
							 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
							 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, 
    						 WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
							 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
							 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
 
	@Override
	protected void onStart() {
		super.onStart();
		Intent bindIntent = new Intent(this, SipStackService.class);
	    // BIND_AUTO_CREATE starts the service if needed, and the connection callback below starts
	    // both timers.
	    bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bindService call in onStart.
		unbindService(serviceConnection);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast holds only for a binder handed out by SipStackService.
			sipService = ((SipStackService.SipStackServiceBinder)binder).getService();
			if (!isShow) {
				getShowWarning();
			}
			getCheckLockScreen();
		}
	    public void onServiceDisconnected(ComponentName name) {
	    	sipService = null;
	    }
	};
	
	private void getShowWarning() {
		// Timer threads cannot touch the window, so this and each tick post their work to the main
		// looper.
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			public void run() {
				finish();
				// A previous status timer is cancelled first, so a reconnect never leaves two
				// running.
				if(statusTimer != null) {
					statusTimer.cancel();
					statusTimer = null;
				}
				
				statusTimer = new Timer();
				statusTimeTask = new TimerTask() {
					public void run() {
						Handler h = new Handler(sipService.getMainLooper());
						h.post(new Runnable() {
							public void run()
							{
								KeyguardManager myKeyManager = (KeyguardManager) 
                                                               getSystemService(Activity.KEYGUARD_SERVICE);
	    	                    // While the keyguard is up, each tick re-adds the flags and toasts
	    	                    // the lock notice; once it is gone, stopTimer clears the flags and
	    	                    // cancels both timers.
	    	                    if(myKeyManager.inKeyguardRestrictedInputMode()) {
	    	                    	isShow = true;
	    	                    	addWindowFlag();
	    	                    	Toast.makeText(sipService, sipService.getResources().getString(R.string.txt_lock_screen_info), 
	    	                    			Toast.LENGTH_SHORT).show();
	    	                    } else {
	    	                    	isShow = false;
	    	                    	stopTimer();
	    	                    }
							}
    		            });
					}
				};
	            
				// Flags are added at once here only when no earlier tick has already done it.
				if (!isShow) {
					addWindowFlag();
				}
				
    			// The first tick comes after 500 ms and then every 5000 ms.
    			statusTimer.schedule(statusTimeTask, 500, 5000);
			}
		});
	}
	
	private void getCheckLockScreen() {
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			public void run() {
				// A previous lock timer is cancelled first, for the same reason as the status
				// timer.
				if (lockTimer != null) {
					lockTimer.cancel();
					lockTimer = null;
				}
				
				lockTimer = new Timer();
				lockTimeTask = new TimerTask() {
					public void run() {
						Handler h = new Handler(sipService.getMainLooper());
						h.post(new Runnable() {
							public void run() {
								isShow = true;
								KeyguardManager myKeyManager = (KeyguardManager) 
                                                               getSystemService(Activity.KEYGUARD_SERVICE);
								
	    	                    // Unlocked, so polling stops. An application context needs
	    	                    // FLAG_ACTIVITY_NEW_TASK to start an activity, and CLEAR_TOP with
	    	                    // SINGLE_TOP reuse an existing EveryTalk instance.
	    	                    if (!myKeyManager.inKeyguardRestrictedInputMode()) {
	    	                    	stopTimer();
				        	        Intent intent = new Intent(getApplicationContext(), EveryTalk.class);
				        	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				        	        		Intent.FLAG_ACTIVITY_SINGLE_TOP |
	    	                                Intent.FLAG_ACTIVITY_NEW_TASK);
				        	        startActivity(intent);
	    	                    } else { 
	    	                    	// Still locked: polling stops only when a session exists that
	    	                    	// is neither sending nor receiving. With no session, polling
	    	                    	// goes on.
	    	                    	if (sipService.callManager.session != null) {
	    	                    		if (!sipService.callManager.session.getIsSend() && 
	    	                    				!sipService.callManager.session.getIsReceive()) {
	    	                    			stopTimer();
	    	                    		}
	    	                    	}
	    	                    }
							}
    		            });
					}
				};
				
				// Polls every 250 ms, starting 250 ms after scheduling.
				lockTimer.schedule(lockTimeTask, 250, 250);
			}
		});
	}
	
	private void addWindowFlag() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				  			 WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				  			 WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
	/**
	 * A cancelled Timer cannot be rescheduled, so both are nulled here and the next start builds
	 * new ones.
	 */
	private void stopTimer() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				   WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		if (statusTimer != null) {
			statusTimer.cancel();
			statusTimer = null;
		}
		
		if (lockTimer != null) {
			lockTimer.cancel();
			lockTimer = null;
		}
	}
}
