/*
 * Reacts to the phone's regular call state so that a regular call takes priority over this app's
 * SIP call. When the phone goes off-hook, it ends the connected SIP call, or cancels or rejects a
 * pending one by call mode, and sets isPublicCalling. Ringing saves the music stream volume into
 * the service, and idle restores it and clears isPublicCalling. The volumeSaved flag links the
 * ringing and idle cases.
 */
package com.dortevo;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CustomPhoneStateListener extends PhoneStateListener {

    private SipStackService sipService;
    private int callType;
    /**
     * True from a ringing state until the next idle state; an idle state that comes with no
     * ringing before it leaves the volume unchanged.
     */
    private boolean volumeSaved;
    
    public CustomPhoneStateListener(SipStackService service) {
        super();
        this.sipService = service;
        Log.i("EVERYTALK", "CustomPhoneStateListener init");
    }

    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        
        // The call mode is read again on each state change, so a mode set on _Phone is picked up
        // the next time the call state changes.
        this.callType = _Phone._getCallMode();

		// Audio 관련
		AudioManager audioManager = (AudioManager)sipService.getSystemService(Context.AUDIO_SERVICE);
        
        //전화의 콜 상태 상태
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	Log.i("EVERYTALK", "CALL_STATE_OFFHOOK");
            	
            	// A connected SIP call is ended; otherwise the pending call is cancelled or
            	// rejected by mode, and other modes are left as they are.
            	if (_Phone.bConnect) {
            		call_End();
            	} else {
                    // call modes 2 and 4 are outgoing, 1 and 3 incoming
                    if( callType == 2 || callType == 4) {
                    	call_Cancel();
                    } else if( callType == 1 || callType == 3) {
                    	call_Reject();
                    }
            	}
            	
        		// Set in each off-hook case, whether or not a SIP call was acted on.
        		sipService.callManager.isPublicCalling = true;
            	
        		break;
            case TelephonyManager.CALL_STATE_RINGING:
            	Log.i("EVERYTALK", "CALL_STATE_RINGING");
            	
            	sipService.callManager.isPublicCalling = true;

            	//AudioManager 설정
            	sipService.streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            	volumeSaved = true;

                break;
            case TelephonyManager.CALL_STATE_IDLE:
            	Log.i("EVERYTALK", "CALL_STATE_IDLE");
 				sipService.callManager.isPublicCalling = false;

            	//AudioManager 설정
            	if (volumeSaved) {
            		volumeSaved = false;
					// FLAG_PLAY_SOUND makes the system play a sound when the volume is set back.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
												sipService.streamVolume, AudioManager.FLAG_PLAY_SOUND);
            	}
            	break;            	
            default:
                break;
        }
    };

    private void call_End() {
		sipService.callManager.endCall();
    }
    private void call_Cancel() {
        sipService.callManager.cancelCall();
    }
    private void call_Reject() {
    	sipService.callManager.rejectCall();
    }
}
