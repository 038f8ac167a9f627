/*
 * Turns one device button broadcast into the app's pttKeyMessage broadcast. Status extra 1 sends
 * ISPRESSED true and 2 sends false. Any other status sends nothing, including 0, the value used
 * when the extra is missing. Broadcasts with other actions are ignored.
 */
package com.dortevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for receiving CODA bluebutton action.
 */
public class CODA_Button_Receiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String intentAction = intent.getAction();
        if (intentAction.equals ( "kr.co.enus.android.button.DEVICE" ))
        {
        	int flag = intent.getIntExtra("extra_status", 0);
        	Intent i = null;

        	if(flag == 1){
                i = new Intent();
                i.setAction("com.dortevo.pttKeyMessage");
                i.putExtra("ISPRESSED" , true);
                context.sendBroadcast(i);					
			}
        	else if(flag == 2){
                i = new Intent();
                i.setAction("com.dortevo.pttKeyMessage");
                i.putExtra("ISPRESSED" , false);
                context.sendBroadcast(i);	
			}
        }
    }
}
