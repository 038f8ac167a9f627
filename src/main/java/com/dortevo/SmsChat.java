/*
 * Lists SMS history from the smshistory table, either as one row per number or as one number's
 * thread, depending on the telno extra that setTelno reads in onCreate and onNewIntent. Each
 * onResume registers the refresh receiver and calls loadItems, which re-reads the table, replaces
 * the adapter and, in thread mode, marks the shown rows read. A bound SipStackService updates the
 * icon badge and has its control menu layouts shown or hidden as the screen comes and goes.
 * isChangeActivity and isHomeKeyDown record whether the user left to another screen of this app or
 * to home.
 */
package com.dortevo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Messages. Without the "telnum" extra: the conversations, one row per number, newest first, with
 * an unread mark. With it: the messages of that number as bubbles, oldest first, with a date
 * header per day; the shown messages are marked read.
 */
public class SmsChat extends Activity {

	/**
	 * Newest row of each number plus its unread count. Also given to SmsDelete (call_type 0),
	 * which needs _id, telno, details, type, confirm, stdate and sttime.
	 */
	private static final String CHAT_LIST_QUERY = "select s.*, (select count(*) from smshistory u"
			+ " where u.telno=s.telno and u.confirm=0) as unread from smshistory s"
			+ " where s._id in (select max(_id) from smshistory group by telno) order by s._id desc";
	/**
	 * Rows come in _id order, and loadItems compares each row's stdate with the row before it in
	 * that order to place day headers.
	 */
	private static final String CHAT_QUERY = "select * from smshistory where telno=? order by _id";

	/**
	 * The activity itself, kept for the anonymous listeners, where "this" would mean the listener.
	 */
	private Context mCtx = this;
	/**
	 * Null until onServiceConnected, because binding is asynchronous, and null again after a
	 * disconnect; the first onResume can run before it is set.
	 */
	private SipStackService sipService = null;
	private DbAdapter dbAdapter;
	private ListView list;
	private Button newBtn, deleteBtn;
	/**
	 * Null selects list mode; an empty extra is turned into null by setTelno.
	 */
	private String telno = null;
	/**
	 * loadItems replaces this list on every load and hands the same list to the adapter, so click
	 * positions index the rows shown.
	 */
	private ArrayList<SmsItem> items = new ArrayList<SmsItem>();

	/**
	 * Set by openScreen when this screen starts one of its own screens, so onUserLeaveHint does
	 * not take that for the home key.
	 */
	private boolean isChangeActivity = false;
	/**
	 * Set by onUserLeaveHint and read by onPause, which then hides the menu layouts; onResume
	 * consumes it once, and a back press clears it.
	 */
	private boolean isHomeKeyDown = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			// Switches to the button layout only when PTT is registered and the current session is
			// in channel mode.
			if (sipService.isRegPtt && sipService.callManager.session != null
					&& sipService.callManager.session.getIsChannelMode()) {
				sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
			}
			sipService.updateIconBadgeCount();
		}

		public void onServiceDisconnected(ComponentName className) {
			sipService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_chat);

		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));

		list = (ListView) findViewById(R.id.sms_chat_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SmsItem item = items.get(position);
				// In list mode a row opens another SmsChat for that number, with no result
				// expected; in thread mode it opens SmsText with the send code for type 1 and the
				// receive code otherwise.
				if (telno == null) {
					Intent intent = new Intent(mCtx, SmsChat.class);
					intent.putExtra(Util.TELNUM_PARAMETER, item.telno);
					openScreen(intent, -1);
				} else {
					// SmsText receives, in order: row id, type, number, date, time, text and
					// attachment.
					ArrayList<String> parameter = new ArrayList<String>();
					parameter.add(Integer.toString(item.rowId));
					parameter.add(Integer.toString(item.type));
					parameter.add(item.telno);
					parameter.add(item.stdate);
					parameter.add(item.sttime);
					parameter.add(item.details);
					parameter.add(item.addfile);
					Intent intent = new Intent(mCtx, SmsText.class);
					intent.putStringArrayListExtra("call_mode", parameter);
					openScreen(intent, (item.type == 1) ? IntentParam.INTENT_CALL_SMS_SEND_TEXT
							: IntentParam.INTENT_CALL_SMS_RECV_TEXT);
				}
			}
		});

		newBtn = (Button) findViewById(R.id.sms_chat_new_btn);
		newBtn.setOnClickListener(mClickListener);
		deleteBtn = (Button) findViewById(R.id.sms_chat_delete_btn);
		deleteBtn.setOnClickListener(mClickListener);

		// Must run after newBtn is found, because setTelno sets that button's label.
		setTelno(getIntent());

		// Opened here and closed in onDestroy; loadItems in each onResume depends on it being
		// open.
		DbSchema dbSchema = new DbSchema();
		dbAdapter = new DbAdapter(this, dbSchema.alias_sms.getScript(), dbSchema.alias_sms.getTable(),
				dbSchema.alias_sms.getField(), dbSchema.alias_sms.getFieldType());
		dbAdapter.open();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new number; the onResume that follows
		// reloads items in the new mode.
		setIntent(intent);
		setTelno(intent);
	}

	private void setTelno(Intent intent) {
		telno = intent.getStringExtra(Util.TELNUM_PARAMETER);
		// For example, an extra of "" gives null, so the screen shows the conversation list.
		if (telno != null && telno.length() == 0)
			telno = null;

		if (telno == null) {
			getActionBar().setTitle(R.string.everytalk_sms_title);
			newBtn.setText(R.string.everytalk_sms_new);
		} else {
			getActionBar().setTitle(Util.getUserContactsName(this, telno));
			newBtn.setText(R.string.everytalk_sms_reply);
		}
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			if (v.getId() == R.id.sms_chat_new_btn) {
				intent = new Intent(mCtx, SmsNew.class);
				// In thread mode the new button becomes a reply, with the number as the third
				// entry of call_mode; in list mode SmsNew opens with no parameters.
				if (telno != null) {
					ArrayList<String> parameter = new ArrayList<String>();
					parameter.add("ANSWER");
					parameter.add("");
					parameter.add(telno);
					parameter.add("");
					intent.putStringArrayListExtra("call_mode", parameter);
					openScreen(intent, IntentParam.INTENT_CALL_SMS_ANSWER);
				} else {
					openScreen(intent, IntentParam.INTENT_CALL_SMS_WRITE);
				}
			} else if (telno == null) {
				// In list mode SmsDelete is given the list query itself with call type 0; in
				// thread mode SmsChatDelete is given only the number.
				intent = new Intent(mCtx, SmsDelete.class);
				intent.putExtra("call_mode", CHAT_LIST_QUERY);
				intent.putExtra(Util.CALL_TYPE, 0);
				openScreen(intent, IntentParam.INTENT_CALL_SMS_DELETE);
			} else {
				intent = new Intent(mCtx, SmsChatDelete.class);
				intent.putExtra("call_mode", telno);
				openScreen(intent, IntentParam.INTENT_CALL_SMS_DELETE);
			}
		}
	};

	private void openScreen(Intent intent, int requestCode) {
		// Marks the leave as an in-app screen change and clears the home flag; a negative request
		// code starts the screen without waiting for a result.
		isChangeActivity = true;
		isHomeKeyDown = false;
		if (requestCode < 0)
			startActivity(intent);
		else
			startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK triggers a reload here.
		if (resultCode == RESULT_OK)
			loadItems();
	}

	/**
	 * Reads the list or the conversation; for a conversation the unread rows are then marked read
	 * and, only when some were, the notification and the badge are brought up to date (which sends
	 * com.dortevo.SmsChat again, so doing it unconditionally would loop).
	 */
	private void loadItems() {
		// A fresh list on each load, so the previous adapter keeps its own list until it is
		// replaced below.
		items = new ArrayList<SmsItem>();
		Cursor c;
		// List mode uses the fixed query through fetchData; thread mode binds the number as a
		// query argument.
		if (telno == null)
			c = dbAdapter.fetchData(CHAT_LIST_QUERY);
		else
			c = dbAdapter.mDb.rawQuery(CHAT_QUERY, new String[] { telno });

		String lastDate = "";
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				SmsItem item = new SmsItem();
				item.rowId = c.getInt(c.getColumnIndex("_id"));
				item.telno = c.getString(c.getColumnIndex("telno"));
				item.stdate = c.getString(c.getColumnIndex("stdate"));
				item.sttime = c.getString(c.getColumnIndex("sttime"));
				item.type = c.getInt(c.getColumnIndex("type"));
				item.details = c.getString(c.getColumnIndex("details"));
				item.addfile = c.getString(c.getColumnIndex("addfile"));
				// Names and unread counts are used only by the list rows, and day headers only by
				// the thread.
				if (telno == null) {
					item.name = Util.getUserContactsName(this, item.telno);
					item.unread = c.getInt(c.getColumnIndex("unread"));
				} else {
					// For example, stdates A, A, B give headers true, false, true.
					item.isDateHeader = !item.stdate.equals(lastDate);
					lastDate = item.stdate;
				}
				items.add(item);
				c.moveToNext();
			}
		}
		// Closed after all rows are copied into items, so the adapters never read from the cursor.
		c.close();

		if (telno == null) {
			list.setAdapter(new ChatListAdapter(this, items));
		} else {
			list.setAdapter(new ChatAdapter(this, items));
			// Scrolls to the newest message, which is last in _id order.
			list.setSelection(items.size() - 1);

			ContentValues values = new ContentValues();
			values.put("confirm", 1);
			// Updates only unread rows of this number; count is the number of rows changed, so 0
			// means nothing was newly read.
			int count = dbAdapter.mDb.update("smshistory", values, "telno=? and confirm=0", new String[] { telno });
			if (count > 0) {
				Util.checkSmsNotification(this);
				if (sipService != null)
					sipService.updateIconBadgeCount();
			}
		}
	}

	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any com.dortevo.SmsChat broadcast reloads the current mode in full. The receiver is
			// registered only between onResume and onPause.
			loadItems();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Bound in onStart and unbound in onStop, so the service is held only while the screen is
		// visible.
		bindService(new Intent(mCtx, SipStackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Acts only when there is at least one channel and one is connected.
		if (sipService != null && sipService.callManager.channelCount > 0
				&& sipService.callManager.connectChannelPos >= 0) {
			// An open menu is shown again; a return from home skips the layout once; otherwise the
			// button layout is shown.
			if (sipService.controlMenu.getIsShowMenu()) {
				sipService.controlMenu.showMenuLayout();
				sipService.isSelectedNotibar = false;
			} else if (isHomeKeyDown) {
				isHomeKeyDown = false;
			} else {
				sipService.controlMenu.showBtnLayout();
			}
		}
		// Cleared on every return, so a later leave counts as home unless openScreen or an active
		// session sets it again.
		isChangeActivity = false;

		registerReceiver(smsReceiver, new IntentFilter("com.dortevo.SmsChat"));
		loadItems();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		if (sipService != null) {
			// While the session is receiving or sending, leaving counts as a screen change, so the
			// layouts stay up.
			if (sipService.callManager.session != null
					&& (sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend())) {
				isChangeActivity = true;
			}
			if (!isChangeActivity)
				isHomeKeyDown = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(smsReceiver);

		// Hides the menu and button layouts only when the user left for home.
		if (isHomeKeyDown && sipService != null) {
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press clears the home flag, so onPause keeps the layouts.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isHomeKeyDown = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check and the reset make a second close impossible.
		if (dbAdapter != null) {
			dbAdapter.close();
			dbAdapter = null;
		}
	}

	/**
	 * One database row; name and unread are set only in list mode, and isDateHeader only in thread
	 * mode.
	 */
	class SmsItem {
		int rowId;
		String telno;
		String name;
		String stdate;
		String sttime;
		int type;
		String details;
		String addfile;
		int unread;
		boolean isDateHeader;
	}

	/**
	 * One row per number: name, "MM/dd HH:mm" of the newest message, its text, and icon_sms while
	 * any message of the number is unread.
	 */
	class ChatListAdapter extends ArrayAdapter<SmsItem> {
		public ChatListAdapter(Context context, ArrayList<SmsItem> items) {
			super(context, R.layout.sms_chat_item, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = LayoutInflater.from(getContext()).inflate(R.layout.sms_chat_item, parent, false);
			SmsItem item = getItem(position);

			// The time text takes characters 5 to 15 of stdate + " " + sttime, so substring throws
			// if the joined string is shorter than 16 characters.
			ImageView icon = (ImageView) v.findViewById(R.id.sms_chat_item_icon);
			icon.setImageResource((item.unread > 0) ? R.drawable.icon_sms : R.drawable.icon_sms_open);
			((TextView) v.findViewById(R.id.sms_chat_item_name)).setText(item.name);
			((TextView) v.findViewById(R.id.sms_chat_item_time)).setText((item.stdate + " " + item.sttime).substring(5, 16));
			((TextView) v.findViewById(R.id.sms_chat_item_text)).setText(item.details.trim());
			return v;
		}
	}

	/**
	 * Bubbles: sent (type 1) on the right on sms_chat_sendview, received on the left on
	 * sms_chat_recvview; the first message of a day carries the date header.
	 */
	class ChatAdapter extends ArrayAdapter<SmsItem> {
		public ChatAdapter(Context context, ArrayList<SmsItem> items) {
			super(context, R.layout.sms_chat_row, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = LayoutInflater.from(getContext()).inflate(R.layout.sms_chat_row, parent, false);
			SmsItem item = getItem(position);

			TextView date = (TextView) v.findViewById(R.id.sms_chat_row_date);
			// Visibility is set both ways because a recycled view keeps its last state.
			date.setVisibility(item.isDateHeader ? View.VISIBLE : View.GONE);
			date.setText(item.stdate);

			LinearLayout layer = (LinearLayout) v.findViewById(R.id.sms_chat_row_layer);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layer.getLayoutParams();
			// Background and gravity are set on both branches because a recycled row keeps the
			// previous row's side.
			if (item.type == 1) {
				layer.setBackground(getResources().getDrawable(R.drawable.sms_chat_sendview));
				params.gravity = Gravity.RIGHT;
			} else {
				layer.setBackground(getResources().getDrawable(R.drawable.sms_chat_recvview));
				params.gravity = Gravity.LEFT;
			}
			// The changed params are set back on the layer so the new gravity takes effect.
			layer.setLayoutParams(params);

			((TextView) v.findViewById(R.id.sms_chat_row_text)).setText(item.details);
			((TextView) v.findViewById(R.id.sms_chat_row_time)).setText(item.sttime);
			return v;
		}
	}
}
