/*
 * Checks a remote version file against the running app's version name and, when the remote one is
 * newer, downloads an APK, confirms that the APK's own manifest version is also newer, and hands
 * it to the system installer. setContext must run before execute, because doInBackground uses the
 * context and the progress dialog that it sets up. doInBackground takes the version-file URL as
 * its first argument and the APK URL as its second. It stores both downloads under
 * everytalk/download on external storage and reports each outcome with a toast posted through
 * mHandler. compareVersionParse, fed by getListInfo and getDate, decides newness both for the
 * version file and for the APK manifest that checkIsNewApk reads.
 */
package com.dortevo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.jar.JarFile;

import org.xmlpull.v1.XmlPullParser;

public class UpdateApp extends AsyncTask<String, Void, Void>{
	
	private Context context;
	/**
	 * Created in setContext, and during the APK download it is shown, updated and dismissed only
	 * through mHandler posts.
	 */
	private ProgressDialog progressBar;
	/**
	 * Last computed download percentage. The background thread writes it and the posted runnables
	 * read it when they run, so a runnable may show a newer value than the one current when it was
	 * posted.
	 */
	private int progressBarStatus = 0;
	/**
	 * Bytes read so far in the current download; it is reset to zero before each of the two
	 * downloads.
	 */
	private long total = 0;
	/**
	 * new Handler() binds to the Looper of the thread that constructs this object, so the task
	 * must be created on a thread with a Looper, normally the UI thread, for the toasts and dialog
	 * updates to run there.
	 */
	private Handler mHandler = new Handler();
	
	public String PackageName, AppName;
	public int VersionCode;
	public String VersionName = "";
	public String InstallAppPackageName;
	public String versionTxtPath = "";
	public String ApkName;
	public String urlpath;
	public String Text = "";
	
	/**
	 * Must be called before execute. It stores the context and the version name that both
	 * downloads are compared against, and builds a cancelable horizontal dialog ranging from 0 to
	 * 100.
	 */
	public void setContext(Context contextf, String VersionNamef) {
		
        context = contextf;
        VersionName = VersionNamef;
        
		progressBar = new ProgressDialog(context);
        progressBar.setMessage(context.getResources().getString(R.string.txt_downloading_data));
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setCancelable(true);
	}
	
	@Override
	protected Void doInBackground(String... param) {
		
        // Every file below is rooted at the external storage directory; the download folder is
        // created on demand, after the connection succeeds.
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File filetest = new File(filepath,"everytalk/download");
        
		try {
			
			//Check & Download Version
			URL url = new URL(param[0]);
			HttpURLConnection conection = (HttpURLConnection)url.openConnection();
            conection.setRequestMethod("GET");
            conection.setDoOutput(false);
            // A connection failure throws here and lands in the outer catch, which deletes any
            // Version.txt and shows the missing-version-file toast.
            conection.connect();
            
            if(!filetest.exists()){
            	filetest.mkdirs();
            }
            
            File file = new File(filetest,"Version.txt");
            
            Log.d("EVERYTALK UpdateApp", "[doInBackground] versionFile.exists():" + file.exists());
            // Any earlier Version.txt is deleted, so the file holds only this download.
            if(file.exists()) {        	
            	file.delete();
            }
            
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            InputStream inputStream = null;
            try {
            inputStream = conection.getInputStream();
            
            byte[] buffer = new byte[1024];
            total = 0;
            
            int bufferLength;
            // Copies the response body in 1 KB chunks; no progress is shown for this download.
            while((bufferLength = inputStream.read(buffer)) != -1) {
            	total += bufferLength;
                
                fileOutputStream.write(buffer, 0, bufferLength);
            }
            
            } finally {
            // Both streams are closed even when reading fails, and the exception still reaches the
            // outer catch.
            fileOutputStream.close();
            if(inputStream != null) {
            	inputStream.close();
            }
            }
            
            boolean isVersionUpate = false;
            
            ArrayList<String> sPreInfo = null;
            // checkVersion joins the file's lines without separators and getListInfo splits on
            // '=', so a file reading versionName=v3-112233 yields [versionName, v3-112233].
            sPreInfo = getListInfo(checkVersion(file.toString()).toString(), "=");
            // If the first key is not versionName, isVersionUpate stays false and the method falls
            // through to the final return with no toast. An empty file gives an empty list, so
            // get(0) throws into the outer catch.
            if( sPreInfo.get(0).equals("versionName") ) {
            	// The remote version must be strictly newer than the running one; an equal version
            	// counts as not new, and a malformed string throws into the outer catch.
            	isVersionUpate = compareVersionParse(sPreInfo.get(1), VersionName);
            	Log.d("EVERYTALK UpdateApp", "[] isVersionUpate:" + isVersionUpate);
            	if(!isVersionUpate) {
        			mHandler.post(new Runnable(){   
        			    public void run(){
        			    	Toast.makeText(context, context.getResources().getString(R.string.txt_already_version), Toast.LENGTH_SHORT).show();
        			    }
        			});
                	return null;
                }
            }

	    		if(isVersionUpate) {
	    			//Download APK
	    			try {
	    				
	    				URL test = new URL(param[1]);
	    	            HttpURLConnection testConection = (HttpURLConnection)test.openConnection();
	    	            testConection.setRequestMethod("GET");
	    	            testConection.setDoOutput(false);
	    	            testConection.connect();
	    	            
	    	            // getContentLength returns -1 when the server sends no length, and the
	    	            // loop then reports 0 progress.
	    	            int lenghtOfFile = testConection.getContentLength();
	    	            File updatefile = new File(filetest,"update.apk");
	    	            if(updatefile.exists()) {        	
	    	            	updatefile.delete();
	    	            }
	    	            FileOutputStream apkOutputStream = new FileOutputStream(updatefile);
	    	            InputStream apkInputStream = null;
	    	            try {
	    	            apkInputStream = testConection.getInputStream();
	    	            
	    	            byte[] apkBuffer = new byte[1024];
	    	            total = 0;
	    	            
	    	            int bufferLength1;
	    	            while((bufferLength1 = apkInputStream.read(apkBuffer)) != -1) {
	    	            	total += bufferLength1;
	    	                
	    	            	// Example: with 512 of 2048 bytes read, doSomeTasks gets 0.25 and
	    	            	// returns 25.
	    	            	progressBarStatus = lenghtOfFile > 0 ? doSomeTasks(total, lenghtOfFile) : 0;
				            
				            // Update the progress bar
				            mHandler.post(new Runnable() {
				                public void run() {
				                	progressBar.show();
				                    progressBar.setProgress(progressBarStatus);
				                }
				            });
				            
	    	                apkOutputStream.write(apkBuffer, 0, bufferLength1);
	    	            }
	    	            
	    	            // 100% 달성으로 Dismiss
	    	            if(progressBarStatus >= 100 || lenghtOfFile <= 0) {
			            	mHandler.post(new Runnable() {
			            	    public void run() {
			            	        progressBar.dismiss();
			            	    }
			            	});
    	            	}
	    	            
	    	            } finally {
	    	            apkOutputStream.close();
	    	            if(apkInputStream != null) {
	    	            	apkInputStream.close();
	    	            }
	    	            }
	    	            
	    	            // The downloaded APK's own manifest version must also be newer than the
	    	            // running app, whatever Version.txt claimed.
	    	            boolean isUpate = checkIsNewApk(updatefile.toString(), VersionName);
	    	            Log.d("EVERYTALK UpdateApp", "[] isUpate:" + isUpate);
	    	            
	    	            if(isUpate) {
	    	            	Intent intent = new Intent();
	    	            	// ACTION_VIEW with the package-archive MIME type hands the file to the
	    	            	// system installer.
	    	            	intent.setAction(android.content.Intent.ACTION_VIEW);
	    	            	
	    	            	filepath = Environment.getExternalStorageDirectory().getPath();
	    			        File updatefileFinal = new File(filepath,"everytalk/download/update.apk");
	    			        
	    	            	intent.setDataAndType(Uri.fromFile(new File(updatefileFinal.toString())),"application/vnd.android.package-archive");
	    	            	// FLAG_ACTIVITY_NEW_TASK is required to start an activity when context
	    	            	// is not an Activity.
	    	            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	            	context.startActivity(intent);
	    	            } else {
			    			filepath = Environment.getExternalStorageDirectory().getPath();
					        File updatefileFinal = new File(filepath,"everytalk/download/update.apk");
					        
					        // An APK that is not newer is deleted, and the user sees the same
					        // already-latest toast as for Version.txt.
					        updatefileFinal.delete();
	            			mHandler.post(new Runnable(){   
	            			    public void run(){
	            			    	Toast.makeText(context, context.getResources().getString(R.string.txt_already_version), Toast.LENGTH_SHORT).show();
	            			    }
	            			});
	                    	return null;
	                    }
	    	        }
	    	        catch (Exception e) {
	    	        	// Any failure in the APK phase, including a bad URL or a connection error,
	    	        	// is handled here and never reaches the outer catch: the partial APK is
	    	        	// deleted and the missing-APK toast is shown.
	    	        	Log.e("EVERYTALK", "Version file error! " + e.getMessage());
	    			filepath = Environment.getExternalStorageDirectory().getPath();
			        File f = new File(filepath,"everytalk/download/update.apk");
			        
			        f.delete();
           				
           				mHandler.post(new Runnable(){
           				    public void run(){
           				    	Toast.makeText(context, context.getResources().getString(R.string.txt_not_exist_apk_file), Toast.LENGTH_SHORT).show();
           				    }
           				});
           				return null;
	    	        }
	    		}
	    		
            }
            catch (Exception e) {
            	// Reached for failures in the version phase, meaning the Version.txt download or
            	// its parsing and comparison. The version file is deleted and the
            	// missing-version-file toast is shown.
            	Log.e("EVERYTALK", "Update file error! " + e.getMessage());
    	        
            	filepath = Environment.getExternalStorageDirectory().getPath();
    	        File v = new File(filepath,"everytalk/download/Version.txt");
    	        
           	 	v.delete();
        	 
           	 	mHandler.post(new Runnable() {
	       	 		public void run(){
	       	 			Toast.makeText(context, context.getResources().getString(R.string.txt_not_exist_version_file), Toast.LENGTH_SHORT).show();
	       	 		}
           	 	});
            }
		
		return null;
	}
	
	/**
	 * Concatenates every line of the file with the line breaks removed. A missing file or a read
	 * error yields an empty builder rather than an exception.
	 */
	private StringBuilder checkVersion(String versionFile) {
		BufferedReader br = null;
		StringBuilder text = new StringBuilder();
        
 		try{
 			File f = new File(versionFile);
 			
 			if(f.exists()){
 				br = new BufferedReader(new FileReader(versionFile));
 				String line;
 				
 				while ((line = br.readLine()) != null) {
 					text.append(line);
 				}
 				br.close();
 			}
 		}
 		catch(Exception ex){
 			Log.e("EVERYTALK", "Error! ex: " + ex);
 		}
 		return text;
	}

	
	/**
	 * Returns true only if the APK opens as a jar and has an AndroidManifest.xml entry,
	 * XmlParse.decompressXML turns that entry into non-empty text whose root element is named
	 * manifest in any case, and that element's versionName is newer than appVersionName. An
	 * exception at any step is logged and leaves the result false.
	 */
	private boolean checkIsNewApk(String apkFile, String appVersionName){
		boolean isNew = false;
				
		try{
			File f = new File(apkFile);
			if(f.exists()){
				// 1. AndroidManifest.xml 파일을 읽는다.
				JarFile jf = new JarFile(apkFile);
				try {
				// The whole entry is read into memory in 1 KB chunks before decoding; a missing
				// entry makes this call throw into the catch.
				InputStream is = jf.getInputStream(jf.getEntry("AndroidManifest.xml"));
				ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
				byte[] xmlBuf = new byte[1024];
				int xmlLen;
				while((xmlLen = is.read(xmlBuf)) != -1) {
					xmlOut.write(xmlBuf, 0, xmlLen);
				}
				is.close();
				byte[] xml = xmlOut.toByteArray();
				
				// 2. XmlParse를 통해서 바이너리 xml를 read.
				String xmlStr = XmlParse.decompressXML(xml);
				
				if(!xmlStr.isEmpty()){
					// 3. parsing
					is = new ByteArrayInputStream(xmlStr.getBytes());
					XmlPullParser parser = Xml.newPullParser();
					// With namespaces off, the attribute is looked up by its plain name with a
					// null namespace.
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
					parser.setInput(is, null);
					// nextTag moves to the first start tag, which is the root element.
					parser.nextTag();
					
					if( parser.getName().equalsIgnoreCase("Manifest") ){
						String sVersionName = parser.getAttributeValue(null, "versionName");
						isNew = compareVersionParse(sVersionName, appVersionName);
					}
				}
				
				} finally {
				// The jar is closed even when reading or parsing throws.
				jf.close();
				}
			}
		}catch(Exception ex){
			Log.e("EVERYTALK", "Error! ex: " + ex);
		}
		
		return isNew;
	}
	
	/**
	 * Returns total/length as a whole percentage. The quotient is rounded up to two decimals
	 * first, so 1 byte of 2048 (0.0005) becomes 0.01 and reports 1, and a complete download
	 * reports exactly 100.
	 */
	private int doSomeTasks(long total, int length) {
				
		BigDecimal preNum = new BigDecimal(total);
		BigDecimal postNum = new BigDecimal(length);
		
		BigDecimal resultNum1 = preNum.divide(postNum, 2, BigDecimal.ROUND_UP);
		double resultNum2 = resultNum1.doubleValue();
		
		return (int) (resultNum2 * 100);
	}
	
	/**
	 * Returns true only when sVersion1 is strictly newer than sVersion2. Each string drops its
	 * first character and splits on '-'. The leading numbers are compared first, so v3-... beats
	 * v2-... without its second part being read. On a tie, the second part is compared as year,
	 * then month, then day, and equal strings give false. Non-numeric fields, or on a tie a
	 * missing or short second part, throw to the caller.
	 */
	private boolean compareVersionParse(String sVersion1, String sVersion2){
		boolean isNew = false;
		
		ArrayList<String> sPreInfo1 = null;
		ArrayList<String> sPreInfo2 = null;
		ArrayList<String> sDateInfo = null;
		
		int nVersion1 = 0;
		int nVersion2 = 0;
		int nYearVersion1 = 0;
		int nYearVersion2 = 0;
		int nMonthVersion1 = 0;
		int nMonthVersion2 = 0;
		int nDayVersion1 = 0;
		int nDayVersion2 = 0;
		
		// 첫 글자를 잘라내고 "-" 기준으로 나눈다.
		sPreInfo1 = getListInfo(sVersion1.substring(1), "-");
		sPreInfo2 = getListInfo(sVersion2.substring(1), "-");
		
		nVersion1 = Integer.parseInt(sPreInfo1.get(0));
		nVersion2 = Integer.parseInt(sPreInfo2.get(0));
		
		if( nVersion1 > nVersion2 ) {
			isNew = true;
		} else if( nVersion1 == nVersion2 ) {
			sDateInfo = getDate(sPreInfo1.get(1));
			nYearVersion1 = Integer.parseInt(sDateInfo.get(0));
			nMonthVersion1 = Integer.parseInt(sDateInfo.get(1));
			nDayVersion1 = Integer.parseInt(sDateInfo.get(2));
			
			sDateInfo = getDate(sPreInfo2.get(1));
			nYearVersion2 = Integer.parseInt(sDateInfo.get(0));
			nMonthVersion2 = Integer.parseInt(sDateInfo.get(1));
			nDayVersion2 = Integer.parseInt(sDateInfo.get(2));
			
			if( nYearVersion1 > nYearVersion2 ) {
				isNew = true;
			} else if( nYearVersion1 == nYearVersion2 ) {
				if( nMonthVersion1 > nMonthVersion2 ) {
					isNew = true;
				}else if( nMonthVersion1 == nMonthVersion2 ) {
					if( nDayVersion1 > nDayVersion2 ) {
						isNew = true;
					}
				}
			}
		}
		
		return isNew;
	}
	
	/**
	 * Splits sPreInfo at each occurrence of sToken and trims every piece except the last. It steps
	 * only one character past each match, which fits the one-character tokens both callers pass. A
	 * trailing empty piece is dropped, so "a=" gives [a], while "a==b" gives [a, "", b].
	 */
	private ArrayList<String> getListInfo(String sPreInfo, String sToken) {
		ArrayList<String> sInfoTemp = new ArrayList<String>();
		int nNext = sPreInfo.indexOf(sToken);
		
		while(nNext >= 0) {
			sInfoTemp.add(sPreInfo.substring(0, nNext).trim());
			sPreInfo = sPreInfo.substring(nNext + 1);
			nNext = sPreInfo.indexOf(sToken);
		}
		if(sPreInfo.length() > 0) {
			sInfoTemp.add(sPreInfo);
		}
		
		return sInfoTemp;
	}
	
	/**
	 * Reads a six-character string by position and returns [chars 4-5, chars 2-3, chars 0-1] for
	 * compareVersionParse, so 112233 gives [33, 22, 11]; a shorter string throws.
	 */
	private ArrayList<String> getDate(String sDateTemp) {
		ArrayList<String> sDateInfo = new ArrayList<String>(); 
		sDateInfo.add(sDateTemp.substring(4, 6));  // 년
		sDateInfo.add(sDateTemp.substring(2, 4));  // 월
		sDateInfo.add(sDateTemp.substring(0, 2));  // 일
		
		return sDateInfo;
	}
}
