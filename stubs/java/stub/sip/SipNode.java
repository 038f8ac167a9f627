// Stand-in: the JAIN-SIP plumbing shared by the SIP user agents of the libSipStack replacement (SipUa) and the
// stand-in PBX/PTT servers: one stack with one UDP listening point, message building and small helpers.
package stub.sip;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

public abstract class SipNode implements SipListener {
	private static int stacks;
	private static final Random random = new Random();
	protected SipStack stack;
	protected SipProvider provider;
	protected AddressFactory af;
	protected HeaderFactory hf;
	protected MessageFactory mf;
	protected String myIp;
	protected int myPort;
	private Thread scanner;

	protected void open(String name, String ip, int port) throws Exception {
		Properties p = new Properties();
		p.setProperty("gov.nist.javax.sip.STACK_LOGGER", NoLog.class.getName());
		p.setProperty("gov.nist.javax.sip.SERVER_LOGGER", NoLog.class.getName());
		// not through javax.sip.SipFactory: under Robolectric javax.* comes from another class loader than gov.nist.*
		af = new AddressFactoryImpl();
		hf = new HeaderFactoryImpl();
		mf = new MessageFactoryImpl();
		myIp = ip;
		myPort = port;
		synchronized (SipNode.class) {
			p.setProperty("javax.sip.STACK_NAME", name + "-" + (++stacks));
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			stack = new SipStackImpl(p);
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals("EventScannerThread") && !before.contains(t))
					scanner = t;
		}
		try {
			provider = stack.createSipProvider(stack.createListeningPoint(ip, port, "udp"));
			provider.addSipListener(this);
		} catch (Exception e) {
			shut();
			throw e;
		}
	}

	protected void shut() {
		stack.stop(); // also closes the socket
		if (scanner != null)
			scanner.interrupt(); // the stack leaves it waiting for events for ever
	}

	protected SipURI uri(String user, String host, int port) throws Exception {
		SipURI u = af.createSipURI(user, host);
		if (port > 0)
			u.setPort(port);
		return u;
	}

	/** A new out-of-dialog request from "from" (display name when non-empty) to "to", sent to target. */
	protected Request request(String method, URI target, SipURI from, String display, SipURI to, String callId) throws Exception {
		Address f = af.createAddress(from);
		if (display != null && !display.isEmpty())
			f.setDisplayName(display);
		List<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(hf.createViaHeader(myIp, myPort, "udp", null));
		Request r = mf.createRequest(target, method, callId == null ? provider.getNewCallId() : hf.createCallIdHeader(callId),
				hf.createCSeqHeader(1L, method), hf.createFromHeader(f, tag()), hf.createToHeader(af.createAddress(to), null),
				via, hf.createMaxForwardsHeader(70));
		r.addHeader(contact(from.getUser()));
		return r;
	}

	protected ContactHeader contact(String user) throws Exception {
		return hf.createContactHeader(af.createAddress(uri(user, myIp, myPort)));
	}

	/** type like "text/plain;charset=UTF-8" */
	protected void setBody(Message m, String body, String type) throws Exception {
		String[] t = type.split("[/;=]");
		ContentTypeHeader h = hf.createContentTypeHeader(t[0], t[1]);
		if (t.length > 3)
			h.setParameter(t[2], t[3]);
		m.setContent(body.getBytes(StandardCharsets.UTF_8), h);
	}

	protected void header(Message m, String name, String value) throws Exception {
		if (value != null && !value.isEmpty())
			m.addHeader(hf.createHeader(name, value));
	}

	protected void respond(ServerTransaction st, int code, String tag, String contactUser, String sdp) {
		respond(st, code, tag, contactUser, sdp, "application/sdp");
	}

	/** Answers the request of st; tag goes into To when it has none yet; contactUser adds a Contact. */
	protected void respond(ServerTransaction st, int code, String tag, String contactUser, String body, String type) {
		try {
			Response r = mf.createResponse(code, st.getRequest());
			ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
			if (to.getTag() == null && code > 100)
				to.setTag(tag != null ? tag : tag());
			if (contactUser != null)
				r.addHeader(contact(contactUser));
			if (body != null)
				setBody(r, body, type);
			st.sendResponse(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected ServerTransaction serverTx(RequestEvent ev) {
		ServerTransaction st = ev.getServerTransaction();
		try {
			return st != null ? st : provider.getNewServerTransaction(ev.getRequest());
		} catch (Exception e) {
			return null; // a retransmission the stack already answers
		}
	}

	protected ClientTransaction send(Request r, Object appData) throws Exception {
		ClientTransaction ct = provider.getNewClientTransaction(r);
		ct.setApplicationData(appData);
		ct.sendRequest();
		return ct;
	}

	protected ClientTransaction sendInDialog(Dialog d, String method, String body, String type, Object appData) throws Exception {
		Request r = d.createRequest(method);
		if (body != null)
			setBody(r, body, type);
		ClientTransaction ct = provider.getNewClientTransaction(r);
		ct.setApplicationData(appData);
		d.sendRequest(ct);
		return ct;
	}

	protected static void ack(ResponseEvent ev) throws Exception {
		Dialog d = ev.getDialog();
		d.sendAck(d.createAck(((CSeqHeader) ev.getResponse().getHeader(CSeqHeader.NAME)).getSeqNumber()));
	}

	/** Value of a header, "" when absent. */
	protected static String hv(Message m, String name) {
		Header h = m.getHeader(name);
		if (h == null)
			return "";
		String s = h.toString();
		return s.substring(s.indexOf(':') + 1).trim();
	}

	protected static String body(Message m) {
		byte[] b = m.getRawContent();
		return b == null ? "" : new String(b, StandardCharsets.UTF_8);
	}

	protected static String callId(Message m) {
		return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
	}

	protected static String fromUser(Message m) {
		return user(((FromHeader) m.getHeader(FromHeader.NAME)).getAddress().getURI());
	}

	protected static String fromDisplay(Message m) {
		String d = ((FromHeader) m.getHeader(FromHeader.NAME)).getAddress().getDisplayName();
		return d == null ? "" : d;
	}

	protected static String user(URI u) {
		String s = u instanceof SipURI ? ((SipURI) u).getUser() : null;
		return s == null ? "" : s;
	}

	protected static String method(Response r) {
		return ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod();
	}

	protected static String tag() {
		return Long.toHexString(random.nextLong() & 0xffffffffffffL);
	}

	public void processIOException(IOExceptionEvent ev) {}
	public void processTransactionTerminated(TransactionTerminatedEvent ev) {}
	public void processDialogTerminated(DialogTerminatedEvent ev) {}
}
