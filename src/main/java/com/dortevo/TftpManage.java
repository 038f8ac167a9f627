/*
 * Moves one file over TFTP on whatever thread runs it, using the settings in the public info
 * object, which the caller fills in before starting. run opens a client with a 30-second timeout.
 * Depending on the send flag, it then uploads the local file under the remote name or downloads
 * the remote file into the local path. info is marked finished only when the transfer call returns
 * normally. A received file's path is listed in Property while the download is attempted, and each
 * run ends by clearing Property's media-update flag.
 */
package com.dortevo;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.tftp.TFTPClient;

public class TftpManage implements Runnable {
	
	public Information info = new Information();
	private TFTPClient ftpClient;
	
	/**
	 * May be called from another thread to stop a transfer; if run hasn't created the client yet
	 * the field is null, and the resulting NullPointerException is caught and logged.
	 */
	public void end() {
		try {
		  ftpClient.close();
		} catch (NullPointerException e) {
			Log.i("EVERYTALK", "/TFTPMANAGE FTP CLIENT FINISH ERROR >> " + e.getMessage());
		}
	}
	
	public void run() {
		ftpClient = new TFTPClient();
		ftpClient.setDefaultTimeout(30000);
		ftpClient.setMaxTimeouts(TFTPClient.DEFAULT_MAX_TIMEOUTS);
		
	    try { 
	  	    FileOutputStream output = null;
		    ftpClient.open();
		    
		    if (ftpClient.isOpen()) {
		  	   Log.i("EVERYTALK", "/TFTPMANAGE FTP CLIENT OPEN SUCCESS!!");
		  	    
		       if (info.isSendMode()) {
		           FileInputStream input = null;
		           try {
		               try {
		        	       input = new FileInputStream(info.getLocalFileName()); 
		           
		                   try {
		                       // setHost must have been called before run, because the no-arg
		                       // Information constructor leaves serverIp null. transMode is read
		                       // as a field directly, since the inner class's private members are
		                       // visible to the outer class.
		                       ftpClient.sendFile(info.getRemoteFileName(), info.transMode, input, info.getHost());
		                       info.setFinish();
		        
		                   } catch (UnknownHostException e) {
		                       Log.i("EVERYTALK", "/TFTPMANAGE FTP SEND ERROR[1] >> " + e.getMessage());
		                   } catch (IOException e) {
		        	           Log.i("EVERYTALK", "/TFTPMANAGE FTP SEND ERROR[2] >> " + e.getMessage());
		                   }
		               } catch (IOException e) {
		        	       Log.i("EVERYTALK", "/TFTPMANAGE FTPCLIENT OPEN FILE ERROR >> " + e.getMessage());
		               } 
		           } finally {
		               // Runs on every outcome of the send, including failure to open the local
		               // file, so the client is closed before the input stream.
		               ftpClient.close();
		           
		               if (null != input) {
		        	       try {
		                       input.close();
		                   } catch (IOException e) {
		            	       Log.i("EVERYTALK", "/TFTPMANAGE INPUT STREAM FILE CLOSE ERROR >> " + e.getMessage());
		                   }
		               }
		           }
		           
		           Log.i("EVERYTALK", "/TFTPMANAGE FTP FILE SEND FINISH >> " + Boolean.toString(info.isFinish()) + " FILE : " + info.getLocalFileName());
		    
		       } else {   
		            File file = new File(info.getLocalFileName());
		            // The path is added before the output stream is created and removed only after
		            // all cleanup, so it stays listed for the whole attempt, whether it succeeds
		            // or fails.
		            Property.addRecvFileList(info.getLocalFileName());
		            try { 
		        	   // Opening the stream creates or empties the local file before any data
		        	   // arrives.
		        	   output = new FileOutputStream(file); 
		        	   
		                try {
		                    ftpClient.receiveFile(info.getRemoteFileName(), info.transMode, output, info.getHost());
		                    info.setFinish();
		                } catch (UnknownHostException e) {
		            	    Log.i("EVERYTALK", "/TFTPMANAGE Could not resolve hostname");
		                } catch (IOException e) {
		            	    Log.i("EVERYTALK", "/TFTPMANAGE I/O exception occurred while receiving file >> " + e.getMessage());
		                } finally {
		            	    ftpClient.close();
		                    if (null != output) {
		                       try {
		                          output.close();
		    	                } catch (IOException e) {
		    	            	   Log.i("EVERYTALK", "/TFTPMANAGE Error closing file(ftp)");
		    	                }
		                    }
		       	        }
		            } catch (IOException e) {
		        	    // When the file can't be opened, the inner finally never ran, so the
		        	    // client is closed here instead.
		        	    ftpClient.close();
		        	    Log.i("EVERYTALK", "/TFTPMANAGE FILE : " + info.getLocalFileName() + " open Error >> " + e.getMessage());
		            }

		            Log.i("EVERYTALK", "/TFTPMANAGE FTP FILE RECEIVE FINISH >> " + Boolean.toString(info.isFinish()) + " FILE : " + info.getLocalFileName());
		    	    Property.delRecvFileList(info.getLocalFileName());
		       }
		    } else {
		    	Log.i("EVERYTALK", "/TFTPMANAGE FTP CLIENT OPEN FAILED!!");
		    }
		    
        } catch (SocketException e) {
      	   Log.i("EVERYTALK", "/TFTPMANAGE TFTP CLIENT OPEN ERROR >> " + e.getMessage());
		}

		Log.i("EVERYTALK", "/TFTPMANAGE TFTP PROCESS FINISHED...");
		// Reached after every attempt, including open failure and socket errors, because those are
		// caught above.
		Property.setMediaUpdate(false);
	 }

	 public class Information {
		
		private IpAddress serverIp;
		private int serverPort;
		private String remoteFileName;
		private String localFileName;
		private String _userId;
		private String _userPwd;
		private int transMode;
		private boolean isSend = false;
		private boolean isFinish = false;
		
		/**
		 * Binary mode is what run uses unless setTransMode changes it. isFinish is only ever set
		 * to true, so an Information reused for another transfer still reports the earlier
		 * success.
		 */
		public Information() { 
			_userId = "";
			_userPwd = "";
			isFinish = false; 
			transMode = TFTPClient.BINARY_MODE; 
		}
		
		/**
		 * Leaves transMode at zero and the user id and password null, unlike the no-arg
		 * constructor.
		 */
		public Information(String _ip, int port) {
			serverIp = new IpAddress(_ip);
			serverPort = port;
		}
		
		public void setHost(String host) { serverIp = new IpAddress(host); }
		public InetAddress getHost() { return serverIp.getInetAddress(); }
		
		public void setPort(int _port) { serverPort = _port; }
		public int getPort() { return serverPort; }
		
		public void setUserInfo(String _id, String _pwd) { _userId = _id; _userPwd = _pwd; }
		public String getUserId() { return _userId; }
		public String getUserPwd() { return _userPwd; }
		
		public void setFileName(String _local) { localFileName = _local; }
		public String getLocalFileName() { return localFileName; }
		
		public void setRemoteFileName(String _remote) { remoteFileName = _remote; }
		public String getRemoteFileName() { return remoteFileName; }
		
		public void setTransMode(int _mode) { transMode = _mode; }
		
		public void changeSendFlag(boolean mode) { isSend = mode; }
		public boolean isSendMode() { return isSend; }
		
		public void setFinish() { isFinish = true; }
		public boolean isFinish() { return isFinish; }
		
	 }
	
}
