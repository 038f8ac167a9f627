// Stand-in for the PBX (SIP UDP 127.0.0.1:5060): registrar, routes calls between registered users
// (back-to-back, media directly between the phones), and plays the far-end phone for the numbers it hosts
// ("phone" lines of stubs/data/standin.txt): rings, then answers with SDP and sends the received RTP audio and video
// back, or answers with the configured failure code. On command it calls the app, sends it a MESSAGE or hangs up.
package stub.server;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import javax.sip.message.Request;
import stub.sip.Sdp;

public class PbxServer extends SipServer {
	private final Timer timer = new Timer(true);
	private int nextPort = 31000;

	PbxServer(StandInServers data) throws Exception {
		super(data, "pbx", 5060);
	}

	@Override
	void stop() {
		timer.cancel();
		for (Leg l : legs.values())
			if (l.owner instanceof Echo)
				((Echo) l.owner).close();
		super.stop();
	}

	/** Far-end media: every RTP packet received on the audio and video ports goes back to where it came from. */
	class Echo {
		final int audioPort, videoPort;
		final DatagramSocket audio, video;

		Echo() throws Exception {
			synchronized (PbxServer.this) {
				audioPort = nextPort;
				nextPort = nextPort >= 31996 ? 31000 : nextPort + 4;
			}
			videoPort = audioPort + 2;
			audio = loop(audioPort);
			video = loop(videoPort);
		}

		private DatagramSocket loop(int port) throws Exception {
			DatagramSocket s = new DatagramSocket(new InetSocketAddress(IP, port));
			serve(s, "PBX echo " + port, (so, p) -> so.send(p));
			return s;
		}

		void close() {
			audio.close();
			video.close();
		}
	}

	@Override
	List<String> recipients(String to, String from) {
		return data.phones.containsKey(to) ? new ArrayList<String>() : super.recipients(to, from);
	}

	@Override
	void onInvite(Leg a) {
		int[] phone = data.phones.get(a.ruser);
		if (phone != null) {
			farEnd(a, phone[0], phone[1]);
			return;
		}
		Leg b = invite(a.tel, fromDisplay(a.invite), a.ruser, a.ruser, a.sdp, new String[] {
				"X-Call-Type", hv(a.invite, "X-Call-Type"), "X-Adding-Member", hv(a.invite, "X-Adding-Member"),
				"X-Hold-Call", hv(a.invite, "X-Hold-Call"), "X-Callee", hv(a.invite, "X-Callee"),
				"Answer-Mode", hv(a.invite, "Answer-Mode") }, a);
		if (b == null)
			answer(a, data.accounts.containsKey(a.ruser) ? 480 : 404, null);
		else
			a.owner = b;
	}

	private void farEnd(Leg a, int code, int delay) {
		a.phone = a.ruser;
		answer(a, 180, null);
		timer.schedule(new TimerTask() {
			public void run() {
				if (!legs.containsKey(a.callId))
					return;
				if (code != 200) {
					answer(a, code, null);
					return;
				}
				try {
					Echo e = new Echo();
					a.owner = e;
					Sdp o = a.remote != null ? a.remote : new Sdp();
					answer(a, 200, Sdp.make(IP, e.audioPort, o.audioPts.isEmpty() ? "0" : o.audioPts.get(0), e.videoPort,
							o.videoPts.isEmpty() ? "100" : o.videoPts.get(0), "", o.hasVideo));
				} catch (Exception x) {
					x.printStackTrace();
					answer(a, 500, null);
				}
			}
		}, delay);
	}

	/** The far-end phone "from" calls the registered user "to" (X-Call-Type callType); false if "to" is not registered. */
	public boolean callApp(String from, String to, boolean video, String callType) {
		try {
			Echo e = new Echo();
			Leg b = invite(from, from, to, to, Sdp.make(IP, e.audioPort, "18 0 8 97 116", e.videoPort, "100 34", "", video),
					new String[] { "X-Call-Type", callType }, e);
			if (b == null)
				e.close();
			else
				b.phone = from;
			return b != null;
		} catch (Exception x) {
			x.printStackTrace();
			return false;
		}
	}

	/** The far-end phone "number" hangs up all its calls. */
	public void hangup(String number) {
		for (Leg l : legs.values())
			if (number.equals(l.phone)) {
				hangup(l);
				onGone(l);
			}
	}

	@Override
	void onRinging(Leg b, int code) {
		Leg a = b.owner instanceof Leg ? (Leg) b.owner : null;
		if (a != null && !a.up && legs.containsKey(a.callId))
			respond(a.st, code, a.tag, a.ruser, null);
	}

	@Override
	void onAnswered(Leg b) {
		if (b.owner instanceof Leg)
			answer((Leg) b.owner, 200, b.sdp);
	}

	@Override
	void onFailed(Leg b, int code) {
		if (b.owner instanceof Leg)
			answer((Leg) b.owner, code, null);
		else if (b.owner instanceof Echo)
			((Echo) b.owner).close();
	}

	@Override
	void onGone(Leg l) {
		if (l.owner instanceof Leg)
			hangup((Leg) l.owner);
		else if (l.owner instanceof Echo)
			((Echo) l.owner).close();
	}

	@Override
	void onInfo(Leg l, Request q) {
		Leg other = l.owner instanceof Leg ? (Leg) l.owner : null;
		try {
			if (other != null && other.up)
				sendInDialog(other.dialog, Request.INFO, body(q), hv(q, "Content-Type").replace(" ", ""), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
