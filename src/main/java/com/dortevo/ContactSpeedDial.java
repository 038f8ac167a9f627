/*
 * Shows a list of numbered speed-dial slots stored in the speeddial table and lets the user fill
 * or clear each one. On first run searchSpeedDial seeds the table with 100 blank rows. After that,
 * getSpeedDialDb reloads every row into SpeedDial objects, sorts them by row id and binds them
 * through ContactSpeedDailAdapter. Tapping the button of an empty row starts
 * ContactSpeedDialSelect with request code 23, and its RESULT_OK returns to onActivityResult,
 * which reloads the list; tapping a filled row blanks it in place and reloads. Each database step
 * opens its own DbAdapter and closes it before the list is rebuilt.
 */
package com.dortevo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactSpeedDial extends Activity{
	
	private ListView listView;
	
	/**
	 * Table name, creation script and field names and types all come from the speeddial entry of
	 * DbSchema, so every DbAdapter built here targets the same table with the same columns.
	 */
	private DbSchema dbSchema 		= new DbSchema();
	private String DATABASE_TABLE	= dbSchema.alias_speeddial.getTable();
	private String CREATE_TABLE		= dbSchema.alias_speeddial.getScript();
	private String[] _fieldsname	= dbSchema.alias_speeddial.getField();
	private String[] _fieldstype	= dbSchema.alias_speeddial.getFieldType();
	private String sql_query		= "";
	
	private DbAdapter dbAdapter;
	/**
	 * Set once in onCreate and read by the row adapter to pick the alternate row layout.
	 */
	private boolean isScreen480x800	= false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_speed_dial);
		
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.top_btn_fmc);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.contact_speed_dial);
        
        listView = (ListView) findViewById(R.id.contact_speed_dial_list);
        
        Configuration config = getResources().getConfiguration();
		// Only an exact match of 320 dp wide by 508 dp high selects the alternate layout; any
		// other size keeps the default one.
		if ( config.screenHeightDp == 508 && config.screenWidthDp == 320) {
			isScreen480x800 = true;
		}
		
        searchSpeedDial();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful return from the picker started in addSpeedDial (request code 23)
		// reloads the list; a cancelled pick leaves it as it was.
		if(resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 23:
				getSpeedDialDb();
				break;
			}
		}
	}
	
	/**
	 * Opens the table, seeds it when it is empty, and then hands over to getSpeedDialDb to build
	 * the list.
	 */
	private void searchSpeedDial() {
		
		dbAdapter = new DbAdapter(ContactSpeedDial.this, CREATE_TABLE, DATABASE_TABLE, 
                _fieldsname, _fieldstype);
		
		if (dbAdapter != null) {
			dbAdapter.open();
		}
		
		sql_query = "select * from speeddial order by name";
		Cursor c = dbAdapter.fetchData(sql_query);
		
		// An empty table gets 100 rows of three empty values, which become the slots the list
		// later shows; a table that already has rows is left untouched.
		if (c.getCount() == 0) { // first time contact speeddial
			for (int i=1; i <= 100; i++) {
				String[] _values = { "", "", "" };
				dbAdapter.insertRecord(_fieldsname, _values);
			}
			
			sql_query = "select * from speeddial order by position";
			c = dbAdapter.fetchData(sql_query);
		}
		c.close();
		dbAdapter.close();
		
		getSpeedDialDb();
	}
	
	/**
	 * listCount is the row id minus one as computed in getView, so adding one restores the row id.
	 * For row id 7, listCount 6 gives idx 7, which the picker receives as speed_dial_index.
	 */
	private void addSpeedDial(int listCount) {
		int idx = listCount + 1;
		
		Intent intent = new Intent(ContactSpeedDial.this, ContactSpeedDialSelect.class);
		intent.putExtra("speed_dial_index", idx);
		startActivityForResult(intent, 23);
	}
	
	private void removeSpeedDial(int listCount) {
		int idx = listCount + 1;
		
		dbAdapter = new DbAdapter(ContactSpeedDial.this, CREATE_TABLE, DATABASE_TABLE, 
                _fieldsname, _fieldstype);
		
		if (dbAdapter != null) {
			dbAdapter.open();
		}
		
		String[] _values = { "", "", "" };
		// The record is addressed by its row id as text, so clearing keeps the row and its slot
		// and only blanks the values.
		dbAdapter.updateRecord(_fieldsname, _values, Integer.toString(idx));
		
		dbAdapter.close();
		dbAdapter = null;
		
		getSpeedDialDb();
	}
	
	/**
	 * Rebuilds the whole list from the table on each call, so it runs after seeding, after
	 * clearing and after the picker returns.
	 */
	private void getSpeedDialDb() {
		ArrayList<SpeedDial> items = new ArrayList<SpeedDial>();
		String rowId = "";
		String name = "";
		String number = "";
		String position = "";
		
		dbAdapter = new DbAdapter(ContactSpeedDial.this, CREATE_TABLE, DATABASE_TABLE, 
                _fieldsname, _fieldstype);
		
		if (dbAdapter != null) {
			dbAdapter.open();
		}
		
		sql_query = "select * from speeddial order by position";
		Cursor c = dbAdapter.fetchData(sql_query);
		
		if (c.getCount() > 0) {
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				rowId = c.getString(c.getColumnIndex("_id"));
				name = c.getString(c.getColumnIndex("name"));
				number = c.getString(c.getColumnIndex("number"));
				position = c.getString(c.getColumnIndex("position"));
				
				SpeedDial speedDial = new SpeedDial(rowId, name, number, position);
				items.add(speedDial);
			}
		}
		c.close();
		dbAdapter.close();
		dbAdapter = null;
		
		// The query orders by position, but the final order comes from this sort by numeric row
		// id. A null row id counts as 0, and a non-numeric one makes parseInt throw.
		Comparator<SpeedDial> myComparator = new Comparator<SpeedDial>()
				{
					@Override
					public int compare(SpeedDial s1, SpeedDial s2) {
						int p1 = 0;
						int p2 = 0;
						
						if (s1.getRowId() != null) {
							p1 = Integer.parseInt(s1.getRowId());
						}
						
						if (s2.getRowId() != null) {
							p2 = Integer.parseInt(s2.getRowId());
						}
						
						return (p1 < p2 ? -1 : (p1 > p2 ? 1: 0));
					}
				};
		Collections.sort(items, myComparator);
		
		// Each reload binds a fresh adapter over the newly read list.
		ContactSpeedDailAdapter adapter = new ContactSpeedDailAdapter(getApplicationContext(), R.layout.contact_speed_dail_layout, items);
		listView.setAdapter(adapter);
	}
	

	/**
	 * One row of the speeddial table, with every column kept as the text read from the cursor.
	 */
	class SpeedDial {
		private String rowId;
		private String name;
		private String number;
		private String position;
		
		public SpeedDial(String _id, String _name, String _number, String _position 
				) {
			this.rowId = _id;
			this.name = _name;
			this.number = _number;
			this.position = _position;
		}
		
		public String getRowId() {
			return rowId;
		}
		public String getName() {
			return name;
		}
		public String getNumber() {
			return number;
		}
		public String getPosition() {
			return position;
		}
	}
	
	/**
	 * Binds SpeedDial rows, and each row's button acts on the row id rather than on the list
	 * position.
	 */
	class ContactSpeedDailAdapter extends ArrayAdapter<SpeedDial> {
		Context mContext;
		ArrayList<SpeedDial> items;
		
		public ContactSpeedDailAdapter(Context context, int ViewResourceid, ArrayList<SpeedDial> items) {
			super(context, ViewResourceid, items);
			mContext = context;
			this.items = items;
		} 
		
		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        final SpeedDial obj = items.get(position);
	        TextView textIndex;
	        TextView textName;
	        TextView textNumber;
	       	ImageButton editButton;
	       	// For row id 5 this gives 4, which is shown as the index and passed to add or remove;
	       	// both of those add one back to reach row 5.
	       	final int listCount = Integer.parseInt(obj.getRowId()) - 1; //contact speed dial index starts 1
	        
	        
	        // A new view has its child views looked up once and stored in a CustomHolder tag,
	        // while a recycled view reuses that tag, so the lookups run only for freshly inflated
	        // rows.
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            
	            if (isScreen480x800) //저화소 해상도
	            	convertView = inflater.inflate(R.layout.contact_speed_dail_layout_other, null);
	            else
	            	convertView = inflater.inflate(R.layout.contact_speed_dail_layout, null);
	            
	            textIndex	= (TextView) convertView.findViewById(R.id.contact_dial_counter);
	            textName	= (TextView) convertView.findViewById(R.id.contact_dial_name);
	            textNumber	= (TextView) convertView.findViewById(R.id.contact_dial_number);
	            editButton	= (ImageButton) convertView.findViewById(R.id.contact_dial_edit);
	            
	            CustomHolder holder = new CustomHolder();
	            holder.textIndex	= textIndex;
	            holder.textName		= textName;
	            holder.textNumber	= textNumber;
	            holder.editButton	= editButton;
	            
	            convertView.setTag(holder);
	            
	        } else {
	        	CustomHolder holder = (CustomHolder) convertView.getTag();
	        	textIndex			= holder.textIndex;
	        	textName			= holder.textName;
	        	textNumber			= holder.textNumber;
	        	editButton			= holder.editButton;
	        }
	        
	        textIndex.setText(Integer.toString(listCount));
	        textName.setText(obj.getName());
	        textNumber.setText(obj.getNumber());
	        
	        // empty slot: add, filled slot: remove
	        if (textName.getText().toString().isEmpty()) {
	        	// Whether a slot counts as empty depends on the name alone, so a row with a number
	        	// but no name still shows the add button.
	        	editButton.setImageResource(R.drawable.icon_quick_plus);
		        editButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addSpeedDial(listCount);
					}
				});
	        }
	        else {
	        	editButton.setImageResource(R.drawable.icon_quick_minus);
		        editButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						removeSpeedDial(listCount);
					}
				});
	        }
	        
	        
	        return convertView;
	    }
	}
	
	/**
	 * Caches the four child views of a row so that recycled rows skip findViewById.
	 */
	private class CustomHolder {
	    TextView textIndex;
	    TextView textName;
	    TextView textNumber;
	    ImageButton editButton;
	}
	
}
