/*
 * Shows one contact record, read by row id from the local database, with buttons to text, call by
 * voice or video, email or edit that contact. onCreate builds the layout, action bar, click
 * listeners and group spinner. onResume binds to SipStackService and reloads the contact through
 * showContact, so the screen refreshes on every return. The call buttons need the sipService
 * reference that serviceConnection sets. isChangeActivity and isHomeKeyDown record whether leaving
 * went to another screen of the app or to the Home key, and onPause reads them to decide whether
 * to hide the call control layout.
 */
package com.dortevo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ContactInfoView extends Activity {
	/**
	 * The activity itself, used as the context inside anonymous listeners, where this would refer
	 * to the listener.
	 */
	private Context mCtx = this;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it stays null until the
	 * asynchronous bind completes. That is why every handler checks it for null before use.
	 */
	private SipStackService sipService = null;
	/**
	 * Row id from the "_rowid" extra. It is -1 when the extra is absent, and onResume then loads
	 * nothing.
	 */
	private int _rowId;
	/**
	 * Taken from the "call_mode" extra, default 1. It is used as the action bar icon resource and
	 * compared with R.drawable.top_btn_fmc to choose the PBX or the PTT call path. It is passed on
	 * to the edit and CSV screens.
	 */
	private int _iconId;
	
	private ImageView photoView;
	/**
	 * Indexed in _id order: 0 name, 1 base number, 2 mobile, 3 voip number, 4 email, 5 address.
	 * showContact fills them in this order, and the button handlers read the numbers by these
	 * indexes.
	 */
	private TextView[] text = new TextView[6];
	private static final int[] _id = {R.id.contact_view_info_name, R.id.contact_view_info_telno,
		R.id.contact_cell_number, R.id.contact_inter_number, R.id.contact_view_info_email, R.id.contact_view_info_addr};
	private ImageButton smsView;
	private ImageButton videoCallView;
	private ImageButton callView;
	private ImageButton cellCallView;
	private ImageButton interCallView;
	private ImageButton emailView;
	private Spinner groupSpinner;
	private LinearLayout btnLayout;
	private Button editBtn;

	private DbAdapter dbAdapter;
	private Bitmap bitmapPhoto;
	private ArrayAdapter<String> adapter = null;
	
	/**
	 * True once this screen starts another activity of the app or a call session is active, so
	 * onUserLeaveHint does not treat leaving as a Home key press.
	 */
	private boolean isChangeActivity = false;
	/**
	 * Set by onUserLeaveHint; when true, onPause hides the call control layout.
	 */
	private boolean isHomeKeyDown = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration config = getResources().getConfiguration();
		// Only these exact screen dimensions get the alternate layout; every other size uses
		// contact_info.
		if(config.screenHeightDp == 508 && config.screenWidthDp == 320) {
			setContentView(R.layout.contact_info_other);
		} else {
			setContentView(R.layout.contact_info);
		}
		
		ActionBar actionBar = getActionBar();
		
		_rowId = getIntent().getIntExtra("_rowid", -1);
		// The icon id is stored before setIcon runs, so _iconId keeps its value even if setIcon
		// throws.
		try {
			_iconId = getIntent().getIntExtra("call_mode", 1);
			actionBar.setIcon(_iconId);
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// The single-argument setDisplayOptions replaces all earlier flags, leaving only the title
		// and the home icon shown.
		int actionBarToggle = ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME;
		actionBar.setDisplayOptions(actionBarToggle);
		actionBar.setTitle(R.string.contact_info_title);
		
		for(int i=0 ; i < text.length ; i++) {
			text[i] = (TextView) findViewById(_id[i]);
		}
		
		photoView = (ImageView)findViewById(R.id.contact_view_info_photo);
		
		smsView = (ImageButton) findViewById(R.id.contact_view_info_sms);
		smsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mCtx, SmsNew.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				// SmsNew receives a string list under "call_mode" holding "NEW", an empty entry
				// and the base number from text[1].
				ArrayList<String> parameter = new ArrayList<String>();
		        parameter.add("NEW");
		        parameter.add("");
		        parameter.add(text[1].getText().toString());
		        intent.putStringArrayListExtra("call_mode", parameter);
		        mCtx.startActivity(intent);
			}
		});
		
		videoCallView = (ImageButton) findViewById(R.id.contact_view_info_video_call);
		videoCallView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The FMC icon requires PBX registration and sets call info with 2. Any other icon
				// requires PTT registration, sets call info with 4 and marks the call private.
				// Both paths turn on video before starting VideoCall.
				if(_iconId == R.drawable.top_btn_fmc) {
					if(sipService != null && sipService.isRegPbx) {
						_Phone._setCallInfo(2, "", text[1].getText().toString());
						_Phone._setVideo(true);
						startActivity(new Intent(mCtx, VideoCall.class));
						
						// Setting this before the user-leave callback keeps isHomeKeyDown false,
						// so onPause does not hide the call control layout while the call screen
						// opens.
						isChangeActivity = true;
						isHomeKeyDown = false;
					} else {
						Toast.makeText(mCtx, getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
					}
				} else {
					if(sipService != null && sipService.isRegPtt) {
						_Phone._setCallInfo(4, "", text[1].getText().toString());
						_Phone._setVideo(true);
						_Phone._setPrivate(true);
						startActivity(new Intent(mCtx, VideoCall.class));
						
						isChangeActivity = true;
						isHomeKeyDown = false;
					} else {
						Toast.makeText(mCtx, getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		callView = (ImageButton) findViewById(R.id.contact_view_info_call);
		callView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same branching as the video button, but it starts VoiceCall and leaves the video
				// flag untouched.
				if(_iconId == R.drawable.top_btn_fmc) {
					if(sipService != null && sipService.isRegPbx) {
						_Phone._setCallInfo(2, "", text[1].getText().toString());
						startActivity(new Intent(mCtx, VoiceCall.class));
						
						isChangeActivity = true;
						isHomeKeyDown = false;
					} else {
						Toast.makeText(mCtx, getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
					}
				} else {
					if(sipService != null && sipService.isRegPtt) {
						_Phone._setCallInfo(4, "", text[1].getText().toString());
						_Phone._setPrivate(true);
						startActivity(new Intent(mCtx, VoiceCall.class));
						
						isChangeActivity = true;
						isHomeKeyDown = false;
					} else {
						Toast.makeText(mCtx, getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		cellCallView = (ImageButton) findViewById(R.id.contact_cell_call);
		cellCallView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mobile number is always dialed through the PBX path, whatever the icon mode.
				if(sipService != null && sipService.isRegPbx) {
					_Phone._setCallInfo(2, "", text[2].getText().toString());
					startActivity(new Intent(mCtx, VoiceCall.class));
					
					isChangeActivity = true;
					isHomeKeyDown = false;
				} else {
					Toast.makeText(mCtx, getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		interCallView = (ImageButton) findViewById(R.id.contact_inter_call);
		interCallView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The voip number also uses only the PBX path.
				if(sipService != null && sipService.isRegPbx) {
					_Phone._setCallInfo(2, "", text[3].getText().toString());
					startActivity(new Intent(mCtx, VoiceCall.class));
					
					isChangeActivity = true;
					isHomeKeyDown = false;
				} else {
					Toast.makeText(mCtx, getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		emailView = (ImageButton) findViewById(R.id.contact_view_info_email_send);
		emailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a plain-text ACTION_SEND whose EXTRA_EMAIL array holds the single address
				// from text[4], leaving the choice of mail app to the system.
				Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        String[] recipients = {text[4].getText().toString()};
		        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		        startActivity(intent);
			}
		});
		
		groupSpinner = (Spinner) findViewById(R.id.contact_view_info_spinner);
		btnLayout = (LinearLayout) findViewById(R.id.contact_view_info_btn_layout);
		editBtn = (Button) findViewById(R.id.contact_view_info_edit_btn);
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens ContactNew on the same row and mode. No result handling is needed here
				// because onResume reloads the contact when this screen returns.
				Intent intent = new Intent(mCtx, ContactNew.class);
				intent.putExtra("_rowid", _rowId);
				intent.putExtra("call_mode", _iconId);
				startActivityForResult(intent, 6);
				
				isChangeActivity = true;
				isHomeKeyDown = false;
			}
		});
		
		// The spinner first lists every group name; showContact later selects the contact's group
		// from this adapter.
		String[] groups = searchGroupContact();
		adapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, groups);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(adapter);
		
		// The result stays RESULT_CANCELED unless onResume loads a row and switches it to
		// RESULT_OK.
		setResult(RESULT_CANCELED);
	}
	
	/**
	 * Reads every row of the contactgroup table in groupname order and returns the names as an
	 * array; an empty table yields an empty array. The adapter is closed in finally even if the
	 * query throws.
	 */
	private String[] searchGroupContact() {
		ArrayList<String> mNewList = new ArrayList<String>();
		try {
			dbAdapter = new DbAdapter(getApplicationContext(), "contactgroup");
			dbAdapter.open();
			
			String sql_query = "select * from contactgroup order by groupname";
			Cursor c = dbAdapter.fetchData(sql_query);
			if(c.getCount() > 0) {
				c.moveToFirst();
				while(!c.isAfterLast()) {
					// A Group is built from each row's id and name, but only its getGroup() string
					// is kept.
					Group g = new Group(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("groupname")));					
					mNewList.add(g.getGroup());
					c.moveToNext();
				}
			}
			c.close();
		} finally {
			dbAdapter.close();
		}
		
		String[] groupValues = new String[mNewList.size()];
		for(int i=0;i < mNewList.size();i++) {
			groupValues[i] = mNewList.get(i);
		}
		
		return groupValues;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binds on every resume, paired with unbindService in onStop. Unbinding does not trigger
		// onServiceDisconnected, so on later resumes sipService still holds the earlier reference
		// while the new bind is pending.
		bindService(new Intent(getApplicationContext(), SipStackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		// When a call channel exists and one is connected, restore the control UI: the full menu
		// if it was showing, also clearing isSelectedNotibar, otherwise just the button layout.
		if(sipService != null && sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0) {
			if(sipService.controlMenu.getIsShowMenu()) {
				sipService.controlMenu.showMenuLayout();
				sipService.isSelectedNotibar = false;
			} else {
				sipService.controlMenu.showBtnLayout();
			}
		}
		
		// Coming back to this screen resets both leave-tracking flags.
		isChangeActivity = false;
		isHomeKeyDown = false;
		try {
			// Reloading on each resume shows edits made in ContactNew; RESULT_OK tells the caller
			// a contact was shown.
			if(_rowId != -1) {
				showContact(_rowId);

				setResult(RESULT_OK);
			}
		} catch(NullPointerException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 77 is handled; any other result, such as the edit screen's, is
		// ignored.
		if(requestCode == 77) {
			if(resultCode == RESULT_OK) {   // RESULT_OK = -1
				Uri selectedImageURI = data.getData();
				if(selectedImageURI != null) {
					bitmapPhoto = Util.getBitmapFile(mCtx, selectedImageURI);
					if(bitmapPhoto != null) {
						// extractThumbnail scales and center-crops to 160 by 160 pixels. A null
						// URI falls back to the default member icon.
						Bitmap imageBitmap = ThumbnailUtils.extractThumbnail(bitmapPhoto, 160, 160);
						photoView.setImageBitmap(imageBitmap);
					}
				} else {
					photoView.setImageResource(R.drawable.icon_list_member);
					photoView.invalidate();
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Finishes on the home item, although onCreate disables the home button.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the name field's window to dismiss any soft keyboard.
		Util.hideSoftKeyboard(mCtx, text[0]);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the call control layout only when the leave was judged a Home key press and the
		// service is bound.
		if(isHomeKeyDown && sipService != null) {
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		/* Treat leaving as a Home key press unless another activity or an active call took over */
		super.onUserLeaveHint();
		
		// An active session that is sending or receiving counts as a screen change, so pressing
		// Home during a call does not hide the controls.
		if(sipService != null && sipService.callManager.session != null && (sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend())) {
			isChangeActivity = true;
		}
		
		if(!isChangeActivity) isHomeKeyDown = true;
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If the service is PTT-registered and its session is in channel mode, swap the
			// control menu for the button layout.
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			if(sipService.isRegPtt) {
				if(sipService.callManager.session != null && sipService.callManager.session.getIsChannelMode()) {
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
	
	/**
	 * Loads the callcontact row with this id. If exactly one row matches, it fills the fields,
	 * group spinner, photo and button visibility. Otherwise it looks the id up in csvcontacts: a
	 * match forwards to CsvContactsInfo and finishes this screen; no match shows an error toast
	 * and finishes.
	 */
	private void showContact(int _rowId) {	
		try {
			dbAdapter = new DbAdapter(this, "callcontact");
			dbAdapter.open();
			
			Cursor c = dbAdapter.fetchData("select * from callcontact where _id=" + _rowId);
			if(c.getCount() == 1) {
				c.moveToFirst();

				String[] _values = {c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("base_no")), 
						c.getString(c.getColumnIndex("mobile")), c.getString(c.getColumnIndex("voip")), 
						c.getString(c.getColumnIndex("email")), c.getString(c.getColumnIndex("addr"))};
				String sMode = c.getString(c.getColumnIndex("mode"));	
				String strUri = c.getString(c.getColumnIndex("photo_uri"));
				String strGroupName = c.getString(c.getColumnIndex("groupname"));
				// An empty group name replaces the spinner's list with the single "other" entry,
				// so the selection below finds it. Otherwise the name is looked up in the list
				// built in onCreate.
				if(strGroupName.isEmpty()) {
					strGroupName = getResources().getString(R.string.group_other);
					String[] groups = {strGroupName};
					
					adapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, groups);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					groupSpinner.setAdapter(adapter);
				}
				groupSpinner.setPrompt(strGroupName);
				groupSpinner.setSelection(adapter.getPosition(strGroupName));
				groupSpinner.setEnabled(false);

				// photo_uri is only checked for being non-empty. The thumbnail is loaded by base
				// number and rounded, and a null bitmap falls back to the default icon.
				if(!strUri.isEmpty()) {
					Bitmap bm = Util.loadThumbnail(mCtx, _values[1]);
					bm = Util.getRoundBitmap(bm);
					
					if(bm != null) {
						photoView.setImageBitmap(bm);
						bitmapPhoto = bm;
					} else {
						photoView.setImageResource(R.drawable.icon_list_member);
					}
				} else {
					photoView.setImageResource(R.drawable.icon_list_member);
				}
				
				// Fill the six fields first, because the visibility checks below read them back.
				for(int i=0 ; i < _values.length ; i++) text[i].setText(_values[i]);
				
				// An empty base number hides the SMS, video and voice buttons; each other button
				// is hidden when its own field is empty.
				if(text[1].getText().toString().isEmpty()) {
					smsView.setVisibility(View.GONE);
					videoCallView.setVisibility(View.GONE);
					callView.setVisibility(View.GONE);
				} else {
					smsView.setVisibility(View.VISIBLE);
					videoCallView.setVisibility(View.VISIBLE);
					callView.setVisibility(View.VISIBLE);
				}
				
				if(text[2].getText().toString().isEmpty()) {
					cellCallView.setVisibility(View.GONE);
				} else {
					cellCallView.setVisibility(View.VISIBLE);
				}
				
				if(text[3].getText().toString().isEmpty()) {
					interCallView.setVisibility(View.GONE);
				} else {
					interCallView.setVisibility(View.VISIBLE);
				}
				
				if(text[4].getText().toString().isEmpty()) {
					emailView.setVisibility(View.GONE);
				} else {
					emailView.setVisibility(View.VISIBLE);
				}
				
				// Mode "1" hides the button layout; any other value shows it.
				if(sMode.equals("1")) {
					btnLayout.setVisibility(View.GONE);
				} else {
					btnLayout.setVisibility(View.VISIBLE);
				}
				c.close();
			} else {
				// Not exactly one match in callcontact, so the id is tried against the
				// CSV-imported table.
				c.close();
				dbAdapter.close();
				try {
					dbAdapter = new DbAdapter(this, "csvcontacts");
					dbAdapter.open();
					
					c = dbAdapter.fetchData("select * from csvcontacts where _id=" + _rowId);
					if(c.getCount() == 1) {
						c.moveToFirst();
						
						Intent intent = new Intent(mCtx, CsvContactsInfo.class);
						intent.putExtra("call_mode", _iconId);
						// CsvContactsInfo gets the row's fmc_number column as "telnum" together
						// with the current mode.
						intent.putExtra("telnum", c.getString(c.getColumnIndex("fmc_number")));
						startActivity(intent);

						finish();
						
						// Marks the move to another screen, so leaving is not taken as a Home key
						// press.
						isChangeActivity = true;
					} else {
						dbAdapter.close();
						
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.data_load_error), Toast.LENGTH_SHORT).show();
						finish();
					}
				} finally {
					c.close();
					dbAdapter.close();
				}
			}
		} finally {
			dbAdapter.close();
		}
	}
}
