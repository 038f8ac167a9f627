/*
 * Plain holder for one call's names, numbers, RTP address, ports and codec values, without
 * behavior.
 */
package com.dortevo;

class SessionInfo {
	String displayName;
	String calledNumber;
	String callerTelNo;
	String callType;
	String destRtpIp;
	int sourceAudioPort;
	int sourceVideoPort;
	int destAudioPort;
	int destVideoPort;
	int audioCodec;
	int videoCodec;
}
