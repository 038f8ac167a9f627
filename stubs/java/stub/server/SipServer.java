// Stand-in for the SIP side common to the PBX and the PTT server the app talks to: registrar with digest
// authentication (accounts of stubs/data/standin.txt), MESSAGE relay to registered users, and the call legs
// (back-to-back: every INVITE the server takes or places is a leg of its own).
package stub.server;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sip.*;
import javax.sip.address.SipURI;
import javax.sip.header.*;
import javax.sip.message.*;
import stub.sip.SipNode;
import stub.sip.Sdp;

abstract class SipServer extends SipNode {
	static final String IP = "127.0.0.1";
	static final String REALM = "everytalk";
	final StandInServers data;
	final Map<String, SipURI> contacts = new ConcurrentHashMap<String, SipURI>();
	final Map<String, Leg> legs = new ConcurrentHashMap<String, Leg>();
	/** OPTIONS received (the app's keep-alives) */
	public final AtomicInteger options = new AtomicInteger();

	interface Datagrams {
		void received(DatagramSocket s, DatagramPacket p) throws Exception;
	}

	/** Hands each datagram arriving on s to the handler, on a daemon thread named name, until s is closed. */
	static void serve(DatagramSocket s, String name, Datagrams handler) {
		Thread t = new Thread(() -> {
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			try {
				while (true) {
					p.setLength(4096);
					s.receive(p);
					handler.received(s, p);
				}
			} catch (Exception e) {
				// closed
			}
		}, name);
		t.setDaemon(true);
		t.start();
	}

	static class Leg {
		String callId, tel, ruser, sdp, phone, tag = tag();
		Request invite;
		ServerTransaction st;
		ClientTransaction ct;
		Dialog dialog;
		Sdp remote;
		Object owner;
		boolean up;
	}

	SipServer(StandInServers data, String name, int port) throws Exception {
		this.data = data;
		open(name, IP, port);
	}

	void stop() {
		shut();
	}

	abstract void onInvite(Leg l);
	void onRinging(Leg l, int code) {}
	void onAnswered(Leg l) {}
	void onFailed(Leg l, int code) {}
	/** BYE or CANCEL from the far side of l */
	void onGone(Leg l) {}
	void onInfo(Leg l, Request q) {}
	/** handles its own kinds of MESSAGE; false → relayed to the users recipients() names */
	boolean onMessage(Request q, ServerTransaction st) { return false; }

	/** registered users a MESSAGE to "to" goes to; null → 404 */
	List<String> recipients(String to, String from) {
		return contacts.containsKey(to) ? Collections.singletonList(to) : null;
	}

	public void processRequest(RequestEvent ev) {
		Request q = ev.getRequest();
		String m = q.getMethod(), id = callId(q);
		if (m.equals(Request.ACK))
			return;
		ServerTransaction st = serverTx(ev);
		if (st == null)
			return;
		Leg l = legs.get(id);
		switch (m) {
			case Request.REGISTER:
				register(q, st);
				break;
			case Request.INVITE:
				if (l != null) { // re-INVITE
					respond(st, 488, null, null, null);
					break;
				}
				l = new Leg();
				l.callId = id;
				l.tel = fromUser(q);
				l.ruser = user(q.getRequestURI());
				l.invite = q;
				l.st = st;
				l.sdp = body(q);
				l.remote = Sdp.parse(q.getRawContent());
				legs.put(id, l);
				respond(st, 100, null, null, null);
				onInvite(l);
				break;
			case Request.BYE:
				respond(st, 200, null, null, null);
				if (legs.remove(id) != null)
					onGone(l);
				break;
			case Request.CANCEL:
				respond(st, 200, null, null, null);
				if (l != null && l.st != null && !l.up && legs.remove(id) != null) {
					respond(l.st, 487, l.tag, null, null);
					onGone(l);
				}
				break;
			case Request.INFO:
				respond(st, 200, null, null, null);
				if (l != null)
					onInfo(l, q);
				break;
			case Request.MESSAGE:
				if (!onMessage(q, st))
					relay(q, st);
				break;
			default:
				if (m.equals(Request.OPTIONS))
					options.incrementAndGet();
				respond(st, 200, null, null, null);
		}
	}

	public void processResponse(ResponseEvent ev) {
		ClientTransaction ct = ev.getClientTransaction();
		Response r = ev.getResponse();
		if (ct == null || !(ct.getApplicationData() instanceof Leg) || !method(r).equals(Request.INVITE))
			return;
		Leg l = (Leg) ct.getApplicationData();
		int code = r.getStatusCode();
		try {
			if (code < 200) {
				if (code > 100)
					onRinging(l, code);
			} else if (code < 300) {
				l.dialog = ev.getDialog();
				ack(ev);
				l.sdp = body(r);
				l.remote = Sdp.parse(r.getRawContent());
				l.up = true;
				if (legs.containsKey(l.callId))
					onAnswered(l);
				else
					hangup(l);
			} else if (legs.remove(l.callId) != null) {
				onFailed(l, code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processTimeout(TimeoutEvent ev) {
		ClientTransaction ct = ev.getClientTransaction();
		if (ct != null && ct.getApplicationData() instanceof Leg) {
			Leg l = (Leg) ct.getApplicationData();
			if (legs.remove(l.callId) != null)
				onFailed(l, 408);
		}
	}

	private void register(Request q, ServerTransaction st) {
		try {
			String user = user(((ToHeader) q.getHeader(ToHeader.NAME)).getAddress().getURI());
			StandInServers.Account a = data.accounts.get(user);
			AuthorizationHeader h = (AuthorizationHeader) q.getHeader(AuthorizationHeader.NAME);
			if (a == null) {
				respond(st, 404, null, null, null);
			} else if (h == null) {
				Response r = mf.createResponse(401, q);
				WWWAuthenticateHeader w = hf.createWWWAuthenticateHeader("Digest");
				w.setRealm(REALM);
				w.setNonce(Long.toHexString(System.nanoTime()));
				w.setAlgorithm("MD5");
				r.addHeader(w);
				((ToHeader) r.getHeader(ToHeader.NAME)).setTag(tag());
				st.sendResponse(r);
			} else if (!user.equals(h.getUsername()) || !digest(h, q.getMethod(), a.password).equals(h.getResponse())) {
				respond(st, 403, null, null, null);
			} else {
				ContactHeader c = (ContactHeader) q.getHeader(ContactHeader.NAME);
				ExpiresHeader e = (ExpiresHeader) q.getHeader(ExpiresHeader.NAME);
				int expires = c != null && c.getExpires() >= 0 ? c.getExpires() : e != null ? e.getExpires() : 3600;
				if (expires == 0 || c == null)
					contacts.remove(user);
				else
					contacts.put(user, (SipURI) c.getAddress().getURI());
				Response r = mf.createResponse(200, q);
				if (c != null)
					r.addHeader(c);
				r.addHeader(hf.createExpiresHeader(expires));
				((ToHeader) r.getHeader(ToHeader.NAME)).setTag(tag());
				st.sendResponse(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String digest(AuthorizationHeader h, String method, String password) throws Exception {
		String ha1 = md5(h.getUsername() + ":" + h.getRealm() + ":" + password);
		String ha2 = md5(method + ":" + h.getURI());
		if (h.getQop() == null)
			return md5(ha1 + ":" + h.getNonce() + ":" + ha2);
		return md5(ha1 + ":" + h.getNonce() + ":" + String.format("%08x", h.getNonceCount()) + ":" + h.getCNonce() + ":" + h.getQop() + ":" + ha2);
	}

	private static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}

	private void relay(Request q, ServerTransaction st) {
		String from = fromUser(q);
		List<String> to = recipients(user(q.getRequestURI()), from);
		respond(st, to == null ? 404 : 200, null, null, null);
		if (to != null)
			for (String tel : to)
				message(from, tel, body(q), q.getContentLength().getContentLength() > 0 ? hv(q, ContentTypeHeader.NAME) : "text/plain",
						hv(q, "X-Latitude"), hv(q, "X-Longitude"));
	}

	/** A MESSAGE from "from" to the registered user "to"; false if "to" is not registered. */
	public boolean message(String from, String to, String text, String type) {
		return message(from, to, text, type, null, null);
	}

	private boolean message(String from, String to, String text, String type, String latitude, String longitude) {
		SipURI target = contacts.get(to);
		if (target == null)
			return false;
		try {
			Request r = request(Request.MESSAGE, (SipURI) target.clone(), uri(from, IP, 0), null, uri(to, IP, 0), null);
			header(r, "X-Latitude", latitude);
			header(r, "X-Longitude", longitude);
			setBody(r, text, type.replace(" ", ""));
			send(r, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** An INVITE to the registered user toTel (Request-URI user ruser) from "from"; null if toTel is not registered. */
	Leg invite(String from, String display, String ruser, String toTel, String sdp, String[] headers, Object owner) {
		SipURI target = contacts.get(toTel);
		if (target == null)
			return null;
		try {
			target = (SipURI) target.clone();
			target.setUser(ruser);
			Request r = request(Request.INVITE, target, uri(from, IP, 0), display, uri(ruser, IP, 0), null);
			for (int i = 0; i + 1 < headers.length; i += 2)
				header(r, headers[i], headers[i + 1]);
			setBody(r, sdp, "application/sdp");
			Leg l = new Leg();
			l.callId = callId(r);
			l.tel = toTel;
			l.ruser = ruser;
			l.owner = owner;
			legs.put(l.callId, l);
			l.ct = send(r, l);
			return l;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Answers the INVITE of an incoming leg. */
	void answer(Leg l, int code, String sdp) {
		if (code >= 300 && legs.remove(l.callId) == null)
			return;
		respond(l.st, code, l.tag, code < 300 ? l.ruser : null, sdp);
		if (code == 200) {
			l.dialog = l.st.getDialog();
			l.up = true;
		}
	}

	/** Ends a leg whatever its state: BYE, CANCEL or 480. */
	void hangup(Leg l) {
		legs.remove(l.callId);
		try {
			if (l.up && l.dialog != null)
				sendInDialog(l.dialog, Request.BYE, null, null, null);
			else if (l.ct != null)
				send(l.ct.createCancel(), null);
			else if (l.st != null)
				respond(l.st, 480, l.tag, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
