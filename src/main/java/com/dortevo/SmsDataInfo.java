/*
 * Plain holder for one SMS's sender number, text, coordinates and time.
 */
package com.dortevo;

class SmsDataInfo {
	String callerTelNo;
	String smsText;
	String latitude;
	String longitude;
	String dateTime;
}
