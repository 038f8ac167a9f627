/*
 * Writes each uncaught exception's stack trace, with the current time, to the top of a log file on
 * external storage. It then passes the exception to the handler given at construction, so normal
 * crash handling still runs.
 */
package com.dortevo;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	/** Default exception handler*/
	private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
	/** constructor*/
	public MyUncaughtExceptionHandler(Context context, ContentResolver contentResolver, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
		
		// This handler is called unconditionally at the end of uncaughtException, so it must not
		// be null.
		mDefaultUncaughtExceptionHandler = uncaughtExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread _thread, Throwable _throwable) {
		// Renders the full trace, causes included, into a string before any file work starts.
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		_throwable.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		try {
			File file = new File(Environment.getExternalStorageDirectory().getPath(), "everytalk/log"); 
			if(!file.exists())
				file.mkdirs();
			
			BufferedReader br;
			FileInputStream fis;
			FileOutputStream fos;
			// The whole file is read back and rewritten to a temporary file with the new entry
			// first, which then replaces it, so the newest crash sits at the top. The file grows without bound.
			File mFile = new File(Environment.getExternalStorageDirectory() + "/everytalk/log/exceptionLog.txt");
			if(!mFile.exists()){
				mFile.createNewFile();
			}

			fis = new FileInputStream(mFile);
			br = new BufferedReader(new InputStreamReader(fis));
			String readString = "";	    			
			String line;
			while(true){
				line = br.readLine();
				if(line == null){
					br.close();
					break;
				}
				readString += line;
				readString += "\n";	    				
			}
			SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String curTime = sdfNow.format(new Date(System.currentTimeMillis()));
			// Each entry is a blank line, the yyyy/MM/dd HH:mm:ss time and the trace, placed
			// before the older text read above.
			readString = "\n"+ curTime + "\n" + stacktrace + readString; 

			File tmpFile = new File(mFile.getPath() + ".tmp");
			fos = new FileOutputStream(tmpFile);
			fos.write(readString.getBytes());			
			fos.flush();
			fos.close();
			// The log is replaced only after the temporary file is fully written, so a failure
			// while writing leaves the old log in place.
			mFile.delete();
			tmpFile.renameTo(mFile);

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached even after an IOException, so the crash is always handed on.
		mDefaultUncaughtExceptionHandler.uncaughtException(_thread, _throwable);
	}



}
