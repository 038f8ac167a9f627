/*
 * Performs the same single upload or download as the TFTP manager but through SftpClient, logging
 * in with the SFTP id and password read from Property at construction. run calls init with host,
 * user, password and port, and only if init succeeds transfers in the direction given by the send
 * flag. info is marked finished when the client call returns true. A failed init sets Property's
 * SFTP init error flag. Because every Exception is caught, each run ends by clearing the
 * media-update flag.
 */
package com.dortevo;

import android.util.Log;

import java.io.File;

public class TsftpManage implements Runnable {
	
	public Information info = new Information();
	private SftpClient sftpClient;
	
	/**
	 * Credentials are read from Property once here; later changes there reach this instance only
	 * through another setUserInfo call.
	 */
	public TsftpManage() { info.setUserInfo(Property.getSftpId(), Property.getSftpPw()); }
	
	/**
	 * Must be called only after run has created the client; before that the field is null and this
	 * throws NullPointerException.
	 */
	public void end() { sftpClient.disconnection(); }
	
	public void run() {
		
		sftpClient = new SftpClient();
		
		try { 
		  	if (sftpClient.init(info.getHost(), info.getUserId(), info.getUserPwd(), info.getPort())) {
		  	   Log.i("EVERYTALK", "/TSFTPMANAGE FTP CLIENT OPEN SUCCESS!!");
		  	    
		       if (info.isSendMode()) {
		           try {
		               if(sftpClient.upload("", new File(info.getLocalFileName())))
		            	   info.setFinish(); 
		               else
		            	   Log.e("EVERYTALK", "/TSFTPMANAGE FTP SEND ERROR");
		           }catch(Exception e) {
		        	   Log.e("EVERYTALK", "/TSFTPMANAGE FTP SEND ERROR >>" + e.getMessage());
		           } 
		            
		           Log.i("EVERYTALK", "/TFTPMANAGE FTP FILE SEND FINISH >> " + Boolean.toString(info.isFinish()) + " FILE : " + info.getLocalFileName());
		    
		       } else {   
		            // The path stays listed from here until the download returns or throws, since
		            // both outcomes fall through to the removal below.
		            Property.addRecvFileList(info.getLocalFileName());
		            try {
		                if(sftpClient.download("", info.getRemoteFileName(), info.getLocalFileName()))
		                	info.setFinish();
		                else
		                	Log.e("EVERYTALK", "/TSFTPMANAGE FTP Receive ERROR"); 
		            }catch(Exception e) {
		                Log.e("EVERYTALK", "/TSFTPMANAGE FTP Receive ERROR >>" + e.getMessage());
		            }

		    	    Property.delRecvFileList(info.getLocalFileName());
		       }
		    } else {
		    	Property.setSftpInitError(true);
		    	Log.i("EVERYTALK", "/TFTPMANAGE FTP CLIENT OPEN FAILED!!");
		    }
		    
        } catch (Exception e) {
      	   Log.e("EVERYTALK", "/TSFTPMANAGE TFTP CLIENT OPEN ERROR >> " + e.getMessage());
		}
		
		Log.i("EVERYTALK", "/TFTPMANAGE TFTP PROCESS FINISHED...");
	    Property.setMediaUpdate(false);
	 }

	 public class Information {
		
		private String serverIp;
		private int serverPort;
		private String remoteFileName;
		private String localFileName;
		private String _userId;
		private String _userPwd;
		private int transMode;
		private boolean isSend = false;
		private boolean isFinish = false;
		
		public Information() { 
			_userId = "";
			_userPwd = "";
			// Used unless setPort or the two-argument constructor supplies another port.
			serverPort = 12222;
			isFinish = false; 
		}
		
		public Information(String _ip, int port) {
			serverIp = _ip;
			serverPort = port;
		}
		
		public void setHost(String host) { serverIp = host; }
		public String getHost() { return serverIp; }
		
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
