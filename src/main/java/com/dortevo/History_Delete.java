/*
 * Lets the user pick call-history entries and delete them. The launching intent passes a "history"
 * string array holding the SQL query for the rows to list and the action-bar icon. Each onResume
 * runs that query, wraps each row in a DeleteObj and binds the items to the list through
 * historyDeleteAdapter. Row checkboxes, the select-all box and setCheck keep DeleteObj.checked and
 * the visible boxes in step. OK asks for confirmation, then deleteHistory removes the matching
 * rows and reruns onResume to rebuild the list; between onStart and onStop the activity is bound
 * to SipStackService, which it uses to show or hide the call menu.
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
import android.view.MenuItem;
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

public class History_Delete extends Activity  {
	
	/**
	 * Button ids in the order used to fill btn; both buttons share mClickListener, which tells
	 * them apart by view id.
	 */
	private static final int id[] = {R.id.history_delete_ok_btn, R.id.history_delete_cancel_btn};
	/**
	 * Slot indices into the six-entry subitem array that onResume builds for each row.
	 */
	private static final int DEL_ITEM_NAME = 0;
	private static final int DEL_ITEM_TELNO = 1;
	private static final int DEL_ITEM_CALLTYPE = 2;
	private static final int DEL_ITEM_STDATE = 3;
	private static final int DEL_ITEM_STTIME = 4;
	private static final int DEL_ITEM_DUTIME= 5;
	/**
	 * Indices into the "history" string-array extra: slot 0 holds the list query and slot 2 holds
	 * the icon resource id as decimal text.
	 */
	private static final int CALL_PARAM_QUERY = 0;
	private static final int CALL_PARAM_ICONID = 2;
	/**
	 * Static, so the query and icon read in onCreate are held at class level and reused by every
	 * later onResume.
	 */
	private static String sql_query;
	private static int _iconId;
	private String[] callParam;
	private Button [] btn = new Button[id.length];
	/**
	 * Rows currently shown. Every onResume replaces this list with new objects, so check states
	 * last only until the next reload.
	 */
	private ArrayList<DeleteObj> curitems;
	private ListView list;
	private Context mCtx = this;
	private SipStackService sipService = null;
	private CheckBox selectAll;
	private DbAdapter dbAdapter;
	private DbSchema dbSchema = new DbSchema();
	private String DATABASE_TABLE = dbSchema.alias_callhistory.getTable();
	private String CREATE_TABLE = dbSchema.alias_callhistory.getScript();
	private String[] _fieldsname = dbSchema.alias_callhistory.getField();
	private String[] _fieldstype = dbSchema.alias_callhistory.getFieldType();
	/**
	 * Set by onUserLeaveHint when the user leaves while no session is sending or receiving.
	 * onPause then hides the call menu, and the next onResume clears the flag instead of showing
	 * the button layout.
	 */
	private boolean isHomeKeyDown = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_delete);
		int i;
		ActionBar actionBar = getActionBar();
		Intent intent = getIntent();
		callParam = intent.getStringArrayExtra("history");
		// Only a NullPointerException is caught here; it shows a short toast and leaves the
		// default action-bar icon.
		try{
			_iconId = Integer.parseInt(callParam[CALL_PARAM_ICONID]);
			actionBar.setIcon(_iconId);
		}catch (NullPointerException e)
		{
			Toast.makeText(this, "icon null", Toast.LENGTH_SHORT).show();
		}
		sql_query = callParam[CALL_PARAM_QUERY];
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));	
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setTitle(R.string.history_delete_title);
		selectAll = (CheckBox)findViewById(R.id.history_delete_selectall);
		// setCheck runs first and updates each DeleteObj and its bound checkbox; the ListView's
		// own checked state is then set to match for every row.
		selectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int size = list.getCount();
				if(selectAll.isChecked() ){					
						setCheck(true);
						selectAll.setChecked(true);	
					for (int i = 0; i < size; i++)		 // select all item
							list.setItemChecked(i,true);
									
				}else {
						setCheck(false);
						selectAll.setChecked(false);	
					for (int i = 0; i < size; i++)		 // unselect all item
							list.setItemChecked(i,false);
						}
				
			}
			
		});
        // list is assigned only after the select-all listener that reads it, because that listener
        // reads it on a later click.
        list = (ListView)findViewById(R.id.history_delete_calllist);
        for (i = 0; i < btn.length; i++)
        {
        	btn[i] = (Button)findViewById(id[i]);
        	btn[i].setOnClickListener(mClickListener);	
        }
	}
	
	/**
	 * OK goes on to the confirmation dialog only if at least one row is checked; otherwise it
	 * shows an error toast. With no rows loaded, OK does nothing. Any other button is cancel and
	 * closes the screen.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener(){
		public void onClick(View v){
			Boolean delete = false;
			if(v.getId() == R.id.history_delete_ok_btn){
				if(curitems != null && curitems.size() > 0){
					for (int i = 0; i < curitems.size(); i++){
						DeleteObj o = curitems.get(i);
						if(o.getCheckStatus()){
							delete = true;
							break;
						}
					}
					if(delete)
						msgYesNo();
					else
						Toast.makeText(getApplicationContext(), R.string.data_delete_error , Toast.LENGTH_SHORT).show();
				}
			}else{// cancel button
				isHomeKeyDown = false;
				finish();
			}
		}
	};
	
 	private void msgYesNo() {
    	// Because of setCancelable(false), back or an outside touch cannot dismiss the dialog; the
    	// user must choose Yes, which deletes, or No.
    	AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage(R.string.data_delete_notify)
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface  dialog, int id) {
	            	deleteHistory();
	            	dialog.dismiss();
	            }
	        })
	        .setNegativeButton("No", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                	dialog.dismiss();
	                }
	        });
	    AlertDialog alert = builder.create();
	    alert.show();
    }
 	
	/**
	 * Deletes the group of every checked row, then calls onResume directly to requery, rebuild
	 * curitems and rebind the list. Deleted groups disappear and the remaining rows come back
	 * unchecked.
	 */
	private void deleteHistory(){
		for (int idx = 0; idx < curitems.size(); idx++){
			DeleteObj o = curitems.get(idx);
			// Groups are skipped while dbAdapter is null, as it is after onDestroy.
			if(o.getCheckStatus() &&dbAdapter != null){
				deletHistoryGroup(idx);
			}
		}
		onResume();
	}
	/**
	 * Deletes every history row that shares the entry's number, type and stdate, since one listed
	 * entry can stand for several stored calls (its count is shown after the name). Single quotes
	 * are doubled so the number forms a valid SQL string literal, e.g. a'b becomes 'a''b'.
	 */
	private void deletHistoryGroup(int checkIdx){
		String delQuery = "select *  from callhistory where called='"+String.valueOf(curitems.get(checkIdx).telno).replace("'", "''")+"' and type="+curitems.get(checkIdx).type;
		ArrayList<Integer> delRowId = new ArrayList<Integer>();
		Cursor c = dbAdapter.fetchData(delQuery);
		// called and type are matched in SQL, while stdate is compared in Java with equals.
		if(c.getCount() > 0){
			for (c.moveToFirst();!c.isAfterLast(); c.moveToNext()){
				if(c.getString(c.getColumnIndex("stdate")).equals(curitems.get(checkIdx).stdate))
					delRowId.add(c.getInt(c.getColumnIndex("_id")));
			}
		}
		c.close();
		int i;
		// Deletes by _id and stops at the first delete that fails.
		for( i = 0; i < delRowId.size(); i++ ){
			if(!dbAdapter.deleteRecord(Integer.toString(delRowId.get(i)).trim()))
				break;
		}
		// i equals the list size only when every delete succeeded, including when no rows matched
		// (0 == 0), and then RESULT_OK is set. A failure leaves the result unset.
		if(delRowId.size() == i)
			setResult(RESULT_OK);
	}
	
	/**
	 * Sets every item's checked flag and, where the adapter has bound one, its checkbox. Setting a
	 * checkbox fires its change listener, which writes the same flag back and recomputes the
	 * select-all box.
	 */
	private void setCheck(Boolean mode){
		if(curitems != null && curitems.size() > 0){
			for (int i = 0; i < curitems.size(); i++) curitems.get(i).setCheckStatus(mode);
			for (int i = 0; i < curitems.size(); i++){
				DeleteObj o = curitems.get(i);
				o.setCheckStatus(mode);
				CheckBox ch =o.getCheck();
				// Null for items whose row getView has not yet drawn.
				if(ch != null){
					ch.setChecked(mode);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected 	void onResume() {
		ArrayList<DeleteObj>  items = new ArrayList<DeleteObj>();		
 		super.onResume();
 		// When a channel is connected, there are three cases. If the service's menu was showing,
 		// it is shown again and isSelectedNotibar is cleared; if the screen returns after a
 		// home-key leave, only the flag is cleared; otherwise the button layout is shown.
 		// sipService can still be null here because the binding started in onStart completes
 		// asynchronously.
 		if(sipService != null){
			if(sipService.callManager.channelCount >0 && sipService.callManager.connectChannelPos >= 0){
				if(sipService.controlMenu.getIsShowMenu()){
					sipService.controlMenu.showMenuLayout();
					sipService.isSelectedNotibar = false;
				}else if (isHomeKeyDown){
					isHomeKeyDown = false;
				}else
					sipService.controlMenu.showBtnLayout();
			}
		}
 		// A new adapter is opened on every resume after the previous one is closed; the last one
 		// is closed in onDestroy.
 		if(dbAdapter != null)
 			dbAdapter.close();
 		dbAdapter = new DbAdapter(this,CREATE_TABLE,DATABASE_TABLE,_fieldsname,_fieldstype);
    	if(dbAdapter != null)
    		dbAdapter.open();
		// Runs the caller-supplied query, whose result must include every column read below:
		// called, calltype, stdate, sttime, dutime, _id, type and count.
		Cursor c = dbAdapter.fetchData(sql_query);
		if(c.getCount() > 0){
			c.moveToFirst();
			while(!c.isAfterLast()){
				String [] subitem = {"", "", "", "", "", ""};
				// Shows the contact name for the number when Util.getUserName returns one, and the
				// raw number when it returns an empty string.
				subitem[DEL_ITEM_NAME] = Util.getUserName(this, c.getString( c.getColumnIndex("called")));
    			if(subitem[DEL_ITEM_NAME].length()==0)
    				subitem[DEL_ITEM_NAME] = c.getString( c.getColumnIndex("called"));
    			subitem[DEL_ITEM_TELNO] = c.getString( c.getColumnIndex("called"));
    			// calltype is kept as text in subitem and parsed back to int for DeleteObj, so its
    			// value survives the round trip.
    			subitem[DEL_ITEM_CALLTYPE] =Integer.toString(c.getInt( c.getColumnIndex("calltype")));
    			subitem[DEL_ITEM_STDATE] = c.getString( c.getColumnIndex("stdate"));
    			subitem[DEL_ITEM_STTIME] = c.getString( c.getColumnIndex("sttime"));
    			subitem[DEL_ITEM_DUTIME] = c.getString( c.getColumnIndex("dutime"));
    			DeleteObj obj = new DeleteObj(c.getInt( c.getColumnIndex("_id")), subitem[DEL_ITEM_NAME],subitem[DEL_ITEM_TELNO],
Integer.parseInt(subitem[DEL_ITEM_CALLTYPE]),subitem[DEL_ITEM_STDATE],subitem[DEL_ITEM_STTIME],subitem[DEL_ITEM_DUTIME],c.getInt( c.getColumnIndex("type")),Integer.toString(c.getInt( c.getColumnIndex("count"))));
				items.add(obj);
				c.moveToNext();
			}
		}
		c.close();
		// Clears select-all when the row count changed, as after a delete; the new DeleteObj items
		// all start unchecked.
		if(curitems != null && curitems.size() != items.size())
			selectAll.setChecked(false);
		curitems = items;
        historyDeleteAdapter adapter = new  historyDeleteAdapter(getApplicationContext(),R.layout.history_delete_layout,items);
    	list.setAdapter(adapter);
	}
 	
 	@Override
 	protected void onDestroy(){
 		super.onDestroy();
 		if(dbAdapter != null){
 			dbAdapter.close();
 			dbAdapter = null;
 		}
 	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Bound here and unbound in onStop, so sipService is set only while the activity is
		// started; onServiceDisconnected sets it back to null if the service goes away.
		bindService(new Intent(mCtx, SipStackService.class),serviceConnection, Context.BIND_AUTO_CREATE);
	}
		 
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder)service).getService(); 
			// On connect, a PTT-registered service whose session is in channel mode switches from
			// the menu layout to the button layout.
			if(sipService.isRegPtt){
    			if(sipService.callManager.session != null && sipService.callManager.session.getIsChannelMode()){
    				sipService.controlMenu.hideMenuLayout();
					sipService.controlMenu.showBtnLayout();
    			}    				
			}
		}
		 
		public void onServiceDisconnected(ComponentName arg0) {
			sipService = null;
		}
	};
	
	@Override
	protected void onStop() {	
		super.onStop();
		mCtx.unbindService(serviceConnection);
	}
	
	@Override
	protected void onUserLeaveHint(){
		super.onUserLeaveHint();
		// isHomeKeyDown becomes true only when the service is connected and no session is
		// receiving or sending; in every other case it is false.
		if(sipService == null || (sipService.callManager.session != null && (sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend()))){
			isHomeKeyDown = false;
		}else{
			isHomeKeyDown = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hides both the call menu and the buttons when the user left by the home key. This relies
		// on sipService having been connected when onUserLeaveHint set the flag.
		if(isHomeKeyDown)
			sipService.controlMenu.hideMenuBtnLayout();
	}
	
	/**
	 * Holds one listed history entry: the fields from its row, whether it is marked for deletion,
	 * and the checkbox getView last bound to it. checked starts false, so a newly loaded item is
	 * unchecked.
	 */
	class DeleteObj{
		private int rowid;
		private String name;
		private String telno;
		private int calltype;
		private String stdate;
		private String sttime;
		private String dutime;
		private int type;
		/**
		 * getView sets this each time the row is drawn; it is null until then.
		 */
		private CheckBox select;
		private Boolean checked = false;
		/**
		 * The row's count column, kept as text and shown in parentheses after the name.
		 */
		private String count;
		
		public DeleteObj(int _id,  String _name, String _telno, int _calltype, String _stdate, String _sttime, String _dutime,
						int _type,String _count){
			super();
			rowid = _id;
			name = _name;
			telno = _telno;
			calltype =  _calltype;
			stdate = _stdate;
			sttime = _sttime;
			dutime = _dutime;
			type = _type;
			count = _count;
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
		
		public int getCalltype() {
			return calltype;
		}
		
		public String getStdate() {
			return stdate;
		}
		
		public String getSttime() {
			return sttime;
		}
		
		public String getDutime() {
			return dutime;
		}
		
		public int getType() {
			return type;
		}
		
		public void setCheck(CheckBox c) {
			select = c;
		}
		
		public CheckBox getCheck() {
			return select;
		}
		
		public void setCheckStatus(Boolean mode){
			checked = mode;
		}
		
		public Boolean getCheckStatus(){
			return checked;
		}
		
		public String getCount(){
			return count;
		}
	}
	
	  
	/**
	 * Binds DeleteObj items to history_delete_layout rows. It is given the same list that becomes
	 * curitems, and its checkbox listener updates curitems by position.
	 */
	class historyDeleteAdapter extends ArrayAdapter<DeleteObj>  {  
			  
	    Context context;   
	    ArrayList<DeleteObj> items;
	    public 	historyDeleteAdapter(Context context, int ViewResourceid, ArrayList<DeleteObj> items) {    
	        super(context, ViewResourceid, items);    
	        this.context = context; 
	        this.items = items;
	    } 
	 @Override    
	 public View getView(final int position, View convertView, ViewGroup parent) {
		 // Reuses a recycled row view when one is given and inflates a new one only when
		 // convertView is null.
		 View v  = convertView;	
	     DeleteObj  obj = items.get(position); 
	     if(v == null){	    	    		
			    LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
	            v = mInflater.inflate(R.layout.history_delete_layout, null);
	         }  
	         ImageView imageView = (ImageView)v.findViewById(R.id.history_photo);
	 		 String strUri = Util.getUserPhotoUri(mCtx, obj.getTelnumber());  
	 		 Bitmap bm = null;
 		    // A thumbnail is loaded only when Util.getUserPhotoUri returns a non-empty string. If
 		    // the thumbnail or its rounded copy is null, the default member icon is used.
 		    if (!strUri.isEmpty()) {
 		    	bm = Util.loadThumbnail(mCtx, obj.getTelnumber());
 		    	bm = Util.getRoundBitmap(bm);
 	    	    if (bm != null){
 	    	    	imageView.setImageBitmap(bm);
 	    	    } else {
 	    	    	imageView.setImageResource(R.drawable.icon_list_member);
 	    	    }
 	    	} else {
 	    		imageView.setImageResource(R.drawable.icon_list_member);
 	    	} 
	         ImageView img = (ImageView) v.findViewById(R.id.history_delete_call_type);    
	         // calltype picks the out, in or absence family of icons, and type picks the call,
	         // video or voice icon within it; types 2 and 4 share the video icon. A calltype
	         // outside 1–3 or a type outside 1–4 sets no icon here.
	         switch(obj.getCalltype())
	          { 
	            case 1:
	               switch(obj.getType()){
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
	                   switch(obj.getType()){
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
	                   switch(obj.getType())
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
	        TextView name = (TextView) v.findViewById(R.id.history_delete_name);    	        
	        TextView time = (TextView) v.findViewById(R.id.history_delete_timeinfo); 	        
	        name.setText(obj.getName() + "(" + obj.getCount() + ")" );	        
	        // substring(5) drops the first five characters of stdate, so a ten-character value
	        // keeps its last five.
	        time.setText(obj.getStdate().substring(5)+ "  "+obj.getSttime() + " " + obj.getDutime());	        
	        CheckBox sel = (CheckBox)v.findViewById(R.id.history_delete_select);
	        // The position is stored in the tag, so the listener reads it through buttonView and
	        // acts on the row this checkbox currently shows.
	        sel.setTag(position);
	        sel.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					int pos = Integer.parseInt(buttonView.getTag().toString());
					DeleteObj o = curitems.get(pos);
					o.setCheckStatus(isChecked);
					// Select-all ends checked only when every item is checked; the loop unchecks
					// it and stops at the first unchecked item.
					for (int i = 0; i < curitems.size(); i++){
						if(!curitems.get(i).checked){
							selectAll.setChecked(false);
							break;
						}else
							selectAll.setChecked(true);
					}
				}		
			});
	        // The tag and listener are set before setChecked below, so the change event it fires
	        // writes this row's status back to the same value.
	        obj.setCheck(sel);
	        obj.getCheck().setChecked(obj.getCheckStatus());
	        return v;   }
	  }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evnet) {
		// Consumes the first back-key press, so back does not close this screen and the cancel
		// button is the way out. Repeated presses fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && evnet.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, evnet);
	}

}
