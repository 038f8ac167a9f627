/*
 * Drives call state for both the PBX and PTT SIP stacks. User requests and stack events are queued
 * on the single-thread worker. That thread moves a call from callId (INVITE sent or ringing) to
 * sessionCallId once the 200 (outgoing) or the ACK (incoming) arrives and a Session is built. At
 * most one call is in setup and one Session exists; only a running channel session may be
 * replaced, by a BYE and closeSession(). Failures go through callFailed(), which clears the setup
 * state and broadcasts a CALLINFO code except for channels. It also parses group and channel
 * lists, receives SMS and plays the tones.
 */
package com.dortevo;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Places and answers calls, builds the one media Session, runs PTT channels and groups, and turns
 * the SIP stack's events into the screens' broadcasts. Everything that changes the call state or
 * builds or closes a Session runs in order on one worker thread; the natives that must go out at
 * once (BYE from endCall) are sent on the caller's thread.
 */
public class CallManager {
	private static final int KIND_VOIP = 1;
	private static final int KIND_PTT = 2;
	private static final int KIND_CHANNEL = 3;
	private static final int KIND_CCTV = 4;
	private static final int KIND_ECM = 5;

	/**
	 * Added to the audio and video ports offered in every INVITE and every 200 answer.
	 */
	public static int addPortNo = 0;
	/**
	 * Read from several threads without locking, so each user copies it to a local before checking
	 * and using it.
	 */
	public volatile Session session = null;
	public volatile int channelCount = 0;
	/**
	 * Index into channelList of the connected channel, or -1; kept in step by buildSession,
	 * initStatus and each new channel list.
	 */
	public int connectChannelPos = -1;
	public ArrayList<String> channelList = null;
	public ArrayList<String> channelNameList = null;
	public ArrayList<String> groupList = null;
	public String previousChannel = null;
	public boolean isPublicCalling = false;
	/**
	 * True from answer() or buildSession() until the Session exists or setup fails.
	 */
	public volatile boolean isSessionBuilding = false;
	/**
	 * Set while a running session is torn down to make way for another call; cleared when the new
	 * session is built or its setup fails.
	 */
	public volatile boolean isCallChanging = false;
	/**
	 * Cleared when a channel setup fails; set again before each channel request and when a new
	 * channel list or a group refresh arrives.
	 */
	public boolean isAllowedEnterChannel = true;

	private SipStackService sipService;
	private Handler handler;
	private SoundDev soundDev;
	/**
	 * Slot i holds the loaded id of the sound for soundType i; also the lock for soundDev and
	 * playId.
	 */
	private int[] soundId = new int[11];
	private int playId = 0;
	/**
	 * Call state, SIP events and Session building run here one at a time.
	 */
	private ThreadPoolExecutor worker = newWorker();
	/**
	 * PTT key presses only, so a key release that blocks never delays SIP events.
	 */
	private ThreadPoolExecutor keyWorker = newWorker();

	// The call being set up (outgoing INVITE sent, or incoming INVITE ringing), null when none.
	private volatile String callId = null;
	private boolean isPttCall = false;
	/**
	 * KIND_* of the call in setup; it is not reset when the call ends, so callFailed reads the
	 * kind of the call that just failed.
	 */
	private int callKind = 0;
	private boolean isIncoming = false;
	private boolean isAnswered = false;
	private boolean isVideoCall = false;
	/**
	 * Channel number asked for by pttChannel; buildSession stores it as previousChannel.
	 */
	private String pendingChannelNo = null;
	private volatile boolean isCallTrying = false;
	// The dialog of the current session.
	private volatile String sessionCallId = null;
	private volatile boolean isPttSession = false;
	/**
	 * Raised by each initStatus(); buildSession compares it across the Session constructor to
	 * learn whether that constructor failed.
	 */
	private volatile int buildEpoch = 0;
	/**
	 * Set by groupRequestForList so that the next list reply of that kind goes to the popup
	 * instead of replacing the stored lists.
	 */
	private volatile boolean isGroupForList = false;
	private volatile boolean isChannelForList = false;

	public CallManager(SipStackService service) {
		sipService = service;
		handler = new Handler(service.getMainLooper());
		soundDev = new SoundDev(service);

		// raw[i] is loaded into soundId[i], so this order must follow the soundType values
		// playSound receives; index 0 is skipped.
		int[] raw = { 0, R.raw.ring_bell, R.raw.ring_ptt_incomming, R.raw.ring_sound_3, R.raw.ring_ptt_in, R.raw.ring_ptt_out,
				R.raw.ring_sms, R.raw.ring_ptt_alert, R.raw.ring_call_busy, R.raw.ring_back_tone, R.raw.ring_call_drop };
		for (int i = 1; i < raw.length; i++) {
			soundId[i] = soundDev.load(raw[i]);
		}
	}

	/**
	 * One core and one max thread over an unbounded queue, so tasks run one at a time in
	 * submission order. The idle thread exits after 10 s and the next execute() starts a new one.
	 */
	private static ThreadPoolExecutor newWorker() {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	/**
	 * Back to idle. Called by Session.close(), by a Session constructor that failed, and by the
	 * service around the stack's start and stop. isCallChanging, the lists and previousChannel
	 * stay as they are.
	 */
	public void initStatus() {
		// Read before session is cleared, because only a channel session owns the channel position
		// and the indicator.
		Session s = session;
		if (s != null && s.getIsChannelMode()) {
			connectChannelPos = -1;
			sipService.setChannelIndicator(false);
		}

		// A buildSession() whose Session constructor is running sees the changed epoch and
		// discards its Session.
		buildEpoch++;
		session = null;
		sessionCallId = null;
		callId = null;
		isCallTrying = false;
		isSessionBuilding = false;
		stopSound();
	}

	/**
	 * Drops pending popup requests and releases the sound device; playSound and stopSound do
	 * nothing afterwards because soundDev is null.
	 */
	public void close() {
		isGroupForList = false;
		isChannelForList = false;

		synchronized (soundId) {
			if (soundDev != null) {
				soundDev.close();
				soundDev = null;
			}
		}
	}

	public boolean getIsCallTrying() {
		return isCallTrying;
	}

	public void voipCall(final String telNo, final boolean isVideo) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				invite(false, KIND_VOIP, telNo, isVideo, "voip", telNo, 0);
			}
		});
	}

	/**
	 * Device-to-device call: the PBX user agent sends the INVITE straight to ip:port.
	 */
	public void voipD2DCall(final String ip, final int port, final boolean isVideo) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// calleeTelNo is empty here; the address travels only in the request target.
				invite(false, KIND_VOIP, "d2d@" + ip + ":" + port, isVideo, "voip", "", 0);
			}
		});
	}

	public void pttCall(final String groupNo, final boolean isVideo, final boolean isEmergency) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				invite(true, KIND_PTT, groupNo, isVideo, isEmergency ? "emergency" : "ptt", groupNo, 0);
			}
		});
	}

	public void onePttCall(final String telNo, final boolean isVideo, final boolean isEmergency) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// A "*" before the number makes a one-to-one PTT call; callType is "private"
				// unless it is an emergency.
				invite(true, KIND_PTT, "*" + telNo, isVideo, isEmergency ? "emergency" : "private", telNo, 0);
			}
		});
	}

	public void pttChannel(final int channelPos) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// Ignored when the list is missing, the position is out of range, or that channel
				// is already the running session. Example: with 3 channels, position 3 is ignored.
				// Channel INVITEs always offer video.
				if (channelList == null || channelPos < 0 || channelPos >= channelList.size()
						|| (session != null && channelPos == connectChannelPos)) {
					return;
				}

				isAllowedEnterChannel = true;
				pendingChannelNo = channelList.get(channelPos);
				invite(true, KIND_CHANNEL, pendingChannelNo, true, "channel", pendingChannelNo, 0);
			}
		});
	}

	/**
	 * Moves the running group PTT call to groupNo, picked in the group popup. flag (row status
	 * other than "1") goes out as isHoldCall.
	 */
	public void pttAdhoc(final String groupNo, final boolean flag) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Session s = session;
				// Only a running, non-channel PTT session with no call in setup can be moved.
				if (s == null || !s.getIsPtt() || s.getIsChannelMode() || callId != null) {
					return;
				}

				boolean isVideo = s.getIsVideo();
				// The old session is ended and closed before the new INVITE, keeping its video
				// setting; isCallChanging stays set until the new call builds or fails.
				isCallChanging = true;
				sipService.SendBye(isPttSession, sessionCallId);
				closeSession(s);

				// Which _Phone field holds the group depends on _getCallMode(); only mode 4 uses
				// called.
				if (_Phone._getCallMode() == 4) {
					_Phone.called = groupNo;
				} else {
					_Phone.caller = groupNo;
				}
				_Phone._setPrivate(false);

				invite(true, KIND_PTT, groupNo, isVideo, "adhoc", groupNo, flag ? 1 : 0);
			}
		});
	}

	public void responseCall() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				answer();
			}
		});
	}

	/**
	 * Runs on the caller's thread. The BYE goes out at once and sessionCallId is cleared, so a
	 * second endCall() or a later BYE event for the same dialog finds nothing to end. Closing and
	 * the broadcast wait their turn on the worker. Nothing happens when no session runs or it is
	 * already closing.
	 */
	public void endCall() {
		final Session s = session;
		final String id = sessionCallId;
		if (s == null || id == null || s.getIsSessionClosing()) {
			return;
		}

		sessionCallId = null;
		sipService.SendBye(isPttSession, id);

		worker.execute(new Runnable() {
			@Override
			public void run() {
				closeSession(s);
				if (!s.getIsChannelMode()) {
					broadcast(18);
				}
			}
		});
	}

	public void cancelCall() {
		worker.execute(hangUpTask);
	}

	public void rejectCall() {
		worker.execute(hangUpTask);
	}

	/**
	 * Shared by cancelCall and rejectCall. The request sent depends on the call's direction and
	 * state, not on the button: CANCEL for outgoing, BYE for answered but not yet built, 486 with
	 * CALLINFO 14 while ringing. A channel in setup is left as it is.
	 */
	private final Runnable hangUpTask = new Runnable() {
		@Override
		public void run() {
			String id = callId;
			if (id == null) {
				// Answered meanwhile: the button came before CALLINFO 17.
				Session s = session;
				if (s != null && !s.getIsChannelMode()) {
					endCall();
				}
			} else if (callKind != KIND_CHANNEL) {
				if (!isIncoming) {
					sipService.SendCancel(isPttCall, id);
					callFailed(18);
				} else if (isAnswered) {
					sipService.SendBye(isPttCall, id);
					callFailed(18);
				} else {
					sipService.Send486(isPttCall, id);
					callFailed(14);
				}
			}
		}
	};

	// Worker thread only, from here to onSipEvent.
	private void invite(boolean isPtt, int kind, String toTelNo, boolean isVideo, String callType, String calleeTelNo, int isHoldCall) {
		// One call in setup at a time; a second request while one is pending is dropped.
		if (callId != null) {
			return;
		}

		Session s = session;
		if (s != null) {
			// Only a channel gives way to a new call; a repeated request for the running call is
			// ignored.
			if (!s.getIsChannelMode()) {
				return;
			}

			// The channel session makes way: BYE on its dialog, then the Session is closed before
			// the new INVITE goes out.
			isCallChanging = true;
			sipService.SendBye(isPttSession, sessionCallId);
			closeSession(s);
		}

		SipStackService.RegInformation regInfo = sipService.regInfo;
		// A video port of 0 offers no video. Example: audio port 5000, addPortNo 10 and isVideo
		// false offer audio on 5010 and video 0.
		String id = sipService.SendInvite(isPtt, toTelNo, regInfo.myName, "", regInfo.myAudioPort + addPortNo,
				isVideo ? regInfo.myVideoPort + addPortNo : 0, getBitrate(), callType, isHoldCall, "", calleeTelNo);
		Log.i("EVERYTALK", "Invite " + toTelNo + " " + callType + " : " + id);

		// State is stored before the failure check so callFailed() sees this call's kind. A failed
		// channel INVITE clears isAllowedEnterChannel; any other kind broadcasts 19.
		callId = id;
		isPttCall = isPtt;
		callKind = kind;
		isIncoming = false;
		isAnswered = false;
		isVideoCall = isVideo;
		isCallTrying = true;

		if (id == null || id.isEmpty()) {
			callFailed(19);
		}
	}

	private void answer() {
		// Acts only on a ringing incoming call that has not been answered yet.
		if (callId == null || !isIncoming || isAnswered) {
			return;
		}

		stopSound();

		Session s = session;
		// incomingCall lets a call ring only with no session or a channel session, so a session
		// here is closed before the 200 is sent.
		if (s != null) {
			isCallChanging = true;
			sipService.SendBye(isPttSession, sessionCallId);
			closeSession(s);
		}

		isAnswered = true;
		isSessionBuilding = true;
		// The Session is built later, when the ACK for this 200 arrives.
		sipService.Send200Sdp(isPttCall, callId, sipService.regInfo.myAudioPort + addPortNo,
				isVideoCall ? sipService.regInfo.myVideoPort + addPortNo : 0, isPttCall);
	}

	/**
	 * Session.close() ends in initStatus(), which would also drop a call that is ringing meanwhile;
	 * that call is kept.
	 */
	private void closeSession(Session s) {
		String id = callId;
		boolean isTrying = isCallTrying;

		// Example: a channel runs and a PTT call rings; answer() closes the channel. Without
		// restoring callId, the ACK would no longer match and the session would never be built.
		s.close();

		callId = id;
		isCallTrying = isTrying;
	}

	private void buildSession() {
		// The setup state is copied first because a failing constructor resets these fields
		// through initStatus().
		String id = callId;
		boolean isPtt = isPttCall;
		int kind = callKind;
		int epoch = buildEpoch;

		isSessionBuilding = true;

		Session s;
		// CCTV and ECM have their own constructors; the rest pass PTT, channel mode and recording,
		// which applies to VoIP only when _Phone._getIsRecord() is set.
		if (kind == KIND_CCTV) {
			s = new Session(sipService, id);
		} else if (kind == KIND_ECM) {
			s = new Session(sipService, true, id);
		} else {
			s = new Session(sipService, id, isPtt, kind == KIND_CHANNEL, kind == KIND_VOIP && _Phone._getIsRecord());
		}

		// A constructor that fails calls initStatus() before it returns.
		if (epoch != buildEpoch) {
			// The answered dialog is ended with a BYE; callId was already cleared by initStatus().
			sipService.SendBye(isPtt, id);
			isCallChanging = false;
			if (kind == KIND_CHANNEL) {
				isAllowedEnterChannel = false;
			} else {
				broadcast(18);
			}
			return;
		}

		// The setup call becomes the session's dialog and the setup fields are cleared, so a new
		// call can start.
		session = s;
		sessionCallId = id;
		isPttSession = isPtt;
		callId = null;
		isCallTrying = false;
		isSessionBuilding = false;
		isCallChanging = false;

		// A channel reports through the channel indicator; other calls report through CALLINFO 17.
		if (kind == KIND_CHANNEL) {
			previousChannel = pendingChannelNo;
			// indexOf gives -1 if the list was replaced meanwhile and no longer holds the number.
			connectChannelPos = channelList.indexOf(pendingChannelNo);
			sipService.setChannelIndicator(true);
		} else {
			broadcast(17);
		}
	}

	/**
	 * Clears the setup state of whatever call was pending. callKind is kept so the check below
	 * sees the failed call's kind.
	 */
	private void callFailed(int code) {
		callId = null;
		isCallTrying = false;
		isSessionBuilding = false;
		isCallChanging = false;
		stopSound();

		if (callKind == KIND_CHANNEL) {
			isAllowedEnterChannel = false;
		} else {
			broadcast(code);
		}
	}

	private void incomingCall(boolean isPtt, String id) {
		CallInfo info = new CallInfo();
		if (!sipService.GetCallInfo(isPtt, info, id)) {
			return;
		}

		boolean isCCTV = info.callType.equals("cctv");

		// Busy (486) while another call is in setup or a non-channel session runs; a channel
		// session still lets the call ring.
		if (callId != null || (session != null && !session.getIsChannelMode())) {
			sipService.Send486(isPtt, id);
			return;
		}

		// The reject option turns away only plain VoIP calls, with 480; PTT and CCTV calls still
		// come in.
		if (!isPtt && !isCCTV && sipService.isCallReject) {
			sipService.Send480(isPtt, id);
			return;
		}

		callId = id;
		isPttCall = isPtt;
		callKind = isCCTV ? KIND_CCTV : (isPtt ? KIND_PTT : KIND_VOIP);
		isIncoming = true;
		isAnswered = false;
		isVideoCall = info.isVideo || isCCTV;
		isCallTrying = true;

		sipService.Send18x(isPtt, id);

		if (callKind == KIND_PTT) {
			// The PTT server puts the group number (or "*" for a one-to-one call) in the display
			// name.
			boolean isPrivate = info.displayName.startsWith("*") || info.callType.equals("private");
			// Example: display name "*1234" or call type private shows the caller's number;
			// display name "500" shows group 500.
			_Phone._setCallInfo(3, isPrivate ? info.callerTelNo : info.displayName, info.calledNumber);
			_Phone._setPrivate(isPrivate);
			_Phone._setEmergency(info.callType.equals("emergency"));
		} else {
			_Phone._setCallInfo(1, info.callerTelNo, info.calledNumber);
			_Phone._setCCTV(isCCTV);
		}
		_Phone._setVideo(isVideoCall);

		openCallScreen(isVideoCall);

		// PTT is answered at once without ringing, VoIP rings until responseCall(), and CCTV opens
		// its screen but neither rings nor answers here.
		if (callKind == KIND_PTT) {
			answer();
		} else if (callKind == KIND_VOIP) {
			playSound(sipService, Property.SoundUriType.RING_BELL, true);
		}
	}

	private void openCallScreen(boolean isVideo) {
		Intent in = new Intent(sipService, isVideo ? VideoCall.class : VoiceCall.class);
		// NEW_TASK is required to start an activity from a service; CLEAR_TOP with SINGLE_TOP
		// brings back a running call screen instead of stacking another.
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		sipService.startActivity(in);
	}

	public void OnPttSipEvent(final String callId, final String message, final int type) {
		// Queued so stack events are handled in order with the user's requests, on the same
		// thread.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				onSipEvent(true, callId, message, type);
			}
		});
	}

	public void OnPbxSipEvent(final String callId, final String message, final int type) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				onSipEvent(false, callId, message, type);
			}
		});
	}

	private void onSipEvent(boolean isPtt, String id, String message, int type) {
		// isCall matches the call in setup and isSession the running session's dialog. An id
		// matching neither belongs to a call already cancelled or ended, and most cases then do
		// nothing.
		boolean isCall = callId != null && callId.equals(id);
		boolean isSession = sessionCallId != null && sessionCallId.equals(id);

		switch (type) {
		case SipStackService.MSG_RECV_INVITE:
			incomingCall(isPtt, id);
			break;
		case SipStackService.MSG_RECV_INVITE_DURING_CALLING:
			sipService.Send486(isPtt, id);
			break;
		case SipStackService.MSG_RECV_180MSG:
		case SipStackService.MSG_RECV_183MSG:
			if (isCall && !isIncoming && callKind == KIND_VOIP) {
				playSound(sipService, Property.SoundUriType.RING_BACK_TONE, true);
			}
			break;
		case SipStackService.MSG_RECV_200SDP:
		case SipStackService.MSG_RECV_200ECM:
			// An outgoing call's answer builds the session at once; an incoming call waits for the
			// ACK instead.
			if (isCall && !isIncoming) {
				stopSound();
				buildSession();
			} else if (!isSession) {
				// Answered after it was cancelled.
				sipService.SendBye(isPtt, id);
			}
			break;
		case SipStackService.MSG_RECV_ACK:
			if (isCall && isIncoming && isAnswered) {
				buildSession();
			}
			break;
		case SipStackService.MSG_RECV_NOANSWER:
		case SipStackService.MSG_RECV_480:
			if (isCall) {
				callFailed(13);
			}
			break;
		case SipStackService.MSG_RECV_INVITE_FAIL_403:
		case SipStackService.MSG_RECV_406:
		case SipStackService.MSG_RECV_422MSG:
			if (isCall) {
				callFailed(14);
			}
			break;
		case SipStackService.MSG_RECV_PTTREJECT:
			if (isCall) {
				callFailed(14);
				playSound(sipService, Property.SoundUriType.RING_PTT_ALERT, false);
			}
			break;
		case SipStackService.MSG_RECV_CANCEL:
			if (isCall) {
				callFailed(15);
			}
			break;
		case SipStackService.MSG_RECV_CALLBUSY:
			if (isCall) {
				callFailed(16);
				playSound(sipService, Property.SoundUriType.RING_CALL_BUSY, false);
			}
			break;
		case SipStackService.MSG_RECV_INVITE_FAIL_404:
			if (isCall) {
				callFailed(19);
			}
			break;
		case SipStackService.MSG_RECV_200CANCEL:
		case SipStackService.MSG_RECV_487CANCEL:
			if (isCall) {
				callFailed(18);
			}
			break;
		case SipStackService.MSG_RECV_BYE:
		case SipStackService.MSG_RECV_480_DROP:
		case SipStackService.MSG_RECV_481_DENY:
			if (isCall) {
				callFailed(18);
			} else if (isSession && session != null) {
				Session s = session;
				sessionCallId = null;
				closeSession(s);
				if (type == SipStackService.MSG_RECV_480_DROP) {
					playSound(sipService, Property.SoundUriType.RING_CALL_DROP, false);
				}
				if (!s.getIsChannelMode()) {
					broadcast(18);
				}
			}
			break;
		case SipStackService.MSG_RECV_SMS:
			receiveSms(id);
			break;
		case SipStackService.MSG_RECV_SMS_FAIL_404:
			showToast("SMS Send Fail. 404 Not Found");
			break;
		case SipStackService.MSG_RECV_PTTGROUP:
			receiveGroupList(id.equals("CHANNEL"), message);
			break;
		case SipStackService.MSG_RECV_GROUPMEMBER:
		{
			// The part of id before the first "|" says whether it is a channel; the rest is passed
			// as the group.
			int at = id.indexOf("|");
			sipService.memberView.showMemberLayout(message, id.substring(0, at).equals("CHANNEL"), id.substring(at + 1));
			break;
		}
		case SipStackService.MSG_RECV_GROUP_REFRESH:
			// The server changed the groups: channel entry is allowed again and the channel list
			// is fetched anew.
			isAllowedEnterChannel = true;
			groupRequest(true);
			break;
		case SipStackService.MSG_RECV_ECM:
		case SipStackService.MSG_RECV_CCM_JOIN_REQUEST:
			// The server asks this phone to place an emergency or a conference call to message.
			if (callId == null && (session == null || session.getIsChannelMode())) {
				boolean isECM = (type == SipStackService.MSG_RECV_ECM);
				_Phone._setCallInfo(2, "", message);
				if (isECM) {
					_Phone._setECM(true);
				} else {
					_Phone._setConference(true);
				}
				openCallScreen(false);
				invite(isECM, isECM ? KIND_ECM : KIND_VOIP, message, false, isECM ? "emergency" : "voip", message, 0);
			}
			break;
		default:
			Log.i("EVERYTALK", "SIP event " + type + " ignored");
			break;
		}
	}

	private void receiveGroupList(boolean isChannel, String message) {
		// A reply asked for by groupRequestForList goes to the popup as raw text and leaves the
		// stored lists alone; the flag is cleared so only one reply is diverted.
		if (isChannel ? isChannelForList : isGroupForList) {
			if (isChannel) {
				isChannelForList = false;
			} else {
				isGroupForList = false;
			}
			sipService.groupView.showGroupLayout(message, isChannel);
			return;
		}

		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> groups = new ArrayList<String>();
		// Each "g=" line is comma-separated, and lines with fewer than 3 fields are skipped.
		// Example: "300,Field,2" adds number 300, name Field and the group row "300|Field|2".
		ArrayList<String> lines = Util.parseLine(message, "g=");
		for (int i = 0; i < lines.size(); i++) {
			ArrayList<String> token = Util.strToken(lines.get(i), ",");
			if (token.size() >= 3) {
				numbers.add(token.get(0));
				names.add(token.get(1));
				groups.add(token.get(0) + "|" + token.get(1) + "|" + token.get(2));
			}
		}

		if (isChannel) {
			channelNameList = names;
			channelList = numbers;
			channelCount = numbers.size();
			// Only while a channel is connected, its position is looked up again by number in the
			// new list; it becomes -1 if the channel is gone.
			if (connectChannelPos >= 0) {
				connectChannelPos = numbers.indexOf(previousChannel);
			}
			isAllowedEnterChannel = true;
			broadcastChannelInfo(31);
		} else {
			groupList = groups;
			broadcast(40);
		}
	}

	private void receiveSms(String id) {
		SmsDataInfo info = sipService.smsDataInfo;
		if (!sipService.GetSmsInfo(info, id)) {
			return;
		}

		String text = info.smsText;
		String attach = "";
		// The text after ATTACH_TOKEN up to "&>" is a path, and only its last segment is kept.
		// Example: "pics/a.jpg" becomes getMmsRecvPath() + "/a.jpg". The token and everything
		// after it are cut from the shown text.
		int at = text.indexOf(Property.ATTACH_TOKEN);
		if (at >= 0) {
			int end = text.indexOf("&>", at);
			if (end > at) {
				attach = text.substring(at + Property.ATTACH_TOKEN.length(), end);
				attach = attach.substring(attach.lastIndexOf("/") + 1);
			}
			text = text.substring(0, at).trim();
			// "empty", "." and ".." name no file.
			attach = attach.equals("empty") || attach.equals(".") || attach.equals("..") ? "" : Property.getMmsRecvPath() + "/" + attach;
			if (attach.length() > 0) {
				// The sender uploaded the file to the SFTP server (SmsNew): fetch it into the path the row keeps.
				Property.setSftpId("everytalk");
				Property.setSftpPw("SFTP_PASSWORD");
				UiCom.sftpOn(UiCom.createSftp(), Property.getFtpIp(), false, attach, attach.substring(attach.lastIndexOf("/") + 1));
			}
		}

		// Saved as received (type 2); sendSms saves sent messages as type 1.
		Util.saveSmsMessage(sipService, info.callerTelNo, text, 2, attach);
		Util.checkSmsNotification(sipService);
		sipService.updateIconBadgeCount();
		playSound(sipService, Property.SoundUriType.RING_SMS, false);

		// A message carrying both coordinates also opens the map screen, with the text as its
		// status.
		if (!info.latitude.isEmpty() && !info.longitude.isEmpty()) {
			Intent in = new Intent(sipService, EmgStatusMapView.class);
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			in.putExtra("statusMsg", text);
			in.putExtra("latitude", info.latitude);
			in.putExtra("longitude", info.longitude);
			sipService.startActivity(in);
		}
	}

	public void groupRequest(boolean isChannel) {
		sipService.SendGroupRequest(isChannel ? "CHANNEL" : "GROUP", "", sipService.regInfo.myTelNo, "");
	}

	/**
	 * The flag is set before the request goes out, so it is in place before any reply can arrive.
	 */
	public void groupRequestForList(boolean isChannel) {
		if (isChannel) {
			isChannelForList = true;
		} else {
			isGroupForList = true;
		}
		groupRequest(isChannel);
	}

	public void groupMemberRequest(String groupNo) {
		sipService.SendGroupMemberRequest("GROUP", groupNo);
	}

	public void channelMemberRequest() {
		String channelNo;
		// Uses the connected channel's number; without a valid position it falls back to the
		// session's groupNo, and with no session nothing is sent.
		if (channelList != null && connectChannelPos >= 0 && connectChannelPos < channelList.size()) {
			channelNo = channelList.get(connectChannelPos);
		} else if (session != null) {
			channelNo = session.groupNo;
		} else {
			return;
		}
		sipService.SendGroupMemberRequest("CHANNEL", channelNo);
	}

	public void pttKeyPush(final boolean isPush) {
		// Releasing can block up to 1 s (Session.pttKeyReleaseAct); one thread keeps the order.
		keyWorker.execute(new Runnable() {
			@Override
			public void run() {
				// The session is read when the task runs, so a key queued before the session
				// closed does nothing.
				Session s = session;
				if (s != null) {
					s.pttKeyPush(isPush);
				}
			}
		});
	}

	public void sendPttKey() {
		Session s = session;
		// Sends a push when getIsHold() is false and a release when it is true.
		if (s != null && s.getIsPtt()) {
			pttKeyPush(!s.getIsHold());
		}
	}

	public void interceptPtt() {
		Session s = session;
		if (s != null) {
			s.sendInterceptPttKey();
		}
	}

	public void changePttKeyHoldStatus() {
		Session s = session;
		if (s != null) {
			s.changePttKeyHoldStatus();
		}
	}

	public void updateVideoRecvStatus() {
		Session s = session;
		if (s != null) {
			s.updateVideoRecvStatus();
		}
	}

	public void changeAudioPlayMode(int mode) {
		Session s = session;
		if (s != null) {
			s.changeAudioPlayMode(mode);
		}
	}

	public void setMicMute(boolean isMute) {
		Session s = session;
		if (s != null) {
			s.setMicMute(isMute);
		}
	}

	public void changeCamera() {
		Session s = session;
		if (s != null) {
			s.changeCamera();
		}
	}

	public void setZoomCamera(int delta) {
		Session s = session;
		if (s != null) {
			s.setZoom(delta);
		}
	}

	public void changeVideo() {
		Session s = session;
		if (s != null) {
			s.changeVideo();
		}
	}

	public void sendSms(String toTelNo, String message, String attachMsg, String attachFullPath) {
		// The attachment marker is appended to the text sent, while the saved row keeps only the
		// text and the local file path; each message gets a new random UUID.
		sipService.SendSms(toTelNo, sipService.regInfo.myTelNo, message + attachMsg, UUID.randomUUID().toString(), 1);
		Util.saveSmsMessage(sipService, toTelNo, message, 1, attachFullPath);
	}

	public void sendKeepAlive(boolean isPbx, boolean isPtt) {
		// SIP keep-alives go only to the servers this phone is registered with.
		if (isPbx && sipService.isRegPbx) {
			sipService.SendKeepAlive(false);
		}
		if (isPtt && sipService.isRegPtt) {
			sipService.SendKeepAlive(true);
		}

		// The media keep-alive goes out off the caller's (possibly main) thread.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Session s = session;
				if (s != null) {
					s.sendKeepAlivePacket();
				}
			}
		});
	}

	private String getBitrate() {
		// Maps the videoBitrate option to the bitrate string put in the INVITE; 3 and any unlisted
		// value give "512".
		switch (sipService.streamInfo.videoBitrate) {
		case 1:
			return "1024";
		case 2:
			return "768";
		case 4:
			return "256";
		case 5:
			return "128";
		case 6:
			return "64";
		default:
			return "512";
		}
	}

	private void broadcast(int code) {
		// Screens listen for com.dortevo.callMessage and read the code from the CALLINFO extra.
		Intent intent = new Intent();
		intent.setAction("com.dortevo.callMessage");
		intent.putExtra("CALLINFO", code);
		sipService.sendBroadcast(intent);
	}

	public void broadcastChannelInfo(int code) {
		broadcast(code);
	}

	public void broadcastSetupInfo(int code) {
		broadcast(code);
	}

	/**
	 * soundType follows Property.SoundUriType (3 is the channel, conference and CCTV entry tone).
	 * The channel tones and the PTT key tones follow the sound-effect options.
	 */
	public void playSound(Context ctx, int soundType, boolean isLoop) {
		// Example: soundType 3 with isChannelSoundEffect off plays nothing, while soundType 1 is
		// gated by neither option.
		if ((soundType == 2 || soundType == 3) && !sipService.isChannelSoundEffect) {
			return;
		}
		if ((soundType == 4 || soundType == 5 || soundType == 7) && !sipService.isPttkeySoundEffect) {
			return;
		}

		// Locked on soundId so close() cannot release soundDev between the check and play(). Only
		// the last play id is kept, so stopSound() stops only the most recent sound.
		synchronized (soundId) {
			if (soundDev != null && soundType > 0 && soundType < soundId.length) {
				soundDev.setLoop(isLoop);
				playId = soundDev.play(soundId[soundType]);
			}
		}
	}

	public void stopSound() {
		synchronized (soundId) {
			if (soundDev != null) {
				soundDev.stop(playId);
			}
			playId = 0;
		}
	}

	public void showToast(String msg) {
		toast(msg, Toast.LENGTH_SHORT);
	}

	public void showToastLong(String msg) {
		toast(msg, Toast.LENGTH_LONG);
	}

	private void toast(final String msg, final int duration) {
		// Posted to the main looper, since onSipEvent calls this on the worker thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(sipService, msg, duration).show();
			}
		});
	}
}
