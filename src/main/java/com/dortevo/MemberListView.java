/*
 * Shows a floating list of the members of a group or channel in an overlay window owned by the SIP
 * service. The constructor inflates the layout, adds it to the window manager once and hides it.
 * After that, showMemberLayout and hideMemberLayout only swap the adapter and toggle visibility,
 * and both post their work to the service's main looper, so any thread may call them.
 * showMemberLayout parses the member string into sorted MemberList entries and binds them to a
 * MemberAdapter, whose rows start call, SMS or contact screens. close removes the window.
 */
package com.dortevo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MemberListView {
	
	private WindowManager windowManager;

	/**
	 * Overlay parameters: TYPE_PHONE with FLAG_SHOW_WHEN_LOCKED lets the list appear above other
	 * apps and over the lock screen.
	 */
	private WindowManager.LayoutParams params;

	/**
	 * Supplies the context, resources, main looper and own number (regInfo.myTelNo), plus the
	 * menus that are hidden when the list opens.
	 */
	private SipStackService sipService;

	private ListView listView;

	private LinearLayout memberLayout;

	private ImageView closeView, headerView;

	private TextView groupText;
	
	/**
	 * One row of the list. status holds the localized present or absent text, not the raw code,
	 * and name is empty when the contacts give no name other than the number.
	 */
	class MemberList {
		public String number;
		public String name;
		public String status;
		public boolean isFmcContacts;
		
		public MemberList(String number, String name, String status, boolean isFmcContacts) {
			this.number = number;
			this.name = name;
			this.status = status;
			this.isFmcContacts = isFmcContacts;
		}
	}
	
	public MemberListView(SipStackService service, WindowManager wm) {
		
		sipService = service;
		
		windowManager = wm;
		
		memberLayout = (LinearLayout) ((LayoutInflater)sipService.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.member_list, null);
		headerView = (ImageView)memberLayout.findViewById(R.id.header_image);
		listView = (ListView)memberLayout.findViewById(R.id.member_list);
		
		params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_PHONE,     // 항상 최 상위, 터치 이벤트 받을 수 있음.
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				PixelFormat.TRANSLUCENT                    // 투명
		);
		
		params.gravity = Gravity.CENTER; // 0,0 기준 central 에 배치
		
		windowManager.addView(memberLayout, params);
		
		closeView = (ImageView)memberLayout.findViewById(R.id.close);
		closeView.setOnTouchListener(viewTouchListener);
		
		groupText = (TextView)memberLayout.findViewById(R.id.group_text);
		
		params.gravity = Gravity.LEFT | Gravity.TOP;
		
		hideMemberLayout();
	}
	
	/**
	 * Posted to the main looper because view state may only change on the UI thread, so the hide
	 * takes effect after this returns. Must not run after close, which nulls memberLayout.
	 */
	public void hideMemberLayout() {
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				memberLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Puts the own number first, then orders by status text, descending, under the default
	 * locale's collator. Collections.sort is stable, so members with equal status keep the number
	 * order from the token sort. For example, own 1005 plus 9 and 10 sharing a status gives 1005,
	 * 9, 10.
	 */
	private final Comparator<MemberList> memberComparator = new Comparator<MemberList>() {
		// 문서를 비교할때 기준을 정하는데 이를 위한 클래스이다.
		// MemberList string 의 language code 를 바탕으로 한다.
		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(MemberList object1, MemberList object2) {
			// "나" 일때 맨 위로 올린다.
			if (object1.number.equals(sipService.regInfo.myTelNo)) return -1;
			if (object2.number.equals(sipService.regInfo.myTelNo)) return 1;
			return -collator.compare(object1.status, object2.status);
			
		}
	};
	
	/**
	 * memberInfo should contain "m=" followed by comma-separated tokens; without "m=" the list
	 * opens empty. isChannel chooses the layout, header, label and which menu to hide, and it
	 * alone enables item clicks and call buttons.
	 */
	public void showMemberLayout(final String memberInfo, final boolean isChannel, final String groupNo) {
		Handler h = new Handler(sipService.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				final ArrayList<MemberList> memberList = new ArrayList<MemberList>();
				
				String strMember = "";
				int at = memberInfo.indexOf("m=");
				
				if (at >= 0 ) {
					// Drops "m=" and the last two characters: "xm=9:1,10:3ab" gives "9:1,10:3".
					// Input whose length is below at + 4 makes the end fall before the start and
					// throws.
					strMember = memberInfo.substring(at + 2, memberInfo.length() - 2);
					
					ArrayList<String> tokenData = Util.strToken(strMember, ",");
	
					// Sorts the tokens by number, shorter numbers first, so entries with the same
					// status end up ordered by number ("9" before "10").
					Collections.sort(tokenData, new Comparator<String>() {
						@Override
						public int compare(String a, String b) {
							int la = a.indexOf(":"), lb = b.indexOf(":");
							return la != lb ? la - lb : a.compareTo(b);
						}
					});
					
					if (tokenData.size() > 0) {
						for(int i = 0; i < tokenData.size(); i++) {
							// Tokens without a colon are skipped. The number is the text before
							// the first colon and the status is the last character, so "1001:x:1"
							// gives number 1001 and status 1.
							at = tokenData.get(i).indexOf(":");
							
							if (at >= 0 ) {
								String strNumber = tokenData.get(i).substring(0, at);
								String strName = Util.getUserContactsName(sipService, strNumber); 
								
								// A lookup that returns the number itself counts as no name, so
								// the row falls back to showing the number.
								if (strName.equals(strNumber)) strName = "";
								String status = tokenData.get(i).substring(tokenData.get(i).length() - 1);
								
								// Members with any status code other than the two below are left
								// out of the list.
								boolean isFmc = Util.getIsFmcContacts(sipService, strNumber);
								
								// add presence state ("1" : 접속중, "3" : 미접속중)
								if (status.equals("1")) 
									memberList.add(new MemberList(strNumber, strName, sipService.getResources().getString(R.string.member_present), isFmc));
								else if (status.equals("3"))
									memberList.add(new MemberList(strNumber, strName, sipService.getResources().getString(R.string.member_absent), isFmc));
							}
							
						}
						
						// sort 하기 
						Collections.sort(memberList, memberComparator);
					}
				}	
				
				// A new adapter is built on every show, so the list, mode and click handlers
				// always match the latest call.
				MemberAdapter adapter;
				
				if (isChannel) {
					headerView.setImageResource(R.drawable.pop_member_bg_top);
					adapter = new MemberAdapter (sipService, R.layout.member_channel_layout, memberList);
					groupText.setText(sipService.getResources().getString(R.string.text_channel) + groupNo);
					sipService.controlMenu.hideMenuLayout();
				} else {
					headerView.setImageResource(R.drawable.pop_ptt_bg_top);
					adapter = new MemberAdapter (sipService, R.layout.member_group_layout, memberList);
					groupText.setText(sipService.getResources().getString(R.string.text_group) + groupNo);
					sipService.controlMenuPtt.hideMenuLayout();
				}

				// Set before setAdapter, so the first getView calls inflate the layout for this
				// mode. The adapter defaults to channel mode.
				adapter.isChannelMode = isChannel;
				listView.setAdapter(adapter);
				// memberList is the same list the adapter holds, so position indexes the tapped
				// member. In group mode, taps do nothing.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View v,
							int position, long id) {
						if (isChannel) {
							// 채널일때 멤버 선택하면 fmc 연락처에 등록하기 위한 activity call 시작
							if (!memberList.get(position).number.equals(sipService.regInfo.myTelNo) && !memberList.get(position).isFmcContacts) {
								// 나 제외 클릭 및 fmc 연락처 등록되지 않는 경우만
								hideMemberLayout();
						    	Intent intent = new Intent(sipService, ContactNew.class);
						    	int strId = Util.getRowId(sipService, memberList.get(position).number);
						    	
						    	intent.putExtra("_rowid", strId);
						    	intent.putExtra("telnum", memberList.get(position).number);
						    	intent.putExtra("call_mode", R.drawable.top_btn_fmc);
						    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
						    	sipService.startActivity(intent);
							} else {
								// 나 또는 기존 연락처 등록된 사용자 등록 방지 -> 연락처 편집 불가 알림띄우기 
								Toast.makeText(sipService, sipService.getResources().getString(R.string.txt_info_contacts_not_editable), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
				
				memberLayout.setVisibility(View.VISIBLE);
			}
		});
		
	}
	
	
	private class MemberAdapter extends ArrayAdapter<MemberList> {
		private ArrayList<MemberList> memberArray;

		private Context context;
		
		public boolean isChannelMode = true;
	
		public MemberAdapter(Context context, int ViewResourceid, ArrayList<MemberList> items) {
			super(context, ViewResourceid, items);
			this.context = context;
			this.memberArray = items;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			
			View v = convertView;
			
			MemberList member = memberArray.get(position);

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// A recycled convertView is reused as is. This works because one adapter only ever
			// uses the single layout chosen by isChannelMode.
			if (isChannelMode) {
				if(v == null) v = inflater.inflate(R.layout.member_channel_layout, null);
			} else {
				if(v == null) v = inflater.inflate(R.layout.member_group_layout, null);
			}
			
			TextView telno = (TextView)v.findViewById(R.id.member_no);
			TextView status = (TextView)v.findViewById(R.id.member_status);

			ImageView user = (ImageView)v.findViewById(R.id.user);
			
			ImageButton sms = (ImageButton)v.findViewById(R.id.member_sms);
			
			if (member.name.length() > 0)
				telno.setText(member.name);
			else 
				telno.setText(member.number);
			status.setText(member.status);
			
			// The own row is white with blue status text and the my_tel label, present members are
			// white with green status text, and all others are gray. Presence is found by matching
			// the member_present string that MemberList.status stores.
			if (member.number.equals(sipService.regInfo.myTelNo)) {
				telno.setTextColor(Color.parseColor("#ffffff"));
				status.setTextColor(Color.parseColor("#64c8fa"));
				status.setText(getContext().getResources().getString(R.string.my_tel));
			} else if (member.status.equals(sipService.getResources().getString(R.string.member_present))) {
				telno.setTextColor(Color.parseColor("#ffffff"));
				status.setTextColor(Color.parseColor("#9ccb25"));
			} else {
				telno.setTextColor(Color.parseColor("#969696"));
				status.setTextColor(Color.parseColor("#969696"));
			}
	
			String strUri = Util.getUserPhotoUri(sipService, member.number);
			
			// A thumbnail is loaded only when the contacts have a photo URI. A null bitmap falls
			// back to the default member icon.
			if (!strUri.isEmpty()) {
				
				int thumb_size = context.getResources().getInteger(R.integer.thumbnail_min_size);
				Bitmap bm  = Util.loadThumbnail(getContext(), member.number, thumb_size);
				bm = Util.getRoundBitmap(bm);
				if (bm != null)	user.setImageBitmap(bm);
				else user.setImageResource(R.drawable.icon_list_member_s);
			} else {
				user.setImageResource(R.drawable.icon_list_member_s);
			}
			
			user.invalidate();
						
			if (isChannelMode) {
				// channel mode 일때만 call 기능 제공 
				ImageButton call = (ImageButton)v.findViewById(R.id.member_call);
				
				call.setFocusable(false);
				// The click reads the row position back from the tag, which is reset on every
				// bind, so a recycled button always targets its current row.
				call.setTag(position);
				call.setOnClickListener(new View.OnClickListener() {		
					@Override
					public void onClick(View v) {
						/* Call Voip */
						if (sipService.isRegPbx) {
							
							int pos = Integer.parseInt(v.getTag().toString());
							_Phone._setCallInfo(2,"", memberArray.get(pos).number);
							Intent intent = new Intent(sipService, VoiceCall.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
							sipService.startActivity(intent);
							
							hideMemberLayout();
							
						} else {
							Toast.makeText(sipService, sipService.getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
							
						}

					}
				});
				
				// 본인 클릭 disable
				if (member.number.equals(sipService.regInfo.myTelNo)) {
					call.setVisibility(View.GONE);
				} else {
					call.setVisibility(View.VISIBLE);
				}
			}
			
			// 문자 버튼 
			sms.setFocusable(false);
			sms.setTag(position);
			
			sms.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					int pos = Integer.parseInt(v.getTag().toString());
					
					Intent intent = new Intent(sipService, SmsNew.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); 
					
					ArrayList<String> parameter = new ArrayList<String>();
					parameter.add("NEW");			// selected mode (new sms, sms forward, reply sms etc)
					parameter.add("");				// tab position 
					parameter.add(memberArray.get(pos).number);		// selected telephone number 

					intent.putStringArrayListExtra("call_mode", parameter);
					
					sipService.startActivity(intent);
					
					hideMemberLayout();
				}
			});
			
			if (member.number.equals(sipService.regInfo.myTelNo)) {
				sms.setVisibility(View.GONE);
			} else { 
				sms.setVisibility(View.VISIBLE);
			}
			
			return v;
		}
	}
	
	/**
	 * The overlay is removed once; nulling memberLayout makes a second close do nothing.
	 */
	public void close() {
		if (memberLayout != null) {
			windowManager.removeView(memberLayout);
			memberLayout = null;
		}
	}
	
	/**
	 * Shows the pressed image on down, restores it on up and then hides the list. Returning true
	 * consumes the down event, which is what lets this view receive the matching ACTION_UP.
	 */
	private android.view.View.OnTouchListener viewTouchListener = new android.view.View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction() ) {
			case MotionEvent.ACTION_DOWN:	// View 클릭 시 배경 이미지 선택
				switch(v.getId())
				{
				case R.id.close:
					closeView.setImageResource(R.drawable.pop_member_bg_bottom_p);
					closeView.invalidate();
					break;
				}
				break;

			case MotionEvent.ACTION_UP:		// View 클릭 후 배경 이미지 기본으로 변경  
				switch(v.getId())
				{
				case R.id.close:
					closeView.setImageResource(R.drawable.pop_member_bg_bottom);
					closeView.invalidate();
					hideMemberLayout();
					break;
				}
				break;
			}
			
			return true;
		}
		
	};
}
