/*
 * Shows two on/off switches, one for channel sound effects and one for PTT-key sound effects, and
 * keeps their state in onoffChecked as 1 or 0. onResume loads both values from the first row of
 * the option table. A Back key press calls onSaveValues, which writes them to row "1", passes them
 * to Util, and copies them into flags on SipStackService. The activity binds to SipStackService in
 * onStart and unbinds in onStop. onUserLeaveHint, onPause and onResume share the isHomeKeyDown
 * flag to decide whether the service's menu or button layouts are hidden or shown again.
 */
package com.dortevo;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.Switch;

public class OptionSoundEffect extends FragmentActivity {
	private static final int CHANNEL_SOUND_EFFECT = 0;
	private static final int PTTKEY_SOUND_EFFECT  = 1;
	
	private static final String sql_query = "SELECT * FROM " +"optionset"; 
	
	/**
	 * Switch ids are in the same order as the CHANNEL_ and PTTKEY_ indexes, so onoff_id[i],
	 * onoff[i] and onoffChecked[i] all refer to the same setting.
	 */
	private static final int[] onoff_id = { R.id.channel_sound_effect_switch, R.id.pttkey_sound_effect_switch };
	
	private DbAdapter dbAdapter;
	
	private Switch[] onoff = new Switch[2];
	/**
	 * Both settings start as on; the switch listeners and onResume write this array, and
	 * onSaveValues reads it.
	 */
	private int[] onoffChecked = {1,1};
	
	private Context mCtx = this;
	private DbSchema dbSchema = new DbSchema();
	/**
	 * The table name, create script and column names and types come from dbSchema.alias_option and
	 * are handed to DbAdapter in onStart.
	 */
	private String DATABASE_TABLE = dbSchema.alias_option.getTable();
	private String CREATE_TABLE = dbSchema.alias_option.getScript();
	private String[] _fieldsname = dbSchema.alias_option.getField();
	private String[] _fieldstype = dbSchema.alias_option.getFieldType();

	private SipStackService sipService = null;
	private boolean isHomeKeyDown = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder)service).getService();
			// When the service connects while registered and in a channel-mode session, the menu
			// layout is replaced by the button layout.
			if(sipService.isRegPtt){
				if(sipService.callManager.session != null && sipService.callManager.session.getIsChannelMode()){
					//채널 모드인 경우
					sipService.controlMenu.hideMenuLayout();
					sipService.controlMenu.showBtnLayout();
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);	
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		String title = getIntent().getStringExtra("list");
		actionBar.setTitle(title);
	
		Configuration config = getResources().getConfiguration();
		
		// alternate layout for 320x508 dp screens
		if(config.screenHeightDp == 508 && config.screenWidthDp == 320)
			setContentView(R.layout.option_sound_effect_other);
		else
			setContentView(R.layout.option_sound_effect);
		
		for(int i=0; i < onoff.length ;i++) {
			onoff[i] = (Switch) this.findViewById(onoff_id[i]);
			// These are the defaults until onResume reads the stored values.
			onoff[i].setChecked((onoffChecked[i] == 1)? true:false);
		}
		
		onoff[CHANNEL_SOUND_EFFECT].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 if (isChecked)
					 onoffChecked[CHANNEL_SOUND_EFFECT] = 1;
				 else
					 onoffChecked[CHANNEL_SOUND_EFFECT] = 0;
					 
			}
		});

		onoff[PTTKEY_SOUND_EFFECT].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 if (isChecked) 
					 onoffChecked[PTTKEY_SOUND_EFFECT] = 1;
				 else
					 onoffChecked[PTTKEY_SOUND_EFFECT] = 0;
			}
		});
			

	}
	
	@Override
	protected void onStart() {
		super.onStart();
			
		// The adapter is kept across onStop, so it is created and opened once per activity and
		// closed only in onDestroy.
		if (dbAdapter == null) {
			dbAdapter = new DbAdapter(mCtx, CREATE_TABLE, DATABASE_TABLE,_fieldsname, _fieldstype);
			dbAdapter.open();
		}
		//서비스 연결
		Intent bindIntent = new Intent(OptionSoundEffect.this, SipStackService.class);
		// Binding happens on each onStart and is undone in onStop, so sipService stays null until
		// onServiceConnected runs, which may be after onResume.
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// isHomeKeyDown is set true only when the service is bound and no session is sending or
		// receiving; onPause then hides the menu buttons, and the next onResume skips showing them
		// once.
		if(sipService == null || (sipService.callManager.session != null && (sipService.callManager.session.getIsReceive() 
				|| sipService.callManager.session.getIsSend()))){
			isHomeKeyDown = false;
		}else{
			isHomeKeyDown = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(isHomeKeyDown){
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
        // Saving happens only on the first Back key-down and not on auto-repeats while the key is
        // held; super still runs the normal Back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	onSaveValues();
        }
        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		  // Menu handling runs only with at least one channel and a connected position of 0 or
		  // more.
		  if (sipService != null && sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0) {
			if (sipService.controlMenu.getIsShowMenu()) {
				sipService.controlMenu.showMenuLayout();
				sipService.isSelectedNotibar = false;
			}else{
				if  ( isHomeKeyDown ) {
				  isHomeKeyDown= false;
				}else{
					sipService.controlMenu.showBtnLayout();
				}
			}
		  }
		  
		if (dbAdapter == null) {
				dbAdapter = new DbAdapter(mCtx, "optionset" );
				dbAdapter.open();
			 
		}
			
		Cursor c = dbAdapter.fetchData(sql_query);
		// With no rows, the switches keep their current state; otherwise only the first row is
		// read.
		if (c.getCount() > 0) {
			c.moveToFirst();
				
			// For example, a stored channel value of 0 and PTT value of 1 leave the channel switch
			// off and the PTT switch on.
			onoffChecked[CHANNEL_SOUND_EFFECT]= c.getInt(c.getColumnIndex("channel_sound_effect"));
			onoffChecked[PTTKEY_SOUND_EFFECT]= c.getInt(c.getColumnIndex("pttkey_sound_effect"));
			
			for(int i=0; i < onoff.length ;i++){
				onoff[i].setChecked((onoffChecked[i] == 1)? true:false);
			}
		}
		c.close();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbAdapter != null) {
			dbAdapter.close();
			dbAdapter = null;
		}
	}
	
 	public void onSaveValues(){

 		String _fields[] = { "channel_sound_effect","pttkey_sound_effect"};
 		String _values[] = { Integer.toString(onoffChecked[CHANNEL_SOUND_EFFECT]), Integer.toString(onoffChecked[PTTKEY_SOUND_EFFECT]) };
 		String _rowid = "1";
 		// Util receives the values before the database write, so it still gets them if the update
 		// throws.
 		Util.setOptionSoundEffect(_values);
 		
 		try{
 			// If the update throws, the service flags below are left unchanged and the error is
 			// only logged.
 			dbAdapter.updateRecord(_fields, _values, _rowid);
 			
 			// Any value above 0 counts as on.
 			if(onoffChecked[CHANNEL_SOUND_EFFECT] > 0) sipService.isChannelSoundEffect = true;
 			else sipService.isChannelSoundEffect = false;
 			
 			if(onoffChecked[PTTKEY_SOUND_EFFECT] > 0 ) sipService.isPttkeySoundEffect =true;
 			else sipService.isPttkeySoundEffect = false;
 			
 		}catch ( Exception e) {
 			Log.i("EVERYTALK","OPTION DB UPDATE ERROR:"+e.toString());
 		}

 	}
	
	
	
}
