/*
 * Composes and sends text messages, optionally with one attached image, to a list of receivers,
 * using a bound SIP service. Receivers come from typed numbers, a contact picker or a PTT group
 * picker, and each one becomes a button in rows of horizontal layouts; the receiverInfo list is
 * the source those rows are rebuilt from. Choosing a PTT group runs a two-step chain: a group
 * request, then a channel request once the group broadcast arrives, and finally a picker that
 * opens from a handler message. Sending uploads the attachment first, then posts one send per
 * receiver to the UI thread and finishes the activity.
 */
package com.dortevo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SmsNew extends Activity{
	private Context mCtx = this;
	
	/**
	 * When true, the load button adds the typed number; when false, it opens the contact picker.
	 * The text watcher switches between the two.
	 */
	private boolean addMode = false;
	/**
	 * Cleared by the progress dialog's cancel button; the upload wait and the send loop both stop
	 * once it is false.
	 */
	private boolean sendSmsFlag = true;
	/**
	 * layerWidth is the width already used in the current receiver row, and _magicNumber is a
	 * margin taken off the container width before a button is fitted.
	 */
	private int layerWidth = 0, _magicNumber = 10;
	/**
	 * _viewTag restarts at 0 when the rows are cleared, and linearArrayIndex points at the row
	 * that receives the next button.
	 */
	private int _viewTag = 0, linearArrayIndex = 0;
	/**
	 * Starts at DYNAMIC_VIEW_ID and only grows, so each receiver button gets an id after 0x7000
	 * that the click listener routes to its default branch.
	 */
	private int _viewId = 0;

	private SmsNew smsNew = this;

	private ArrayList<ReceiverInfo> receiverInfo = new ArrayList<ReceiverInfo>();
	/**
	 * callParam is the "call_mode" extra, read by the CALL_PARAM_* indexes. pttGroup is filled
	 * from the call manager when its group list broadcast arrives.
	 */
	private ArrayList<String> callParam, pttGroup;
	private ArrayList<String> channelList, channelListName;
	
	private LinearLayout receiverLayer, attachLayer;
	private ArrayList<LinearLayout> linearArray;
	private ImageButton loadBtn, pttBtn;
	private EditText receiver, letter;
	private TextView receiverTitle;

	private static final int DYNAMIC_VIEW_ID = 0x7000;
	
	private static final int CALL_PARAM_TYPE = 0;
	private static final int CALL_PARAM_ATTACH = 1;
	private static final int CALL_PARAM_TELNO = 2;
	private static final int CALL_PARAM_TEXT = 3;

	private StatusDialog status, status_ch;
	private SipStackService sipService = null;
	private CallManager callManager = null;
	private String myTelNo = null;
	private MmsInformation mmsInformation = new MmsInformation();
	/**
	 * Set when this screen starts another activity or a call session is sending or receiving, so
	 * that leaving is not treated as the user going home.
	 */
	private boolean isChangeActivity = false;
	/**
	 * Set in onUserLeaveHint when leaving is not an activity change; onPause then hides the
	 * service's control buttons and onResume skips reshowing them once.
	 */
	private boolean isHomeKeyDown = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_new);

		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		
		receiverTitle = (TextView)findViewById(R.id.sms_new_receiver_title);
		receiver	  = (EditText)findViewById(R.id.sms_new_receiver);
		receiver.addTextChangedListener(watcher);
		letter		  = (EditText)findViewById(R.id.sms_new_letter);
		letter.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Moving into the message field commits a typed number as a receiver, unless it is
				// the user's own number or is already listed; the field is cleared either way.
				if(hasFocus) {
					String telno = receiver.getText().toString().trim();

					if(telno.length() > 0) {
						if(!isAddReceiver(telno))
							addLayerView(telno);
						else
							Toast.makeText(mCtx, getResources().getString(R.string.data_input_error), Toast.LENGTH_SHORT).show();

						receiver.setText("");
					}
				}
			};
		});
		
		_viewId = DYNAMIC_VIEW_ID;
		
		loadBtn = (ImageButton)findViewById(R.id.sms_new_receiver_load);
		loadBtn.setOnClickListener(mClickListener);
		pttBtn = (ImageButton)findViewById(R.id.sms_new_pttgroup_load);
		pttBtn.setOnClickListener(mClickListener);
		Button sendBtn = (Button)findViewById(R.id.sms_new_send_btn);
		sendBtn.setOnClickListener(mClickListener);
		
		receiverLayer = (LinearLayout)findViewById(R.id.sms_new_receiver_list_layer);
		attachLayer   = (LinearLayout)findViewById(R.id.sms_new_attach_list_layer);

		// The list holds type, attach path, number and text at indexes 0 to 3. "NEW" and "ANSWER"
		// lock the receiver field and hide both pickers; any other type forwards the given text
		// and attachment.
		callParam = getIntent().getStringArrayListExtra("call_mode");
		if(callParam == null) {
			actionBar.setTitle(getResources().getString(R.string.sms_new_title));
		} else {
			if(callParam.get(CALL_PARAM_TYPE).equals("NEW")) {
				receiver.setText(callParam.get(CALL_PARAM_TELNO));
				receiver.setFocusable(false);
				loadBtn.setVisibility(View.GONE);
				pttBtn.setVisibility(View.GONE);
				actionBar.setTitle(getResources().getString(R.string.sms_new_title));
			} else if(callParam.get(CALL_PARAM_TYPE).equals("ANSWER")) {
				receiver.setText(callParam.get(CALL_PARAM_TELNO));
				receiver.setFocusable(false);
				loadBtn.setVisibility(View.GONE);
				pttBtn.setVisibility(View.GONE);
				actionBar.setTitle(getResources().getString(R.string.sms_transfer_title));
			} else {
				String attachFile = callParam.get(CALL_PARAM_ATTACH).toString().trim();
				actionBar.setTitle(getResources().getString(R.string.sms_forward_title));
				letter.setText(callParam.get(CALL_PARAM_TEXT));
				
				if(attachFile.length() > 0) {
					mmsInformation.setAttachFile(attachFile);
					Util.addPreview(smsNew, mmsInformation.getAttachFileFullName(), attachLayer, true);
				}
			}
		}
		
		// Paired with the unregister call in onDestroy, so the receiver lives for the whole
		// activity.
		mCtx.registerReceiver(broadcastReceiver, new IntentFilter("com.dortevo.callMessage"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 19 expects a gallery image. getPathFromUri returns [path, size], and the size
		// string is what Property.isEnableAttach checks; a null intent or result ends in the
		// NullPointerException log.
		case 19:
			try {
				Uri currImageURI = data.getData();
				ArrayList<String> values = getPathFromUri(currImageURI);
				String file = values.get(0).toString();
	
				if(Property.isEnableAttach(values.get(1).toString().trim())) {
					mmsInformation.setAttachFile(file);
					Util.addPreview(smsNew, mmsInformation.getAttachFileFullName(), attachLayer, true);
				} else {
					Toast.makeText(mCtx, getResources().getString(R.string.mms_attach_error), Toast.LENGTH_SHORT).show();
				}
			} catch(NullPointerException e) {
				Log.i("EVERYTALK", "Load Gallery Error >> " + e.getMessage());
			}
			
			break;
		// Request 4 is the contact picker and 5 the PTT group picker. Each returned number is
		// added only if isAddReceiver reports it new, and an empty result just clears the typed
		// field.
		case 4:
			if(resultCode == Activity.RESULT_OK) {
				ArrayList<String> item = data.getStringArrayListExtra("return");
				
				if(item.size() > 0) {
					for(int i=0; i<item.size(); i++) {
						String telno = item.get(i).toString();

						if(!isAddReceiver(telno))
							addLayerView(telno);
					}
				} else {
					receiver.setText("");
				}
			}
			break;
		case 5:
			if(resultCode == Activity.RESULT_OK) {
				ArrayList<String> item = data.getStringArrayListExtra("return");

				if(item.size() > 0) {
					for(int i=0; i<item.size(); i++) {
						String telno = item.get(i).toString();

						if(!isAddReceiver(telno))
							addLayerView(telno);
					}
				} else {
					receiver.setText("");
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Reads the first row of a media query and returns the file path at index 0 and the size, as a
	 * decimal string, at index 1.
	 */
	private ArrayList<String> getPathFromUri(Uri uri) {
		String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
		ArrayList<String> values = new ArrayList<String>();

		CursorLoader cursorLoader = new CursorLoader(mCtx, uri, projection, null, null, null);
		Cursor cursor = cursorLoader.loadInBackground();

		cursor.moveToFirst();
		values.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
		values.add(Integer.toString(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE))));
		cursor.close();

		return values;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Bound on start and unbound on stop, so sipService and callManager stay null until
		// onServiceConnected runs.
		bindService(new Intent(mCtx, SipStackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mCtx.unbindService(serviceConnection);
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			callManager = sipService.callManager;

			// Kept once set. Until then myTelNo is null, and isAddReceiver cannot match the user's
			// own number.
			if(myTelNo == null)
				myTelNo = sipService.regInfo.myTelNo;

			// With PTT registered and a session in channel mode, the menu is swapped for the
			// compact button layout.
			if(sipService.isRegPtt && sipService.callManager.session != null)
				if(sipService.callManager.session.getIsChannelMode()) {
					sipService.controlMenu.hideMenuLayout();
					sipService.controlMenu.showBtnLayout();
				}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
			callManager = null;
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		isChangeActivity = false;
		
		if(sipService != null) {
			// The control menu is restored only while a channel is connected: the full menu if it
			// was open, nothing on the first resume after going home, and the buttons otherwise.
			if(sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0) {
				if(sipService.controlMenu.getIsShowMenu()) {
					sipService.controlMenu.showMenuLayout();
					sipService.isSelectedNotibar = false;
				} else if(isHomeKeyDown) {
					isHomeKeyDown = false;
				} else {
					sipService.controlMenu.showBtnLayout();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		if(sipService != null && sipService.callManager.session != null) {
			// An active send or receive marks the leave as an activity change, so the home-key
			// path below is not taken.
			if(sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend())
				isChangeActivity = true;
		}
		
		if(!isChangeActivity)
			isHomeKeyDown = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(isHomeKeyDown && sipService != null)
			sipService.controlMenu.hideMenuBtnLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
			isHomeKeyDown = false;
		
		return super.onKeyDown(keyCode, event);
	}
	
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both codes are handled in one receiver. A null callManager or lists land in the
			// catch and are only logged.
			int infoMsg = intent.getIntExtra("CALLINFO", -1);

			try {
				// PTT group list received
				if(infoMsg == 40) {
					// Stopping the group dialog starts the second step, the channel request. The
					// check on status keeps this chain from starting unless pttGroupRequest ran.
					pttGroup = callManager.groupList;

					if(status != null) {
						status.setRunnable(false);
						channelListRequest();
					}
				}

				// channel list received
				if(infoMsg == 31) {
					channelList = callManager.channelList;
					channelListName = callManager.channelNameList;
					
					if(status_ch != null)
						status_ch.setRunnable(false);
				}
			} catch (NullPointerException e) {
				Log.e("_ERROR", "SMSNEW BROADCASERECEIVER ERROR >> " + e.toString());
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mCtx.unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, IntentParam.INTENT_CALL_MEDIA_GALLERY, Menu.NONE, R.string.sms_attach_picture);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home: 
			finish();
			break;
		case IntentParam.INTENT_CALL_MEDIA_GALLERY:
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					IntentParam.INTENT_CALL_MEDIA_GALLERY);
			break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	private ProgressDialog progressDialog;
	private int sendCount, maxCount;
	private TsftpManage sftpManager;
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
			// Matches the what value given to status_ch in channelListRequest, and opens the group
			// picker with the groups and channels gathered; its result returns under request 5.
			case 16:
				Intent intent = new Intent(mCtx, SelectContact.class);
				intent.putExtra("call_mode", new String[] {getResources().getString(R.string.seekpttgroup_title_name), "P"});
				intent.putExtra("call_data", pttGroup);
				intent.putExtra("channelList", channelList);
				intent.putExtra("channelListName", channelListName);
				startActivityForResult(intent, 5);
			    break;
			}
		};
	};

	/**
	 * The result stays RESULT_CANCELED unless the thread below changes it. Setting media update to
	 * true before the thread starts is what makes its upload wait loop block.
	 */
	private void smsTransfer(final String message, final String attachMsg) {
		progressDialog = new ProgressDialog(SmsNew.this);
		progressDialog.setMax(receiverInfo.size());
		progressDialog.setCancelable(false);
		progressDialog.show();

		sendSmsFlag = true;
		setResultCode(Activity.RESULT_CANCELED);
		Property.setMediaUpdate(true);

		LayoutInflater inflater = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.sms_send_cmd_layer, null);
		progressDialog.setContentView(view);
		Button cancelButton = (Button)view.findViewById(R.id.sms_send_cancel_btn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only clears the flag. The worker notices it within one 100 ms sleep while
				// uploading, or before the next receiver while sending.
				sendSmsFlag = false;
			}
		});

		sendCount = 0;
		maxCount = receiverInfo.size();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isFault = false;

				// An upload is started only when an attachment name is set; without one the wait
				// loop is skipped and sftpManager stays null.
				if(mmsInformation.getAttachFileName().length() > 0) {
					Property.setSftpId("everytalk");
					Property.setSftpPw("SFTP_PASSWORD");
					sftpManager = UiCom.createSftp();
					UiCom.sftpOn(sftpManager, Property.getFtpIp(), true, mmsInformation.getAttachFileFullName(), mmsInformation.getRemoteFileName());
					
					// wait until the attachment upload ends or the user cancels
					while(sendSmsFlag && Property.isMediaUpdate()) {
						try {
							synchronized(this) {
								Thread.sleep(100);
							}
						} catch(InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Result codes: -1 when the upload did not finish, RESULT_FIRST_USER when it did,
				// and -2 when the user cancelled. A send with no attachment keeps RESULT_CANCELED.
				Property.setMediaUpdate(false);
				
				if(sendSmsFlag) {
					if(sftpManager != null) {
						if(!sftpManager.info.isFinish()) {
							isFault = true;
							setResultCode(-1);
						} else {
							setResultCode(Activity.RESULT_FIRST_USER);
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					isFault = true;
					setResultCode(-2);
				}
				
				if(!isFault) {
					// One receiver is handled per pass, with the send posted to the UI thread and
					// about 500 ms between passes. Three receivers take about 1.5 s, and a cancel
					// stops the remaining ones.
					while(sendSmsFlag && sendCount < maxCount) {
						final int index = sendCount++;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(callManager != null) {
									ReceiverInfo receiver = receiverInfo.get(index);
									receiver.setText(message);
									callManager.sendSms(receiver.getTelno(), message, attachMsg, mmsInformation.getAttachFileFullName());
								}
							}
						});

						try {
							synchronized (this) {
								wait(500);
							}
						} catch(Exception e) {
							Log.i("ERROR", "SMS SENDING ERROR : " + e.toString());
						}
					}
				}

				// The screen always closes after the sending phase, whether it failed, was
				// cancelled or completed; the upload manager is ended after that.
				progressDialog.dismiss();
				finish();
				
				try {
					if(sftpManager != null) {
						sftpManager.end();
					}
				} catch(NullPointerException e) {
					Log.e("EVERYTALK", "/SMSNEW TFTP OBJECT IS NULL > " + e.getMessage());
				} finally {
					sftpManager = null;
				}
			}
		}).start();
	}
	
	public void setResultCode(int value) {
		setResult(value);
	}
	
	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			// With text typed, the number is added here. Without text, the contact picker opens,
			// and the flags are set so leaving is not read as going home.
			case R.id.sms_new_receiver_load:
				if(addMode) {
					String telno = receiver.getText().toString().trim();

					if(!isAddReceiver(telno))
						addLayerView(telno);
					else
						Toast.makeText(mCtx, getResources().getString(R.string.data_input_error), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getApplicationContext(), SelectContact.class);
					intent.putExtra("call_mode", new String[] {getResources().getString(R.string.seekcontact_title_name), "N"});
					startActivityForResult(intent, 4);

					isChangeActivity = true;
					isHomeKeyDown = false;
				}

				receiver.setText("");
				break;
			case R.id.sms_new_pttgroup_load:
				if(sipService != null && sipService.isRegPtt) {
					pttGroupRequest();
					
					isChangeActivity = true;
					isHomeKeyDown = false;
				} else {
					Toast.makeText(smsNew, getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.sms_new_send_btn:
				if(sipService != null && sipService.isRegPtt) {
					// A remote attachment name sends at once, even with an empty message and
					// without the receiver count check made in the branch below.
					if(!mmsInformation.getRemoteFileName().equalsIgnoreCase("")) {
						final String attachMsg = Property.CRLF+"<&attach://"+ mmsInformation.getRemoteFileName() +"&>";
						String message = "";
						
						if(letter.length() > 0) {
							message = letter.getText().toString().trim();
						}
						
						smsTransfer(message, attachMsg);
						return;
					}

					if(letter.length() > 0) {
						if(receiverInfo.size() > 0) {
							final String message = letter.getText().toString().trim();
							final String attachMsg;
							
							if(mmsInformation.getAttachFileName().length() > 0) {
								attachMsg = Property.CRLF+"<&attach://"+ mmsInformation.getRemoteFileName() +"&>";
							} else {
								// Without an attachment, the message still carries an attach
								// marker, holding the literal "empty".
								attachMsg = Property.CRLF+"<&attach://empty&>";
							}
							
							smsTransfer(message, attachMsg);
						} else {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.send_sms_receiver_error), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(mCtx, getResources().getString(R.string.input_sms_error), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(smsNew, getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				// dynamically added receiver button
				msgYesNo(v.getId());
				break;
			}
		}
	};

	/**
	 * Resets pttGroup, replaces any open status dialog, and after 100 ms starts the dialog and the
	 * group request. The reply comes back as broadcast code 40.
	 */
	private void pttGroupRequest() {
		pttGroup = new ArrayList<String>();
		
		if(status != null) {
			status.close();
			status = null;
		}
		
		status = new StatusDialog(mCtx, mHandler);
		status.setInterval(100);
		status.setStep(5);
		status.setMessage("Ptt Group Request..");

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					status.start();

					if(callManager != null) {
						callManager.groupRequest(false);
					}
				} catch(Exception e) {
					Log.e("_ERROR", "PTT-GROUP REQUEST ERROR >> " + e.toString());
				}
			}
		}, 100);
	}

	/**
	 * Second step of the PTT chain, called from the broadcast receiver. Its dialog carries what
	 * 16, which mHandler turns into the group picker.
	 */
	private void channelListRequest() {
		channelList = new ArrayList<String>();
		channelListName = new ArrayList<String>();

		if(status_ch != null) {
			status_ch.close();
			status_ch = null;
		}

		status_ch = new StatusDialog(mCtx, mHandler);
		status_ch.setInterval(100);
		status_ch.setWhat(16);
		status_ch.setStep(5);
		status_ch.setMessage("Channel List Request..");

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					status_ch.start();
					if(callManager != null) {
						callManager.groupRequest(true);
					}
				} catch(Exception e) {
					Log.e("_ERROR", "PTT-GROUP REQUEST ERROR >> " + e.toString());
				}
			}
		}, 100);
	}
	
	private final TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable arg0) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The load button switches icon only when addMode actually changes. Twenty or more
			// characters only shows a toast, and the text is not cut.
			if(s.length() > 0) {
				if(!addMode) {
					addMode = true;
					loadBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_plus));
					loadBtn.invalidate();
				}
				
				if(s.length() >= 20)
					Toast.makeText(mCtx, mCtx.getResources().getString(R.string.txt_input_max_length),
							Toast.LENGTH_SHORT).show();
			} else {
				if(addMode) {
					addMode = false;
					loadBtn.setImageDrawable(getResources().getDrawable(R.drawable.icon_seek));
					loadBtn.invalidate();
				}
			}
		}
	};
	
	private void msgYesNo(final int _id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.data_delete_notify)
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Removes only the first entry whose button id matches, then rebuilds every
					// row from receiverInfo, since later rows may now hold more buttons.
					if(receiverInfo.size() > 0) {
						for(int i=0; i<receiverInfo.size(); i++) {
							if(receiverInfo.get(i).getViewId() == _id) {
								receiverInfo.remove(i);
								break;
							}
						}

						reLoadLayerView();
					}

					dialog.dismiss();
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Each row is attached to receiverLayer as soon as it is created, so rows appear in the order
	 * they are made.
	 */
	LinearLayout newLayer() {
		LinearLayout linear = new LinearLayout(mCtx);
		linear.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linear.setOrientation(LinearLayout.HORIZONTAL);
		receiverLayer.addView(linear);

		return linear;
	}
	
	private void addLayerView(String telno) {
		if(linearArray == null)
			linearArray = new ArrayList<LinearLayout>();
		
		if(receiverTitle.getText().length() == 0)
			receiverTitle.setText(getResources().getString(R.string.sms_new_receiver_title));
		
		Button button = new Button(mCtx);

		button.setText(Util.getUserName(mCtx, telno));
		button.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		// The tag and id are both incremented before use, so after a rebuild the tags count again
		// from 1 while the ids keep rising.
		button.setTag(++_viewTag);
		button.setId(++_viewId);
		button.setOnClickListener(mClickListener);
		
		// For a number already in receiverInfo, as during a rebuild, this updates its tag, id and
		// button instead of adding a duplicate.
		addReceiverInfo(telno, false, _viewTag, _viewId, button);

		try {
			// wrap to a new row when the button doesn't fit the current one
			if(receiverLayer.getWidth() - _magicNumber > layerWidth + button.getMeasuredWidth()) {
				layerWidth += button.getMeasuredWidth();
	
				if(linearArray.size() == 0)
					linearArray.add(newLayer());
			} else {
				layerWidth = button.getMeasuredWidth();
				linearArrayIndex = linearArray.size();
				linearArray.add(newLayer());
			}
			
			LinearLayout linear = linearArray.get(linearArrayIndex);
			linear.addView(button);
		} catch(NullPointerException e) {
			Log.e("_ERROR", "SMS_NEW ADD VIEW ERROR >> " + e.toString());
		}
	}
	
	/**
	 * addLayerView finds each number already present, so rebuilding reuses the existing entries
	 * and only renews their buttons, tags and ids.
	 */
	private void reLoadLayerView() {
		clearLayer();

		if(receiverInfo.size() > 0) {
			for(int i=0; i<receiverInfo.size(); i++)
				addLayerView(receiverInfo.get(i).getTelno().toString().trim());
		}
	}
	
	/**
	 * Resets the row counters and drops the row list; addLayerView creates a new list on its next
	 * call. When no row exists, nothing is reset.
	 */
	private void clearLayer() {
		if(linearArray.size() > 0) {
			_viewTag = 0;
			layerWidth = 0;
			linearArrayIndex = 0;
			for(int i=0; i<linearArray.size(); i++)
				linearArray.get(i).removeAllViews();
			
			receiverLayer.removeAllViews();
			linearArray = null;
		}
	}

	/**
	 * Returns true when the number is the user's own or is already listed, which callers treat as
	 * "do not add". Stored numbers are trimmed before they are compared.
	 */
	private boolean isAddReceiver(String _telno) {
		boolean isData = false;
		
		if(!_telno.equals(myTelNo)) {
			if(receiverInfo.size() > 0) {
				for(int i=0; i<receiverInfo.size(); i++) {
					if(receiverInfo.get(i).getTelno().trim().equals(_telno)) {
						isData = true;
						break;
					}
				}
			}
		} else {
			isData = true;
		}
		
		return isData;
	}
	
	/**
	 * The _viewTag and _viewId parameters shadow the fields. The button is replaced only when v is
	 * non-null.
	 */
	private void addReceiverInfo(String telno, boolean isPtt, int _viewTag,
			int _viewId, Button v) {
		ReceiverInfo info = null;
		boolean isNew = true;
		
		if(receiverInfo.size() > 0) {
			for(int i=0; i<receiverInfo.size(); i++) {
				if(receiverInfo.get(i).getTelno().equals(telno)) {
					info = receiverInfo.get(i);
					isNew = false;
					break;
				}
			}
		}
		
		if(isNew)
			info = new ReceiverInfo(telno, isPtt);
		
		info.setTag(_viewTag);

		if(v != null)
			info.setView(v);
		
		info.setViewId(_viewId);

		if(isNew)
			receiverInfo.add(info);
	}
	
	/**
	 * One entry per receiver number. The button id ties an entry to its on-screen button, and text
	 * is set to the message when that receiver's send is posted.
	 */
	class ReceiverInfo {
		private String name, telno;
		private boolean isPtt = false;
		private int _objId, _tag;
		private Button buttonObj;
		private String text = "";
		
		ReceiverInfo(String _telno, boolean _isPtt) {
			// The display name is resolved once here, so later changes to the contact are not
			// reflected in this entry.
			this.name = Util.getUserName(mCtx, _telno);
			this.telno = _telno;
			this.isPtt = _isPtt;
		}

		String getName() {
			return name;
		}

		String getTelno() {
			return telno;
		}
		
		boolean isPtt() {
			return isPtt;
		}
		
		void setText(String _text) {
			text = _text;
		}
		
		void setView(Button btn) {
			buttonObj = btn;
		}
		
		String getText() {
			return text;
		}
		
		void setViewId(int _id) {
			_objId = _id;
		}
		
		void setTag(int tag) {
			_tag = tag;
		}

		Button getView() {
			return buttonObj;
		}
		
		int getViewId() {
			return _objId;
		}
		
		int getTag() {
			return _tag;
		}
	}
}
