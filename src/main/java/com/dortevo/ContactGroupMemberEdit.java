/*
 * Lets the user add contacts to one contact group, or remove them from it, by ticking rows in a
 * searchable list. onCreate reads the group id and edit mode from the intent and resolves the
 * group name from the contactgroup table. It then loads callcontact rows into curitems through
 * seekMembers, which handleClearButton runs again on every change to the search text. Row
 * checkboxes and the select-all box both write check state into the GroupMember objects, and the
 * OK button writes the group name, or an empty name when deleting, into the groupname column of
 * each checked row. Between onStart and onStop the activity is bound to SipStackService, and it
 * shows or hides the service's control menu around pause, resume and leave-hint events.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import java.util.ArrayList;
import java.util.List;

public class ContactGroupMemberEdit extends Activity {

	private Context mCtx = this;
	private ListView list;
	private String group_name = "";
	/**
	 * Rows currently shown, in list order. seekMembers rebuilds them from the database, so each
	 * reload starts every row unchecked.
	 */
	private ArrayList<GroupMember> curitems;
	private EditText seek;
	private CheckBox selectAll;
	private Drawable imgCloseButton;
	private DbAdapter dbAdapter;
	/**
	 * Shared by searchGroupName and seekMembers; each caller sets it before running its own query.
	 */
	private String sql_query;
	private SipStackService sipService = null;
	/**
	 * 1 means delete mode; any other value, including the -1 default, means add mode.
	 */
	private int editMode = -1;

	private int group_id = -1;
	/**
	 * Row ids of curitems in the same order, so entry i is the database id of curitems.get(i).
	 */
	private List<Integer> checkedList = new ArrayList<Integer>();
	/**
	 * Set when the user leaves with no call in progress; onPause and onResume read it to decide
	 * how to handle the control menu.
	 */
	private boolean isHomeKeyDown = false;
	private int _iconId;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			sipService = (((SipStackService.SipStackServiceBinder) iBinder)
					.getService());

			// The menu collapses to its button layout on connect only while the service is
			// registered for push-to-talk with a channel-mode session.
			if (sipService.isRegPtt
					&& sipService.callManager.session != null
					&& sipService.callManager.session.getIsChannelMode()) {

				sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
			}

		}

		public void onServiceDisconnected(ComponentName arg0) {
			sipService = null;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_new_group_member_edit);

		ActionBar actionBar = getActionBar();

		try {
			// The call_mode extra is used directly as the action bar icon resource id.
			// getActionBar can return null, which is the case the catch covers.
			_iconId = getIntent().getIntExtra("call_mode", 1);
			actionBar.setIcon(_iconId);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		actionBar
				.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.top_bg));

		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE);

		editMode = getIntent().getIntExtra("edit_mode", -1);

		if (editMode == 1) {
			actionBar.setTitle(R.string.group_member_delete);
		} else {
			actionBar.setTitle(R.string.group_member_add);
		}

		list = (ListView) findViewById(R.id.group_memeber_edit_list);

		// A missing group_id falls back to 0.
		group_id = getIntent().getIntExtra("group_id", 0);
		// Must run before seekMembers, because delete mode filters contacts by the group_name
		// found here.
		searchGroupName();

		// Reset after searchGroupName, which left its own contactgroup query in this shared field.
		sql_query = "select * from callcontact order by name";
		seekMembers();

		selectAll = (CheckBox) findViewById(R.id.group_memeber_edit_selectall);

		seek = (EditText) findViewById(R.id.group_member_edit_seek);

		// The search text is still empty here, so the branch that needs no close icon runs;
		// imgCloseButton is only loaded below. This second seekMembers run replaces the list built
		// above.
		handleClearButton();

		imgCloseButton = getResources().getDrawable(
				R.drawable.icon_end);

		// setCompoundDrawables uses the drawable's existing bounds, so they are set once here to
		// the icon's intrinsic size.
		imgCloseButton.setBounds(0, 0, imgCloseButton.getIntrinsicWidth(),
				imgCloseButton.getIntrinsicHeight());

		seek.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Index 2 is the right-hand drawable, which is present only while the search text
				// is non-empty.
				if (seek.getCompoundDrawables()[2] == null) {
					return false;
				}

				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}

				// A tap hits the clear icon when it lands in the rightmost icon-width strip inside
				// the padding. With width 400, right padding 10 and icon width 32, that is any x
				// above 358. Returning false in every case keeps normal EditText touch handling.
				if (event.getX() > seek.getWidth() - seek.getPaddingRight()
						- imgCloseButton.getIntrinsicWidth()) {
					seek.setText("");
					selectAll.setChecked(false);
					handleClearButton();
				}
				return false;
			}
		});

		seek.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable etd) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Each keystroke runs the query again, which rebuilds curitems and so drops any
				// ticks made before it.
				handleClearButton();
			}

		});

		selectAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// list.getCount matches curitems.size because the adapter is built from that same
				// list.
				int size = list.getCount();

				if (selectAll.isChecked()) {
					// setCheck updates the model and any bound row checkboxes; setItemChecked
					// below updates the ListView's own check state.
					setCheck(true);

					for (int i = 0; i < size; i++) {
						list.setItemChecked(i, true);
					}
				} else {
					setCheck(false);
					for (int i = 0; i < size; i++) {
						list.setItemChecked(i, false);
					}
				}
			}
		});

		Button btnOk = (Button) findViewById(R.id.group_memeber_edit_ok_btn);
		if (editMode == 1) {
			btnOk.setText(getResources().getString(R.string.btn_delete_prompt));
		} else {
			btnOk.setText(getResources().getString(R.string.btn_add_prompt));
		}
		btnOk.setOnClickListener(clickListener);

		Button btnCancel = (Button) findViewById(R.id.group_memeber_edit_cancel_btn);
		btnCancel.setOnClickListener(clickListener);

	}

	/**
	 * OK applies the change to the checked rows and closes; Cancel only closes. The keyboard is
	 * hidden after either.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.group_memeber_edit_ok_btn:
				if (editMode == 1) {
					updateGroupMemer(true);
				} else {
					updateGroupMemer(false);
				}
				finish();
				break;

			case R.id.group_memeber_edit_cancel_btn:
				finish();
				break;

			default:
				break;
			}
			Util.hideSoftKeyboard(getApplicationContext(), v);
		}
	};

	/**
	 * Shows the clear icon only when there is search text, then rebuilds the query and reloads the
	 * list. For example, a search for ab yields where name like '%ab%'.
	 */
	private void handleClearButton() {
		if (seek == null)
			return;
		if (seek.getText().toString().equals("")) {
			seek.setCompoundDrawables(seek.getCompoundDrawables()[0],
					seek.getCompoundDrawables()[1], null,
					seek.getCompoundDrawables()[3]);
		} else {
			seek.setCompoundDrawables(seek.getCompoundDrawables()[0],
					seek.getCompoundDrawables()[1],
					imgCloseButton,
					seek.getCompoundDrawables()[3]);
		}
		if (seek.getText().toString().equals("")) {
			sql_query = "select * from callcontact order by name";
		} else {
			checkedList.clear();
			// single quotes are doubled so the search text stays inside the SQL literal
			sql_query = "select * from callcontact where name like '%"
					+ seek.getText().toString().replace("'", "''") + "%' order by name";
		}
		seekMembers();
	}

	/**
	 * Sets every row in curitems to mode, along with the checkbox last bound to each row, if any.
	 * Returns at once for a null or empty list.
	 */
	private void setCheck(Boolean mode) {

		if (curitems == null || curitems.size() <= 0)
			return;

		for (int i = 0; i < curitems.size(); i++)
			curitems.get(i).setCheckStatus(mode);
		for (int i = 0; i < curitems.size(); i++) {
			GroupMember o = curitems.get(i);
			o.setCheckStatus(mode);

			CheckBox checkBox = o.getCheck();
			if (checkBox != null) {
				checkBox.setChecked(mode);
			}
		}
	}

	/**
	 * Opens a new DbAdapter on callcontact, runs sql_query and keeps only the rows that fit the
	 * mode. In delete mode those are rows whose groupname equals group_name; otherwise they are
	 * rows with an empty groupname. It then replaces curitems and sets a new adapter on the list.
	 */
	private void seekMembers() {

		ArrayList<GroupMember> items = new ArrayList<GroupMember>();

		// checkedList must stay parallel to curitems
		checkedList.clear();

		dbAdapter = new DbAdapter(this, "callcontact");

		if (dbAdapter != null) {
			dbAdapter.open();
		}

		Cursor cursor = dbAdapter.fetchData(sql_query);

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				GroupMember obj = new GroupMember(cursor.getInt(cursor
						.getColumnIndex("_id")), cursor.getString(cursor
						.getColumnIndex("name")), cursor.getString(cursor
						.getColumnIndex("photo_uri")), cursor.getString(cursor
						.getColumnIndex("base_no")), cursor.getString(cursor
						.getColumnIndex("groupname")));
				if (editMode == 1) {
					// groupname must not be null here, since equals and isEmpty are called on it.
					if (obj.getGroupname().equals(group_name)) {
						items.add(obj);
						checkedList.add(obj.getRowid());
					}
				} else {
					if (obj.getGroupname().isEmpty()) {
						items.add(obj);
						checkedList.add(obj.getRowid());
					}
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		dbAdapter.close();

		// When the new result differs in size from the previous one, select-all no longer matches
		// the list, so it is cleared.
		if (curitems != null) {
			if (curitems.size() != items.size()) {
				selectAll.setChecked(false);
			}
		}

		curitems = items;

		// The adapter holds the same list object that is now in curitems, so adapter positions and
		// curitems indexes match.
		ContactMemeberAdapter adapter = new ContactMemeberAdapter(
				getApplicationContext(), R.layout.contact_delete_layout, items);

		list.setAdapter(adapter);

	}

	/**
	 * Binds each GroupMember to a row showing a round photo, name, number and checkbox, reusing
	 * convertView when one is given.
	 */
	class ContactMemeberAdapter extends ArrayAdapter<GroupMember> {

		Context context;
		ArrayList<GroupMember> items = new ArrayList<GroupMember>();

		public ContactMemeberAdapter(Context context, int ViewResourceid,
				ArrayList<GroupMember> objects) {
			super(context, ViewResourceid, objects);
			this.context = context;
			this.items = objects;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = convertView;

			GroupMember obj = items.get(position);

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.contact_delete_layout,
						null);
			}

			ImageView photoView = (ImageView) view
					.findViewById(R.id.contact_photo);

			String strUri = obj.getUri();
			// The thumbnail is looked up by phone number, not by the stored uri; the uri only
			// decides whether to try. The default member icon is used when no bitmap comes back.
			if (!strUri.isEmpty()) {
				Bitmap bm = Util.loadThumbnail(mCtx, obj.getTelnumber());
				bm = Util.getRoundBitmap(bm);

				if (bm != null)
					photoView.setImageBitmap(bm);
				else
					photoView.setImageResource(R.drawable.icon_list_member);
			} else {
				photoView.setImageResource(R.drawable.icon_list_member);
			}

			TextView name = (TextView) view.findViewById(R.id.contact_delete_name);
			TextView telno = (TextView) view
					.findViewById(R.id.contact_delete_base_no);
			name.setText(obj.getName());
			telno.setText(obj.getTelnumber());

			CheckBox chk_sel = (CheckBox) view
					.findViewById(R.id.contact_delete_select);
			// The position tag lets the listener find its row even after the view is recycled for
			// another position.
			chk_sel.setTag(position);

			// Replaced on every bind, so a recycled checkbox always reports for its current
			// position.
			chk_sel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					int position = Integer.parseInt(buttonView.getTag()
							.toString());

					GroupMember obj = curitems.get(position);
					obj.setCheckStatus(isChecked);

					// Leaves select-all checked only if every row is checked. It sets true after
					// each checked row, and sets false and stops at the first unchecked one.
					for (int i = 0; i < curitems.size(); i++) {

						GroupMember member = curitems.get(i);
						if (!member.checked) {
							selectAll.setChecked(false);
							break;
						}
						selectAll.setChecked(true);
					}
				}
			});

			// The listener is attached before this setChecked, so restoring the stored state on a
			// recycled box goes through it and writes the same value back to the model.
			obj.setCheck(chk_sel);
			obj.getCheck().setChecked(obj.getCheckStatus());

			return view;
		}
	}

	/**
	 * One callcontact row, plus its current check state and the row checkbox it was last bound to.
	 */
	class GroupMember {

		private Boolean checked = false;
		private int _rowid;
		private String name, photo_uri, telno, groupname;
		private View view;
		private CheckBox select;

		public GroupMember(int _id, String _name, String _uri, String _telno,
				String _groupname) {
			_rowid = _id;
			name = _name;
			photo_uri = _uri;
			telno = _telno;
			groupname = _groupname;
		}

		public String getName() {
			return name;
		}

		public String getTelnumber() {
			return telno;
		}

		public String getGroupname() {
			return groupname;
		}

		public void setView(View _v) {
			view = _v;
		}

		public void setCheck(CheckBox _check) {
			select = _check;
		}

		public int getRowid() {
			return _rowid;
		}

		public View getView() {
			return view;
		}

		public String getUri() {
			return photo_uri;
		}

		public CheckBox getCheck() {
			return select;
		}

		public void setCheckStatus(Boolean mode) {
			checked = mode;
		}

		public Boolean getCheckStatus() {
			return checked;
		}
	}

	/**
	 * Scans every contactgroup row and keeps the name whose _id equals group_id; if none matches,
	 * group_name stays empty. The finally block closes the adapter even when the query throws.
	 */
	private void searchGroupName() {

		try {
			dbAdapter = new DbAdapter(getApplicationContext(), "contactgroup");

			dbAdapter.open();

			sql_query = "select * from contactgroup order by groupname";
			Cursor cursor = dbAdapter.fetchData(sql_query);

			if (cursor.getCount() > 0) {

				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {

					Group group = new Group(cursor.getInt(cursor
							.getColumnIndex("_id")), cursor.getString(cursor
							.getColumnIndex("groupname")));
					if (group.getRowId() == group_id) {
						group_name = group.getGroup();
					}
					cursor.moveToNext();
				}
			}
			cursor.close();

		} finally {
			dbAdapter.close();
		}
	}

	/**
	 * For each checked row, writes group_name into groupname, or an empty string when deleting,
	 * which takes the contact out of the group. arrays[i] is the database id of curitems.get(i)
	 * because seekMembers fills both lists in the same order. The list is reloaded afterwards.
	 */
	private void updateGroupMemer(boolean isDelete) {

		String[] _values = { group_name };

		if (isDelete) {
			_values[0] = "";
		}

		String[] _fields = { "groupname" };

		Integer[] arrays = checkedList
				.toArray(new Integer[checkedList.size()]);

		for (int i = 0; i < curitems.size(); i++) {
			GroupMember obj = curitems.get(i);

			if (obj.getCheckStatus()) {
				Util.updateContacts(this, _fields, _values, arrays[i]);
			}
		}

		seekMembers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onRestart() {
		super.onRestart();
	};

	protected void onStart() {
		super.onStart();
		// Bound here and unbound in onStop. sipService stays null until onServiceConnected runs.
		bindService(new Intent(getApplicationContext(), SipStackService.class),
				serviceConnection, BIND_AUTO_CREATE);

		// Sets the result to cancelled each time the activity starts.
		setResult(RESULT_CANCELED);
	};

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// Leaving counts as a home-key leave only when no session is receiving or sending.
		if (sipService != null && sipService.callManager.session != null
				&& (sipService.callManager.session.getIsReceive()
						|| sipService.callManager.session.getIsSend())) {
			isHomeKeyDown = false;
		} else {
			isHomeKeyDown = true;
		}
	};

	@Override
	protected void onPause() {
		super.onPause();

		// Hides the control menu only after a home-key leave, and only while the service is bound.
		if (isHomeKeyDown && sipService != null) {
			sipService.controlMenu.hideMenuBtnLayout();
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Acts only when a channel exists and one is connected. An open menu is shown again.
		// Otherwise the button layout is shown, unless the activity is returning from a home-key
		// leave, in which case the flag is just cleared.
		if (sipService != null && sipService.callManager.channelCount > 0
				&& sipService.callManager.connectChannelPos >= 0) {

			if (sipService.controlMenu.getIsShowMenu()) {
				sipService.controlMenu.showMenuLayout();
				sipService.isSelectedNotibar = false;
			} else {
				if (isHomeKeyDown) {
					isHomeKeyDown = false;
				} else {
					sipService.controlMenu.showBtnLayout();
				}
			}
		}
	};

	/**
	 * Back key-down is consumed. Other events are passed to super; since the back press is
	 * consumed, the default back handling does not run.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean returnValue = false;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Back clears the home-key flag.
				isHomeKeyDown = false;
				returnValue = true;
				break;
			}
		}

		return returnValue || super.dispatchKeyEvent(event);
	}

}
