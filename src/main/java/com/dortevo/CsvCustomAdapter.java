/*
 * Lists contact groups from two parallel lists: kcodes and display names at the same index. Each
 * row shows the group name and a member count, found by querying csvcontacts for rows whose kcode
 * contains that code and subtracting one. Tapping a row opens CsvContactsMember with the group's
 * name and code. The count is queried afresh on every getView call.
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

public class CsvCustomAdapter extends BaseAdapter{
	private Context context;
	private String sql_query = "";
	/**
	 * Parallel to groupList; getCount uses this list's size, so both must have the same length.
	 */
	private ArrayList<String> kCodeList = new ArrayList<String>();
	private ArrayList<String> groupList = new ArrayList<String>();

	public CsvCustomAdapter(Context c, ArrayList<String>kCodeList, ArrayList<String>groupList) {		
		context = c;
		this.kCodeList = kCodeList;
		this.groupList = groupList;
	}

	@Override
	public int getCount() {
		return kCodeList.size();
	}

	@Override
	public Object getItem(int position) {
		return kCodeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's two TextViews in the view tag, so a recycled row skips findViewById.
	 */
	private class CustomHolder {
		TextView textName;
		TextView textInfo;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CustomHolder holder;
		Context context = parent.getContext();

		TextView textName;
		TextView textInfo;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.custom_list_item, 
					parent, false);

			textName = (TextView)convertView.findViewById(R.id.text_name);
			textInfo = (TextView)convertView.findViewById(R.id.text_info);

			holder = new CustomHolder();
			holder.textName = textName;
			holder.textInfo = textInfo;

			convertView.setTag(holder);
		} else {
			holder = (CustomHolder)convertView.getTag();
			textName = holder.textName;
			textInfo = holder.textInfo;
		}

		textName.setText(groupList.get(position));
		// One less than the matching row count; 5 matching rows show "(4)".
		int cnt = getListInfoCounts(kCodeList.get(position)) - 1;
		textInfo.setText("(" + cnt + ")");

		// The listener is replaced on each bind, so it captures the position now shown by the
		// recycled view.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CsvContactsMember.class);
				intent.putExtra("call_mode", R.drawable.top_btn_fmc);				
				intent.putExtra("group_name", groupList.get(position));
				intent.putExtra("group_id", kCodeList.get(position));
				context.startActivity(intent);			
			}
		});
		
		return convertView;
	}

	/**
	 * Counts csvcontacts rows whose kcode contains kCode, with a new DbAdapter kept in the field
	 * for each call.
	 */
	private int getListInfoCounts(String kCode){
		int count = 0;
    	dbAdapter = new DbAdapter(context, "csvcontacts");
        dbAdapter.open();
        try {
        	// Escape quotes so the code cannot break out of the string literal
        	String safeKCode = kCode == null ? null : kCode.replace("'", "''");
        	sql_query = "select * from csvcontacts where kcode" + " like '%" + safeKCode + "%' order by kcode";
    		Cursor cursor = dbAdapter.fetchData(sql_query);
    		
        	// The count stays 0 when the cursor is empty.
        	if( cursor.getCount() > 0 ) {
        		cursor.moveToNext();
        		count = cursor.getCount();
        	}
        	cursor.close();
        } finally {
        	// Closing in finally releases the database even if the query throws; the cursor is
        	// closed once it has been counted.
        	dbAdapter.close();
        }
        return count;
	}
	private DbAdapter dbAdapter;
}
