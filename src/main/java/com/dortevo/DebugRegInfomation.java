/*
 * Shows a growing log of debug lines that arrive by broadcast. A receiver appends each
 * "eng_debug_info" extra to a text view and scrolls to the bottom. The SIP stack service is bound
 * in onResume and unbound in onStop. On destroy, the service's isDebugInfo flag is cleared if a
 * binding is still held, then the receiver is removed.
 */
package com.dortevo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ScrollView;
import android.widget.TextView;

public class DebugRegInfomation extends Activity 
{
	private ScrollView scrollView; 
	
	private TextView txtDebug; 
	
	private SipStackService sipService = null;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {			
			sipService = ((SipStackService.SipStackServiceBinder)service).getService();    		        		
											
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;			
		}
		
	};		


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.debug_reginfomation);
		
		// Registered in onCreate and removed in onDestroy, so lines keep arriving while the
		// activity is stopped but not destroyed.
		registerReceiver(DebugReginfoReceiver, new IntentFilter("com.dortevo.regInformation"));
		
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);	
		actionBar.setDisplayShowTitleEnabled(true);	
		actionBar.setDisplayHomeAsUpEnabled(false);	
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);		
		actionBar.setTitle("EveryTalk Debug Screen");
		
		scrollView = (ScrollView)findViewById(R.id.debug_reginfo_scrollview);
		
		txtDebug = (TextView)findViewById(R.id.debug_reginfo_txt);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		Intent iBindService= new Intent(this, SipStackService.class); 
		bindService(iBindService, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
		unbindService(serviceConnection);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
		
		// sipService is null if onServiceDisconnected ran or the bind never connected; the flag
		// then stays as it was.
		if(sipService != null){
			sipService.isDebugInfo = false;			
		}
		unregisterReceiver(DebugReginfoReceiver);
	}
	
	private final BroadcastReceiver DebugReginfoReceiver = new BroadcastReceiver() {	
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String _Action = intent.getAction();
			
			if (_Action.equals("com.dortevo.regInformation")) {
				String debugInfo = intent.getStringExtra("eng_debug_info");
				txtDebug.append(debugInfo + "\n");
				// Posting delays the scroll until the TextView has laid out the appended line, so
				// the scroll reaches the new bottom.
				scrollView.post(new Runnable() {
					
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);				
					}
				});									
			}
		}
	};

}
