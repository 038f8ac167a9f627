package com.dortevo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.TimeoutEvent;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;

import stub.sip.SipNode;

/** Account 1002 as another phone (127.0.0.3:5090): registers with the PTT server, keeps the MESSAGEs it gets, sends some. */
final class OtherPhone extends SipNode {
	/**
	 * Tests poll this queue with a timeout to see what the app sent to 1002.
	 */
	final LinkedBlockingQueue<Request> got = new LinkedBlockingQueue<Request>();
	/**
	 * Set from the SIP listener callback and read by the waiting test, so volatile makes the write
	 * visible to the reader.
	 */
	volatile boolean registered;

	OtherPhone() throws Exception {
		open("peer", "127.0.0.3", 5090);
		// Sends the first REGISTER with no credentials; processResponse sends the second one when
		// the 401 arrives.
		register(null);
	}

	private void register(WWWAuthenticateHeader challenge) throws Exception {
		SipURI aor = uri("1002", "127.0.0.1", 0);
		Request r = request(Request.REGISTER, uri(null, "127.0.0.1", 5062), aor, null, aor, null);
		if (challenge != null) {
			AuthorizationHeader a = hf.createAuthorizationHeader("Digest");
			a.setUsername("1002");
			a.setRealm(challenge.getRealm());
			a.setNonce(challenge.getNonce());
			a.setURI(r.getRequestURI());
			// Digest response without qop: MD5(HA1:nonce:HA2), where HA1 is
			// MD5(user:realm:password) and HA2 is MD5(method:request-URI), so it only matches a
			// challenge that asks for no qop.
			a.setResponse(md5(md5("1002:" + challenge.getRealm() + ":pass1002") + ":" + challenge.getNonce() + ":" + md5("REGISTER:" + r.getRequestURI())));
			r.addHeader(a);
		}
		send(r, null);
	}

	/** A MESSAGE to "to" through the PTT server; headers as name, value pairs. */
	void message(String to, String text, String... headers) throws Exception {
		Request r = request(Request.MESSAGE, uri(to, "127.0.0.1", 5062), uri("1002", "127.0.0.1", 0), null, uri(to, "127.0.0.1", 0), null);
		// Headers go in as pairs; i + 1 < length drops an odd last name, so three strings add just
		// one header.
		for (int i = 0; i + 1 < headers.length; i += 2)
			header(r, headers[i], headers[i + 1]);
		setBody(r, text, "text/plain;charset=UTF-8");
		send(r, null);
	}

	public void processRequest(RequestEvent ev) {
		ServerTransaction st = serverTx(ev);
		// Only a request that yields a server transaction is queued and answered.
		if (st != null) {
			got.add(ev.getRequest());
			respond(st, 200, null, null, null);
		}
	}

	public void processResponse(ResponseEvent ev) {
		try {
			// A 401 to any request starts a REGISTER, not only a 401 to a REGISTER.
			if (ev.getResponse().getStatusCode() == 401)
				register((WWWAuthenticateHeader) ev.getResponse().getHeader(WWWAuthenticateHeader.NAME));
			else if (method(ev.getResponse()).equals(Request.REGISTER) && ev.getResponse().getStatusCode() == 200)
				registered = true;
		} catch (Exception e) {
			// Listener methods cannot throw checked exceptions, so the failure is wrapped.
			throw new RuntimeException(e);
		}
	}

	public void processTimeout(TimeoutEvent ev) {
	}

	protected void shut() {
		super.shut();
	}

	/** "from: body" of a MESSAGE it got */
	static String text(Request m) {
		// For example, a MESSAGE from 1001 with body hi gives "1001: hi".
		return fromUser(m) + ": " + body(m);
	}

	private static String md5(String s) throws Exception {
		// Signum 1 keeps the digest positive, and %032x pads with zeros so a digest with a leading
		// zero byte still gives 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}
}
