/*
 * Covers the whole screen with an opaque overlay window inflated from black_view, added once in
 * the constructor and then toggled between visible and gone. Both toggles post their work to the
 * service's main looper, so callers on any thread are fine; each updates isShow, and hiding also
 * sets the service's isTouchEnable to true. Showing can additionally inject a key event when the
 * service is showing EveryTalk and its PTT key method is 1 or 2. close removes the window and
 * nulls the layout, after which the toggles skip all view work but still update the flags.
 */
package com.dortevo;

import android.app.Instrumentation;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class BlackView {
	private WindowManager windowManager;
	private LinearLayout blankLayout;
	private boolean isShow = false;
	
	private SipStackService sipService;
	
	public BlackView(SipStackService service, WindowManager wm) {
		this.sipService = service;
		this.windowManager = wm;
		
		LayoutInflater inflater = (LayoutInflater) sipService.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated with no parent because it is attached straight to the window
		// manager below.
		blankLayout = (LinearLayout) inflater.inflate(R.layout.black_view, null);
		
		// The window takes no touches, keeps the screen on and appears over the lock screen.
		int newFlags =	 WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						|WindowManager.LayoutParams.FLAG_FULLSCREEN
						|WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
						|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
												WindowManager.LayoutParams.MATCH_PARENT, 
												WindowManager.LayoutParams.MATCH_PARENT, 
												WindowManager.LayoutParams.TYPE_PHONE,
												newFlags, PixelFormat.OPAQUE);
		// The view is added visible; the hide call below is posted, so it becomes GONE only once
		// the main looper reaches it.
		windowManager.addView(blankLayout, params);

		hideBlackLayout();
	}
	
	public void hideBlackLayout() {
		Handler mainHandler = new Handler(sipService.getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				isShow = false;
				if (blankLayout != null) {
					blankLayout.setSystemUiVisibility(
							  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
					blankLayout.setVisibility(View.GONE);
				}
				
				if (sipService != null) {
					sipService.isTouchEnable = true;
				}
			}
		};
		mainHandler.post(runnable);
	}

	public void showBlackLayout() {
		Handler mainHandler = new Handler(sipService.getMainLooper());
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				isShow = true;
				if (blankLayout != null) {
					int flag =
							  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE;
					blankLayout.setSystemUiVisibility(flag);
					blankLayout.setVisibility(View.VISIBLE);
				}

				// The key is sent from a new thread because Instrumentation's synchronous key
				// injection refuses to run on the main thread.
				if(sipService.isShowEveryTalk && (sipService.pttKeyMethod == 2 || sipService.pttKeyMethod == 1)) {
					//PTT Button KeyMap
					new Thread(new Runnable() {

						@Override
						public void run() {
							Instrumentation inst = new Instrumentation();
							inst.sendKeyDownUpSync(KeyEvent.KEYCODE_UNKNOWN);
						}
					}).start();
				}
			}
		};
		mainHandler.post(runnable);
	}
	
	public void close() {
		if (blankLayout != null) {
			windowManager.removeView(blankLayout);
			blankLayout = null;
		}
	}

	public boolean getIsShow() {
		return this.isShow;
	}
}
