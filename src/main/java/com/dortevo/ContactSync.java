/*
 * Copies device contacts that have a phone number into the app's callcontact table on a background
 * thread, while a progress dialog tracks the count. setContext must be called before execute,
 * because it supplies the context the queries use and creates the dialog that onPostExecute and
 * onCancelled dismiss. For each contact, the last phone number, email and postal address found are
 * kept. The contact is saved unless its number already appears in callcontact or csvcontacts, and
 * the listener is told when the run ends normally.
 */
package com.dortevo;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;

public class ContactSync extends AsyncTask<String, String, Boolean>{

	private Context context;
	private ProgressDialog progressBar;
	private int progressBarStatus = 0;
	/**
	 * Bound to the looper of the thread that constructs the task; the progress updates posted
	 * below run on that thread.
	 */
	private Handler mHandler = new Handler();
	
	private OnTaskCompleted listener;
	
	public ContactSync(OnTaskCompleted listener) {
		this.listener = listener;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		ContentResolver cr = context.getContentResolver();
		
		Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null);
		int ididx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		cursor.moveToFirst();
		
		int currCount = 1;
		
		while(!cursor.isAfterLast()) {
			
			String id = cursor.getString(ididx);
			String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
			int total = cursor.getCount();
			
			// Contacts without a number are skipped but still counted toward progress.
			if (hasNumber.equals("1")) {
				
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				Cursor numCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[]{id}, null);
				numCur.moveToFirst();
				
				String number = "";
				
				// Each matching row overwrites number, so a contact with several numbers keeps
				// only the last row returned; email and address follow the same pattern.
				while (!numCur.isAfterLast()) {
					number = numCur.getString(numCur.getColumnIndex(Phone.NUMBER));
					
					numCur.moveToNext();
				}
				numCur.close();
				
				//email
				Cursor emailCur = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?", new String[]{id}, null);
				emailCur.moveToFirst();
				
				String email = "";
				
				while (!emailCur.isAfterLast()) {
					email = emailCur.getString(emailCur.getColumnIndex(Email.DATA1));
					
					emailCur.moveToNext();
				}		
				emailCur.close();	

				//address
				Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.CONTACT_ID + "= ?", new String[]{id}, null);
				noteCur.moveToFirst();
				
				String address = "";
				
				while (!noteCur.isAfterLast()) {
					String mimeType = noteCur.getString(noteCur.getColumnIndex(ContactsContract.Data.MIMETYPE));
					if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
						address = noteCur.getString(noteCur.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
					}
					noteCur.moveToNext();
				}
				noteCur.close();
				
				//contact insert DB
				String[] _fields	= { "name", "photo_uri", "voip", "base_no", "mobile", "email", "addr", "groupname", "mode" };
				String[] _values	= { name, "", "", "", number, email, address, "", "1" };
				
				// A match in either table skips the insert, and the number is the only key
				// checked, so two contacts sharing a number produce one saved row.
				boolean check = Util.dupValueCheck(context, "callcontact", "mobile", _values[4]);
				if(!check) {
					check = Util.dupValueCheck(context, "csvcontacts", "cell_number", _values[4]);
				}
				if(!check)
					Util.saveContacts(context, _fields, _values);	

			}
			
			currCount++;
			
			// currCount is raised before the ratio is taken. With 200 contacts, the first one
			// reports 2/200 = 1% and the last reports 201/200, which truncates to 100.
			progressBarStatus = getProgressStatus(total, currCount);
			mHandler.post(new Runnable() {
				
				public void run() {
					if (progressBar != null)
						progressBar.setProgress(progressBarStatus);
				}
			});
			
			cursor.moveToNext();
		}
		cursor.close();
		
		// Returns null on every path; onPostExecute only passes it on to the superclass.
		return null;
	}
	
	@Override
	protected void onPostExecute (Boolean result) {
		super.onPostExecute(result);
		
		if(progressBar.isShowing())
			progressBar.dismiss();
		listener.onTaskCompleted();
		
		
	}
	
	@Override
	protected void onCancelled(Boolean result) {
		progressBar.setProgress(0);
		progressBar.dismiss();
	}
	
	private int getProgressStatus(int total, int currCount) {
		int result = 0;
		
		if (currCount != 0) {
        	float per = (float)currCount / (float)total;
        	result = (int) (per * 100);
        }
		
		return result;
	}
	
    public void setContext(Context _context) {
		this.context = _context;
		progressBar = new ProgressDialog(context);
        progressBar.setMessage(context.getResources().getString(R.string.contact_sync_info));
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();
        progressBar.setCancelable(true);
	}
}
