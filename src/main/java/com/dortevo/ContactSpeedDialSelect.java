/*
 * Lets the user pick a contact to store in one speed-dial slot. onCreate reads the slot number
 * from the speed_dial_index extra. searchSpeedDialSelect then loads the callcontact rows that have
 * at least one number and binds them through ContactDbAdapter, which draws a first-letter group
 * header, a photo, a name and a number for each row. A tap takes the contact's first non-empty
 * number, saveSpeedDialNumber writes name, number and slot into that slot, and the activity
 * finishes with RESULT_OK so the caller reloads. The persons and hangulCode fields are shared
 * between loading, row rendering and the click handler.
 */
package com.dortevo;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactSpeedDialSelect extends Activity {

	private ListView listView;
	private Context mCtx = this;
	/**
	 * Holds the same list the adapter shows, so a click position indexes the tapped contact
	 * directly.
	 */
	private ArrayList<Person> persons;

	private DbAdapter dbAdapter;
	private DbSchema dbSchema 	= new DbSchema();
	private String DATABASE_TABLE= dbSchema.alias_speeddial.getTable();
	private String CREATE_TABLE	= dbSchema.alias_speeddial.getScript();
	private String[] _fieldsname = dbSchema.alias_speeddial.getField();
	private String[] _fieldstype = dbSchema.alias_speeddial.getFieldType();

	/**
	 * Concatenation of every first-letter code already assigned to a row; a code not yet in it
	 * marks the first row of its group.
	 */
	private String hangulCode		= "";
	private boolean isScreen480x800	= false;
	/**
	 * Row id of the slot being filled; it falls back to 1 when the caller passes no extra.
	 */
	private int whichRowId = -1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_speed_dial_select);

		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.top_btn_fmc);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setTitle(R.string.contact_speed_dial_select);

        Intent intent = getIntent();
        whichRowId = intent.getIntExtra("speed_dial_index", 1);

        listView = (ListView) findViewById(R.id.contact_speed_dial_select);

        Configuration config = getResources().getConfiguration();
		if ( config.screenHeightDp == 508 && config.screenWidthDp == 320) {
			isScreen480x800 = true;
		}

        searchSpeedDialSelect();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	private void searchSpeedDialSelect() {
		ArrayList<Person> items = new ArrayList<Person>();
		// Cleared so that group headers are worked out afresh for this load.
		hangulCode = "";

		// Only open, fetchData and close are used here, and the query names the callcontact table
		// directly.
		dbAdapter = new DbAdapter(ContactSpeedDialSelect.this, CREATE_TABLE, DATABASE_TABLE,
				_fieldsname, _fieldstype);

		if (dbAdapter != null) {
			dbAdapter.open();
		}

		try {
			String sql_query = "select * from callcontact order by name";
			Cursor c = dbAdapter.fetchData(sql_query);

			if (c.getCount() > 0) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					Person p = new Person(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("photo_uri")), c.getString(c.getColumnIndex("base_no")),
							c.getString(c.getColumnIndex("mobile")), c.getString(c.getColumnIndex("voip")),	c.getString(c.getColumnIndex("mode")),
							c.getString(c.getColumnIndex("groupname")));

					// entries without any phone number are not listed
					if (p.getTelnumber().isEmpty() && p.getCellNumber().isEmpty() && p.getInterNumber().isEmpty())
						continue;

					items.add(p);

				}
			}
			c.close();
		} finally {
			dbAdapter.close();
			dbAdapter = null;
		}

		persons = items;

		ContactDbAdapter adapter;
		if (isScreen480x800) //480x800 저화소용
			adapter = new ContactDbAdapter(mCtx, R.layout.contact_layout_other, items);
		else
			adapter = new ContactDbAdapter(mCtx, R.layout.contact_layout, items);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long _id) {
				Person t = persons.get(position);
				// Prefers the base number, then the mobile number, then the third number; the
				// loading filter ensures at least one of the three is non-empty.
				String sNumber = t.getTelnumber();

				if(sNumber.isEmpty()) {
					sNumber = t.getCellNumber();
					if(sNumber.isEmpty()) {
						sNumber = t.getInterNumber();
					}
				}

				saveSpeedDialNumber(t.getName(), sNumber);
			}
		});
	}
	
	private void saveSpeedDialNumber(String name, String telNumber) {
		// The slot's row id also serves as its position value, so slot 5 is saved with position
		// "5".
		String _rowId = Integer.toString(whichRowId);
		String[] _fields	= {"name", "number", "position"};
		String[] _values	= {name, telNumber, _rowId};

		Util.updateSpeedDial(mCtx, _fields, _values, whichRowId);
		
		// RESULT_OK is what makes ContactSpeedDial reload its list; backing out without a pick
		// returns RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}
	
	class ContactDbAdapter extends ArrayAdapter<Person> {
		private Context mContext;
		private ArrayList<Person> items;

		public ContactDbAdapter(Context context, int ViewResourceid, ArrayList<Person> items) {
			super(context, ViewResourceid, items);
			this.mContext = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			Person t = this.items.get(position);

			if (v == null) {
				LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);

				if (isScreen480x800) //480x800 저화소 해상도
					v = mInflater.inflate(R.layout.contact_layout_other, null);
				else
					v = mInflater.inflate(R.layout.contact_layout, null);
			}

			//	1. 데이터가 첫글자면 그룹 index를 보여주고
			//	2. 두번째는 보여주지 않습니다.
			TextView code = (TextView) v.findViewById(R.id.hangul_first_code);
			SoundSearcher searcher = new SoundSearcher();

			// The first-letter code is computed once per Person and cached with setFirstCode, so
			// later redraws of the same row reuse both the code and the header decision.
			if (t.getFirstCode() == null) {
				char firstcode;

				// With an empty name, the first character of the position is used instead, which
				// matches how the name line below falls back to the position.
				if (t.getName().isEmpty())
					firstcode = searcher.getFirstSound(t.getPosition().charAt(0));
				else
					firstcode = searcher.getFirstSound(t.getName().charAt(0));

				String firstCodeStr =  String.valueOf(firstcode);
				t.setFirstCode(firstCodeStr);

				// Suppose two adjacent rows share a first sound. The first row finds its code
				// missing and shows the header, and hangulCode then holds that code, so the second
				// row hides its header. Because the decision is made at first render, headers land
				// on group starts when rows are first rendered in the name order set by the query.
				if (hangulCode.indexOf(firstCodeStr) < 0)
					t.setHangulPreview(true);
				else
					t.setHangulPreview(false);

				hangulCode += firstCodeStr;
			}

			if (t.getHangulPreview()) {
				code.setVisibility(View.VISIBLE);
				// The header is as tall as its text size plus 10 pixels, and hidden headers use
				// GONE so they take no space.
				code.setHeight( (int)code.getTextSize() + 10);
				code.setText("  " + t.getFirstCode());
			} else {
				code.setVisibility(View.GONE);
			}

            //프로필 사진
            ImageView photoView =(ImageView) v.findViewById(R.id.contact_photo);
            // Mode P rows get the group icon. Other rows get a rounded thumbnail looked up by base
            // number when a photo URI is stored. The member icon is used when there is no URI, no
            // thumbnail or no rounded bitmap.
            if(t.getMode().equals("P")) {
            	photoView.setImageResource(R.drawable.icon_list_group);
            }else {
                String strUri =t.getUri();
                if(strUri!=null && !strUri.isEmpty()) { //연락처안의 전화번호부이면
                    Bitmap bm = Util.loadThumbnail(mCtx, t.getTelnumber());
                    if(bm != null){
                        bm = Util.getRoundBitmap(bm);
                        if (bm != null)
                            photoView.setImageBitmap(bm);
                        else
                            photoView.setImageResource(R.drawable.icon_list_member);
                    }else {
                        photoView.setImageResource(R.drawable.icon_list_member);
                    }
                }else {
                    photoView.setImageResource(R.drawable.icon_list_member);
                }
            }

			// 이름
			TextView name = (TextView)v.findViewById(R.id.contact_name);
			TextView telno = (TextView)v.findViewById(R.id.contact_base_no);

			// An empty name shows only the position, a null position shows only the name, and
			// otherwise the two are joined with a space.
			if (t.getName().isEmpty())
				name.setText(t.getPosition());
			else if (t.getPosition() == null)
				name.setText(t.getName());
			else
				name.setText(t.getName() + " " + t.getPosition());

			//번호중에서 비어있지 않은것으로 표시
			String sNumber = t.getTelnumber();
			if(sNumber.isEmpty()) {
				sNumber = t.getCellNumber();
				if(sNumber.isEmpty()) {
					sNumber = t.getInterNumber();
				}
			}
			
			telno.setText(sNumber);
			
			// The call and video buttons of the contact row layout are hidden here, where a tap
			// only picks the contact.
			ImageView call = (ImageView) v.findViewById(R.id.contact_call_send);
			call.setVisibility(View.GONE);
			
			ImageView video_call = (ImageView) v.findViewById(R.id.contact_video_send);
			video_call.setVisibility(View.GONE);

			return v;
		}
	}

}
