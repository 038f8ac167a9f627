/*
 * Shows one directory contact, looked up in the csvcontacts table by the "telnum" extra, and
 * offers SMS, FMC voice or video calls, a cell call, an internal call and email for it. The
 * activity binds SipStackService from onStart to onStop, and the click listener and the lifecycle
 * methods read the shared sipService reference. onUserLeaveHint sets isHomeKeyDown, onPause reads
 * it, and onResume consumes it to decide which control-menu layout to show. The "call_mode" icon
 * id chooses between the PBX and the PTT call paths.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CsvContactsInfo extends Activity {
    private ActionBar actionBar = null;
    
    String called = "";
    /**
     * Read from the "call_mode" extra, with 1 as the default. Only a value equal to
     * R.drawable.top_btn_fmc takes the PBX branch, so the default and any other id take the PTT
     * branch.
     */
    private int _iconId;
    /**
     * Set true only when the user leaves while the service is bound and no session is sending or
     * receiving. That guarantees sipService was non-null at that moment, and onPause relies on
     * this when it skips the null check.
     */
    private boolean isHomeKeyDown = false;
    
    private ImageView photoView = null;
    private TextView groupTextView = null;
    private TextView positionTextView = null;
    private TextView nameTextView = null;
    private TextView fmcTextView = null;
    private TextView cellNumTextView = null;
    private TextView interNumTextView = null;
    private TextView emailTextView = null;
    
    private ImageButton fmcSmsBtn = null;
    private ImageButton fmcVideoCallBtn = null;
    private ImageButton fmcCallBtn = null;
    private ImageButton cellCallBtn = null;
    private ImageButton interCallBtn = null;
    private ImageButton emailBtn = null;
    
    private EditText editText = null;
    
    /**
     * This reference is null until the asynchronous bind completes, so the first onCreate and
     * onResume can run before it is set.
     */
    private SipStackService sipService = null;
    
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // SERVICE DISCONNECTED
        public void onServiceDisconnected(ComponentName name) {
            sipService = null;
        }

        // SERVICE CONNECTED
        public void onServiceConnected(ComponentName name, IBinder service) {
            // sipService is non-null only between connect and disconnect. Some lifecycle methods
            // below use it without a null check, so they rely on the bind finishing first.
            sipService = ((SipStackService.SipStackServiceBinder) service).getService();
            
            // When registered for PTT and the current session is in channel mode, the menu layout
            // is swapped for the button layout.
            if (sipService.isRegPtt) {
                if (sipService.callManager.session != null && sipService.callManager.session.getIsChannelMode()) {
                    sipService.controlMenu.hideMenuLayout();
                    sipService.controlMenu.showBtnLayout();
                }
            }
        }
    };
    
    @Override
    protected void onStart() {
        super.onStart();
        // The bind is made on every start and paired with the unbind in onStop. BIND_AUTO_CREATE
        // creates the service if it is not running, and onServiceConnected arrives later on the
        // main thread.
        bindService( new Intent( this, SipStackService.class ), serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onStop(){
        super.onStop();
        
        // onServiceDisconnected runs only when the connection is lost, not on this unbind, so
        // sipService is not cleared here.
        unbindService( serviceConnection );
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Runs only after onUserLeaveHint has set the flag, which it does only while sipService is
        // non-null.
        if (isHomeKeyDown)
            sipService.controlMenu.hideMenuBtnLayout();
    }
    
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // A null session counts as idle. For example, a bound service whose session reports
        // getIsSend() true leaves the flag false, while a bound service with no session sets it
        // true.
        if (sipService == null || (sipService.callManager.session != null && (sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend())))
            isHomeKeyDown = false;
        else
            isHomeKeyDown = true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.csvcontact_info);
        
        actionBar = getActionBar();
        try {
            // The try only covers reading the extra and setting the icon.
            _iconId = getIntent().getIntExtra("call_mode", 1);
            actionBar.setIcon(_iconId);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // setDisplayOptions(int) replaces the whole flag set, so after this call only
        // DISPLAY_SHOW_HOME is on.
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_HOME);
        
        photoView = (ImageView)findViewById(R.id.csvcontact_info_photo);
        groupTextView = (TextView)findViewById(R.id.csvcontact_info_group);
        positionTextView = (TextView)findViewById(R.id.csvcontact_info_position);
        nameTextView = (TextView)findViewById(R.id.csvcontact_info_name);

        fmcTextView = (TextView)findViewById(R.id.csvcontact_fmc_number);
        cellNumTextView = (TextView)findViewById(R.id.csvcontact_cell_number);
        interNumTextView = (TextView)findViewById(R.id.csvcontact_inter_number);
        emailTextView = (TextView)findViewById(R.id.csvcontact_email);
        
        fmcSmsBtn = (ImageButton)findViewById(R.id.csvcontact_fmc_sms);
        // All six buttons share btnOnClickListener, which chooses the action by the clicked view's
        // id.
        fmcSmsBtn.setOnClickListener(btnOnClickListener);
        
        fmcVideoCallBtn = (ImageButton)findViewById(R.id.csvcontact_fmc_video_call);
        fmcVideoCallBtn.setOnClickListener(btnOnClickListener);
        
        fmcCallBtn = (ImageButton)findViewById(R.id.csvcontact_fmc_call);
        fmcCallBtn.setOnClickListener(btnOnClickListener);
        
        cellCallBtn = (ImageButton)findViewById(R.id.csvcontact_cell_call);
        cellCallBtn.setOnClickListener(btnOnClickListener);
        
        interCallBtn = (ImageButton)findViewById(R.id.csvcontact_inter_call);
        interCallBtn.setOnClickListener(btnOnClickListener);
        
        emailBtn= (ImageButton)findViewById(R.id.csvcontact_email_send);
        emailBtn.setOnClickListener(btnOnClickListener);
        
        editText = (EditText)findViewById(R.id.csvcontact_edittext);

        // The photo comes from the intent extra, not from the looked-up row. If loading or
        // rounding yields null, or no extra is given, the default member icon is shown.
        String photo = getIntent().getStringExtra("history_callphoto");
        
        if (photo != null) {
            Bitmap bm = Util.loadThumbnail(getApplicationContext(), photo);
            bm = Util.getRoundBitmap(bm);

            if(bm != null) 
                photoView.setImageBitmap(bm);
            else {
                photoView.setImageResource(R.drawable.icon_list_member); 
            }
        }
        else {
            photoView.setImageResource(R.drawable.icon_list_member);
        }
        
        
        // A missing extra arrives as null, and String.valueOf in searchCsvContact turns that into
        // the text "null".
        String fmc_number = getIntent().getStringExtra("telnum");

        searchCsvContact(fmc_number);
        
        // These checks must run after searchCsvContact so that they see the looked-up values. The
        // SMS and video buttons are never hidden here.
        if (fmcTextView.getText().toString().isEmpty()) {
            fmcCallBtn.setVisibility(View.GONE);
        }

        if (cellNumTextView.getText().toString().isEmpty()) {
            cellCallBtn.setVisibility(View.GONE);
        }
        
        if (interNumTextView.getText().toString().isEmpty()) {
            interCallBtn.setVisibility(View.GONE);
        }
        
        if (emailTextView.getText().toString().isEmpty()) {
            emailBtn.setVisibility(View.GONE);
        }
    }
    
    /**
     * Finds contacts whose fmc_number contains the given text anywhere, sorts them by fmc_number,
     * and copies only the first row into the views. For example, "1234" matches both "1234" and
     * "01012345678", and string order puts "01012345678" first.
     */
    private void searchCsvContact(String fmc_number) {
        DbAdapter dbAdapter = new DbAdapter(getApplicationContext(), "csvcontacts");
        dbAdapter.open();
        // 작은따옴표 이스케이프 (SQL 문자열 리터럴)
        String keyword = String.valueOf(fmc_number).replace("'", "''");
        String sql_query = "select * from csvcontacts where fmc_number like '%"+keyword+"%' order by fmc_number";
        
        // The cursor and the adapter are both closed in the finally block, whether a row was found
        // or not.
        Cursor c = dbAdapter.fetchData(sql_query);
        try {

        // With no matching row, the views keep whatever the layout gave them.
        if (c.getCount() > 0) {
            c.moveToFirst();
            // The photo_uri and mode columns are read into the object, but nothing below displays
            // them.
            CsvContacts csv = new CsvContacts(c.getInt(c.getColumnIndex("_id")),
                    c.getString(c.getColumnIndex("kcode")), 
                    c.getString(c.getColumnIndex("gcode")), 
                    c.getString(c.getColumnIndex("groupname")), 
                    c.getString(c.getColumnIndex("fmc_number")), 
                    c.getString(c.getColumnIndex("position")),
                    c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("cell_number")), 
                    c.getString(c.getColumnIndex("inter_number")), 
                    c.getString(c.getColumnIndex("email")),
                    c.getString(c.getColumnIndex("photo_uri")),
                    c.getInt(c.getColumnIndex("mode")));

            groupTextView.setText(csv.getGroupName());
            positionTextView.setText(csv.getPosition());
            nameTextView.setText(csv.getName());
            fmcTextView.setText(csv.getFmcNumber());
            cellNumTextView.setText(csv.getCellNumber());
            interNumTextView.setText(csv.getInterNumber());
            emailTextView.setText(csv.getEmail());
        }
        
        } finally {
            c.close();
            dbAdapter.close();
        }
    }
    
    private View.OnClickListener btnOnClickListener = new View.OnClickListener()  {
        public void onClick(View v)  {
            switch (v.getId()) {
                case R.id.csvcontact_fmc_sms:
                    Intent smsIntent = new Intent(getApplicationContext(), SmsNew.class);
                    // CLEAR_TOP together with SINGLE_TOP reuses an existing SmsNew instance on the
                    // task's stack instead of stacking a new one.
                    smsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    
                    // SmsNew receives the list ["NEW", "", number] under the "call_mode" key, as a
                    // string list rather than the int used for this activity.
                    ArrayList<String> parameter = new ArrayList<String>();
                    parameter.add("NEW");
                    parameter.add("");
                    parameter.add(fmcTextView.getText().toString());
                    
                    smsIntent.putStringArrayListExtra("call_mode", parameter);
                    startActivity(smsIntent);
                    break;

                case R.id.csvcontact_fmc_video_call:
                    // The PBX branch requires isRegPbx and passes 2. The PTT branch requires
                    // isRegPtt, passes 4 and sets the private flag. When the required registration
                    // is missing, or the service is not yet bound, a toast is shown and no call
                    // starts.
                    if (_iconId == R.drawable.top_btn_fmc) {
                        if (sipService != null && sipService.isRegPbx) {
                            // The static call info and flags are set before VideoCall is started.
                            _Phone._setCallInfo(2, "", fmcTextView.getText().toString());
                            _Phone._setVideo(true);
                            startActivity(new Intent(getApplicationContext(), VideoCall.class));
                        }
                        else
                            Toast.makeText( getApplicationContext(), getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT ).show();
                    }
                    else {
                        if (sipService != null && sipService.isRegPtt) {
                            _Phone._setCallInfo(4, "", fmcTextView.getText().toString());
                            _Phone._setVideo(true);
                            _Phone._setPrivate(true);
                            startActivity(new Intent(getApplicationContext(), VideoCall.class));
                        }
                        else
                            Toast.makeText( getApplicationContext(), getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT ).show();
                    }
                    break;
                    
                case R.id.csvcontact_fmc_call:
                    // This is the same PBX or PTT choice as the video branch, minus the video
                    // flag.
                    if (_iconId == R.drawable.top_btn_fmc) {
                        if (sipService != null && sipService.isRegPbx) {
                            _Phone._setCallInfo(2, "", fmcTextView.getText().toString());
                            startActivity(new Intent(getApplicationContext(), VoiceCall.class));
                        }
                        else
                            Toast.makeText( getApplicationContext(), getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT ).show();
                    }
                    else {
                        if (sipService != null && sipService.isRegPtt) {
                            _Phone._setCallInfo(4, "", fmcTextView.getText().toString());
                            _Phone._setPrivate(true);
                            startActivity(new Intent(getApplicationContext(), VoiceCall.class));
                        }
                        else
                            Toast.makeText( getApplicationContext(), getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT ).show();
                    }
                    break;
                    
                case R.id.csvcontact_cell_call:
                    // ACTION_CALL places the call directly instead of opening the dialer, and it
                    // needs the CALL_PHONE permission.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:"+ cellNumTextView.getText().toString())); 
                    startActivity(intent);
                    break;
                    
                case R.id.csvcontact_inter_call:
                    // The internal number always takes the type 2 path, with no registration check
                    // and no look at _iconId.
                    _Phone._setCallInfo(2, "", interNumTextView.getText().toString());
                    startActivity(new Intent(getApplicationContext(), VoiceCall.class));
                    break;
                    
                case R.id.csvcontact_email_send:
                    // ACTION_SEND with text/plain may offer any app that accepts plain text, not
                    // only mail apps.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);

                    emailIntent.setType("text/plain");

                    String[] receivers = new String[]{ emailTextView.getText().toString() };
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receivers);

                    startActivity(emailIntent);
                    break;
            }
        }
    };
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // This runs only when the service is bound, has at least one channel and has a connected
        // channel position of 0 or more. If the menu was showing, it is restored and the
        // notification-bar selection is cleared. Otherwise the button layout is shown, except on
        // the first resume after a home-key exit, which only consumes the flag.
        if (sipService != null && sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0) {
            if (sipService.controlMenu.getIsShowMenu()) {
                sipService.controlMenu.showMenuLayout();
                sipService.isSelectedNotibar = false;
            } else {
                // 홈버튼으로 나갔다 돌아온 경우 버튼 레이아웃을 표시하지 않음
                if (isHomeKeyDown) 
                    isHomeKeyDown = false;
                else
                    sipService.controlMenu.showBtnLayout();
            }
        }
        
        // Each resume creates a new Timer thread. The task runs once after 100 ms on that thread
        // and then cancels the timer, which ends the thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                    Util.hideSoftKeyboard(getApplicationContext(), editText);
                    timer.cancel();
            }
        }, 100);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override   
    public boolean dispatchKeyEvent(KeyEvent event) {   
        // finish() is called for both the down and the up event of the back key, and the event
        // still goes on to the default dispatch.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
           finish();

        return super.dispatchKeyEvent(event);
    }  
}
