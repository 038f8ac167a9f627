/*
 * Shows a settings screen with three spinners (audio codec, video codec and video bitrate) and one
 * switch for ARIA security. Each spinner lists the entries of a string-array resource, and
 * onResume maps the stored strings back to positions in those same arrays. The database adapter
 * and SipStackService binding follow the same start, stop, resume and destroy order as the other
 * option screens. A back-key press calls onSaveValues, which writes the selections to Util,
 * database row "1" and the service's stream info.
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
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

/**
 * 오디오, 비디오 관련 설정값 화면
 */

public class OptionSound extends FragmentActivity{
	
	/**
	 * Indexes into sel and into _values in onSaveValues, where OPT_VIDEO_BITRATE picks the bitrate
	 * string.
	 */
	private static final int OPT_AUDIO_CODEC = 0;
	private static final int OPT_VIDEO_CODEC = 1;
	private static final int OPT_VIDEO_BITRATE = 2;
	/**
	 * Also serves as the initial switch value, so ARIA starts off.
	 */
	private static final int OPT_ARIA = 0;
	
	private static final String sql_query =  "SELECT * FROM optionset";

	/**
	 * Parallel to sel_array: spinner sel_id[i] lists the entries of sel_array[i].
	 */
	private static final int[] sel_id = {		// ID
		R.id.opt_audio_codec, R.id.opt_video_codec, R.id.opt_video_bitrate
	};
	private static final int[] onoff_id = {		// ID
		R.id.aria_switch
	};
	private static final int[] sel_array = {   // 설정값 배열
		R.array.audio_codec_type,R.array.video_codec_type,R.array.video_bitrate_type
	};

	/**
	 * The same arrays as strings, used to turn stored values back into spinner positions.
	 */
	private String[] audio_codec_type;
	private String[] video_codec_type;
	private String[] video_bitrate_type;
	
	private Spinner[] sel = new Spinner[3];		// AUDIO/VIDEO CODEC, BITRATE
	private Switch[] onoff = new Switch[1];		// ARIA
	private int[] onoffChecked = new int[] { OPT_ARIA };
	
	private Context mCtx = this;
	
	private DbAdapter dbAdapter;

	private DbSchema dbSchema = new DbSchema();
	private String DATABASE_TABLE = dbSchema.alias_option.getTable();
	private String CREATE_TABLE = dbSchema.alias_option.getScript();
	private String[] _fieldsname = dbSchema.alias_option.getField();
	private String[] _fieldstype = dbSchema.alias_option.getFieldType();
	
	private SipStackService sipService = null;
	private boolean isHomeKeyDown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Custom actionBar
		final ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable( getResources().getDrawable(R.drawable.top_bg) );

        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false); 
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
      
		Intent received = getIntent();
		String title= received.getStringExtra("list");
		actionBar.setTitle(title); 
		
		//View
		audio_codec_type =  getResources().getStringArray(R.array.audio_codec_type);
		video_codec_type =  getResources().getStringArray(R.array.video_codec_type);
		video_bitrate_type =  getResources().getStringArray(R.array.video_bitrate_type);
		
		Configuration config = getResources().getConfiguration();
		if(config.screenHeightDp == 508   && config.screenWidthDp == 320){
			setContentView(R.layout.option_sound_other);
		}else{
			setContentView(R.layout.option_sound);
		}
		
		for (int i=0; i<sel.length; i++){
			sel[i] = (Spinner)findViewById(sel_id[i]);
			// Built from the same array resource that onResume searches, so a looked-up index
			// selects the matching entry.
			ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(this, sel_array[i], R.layout.spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sel[i].setAdapter(adapter);
		}
		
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
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (dbAdapter == null) {
			dbAdapter = new DbAdapter(mCtx,
					CREATE_TABLE, DATABASE_TABLE, _fieldsname, _fieldstype);
			dbAdapter.open();
		}

		Intent bindIntent = new Intent(OptionSound.this,SipStackService.class);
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
		
		if(sipService == null || (sipService.callManager.session != null && 
			(sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend())) ){ 
				isHomeKeyDown = false; 
		} else { isHomeKeyDown = true; }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (isHomeKeyDown){
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			onSaveValues();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(sipService != null && sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0){
			if (sipService.controlMenu.getIsShowMenu()) {
				sipService.controlMenu.showMenuLayout();
				sipService.isSelectedNotibar = false;
			} else if(isHomeKeyDown){
				isHomeKeyDown = false;
			}
			else {
				sipService.controlMenu.showBtnLayout();
			}
		}
		
		if(dbAdapter == null) {
			dbAdapter = new DbAdapter(mCtx, "optionset");
			dbAdapter.open();
		}
		// Only the first row is read; an empty table leaves the spinners and switch as they are.
		Cursor c = dbAdapter.fetchData(sql_query);
		if (c.getCount()>0) {
			c.moveToFirst();
		
			// Each stored column string is looked up in its own array, in the same order as sel.
			int[] spinPos = new int[] { 
					Util.getItemPosition(audio_codec_type, c.getString(c.getColumnIndex("audio_codec"))),
					Util.getItemPosition(video_codec_type, c.getString(c.getColumnIndex("video_codec"))),
					Util.getItemPosition(video_bitrate_type, c.getString(c.getColumnIndex("video_bitrate"))) };

			for (int i=0; i<sel.length; i++){
				sel[i].setSelection(spinPos[i]);
			}

			// The switch shows on only when the stored value is exactly 1.
			onoffChecked[0] = c.getInt(c.getColumnIndex("aria_security"));
			for (int i=0; i<onoff.length; i++){
				onoff[i].setChecked((onoffChecked[i]==1)?true:false);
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

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			
			if(sipService.isRegPtt && sipService.callManager.session != null && sipService.callManager.session.getIsChannelMode()){
				sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			sipService = null;
		}
	};

	public void onSaveValues() {
		
		// The values are the spinners' selected display strings plus the switch flag, in the same
		// order as _fields.
		String[] _fields= {"audio_codec","video_codec","video_bitrate","aria_security"};
		String[] _values = {sel[0].getSelectedItem().toString(), sel[1].getSelectedItem().toString(),
							sel[2].getSelectedItem().toString(), Integer.toString(onoffChecked[0])};

		Util.setOptionSound(_values);
		
		String _rowid = "1";
		try {
			dbAdapter.updateRecord(_fields, _values, _rowid);
			String[] video_bitrate_type = getResources().getStringArray(R.array.video_bitrate_type);
			// The service gets the bitrate's position in the array plus one; for example, the
			// third entry gives 3.
			sipService.streamInfo.videoBitrate = Util.getItemPosition(video_bitrate_type, _values[OPT_VIDEO_BITRATE])+1;
			// Any positive value turns ARIA security on for the stream.
			if(onoffChecked[0] > 0)
				sipService.streamInfo.isAriaSecurity = true;
			else sipService.streamInfo.isAriaSecurity = false;

		} catch (Exception e){
			Log.i("EVERYTALK", "OPTION DB UPDATE ERROR:" + e.toString());
		}
	}

}
