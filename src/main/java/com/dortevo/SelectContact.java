/*
 * Lets the user tick contacts or groups in a searchable list and returns the numbers of the ticked
 * rows to the caller. Intent extras set the title and seek type. Seek type "N" makes seekContact
 * search two local tables, while any other type makes parsePttInfo build group rows from the
 * intent's lists. Each search replaces curitems and the list adapter, and checkbox changes write
 * into curitems. The OK button reads curitems back into a "return" extra with RESULT_OK. The bound
 * SipStackService is used only to show or hide its control menu.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SelectContact extends Activity {
	private Context mCtx = this;

	/**
	 * Index 0 is the action bar title and index 1 the seek type, so the "call_mode" extra must
	 * hold at least two entries.
	 */
	public static String[] parameter;
	private static final int PARAMETER_TITLE = 0;
	private static final int PARAMETER_SEEK_TYPE = 1;

	/**
	 * Rebuilt by seekContact before every query, so its value between calls only reflects the last
	 * search.
	 */
	private static String sql_query = "";
	/**
	 * Rows currently shown; the checkbox listener and the OK button index into it by list
	 * position, so it must be the same list the adapter was given.
	 */
	private ArrayList<Contact> curitems;
	private ListView list;
	private EditText input;
	private SipStackService sipService = null;
	private ArrayList<String> pttGroup;
	private ArrayList<String> channelList;
	private ArrayList<String> channelListName;

	private DbSchema dbSchema = new DbSchema();

	private String DATABASE_TABLE  = dbSchema.alias_contact.getTable();
	private String CREATE_TABLE    = dbSchema.alias_contact.getScript();
	private String[] _fieldsname   = dbSchema.alias_contact.getField();
	private String[] _fieldstype   = dbSchema.alias_contact.getFieldType();
	private DbAdapter dbAdapter;

	private Button[] btn = new Button[2];
	/**
	 * Paired by index with btn: btn[0] is OK and btn[1] is Cancel.
	 */
	private static final int[] btn_id = { R.id.selectcontact_ok_btn, R.id.selectcontact_cancel_btn };

	private Drawable imgCloseButton;

	/**
	 * Binding is asynchronous, so sipService stays null until this callback runs; in PTT channel
	 * mode it swaps the service's menu layout for its button layout.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
	    {
	    	sipService = ((SipStackService.SipStackServiceBinder) service).getService();

	    	if(sipService.isRegPtt && sipService.callManager.session != null && sipService.callManager.session.getIsChannelMode()) {
	    		sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
	    	}
	    }

	    public void onServiceDisconnected(ComponentName className)
	    {
	    	sipService = null;
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.selectcontact);

		parameter = getIntent().getStringArrayExtra("call_mode");
		// "call_data" and "channelList" are read with size() in parsePttInfo, so they must be
		// present whenever the seek type is not "N".
		pttGroup = getIntent().getStringArrayListExtra("call_data");
		channelList = getIntent().getStringArrayListExtra("channelList");
		channelListName = getIntent().getStringArrayListExtra("channelListName");

		ActionBar actionBar = getActionBar();

		actionBar.setTitle(parameter[PARAMETER_TITLE]);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

		sql_query = "select * from callcontact order by name";

		input = (EditText) findViewById(R.id.selectcontact_edit_input);
		list = (ListView) findViewById(R.id.selectcontact_contactlist);

		// Runs the first search for the still-empty input; the empty branch clears the right
		// drawable, so imgCloseButton is not needed yet.
		handleClearButton();

		imgCloseButton = getResources().getDrawable(R.drawable.icon_end);
	    // setCompoundDrawables draws with the drawable's own bounds, so they must be set here or
	    // the clear icon would have zero size.
	    imgCloseButton.setBounds(0, 0, imgCloseButton.getIntrinsicWidth(), imgCloseButton.getIntrinsicHeight());

		input.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			// Index 2 is the right-hand drawable, so a tap only clears while the icon is
    			// shown.
    			if(input.getCompoundDrawables()[2] != null) {
    				if(event.getAction() == MotionEvent.ACTION_UP) {
    					// A release counts as a tap on the icon when x lies inside the icon's
    					// strip, e.g. width 600, right padding 20 and icon width 48 give x > 532.
    					// Returning false still lets the EditText handle the touch.
    					if(event.getX() > input.getWidth() - input.getPaddingRight() - imgCloseButton.getIntrinsicWidth()) {
    						input.setText("");
    						handleClearButton();
    					}
    				}
    			}
    			return false;
    		}
		});
    	input.addTextChangedListener(watcher);

		for (int i = 0; i < btn.length; i++) {
			btn[i] = (Button) findViewById(btn_id[i]);
			btn[i].setOnClickListener(mClickListener);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId() ==  android.R.id.home) {
			finish();
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Each text change refreshes the clear icon and reruns the search for the new text.
	 */
	private TextWatcher watcher = new TextWatcher() {
	    public void afterTextChanged(Editable s) {

	    }
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	handleClearButton();
	    }
	};

	/**
	 * Shows the clear icon only for non-empty text and keeps the other three drawables, then
	 * reruns the search: the database search for seek type "N", the group filter otherwise.
	 */
	private void handleClearButton() {
		if(input != null) {
			if(input.getText().toString().equals("")) {
				input.setCompoundDrawables(input.getCompoundDrawables()[0], input.getCompoundDrawables()[1], null, input.getCompoundDrawables()[3]);
			}
			else {
				input.setCompoundDrawables(input.getCompoundDrawables()[0], input.getCompoundDrawables()[1], imgCloseButton, input.getCompoundDrawables()[3]);
			}

			if(parameter[PARAMETER_SEEK_TYPE].equals("N")) {
				seekContact(input.getText().toString());
			}
			else {
				parsePttInfo(input.getText().toString());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(sipService != null) {
			// Restores the service's control menu only while a channel is connected; on the first
			// resume the binding has usually not completed yet.
			if(sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0) {
				if(sipService.controlMenu.getIsShowMenu()) {
					sipService.controlMenu.showMenuLayout();
					sipService.isSelectedNotibar = false;
				}
				else sipService.controlMenu.showBtnLayout();
			}
		}

		// Reloads the unfiltered list on every resume.
		if(parameter[PARAMETER_SEEK_TYPE].equals("N")) {
			seekContact("");
		}
		else {
			parsePttInfo("");
		}
	}

	/**
	 * Merges rows from callcontact and csvcontacts into one sorted list. Only callcontact rows
	 * whose mode is "N" are kept. csvcontacts is searched by name and, if no name matches, by
	 * position. Each csv row needs a positive whole number. The result becomes curitems and a new
	 * adapter.
	 */
	private void seekContact(String seek) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor;

		// Quotes are doubled so the search text stays inside the SQL string literal
		String seekEscaped = seek.replace("'", "''");

		// Closes the previous adapter so repeated keystrokes do not leave earlier database handles
		// open.
		if(dbAdapter != null) dbAdapter.close();
		dbAdapter = new DbAdapter(this, CREATE_TABLE, DATABASE_TABLE, _fieldsname, _fieldstype);
		dbAdapter.open();

		if(seek.isEmpty()) sql_query = "select * from callcontact order by name";
		else sql_query = "SELECT * FROM callcontact where mode='" + parameter[PARAMETER_SEEK_TYPE] + "' and name like'%" + seekEscaped + "%' ORDER BY name";

		cursor = dbAdapter.fetchData(sql_query);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				// callcontact rows get an empty position and use base_no as the number.
				Contact contactlist = new Contact(cursor.getString(cursor.getColumnIndex("name")),"",
						 cursor.getString(cursor.getColumnIndex("photo_uri")),
						 cursor.getString(cursor.getColumnIndex("base_no")),
						 "P");

				// The empty-search query has no mode filter, so this check is what drops non-"N"
				// rows in that case.
				if(cursor.getString(cursor.getColumnIndex("mode")).equals("N")) contacts.add(contactlist);
				cursor.moveToNext();
			}
		}

		cursor.close();

		if(seek.isEmpty()) sql_query = "select * from csvcontacts order by name ";
		else sql_query = "select * from csvcontacts where name like'%" + seekEscaped + "%' order by name";

		dbAdapter.close();
		// csvcontacts is opened with the table-name-only constructor, not the schema used for
		// callcontact.
		dbAdapter = new DbAdapter(mCtx, "csvcontacts");
		dbAdapter.open();
		cursor = dbAdapter.fetchData(sql_query);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				Contact contactlist = new Contact(cursor.getString(cursor.getColumnIndex("name")),
						 cursor.getString(cursor.getColumnIndex("position")),
						 cursor.getString(cursor.getColumnIndex("photo_uri")),
						 cursor.getString(cursor.getColumnIndex("fmc_number")),
						 "P");
				// Keeps rows whose number parses to a positive int: "1234" is kept, "0" or "-5" is
				// dropped, and "12a" or a value beyond int range throws NumberFormatException and
				// is skipped.
				try {
					if(!contactlist.getNumber().isEmpty()) {
						int num = Integer.parseInt(contactlist.getNumber());

						if(num > 0) contacts.add(contactlist);
					}
				}
				catch(NumberFormatException npe) {}

				cursor.moveToNext();
			}
		}
		else {
			// Fallback runs only when the name query returned no rows; for an empty seek that
			// means only when the table itself is empty.
			sql_query = "select * from csvcontacts where position like'%" + seekEscaped + "%' order by name";
			cursor.close();
			cursor = dbAdapter.fetchData(sql_query);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					Contact contactlist = new Contact(cursor.getString(cursor.getColumnIndex("name")),
							 cursor.getString(cursor.getColumnIndex("position")),
							 cursor.getString(cursor.getColumnIndex("photo_uri")),
							 cursor.getString(cursor.getColumnIndex("fmc_number")),
							 "P");
					try {
						if(!contactlist.getNumber().isEmpty()) {
							int num = Integer.parseInt(contactlist.getNumber());

							if(num > 0) contacts.add(contactlist);
						}
					}
					catch(NumberFormatException npe) {}

					cursor.moveToNext();
				}
			}
		}

		cursor.close();

		// Collator gives locale-aware ordering, and a row with an empty name sorts by its position
		// instead.
		Comparator<Contact> myComparator = new Comparator<Contact>() {
			private final Collator collator = Collator.getInstance();

			@Override
			public int compare(Contact con1, Contact con2) {
				return collator.compare((con1.getName().isEmpty()) ? con1.getPosition() : con1.getName(),(con2.getName().isEmpty()) ? con2.getPosition() : con2.getName());
			}
		};

		Collections.sort(contacts, myComparator);

		// Assigned the same list handed to the adapter, so adapter positions and curitems
		// positions line up.
		curitems = contacts;

		SelectContactAdapter adapter2 = new SelectContactAdapter(getApplicationContext(), R.layout.contact_delete_layout, contacts);
		list.setAdapter(adapter2);
    }

	/**
	 * Each pttGroup entry is split on "|" with the number first and the name second; "100|Sales"
	 * with filter "sa" becomes a group row named Sales with number 100. Entries with fewer than
	 * two tokens are skipped, and the match ignores case.
	 */
	private void parsePttInfo(String strValue) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		int i;

		if(pttGroup.size() > 0) {
			for(i=0;i<pttGroup.size();i++) {
				ArrayList<String> data = Util.strToken(pttGroup.get(i), "|");

				if(data.size() > 1) {
					if(data.get(1).toLowerCase().contains(strValue.toLowerCase()))
						contacts.add(new Contact(data.get(1), "", data.get(0), "G"));
				}
			}
		}

		// Channels are appended without applying strValue, and channelListName must be at least as
		// long as channelList.
		if(channelList.size() > 0) {
			for(i=0;i<channelList.size();i++) {
				contacts.add(new Contact(channelListName.get(i), "", channelList.get(i), "G"));
			}
		}

		curitems = contacts;

		SelectContactAdapter adapter = new SelectContactAdapter(getApplicationContext(), R.layout.contact_delete_layout, contacts);
		list.setAdapter(adapter);
	}

	/**
	 * One list row plus its selection state; checked survives view recycling, while check only
	 * points at the CheckBox most recently bound to it. The four-argument constructor leaves
	 * position null.
	 */
	class Contact {
        private String name;
        private String position;
        private String photo_uri;
        private String number;
        private String type;
        private CheckBox check;
		private Boolean checked = false;

        public Contact(String _name, String _uri, String _number, String _type) {
            this.name = _name;
            this.photo_uri = _uri;
            this.number = _number;
            this.type = _type;
        }

        public Contact(String _name, String _position, String _uri, String _number, String _type) {
            this.name = _name;
            this.position = _position;
            this.photo_uri = _uri;
            this.number = _number;
            this.type = _type;
        }

        public String getName() {
            return this.name;
        }

        public String getPosition() {
        	return this.position;
        }

        public String getUri() {
            return this.photo_uri;
        }

        public String getNumber() {
            return this.number;
        }

        public String getType() {
            return this.type;
        }

        public void setCheck(CheckBox ch) {
			this.check = ch;
		}

		public CheckBox getCheck() {
			return this.check;
		}

		public void setCheckStatus(Boolean mode) {
			this.checked = mode;
		}

		public Boolean getCheckStatus() {
			return this.checked;
		}
    }

	/**
	 * Builds rows from the list it was constructed with, reusing recycled views where given.
	 */
	private class SelectContactAdapter extends ArrayAdapter<Contact> {
		private ArrayList<Contact> contacts;
		private Context context;

		public SelectContactAdapter(Context context, int viewResourceId, ArrayList<Contact> items) {
			super(context, viewResourceId, items);
			this.context = context;
			this.contacts = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			View view = convertView;

			Contact contact = contacts.get(position);

			if (view == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.contact_delete_layout, null);
			}

			ImageView photoView = (ImageView)view.findViewById(R.id.contact_photo);
			String strUri = contact.getUri();

			// With a photo URI, the thumbnail is loaded by the contact's number, and a failed load
			// falls back to the member icon. Without one, "G" rows get the group icon.
			if(strUri != null && !strUri.isEmpty()) {
				Bitmap bitmap = Util.loadThumbnail(mCtx, contact.getNumber());
		    	bitmap = Util.getRoundBitmap(bitmap);

		    	if(bitmap != null) photoView.setImageBitmap(bitmap);
		    	else photoView.setImageResource(R.drawable.icon_list_member);
		    }
			else {
				if(contact.getType().equals("G")) photoView.setImageResource(R.drawable.icon_list_group);
		        else photoView.setImageResource(R.drawable.icon_list_member);
			}

			// The label is the position when the name is empty, the name alone when the position
			// is null, and otherwise both joined by a space.
			TextView name = (TextView) view.findViewById(R.id.contact_delete_name);
			TextView telno = (TextView) view.findViewById(R.id.contact_delete_base_no);

			//전체 이름 지정
			if(contact.getName().isEmpty()) name.setText(contact.getPosition());
			else if(contact.getPosition() == null) name.setText(contact.getName());
			else name.setText(contact.getName()+" "+contact.getPosition());

			telno.setText(contact.getNumber());

			CheckBox sel = (CheckBox)view.findViewById(R.id.contact_delete_select);
			// The tag carries the row index for the listener. setChecked runs only after the new
			// tag and listener are set, so the callback it fires rewrites this row's own stored
			// value instead of touching the row the recycled view showed before.
			sel.setTag(pos);
			sel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int position = Integer.parseInt(buttonView.getTag().toString());
					Contact o = curitems.get(position);
					o.setCheckStatus(isChecked);
				}
			});
			contact.setCheck(sel);
			contact.getCheck().setChecked(contact.getCheckStatus());

			return view;
		}
	}

	/**
	 * Closes the database, hides the keyboard and finishes, so leaving the screen ends the picker
	 * with no result set.
	 */
	@Override
    protected void onPause()
    {
    	super.onPause();

    	if(dbAdapter != null) {
    		dbAdapter.close();
    		dbAdapter = null;
    	}

    	if(input != null) Util.hideSoftKeyboard(this, input);

    	finish();
    }

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with the unbind in onStop, so each visible period holds one binding.
		bindService(new Intent(mCtx, SipStackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();

		mCtx.unbindService(serviceConnection);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// Hides the service's menu and buttons when the user leaves with Home or a similar action.
		if(sipService != null) sipService.controlMenu.hideMenuBtnLayout();
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		switch(v.getId()) {
				case R.id.selectcontact_ok_btn: {
					// With no rows shown OK does nothing. Otherwise it returns the trimmed numbers
					// of checked rows, which may be an empty list.
					if(curitems != null && curitems.size() > 0) {
						ArrayList<String> items = new ArrayList<String>();

						for (int i = 0; i < curitems.size(); i++) {
							if (curitems.get(i).getCheckStatus()) {
								items.add(curitems.get(i).getNumber().trim());
							}
						}

						Intent new_intent = new Intent();
						new_intent.putStringArrayListExtra("return", items);
						SelectContact.this.setResult(RESULT_OK, new_intent);
						SelectContact.this.finish();
					}
				} break;

				case R.id.selectcontact_cancel_btn: {
					finish();
				} break;

				default: break;
			}
    	}
	};
}
