/*
 * An Android activity that switches between a dialer, a call history list and a contact list,
 * chosen from the action-bar menu and recorded in itemPosition; loadForm rebuilds the chosen
 * screen each time. The call_mode extra picks between an FMC flavour (5) and a PTT flavour (any
 * other value), which changes the dialer layout, the history filter, the contact sources and the
 * call path each button takes. Data is read through short-lived DbAdapter instances kept in the
 * shared dbAdapter field, and the shared sql_query field carries the query from the method that
 * builds it to the method that runs it. Calls start by setting static _Phone call info and
 * launching VoiceCall or VideoCall, gated on the registration flags of the bound SipStackService.
 * PTT group lists arrive through a broadcast and are rendered when mHandler receives the status
 * message.
 */
package com.dortevo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Implements OnTaskCompleted with an empty callback; the contact sync passes its own anonymous
 * listener instead of this activity.
 */
public class SipPhone extends Activity implements OnTaskCompleted
{
	/**
	 * Alias for the activity, used as the Context for adapters, toasts and intents, including
	 * inside anonymous and inner classes where `this` would mean the inner object.
	 */
	private Context mCtx = this;
	
	/**
	 * Shared database handle. Most readers replace it with a new DbAdapter on the table they need
	 * and close it in a finally block, so nothing should assume it is open between calls.
	 * searchContact, searchPhoneBook and searchGroupContact are the exceptions: they read from it
	 * and expect the caller to have opened it.
	 */
	private DbAdapter dbAdapter ;
	private EditText seekUser;
	private TextView display;
	private Menu _menu;
	private LinearLayout contactEmptyLayer, historyEmptyLayer;
	/**
	 * Rows built by searchHistory; the history item click listener indexes this list by row
	 * position, so it must be the same list the adapter shows.
	 */
	private ArrayList<CallHistory> historyItems;
	private ListView historyList;
	private ListView contactInfoList;
	/**
	 * Contacts last given to the contact list; the item click listener indexes it by row position.
	 */
	private ArrayList<Person> persons;
	private ContactSync contactSync;
	
	private Spinner pttTypeList;
	private Spinner callType;
	private Spinner mExpandableSpinner;
	private ExpandableListView numberlist;
	private ExpandableListView mExListView;
	private ContactGroupAdapter mGroupAdapter;
	
	/**
	 * Dates that have already received a header in the history list. searchHistory resets it, so
	 * each load starts with no headers and only the first row of each stdate shows its date.
	 */
	private ArrayList<String> insStdate;
	private StatusDialog status;
	private int itemPosition = 0;
	/**
	 * Concatenation of the first-sound characters that already have a header in the contact list.
	 * ContactDbAdapter appends to it and shows a header only when a row's character is not yet
	 * present, so every fresh load resets it to empty first.
	 */
	private String hangulCode = "";
	/**
	 * Number typed on the dialer. The display TextView mirrors it, and the call keys read it.
	 */
	private String sDisplay = "";
	/**
	 * Position chosen in the PTT contact spinner. 1 (PTT_CONTACT_TYPE_PRIVATE) shows personal
	 * contacts; any other value shows the PTT group list and hides the contact edit menu items.
	 */
	private int pttContactType = 0;
	private boolean isEmergency = false;
	private boolean isRecord = false;
	private ArrayList<ContactInfo> seekedContactList;
	
	/**
	 * Last built SQL text, shared between the code that builds a query and the method that runs
	 * it; it is overwritten by almost every load.
	 */
	private String sql_query = "";
	
	/**
	 * Message codes for mHandler. Only PTTGROUP and SEARCH_HISTORY have a case in handleMessage.
	 */
	private static final int HANDLE_MSG_PTTGROUP = 1;
	private static final int HANDLE_MSG_SEARCH_HISTORY = 2;
	private static final int HANDLE_MSG_PTTMEMBER = 3;
	private static final int HANDLE_MSG_FMCCONTACT = 4;
	
	/**
	 * Compared with pttContactType, the PTT spinner position.
	 */
	private static final int PTT_CONTACT_TYPE_PRIVATE = 1;
	/**
	 * Compared with selectContactType, the FMC spinner position; 0 is the personal contact view.
	 */
	private static final int PERSONAL_CONTACT_TYPE_PRIVATE = 0;
	/**
	 * updateDisplay appends only while the text is at most 24 characters, so 24 characters plus
	 * one digit gives 25, after which further key presses are ignored.
	 */
	private static final int MAX_DISPLAY_LENGTH = 24;
	
	/**
	 * %s takes a where clause. Grouping by called, stdate and type collapses repeated calls to one
	 * number on one day and of one type into a single row whose count column holds how many. For
	 * example, three type-1 calls to 1001 on the same day become one row with count 3. Rows are
	 * ordered by _id descending.
	 */
	private static final String CALL_HISTORY_QUERY = "select *, count( called ) as count from callhistory %s group by called, stdate, type order by _id desc";
	/**
	 * Positions in the String[9] passed to CallHistory; its constructor reads the array in this
	 * same order.
	 */
	private static final int CALL_ITEM_NAME = 0;
	private static final int CALL_ITEM_CALLED = 1;
	private static final int CALL_ITEM_STDATE = 2;
	private static final int CALL_ITEM_STTIME = 3;
	private static final int CALL_ITEM_DUTIME = 4;	
	private static final int CALL_ITEM_TYPE = 5;
	private static final int CALL_ITEM_CALLTYPE = 6;
	private static final int CALL_ITEM_PTTMODE = 7;
	private static final int CALL_ITEM_COUNT = 8;
	
	/**
	 * PTT private/group toggle on the dialer. False shows the key_ptt_group_on image, and the
	 * value is passed to _Phone._setPrivate for calls.
	 */
	private boolean lprivate = false;

	/**
	 * Last history filter spinner position; the spinner listener reloads only when the new
	 * position differs from this one.
	 */
	private int selectedTypePosition = 0;
	/**
	 * FMC contact spinner position: 0 is personal contacts, any other value is the group view.
	 * ContactDbAdapter also reads it to choose between a real photo and the generic icon.
	 */
	private int selectContactType = 0;
	private boolean isSearchGroupMember = false;
	
	/**
	 * Static, so the mode from the most recent launch intent is shared by every instance of the
	 * class.
	 */
	private static int callMode;
	/**
	 * Set when this activity itself starts another screen or a call is active, so onUserLeaveHint
	 * does not treat the switch as a home key press.
	 */
	private boolean isChangeActivity = false;
	/**
	 * Set by onUserLeaveHint when the user leaves by other means; onPause then hides the service's
	 * menu button layout.
	 */
	private boolean isHomeKeyDown = false;
	/**
	 * Set after a speed dial call starts; the next updateDisplay or onResume clears the dialer
	 * text.
	 */
	private boolean isLongSpeedDial = false;
	
	/**
	 * Indices into the first three menu items and into changeItemIcon's image arrays, so the
	 * menu's item order must match them.
	 */
	private static final int PHONE_ITEM_DIAL = 0;
	private static final int PHONE_ITEM_HISTORY = 1;
	private static final int PHONE_ITEM_CONTACTS = 2;
	
	/**
	 * Clear icon shown at the right edge of seekUser while it has text; created in contactForm
	 * with explicit bounds.
	 */
	private Drawable imgCloseButton;
	
	/**
	 * Main-thread handler. PTTGROUP renders the stored group list unfiltered. SEARCH_HISTORY shows
	 * the rows searchHistory built, adding the empty-state view when there are none.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case HANDLE_MSG_PTTGROUP:
					
					loadPttGroup("");
					break;
					
				case HANDLE_MSG_SEARCH_HISTORY:
				
					// Existing empty-state views are removed first, so repeated loads do not stack
					// several "no logs" views.
					historyEmptyLayer.removeAllViews();
					
					if(historyItems.size() == 0)
						addEmptyLayer(historyEmptyLayer);
					
					setHistoryAdapter(historyItems, historyList);
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Set in onServiceConnected and cleared on disconnect, so it is null until binding completes.
	 * Many handlers dereference it directly and therefore rely on the service being bound by the
	 * time the user acts.
	 */
	private SipStackService sipService = null;
	private CallManager callManager = null;
	/**
	 * True only for a 320x508 dp configuration. When set, the *_other layouts and the fixed pixel
	 * widths in ContactDbAdapter are used.
	 */
	private boolean isScreen480x800 = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Every fresh start opens on the dialer; loadForm runs later, from onCreateOptionsMenu.
        itemPosition = PHONE_ITEM_DIAL;
        
        ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);	//홈아이콘 클릭 유무
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
		
		Configuration config = getResources().getConfiguration();
		
		// An exact match on both dimensions is required; any other size uses the standard layouts.
		if((config.screenHeightDp == 508) && (config.screenWidthDp == 320))
		{
			isScreen480x800 = true;
		}
		
		// Defaults to 1 when the extra is absent. Only 5 is tested here, so a missing extra gives
		// the PTT icon and PTT behaviour.
		callMode = getIntent().getIntExtra("call_mode", 1);
		
		if(callMode == 5)
		{
			actionBar.setIcon(R.drawable.top_btn_fmc);
		}
		
		else
		{
			actionBar.setIcon(R.drawable.top_btn_ptt_back);
		}
		
		// Registered here and unregistered in onDestroy, so group list replies are received for
		// the whole life of the activity, even while it is stopped.
		mCtx.registerReceiver(broadcastReceiver, new IntentFilter("com.dortevo.callMessage"));
		
    }
    
    @Override
	protected void onStart() 
	{
		super.onStart();
		// Binding in onStart and unbinding in onStop means sipService is available only while the
		// activity is visible and the connection has completed.
		bindService(new Intent(mCtx, SipStackService.class), serviceConnection, BIND_AUTO_CREATE);
	}
    
    @Override
	protected void onStop() 
	{
		super.onStop();
		mCtx.unbindService(serviceConnection);
	}
    
    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	mCtx.unregisterReceiver(broadcastReceiver);
    	
    	// The field is reset to the dialer index.
    	itemPosition = 0;
    	
        if(dbAdapter != null)
		{
			dbAdapter.close();
			dbAdapter = null;
		}
        
        // Only a sync task that is still running is cancelled; getStatus().toString() yields the
        // AsyncTask.Status enum name.
        if(contactSync != null && contactSync.getStatus().toString().equals("RUNNING"))
        {
        	contactSync.cancel(true);
        }
    }
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) //전화번호 입력하는 중에는 좌측상단 메뉴가 표시되지 않도록...
	{	
		if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU) && (itemPosition == PHONE_ITEM_DIAL))
			return true;
		
		// In PTT mode the contacts screen also swallows MENU while the group list is shown,
		// matching the edit items that loadForm leaves hidden there.
		if(callMode == 6 && pttContactType != PTT_CONTACT_TYPE_PRIVATE)
		{
			if(itemPosition == PHONE_ITEM_CONTACTS && (event.getKeyCode() == KeyEvent.KEYCODE_MENU))
				return true;
		}
		
		return super.dispatchKeyEvent(event);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The first screen is built here rather than in onCreate because loadForm toggles menu
		// item visibility and needs _menu to exist.
		getMenuInflater().inflate(R.menu.phonemenu, menu);
		_menu = menu;		
		loadForm();
		
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent;
	    switch (item.getItemId()) 
	    {
	    	case android.R.id.home:
	    		finish();
	    		break;
	    	
	    	case R.id.phone_cmd_dial:
	    		
	    		// Reloading only when the tab changes avoids rebuilding the current screen and
	    		// losing typed text.
	    		if(itemPosition != PHONE_ITEM_DIAL)
	    		{
	    			itemPosition = PHONE_ITEM_DIAL;
	    			changeItemIcon(item);
	    			loadForm();
	    		}
	    		
	    		break;
	    	case R.id.phone_cmd_history:
	    		
	    		if(itemPosition != PHONE_ITEM_HISTORY)
	    		{
	    			itemPosition = PHONE_ITEM_HISTORY;
	    			changeItemIcon(item);
	    			loadForm();
	    		}
	    		
	    		break;
	    	case R.id.phone_cmd_contacts:
	    		
	    		if(itemPosition != PHONE_ITEM_CONTACTS)
	    		{
	    			itemPosition = PHONE_ITEM_CONTACTS;
	    			changeItemIcon(item);
	    			loadForm();
	    		}
	    		
	    		break;
	            
	        case R.id.phone_cmd_history_delete:
	        	
	        	// Opens only when the history list has rows. The array carries the current filter
	        	// query, callMode and an icon resource id; the icon entry is set to the PTT back
	        	// icon in PTT mode.
	        	if(historyList.getAdapter().getCount() > 0)
	        	{
	        		String[] param ={sql_query, Integer.toString(callMode), Integer.toString(R.drawable.top_btn_fmc)};
		        	    
		        	intent = new Intent(this, History_Delete.class);
		        	intent.putExtra("history", param);
		        	
		        	if(callMode == 6)
						param[2] = Integer.toString(R.drawable.top_btn_ptt_back);
		        	
		        	// Request codes 6–9 and 21–23 are matched in onActivityResult to decide what
		        	// to reload.
		        	startActivityForResult(intent, 9);
	        	}
	        	
	        	break;

	        case R.id.phone_cmd_contacts_add:
	        	intent = new Intent(this, ContactNew.class);
				
				// The call_mode extra sent to child screens is a drawable resource id for their
				// action bar icon, not the 5/6 mode value.
				if(callMode == 6)
					intent.putExtra("call_mode", R.drawable.top_btn_ptt_back);
				
				else
					intent.putExtra("call_mode", R.drawable.top_btn_fmc);
				
				startActivityForResult(intent, 7);
				isChangeActivity = true;
				isHomeKeyDown = false;
	            break;
	            
	        case R.id.phone_cmd_contacts_delete:
	        	if(contactInfoList.getAdapter().getCount() > 0)
	        	{
	        		intent = new Intent(this, ContactDelete.class);
	        		
	        		if(callMode == 6)
	        			intent.putExtra("call_mode", R.drawable.top_btn_ptt_back);
	        		
	        		else
	        			intent.putExtra("call_mode", R.drawable.top_btn_fmc);
	        			
					startActivityForResult(intent, 8);
					
					isChangeActivity = true;
					isHomeKeyDown = false;
	        	}
	        	
	        	break;
	        	
	        case R.id.phone_cmd_contacts_group_add:

				intent = new Intent(this, ContactNewGroup.class);
				
				if(callMode == 6)
					intent.putExtra("call_mode", R.drawable.top_btn_ptt_back);
				
				else
					intent.putExtra("call_mode", R.drawable.top_btn_fmc);
				
				startActivityForResult(intent, 21);
				isChangeActivity = true;
				isHomeKeyDown = false;
	            break;
	            
	        case R.id.phone_cmd_contacts_group_delete:
	        	
	        	if(contactInfoList.getAdapter().getCount() > 0)
	        	{
	        		intent = new Intent(this, ContactGroupDelete.class);
	        		
	        		if(callMode == 6)
						intent.putExtra("call_mode", R.drawable.top_btn_ptt_back);
					
					else
						intent.putExtra("call_mode", R.drawable.top_btn_fmc);
	        			
					startActivityForResult(intent, 22);
					
					isChangeActivity = true;
					isHomeKeyDown = false;
	        	}
	        	
	        	break;
	        case R.id.phone_cmd_contacts_speed_dial:
	        	
	        	if(contactInfoList.getAdapter().getCount() > 0)
	        	{
	        		intent = new Intent(this, ContactSpeedDial.class);
	        		// Uses request code 22, the same as group delete, so a successful result here
	        		// reloads the group list.
	        		startActivityForResult(intent, 22);
					isChangeActivity = true;
					isHomeKeyDown = false;
	        	}
	        	
	        	break;
	        	
	        case R.id.phone_cmd_contacts_speed_dial_sync:
	        	
	        	contactsSync();
	        	break;
	     }
	    
	    return super.onOptionsItemSelected(item);
	}
    
    /**
     * Runs ContactSync as a background task. Its completion callback refreshes the contact list
     * through handleClearButton. The task is kept in contactSync so onDestroy can cancel it if it
     * is still running.
     */
    private void contactsSync()
	{
		contactSync = new ContactSync(
			new OnTaskCompleted()
			{
				@Override
		        public void onTaskCompleted() 
				{
					handleClearButton();
		        }
			}
		);
		
		contactSync.setContext(this);
		contactSync.execute();
	}
    
    /**
     * Resets the first three menu items to their normal icons, then gives the chosen item the
     * pressed icon picked by itemPosition. For example, selecting history sets that item to
     * top_btn_ptt_history_p. Callers must update itemPosition before calling.
     */
    private void changeItemIcon(MenuItem item)
    {
    	int baseImageId[] = 
    		{
    			R.drawable.top_btn_ptt_dial, 
    			R.drawable.top_btn_ptt_history, 
    			R.drawable.top_btn_ptt_contacts
    		};
    	
    	int clickImageId[] =
    		{
    			R.drawable.top_btn_ptt_dial_p, 
    			R.drawable.top_btn_ptt_history_p, 
    			R.drawable.top_btn_ptt_contacts_p
    		};
    	
    	for(int i = 0; i < baseImageId.length; i++)
			_menu.getItem(i).setIcon(baseImageId[i]);
    	
		item.setIcon(clickImageId[itemPosition]);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// Only successful results trigger a refresh; a cancelled child screen leaves the list as
		// it was.
		if(resultCode == RESULT_OK)
		{
			switch(requestCode)
			{
				// Codes 6–8 come from contact view, add and delete. The adapter is opened here
				// because searchPhoneBook reads from dbAdapter without opening it.
				case 6:
				case 7:
				case 8:
					try
					{
						dbAdapter = new DbAdapter(mCtx, "callcontact");
						dbAdapter.open();
						
						sql_query = "select * from callcontact order by name";
						searchPhoneBook(false);
					}
					
					finally
					{
						dbAdapter.close();
					}
					
					break;
					
				// Code 9 returns from history delete; the list is reloaded with the filter still
				// held in sql_query.
				case 9:
					
					loadHistoryItem();
					break;
					
				// Codes 21 and 22 come from group add/delete and from speed dial;
				// searchGroupContact reads from the adapter opened here.
				case 21:
				case 22:
					try
					{
						dbAdapter = new DbAdapter(mCtx, "contactgroup");
						dbAdapter.open();
						
						sql_query = "select * from contactgroup order by groupname";
						searchGroupContact();
					}
					
					finally
					{
						dbAdapter.close();
					}
					
					break;
					
				// Code 23 returns from the speed dial picker started by addSpeedDialDialog.
				case 23:
					clearDisplay();
					Toast.makeText(mCtx, mCtx.getResources().getString(R.string.contact_speed_dial_save) , Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

    @Override
	protected void onPause() 
	{
    	super.onPause();
    	
    	// Hides the service's floating menu buttons only when onUserLeaveHint marked this as
    	// leaving the app rather than opening another screen.
    	if(isHomeKeyDown && sipService != null)
    	{
    		sipService.controlMenu.hideMenuBtnLayout();
    	}
    	
	}
    
    @Override
	protected void onUserLeaveHint()
	{
		// An active session, either receiving or sending, counts as a deliberate switch, so
		// onPause will not hide the service menu while a call is on.
		super.onUserLeaveHint(); 
		
		//홈키가 눌려졌을 때....
		
		if(sipService != null && sipService.callManager.session != null && 
			(sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend()))
		{
			isChangeActivity = true;
		}
		
		if(!isChangeActivity)
			isHomeKeyDown = true;
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Leaving by back clears the home flag, so onPause does not hide the service menu; only
		// the first key event of a hold counts.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if (event.getRepeatCount() == 0) 
			{
				isHomeKeyDown = false;
			} 
		}
		
		return super.onKeyDown(keyCode, event);
	}

    
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        // When the service has a connected channel (channelCount above 0 and connectChannelPos not
        // negative), its overlay is restored: the full menu if it was showing, otherwise just the
        // button bar.
        if (sipService != null && sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0)
		{
        	if(sipService.controlMenu.getIsShowMenu())
	        {
	            sipService.controlMenu.showMenuLayout();
	            sipService.isSelectedNotibar = false;
	        }
        	
	        else 
	        {
	            sipService.controlMenu.showBtnLayout();
	            isChangeActivity = false;
	        }
        }
        
        // Refreshes the contact list if the contacts screen was ever built; handleClearButton
        // returns without action when seekUser is still null.
        handleClearButton();
        
        isChangeActivity = false;
        isHomeKeyDown = false;
        
        // History is reloaded on return because a call made meanwhile may have added rows.
        if(itemPosition == PHONE_ITEM_HISTORY)
        	loadForm();
        
        // After a speed dial call, the digits left on the dialer are cleared once the user comes
        // back.
        if(isLongSpeedDial)
        {
        	isLongSpeedDial = false;
    		clearDisplay();
        }

    }
    
    /**
     * Rebuilds the whole screen for itemPosition. It hides every optional menu item, then builds
     * the screen's layout and shows only the items that screen needs. Called from
     * onCreateOptionsMenu, menu selection and onResume, after any open adapter has been closed.
     */
    private void loadForm()
    {
    	Util.hideSoftKeyboard(mCtx, seekUser);
    	
		if(dbAdapter != null)
		{
			dbAdapter.close();
			dbAdapter = null;
		}
		
		// A missing menu or menu item raises NullPointerException; it is logged and the screen is
		// still built.
		try
		{
			_menu.findItem(R.id.phone_cmd_history_delete).setVisible(false);
			_menu.findItem(R.id.phone_cmd_contacts_add).setVisible(false);
			_menu.findItem(R.id.phone_cmd_contacts_delete).setVisible(false);
			_menu.findItem(R.id.phone_cmd_contacts_group_add).setVisible(false);
			_menu.findItem(R.id.phone_cmd_contacts_group_delete).setVisible(false);
			_menu.findItem(R.id.phone_cmd_contacts_speed_dial).setVisible(false);
			_menu.findItem(R.id.phone_cmd_contacts_speed_dial_sync).setVisible(false);
		}
		
		catch(NullPointerException e)
		{
			Log.e("_WARNING", "PHONE MENU INITIALIZE FAILED!!");
		}
		
		switch(itemPosition)
		{
			// The dialer layout is created first, so display and numberlist refer to the new
			// views. searchContact with empty text returns at once, so no query actually runs
			// here; the fixed base_no filter only replaces any older sql_query.
			case PHONE_ITEM_DIAL:
				if(callMode == 5)
					voipForm();
				
				else
					pttForm();

				try
				{
					dbAdapter = new DbAdapter(mCtx, "callcontact");
					dbAdapter.open();
					
					sql_query = "select * from callcontact where base_no='xxxxx'";
					
					sDisplay = "";
					
					if(display != null)
						display.setText("");
					
					if(numberlist != null)
						searchContact("");
				}
				
				finally
				{
					dbAdapter.close();
				}
				
				break;
				
			case PHONE_ITEM_HISTORY:
				
				try
				{
					_menu.findItem(R.id.phone_cmd_history_delete).setVisible(true);
				}
				
				catch(NullPointerException e)
				{
				}
				
				historyForm();
				
				// The filter spinner is reset to its first entry, matching the all-types where
				// clause built just below.
				callType.setSelection(0);
				callType.invalidate();
				
				// FMC history shows types 1 and 2, while PTT history shows types 3 and 4; the
				// filter spinner narrows this to one type.
				if(callMode == 5)
					sql_query = String.format(CALL_HISTORY_QUERY, "where type=1 or type=2");
				
				else
					sql_query = String.format(CALL_HISTORY_QUERY, "where type=3 or type=4");
				
				loadHistoryItem();
				
				break;
				
			case PHONE_ITEM_CONTACTS:
				// Edit items appear in FMC mode or in the PTT private view; speed dial items
				// appear in FMC mode only.
				if(callMode == 5 || pttContactType == PTT_CONTACT_TYPE_PRIVATE)
				{
					try
					{
						_menu.findItem(R.id.phone_cmd_contacts_add).setVisible(true);
						_menu.findItem(R.id.phone_cmd_contacts_delete).setVisible(true);
						
						if(callMode == 5)
						{
							_menu.findItem(R.id.phone_cmd_contacts_speed_dial).setVisible(true);
							_menu.findItem(R.id.phone_cmd_contacts_speed_dial_sync).setVisible(true);
						}
						
						else
						{
							_menu.findItem(R.id.phone_cmd_contacts_speed_dial).setVisible(false);
							_menu.findItem(R.id.phone_cmd_contacts_speed_dial_sync).setVisible(false);
						}
					}
					
					catch(NullPointerException e)
					{
						e.printStackTrace();
					}
				}
				
				contactForm();
				
				break;	
		}
    }
    
    /**
     * Sets up the FMC spinner that switches between personal contacts (position 0) and the group
     * view. setSelection runs before the listener is attached, restoring the previous choice. On
     * selection the listener empties the list, swaps which edit items are visible and sets
     * isSearchGroupMember. Clearing seekUser's text reloads the list through the TextWatcher added
     * in contactForm, which calls handleClearButton.
     */
    private void selectContactsForm()
    {
    	mExpandableSpinner.setSelection(selectContactType);
		
		mExpandableSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@SuppressLint("DefaultLocale") @Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
			{
				// Resets pttContactType to 0; PHONE_ITEM_DIAL happens to hold that value.
				pttContactType = PHONE_ITEM_DIAL;
				selectContactType = position;
				
				ContactDbAdapter adapter;
				if(isScreen480x800)
					adapter = new ContactDbAdapter(mCtx, R.layout.contact_layout_other, new ArrayList<Person>(), false);
				else
					adapter = new ContactDbAdapter(mCtx, R.layout.contact_layout, new ArrayList<Person>(), false);
				
				contactInfoList.setAdapter(adapter);
				
				if(selectContactType == 0)
				{
					_menu.findItem(R.id.phone_cmd_contacts_add).setVisible(true);
					_menu.findItem(R.id.phone_cmd_contacts_delete).setVisible(true);
					_menu.findItem(R.id.phone_cmd_contacts_group_add).setVisible(false);
					_menu.findItem(R.id.phone_cmd_contacts_group_delete).setVisible(false);
					
					isSearchGroupMember = false;
					
					seekUser.clearFocus();
					seekUser.setText("");
				}
				
				else
				{
					_menu.findItem(R.id.phone_cmd_contacts_add).setVisible(false);
					_menu.findItem(R.id.phone_cmd_contacts_delete).setVisible(false);
					_menu.findItem(R.id.phone_cmd_contacts_group_add).setVisible(true);
					_menu.findItem(R.id.phone_cmd_contacts_group_delete).setVisible(true);
					
					isSearchGroupMember = true;
					
					seekUser.clearFocus();
					seekUser.setText("");
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}
		});
    }
    
    private void clearDisplay()
    {
    	// The field and the view are reset together so later appends start from empty.
    	sDisplay = "";
		display.setText(sDisplay);
    }
    
    /**
     * Builds the FMC dialer. The display's text watcher turns typed digits into contact
     * suggestions in numberlist. Every key gets the shared touch listener and also the long-click
     * listener that drives speed dial.
     */
    private void voipForm()
    {
    	if(isScreen480x800)
			setContentView(R.layout.voip_dialer_other);
    	else
    		setContentView(R.layout.voip_dialer);
		
		display = (TextView) findViewById(R.id.voip_dialer_display);
		display.addTextChangedListener(watcher);
		
		numberlist = (ExpandableListView) findViewById(R.id.voip_expandlist);
		numberlist.setOnGroupClickListener(new OnGroupClickListener() 
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) 
			{
				// With a single match, tapping the summary row puts its number on the display and
				// clears the suggestions. With more matches it returns false, so the list expands
				// to show each match as a child.
				if (seekedContactList.size() == 1) 
				{
					ContactInfo co = seekedContactList.get(0);
					display.setText(co.getNumber());
					sDisplay = co.getNumber();
					
					setEmptyExpandList();
				}
				
				return false;
			}
		});
		
		numberlist.setOnChildClickListener(new OnChildClickListener() 
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
			{
				// The child index maps straight into seekedContactList because getChild lists
				// every match in order whenever there are two or more.
				ContactInfo co = seekedContactList.get(childPosition);
				display.setText(co.getNumber());
				sDisplay = co.getNumber();
				
				setEmptyExpandList();
				return true;
			}
		});
		
		// voip_dialer_view is sized to voip_dialer_id (15 entries), so each index holds the view
		// for the id at the same index.
		for(int i = 0; i < voip_dialer_id.length; i++)
		{
			voip_dialer_view[i] = (ImageView) findViewById(voip_dialer_id[i]);
			voip_dialer_view[i].setOnTouchListener(dialerListener);
			voip_dialer_view[i].setOnLongClickListener(dialerLongListener);
		}
		
		Configuration config = getResources().getConfiguration();
		
		// On a 384x567 dp screen the outer key columns are pushed apart. Key 1's params get right
		// margin 250 and are applied to indices 0, 3, 6 and 9 (keys 1, 4, 7, *). Key 3's params
		// get left margin 250 and are applied to indices 2, 5, 8 and 11 (keys 3, 6, 9, #). Each
		// column shares one LayoutParams object.
		if((config.screenHeightDp == 567) && (config.screenWidthDp == 384))
		{
			FrameLayout.LayoutParams[] params = new FrameLayout.LayoutParams[2];
			
			voip_dialer_view[0] = (ImageView)findViewById(R.id.voip_dialer_1_btn);
			params[0] = (FrameLayout.LayoutParams)voip_dialer_view[0].getLayoutParams();
			
			voip_dialer_view[2] = (ImageView)findViewById(R.id.voip_dialer_3_btn);
			params[1] = (FrameLayout.LayoutParams)voip_dialer_view[2].getLayoutParams();
					
			params[0].rightMargin = 250;
			params[1].leftMargin = 250;
			
			for(int i = 0; i < 4; i++)
			{
				voip_dialer_view[i * 3].setLayoutParams(params[0]);
				voip_dialer_view[i * 3 + 2].setLayoutParams(params[1]);
			}
		}
		
		// Starts with an empty suggestion list so no stale matches show.
		setEmptyExpandList();
    }
    
    /**
     * Builds the PTT dialer in the same way as voipForm, but keys get only the touch listener, so
     * long-press speed dial is FMC-only. Index 12 of ptt_dialer_view is the private/group toggle
     * key.
     */
    private void pttForm()
    {
    	if(isScreen480x800)
			setContentView(R.layout.ptt_dialer_other);
    	else
    		setContentView(R.layout.ptt_dialer);
		
		display = (TextView) findViewById(R.id.ptt_dialer_display);
		display.addTextChangedListener(watcher);
		
		numberlist = (ExpandableListView) findViewById(R.id.ptt_expandlist);
		numberlist.setOnGroupClickListener(new OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) 
			{
				if (seekedContactList.size() == 1) 
				{
					ContactInfo co = seekedContactList.get(0);
					display.setText(co.getNumber());
					sDisplay = co.getNumber();
					
					setEmptyExpandList();
				}
				
				return false;
			}
		});
		
		numberlist.setOnChildClickListener(new OnChildClickListener() 
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
			{
				ContactInfo co = seekedContactList.get(childPosition);
				display.setText(co.getNumber());
				sDisplay = co.getNumber();
				
				setEmptyExpandList();
				return true;
			}
		});
		
		for(int i = 0; i < ptt_dialer_id.length; i++)
		{
			ptt_dialer_view[i] = (ImageView) findViewById(ptt_dialer_id[i]);
			ptt_dialer_view[i].setOnTouchListener(dialerListener);
		}
		
		// The toggle key's image reflects lprivate, which keeps its value across rebuilds of this
		// form.
		if(lprivate)
			ptt_dialer_view[12].setImageResource(R.drawable.key_ptt_group);
		
		else
			ptt_dialer_view[12].setImageResource(R.drawable.key_ptt_group_on);
		
		Configuration config = getResources().getConfiguration();
		
		if((config.screenHeightDp == 567) && (config.screenWidthDp == 384))
		{
			FrameLayout.LayoutParams[] params = new FrameLayout.LayoutParams[2];
			
			ptt_dialer_view[0] = (ImageView)findViewById(R.id.ptt_dialer_1_btn);
			params[0] = (FrameLayout.LayoutParams)ptt_dialer_view[0].getLayoutParams();
			
			ptt_dialer_view[2] = (ImageView)findViewById(R.id.ptt_dialer_3_btn);
			params[1] = (FrameLayout.LayoutParams)ptt_dialer_view[2].getLayoutParams();
					
			params[0].rightMargin = 250;
			params[1].leftMargin = 250;
			
			for(int i = 0; i < 4; i++)
			{
				ptt_dialer_view[i * 3].setLayoutParams(params[0]);
				ptt_dialer_view[i * 3 + 2].setLayoutParams(params[1]);
			}
		}
		
		setEmptyExpandList();
    }
    
    /**
     * Builds the history screen: a type filter spinner that rewrites sql_query and reloads, and
     * row clicks that open HistoryContactInfo with that row's details.
     */
    private void historyForm()
    {
    	setContentView(R.layout.history);
    	
    	historyEmptyLayer = (LinearLayout) findViewById(R.id.history_separator);
    	historyList = (ListView) findViewById(R.id.tab02_calllist);
    	callType = (Spinner) findViewById(R.id.tab02_call_type);
    	
    	callType.setOnItemSelectedListener(new OnItemSelectedListener()
    	{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// Reselecting the same filter does nothing, because only a change of position
				// rebuilds the query.
				if(selectedTypePosition != position)
				{
					switch(position)
					{
						// Position 0 shows both types, 1 the first type and 2 the second. For
						// example, FMC position 2 gives "where type=2".
						case 0:
							if(callMode == 5)
								sql_query = String.format(CALL_HISTORY_QUERY, "where type=1 or type=2");
							
							else
								sql_query = String.format(CALL_HISTORY_QUERY, "where type=3 or type=4");
							
							break;
							
						case 1:
							if(callMode == 5)
								sql_query = String.format(CALL_HISTORY_QUERY, "where type=1");
							
							else
								sql_query = String.format(CALL_HISTORY_QUERY, "where type=3");
							
							break;
							
						case 2:
							
							if(callMode == 5)
								sql_query = String.format(CALL_HISTORY_QUERY, "where type=2");
							
							else
								sql_query = String.format(CALL_HISTORY_QUERY, "where type=4");
							
							break;
					}
					
					selectedTypePosition = position;
					
					loadHistoryItem();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
				
			}
        });
    	
    	historyList.setOnItemClickListener(new OnItemClickListener() 
    	{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long _id) 
			{
				// historyItems matches the adapter's rows because both come from the same
				// searchHistory result.
				CallHistory hi = historyItems.get(position);
				
				Intent intent = new Intent(mCtx, HistoryContactInfo.class);
				
				// calltype picks the icon family (drawables named *_out, *_in or *_absence for 1,
				// 2 and 3), and type picks voice or video within it. The same mapping is used by
				// HistoryDbAdapter for each row.
				switch(hi.getCalltype())
				{					
					case 1:
						
						switch(hi.getType())
						{
							case 1:
								intent.putExtra("history_calltype", R.drawable.icon_call_out);
								break;
								
							case 2:
								intent.putExtra("history_calltype", R.drawable.icon_video_out);
								break;
								
							case 3:
								intent.putExtra("history_calltype", R.drawable.icon_voice_out);
								break;
								
							case 4:
								intent.putExtra("history_calltype", R.drawable.icon_video_out);
								break;
						}
						
						break;
						
					case 2:
						
						switch(hi.getType())
						{
							case 1:
								intent.putExtra("history_calltype", R.drawable.icon_call_in);
								break;
								
							case 2:
								intent.putExtra("history_calltype", R.drawable.icon_video_in);
								break;
								
							case 3:
								intent.putExtra("history_calltype", R.drawable.icon_voice_in);
								break;
								
							case 4:
								intent.putExtra("history_calltype", R.drawable.icon_video_in);
								break;
						}
						
						break;
						
					case 3:
						
						switch(hi.getType())
						{
							case 1:
								intent.putExtra("history_calltype", R.drawable.icon_call_absence);
								break;
								
							case 2:
								intent.putExtra("history_calltype", R.drawable.icon_video_absence);
								break;
								
							case 3:
								intent.putExtra("history_calltype", R.drawable.icon_voice_absence);
								break;
								
							case 4:
								intent.putExtra("history_calltype", R.drawable.icon_video_absence);
								break;
						}
						
						break;
				}
				
				// A contact photo is flagged by passing the number, not the URI, under
				// history_callphoto.
				String strUri = Util.getUserPhotoUri(mCtx, hi.getTelnumber());
				
				if(!strUri.isEmpty())
	    			intent.putExtra("history_callphoto", hi.getTelnumber());
				
				intent.putExtra("history_type", hi.getType());
				intent.putExtra("history_number", hi.getTelnumber());
				intent.putExtra("history_pttmode", hi.getPttMode());
				// The stored name is sent under both telnum and history_called.
				intent.putExtra("telnum", hi.getName());
				
				if(callMode == 6)
	   	 			intent.putExtra("call_mode", R.drawable.top_btn_ptt_back);
	   			
	   			else
	   				intent.putExtra("call_mode", R.drawable.top_btn_fmc);
				
				intent.putExtra("history_called", hi.getName());
				
				// Start time and duration are joined with a space into one extra.
				String dueTime = hi.getSttime() + " " + hi.getDutime();
				intent.putExtra("history_duetime", dueTime);
				
				startActivity(intent);
				
				isChangeActivity = true;
				isHomeKeyDown = false;
			}
        });
    }
    
    /**
     * Central refresh for the contacts screen. It shows or hides the clear icon in seekUser's
     * right drawable slot depending on whether there is text, empties the list, then loads the
     * group list, the PTT groups or the contacts filtered by the text. It does nothing until
     * contactForm has created seekUser.
     */
    private void handleClearButton()
	{
    	if(seekUser != null)
    	{
    		if(seekUser.getText().toString().equals(""))
			{
    			// setCompoundDrawables takes left, top, right and bottom in that order; slots 0, 1
    			// and 3 are kept and only the right slot changes.
    			seekUser.setCompoundDrawables
    			(
					seekUser.getCompoundDrawables()[0],
					seekUser.getCompoundDrawables()[1],
					null,
					seekUser.getCompoundDrawables()[3]
				);
			}
    		
			else
			{
				seekUser.setCompoundDrawables
				(
					seekUser.getCompoundDrawables()[0],
					seekUser.getCompoundDrawables()[1],
					imgCloseButton,
					seekUser.getCompoundDrawables()[3]
				);
			}
			
			ContactDbAdapter adapter;
			
			if(isScreen480x800)
			{
				adapter = new ContactDbAdapter
				(
					mCtx,
					R.layout.contact_layout_other,
					new ArrayList<Person>(),
					false
				);
			}
			
			else
			{
				adapter = new ContactDbAdapter
				(
					mCtx,
					R.layout.contact_layout,
					new ArrayList<Person>(),
					false
				);
			}
			
			// The list is emptied first so no stale rows show while the new source loads.
			contactInfoList.setAdapter(adapter);
			
			// The group view with empty search text shows every group, and the empty-state view is
			// hidden for it.
			if(isSearchGroupMember && seekUser.getText().toString().isEmpty())
			{
				contactEmptyLayer.setVisibility(View.GONE);
				searchAllGroupContacts();
			}
			
			else
			{
				// In PTT group view the text filters the cached group list; otherwise it searches
				// stored contacts by name.
				if(callMode == 6 && pttContactType != PTT_CONTACT_TYPE_PRIVATE)
					loadPttGroup(seekUser.getText().toString());
				
				else
				{
					searchAllContacts(seekUser.getText().toString());
				}
			}
    	}
	}
    
    /**
     * Builds the contacts screen: the search field with its clear icon, the FMC personal/group
     * spinner and the PTT private/group spinner. Any text change calls handleClearButton, which
     * reloads the list from the current mode and text.
     */
    public void contactForm()
    {
    	setContentView(R.layout.contacts);
		
    	contactEmptyLayer = (LinearLayout)findViewById(R.id.contact_separator);
    	seekUser = (EditText)findViewById(R.id.tab03_seek_input);
    	contactInfoList = (ListView)findViewById(R.id.tab03_contactlist);
    	
    	mExListView = (ExpandableListView)findViewById(R.id.expand_list);
    	mExListView.setVisibility(View.GONE);
    	
		mExpandableSpinner = (Spinner) findViewById(R.id.expand_list_spinner);
		
		if(callMode == 5)
		{
			selectContactsForm();
			mExpandableSpinner.setVisibility(View.VISIBLE);
		}
		
		else
			mExpandableSpinner.setVisibility(View.GONE);
    	
    	// The field is new and empty at this point, so the clear icon is not needed yet;
    	// imgCloseButton is loaded just after.
    	handleClearButton();
		
		imgCloseButton = getResources().getDrawable(R.drawable.icon_end);
		// Bounds must be set because setCompoundDrawables draws a drawable using its own bounds.
		imgCloseButton.setBounds(0, 0, imgCloseButton.getIntrinsicWidth(), imgCloseButton.getIntrinsicHeight());
		
		seekUser.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// A tap counts as a clear only on release and only over the icon. For example,
				// with width 600, right padding 20 and icon width 48, any x above 532 clears the
				// text.
				if(seekUser.getCompoundDrawables()[2] != null)
				{
					if(event.getAction() == MotionEvent.ACTION_UP)
					{
						if(event.getX() > seekUser.getWidth() - seekUser.getPaddingRight() - imgCloseButton.getIntrinsicWidth())
						{
							seekUser.setText("");
							handleClearButton();
						}
					}
				}
				
				// Returning false lets the EditText handle the touch as usual, so focus and cursor
				// placement still work.
				return false;
			}
		});
		
		seekUser.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable) 
			{
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				handleClearButton();
			}
			
		});
		
		pttTypeList = (Spinner)findViewById(R.id.tab03_ptt_type);
		
		if(callMode == 5)
			pttTypeList.setVisibility(View.GONE);
		
		if(callMode == 6)
			pttTypeList.setVisibility(View.VISIBLE);
		
		// Restores the previous PTT choice when the form is rebuilt.
		pttTypeList.setSelection(pttContactType);
		
		pttTypeList.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
			{
				// Switching PTT views resets the FMC spinner choice to 0.
				selectContactType = PHONE_ITEM_DIAL;
				pttContactType = position;
				
				if(pttContactType == PTT_CONTACT_TYPE_PRIVATE)
				{
					try
					{
						_menu.findItem(R.id.phone_cmd_contacts_add).setVisible(true);
						_menu.findItem(R.id.phone_cmd_contacts_delete).setVisible(true);
					}
					
					catch(NullPointerException e)
					{
						Log.e("_WARNING", "PHONE MENU INITIALIZE FAILED!!");
					}
					
					searchAllContacts("");
					
					seekUser.clearFocus();
					seekUser.setText("");
					
				}
				
				else
				{
					try
					{
						_menu.findItem(R.id.phone_cmd_contacts_add).setVisible(false);
						_menu.findItem(R.id.phone_cmd_contacts_delete).setVisible(false);
					}
					
					catch(NullPointerException e)
					{
						Log.e("_WARNING", "PHONE MENU INITIALIZE FAILED!!");
					}
					
					// The PTT group list is requested only when PTT is registered; otherwise the
					// list is emptied and an auth error is shown.
					if(sipService != null && sipService.isRegPtt)
					{
						searchPttGroup();
						
						seekUser.clearFocus();
						seekUser.setText("");
					}
					
					else
					{
						contactInfoList.setAdapter(null);
						Toast.makeText(SipPhone.this, getResources().getString(R.string.ptt_auth_error),Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}
		});
    }
    
    private void groupMemberRequest(String _group)
    {
    	if(callManager != null)
    		callManager.groupMemberRequest(_group);
    }
    
    /**
     * Empties the list and restarts the status dialog with HANDLE_MSG_PTTGROUP. 100 ms later it
     * starts the dialog and asks callManager for the group list. The reply arrives in
     * broadcastReceiver (CALLINFO 40), which stores pttGroup and stops the dialog. Within this
     * class nothing else sends HANDLE_MSG_PTTGROUP, so the list is rendered only if the dialog
     * delivers that code to mHandler.
     */
    private void searchPttGroup()
    {
    	hangulCode = "";
    	
    	if(isScreen480x800)
    		contactInfoList.setAdapter(new ContactDbAdapter(mCtx, R.layout.contact_layout_other, new ArrayList<Person>(), false));
    	else
    		contactInfoList.setAdapter(new ContactDbAdapter(mCtx, R.layout.contact_layout, new ArrayList<Person>(), false));
		
		// Any earlier dialog is closed so only one status dialog runs at a time.
		if(status != null)
		{
			status.close();
			status = null;
		}
		
		status = new StatusDialog(mCtx, mHandler);
		status.setInterval(100);
		status.setWhat(HANDLE_MSG_PTTGROUP);
		status.setStep(5);
		
		mHandler.postDelayed(
			new Runnable() 
			{
				public void run() 
				{
					try
					{
						status.start();
						
						if(callManager != null)
							callManager.groupRequest(false);
					}
					
					catch(Exception e)
					{
						Log.e("_ERROR", "PTT-GROUP REQUEST ERROR >> " + e.toString());
					}
				}
			},100
		);
    }
    
    /**
     * Renders pttGroup filtered by a case-insensitive substring of its second "|" field; empty
     * text matches every entry. For example, an entry "100|Team" with search "te" is kept. Entries
     * become Persons with mode "P", which ContactDbAdapter shows with the group icon. The method
     * does nothing while pttGroup is null.
     */
    private void loadPttGroup(String strValue)
    {
		if(pttGroup != null)
		{
			boolean isEmpty = false;
			ArrayList<Person> items = new ArrayList<Person>();
			
			if(pttGroup.size() > 0)
			{
				for(int i = 0; i < pttGroup.size(); i++)
				{
					ArrayList<String> data = Util.strToken(pttGroup.get(i), "|");
					
					if(data.size() > 1)
					{
						if(data.get(1).toLowerCase().contains(strValue.toLowerCase()))
							items.add(new Person(-1, data.get(1), "", data.get(0), "P", ""));
					}
				}
			}
			
			else
				isEmpty = true;
			
			persons = items;
			
			contactEmptyLayer.removeAllViews();
			
			if(isEmpty)
				addEmptyLayer(contactEmptyLayer);
			
			boolean isSearch;
			
			// A non-empty filter turns off first-sound headers; without a filter, hangulCode is
			// reset so headers are recomputed.
			if(!strValue.isEmpty())
				isSearch = true;
			
			else
			{
				hangulCode = "";
				isSearch = false;
			}
			
			ContactDbAdapter adapter;
			
			if(isScreen480x800)
				adapter = new ContactDbAdapter(mCtx, R.layout.contact_layout_other, items, isSearch);
			else
				adapter = new ContactDbAdapter(mCtx, R.layout.contact_layout, items, isSearch);

			contactInfoList.setAdapter(adapter);
			
			// A tapped group shows its members.
			contactInfoList.setOnItemClickListener(new OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long _id) 
				{
					groupMemberRequest(persons.get(position).getTelnumber());
				}
			});
		}
    }
    
    /**
     * Inflates the "no data" view into the given container, choosing text and image by the
     * container's id; containers with other ids get nothing.
     */
    private void addEmptyLayer(LinearLayout parentLayout)
    {
    	try
    	{
    		switch(parentLayout.getId())
    		{
    			case R.id.contact_separator:
	    			LinearLayout layout = (LinearLayout)((LayoutInflater)mCtx.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nodata, null);
	    			TextView text = (TextView)layout.findViewById(R.id.nodata_prompt);
	    			text.setText(mCtx.getResources().getString(R.string.no_data));
	    			
	    			parentLayout.addView(layout);
	    			
	    			break;
	    			
    			case R.id.history_separator:
    				layout = (LinearLayout)((LayoutInflater)mCtx.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nodata, null);
	    			ImageView image = (ImageView)layout.findViewById(R.id.nodata_image);
	    			image.setImageResource(R.drawable.no_call);
	    			
	    			text = (TextView)layout.findViewById(R.id.nodata_prompt);
	    			text.setText(mCtx.getResources().getString(R.string.no_logs));
	    			
	    			parentLayout.addView(layout);
	    			
    				break;
    		}
    	}
    	
    	catch(NullPointerException e)
    	{
    		Log.e("_ERROR", "SIPPHONE EMPTY DATA ERROR >> " + e.toString());
    	}
    }
    
    /**
     * Shows an empty list at once. After 100 ms it starts the status dialog and runs searchHistory
     * on the handler's thread. The rows reach the list only when HANDLE_MSG_SEARCH_HISTORY arrives
     * at mHandler; within this class only the dialog, which holds mHandler and that code, can send
     * it.
     */
    private void loadHistoryItem()
    {
		if(historyList != null)
		{
			setHistoryAdapter(new ArrayList<CallHistory>(), historyList);
			
			if(status != null)
			{
				status.close();
				status = null;
			}
			
			status = new StatusDialog(mCtx, mHandler);
			status.setInterval(100);
			status.setStep(5);
			status.setWhat(HANDLE_MSG_SEARCH_HISTORY);
			
			mHandler.postDelayed(
				new Runnable() 
				{
					public void run() 
					{
				    	try
				    	{
				    		status.start();
				    		searchHistory();
				    	}
				    	
				    	catch(Exception e)
				    	{
				    		Log.e("ERROR", "PROGRESS ERROR >> " + e.toString());
				    	}
				    }
				},100);
		}
    }
    
    /**
     * Watches the dialer display. Text of two or more characters searches contacts for numbers
     * starting with it; shorter text clears the suggestions.
     */
    private TextWatcher watcher = new TextWatcher() 
    {
    	public void afterTextChanged(Editable s) {
    	}
    	
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	}
    	
    	public void onTextChanged(CharSequence s, int start, int before, int count) 
    	{
    		if (s.length() > 1) 
    		{
    			// Hidden service codes typed on the dialer
    			if (s.toString().equals("*123456#")) {
		    		Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
		    				Uri.parse("android_secret_code://123456"));
		    		mCtx.sendBroadcast(intent);
		    	} 
		    	
		    	else if (s.toString().equals("##7593#")) {
		    		Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
		    				Uri.parse("android_secret_code://7593"));
		    		mCtx.sendBroadcast(intent);
		    	}
		    	
		    	else if(s.toString().equals("*23592359#"))
		    	{
		    		Intent in = new Intent(mCtx, DebugRegInfomation.class);
					in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(in);
					sipService.isDebugInfo = true;
		    	}
    			
    			try 
    			{
    				dbAdapter = new DbAdapter(mCtx, "callcontact");
    				dbAdapter.open();
    				
			    	// Prefix search on base_no; single quotes are doubled so the typed text stays
			    	// inside the SQL literal.
			    	sql_query = "select * from callcontact where base_no like '"+ s.toString().replace("'", "''") + "%' order by name";
			    	// searchContact may replace dbAdapter with adapters on other tables; the
			    	// finally block closes whichever adapter the field holds at the end.
			    	searchContact(s);
    			}  
    			
    			finally 
    			{
    				dbAdapter.close();
    			}   
    		} 
    		
    		else 
    		{
    			setEmptyExpandList();
    		}
    		
    	}
    };
    
    /**
     * Builds seekedContactList for the dialer suggestions. It needs text of two or more characters
     * and a dbAdapter already open on callcontact with sql_query set. csvcontacts is searched by
     * fmc_number prefix only when callcontact has no rows. In FMC mode it then appends distinct
     * history numbers that contain the text, without names, and shows the combined list. For
     * example, typing "10" can list a contact at 1001 and a history number 3102.
     */
    public void searchContact(CharSequence s) 
    {
    	ArrayList<ContactInfo> item;
    	ContactInfo co;
    	
    	item = new ArrayList<ContactInfo>();
    	
    	if (s.length() > 1) 
    	{
    		Cursor c = dbAdapter.fetchData(sql_query);
    		
    		if (c.getCount() > 0) 
    		{
    			c.moveToFirst();
    			
    			while (c.isAfterLast() == false) 
    			{
    				co = new ContactInfo(c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("base_no")));
    				
    				item.add(co);
    				c.moveToNext();
    			}
    			
    			seekedContactList = item;
    			setExpandList();
    		}
    		else 
    		{
    			dbAdapter = new DbAdapter(mCtx, "csvcontacts");
    			dbAdapter.open();
				
    			sql_query = "select * from csvcontacts where fmc_number like '" + s.toString().replace("'", "''") + "%' order by name";	
    			c = dbAdapter.fetchData(sql_query);
    			
    			if (c.getCount() > 0) 
    			{
    				c.moveToFirst();
    				
    				while (c.isAfterLast() == false) 
    				{
    					// A csv row with an empty name is labelled by position alone; otherwise
    					// the label is name and position joined by a space.
    					if(c.getString(c.getColumnIndex("name")).isEmpty())
    						co = new ContactInfo(c.getString(c.getColumnIndex("position")), c.getString(c.getColumnIndex("fmc_number")));
    					
    					else
    						co = new ContactInfo(c.getString(c.getColumnIndex("name")) + " " + c.getString(c.getColumnIndex("position")), c.getString(c.getColumnIndex("fmc_number")));
    					
    					item.add(co);
    					c.moveToNext();
    				}
    				
    				seekedContactList = item;
    				setExpandList();
    			} 
    			
    			else
    				setEmptyExpandList();
    		}
    		
    		if(callMode == 5)
    		{
    			ArrayList<String> mTempNameList = new ArrayList<String>();
        		
        		dbAdapter = new DbAdapter(mCtx, "callhistory");
    			dbAdapter.open();
    			
    			sql_query = String.format(CALL_HISTORY_QUERY, "where type=1 or type=2");
    			c = dbAdapter.fetchData(sql_query);
    			
    			if(c.getCount() > 0)
    			{
    				c.moveToFirst();
    				
    				while(!c.isAfterLast())
    				{
    					// History matching is a substring test anywhere in the number, unlike the
    					// prefix queries above.
    					if(c.getString(c.getColumnIndex("called")).contains(s))
    						mTempNameList.add(c.getString(c.getColumnIndex("called")));
    					
    					c.moveToNext();
    				}
    				
    				// Duplicates are removed because the history query returns one row per number,
    				// day and type. LinkedHashSet keeps the first-seen order, which is newest _id
    				// first.
    				LinkedHashSet<String> linkedName = new LinkedHashSet<String>(mTempNameList);
    				List<String> listWithoutDuplicates = new ArrayList<String>(linkedName);
    				
    				String[] nameValues = listWithoutDuplicates.toArray(new String[listWithoutDuplicates.size()]);
    				
    				for(int i=0; i < nameValues.length; i++)
    				{
    					co = new ContactInfo("", nameValues[i]);
    					item.add(co);
    				}
    				
    				// When the contact search found nothing and history adds nothing, the
    				// suggestions are cleared.
    				if (item.size() > 0) 
    				{
    	    			seekedContactList = item;
    	    			setExpandList();
    	    		}
    	    		
    	    		else 
    	    			setEmptyExpandList();
    			}
    		}
    		
    		c.close();
    	}
    }
    
    /**
     * Runs sql_query against callhistory and turns each row into a CallHistory. The contact name
     * Util finds for the number is used when non-empty, otherwise the number itself. It also
     * resets insStdate so date headers are recomputed, then stops the status dialog once the
     * cursor and adapter are closed.
     */
    public void searchHistory() 
    {
    	Cursor c = null;
    	CallHistory hi;
    	String[] subitem;

    	insStdate = new ArrayList<String>();
    	historyItems = new ArrayList<CallHistory>();
    	
    	try
    	{
    		dbAdapter = new DbAdapter(mCtx, "callhistory");
			dbAdapter.open();
			
    		c = dbAdapter.fetchData(sql_query);
    		
    		if (c.getCount() > 0) 
    		{
    			c.moveToFirst();
    			
    			while (c.isAfterLast() == false) 
    			{
    				// Numeric columns are stored as text because CallHistory takes a String array;
    				// its getters parse them back.
    				subitem = new String[9];
    				
    				subitem[CALL_ITEM_NAME] = Util.getUserContactsName(mCtx, c.getString(c.getColumnIndex("called")));
    				
    				if(subitem[CALL_ITEM_NAME].length() == 0)
    	    			subitem[CALL_ITEM_NAME] = c.getString(c.getColumnIndex("called"));
    				
    				subitem[CALL_ITEM_CALLED] = c.getString(c.getColumnIndex("called"));
    				subitem[CALL_ITEM_STDATE] = c.getString(c.getColumnIndex("stdate"));
    				subitem[CALL_ITEM_STTIME] = c.getString(c.getColumnIndex("sttime"));
    				subitem[CALL_ITEM_DUTIME] = c.getString(c.getColumnIndex("dutime"));
    				subitem[CALL_ITEM_TYPE] = Integer.toString(c.getInt(c.getColumnIndex("type")));
    				subitem[CALL_ITEM_CALLTYPE] = Integer.toString(c.getInt(c.getColumnIndex("calltype")));
    				subitem[CALL_ITEM_PTTMODE] = Integer.toString(c.getInt(c.getColumnIndex("ptt_mode")));
    				subitem[CALL_ITEM_COUNT] = Integer.toString(c.getInt(c.getColumnIndex("count")));
    				
    				hi = new CallHistory(c.getInt(c.getColumnIndex("_id")), subitem);
    				
    				historyItems.add(hi);
    				c.moveToNext();
    			}
    		}
    	}
    	
    	finally
    	{
    		if(c != null)
    			c.close();
    		
    		dbAdapter.close();
    	}
    	
    	if(status != null)
    		status.setRunnable(false);
    }
    
    private void setHistoryAdapter(ArrayList<CallHistory> items, ListView list)
    {
    	list.setAdapter(new HistoryDbAdapter(mCtx, R.layout.history_layout, items));
    }
    
    /**
     * Loads personal contacts from the already-open dbAdapter using sql_query and shows them with
     * the given search flag. In PTT group view the list is emptied instead. The Person gets an
     * empty third argument here, unlike the eight-argument form used by searchAllContacts.
     */
    public void searchPhoneBook(boolean isSearch) 
    {
    	ArrayList<Person> items;
    	Person p;
    	boolean isEmpty = false;
    	
    	items = new ArrayList<Person>();
    	hangulCode = "";
    	
    	Cursor c = dbAdapter.fetchData(sql_query);
    	
    	if (c.getCount() > 0) 
    	{   		
    		c.moveToFirst();
    		
    		while (c.isAfterLast() == false) 
    		{
    			p = new Person(c.getInt(c.getColumnIndex("_id")),
						c.getString(c.getColumnIndex("name")),
						"",
						c.getString(c.getColumnIndex("photo_uri")),
						c.getString(c.getColumnIndex("base_no")),
						c.getString(c.getColumnIndex("mode")),
						c.getString(c.getColumnIndex("groupname")));
    			
    			items.add(p);
    			c.moveToNext();
    		}	
    		
    		c.close();
    	} 
    	
    	else
    		isEmpty = true;
    	
    	persons = items;
    	
    	contactEmptyLayer.removeAllViews();
    	
    	if(isEmpty)
    		addEmptyLayer(contactEmptyLayer);

    	ContactDbAdapter adapter;
    	
    	if(isScreen480x800)
    		adapter = new ContactDbAdapter(mCtx, R.layout.contact_layout_other, items, isSearch);
    	else
    		adapter = new ContactDbAdapter(mCtx, R.layout.contact_layout, items, isSearch);
    	
    	// In PTT group view, stored contacts must not replace the group list.
    	if(pttContactType != PTT_CONTACT_TYPE_PRIVATE && callMode == 6)
    	{
    		contactInfoList.setAdapter(null);
    	}
    	
    	else
    	{
    		contactInfoList.setVisibility(View.VISIBLE);
    		contactInfoList.setAdapter(adapter);
    	}
    }

    /**
     * Merges personal contacts whose name contains seek with csv contacts, then sorts them. A
     * personal contact is kept only if at least one of its three numbers is non-empty. csv
     * contacts are matched by name, and only if no name matches, by position.
     */
    @SuppressLint("DefaultLocale") private void searchAllContacts(String seek)
    {
		ArrayList<Person> items;
		Person p;
		Cursor c;
		hangulCode = "";
		
		// Quotes doubled so the search text stays inside the SQL literal
		String escapedSeek = seek.replace("'", "''");
		
		items = new ArrayList<Person>();
		
		try
		{
			dbAdapter = new DbAdapter(mCtx, "callcontact");
			dbAdapter.open();

			sql_query = "select * from callcontact where name like'%" + escapedSeek + "%' order by name";
			c = dbAdapter.fetchData(sql_query);
			
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				
				while(c.isAfterLast() == false)
				{
					p = new Person(c.getInt(c.getColumnIndex("_id")),
							c.getString(c.getColumnIndex("name")),
							c.getString(c.getColumnIndex("photo_uri")),
							c.getString(c.getColumnIndex("base_no")),
							c.getString(c.getColumnIndex("mobile")),
							c.getString(c.getColumnIndex("voip")),
							c.getString(c.getColumnIndex("mode")),
							c.getString(c.getColumnIndex("groupname")));
					
					if(!p.getTelnumber().isEmpty() || !p.getCellNumber().isEmpty() || !p.getInterNumber().isEmpty())
						items.add(p);
					
					c.moveToNext();
				}
			}
			
			c.close();
		}
		
		finally
		{
			dbAdapter.close();
			dbAdapter = null;
		}
		
		try
		{
			dbAdapter = new DbAdapter(mCtx, "csvcontacts");
			dbAdapter.open();

			sql_query = "select * from csvcontacts where name like'%" + escapedSeek + "%' order by name";
			c = dbAdapter.fetchData(sql_query);
			
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				
				while(c.isAfterLast() == false)
				{
					p = new Person(c.getInt(c.getColumnIndex("_id")),
							c.getString(c.getColumnIndex("name")),
							c.getString(c.getColumnIndex("position")),
							c.getString(c.getColumnIndex("photo_uri")),
							c.getString(c.getColumnIndex("fmc_number")),
							c.getString(c.getColumnIndex("mode")),
							c.getString(c.getColumnIndex("groupname")));
					
					try
					{
						if(!p.getTelnumber().isEmpty())
						{
							// A csv contact is kept only if its number parses as a positive int.
							// For example, "1234" is kept, "0" is dropped, and "12-34" or a number
							// above 2147483647 throws NumberFormatException and is skipped.
							int num = Integer.parseInt(p.getTelnumber());
							
							if(num > 0)
								items.add(p);
						}
					}
					
					catch(NumberFormatException e)	{}
					
					c.moveToNext();
				}
			}
			
			else
			{
				sql_query = "select * from csvcontacts where position like'%" + escapedSeek + "%' order by name";
				c = dbAdapter.fetchData(sql_query);
				
				if(c.getCount() > 0)
				{
					c.moveToFirst();
					
					while(c.isAfterLast() == false)
					{
						p = new Person(c.getInt(c.getColumnIndex("_id")),
								c.getString(c.getColumnIndex("name")),
								c.getString(c.getColumnIndex("position")),
								c.getString(c.getColumnIndex("photo_uri")),
								c.getString(c.getColumnIndex("fmc_number")),
								c.getString(c.getColumnIndex("mode")),
								c.getString(c.getColumnIndex("groupname")));
						
						try
						{
							if(!p.getTelnumber().isEmpty())
							{
								int num = Integer.parseInt(p.getTelnumber());
								
								if(num > 0)
									items.add(p);
							}
						}
						
						catch(NumberFormatException e)	{}
						
						c.moveToNext();
					}
				}
			}
			
			c.close();
		}
		
		finally
		{
			dbAdapter.close();
			dbAdapter = null;
		}
		
		// Sorts with a Collator for the default locale, using position when name is empty, so
		// personal and csv entries interleave in one alphabetical order.
		final Comparator<Person> myComparator = new Comparator<Person>()
		{
			private final Collator collator = Collator.getInstance();
			
	        @Override
	        public int compare(Person per1, Person per2)
	        {
	        	String name1 = per1.getName().isEmpty() ? per1.getPosition() : per1.getName();
	        	String name2 = per2.getName().isEmpty() ? per2.getPosition() : per2.getName();
	        	
	            return collator.compare(name1, name2);
	        }
	    };
		
		Collections.sort(items, myComparator);
		
		persons = items;
		
		contactEmptyLayer.removeAllViews();
    	
    	// The empty-state view shows when the merged list is empty.
    	if(persons.size() <= 0)
    		addEmptyLayer(contactEmptyLayer);
    	
    	boolean isSearch;
    	
    	if(seek.isEmpty())
    		isSearch = false;
    	
    	else
    		isSearch = true;
		
		ContactDbAdapter adapter;
		
		if(isScreen480x800)
			adapter = new ContactDbAdapter(mCtx, R.layout.contact_layout_other, items, isSearch);
    	else
    		adapter = new ContactDbAdapter(mCtx, R.layout.contact_layout, items, isSearch);
		
		contactInfoList.setAdapter(adapter);
		
		contactInfoList.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long _id) 
			{
				// In FMC mode or the PTT private view, a row opens ContactInfoView with its row id
				// and request code 6. Otherwise the entry's number is passed to
				// groupMemberRequest.
				if(callMode == 5 || pttContactType == PTT_CONTACT_TYPE_PRIVATE)
				{
					Person person = persons.get(position);
					Intent intent = new Intent(mCtx, ContactInfoView.class);
					intent.putExtra("_rowid", person.getRowId());
					
					if(callMode == 6)
						intent.putExtra("call_mode", R.drawable.top_btn_ptt_back);
					
					else
						intent.putExtra("call_mode", R.drawable.top_btn_fmc);
					
					startActivityForResult(intent, 6);
					isChangeActivity = true;
					hangulCode = "";
				}
				
				else
				{
					Person person = persons.get(position);
					groupMemberRequest(person.getTelnumber());
					isChangeActivity = false;
				}
				
				isHomeKeyDown = false;
			}
    	});
    }
    
    /**
     * Builds the FMC group view. It reads distinct group names from contactgroup, adds the
     * groupname of csvcontacts rows whose kcode equals gcode, sorts the names, and appends the
     * first entry of contact_group_list last.
     */
    private void searchAllGroupContacts()
    {
    	String[] values = getResources().getStringArray(R.array.contact_group_list);
		ArrayList<Group> items;
		Group g;
		Cursor c;
		hangulCode = "";
		
		items = new ArrayList<Group>();
		ArrayList<String> mTempGroupList = new ArrayList<String>();
		ArrayList<String> mGroupList = new ArrayList<String>();
		
		try
		{
			dbAdapter = new DbAdapter(mCtx, "contactgroup");
			dbAdapter.open();
	    	
	    	sql_query = "select * from contactgroup order by groupname";
	    	c = dbAdapter.fetchData(sql_query);
	    	
	    	if (c.getCount() > 0) 
	    	{
	    		c.moveToFirst();
	    		
	    		while (c.isAfterLast() == false) 
	    		{
	    			g = new Group(c.getInt(c.getColumnIndex("_id")),
	    					c.getString(c.getColumnIndex("groupname")));
	    			
	    			mTempGroupList.add(g.getGroup());
	    			items.add(g);
	    			
	    			c.moveToNext();
	    		}
	    	}
	    	
	    	c.close();
	    	
	    	LinkedHashSet<String> linkGroup = new LinkedHashSet<String>(mTempGroupList);
	    	mGroupList = new ArrayList<String>(linkGroup);
		}
		
		finally
		{
			dbAdapter.close();
			dbAdapter = null;
		}
		
		try
		{
	    	dbAdapter = new DbAdapter(mCtx, "csvcontacts");
			dbAdapter.open();
			
			sql_query = "select * from csvcontacts order by kcode";
			c = dbAdapter.fetchData(sql_query);
			
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				
				while(c.isAfterLast() == false)
				{
					CsvContacts csv = new CsvContacts(c.getInt(c.getColumnIndex("_id")),
							c.getString(c.getColumnIndex("kcode")),
							c.getString(c.getColumnIndex("gcode")),
							c.getString(c.getColumnIndex("groupname")),
							c.getString(c.getColumnIndex("fmc_number")));
					
					if(csv.getKCode().equals(csv.getGCode()))
						mGroupList.add(csv.getGroupName());
					
					c.moveToNext();
				}
			}
			
			c.close();
		}
		
		finally
		{
			dbAdapter.close();
			dbAdapter = null;
		}
		
		// Sorting happens before the fixed resource entry is added, so that entry always stays at
		// the end.
		Collections.sort(mGroupList);
		
    	mGroupList.add(values[0]);
    	
    	mGroupAdapter = new ContactGroupAdapter(sipService, mGroupList);
    	contactInfoList.setAdapter(mGroupAdapter);
    }
    
    /**
     * Lighter group reload used after group edits; it needs dbAdapter already open on
     * contactgroup. The resource entry is added before duplicates are removed, so it stays after
     * the stored names unless a stored group has the same name, in which case the earlier position
     * is kept.
     */
    private void searchGroupContact()
    {
    	String[] values = getResources().getStringArray(R.array.contact_group_list);
		ArrayList<Group> items;
		Group g;
		hangulCode = "";
		
		items = new ArrayList<Group>();
		ArrayList<String> mTempGroupList = new ArrayList<String>();
		ArrayList<String> mGroupList = new ArrayList<String>();
		
    	sql_query = "select * from contactgroup order by groupname";
    	Cursor c = dbAdapter.fetchData(sql_query);
    	
    	if (c.getCount() > 0) 
    	{
    		c.moveToFirst();
    		
    		while (c.isAfterLast() == false) 
    		{
    			g = new Group(c.getInt(c.getColumnIndex("_id")),
    					c.getString(c.getColumnIndex("groupname")));
    			
    			mTempGroupList.add(g.getGroup());
    			items.add(g);
    			
    			c.moveToNext();
    		}
    	}
    	
    	c.close();
    	mTempGroupList.add(values[0]);
    	
    	LinkedHashSet<String> linkGroup = new LinkedHashSet<String>(mTempGroupList);
    	mGroupList = new ArrayList<String>(linkGroup);
    	
    	mGroupAdapter = new ContactGroupAdapter(sipService, mGroupList);
    	contactInfoList.setAdapter(mGroupAdapter);
    }
    
    /**
     * For seek of one or two characters, finds the number stored at speed dial position seek+1.
     * For example, long-pressing 3 on an empty display gives seek "3" and looks up position "4".
     * LIKE narrows the rows (it would also return 14 or 24), and the equality test picks the exact
     * position. Longer seek returns an empty string.
     */
    private String searchSpeedDial(String seek)
    {
    	Cursor c = null;
    	String strSpeedDial = "";
    	
    	if(seek.length() <= 2)
    	{
    		int temp = Integer.parseInt(seek);
    		
    		String s = Integer.toString(temp + 1);
    		
    		try 
	    	{
				dbAdapter = new DbAdapter(mCtx, "speeddial");
				dbAdapter.open();
				
		    	sql_query = "select * from speeddial where position like'%"+ s + "%' order by position";
		    	
		    	c = dbAdapter.fetchData(sql_query);
		    	
		    	if(c.getCount() > 0)
		    	{
		    		c.moveToFirst();
		    		
		    		while(c.isAfterLast() == false)
		    		{
		    			if(c.getString(c.getColumnIndex("position")).equals(s))
		    				strSpeedDial = c.getString(c.getColumnIndex("number"));
		    			
		    			c.moveToNext();
		    		}
		    	}
		    	
		    	c.close();
		    } 
	    	
	    	finally
	    	{
				dbAdapter.close();
				dbAdapter = null;
	    	}
    	}
    	
    	return strSpeedDial;
    }
    
    /**
     * Shows one summary group row built by getGroup with the children from getChild; callers set
     * seekedContactList first and never call this with it empty.
     */
    public void setExpandList() 
    {
    	SimpleExpandableListAdapter adapter = 
    		
			new SimpleExpandableListAdapter
			(
				this,
				getGroup(),
				R.layout.expand_contactlist,
				new String[] { "group", },
				new int[] { R.id.expandlist_group },
				getChild(),
				R.layout.expand_contactlist,
				new String[] { "name", },
				new int[] { R.id.expandlist_child }
			);

		numberlist.setAdapter(adapter);
    }
    
    /**
     * Empty groups and children give a suggestion list with no rows.
     */
    public void setEmptyExpandList() 
    {
    	List<HashMap<String, String>> group = new ArrayList<HashMap<String, String>>();
    	ArrayList<ArrayList<HashMap<String, String>>> child = new ArrayList<ArrayList<HashMap<String, String>>>();
    	
    	SimpleExpandableListAdapter adapter = 
    		
			new SimpleExpandableListAdapter
			(
				this,
				group,
				R.layout.expand_contactlist,
				new String[] { "group", },
				new int[] { R.id.expandlist_group },
				child,
				R.layout.expand_contactlist,
				new String[] { "name", },
				new int[] { R.id.expandlist_child }
			);

		numberlist.setAdapter(adapter);
	}
    
    /**
     * Labels the single group row with the first match's name, or its number when the name is
     * empty. With more matches the count of the others is appended: matches 1001, 1002 and 1003
     * with empty names give "1001외 2개".
     */
    public ArrayList<HashMap<String, String>> getGroup() 
    {
		ArrayList<HashMap<String, String>> groupList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;
		
		String sName;
		
		if(seekedContactList.get(0).getName().isEmpty())
			sName = seekedContactList.get(0).getNumber();
		
		else
			sName = seekedContactList.get(0).getName();
		
		if(seekedContactList.size() > 1)
		{
			map = new HashMap<String, String>();
			map.put("group", sName +"외 " + Integer.toString(seekedContactList.size() - 1) + "개");
			groupList.add(map);
		}
		
		else
		{
			map = new HashMap<String, String>();
			map.put("group", sName);
			groupList.add(map);
		}
			
		return groupList;
	}

	/**
	 * Children are listed only for two or more matches, each as "number name". With a single match
	 * the child list is empty, so the group click handler fills the display instead.
	 */
	public ArrayList<ArrayList<HashMap<String, String>>> getChild() 
	{
		ArrayList<ArrayList<HashMap<String, String>>> childList = new ArrayList<ArrayList<HashMap<String, String>>>();
		ArrayList<HashMap<String, String>> childchildList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;

		if (seekedContactList.size() > 1) 
		{
			for (int i = 0; i < seekedContactList.size(); i++) 
			{
				map = new HashMap<String, String>();
				map.put("name", seekedContactList.get(i).getNumber() + " " + seekedContactList.get(i).getName());

				childchildList.add(map);
			}
		}
		
		childList.add(childchildList);
		return childList;
	}

	/**
	 * Appends a key's text to the dialer while the current text is 24 characters or fewer. After a
	 * speed dial call it clears the text at once, and the exact text "#1234#" opens the exception
	 * log in a text viewer when that file exists.
	 */
	public void updateDisplay(String text) 
	{
		
		if(sDisplay.length() <= MAX_DISPLAY_LENGTH)
		{
			sDisplay = sDisplay + text;
			display.setText(sDisplay);
		}
		
		if(isLongSpeedDial)
    		clearDisplay();
		
		if (sDisplay.equals("#1234#")) 
		{
			// The log file path sits under external storage, and the text is cleared only when the
			// file was found and opened.
			File mFile = new File(Environment.getExternalStorageDirectory() + "/everytalk/log/exceptionLog.txt");
			
			if (mFile.exists()) 
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
		        Uri uri = Uri.fromFile(mFile);
		        intent.setDataAndType(uri, "text/plain");
		        startActivity(intent);
		        
				sDisplay = "";
				display.setText(sDisplay);
			}
		}
	}
	
	/**
	 * Shared key handler for both dialers. ACTION_DOWN swaps in the pressed image, and the clear
	 * key deletes one character on press. ACTION_UP restores the normal image and performs the
	 * key's action: appending a digit, toggling private mode or starting a call. Any other action
	 * leaves _id at 0, so the image is not touched.
	 */
	private OnTouchListener dialerListener = new OnTouchListener() 
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			ImageView view = (ImageView) v;
			int _id = 0;
			Intent intent = null;
			String error = null;
			
			switch (event.getAction()) 
			{
				case MotionEvent.ACTION_DOWN:
					
					switch (view.getId()) 
					{
						case R.id.ptt_dialer_1_btn:
						case R.id.voip_dialer_1_btn:
							_id = R.drawable.key_number_1_p;
							break;
							
						case R.id.ptt_dialer_2_btn:
						case R.id.voip_dialer_2_btn:
							_id = R.drawable.key_number_2_p;
							break;
							
						case R.id.ptt_dialer_3_btn:
						case R.id.voip_dialer_3_btn:
							_id = R.drawable.key_number_3_p;
							break;
							
						case R.id.ptt_dialer_4_btn:
						case R.id.voip_dialer_4_btn:
							_id = R.drawable.key_number_4_p;
							break;
							
						case R.id.ptt_dialer_5_btn:
						case R.id.voip_dialer_5_btn:
							_id = R.drawable.key_number_5_p;
							break;
							
						case R.id.ptt_dialer_6_btn:
						case R.id.voip_dialer_6_btn:
							_id = R.drawable.key_number_6_p;
							break;
							
						case R.id.ptt_dialer_7_btn:
						case R.id.voip_dialer_7_btn:
							_id = R.drawable.key_number_7_p;
							break;
							
						case R.id.ptt_dialer_8_btn:
						case R.id.voip_dialer_8_btn:
							_id = R.drawable.key_number_8_p;
							break;
							
						case R.id.ptt_dialer_9_btn:
						case R.id.voip_dialer_9_btn:
							_id = R.drawable.key_number_9_p;
							break;
							
						case R.id.ptt_dialer_star_btn:
						case R.id.voip_dialer_star_btn:
							_id = R.drawable.key_number_star_p;
							break;
							
						case R.id.ptt_dialer_0_btn:
						case R.id.voip_dialer_0_btn:
							_id = R.drawable.key_number_0_p;
							break;
							
						case R.id.ptt_dialer_sharp_btn:
						case R.id.voip_dialer_sharp_btn:
							_id = R.drawable.key_number_sharp_p;
							break;
							
						case R.id.ptt_type_btn:
							
							if (lprivate)
								_id = R.drawable.key_ptt_group_p;
							
							else
								_id = R.drawable.key_ptt_group_on_p;
							
							break;
							
						case R.id.ptt_dialer_voice_btn:
						case R.id.voip_dialer_voice_btn:
							_id = R.drawable.key_voice_p;
							break;
							
						case R.id.ptt_dialer_video_btn:
						case R.id.voip_dialer_video_btn:
							_id = R.drawable.key_video_p;
							break;
							
						case R.id.ptt_dialer_clear_btn:
						case R.id.voip_dialer_clear_btn:
							_id = R.drawable.key_ptt_cls_p;
							
							// Clear works on press rather than release, so each touch removes
							// exactly one character; release only restores the icon.
							if(sDisplay.length() > 0)
							{
								sDisplay = sDisplay.substring(0, sDisplay.length() - 1);
								display.setText(sDisplay);
							}
							
							break;
					}
					
					break;
					
				case MotionEvent.ACTION_UP:
					
					switch (v.getId()) 
					{
						case R.id.ptt_dialer_1_btn:
						case R.id.voip_dialer_1_btn:
							_id = R.drawable.key_number_1;
							updateDisplay("1");
							break;
							
						case R.id.ptt_dialer_2_btn:
						case R.id.voip_dialer_2_btn:
							_id = R.drawable.key_number_2;
							updateDisplay("2");
							break;
							
						case R.id.ptt_dialer_3_btn:
						case R.id.voip_dialer_3_btn:
							_id = R.drawable.key_number_3;
							updateDisplay("3");
							break;
							
						case R.id.ptt_dialer_4_btn:
						case R.id.voip_dialer_4_btn:
							_id = R.drawable.key_number_4;
							updateDisplay("4");
							break;
							
						case R.id.ptt_dialer_5_btn:
						case R.id.voip_dialer_5_btn:
							_id = R.drawable.key_number_5;
							updateDisplay("5");
							break;
							
						case R.id.ptt_dialer_6_btn:
						case R.id.voip_dialer_6_btn:
							_id = R.drawable.key_number_6;
							updateDisplay("6");
							break;
							
						case R.id.ptt_dialer_7_btn:
						case R.id.voip_dialer_7_btn:
							_id = R.drawable.key_number_7;
							updateDisplay("7");
							break;
							
						case R.id.ptt_dialer_8_btn:
						case R.id.voip_dialer_8_btn:
							_id = R.drawable.key_number_8;
							updateDisplay("8");
							break;
							
						case R.id.ptt_dialer_9_btn:
						case R.id.voip_dialer_9_btn:
							_id = R.drawable.key_number_9;
							updateDisplay("9");
							break;
							
						case R.id.ptt_dialer_star_btn:
						case R.id.voip_dialer_star_btn:
							_id = R.drawable.key_number_star;
							updateDisplay("*");
							break;
							
						case R.id.ptt_dialer_0_btn:
						case R.id.voip_dialer_0_btn:
							_id = R.drawable.key_number_0;
							updateDisplay("0");
							break;
							
						case R.id.ptt_dialer_sharp_btn:
						case R.id.voip_dialer_sharp_btn:
							_id = R.drawable.key_number_sharp;
							updateDisplay("#");
							break;
							
						// The toggle reports the new mode through the error variable, which here
						// carries an informational toast rather than a failure.
						case R.id.ptt_type_btn:
							lprivate = !lprivate;
							
							if (lprivate) 
							{
								_id = R.drawable.key_ptt_group;
								error = getResources().getString(R.string.ptt_private_mode);
							} 
							
							else 
							{
								_id = R.drawable.key_ptt_group_on;
								error = getResources().getString(R.string.ptt_group_mode);
							}
							break;
							
						case R.id.ptt_dialer_voice_btn:
							_id = R.drawable.key_voice;
							
							// For PTT, registration is checked before the number, so an
							// unregistered phone shows the auth error even with an empty display.
							if(sipService != null && sipService.isRegPtt)
							{
								if (sDisplay.length() > 0) 
								{
									intent = new Intent(mCtx, VoiceCall.class);
									
									// The PTT keys pass 4 as the first _setCallInfo argument,
									// while the FMC and PBX paths pass 2.
									_Phone._setCallInfo(4, "", sDisplay);
									_Phone._setPrivate(lprivate);
									_Phone._setEmergency(isEmergency);
								} 
								
								else
									error = getResources().getString(R.string.telno_input_error);
							}
							
							else
								error = getResources().getString(R.string.ptt_auth_error);
							
							break;
						
						case R.id.ptt_dialer_video_btn:
							_id = R.drawable.key_video;
							
							if(sipService != null && sipService.isRegPtt)
							{
								if (sDisplay.length() > 0) 
								{
									intent = new Intent(mCtx, VideoCall.class);
									
									_Phone._setCallInfo(4, "", sDisplay);
									_Phone._setVideo(true);
									_Phone._setPrivate(lprivate);
									_Phone._setEmergency(isEmergency);
								}
								
								else
									error = getResources().getString(R.string.telno_input_error);
							}
							
							else
								error = getResources().getString(R.string.ptt_auth_error);
							
							break;
							
						case R.id.ptt_dialer_clear_btn:
							_id = R.drawable.key_ptt_cls;
							break;
							
						case R.id.voip_dialer_voice_btn:
							_id = R.drawable.key_voice;
							
							if(sDisplay.length() > 0)
							{
								if(sipService != null && sipService.isRegPbx)
								{
									intent = new Intent(mCtx, VoiceCall.class);
									_Phone._setCallInfo(2, "", sDisplay);
									_Phone._setRecord(isRecord);
								}
								
								else
									error = getResources().getString(R.string.voip_auth_error);
							}
							
							else
							{
								// On the FMC dialer an empty display makes the call key fill in
								// the most recent number from history instead of calling; pressing
								// it again then places the call.
								String callNumber = getLatestCallHistory();
								updateDisplay(callNumber);
							}
							
							break;
							
						case R.id.voip_dialer_video_btn:
							
							_id = R.drawable.key_video;
							
							if(sDisplay.length() > 0)
							{
								if(sipService != null && sipService.isRegPbx)
								{
									intent = new Intent(mCtx, VideoCall.class);
									_Phone._setCallInfo(2, "", sDisplay);
									_Phone._setVideo(true);
									_Phone._setRecord(isRecord);
								}
								
								else
									error = getResources().getString(R.string.voip_auth_error);
							}
							
							else
							{
								String callNumber = getLatestCallHistory();
								updateDisplay(callNumber);
							}
							
							break;
							
						case R.id.voip_dialer_clear_btn:
							_id = R.drawable.key_ptt_cls;
							break;
					}
					
					break;
			}
			
			// The image is swapped only when a handled key set _id.
			if (_id != 0) 
			{
				view.setImageResource(_id);
				view.invalidate();
			}
			
			// A started call takes precedence over any message. The dialer is cleared after the
			// call screen is launched.
			if (intent != null) 
			{
				startActivity(intent);
				isChangeActivity = true;
				clearDisplay();
			}
			
			else if (error != null) 
				Toast.makeText(mCtx, error, Toast.LENGTH_SHORT).show();
			
			// In FMC mode the touch is not consumed so the long-click speed dial still fires
			return (callMode != 5) ? true : false;
		}
	};
	
	/**
	 * Attached only to FMC keys. It builds seek from the display text plus the pressed digit: an
	 * empty display with 7 held gives "7", and display "1" with 2 held gives "12". Text containing
	 * * or # is ignored. A stored speed dial is called; otherwise a one- or two-digit seek offers
	 * to assign one.
	 */
	private OnLongClickListener dialerLongListener = new OnLongClickListener() 
	{
		@Override
		public boolean onLongClick(View v) 
		{
			String seek = display.getText().toString();
			
			if(seek.contains("*") || seek.contains("#"))
				return true;
			
			switch(v.getId())
			{
			case R.id.voip_dialer_1_btn:
				
				seek = seek + "1";
				break;
				
			case R.id.voip_dialer_2_btn:
				
				seek = seek + "2";
				break;
				
			case R.id.voip_dialer_3_btn:
				
				seek = seek + "3";
				break;
				
			case R.id.voip_dialer_4_btn:
				
				seek = seek + "4";
				break;
				
			case R.id.voip_dialer_5_btn:
				
				seek = seek + "5";
				break;
				
			case R.id.voip_dialer_6_btn:
				
				seek = seek + "6";
				break;
				
			case R.id.voip_dialer_7_btn:
				
				seek = seek + "7";
				break;
				
			case R.id.voip_dialer_8_btn:
				
				seek = seek + "8";
				break;
				
			case R.id.voip_dialer_9_btn:
				
				seek = seek + "9";
				break;
				
			// Star and sharp have no speed dial slot; returning true still consumes the long
			// click.
			case R.id.voip_dialer_star_btn:
			case R.id.voip_dialer_sharp_btn:
				
				return true;
				
			case R.id.voip_dialer_0_btn:
				
				seek = seek + "0";
				break;
			}
			
			String strNumber = searchSpeedDial(seek);
			
			if(!strNumber.isEmpty())
			{
				if(sipService != null && sipService.isRegPbx)
				{
					// The flag makes the digit that ACTION_UP appends, and any text left on
					// return, be cleared.
					isLongSpeedDial = true;
					
					Intent intent = new Intent(mCtx, VoiceCall.class);
					_Phone._setCallInfo(2, "", strNumber);
					_Phone._setRecord(isRecord);
					
					startActivity(intent);
				}
				
				else
					Toast.makeText(mCtx, mCtx.getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
			}
			
			else
			{
				// Two digits is the limit for assignment; longer text shows an input error.
				if(seek.length() <= 2)
					addSpeedDialDialog(seek);
				
				else
					Toast.makeText(mCtx, mCtx.getResources().getString(R.string.data_input_error), Toast.LENGTH_SHORT).show();
			}
			
			return true;
		}
	};
	
	/**
	 * On OK, opens the speed dial picker with index seek+1, matching the offset used by
	 * searchSpeedDial; for example, "5" opens index 6. Its result, request code 23, clears the
	 * display and shows a saved toast.
	 */
	public void addSpeedDialDialog(final String seek)
	{
		new AlertDialog.Builder(this)
		.setMessage(R.string.contact_speed_dial_empty)
		.setCancelable(false)
		.setNegativeButton(R.string.btn_cancel_prompt, 
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			}
		)
		.setPositiveButton(R.string.btn_ok_prompt, 
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					
					int listIndex = Integer.parseInt(seek);
					Intent intent = new Intent(mCtx, ContactSpeedDialSelect.class);
					intent.putExtra("speed_dial_index", listIndex + 1);
					startActivityForResult(intent, 23);
				}
			}
		)
		.create()
		.show();
	}
	
	/**
	 * The order matters: voipForm's margin loop uses indices 0–11 as a three-column grid of 1–9,
	 * *, 0, #.
	 */
	private static int[] voip_dialer_id = new int[]
	{
		R.id.voip_dialer_1_btn,
		R.id.voip_dialer_2_btn,
		R.id.voip_dialer_3_btn,
		R.id.voip_dialer_4_btn,
		R.id.voip_dialer_5_btn,
		R.id.voip_dialer_6_btn,
		R.id.voip_dialer_7_btn,
		R.id.voip_dialer_8_btn,
		R.id.voip_dialer_9_btn,
		R.id.voip_dialer_star_btn,
		R.id.voip_dialer_0_btn,
		R.id.voip_dialer_sharp_btn,
		R.id.voip_dialer_voice_btn,
		R.id.voip_dialer_video_btn,
		R.id.voip_dialer_clear_btn
	};
	
	/**
	 * Same order as the FMC list plus the private/group toggle at index 12, which pttForm reads by
	 * index.
	 */
	private static int[] ptt_dialer_id = new int[]
	{
		R.id.ptt_dialer_1_btn,
		R.id.ptt_dialer_2_btn,
		R.id.ptt_dialer_3_btn,
		R.id.ptt_dialer_4_btn,
		R.id.ptt_dialer_5_btn,
		R.id.ptt_dialer_6_btn,
		R.id.ptt_dialer_7_btn,
		R.id.ptt_dialer_8_btn,
		R.id.ptt_dialer_9_btn,
		R.id.ptt_dialer_star_btn,
		R.id.ptt_dialer_0_btn,
		R.id.ptt_dialer_sharp_btn,
		R.id.ptt_type_btn,
		R.id.ptt_dialer_voice_btn,
		R.id.ptt_dialer_video_btn,
		R.id.ptt_dialer_clear_btn
	};
	
	/**
	 * Static and sized to the id lists (15 and 16), so they are shared by all instances and hold
	 * the views of the most recently built dialer.
	 */
	private static ImageView[] voip_dialer_view = new ImageView[15];
	private static ImageView[] ptt_dialer_view = new ImageView[16];
	
	/**
	 * Name and number pair for dialer suggestions; the name is empty for numbers taken from call
	 * history.
	 */
	class ContactInfo 
	{
		private String name;
		private String telno;

		public ContactInfo(String _name, String _telno) 
		{
			name = _name;
			telno = _telno;
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getNumber()
		{
			return telno;
		}
	}	
	
	/**
	 * One grouped history row. The constructor expects a nine-element array in CALL_ITEM_* order.
	 * The numeric getters parse stored text each time, which works because searchHistory fills
	 * those slots with Integer.toString. insDate and viewStdate are filled by HistoryDbAdapter the
	 * first time a row is drawn.
	 */
	class CallHistory 
	{
		private int _rowid;
		private String name;
		private String telno;
		private String stdate;
		private String sttime;
		private String dutime;
		private String type;
		private String calltype;
		private String ptt_mode;
		private String count;
		
		/**
		 * Null until the adapter first draws the row; the adapter uses null to decide whether the
		 * date header choice has been made.
		 */
		private String insDate;
		private boolean viewStdate;
		
		public CallHistory(int _id, String[] _items) 
		{
			_rowid = _id;
			name = _items[0];
			telno = _items[1];
			stdate = _items[2];
			sttime = _items[3];
			dutime = _items[4];
			type = _items[5];
			calltype = _items[6];
			ptt_mode = _items[7];
			count = _items[8];
		}
		
		public int getRowId()
		{
			return _rowid;
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getTelnumber()
		{
			return telno;
		}
		
		public String getStdate()
		{
			return stdate;
		}
		
		public String getSttime()
		{
			return sttime;
		}
		
		public String getInsDate()
		{
			return insDate;
		}
		
		public void setInsDate(String _insDate)
		{
			insDate = _insDate;
		}
		
		public String getDutime()
		{
			return dutime;
		}
		
		public int getType()
		{
			return Integer.parseInt(type);
		}
		
		public int getCalltype()
		{
			return Integer.parseInt(calltype);
		}
		
		public int getPttMode()
		{
			return Integer.parseInt(ptt_mode);
		}
		
		public void setViewStdate(boolean mode)
		{
			viewStdate = mode;
		}
		
		boolean getViewStdate()
		{
			return viewStdate;
		}
		
		public String getCount()
		{
			return count;
		}
	}
	
	/**
	 * List adapter for history rows. It draws a date header, a photo or type icon, a direction
	 * icon, the "name(count)" label and a call-back button per row.
	 */
	class HistoryDbAdapter extends ArrayAdapter<CallHistory> 
    {
    	private Context ctx;
    	private ArrayList<CallHistory> list;
    	
    	public HistoryDbAdapter(Context context, int ViewResourceid, ArrayList<CallHistory> items) 
        {
            super(context, ViewResourceid, items);
            ctx = context;
            list = items;
        }
        
        @SuppressLint({ "InflateParams", "ResourceAsColor" }) @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
            CallHistory t = list.get(position);
            
            if (v == null) 
            {
               LayoutInflater mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               v = mInflater.inflate(R.layout.history_layout, null);
            }
            
            TextView dateValue = (TextView)v.findViewById(R.id.history_stdate);
            String stdate = t.getStdate();
            
            // The header decision is made once per row and cached, so scrolling back does not
            // change it. For example, rows dated D1, D1, D2 drawn top-down show headers on the
            // first D1 and on D2. This relies on insStdate being reset before each load.
            if(t.getInsDate() == null)
            {
            	if(Util.getItemPosition(insStdate, stdate) == -1)
            	{
            		insStdate.add(stdate);
                	t.setViewStdate(true);
            	}
            	
            	else
            		t.setViewStdate(false);
            	
            	t.setInsDate(stdate);
            }
            
            if(t.getViewStdate())
            {
            	// The header gets its text size plus 10 pixels of height; hidden headers are
            	// collapsed to height 0.
            	dateValue.setHeight((int) dateValue.getTextSize() + 10);
            	dateValue.setText("  " + t.getInsDate());
            }
            
            else 
            {
            	dateValue.setHeight(0);
            	dateValue.setText("");
            }
            
            ImageView photoView = (ImageView)v.findViewById(R.id.history_photo);
            // A stored contact photo is used when Util reports a URI. Otherwise types 1 and 2 get
            // the member icon, and types 3 and 4 get the member icon for ptt_mode 1 and the group
            // icon for any other mode.
            String strUri = Util.getUserPhotoUri(mCtx, t.getTelnumber());
            
			if(!strUri.isEmpty())
			{
				Bitmap bm = Util.loadThumbnail(mCtx, t.getTelnumber());
				bm = Util.getRoundBitmap(bm);
				
				if(bm != null)
					photoView.setImageBitmap(bm);
				
				else
					photoView.setImageResource(R.drawable.icon_list_member);
			}
			
			else
			{
				if(t.getType() != 1 && t.getType() != 2)
				{
					if(t.getPttMode() == 1)
						photoView.setImageResource(R.drawable.icon_list_member);
					
					else
						photoView.setImageResource(R.drawable.icon_list_group);
				}
				
				else
					photoView.setImageResource(R.drawable.icon_list_member);
			}
            
            ImageView img = (ImageView) v.findViewById(R.id.history_call_type);
            
            switch(t.getCalltype())
            {
            	case 1:
            		
            		switch(t.getType())
            		{
	            		case 1:
	        				img.setImageResource(R.drawable.icon_call_out);
		        			break;
		        			
	        			case 2:
	        				img.setImageResource(R.drawable.icon_video_out);
		        			break;
		        			
	        			case 3:
	        				img.setImageResource(R.drawable.icon_voice_out);
		        			break;
		        			
	        			case 4:
	        				img.setImageResource(R.drawable.icon_video_out);
		        			break;
            		}
            		
	        		break;
	        		
	        	case 2:	        		
            		
            		switch(t.getType())
            		{
	            		case 1:
	        				img.setImageResource(R.drawable.icon_call_in);
		        			break;
		        			
	        			case 2:
	        				img.setImageResource(R.drawable.icon_video_in);
		        			break;
		        			
	        			case 3:
	        				img.setImageResource(R.drawable.icon_voice_in);
		        			break;
		        			
	        			case 4:
	        				img.setImageResource(R.drawable.icon_video_in);
		        			break;
            		}
	        		
	        		break;
	        		
	        	case 3:
            		
            		switch(t.getType())
            		{
	            		case 1:
	        				img.setImageResource(R.drawable.icon_call_absence);
		        			break;
		        			
	        			case 2:
	        				img.setImageResource(R.drawable.icon_video_absence);
		        			break;
		        			
	        			case 3:
	        				img.setImageResource(R.drawable.icon_voice_absence);
		        			break;
		        			
	        			case 4:
	        				img.setImageResource(R.drawable.icon_video_absence);
		        			break;
            		}
	        		
	        		break;
            }
            
            TextView called = (TextView) v.findViewById(R.id.history_called);
            TextView dutime = (TextView) v.findViewById(R.id.history_dutime);
            
            String name = t.getName();
            
            if(name.isEmpty())
            {
            	dbAdapter = new DbAdapter(mCtx, "callcontact");
    			dbAdapter.open();
    	    	
    	    	sql_query = "select * from callcontact order by name";
    	    	Cursor c = dbAdapter.fetchData(sql_query);
    	    	
    	    	if (c.getCount() > 0) 
    	    	{
    	    		c.moveToFirst();
    	    		
    	    		while (c.isAfterLast() == false) 
    	    		{
    	    			c.moveToNext();
    	    		}
    	    	}
    	    	
    	    	c.close();
            }
            
            // The label shows the grouped call count, for example "1001(3)".
            called.setText(name + "(" + t.getCount() + ")");
            dutime.setText(t.getSttime() + " " + t.getDutime());

            ImageButton call = (ImageButton)v.findViewById(R.id.history_call_send);
            call.setFocusable(false);
            // The row position is stored as the button's tag so the click handler can look up its
            // CallHistory in list.
            call.setTag(position);
            
			call.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					int pos = Integer.parseInt(v.getTag().toString());
					CallHistory tx = list.get(pos);
					String called = tx.getTelnumber();
					
					// The stored type chooses the call route: 1 PBX voice, 2 PBX video, 3 PTT
					// voice, 4 PTT video. For PTT calls, ptt_mode 1 makes the call private.
					switch(tx.getType())
					{
						case 1:
							
							if(sipService != null && sipService.isRegPbx)
							{
								_Phone._setCallInfo(2, "", called);
								startActivity(new Intent(mCtx, VoiceCall.class));
							}
							
							else
								Toast.makeText(SipPhone.this, getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
							
							break;
							
						case 2:
							
							if(sipService != null && sipService.isRegPbx)
							{
								_Phone._setCallInfo(2, "", called);
								_Phone._setVideo(true);
								startActivity(new Intent(mCtx, VideoCall.class));
							}
							
							else
								Toast.makeText(SipPhone.this, getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
							
							break;
							
						case 3:
							
							if(sipService != null && sipService.isRegPtt)
							{
								_Phone._setCallInfo(4, "", called);
								
								if(tx.getPttMode() == 1)
									_Phone._setPrivate(true);
								
								else
									_Phone._setPrivate(false);
								
								startActivity(new Intent(mCtx, VoiceCall.class));
							}
							
							else
								Toast.makeText(SipPhone.this, getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT).show();
							
							break;
							
						case 4:
							
							if(sipService != null && sipService.isRegPtt)
							{
								_Phone._setCallInfo(4, "", called);
								_Phone._setVideo(true);
								
								if(tx.getPttMode() == 1)
									_Phone._setPrivate(true);
								
								else
									_Phone._setPrivate(false);
								
								startActivity(new Intent(mCtx, VideoCall.class));
							}
							
							else
								Toast.makeText(SipPhone.this, getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT).show();
							
							break;
					}
				}
			});

            return v;
        }
    }
	
	/**
	 * List adapter for contacts and PTT groups. Unless isSearch is set it shows a first-sound
	 * header above the first row of each sound. It also shows a photo or icon, the name and
	 * position, the best available number, and call and video buttons.
	 */
	class ContactDbAdapter extends ArrayAdapter<Person> 
    {
    	private boolean isSearch;
    	private Context ctx;
    	private ArrayList<Person> list;
    	
    	public ContactDbAdapter(Context context, int ViewResourceid, ArrayList<Person> items, boolean isSearch) 
        {
            super(context, ViewResourceid, items);
            ctx = context;
            list = items;
            this.isSearch = isSearch;
        }
        
        @SuppressLint({ "InflateParams", "ResourceAsColor" }) @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            View v = convertView;
            Person t = list.get(position);
            
            if (v == null) 
            {
               LayoutInflater mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               
               if(isScreen480x800)
            	   v = mInflater.inflate(R.layout.contact_layout_other, null);
               else
            	   v = mInflater.inflate(R.layout.contact_layout, null);
            }
            
            TextView code =(TextView)v.findViewById(R.id.hangul_first_code);
            
            // The header character comes from the first character of the name, or of the position
            // when the name is empty.
            SoundSearcher searcher = new SoundSearcher();
            
            if(isSearch == false)
            {
	            // Computed once per Person and cached through setFirstCode, so the header follows
	            // the order rows are first drawn, which is top-down after each fresh load.
	            if(t.getFirstCode() == null) 
	            {
	            	char firstcode;
	            	
	            	if(t.getName().isEmpty())
	            		firstcode = searcher.getFirstSound(t.getPosition().charAt(0));
	            	else
	            		firstcode = searcher.getFirstSound(t.getName().charAt(0));
	            	
	        		String firstCodeText = String.valueOf(firstcode);
	        		
	            	t.setFirstCode(firstCodeText);
	            	
	            	// A header appears only for a character not yet in hangulCode. For example,
	            	// names starting with sounds A, A, B give headers on the first A and on B.
	            	if(hangulCode.indexOf(firstCodeText) < 0) 
	            		t.setHangulPreview(true);
	            	
	            	else 
	            		t.setHangulPreview(false);
	
	            	hangulCode += firstCodeText;
	            }
	            
	            if(t.getHangulPreview())
	            {
	            	code.setVisibility(View.VISIBLE);
	            	code.setHeight((int) code.getTextSize() + 10);
	            	code.setText("  " + t.getFirstCode());
	            } 
	            
	            else 
	            {
	            	code.setVisibility(View.GONE);
	            }
            }
            
            else
            	code.setVisibility(View.GONE);
            
            ImageView photoView =(ImageView)v.findViewById(R.id.contact_photo);
            
            // Mode "P" is what loadPttGroup assigns to group entries.
            if(t.getMode().equals("P"))
            	photoView.setImageResource(R.drawable.icon_list_group);
            
            else
            {
            	String strUri = t.getUri();
            	
            	// Outside the personal view every entry gets the generic member icon; real photos
            	// are loaded only for personal contacts with a stored URI.
            	if(selectContactType != PERSONAL_CONTACT_TYPE_PRIVATE)
            		photoView.setImageResource(R.drawable.icon_list_member);
            	
            	else
            	{
	            	if(strUri == null || strUri.isEmpty())
	    				photoView.setImageResource(R.drawable.icon_list_member);
	            	
	    			else
	    			{
	    				Bitmap bm = Util.loadThumbnail(mCtx, t.getTelnumber());
	    				
	    				if(bm != null)
	    				{
	    					bm = Util.getRoundBitmap(bm);
	    					
	    					if(bm != null)
	    						photoView.setImageBitmap(bm);
	    					
	    					else
	    						photoView.setImageResource(R.drawable.icon_list_member);
	    				}
	    				
	    				else
	    					photoView.setImageResource(R.drawable.icon_list_member);
	    			}
            	}
            }
            
            TextView name = (TextView)v.findViewById(R.id.contact_name);
            TextView telno = (TextView)v.findViewById(R.id.contact_base_no);
            
            // Empty name shows the position; a null position shows the name alone; otherwise both
            // are joined by a space.
            if(t.getName().isEmpty())
            	name.setText(t.getPosition());
            
            else if(t.getPosition() == null)
            	name.setText(t.getName());
            
            else
            	name.setText(t.getName() + " " + t.getPosition());
            
            String sNumber = t.getTelnumber();
            
            // Numbers are tried in order: main number, then cell, then inter, for both the label
            // and the call buttons.
            if(sNumber.isEmpty())
            {
            	sNumber = t.getCellNumber();
            	
            	if(sNumber.isEmpty())
            		sNumber = t.getInterNumber();
            }
            
            telno.setText(sNumber);
            
            ImageView call = (ImageView)v.findViewById(R.id.contact_call_send);
            call.setFocusable(false);
            call.setTag(position);
            
			call.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					int pos = Integer.parseInt(v.getTag().toString());
					Person tx = list.get(pos);
					
					String number = tx.getTelnumber();
					
					if(number.isEmpty())
					{
						number = tx.getCellNumber();
						
						if(number.isEmpty())
							number = tx.getInterNumber();
					}
					
					// FMC mode calls through the PBX path if registered. PTT calls go through the
					// PTT path, private only in the PTT private view.
					if(callMode == 5)
					{
						if(sipService != null && sipService.isRegPbx)
						{
							_Phone._setCallInfo(2, "", number);
							startActivity(new Intent(mCtx, VoiceCall.class));
							isChangeActivity = true;
						}
						
						else
							Toast.makeText(SipPhone.this, getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
					}
					
					else
					{
						if(sipService != null && sipService.isRegPtt)
						{
							_Phone._setCallInfo(4, "", number);
							
							if(pttContactType == PTT_CONTACT_TYPE_PRIVATE)
								_Phone._setPrivate(true);
							
							else
								_Phone._setPrivate(false);
							
							startActivity(new Intent(mCtx, VoiceCall.class));
							isChangeActivity = true;
						}
						
						else
							Toast.makeText(SipPhone.this, getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			ImageView video = (ImageView)v.findViewById(R.id.contact_video_send);
            video.setFocusable(false);
            video.setTag(position);
            
			video.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					int pos = Integer.parseInt(v.getTag().toString());
					Person tx = list.get(pos);
					
					String number = tx.getTelnumber();
					
					if(number.isEmpty())
					{
						number = tx.getCellNumber();
						
						if(number.isEmpty())
							number = tx.getInterNumber();
					}
					
					if(callMode == 5)
					{
						if(sipService != null && sipService.isRegPbx)
						{
							_Phone._setCallInfo(2, "", number);
							_Phone._setVideo(true);
							
							startActivity(new Intent(mCtx, VideoCall.class));
							isChangeActivity = true;
						}
						
						else
							Toast.makeText(SipPhone.this, getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
					}
					
					else
					{
						if(sipService != null && sipService.isRegPtt)
						{
							_Phone._setCallInfo(4, "", number);
							_Phone._setVideo(true);
							
							if(pttContactType == PTT_CONTACT_TYPE_PRIVATE)
								_Phone._setPrivate(true);
							
							else
								_Phone._setPrivate(false);
							
							startActivity(new Intent(mCtx, VideoCall.class));
							isChangeActivity = true;
						}
						
						else
							Toast.makeText(SipPhone.this, getResources().getString(R.string.ptt_auth_error), Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			String sMode = t.getMode();
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)name.getLayoutParams();
			
			// Mode "1" gets a wider name cell and no video button; the small screen uses fixed 320
			// and 252 pixel widths, other screens use integer resources.
			if(sMode.equals("1"))
			{				
				if(isScreen480x800)
					params.width = 320;
				else
					params.width = mCtx.getResources().getInteger(R.integer.contact_sync_cell_large);
				
				name.setLayoutParams(params);
				video.setVisibility(View.GONE);
			}
			
			else
			{
				if(isScreen480x800)
					params.width = 252;
				else
					params.width = mCtx.getResources().getInteger(R.integer.contact_sync_cell_short);
				
				name.setLayoutParams(params);
				video.setVisibility(View.VISIBLE);
			}
			
            return v;
        }
    }
	
	/**
	 * Required by OnTaskCompleted; the contact sync uses its own listener instead, so nothing
	 * happens here.
	 */
	@Override
	public void onTaskCompleted() 
	{
		
	}
	
	/**
	 * CALLINFO 40 copies callManager's group list into pttGroup and stops the status dialog, which
	 * leads to the PTTGROUP render; other values are ignored. A NullPointerException while
	 * callManager is unset is caught and logged.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			int callInfo = intent.getIntExtra("CALLINFO", -1);
			
			switch(callInfo)
			{
				case 40:
					
					try
					{
						pttGroup = callManager.groupList;
						
						if(status != null)
							status.setRunnable(false);
						
					}
					
					catch(NullPointerException e)
					{
						Log.e("_ERROR", "SMSNEW BROADCASERECEIVER ERROR >> " + e.toString());
					}
					
					break;
			}
		}
	};
	
	/**
	 * The local sql_query and sDisplay shadow the fields, so this lookup changes neither the
	 * shared query nor the dialer text. It returns the called number of the first row in
	 * _id-descending order for the current mode, or an empty string when history is empty.
	 */
	private String getLatestCallHistory()
	{
		String sql_query, sDisplay = "";
		Cursor c = null;
		
		if(callMode == 5)
			sql_query = String.format(SipPhone.CALL_HISTORY_QUERY, "where type=1 or type=2");
		
		else
			sql_query = String.format(SipPhone.CALL_HISTORY_QUERY, "where type=3 or type=4");
		
		try 
		{
			dbAdapter = new DbAdapter(mCtx, "callhistory");
			dbAdapter.open();
			
    		c = dbAdapter.fetchData(sql_query);
    		
    		if(c.getCount() > 0) 
    		{
    			c.moveToFirst();
    			sDisplay = c.getString(c.getColumnIndex("called"));
    		}
		}
		
		finally
		{
			if(c!= null)
				c.close();
			
		    dbAdapter.close();
		}
		
		return sDisplay;
	}
	
	/**
	 * Raw "|"-separated group entries from the last CALLINFO 40 broadcast; null until one arrives.
	 */
	private ArrayList<String> pttGroup;
	
	/**
	 * Stores the service and its callManager once bound. If PTT is registered and the current
	 * session is in channel mode, the service's full menu is hidden and only its button bar is
	 * shown.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			sipService = ((SipStackService.SipStackServiceBinder)service).getService();
			callManager = sipService.callManager;
			
			if(sipService != null && sipService.isRegPtt && sipService.callManager.session != null 
					&& sipService.callManager.session.getIsChannelMode())
			{
				sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			sipService = null;
			callManager = null;
		}
	};
}
