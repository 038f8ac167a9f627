/*
 * Holds process-wide settings and state in static fields that any class in the package can read or
 * change without synchronization. Registration strings come in through setUserInfo, setPabxInfo
 * and setPttInfo, which split "host:port" text into separate host and port fields. Video layouts
 * must be stored with the four-argument setVideoFrame before the show, hide or clear methods use
 * them, and loadMmsPath must run before the MMS path getters return anything but empty strings. A
 * list of received attachment names is kept free of duplicates.
 */
package com.dortevo;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;

public class Property {
	
	/**
	 * Integer codes for ring and tone kinds; the values are not contiguous (3 is unused), so they
	 * cannot serve as a dense 0-based array index.
	 */
	public static class SoundUriType{
		public static final int RING_BELL			= 1;
		public static final int RING_PTT_INCOMMING	= 2;
		public static final int RING_PTT_IN			= 4;
		public static final int RING_PTT_OUT		= 5;
		public static final int RING_SMS			= 6;
		public static final int RING_PTT_ALERT		= 7;
		public static final int RING_CALL_BUSY		= 8;
		public static final int RING_BACK_TONE		= 9;
		public static final int RING_CALL_DROP		= 10;
	}
	/**
	 * Intent action strings; a sender and its receiver must use the same constant for a broadcast
	 * to match.
	 */
	public static class BroadcastActionItem{
		public static final String SMS_BROADCAST_ACTION     		= "com.dortevo.smsMessage";
		public static final String STACK_REGISTERINFO_REQUEST_ACTION= "com.dortevo.regMessage";
		public static final String STACK_UPDATE_INDICATOR_ACTION	= "com.dortevo.sipIndicator";
		public static final String STACK_PTTKEY_BROADCAST_ACTION	= "com.dortevo.pttKeyMessage";
		public static final String STACK_REGISTER_SOUNDURI_ACTION	= "com.dortevo.registersounduri";
		public static final String VOICECALL_CLOSE_ACTION			= "com.dortevo.voicecall.end";
	}
	/**
	 * Extra keys grouped by payload: SMS fields and registration results.
	 */
	public static class BroadcastExtraItem{
		public static class Sms{
			public static final String ITEM_TELNO		= "SMS_SENDER";
			public static final String ITEM_LETTER		= "SMS_DETAILS";
			public static final String ITEM_ATTACH		= "SMS_ATTACH_FILE";
			public static final String ITEM_STDATE		= "SMS_DATE_INFO";
			public static final String ITEM_STTIME		= "SMS_TIME_INFO";
		}
		public static class Stack{
			public static final String ITEM_REG_CODE	= "STACK_REG_CODE";
			public static final String ITEM_REG_ISPTT	= "ISPTT";
			public static final String ITEM_REG_REGINFO	= "REGINFO";
		}
	}
	
	/**
	 * Non-null while a call screen is registered by startCall; isCall depends only on this
	 * reference, so exitCall must run for the call state to end.
	 */
	private static Activity callActivity		= null;
	
	private static boolean isUsePbx				= false;
	private static boolean isUsePtt				= false;
	private static boolean isValidBluetoothSpeaker = false;
	private static boolean isValidEarjack		= false;
	
	
	private static String telno					= null;  
	private static String display				= null;
	private static String userid				= null;
	private static String password				= null;
	private static String pabxIp				= null;
	/**
	 * The default ports 5060 and 5062 stay in effect when setPabxInfo or setPttInfo receives a
	 * value with no port part.
	 */
	private static int pabxPort					= 5060;
	private static String pttIp					= null;
	private static int pttPort					= 5062;
	/**
	 * An empty string means "not set": setPttInfo copies the PTT host here only while this is
	 * still empty, so a value from setFtpInfo is not overwritten.
	 */
	private static String ftpIp					= "";
	private static String directorTelno			= "";
	private static String sftpid				= "";
	private static String sftppw				= "";
	private static boolean debugApp				= false;
	
	private static int mmsProgress				= 0;
	private static int mmsMaxSize				= 0;
	private static String MMS_SEND_PATH			= "";
	private static String MMS_RECV_PATH			= "";
	/**
	 * The limit is 10 * 1024 * 1024 = 10485760 bytes, and isEnableAttach accepts sizes up to and
	 * including it.
	 */
	private static int MMS_LIMIT_SIZE			= 10* 1024* 1024;
	
	/**
	 * Default intent actions for the voice and video call screens, replaceable through the
	 * matching setters.
	 */
	private static String voiceEntryAction		= "com.dortevo.voicecall.action";
	private static String videoEntryAction		= "com.dortevo.videocall.action";
	
	private static boolean isSftpInitError		= false;
	public static int RECORDING_MAX_INDEX = 16;
	//################### AUDIO _property ##########################
	public static int AUDIO_PCM_SIZE = 320;
	public static String PACKAGE_NAME = "com.dortevo";
	public static final int KEY_PTT		= 0;
	/**
	 * Positions of the fields in RegisterInfo; setUserInfo uses only positions 0 to 4 by name.
	 */
	public static final int REGISTER_TELNO		= 0;
	public static final int REGISTER_DISPLAY	= 1;
	public static final int REGISTER_AUTHID		= 2;
	public static final int REGISTER_AUTHPASSWORD=3;
	public static final int REGISTER_PABXIP		= 4;
	public static final int REGISTER_PABXPORT	= 5;
	public static final int REGISTER_PTTIP		= 6;
	public static final int REGISTER_PTTPORT	= 7;
	
	/**
	 * Codes for where call audio is routed.
	 */
	public static final int AUDIO_ROUTE_RECEIVER= 1;
	public static final int AUDIO_ROUTE_SPEAKER	= 2;
	public static final int AUDIO_ROUTE_EARJACK	= 3;
	public static final int AUDIO_ROUTE_BLUETOOTH=4;
	public static String CRLF					= "\r\n";
	public static String ATTACH_TOKEN 			= "<&attach://";
	
	public static String DEBUG_MODE_ON			= "201411*#";
	public static String DEBUG_MODE_OFF			= "201400*#";
	
	/**
	 * All four layouts are null until the four-argument setVideoFrame stores them.
	 */
	private static FrameLayout videoFullView	= null;
	private static FrameLayout videoPartialView	= null;
	private static FrameLayout videoBaseView	= null;
	private static FrameLayout videoFilterView	= null;
	
	public static boolean isMediaUpdate			= false;
	
	/**
	 * These indexes follow the parameter order of setVideoFrame: frame1 is base, frame2 full,
	 * frame3 partial and frame4 filter.
	 */
	public static int VIDEO_FRAME_BASE			= 0;
	public static int VIDEO_FRAME_FULL			= 1;
	public static int VIDEO_FRAME_PARTIAL		= 2;
	public static int VIDEO_FRAME_FILTER		= 3;
	
	/**
	 * The slot order matches the REGISTER_* constants 0 to 7, and every slot starts as an empty
	 * string.
	 */
	public static String[] RegisterInfo = {"", // 전화번호 
										   "", // Display
										   "", // ID
										   "", // Password
										   "", // PABX IP
										   "", // PABX Port
										   "", // PTT IP
										   ""  // PTT Port
	};
	/**
	 * Names of received attachment files; addRecvFileList keeps each name at most once.
	 */
	private static ArrayList<String> recvFileList = new ArrayList<String>();
	
	/**
	 * Marks a call as active by keeping the given activity until exitCall clears it.
	 */
	public static void startCall(Activity _this){
		callActivity = _this;
	}
	public static void exitCall(){
		callActivity = null;
	}
	public static boolean isCall(){
		return (callActivity==null)?false:true;
	}
	
	/**
	 * Linear, case-sensitive exact match; a null argument returns false because
	 * String.equals(null) is false.
	 */
	public static boolean isRecvFile(String _file){
		boolean isExist = false;
		
		for(String temp : recvFileList){
			if(temp.equals(_file)){
				isExist = true;
				break;
			}
		}
		return isExist;
	}
	
	/**
	 * Checks before adding, so calling it twice with the same name leaves one entry.
	 */
	public static void addRecvFileList(String _file){
		if(!isRecvFile(_file)){
			recvFileList.add(_file);
			Log.i("EVERYTALK","/PROPERTY ATTACH FILE LIST[ADD] >> "+_file+" ARRAY SIZE : "+Integer.toString(recvFileList.size()));
		}
	}
	
	/**
	 * Trims the stored entry but not the argument, so a stored " a.jpg" matches "a.jpg", while an
	 * argument with surrounding spaces never matches. Only the first match is removed, and an
	 * empty list or a miss changes nothing.
	 */
	public static void delRecvFileList(String _file){
		int index = -1;
		int len = recvFileList.size();
		if(len>0){
			for(int i=0;i<recvFileList.size();i++){
				if(recvFileList.get(i).toString().trim().equals(_file)){
					index = i;
					break;
				}
			}
			if(index!=-1){
				recvFileList.remove(index);
				Log.i("EVERYTALK","/PROPERTY ATTACH FILE LIST[DEL] >> "+_file+" OLD/NEW ARRAY SIZE : "+Integer.toString(len)+"/"+Integer.toString(recvFileList.size()));
			}
		}
	}
	
	public static void setUsePbx(boolean mode){
		isUsePbx = mode;
	}
	
	public static void setUsePtt(boolean mode){
		isUsePtt = mode;
	}
	
	public static boolean isUsePbx(){
		return isUsePbx;
	}
		
	public static boolean isUsePtt(){
		return isUsePtt;
	}
	
	public static void setVoiceEntryAction(String action){
		voiceEntryAction = action;
	}
	public static String getVoiceEntryAction(){
		return voiceEntryAction;
	}
	
	public static void setVideoEntryAction(String action){
		videoEntryAction = action;
	}
	public static String getVideoEntryAction(){
		return videoEntryAction;
	}
	
	public static void setBluetoothSpeakerMode(boolean mode){
		isValidBluetoothSpeaker = mode;
	}
	public static boolean isValidBluetoothSpeaker(){
		return isValidBluetoothSpeaker;
	}
	
	public static void setEarjackMode(boolean mode){
		isValidEarjack = mode;
	}
	public static boolean isValidEarjack(){
		return  isValidEarjack;
	}
	
	/**
	 * Private, so the director number can only be set through setUserInfo.
	 */
	private static void setDirectorTelno(String _no){
		directorTelno = _no;
	}
	public static String getDirectorTelno(){
		return directorTelno;
	}
	/**
	 * Updates only the number and display name and leaves the credentials and server fields as
	 * they are.
	 */
	public static void setRegInfo(String _telno, String _display){
		telno = _telno;
		display = _display;
	}
	public static void setSftpId(String _sftpid){
		sftpid = _sftpid;
	}
	public static void setSftpPw(String _sftppw){
		sftppw = _sftppw;
	}
	
	/**
	 * Posts the change to the looper's thread because views must be changed on the thread that
	 * owns them. The layers are hidden later, when that thread runs the task, not when this method
	 * returns.
	 */
	public static void hideVideoLayer(Looper looper){
		try{
			Handler h = new Handler(looper);
			h.post(new Runnable() {
				@Override
				public void run() {
					videoFullView.setVisibility(View.INVISIBLE);
					videoPartialView.setVisibility(View.INVISIBLE);
				}
			});
		}catch(NullPointerException e){
			Log.i("EVERYTALK", "VIDEO HIDE ERROR >> "+e.getMessage());
		}
	}
	
	/**
	 * Counterpart of hideVideoLayer; visibility changes when the posted task runs on the looper's
	 * thread.
	 */
	public static void showVideoLayer(Looper looper){
		try{
			Handler h = new Handler(looper);
			h.post(new Runnable() {
	            @Override
	            public void run() {
	            	videoFullView.setVisibility(View.VISIBLE);
	    			videoPartialView.setVisibility(View.VISIBLE);
	            }
	        });
		}catch(NullPointerException e){
			Log.i("EVERYTALK", "VIDEO SHOW ERROR >> "+e.getMessage());
		}
	}
	
	/**
	 * Stores the layouts in the order base, full, partial, filter, matching the VIDEO_FRAME_*
	 * indexes.
	 */
	public static void setVideoFrame(FrameLayout frame1, FrameLayout frame2, FrameLayout frame3, FrameLayout frame4){
		videoBaseView = frame1;
		videoFullView = frame2;
		videoPartialView = frame3;
		videoFilterView = frame4;
	}
	
	/**
	 * Removes the child views of the full and partial layouts only; base and filter keep theirs. A
	 * call made before the layouts are stored is caught and logged.
	 */
	public static void setVideoFrame(){
		try{
			videoFullView.removeAllViews();
			videoPartialView.removeAllViews();
		}catch(NullPointerException e){
			Log.i("EVERYTALK", "VIDEO FRAME CLEAR ERROR >> "+e.getMessage());
		}
	}
	
	public static FrameLayout getVideoFullView(){
		return videoFullView;
	}
	
	public static FrameLayout getVideoPartialView(){
		return videoPartialView;
	}
	public static FrameLayout getVideoBaseView(){
		return videoBaseView;
	}
	public static FrameLayout getFilterView(){
		return videoFilterView;
	}
	
	/**
	 * File.mkdir creates one level at a time, so parent directories are created before "send".
	 * That chain runs only when "send" is missing, and "recv" is checked on its own. When the
	 * external directory string equals MEDIA_UNMOUNTED, both paths are reset to empty strings.
	 */
	public static void loadMmsPath(){
		String basePath = UiCom.getExternalDir();
		if(!basePath.equals(Environment.MEDIA_UNMOUNTED)){
			File fin		= null;
			File fout		= null;
			fin = new File(basePath+"/everytalk/mms/recv");
			fout = new File(basePath+"/everytalk/mms/send");
			if(!fout.exists()){
				new File(basePath+"/everytalk").mkdir();
				new File(basePath+"/everytalk/mms").mkdir();
				new File(basePath+"/everytalk/mms/send").mkdir();
			}
			if(!fin.exists()){
				new File(basePath+"/everytalk/mms/recv").mkdir();
			}
			
			MMS_SEND_PATH = basePath+"/everytalk/mms/send";
			MMS_RECV_PATH = basePath+"/everytalk/mms/recv";
		}else{
			MMS_SEND_PATH = "";
			MMS_RECV_PATH = "";
		}
	}
	
	public static String getMmsSendPath(){
		return MMS_SEND_PATH;
	}
	public static String getMmsRecvPath(){
		return MMS_RECV_PATH;
	}
	
	/**
	 * Example: 10485760 returns true and 10485761 returns false.
	 */
	public static boolean isEnableAttach(int _size){
		return _size>MMS_LIMIT_SIZE?false:true;
	}
	/**
	 * Trims the text before parsing; text that is not a number throws NumberFormatException.
	 */
	public static boolean isEnableAttach(String _size){
		int size = Integer.parseInt(_size.trim());
		return size>MMS_LIMIT_SIZE?false:true;
	}
	
	/**
	 * The array needs at least 7 elements. Positions 0 to 4 are read through the REGISTER_*
	 * constants, then element 5 is parsed as PTT "host:port" and element 6 becomes the director
	 * number, which differs from the RegisterInfo layout.
	 */
	public static void setUserInfo(String[] _values){
		telno = _values[REGISTER_TELNO];
		display = _values[REGISTER_DISPLAY];
		setAuth(_values[REGISTER_AUTHID],_values[REGISTER_AUTHPASSWORD]);
		setPabxInfo(_values[REGISTER_PABXIP]);
		setPttInfo(_values[5]);
		setDirectorTelno(_values[6]);
	}
	
	public static void setAuth(String _id, String _pwd){
		userid = _id;
		password = _pwd;
	}

	/**
	 * Splits at the first colon: "host:5070" sets host "host" and port 5070. With no colon, or a
	 * colon at position 0, the whole text becomes the host and the port keeps its previous value;
	 * a port that is not a number throws NumberFormatException.
	 */
	public static void setPabxInfo(String _info){
		int pos = _info.indexOf(":");
		if(pos>0){
			pabxIp = _info.substring(0, pos);
			pabxPort=Integer.parseInt(_info.substring(pos+1));
		}else pabxIp = _info;
	}
	
	/**
	 * Same split as setPabxInfo, but when a colon is found and the FTP host is still empty, the
	 * PTT host is also copied into ftpIp.
	 */
	public static void setPttInfo(String _info){
		int pos = _info.indexOf(":");
		if(pos>0){
			pttIp = _info.substring(0, pos);
			if(ftpIp.length()==0) ftpIp = pttIp;
			pttPort=Integer.parseInt(_info.substring(pos+1));
		}else pttIp = _info;
	}
	
	public static void setFtpInfo(String _ip){
		ftpIp = _ip;
	}
	
	public static String getTelno(){
		return telno;
	}
	
	public static String getDisplayName(){
		return display;
	}
	
	public static String getAuthId(){
		return userid;
	}
	
	public static String getAuthPassword(){
		return password;
	}
	
	public static String getPabxIp(){
		return pabxIp;
	}
	
	public static int getPabxPort(){
		return pabxPort;
	}
	
	public static String getPttIp(){
		return pttIp;
	}
	
	public static int getPttPort(){
		return pttPort;
	}
	
	public static String getFtpIp(){
		return ftpIp;
	}
	public static String getSftpId(){
		return sftpid;
	}
	public static String getSftpPw(){
		return sftppw;
	}
	
	public static boolean isDebugSupport(){
		return debugApp;
	}
	public static void setDebugFlag(boolean mode){
		debugApp = mode;
	}
	public static void setMediaUpdate(boolean mode){
		isMediaUpdate = mode;
	}
	public static boolean isMediaUpdate(){
		return isMediaUpdate;
	}
	
	public static void setMmsProgress(int size){
		mmsProgress = size;
	}
	public static int getMmsProgress(){
		return mmsProgress;
	}
	public static void setMmsFileLength(int size){
		mmsMaxSize = 0;
		mmsMaxSize = size;
	}
	public static int getMmsFileLength(){
		return mmsMaxSize;
	}
	
	public static void setSftpInitError(boolean isError){
		isSftpInitError = isError;
	}
	public static boolean getSftpInitError(){
		return isSftpInitError;
	}
}
