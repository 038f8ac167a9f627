package com.dortevo;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

class SoundDev {
	private int priority = 1;
	private Context mContext;
	private SoundPool soundPool;
	private int curPlayId = -1;

	private int loop = 0; // -1 이면 반복, 1이상이면 통과회 만큼 반복
	private float rate = 1.0f; // 플레이 주파수 2.0 --> 2배, 0.5 --> 1/2

	public SoundDev(Context context) 
	{
		mContext = context;
		soundPool = new SoundPool(7, AudioManager.STREAM_MUSIC, 0);
	}

	// 우선순위 설정
	public void setPriority(int _priority) {
		priority = _priority;
	}

	// 반복 Or 한번만 실행 한다.
	public void setLoop(Boolean mode) {
		if (mode == true) {
			loop = -1;
		} else {
			loop = 0;
		}
	}

	// 반복 횟정 을 저장 한다.
	public void setLoop(int _count) {
		loop = _count - 1;
	}

	// 사운드 플레이 속도 조정
	public void setRate(float _rate) {
		rate = _rate;
	}

	// 파일을 메모리에 로드
	public int load(int _rawId) {
		int soundId = soundPool.load(mContext, _rawId, priority);

		return soundId;
	}

	// 파일을 플레이 한다.
	public int play(int _soundId) {
		if (curPlayId != -1) // 기존에 재생되고 있는 사운드가 있다면 중지한다.
		{
			soundPool.stop(curPlayId);
		}

		int playId = soundPool.play(_soundId, 1.0f, 1.0f, 0, loop, rate);
		curPlayId = playId;
		return playId;
	}

	public void stop(int _playId) {
		if (_playId > 0) {
			soundPool.stop(_playId);

			if (curPlayId == _playId) {
				curPlayId = -1;
			}
		}
	}

	public void close() {
		if (soundPool != null) {
			if (curPlayId != -1) // 기존에 재생되고 있는 사운드가 있다면 중지한다.
			{
				soundPool.stop(curPlayId);
			}

			soundPool.release();
			soundPool = null;
		}
	}
}
