/*
 * Supplies list rows that each show one string from the given list, reusing recycled row views
 * through a holder that caches the row's child views.
 */
package com.dortevo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class OptionListAdapter extends BaseAdapter{

	private ArrayList<String> optionList = new ArrayList<String>();
	
	/**
	 * Option 리스트 항목 뷰 홀더
	 */

	private class CustomHolder {
	    TextView listName;
	    ImageView listImg;
	}

	public OptionListAdapter(ArrayList<String> arrayList) {
		// Keeps the caller's list itself rather than a copy, so each call reads whatever that list
		// holds at the time.
		optionList = arrayList;
	}
	
	@Override
	public int getCount() {
		return optionList.size();
	}

	@Override
	public Object getItem(int position) {
		return optionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
	    final CustomHolder holder;
	    Context context = parent.getContext();
		LayoutInflater vi;

	    // A row layout is inflated only when no recycled view is offered, and its holder is stored
	    // as the view's tag for later reuse.
	    if (convertView == null) {
	        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = vi.inflate(R.layout.custom_option_list_item, parent, false);
	        
	        // 홀더를 생성하고 뷰를 홀더에 저장해둔다
	        holder = new CustomHolder();
	        holder.listName = (TextView)convertView.findViewById(R.id.list_item_name);
	        holder.listImg = (ImageView)convertView.findViewById(R.id.list_item_img);

	        convertView.setTag(holder);
	    }else {
	    	holder = (CustomHolder)convertView.getTag();
	    }

	    // Set on every call, so a recycled row replaces the text of the item it showed before.
	    holder.listName.setText(optionList.get(position));
	    
	    return convertView;
	}
}
