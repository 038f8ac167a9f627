/*
 * Runs the media side of one SIP call. The constructor used decides the kind of session: a PTT
 * group or channel session, an ordinary voice or video call, a CCTV view, a listen-only session or
 * an ECM session. Each constructor fills sessionInfo from sipService, opens the local UDP sockets
 * and resets codec state, then starts the audio receive and send threads, plus video views and
 * threads when video applies. After that, the isReceive and isSend flags drive everything:
 * setAudioPlay and setVideoMode pause, rebuild or stop the player, the recorder and the video
 * threads to match them. In PTT sessions the floor is negotiated through SipInform messages: key
 * presses start repeated requests on timers, pttKeyEvent applies the replies, and a 10-second
 * check timer falls back to idle when replies stop. close() stops timers, sockets, threads and
 * Bluetooth SCO in order, then moves the shared port offset on for the next session.
 */
package com.dortevo;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class Session {
	/**
	 * Last reported position of one group member, keyed by telephone number. setLocation creates
	 * and updates these entries and getMemberLocation reads them.
	 */
	public class LocationInfo {
		public String telNo;
		public Location location;
	}
	
	public static final int ARTP_THREAD			= 2;
	public static final int RTCP_THREAD			= 1;
	public static final int VRTP_THREAD			= 3;

	/**
	 * Codec ids compared with sessionInfo.audioCodec. getAudioCodec swaps a plain audio id for its
	 * _ARIA counterpart when the stream settings ask for it outside a conference.
	 */
	public static final int CODEC_INFO_PCMU		= 0;		
	public static final int CODEC_INFO_PCMA		= 8;
	public static final int CODEC_INFO_H263		= 34;
	public static final int CODEC_INFO_SPEEX	= 116;
	public static final int CODEC_INFO_G729		= 18;
	public static final int CODEC_INFO_ILBC		= 97;
	public static final int CODEC_INFO_H264		= 100;
	public static final int CODEC_INFO_PCMU_ARIA		= 50;		
	public static final int CODEC_INFO_PCMA_ARIA		= 58;
	public static final int CODEC_INFO_H263_ARIA		= 84;
	public static final int CODEC_INFO_SPEEX_ARIA	= 86;
	public static final int CODEC_INFO_G729_ARIA	= 68;
	public static final int CODEC_INFO_ILBC_ARIA	= 88;
	public static final int CODEC_INFO_H264_ARIA	= 85;

	/**
	 * Size ids passed to FFmpeg.openFFmpeg: prepareVideo uses VGA for CCTV sessions and CIF for
	 * every other video session.
	 */
	public static final int VIDEO_SIZE_QCIF		= 11;
	public static final int VIDEO_SIZE_CIF		= 12;
	public static final int VIDEO_SIZE_4CIF		= 13;
	public static final int VIDEO_SIZE_16CIF	= 14;
	public static final int VIDEO_SIZE_QQVGA	= 21;
	public static final int VIDEO_SIZE_QVGA		= 22;
	public static final int VIDEO_SIZE_VGA		= 23;
	public static final int VIDEO_SIZE_HD720	= 24;
	
	/**
	 * Number of the member who holds the floor, set from each pttKeyEvent. An empty value means
	 * this device is speaking, which is how indicatePttKey picks the "my turn" texts and icon.
	 */
	private String pttSpeaker = "";
	/**
	 * Filled by sipService.GetSessionInfo in every constructor. Its remote address and ports are
	 * the destinations for all RTP, inform and keep-alive packets sent here.
	 */
	public SessionInfo sessionInfo = new SessionInfo();
	public RtpAudioPlay rtpAudioPlay;
	/**
	 * Set by openSocket. The audio socket is always opened, the video socket only when isVideo is
	 * already true, and the inform socket only for PTT. Each stays null if opening fails, so every
	 * send checks for null first.
	 */
	public UdpSocket rtpAudioSocket = null;
	public UdpSocket rtpVideoSocket = null;
	public UdpSocket rtcpInformSocket = null;

	private SipStackService sipService = null;
	private String callId = null;
	private Notification notification;
	private NotificationManager notifyManager;
	private RtpAudioRecord rtpAudioRecord;
	private RtpAudioSend rtpAudioSend;
	private RtpAudioRecv rtpAudioRecv;
	private RtpVideoRecord rtpVideoRecord;
	private RtpVideoPlay rtpVideoPlay;
	/**
	 * elapsedRealtime of the last PTT key press. pttKeyReleaseAct waits until one second has
	 * passed since this time before it releases.
	 */
	private long pttKeyTimeTick = 0;
	/**
	 * Public start time, read here only to log how long the floor took to be granted.
	 */
	public long holdTimeTick = 0;
	/**
	 * Each timer is replaced and cancelled together with its task. Hold repeats floor requests,
	 * release repeats release requests, check drops to idle after 10 silent seconds, and alive
	 * repeats the hold every 5 seconds while this device has the floor.
	 */
	private Timer pttKeyHoldTimer;
	private TimerTask pttKeyHoldTask;
	private Timer pttKeyReleaseTimer;
	private TimerTask pttKeyReleaseTask;
	private Timer pttKeyCheckTimer;
	private TimerTask pttKeyCheckTask;
	private Timer pttKeyAliveTimer;
	private TimerTask pttKeyAliveTask;
	/**
	 * Worker threads for the audio objects. Every stop path clears the object's pause, stops it
	 * and then joins the thread, so a thread is never dropped while it is still running.
	 */
	private Thread audioRecordThread;
	private Thread audioSendThread;
	private Thread audioRecvThread;
	private Thread audioPlayThread;
	public boolean isInformAudioPort = true;
	public boolean isInformVideoPort = true;
	public boolean isInformRtcpPort = true;
	/**
	 * Two sets of 32 frames of 320 bytes each (10240 bytes per set), public for the audio classes
	 * that receive this Session. Session never indexes these itself; of the counters below it only
	 * resets saveCount, to 0 whenever media stops.
	 */
	public  byte rtpAudioSendBuffer[][] = new byte[32][320];
	public  byte rtpAudioRecvBuffer[][] = new byte[32][320];
	public  int recordIndex = 0;
	/**
	 * volatile because the recorder and sender work on separate threads.
	 */
	public  volatile long recordCount = 0, sendCount = 0;
	public  int recvIndex = 0;
	public  long recvCount = 0;
	public  long playCount = 0;
	public  long saveCount = 0;
	public  FileOutputStream audioFilestream = null;
	/**
	 * Created only by the PTT constructor, so setLocation and getMemberLocation need a PTT
	 * session. Every read and write of the list is synchronized on the list itself.
	 */
	public  ArrayList<LocationInfo> locationInfo;
	/**
	 * Group or peer number named in PTT informs and keep-alives: calledNumber when callType is
	 * "O", displayName otherwise.
	 */
	public  String groupNo;
	
	private boolean isPtt = false;
	private boolean isChannelMode = false;
	private boolean isVideo = false;
	private boolean isVoipRecord = false;
	private boolean isListen = false;
	private boolean isCCTV = false;
	private boolean isECM = false;
	/**
	 * True only between the server's grant of the floor (pttKeyEvent case 3) and a release,
	 * intercept or pttKeyFree.
	 */
	private boolean isHold = false;
	/**
	 * Mark that another member's hold or release has already been applied, so repeated hold (1/8)
	 * or release (2) messages do not rerun the same transition.
	 */
	private boolean isRecvOthersHold = false;
	private boolean isRecvOthersRelease = false;
	private boolean isMyVideoSend = false;
	private boolean isOthersVideoSend = false;
	
	/**
	 * Current media direction, read by setAudioPlay, setVideoMode and the keep-alives. Both start
	 * true, so ordinary calls are full duplex. The PTT constructor clears both (idle until the
	 * floor changes), and the listen constructor clears only isReceive.
	 */
	private boolean isReceive = true;
	private boolean isSend = true;
	
	public boolean isNormalViewVoip = true;
	public boolean isFrontCameraVoip = true;
	/**
	 * Set at the start of close() and cleared at its end. pttKeyEvent ignores every message while
	 * it is true; volatile because events arrive on other threads.
	 */
	private volatile boolean isSessionClosing = false;	
	
	/**
	 * Static, so the gain set by one session carries over to every later session.
	 */
	private static float volSpeakerBooster = 1.0f;
	private static float volMicBooster = 1.0f;
	
	/**
	 * Latest SCO audio state from the receiver below, or -1 if the broadcast carries no state.
	 * pttKeyReleaseSound polls it to wait for the link to drop.
	 */
	private int bluetoothScoStatus = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
	/**
	 * Registered by each constructor once session info is found, and unregistered in close().
	 */
	private BroadcastReceiver scoStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(); 
        	if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                bluetoothScoStatus = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                Log.i("EVERYTALK", "Bluetooth sco state changed : " + bluetoothScoStatus);
        	}
        }   
    };	
	
	/**
	 * Builds a PTT or ordinary call session. The order matters. Sockets are opened before the
	 * audio and video objects are given them, and codec state is reset before the send and receive
	 * threads start. For PTT, the SipInform thread runs before the first inform is sent. The
	 * caller is blocked during the start-sound delays and while the video objects are polled for.
	 */
	public Session(SipStackService sipService, String callId, boolean isPtt, boolean isChannelMode, boolean isVoipRecord) {
		this.sipService = sipService;
		this.callId = callId;
		this.isPtt = isPtt;
		this.isChannelMode = isChannelMode;
		this.isVoipRecord = isVoipRecord;

		if (Util.isSupportFrontCamera() < 0) {
			this.isFrontCameraVoip = false;
		}
		
		this.sipService.callManager.isCallChanging = false;
		
		this.sipService.callManager.stopSound();
		
		// With no session info the session stays empty: no sockets, threads, receiver or
		// AudioManager are set up, and call status is reset.
		if (this.sipService.GetSessionInfo(this.isPtt, sessionInfo, callId) == false) {
			this.sipService.callManager.showToast("sessionInfo NULL!");
			this.sipService.callManager.initStatus();			
			return;
		}
		
		notifyManager = (NotificationManager) this.sipService.getSystemService(Context.NOTIFICATION_SERVICE);
		
		am = (AudioManager)sipService.getSystemService(Context.AUDIO_SERVICE);
		sipService.registerReceiver(scoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
		
		// Video needs both the remote and local video ports to be positive. A destVideoPort of 0
		// gives an audio-only session, so no video socket is opened either.
		this.isVideo = ((sessionInfo.destVideoPort > 0) && (sessionInfo.sourceVideoPort > 0));
		
		openSocket();
		
		Dtmf.initVar();
		G729.vaG729aInitVar();
		G711.g711InitVar();
		iLBC.initVar();
		Speex.initVar();
		
		// A PTT session starts idle, with both directions off; the floor then changes only through
		// pttKeyPush and pttKeyEvent.
		if (isPtt) {
			pttKeyAliveTimer = new Timer();
			// Runs every 5 seconds after a first 5-second delay, but sends a hold-alive only while
			// this device holds the floor.
			pttKeyAliveTask = new TimerTask() {
				@Override
				public void run() {
					if (isHold) {
						sendPttKeyHoldAlive();
					}
				}
			};
			pttKeyAliveTimer.schedule(pttKeyAliveTask, 5000, 5000);
			
			locationInfo = new ArrayList<LocationInfo>();
			
			isReceive = false;
			isSend = false;

			if (sessionInfo.callType.equals("O") == true) {
				groupNo = sessionInfo.calledNumber;
			} else {
				groupNo = sessionInfo.displayName;
			}
			
			
	  		sipService.callManager.broadcastChannelInfo(31);
			
			if (isChannelMode == true) {
				sipService.controlMenu.setTrayBtnImage(0);
				sipService.controlMenu.hideBtnLayout();
			} else {
				sipService.controlMenuPtt.setTrayBtnImage(0);
				sipService.controlMenuPtt.showBtnLayout();
			}

			if (isChannelMode == true) {
				sipService.callManager.playSound(sipService, 3, false);
			} else {
				sipService.callManager.playSound(sipService, 2, false);
			}
			
			// Holds the constructor for 1500 ms in channel mode or 1000 ms otherwise after the
			// start sound is requested, before any media thread starts.
			try {
				Thread.sleep(isChannelMode == true ? 1500 : 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		} else {
			if (_Phone._getIsConference()) {
				sipService.callManager.playSound(sipService, 3, false);
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
			}
		}
		
		if (isVideo == true) {		
			prepareVideo();
			
			 // prepareVideo builds both video objects in a Runnable posted to the main looper, and
			 // this loop waits in 10 ms steps until both exist. The constructor therefore must not
			 // run on the main thread, or the posted Runnable could never run.
			 while((rtpVideoRecord == null) || (rtpVideoPlay == null)) {
				 try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			 }
		} 
		
		prepareAudio();
		
		// Ordinary calls switch straight to full duplex. PTT sessions instead start SipInform on
		// the inform socket, aimed at the PTT server one port above destAudioPort, and send an
		// inform with code 9 that carries the current location.
		if (isPtt == false) {
			setAudioPlay(isReceive, isSend);
			setVideoMode(isReceive, isSend);
		} else {
			sipInform = new SipInform (this, rtcpInformSocket, sipService.regInfo.pttServerIp, sessionInfo.destAudioPort + 1);
			sipInformThread = new Thread(sipInform);
			sipInformThread.start();
			new sendPttKeyTask().execute(9, 1);
		}

		// Sends only for a PTT session that is still idle, so it does nothing for ordinary calls.
		sendKeepAlivePacket();
	}
	
	/**
	 * Builds a CCTV session. Video is always on with the rear camera, session info is fetched as
	 * for PTT, and a 2-second pause follows the start sound. isPtt stays false, so no inform
	 * socket or timers are created and media starts full duplex.
	 */
	public Session(SipStackService sipService, String callId) {
		this.sipService = sipService;
		this.callId = callId;
		this.isCCTV = true;
		this.isVideo = true;
		this.isFrontCameraVoip = false;
		
		if (this.sipService.GetSessionInfo(true, sessionInfo, callId) == false) {
			this.sipService.callManager.showToast("sessionInfo NULL!");
			this.sipService.callManager.initStatus();			
			return;
		} else {
			sipService.callManager.playSound(sipService, 3, false);
			
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		
		am = (AudioManager)sipService.getSystemService(Context.AUDIO_SERVICE);
		sipService.registerReceiver(scoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
		
		openSocket();
				
		Dtmf.initVar();
		G729.vaG729aInitVar();
		G711.g711InitVar();
		iLBC.initVar();
		Speex.initVar();

		prepareVideo();
		
		 while((rtpVideoRecord == null) || (rtpVideoPlay == null)) {
			 try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		 }
		
		prepareAudio();
		
		setAudioPlay(isReceive, isSend);
		setVideoMode(isReceive, isSend);
	}		
	
	/**
	 * Builds a listen-only session: audio only, with receive off and send left on. No notification
	 * manager is set up here.
	 */
	public Session(SipStackService sipService, String callId, boolean isListen) {
		this.sipService = sipService;
		this.callId = callId;
		this.isPtt = false;
		this.isListen = isListen;
		
		this.sipService.callManager.stopSound();
		
		if (this.sipService.GetSessionInfo(true, sessionInfo, callId) == false) {
			this.sipService.callManager.showToast("sessionInfo NULL!");
			this.sipService.callManager.initStatus();			
			return;
		}
		
		am = (AudioManager)sipService.getSystemService(Context.AUDIO_SERVICE);
		sipService.registerReceiver(scoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
		
		this.isVideo = false;
		this.isReceive = false;
		
		openSocket();
		
		Dtmf.initVar();
		G729.vaG729aInitVar();
		G711.g711InitVar();
		iLBC.initVar();
		Speex.initVar();
		
		prepareAudio();
		
		setAudioPlay(isReceive, isSend);
	}

	/**
	 * Builds an ECM session: audio only, full duplex, with isVoipRecord set. isECM is set to true
	 * whatever the argument holds.
	 */
	public Session(SipStackService sipService, boolean isECM, String callId) {
		this.sipService = sipService;
		this.callId = callId;
		this.isECM = true;
		this.isVoipRecord = true;
		this.isVideo = false;
		
		this.sipService.callManager.stopSound();
		
		if (this.sipService.GetSessionInfo(true, sessionInfo, callId) == false) {
			this.sipService.callManager.showToast("sessionInfo NULL!");
			this.sipService.callManager.initStatus();			
			return;
		}

		am = (AudioManager)sipService.getSystemService(Context.AUDIO_SERVICE);
		sipService.registerReceiver(scoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

		openSocket();
		
		Dtmf.initVar();
		G729.vaG729aInitVar();
		G711.g711InitVar();
		iLBC.initVar();
		Speex.initVar();
		
		prepareAudio();
		
		setAudioPlay(isReceive, isSend);		
	}		
	
	/**
	 * Starts the receive thread first, then the send thread with the possibly remapped codec, and
	 * only then gives the sender its remote address and port. Both threads keep running until
	 * unprepareAudio; setAudioPlay only pauses and resumes them.
	 */
	private void prepareAudio() {
		rtpAudioRecv = new RtpAudioRecv(this, rtpAudioSocket);	
		
		audioRecvThread = new Thread(rtpAudioRecv);
		audioRecvThread.start();

		int audioCodec = getAudioCodec();
		rtpAudioSend = new RtpAudioSend(this, rtpAudioSocket, audioCodec);
		audioSendThread = new Thread(rtpAudioSend);
		audioSendThread.start();

		rtpAudioSend.setDestination(sessionInfo.destRtpIp, sessionInfo.destAudioPort);
	}
	
	/**
	 * Clears the pause before stopping, so neither thread stays paused, then joins the sender and
	 * then the receiver, retrying a join that is interrupted. It also hides the audio layout and
	 * closes any open recording stream.
	 */
	private void unprepareAudio() {
		if (rtpAudioSend != null) {
			rtpAudioSend.setPaused(false);
			rtpAudioSend.setSending(false);
		}

		if (rtpAudioRecv != null) {
			saveCount = 0;
			rtpAudioRecv.setPaused(false);
			rtpAudioRecv.setReceiving(false);
		}

		boolean retry = true;
		if (audioSendThread != null) {
			retry = true;

			while (retry) {
				try {
					audioSendThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		if (audioRecvThread != null) {
			retry = true;

			while (retry) {
				try {
					audioRecvThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		sipService.hideAudioLayout();

		if (audioFilestream != null) {
			try {
				audioFilestream.close();
				audioFilestream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps only the five audio ids, and only when the ARIA setting is on and no conference is
	 * active. For example, audioCodec 8 with that setting on and no conference returns 58. Every
	 * other id, including video ids, comes back unchanged.
	 */
	private int getAudioCodec() {
		int audioCodec = sessionInfo.audioCodec;

		if ((sipService.streamInfo.isAriaSecurity == true) && (_Phone._getIsConference() == false)) {
			switch (sessionInfo.audioCodec) {
			case Session.CODEC_INFO_PCMU:
				audioCodec = Session.CODEC_INFO_PCMU_ARIA;
				break;
			case Session.CODEC_INFO_PCMA:
				audioCodec = Session.CODEC_INFO_PCMA_ARIA;
				break;
			case Session.CODEC_INFO_SPEEX:
				audioCodec = Session.CODEC_INFO_SPEEX_ARIA;
				break;
			case Session.CODEC_INFO_G729:
				audioCodec = Session.CODEC_INFO_G729_ARIA;
				break;
			case Session.CODEC_INFO_ILBC:
				audioCodec = Session.CODEC_INFO_ILBC_ARIA;
				break;
			}
		}

		return audioCodec;
	}

	/**
	 * Asks a freshly fetched AudioManager rather than the am field, so it also works when am was
	 * never set.
	 */
	public boolean getIsScoOn() {
		AudioManager am = (AudioManager)sipService.getSystemService(Context.AUDIO_SERVICE);
		return am.isBluetoothScoOn();
	}

	public String getPttSpeaker() {
		return pttSpeaker;
	}
	
	public boolean getIsVideo() {
		return isVideo;
	}
	
	public boolean getIsReceive() {
		return isReceive;
	}
	
	public boolean getIsSend() {
		return isSend;
	}
	
	public SessionInfo getSessionInfo() {
		return sessionInfo;
	}
	
	public String getCallId() {
		return callId;
	}
	
	public boolean getIsPtt() {
		return isPtt;
	}
	
	public boolean getIsChannelMode() {
		return isChannelMode;
	}
	
	public boolean getIsControlMenuBluetoothMode() {
		return sipService.chInfo.isBluetoothMode;
	}
	
	public boolean getIsHold() {
		return isHold;
	}
	
	public boolean getIsVoipRecord() {
		return isVoipRecord;
	}
	
	public boolean getIsListen() {
		return isListen;
	}
	
	public boolean getIsCCTV() {
		return isCCTV;
	}
	
	public boolean getIsECM() {
		return isECM;
	}	
	
	public boolean getIsBtAudioConnected() {
		return sipService.isBtAudioConnected;
	}

	public boolean getIsBtControlConnected() {
		return sipService.isBtControlConnected;
	}
	
	public boolean getIsSessionClosing() {
		return isSessionClosing;
	}
	
	public void onRecvSipMsg(int msgCode) {
	}

	/**
	 * Brings audio in line with the direction flags. When both are off it drops SCO and audio
	 * focus, stops the player and recorder threads, and pauses the receiver and sender as the
	 * arguments say. Otherwise it takes focus, turns SCO on when allowed, and rebuilds the player
	 * and recorder before setting the pauses.
	 */
	public void setAudioPlay(boolean isListen, boolean isSpeak) {
		if ((isListen == false) && (isSpeak == false)) {
			abandonAudioFocus();
		} else {
			requestAudioFocus();
		}

		// The branch is chosen by the fields isReceive and isSend, not by the parameters. Every
		// caller in this class passes those same fields, so both agree. The parameter isListen
		// shadows the field of that name.
		if ((isReceive == false) && (isSend == false)) {
			if (canBluetoothScoOn()) {
				setBluetoothScoOn(false);				
			}
			
			if ((isPtt == true) && (isVideo == false)) {
				sipService.hideAudioLayout();
				Intent updateIntent = new Intent("com.dortevo.UpdateSoftBtn");
				sipService.sendBroadcast(updateIntent);			
			}
	
			// With touch input off, the audio play mode is restored: 3 only when a Bluetooth
			// device is connected and the channel is in Bluetooth mode, otherwise 2.
			if (sipService.isTouchEnable == false) {
				sipService.hideBlackLayout();
				
				if ((sipService.isBtAudioConnected == false) && (sipService.isBtControlConnected == false)) {
					sipService.callManager.changeAudioPlayMode(2);
				} else {
					if (sipService.chInfo.isBluetoothMode == true) {
						sipService.callManager.changeAudioPlayMode(3);
					} else {
						sipService.callManager.changeAudioPlayMode(2);
					}
				}
			}
	
			// audioPlayThread is always set together with rtpAudioPlay, so the join has a thread.
			// Clearing the pause before stopping means the player does not stay paused.
			if (rtpAudioPlay != null) {
				rtpAudioPlay.setPaused(false);
				rtpAudioPlay.setPlaying(false);
				boolean retry = true;
	
				while (retry) {
					try {
						audioPlayThread.join();
						retry = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
	
				rtpAudioPlay = null;
			}
			
			// The receive thread keeps running and is only paused, so it can resume without new
			// sockets or threads.
			if (isListen == false) {
				rtpAudioRecv.setPaused(true);	
			} else {
				rtpAudioRecv.setPaused(false);	
			}
	
			if (rtpAudioRecord != null) {
				rtpAudioRecord.setPaused(false);
				rtpAudioRecord.setRecording(false);
				boolean retry = true;
	
				while (retry) {
					try {
						audioRecordThread.join();
						retry = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
	
				rtpAudioRecord = null;
			}
	
			// The sender is only paused here, never stopped, so setMicMute and the next active
			// call can resume it.
			if (isSpeak == false) {
				rtpAudioSend.setPaused(true);	
			} else {
				rtpAudioSend.setPaused(false);	
			}
		} else {
			if (canBluetoothScoOn()) {
				Log.i("EVERYTALK", "Bluetooth Mode");
				setBluetoothScoOn(true);
			} else {
				Log.i("EVERYTALK", "Not Bluetooth Mode");
			}
			
			// Layouts and the playback-mode change are skipped while isPublicCalling is set; in
			// that case the player is also left paused below.
			if (sipService.callManager.isPublicCalling == false) {
				if ((isPtt == true) && (isVideo == false)) {
					sipService.showAudioLayout();
					
					Intent startIntent = new Intent("com.dortevo.AnimationStart");
					sipService.sendBroadcast(startIntent);
				}
	
				// Touch
				if ((sipService.isTouchEnable == false) && (sipService.pttKeyMethod != 2) && (sipService.pttKeyMethod != 1)) {
					sipService.showBlackLayout();
					
					if (sipService.callManager.session != null) {
						sipService.callManager.session.changeAudioPlayMode(1);
					}
				}
			}
			
			// Every active transition builds a new player and recorder thread, so any earlier
			// ones are stopped and joined first.
			if (rtpAudioPlay != null) {
				rtpAudioPlay.setPaused(false);
				rtpAudioPlay.setPlaying(false);
				boolean retry = true;
	
				while (retry) {
					try {
						audioPlayThread.join();
						retry = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			rtpAudioPlay = new RtpAudioPlay(this);
	
			audioPlayThread = new Thread(rtpAudioPlay);
			audioPlayThread.start();
			
			// During public calling the new player is stopped and paused at once, so no received
			// audio is heard. Otherwise it plays only when listening.
			if (sipService.callManager.isPublicCalling == true) {
				rtpAudioPlay.setPlaying(false);
				rtpAudioPlay.setPaused(true);
			} else {
				if (isListen == false) {
					rtpAudioPlay.setPaused(true);	
				} else {
					rtpAudioPlay.setPaused(false);	
				}
			}
			
			if (isListen == false) {
				rtpAudioRecv.setPaused(true);	
			} else {
				rtpAudioRecv.setPaused(false);	
			}
	
			if (rtpAudioRecord != null) {
				rtpAudioRecord.setPaused(false);
				rtpAudioRecord.setRecording(false);
				boolean retry = true;
	
				while (retry) {
					try {
						audioRecordThread.join();
						retry = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// The recorder is rebuilt on every active transition. It and the sender are paused
			// when not speaking, so a receive-only PTT turn records nothing.
			rtpAudioRecord = new RtpAudioRecord(this);
	
			audioRecordThread = new Thread(rtpAudioRecord);
			audioRecordThread.start();	
			
			if (isSpeak == false) {
				rtpAudioRecord.setPaused(true);	
			} else {
				rtpAudioRecord.setPaused(false);	
			}
	
			if (isSpeak == false) {
				rtpAudioSend.setPaused(true);	
			} else {
				rtpAudioSend.setPaused(false);	
			}
		}
	}
	
	/**
	 * Returns -1 when there is no player or it has no AudioTrack yet. Otherwise it returns the
	 * stream the current track was built on.
	 */
	public int getStreamType() {
		int streamType = -1;
		
		if (rtpAudioPlay != null) {
			if (rtpAudioPlay.track != null) {
				streamType = rtpAudioPlay.streamType;
			}
		}
		
		return streamType;
	}
	
	/**
	 * Voice-call stream unless no Bluetooth device is connected and either this is PTT in
	 * Bluetooth mode, or a non-PTT video call. For example, a video call with no Bluetooth gets
	 * the music stream, while the same call with a headset connected stays on voice call.
	 */
	public int getAudioStreamType() {
		int streamType = AudioManager.STREAM_VOICE_CALL;
		
		if ((getIsBtAudioConnected() == false) && (getIsBtControlConnected() == false)) {
			if (isPtt == true) {
				if (getIsControlMenuBluetoothMode() == true) {
					streamType = AudioManager.STREAM_MUSIC;
				}
			} else {
				if (isVideo == true) {
					streamType = AudioManager.STREAM_MUSIC;
				}
			}
		}
		
		return streamType;
	}	

	/**
	 * True only with a Bluetooth audio or control device connected and the same mode test as
	 * getAudioStreamType. Those exact cases get the voice-call stream routed over SCO.
	 */
	public boolean canBluetoothScoOn() {
		boolean result = false;
		
		if ((getIsBtAudioConnected() == true) || (getIsBtControlConnected() == true)) {
			if (isPtt == true) {
				if (getIsControlMenuBluetoothMode() == true) {
					result = true;
				}
			} else {
				if (isVideo == true) {
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Mode 1 or 3 keeps or moves playback onto the voice-call stream, with 3 also turning SCO on
	 * when it is off. Any other mode moves playback to the music stream with SCO off. Changing
	 * stream rebuilds the AudioTrack at 8000 Hz, mono, 16-bit, with the player's buffer size.
	 * Around the swap, the player is paused only if it was running, then restored to the state it
	 * was found in.
	 */
	public void changeAudioPlayMode(int mode) {
		if (rtpAudioPlay != null) {
			if (rtpAudioPlay.track != null) {
				int streamType = rtpAudioPlay.streamType;
				
				if (streamType == AudioManager.STREAM_VOICE_CALL) {
					if (mode == 3) {
						if (am.isBluetoothScoOn() == false) {
							setBluetoothScoOn(true);
						}
					} else if (mode == 1) {
						setBluetoothScoOn(false);
					} else {
						setBluetoothScoOn(false);
						boolean isPaused = rtpAudioPlay.isPaused();
						
						if (isPaused == false) {
							rtpAudioPlay.setPaused(true);	
						}
						
						// On the voice-call track, an IllegalStateException from flush, stop or
						// release is ignored, so the new track is built anyway.
						try {
							rtpAudioPlay.track.flush();			
							rtpAudioPlay.track.stop();							
							rtpAudioPlay.track.release();
						} catch (IllegalStateException e) {
						}
						
						rtpAudioPlay.track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, rtpAudioPlay.trBufSize, AudioTrack.MODE_STREAM);
						rtpAudioPlay.streamType = AudioManager.STREAM_MUSIC;
						rtpAudioPlay.track.play();
						
						if (isPaused == false) {
							rtpAudioPlay.setPaused(false);	
						}
					}
				} else if (streamType == AudioManager.STREAM_MUSIC) {
					// A music-stream track is left alone for mode 2. Modes 1 and 3 both rebuild it
					// on the voice-call stream.
					if (mode != 2) {
						boolean isPaused = rtpAudioPlay.isPaused();
						
						if (isPaused == false) {
							rtpAudioPlay.setPaused(true);	
						}
						
						rtpAudioPlay.track.flush();			
						rtpAudioPlay.track.stop();							
						rtpAudioPlay.track.release();
					
						rtpAudioPlay.track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, rtpAudioPlay.trBufSize, AudioTrack.MODE_STREAM);
						rtpAudioPlay.streamType = AudioManager.STREAM_VOICE_CALL;
						rtpAudioPlay.track.play();
						
						if (isPaused == false) {
							rtpAudioPlay.setPaused(false);	
						}
						
						if (mode == 3) {	
							if (am.isBluetoothScoOn() == false) {
								setBluetoothScoOn(true);
							}
						}
					}
				}
			}
		}
	}	
	
	/**
	 * Pauses or resumes both capture and sending. Needs rtpAudioRecord, which exists only after
	 * setAudioPlay has taken the active branch.
	 */
	public void setMicMute(boolean isMute) {
		rtpAudioRecord.setPaused(isMute);
		rtpAudioSend.setPaused(isMute);
	}
	
	public void setZoom(int scale) {
		if (rtpVideoRecord != null) { 
			rtpVideoRecord.setZoom(scale);
		}
	}	  
	
	/**
	 * Acts only when this device is sending, or receiving with the receive view shown. It starts
	 * LockToastActivity when the keyguard is locked on API 21 or later. Otherwise it starts the
	 * large video activity only when isVideoLarge is set.
	 */
	public void openScreen() {
		if (((sipService.isHidePttReceiveView == false) && (isReceive == true)) || (isSend == true)) {
			KeyguardManager myKeyManager = (KeyguardManager)sipService.getSystemService(Context.KEYGUARD_SERVICE);
			
			if ((Build.VERSION.SDK_INT >= 21) && myKeyManager.inKeyguardRestrictedInputMode()) {
				Intent in = new Intent(sipService, LockToastActivity.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				sipService.startActivity(in);	
			} else if (sipService.chInfo.isVideoLarge == true) {
				Intent in = new Intent(sipService, EveryTalk.class);
				in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				sipService.startActivity(in);
			}
		}
	}
	
	/**
	 * Opens the encoder first, then builds the recorder and player views on the main thread. The
	 * constructors poll for those two fields to become non-null.
	 */
	private void prepareVideo() {
		if (isVideo == true) { 
			if (isCCTV == true) {
				FFmpeg.openFFmpeg(Session.VIDEO_SIZE_VGA, 1536000);
			} else {
				int videoBitrate = 512000;

				// Bitrate settings 1 to 6 map to 1024000, 768000, 512000, 256000, 128000 and 64000
				// bps. Any other setting keeps the 512000 default, the same as setting 3.
				switch (sipService.streamInfo.videoBitrate) {
                case 1:
                	videoBitrate = 1024000;
                	break;
                case 2:
                	videoBitrate = 768000;
                	break;
                case 3:
                	videoBitrate = 512000;
                	break;
                case 4:
                	videoBitrate = 256000;
                	break;
                case 5:
                	videoBitrate = 128000;
                	break;
                case 6:
                	videoBitrate = 64000;
                	break;	
				}
				
				FFmpeg.openFFmpeg(Session.VIDEO_SIZE_CIF, videoBitrate);
			}

			Handler h = new Handler(sipService.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					rtpVideoRecord = new RtpVideoRecord(sipService, Session.this, rtpVideoSocket, sessionInfo.destRtpIp, sessionInfo.destVideoPort, isPtt, isCCTV); 
					rtpVideoPlay = new RtpVideoPlay(sipService, Session.this, rtpVideoSocket);

					// PTT always puts the local view in myView. VoIP puts it there only while
					// isNormalViewVoip is true, and otherwise swaps the two views, the same
					// placement changeVideo produces.
					if (isPtt == true) {
						sipService.videoPtt.myView.addView(rtpVideoRecord);
						sipService.videoPtt.othersView.addView(rtpVideoPlay);
					} else {
						if (isNormalViewVoip == true) {
							sipService.videoVoip.myView.addView(rtpVideoRecord);
							sipService.videoVoip.othersView.addView(rtpVideoPlay);
						} else {
							sipService.videoVoip.myView.addView(rtpVideoPlay);
							sipService.videoVoip.othersView.addView(rtpVideoRecord);
						}
					}					
				}
			});
		}
	}
	
	/**
	 * Runs on the main thread, so close() returns before the video threads have stopped. Views are
	 * removed from the containers that the current isNormalViewVoip says they are in. For that
	 * reason changeVideo must keep that flag in step with where it moves them.
	 */
	private void unprepareVideo() {
		if (isVideo == true) {
			Handler h = new Handler(sipService.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					if (rtpVideoRecord != null) {
						if (isPtt == true) {
							sipService.videoPtt.myView.removeView(rtpVideoRecord);
						} else {
							if (isNormalViewVoip == true) {
								sipService.videoVoip.myView.removeView(rtpVideoRecord);
							} else {
								sipService.videoVoip.othersView.removeView(rtpVideoRecord);
							}
						}					
					}
					
					if (rtpVideoPlay != null) {
						if (isPtt == true) {
							sipService.videoPtt.othersView.removeView(rtpVideoPlay);
						} else {
							if (isNormalViewVoip == true) {
								sipService.videoVoip.othersView.removeView(rtpVideoPlay);
							} else {
								sipService.videoVoip.myView.removeView(rtpVideoPlay);
							}
						}					
					}
		
					boolean retry = true;
					
					// Each video thread has its running flag cleared and its pause cleared before
					// the join. The single send thread is joined first, then the read and draw
					// threads of the player.
					if (rtpVideoRecord != null) {
						rtpVideoRecord.videoRtpSend.setRunning(false);
						rtpVideoRecord.videoRtpSend.setPaused(false);
						
						retry = true;
						while (retry == true) {
							try {
								rtpVideoRecord.videoRtpSend.join();
								retry = false;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}					  
					}
					
					if (rtpVideoPlay != null) {
						rtpVideoPlay.videoRtpRead.setRunning(false);
						rtpVideoPlay.videoRtpDraw.setRunning(false);
						rtpVideoPlay.videoRtpRead.setPaused(false);
						rtpVideoPlay.videoRtpDraw.setPaused(false);
						
						retry = true;
						while (retry == true) {
							try {
								rtpVideoPlay.videoRtpRead.join();
								retry = false;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}					  

						retry = true;
						while (retry == true) {
							try {
								rtpVideoPlay.videoRtpDraw.join();
								retry = false;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}					
					}
					
			    	// The encoder is closed only after every video thread has been joined.
			    	FFmpeg.closeFFmpeg();
					
			    	sipService.hideVideoLayout(isPtt);		    	
					saveCount = 0;
				}
			});
		}
	}
	
	/**
	 * Builds the ongoing floor notification. Speaker and icon come from pttSpeaker, where empty
	 * means this device holds the floor. The label comes from the session's number. A number
	 * starting with '*' is a one-to-one PTT: outgoing, the '*' is stripped (for example "*1234"
	 * gives "1234"); incoming, callerTelNo is used, and the name shown is that peer's. For a group
	 * or channel, the name shown is the current speaker's.
	 */
	private void indicatePttKey() {
		String speaker = getPttSpeaker();
		boolean isMyTurn, isOnePtt;
		isMyTurn = isOnePtt = false;
		
		int icon = R.drawable.speaker_in;
		
		if (speaker.isEmpty() == true) {
			isMyTurn = true;
			icon = R.drawable.speaker_out;
		}

		String callNo;
		if (sessionInfo.callType.equals("O") == true) {
			callNo = sessionInfo.calledNumber;
		} else {
			callNo = sessionInfo.displayName;
		}
		
		String name;
		
		if (callNo.charAt(0) == '*') {
			isOnePtt = true;

			if (sessionInfo.callType.equals("O") == true) {
				callNo = callNo.substring(1);
			} else {
				callNo = sessionInfo.callerTelNo;
			}
			
			name = Util.getUserName(sipService, callNo);
		} else {
			name = Util.getUserName(sipService, speaker);
		}
		
		// The three notifications differ only in the status and ticker string resources: private,
		// channel or group.
		if (isOnePtt == true) {
			notification = new Notification.BigTextStyle(new Notification.Builder(sipService)
		        .setContentTitle(sipService.getResources().getString(R.string.speaker_info))
		        .setContentText(sipService.getResources().getString(R.string.status_private) + callNo + (isMyTurn == true ? sipService.getResources().getString(R.string.ptt_speaking_1) : sipService.getResources().getString(R.string.ptt_speaker) + name)) 
		        .setSmallIcon(icon)
		        .setTicker(sipService.getResources().getString(R.string.speaker_private_info) + callNo + (isMyTurn == true ? sipService.getResources().getString(R.string.ptt_speaking_1) : sipService.getResources().getString(R.string.ptt_speaker) + name))
		        .setLargeIcon(BitmapFactory.decodeResource(sipService.getResources(), icon)))
		        .setSummaryText(isMyTurn == true ?sipService.getResources().getString(R.string.ptt_speaking_2) : name + sipService.getResources().getString(R.string.ptt_listening))
		        .bigText(sipService.getResources().getString(R.string.status_private) + callNo)
		        .build();
		} else {
			if (isChannelMode == true) {
				notification = new Notification.BigTextStyle(new Notification.Builder(sipService)
			        .setContentTitle(sipService.getResources().getString(R.string.speaker_info))
			        .setContentText(sipService.getResources().getString(R.string.status_channel) + callNo + (isMyTurn == true ? sipService.getResources().getString(R.string.ptt_speaking_1) : sipService.getResources().getString(R.string.ptt_speaker) + name)) 
			        .setSmallIcon(icon)
			        .setTicker(sipService.getResources().getString(R.string.speaker_channel_info) + callNo + (isMyTurn == true ? sipService.getResources().getString(R.string.ptt_speaking_1) : sipService.getResources().getString(R.string.ptt_speaker) + name))
			        .setLargeIcon(BitmapFactory.decodeResource(sipService.getResources(), icon)))
			        .setSummaryText(isMyTurn == true ?sipService.getResources().getString(R.string.ptt_speaking_2) : name + sipService.getResources().getString(R.string.ptt_listening))
			        .bigText(sipService.getResources().getString(R.string.status_channel) + callNo)
			        .build();
			} else {
				notification = new Notification.BigTextStyle(new Notification.Builder(sipService)
			        .setContentTitle(sipService.getResources().getString(R.string.speaker_info))
			        .setContentText(sipService.getResources().getString(R.string.status_group) + callNo + (isMyTurn == true ? sipService.getResources().getString(R.string.ptt_speaking_1) : sipService.getResources().getString(R.string.ptt_speaker) + name)) 
			        .setSmallIcon(icon)
			        .setTicker(sipService.getResources().getString(R.string.speaker_group_info) + callNo + (isMyTurn == true ? sipService.getResources().getString(R.string.ptt_speaking_1) : sipService.getResources().getString(R.string.ptt_speaker) + name))
			        .setLargeIcon(BitmapFactory.decodeResource(sipService.getResources(), icon)))
			        .setSummaryText(isMyTurn == true ?sipService.getResources().getString(R.string.ptt_speaking_2) : name + sipService.getResources().getString(R.string.ptt_listening))
			        .bigText(sipService.getResources().getString(R.string.status_group) + callNo)
			        .build();
			}
		}
		
		// Always posts under the same fixed id that setVideoMode cancels, so each floor change
		// replaces the last notice instead of adding one.
		notifyManager.notify(-65531, notification);
	}
	
	/**
	 * Brings screens, notification and video threads in line with the direction flags, then ends
	 * by calling setVideoPlay. Audio-only sessions only post or cancel the PTT notification.
	 */
	private void setVideoMode(boolean isPlay, boolean isRecord) {		
			if (isVideo == true) {
					if ((isPlay == true) || (isRecord == true)) {
						if (isPtt == true && sipService.callManager.isPublicCalling == false) {
							Intent startIntent = new Intent("com.dortevo.AnimationStart");
							sipService.sendBroadcast(startIntent);
							
							// Checked in order. First, receiving with video receive mode off gives
							// the audio layout (or only the control buttons when the receive view
							// is hidden). Next, sending with video send mode off also gives the
							// audio layout, and receiving while the speaker sends no video is
							// handled like the first case. Only when none of these applies is the
							// video layout shown.
							if (isChannelMode == true) {
								openScreen();
								indicatePttKey();
								
								if ((isPlay == true) && (sipService.chInfo.isVideoRecvMode == false)) {
									sipService.hideVideoLayout(isPtt);
									
									if (sipService.isHidePttReceiveView == false) {
										sipService.showAudioLayout();
									} else {
										sipService.controlMenu.showBtnLayout();
									}
								} else if ((isRecord == true) && (sipService.chInfo.isVideoSendMode == false)) {
									sipService.hideVideoLayout(isPtt);	
									sipService.showAudioLayout();
								} else if ((isPlay == true) && (isOthersVideoSend == false)) {
									sipService.hideVideoLayout(isPtt);	
									
									if (sipService.isHidePttReceiveView == false) {
										sipService.showAudioLayout();
									} else {
										sipService.controlMenu.showBtnLayout();
									}
								} else {
									sipService.hideAudioLayout();
									
									if ((sipService.isHidePttReceiveView == false) || (isRecord == true)) {
										sipService.showVideoLayout(isPtt);
									}
								}
							} else {
								indicatePttKey();
								sipService.showVideoLayout(isPtt);
							}
						} else if (sipService.callManager.isPublicCalling == false){
							sipService.showVideoLayout(isPtt);
						}
					} else {	
						// Both directions off: reset the save counter, hide every layout and
						// remove the notification.
						saveCount = 0;
						
						sipService.hideVideoLayout(isPtt);
						sipService.hideAudioLayout();
						sipService.hideBlackLayout();
	
						notifyManager.cancel(-65531);
						
						// The soft-button update goes out 150 ms later on its own thread, so this
						// method does not wait for it.
						new Thread(new Runnable() {
							@Override
							public void run() { 
								try {
									Thread.sleep(150);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								Intent updateIntent = new Intent("com.dortevo.UpdateSoftBtn");
								sipService.sendBroadcast(updateIntent);
							}
						}).start();						
					}
					
					setVideoPlay(isPlay, isRecord);
			} else {
				if ((isPlay == true) || (isRecord == true)) {
					if (isPtt == true) {
						indicatePttKey();
					}
				} else {	
					saveCount = 0;

					notifyManager.cancel(-65531);					
				}
			}
		
	}
	
	/**
	 * In channel-mode PTT, received video stays paused while video receive mode is off, or while
	 * receiving from a speaker who sends no video. Outgoing video stays paused while video send
	 * mode is off. In every other session each side is paused exactly when its direction flag is
	 * false.
	 */
	public void setVideoPlay(boolean isPlay, boolean isRecord) {
		if (rtpVideoPlay != null) {
			if ((isPtt == true) && (isChannelMode == true)) {
				if (sipService.chInfo.isVideoRecvMode == false) {
					rtpVideoPlay.videoRtpRead.setPaused(true);	
					rtpVideoPlay.videoRtpDraw.setPaused(true);						
				} else if ((isPlay == true) && (isOthersVideoSend == false)) {
					rtpVideoPlay.videoRtpRead.setPaused(true);	
					rtpVideoPlay.videoRtpDraw.setPaused(true);	
				} else {
					rtpVideoPlay.videoRtpRead.setPaused(!isPlay);	
					rtpVideoPlay.videoRtpDraw.setPaused(!isPlay);	
				}
			} else {
				rtpVideoPlay.videoRtpRead.setPaused(!isPlay);	
				rtpVideoPlay.videoRtpDraw.setPaused(!isPlay);	
			}
		}
		
		if (rtpVideoRecord != null) {
			if ((isPtt == true) && (isChannelMode == true) && (sipService.chInfo.isVideoSendMode == false)) {
				rtpVideoRecord.videoRtpSend.setPaused(true);	
			} else {
				rtpVideoRecord.videoRtpSend.setPaused(!isRecord);	
			}
		}
	}
	
	/**
	 * Tells the PTT server whether this channel member wants video ("T" or "F") by sending one
	 * datagram from the video socket to destVideoPort on a new thread, so the caller never waits
	 * on the socket. While receiving, it then shows or hides video to match the new mode.
	 */
	public void updateVideoRecvStatus() {
		if (isChannelMode == true) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String sendMsg;
					
					IpAddress ip = new IpAddress(sipService.regInfo.pttServerIp);
					
					if (sipService.chInfo.isVideoRecvMode == true) {
						sendMsg = "PTT VRTP Port Change|" + sipService.regInfo.myTelNo + "|T|0|";
					} else {
						sendMsg = "PTT VRTP Port Change|" + sipService.regInfo.myTelNo + "|F|0|";
					}
		        	
					byte[] sendBuf = sendMsg.getBytes();
		        	final UdpPacket sendUp = new UdpPacket(sendBuf, sendBuf.length, ip, sessionInfo.destVideoPort);
		        	
					try {
						if(rtpVideoSocket != null) {
							rtpVideoSocket.send(sendUp);
							Log.i("EVERYTALK", "Keep Alive Video Port");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}				
			}).start();
				
			if (isReceive == true) {
				if (sipService.chInfo.isVideoRecvMode == false) {
					sipService.hideVideoLayout(isPtt);
				} else {
					if (sipService.isHidePttReceiveView == false) {
						sipService.showVideoLayout(isPtt);
					}
				}
				
				setVideoPlay(isReceive, isSend);
				setVideoMode(isReceive, isSend);
			}
		}
	}
	
	/**
	 * Swaps the local and remote VoIP views between the two containers and flips isNormalViewVoip.
	 * unprepareVideo relies on that flag to find the views. PTT sessions leave view placement to
	 * the PTT video screen.
	 */
	public void changeVideo() {
		if (isVideo == true) {
			if (isPtt == true) {
				sipService.videoPtt.changeVideo();	
			} else {
				sipService.videoVoip.alphaView.setAlpha(1.0f);
				
				if (isNormalViewVoip == true) {					
					sipService.videoVoip.myView.removeView(rtpVideoRecord);
					sipService.videoVoip.othersView.removeView(rtpVideoPlay);
					
					sipService.videoVoip.myView.addView(rtpVideoPlay);
					sipService.videoVoip.othersView.addView(rtpVideoRecord);
				} else {
					sipService.videoVoip.myView.removeView(rtpVideoPlay);
					sipService.videoVoip.othersView.removeView(rtpVideoRecord);
					
					sipService.videoVoip.myView.addView(rtpVideoRecord);
					sipService.videoVoip.othersView.addView(rtpVideoPlay);
				}
				
				isNormalViewVoip = !isNormalViewVoip;
				
				sipService.videoVoip.changeVideo();
			}
		}
	}
	
	/**
	 * Only the VoIP camera flag is toggled here. PTT leaves it unchanged and switches the camera
	 * through the recorder only.
	 */
	public void changeCamera() {
		if ((isVideo == true) && (isSend == true)) {
			if (isPtt == false) {
				isFrontCameraVoip = !isFrontCameraVoip;
			}
	
			rtpVideoRecord.changeCamera();	
		}
	}
	
	/**
	 * Sends the digits through sipService.SendInfo rather than as RTP packets.
	 */
	public void sendDtmfNo(String dtmfNumber) {
		sipService.SendInfo(false, this.callId, dtmfNumber);
	}
	
	/**
	 * Sends one in-band event as ten RTP packets: the first has the marker bit set, durations rise
	 * by 160 per packet from 160 to 1280, and the last three repeat the end packet at 1280. PTT
	 * sessions send nothing.
	 */
	public void sendDtmfNo(int dtmfNum) {
		if (isPtt == false) {
			sendDtmf(true, dtmfNum, 160, false);
			sendDtmf(false, dtmfNum, 320, false);
			sendDtmf(false, dtmfNum, 480, false);
			sendDtmf(false, dtmfNum, 640, false);
			sendDtmf(false, dtmfNum, 800, false);
			sendDtmf(false, dtmfNum, 960, false);
			sendDtmf(false, dtmfNum, 1120, false);
			sendDtmf(false, dtmfNum, 1280, true);
			sendDtmf(false, dtmfNum, 1280, true);
			sendDtmf(false, dtmfNum, 1280, true);
		}
	}
	
	/**
	 * Dtmf.getPacket fills a 16-byte packet, which goes out through the audio send thread's
	 * socket.
	 */
	private void sendDtmf(boolean marker, int number, int duration, boolean end) {
		byte[] packet = new byte[16];
		
		Dtmf.getPacket(packet, marker, number, duration, end);
		rtpAudioSend.sendDtmfPacket(packet);
	}
	
	/**
	 * Tears the session down in order. An active PTT hold is released and cleared first, then the
	 * inform thread, timers, sockets and receiver are stopped. Video and audio teardown and SCO
	 * shutdown follow, and last the port offset and call status are reset. isSessionClosing blocks
	 * pttKeyEvent for the whole run.
	 */
	public void close() {
		isSessionClosing = true;
		
		if (isPtt == true) {
			// Releasing while holding waits out the one-second minimum hold in pttKeyReleaseAct.
			// It then gives the release request 500 ms before pttKeyFree forces the idle state.
			if (isHold == true) {
				pttKeyReleaseAct();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				pttKeyFree();
			}

			// The inform socket is closed and cleared before its thread is joined. Because it is
			// cleared, closeSocket later skips it.
			if (rtcpInformSocket != null) {
				rtcpInformSocket.close();
				rtcpInformSocket = null;
			}

			if (sipInform != null) {
				sipInform.setRunning(false);
						
				boolean retry = true;				
								
				while (retry) {
					try {
						sipInformThread.join();
						retry = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			if (pttKeyAliveTimer != null) {
				pttKeyAliveTimer.cancel();
				pttKeyAliveTimer = null;
			}
		  	 
			pttKeyCheckTimerFree();

			if (pttKeyHoldTimer != null) {
				pttKeyHoldTimer.cancel();
				pttKeyHoldTimer = null;
			}
		  	 
			if (pttKeyReleaseTimer != null) {
				pttKeyReleaseTimer.cancel();
				pttKeyReleaseTimer = null;
			}

			if (isChannelMode == true) {
				sipService.controlMenu.hideBtnLayout();
				sipService.callManager.broadcastChannelInfo(32);
			} else {
				sipService.controlMenuPtt.hideBtnLayout();	
			}
		}

		closeSocket();
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, which happens when a constructor returned early.
		try {
			sipService.unregisterReceiver(scoStateReceiver);	
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		// unprepareVideo only posts its work to the main thread. The audio teardown below
		// therefore runs while video may still be stopping.
		unprepareVideo();

		unprepareAudio();

		if (am.isBluetoothScoOn()) {					
			setBluetoothScoOn(false);
		}
		
		boolean retry;
		
		if (rtpAudioPlay != null) {
			rtpAudioPlay.setPaused(false);
			rtpAudioPlay.setPlaying(false);	
		}
		
		if (audioPlayThread != null) {
			retry = true;

			while (retry) {
				try {
					audioPlayThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}					
		}	

		if (rtpAudioRecord != null) {
			rtpAudioRecord.setPaused(false);
			rtpAudioRecord.setRecording(false);
		}
		
		if (audioRecordThread != null) {
			retry = true;

			while (retry) {
				try {
					audioRecordThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}					
		}

		// Rotate the local port offset for the next session
		CallManager.addPortNo = CallManager.addPortNo + 2;
		
		// Offsets run 0, 2, 4 … 40 and then wrap to 0, so 21 port pairs are used in turn. For
		// example, after a session at offset 40 the next session uses 0.
		if (CallManager.addPortNo > 40) {
			CallManager.addPortNo = 0;
		}

		sipService.callManager.initStatus();
		
		// Cleared only after call status is reset, so pttKeyEvent ignores messages until teardown
		// has finished.
		isSessionClosing = false;
		
		Log.i("EVERYTALK", "Session Closed!!");
	}
	
	/**
	 * Created only by the PTT constructor. Every PTT inform, and every hold, release and location
	 * request, goes through it.
	 */
	private SipInform sipInform = null;
	private Thread sipInformThread = null;

	/**
	 * Sends one inform off the calling thread. param[0] is the code and param[1] == 1 attaches
	 * sipService.currentLocation; any other value sends no location.
	 */
	private class sendPttKeyTask extends AsyncTask<Integer, Void, Void> {
	    @Override
	    protected Void doInBackground(Integer...param) {
	    	if (param[1] == 1) {
	    		sipInform.sendInform(param[0], groupNo, sipService.regInfo.myTelNo, sipService.currentLocation);
	    	} else {
	    		sipInform.sendInform(param[0], groupNo, sipService.regInfo.myTelNo, null);
	    	}
	    	
	    	return null;
	    }
	}
	
	/**
	 * Requests the floor with code 8 when video is to be sent, or code 1 otherwise. Channel mode
	 * decides this by its video send setting and other sessions by isVideo. isMyVideoSend is
	 * updated to match the request.
	 */
	private void sendPttKeyHold() {
		if (isChannelMode == true) {
			if (sipService.chInfo.isVideoSendMode == true) {
				new sendPttKeyTask().execute(8, 1);
				
				if (isMyVideoSend == false) {
					isMyVideoSend = true;
				}
			} else {
				new sendPttKeyTask().execute(1, 1);
				
				if (isMyVideoSend == true) {
					isMyVideoSend = false;
				}
			}
		} else {
			if (isVideo == true) {
				new sendPttKeyTask().execute(8, 1);
				
				if (isMyVideoSend == false) {
					isMyVideoSend = true;
				}
			} else {
				new sendPttKeyTask().execute(1, 1);
				
				if (isMyVideoSend == true) {
					isMyVideoSend = false;
				}
			}
		}
	}
	
	/**
	 * Same code choice as sendPttKeyHold, but with no location and without touching isMyVideoSend.
	 * It is called every 5 seconds while the floor is held.
	 */
	private void sendPttKeyHoldAlive() {
		if (isChannelMode == true) {
			if (sipService.chInfo.isVideoSendMode == true) {
				new sendPttKeyTask().execute(8, 0);
			} else {
				new sendPttKeyTask().execute(1, 0);
			}
		} else {
			if (isVideo == true) {
				new sendPttKeyTask().execute(8, 0);
			} else {
				new sendPttKeyTask().execute(1, 0);
			}
		}
	}
	
	/**
	 * Records the press time and replaces any earlier hold timer. It then sends a hold request at
	 * once and every 500 ms after that, for as long as the floor has not been granted. Granting
	 * (case 3), denial (case 4), release and pttKeyFree each cancel this timer.
	 */
	private void pttKeyHoldAct() {
		pttKeyTimeTick = android.os.SystemClock.elapsedRealtime();
		
		if (pttKeyHoldTimer != null) {
		  	 pttKeyHoldTimer.cancel();
		  	 pttKeyHoldTimer = null;
		}

		pttKeyHoldTimer = new Timer();
		pttKeyHoldTask = new TimerTask() {
			@Override
			public void run() {
				if (isHold == false) {
					sendPttKeyHold();
				}
			}
		};
		
		pttKeyHoldTimer.schedule(pttKeyHoldTask, 0, 500);	
	}	
	
	/**
	 * Waits in 50 ms steps until one second has passed since the press; a release 300 ms after the
	 * press waits about 700 ms. A hold timer that still exists means no reply has come, so
	 * cancelling it is enough. Otherwise a release timer sends code 2 every 500 ms while the floor
	 * is still held, until the server confirms in case 3.
	 */
	private void pttKeyReleaseAct() {		
		while ((android.os.SystemClock.elapsedRealtime() - pttKeyTimeTick) < 1000) {
			try {
				Thread.sleep(50);			
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
				
		if (pttKeyHoldTimer != null) {
			pttKeyHoldTimer.cancel();
			pttKeyHoldTimer = null;
		} else {
			if (pttKeyReleaseTimer != null) {
				pttKeyReleaseTimer.cancel();
				pttKeyReleaseTimer = null;
			}

			pttKeyReleaseTimer = new Timer();
			pttKeyReleaseTask = new TimerTask() {
				@Override
				public void run() {
					if (isHold == true) {
						new sendPttKeyTask().execute(2, 0);
					}
				}
			};
			
			pttKeyReleaseTimer.schedule(pttKeyReleaseTask, 0, 500);	
		}
	}	
	
	/**
	 * While holding, resends the hold so the server gets the current video choice, then refreshes
	 * the screens.
	 */
	public void changePttKeyHoldStatus() {
		if ((isPtt == true) && (isHold == true)) {
			sendPttKeyHold();
			setVideoMode(isReceive, isSend);
		}
	}
	
	/**
	 * A press while the floor is already held is ignored, so no second hold timer starts. A
	 * release always goes through pttKeyReleaseAct.
	 */
	public void pttKeyPush(boolean isPush) {
		if (isPtt == true) {
			if (isPush == true) {
				if (isHold == false) {
					pttKeyHoldAct();
				}
			} else {
				pttKeyReleaseAct();
			}
		}
	}
	
	/**
	 * Sends code 5, and only when this device is not holding the floor.
	 */
	public void sendInterceptPttKey() {
		if ((isPtt == true) && (isHold == false)) {
			new sendPttKeyTask().execute(5, 0);
		}
	}
	
	/**
	 * When SCO can be used, the hold sound plays 300 ms later on its own thread. Otherwise it
	 * plays at once on the caller's thread.
	 */
	private void pttKeyHoldSound() {
		if (canBluetoothScoOn() == true) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					
					sipService.callManager.playSound(sipService, 4, false);
				}
			}).start();
		} else {
			sipService.callManager.playSound(sipService, 4, false);
		}
	}
	
	/**
	 * Runs on its own thread so the caller never waits up to one second for the SCO link to drop.
	 */
	private void pttKeyReleaseSound() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int dontCount = 0;
				
				// Waits up to one second while the SCO link is still connected
				while (bluetoothScoStatus == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					
					dontCount++;
					if (dontCount == 10) {
						break;
					}
				}
				
				sipService.callManager.playSound(sipService, 5, false);				
			}
		}).start();
	}
	
    /**
     * In channel mode the location goes out only while a turn is active. Group sessions send it on
     * every call.
     */
    public void sendLocation() {
		if (isPtt == true) {
			if (isChannelMode == true) {
				if ((isReceive == true) || (isSend == true)) {
					new sendPttKeyTask().execute(9, 1);
				}
			} else {
				new sendPttKeyTask().execute(9, 1);
			}
		}
	}
	
	/**
	 * Applies one PTT message while the session is not closing. Codes 1 and 8 are another member's
	 * hold (8 with video), 2 is a release or an intercept, 3 is the server's yes to this device's
	 * request, 4 is its no, and 9 is another member's location. Each hold or ack restarts the
	 * 10-second check timer; if the messages stop, the check timer returns the session to idle.
	 */
	public void pttKeyEvent(int msgCode, String telNo) {
		if (isSessionClosing == false) { 
			switch (msgCode) {
			case 1:
			case 8:
				if (isRecvOthersHold == false) {
					// Sent before isReceive is set, while both flags are still false, because
					// sendKeepAlivePacket only sends in the idle state.
					sendKeepAlivePacket();

					pttSpeaker = telNo;
					isRecvOthersHold = true;
					isRecvOthersRelease = false;
					isReceive = true;
					isSend = false;
					pttKeyCheck();
					
					if (msgCode == 8) {
						isOthersVideoSend = true;
						Log.i("EVERYTALK", "PTT Key Info Received : Others Hold Video " + telNo);
					} else {
						isOthersVideoSend = false;
						Log.i("EVERYTALK", "PTT Key Info Received : Others Hold " + telNo);
					}

					if ((isChannelMode == true) && (sipService.isHidePttReceiveView == false) && 
						(sipService.callManager.isPublicCalling == false) && (sipService.chInfo.isVideoLarge == true)) {
						Intent in = new Intent(sipService, EveryTalk.class);
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						sipService.startActivity(in);
					}
					
					pttKeyHoldSound();
					setAudioPlay(isReceive, isSend);
					setVideoMode(isReceive, isSend);
					
					if (isChannelMode == true) {
						sipService.controlMenu.setTrayBtnImage(1);	
					} else {
						sipService.controlMenuPtt.setTrayBtnImage(1);
					}
					
					sipService.setFusedLocation(true);
					broadcastPttInfo(22, telNo);
				} else {
					// A repeated hold changes only the video flag, and only when it differs, so
					// screens are rebuilt just when the speaker starts or stops sending video.
					if (msgCode == 8) {
						if (isOthersVideoSend == false) {
							isOthersVideoSend = true;
							setVideoMode(isReceive, isSend);
						}
					} else {
						if (isOthersVideoSend == true) {
							isOthersVideoSend = false;
							setVideoMode(isReceive, isSend);
						}
					}
					
					pttKeyCheck();
				}
				
				// Every hold message, first or repeated, is answered with code 3.
				sipInform.sendInform(3, groupNo, sipService.regInfo.myTelNo, null);
				
				Log.i("EVERYTALK", "PTT Key Info Received Hold " + telNo);
				break;
			case 2:
				pttSpeaker = telNo;
					
				// A release while this device holds the floor means it was taken over: the holding
				// state is dropped and media goes idle.
				if (isHold == true) {
					isHold = false;
					isRecvOthersHold = false;
					isRecvOthersRelease = true;
					isReceive = false;
					isSend = false;
					
					pttKeyCheckTimerFree();
					
					Log.i("EVERYTALK", "PTT Key Info Received : Others Intercept " + telNo);
					
					pttKeyReleaseSound();
					setVideoMode(isReceive, isSend);
					setAudioPlay(isReceive, isSend);
				} else if (isRecvOthersRelease == false) {
					isRecvOthersHold = false;
					isRecvOthersRelease = true;
					isReceive = false;
					isSend = false;
					
					Log.i("EVERYTALK", "PTT Key Info Received : Others Release " + telNo);
					
					pttKeyCheckTimerFree();
					pttKeyReleaseSound();
					setVideoMode(isReceive, isSend);
					setAudioPlay(isReceive, isSend);
				} 
				
				if (isChannelMode == true) {
					sipService.controlMenu.setTrayBtnImage(0);
				} else {
					sipService.controlMenuPtt.setTrayBtnImage(0);
				}

				sipInform.sendInform(4, groupNo, sipService.regInfo.myTelNo, null);
				broadcastPttInfo(23, "");
				
				sipService.setFusedLocation(false);
				break;
			case 3:
				pttSpeaker = telNo;

				// What the ack confirms comes from the mode SipInform reports: 1 or 8 confirm this
				// device's hold, 2 confirms its release.
				if ((sipInform.getSendMode() == 1) || (sipInform.getSendMode() == 8)) {
					Log.i("EVERYTALK", "PTT Key Info Received : Server Response Yes For My Hold " + android.os.SystemClock.elapsedRealtime());
					// Only the first grant switches to sending. It stops both request timers,
					// starts the check timer and moves to send-only; later acks just restart the
					// check.
					if (isHold == false) {
						if (pttKeyReleaseTimer != null) {
							pttKeyReleaseTimer.cancel();
							pttKeyReleaseTimer = null;
						}
						
						if (pttKeyHoldTimer != null) {
							pttKeyHoldTimer.cancel();
							pttKeyHoldTimer = null;
						}						
						
						pttKeyCheck();
						
						isHold = true;	
						isReceive = false;
						isSend = true;
						
						setAudioPlay(isReceive, isSend);
						
						pttKeyHoldSound();
						
						Log.i("EVERYTALK", "PTT Key 음성시작 경과시간1 " + (android.os.SystemClock.elapsedRealtime() - holdTimeTick));
						
						setVideoMode(isReceive, isSend);
						
						if (isChannelMode == true) {
							sipService.controlMenu.setTrayBtnImage(2);
							sipService.callManager.broadcastChannelInfo(34);
						} else {
							sipService.controlMenuPtt.setTrayBtnImage(2);
						}
						
						sipService.setFusedLocation(true);
						broadcastPttInfo(21, "");
					
						if (msgCode == 8) {
							isMyVideoSend = true;
						} else {
							isMyVideoSend = false;
						}
					} else {
						// Acks for the 5-second hold-alives land here and keep the 10-second check
						// timer from expiring while the floor is held.
						pttKeyCheck();
					}
				} else if (sipInform.getSendMode() == 2) {
					Log.i("EVERYTALK", "PTT Key Info Received : Server Response Yes For My Release");
					
					if (isHold == true) {
						if (pttKeyReleaseTimer != null) {
							pttKeyReleaseTimer.cancel();
							pttKeyReleaseTimer = null;
						}
						
						pttKeyCheckTimerFree();
						isHold = false;
						isReceive = false;
						isSend = false;
						pttKeyReleaseSound();
						
						setVideoMode(isReceive, isSend);
						setAudioPlay(isReceive, isSend);
						
						if (isChannelMode == true) {
							sipService.controlMenu.setTrayBtnImage(0);
						} else {
							sipService.controlMenuPtt.setTrayBtnImage(0);
						}
						sipService.setFusedLocation(false);
						broadcastPttInfo(23, "");
					}
				}
				break;
			case 4:
				// A denied request stops the repeating hold requests. The floor state is not
				// changed.
				if (pttKeyHoldTimer != null) {
			  	 pttKeyHoldTimer.cancel();
			  	 pttKeyHoldTimer = null;
				}
				
				sipService.callManager.playSound(sipService, 7, false);
				
				Log.i("EVERYTALK", "PTT Key Info Received : Server Response No For My Hold");
				break;
			case 9:
				Log.i("EVERYTALK", "PTT Key Info Received : Others Location " + telNo);
				break;
			}
		}
	}

	/**
	 * Parses a '|' separated location report on its own thread, and does nothing while location
	 * info is turned off. Field 2 is the number; fields 4 to 11 are provider, latitude, longitude,
	 * altitude, accuracy, bearing, speed and time. A report with no field 5 is ignored.
	 */
	public void setLocation(final String data) {
		if (sipService.isLocationInfo == true) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					int scanPoint;
					
					if (strToken(data, "|", 5).isEmpty() == false) {
						String telNo = strToken(data, "|", 2);
						synchronized (locationInfo) {

						// A member seen for the first time gets a new entry. The rescan finds the
						// index of that entry, or of the one already there.
						scanPoint = scanLocationInfo(telNo);
						
						if (scanPoint < 0) {
							LocationInfo locationInfoItem = new LocationInfo();
							
							locationInfoItem.telNo = telNo;
							locationInfoItem.location = new Location("dummy");	
	
							locationInfo.add(locationInfoItem);
						}
						
						scanPoint = scanLocationInfo(telNo);
	
						if (scanPoint >= 0) {
							// If a number fails to parse, the fields set before it keep their new
							// values and no broadcast goes out.
							try {
							locationInfo.get(scanPoint).location.setProvider(strToken(data, "|", 4));
							locationInfo.get(scanPoint).location.setLatitude(Double.parseDouble(strToken(data, "|", 5)));
							locationInfo.get(scanPoint).location.setLongitude(Double.parseDouble(strToken(data, "|", 6)));
							locationInfo.get(scanPoint).location.setAltitude(Double.parseDouble(strToken(data, "|", 7)));
							locationInfo.get(scanPoint).location.setAccuracy(Float.parseFloat(strToken(data, "|", 8)));
							locationInfo.get(scanPoint).location.setBearing(Float.parseFloat(strToken(data, "|", 9)));
							locationInfo.get(scanPoint).location.setSpeed(Float.parseFloat(strToken(data, "|", 10)));
							locationInfo.get(scanPoint).location.setTime(Long.parseLong(strToken(data, "|", 11)));
							
							Intent intent = new Intent();
							intent.setAction("com.dortevo.setLocInfo");
							intent.putExtra("ISMINE", false);
							intent.putExtra("TELNO", telNo);
							sipService.sendBroadcast(intent); 
							
							Log.i("EVERYTALK", "Others Location Received " + telNo + " " + strToken(data, "|", 5));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
						}
					}
				}
			}).start();
		}
	}
	
	/**
	 * Returns the index of the first entry with this number, or -1. The caller must hold the lock
	 * on locationInfo.
	 */
	private int scanLocationInfo(String telNo) {
		int scanPoint = -1;

		for (int i = 0; i < locationInfo.size(); i++) {
			if (locationInfo.get(i).telNo.equals(telNo)) {
				scanPoint = i;
				break;
			}
		}
	
		return scanPoint;
	}
	
	/**
	 * Returns the stored Location object itself, or null for an unknown number. Later reports from
	 * setLocation change that same object.
	 */
	public Location getMemberLocation(String telNo) {
		Location location = null;
		
		synchronized (locationInfo) {
		for (int i = 0; i < locationInfo.size(); i++) {
			if (locationInfo.get(i).telNo.equals(telNo) == true) {
				location = locationInfo.get(i).location;
				break;
			}
		}
		}
		
		return location;
	}
	
	/**
	 * Returns the token at a zero-based index, or "" when there are fewer tokens. StringTokenizer
	 * merges adjacent delimiters, so an empty field shifts later indexes: strToken("A|B||C", "|",
	 * 2) returns "C".
	 */
	public String strToken(String source, String delimeters, int index) {
		int count = 0;
		String result = "";
		
		StringTokenizer st = new StringTokenizer(source, delimeters);  
 		 
 		while (st.hasMoreTokens()) {
 			String token = st.nextToken();
 			
 			if (count++ == index) {
				result = token;
				break;
 			}
 		}  		 	
 		
 		return result;
	}
	
	public void pttKeyCheckTimerFree() {
		if (pttKeyCheckTimer != null) {
		  	 pttKeyCheckTimer.cancel();
		  	 pttKeyCheckTimer = null;
		}
	}
	
	/**
	 * Replaces the check timer with a new one that calls pttKeyFree once, 10 seconds from now, and
	 * then cancels itself. The identity test keeps a task from a replaced timer from acting if it
	 * fires late.
	 */
	private void pttKeyCheck() {
		pttKeyCheckTimerFree();
		final Timer checkTimer = new Timer();
		pttKeyCheckTimer = checkTimer;
		pttKeyCheckTask = new TimerTask() {
			@Override
			public void run() {
				if (pttKeyCheckTimer != checkTimer) {
					return;
				}
				pttKeyFree();
				checkTimer.cancel();
				if (pttKeyCheckTimer == checkTimer) {
					pttKeyCheckTimer = null;
				}
			}
		};
		
		pttKeyCheckTimer.schedule(pttKeyCheckTask, 10000, 10000);	
	}
	
	/**
	 * Forces the idle floor state: stops both request timers, clears every floor and video flag,
	 * stops media and the screens, resets the tray and plays the release sound.
	 */
	private void pttKeyFree() {
		if (pttKeyHoldTimer != null) {
		  	 pttKeyHoldTimer.cancel();
		  	 pttKeyHoldTimer = null;
		}
		  	 
		if (pttKeyReleaseTimer != null) {
		  	 pttKeyReleaseTimer.cancel();
		  	 pttKeyReleaseTimer = null;
		}
		
		isHold = false;	
		isReceive = false;
		isSend = false;
		isRecvOthersHold = false;
		isRecvOthersRelease = false;
		isMyVideoSend = false;
		isOthersVideoSend = false;
		
		setVideoMode(isReceive, isSend);
		setAudioPlay(isReceive, isSend);
		
		if (isChannelMode == true) {
			sipService.controlMenu.setTrayBtnImage(0);
		} else {
			sipService.controlMenuPtt.setTrayBtnImage(0);
		}
		
		pttKeyReleaseSound();
	}
	
	/**
	 * Only code 22 carries the speaker's number; other codes broadcast the code alone.
	 */
	private void broadcastPttInfo(int callInfo, String telNo) {
		Intent intent = new Intent();
		intent.setAction("com.dortevo.callMessage");
		intent.putExtra("CALLINFO", callInfo);

		if (callInfo == 22) {
			intent.putExtra("TELNO", telNo);
		}
		
		sipService.sendBroadcast(intent);
	}
	
	/**
	 * Runs only for a PTT session with both directions off. It sends one datagram from each local
	 * socket to its matching server port: video (when video is on), inform at destAudioPort + 1,
	 * and audio at destAudioPort.
	 */
	public void sendKeepAlivePacket() {
		if ((isPtt == true) && (isReceive == false) && (isSend == false)) {
			IpAddress ip = new IpAddress(sipService.regInfo.pttServerIp);

			if (isVideo == true) {
				String sendMsg;
				
				// Channel mode reports its video receive setting as T or F; other video PTT
				// sessions always report T.
				if (isChannelMode == true) {
					if (sipService.chInfo.isVideoRecvMode == true) {
						sendMsg = "PTT VRTP Port Change|" + sipService.regInfo.myTelNo + "|T|0|";
					} else {
						sendMsg = "PTT VRTP Port Change|" + sipService.regInfo.myTelNo + "|F|0|";
					}
				} else {
					sendMsg = "PTT VRTP Port Change|" + sipService.regInfo.myTelNo + "|T|0|";
				}
	        	
				byte[] sendBuf = sendMsg.getBytes();
	        	UdpPacket sendUp = new UdpPacket(sendBuf, sendBuf.length, ip, sessionInfo.destVideoPort);
	        	
				try {
					if(rtpVideoSocket != null) {
						rtpVideoSocket.send(sendUp);
						Log.i("EVERYTALK", "Keep Alive Video Port");
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}						

        	String sendMsg = "PTT RTCP Port Change|" + groupNo + "|" + sipService.regInfo.myTelNo + "|0|";
        	byte[] sendBuf = sendMsg.getBytes();
        	UdpPacket sendUp = new UdpPacket(sendBuf, sendBuf.length, ip, sessionInfo.destAudioPort + 1);
        	
			try {
				if(rtcpInformSocket != null) {
					rtcpInformSocket.send(sendUp);
					Log.i("EVERYTALK", "Keep Alive RTCP Port");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			sendMsg = "PTT ARTP Port Change|" + sipService.regInfo.myTelNo + "|0|";
			sendBuf = sendMsg.getBytes();
			sendUp = new UdpPacket(sendBuf, sendBuf.length, ip, sessionInfo.destAudioPort);
        	
			try {
				if(rtpAudioSocket != null) {
					rtpAudioSocket.send(sendUp);
					Log.i("EVERYTALK", "Keep Alive Audio Port");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Local ports are base port plus CallManager.addPortNo. The inform socket takes the port just
	 * above audio, which is why close() advances the offset by 2. For example, a base audio port
	 * of 5000 at offset 4 gives 5004 for audio and 5005 for inform. Each socket gets a 500 ms
	 * receive timeout.
	 */
	private void openSocket() {
		IpAddress ip = new IpAddress(sipService.regInfo.myIp);
		
		try {
			rtpAudioSocket = new UdpSocket(sipService.regInfo.myAudioPort + CallManager.addPortNo, ip);
			rtpAudioSocket.setSoTimeout(500);

			if (isVideo == true) {
				rtpVideoSocket = new UdpSocket(sipService.regInfo.myVideoPort + CallManager.addPortNo, ip);
				rtpVideoSocket.setSoTimeout(500);
			}
			
			if (isPtt == true) {
				rtcpInformSocket = new UdpSocket(sipService.regInfo.myAudioPort + CallManager.addPortNo + 1, ip);
				rtcpInformSocket.setSoTimeout(500);
			}
		} catch (SocketException e) {
			e.printStackTrace();
			Log.i("EVERYTALK", e.getMessage());
		} 
	}

	private void closeSocket() {
		if ((isPtt == true) && (rtcpInformSocket != null)) {
			rtcpInformSocket.close();
		}
		
		if(rtpAudioSocket != null) {
			rtpAudioSocket.close();
		}	
		
		if ((isVideo == true) && (rtpVideoSocket != null)) {
			rtpVideoSocket.close();
		}
	}
	
	/**
	 * Switches SCO only when the device supports it off-call, a suitable paired device exists and
	 * a Bluetooth audio or control connection is reported. Any sound that is playing is stopped
	 * before the route changes.
	 */
	public void setBluetoothScoOn(boolean on) {
		if (am.isBluetoothScoAvailableOffCall() == true) {
			if (isBluetoothAvailable() == true) {
				if ((sipService.isBtAudioConnected == false) && (sipService.isBtControlConnected == false)) {
					Log.i("EVERYTALK", "Bluetooth Audio Not Connected!");
				} else {
					sipService.callManager.stopSound();
					
					if (on == true) {
						am.setBluetoothScoOn(true);
						am.startBluetoothSco();							
					} else {
						am.setBluetoothScoOn(false);
						am.stopBluetoothSco();						
					}
				}
			} else {
				Log.i("EVERYTALK", "Bluetooth Not Available!");
			}
		} else {
			Log.i("EVERYTALK", "Bluetooth Not Supported!");
		}
	}
	
	/**
	 * True when the adapter is on and any paired device offers the render service or has a
	 * handsfree, car audio or wearable headset class. Being paired is enough; the device need not
	 * be connected.
	 */
	private boolean isBluetoothAvailable() {
		boolean result = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		
		if (adapter.isEnabled()) {
			Set<BluetoothDevice> devs = adapter.getBondedDevices();
			
			for(BluetoothDevice dev : devs) {
				BluetoothClass bcl = dev.getBluetoothClass();
				
				if (bcl != null) {
					if (bcl.hasService(BluetoothClass.Service.RENDER) || 
							(bcl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) ||
							(bcl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) ||
							(bcl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)) {
						result = true;
						break;
					}
				}
			}
		} else {
			Log.i("EVERYTALK", "Bluetooth Adapter Disabled");
		}
		
		return result;
	}
	
	public static float getVolSpeakerBooster() {
		return volSpeakerBooster;
	}

	public static void setVolSpeakerBooster(float volSpeakerBooster) {
		Session.volSpeakerBooster = volSpeakerBooster;
	}

	public static float getVolMicBooster() {
		return volMicBooster;
	}

	public static void setVolMicBooster(float volMicBooster) {
		Session.volMicBooster = volMicBooster;
	}
	
    private AudioManager am;

	/**
	 * Focus changes are received but none of them triggers any action.
	 */
	private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override 
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
            	default:
            		break;
            }
        }
    };

	/**
	 * Asks for transient, duckable focus on the music stream, through a freshly fetched
	 * AudioManager.
	 */
	private void requestAudioFocus() {		
		AudioManager am = (AudioManager)sipService.getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	}

	private void abandonAudioFocus() {
		AudioManager am = (AudioManager)sipService.getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(mOnAudioFocusChangeListener);
	}

}
