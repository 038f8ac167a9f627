/*
 * String constants for intent actions tied to the scan and PTT hardware keys. They cover requests
 * and callbacks for each key's status, and broadcasts for when each key is pressed or released.
 */
package com.dortevo;

public class CustomKeyIntent {
	
	public static final String ACTION_GET_SCANKEY_STATUS = "kr.co.bluebird.android.action.GET_SCANKEY_STATUS";
	public static final String ACTION_CALLBACK_SCANKEY_STATUS = "kr.co.bluebird.android.action.CALLBACK_SCANKEY_STATUS";
	public static final String ACTION_GET_PTTKEY_STATUS = "kr.co.bluebird.android.action.GET_PTTKEY_STATUS";
	public static final String ACTION_CALLBACK_PTTKEY_STATUS = "kr.co.bluebird.android.action.CALLBACK_PTTKEY_STATUS";

	public static final String ACTION_KEY_SCAN_PRESS ="kr.co.bluebird.android.barcodeservice.KEY_SCAN_PRESS";
	public static final String ACTION_KEY_SCAN_RELEASE ="kr.co.bluebird.android.barcodeservice.KEY_SCAN_RELEASE";
	public static final String ACTION_KEY_PTT_PRESS ="kr.co.bluebird.android.barcodeservice.KEY_PTT_PRESS";
	public static final String ACTION_KEY_PTT_RELEASE ="kr.co.bluebird.android.barcodeservice.KEY_PTT_RELEASE";
}
