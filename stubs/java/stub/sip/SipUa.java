// Stand-in for one of the two SIP user agents inside the vendor's libSipStack (PBX or PTT), built on JAIN-SIP.
// Events go to SipStackService.onSipMessage(isPtt, callId, message, type) from this agent's dispatcher thread.
package stub.sip;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.sip.*;
import javax.sip.address.SipURI;
import javax.sip.header.*;
import javax.sip.message.*;

public class SipUa extends SipNode {
	// SipStackService.MSG_RECV_* values
	static final int INVITE_IN = 1, RESEND_INVITE = 2, NOANSWER = 3, R100 = 4, R180 = 5, CANCEL_IN = 6, BYE_IN = 7,
			SMS_IN = 9, REGISTEROK = 10, R200SDP = 11, R200CANCEL = 12, R200BYE = 13, R200INFO = 14, R200SMS = 15,
			R487 = 16, REG403 = 17, REG404 = 18, ACK_IN = 19, BUSY = 21, R480 = 22, INFO_IN = 24, REG401 = 28,
			PTTGROUP = 29, UNREGOK = 30, INV403 = 31, INV404 = 32, SMS404 = 33, R183 = 36, DROP = 43, R481 = 44,
			GROUPMEMBER = 46, R422 = 47, REFRESH = 48, R406 = 50;

	static class Call {
		String callId, toTag = tag(), calledNumber = "", displayName = "", callerTelNo = "", callType = "", answerMode = "";
		boolean outgoing;
		ClientTransaction ct;
		ServerTransaction st;
		Dialog dialog;
		Sdp remote;
		int audioPort, videoPort, audioPt, videoPt;
	}

	static class Sms {
		String callerTelNo, smsText, latitude, longitude, dateTime;
	}

	final boolean isPtt;
	final String serverIp, telNo, password;
	final int serverPort, expire, audioPt, videoPt;
	volatile String bitrate;
	private final Object service;
	private final Method onSipMessage;
	private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	final Map<String, Sms> smsIn = new ConcurrentHashMap<String, Sms>();
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private final Timer timer = new Timer(true);
	private AuthenticationHelper auth;
	private String regCallId;
	private long regCseq;
	private volatile boolean registered, closed;
	private volatile CountDownLatch unregistered;

	SipUa(Object service, boolean isPtt, String myIp, int myPort, String serverIp, int serverPort, String telNo,
			String password, int expire, int audioPt, int videoPt, String bitrate) throws Exception {
		this.service = service;
		this.isPtt = isPtt;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.telNo = telNo;
		this.password = password;
		this.expire = expire;
		this.audioPt = audioPt;
		this.videoPt = videoPt;
		this.bitrate = bitrate;
		onSipMessage = service.getClass().getMethod("onSipMessage", boolean.class, String.class, String.class, int.class);
		onSipMessage.setAccessible(true);
		open(isPtt ? "ptt-ua" : "pbx-ua", myIp, myPort);
		auth = ((SipStackExt) stack).getAuthenticationHelper((ct, realm) -> new UserCredentials() {
			public String getUserName() { return SipUa.this.telNo; }
			public String getPassword() { return SipUa.this.password; }
			public String getSipDomain() { return SipUa.this.serverIp; }
		}, hf);
		regCallId = provider.getNewCallId().getCallId();
		Thread t = new Thread(this::dispatch, (isPtt ? "PTT" : "PBX") + " SIP events");
		t.setDaemon(true);
		t.start();
		register(expire);
	}

	private void post(String callId, String message, int type) {
		events.add(new Object[] { callId, message, type });
	}

	private void dispatch() {
		while (true) {
			Object[] e;
			try {
				e = events.take();
			} catch (InterruptedException x) {
				return;
			}
			if (e.length == 0)
				return;
			try {
				onSipMessage.invoke(service, isPtt, e[0], e[1], e[2]);
			} catch (InvocationTargetException x) {
				x.getCause().printStackTrace();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

	private SipURI aor() throws Exception {
		return uri(telNo, serverIp, 0);
	}

	private SipURI target(String user) throws Exception {
		return user.contains("@") ? (SipURI) af.createURI("sip:" + user) : uri(user, serverIp, serverPort);
	}

	private synchronized void register(int expires) {
		try {
			Request r = request(Request.REGISTER, uri(null, serverIp, serverPort), aor(), null, aor(), regCallId);
			((CSeqHeader) r.getHeader(CSeqHeader.NAME)).setSeqNumber(++regCseq);
			r.addHeader(hf.createExpiresHeader(expires));
			auth.setAuthenticationHeaders(r);
			send(r, expires == 0 ? "UNREGISTER" : "REGISTER");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void later(Runnable r, long ms) {
		if (!closed)
			timer.schedule(new TimerTask() {
				public void run() {
					if (!closed)
						r.run();
				}
			}, ms);
	}

	void close() {
		closed = true;
		timer.cancel();
		if (registered) {
			unregistered = new CountDownLatch(1);
			register(0);
			try {
				unregistered.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
		events.add(new Object[0]);
		shut();
	}

	void keepAlive() throws Exception {
		send(request(Request.OPTIONS, uri(null, serverIp, serverPort), aor(), null, aor(), null), null);
	}

	String invite(String toTelNo, String displayName, String addingMember, int audioPort, int videoPort, String bitrate,
			String callType, int isHoldCall, String sdp, String calleeTelNo) throws Exception {
		SipURI to = target(toTelNo);
		Request r = request(Request.INVITE, to, aor(), displayName, to, null);
		header(r, "X-Call-Type", callType);
		header(r, "X-Adding-Member", addingMember);
		header(r, "X-Hold-Call", isHoldCall != 0 ? String.valueOf(isHoldCall) : null);
		header(r, "X-Callee", calleeTelNo);
		if (sdp == null || sdp.isEmpty())
			sdp = Sdp.make(myIp, audioPort, String.valueOf(audioPt), videoPort, String.valueOf(videoPt),
					bitrate == null || bitrate.isEmpty() ? this.bitrate : bitrate, videoPort > 0);
		setBody(r, sdp, "application/sdp");
		Call c = new Call();
		c.callId = callId(r);
		c.outgoing = true;
		c.calledNumber = toTelNo;
		c.displayName = displayName == null ? "" : displayName;
		c.callerTelNo = toTelNo;
		c.callType = callType == null ? "" : callType;
		c.audioPort = audioPort;
		c.videoPort = videoPort;
		calls.put(c.callId, c);
		c.ct = send(r, c);
		return c.callId;
	}

	void answer(String callId, int code, int audioPort, int videoPort) {
		Call c = calls.get(callId);
		if (c == null || c.st == null)
			return;
		String sdp = null;
		if (code == 200) {
			Sdp o = c.remote;
			c.audioPt = o != null && !o.audioPts.isEmpty() && !o.audioPts.contains(String.valueOf(audioPt)) ? o.audioPt() : audioPt;
			c.videoPt = o != null && !o.videoPts.isEmpty() && !o.videoPts.contains(String.valueOf(videoPt)) ? o.videoPt() : videoPt;
			boolean video = o == null ? videoPort > 0 : o.hasVideo;
			c.audioPort = audioPort;
			c.videoPort = video ? videoPort : 0;
			sdp = Sdp.make(myIp, audioPort, String.valueOf(c.audioPt), c.videoPort, String.valueOf(c.videoPt), bitrate, video);
		}
		respond(c.st, code, c.toTag, code < 300 ? telNo : null, sdp);
		if (code == 200)
			c.dialog = c.st.getDialog();
		else if (code >= 300)
			calls.remove(callId);
	}

	void cancel(String callId) throws Exception {
		Call c = calls.get(callId);
		if (c != null && c.ct != null)
			send(c.ct.createCancel(), "CANCEL");
	}

	void bye(String callId) throws Exception {
		Call c = calls.get(callId);
		if (c != null && c.dialog != null)
			sendInDialog(c.dialog, Request.BYE, null, null, "BYE");
	}

	void info(String callId, String digit) throws Exception {
		Call c = calls.get(callId);
		if (c != null && c.dialog != null)
			sendInDialog(c.dialog, Request.INFO, "Signal=" + digit + "\r\nDuration=160\r\n", "application/dtmf-relay", "INFO");
	}

	void message(String to, String from, String content, String callId) throws Exception {
		SipURI t = target(to);
		Request r = request(Request.MESSAGE, t, from == null || from.isEmpty() ? aor() : uri(from, serverIp, 0), null, t, callId);
		setBody(r, content, "text/plain;charset=UTF-8");
		send(r, "SMS");
	}

	/** group ("application/x-ptt-group") or member ("application/x-ptt-member") request; key = callId of the reply event */
	void pttRequest(String type, String body, String key) throws Exception {
		SipURI t = uri(null, serverIp, serverPort);
		Request r = request(Request.MESSAGE, t, aor(), null, aor(), null);
		setBody(r, body, type);
		send(r, new String[] { key });
	}

	boolean callInfo(Object o, String callId) {
		Call c = calls.get(callId);
		if (c == null || c.outgoing)
			return false;
		set(o, "calledNumber", c.calledNumber);
		set(o, "displayName", c.displayName);
		set(o, "answerMode", c.answerMode);
		set(o, "callType", c.callType);
		set(o, "callerTelNo", c.callerTelNo);
		set(o, "isVideo", c.remote != null && c.remote.videoPort > 0);
		return true;
	}

	boolean sessionInfo(Object o, String callId) {
		Call c = calls.get(callId);
		if (c == null || c.remote == null || c.dialog == null)
			return false;
		set(o, "callType", c.outgoing ? "O" : "I");
		set(o, "calledNumber", c.calledNumber);
		set(o, "displayName", c.displayName.isEmpty() ? c.calledNumber : c.displayName);
		set(o, "callerTelNo", c.callerTelNo);
		set(o, "destRtpIp", c.remote.ip);
		set(o, "sourceAudioPort", c.audioPort);
		set(o, "sourceVideoPort", c.videoPort);
		set(o, "destAudioPort", c.remote.audioPort);
		set(o, "destVideoPort", c.remote.videoPort);
		set(o, "audioCodec", c.outgoing ? (c.remote.audioPt() < 0 ? audioPt : c.remote.audioPt()) : c.audioPt);
		set(o, "videoCodec", c.outgoing ? (c.remote.videoPt() < 0 ? videoPt : c.remote.videoPt()) : c.videoPt);
		return true;
	}

	static boolean smsInfo(Sms s, Object o) {
		set(o, "callerTelNo", s.callerTelNo);
		set(o, "smsText", s.smsText);
		set(o, "latitude", s.latitude);
		set(o, "longitude", s.longitude);
		set(o, "dateTime", s.dateTime);
		return true;
	}

	private static void set(Object o, String name, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void processRequest(RequestEvent ev) {
		Request q = ev.getRequest();
		String m = q.getMethod(), id = callId(q);
		Call c = calls.get(id);
		if (m.equals(Request.ACK)) {
			if (c != null && !c.outgoing)
				post(id, "ACK from " + c.callerTelNo, ACK_IN);
			return;
		}
		ServerTransaction st = serverTx(ev);
		if (st == null)
			return;
		if (m.equals(Request.INVITE)) {
			if (c != null) { // re-INVITE: keep the session as it is
				respond(st, 488, null, null, null);
				return;
			}
			c = new Call();
			c.callId = id;
			c.st = st;
			c.calledNumber = user(q.getRequestURI());
			c.displayName = fromDisplay(q);
			c.callerTelNo = fromUser(q);
			c.callType = hv(q, "X-Call-Type");
			c.answerMode = hv(q, "Answer-Mode");
			c.remote = Sdp.parse(q.getRawContent());
			calls.put(id, c);
			post(id, "INVITE from " + c.callerTelNo, INVITE_IN);
		} else if (m.equals(Request.CANCEL)) {
			respond(st, 200, null, null, null);
			if (c != null && c.st != null && c.dialog == null) {
				respond(c.st, 487, c.toTag, null, null);
				calls.remove(id);
				post(id, "CANCEL from " + c.callerTelNo, CANCEL_IN);
			}
		} else if (m.equals(Request.BYE)) {
			respond(st, 200, null, null, null);
			calls.remove(id);
			post(id, "BYE", BYE_IN);
		} else if (m.equals(Request.INFO)) {
			respond(st, 200, null, null, null);
			post(id, "INFO " + body(q).trim(), INFO_IN);
		} else if (hv(q, ContentTypeHeader.NAME).contains("x-ptt-refresh")) {
			respond(st, 200, null, null, null);
			post(id, body(q), REFRESH);
		} else if (m.equals(Request.MESSAGE)) {
			respond(st, 200, null, null, null);
			Sms s = new Sms();
			s.callerTelNo = fromUser(q);
			s.smsText = body(q);
			s.latitude = hv(q, "X-Latitude");
			s.longitude = hv(q, "X-Longitude");
			s.dateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
			smsIn.put(id, s);
			post(id, "MESSAGE from " + s.callerTelNo, SMS_IN);
		} else {
			respond(st, m.equals(Request.OPTIONS) || m.equals(Request.NOTIFY) ? 200 : 405, null, null, null);
		}
	}

	public void processResponse(ResponseEvent ev) {
		Response r = ev.getResponse();
		ClientTransaction ct = ev.getClientTransaction();
		if (ct == null)
			return;
		int code = r.getStatusCode();
		String m = method(r), id = callId(r), text = "SIP/2.0 " + code + " " + r.getReasonPhrase() + " (" + m + ")";
		Object app = ct.getApplicationData();
		try {
			if ((code == 401 || code == 407) && !"UNREGISTER".equals(app)) {
				if (m.equals(Request.REGISTER))
					post("", text, REG401);
				else if (m.equals(Request.INVITE))
					post(id, text, RESEND_INVITE);
				ClientTransaction n = auth.handleChallenge(r, ct, provider, 3600);
				n.setApplicationData(app);
				if (app instanceof Call)
					((Call) app).ct = n;
				n.sendRequest();
			} else if (m.equals(Request.REGISTER)) {
				registerResponse(code, r, text, "UNREGISTER".equals(app));
			} else if (app instanceof Call) {
				inviteResponse((Call) app, code, ev, text);
			} else if (app instanceof String[] && code >= 200) {
				String key = ((String[]) app)[0];
				if (code < 300)
					post(key, body(r), key.contains("|") ? GROUPMEMBER : PTTGROUP);
			} else if ("SMS".equals(app) && code >= 200) {
				post(id, text, code < 300 ? R200SMS : SMS404);
			} else if ("CANCEL".equals(app) && code >= 200) {
				post(id, text, R200CANCEL);
			} else if ("BYE".equals(app) && code >= 200) {
				calls.remove(id);
				post(id, text, R200BYE);
			} else if ("INFO".equals(app) && code >= 200 && code < 300) {
				post(id, text, R200INFO);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerResponse(int code, Response r, String text, boolean unregister) {
		if (code < 200)
			return;
		if (unregister) {
			registered = false;
			if (code < 300)
				post("", text, UNREGOK);
			if (unregistered != null)
				unregistered.countDown();
		} else if (code < 300) {
			registered = true;
			ExpiresHeader e = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
			int secs = e != null && e.getExpires() > 0 ? e.getExpires() : expire;
			post("", text, REGISTEROK);
			later(() -> register(expire), secs * 1000L / 2);
		} else if (code == 403 || code == 404) {
			registered = false;
			post("", text, code == 403 ? REG403 : REG404);
		} else {
			later(() -> register(expire), 10000);
		}
	}

	private void inviteResponse(Call c, int code, ResponseEvent ev, String text) throws Exception {
		if (code < 200) {
			int type = code == 100 ? R100 : code == 180 ? R180 : code == 183 ? R183 : 0;
			if (type != 0)
				post(c.callId, text, type);
			return;
		}
		if (code < 300) {
			c.dialog = ev.getDialog();
			ack(ev);
			c.remote = Sdp.parse(ev.getResponse().getRawContent());
			post(c.callId, text, R200SDP);
			return;
		}
		calls.remove(c.callId);
		int type;
		switch (code) {
			case 486: case 600: type = BUSY; break;
			case 480: type = R480; break;
			case 403: type = INV403; break;
			case 404: type = INV404; break;
			case 408: type = NOANSWER; break;
			case 406: type = R406; break;
			case 422: type = R422; break;
			case 481: type = R481; break;
			case 487: type = R487; break;
			default: type = DROP;
		}
		post(c.callId, text, type);
	}

	public void processTimeout(TimeoutEvent ev) {
		ClientTransaction ct = ev.getClientTransaction();
		if (ct == null)
			return;
		Object app = ct.getApplicationData();
		String id = callId(ct.getRequest());
		if (app instanceof Call) {
			calls.remove(id);
			post(id, "INVITE timeout", NOANSWER);
		} else if ("REGISTER".equals(app)) {
			later(() -> register(expire), 10000);
		} else if ("UNREGISTER".equals(app) && unregistered != null) {
			unregistered.countDown();
		} else if ("SMS".equals(app)) {
			post(id, "MESSAGE timeout", SMS404);
		} else if ("BYE".equals(app)) {
			calls.remove(id);
			post(id, "BYE timeout", R200BYE);
		}
	}
}
