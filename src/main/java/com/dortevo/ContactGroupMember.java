/*
 * Shows the members of one contact group, named by the "list" extra, drawn either from the FMC
 * table csvcontacts or from the PBX tables contactgroup and callcontact. Each onResume queries
 * again: the FMC path first resolves the group's kcode and then lists rows whose kcode contains
 * it, while the PBX path resolves group_id and then filters callcontact rows by group name. The
 * inner adapter draws each row with an initial-sound header, photo, name, number and voice or
 * video call buttons that hand the number to _Phone. SipStackService is bound from onStart to
 * onStop, and the flags isChangeActivity and isHomeKeyDown decide in onPause whether the service's
 * control menu is hidden.
 */
package com.dortevo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactGroupMember extends Activity {

	private DbAdapter dbAdapter;
	private String listItem = null;
	private SipStackService sipService = null;
	private boolean isFmcContacts = false;
	private ArrayList<Person> persons;
	/**
	 * Collects the initial-sound characters already given a header while rows are drawn; both
	 * search methods reset it to empty so the next draw starts fresh.
	 */
	private String hangulCode = "";
	private String sql_query = "";
	/**
	 * Stays -1 until searchGroupInfos finds a contactgroup row whose name equals listItem; the
	 * add, delete and edit menu actions pass it on.
	 */
	private int group_id = -1;
	/**
	 * Set whenever this screen itself starts another one, so that onUserLeaveHint does not treat
	 * the departure as a home-key leave.
	 */
	private boolean isChangeActivity = false;
	private boolean isHomeKeyDown = false;
	/**
	 * Written by searchFmcGroupInfos and used as the LIKE pattern in searchFmcGroupMembers; if no
	 * group row matches, it keeps its previous value.
	 */
	private String strKcode = "";
	private ListView memberList;
	private LinearLayout contactEmptyLayer;
	/**
	 * Chooses contact_layout_other over contact_layout, both when building the adapter and when
	 * inflating rows.
	 */
	private boolean isScreen480x800 = false;
	
	/**
	 * sipService is null until this callback runs, and onResume skips its service block in that
	 * case; on connect, an active channel-mode PTT session switches the control menu to its button
	 * layout.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();

			if (sipService.isRegPtt == true) {
				if (sipService.callManager.session != null && sipService.callManager.session.getIsChannelMode()) {
					sipService.controlMenu.hideMenuLayout();
					sipService.controlMenu.showBtnLayout();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Configuration config = getResources().getConfiguration();
		// Only an exact 320 by 508 dp configuration selects the alternate row layout.
		if (config.screenHeightDp == 508 && config.screenWidthDp == 320)
			isScreen480x800 = true;
		
		setContentView(R.layout.contact_new_group_member);

		final ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.top_btn_fmc);

		// Bundle에서 그룹 이름과 FMC 연락처 여부 가져오기
		Bundle bundle = getIntent().getExtras();
		// The group name becomes the action bar title and is the value matched against group names
		// in every query.
		listItem = bundle.getString("list");

		isFmcContacts = bundle.getBoolean("contact_fmc", false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));

		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setTitle(listItem);

		contactEmptyLayer = (LinearLayout)findViewById(R.id.contact_group_separator);
		memberList = (ListView)findViewById(R.id.contact_group_member_list);
		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long _id) {
				// position indexes persons, which is the same list handed to the adapter, because
				// both are assigned together in the search methods.
				Person person = persons.get(position);
				Intent intent = new Intent(getApplicationContext(), ContactInfoView.class);
				intent.putExtra("_rowid", person.getRowId());
				intent.putExtra("call_mode", R.drawable.top_btn_fmc);
				// The search methods run again in onResume on return, so edits made in the detail
				// screen show up in the list.
				startActivityForResult(intent, 6);
				isChangeActivity = true;
			}
		});
	}

	// 옵션메뉴를 만드는 메소드
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// Add, delete and edit are offered only for PBX groups other than the group_other
		// catch-all, so FMC lists and the ungrouped list get no menu items.
		if(!getResources().getString(R.string.group_other).equals(listItem) && !isFmcContacts) {
			menuInflater.inflate(R.menu.contactgroupmenu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	// 옵션메뉴 리스너
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 현재 액티비티 종료
			finish();
			break;

		case R.id.contact_group_member_add:
			Intent intent_add = new Intent(getApplicationContext(), ContactGroupMemberEdit.class);
			intent_add.putExtra("call_mode", R.drawable.top_btn_fmc);
			intent_add.putExtra("edit_mode", 0);
			intent_add.putExtra("group_id", group_id);
			startActivity(intent_add);
			// Both flags are set so the coming onUserLeaveHint and onPause leave the control menu
			// alone while the edit screen opens.
			isChangeActivity = true;
			isHomeKeyDown = false;
			break;

		case R.id.contact_group_member_delete:
			Intent intent_delete = new Intent(getApplicationContext(), ContactGroupMemberEdit.class);
			intent_delete.putExtra("call_mode", R.drawable.top_btn_fmc);
			intent_delete.putExtra("edit_mode", 1);
			intent_delete.putExtra("group_id", group_id);
			startActivity(intent_delete);
			isChangeActivity = true;
			isHomeKeyDown = false;
			break;

		case R.id.contact_group_edit:
			Intent intent_modify = new Intent(getApplicationContext(), ContactNewGroup.class);
			intent_modify.putExtra("call_mode", R.drawable.top_btn_fmc);
			intent_modify.putExtra("group_name", listItem);
			intent_modify.putExtra("group_id", group_id);
			startActivity(intent_modify);
			isChangeActivity = true;
			isHomeKeyDown = false;
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// SQL 문자열 리터럴 안에 넣을 값의 작은따옴표 이스케이프
	private static String escapeSql(String value) {
		// Doubles single quotes so the value fits inside a quoted SQL literal, for example O'Neil
		// becomes O''Neil; % and _ are not escaped and still act as LIKE wildcards, and
		// String.valueOf turns null into "null".
		return String.valueOf(value).replace("'", "''");
	}

	// FMC VoIP Group Kcode
	private void searchFmcGroupInfos() {
		dbAdapter = new DbAdapter(getApplicationContext(), "csvcontacts");
		dbAdapter.open();
		// Only a groupname equal to listItem matches.
		sql_query = "select * from csvcontacts where groupname = '" + escapeSql(listItem) + "' order by kcode";
		Cursor c = dbAdapter.fetchData(sql_query);
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Group g = new Group(
						c.getInt(c.getColumnIndex("_id")),
						c.getString(c.getColumnIndex("kcode")),
						c.getString(c.getColumnIndex("groupname")));
				// Each row overwrites strKcode, so with rows ordered by kcode the last matching
				// kcode is the one kept; the Group object is built only to read it.
				strKcode = g.getKcode();
				c.moveToNext();
			}
		}
		c.close();
		dbAdapter.close();
	}

	private void searchFmcGroupMembers() {

		ArrayList<Person> items = new ArrayList<Person>();

		dbAdapter = new DbAdapter(getApplicationContext(), "csvcontacts");
		dbAdapter.open();

		hangulCode = "";

		// Members are rows whose kcode contains the group's kcode as a substring.
		sql_query = "select * from csvcontacts where kcode like'%" + escapeSql(strKcode) + "%' order by kcode";

		Cursor c = dbAdapter.fetchData(sql_query);
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Person p = new Person(
						c.getInt(c.getColumnIndex("_id")), // row id
						c.getString(c.getColumnIndex("kcode")), // Kcode
						c.getString(c.getColumnIndex("gcode")), // Gcode
						c.getString(c.getColumnIndex("name")), // Name
						c.getString(c.getColumnIndex("position")), // Position
						c.getString(c.getColumnIndex("photo_uri")), // photo uri
						c.getString(c.getColumnIndex("fmc_number")), // fmc_number
						c.getString(c.getColumnIndex("mode")), // Mode
						c.getString(c.getColumnIndex("groupname")) // Group
				);
				// Rows whose kcode equals their own gcode are left out, as are rows where name and
				// position are both empty.
				if (!p.getKcode().equals(p.getGcode())) {
					if (!p.getName().isEmpty() || !p.getPosition().isEmpty()) {
						items.add(p);
					}
				}
				c.moveToNext();
			}
		}
		c.close();
		dbAdapter.close();
		if(items.size() == 0) Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.txt_fmc_wrong_data), Toast.LENGTH_SHORT).show();

		// Compare name to sort by alphabet
		Comparator<Person> myComparator = new Comparator<Person>() {
			// Compares by the default locale's rules, so Hangul and Latin names sort the way that
			// locale orders them.
			private final Collator collator = Collator.getInstance();
			@Override  
			public int compare(Person per1, Person per2){
				// The sort key is the name, or the position when the name is empty; getView
				// derives the header initial from the same key, so rows with one initial stay
				// together.
				String name1 = per1.getName().isEmpty()?per1.getPosition():per1.getName();
				String name2 = per2.getName().isEmpty()?per2.getPosition():per2.getName();
			    return collator.compare(name1, name2);
			}
		};

		Collections.sort(items, myComparator);

		persons = items;
		// onResume runs on every return, so the old empty-state view is removed before a new one
		// may be added.
		contactEmptyLayer.removeAllViews();
		if(items.size() <= 0) {
			addEmptyLayer(contactEmptyLayer);
		}
		
		ContactDbAdapter adapter = null;
		if(isScreen480x800) {
			adapter = new ContactDbAdapter(this, R.layout.contact_layout_other, items);
		} else {
			adapter = new ContactDbAdapter(this, R.layout.contact_layout, items);
		}

		memberList.setAdapter(adapter);
	}
	
	private void searchGroupMembers() {

		ArrayList<Person> items = new ArrayList<Person>();

		dbAdapter = new DbAdapter(getApplicationContext(), "callcontact");
		dbAdapter.open();

		hangulCode = "";

		sql_query = "select * from callcontact order by name";

		Cursor c = dbAdapter.fetchData(sql_query);
		// True when this screen shows the catch-all group, which then also collects contacts with
		// an empty group name.
		boolean group_non = getResources().getString(R.string.group_other).equals(listItem);
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Person p = new Person(
						c.getInt(c.getColumnIndex("_id")), // row id
						c.getString(c.getColumnIndex("name")), // Name
						c.getString(c.getColumnIndex("photo_uri")), // photo uri
						c.getString(c.getColumnIndex("base_no")), // base_no
						c.getString(c.getColumnIndex("mode")), // Mode
						c.getString(c.getColumnIndex("groupname")) // Group
				);
				// && binds tighter than ||, so a row is kept when its group equals listItem, or
				// when this is the catch-all group and the row's group is empty.
				if(p.getGroup().equals(listItem) || group_non && p.getGroup().isEmpty()) {
					items.add(p);
				}
				c.moveToNext();
			}
		}
		c.close();
		dbAdapter.close();
		
		persons = items;
		contactEmptyLayer.removeAllViews();
		if(items.size() <= 0) {
			addEmptyLayer(contactEmptyLayer);
		}
		
		ContactDbAdapter adapter = null;
		if(isScreen480x800) {
			adapter = new ContactDbAdapter(this, R.layout.contact_layout_other, items);
		} else {
			adapter = new ContactDbAdapter(this, R.layout.contact_layout, items);
		}

		if(memberList != null) {
			memberList.setAdapter(adapter);
		}
	}

	// PBX VoIP Group name
	private void searchGroupInfos() {
		dbAdapter = new DbAdapter(getApplicationContext(), "contactgroup");
		dbAdapter.open();
		sql_query = "select * from contactgroup order by groupname";
		Cursor c = dbAdapter.fetchData(sql_query);
		
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Group g = new Group(
						c.getInt(c.getColumnIndex("_id")),
						c.getString(c.getColumnIndex("groupname")));
				// With several rows of the same name, the last one in groupname order sets
				// group_id; if none match, group_id keeps its earlier value.
				if(g.getGroup().equals(listItem)) {
					group_id = g.getRowId();
				}
				
				c.moveToNext();
			}
		}
		c.close();
		dbAdapter.close();
	}
	
	/**
	 * Row views are filled from the list passed in, the same object held in persons, so click
	 * positions and drawn rows agree.
	 */
	class ContactDbAdapter extends ArrayAdapter<Person> {

		private Context context;
		private ArrayList<Person> items;

		public ContactDbAdapter(Context context, int ViewResourceid, ArrayList<Person> items) {
			super(context, ViewResourceid, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final Person person = items.get(position);

			// Recycled views are reused as they are, and only a missing view is inflated, with the
			// same layout choice as the adapter.
			if (v == null) {
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(isScreen480x800) {
					v = mInflater.inflate(R.layout.contact_layout_other, null);
				} else {
					v = mInflater.inflate(R.layout.contact_layout, null);
				}
			}
			
			SoundSearcher searcher = new SoundSearcher();
			char firstcode;
			String firstCodeText;
			
			// The initial is worked out once per Person and cached; a header shows only if no
			// earlier-drawn row had the same initial, so rows drawn with initials A, A, B get
			// flags true, false, true.
			if(person.getFirstCode() == null) {
				String displayName = person.getName().isEmpty() ? person.getPosition() : person.getName();
				firstcode = searcher.getFirstSound(displayName.charAt(0));
				firstCodeText = String.valueOf(firstcode);
				person.setFirstCode(firstCodeText);
				if (hangulCode.indexOf(firstCodeText) < 0) {
					person.setHangulPreview(true);
				} else {
					person.setHangulPreview(false);
				}
				hangulCode = hangulCode + firstCodeText;
			}

			// 명단구분의 초성값 보여주기
			TextView code = (TextView) v.findViewById(R.id.hangul_first_code);
			if (person.getHangulPreview() == true) {
				code.setVisibility(View.VISIBLE);
				// Makes the header row 10 pixels taller than its text size.
				code.setHeight((int)(code.getTextSize()) + 10);
				code.setText("  " + person.getFirstCode());
			} else {
				code.setVisibility(View.GONE);
			}

			// 연락처 사진
			ImageView photoView = (ImageView) v.findViewById(R.id.contact_photo);

			String strUri = person.getUri();
			if (strUri != null && !strUri.isEmpty()) {
				// The URI only decides whether a photo is tried; the thumbnail itself is looked up
				// by telephone number, and the default icon is used when nothing loads.
				Bitmap bm = Util.getRoundBitmap(Util.loadThumbnail(getApplicationContext(), person.getTelnumber()));
				if(bm != null)
					photoView.setImageBitmap(bm);
				else
					photoView.setImageResource(R.drawable.icon_list_member);
			} else {
				photoView.setImageResource(R.drawable.icon_list_member);
			}

			// 명칭
			TextView name = (TextView) v.findViewById(R.id.contact_name);
			if(person.getName().isEmpty()) {
				name.setText(person.getPosition());
			} else if(person.getPosition() == null) { 
				name.setText(person.getName());
			} else {
				name.setText(person.getName() + " " + person.getPosition());
			}

			// 전화번호
			TextView base_no = (TextView) v.findViewById(R.id.contact_base_no);
			base_no.setText(person.getTelnumber());

			// 음성전송
			ImageView call = (ImageView) v.findViewById(R.id.contact_call_send);
			call.setFocusable(false);
			// The tag carries this row's position, and it is set again on every getView, so a
			// recycled button always calls the row it now shows.
			call.setTag(position);
			call.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = Integer.parseInt(v.getTag().toString());
					Person tx = items.get(pos);

					// Calls are refused with a toast unless the service reports PBX registration.
					if (sipService == null || !sipService.isRegPbx) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
						return;
					}
					_Phone._setCallInfo(2, "", tx.getTelnumber()); // 음성 발신자 표시
					
					Intent intet_send = new Intent(getApplicationContext(), VoiceCall.class);
					startActivity(intet_send);
					isChangeActivity = true;
				}
			});

			// 영상전송
			ImageView video = (ImageView) v.findViewById(R.id.contact_video_send);
			video.setFocusable(false);
			video.setTag(position);
			video.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					int pos = Integer.parseInt(v.getTag().toString());
					Person tx = items.get(pos);

					if (sipService == null || !sipService.isRegPbx) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.voip_auth_error), Toast.LENGTH_SHORT).show();
						return;
					}
					_Phone._setCallInfo(2, "", tx.getTelnumber()); // 영상 발신자 표시
					// The video flag is set in _Phone before VideoCall starts, on top of the same
					// call info the voice path stores.
					_Phone._setVideo(true);
					
					Intent intet_send = new Intent(getApplicationContext(), VideoCall.class);
					startActivity(intet_send);
					isChangeActivity = true;
				}
			});
			
			return v;
		}
	}

	private void addEmptyLayer(LinearLayout parentLayout) {
		try {
			// Only the contact_group_separator container receives the no-member view; any other
			// parent is left unchanged, and a NullPointerException is logged rather than thrown.
			switch (parentLayout.getId()) {
			case R.id.contact_group_separator:
				LinearLayout layout = (LinearLayout) ((LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nomember, null);
				parentLayout.addView(layout);
				break;
			}
		} catch (NullPointerException e) {
			Log.e("_ERROR", "SIPPHONE EMPTY DATA ERROR >> " + e.toString());
		}
	}

	// onCreate 메소드 호출 이후 호출.
	protected void onStart() {
		super.onStart();

		// Binding here is paired with unbindService in onStop, so each start and stop cycle opens
		// one connection and closes it.
		bindService(new Intent(getApplicationContext(), SipStackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	// onStart 메소드 호출 이후 호출
	protected void onResume() {
		super.onResume();

		if (sipService != null) {
			// When a channel is connected, the control menu comes back in whichever form it was
			// last in, full menu or button layout, and isSelectedNotibar is cleared.
			if (sipService.callManager.channelCount > 0 && sipService.callManager.connectChannelPos >= 0) {
				sipService.isSelectedNotibar = false;
				if (sipService.controlMenu.getIsShowMenu()) {
					sipService.controlMenu.showMenuLayout();
				} else {
					sipService.controlMenu.showBtnLayout();
				}
			}
		}

		// Both flags are cleared on every return, so only actions taken after this point count
		// toward the next onPause.
		isChangeActivity = false;
		isHomeKeyDown = false;
		
		// Group info must be loaded before members: the FMC member query depends on strKcode, and
		// the PBX menu actions depend on group_id.
		if(isFmcContacts) {
			searchFmcGroupInfos();
			searchFmcGroupMembers();
		} else {
			searchGroupInfos();
			searchGroupMembers();
		}
	}

	// 다른 액티비티가 화면에 나타날 때 호출
	protected void onPause() {
		super.onPause();

		// The control menu is hidden only when onUserLeaveHint judged that the user left on their
		// own rather than through a screen this activity started.
		if (isHomeKeyDown == true && sipService != null) {
			sipService.controlMenu.hideMenuBtnLayout();
		}
	}

	// 사용자 조작으로 액티비티가 떠날때
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// A call that is being received or sent counts as a screen change, so a call screen coming
		// forward does not cause the menu to be hidden.
		if (sipService != null && sipService.callManager.session != null) {
			if (sipService.callManager.session.getIsReceive()
					|| sipService.callManager.session.getIsSend()) {
				isChangeActivity = true;
			}
		}

		if (isChangeActivity == false) {
			isHomeKeyDown = true;
		}
	}

	// onStart 메소드 호출 이후 완전히 화면에서 가려졌을때 (종료)
	protected void onStop() {
		super.onStop();
		unbindService(serviceConnection);
	}

	// finish 메소드를 호출했거나 종료를 전달 받았을때 (이 액티비티가 종료될때)
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// Pressing back clears the home-key flag, so closing the screen with back never hides
			// the control menu in onPause.
			isHomeKeyDown = false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
