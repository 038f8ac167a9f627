/*
 * Defines twenty-four package-level int codes, 0 through 23, one for each kind of intent action
 * across SMS, contacts, history, PTT, calls and media. The values mean nothing beyond their
 * identity.
 */
package com.dortevo;

class IntentParam {
	
	/**
	 * The values are consecutive and all distinct. A new code should take an unused value such as
	 * 24 so existing comparisons can still tell the codes apart.
	 */
	static final int INTENT_CALL_VOIP_SEEKCONTACT = 0;
	static final int INTENT_CALL_SMS_WRITE = 1;
	static final int INTENT_CALL_SMS_ANSWER = 2;
	static final int INTENT_CALL_SMS_DELETE = 3;
	static final int INTENT_CALL_SMSWRITE_SEEKCONTACT = 4;
	static final int INTENT_CALL_SMSWRITE_PTTGROUP = 5;
	static final int INTENT_CALL_CONTACT_UPDATE = 6;
	static final int INTENT_CALL_CONTACT_ADD = 7;
	static final int INTENT_CALL_CONTACT_DELETE = 8;
	static final int INTENT_CALL_HISTORY_DELETE = 9;
	static final int INTENT_CALL_PTT_SEEKGROUP = 10;
	static final int INTENT_CALL_VOIP_VOICE_OUT = 11;
	static final int INTENT_CALL_VOIP_VIDEO_OUT = 12;
	static final int INTENT_CALL_PRIVATE_VOICE_PTT = 13;
	static final int INTENT_CALL_GROUP_VOICE_PTT = 14;
	static final int INTENT_CALL_PRIVATE_VIDEO_PTT = 15;
	static final int INTENT_CALL_GROUP_VIDEO_PTT = 16;
	static final int INTENT_CALL_SMS_SEND_TEXT = 17;
	static final int INTENT_CALL_SMS_RECV_TEXT = 18;
	static final int INTENT_CALL_MEDIA_GALLERY = 19;
	static final int INTENT_CALL_CONTACT_GROUP = 20;
	static final int INTENT_CALL_CONTACT_NEW_GROUP = 21;
	static final int INTENT_CALL_CONTACT_DELETE_GROUP = 22;
	static final int INTENT_CALL_SPEED_DIAL_SAVE = 23;
}
