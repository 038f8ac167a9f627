/*
 * Activity screen that creates a new contact in the callcontact table or edits an existing one,
 * covering name, number, email, address, group and an optional photo. onCreate chooses add or edit
 * from the "_rowid" extra and fills the group spinner from the contactgroup table. In edit mode it
 * then loads the row through showContact, which also records the stored number in oldTelno. The
 * photo picker result, the delete button and the spinner listener keep photoUri, bitmapPhoto and
 * text_sel current, and saveContact reads all of them when save is pressed. Between start and stop
 * the screen stays bound to SipStackService and shows or hides that service's control menu on
 * resume, pause and leaving.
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
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ContactNew extends Activity {
	/**
	 * Ids of the four text fields, in the order given by the INPUT_ITEM_ constants; edit is filled
	 * from this array and showContact builds its value array in the same order.
	 */
	private static final int[] _id = { R.id.contact_new_name, R.id.contact_new_telno, R.id.contact_new_email,
			R.id.contact_new_addr };
	private static final int INPUT_ITEM_NAME = 0;
	private static final int INPUT_ITEM_TELNO = 1;
	private static final int INPUT_ITEM_EMAIL = 2;
	private static final int INPUT_ITEM_ADDR = 3;

	private Context mCtx = this;
	private ContactNew contact = this;
	private SipStackService sipService = null;
	/**
	 * Number loaded in edit mode; saveContact skips the duplicate check when the typed number
	 * still equals it, so an unchanged contact is not reported as a duplicate of itself.
	 */
	private String oldTelno = "";
	private EditText edit[] = new EditText[_id.length];
	private Spinner groupSpinner;
	private ImageView photoView;
	private ImageButton photoEdit, photoDel;
	/**
	 * Becomes true only once a row id was passed and showContact was called; saveContact uses it
	 * to choose between update and insert.
	 */
	private Boolean bUpdate = false;
	private int _rowId, _iconId;
	private Uri photoUri;
	private Bitmap bitmapPhoto;
	private static String text_sel = null;
	private ArrayAdapter<String> adapter = null;
	private DbAdapter dbAdapter;
	/**
	 * Set by onUserLeaveHint when the user leaves while no call is being received or sent; read by
	 * onPause and cleared in onResume.
	 */
	private boolean isHomeKeyDown = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration config = getResources().getConfiguration();
		// A screen of exactly 320 by 508 dp gets its own layout; every other size uses the default
		// one.
		if(config.screenHeightDp == 508 && config.screenWidthDp == 320) {
			setContentView(R.layout.contact_new_other);
		}
		else {
			setContentView(R.layout.contact_new);
		}

		ActionBar actionBar = getActionBar();

		// -1 means no row was passed, so the screen adds a new contact; any other value is the row
		// to edit.
		_rowId = getIntent().getIntExtra("_rowid", -1);
		try {
			// The "call_mode" extra carries the drawable id used as the action bar icon, with 1 as
			// the default.
			_iconId = getIntent().getIntExtra("call_mode", 1);

			actionBar.setIcon(_iconId);
		} catch (NullPointerException e) {
			Log.e("_WARNING", "MAIN(CONTACT_NEW) ICONID IS NULL");
		}

		String telnumber = getIntent().getStringExtra("telnum");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_bg));
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
	            | ActionBar.DISPLAY_SHOW_HOME);
		
		if (_rowId == -1) {
			actionBar.setTitle(R.string.contact_new_title);
		} else {
			actionBar.setTitle(R.string.contact_edit_title);
		}

		Button save = (Button) findViewById(R.id.contact_save_btn);
		save.setOnClickListener(clickListener);
		Button cancel = (Button) findViewById(R.id.contact_cancel_btn);
		cancel.setOnClickListener(clickListener);

		photoView = (ImageView) findViewById(R.id.contact_photo);
		photoView.setOnTouchListener(photoTouchListener);
		photoEdit = (ImageButton) findViewById(R.id.contact_photo_edit);
		photoEdit.setOnClickListener(clickListener);
		photoDel = (ImageButton) findViewById(R.id.contact_photo_del);
		photoDel.setOnClickListener(clickListener);
		
		groupSpinner = (Spinner) findViewById(R.id.contact_group_spinner);
		// The spinner must have its adapter before showContact runs, because showContact selects
		// the stored group by its position in adapter.
		String [] groups = searchGroupContact();
		adapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, groups);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(adapter);
		groupSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

		for (int i = 0; i < edit.length; i++) {
			edit[i] = (EditText) findViewById(_id[i]);
		}

		// A "telnum" extra prefills the number; in edit mode showContact then overwrites it with
		// the stored number.
		if (telnumber != null) {
			edit[INPUT_ITEM_TELNO].setText(telnumber);
		}
		if (_rowId != -1) {
			showContact(_rowId);
			bUpdate = true;
		} else {
			// New contacts start with no photo and in the "other" group, which saveContact stores
			// as an empty group name.
			photoDel.setVisibility(View.INVISIBLE);
			groupSpinner.setPrompt(getResources().getString(R.string.group_other));
			groupSpinner.setSelection(adapter.getPosition(getResources().getString(R.string.group_other)));
		}

		// Places the cursor at the end of the name, which in edit mode is the loaded name.
		edit[INPUT_ITEM_NAME].setSelection(edit[INPUT_ITEM_NAME].length(), edit[INPUT_ITEM_NAME].length());

		// The result stays canceled unless the save click succeeds and sets RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	/**
	 * Builds the spinner entries: stored group names sorted by name, followed by the first entry
	 * of contact_group_list, with repeats removed in first-seen order. With no stored groups the
	 * whole resource array is returned unchanged. Example: rows "A" and "B" with resource entry
	 * "X" give {"A","B","X"}.
	 */
	private String[] searchGroupContact() {
		ArrayList<Group> items = new ArrayList<Group>();
		ArrayList<String> mNewList = new ArrayList<String>();
		String [] groupValues = getResources().getStringArray(R.array.contact_group_list);
		try {
			dbAdapter = new DbAdapter(getApplicationContext(), "contactgroup");

			dbAdapter.open();

			String sql_query = "select * from contactgroup order by groupname";

			Cursor c = dbAdapter.fetchData(sql_query);

			if (c.getCount() > 0) {
				c.moveToFirst();

				while (c.isAfterLast() == false) {

					Group g = new Group(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("groupname")));

					mNewList.add(g.getGroup());

					items.add(g);

					c.moveToNext();
				}
			}
			c.close();
		} finally {
			dbAdapter.close();
		}

		if(!mNewList.isEmpty()) {
			mNewList.add(groupValues[0]);
			
			// LinkedHashSet drops repeated names but keeps their order of first appearance, so a
			// stored group that matches the resource entry keeps its sorted place.
			LinkedHashSet<String> listToSet = new LinkedHashSet<String>(mNewList);

			List<String> listWithoutDuplicates = new ArrayList<String>(listToSet);

			groupValues = listWithoutDuplicates.toArray(new String[listWithoutDuplicates.size()]);
			
		}

		return groupValues;
	}
	
	/**
	 * On connect, if isRegPtt is set and the current session is in channel mode, the control menu
	 * is hidden and only its buttons are shown.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			sipService = ((SipStackService.SipStackServiceBinder) service).getService();
			if (sipService.isRegPtt) {
				if (sipService.callManager.session != null) {
					if (sipService.callManager.session.getIsChannelMode()) {
						sipService.controlMenu.hideMenuLayout();
						sipService.controlMenu.showBtnLayout();
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sipService = null;
		}
	};


	protected void onResume() {
		super.onResume();
		
		// Binding is asynchronous, so sipService may still be null here. It acts only with at
		// least one channel and a connected channel, restoring the full menu or just the buttons
		// depending on what the control menu reports.
		if (sipService != null) {
			if (sipService.callManager.channelCount > 0) {
				if (sipService.callManager.connectChannelPos >= 0) {
					if (sipService.controlMenu.getIsShowMenu()) {
						sipService.controlMenu.showMenuLayout();
						sipService.isSelectedNotibar = false;
					} else {
						sipService.controlMenu.showBtnLayout();
					}
				}
			}
		}
		this.isHomeKeyDown = false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 77 is the request code of the picture chooser
		if (requestCode == 77) {
			// Any result other than OK leaves the current photo untouched.
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImageURI = data.getData();
				if (selectedImageURI != null) {
					// The full bitmap is kept so saveContact can write a thumbnail from it; the
					// view only shows a rounded 160 by 160 crop.
					bitmapPhoto = Util.getBitmapFile(mCtx, selectedImageURI);
					if (bitmapPhoto != null) {
						photoUri = selectedImageURI;
						photoDel.setVisibility(View.VISIBLE);
						Bitmap imageBitmap = ThumbnailUtils.extractThumbnail(bitmapPhoto, 160, 160);
						imageBitmap = Util.getRoundBitmap(imageBitmap);
						photoView.setImageBitmap(imageBitmap);
					} else {
						// If the image cannot be decoded, the URI is dropped and the view returns
						// to the default member icon.
						photoUri = null;
						photoView.setImageResource(R.drawable.icon_list_member);
						photoDel.setVisibility(View.INVISIBLE);
					}
				} else {
					// An OK result without a data URI resets the photo to the default member icon.
					photoUri = null;
					bitmapPhoto = null;
					photoView.setImageResource(R.drawable.icon_list_member);
					photoView.invalidate();
					photoDel.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            break;
	        default:
	            break;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	protected void onStart() {
		super.onStart();
		// Binding lasts from start to stop and is paired with unbindService in onStop.
		bindService(new Intent(mCtx, SipStackService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mCtx.unbindService(serviceConnection);
	}
	
	protected void onPause() {
		super.onPause();
		
		// After a home-key exit, the control menu buttons are hidden, and the screen also closes
		// when isSelectedNotibar is set.
		if (isHomeKeyDown) {
			if (sipService != null) {
				sipService.controlMenu.hideMenuBtnLayout();
				if (sipService.isSelectedNotibar) {
					finish();
				}
			}
		}
		
		// Regardless of how the screen was left, a set isSelectedNotibar hides the buttons and
		// closes the screen.
		if (sipService != null){
			if(sipService.isSelectedNotibar) {
				sipService.controlMenu.hideMenuBtnLayout();
				finish();
			}
		}
		
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		
		// Leaving counts as a home-key exit only when there is no session, or the session is
		// neither receiving nor sending. During a call the flag stays false, so onPause leaves the
		// menu as it is.
		if(sipService != null && sipService.callManager.session != null) {
			if(sipService.callManager.session.getIsReceive() || sipService.callManager.session.getIsSend()) {
				this.isHomeKeyDown = false;
			}
			else {
				this.isHomeKeyDown = true;
			}
		}
		else {
			this.isHomeKeyDown = true;
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		Util.hideSoftKeyboard(mCtx, edit[INPUT_ITEM_NAME]);
	}

	// The back key is swallowed; the screen is left through its buttons
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Validates the form, checks the number for duplicates, then inserts or updates the row and
	 * writes or deletes the thumbnail stored under the number. Returns true only when data was
	 * written; on false a toast has already told the user why.
	 */
	private Boolean saveContact() {
		Boolean isUpdate = false;
		boolean check = false;
		String strUri = "";
		
		if (photoUri == null) {
			strUri = "";
		} else {
			strUri = photoUri.toString();
		}

		// The "other" label is stored as an empty group name; showContact maps an empty stored
		// group back to that label.
		if(getResources().getString(R.string.group_other).equals(text_sel)) {
			text_sel = "";
		}
		
		// _fields and _values are parallel arrays: index 0 is the name and index 2 the number, and
		// mode is always "N".
		final String[] _fields = { "name", "photo_uri", "base_no", "email", "addr", "groupname", "mode" };
		final String[] _values = { edit[INPUT_ITEM_NAME].getText().toString().trim(), strUri,
				edit[INPUT_ITEM_TELNO].getText().toString().trim(), 
				edit[INPUT_ITEM_EMAIL].getText().toString().trim(),
				edit[INPUT_ITEM_ADDR].getText().toString().trim(),
				text_sel,
				"N"};

		// Name and number are required; email, address, photo and group may be empty.
		if (Util.isEmpty(_values[0]) || Util.isEmpty(_values[2])) {
			Toast.makeText(mCtx, mCtx.getResources().getString(R.string.data_input_error), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// When editing, the number is checked against callcontact only if it changed. Example:
		// loaded "100" and saved "100" leaves check false and the update runs, while "200" is
		// checked first. New contacts are checked against both callcontact and csvcontacts.
		if (bUpdate) {
			if(!(_values[2].equals(oldTelno))) {
				 check = Util.dupValueCheck(mCtx, "callcontact", "base_no", _values[2]);
			}
		} 
		else {
			check = Util.dupValueCheck(mCtx, "callcontact", "base_no", _values[2]);
			if(!check) {
				check = Util.dupValueCheck(mCtx, "csvcontacts", "fmc_number", _values[2]);	
			}
		}

		if (!check) {
			if (bUpdate) {
				Util.updateContacts(mCtx, _fields, _values, _rowId);
			} else {
				Util.saveContacts(mCtx, _fields, _values);
			}
			// bitmapPhoto is non-null whenever a photo is set, whether newly picked or loaded in
			// showContact; without one, any thumbnail for this number is deleted.
			if (bitmapPhoto != null) {
				Util.createThumbnail(bitmapPhoto, _values[2]);
			} else {
				Util.deleteThumbnail(mCtx, _values[2]);
			}
			isUpdate = true;
			Util.hideSoftKeyboard(mCtx, edit[INPUT_ITEM_NAME]);
			// Once the thumbnail is written, the view lets go of its image, then the bitmap is
			// recycled and the field cleared so it cannot be used again.
			if (bitmapPhoto != null) {
				photoView.setImageDrawable(null);
				bitmapPhoto.recycle();
				bitmapPhoto = null;
			}
		} else {
			Toast.makeText(mCtx, mCtx.getResources().getString(R.string.data_input_duplicate), Toast.LENGTH_SHORT).show();
		}
		return isUpdate;
	}

	/**
	 * Loads one row by id into the form; any count other than exactly one shows a load error and
	 * finishes the screen.
	 */
	private void showContact(int _rowId) {
		DbAdapter dbAdapter;
		dbAdapter = new DbAdapter(this, "callcontact");

		if (dbAdapter != null) {
			dbAdapter.open();
			String sql_query = "select * from callcontact where _id=" + _rowId;
			Cursor c = dbAdapter.fetchData(sql_query);
			
			if (c.getCount() == 1) {
				c.moveToFirst();
				String[] _values = { c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("base_no")),
						c.getString(c.getColumnIndex("email")), c.getString(c.getColumnIndex("addr")) };

				String strUri = c.getString(c.getColumnIndex("photo_uri"));
				photoUri = Uri.parse(strUri);
				String strGroupName =  c.getString(c.getColumnIndex("groupname"));
				// An empty stored group is shown as the "other" label, mirroring what saveContact
				// stores.
				if(strGroupName.isEmpty()) {
					strGroupName = getResources().getString(R.string.group_other);	
				}
				groupSpinner.setPrompt(strGroupName);
				groupSpinner.setSelection(adapter.getPosition(strGroupName));
				
				// A stored photo URI means a thumbnail is expected under the contact's number.
				// That thumbnail, not the original image, becomes bitmapPhoto, so saving without
				// changes rewrites it.
				if (!strUri.isEmpty()) {
					Bitmap bm = Util.loadThumbnail(mCtx, _values[INPUT_ITEM_TELNO]);
					bm = Util.getRoundBitmap(bm);
					if (bm != null) {
						photoView.setImageBitmap(bm);
						bitmapPhoto = bm;
					} else {
						photoView.setImageResource(R.drawable.icon_list_member);
						photoDel.setVisibility(View.INVISIBLE);
					}
				} else {
					photoView.setImageResource(R.drawable.icon_list_member);
					photoDel.setVisibility(View.INVISIBLE);
				}
				
				// Trimmed so it compares equal to the trimmed number in saveContact.
				oldTelno = _values[INPUT_ITEM_TELNO].trim();
				for (int i = 0; i < edit.length; i++)
					edit[i].setText(_values[i]);
			}
			else {
				dbAdapter.close();
				Toast.makeText(ContactNew.this.getApplicationContext(), ContactNew.this.getResources().getString(R.string.data_load_error), Toast.LENGTH_SHORT).show();
				finish();
			}
			
			c.close();
			dbAdapter.close();
		}
	}
	
	/**
	 * One listener serves the photo edit, photo delete, save and cancel buttons, switching on the
	 * view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.contact_photo_edit:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The chosen image comes back to onActivityResult under request code 77.
				startActivityForResult(Intent.createChooser(intent, "Select picture"), 77);
				break;
			case R.id.contact_photo_del:
				// Clearing both photoUri and bitmapPhoto makes saveContact store an empty photo
				// URI and delete the thumbnail.
				photoUri = null;
				photoView.setImageResource(R.drawable.icon_list_member);
				photoView.invalidate();
				photoDel.setVisibility(View.INVISIBLE);
				if (bitmapPhoto != null) {
					bitmapPhoto.recycle();
					bitmapPhoto = null;
				}
				break;
			case R.id.contact_save_btn:
				// The screen closes only after a successful save, so a rejected form stays open
				// with its input.
				if (saveContact()) {
					contact.setResult(RESULT_OK);
					finish();
				}
				break;
			case R.id.contact_cancel_btn:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Lifting a finger on the photo opens the same picker as the edit button; returning true
	 * consumes every touch event on the view.
	 */
	private View.OnTouchListener photoTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select picture"), 77);
				break;
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			}
			return true;
		}
	};

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Keeps the chosen label for saveContact; the selection set in onCreate or showContact
			// can also arrive here.
			text_sel = (String) parent.getItemAtPosition(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}


}
