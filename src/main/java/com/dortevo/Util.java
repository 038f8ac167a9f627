/*
 * Static helpers used across the app: thumbnail and photo handling on external storage and the
 * contacts provider, SQL lookups and writes through DbAdapter, call and SMS status-bar
 * notifications, and small string, time, network and camera utilities. The database helpers create
 * a new DbAdapter per call, open it, run one query or write, and close it. The notification
 * helpers share the static notifyManager. setCallIndicator posts the call notification and returns
 * it, setCallMessage rewrites that same object's text views and reposts it under the same id, and
 * releaseCallIndicator cancels it. SMS notifications are rebuilt from the unconfirmed rows that
 * getSmsRowData reads from the smshistory table.
 */
package com.dortevo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;

public class Util {
	public static Boolean register = false;
	/**
	 * Shared by every notification helper below; each one reassigns it from the Context before
	 * use, so nothing depends on the value left by an earlier call.
	 */
	public static NotificationManager notifyManager;
	/**
	 * Relative to the external storage root; getFile and deleteThumbnail both build paths from it,
	 * in the form <root>/everytalk/thumbnail/<name>.thm.
	 */
	private static final String PHOTO_THUMBNAIL_FOLDER = "everytalk/thumbnail";
	/**
	 * These hold whatever array the matching setter last passed in. Until a setter runs, they are
	 * default arrays of 4, 2 and 2 null entries.
	 */
	private static String[] _valuesSound = new String[4];
	private static String[] _valuesSoundEffect = new String[2];
	private static String[] _valuesExtra = new String[2];

	/**
	 * Public string keys. Within this class only TELNUM_PARAMETER is used, as the intent extra
	 * name for the phone number in setSmsIndicator.
	 */
	public static final String LIST_PARAMETER = "list";
	public static final String CALL_TYPE = "call_type";
	public static final String CALL_ROWID = "_rowid";
	public static final String EDIT_MODE_PARAMETER = "edit_mode";
	public static final String TELNUM_PARAMETER = "telnum"; // 선택된 전화번호
	public static final String GROUP_ID_PARAMETER = "group_id";
	public static final String GROUP_NAME_PARAMETER = "group_name";
	public static final String CONTACT_SPEED_DIAL_INDEX = "speed_dial_index";
	public static final String CONTACT_FMC_MODE = "contact_fmc";

	public static final String CALL_MODE_PARAMETER = "call_mode";
	public static final String PTT_PRESSED_BUTTON = "softbtn_pressed";

	public static final String RETURN_PARAMETER = "return";
	public static final String HISTORY_PARAMETER = "history";

	public static final String HISTORY_TYPE = "history_type";
	public static final String HISTORY_CALL_TYPE = "history_calltype";
	public static final String HISTORY_CALL_PHOTO = "history_callphoto";
	public static final String HISTORY_PTT_MODE = "history_pttmode";
	public static final String HISTORY_NUMBER = "history_number";
	public static final String HISTORY_DUETIME = "history_duetime";
	public static final String HISTORY_CALLED = "history_called";

	public static final String DEBUG_REG_INFOMATION = "eng_debug_info";

	public static final String CALL_DATA = "call_data";

	/**
	 * Turns a content or file Uri into a filesystem path with getRealPathFromURI, then decodes
	 * that file at reduced size. Returns null when the path cannot be resolved or decoded.
	 */
	public static Bitmap getBitmapFile(Context ctx, Uri imageUri) {
		String imagePath = getRealPathFromURI(ctx, imageUri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 8 keeps one pixel in eight along each axis, so a 4000x3000 photo
		// decodes to 500x375 and uses 1/64 of the memory.
		options.inSampleSize = 8;
		Bitmap imageBitmap = BitmapFactory.decodeFile(imagePath, options);
		return imageBitmap;
	}

	/**
	 * Writes the bitmap as a full-quality JPEG named <filename>.thm in the thumbnail folder,
	 * replacing any existing file of that name. getFile creates the folder first if it is missing.
	 */
	public static void createThumbnail(Bitmap bitmap, String filename) {
		File file = getFile();
		File fileCacheItem = new File(file + "/" + filename + ".thm");
		OutputStream out = null;

		try {
			fileCacheItem.createNewFile();
			out = new FileOutputStream(fileCacheItem);

			// Both sides are forced to 320, so the aspect ratio is not kept; a 640x480 source is
			// stretched into a square.
			bitmap = Bitmap.createScaledBitmap(bitmap, 320, 320,
					true);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Errors from any step, including the close, are only printed. The recycle acts on
			// whatever the local variable holds after scaling, which is the caller's own bitmap
			// when scaling failed or returned the source unchanged.
			try {
				out.close();
				bitmap.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads <filename>.thm and center-crops it to a square whose side comes from the
	 * thumbnail_size integer resource. When the file is missing, decodeFile yields null and so
	 * does the result.
	 */
	public static Bitmap loadThumbnail(Context context, String filename) {
		final int THUMB_SIZE = context.getResources().getInteger(
				R.integer.thumbnail_size);
		Bitmap bitmap = null;
		try {
			File file = getFile();
			String pathName = file + "/" + filename + ".thm";
			Bitmap imageBitmap = BitmapFactory.decodeFile(pathName);
			// extractThumbnail scales so the shorter side fits and crops the excess from the
			// middle, so a 320x320 stored thumbnail with a size of 96 comes back as 96x96.
			bitmap = ThumbnailUtils.extractThumbnail(imageBitmap, THUMB_SIZE,
					THUMB_SIZE);
		} catch (Exception e) {
			Log.e("EVERYTALK", "Error! " + e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Same as the overload above, but the square side is passed in and the file is checked for
	 * existence first. Returns null when there is no thumbnail or decoding fails.
	 */
	public static Bitmap loadThumbnail(Context context, String filename,
			int thumb_size) {
		Bitmap bitmap = null;
		try {
			File file = getFile();
			String pathName = file + "/" + filename + ".thm";
			File outputFile = new File(pathName);

			if (outputFile.exists()) {
				Bitmap imageBitmap = BitmapFactory.decodeFile(pathName);
				bitmap = ThumbnailUtils.extractThumbnail(imageBitmap,
						thumb_size, thumb_size);
			}
		} catch (Exception e) {
			Log.e("EVERYTALK", "Error! " + e.getMessage());
		}
		return bitmap;
	}

	/**
	 * Builds the same <root>/everytalk/thumbnail/<filename>.thm path as getFile, without creating
	 * the folder. The delete result is ignored, so a missing file is silently accepted.
	 */
	public static void deleteThumbnail(Context context, String filename) {

		try {
			String filepath = Environment.getExternalStorageDirectory()
					.getPath();
			filename += ".thm";
			File file = new File(filepath, PHOTO_THUMBNAIL_FOLDER + "/"
					+ filename);
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a copy of the bitmap with rounded corners of 18 px radius and transparent outside
	 * the curve. Null input gives null.
	 */
	public static Bitmap getRoundBitmap(Bitmap bitmap) {
		Bitmap output = bitmap == null ? null : Bitmap.createBitmap(
				bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		if (output != null) {
			Canvas canvas = new Canvas(output);
			final int color = 0xff888888;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(),
					bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = 18;
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			// The grey rounded rectangle acts as a mask. SRC_IN then draws the source only where
			// the mask is opaque, so only its alpha matters, not its colour.
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
			paint.setXfermode(new PorterDuffXfermode(
					android.graphics.PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			// The input bitmap is recycled here, so the caller must use only the returned bitmap
			// afterwards.
			bitmap.recycle();
		}
		return output;
	}

	/**
	 * Returns the thumbnail folder under external storage and creates it, with any parents, when
	 * absent; mkdirs failure is not checked.
	 */
	private static File getFile() {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, PHOTO_THUMBNAIL_FOLDER);

		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	/**
	 * Picks a power-free sample size from the decoded bounds in options, which must already hold
	 * outWidth and outHeight. For example, 1000x800 against a 100x100 request gives ratios of 10
	 * and 8, and the smaller one, 8, is returned. An image within the request returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw width & height of the image
		final int hight = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (hight > reqHeight || width > reqWidth) {
			// Calculate ratio for reduction
			final int heightRatio = Math.round((float) hight / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);

			// Taking the smaller ratio keeps both decoded sides at or above the requested size on
			// the less-reduced axis.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * Resolves a Uri to a file path through the content resolver. Any exception inside the try
	 * leaves the result null, and the cursor is always closed.
	 */
	public static String getRealPathFromURI(Context ctx, Uri contentURI) {
		Cursor cursor = ctx.getContentResolver().query(contentURI, null, null,
				null, null);
		String result = null;
		try {
			// A null cursor means the resolver does not serve this Uri, as with file Uris, so the
			// Uri's own path is used directly.
			if (cursor == null) {
				result = contentURI.getPath();
			} else {
				cursor.moveToFirst();
				// Reads the _data column of the first row. If the column is absent, getColumnIndex
				// gives -1 and getString throws, which the catch turns into a null result.
				int idx = cursor.getColumnIndex("_data");
				result = cursor.getString(idx);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Looks up a phone number in the contacts provider with PhoneLookup, with the number
	 * Uri-encoded so characters such as '#' survive in the path.
	 */
	public static int getContactIDFromNumber(String contactNumber, Context context) {
		String UriContactNumber = Uri.encode(contactNumber);
		// This random value is what the method returns when the lookup finds no rows.
		int phoneContactID = new Random().nextInt();
		Cursor contactLookupCursor = context.getContentResolver().query(
				Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						UriContactNumber),
				new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
						ContactsContract.PhoneLookup._ID }, null, null, null);
		// With several matching contacts, each row overwrites the id, so the last row's _ID wins.
		while (contactLookupCursor.moveToNext()) {
			phoneContactID = contactLookupCursor
					.getInt(contactLookupCursor
							.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
		}
		contactLookupCursor.close();

		return phoneContactID;
	}

	/**
	 * Returns the photo sub-Uri of a contact only when the Data table holds a photo row for that
	 * contact id. It returns null when no such row exists, when the cursor is null, or when the
	 * query throws.
	 */
	public static Uri getPhotoUri(Context context, int id) {

		try {
			Cursor cur = context
					.getContentResolver()
					.query(ContactsContract.Data.CONTENT_URI,
							null,
							ContactsContract.Data.CONTACT_ID
									+ "="
									+ id
									+ " AND "
									+ ContactsContract.Data.MIMETYPE
									+ "='"
									+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
									+ "'", null, null);
			if (cur != null) {
				if (!cur.moveToFirst()) {
					cur.close();
					return null; // no photo
				}
			} else {
				return null; // error in cursor process
			}

			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Uri person = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, id);
		return Uri.withAppendedPath(person,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	/**
	 * Each character is XORed with a counter that runs 1, 3, 5 and so on, and the result is
	 * appended in hex. For example, "AB" gives 65^1=64 then 66^3=65, so the output is "4041".
	 */
	public static String passEncoding(String data) {
		String _values = "";
		int count = 1;
		for (int i = 0; i < data.length(); i++) {
			_values += Integer.toHexString((int) data.charAt(i) ^ count);
			count = count + 2;
		}
		return _values;
	}

	/**
	 * Inverse of passEncoding. It reads two hex digits per character and XORs them with the same
	 * 1, 3, 5 counter; "4041" gives back "AB". The input length must be even, or substring throws.
	 */
	public static String passDecoding(String data) {
		String _values = "";
		int count = 1;
		for (int i = 0; i < data.length(); i = i + 2) {
			_values += Character.toString((char) (Integer.parseInt(data.substring(i, i+2), 16) ^ count));
			count = count + 2;
		}
		return _values;
	}

	/**
	 * Asks for the soft keyboard by view and then by window token. A NullPointerException, such as
	 * from a null view, is swallowed.
	 */
	public static void showSoftKeyboard(Context context, View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			inputManager.showSoftInputFromInputMethod(v.getWindowToken(),
					InputMethodManager.SHOW_FORCED);
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Hides the keyboard for the view's window; a null view's NullPointerException is swallowed.
	 */
	public static void hideSoftKeyboard(Context context, View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.RESULT_UNCHANGED_SHOWN);
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Returns the index of the first element equal to finditem, or -1 when none is. Null elements
	 * are skipped because equals is called on finditem.
	 */
	public static int getItemPosition(String[] items, String finditem) {
		int index = -1;
		for (int i = 0; i < items.length; i++) {
			if (finditem.equals(items[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	public static int getItemPosition(ArrayList<String> items, String finditem) {
		int index = -1;
		for (int i = 0; i < items.size(); i++) {
			if (finditem.equals(items.get(i))) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Right-pads with spaces up to length. For example, ("ab", 5) gives "ab   ", and strings
	 * already at or over length come back unchanged.
	 */
	public static String strPadrPadding(String str, int length) {
		String result = str;
		int nPadding = length - str.length();
		if (nPadding > 0) {
			for (int i = 0; i < nPadding; i++) {
				result += " ";
			}
		}
		return result;
	}

	// Doubles single quotes so the value can sit inside an SQL string literal
	private static String sqlEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs one raw statement against a fresh adapter for the table. An SQLException shows a toast
	 * and returns false, and the adapter is closed in every case.
	 */
	public static Boolean sqlExecute(Context context, String _table,
			String _query) {
		Boolean result = true;

		DbAdapter mAdapter = new DbAdapter(context, _table);

		if (mAdapter != null) {
			try {
				mAdapter.open();
				mAdapter.execute(_query);
			} catch (SQLException e) {
				result = false;
				Toast.makeText(context, "SQL ERROR >> " + e.toString(),
						Toast.LENGTH_SHORT).show();
			} finally {
				mAdapter.close();
			}
		}
		return result;
	}

	/**
	 * The generated statement has no WHERE clause, so every row in the table receives the value.
	 * Failures are logged and return false.
	 */
	public static Boolean tableUpdate(Context context, String _table,
			String _field, String _value) {
		Boolean result = true;

		// For example, ("optionset", "ptt_key", "O'K") produces: update optionset set
		// ptt_key='O''K'.
		String _query = "update " + _table + " set " + _field + "='" + sqlEscape(_value)
				+ "'";

		DbAdapter mAdapter = new DbAdapter(context, _table);
		if (mAdapter != null) {
			try {
				mAdapter.open();
				mAdapter.execute(_query);
			} catch (SQLException e) {
				result = false;
				Log.e("_ERROR", "SQL ERROR => " + e.toString());
			} finally {
				mAdapter.close();
			}
		}
		return result;
	}

	/**
	 * Integer variant of tableUpdate. The number is written unquoted, for example "update
	 * optionset set x=3", again applied to every row.
	 */
	public static Boolean tableUpdate(Context context, String _table,
			String _field, int _value) {
		Boolean result = true;

		String _query = "update " + _table + " set " + _field + "="
				+ Integer.toString(_value).trim();
		DbAdapter mAdapter = new DbAdapter(context, _table);
		if (mAdapter != null) {
			try {
				mAdapter.open();
				mAdapter.execute(_query);
			} catch (SQLException e) {
				result = false;
				Log.e("_ERROR", "SQL ERROR => " + e.toString());
			} finally {
				mAdapter.close();
			}
		}
		return result;
	}

	/**
	 * Reports whether the value already exists in some row other than the one being edited. With
	 * _rowid "5", a match on _id 5 returns false and a match on _id 7 returns true; an empty
	 * _rowid treats any match as existing.
	 */
	public static Boolean dbValueCheck(Context context, String _table,
			String _field, String _value, String _rowid) {

		Boolean result = false;
		DbAdapter mAdapter = new DbAdapter(context, _table);
		String query = "select * from " + _table + " where " + _field + "='"
				+ sqlEscape(_value) + "'";
		try {
			if (mAdapter != null) {
				mAdapter.open();
				Cursor c = mAdapter.fetchData(query);
				if (c.getCount() > 0) {
					// Only the first matching row is compared with _rowid, so when several rows
					// match and the first is the edited row, the result is false.
					if (_rowid.length() > 0) {
						c.moveToFirst();
						String id = Integer.toString(c.getInt(c
								.getColumnIndex("_id")));
						if (!id.equals(_rowid))
							result = true;
					} else
						result = true;
				}
				c.close();
				mAdapter.close();
			}
		} catch (Exception e) {
			// Any failure, including a null _rowid, reports the value as existing.
			result = true;
		}

		return result;
	}

	public static Boolean isEmpty(String str) {
		if (str.length() == 0)
			return true;
		else
			return false;
	}

	/**
	 * Reads ptt_key from the first optionset row and returns its index in the ptt_key_type string
	 * array. The result is 0 when the table is empty and -1 when the stored text is not in the
	 * array.
	 */
	public static int getPttKeyMethod(Context context) {
		int position = 0;
		String[] ptt_key_type = context.getResources().getStringArray(
				R.array.ptt_key_type);

		DbAdapter dbAdapter = new DbAdapter(context, "optionset");
		dbAdapter.open();
		Cursor c = dbAdapter.fetchData("select * from optionset");
		if (c.getCount() > 0) {
			c.moveToFirst();
			String ptt_key = c.getString(c.getColumnIndex("ptt_key"));
			position = getItemPosition(ptt_key_type, ptt_key);
		}
		c.close();
		dbAdapter.close();

		return position;
	}

	/**
	 * Returns the _id of the first callcontact row whose base_no equals the number, or -1 when
	 * there is none.
	 */
	public static int getRowId(Context context, String _telno) {
		int _id = -1;
		DbAdapter dbAdapter = new DbAdapter(context, "callcontact");
		dbAdapter.open();
		Cursor c = dbAdapter.fetchData("select * from callcontact where base_no='"
				+ sqlEscape(_telno) + "'");
		if (c.getCount() > 0) {
			c.moveToFirst();
			_id = c.getInt(c.getColumnIndex("_id"));
		}
		c.close();
		dbAdapter.close();

		return _id;
	}

	/**
	 * Returns the callcontact name stored for the number, or the number itself when no row has it.
	 */
	public static String getUserName(Context context, String _telno) {
		String name = _telno;

		DbAdapter dbAdapter = new DbAdapter(context, "callcontact");
		dbAdapter.open();
		Cursor c = dbAdapter.fetchData("select * from callcontact where base_no='"
				+ sqlEscape(_telno) + "'");
		if (c.getCount() > 0) {
			c.moveToFirst();
			name = c.getString(c.getColumnIndex("name"));
		}
		c.close();
		dbAdapter.close();

		return name;
	}

	/**
	 * Name lookup in two stages: csvcontacts by fmc_number first, then callcontact by base_no,
	 * mobile or voip. It falls back to the number itself when neither table matches.
	 */
	public static String getUserContactsName(Context context, String _telno) {
		String name = "";
		Cursor c = null;
		DbAdapter dbAdapter = null;
		try {
			dbAdapter = new DbAdapter(context, "csvcontacts");
			dbAdapter.open();
			c = dbAdapter.fetchData("select * from csvcontacts where fmc_number='"
					+ sqlEscape(_telno) + "'");
			if (c.getCount() > 0) {
				c.moveToFirst();
				// An empty name shows the position alone; otherwise the result is "name position"
				// joined by one space.
				if (c.getString(c.getColumnIndex("name")).isEmpty())
					name = c.getString(c.getColumnIndex("position"));
				else
					name = c.getString(c.getColumnIndex("name")) + " "
							+ c.getString(c.getColumnIndex("position"));
			}
		} finally {
			if (c != null)
				c.close();
			// Clearing c here stops the second finally from closing the first cursor again when
			// the second query is skipped.
			c = null;
			if (dbAdapter != null)
				dbAdapter.close();
			dbAdapter = null;
		}

		try {
			dbAdapter = new DbAdapter(context, "callcontact");
			dbAdapter.open();
			// The callcontact table is opened in every case, but queried only when the first stage
			// found nothing.
			if (name.isEmpty()) {
				c = dbAdapter
						.fetchData("select * from callcontact where base_no='"
								+ sqlEscape(_telno) + "'" + "or mobile='" + sqlEscape(_telno) + "'"
								+ "or voip='" + sqlEscape(_telno) + "'");
				if (c.getCount() > 0) {
					c.moveToFirst();
					name = c.getString(c.getColumnIndex("name"));
				} else
					name = _telno;
			}
		} finally {
			if (c != null)
				c.close();
			if (dbAdapter != null)
				dbAdapter.close();
		}
		return name;
	}

	/**
	 * True when at least one callcontact row has this base_no.
	 */
	public static boolean getIsContacts(Context context, String _telno) {
		boolean isTrue = false;

		DbAdapter dbAdapter = new DbAdapter(context, "callcontact");
		dbAdapter.open();
		Cursor c = dbAdapter.fetchData("select * from callcontact where base_no='"
				+ sqlEscape(_telno) + "'");
		if (c.getCount() > 0) {
			isTrue = true;
		}
		c.close();
		dbAdapter.close();

		return isTrue;
	}

	/**
	 * True when at least one csvcontacts row has this fmc_number.
	 */
	public static boolean getIsFmcContacts(Context context, String _telno) {
		boolean isTrue = false;

		DbAdapter dbAdapter = new DbAdapter(context, "csvcontacts");
		dbAdapter.open();
		Cursor c = dbAdapter
				.fetchData("select * from csvcontacts where fmc_number='"
						+ sqlEscape(_telno) + "'");
		if (c.getCount() > 0) {
			isTrue = true;
		}
		c.close();
		dbAdapter.close();

		return isTrue;
	}

	/**
	 * Returns the photo_uri column of the first callcontact row with this base_no. The result is
	 * "" when there is no row, and may be null if the column is null.
	 */
	public static String getUserPhotoUri(Context context, String _telno) {
		String uri = "";
		DbAdapter dbAdapter = new DbAdapter(context, "callcontact");
		dbAdapter.open();
		Cursor c = dbAdapter.fetchData("select * from callcontact where base_no='"
				+ sqlEscape(_telno) + "'");
		if (c.getCount() > 0) {
			c.moveToFirst();
			uri = c.getString(c.getColumnIndex("photo_uri"));
		}
		c.close();
		dbAdapter.close();

		return uri;
	}

	/**
	 * True unless the query returns zero rows. Unlike dbValueCheck, no row is excluded, so an
	 * edited row matches itself.
	 */
	public static Boolean dupValueCheck(Context context, String _table,
			String _field, String _values) {
		Boolean duplicate = true;
		String query = "select * from " + _table + " where " + _field + "='"
				+ sqlEscape(_values) + "'";
		DbAdapter dbAdapter = new DbAdapter(context, _table);
		dbAdapter.open();
		Cursor c = dbAdapter.fetchData(query);
		if (c.getCount() == 0)
			duplicate = false;
		c.close();
		dbAdapter.close();

		return duplicate;
	}

	/**
	 * Converts a frame of one full-size luma plane followed by interleaved chroma into opaque ARGB
	 * ints. The frame must have width*height luma bytes and then width*height/2 chroma bytes, with
	 * v before u in each pair, and rgba needs width*height slots.
	 */
	public static void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int width,
			int height) {
		final int frameSize = width * height;

		int r, g, b, y1192, y, i, uvp, u, v;
		for (int j = 0, yp = 0; j < height; j++) {
			// Each chroma row serves two luma rows. For width 4 and height 2, frameSize is 8, and
			// both rows 0 and 1 start reading chroma at byte 8.
			uvp = frameSize + (j >> 1) * width;
			u = 0;
			v = 0;
			for (i = 0; i < width; i++, yp++) {
				y = (0xff & ((int) yuv420sp[yp])) - 16;
				if (y < 0)
					y = 0;
				// A chroma pair is read only on even columns, so each v,u pair colours two
				// neighbouring pixels.
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				y1192 = 1192 * y;
				r = (y1192 + 1634 * v);
				g = (y1192 - 833 * v - 400 * u);
				b = (y1192 + 2066 * u);

				// The sums are fixed-point values scaled by 1024. Clamping to 0..262143, which is
				// 2^18-1, keeps each channel within 18 bits before the shifts.
				r = r < 0 ? 0 : (r > 262143 ? 262143 : r);
				g = g < 0 ? 0 : (g > 262143 ? 262143 : g);
				b = b < 0 ? 0 : (b > 262143 ? 262143 : b);

				// Each shift moves bits 10 to 17 of a channel into its byte, dividing by 1024:
				// r<<6 lands in bits 16-23, g>>2 in 8-15 and b>>10 in 0-7. The alpha byte is
				// forced to 0xff.
				rgba[yp] = 0xff000000 | ((r << 6) & 0xff0000)
						| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	/**
	 * Returns the first address over all interfaces that is site-local and is neither loopback nor
	 * link-local, for example a 192.168.x.x or 10.x.x.x IPv4 address. It returns "" when none is
	 * found or the interface list cannot be read.
	 */
	public static String getLocalIp() {
		String addr = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface inter = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = inter
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress.isSiteLocalAddress()
							&& !inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						addr = inetAddress.getHostAddress().toString();
						return addr;
					}
				}
			}
		} catch (SocketException ex) {
			Log.i("DEBUG_VIEW",
					"ERROR RETRIEVING NETWORK INTERFACE LIST");
		}
		return addr;
	}

	/**
	 * Posts the ongoing-call notification and returns it, so that setCallMessage can later change
	 * its text. Tapping it opens VideoCall or VoiceCall, as the current _Phone state decides; the
	 * call and exit buttons fire broadcasts instead.
	 */
	public static Notification setCallIndicator(Context mCtx,
			String serviceName, String message) {
		Intent intent = null;
		Intent _intent[] = new Intent[2];
		if (_Phone._getIsVideo()) {
			intent = new Intent(mCtx, VideoCall.class);
			_intent[0] = new Intent("com.dortevo.VideoCall");
			_intent[1] = new Intent("com.dortevo.VideoCall");
		} else {
			intent = new Intent(mCtx, VoiceCall.class);
			_intent[0] = new Intent("com.dortevo.VoiceCall");
			_intent[1] = new Intent("com.dortevo.VoiceCall");
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		int resId = R.drawable.call;

		int callType = _Phone._getCallMode();
		// Icon precedence is emergency or ECM first, then CCTV, then conference, then call modes 3
		// or 4, and otherwise the plain call icon. The same resId also fills the call button in
		// the custom layout.
		if (_Phone._getIsEmergency() || _Phone._getIsECM()) {
			resId = R.drawable.indicate_icon_em;
		} else {
			if (_Phone._getIsCCTV()) {
				resId = R.drawable.indicate_icon_cctv;
			} else if (_Phone._getIsConference()) {
				resId = R.drawable.indicate_icon_group;
			} else {
				if (callType == 3 || callType == 4) {
					resId = R.drawable.call_ptt;
				} else {
					resId = R.drawable.call;
				}
			}
		}

		_intent[0].putExtra("BROAD_TYPE", "CALL");
		_intent[1].putExtra("BROAD_TYPE", "END");
		// Both broadcasts share one action and differ only in BROAD_TYPE. PendingIntent matching
		// ignores extras, so the distinct request codes 1 and 2 keep them separate; with the same
		// code, FLAG_UPDATE_CURRENT would make both carry the second extra.
		PendingIntent[] broadIntent = {
				PendingIntent.getBroadcast(mCtx, 1, _intent[0],
						PendingIntent.FLAG_UPDATE_CURRENT),
				PendingIntent.getBroadcast(mCtx, 2, _intent[1],
						PendingIntent.FLAG_UPDATE_CURRENT) };
		PendingIntent contentIntent = PendingIntent.getActivity(mCtx, 0,
				intent, 0);
		notifyManager = (NotificationManager) mCtx
				.getSystemService(serviceName);

		RemoteViews remote = new RemoteViews(mCtx.getPackageName(),
				R.layout.callnotification);
		Notification notification = new Notification.BigPictureStyle(
				new Notification.Builder(mCtx)
						.setContentTitle(message)
						.setContentIntent(contentIntent)
						.setSmallIcon(resId)
						.setLargeIcon(
								BitmapFactory.decodeResource(
										mCtx.getResources(),
										R.drawable.phone_history_click)))
				.build();

		// The builder's layout is replaced by the custom callnotification layout. The view ids
		// used here and in setCallMessage exist only in that layout.
		notification.contentView = remote;
		notification.contentView.setImageViewResource(R.id.noti_call_btn, resId);
		notification.contentView.setOnClickPendingIntent(R.id.noti_call_btn,
				broadIntent[0]);
		notification.contentView.setOnClickPendingIntent(R.id.noti_exit_btn,
				broadIntent[1]);

		// A fixed id is used, so reposting replaces the existing call notification, and
		// releaseCallIndicator cancels it by the same id.
		notifyManager.notify(IndicatorId.everytalk_call_notify_id, notification);
		return notification;
	}
	
	/**
	 * Removes the call notification posted by setCallIndicator or setCallMessage.
	 */
	public static void releaseCallIndicator(Context context) {
		notifyManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
		notifyManager.cancel(IndicatorId.everytalk_call_notify_id);
	}

	/**
	 * Mode 1 writes the phone number view and mode 2 the duration view; any other mode only
	 * reposts. The notification must be the one returned by setCallIndicator, and a null one is
	 * logged through the caught NullPointerException.
	 */
	public static void setCallMessage(Context mCtx, Notification notification,
			String prompt, int mode) {
		try {
			switch (mode) {
			case 1: // TELNUM
				notification.contentView.setTextViewText(R.id.noti_call_telno,
						prompt);
				break;
			case 2:
				notification.contentView.setTextViewText(
						R.id.noti_call_duration, prompt);
				break;
			}

			notifyManager = (NotificationManager) mCtx
					.getSystemService(mCtx.NOTIFICATION_SERVICE);
			notifyManager.notify(IndicatorId.everytalk_call_notify_id, notification);
		} catch (NullPointerException e) {
			Log.e("_ERROR", "CALL INDICATOR ERROR >> " + e.toString());
		}
	}

	/**
	 * Builds the SMS notification from the unconfirmed rows: the text line shows the unread count
	 * from data[0], the expanded text shows message, and tapping opens SmsChat for the newest
	 * sender.
	 */
	public static void setSmsIndicator(Context mCtx, String serviceName,
			String message) {
		String[] data = Util.getSmsRowData(mCtx);
		Intent intent = new Intent(mCtx, SmsChat.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// data[2] is the telno of the newest unconfirmed message, or "" when there is none.
		intent.putExtra(TELNUM_PARAMETER, data[2]);
		Intent _intent = new Intent("com.dortevo.SmsChat");
		_intent.putExtra(TELNUM_PARAMETER, data[2]);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mCtx, 0,
				_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent contentIntent = PendingIntent.getActivity(mCtx, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String contextText = mCtx.getResources().getString(
				R.string.sms_ic_context_text)
				+ " : " + data[0];

		notifyManager = (NotificationManager) mCtx
				.getSystemService(serviceName);
		Notification notification = new Notification.BigTextStyle(
				new Notification.Builder(mCtx)
						.setContentTitle(
								mCtx.getResources().getString(
										R.string.sms_ic_content_title))
						.setContentText(contextText)
						.setContentIntent(contentIntent)
						.setTicker("PTT SMS RECEIVED!!")
						.setSmallIcon(R.drawable.icon_sms)
						.setAutoCancel(true)
						.setLargeIcon(
								BitmapFactory.decodeResource(
										mCtx.getResources(),
										R.drawable.icon_sms)))
						.setSummaryText(
								mCtx.getResources().getString(
										R.string.sms_ic_summary_text))
						.bigText(message).build();

		// PendingIntent 전송
		try {
			// The broadcast is sent at once, before the notification is posted, so receivers learn
			// the sender's number immediately. A cancelled intent is only logged.
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e("_ERROR", "SMS INDICATER BROAD ERROR >> " + e.toString());
		}

		notifyManager.notify(IndicatorId.everytalk_sms_notify_id, notification);
	}

	/**
	 * Keeps the SMS notification in step with the database: it is cancelled when no unconfirmed
	 * message remains and otherwise reposted with the newest message text.
	 */
	public static void checkSmsNotification(Context context) {
		String[] data = Util.getSmsRowData(context);
		if (Integer.parseInt(data[0]) == 0) {
			notifyManager = (NotificationManager) context
					.getSystemService(context.NOTIFICATION_SERVICE);
			notifyManager.cancel(IndicatorId.everytalk_sms_notify_id);
		} else {
			Util.setSmsIndicator(context, context.NOTIFICATION_SERVICE, data[1]);
		}
	}

	/**
	 * Returns {count, details, telno} for the smshistory rows with confirm=0. The newest row, by
	 * highest _id, supplies details and telno. With no rows it gives {"0", "", ""}, and on an SQL
	 * error all three stay "".
	 */
	public static String[] getSmsRowData(Context context) {
		String[] data = { "", "", "" };

		DbAdapter mAdapter = new DbAdapter(context, "smshistory");
		String query = "select telno, details from smshistory where confirm=0 order by _id desc";

		if (mAdapter != null) {
			try {
				mAdapter.open();
				Cursor c = mAdapter.fetchData(query);
				data[0] = Integer.toString(c.getCount());
				if (c.getCount() > 0) {
					c.moveToFirst();
					data[1] = c.getString(c.getColumnIndex("details"));
					data[2] = c.getString(c.getColumnIndex("telno"));
				}
				c.close();
				mAdapter.close();
			} catch (SQLException e) {
				Toast.makeText(context,
						"SMS NOTIFICATION UPDATE ERROR[SQL] >> " + e.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}

		return data;
	}

	/**
	 * Formats seconds as HH:MM:SS. For example, 3725 gives 62 minutes, so hours "1", minutes
	 * 62-60=2 and seconds 3725-3720=5, which pad to "01:02:05". Values of 59 or less give
	 * "00:00:SS".
	 */
	public static String cySecTime(int sec) {
		String secValue[] = { "00", "00", "" };
		if (sec > 59) {
			int nSec = sec / 60;
			if (nSec > 59) {
				int nSec_1 = nSec / 60;
				secValue[0] = Integer.toString(nSec_1).trim();
				secValue[1] = Integer.toString(nSec - (nSec_1 * 60));
			} else {
				secValue[1] = Integer.toString(nSec).trim();
			}
			secValue[2] = Integer.toString(sec - (nSec * 60)).trim();
		} else {
			secValue[2] = Integer.toString(sec).trim();
		}
		// Only one-digit parts are padded, so hours of 100 or more are kept at full length.
		for (int i = 0; i < secValue.length; i++) {
			if (secValue[i].length() == 1)
				secValue[i] = "0" + secValue[i];
		}
		return secValue[0] + ":" + secValue[1] + ":" + secValue[2];
	}

	/**
	 * Always 19 characters, "yyyy/MM/dd HH:mm:ss"; saveSmsMessage depends on this fixed layout
	 * when it splits off the date and the time.
	 */
	public static String getCurTime() {
		SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
				Locale.KOREA);
		Date currentTime = new Date();
		String dTime = date.format(currentTime);
		return dTime;
	}

	/**
	 * Prefers the system config_showNavigationBar resource. Without it, an on-screen bar is
	 * assumed when the device has neither a permanent menu key nor a back key.
	 */
	public static boolean hasNavBar(Context context) {
		Resources resources = context.getResources();

		int id = resources.getIdentifier("config_showNavigationBar", "bool",
				"android");
		if (id > 0) {
			return resources.getBoolean(id);
		} else { // if check resource does not exist, use a more "hacky" method
					// to check nav bar
			boolean hasMenu = ViewConfiguration.get(context)
					.hasPermanentMenuKey();
			boolean hasBack = KeyCharacterMap
					.deviceHasKey(KeyEvent.KEYCODE_BACK);

			return !hasMenu && !hasBack;
		}
	}

	/**
	 * Inserts one call-history row. _values must follow the order stdate, sttime, type, calltype,
	 * ptt_mode, called, dutime. Any failure is only logged.
	 */
	public static void saveCallHistory(Context context, String[] _values) {
		DbSchema dbSchema = new DbSchema();
		String script = dbSchema.alias_callhistory.getScript();
		String table = dbSchema.alias_callhistory.getTable();
		String fields[] = dbSchema.alias_callhistory.getField();
		String types[] = dbSchema.alias_callhistory.getFieldType();
		String _fields[] = { "stdate", "sttime", "type", "calltype",
				"ptt_mode", "called", "dutime" };

		try {
			DbAdapter mAdapter = new DbAdapter(context, script, table, fields,
					types);
			mAdapter.open();
			mAdapter.insertRecord(_fields, _values);
			mAdapter.close();
		} catch (Exception e) {
			Log.e("ERROR", "CALL-HISTORY SAVE ERROR >> " + e.toString());
		}
	}

	/**
	 * Updates the contact row with this _id through an adapter built from the contact schema; only
	 * SQLException is caught.
	 */
	public static void updateContacts(Context context, String[] _fields,
			String[] _values, int _rowId) {
		DbSchema dbSchema = new DbSchema();
		String DATABASE_TABLE = dbSchema.alias_contact.getTable();
		String CREATE_TABLE = dbSchema.alias_contact.getScript();
		String _fieldsname[] = dbSchema.alias_contact.getField();
		String _fieldstype[] = dbSchema.alias_contact.getFieldType();

		try {
			DbAdapter mAdapter = new DbAdapter(context, CREATE_TABLE,
					DATABASE_TABLE, _fieldsname, _fieldstype);
			mAdapter.open();
			mAdapter.updateRecord(_fields, _values, Integer.toString(_rowId).trim());
			mAdapter.close();
		} catch (SQLException e) {
			Log.e("_ERROR", "CONTACTS UPDATE ERROR >> " + e.toString());
		}
	}

	/**
	 * Inserts a contact whose _values are in the order name, voip, mobile, base_no, mode.
	 */
	public static void saveContacts(Context context, String[] _values) {
		DbSchema dbSchema = new DbSchema();
		String script = dbSchema.alias_contact.getScript();
		String table = dbSchema.alias_contact.getTable();
		String fields[] = dbSchema.alias_contact.getField();
		String types[] = dbSchema.alias_contact.getFieldType();
		String _fields[] = { "name", "voip", "mobile", "base_no", "mode" };
		try {
			DbAdapter mAdapter = new DbAdapter(context, script, table, fields,
					types);
			mAdapter.open();
			mAdapter.insertRecord(_fields, _values);
			mAdapter.close();
		} catch (SQLException e) {
			Log.e("_ERROR", "CONTACTS SAVE ERROR >> " + e.toString());
		}
	}

	/**
	 * Inserts a contact with caller-chosen columns; _fields and _values must line up index by
	 * index.
	 */
	public static void saveContacts(Context context, String[] _fields,
			String[] _values) {
		DbSchema dbSchema = new DbSchema();
		String script = dbSchema.alias_contact.getScript();
		String table = dbSchema.alias_contact.getTable();
		String fields[] = dbSchema.alias_contact.getField();
		String types[] = dbSchema.alias_contact.getFieldType();
		try {
			DbAdapter mAdapter = new DbAdapter(context, script, table, fields,
					types);
			mAdapter.open();
			mAdapter.insertRecord(_fields, _values);
			mAdapter.close();
		} catch (Exception e) {
			Log.e("_ERROR", "CONTACTS SAVE ERROR >> " + e.toString());
		}
	}

	/**
	 * Updates the group row with this _id using the groups schema.
	 */
	public static void updateGroups(Context context, String[] _fields,
			String[] _values, int _rowId) {
		DbSchema dbSchema = new DbSchema();
		String DATABASE_TABLE = dbSchema.alias_groups.getTable();
		String CREATE_TABLE = dbSchema.alias_groups.getScript();
		String _fieldsname[] = dbSchema.alias_groups.getField();
		String _fieldstype[] = dbSchema.alias_groups.getFieldType();

		try {
			DbAdapter mAdapter = new DbAdapter(context, CREATE_TABLE,
					DATABASE_TABLE, _fieldsname, _fieldstype);
			mAdapter.open();
			mAdapter.updateRecord(_fields, _values,
					Integer.toString(_rowId).trim());
			mAdapter.close();
		} catch (SQLException e) {
			Log.e("_ERROR", "CONTACTS UPDATE ERROR >> " + e.toString());
		}
	}

	/**
	 * Unlike the other savers, the adapter here is built from the caller's field list, together
	 * with the schema's types and without the create script.
	 */
	public static void saveGroups(Context context, String[] _fields,
			String[] _values) {
		DbSchema dbSchema = new DbSchema();

		String table = dbSchema.alias_groups.getTable();
		String types[] = dbSchema.alias_groups.getFieldType();
		try {
			DbAdapter mAdapter = new DbAdapter(context, table, _fields, types);
			mAdapter.open();
			mAdapter.insertRecord(_fields, _values);
			mAdapter.close();
		} catch (SQLException e) {
			Log.e("_ERROR", "CONTACTS SAVE ERROR >> " + e.toString());
		}
	}

	/**
	 * Inserts a row into the table described by the csv schema, with the given columns and values
	 * paired by index.
	 */
	public static void saveCsvContacts(Context context, String[] _fields,
			String[] _values) {
		DbSchema dbSchema = new DbSchema();
		String script = dbSchema.alias_csv.getScript();
		String table = dbSchema.alias_csv.getTable();
		String fields[] = dbSchema.alias_csv.getField();
		String types[] = dbSchema.alias_csv.getFieldType();
		try {
			DbAdapter mAdapter = new DbAdapter(context, script, table, fields,
					types);
			mAdapter.open();
			mAdapter.insertRecord(_fields, _values);
			mAdapter.close();
		} catch (Exception e) {
			Log.e("_ERROR", "CONTACTS SAVE ERROR >> " + e.toString());
		}
	}

	/**
	 * Stores one SMS with the current date and time. The values array must match the order of the
	 * sms schema's field list, because the insert pairs the two by index.
	 */
	public static void saveSmsMessage(Context context, String telNo,
			String text, int type, String attachFile) {
		DbSchema dbSchema = new DbSchema();
		String script = dbSchema.alias_sms.getScript();
		String table = dbSchema.alias_sms.getTable();
		String fields[] = dbSchema.alias_sms.getField();
		String types[] = dbSchema.alias_sms.getFieldType();
		String curTime = getCurTime();
		// Characters 0 to 9 of getCurTime hold the date and those from 11 onward hold the time,
		// skipping the space at 10.
		String date = curTime.substring(0, 10);
		String time = curTime.substring(11);
		String values[] = { telNo, date, time, Integer.toString(type), text,
				"0", attachFile, "0" };
		values[1] = date;
		values[2] = time;
		// Type 1 sets the last column to "1", and a non-empty attachFile sets column 5 to "1";
		// otherwise both stay "0".
		if (type == 1)
			values[7] = "1";
		if (attachFile.length() > 0)
			values[5] = "1";
		try {
			DbAdapter mAdapter = new DbAdapter(context, script, table, fields,
					types);
			mAdapter.open();
			mAdapter.insertRecord(fields, values);
			mAdapter.close();
		} catch (Exception e) {
			Log.e("_ERROR", "SMS HISTORY SAVE ERROR >> " + e.toString());
		}
	}

	/**
	 * Replaces every PTT group contact: all rows with mode 'P' are deleted, and one row is
	 * inserted per group in the list. An empty list leaves no 'P' rows.
	 */
	public static void updatePttGroup(Context context,
			ArrayList<PttGroup> groups) {
		DbSchema dbSchema = new DbSchema();
		String script = dbSchema.alias_contact.getScript();
		String table = dbSchema.alias_contact.getTable();
		String fields[] = dbSchema.alias_contact.getField();
		String types[] = dbSchema.alias_contact.getFieldType();
		String fieldsname[] = { "name", "voip", "base_no", "mode", "ptt_status" };
		DbAdapter mAdapter = new DbAdapter(context, script, table, fields,
				types);
		mAdapter.open();
		mAdapter.execute("delete from " + table + " where mode='P'");
		for (int i = 0; i < groups.size(); i++) {
			PttGroup gp = groups.get(i);
			// The group id fills both voip and base_no, so lookups by base_no, such as
			// getUserName, find group rows too.
			String[] values = { gp.getName().trim(), gp.getGroup().trim(),
					gp.getGroup().trim(), "P", gp.getStatus() };
			mAdapter.insertRecord(fieldsname, values);
		}
		mAdapter.close();
	}

	public static void updateSpeedDial(Context context, String[] _fields,
			String[] _values, int _rowId) {
		DbSchema dbSchema = new DbSchema();
		String DATABASE_TABLE = dbSchema.alias_speeddial.getTable();
		String CREATE_TABLE = dbSchema.alias_speeddial.getScript();
		String _fieldsname[] = dbSchema.alias_speeddial.getField();
		String _fieldstype[] = dbSchema.alias_speeddial.getFieldType();

		try {
			DbAdapter mAdapter = new DbAdapter(context, CREATE_TABLE,
					DATABASE_TABLE, _fieldsname, _fieldstype);
			mAdapter.open();
			mAdapter.updateRecord(_fields, _values, Integer.toString(_rowId)
					.trim());
			mAdapter.close();
		} catch (SQLException e) {
			Log.e("_ERROR", "CONTACTS UPDATE ERROR >> " + e.toString());
		}
	}

	/**
	 * Splits on a single-character token and trims every piece except the last. For example, "a,
	 * b,,c" with "," gives [a, b, "", c]. A trailing token adds no empty entry, so "a," gives [a].
	 */
	public static ArrayList<String> strToken(String values, String token) {
		ArrayList<String> info = new ArrayList<String>();
		int pos = values.indexOf(token);

		while (pos >= 0) {
			info.add(values.substring(0, pos).trim());
			// Advancing by pos+1 skips exactly one character, so a longer token would leave its
			// remaining characters at the start of the next piece.
			values = values.substring(pos + 1);
			pos = values.indexOf(token);
		}
		if (values.length() > 0) {
			info.add(values);
		}
		return info;
	}

	/**
	 * Collects the text between each occurrence of a token and the next CRLF. For example, "A:
	 * x\r\nB: y\r\n" with ": " gives [x, y]. It stops when the token is missing, or when no CRLF
	 * follows or one follows immediately.
	 */
	public static ArrayList<String> parseLine(String values, String token) {
		ArrayList<String> parser = new ArrayList<String>();
		int pos;
		while (values.length() > 0) {
			pos = values.indexOf(token);
			if (pos < 0)
				break;
			// The skip is two characters from the token's start, which matches a two-character
			// token; a one-character token would also drop the first value character.
			values = values.substring(pos + 2);
			pos = values.indexOf("\r\n");

			if (pos <= 0)
				break;

			parser.add(values.substring(0, pos));
			values = values.substring(pos + 2);
		}
		return parser;
	}

	/**
	 * mode needs at least four entries, mapped in order to call-history delete, contact add,
	 * contact delete and SMS delete. The menu must contain all four items, since a missing one
	 * yields null.
	 */
	public static void displayOptionMenu(Menu optionMenu, Boolean mode[]) {
		MenuItem items[] = new MenuItem[4];
		if (optionMenu != null) {
			items[0] = optionMenu.findItem(R.id.menu_callhistory_delete);
			items[1] = optionMenu.findItem(R.id.menu_contacts_add);
			items[2] = optionMenu.findItem(R.id.menu_contacts_delete);
			items[3] = optionMenu.findItem(R.id.menu_sms_delete);
			for (int i = 0; i < items.length; i++) {
				if (mode[i])
					items[i].setVisible(true);
				else
					items[i].setVisible(false);
			}
		}
	}

	/**
	 * Inflates an attachment preview into attachLayer and returns it. Images open in the image
	 * viewer when tapped, and videos show a mini thumbnail with a play button.
	 */
	public static View addPreview(final Activity _this,
			final String _imageName, final LinearLayout attachLayer,
			boolean isDelete) {
		Bitmap resize_bmp = null;
		int resize_width = UiCom.getDisplayWidth(_this);
		// The preview is sized to the display width at a 3:2 ratio; for example, a width of 1080
		// gives 1080x720.
		int resize_height = resize_width * 2 / 3;
		String ext_file;
		// Shows only the part after the last '/'. A name whose only slash is at index 0 is shown
		// whole, because the check needs a position above 0.
		if (_imageName.lastIndexOf("/") > 0)
			ext_file = _imageName.substring(_imageName.lastIndexOf("/") + 1);
		else
			ext_file = _imageName;
		final View view = ((LayoutInflater) _this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.attach, null);
		ImageView attachView = (ImageView) view.findViewById(R.id.attach_view);
		ImageView playView = (ImageView) view.findViewById(R.id.video_play_btn);

		try {
			Bitmap bmp = null;
			if (UiCom.isImage(_imageName)) {
				bmp = BitmapFactory.decodeFile(_imageName);
				playView.setVisibility(View.GONE);
				attachView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UiCom.showImage(_this, _imageName);
					}
				});
			} else { // VIDEO
				bmp = ThumbnailUtils.createVideoThumbnail(_imageName,
						MediaStore.Video.Thumbnails.MINI_KIND);
				playView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						UiCom.playVideo(_this, _imageName);
					}
				});
			}
			// When decoding fails, bmp is null and this call throws. That is caught below, which
			// leaves resize_bmp null and selects the placeholder image.
			resize_bmp = Bitmap.createScaledBitmap(bmp, resize_width,
					resize_height, true);
		} catch (NullPointerException e) {
			Log.e("_LOG_", "IMAGE PREVIEW ERROR >> " + e.getMessage());
		} catch (Exception e) {
			Log.e("_LOG_", "IMAGE PREVIEW EXCEPTION ERROR >> " + e.getMessage());
		}

		TextView filename = (TextView) view.findViewById(R.id.attach_filename);
		filename.setText(_this.getResources()
				.getString(R.string.sms_attach_title).trim()
				+ " : " + ext_file);
		ImageButton btn = (ImageButton) view.findViewById(R.id.attach_delete_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				attachLayer.removeAllViews();
			}
		});

		if (!isDelete)
			btn.setVisibility(View.GONE);

		// Falls back to the sms_noimage drawable when no preview bitmap could be made.
		if (resize_bmp != null)
			attachView.setImageBitmap(resize_bmp);
		else {
			attachView.setImageDrawable(_this.getResources().getDrawable(
					R.drawable.sms_noimage));
		}

		// The layer is cleared first, so it holds at most one preview; the delete button clears it
		// again.
		attachLayer.removeAllViews();
		attachLayer.addView(view);
		return view;
	}

	/**
	 * True when csvcontacts has at least one row in the given group. The adapter is closed even
	 * when the query throws.
	 */
	public static boolean getSupportFmcContacts(Context context,
			String groupname) {
		boolean result = false;
		DbAdapter dbAdapter = new DbAdapter(context, "csvcontacts");
		dbAdapter.open();

		String sql_query = "select * from csvcontacts where groupname = '"
				+ sqlEscape(groupname) + "' order by groupname";
		try {
			Cursor c = dbAdapter.fetchData(sql_query);

			if (c.getCount() > 0)
				result = true;
			c.close();
		} finally {
			dbAdapter.close();
		}
		return result;
	}

	/**
	 * Returns the index of the first front-facing camera, or -1 when the device has none,
	 * including when it has no cameras at all.
	 */
	public static int isSupportFrontCamera() {
		// Find the ID of the front-facing ("selfie") camera
		int numberOfCameras = Camera.getNumberOfCameras();
		int cameraId = -1;
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
		}
		Log.d("EVERYTALK Util", "Camera cameraId:" + cameraId);
		return cameraId;
	}

	/**
	 * Stores the caller's array itself rather than a copy, so later changes to that array are seen
	 * by getOptionSound; the other option setters work the same way.
	 */
	public static void setOptionSound(String[] _value) {
		_valuesSound = _value;
	}

	public static String[] getOptionSound() {
		return _valuesSound;
	}

	public static void setOptionSoundEffect(String[] _value) {
		_valuesSoundEffect = _value;
	}

	public static String[] getOptionSoundEffect() {
		return _valuesSoundEffect;
	}

	public static void setOptionExtra(String[] _value) {
		_valuesExtra = _value;
	}

	public static String[] getOptionExtra() {
		return _valuesExtra;
	}

	/** Closes a stream, if there is one; a failure to close is only logged. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
