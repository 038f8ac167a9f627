/*
 * Activity screen that adds a group to the contactgroup table or renames an existing one. A
 * "group_name" extra switches it to rename mode, and onCreate then collects the row ids of
 * callcontact rows whose group equals that name. On save the name is checked for duplicates. A
 * rename rewrites the group on each collected contact and on the group row, then opens
 * ContactGroupMember for the new name. Between start and stop the screen binds to SipStackService
 * to show or hide its control menu.
 */
package com.dortevo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ContactNewGroup extends Activity {

	private DbAdapter dbAdapter;
	private ContactNewGroup contactGroup = this;
	private SipStackService sipService = null;
	private EditText groupEditText;
	private Button btnOk;
	private String groupName = null;
	/**
	 * Replaced by searchGroupMember with the contact query before any other use.
	 */
	private String sql_query = "select * from contactgroup order by groupname";
	private int _iconId;
	/**
	 * Row ids of contacts in the group being renamed; filled once in onCreate and read in
	 * saveGroup.
	 */
	private List<Integer> mList = new ArrayList<Integer>();
	private Boolean bUpdate = false;
	/**
	 * Row of the group being renamed; it is 0 when the extra is absent.
	 */
	private int group_id = -1;
	private boolean isHomeKeyDown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_new_group);
		
		ActionBar actionBar = getActionBar();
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
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
	            | ActionBar.DISPLAY_SHOW_HOME);
		
		groupEditText = (EditText) findViewById(R.id.contact_new_group);
		group_id = getIntent().getIntExtra("group_id", 0);
		groupName = getIntent().getStringExtra("group_name");
		// A passed group name, not group_id, decides between rename and add.
		if (groupName != null) {
			actionBar.setTitle(R.string.group_edit);
			groupEditText.setText(groupName);
			groupEditText.setSelection(groupName.length());
			bUpdate = true;
		} else {
			actionBar.setTitle(R.string.group_add);
		}

		// Runs in both modes; when adding, groupName is null, so no contact group equals it and
		// mList stays empty.
		searchGroupMember();

		btnOk = (Button) findViewById(R.id.contact_group_save_btn);
		btnOk.setOnClickListener(clickListener);
		Button btnCancel = (Button) findViewById(R.id.contact_group_cancel_btn);
		btnCancel.setOnClickListener(clickListener);

		// The result stays canceled unless the save click succeeds.
		contactGroup.setResult(RESULT_CANCELED);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			if (sipService.isRegPtt) {
				if (sipService.callManager.session != null) {
					if (sipService.callManager.session.getIsChannelMode()) {
						sipService.controlMenu.hideMenuLayout();
						sipService.controlMenu.showBtnLayout();
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
		}
	};

	protected void onStart() {
		super.onStart();
		bindService(new Intent(this, SipStackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	protected void onResume() {
		super.onResume();

		if (sipService != null) {
			if (sipService.callManager.channelCount > 0) {
				if (sipService.callManager.connectChannelPos >= 0) {
					if (sipService.controlMenu.getIsShowMenu()) {
						sipService.controlMenu.showMenuLayout();
						sipService.isSelectedNotibar = false;
					} else {
						// On return from a home-key exit, the flag is consumed instead of showing
						// the buttons again; this is the only place it is cleared.
						if(isHomeKeyDown) {
							isHomeKeyDown = false;
						}
						else {
							sipService.controlMenu.showBtnLayout();
						}
					}
				}
			}
		}
	}

	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}

	protected void onPause() {
		super.onPause();
		// After a home-key exit, the control menu buttons are hidden.
		if (isHomeKeyDown) {
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (sipService == null) {
			return;
		}
		// A home-key exit is recorded only when there is no session, or the session is neither
		// receiving nor sending.
		if(sipService.callManager.session != null) {
			if(sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend()) {
				this.isHomeKeyDown = false;
			}
			else {
				this.isHomeKeyDown = true;
			}
		}
		else {
			this.isHomeKeyDown = true;
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}

	// The back key is swallowed; the screen is left through its buttons
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true only when the name was written; a duplicate name shows a toast and returns
	 * false.
	 */
	private Boolean saveGroup() {
		Boolean isUpdate = false;
		final String[] _fields = { "groupname" };
		final String[] _values = { groupEditText.getText().toString().trim() };


		if (!Util.dupValueCheck(this, "contactgroup", "groupname", _values[0])) {
			if (bUpdate) {
				// Each member contact has its groupname set to the new name by row id before the
				// group row itself is renamed.
				Integer[] arrays = mList.toArray(new Integer[mList.size()]);
				for (int i = 0; i < arrays.length; i++) {
					Util.updateContacts(this, _fields, _values, arrays[i]);
				}

				Util.updateGroups(this, _fields, _values, group_id);

				// With FLAG_ACTIVITY_CLEAR_TOP, an existing ContactGroupMember in the task is
				// reused and the screens above it are closed. The "list" extra passes the new
				// name.
				Intent intent = new Intent(getApplicationContext(), ContactGroupMember.class);  
				intent.putExtra("call_mode", R.drawable.top_btn_fmc);
				intent.putExtra("list", _values[0]);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				Util.saveGroups(this, _fields, _values);
			}
			isUpdate = true;
		} else {
			Toast.makeText(this, getResources().getString(R.string.data_input_duplicate), Toast.LENGTH_SHORT).show();
		}

		return isUpdate;

	}

	// Collects the row ids of the contacts that belong to the edited group
	private void searchGroupMember() {
		dbAdapter = new DbAdapter(getApplicationContext(), "callcontact");

		dbAdapter.open();
		sql_query = "select * from callcontact order by name";

		Cursor c = dbAdapter.fetchData(sql_query);

		if (c.getCount() > 0) {
			c.moveToFirst();

			while (c.isAfterLast() == false) {

				Person p = new Person(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("name")),
						c.getString(c.getColumnIndex("photo_uri")), c.getString(c.getColumnIndex("base_no")),
						c.getString(c.getColumnIndex("mode")), c.getString(c.getColumnIndex("groupname")));
				// Membership is exact string equality with the name passed in.
				if (p.getGroup().equals(groupName)) {
					Integer j = Integer.valueOf(p.getRowId());
					mList.add(j);
				}
				c.moveToNext();

			}
		}
		c.close();
		dbAdapter.close();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.contact_group_save_btn:
				// An empty name is rejected with an input error before saveGroup runs.
				if (groupEditText.getText().toString().trim().length() > 0) {
					if (saveGroup()) {
						contactGroup.setResult(RESULT_OK);
						// The keyboard is hidden before the screen closes, on both save and
						// cancel.
						Util.hideSoftKeyboard(ContactNewGroup.this.getApplicationContext(), v);
						finish();
					}
				} else {
					Toast.makeText(ContactNewGroup.this.getApplicationContext(), ContactNewGroup.this.getResources().getString(R.string.data_input_error), Toast.LENGTH_SHORT).show();
				}
				break;

			case R.id.contact_group_cancel_btn:
				Util.hideSoftKeyboard(ContactNewGroup.this.getApplicationContext(), v);
				finish();
				break;
			default:
				break;
			}
		}
	};
}
