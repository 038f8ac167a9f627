/*
 * Downloads a contacts CSV file from a URL and loads its rows into the csvcontacts database table.
 * doInBackground streams the response to everytalk/download/fmc_contacts.csv on external storage
 * while posting progress to a ProgressDialog. updateCsvFile then may empty the table, and
 * setSaveCsvContacts imports the file two seconds later on a separate thread. setContext must be
 * called before execute, because the dialog, the toasts and the database adapters need the
 * Context.
 */
package com.dortevo;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FmcContacts extends AsyncTask<String, Void, Void> {
	private ProgressDialog progressBar;
	private int progressBarStatus = 0;
	/**
	 * Created with the task object, so its posts run on the thread that constructed this task.
	 */
	private Handler mHandler = new Handler();
	private long total = 0;
	private Timer saveCsvTimer;
	private TimerTask saveCsvTimeTask;
	private DbAdapter dbAdapter;
	private Context context;
	private long lastMillis = 0;
	
	/**
	 * Also builds the progress dialog with a range of 0 to 100; it must be called before execute.
	 */
	public void setContext(Context _context) {
		context = _context;
		progressBar = new ProgressDialog(context);
        progressBar.setMessage(context.getResources().getString(R.string.txt_downloading_data));
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setCancelable(true);
	}
	
	@Override
	protected Void doInBackground(String... arg0) {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath,"everytalk/download");
		FileOutputStream fos = null;
		InputStream is = null;
		
		try {
			// The first argument is the download URL; any further arguments are ignored.
			URL url = new URL(arg0[0]);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();
			
			// The length from the response header is the divisor for every progress value.
			int fileLength = c.getContentLength();
			
			if (!file.exists()) {
				file.mkdirs();
			}
			
			File outputFile = new File(file, "fmc_contacts.csv");
			// Any earlier copy is removed, so the file holds only this download.
			if (outputFile.exists()) {
				outputFile.delete();
			}
			fos = new FileOutputStream(outputFile);
			
			is = c.getInputStream();
			
			byte[] buffer = new byte[1024];
			int len1 = 0;
			total = 0;
			while ((len1 = is.read(buffer)) != -1) {
				total += len1;
				
				// After each chunk of up to 1024 bytes, progress is recomputed, and the dialog is
				// shown and updated on the handler's thread.
				progressBarStatus = doSomeTasks(total, fileLength);
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.show();
						progressBar.setProgress(progressBarStatus);
					}
				});
				
				fos.write(buffer, 0, len1);
			}
			
			progressBar.dismiss();
			
			fos.close();
			is.close();
			
			// The date check comes after the file is closed, because it reads the file's
			// modification time.
			updateCsvFile();
			
			setSaveCsvContacts();
		} catch (Exception e) {
			Log.e("EVERYTALK", "Update error! " + e.getMessage());
			
			// Any exception, including a malformed URL, closes both streams and deletes the
			// partial file, so no half-written CSV is left.
			String filepath1 = Environment.getExternalStorageDirectory().getPath();
			File file1 = new File(filepath1,"everytalk/download/fmc_contacts.csv");
			Util.closeQuietly(fos);
			Util.closeQuietly(is);
			file1.delete();
			mHandler.post(new Runnable() {	
				@Override
				public void run() {
					progressBar.dismiss();
					Toast.makeText(context, context.getResources().getString(R.string.txt_not_exist_fmc_file), Toast.LENGTH_SHORT).show();
				}
			});
		}
		return null;
	}
	
	/**
	 * Returns the download percentage after a 50 ms sleep, which paces every chunk of the loop. It
	 * divides to two decimals, rounding away from zero, and then scales: 512 of 2048 bytes gives
	 * 0.25 and then 25, while 1 of 1000 gives 0.001, which rounds up to 0.01 and then 1.
	 */
	private int doSomeTasks(long total, int fileSize) {
		
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		BigDecimal preNum = new BigDecimal(total);
		BigDecimal postNum = new BigDecimal(fileSize);
		BigDecimal divideResult = preNum.divide(postNum, 2, BigDecimal.ROUND_UP);
		double db = divideResult.doubleValue();
		int result = (int)(100 * db);
		
		return result;
	}
		
	private void setSaveCsvContacts() {
		saveCsvTimer = new Timer();
        saveCsvTimeTask = new TimerTask() {
			@Override
			public void run() {
					// The task cancels its own timer, so the import fires only once.
					if(saveCsvTimer != null){
						saveCsvTimer.cancel();
						saveCsvTimer = null;
					}
					
					saveCsvContacts();
			}
        };
       
        // The import runs once, 2000 ms after the download finishes.
        saveCsvTimer.schedule(saveCsvTimeTask, 2000);
	}
	
	private void updateCsvFile() {
		String strCurrDate = null;
		dbAdapter = new DbAdapter(context, "csvcontacts");
		dbAdapter.open();
		
		String sql_query = "select * from csvcontacts order by date"; 
		Cursor c = dbAdapter.fetchData(sql_query);
		// At least two rows are needed, and the date comes from the second row in date order,
		// position 1. With zero or one row, strCurrDate stays null and nothing is deleted.
		if (c.getCount() > 1) {
			c.moveToPosition(1);
			CsvContacts csv = new CsvContacts(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("date")));
			strCurrDate = csv.getCurrDate();
			c.moveToNext();
		}
		c.close();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (strCurrDate != null) {
			Date currDate = null;
			try {
				currDate = formatter.parse(strCurrDate);
				long currMillis = currDate.getTime();
				long csvDateMillis = getCsvFileDate();
				// The table is emptied when the file was modified at or after that date; for
				// example, a file at 10:00:05 against a stored 10:00:00 is emptied.
				if(csvDateMillis >= currMillis){
					deleteCsvContacts();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	private long getCsvFileDate() {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath,"everytalk/download");
		if (!file.exists()) {
			file.mkdirs();
		}
		
		File file1 = new File(Environment.getExternalStorageDirectory() + "/everytalk/download/fmc_contacts.csv");
		// Formatting to whole seconds and parsing back drops the milliseconds, so 10:00:05.750
		// becomes 10:00:05.000, the same precision as the stored date string.
		String lastModDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(file1.lastModified());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Date lastDate = null;
		try {
			lastDate = formatter.parse(lastModDate);
			lastMillis = lastDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// If parsing fails, the value from the previous call is returned, which is 0 the first
		// time.
		return lastMillis;
	}
	
	private void deleteCsvContacts() {
		dbAdapter = new DbAdapter(context, "csvcontacts");
		dbAdapter.open();
		
		dbAdapter.deleteTable();
	}
	
	private void saveCsvContacts() {
		Thread thread = new Thread (new Runnable() {
			
			@Override
			public void run() {
				try {
					List<String[]> csvContacts = loadCsvFile();
					
					String currDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
					
					for (int i = 0; i < csvContacts.size(); i++) {
						String[] csvList = csvContacts.get(i);
						String[] _fields = new String[] {"kcode", "gcode", "groupname", "fmc_number", "position", "name", "cell_number", "inter_number", "email", "mode", "date"};
						
						// Only the first nine columns are read. A row with fewer throws, and the
						// outer catch turns that into one toast and ends the import for the
						// remaining rows.
						String[] strValue = new String[9];
						for (int j = 0; j < strValue.length; j++) {
							strValue[j] = csvList[j].toString().trim();
						}
						
						// The mode is fixed to "1", and the date is the import time, which every
						// row in this run shares.
						String[] _values = new String[] {
								strValue[0].toString().trim(), strValue[1].toString().trim(),
								strValue[2].toString().trim(), strValue[3].toString().trim(),
								strValue[4].toString().trim(), strValue[5].toString().trim(),
								strValue[6].toString().trim(), strValue[7].toString().trim(),
								strValue[8].toString().trim(), "1", currDate };
						
						// A row is saved when dupValueCheck reports false for its fmc_number; when
						// that check reports true, the row is still saved if the check reports
						// false for its group name.
						boolean check = Util.dupValueCheck(context, "csvcontacts", "fmc_number", _values[3]);
						if(!check) {
							Util.saveCsvContacts(context, _fields, _values);
						}else{
							boolean check1 = Util.dupValueCheck(context, "csvcontacts", "groupname", _values[2]);
							if(!check1){
								Util.saveCsvContacts(context, _fields, _values);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Toasts need a looper thread, so show it through the handler
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, context.getResources().getString(R.string.txt_fmc_wrong_data), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		thread.start();
	}
	
	private List<String[]> loadCsvFile() {
		List<String[]> questionList = new ArrayList<String[]>();
		
		try{
			String filepath = Environment.getExternalStorageDirectory().getPath();
			File file = new File(filepath,"everytalk/download");
			if(!file.exists()){
				file.mkdirs();
			}

			File file1 = new File(Environment.getExternalStorageDirectory() + "/everytalk/download/fmc_contacts.csv");
			FileInputStream input = new FileInputStream(file1);
			try {
				// The file is decoded as EUC-KR.
				InputStreamReader csvStreamReader = new InputStreamReader(input, "euc-kr");
				CSVReader csvReader = new CSVReader(csvStreamReader);
				
				String[] line;
				while ((line = csvReader.readNext()) != null) {
					questionList.add(line);
				}
				csvReader.close();
			} finally {
				Util.closeQuietly(input);
			}
		}catch(FileNotFoundException e) {
			e.printStackTrace();
		}catch(IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return questionList;
	}
}
