/*
 * Shows one stored SMS whose fields arrive as a string list in the launching intent, marks it
 * read, and offers reply or forward and deletion. onCreate reads the list by the PARAM_SMS_
 * positions, sets the confirm column, sets up the action bar from the message type and contact,
 * and previews any attachment. The send button hands the mode, number and text to SmsNew, and
 * delete asks for confirmation before removing the row and finishing with a result. A bound
 * SipStackService's menu is shown or hidden as the screen resumes or is left through home, and
 * isChangeActivity separates in-app navigation from leaving the app.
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
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SmsText extends Activity {

	/**
	 * Positions in the call_mode string list; the caller must supply at least seven entries in
	 * this order.
	 */
	private static final int PARAM_SMS_ROWID = 0;
	private static final int PARAM_SMS_TYPE = 1;
	private static final int PARAM_SMS_TELNO = 2;
	private static final int PARAM_SMS_DATE = 3;
	private static final int PARAM_SMS_TIME = 4;
	private static final int PARAM_SMS_TEXT = 5;
	private static final int PARAM_SMS_ATTACH = 6;

	private Button sendBtn, deleteBtn;
	private ArrayList<String> callParam;
	private SmsText _this;
	private LinearLayout attachLayer;
	private Context mCtx;
	private DbAdapter dbAdapter;
	/**
	 * Static, so the attachment path read in onCreate is shared by every instance and is forwarded
	 * when a sent message is transferred.
	 */
	private static String attachFile = "";

	private SipStackService sipService = null;

	/**
	 * Cleared for received messages (type other than "1"), which switches the send button from
	 * forwarding with the attachment to answering.
	 */
	private boolean isSendSms = true;
	/**
	 * Set when this screen starts another activity or a call is in progress, so that
	 * onUserLeaveHint does not treat the exit as a home press; reset on each resume.
	 */
	private boolean isChangeActivity = false;
	private boolean isHomeKeyDown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sms_view_text);

		mCtx = this;
		_this = this;

		ActionBar actionBar = getActionBar();

		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE);

		sendBtn = (Button) findViewById(R.id.sms_view_text_send_btn);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(),
						SmsNew.class);

				// SmsNew receives mode, attachment, number and text in this order; an answer
				// carries an empty attachment.
				ArrayList<String> parameter = new ArrayList<String>();

				if (isSendSms) {
					parameter.add("TRANSFER");
					parameter.add(attachFile);
				} else {
					parameter.add("ANSWER");
					parameter.add("");
				}
				parameter.add(callParam.get(PARAM_SMS_TELNO).trim());
				parameter.add(callParam.get(PARAM_SMS_TEXT).trim());
				intent.putStringArrayListExtra("call_mode", parameter);
				startActivity(intent);

				isChangeActivity = true;
				isHomeKeyDown = false;
			}
		});

		deleteBtn = (Button) findViewById(R.id.sms_view_text_delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				msgYesNo();
			}
		});

		callParam = getIntent().getStringArrayListExtra("call_mode"); // 0: id,
																		// 1: type
																		// 2:
																		// receiverno
																		// 3:
																		// date
																		// 4:
																		// time
																		// 5:
																		// letter
																		// 6:
																		// attach

		try {
			// A non-numeric row id is only logged, so the message is then not marked read, but the
			// notification check and the rest of the screen still run.
			long rowId = Long.parseLong(callParam.get(PARAM_SMS_ROWID)
					.toString().trim());
			Util.sqlExecute(mCtx, "smshistory",
					"update smshistory set confirm=1 where _id=" + rowId);
		} catch (NumberFormatException e) {
			Log.e("_ERROR", "SMSTEXT ROWID ERROR >> " + e.toString());
		}
		Util.checkSmsNotification(mCtx);

		if (callParam.get(PARAM_SMS_TYPE).toString().equals("1")) { // 전송
			actionBar.setIcon(R.drawable.top_btn_sms_out);
			sendBtn.setText(getResources()
					.getString(R.string.sms_text_transfer_btn));
		} else { // 수신
			actionBar.setIcon(R.drawable.top_btn_sms_in);
			isSendSms = false;
		}
		actionBar.setTitle(Util.getUserContactsName(this, callParam
				.get(PARAM_SMS_TELNO).trim()));
		actionBar.setSubtitle(callParam.get(PARAM_SMS_DATE).trim() + " "
				+ callParam.get(PARAM_SMS_TIME).trim());

		attachLayer = (LinearLayout) findViewById(R.id.sms_attach_view_layer);

		TextView letter = (TextView) findViewById(R.id.sms_view_text_details);
		letter.setText(callParam.get(PARAM_SMS_TEXT).trim());

		// An open failure is logged and leaves dbAdapter null.
		try {
			dbAdapter = new DbAdapter(this, "smshistory");
			dbAdapter.open();
		} catch (SQLException e) {
			dbAdapter = null;
			Log.e("_ERROR", "SMSTEXT OPEN ERROR >> " + e.toString());
		}

		attachFile = callParam.get(PARAM_SMS_ATTACH).toString().trim();
		// A preview is added only for a non-empty attachment path.
		if (attachFile.length() > 0)
		{
			Util.addPreview(_this, attachFile,
					attachLayer, false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	public void msgYesNo() {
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

	public void deleteSms() {
		// RESULT_OK tells the caller the row is gone; on failure the result is RESULT_CANCELED
		// with a toast, and the screen closes either way.
		if (dbAdapter.deleteRecord(callParam.get(PARAM_SMS_ROWID).trim())) {
			setResult(Activity.RESULT_OK);
		} else {
			setResult(Activity.RESULT_CANCELED);
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.data_delete_fail),
					Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// 서비스와 연결되었을 때 호출되는 메서드
			// 서비스 객체를 전역변수로 저장
			sipService = ((SipStackService.SipStackServiceBinder) service)
					.getService();
			if (sipService.isRegPtt && sipService.callManager.session != null
					&& sipService.callManager.session.getIsChannelMode()) {
				sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
			}
			// Refreshes the badge after onCreate has marked this message read, since the bind only
			// starts in onStart.
			sipService.updateIconBadgeCount();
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

		// An active send or receive counts as a screen change, so leaving then does not set
		// isHomeKeyDown.
		if (sipService != null && sipService.callManager.session != null
				&& (sipService.callManager.session.getIsReceive() || sipService.callManager.session
						.getIsSend())) {
			isChangeActivity = true;
		}

		if (!isChangeActivity) {
			isHomeKeyDown = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Skipped while the service is not yet bound, because binding completes asynchronously.
		if (isHomeKeyDown && sipService != null) {
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Back is an ordinary exit, so onPause must not hide the menu buttons; the key is
			// still passed on.
			isHomeKeyDown = false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared so that the next leave hint is judged afresh.
		isChangeActivity = false;

		// Runs only while the service has a channel and a connected channel position: an open menu
		// is shown again, a return from home just clears the flag, and otherwise the buttons are
		// shown.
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

}
