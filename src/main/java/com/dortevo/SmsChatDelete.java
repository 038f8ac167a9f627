/*
 * Lists the SMS history rows stored for one phone number, taken from the "call_mode" extra, lets
 * the user tick rows singly or all at once, and deletes the ticked rows after a confirmation
 * dialog. onResume runs the query, wraps each row in a DeleteObj and hands the list to
 * SmsChatDeleteAdapter. The adapter's checkbox listeners and setCheck keep each item's checked
 * flag, its bound CheckBox and the select-all box in step, and after deletion the screen reloads
 * by calling onResume again. It also binds to SipStackService between onStart and onStop, and uses
 * isHomeKeyDown to decide how the service's control menu is shown when the screen is left and
 * resumed.
 */
package com.dortevo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SmsChatDelete extends Activity {
	/**
	 * Index 0 is the OK (delete) button and index 1 the cancel button; onCreate pairs them with
	 * btn by index, and mClickListener tells them apart by view id.
	 */
	private static final int id[] = { R.id.smschat_delete_ok_btn, R.id.smschat_delete_cancel_btn };
	private Button[] btn = new Button[2];
	private DbAdapter dbAdapter;
	/**
	 * Static, so it holds the query built by the latest onCreate of any instance; onResume runs it
	 * each time the screen returns.
	 */
	private static String sql_query = "";
	private ArrayList<DeleteObj> curitems;
	private ArrayList<String> insStdate;
	private ListView list;
	private CheckBox selectAll;
	private String telno = "";
	private SipStackService sipService = null;
	/**
	 * Set by onUserLeaveHint when the user leaves while no session is sending or receiving;
	 * onPause then hides the control buttons, and the next onResume clears it instead of showing
	 * them.
	 */
	private boolean isHomeKeyDown = false;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			// The menu layout is swapped for the button layout on connect only in a registered PTT
			// session that is in channel mode.
			if (sipService.isRegPtt && sipService.callManager.session != null && sipService.callManager.session.getIsChannelMode()) {
				sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			sipService = null;
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smschat_delete);
		// If the extra is absent, telno is null and String.valueOf below makes the query look for
		// the literal text null.
		telno = getIntent().getStringExtra("call_mode");
		// Quotes are doubled so the number cannot break out of the SQL literal
		sql_query = "select * from smshistory where telno='" + String.valueOf(telno).replace("'", "''") + "' order by _id desc";
		// Title set and actionbar buttons
		ActionBar actionBar = getActionBar();
 	    actionBar.setTitle(Util.getUserName(this, telno) + " " + getResources().getString(R.string.sms_delete_title));
 	    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
 	    actionBar.setHomeButtonEnabled(false);
 	    actionBar.setDisplayShowTitleEnabled(true);
 	    actionBar.setDisplayHomeAsUpEnabled(false);
 	    actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE );
 	    // Select all
		selectAll = (CheckBox) findViewById(R.id.smschat_delete_selectall);
		selectAll.setOnClickListener(new View.OnClickListener() {	 
			public void onClick(View v) {
				// getCount() matches the items held by the adapter.
				int size = list.getCount(); 
				// Sets the items' flags and any bound CheckBoxes first, then marks every list
				// position so the ListView's own checked state matches.
				if (selectAll.isChecked()) {
					setCheck(true);
					for (int i=0; i<size; i++) {
						list.setItemChecked(i, true);
					}
				} 
				else {
					setCheck(false);
					for (int i=0; i<size; i++) {
						list.setItemChecked(i, false);
					}
				}
		    }
		});
		list = (ListView)findViewById(R.id.smschat_delete_list);
		for(int i=0; i<btn.length; i++) {
			btn[i] = (Button)findViewById(id[i]);
			btn[i].setOnClickListener(mClickListener);
		}
	}

	// Options menu on action selected
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Get menu resource id, unique to each menu
	    int menuItemId = item.getItemId();
	    // Finishes on the home item; every item is then passed on to the default handling.
	    if(menuItemId == android.R.id.home) finish();
		return super.onOptionsItemSelected(item);
	}
	
	protected void onResume() {
		// Cleared on each load so the date headers are worked out again for the fresh item list.
		insStdate = new ArrayList<String>();
		ArrayList<DeleteObj> items = new ArrayList<DeleteObj>();
		super.onResume();
		// Any earlier adapter is closed before a new one is opened, so dbAdapter only ever holds
		// the latest open one.
		if(dbAdapter != null) dbAdapter.close();
		dbAdapter = new DbAdapter(this, "smshistory");
		dbAdapter.open();
		final Cursor cursor = dbAdapter.fetchData(sql_query);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				String name = Util.getUserName(this, cursor.getString(cursor.getColumnIndex("telno")));
				// Falls back to the raw number when no user name is found for it.
				if(name.length()==0) name = cursor.getString(cursor.getColumnIndex("telno"));
				// datetime joins stdate and sttime with one space; getDate and getTime split it
				// again around that space.
				DeleteObj obj = new DeleteObj(
					cursor.getInt(cursor.getColumnIndex("_id")),
					name,
					cursor.getString(cursor.getColumnIndex("telno")),
					cursor.getString(cursor.getColumnIndex("details")),
					cursor.getInt(cursor.getColumnIndex("type")),
					cursor.getString(cursor.getColumnIndex("stdate")) + " " +
					cursor.getString(cursor.getColumnIndex("sttime"))
				);
				items.add(obj);
		    	cursor.moveToNext();
			} 
		}
		cursor.close();
		// curitems and the list adapter share this same list, so a flag set through either is seen
		// by both.
		curitems = items;
		SmsChatDeleteAdapter adapter = new SmsChatDeleteAdapter(getApplicationContext(), R.layout.smschat_delete_layout, items);
		list.setAdapter(adapter);
		// Only with a connected channel is the control menu restored: an open menu is shown again,
		// a return after leaving via home just clears the flag, and otherwise the button layout is
		// shown.
		if(sipService != null && sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0 ) {
			if (sipService.controlMenu.getIsShowMenu()) {
				sipService.controlMenu.showMenuLayout();
				sipService.isSelectedNotibar = false;
			}
			else if(isHomeKeyDown == true) isHomeKeyDown = false;
			else sipService.controlMenu.showBtnLayout();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, SipStackService.class);
		// sipService stays null until onServiceConnected runs after this bind.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}
	
	protected void onPause() {
		super.onPause();
		// isHomeKeyDown is true only if sipService was non-null when onUserLeaveHint ran.
		if(isHomeKeyDown) { 
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// sipService is null before onServiceConnected; then the flag stays unset.
		if (sipService == null || (sipService.callManager.session != null && (sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend()))) {
			isHomeKeyDown = false;
		} else {
			isHomeKeyDown = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(dbAdapter != null) {
			dbAdapter.close();
			dbAdapter=null;
		}
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
				Boolean delete = false;
				// OK opens the confirmation only when at least one item is checked, shows a toast
				// when none is, and does nothing for an empty list; the other button finishes the
				// screen.
				if(v.getId() == R.id.smschat_delete_ok_btn) {
					if(curitems != null && curitems.size()>0) {
						for(int i=0; i<curitems.size(); i++) {
						    DeleteObj item = curitems.get(i);
						    CheckBox select = item.getCheck();
						    if(item.getCheckStatus()) {
						    	delete = true;
						    	break;
						    }
						}
						if(delete) msgYesNo();
						else Toast.makeText(getApplicationContext(), R.string.data_delete_error, Toast.LENGTH_SHORT).show();
					}
				}
				else	finish();
		 }
	};
	
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		// The first Back press is consumed, so Back does not close this screen; key repeats go to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			isHomeKeyDown = false;
			return true;
		}
        return super.onKeyDown(keyCode, event);
    }
	
	class DeleteObj {
		/**
		 * Boxed and false by default; the adapter's checkbox listener and setCheck write it, while
		 * mClickListener and deleteSms read it.
		 */
		private Boolean checked = false;
		private int rowid;
		private String name;
		private String telno;
		private int type;
		private String letter;
		private String datetime;
		/**
		 * Date cached on the first view build; null means the header decision has not yet been
		 * made for this item.
		 */
		private String insdate;
		/**
		 * 1 marks the item whose view first showed its date, so each date's header appears on one
		 * row only.
		 */
		private int viewStdate;
		private CheckBox select;
		
		public DeleteObj(int _id, String _name, String _telno, String _letter, int _type, String _datetime) {
			this.rowid = _id;
			this.name = _name;
			this.telno = _telno;
			this.type = _type;
			this.letter = _letter;
			this.datetime = _datetime;
		}
		
		/**
		 * Assumes stdate is ten characters long: the first ten characters of datetime are the
		 * date, and everything from index 11, past the joining space, is the time.
		 */
		public String getDate() {  return this.datetime.substring(0,10);  }
		public String getTime() {  return this.datetime.substring(11);  }
		
		public int getRowId() {  return this.rowid;  }
		public String getName() {  return this.name;  }
		public String getTelnumber() { return this.telno;  }
		public String getLetter() {  return this.letter; }
		public int getType() {  return this.type; }
		
		public void setInsDate(String _date) { this.insdate = _date;   }
		public String getInsDate() { return this.insdate;  }
		public String getDateTime()  { return this.datetime;  }
		
		/**
		 * The CheckBox last bound to this item in getView, which setCheck updates directly.
		 */
		public void setCheck(CheckBox c) {  this.select = c;  }
		public CheckBox getCheck() {  return this.select;  }
		public void setCheckStatus(Boolean mode) {  this.checked = mode;  }
		public Boolean getCheckStatus() { return this.checked; }
		public void setViewStdate(int mode) { this.viewStdate = mode;  }
		public boolean getViewStdate() { return (this.viewStdate==1) ? true : false ; }	
	}
	
	class SmsChatDeleteAdapter extends ArrayAdapter<DeleteObj> {
		Context context;
		ArrayList<DeleteObj> items;

		public SmsChatDeleteAdapter(Context context, int ViewResourceid, ArrayList<DeleteObj> items) {
			super(context, ViewResourceid, items);
			this.context = context;
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is reused when given, so each field below is reset for this row rather
			// than left over from an earlier one.
			View v = convertView;
			final DeleteObj item = items.get(position);
			if(v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.smschat_delete_layout, null);
			}
			
			LinearLayout layer = (LinearLayout)v.findViewById(R.id.smschat_delete_layer);
			layer.setFocusable(true);
			if(item.getType()==1) layer.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.sms_chat_sendview));
			else layer.setBackground(getApplicationContext().getResources().getDrawable(R.drawable.sms_chat_recvview));
			
			TextView dateValue = (TextView) v.findViewById(R.id.smschat_delete_layer_stdate);
			String stdate = item.getDate();
			// The header choice is made once per item: the first item of a date to reach getView
			// records the date in insStdate and shows the header, and later items of that date do
			// not.
			if(item.getInsDate() == null) {
				// Util.getItemPosition is taken as returning -1 when the date is not yet in the
				// list.
				if(Util.getItemPosition(insStdate, stdate) == -1) { 
					insStdate.add(stdate);
					item.setViewStdate(1);
				} else {
					item.setViewStdate(0);
				}
				item.setInsDate(stdate);
			}
			
			if(item.getViewStdate()) {
				// A height of the text size plus 20 pixels shows the header, while height 0
				// collapses it on the other rows.
				dateValue.setHeight( (int)dateValue.getTextSize()+20 );
				dateValue.setText(  "  " + item.getInsDate());
			} else{
				dateValue.setHeight( 0 );
				dateValue.setText("");
			}

			TextView letter = (TextView) v.findViewById(R.id.smschat_delete_text);
			TextView datetime = (TextView) v.findViewById(R.id.smschat_delete_datetime);
			letter.setText(item.getLetter());
			datetime.setText(item.getTime());
			CheckBox sel = (CheckBox) v.findViewById(R.id.smschat_delete_sel);
			// The position tag lets the listener find this row's item in curitems.
			sel.setTag(Integer.valueOf(position));
			// The listener is replaced before setChecked below, so the state change on a reused
			// box is written to this row's item, not the old one.
			sel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            	int pos = Integer.parseInt(buttonView.getTag().toString());						  
	            	DeleteObj item = curitems.get(pos);
	            	item.setCheckStatus(isChecked);
	            	// Ends with selectAll checked only if every item is checked; setChecked does
	            	// not fire selectAll's click listener, so this never loops back into setCheck.
	            	for(int i=0; i<curitems.size(); i++) {
						if(!curitems.get(i).checked) {
							selectAll.setChecked(false);
							break;
						} else selectAll.setChecked(true);
					}
	            }
			});
			item.setCheck(sel);
			item.getCheck().setChecked(item.getCheckStatus());
			return v;
		}
	}

	public void setCheck( Boolean mode ) {
		// Empty or unloaded lists are left alone; items not yet bound to a view pick up the flag
		// when getView reads it later.
		if( curitems !=null && curitems.size() > 0 ) {
		  for( int i = 0; i < curitems.size(); i++ ) curitems.get(i).setCheckStatus(mode);
		  for( int i = 0; i < curitems.size(); i++ ) {
		    final DeleteObj item = curitems.get(i);
		    item.setCheckStatus(mode);
		    CheckBox select = item.getCheck();
		    if(select != null) {
		    	// setChecked fires the row's change listener, which updates selectAll as well.
		    	select.setChecked(mode);
		    }
		  }
		}
	}
	
	private void msgYesNo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SmsChatDelete.this);
		// Not cancelable, so the dialog closes only through Yes or No.
		builder.setMessage(R.string.data_delete_notify)
			   .setCancelable(false)
			   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
				    deleteSms();
				    dialog.dismiss();
			   }
		  }).setNegativeButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)  {
					 dialog.dismiss();
				}
		  });
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void deleteSms() {
		
		for ( int i = 0; i < curitems.size(); i++ ) {
			DeleteObj item = curitems.get(i);
			if(item.getCheckStatus()) {
				if(dbAdapter != null) {
					// RESULT_OK is set only if at least one checked row reaches deleteRecord,
					// which is given the row's _id as a string.
					setResult(RESULT_OK);
					dbAdapter.deleteRecord(Integer.toString(item.getRowId()).trim());
				}
			}
		}
		// Opens a new DbAdapter in place of the one opened before.
		onResume();
    }
}
