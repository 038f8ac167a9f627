/*
 * Starts SipStackService and logs for every intent delivered to this receiver; the action is not
 * checked, so any broadcast triggers a start.
 */
package com.dortevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartBR extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("EVERYTALK", "Restart Service!!");
		Intent in = new Intent(context, SipStackService.class);
		context.startService(in);
	}
}
