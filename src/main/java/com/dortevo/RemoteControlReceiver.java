package com.dortevo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media button (headset key) receiver, registered through
 * AudioManager.registerMediaButtonEventReceiver. One press sends com.dortevo.pttKeyMessage with
 * ISTOGGLED=true; SipStackService acts on it only when the PTT key method is the media button.
 */
public class RemoteControlReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
        {
        	KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        	if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
        		return;
        	
        	switch (event.getKeyCode())
        	{
        	case KeyEvent.KEYCODE_HEADSETHOOK:
        	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        		Intent i = new Intent();
        		i.setAction("com.dortevo.pttKeyMessage");
        		i.putExtra("ISTOGGLED", true);
        		context.sendBroadcast(i);
        		break;
        	default:
        		break;
        	}
        }
    }
}
