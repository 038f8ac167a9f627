/*
 * Shows the call history for one phone number, plus that number's contact details. Intent extras
 * supply the first title, photo, icons and number. The number is then looked up in the callcontact
 * and csvcontacts tables, which decide whether the add/edit button shows and which icon it uses.
 * All callhistory rows for the number are loaded into a list grouped under date headers.
 * SipStackService is bound in onResume and unbound in onStop; it gates the call button and drives
 * its control menu. isChangeActivity and isHomeKeyDown tell a home-key exit apart from this
 * screen's own navigation, so onPause hides the menu only for the former.
 */
package com.dortevo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class HistoryContactInfo extends Activity {	
	private ActionBar actionBar;
	private String title;
	private int _iconId;
	private TextView calledTextView;
	private ArrayList<Person> persons;
	private ArrayList<CallHistory> historyItems;
	/**
	 * Start dates that already have a header row in the list; searchHistory rebuilds it and the
	 * adapter's getView appends to it.
	 */
	private ArrayList<String> insStdate;
	private ListView detalCallList;
	private ImageView photoView;
	private ImageView btn_add_contact;
	private DbAdapter dbAdapter;
	
	/**
	 * Stays null until onServiceConnected runs and again after disconnect, so every use checks it
	 * first.
	 */
	private SipStackService sipService = null;
	
	/**
	 * Set only by searchCallContact; true when exactly one callcontact row matched, and then the
	 * add button shows the edit icon.
	 */
	private boolean isExistContact = false;
	
	private int call_type = 0;  // call type
	private int ptt_mode = 0; // ptt mode
	String called = "";

	private StatusDialog status;

	/**
	 * Changed only when exactly one csvcontacts row matches; zero or several matches leave it
	 * false from its initial value, so the add button stays visible.
	 */
	private boolean isFmcContacts = false;
	
	/**
	 * Set before this screen starts another activity, or while a session is sending or receiving,
	 * so onUserLeaveHint does not count that exit as a home-key press.
	 */
	private boolean isChangeActivity = false;
	private boolean isHomeKeyDown = false;
	
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the service returns its own SipStackServiceBinder, which holds for
			// a binding in the same process.
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			// With PTT registered and the current session in channel mode, the button layout
			// replaces the menu layout as soon as the binding is ready.
			if (sipService.isRegPtt && sipService.callManager.session != null && sipService.callManager.session.getIsChannelMode()) {
				sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
			}
			
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			sipService = null;
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_contact_info);
		actionBar = getActionBar();

		// actionbar setting
		try {
			_iconId = getIntent().getIntExtra("call_mode", 1);
			actionBar.setIcon(_iconId);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		title = getIntent().getStringExtra("telnum");
		actionBar.setTitle(title);

		photoView = (ImageView) findViewById(R.id.contact_info_photo);
		String photo = getIntent().getStringExtra("history_callphoto");
		if (photo != null) {
			Bitmap bm = Util.loadThumbnail(getApplicationContext(), photo);
			bm = Util.getRoundBitmap(bm);
			if (bm != null) {
				photoView.setImageBitmap(bm);
			} else {
				photoView.setImageResource(R.drawable.icon_list_member);
			}			
		} else {
			photoView.setImageResource(R.drawable.icon_list_member);
		}

		ImageView callType = (ImageView) findViewById(R.id.contact_info_call_type);
		// history_calltype is itself a drawable resource id, not one of the 1 to 3 call type codes
		// used in the list.
		callType.setImageResource(getIntent().getIntExtra("history_calltype", 1));
		calledTextView = (TextView) findViewById(R.id.contact_info_called);
		String callnum = getIntent().getStringExtra("history_called");
		calledTextView.setText(callnum);
		
		TextView dueTimeTextView = (TextView) findViewById(R.id.contact_info_dutime);
		String duetime = getIntent().getStringExtra("history_duetime");
		dueTimeTextView.setText(duetime);

		// A missing history_type gives -1, which matches no case in the call button switch, so
		// that button then does nothing.
		call_type = getIntent().getIntExtra("history_type", -1);
		ptt_mode = getIntent().getIntExtra("history_pttmode", -1);
		called = getIntent().getStringExtra("history_number");
		
		// 주소록 등록여부 검색
		searchCallContact(called);
		
		// FMC 연락처 검색
		searchFmcContact(called);

		// button
		btn_add_contact = (ImageView) findViewById(R.id.contact_info_btn_add);
		if (isFmcContacts) { // FMC 주소록인 경우
			btn_add_contact.setVisibility( View.GONE );
		} else { // 일반 주소록
			btn_add_contact.setVisibility( View.VISIBLE );
		}
		btn_add_contact.setOnClickListener(clickListener);
				
		// 주소록 상태에 따라 이미지 변경
		if (isExistContact) {
			btn_add_contact.setImageResource(R.drawable.icon_edit);
		}

		Button btn_call = (Button) findViewById(R.id.contact_info_btn_call);
		// PTT
		if (_iconId == R.drawable.top_btn_ptt_back ) {
			btn_call.setText(getApplicationContext().getResources().getString(R.string.btn_ptt));
		}
		btn_call.setOnClickListener(clickListener);

		Button btn_message = (Button) findViewById(R.id.contact_info_btn_message);
		btn_message.setOnClickListener(clickListener);

		detalCallList = (ListView) findViewById(R.id.detail_call_list);

		loadHistoryItem();
	}

	/**
	 * Clears the list with an empty adapter, replaces any earlier StatusDialog, then runs
	 * searchHistory on the main thread 100 ms later. Any exception there is only logged, and the
	 * list stays empty.
	 */
	private void loadHistoryItem() {
		if (detalCallList != null) {
			detalCallList.setAdapter(new HistoryDbAdapter(HistoryContactInfo.this, R.layout.history_detail_layout, new ArrayList<CallHistory>()));	

			if (status != null) {
				status.close();
				status = null;
			}
			// The dialog gets mHandler, whose handleMessage builds the real adapter, with a 100 ms
			// interval, a step of 5 and what 0.
			status = new StatusDialog(HistoryContactInfo.this, mHandler);
			status.setInterval(100);  // msec
			status.setStep(5);
			status.setWhat(0);
	        mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
		            try {
		            	status.start();
		            	searchHistory();
		            } catch(Exception e) {
		            	Log.e("ERROR", "PROGRESS ERROR >> " + e.toString());
		            }
				}
			}, 100);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			// Any message, whatever its what value, rebuilds the adapter from historyItems, so
			// historyItems must be filled before a message arrives.
			detalCallList.setAdapter(new HistoryDbAdapter(getApplicationContext(), R.layout.history_detail_layout, historyItems));
			super.handleMessage(msg);
		}
	};
	
	// escapes single quotes for use inside a SQL string literal
	private static String escapeSql(String value) {
		// Doubling quotes keeps a value inside the SQL literal, e.g. O'Neil becomes O''Neil; null
		// stays null and is concatenated as the text null.
		return value == null ? null : value.replace("'", "''");
	}
	
	// search contact
	private String sql_query = "";
	public void searchHistory() {
		Cursor c = null;
		// Both lists are rebuilt on each search, so date headers are worked out again from scratch
		// for the new rows.
		insStdate = new ArrayList<String>();
		historyItems = new ArrayList<CallHistory>();
		
		// Newest rows come first, so in a top-down render the newest call of each date gets the
		// date header.
		sql_query = "select * from callhistory where called='"+escapeSql(called)+"' order by _id desc";
		
		try {
			dbAdapter = new DbAdapter(getApplicationContext(), "callhistory");
			dbAdapter.open();
			c = dbAdapter.fetchData(sql_query);
			if( c.getCount() > 0 ) {
				c.moveToFirst();
				while( c.isAfterLast() == false ) {
					// The slot order must match the CallHistory constructor: date, start time,
					// duration, type, call type, PTT mode.
					String[] subitem = { "", "", "", "", "", "" };
					subitem[0] = c.getString(c.getColumnIndex("stdate"));
					subitem[1] = c.getString(c.getColumnIndex("sttime"));
					subitem[2] = c.getString(c.getColumnIndex("dutime"));
					// The integer columns are kept as strings and parsed back to int by the
					// CallHistory getters.
					subitem[3] = Integer.toString( c.getInt(c.getColumnIndex("type")) );
					subitem[4] = Integer.toString( c.getInt(c.getColumnIndex("calltype")) );
					subitem[5] = Integer.toString( c.getInt(c.getColumnIndex("ptt_mode")) );
					
					CallHistory hi = new CallHistory( c.getInt(c.getColumnIndex("_id")), subitem );
					historyItems.add( hi );
					c.moveToNext();
				}
			}
		} finally {
			if( c != null) {
				c.close();
			}
			dbAdapter.close();
		}
		
		// Reached only after a successful query, with historyItems filled or empty.
		if (status != null) status.setRunnable(false);
		
	}
	
	// search Address number
	private void searchCallContact(String number) {
		// Null or empty input returns early, leaving persons and isExistContact as they were (null
		// and false on the first call).
		if( number == null || number.length() == 0 )
			return;

		ArrayList<Person> items = new ArrayList<Person>();
		DbAdapter dbAdapter = new DbAdapter(getApplicationContext(), "callcontact");
		dbAdapter.open();
		Cursor c = dbAdapter.fetchData("select * from callcontact where base_no='"+escapeSql(number)+"'");
		// Zero or several matches set the flag false and leave persons as an empty list, so
		// onResume does not change the title.
		if( c.getCount() == 1 ) {  // If contactlist number really exist 
			c.moveToFirst();
			Person p = new Person(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("photo_uri")), c.getString(c.getColumnIndex("base_no")), c.getString(c.getColumnIndex("mode")), c.getString(c.getColumnIndex("groupname")));
			items.add(p);
			isExistContact = true;
		} else {
			isExistContact = false;
		}

		c.close();
		dbAdapter.close();

		persons = items;
	}
	
	/**
	 * Matches the number against either fmc_number or inter_number; only a single match with mode
	 * 1 sets isFmcContacts.
	 */
	private void searchFmcContact(String fmc_number) {
		if( fmc_number == null || fmc_number.length() == 0 )
			return;
		
		DbAdapter dbAdapter = new DbAdapter(getApplicationContext(), "csvcontacts");
		dbAdapter.open();
		String escapedNumber = escapeSql(fmc_number);
		Cursor c = dbAdapter.fetchData("select * from csvcontacts where fmc_number='"+escapedNumber+"' or inter_number='"+escapedNumber+"'");
		if( c.getCount() == 1 ) {  // If FMC contactlist number really exist 
			c.moveToFirst();
			CsvContacts csv = new CsvContacts(c.getInt(c.getColumnIndex("_id")), 
					c.getString(c.getColumnIndex("kcode")), 
					c.getString(c.getColumnIndex("gcode")), 
					c.getString(c.getColumnIndex("groupname")), 
					c.getString(c.getColumnIndex("fmc_number")), 
					c.getString(c.getColumnIndex("position")), 
					c.getString(c.getColumnIndex("name")), 
					c.getString(c.getColumnIndex("cell_number")), 
					c.getString(c.getColumnIndex("inter_number")), 
					c.getString(c.getColumnIndex("email")),
					c.getString(c.getColumnIndex("photo_uri")),
					c.getInt(c.getColumnIndex("mode"))
			);
			
			if( csv.getMode() == 1 )
				isFmcContacts = true;
			else
				isFmcContacts = false;
		}
		
		c.close();
		dbAdapter.close();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Only request code 7 is started here, from the add/edit button; after success the
			// contact is read again and onResume is called directly. That reruns its whole body,
			// bindService included, and refreshes the title, name and photo.
			case 6:
			case 7:
				searchCallContact(called);
				onResume();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Binding completes later, so on the first resume sipService is still null and the block
		// below is skipped; onServiceConnected sets the first menu state.
		bindService(new Intent(getApplicationContext(), SipStackService.class), serviceConnection, BIND_AUTO_CREATE);
		if( sipService != null ) {
			// A channel count above zero plus a connected position of 0 or more restores either
			// the menu or the button layout, whichever the menu says is showing.
			if (sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0) {
				if (sipService.controlMenu.getIsShowMenu()) {
					sipService.controlMenu.showMenuLayout();
					sipService.isSelectedNotibar = false;
				} else {
					sipService.controlMenu.showBtnLayout();
				}			
			}
		}
		
		// A matched contact's name replaces the number in the title and text. Its photo URI only
		// decides whether to try a thumbnail, which is loaded by the contact's phone number.
		if( persons != null && persons.size() > 0 ) {
			actionBar.setTitle(persons.get(0).getName());
			calledTextView.setText(persons.get(0).getName());
			btn_add_contact.setImageResource(R.drawable.icon_edit);
			// 프로파일 이미지 검색
			String photo = persons.get(0).getUri();
			if( !photo.isEmpty() ) {
				Bitmap bm = Util.loadThumbnail(getApplicationContext(), persons.get(0).getTelnumber());
				bm = Util.getRoundBitmap(bm);
				if (bm != null) {
					photoView.setImageBitmap(bm);
				} else {
					photoView.setImageResource(R.drawable.icon_list_member);
				}
			} else {
				photoView.setImageResource(R.drawable.icon_list_member);
			}
			
		}
		// Each resume starts with both flags cleared, so only events after this point decide how
		// the next exit is treated.
		isChangeActivity = false;
		isHomeKeyDown = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bindService call in onResume.
		unbindService(serviceConnection);
	}
	
	/*
	 * 이 스레드는 홈키를 눌렀을 때만 불리운다.
	 * 버튼클릭 시 액티비티가 바뀌거나, 일시정지에 의하여 화면이 꺼지는것은 문제가 없으나
	 * 홈키를 누르는것 또한 일시정지에 의하여 화면이 꺼지기 때문에 이것을 비교함
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// An active sending or receiving session counts as an activity change, so no home-key
		// press is recorded.
		if (sipService != null && sipService.callManager.session != null && (sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend())) {
			isChangeActivity = true;
		} 
		// Home-key press is recorded only when no click or session has already marked an activity
		// change.
		if (!isChangeActivity) {
			isHomeKeyDown = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The service menu is hidden only for a recorded home-key exit, and only while the service
		// is bound.
		if (isHomeKeyDown && sipService != null) {
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.contact_info_btn_add:
				// 주소록에 전화번호가 등록되어 있을 경우
				Intent intent = null;
				
				// Add and edit open the same screen; _rowid is passed only when a contact matched.
				intent = new Intent( getApplicationContext(), ContactNew.class );
				if( persons != null && persons.size() > 0 ) {
					intent.putExtra("_rowid", persons.get(0).getRowId() );
				}
				intent.putExtra("telnum", called);
				intent.putExtra("call_mode", _iconId);
				startActivityForResult(intent, 7);
				
				// Marks this exit as navigation so onUserLeaveHint does not record it as a
				// home-key press.
				isChangeActivity = true;
				isHomeKeyDown = false;
				
				break;
			case R.id.contact_info_btn_call:
				// Types 1 and 2 require PBX registration and pass 2 as the first _setCallInfo
				// argument; types 3 and 4 require PTT registration and pass 4. Without
				// registration only a toast is shown.
				switch( call_type ) {
				case 1: // voice
					if (sipService != null && sipService.isRegPbx) {
						_Phone._setCallInfo(2, "", called);
						startActivity(new Intent(getApplicationContext(), VoiceCall.class));
						
						isChangeActivity = true;
						isHomeKeyDown = false;
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
					}
					break;

				case 2: // video
					if (sipService != null && sipService.isRegPbx) {
						_Phone._setCallInfo(2, "", called);
						_Phone._setVideo( true );
						
						startActivity(new Intent(getApplicationContext(), VideoCall.class));
						
						isChangeActivity = true;
						isHomeKeyDown = false;
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
					}
					break;
				case 3: // ptt voice
					if (sipService != null && sipService.isRegPtt) {
						_Phone._setCallInfo(4, "", called);
						// ptt_mode 1 marks a private call, as in the CallHistory field note; any
						// other value, including -1 when the extra is missing, sets it to false.
						if( ptt_mode == 1 ) {
							_Phone._setPrivate( true );
						} else {
							_Phone._setPrivate( false );
						}
						
						startActivity(new Intent(getApplicationContext(), VoiceCall.class));
						
						isChangeActivity = true;
						isHomeKeyDown = false;
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT).show();
					}
					break;
				case 4: // ptt video
					if (sipService != null && sipService.isRegPtt) {
						_Phone._setCallInfo(4, "", called);
						_Phone._setVideo( true );
						if( ptt_mode == 1 ) {
							_Phone._setPrivate( true );
						} else {
							_Phone._setPrivate( false );
						}
						startActivity(new Intent(getApplicationContext(), VideoCall.class));
						
						isChangeActivity = true;
						isHomeKeyDown = false;
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT).show();
					}
					break;
				}
				break;
			
			case R.id.contact_info_btn_message:
				Intent messageIntent = new Intent(getApplicationContext(), SmsNew.class);
				// SmsNew receives a three-element list under call_mode: NEW, an empty string, then
				// the number.
				ArrayList<String> parameter = new ArrayList<String>();
				parameter.add("NEW");
				parameter.add("");
				parameter.add(called);
				
				messageIntent.putStringArrayListExtra("call_mode", parameter);
				startActivity(messageIntent);
				
				isChangeActivity = true;
				isHomeKeyDown = false;
				
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event clears the home flag, so leaving by back does not hide the
		// menu in onPause.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isHomeKeyDown = false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * One callhistory row. Numeric columns are stored as strings and parsed on each get, so a
	 * non-numeric value would throw NumberFormatException.
	 */
	class CallHistory {
		private int _rowid;
		private String stdate;
		private String sttime;
		private String dutime;
		private String type;  // 1:voice, 2:video, 3:ptt, 4:video ptt
		private String calltype;  // 1:outgoing 2:incoming 3:absence
		private String ptt_mode; // 1:private
		/**
		 * Null until getView first renders this item; once set, the header decision is not made
		 * again.
		 */
		private String insDate;
		/**
		 * True when this item was the first of its start date to be rendered and so carries the
		 * date header.
		 */
		private boolean viewStdate;
		
		public CallHistory( int _id, String[] _items ) {
			_rowid = _id;
			stdate = _items[0];
			sttime = _items[1];
			dutime = _items[2];
			type = _items[3];
			calltype = _items[4];
			ptt_mode = _items[5];
		}
		
		public int getRowId() { return _rowid; }
		public String getStdate() { return stdate; }
		public String getSttime() { return sttime; }
		public String getInsDate() { return insDate; }
		public void setInsDate( String _insDate ) {
			insDate = _insDate;
		}
		public String getDutime() { return dutime; }
		public int getType() { return Integer.parseInt(type); }
		public int getCalltype() { return Integer.parseInt(calltype); }
		public int getPttMode() { return Integer.parseInt(ptt_mode); }
		public void setViewStdate( boolean mode ) { viewStdate = mode; }
		boolean getViewStdate() { return viewStdate; }
	}
	
	class HistoryDbAdapter extends ArrayAdapter<CallHistory> {
		private Context context;
		private ArrayList<CallHistory> items;
		
		public HistoryDbAdapter(Context context, int ViewResourceid, ArrayList<CallHistory> items) {
			super(context, ViewResourceid, items);
			this.context = context;
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			CallHistory t = items.get(position);
			if( v == null ) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.history_detail_layout, null);
			} 
			
			/* make data field */
			TextView dateValue = (TextView)v.findViewById(R.id.history_stdate);
			String stdate = t.getStdate();
			if( t.getInsDate() == null ) {
				if( Util.getItemPosition(insStdate, stdate) == -1 ) {
					insStdate.add(stdate);
					t.setViewStdate(true);
				} else {
					t.setViewStdate(false);
				}

				t.setInsDate(stdate);
			}

			if( t.getViewStdate() ) {
				// A shown header is sized to its text size plus 10 pixels; height 0 hides it while
				// the row view is reused.
				dateValue.setHeight((int) dateValue.getTextSize()+10);
				dateValue.setText("  "+t.getInsDate());
			} else {
				dateValue.setHeight(0);
				dateValue.setText("");
			}
			
			/* call type */
			ImageView img = (ImageView)v.findViewById(R.id.history_call_type);
			// The call type (1 outgoing, 2 incoming, 3 absence) and media type (1 to 4) pick the
			// icon. Values outside these set no image, so a reused row keeps its previous icon.
			switch( t.getCalltype() ) {
			case 1: // outgoing
				switch( t.getType() ) {
				case 1: // voice
					img.setImageResource(R.drawable.icon_call_out);
					break;
				case 2:  // video
					img.setImageResource(R.drawable.icon_video_out);
					break;
				case 3:  // ptt
					img.setImageResource(R.drawable.icon_voice_out);
					break;
				case 4:  // video ptt
					img.setImageResource(R.drawable.icon_video_out);
					break;
				}
				break;
			case 2: // incoming
				switch( t.getType() ) {
				case 1: // voice
					img.setImageResource(R.drawable.icon_call_in);
					break;
				case 2:  // video
					img.setImageResource(R.drawable.icon_video_in);
					break;
				case 3:  // ptt
					img.setImageResource(R.drawable.icon_voice_in);
					break;
				case 4:  // video ptt
					img.setImageResource(R.drawable.icon_video_in);
					break;
				}
				break;
			case 3: // absence
				switch( t.getType() ) {
				case 1: // voice
					img.setImageResource(R.drawable.icon_call_absence);
					break;
				case 2:  // video
					img.setImageResource(R.drawable.icon_video_absence);
					break;
				case 3:  // ptt
					img.setImageResource(R.drawable.icon_voice_absence);
					break;
				case 4:  // video ptt
					img.setImageResource(R.drawable.icon_video_absence);
					break;
				}
			}

			/* make value field */
			TextView called = (TextView)v.findViewById(R.id.history_called);
			TextView dutime = (TextView)v.findViewById(R.id.history_dutime);
			// The history_called view shows the call's start time here, not the number.
			called.setText(t.getSttime());
			dutime.setText(t.getDutime());
			
			return v;
		}
	}
}
