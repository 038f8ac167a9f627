/*
 * Holds three distinct, consecutive negative int ids for package-wide use.
 */
package com.dortevo;

class IndicatorId {

	static final int everytalk_call_notify_id = -65535;
	static final int everytalk_sip_notify_id = -65534;
	static final int everytalk_sms_notify_id = -65533;
}
