/*
 * Starts SipStackService on any broadcast delivered here, logging boot completion first; the
 * intent's action is not checked.
 */
package com.dortevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBR extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("EVERYTALK", "Booting completed!!");
		
		Intent in = new Intent(context, SipStackService.class);
		context.startService(in);
	}

}
