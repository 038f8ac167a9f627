// Stand-in for the vendor's libSipStack: stubs/native/SipStack.c hands every native method of
// com.dortevo.SipStackService to the static method of the same name here (the service object first).
// PBX user agent: isPtt false; PTT user agent: isPtt true.
package stub.sip;

public class SipStackBridge {
	private static volatile SipUa pbx, ptt;

	private static SipUa ua(boolean isPtt) {
		return isPtt ? ptt : pbx;
	}

	private interface Action {
		void run(SipUa u) throws Exception;
	}

	/** Runs the action on the agent when there is one; a failure is only printed, as the natives return nothing. */
	private static void with(SipUa u, Action action) {
		try {
			if (u != null)
				action.run(u);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void InitSipStack(Object service, boolean isPtt, String myIp, int myPort, String serverIp,
			int serverPort, String myTelNo, String myPassword, int expire, int audioCodec, int videoCodec, String videoBitrate) {
		SipUa old = ua(isPtt);
		if (old != null)
			old.close();
		SipUa u = null;
		try {
			u = new SipUa(service, isPtt, myIp, myPort, serverIp, serverPort, myTelNo, myPassword, expire, audioCodec,
					videoCodec, videoBitrate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (isPtt)
			ptt = u;
		else
			pbx = u;
	}

	/** Closes both agents side by side (each takes a second: un-REGISTER, then the stack's own pause on stop). */
	public static synchronized void CloseSipStack(Object service) {
		SipUa a = pbx, b = ptt;
		pbx = ptt = null;
		Thread t = new Thread(() -> {
			if (a != null)
				a.close();
		});
		t.start();
		if (b != null)
			b.close();
		try {
			t.join();
		} catch (InterruptedException e) {
		}
	}

	public static void SetBitrate(Object service, String videoBitrate) {
		for (SipUa u : new SipUa[] { pbx, ptt })
			if (u != null)
				u.bitrate = videoBitrate;
	}

	public static void SendSms(Object service, String toTelNo, String fromTelNo, String content, String smsCallId, int isPttServer) {
		with(ua(isPttServer != 0), u -> u.message(toTelNo, fromTelNo, content, smsCallId));
	}

	public static void SendGroupRequest(Object service, String method, String groupId, String telNo, String addingMemberInfo) {
		String body = "method=" + method + "\r\ngroup=" + groupId + "\r\ntel=" + telNo + "\r\nmember=" + addingMemberInfo + "\r\n";
		pttRequest("application/x-ptt-group", body, method);
	}

	public static void SendGroupMemberRequest(Object service, String requestType, String channelNo) {
		pttRequest("application/x-ptt-member", "type=" + requestType + "\r\ngroup=" + channelNo + "\r\n", requestType + "|" + channelNo);
	}

	private static void pttRequest(String type, String body, String key) {
		with(ptt, u -> u.pttRequest(type, body, key));
	}

	public static void SendKeepAlive(Object service, boolean isPttServer) {
		with(ua(isPttServer), SipUa::keepAlive);
	}

	public static void SendBye(Object service, boolean isPttServer, String callId) {
		with(ua(isPttServer), u -> u.bye(callId));
	}

	public static void SendCancel(Object service, boolean isPttServer, String callId) {
		with(ua(isPttServer), u -> u.cancel(callId));
	}

	public static void SendInfo(Object service, boolean isPttServer, String callId, String infoType) {
		with(ua(isPttServer), u -> u.info(callId, infoType));
	}

	/** Returns the Call-ID, "" when the INVITE could not be sent. */
	public static String SendInvite(Object service, boolean isPttServer, String toTelNo, String displayName, String addingMemberInfo,
			int audioPort, int videoPort, String videoBitrate, String callType, int isHoldCall, String sdp, String calleeTelNo) {
		SipUa u = ua(isPttServer);
		try {
			if (u != null)
				return u.invite(toTelNo, displayName, addingMemberInfo, audioPort, videoPort, videoBitrate, callType,
						isHoldCall, sdp, calleeTelNo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void SmsDel(Object service, String smsId) {
	}

	public static void Send18x(Object service, boolean isPttServer, String callId) {
		answer(isPttServer, callId, 180, 0, 0);
	}

	public static void Send200Sdp(Object service, boolean isPttServer, String callId, int audioPort, int videoPort, boolean isPtt) {
		answer(isPttServer, callId, 200, audioPort, videoPort);
	}

	public static void Send486(Object service, boolean isPttServer, String callId) {
		answer(isPttServer, callId, 486, 0, 0);
	}

	public static void Send480(Object service, boolean isPttServer, String callId) {
		answer(isPttServer, callId, 480, 0, 0);
	}

	private static void answer(boolean isPttServer, String callId, int code, int audioPort, int videoPort) {
		SipUa u = ua(isPttServer);
		if (u != null)
			u.answer(callId, code, audioPort, videoPort);
	}

	public static boolean GetSmsInfo(Object service, Object smsStruct, String callId) {
		for (SipUa u : new SipUa[] { ptt, pbx }) {
			SipUa.Sms s = u == null ? null : u.smsIn.get(callId);
			if (s != null)
				return SipUa.smsInfo(s, smsStruct);
		}
		return false;
	}

	// The callId is looked up in the named agent first, then in the other one (Session asks the PTT agent for
	// CCTV, listen and ECM sessions whatever agent carries them).
	public static boolean GetSessionInfo(Object service, boolean isPttServer, Object callStruct, String callId) {
		SipUa a = ua(isPttServer), b = ua(!isPttServer);
		return (a != null && a.sessionInfo(callStruct, callId)) || (b != null && b.sessionInfo(callStruct, callId));
	}

	public static boolean GetCallInfo(Object service, boolean isPttServer, Object callStruct, String callId) {
		SipUa a = ua(isPttServer), b = ua(!isPttServer);
		return (a != null && a.callInfo(callStruct, callId)) || (b != null && b.callInfo(callStruct, callId));
	}
}
