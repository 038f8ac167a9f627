/*
 * Activity that lists rows of the callcontact table with checkboxes, filters them by name as the
 * user types, and deletes the checked rows after a yes/no dialog. seekDelete is the single refresh
 * path: it runs sql_query into a fresh DeleteObj list and replaces both curitems and the list
 * adapter. It runs at creation, on every search change and after a delete. Check state lives in
 * each DeleteObj; the row checkboxes, the select-all box and the delete button read or write it.
 * While started, the activity binds to SipStackService to restore the call control overlay. The
 * result is RESULT_OK only after a record is deleted.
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
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ContactDelete extends Activity{

	private Context mCtx = this;
	private SipStackService sipService = null;

	/**
	 * Index 0 is the delete button and index 1 is cancel; the click listener treats any id other
	 * than id[0] as cancel.
	 */
	private static final int[] id = {
		R.id.contact_delete_ok_btn,
		R.id.contact_delete_cancel_btn
	};
	
	private Button[] btn = new Button[2];
	private DbSchema dbSchema = new DbSchema();
	private String CREATE_TABLE, DATABASE_TABLE;
	private String[] _fieldsname, _fieldstype;
	private int _iconId;
	
	/**
	 * Set when the user leaves without an active call. onPause reads it to hide the control menu,
	 * and onResume reads it to skip showing the button layout once.
	 */
	private boolean isHomeKeyDown = false;
	
	private CheckBox selectAll;
	private ListView list;
	private ArrayList<DeleteObj> curitems;
	private DbAdapter dbAdapter;
	private EditText seek;
	private String sql_query;
	
	private Drawable imgCloseButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_delete);

		// The alias_contact schema supplies the table, creation script and field lists used for
		// every DbAdapter; sql_query names callcontact directly.
		this.DATABASE_TABLE = dbSchema.alias_contact.getTable();
		this.CREATE_TABLE = dbSchema.alias_contact.getScript();
		this._fieldsname = dbSchema.alias_contact.getField();
		this._fieldstype = dbSchema.alias_contact.getFieldType();
		
		final ActionBar actionBar = getActionBar();
		try {
			Intent callModeIntent = getIntent();
			// The call_mode extra is used directly as the action bar icon resource id, with 1 when
			// the extra is absent.
			this._iconId = callModeIntent.getIntExtra("call_mode", 1);
			actionBar.setIcon(_iconId);	
		} catch (NullPointerException e) { e.printStackTrace(); }
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setTitle(R.string.contact_delete_title);	
		
		list = (ListView) findViewById(R.id.contact_delete_contactlist);
		
		sql_query = "select * from callcontact order by name";
		// selectAll is still null here, but curitems is also null on this first call, so
		// seekDelete leaves selectAll alone.
		seekDelete();
		
		selectAll = (CheckBox) findViewById(R.id.contact_delete_selectall); 
		seek = (EditText) findViewById(R.id.contact_delete_seek);

		// Runs while imgCloseButton is still null, which is fine because the text is empty and
		// only the branch without the icon is taken; it also reloads the list a second time.
		handleClearButton();
		this.imgCloseButton = getResources().getDrawable(R.drawable.icon_end);
		// Bounds are set once because setCompoundDrawables draws with the drawable's own bounds.
		this.imgCloseButton.setBounds(0, 0, imgCloseButton.getIntrinsicWidth(), imgCloseButton.getIntrinsicHeight());
		
		seek.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (seek.getCompoundDrawables()[2] != null) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// A tap counts as hitting the clear icon when it lands in the icon-wide
						// strip inside the right padding. For example, width 400, padding 10 and
						// icon 40 give x > 350. Returning false lets the EditText handle the touch
						// normally.
						if ( event.getX() > (seek.getWidth() - seek.getPaddingRight() - imgCloseButton.getIntrinsicWidth()) ) {
							// Clearing the text also fires the TextWatcher, so the list is rebuilt
							// both there and by the explicit call below.
							seek.setText("");
							selectAll.setChecked(false);
							handleClearButton();
						}
					}
				}
				return false;
			}
		});
		
		seek.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke rebuilds the query and reloads from the database.
				handleClearButton();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable arg0) { }

		});
		
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The data flags (through setCheck) and the ListView check state are both set for
				// every row.
				int size = list.getCount();
				if(selectAll.isChecked()) {
					setCheck( true );
					for(int i = 0; i < size; i++) list.setItemChecked(i, true);
				} else {
					setCheck( false );
					for(int i = 0; i < size; i++) list.setItemChecked(i, false);
				}
			}
		});
		
		for (int i = 0; i < btn.length; i++) {
			btn[i] = (Button)this.findViewById( id[i] );
			btn[i].setOnClickListener( mClickListener );
		}
	}

	private void handleClearButton() {
		if (seek != null) {
			// Slot 2 is the right drawable, where the clear icon goes; the other three slots are
			// kept as they are.
			if (seek.getText().toString().equals(""))
				seek.setCompoundDrawables(seek.getCompoundDrawables()[0], seek.getCompoundDrawables()[1], null, seek.getCompoundDrawables()[3]);
			else
				seek.setCompoundDrawables(seek.getCompoundDrawables()[0], seek.getCompoundDrawables()[1], imgCloseButton, seek.getCompoundDrawables()[3]);
			// The search matches anywhere in the name; typing Kim gives name like '%Kim%'.
			if (seek.getText().toString().equals(""))
				sql_query = "select * from callcontact order by name";
			else
				// quotes are doubled so the search text stays inside the SQL literal
				sql_query = "select * from callcontact where name like '%" + seek.getText().toString().replace("'", "''") + "%' order by name";
			seekDelete();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: finish(); break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The dialog appears only when at least one item is checked. With items but none
			// checked, a toast appears instead; with an empty list nothing happens. The keyboard
			// is hidden after either button.
			Boolean delete = false;
			if( v.getId() == id[0] ) {
				if( curitems != null && curitems.size() > 0 ) {
					for(int i=0; i<curitems.size(); i++) {
						DeleteObj o = curitems.get( i );
						if( o.getCheckStatus() ) {
							delete = true;
							break;
						}
					}
					if( delete ) msgYesNo();
					else Toast.makeText(getApplicationContext(), R.string.data_delete_error, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				// Clearing the flag keeps onPause from hiding the control menu when the user
				// cancels.
				isHomeKeyDown = false;
				finish();
			}
			Util.hideSoftKeyboard(mCtx, seek);
		}
		
	};
	
	private void setCheck(Boolean mode) {
		if( curitems != null && curitems.size() > 0 ) {
			// The first loop sets the flags; the second sets them again and syncs each row's last
			// bound checkbox, which is null for rows never drawn.
			for(int i=0; i<curitems.size(); i++) curitems.get( i ).setCheckStatus( mode );
			for(int i=0; i<curitems.size(); i++) {
				DeleteObj o = curitems.get( i );
				o.setCheckStatus( mode );
				CheckBox ch = o.getCheck();
				if( ch != null ) ch.setChecked( mode );
			}
		}
	}
	
	private void deleteContact() {
		for(int i=0; i<curitems.size(); i++) {
			DeleteObj o = curitems.get( i );
			// The row is deleted by its _id. Its thumbnail, keyed by base number, is removed even
			// when the delete returns false. RESULT_OK is set only on success.
			if( o.getCheckStatus() && dbAdapter != null ) {
				if(dbAdapter.deleteRecord( Integer.toString( o.getRowid() )))
					setResult(RESULT_OK);
				Util.deleteThumbnail(mCtx, o.getTelnumber().toString());
			}
		}
		// Reloading drops the deleted rows and rebuilds curitems, which resets every check flag.
		seekDelete();
	}
	
	private void msgYesNo(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.data_delete_notify).setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id){
					deleteContact();
					dialog.dismiss();
				}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Each call closes the previous DbAdapter and opens a new one; the last one is closed in
	 * onDestroy.
	 */
	private void seekDelete() {
		ArrayList<DeleteObj> items = new ArrayList<DeleteObj>();
				
		// The previous adapter is closed before it is replaced so only one stays open.
		if (dbAdapter != null) dbAdapter.close();
		dbAdapter = new DbAdapter(this, CREATE_TABLE, DATABASE_TABLE, _fieldsname, _fieldstype);
		if (dbAdapter != null) dbAdapter.open();
		Cursor c = dbAdapter.fetchData(sql_query);
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Columns map as base_no to telno, mobile to cellNo and voip to interNo; _id
				// becomes the row id used for deletion.
				DeleteObj obj = new DeleteObj(
						c.getInt(c.getColumnIndex("_id"))
					,	c.getString(c.getColumnIndex("name"))
					,	c.getString(c.getColumnIndex("photo_uri"))
					,	c.getString(c.getColumnIndex("base_no"))
					,	c.getString(c.getColumnIndex("mobile"))
					,	c.getString(c.getColumnIndex("voip")));
				items.add( obj );
				c.moveToNext();
			}
		}
		c.close();
		// Select-all is cleared only when the row count changes, for example when a filter narrows
		// 10 rows to 3.
		if( curitems != null && curitems.size() != items.size() ) selectAll.setChecked(false);
		curitems = items;
		// The adapter holds the same list object as curitems, so positions index both.
		ContactDeleteAdapter adapter = new ContactDeleteAdapter(getApplicationContext(), R.layout.contact_delete_layout, items);
		list.setAdapter(adapter);
	}
	
	class ContactDeleteAdapter extends ArrayAdapter<DeleteObj> {

		Context m;
		ArrayList<DeleteObj> p;
		public ContactDeleteAdapter(Context context,
				int ViewResourceid, ArrayList<DeleteObj> items) {
			super(context, ViewResourceid, items);
			this.m = context;
			this.p = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			DeleteObj obj = this.p.get(position);
			// A recycled row view is rebound in full below, including the tag and listener, so its
			// checkbox points at the current position.
			if(convertView == null) {
				LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = mInflater.inflate(R.layout.contact_delete_layout, null);
			}

			ImageView photoView = (ImageView) v.findViewById(R.id.contact_photo);
			final String strUri = obj.getUri();
			// A photo is shown only when photo_uri is non-empty. The thumbnail is loaded by base
			// number and rounded, and the default icon is used when no bitmap results.
			if (!strUri.isEmpty()) {
				Bitmap bm = Util.loadThumbnail(mCtx, obj.getTelnumber());

				bm = Util.getRoundBitmap(bm);

				if (bm != null) {
					photoView.setImageBitmap(bm);
				} else {
					photoView.setImageResource(R.drawable.icon_list_member);  //default 프로필
				}

			} else {
				photoView.setImageResource(R.drawable.icon_list_member);  //default 프로필
			}

			TextView name = (TextView) v.findViewById(R.id.contact_delete_name);
			name.setText( obj.getName() );
			String sNumber = "";
			TextView telno = (TextView) v.findViewById(R.id.contact_delete_base_no);
			// The displayed number falls back from base number to mobile to voip, taking the first
			// non-empty one.
			sNumber = obj.getTelnumber();
			if(sNumber.isEmpty()) {
				sNumber = obj.getCellNumber();
				if(sNumber.isEmpty()) {
					sNumber = obj.getInterNumber();
				}
			}
			telno.setText(sNumber);
			CheckBox sel = (CheckBox) v.findViewById(R.id.contact_delete_select);
			sel.setTag( position );
			// This listener is attached before the stored state is restored below, so restoring a
			// recycled checkbox can fire it; it then writes back the same value and recomputes
			// select-all.
			sel.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					int position = Integer.parseInt(buttonView.getTag().toString());
					DeleteObj o = curitems.get(position); 
					o.setCheckStatus(isChecked);
					// The loop stops at the first unchecked item and clears select-all, so it ends
					// checked only when every item is checked.
					for(int i=0; i<curitems.size(); i++) {
						if(!curitems.get(i).checked) {
							selectAll.setChecked(false);
							break;
						}
						else {
							selectAll.setChecked(true);
						}
					}
				}
			});
			obj.setCheck( sel );
			obj.getCheck().setChecked(obj.getCheckStatus());
			return v;
		}
	}
	
	/**
	 * One row's data and check flag; select is the checkbox most recently bound to it.
	 */
	class DeleteObj {
		private View v;
		private Boolean checked = false;
		private int _rowid;
		private String name;
		private String photo_uri;
		private String telno;
		private String cellNo;
		private String interNo;
		private CheckBox select;
		
		public DeleteObj(int _id, String _name, String _uri, String _telno, String _cellno, String _interno) {
			this._rowid = _id;
			this.name = _name;
			this.photo_uri = _uri;
			this.telno = _telno;
			this.cellNo = _cellno;
			this.interNo = _interno;
		}
		
		public String getName() { return name; }
		public String getTelnumber() { return telno; }
		public String getCellNumber() { return cellNo; }
		public String getInterNumber() { return interNo; }
		public void setView(View _v) { v = _v; }
		public void setCheck(CheckBox _check) { this.select = _check; }
		public int getRowid() { return _rowid; }
		public View getView() { return v; }
		public String getUri() { return this.photo_uri; }
		public CheckBox getCheck() { return this.select; }
		public void setCheckStatus(Boolean mode) { checked = mode; }
		public Boolean getCheckStatus() { return checked; }
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The overlay is restored only while connected to the service with at least one channel
		// and a connected channel position.
		if(sipService != null && sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0){
			sipService.isSelectedNotibar = false;
			if(sipService.controlMenu.getIsShowMenu()){
				sipService.controlMenu.showMenuLayout();
			}else if(isHomeKeyDown){
				isHomeKeyDown = false;
			}else{
				sipService.controlMenu.showBtnLayout();
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if(sipService == null) return;
		if(sipService.callManager.session == null){
			isHomeKeyDown = true;
		}else{
			// Leaving counts as a home press unless a call is currently being received or sent.
			isHomeKeyDown = !( sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend() ) ;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(isHomeKeyDown) sipService.controlMenu.hideMenuBtnLayout();
	}
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			// Once connected, if PTT is registered and the session is in channel mode, the menu is
			// swapped for the button layout.
			if(sipService.isRegPtt) {
				if(sipService.callManager.session != null) {
					if(sipService.callManager.session.getIsChannelMode()) {
						sipService.controlMenu.hideMenuLayout();
						sipService.controlMenu.showBtnLayout();
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			sipService = null;
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the bind in onStart, so the activity is bound only while started.
		unbindService(serviceConnection);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the last adapter opened by seekDelete.
		if(dbAdapter != null) {
			dbAdapter.close();
			dbAdapter = null;
		}
	}
	
	/**
	 * Back key-down resets the flag and is consumed, as on the app's other delete screens (the
	 * screen closes through Cancel); every other key event is passed on to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bRet = false;
		
		switch(event.getAction()) {
		case KeyEvent.ACTION_DOWN:
            switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				isHomeKeyDown = false;
				bRet = true;
				break;
			}
            break;
		}
		
		return bRet || super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(getApplicationContext(), SipStackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		// Each start resets the result to cancelled; a successful delete raises it to RESULT_OK.
		setResult(RESULT_CANCELED);
	}
}
