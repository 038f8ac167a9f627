/*
 * Shows a floating window over other apps that lists channels or groups parsed from a text with
 * "g=" entries. Tapping a row switches the PTT channel or starts an ad hoc group call. The
 * constructor adds the window once and hides it. showGroupLayout rebuilds the list and makes the
 * window visible. hideGroupLayout and showGroupLayout post their view work to the service's main
 * looper, so they can be called from any thread. close removes the window from the WindowManager.
 */
package com.dortevo;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupView {
	private SipStackService sipService;

	private WindowManager windowManager;
	private WindowManager.LayoutParams params;
	private LinearLayout groupLayout;
	private ImageView headerView;
	private ImageView closeView;
	private ListView listView;
	
	public GroupView(SipStackService service, WindowManager wm) {
		sipService = service;
		windowManager = wm;

		LayoutInflater inflater = (LayoutInflater)sipService.getSystemService("layout_inflater");
		groupLayout = (LinearLayout)inflater.inflate(R.layout.group_list, null);
		headerView = (ImageView)groupLayout.findViewById(R.id.header_image);
		listView = (ListView)groupLayout.findViewById(R.id.group_list);	
		
		// TYPE_PHONE with FLAG_SHOW_WHEN_LOCKED lets the window sit over other apps and show on
		// the lock screen; WRAP_CONTENT sizes it to the inflated list.
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.CENTER;
		windowManager.addView(groupLayout, params);
		
		closeView = (ImageView)groupLayout.findViewById(R.id.close);
		closeView.setOnTouchListener(viewTouchListener);
		
		params.gravity =  Gravity.LEFT | Gravity.TOP;
		hideGroupLayout();
	}
	
	/**
	 * Returns true for every event, so the close image takes the whole gesture. It shows the
	 * pressed image on ACTION_DOWN, then on ACTION_UP restores the image and hides the window.
	 */
	private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = true;
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				switch(v.getId()) {
				case R.id.close:
					closeView.setImageResource(R.drawable.pop_member_bg_bottom_p);
					closeView.invalidate();
					break;				
				}
				break;
			case MotionEvent.ACTION_UP:
				switch(v.getId()) {
				case R.id.close:
					closeView.setImageResource(R.drawable.pop_member_bg_bottom);
					closeView.invalidate();
					
					hideGroupLayout();
					break;		
				}
				break;
			}
			return result;
		}
	};
	
	public void hideGroupLayout() {
		// Posting to the main looper keeps the visibility change on the UI thread, since callers
		// may be on other threads.
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable(){
			@Override
			public void run() {
				groupLayout.setVisibility(View.GONE);				
			}
		});	
	}
	
	public void showGroupLayout(final String groupInfo, final boolean isChannel) {
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable(){
			@Override
			public void run() {
				// groupList is final because the click listener reads it; it is the same list the
				// adapter draws from, so a clicked position indexes the right entry.
				final ArrayList<GroupList> groupList = new ArrayList<GroupList>();
				ArrayList<String> arrayGroupList = new ArrayList<String>();
								
				if(groupInfo.indexOf("g=")>=0) {
					ArrayList<String> data = Util.parseLine(groupInfo, "g=");
					for (int i=0; i<data.size(); i++) {
						ArrayList<String> tokenData = Util.strToken(data.get(i), ",");
						if(tokenData.size()>=3) { // 번호, 이름, 상태
							// Only the first three comma fields are kept, joined with "|", so an
							// entry with fewer than three fields is dropped.
							arrayGroupList.add(new StringBuilder().append(tokenData.get(0)).append("|").append(tokenData.get(1)).append("|").append(tokenData.get(2)).toString()); 
						}
					}
					// Numbers are compared by length first and then as text, so "9" comes before "10".
					Collections.sort(arrayGroupList, new Comparator<String>() {
						@Override
						public int compare(String a, String b) {
							int la = a.indexOf("|");
							int lb = b.indexOf("|");
							if(la != lb)
								return la - lb;
							// When the numbers have equal length, the whole string is compared, so
							// number, then name, then status decide the order.
							return a.compareTo(b);
						}
					});
								
					if(arrayGroupList.size() > 0) {
						for(int i = 0; i < arrayGroupList.size(); i++) {
							String strChannelList = arrayGroupList.get(i);
							
							// Splits "101|Ops|1" into number "101", name "Ops" and the rest "1",
							// which becomes the status.
							int at = strChannelList.indexOf("|");
							String strChannelNumber = strChannelList.substring(0, at);
							strChannelList = strChannelList.substring(at+1);
							
							at = strChannelList.indexOf("|");
							String strChannelName = strChannelList.substring(0, at);
							strChannelList = strChannelList.substring(at+1);
							
							groupList.add(new GroupList(strChannelNumber, strChannelName, strChannelList));
						}						
					}
				}
								
				GroupAdapter adapter = null;;
				// The mode picks the header image, the row layout and which control menu is hidden
				// while the list is shown.
				if(isChannel) {
					headerView.setImageResource(R.drawable.pop_top_ch);
					adapter = new GroupAdapter(sipService, R.layout.channel_layout, groupList);
					sipService.controlMenu.hideMenuLayout();
				}
				else {
					headerView.setImageResource(R.drawable.pop_group_bg_top);		
					adapter = new GroupAdapter(sipService, R.layout.group_layout, groupList);
					sipService.controlMenuPtt.hideMenuLayout();
				}
				headerView.invalidate();				
				// This must be set before setAdapter, because the field defaults to true and rows
				// are drawn with the channel layout until it changes.
				adapter.isChannelMode = isChannel;				
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
						if(isChannel) {
							// A row acts only if its number is in callManager.channelList and is
							// not already the connected channel; its index there is passed to
							// pttChannel.
							String no = groupList.get(position).number;
							int channel = sipService.callManager.channelList.indexOf(no);
							if(channel >= 0 && channel != sipService.callManager.connectChannelPos) {
								hideGroupLayout();
								
								sipService.callManager.pttChannel(channel);
							}
						}
						else {							
							// Rows with status "0" ignore taps, and so does the row for the
							// current group. That group is the called number when call mode is 4,
							// otherwise the caller.
							if(groupList.get(position).status.equals("0") == false) {
								String groupNo;
								if(_Phone._getCallMode() == 4)
									groupNo = _Phone._getCalled();
								else 
									groupNo = _Phone._getCaller();
								
								if(groupList.get(position).number.equals(groupNo) == false) {
									hideGroupLayout();
									
									// Status "1" calls pttAdhoc with false; any other non-"0"
									// status calls it with true.
									if(groupList.get(position).status.equals("1"))
										sipService.callManager.pttAdhoc(groupList.get(position).number, false);
									else
										sipService.callManager.pttAdhoc(groupList.get(position).number, true);
								}
							}
						}
					}
				});
				
				groupLayout.setVisibility(View.VISIBLE);
			}
		});	
	}

	/**
	 * The null check makes a second call do nothing after the window has been removed.
	 */
	public void close() {
		if(groupLayout != null) {
			windowManager.removeView(groupLayout);
			groupLayout = null;
		}
	}
	
	/**
	 * Holds one parsed row: number, name and status, all kept as text.
	 */
	class GroupList {
		public String number;
		public String name;
		public String status;
		
		public GroupList(String number, String name, String status) {
			this.number = number;
			this.name = name;
			this.status = status;
		}
	}
	
	private class GroupAdapter extends ArrayAdapter<GroupList> {
		private ArrayList<GroupList> groupArray;
		private Context context;
		/**
		 * Chooses which row layout getView builds; showGroupLayout sets it from its isChannel
		 * argument.
		 */
		public boolean isChannelMode = true;
		
		public GroupAdapter(Context context, int ViewResourceid, ArrayList<GroupList> items) {
			super(context, ViewResourceid, items);
			this.context = context;
			groupArray = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when the ListView supplies one and inflates only when it is null.
			View v = convertView;
			GroupList group = groupArray.get(position);
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			ImageView groupImg;
			TextView groupText;
			if(isChannelMode) {
				if (v == null)
	                v = vi.inflate(R.layout.channel_layout, null);
				
				groupImg = (ImageView)v.findViewById(R.id.group_image);
				groupText = (TextView)v.findViewById(R.id.group_text);
				
				// The channel icon is "on" only when this row's index in channelList equals
				// connectChannelPos.
				int channel = sipService.callManager.channelList.indexOf(group.number);
				if(channel == sipService.callManager.connectChannelPos)
					groupImg.setImageResource(R.drawable.icon_channel_on);
				else
					groupImg.setImageResource(R.drawable.icon_channel_off);
			}
			else {
				if (v == null)
	                v = vi.inflate(R.layout.group_layout, null);
				
				groupImg = (ImageView)v.findViewById(R.id.group_image);
				groupText = (TextView)v.findViewById(R.id.group_text);
				ImageView statusImage = (ImageView)v.findViewById(R.id.status_image);
				
				String groupNo;
				if(_Phone._getCallMode() == 4)
					groupNo = _Phone._getCalled();
				else 
					groupNo = _Phone._getCaller();
				
				if(group.number.equals(groupNo))
					groupImg.setImageResource(R.drawable.icon_group_list);
				else
					groupImg.setImageResource(R.drawable.icon_group_list_off);
				
				// Status "0" shows the out icon; every other status shows the call icon.
				if(group.status.equals("0"))
					statusImage.setImageResource(R.drawable.icon_group_out);
				else
					statusImage.setImageResource(R.drawable.icon_group_call);
			}
			// Each row reads "number name", for example "101 Ops".
			groupText.setText(new StringBuilder().append(group.number).append(" ").append(group.name).toString());
			
            return v;
		}
		
	}

}
