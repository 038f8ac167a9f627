/*
 * Launcher screen that starts SipStackService, binds to it while visible, and fills the PBX and
 * PTT registration lines from getRegStatus() and from com.dortevo.regMessage broadcasts. Its
 * buttons open the phone in two modes, the messages and the option screens, and ask for the
 * channel popup. While it is in front, the configured volume key works as the PTT key.
 * isChangeActivity and isHomeKeyDown, set in onUserLeaveHint and read in onPause and onResume,
 * decide whether leaving counts as Home, which keeps isShowEveryTalk set and hides the channel
 * menu.
 */
package com.dortevo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Launcher screen. Starts the service, shows the PBX/PTT registration state and opens the
 * phone (FMC / PTT), the messages, the channel list and the option screens. It is also the
 * screen under the large PTT view, so it closes on com.dortevo.EveryTalkFinish.
 */
public class EveryTalk extends Activity {

	private Context mCtx = this;
	/**
	 * Null until the first onServiceConnected; every use checks it.
	 */
	private SipStackService sipService = null;

	private TextView pbxStatus, pttStatus;
	private ArrayList<String> optionList = new ArrayList<String>();

	/**
	 * Set when this screen opens another, or a session is sending or receiving, so the coming
	 * pause is not taken as Home.
	 */
	private boolean isChangeActivity = false;
	/**
	 * Set by onUserLeaveHint for a Home-style exit; cleared on Back, when a screen is opened and
	 * at the end of onResume.
	 */
	private boolean isHomeKeyDown = false;
	/**
	 * Tracks the held PTT volume key so repeated key-down events push only once.
	 */
	private int pttBtnStatus = SipStackService.PTT_BTN_NONE;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			// With PTT registered and a channel session running, the channel buttons replace the
			// menu.
			if (sipService.isRegPtt && sipService.callManager.session != null
					&& sipService.callManager.session.getIsChannelMode()) {
				sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
			}
			sipService.isShowEveryTalk = true;
			showRegStatus(sipService.getRegStatus());
		}

		public void onServiceDisconnected(ComponentName className) {
			sipService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.everytalk);

		// Only this screen and the boot receivers start the service; its onCreate makes the tables.
		startService(new Intent(mCtx, SipStackService.class));

		pbxStatus = (TextView) findViewById(R.id.everytalk_pbx_status);
		pttStatus = (TextView) findViewById(R.id.everytalk_ptt_status);

		Button fmcBtn = (Button) findViewById(R.id.everytalk_fmc_btn);
		fmcBtn.setOnClickListener(mClickListener);
		Button pttBtn = (Button) findViewById(R.id.everytalk_ptt_btn);
		pttBtn.setOnClickListener(mClickListener);
		Button smsBtn = (Button) findViewById(R.id.everytalk_sms_btn);
		smsBtn.setOnClickListener(mClickListener);
		findViewById(R.id.everytalk_channel_btn).setOnClickListener(mClickListener);

		// Item order: OptionSound, OptionSoundEffect, OptionExtra.
		optionList.add(getResources().getString(R.string.everytalk_option_sound));
		optionList.add(getResources().getString(R.string.everytalk_option_sound_effect));
		optionList.add(getResources().getString(R.string.everytalk_option_extra));

		ListView list = (ListView) findViewById(R.id.everytalk_option_list);
		list.setAdapter(new OptionListAdapter(optionList));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				// position follows optionList's order; anything past 1 opens OptionExtra.
				if (position == 0)
					intent = new Intent(mCtx, OptionSound.class);
				else if (position == 1)
					intent = new Intent(mCtx, OptionSoundEffect.class);
				else
					intent = new Intent(mCtx, OptionExtra.class);
				// The item's title goes to the option screen as the list extra.
				intent.putExtra("list", optionList.get(position));
				openScreen(intent);
			}
		});

		// Registered here and unregistered in onDestroy, so registration updates and the finish
		// request also arrive while another screen covers this one.
		registerReceiver(regReceiver, new IntentFilter("com.dortevo.regMessage"));
		registerReceiver(finishReceiver, new IntentFilter("com.dortevo.EveryTalkFinish"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// No extras are ever sent; the running screen is only brought to the front.
		setIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bound only while visible, from onStart to onStop; the startService in onCreate keeps the
		// service running after unbinding.
		bindService(new Intent(mCtx, SipStackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(regReceiver);
		unregisterReceiver(finishReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (sipService != null) {
			sipService.isShowEveryTalk = true;
			// While a channel is connected, the menu is shown again if it was open, and the
			// notification bar flag is reset. Otherwise the buttons are shown, except when
			// returning from Home.
			if (sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0) {
				if (sipService.controlMenu.getIsShowMenu()) {
					sipService.controlMenu.showMenuLayout();
					sipService.isSelectedNotibar = false;
				} else if (!isHomeKeyDown) {
					sipService.controlMenu.showBtnLayout();
				}
			}
			showRegStatus(sipService.getRegStatus());
		}
		// Both flags are reset so each exit is judged afresh.
		isHomeKeyDown = false;
		isChangeActivity = false;
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// Runs before onPause when the user leaves, whether by Home or by a startActivity from
		// this screen. A session that is sending or receiving marks the exit as a screen change,
		// not Home.
		if (sipService != null) {
			if (sipService.callManager.session != null
					&& (sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend())) {
				isChangeActivity = true;
			}
			if (!isChangeActivity)
				isHomeKeyDown = true;
			sipService.isShowEveryTalk = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (sipService != null) {
			// As VoiceCall: leaving by Home keeps the flag set, any other pause clears it.
			if (isHomeKeyDown) {
				sipService.isShowEveryTalk = true;
				sipService.controlMenu.hideMenuBtnLayout();
			} else {
				sipService.isShowEveryTalk = false;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the Home flag, so the pause that follows clears isShowEveryTalk.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			isHomeKeyDown = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * While this screen is in front the volume key chosen by pttKeyMethod (1 up, 2 down) is the PTT
	 * key; a held key pushes the floor once and its release lets it go.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();

		if (sipService != null
				&& ((keyCode == KeyEvent.KEYCODE_VOLUME_UP && sipService.pttKeyMethod == SipStackService.PTT_KEY_VOLUME_UP)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && sipService.pttKeyMethod == SipStackService.PTT_KEY_VOLUME_DOWN))) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Auto-repeat sends more ACTION_DOWN events while the key is held; this check
				// pushes only on the first.
				if (pttBtnStatus == SipStackService.PTT_BTN_NONE) {
					pttBtnStatus = SipStackService.PTT_BTN_DOWN;
					sipService.callManager.pttKeyPush(true);
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				if (pttBtnStatus == SipStackService.PTT_BTN_DOWN) {
					pttBtnStatus = SipStackService.PTT_BTN_NONE;
					sipService.callManager.pttKeyPush(false);
				}
			}
			// Consuming both actions keeps the key from changing the volume.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.everytalk_fmc_btn:
				intent = new Intent(mCtx, SipPhone.class);
				intent.putExtra("call_mode", 5);
				break;
			case R.id.everytalk_ptt_btn:
				intent = new Intent(mCtx, SipPhone.class);
				intent.putExtra("call_mode", 6);
				break;
			case R.id.everytalk_channel_btn:
				// Opens no screen here: it flags the channel reply for the popup, which
				// CallManager shows when the reply arrives.
				if (sipService != null && sipService.isRegPtt)
					sipService.callManager.groupRequestForList(true);
				else
					Toast.makeText(mCtx, getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT).show();
				return;
			default:
				// Any other button, that is the messages button, opens SmsChat.
				intent = new Intent(mCtx, SmsChat.class);
				break;
			}
			openScreen(intent);
		}
	};

	private void openScreen(Intent intent) {
		// Marks the exit as a screen change before startActivity triggers onUserLeaveHint.
		isChangeActivity = true;
		isHomeKeyDown = false;
		startActivity(intent);
	}

	/**
	 * getRegStatus() value: STOP (service paused), START (none registered), PBXONLY, PTTONLY, ALL.
	 */
	private void showRegStatus(int regStatus) {
		// Example: PTTONLY shows none on the PBX line and ok on the PTT line; STOP shows stopped
		// on both lines.
		if (regStatus == SipStackService.REG_STATUS_STOP) {
			setRegText(false, R.string.everytalk_reg_stopped);
			setRegText(true, R.string.everytalk_reg_stopped);
			return;
		}
		setRegText(false, (regStatus == SipStackService.REG_STATUS_ALL || regStatus == SipStackService.REG_STATUS_PBXONLY)
				? R.string.everytalk_reg_ok : R.string.everytalk_reg_none);
		setRegText(true, (regStatus == SipStackService.REG_STATUS_ALL || regStatus == SipStackService.REG_STATUS_PTTONLY)
				? R.string.everytalk_reg_ok : R.string.everytalk_reg_none);
	}

	private void setRegText(boolean isPtt, int resId) {
		if (isPtt)
			pttStatus.setText(getResources().getString(R.string.everytalk_ptt_status) + getResources().getString(resId));
		else
			pbxStatus.setText(getResources().getString(R.string.everytalk_pbx_status) + getResources().getString(resId));
	}

	/**
	 * com.dortevo.regMessage: ISPTT tells the server, REGINFO 1 registered, 2 403, 3 404, 4 unregistered.
	 */
	private BroadcastReceiver regReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int resId;
			// Any other REGINFO, including 4 and a missing extra (-1), shows the none text; ISPTT
			// picks the line, defaulting to PBX.
			switch (intent.getIntExtra("REGINFO", -1)) {
			case SipStackService.INFO_REG_OK:
				resId = R.string.everytalk_reg_ok;
				break;
			case SipStackService.INFO_REG_FORBIDDEN:
				resId = R.string.everytalk_reg_forbidden;
				break;
			case SipStackService.INFO_REG_NOTFOUND:
				resId = R.string.everytalk_reg_notfound;
				break;
			default:
				resId = R.string.everytalk_reg_none;
				break;
			}
			setRegText(intent.getBooleanExtra("ISPTT", false), resId);
		}
	};

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
}
