/*
 * Keeps the state of a single call in static fields shared by the whole process, so at most one
 * call is described at a time. _setCallInfo starts a call by resetting everything through _init
 * and then recording the mode and both parties. _connected marks the answer and restarts the
 * clock, while the remaining setters and getters only write and read individual flags.
 */
package com.dortevo;

class _Phone {
	
	/**
	 * Codes for callMode; _setCallInfo stores whatever int it receives without checking it against
	 * these.
	 */
	class callType {
		static final int PTT_INC = 3;
		static final int VOIP_INC = 1;
		static final int PTT_OUT = 4;
		static final int VOIP_OUT = 2;
		static final int VOIP_MODE = 5;
		static final int PTT_MODE = 6;
	};
	
	/**
	 * Defaults to 1, the same value as callType.VOIP_INC, and _init restores that default.
	 */
	static int callMode = 1;
	static Boolean bVideo = false;					// 동영상 유무
	static Boolean bConnect = false;				// 전화 수신 유무(상호 connect 상태)
	static Boolean bMissed = false;
	static Boolean bPrivate = false;
	static Boolean bEmergency = false;
	static Boolean bRecord = false;
	static Boolean bListen = false;
	static Boolean bCCTV = false;
	static Boolean bECM = false;
	static Boolean bConference = false;
	static String caller="";
	static String called="";
	static String startTime="";
	static String duTime="";
	
	public static void _init() {
		callMode = 1;
		caller = called = "";
		startTime = Util.getCurTime();
		bVideo = false;
		bConnect = false;
		bMissed = false;
		bPrivate = false;
		bEmergency = false;
		bRecord = false;
		bListen = false;
		bCCTV = false;
		bECM = false;
		bConference = false;
		duTime = "00:00:00";
	}
	
	/**
	 * _init must run first so flags left from the previous call are cleared; calling it after the
	 * assignments would erase them.
	 */
	public static void _setCallInfo(int _mode, String _caller, String _called) {
		_init();
		callMode = _mode;
		caller = _caller;
		called = _called;
	}
	
	public static void _setVideo(Boolean mode){
  		bVideo = mode;
	}
	
	/**
	 * Overwrites the setup-time stamp so startTime counts from when the call was answered.
	 */
	public static void _connected() {
		startTime = Util.getCurTime();
		bConnect = true;
	}
	
	public static void _setMissed() {
		bMissed = true;
	}
	public static void _setPrivate(Boolean mode) {
		bPrivate = mode;
	}
	
	public static void _setEmergency(Boolean mode) {
		bEmergency = mode;
	}
	
	public static void _setRecord(Boolean mode) {
		bRecord = mode;
	}
	
	public static void _setListen(Boolean mode) {
		bListen = mode;
	}
	
	public static void _setCCTV(Boolean mode) {
		bCCTV = mode;
	}
	
	public static void _setECM(Boolean mode) {
		bECM = mode;
	}
	
	public static void _setConference(Boolean mode) {
		bConference = mode;
	}
	
	public static String _getCalled() {
		return called;
	}
	
	public static String _getCaller() {
		return caller;
	}
	
	public static Boolean _getIsVideo() {
		return bVideo;
	}
	
	public static Boolean _getIsPrivate() {
		return bPrivate;
	}
	
	public static Boolean _getIsEmergency() {
		return bEmergency;
	}
	
	public static Boolean _getIsRecord() {
		return bRecord;
	}
	
	public static Boolean _getIsListen() {
		return bListen;
	}
	
	public static Boolean _getIsCCTV() {
		return bCCTV;
	}
	
	public static Boolean _getIsECM() {
		return bECM;
	}
	
	public static Boolean _getIsConference() {
		return bConference;
	}
	
	public static int _getCallMode() {
		return callMode;
	}
}
