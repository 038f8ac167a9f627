/*
 * Shows the members of one contact group read from the local csvcontacts table, and starts voice
 * or video calls to them. onCreate takes the group id and name from the launching intent, puts the
 * name in the action bar, and calls searchCsvContact. That method loads every row whose kcode
 * contains the id, sorts the rows and binds them to the list through CsvContactDbAdapter. Tapping
 * a row opens CsvContactsInfo, and the call icons start VoiceCall or VideoCall through _Phone.
 * SipStackService is bound from onStart to onStop, and two flags tell the pause and resume code
 * whether the screen was left with the Home key or by its own navigation.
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
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CsvContactsMember extends Activity {
	/**
	 * Sorted rows in the list; this is the same list object the adapter shows, so a click position
	 * indexes the right contact.
	 */
	private ArrayList<CsvContacts> csvContacts;
	private ListView memberList;
	/**
	 * Group id from the intent, used as a substring pattern in the kcode query.
	 */
	private String sKcode = "";
	private String listItem = null;
    private SipStackService sipService = null;
	/**
	 * First-sound characters that already have a section header; emptied on each search and
	 * appended to by getView.
	 */
	private String hangulCode = "";
	/**
	 * Set just after this screen starts another activity, so the leave that follows is not taken
	 * for a Home press; cleared again in onResume.
	 */
	private boolean isChangeActivity = false;
	/**
	 * Set by onUserLeaveHint for a user-initiated leave; onPause then hides the service's control
	 * buttons, and onResume consumes the flag once instead of showing them.
	 */
	private boolean isHomeKeyDown = false;
    private boolean isScreen480x800 = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
    	//서비스가 시작되었을때 호출
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			// Service reference used by the lifecycle and click code; it stays null until binding
			// completes, so every use checks it first.
			sipService = ((SipStackService.SipStackServiceBinder)binder).getService();
			// With PTT registered and the current session in channel mode, the menu layout is
			// swapped for the button layout.
			if(sipService.isRegPtt){
				if(sipService.callManager.session != null) {
                    if(sipService.callManager.session.getIsChannelMode()) {
                        sipService.controlMenu.hideMenuLayout();
                        sipService.controlMenu.showBtnLayout();
                    }
				}
			}
		}
		
		//서비스가 중지되었을때 실행
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			sipService = null;
		}
    };	
    	
	@Override
	protected void onStart() {
		super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; each bind here is paired with the
        // unbindService call in onStop.
        bindService(new Intent(this, SipStackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        unbindService(serviceConnection);	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the buttons only when the leave was not caused by this screen's own startActivity
		// and the service is bound.
		if( isHomeKeyDown && sipService != null ) {
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	    super.onUserLeaveHint();
	    // The click handlers set isChangeActivity right after startActivity, before the pause
	    // callbacks run, so a move to another screen of this app does not count as a Home press.
	    if( !isChangeActivity ) {
	    	isHomeKeyDown = true;
	    }
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Configuration config = getResources().getConfiguration();
        // The small-screen layouts are chosen only when the configuration reports exactly 320 dp
        // wide and 508 dp high.
        if(config.screenHeightDp == 508 && config.screenWidthDp == 320) {
        	this.isScreen480x800 = true;
        }        
        setContentView(R.layout.contact_new_group_member);
        
	    final ActionBar actionBar = getActionBar();
	    actionBar.setIcon(R.drawable.top_btn_fmc);

		// Extras are put by CsvCustomAdapter's row click: group_id is the kcode and group_name is
		// the label.
		Bundle bundle = getIntent().getExtras();
		sKcode = bundle.getString("group_id");
		listItem = bundle.getString("group_name");
	    
	    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));

	    actionBar.setHomeButtonEnabled(false);
	    actionBar.setDisplayShowTitleEnabled(false);
	    actionBar.setDisplayHomeAsUpEnabled(false);
	    // setDisplayOptions replaces the whole option mask, so only the home icon and the title
	    // stay shown; the title is the group name set next.
	    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
	    actionBar.setTitle(listItem);
	    
	    memberList = (ListView) findViewById(R.id.contact_group_member_list);
		// Runs after memberList is looked up, because the search ends by setting the adapter on
		// it.
		searchCsvContact(sKcode);
		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				CsvContacts csv = csvContacts.get(position);
				Intent intent = new Intent(getApplicationContext(), CsvContactsInfo.class);
				intent.putExtra("_rowid", csv.getRowId());
				intent.putExtra("call_mode", R.drawable.top_btn_fmc);				
				intent.putExtra("telnum", csv.getFmcNumber());
				startActivity(intent);

				// Marks the leave as in-app navigation for onUserLeaveHint; onResume clears it
				// when this screen returns.
				isChangeActivity = true;
			}
		});    
	}

	/**
	 * Builds the sorted member list for a group id and binds it to memberList, resetting the
	 * header state used by getView.
	 */
	private void searchCsvContact(String kcode){
		ArrayList<CsvContacts> items = new ArrayList<CsvContacts>();
		final DbAdapter dbAdapter = new DbAdapter(getApplicationContext(), "csvcontacts");
		dbAdapter.open();
		// Escape quotes so the code cannot break out of the string literal
		String safeKcode = kcode == null ? null : kcode.replace("'", "''");
		// LIKE '%id%' keeps any kcode that contains the id anywhere; for id 12 it matches 12, 112
		// and 120.
		String sql_query = "select * from csvcontacts where kcode" + " like '%" + safeKcode
				+ "%' order by kcode";
		Cursor c = dbAdapter.fetchData(sql_query);

		// Cleared before rebinding so that getView decides the section headers afresh.
		hangulCode = "";

		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				CsvContacts csv = new CsvContacts(
						c.getInt(c.getColumnIndex("_id")),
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
						c.getInt(c.getColumnIndex("mode")));
				// Rows whose kcode equals their gcode are left out; CsvCustomAdapter likewise
				// shows the match count minus one.
				if( !csv.getKCode().equals(csv.getGCode())) {
					items.add(csv);
				}
				c.moveToNext();
			}
		}
		c.close();
		dbAdapter.close();

		Comparator<CsvContacts> myComparator = new Comparator<CsvContacts>() {
			// Collator for the default locale gives a locale-aware text order rather than a raw
			// char order.
			private final Collator collator = Collator.getInstance();

			@Override
			public int compare(CsvContacts csv1, CsvContacts csv2) {
				// The sort key is the name, or the position when the name is empty; a row with
				// name "" and position "Lee" sorts as "Lee".
				return collator.compare(csv1.getName().isEmpty() ? csv1
						.getPosition() : csv1.getName(),
						csv2.getName().isEmpty() ? csv2.getPosition() : csv2
								.getName());
			}
		};
		Collections.sort(items, myComparator);
		this.csvContacts = items;

        CsvContactDbAdapter adapter;
        // The row layout matches the one getView inflates, so recycled views keep the same
        // structure.
        if( isScreen480x800 ) {
        	adapter = new CsvContactDbAdapter(this, R.layout.contact_layout_other, items);
        } else {
        	adapter = new CsvContactDbAdapter(this, R.layout.contact_layout, items);
        }
		if(null != memberList)
		{
			memberList.setAdapter(adapter);
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Back on screen, so any later leave is judged fresh.
		isChangeActivity = false;
        if(sipService != null) {
            // The control menu is touched only while a channel exists and one is connected.
            if( sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0) {
                if(sipService.controlMenu.getIsShowMenu()) {
                    sipService.controlMenu.showMenuLayout();
                    sipService.isSelectedNotibar = false;
                } else {
                    // The first resume after a Home press skips showing the buttons and resets the
                    // flag.
                    if(isHomeKeyDown) {
                        isHomeKeyDown = false;
                    } else {
                        sipService.controlMenu.showBtnLayout();
                    }
                }
            }
        }			
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Adapter over the sorted member list; it reads the enclosing activity's flags, service and
	 * hangulCode.
	 */
	class CsvContactDbAdapter extends ArrayAdapter<CsvContacts> {
		private ArrayList<CsvContacts> csv;
		private Context mContext = null;

		public CsvContactDbAdapter(Context context, int ViewResourceid,ArrayList<CsvContacts> list) {
			super(context, ViewResourceid, list);
			this.mContext = context;
			csv = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			char firstcode = 0;
			View view = convertView;
			// The contact comes from this adapter's list, the same object held in csvContacts.
			final CsvContacts contact = csv.get(position);
			// A recycled convertView is reused as is; every field is set again below, so nothing
			// from a former row remains.
			if (view == null) {
				LayoutInflater mInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if( CsvContactsMember.this.isScreen480x800 ) {
					view = mInflater.inflate(R.layout.contact_layout_other, null);
				} else {
					view = mInflater.inflate(R.layout.contact_layout, null);
				}
			}

			final SoundSearcher searcher = new SoundSearcher();
			// The first code is computed once per contact and cached on it, so later binds of that
			// row reuse both the code and the header flag.
			if( contact.getFirstCode()== null) {
				if (contact.getPosition().isEmpty()
						&& contact.getName().isEmpty()) {
					// A row with neither name nor position cannot be labelled, so the screen shows
					// an error and closes, and the unfilled row view is returned.
					Toast.makeText(
							getApplicationContext(),
							getApplicationContext().getResources().getString( R.string.txt_fmc_wrong_data),
							Toast.LENGTH_SHORT).show();
					CsvContactsMember.this.finish();
					return view;
				}
				// Uses the first character of the name, or of the position when the name is empty,
				// as the input to getFirstSound.
				if (contact.getName().isEmpty()) {
					firstcode = searcher.getFirstSound(contact.getPosition()
							.charAt(0));
				} else {
					firstcode = searcher.getFirstSound(contact.getName()
							.charAt(0));
				}
				String hangul = String.valueOf(firstcode);
				contact.setFirstCode(hangul);
				// A header is shown only for the first contact bound with a given first code; with
				// "Kim" bound before "Ko", only "Kim" gets the header if both share a first sound.
				if (hangulCode.indexOf(hangul) < 0) {
					contact.setHangulPreview(true);
				} else {
					contact.setHangulPreview(false);
				}
				hangulCode += hangul;
			}

			TextView code = (TextView) view.findViewById(R.id.hangul_first_code);
			if( contact.getHangulPreview() ) {
				code.setVisibility(View.VISIBLE);
				// The header height is the text size in pixels plus 10.
				code.setHeight((int) code.getTextSize() + 10);
				code.setText("  " + contact.getFirstCode());
			} else {
				code.setVisibility(View.GONE);
			}

			ImageView imgPhoto = (ImageView) view.findViewById(R.id.contact_photo);
			imgPhoto.setImageResource(R.drawable.icon_list_member);

			TextView name = (TextView) view.findViewById(R.id.contact_name);

			// The name line is "name position", or the position alone when there is no name.
			if( contact.getName().isEmpty()) {
				name.setText(contact.getPosition());
			} else {
				name.setText(contact.getName() + " " + contact.getPosition());
			}
			TextView base_no = (TextView) view.findViewById(R.id.contact_base_no);
			base_no.setText(contact.getFmcNumber());

			ImageView imgCallSend = (ImageView) view.findViewById(R.id.contact_call_send);
			imgCallSend.setFocusable(false);
			// The row position travels in the tag, so the shared click code can find the contact
			// when the view is recycled.
			imgCallSend.setTag(position);

			imgCallSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int pos = Integer.parseInt(arg0.getTag().toString());
					CsvContacts tx = csv.get(pos);
					// A call starts only when the service is bound and isRegPbx is set; otherwise
					// a VoIP authentication error toast is shown.
					if(sipService != null && sipService.isRegPbx) {						
						_Phone._setCallInfo(2, "", tx.getFmcNumber());
						startActivity(new Intent(getApplicationContext(), VoiceCall.class));
						// Marks the leave as in-app navigation, as for row clicks.
						isChangeActivity = true;
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
					}
				}
			});
			ImageView imgVideoSend = (ImageView) view.findViewById(R.id.contact_video_send);
			imgVideoSend.setFocusable(false);
			imgVideoSend.setTag(position);

			imgVideoSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int pos = Integer.parseInt(arg0.getTag().toString());
					CsvContacts tx = csv.get(pos);
					if(sipService != null && sipService.isRegPbx) {
						_Phone._setCallInfo(2, "", tx.getFmcNumber());
						// The video flag is set on _Phone before VideoCall starts, after the same
						// call info used for voice calls.
						_Phone._setVideo( true );
						startActivity(new Intent(getApplicationContext(), VideoCall.class));
						isChangeActivity = true;
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			return view;
		}
	}
}
