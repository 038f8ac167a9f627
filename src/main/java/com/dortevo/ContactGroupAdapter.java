/*
 * Supplies list rows for group names, each showing the name and a member count in parentheses, and
 * opens ContactGroupMember for the tapped group. getView picks how to count. The group_other label
 * counts callcontact rows whose group is blank. Any other name counts callcontact rows in that
 * group, or, when there are none, csvcontacts rows whose kcode contains the kcode that
 * searchFmcGroupInfos found. The helpers share the dbAdapter, sql_query and strKcode fields,
 * overwriting them on every call, and open and close their own DbAdapter per query, so each row
 * bind runs database queries.
 */
package com.dortevo;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactGroupAdapter extends BaseAdapter {

	private DbAdapter dbAdapter;
	private String sql_query = "";
	/**
	 * Carries the result of searchFmcGroupInfos back to getListInfoCounts; it is reset to empty
	 * before each search.
	 */
	private String strKcode = "";
	
	private ArrayList<String> groupList = new ArrayList<String>();
	private Context context;
	
	/**
	 * The list reference is stored as given, so later changes the caller makes to it are what
	 * getCount and getView read.
	 */
	public ContactGroupAdapter(Context context, ArrayList<String> groupList) {
        this.context = context;
        this.groupList = groupList;
    }  

    public int getCount() {
        return groupList.size();
    }

    public Object getItem(int position) {
        return groupList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) { 
    	// The parent's context drives inflation, the label lookup and the click; the context field
    	// is used only by the count helpers.
    	final Context context = parent.getContext();
    	// A row whose text equals this localized label stands for contacts with no group, so it
    	// takes the blank-group count instead of a name match.
    	final String groupValues = context.getResources().getString(R.string.group_other);
    	
	    TextView textName, textInfo;  
        CustomHolder holder;
	    if(convertView == null){  // 新建列
	    	convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_list_item, parent, false);  
	        textName = (TextView)convertView.findViewById(R.id.text_name);
	        textInfo = (TextView)convertView.findViewById(R.id.text_info);
	        
	        holder = new CustomHolder();  
            holder.textName = textName;  
            holder.textInfo = textInfo;  
            convertView.setTag(holder);  
	    }else{  // 重用列
	    	holder = (CustomHolder)convertView.getTag();
	    	textName = holder.textName;  
            textInfo = holder.textInfo;  
	    }  
	 
	    textName.setText(groupList.get(position));  
	     
	    if(!textName.getText().toString().equals(groupValues))
		{
			int counts = getListInfoCounts(groupList.get(position));
	        textInfo.setText("(" + counts + ")");
		}
		else
		{
			int counts = getListOtherCounts();
			textInfo.setText("(" + counts + ")");
		}
	    
	    // A new listener is set on each bind, so a reused view never keeps the group of the
	    // position it showed before.
	    convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, ContactGroupMember.class);
		   	    intent.putExtra("call_mode", R.drawable.top_btn_fmc);
		   	    intent.putExtra("list", groupList.get(position));
		   	    
		   	    // contact_fmc tells the member screen whether Util reports FMC support for this
		   	    // group name.
		   	    if(Util.getSupportFmcContacts(context, groupList.get(position)))
		   	    	intent.putExtra("contact_fmc", true);
		   	    else
		   	    	intent.putExtra("contact_fmc", false);
					
		   	    context.startActivity(intent);
			}
		});
	 
	    return convertView;  
     }  
	
	private int getListInfoCounts(String groupname) {

		int counts = 0;
		dbAdapter = new DbAdapter(context, "callcontact");
		dbAdapter.open();
		// Saved because searchFmcGroupInfos and the csvcontacts branch reassign the dbAdapter
		// field, so the finally must close this reference to reach the callcontact adapter.
		DbAdapter contactAdapter = dbAdapter;
		// Counts contacts whose group name equals this name, as ContactGroupMember lists them.
		// Single quotes are doubled so the name stays inside the literal.
		sql_query = "select * from callcontact where groupname = '" + escapeSql(groupname) + "' order by groupname";
		try {
			Cursor c = dbAdapter.fetchData(sql_query);
			strKcode = "";
			if (c.getCount() > 0) {
				c.moveToNext();
				counts = c.getCount();
			} else {
				// Only reached when no callcontact row has this group; the search leaves strKcode
				// empty when csvcontacts has no row for it either.
				searchFmcGroupInfos(groupname);
				if(!strKcode.isEmpty()) {					
					dbAdapter = new DbAdapter(context, "csvcontacts");
					dbAdapter.open();
					// The LIKE pattern matches any kcode that contains strKcode anywhere, not only
					// an exact match.
					sql_query = "select * from csvcontacts where kcode like '%" + escapeSql(strKcode) + "%' order by kcode";					
					
					try {
						c.close();
						c = dbAdapter.fetchData(sql_query);
						if (c.getCount() > 0) {
							c.moveToNext();
							// This count is one below the matched rows: for example, 5 csvcontacts
							// rows containing the kcode show as (4).
							counts = c.getCount() - 1;
						}
					} finally {
						dbAdapter.close();
					}
				} else {
					counts = 0;
				}
			}
			c.close();
		} finally {
			// This closes the callcontact adapter opened above; the csvcontacts adapters are
			// closed where they are opened.
			contactAdapter.close();
		}
		
		return counts;
	}
	
	private void searchFmcGroupInfos(String groupname) {
		Group obj_group;
		
		dbAdapter = new DbAdapter(context, "csvcontacts");
		dbAdapter.open();
		sql_query = "select * from csvcontacts where groupname = '" + escapeSql(groupname) + "' order by kcode";
		
		Cursor c = dbAdapter.fetchData(sql_query);
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				// Each row overwrites strKcode, so after the loop it holds the kcode of the last
				// row in kcode order.
				while (!c.isAfterLast()) {
					obj_group = new Group(c.getInt(c.getColumnIndex("_id")), c
							.getString(c.getColumnIndex("kcode")), c
							.getString(c.getColumnIndex("groupname")));
					strKcode = obj_group.getKcode();
					c.moveToNext();
				}
			}
			c.close();
		} finally {
			dbAdapter.close();
		}
	}
	
	private int getListOtherCounts() { // 群組名稱是空字串的筆數
		int counts = 0;
		dbAdapter = new DbAdapter(context, "callcontact");
		dbAdapter.open();
		sql_query = "select * from callcontact order by groupname";
		Cursor c = dbAdapter.fetchData(sql_query);
		try
		{
			if (c.getCount() > 0)
			{
				Person obj_person;
				
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					obj_person = new Person(c.getInt(c.getColumnIndex("_id")),
											c.getString(c.getColumnIndex("name")),
											c.getString(c.getColumnIndex("photo_uri")),
											c.getString(c.getColumnIndex("base_no")),
											c.getString(c.getColumnIndex("mode")),
											c.getString(c.getColumnIndex("groupname")));

					// Only groups that are empty after trimming count: "  " counts, while "Family"
					// does not.
					if (obj_person.getGroup().trim().equals("") && obj_person.getGroup().trim().isEmpty())
							counts++;
					
					c.moveToNext();
				}
			}
			c.close();
		}
		finally
		{
			dbAdapter.close();
		}
		
		return counts;
	}
	
	// 單引號加倍，讓值留在 SQL 字串常值內
	private static String escapeSql(String value) {
		// Null passes through unchanged; for example, O'Brien becomes O''Brien.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Caches the two TextViews on the row view, so reused rows skip findViewById.
	 */
	private class CustomHolder {  
        TextView textName;  
        TextView textInfo;  
    } 
}
