/*
 * Lets the user tick groups from the contactgroup table and delete them after a confirmation, then
 * clears the group name of callcontact rows that belonged to the deleted groups. Each change to
 * the search box re-queries with a LIKE filter through seekGroupDelete. That method rebuilds
 * curitems, the row objects whose check flags drive the row boxes, select-all and deletion. One
 * DbAdapter on the contactgroup table is opened on the first query and kept until onDestroy.
 * Alongside this, the screen binds SipStackService from onStart to onStop and uses isHomeKeyDown
 * to decide whether the service's control menu is shown or hidden across pause and resume.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupDelete extends Activity {

	private ListView list;
	/**
	 * Filled in onCreate by index from id: slot 0 is the OK button and slot 1 is Cancel.
	 */
	private Button[] btn = new Button[2];
	private CheckBox selectAll;
	private EditText seek;
	/**
	 * Replaced on every seekGroupDelete with fresh objects, so all check marks reset after any
	 * search or deletion.
	 */
	private ArrayList<GroupDeleteObj> curitems;
	private Drawable imgCloseButton;
	
	// Service
	private SipStackService sipService = null;
	
    /**
     * The schema values below are only used to create dbAdapter the first time seekGroupDelete
     * runs.
     */
    private DbSchema dbSchema = new DbSchema();
    private String DATABASE_TABLE = dbSchema.alias_groups.getTable();
	private String CREATE_TABLE = dbSchema.alias_groups.getScript();
	private String[] _fieldsname = dbSchema.alias_groups.getField();
	private String[] _fieldstype = dbSchema.alias_groups.getFieldType();
	private DbAdapter dbAdapter;
	private String sql_query;
	private static final int[] id = {R.id.contact_group_delete_ok_btn, R.id.contact_group_delete_cancel_btn};
	/**
	 * Names deleted during this screen's life; it only grows, so updateAllDefaultGroup also
	 * rematches names from earlier deletions.
	 */
	private List<String> selectList = new ArrayList<String>();
	private int _iconId;
	/**
	 * True when the user left the screen while no call was receiving or sending; onPause then
	 * hides the service menu, and the next onResume skips showing its buttons.
	 */
	private boolean isHomeKeyDown = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_group_delete);
		
		//設定 ActionBar         
		ActionBar actionBar = getActionBar();         
		try
		{
			// Falls back to 1 when the extra is absent; the catch covers a null action bar at this
			// call.
			_iconId = getIntent().getIntExtra("call_mode", 1);
			actionBar.setIcon(_iconId);
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setTitle(R.string.group_delete);
		
		list = (ListView)findViewById(R.id.contact_group_delete_contactlist);
		sql_query = "select * from contactgroup order by groupname";     
		// selectAll is still unbound here, which works only because curitems is null on this first
		// call, so seekGroupDelete does not touch selectAll.
		seekGroupDelete();
		
		selectAll = (CheckBox)findViewById(R.id.contact_group_delete_selectall);
		seek = (EditText)findViewById(R.id.contact_group_delete_seek);
		
		// 清除 E 圖示
		handleClearButton();
		
		imgCloseButton = getResources().getDrawable(R.drawable.icon_end);
		// Bounds are required because setCompoundDrawables draws with the drawable's existing
		// bounds.
		imgCloseButton.setBounds(0, 0,
		                         imgCloseButton.getIntrinsicWidth(), imgCloseButton.getIntrinsicHeight());
	
		// 觸碰事件
		seek.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if(seek.getCompoundDrawables()[2] != null)
				{
					if(event.getAction() == MotionEvent.ACTION_UP)
					{
						// A tap counts as the clear icon when it lands within the icon's width
						// left of the right padding: width 400, padding 10 and icon 40 accept x
						// above 350.
						if(event.getX() > seek.getWidth() - seek.getPaddingRight() - imgCloseButton.getIntrinsicWidth())
						{
							seek.setText("");
							selectAll.setChecked(false);
							handleClearButton();
						}
					}
				}
				
				// Returning false lets the EditText still handle the touch itself, such as placing
				// the cursor.
				return false;
			}
		});
		
		// 文字改變事件
		seek.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Every keystroke updates the clear icon and re-runs the database query through
				// handleClearButton.
				handleClearButton();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			public void afterTextChanged(Editable editable)
			{
			}
		});
		
		selectAll.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				int size = list.getCount();
				
				if(selectAll.isChecked()) {
					setCheck(true);
					// setCheck updates the backing items, which is what deleteGroup reads.
					for(int i= 0; i< size; i++){
						  list.setItemChecked(i, true);
					}
        		}else{
        			setCheck(false);
        			for(int i= 0; i< size; i++)
        			  list.setItemChecked(i, false);
        		}
			}
		});   
		
		for(int i = 0; i < btn.length; i++)
		{
			btn[i] = (Button)findViewById(id[i]);
			btn[i].setOnClickListener(mClickListener);
		}
	}

	/**
	 * 清除 E 圖示
	 */
	private void handleClearButton() {
		if (this.seek == null)
			return;

		// Only the right slot changes; the left, top and bottom drawables are passed back
		// unchanged.
		if (this.seek.getText().toString().equals(""))
			// remove
			this.seek.setCompoundDrawables(this.seek.getCompoundDrawables()[0],
					this.seek.getCompoundDrawables()[1], null,
					this.seek.getCompoundDrawables()[3]);
		else
			// add
			this.seek.setCompoundDrawables(this.seek.getCompoundDrawables()[0],
					this.seek.getCompoundDrawables()[1], imgCloseButton,
					this.seek.getCompoundDrawables()[3]);

		if (seek.getText().toString().equals("")) {
			sql_query = "select * from contactgroup order by groupname";
		} else {
			// Quotes are doubled so the text stays inside the literal: ab'c gives like '%ab''c%'.
			sql_query = "select * from contactgroup where groupname like '%"
					+ seek.getText().toString().replace("'", "''") + "%' order by groupname";
		}
		seekGroupDelete();
	}

	private View.OnClickListener mClickListener =
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Boolean delete = false;
					
					if(v.getId() == R.id.contact_group_delete_ok_btn)
			    	{
						// With an empty list, OK does nothing and shows no toast.
						if(curitems != null && curitems.size() > 0)
						{
							for(int i = 0; i < curitems.size(); i++)
							{
								GroupDeleteObj o = curitems.get(i);
								if(o.getCheckStatus())
								{
									delete = true;
									break;
								}
							}
							
							if(delete)
								msgYesNo();
							else
								Toast.makeText(getApplicationContext(), R.string.data_delete_error, Toast.LENGTH_SHORT).show();
						}
			    	}
					else
					{
						isHomeKeyDown = false;
						finish();
					}
					
					// Runs after either button, including after finish on Cancel.
					Util.hideSoftKeyboard(getApplicationContext(), seek);
				}
			};
			
	@Override
	protected void onStart()
	{
		super.onStart();
		
	    Intent intent = new Intent(getApplicationContext(), SipStackService.class);
		// Bound on every start and unbound in onStop, so sipService is null whenever the screen is
		// not started.
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		
		// set Activity Result 
		setResult(RESULT_CANCELED);
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			sipService = ((SipStackService.SipStackServiceBinder) iBinder).getService();
			//取得服務的宣告,並將service物件傳給sip應用程式的介面物件.
			if(sipService.isRegPtt
					&& sipService.callManager.session != null
					&& sipService.callManager.session.getIsChannelMode())
			{
				sipService.controlMenu.hideMenuLayout();
				sipService.controlMenu.showBtnLayout();
			}
		}

		public void onServiceDisconnected(ComponentName componentName)
		{
			sipService = null;
		}
	};
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Acts only when a service is bound and a channel is connected; otherwise the menu is left
		// as it is.
		if(sipService != null && sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0)
		{
			sipService.isSelectedNotibar = false;
			if(sipService.controlMenu.getIsShowMenu())
				sipService.controlMenu.showMenuLayout();
			else
			{
				if(isHomeKeyDown)
					isHomeKeyDown = false;
				else
					sipService.controlMenu.showBtnLayout();
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		
		// Leaving during a receiving or sending session keeps isHomeKeyDown false, so onPause
		// leaves the menu shown.
		if(sipService != null && sipService.callManager.session != null && (sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend()))
			isHomeKeyDown = false;
		else
			isHomeKeyDown = true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if(isHomeKeyDown && sipService != null)
			sipService.controlMenu.hideMenuBtnLayout();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean isKeyDown = false;
		
		// Back is consumed and only clears isHomeKeyDown, and its other actions skip the default
		// handling, so back does not close the screen here; every other key is dispatched normally.
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			isHomeKeyDown = false;
			isKeyDown = true;
		}
	    
		if(isKeyDown || event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			return isKeyDown;
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		unbindService(serviceConnection);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// dbAdapter is only set once seekGroupDelete has run, hence the null check.
		if(dbAdapter != null)
			dbAdapter.close();
	}
	
	/**
	 * Sets the flag on every item and ticks the CheckBox of each item that has been bound to a
	 * row; items never displayed have no CheckBox.
	 */
	private void setCheck(Boolean mode) {
		if(curitems != null && curitems.size() > 0) {
			for(int i = 0; i < curitems.size(); i++) curitems.get(i).setCheckStatus(mode);
			for(int i = 0; i < curitems.size(); i++) {
				GroupDeleteObj o = curitems.get(i);
				o.setCheckStatus(mode);
				CheckBox ch = o.getCheck();
				if(ch != null)
					ch.setChecked(mode);
			}
		}
	}
	
	private void seekGroupDelete() {
    	GroupDeleteObj obj_groupdelete;
        final ArrayList<GroupDeleteObj> items = new ArrayList<GroupDeleteObj>();        
        
        // Opened lazily on the first query and reused for all later searches and for deleteGroup.
        if(dbAdapter == null)
        {
        	dbAdapter = new DbAdapter(this, CREATE_TABLE, DATABASE_TABLE, _fieldsname, _fieldstype);
       		dbAdapter.open();
        }
        
        Cursor c = dbAdapter.fetchData(sql_query);
        if(c.getCount() > 0) {
        	c.moveToFirst();
        	while(!c.isAfterLast()) {
        		obj_groupdelete = new GroupDeleteObj(c.getInt(c.getColumnIndex("_id")),
    					c.getString(c.getColumnIndex("groupname")));
        		items.add(obj_groupdelete);
	        	c.moveToNext();
	        }
        }
        c.close();
        
        // Clears select-all when the row count changes, for example after a filter or a deletion.
        if(curitems != null && curitems.size()!= items.size())
        	selectAll.setChecked(false);
        
        curitems = items;
        // A new adapter over the new items is set each time, so the list always matches curitems.
        ContactGroupDeleteAdapter adapter = new ContactGroupDeleteAdapter(getApplicationContext(), R.layout.contact_group_delete_layout, items);
        list.setAdapter(adapter);
    }
	
	class ContactGroupDeleteAdapter extends ArrayAdapter<GroupDeleteObj>
	{		
		Context context;
        ArrayList<GroupDeleteObj> items = new ArrayList<GroupDeleteObj>();

        public ContactGroupDeleteAdapter(Context context, int ViewResourceid, ArrayList<GroupDeleteObj> items)
        {
        	super(context, ViewResourceid, items);
        	
            this.context = context;	
            this.items = items;    
        }
        
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
        	
        	View v = convertView;        		
    		GroupDeleteObj obj = items.get(position);
    		
    		if(convertView == null) {
    			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       		 	// Inflated without a parent, so the root layout parameters from the XML are not
       		 	// applied.
       		 	v = vi.inflate(R.layout.contact_group_delete_layout, null);
    		}
    		TextView name = (TextView)v.findViewById(R.id.contact_group_delete_name);
    		name.setText(obj.getName());
    		
    		CheckBox sel = (CheckBox)v.findViewById(R.id.contact_group_delete_select);
    		// The position is stored on the box and read back in the listener because a reused
    		// view may be rebound to another row.
    		sel.setTag(position);
			sel.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int position = Integer.parseInt(buttonView.getTag().toString());
		    		GroupDeleteObj o = curitems.get(position);
		    		o.setCheckStatus(isChecked);
					
		    		// Select-all ends checked only when every item is checked: the first unchecked
		    		// item sets it false and stops the loop.
		    		for(int i = 0; i <curitems.size(); i++) {
		    			if(!curitems.get(i).checked) {
		    				selectAll.setChecked(false);
		    				break;
		    			} else
		    				selectAll.setChecked(true);		    		
		    		}
				}
			});
    		obj.setCheck(sel);
    		// If this changes the box's state, the listener just set fires, writes the same value
    		// back to obj and recomputes select-all.
    		obj.getCheck().setChecked(obj.getCheckStatus());
    		
    		return v;
        }
    }
	
	/**
	 * Holds one contactgroup row: its _id, its name, its check flag, and the CheckBox it was last
	 * bound to.
	 */
	class GroupDeleteObj
	{
		private int _rowid;
		private String groupname;
		private CheckBox select;
		private Boolean checked = false;
		public GroupDeleteObj(int _id, String _name)
		{
			_rowid = _id;
			groupname = _name;
		}
		public int getRowid()
		{
			return _rowid;
		}
		public String getName()
		{
			return groupname;
		}
		public void setCheck(CheckBox _check)
		{
			select = _check;
		}
		public CheckBox getCheck()
		{
			return select;
		}
		public void setCheckStatus(Boolean mode)
		{
			checked = mode;
		}
		public Boolean getCheckStatus()
		{
			return checked;
		}
	}
	
	private void msgYesNo(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.data_delete_notify)
    	.setCancelable(false)
    	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			// deleteGroup must run first because it fills selectList, which
    			// updateAllDefaultGroup matches contacts against.
    			deleteGroup();
				updateAllDefaultGroup();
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
    
    private void deleteGroup()
    {
    	boolean isDelete;
    	
    	// Uses curitems as it stood when the dialog was confirmed; seekGroupDelete at the end then
    	// replaces it.
    	for(int i = 0; i < curitems.size(); i++)
		{
			GroupDeleteObj o = curitems.get(i);
			if(o.getCheckStatus())
			{
				if(dbAdapter != null)
				{
					// Uses the shared adapter, which is bound to the contactgroup table; rows are
					// deleted by their _id.
					isDelete = dbAdapter.deleteRecord(Integer.toString(o.getRowid()));
					if(isDelete)
						setResult(RESULT_OK);
					// The name is recorded whether or not deleteRecord reported success.
					selectList.add(o.getName());
				}
			}
		}
    	
		seekGroupDelete();
    }
    
	/**
	 * 刪除一筆群組名稱，聯絡人若沒有群組就設為「其它」
	 */
    private void updateAllDefaultGroup()
	{
		final ArrayList<Person> items = new ArrayList<Person>();        
		Person obj_person;
		// A local adapter, separate from the field, is used only to read callcontact and is closed
		// before the updates.
		DbAdapter dbAdapter	= new DbAdapter(getApplicationContext(), "contactgroup");
		dbAdapter.open();
		String sql_query	= "select * from callcontact order by name";
		int select = selectList.size();

		Cursor c	= dbAdapter.fetchData(sql_query);
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			while(!c.isAfterLast())
			{
				obj_person = new Person(c.getInt(c.getColumnIndex("_id")),
										c.getString(c.getColumnIndex("name")),
										c.getString(c.getColumnIndex("photo_uri")),
										c.getString(c.getColumnIndex("base_no")),
										c.getString(c.getColumnIndex("mode")),
										c.getString(c.getColumnIndex("groupname")));
				
				// A contact is collected for each entry in selectList that equals its group, so a
				// name recorded twice adds the contact twice.
				for(int i = 0; i < select; i++)
				{
					if(selectList.get(i).equals(obj_person.getGroup()))
						items.add(obj_person);
				}
				
				c.moveToNext();
			}
		}
		c.close();
		dbAdapter.close();
		
		String groupnameColumn[] = {"groupname"};	
		// An empty group name puts these contacts in the blank-group bucket that
		// ContactGroupAdapter counts under the group_other label.
		String groupnameValue[] = {""};
		for(int i = 0; i < items.size(); i++)
			Util.updateContacts(getApplicationContext(), groupnameColumn, groupnameValue, items.get(i).getRowId());
	}
}
