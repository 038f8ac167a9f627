package com.dortevo;

/** 
 * 발신 단말에서 수신 단말로 전달되는 발신정보를 담은 객체
 **/
class CallInfo {
    /**
     * All fields are plain data, filled by the sender side and read on the receiving device.
     */
    String calledNumber;
    String displayName;
    String answerMode;
    String callType;
    String callerTelNo;
    boolean isVideo;
}
