/*
 * Shows a checkbox list of the stored SMS rows returned by a query passed in the launching intent,
 * and lets the user tick rows or select them all. After a Yes/No confirmation it deletes the
 * ticked rows and reloads the list. onResume opens the database, builds DeleteObj items and a
 * SmsDeleteAdapter over them, and the adapter ties each row's checkbox back to its DeleteObj. The
 * select-all box and the deletion both read that same curitems list. A bound SipStackService is
 * used only to show or hide its control menu as the screen resumes, pauses or is left through
 * home.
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
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SmsDelete extends Activity {

	private Context mCtx = this;
	/**
	 * Button ids in the same order as btn; onCreate pairs the two arrays by index, so both must
	 * keep the same length and order.
	 */
	private static final int[] id = {R.id.sms_delete_ok_btn, R.id.sms_delete_cancel_btn};
	/**
	 * The itemType value that deletes every row sharing the item's phone number instead of only
	 * that item's row id.
	 */
	private static final int SMS_ITEM_CHAT = 0;

	private Button[] btn = new Button[2];
	private ListView list;
	private DbAdapter dbAdapter;
	private ArrayList<DeleteObj> curitems;
	private CheckBox selectAll;
	private DbSchema dbSchema = new DbSchema();
	private String CREATE_TABLE = dbSchema.alias_sms.getScript();
	private String DATABASE_TABLE = dbSchema.alias_sms.getTable();
	private String[] _fieldsname = dbSchema.alias_sms.getField();
	private String[] _fieldstype = dbSchema.alias_sms.getFieldType();
	/**
	 * Static, so the query string taken from the intent in onCreate is shared by every instance of
	 * this activity and is what onResume fetches each time.
	 */
	private static String sql_query = "";

	private int itemType;
	private SipStackService sipService = null;

	/**
	 * Set in onUserLeaveHint when the user leaves with no send or receive in progress; onPause
	 * then hides the service's menu buttons, and the next onResume clears the flag instead of
	 * showing them.
	 */
	private boolean isHomeKeyDown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_delete);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.sms_delete_title);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE);

		// call_mode carries the query for the list and call_type picks the delete mode; call_type
		// defaults to 1, so rows are deleted one by one by id unless 0 is passed.
		sql_query = getIntent().getStringExtra("call_mode");
		itemType = getIntent().getIntExtra("call_type", 1);

		selectAll = (CheckBox) findViewById(R.id.sms_delete_selectall);
		// Copies the select-all state into every DeleteObj, which is what deletion reads, and into
		// the ListView's checked states; list is assigned below, but a click can only arrive after
		// onCreate returns.
		selectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int size = list.getCount();
				if (selectAll.isChecked()) {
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

		list = (ListView) findViewById(R.id.sms_delete_list);

		for (int i = 0; i < btn.length; i++) {
			btn[i] = (Button) findViewById(id[i]);
			btn[i].setOnClickListener(mClickListener);
		}

	}

	/**
	 * Sets each item's stored check flag and, for items whose row view has been bound, the
	 * on-screen checkbox; does nothing while no items are loaded.
	 */
	private void setCheck(Boolean mode) {
		if (curitems != null && curitems.size() > 0) {
			for (int i = 0; i < curitems.size(); i++)
				curitems.get(i).setCheckStatus(mode);
			for (int i = 0; i < curitems.size(); i++) {
				DeleteObj o = curitems.get(i);
				o.setCheckStatus(mode);
				CheckBox ch = o.getCheck();
				// Items whose row has never been shown by getView have no checkbox yet.
				if (ch != null) {
					ch.setChecked(mode);
				}
			}
		}
	}

	private void msgYesNo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.data_delete_notify)
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteSms();
						dialog.dismiss();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Deletes each ticked item: in chat mode by telephone number, otherwise by row id, and nothing
	 * at all if the database is not open. The adapter is then closed, and onResume is called
	 * directly to reopen the database and rebuild the list from the same query.
	 */
	private void deleteSms() {
		for (int i = 0; i < curitems.size(); i++) {
			DeleteObj o = curitems.get(i);

			if (o.getCheckStatus()) {
				if (dbAdapter != null) {
					if (itemType == SMS_ITEM_CHAT) {
						// quotes in the number are doubled so the SQL literal stays intact
						dbAdapter.execute("delete from smshistory where telno='"
								+ o.getTelnumber().replace("'", "''") + "'");
					} else {
						dbAdapter.deleteRecord(Integer.toString(o.getRowId())
								.trim());
					}
				}
			}
		}

		if (dbAdapter != null) {
			dbAdapter.close();
		}
		onResume();
	}

	/**
	 * OK asks for confirmation only when at least one item is ticked and shows an error toast
	 * otherwise; with an empty list it does nothing. The other button finishes the activity,
	 * clearing isHomeKeyDown first so onPause leaves the menu alone.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Boolean delete = false;

			if (v.getId() == R.id.sms_delete_ok_btn) {
				if (curitems != null && curitems.size() > 0) {
					for (int i = 0; i < curitems.size(); i++) {
						DeleteObj o = curitems.get(i);
						CheckBox ch = o.getCheck();
						if (o.getCheckStatus()) {
							delete = true;
							break;
						}
					}
					if (delete) {
						msgYesNo();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.data_delete_error, Toast.LENGTH_SHORT)
								.show();
					}
				}
			} else {
				isHomeKeyDown = false;
				finish();
			}
		}
	};

	/**
	 * One list row: the database row id and the text fields shown by the adapter, plus a check
	 * flag that outlives view recycling and the checkbox currently bound to it.
	 */
	class DeleteObj {
		private int rowid;
		private String name;
		private String telno;
		private String letter;
		private int type;
		private CheckBox select;
		/**
		 * Starts false, so every freshly loaded row is unticked.
		 */
		private Boolean checked = false;
		private String datetime;
		private int confirm;

		public DeleteObj(int _id, String _name, String _telno, String _letter,
				int _type, int _confirm, String _datetime) {
			rowid = _id;
			name = _name;
			telno = _telno;
			type = _type;
			confirm = _confirm;
			letter = _letter;
			datetime = _datetime;
		}

		public int getRowId() {
			return rowid;
		}

		public String getName() {
			return name;
		}

		public String getTelnumber() {
			return telno;
		}

		public String getLetter() {
			return letter;
		}

		public int getType() {
			return type;
		}

		public int getConfirm() {
			return confirm;
		}

		public String getDateTime() {
			return datetime;
		}

		public void setCheck(CheckBox c) {
			select = c;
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
	 * Binds DeleteObj items to recycled sms_delete_layout rows; p is the same list instance as
	 * curitems, so positions match.
	 */
	class SmsDeleteAdapter extends ArrayAdapter<DeleteObj> {
		Context m;
		ArrayList<DeleteObj> p;

		public SmsDeleteAdapter(Context context, int ViewResourceid,
				ArrayList<DeleteObj> items) {
			super(context, ViewResourceid, items);
			m = context;
			p = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			DeleteObj obj = p.get(position);
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) m
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.sms_delete_layout, null);
			}

			ImageView photoView = (ImageView) v
					.findViewById(R.id.history_delete_photo);

			// A contact photo is used only when a photo URI exists and the rounded thumbnail is
			// not null; otherwise the member icon is set, which also replaces any photo left on a
			// recycled view.
			String strUri = Util.getUserPhotoUri(mCtx, obj.getTelnumber());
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

			ImageView smsType = (ImageView) v
					.findViewById(R.id.history_delete_sms_type);
			// confirm stays 0 until SmsText marks the message read by setting it to 1, so 0 shows
			// the closed icon and any other value shows the opened one.
			if (obj.getConfirm() == 0)
				smsType.setImageResource(R.drawable.icon_sms);
			else
				smsType.setImageResource(R.drawable.icon_sms_open);

			TextView name = (TextView) v.findViewById(R.id.sms_delete_name);
			TextView time = (TextView) v.findViewById(R.id.sms_delete_time);
			TextView memo = (TextView) v.findViewById(R.id.sms_delete_detail);
			name.setText(obj.getName());
			// Keeps characters 5 to 15 of the stdate plus space plus sttime string built in
			// onResume, so that string must be at least 16 characters long.
			time.setText(obj.getDateTime().substring(5, 16));
			memo.setText(obj.getLetter().trim());

			CheckBox sel = (CheckBox) v.findViewById(R.id.sms_delete_select);
			// The position is stored as the tag so that the listener finds the right DeleteObj
			// even after the view is recycled for another row.
			sel.setTag(position);
			sel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					int pos = Integer.parseInt(buttonView.getTag().toString());
					DeleteObj o = curitems.get(pos);
					o.setCheckStatus(isChecked);

					// Stops at the first unticked item and clears select-all, so select-all ends
					// up checked only when every item is ticked.
					for (int i = 0; i < curitems.size(); i++) {
						if (!curitems.get(i).checked) { // 만일curItems 전부 체크되어 있으
														// 면 selecctall도 체크한다.
							selectAll.setChecked(false);
							break;
						} else
							selectAll.setChecked(true);
					}
				}
			});
			// The listener is replaced before the stored state is restored, so a recycled checkbox
			// cannot write into its previous row's item, and a state change here re-runs the
			// select-all check.
			obj.setCheck(sel);
			obj.getCheck().setChecked(obj.getCheckStatus());

			return v;
		}
	}

	@Override
	protected void onResume() {
		// Rebuilds the whole list on every resume and after each deletion. A new DbAdapter is
		// needed because onPause closes and drops it. Each cursor row becomes a DeleteObj labelled
		// with the contact name, or with the raw number when no name is found.
		ArrayList<DeleteObj> items = new ArrayList<DeleteObj>();
		super.onResume();

		dbAdapter = new DbAdapter(this, CREATE_TABLE, DATABASE_TABLE,
				_fieldsname, _fieldstype);
		dbAdapter.open();

		Cursor c = dbAdapter.fetchData(sql_query);
		if (c.getCount() > 0) {
			c.moveToFirst();

			while (!c.isAfterLast()) {
				String name = Util.getUserName(this,
						c.getString(c.getColumnIndex("telno")));
				if (name.length() == 0) {
					name = c.getString(c.getColumnIndex("telno"));
				}

				DeleteObj obj = new DeleteObj(c.getInt(c.getColumnIndex("_id")),
						name, c.getString(c.getColumnIndex("telno")),
						c.getString(c.getColumnIndex("details")),
						c.getInt(c.getColumnIndex("type")),
						c.getInt(c.getColumnIndex("confirm")),
						c.getString(c.getColumnIndex("stdate")) + " "
								+ c.getString(c.getColumnIndex("sttime")));
				items.add(obj);
				c.moveToNext();
			}
		}
		c.close();

		// curitems and the adapter share one list, so ticks made through the rows are what
		// deleteSms and select-all read.
		curitems = items;
		SmsDeleteAdapter adapter1 = new SmsDeleteAdapter(
				getApplicationContext(), R.layout.sms_delete_layout, items);
		list.setAdapter(adapter1);

		// Runs only while the service has a channel and a connected channel position: an open menu
		// is shown again, a return from home just clears the flag, and otherwise the menu buttons
		// are shown.
		if (sipService != null && sipService.callManager.channelCount > 0
				&& sipService.callManager.connectChannelPos >= 0) {
			if (sipService.controlMenu.getIsShowMenu()) {
				sipService.controlMenu.showMenuLayout();
				sipService.isSelectedNotibar = false;
			} else if (isHomeKeyDown) {
				isHomeKeyDown = false;
			} else {
				sipService.controlMenu.showBtnLayout();
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// 서비스와 연결되었을 때 호출되는 메서드
			// 서비스 객체를 전역변수로 저장
			sipService = ((SipStackService.SipStackServiceBinder) service)
					.getService();
			// When registered for PTT with a session in channel mode, the menu is collapsed to its
			// buttons as soon as the service connects.
			if (sipService.isRegPtt && sipService.callManager.session != null
					&& sipService.callManager.session.getIsChannelMode()) {
				sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// 서비스와 연결이 끊겼을 때 호출되는 메서드
			sipService = null;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// 서비스와 연결한다.
		bindService(new Intent(mCtx, SipStackService.class), // 연결할 서비스
				serviceConnection, // 위에서 구현한 ServiceConnection
				Context.BIND_AUTO_CREATE); // 플래그 설정(서비스가 없으면 생성)
	}

	@Override
	protected void onStop() {
		super.onStop();
		mCtx.unbindService(serviceConnection);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// With no bound service, or while a session is receiving or sending, leaving does not
		// count as a home press; otherwise the flag is set for onPause.
		if (sipService == null
				|| (sipService.callManager.session != null
				&& (sipService.callManager.session.getIsReceive() || sipService.callManager.session
						.getIsSend()))) {
			isHomeKeyDown = false;
		} else {
			isHomeKeyDown = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Closing and nulling the adapter here is why onResume must create a new one.
		if (dbAdapter != null) {
			dbAdapter.close();
			dbAdapter = null;
		}

		if (isHomeKeyDown) {
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is consumed, so this screen is left through the cancel button;
		// repeated key events fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
