/*
 * Plays an optional sound on its own thread, waits in 100 ms ticks, then stops the sound and ends
 * whichever voice or video call it was built with.
 */
package com.dortevo;

import android.util.Log;

//************************************************************ 
//*이펙트 사운드를 이어서 플레이 가능하도록 처리함
//*
// **************************************************************/
class DoWait extends Thread{
	
	private SoundDev sound;
	private volatile Boolean runnable = true;
	private int count  = 0;
	private int maxCount  = 20;
	private int playId = 0;

	private VoiceCall voiceCall;
	private VideoCall videoCall;
	
	public DoWait(VideoCall video){
		this.videoCall = video;
	}
	
	public DoWait(VoiceCall voice){
		this.voiceCall = voice;
	}
	
	public void setSound(SoundDev _sound, int _soundId){
		
		this.sound = _sound;	
		this.playId = _soundId;		
	}
	
	public void setMaxCount(int _count){
		// Sets the starting tick, not the limit: 5 leaves 15 of the 20 ticks, about 1.5 s.
		this.count = _count;
	}
	
	/**
	 * Passing false ends the wait early; the sound is still stopped and the call still ended.
	 */
	public void setRunnable(Boolean mode){
		this.runnable = mode;
	}
	
	//****************************************************
	//Thread
	//사운드를 재생하고 대기한 뒤 사운드와 통화를 종료함.
	//****************************************************
	@Override
	public void run() {
		
		if(sound != null)
		{
			if(playId > 0)
			{
				// play's return value replaces the sound id, and that value is what stop receives.
				playId = sound.play(playId);
			}
		}	
			
		while(runnable)
		{
			try
			{	
				if (count < maxCount){
					count++;				
					sleep(100);		
				}
				else
				{
					runnable = false;
				}					
						
			}
			catch(Exception e)
			{
				Log.e("EVERYTALK", "DO WAIT THREAD COUNT FAILED>>" + e.toString());
			}		
		}	
		
		//종료시 사운드도 같이 종료함.
		super.run();
		
		if(playId > 0)
        {        	
        	sound.stop(playId);
        }
		
		if(voiceCall != null){
			voiceCall.end();
		}
		
		if(videoCall != null){
			videoCall.end();
		}
	}
	

}
