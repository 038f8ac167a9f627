/*
 * Shows a settings screen with two on/off switches (location information collection and proximity
 * detection) and two buttons that start downloads from a configured server. onCreate builds the
 * views with default switch states. onStart opens the option-table adapter and binds
 * SipStackService, and onResume overwrites the switches from the first stored row. The switch
 * listeners keep onoffChecked in step with the UI, and a back-key press hands it to onSaveValues,
 * which writes it to Util, database row "1" and the bound service. The remaining lifecycle hooks
 * use the service to show or hide its call control menu overlay.
 */
package com.dortevo;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 기타설정값 설정 화면
 */

public class OptionExtra extends FragmentActivity{
	
	/**
	 * Positions of the location and proximity entries in the parallel arrays onoff_id, onoff and
	 * onoffChecked.
	 */
	private static final int OPT_LOCATION_INFO = 0;		
	private static final int OPT_PROXIMITY = 1;	
	
	private static final String sql_query =  "SELECT * FROM optionset";

	/**
	 * Parallel to onoff: the view with id onoff_id[i] is looked up into onoff[i].
	 */
	private static final int[] onoff_id = {		// ID
		R.id.location_switch,
		R.id.proximity_switch		
	};
	/**
	 * Parallel to getBtn, in the same order as the URLs chosen in btnOnClickListener.
	 */
	private static final int[] get_id = {		// ID
		R.id.app_update,
		R.id.fmc_download			
	};
	private Switch[] onoff = new Switch[2];		// LOCATION_INFO, PROXIMITY
	private Button[] getBtn = new Button[2];	// APP_UPDATE, FMC_DOWNLOAD
	/**
	 * 1 means on and 0 means off; these defaults show until onResume finds a stored row.
	 */
	private int[] onoffChecked = { 1, 0 };	// Switch(정보수집):ON, (감지기능)OFF
	
	private Context mCtx = this;
	
	private DbAdapter dbAdapter;

	/**
	 * Table name, create script and field lists for the option table, handed to DbAdapter in
	 * onStart so it can create the table if needed.
	 */
	private DbSchema dbSchema = new DbSchema();
	private String DATABASE_TABLE = dbSchema.alias_option.getTable();
	private String CREATE_TABLE = dbSchema.alias_option.getScript();
	private String[] _fieldsname = dbSchema.alias_option.getField();
	private String[] _fieldstype = dbSchema.alias_option.getFieldType();
	
	private TextView deviceID;
	private TextView appVer;
	
	private SipStackService sipService = null;
	/**
	 * Set in onUserLeaveHint and read by onPause and onResume to tell a home-key exit from other
	 * pauses.
	 */
	private boolean isHomeKeyDown = false;

	/**
	 * Read once when the activity object is built; an empty value disables both download buttons,
	 * otherwise it is the host in every download URL.
	 */
	private String serverIp = Property.getFtpIp();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Custom actionBar
		final ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable( getResources().getDrawable(R.drawable.top_bg) );

        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false); 
        actionBar.setDisplayHomeAsUpEnabled(false);
        // setDisplayOptions replaces all display flags at once, so the title shows here even
        // though the line above turned it off.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        
		Intent received = getIntent();
		String title= received.getStringExtra("list");
		actionBar.setTitle(title); 
		
		
		//View
		Configuration config = getResources().getConfiguration();
		// Only a screen of exactly 320 by 508 dp gets the alternate layout; any other size, even
		// 320 by 507, gets the default one.
		if(config.screenHeightDp == 508   && config.screenWidthDp == 320){
			setContentView(R.layout.option_extra_other);
		}else{
			setContentView(R.layout.option_extra);
		}

		deviceID = (TextView)findViewById(R.id.opt_device_id);
		appVer = (TextView)findViewById(R.id.opt_ver);
		
		// Initial states are applied before the listeners are attached, so this setChecked
		// triggers no listener.
		for (int i=0; i<onoff.length; i++){
			onoff[i] = (Switch)findViewById(onoff_id[i]);
			onoff[i].setChecked((onoffChecked[i]==1)?true:false);
		}

		onoff[0].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					onoffChecked[0] = 1;
				}else {
					onoffChecked[0] = 0;
				}
			}
		});
		
		// Only turning proximity off shows a message; turning it on just records the flag.
		onoff[1].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked){
					onoffChecked[1] = 1;
				}else {
					onoffChecked[1] = 0;
					Toast.makeText(mCtx, mCtx.getResources().getString(R.string.txt_proximity_mode_off), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// App Update or FMC Download Button
		for (int i=0; i<getBtn.length; i++){
			getBtn[i] = (Button)findViewById(get_id[i]);
			// With no server address the buttons are dimmed to half opacity and get no click
			// listener.
			if (serverIp.isEmpty()){
				getBtn[i].setClickable(false);
				getBtn[i].setAlpha(0.5f);
			}else{
				getBtn[i].setClickable(true);
				getBtn[i].setAlpha(1.0f);
				getBtn[i].setOnClickListener(btnOnClickListener);
			}
		}
	}
	
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Created once and kept until onDestroy, so repeated onStart calls reuse the open adapter.
		if (dbAdapter == null) {
			dbAdapter = new DbAdapter(mCtx,
					CREATE_TABLE, DATABASE_TABLE, _fieldsname, _fieldstype);
			dbAdapter.open();
		}

		// Bound on every start and unbound in onStop; sipService is filled in asynchronously by
		// serviceConnection, so it can still be null in callbacks that run soon after.
		Intent bindIntent = new Intent(OptionExtra.this,SipStackService.class);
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
		
		// The flag becomes true only when the service is bound and no session is receiving or
		// sending; for example, a bound service with a null session gives true.
		if(sipService == null || (sipService.callManager.session != null && 
			(sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend())) ){ 
				isHomeKeyDown = false; 
		} else { isHomeKeyDown = true; }
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// isHomeKeyDown is set true only while sipService was non-null, and the service is
		// dereferenced here on that basis.
		if (isHomeKeyDown){
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saves only on the first back press, not on key repeats; passing the event on to super
		// lets the default back handling finish the activity after the save.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onSaveValues();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The overlay is touched only while a channel exists and one is connected; returning from
		// the home key just clears the flag instead of showing the buttons.
		if(sipService != null && sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0){
			if (sipService.controlMenu.getIsShowMenu()) {
				sipService.controlMenu.showMenuLayout();
				sipService.isSelectedNotibar = false;
			}
			else if(isHomeKeyDown){
				isHomeKeyDown = false;
			}
			else {
				sipService.controlMenu.showBtnLayout();
			}
		}		
		
		// Fallback that uses the constructor taking only the table name.
		if(dbAdapter == null) {
			dbAdapter = new DbAdapter(mCtx, "optionset");
			dbAdapter.open();
		}
		// Only the first row is read; an empty table leaves the current switch states unchanged.
		Cursor c = dbAdapter.fetchData(sql_query);	
		if (c.getCount()>0) {
			c.moveToFirst();
		
			// A switch shows on only when its stored value is exactly 1.
			onoffChecked[0] = c.getInt(c.getColumnIndex("location_info"));
			onoffChecked[1] = c.getInt(c.getColumnIndex("proximity_mode"));
			
			for (int i=0; i<onoff.length; i++){
				onoff[i].setChecked((onoffChecked[i]==1)?true:false);
			}
		}
		
		// The cursor is closed whether or not a row was found.
		c.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Nulled after closing so that a later onStart opens a fresh adapter.
		if (dbAdapter != null) {
			dbAdapter.close();
			dbAdapter = null;
		}
	}
	
	private View.OnClickListener btnOnClickListener = 
		new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.app_update:
					UpdateApp atualizaApp = new UpdateApp();
					// Passes the version text currently displayed, which onServiceConnected fills
					// from the package info.
					atualizaApp.setContext(OptionExtra.this, appVer.getText().toString());
					// First URL is the version text file and second is the package to download,
					// both on serverIp over http.
					atualizaApp.execute("http://" + serverIp + "/apk/Version.txt",
										"http://" + serverIp + "/apk/EveryTalk.apk");
					break;
				case R.id.fmc_download:
					FmcContacts fmcContactApp = new FmcContacts();
					fmcContactApp.setContext(OptionExtra.this);
					fmcContactApp.execute("http://" + serverIp + "/fmc/fmc_contacts.csv");
					break;
				default:
					break;
			}
		}
	};
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			deviceID.setText(sipService.deviceID);
			
			try {
				// A NameNotFoundException is only printed, leaving the version view as the layout
				// set it.
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				appVer.setText(pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}					
			
			// In PTT channel mode the full menu is hidden and only the button layout is shown.
			if(sipService.isRegPtt && sipService.callManager.session != null && sipService.callManager.session.getIsChannelMode()){
				sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Cleared so the null checks in onUserLeaveHint and onResume skip the service after a
			// disconnect.
			sipService = null;
		}
	};

	

	/**
	 * _fields and _values must stay in the same order. Util is updated outside the try; any
	 * exception inside it, from the database update or the service, is only logged, and the
	 * service flags after the failing step keep their old values.
	 */
	public void onSaveValues() {
		
		String[] _fields= {"location_info","proximity_mode"};
		String[] _values = {Integer.toString(onoffChecked[0]), Integer.toString(onoffChecked[1])};

		Util.setOptionExtra(_values);
		
		try {
			// Always updates the row whose id is "1".
			String _rowid = "1";
			dbAdapter.updateRecord(_fields, _values, _rowid);
			
			// Any positive stored value counts as on for the service.
			if(onoffChecked[0] > 0)
				sipService.isLocationInfo = true;
			else sipService.isLocationInfo = false;
			if(onoffChecked[1] > 0)
				sipService.isProximityMode = true;
			else sipService.isProximityMode = false;
		} catch (Exception e)  {
			Log.i("EVERYTALK", "OPTION DB UPDATE ERROR:" + e.toString());
		}
		
	}

}
