// Stand-in for the PTT server (SIP UDP 127.0.0.1:5062): registrar; channel/group lists ("g=<no>,<name>,<status>"
// lines) and member lists ("m=<tel>:<name>:<status>,...") for GroupView and MemberListView; answers channel, group and
// one-to-one ("*<telNo>") INVITEs with SDP to a media relay on 127.0.0.1:30000+ and invites the other members
// (From display-name = the group number); floor control on the relay's audio port + 1; relays RTP audio and video
// among the members; absorbs the keep-alives; relays MESSAGE to a user or to the members of a group. For tests, a
// pretend member (no app behind it) calls a group (callApp) and presses its PTT key or sends its position (memberKey).
package stub.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sip.ServerTransaction;
import javax.sip.message.Request;
import stub.sip.Sdp;

public class PttServer extends SipServer {
	final Map<String, Conf> confs = new ConcurrentHashMap<String, Conf>();
	private int nextPort = 30000;

	PttServer(StandInServers data) throws Exception {
		super(data, "ptt", 5062);
	}

	@Override
	void stop() {
		for (Conf c : confs.values())
			c.close();
		super.stop();
	}

	static class Member {
		String tel;
		Leg leg;
		volatile SocketAddress audio, inform, video;
		volatile boolean wantVideo = true;
	}

	/** One channel, group or one-to-one session: its members and its relay (audio port, floor control +1, video +2). */
	class Conf {
		final String no;
		final boolean channel;
		final int port;
		final List<Member> members = new CopyOnWriteArrayList<Member>();
		final DatagramSocket audio, inform, video;
		int pending;
		String floor;
		long floorTime;

		Conf(String no, boolean channel) throws Exception {
			this.no = no;
			this.channel = channel;
			synchronized (PttServer.this) {
				port = nextPort;
				nextPort = nextPort >= 30996 ? 30000 : nextPort + 4;
			}
			audio = new DatagramSocket(new InetSocketAddress(IP, port));
			inform = new DatagramSocket(new InetSocketAddress(IP, port + 1));
			video = new DatagramSocket(new InetSocketAddress(IP, port + 2));
			serve(audio, "PTT relay " + audio.getLocalPort(), this::received);
			serve(inform, "PTT relay " + inform.getLocalPort(), this::received);
			serve(video, "PTT relay " + video.getLocalPort(), this::received);
		}

		String sdp(Sdp o) {
			return Sdp.make(IP, port, o == null || o.audioPts.isEmpty() ? "18" : o.audioPts.get(0), port + 2,
					o == null || o.videoPts.isEmpty() ? "100" : o.videoPts.get(0), "", o != null && o.hasVideo);
		}

		void add(Leg l) {
			Member m = new Member();
			m.tel = l.tel;
			m.leg = l;
			if (l.remote != null) {
				m.audio = new InetSocketAddress(l.remote.ip, l.remote.audioPort);
				m.inform = new InetSocketAddress(l.remote.ip, l.remote.audioPort + 1);
				if (l.remote.videoPort > 0)
					m.video = new InetSocketAddress(l.remote.ip, l.remote.videoPort);
			}
			members.add(m);
		}

		synchronized void remove(Leg l) {
			for (Member m : members)
				if (m.leg == l) {
					members.remove(m);
					if (m.tel.equals(floor)) {
						floor = null;
						toOthers(m.tel, "SIP/2.0 PTT KEY|" + no + "|" + m.tel + "|2|");
					}
				}
		}

		/** Ends the session when nobody is left (a group or one-to-one session: when one member is left). */
		synchronized void check() {
			if (pending > 0 || members.size() > (channel ? 0 : 1))
				return;
			for (Member m : members)
				hangup(m.leg);
			members.clear();
			close();
		}

		void close() {
			confs.remove(no, this);
			audio.close();
			inform.close();
			video.close();
		}

		private Member member(String tel) {
			for (Member m : members)
				if (m.tel.equals(tel))
					return m;
			return null;
		}

		private void received(DatagramSocket s, DatagramPacket p) throws Exception {
			byte[] b = p.getData();
			SocketAddress src = p.getSocketAddress();
			boolean text = p.getLength() > 0 && (b[0] == 'P' || b[0] == 'S');
			String[] t = text ? new String(b, 0, p.getLength(), StandardCharsets.UTF_8).split("\\|") : null;
			if (s == inform) {
				if (text)
					floor(new String(b, 0, p.getLength(), StandardCharsets.UTF_8), t, src);
			} else if (text) { // "PTT ARTP Port Change|<me>|0|", "PTT VRTP Port Change|<me>|T|0|"
				Member m = t.length > 1 ? member(t[1]) : null;
				if (m != null && s == audio)
					m.audio = src;
				else if (m != null) {
					m.video = src;
					m.wantVideo = !(t.length > 2 && t[2].equals("F"));
				}
			} else {
				for (Member m : members) {
					SocketAddress to = s == audio ? m.audio : m.wantVideo ? m.video : null;
					if (to != null && !to.equals(src))
						s.send(new DatagramPacket(b, p.getLength(), to));
				}
			}
		}

		/** "SIP/2.0 PTT KEY|<g>|<me>|<code>|..." from a member: 1/8 hold, 2 release, 5 intercept, 9 location. */
		private synchronized void floor(String s, String[] t, SocketAddress src) {
			if (s.startsWith("PTT RTCP Port Change|") && t.length > 2 && member(t[2]) != null)
				member(t[2]).inform = src;
			if (!s.startsWith("SIP/2.0 PTT KEY|") || t.length < 4)
				return; // acknowledgements of hold and release notices
			String g = t[1], me = t[2];
			long now = System.currentTimeMillis();
			boolean free = floor == null || floor.equals(me) || now - floorTime > 12000;
			switch (t[3]) {
				case "1":
				case "8":
					if (!free) {
						sendTo(src, "SIP/2.0 PTT NO|" + g + "|" + me + "|");
						break;
					}
					floor = me;
					floorTime = now;
					sendTo(src, "SIP/2.0 PTT YES|" + g + "|" + me + "|");
					toOthers(me, s);
					break;
				case "2":
					if (me.equals(floor)) {
						floor = null;
						toOthers(me, s);
					}
					sendTo(src, "SIP/2.0 PTT YES|" + g + "|" + me + "|");
					break;
				case "5":
					Member old = free ? null : member(floor);
					if (old != null)
						sendTo(old.inform, "SIP/2.0 PTT KEY|" + g + "|" + me + "|2|");
					floor = me;
					floorTime = now;
					sendTo(src, "SIP/2.0 PTT YES|" + g + "|" + me + "|");
					toOthers(me, "SIP/2.0 PTT KEY|" + g + "|" + me + "|1|");
					break;
				case "9":
					toOthers(me, s);
					break;
			}
		}

		private void toOthers(String me, String s) {
			for (Member m : members)
				if (!m.tel.equals(me))
					sendTo(m.inform, s);
		}

		private void sendTo(SocketAddress to, String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			try {
				if (to != null)
					inform.send(new DatagramPacket(b, b.length, to));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	void onInvite(Leg a) {
		String no = a.ruser;
		StandInServers.Group g = data.groups.get(no);
		boolean one = no.startsWith("*");
		if (g == null && !(one && data.accounts.containsKey(no.substring(1)))) {
			answer(a, 404, null);
			return;
		}
		if (one && !contacts.containsKey(no.substring(1))) {
			answer(a, 480, null);
			return;
		}
		Conf c = one ? null : confs.get(no);
		boolean fresh = c == null;
		try {
			if (fresh)
				c = new Conf(no, g != null && g.channel);
		} catch (Exception e) {
			e.printStackTrace();
			answer(a, 500, null);
			return;
		}
		if (fresh && !one)
			confs.put(no, c);
		a.owner = c;
		answer(a, 200, c.sdp(a.remote));
		c.add(a);
		if (!fresh || c.channel)
			return;
		String display = one ? "*" + a.tel : no;
		for (String tel : one ? List.of(no.substring(1)) : g.members) {
			if (tel.equals(a.tel))
				continue;
			Leg b = invite(a.tel, display, display, tel, c.sdp(a.remote), new String[] {
					"X-Call-Type", hv(a.invite, "X-Call-Type"), "Answer-Mode", "Auto" }, c);
			if (b != null)
				synchronized (c) {
					c.pending++;
				}
		}
	}

	/** A pretend member "from" (no app behind it) calls the group "no": the server invites its registered members. */
	public boolean callApp(String from, String no) throws Exception {
		Conf c = new Conf(no, false);
		confs.put(no, c);
		for (String tel : data.groups.get(no).members)
			if (!tel.equals(from) && invite(from, no, no, tel, c.sdp(null), new String[] { "X-Call-Type", "ptt", "Answer-Mode", "Auto" }, c) != null)
				synchronized (c) {
					c.pending++;
				}
		c.check();
		return c.pending > 0;
	}

	/**
	 * The pretend member "tel" of the running session "no" sends "SIP/2.0 PTT KEY|no|tel|key" to the floor control
	 * ("1|" hold, "8|" hold with video, "2|" release, "5|" intercept, "9|<provider|lat|lon|...>" location); once it has
	 * the floor it sends one second of G.729 audio to the members.
	 */
	public void memberKey(String no, String tel, String key) throws Exception {
		Conf c = confs.get(no);
		String s = "SIP/2.0 PTT KEY|" + no + "|" + tel + "|" + key;
		c.floor(s, s.split("\\|"), null);
		byte[] rtp = new byte[32];
		rtp[0] = (byte) 0x80;
		rtp[1] = 18;
		for (int i = 0; tel.equals(c.floor) && i < 50; i++) {
			for (Member m : c.members)
				if (m.audio != null)
					c.audio.send(new DatagramPacket(rtp, rtp.length, m.audio));
			Thread.sleep(20);
		}
	}

	@Override
	void onAnswered(Leg b) {
		Conf c = (Conf) b.owner;
		synchronized (c) {
			c.pending--;
			c.add(b);
		}
	}

	@Override
	void onFailed(Leg b, int code) {
		Conf c = (Conf) b.owner;
		synchronized (c) {
			c.pending--;
			c.check();
		}
	}

	@Override
	void onGone(Leg l) {
		Conf c = (Conf) l.owner;
		if (c != null) {
			c.remove(l);
			c.check();
		}
	}

	@Override
	List<String> recipients(String to, String from) {
		StandInServers.Group g = data.groups.get(to);
		if (g == null)
			return super.recipients(to, from);
		List<String> r = new ArrayList<String>();
		for (String tel : g.members)
			if (!tel.equals(from) && contacts.containsKey(tel))
				r.add(tel);
		return r;
	}

	/** the channel/group list ("application/x-ptt-group") and member list ("application/x-ptt-member") requests */
	@Override
	boolean onMessage(Request q, ServerTransaction st) {
		String type = hv(q, "Content-Type");
		if (!type.contains("x-ptt-group") && !type.contains("x-ptt-member"))
			return false;
		Map<String, String> v = new HashMap<String, String>();
		for (String line : body(q).split("\r\n"))
			if (line.indexOf('=') > 0)
				v.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		StringBuilder b = new StringBuilder();
		if (type.contains("x-ptt-group")) {
			String tel = v.containsKey("tel") && !v.get("tel").isEmpty() ? v.get("tel") : fromUser(q);
			boolean channels = "CHANNEL".equals(v.get("method"));
			for (StandInServers.Group g : data.groups.values())
				if (g.channel == channels && g.members.contains(tel))
					b.append("g=").append(g.no).append(',').append(g.name).append(',').append(g.status).append("\r\n");
		} else {
			StandInServers.Group g = data.groups.get(v.get("group"));
			b.append("m=");
			for (String tel : g == null ? new ArrayList<String>() : g.members) {
				StandInServers.Account a = data.accounts.get(tel);
				b.append(b.length() > 2 ? "," : "").append(tel).append(':').append(a == null ? tel : a.name).append(':')
						.append(contacts.containsKey(tel) ? '1' : '3');
			}
			b.append("\r\n");
		}
		respond(st, 200, null, null, b.toString(), "text/plain;charset=UTF-8");
		return true;
	}
}
