// Stand-in: the SDP offers and answers of the vendor's libSipStack (used by stub.sip.SipUa and the stand-in servers).
package stub.sip;

import java.util.ArrayList;
import java.util.List;

public class Sdp {
	public String ip = "";
	public int audioPort, videoPort;
	public boolean hasVideo;
	public List<String> audioPts = new ArrayList<String>(), videoPts = new ArrayList<String>();

	public static Sdp parse(byte[] body) {
		if (body == null || body.length == 0)
			return null;
		Sdp s = new Sdp();
		List<String> pts = null;
		for (String line : new String(body).split("\r?\n")) {
			if (line.startsWith("c=IN IP4 ") && s.ip.isEmpty()) {
				s.ip = line.substring(9).trim();
			} else if (line.startsWith("m=")) {
				String[] t = line.substring(2).trim().split(" +");
				boolean audio = t[0].equals("audio");
				if (!audio && !t[0].equals("video"))
					continue;
				pts = audio ? s.audioPts : s.videoPts;
				for (int i = 3; i < t.length; i++)
					pts.add(t[i]);
				if (audio) {
					s.audioPort = Integer.parseInt(t[1]);
				} else {
					s.videoPort = Integer.parseInt(t[1]);
					s.hasVideo = true;
				}
			}
		}
		return s;
	}

	public int audioPt() { return audioPts.isEmpty() ? -1 : Integer.parseInt(audioPts.get(0)); }
	public int videoPt() { return videoPts.isEmpty() ? -1 : Integer.parseInt(videoPts.get(0)); }

	/** audioPts / videoPts: payload types separated by blanks; no m=video line unless withVideo. */
	public static String make(String ip, int audioPort, String audioPts, int videoPort, String videoPts, String bitrate, boolean withVideo) {
		long id = System.currentTimeMillis() / 1000;
		StringBuilder b = new StringBuilder();
		b.append("v=0\r\no=- ").append(id).append(' ').append(id).append(" IN IP4 ").append(ip).append("\r\ns=-\r\n");
		b.append("c=IN IP4 ").append(ip).append("\r\nt=0 0\r\n");
		b.append("m=audio ").append(audioPort).append(" RTP/AVP ").append(audioPts).append("\r\n");
		for (String pt : audioPts.split(" "))
			b.append(rtpmap(pt));
		b.append("a=ptime:20\r\n");
		if (withVideo) {
			b.append("m=video ").append(videoPort).append(" RTP/AVP ").append(videoPts).append("\r\n");
			if (bitrate != null && !bitrate.isEmpty())
				b.append("b=AS:").append(bitrate).append("\r\n");
			for (String pt : videoPts.split(" "))
				b.append(rtpmap(pt));
		}
		return b.toString();
	}

	private static String rtpmap(String pt) {
		switch (pt) {
			case "0": return "a=rtpmap:0 PCMU/8000\r\n";
			case "8": return "a=rtpmap:8 PCMA/8000\r\n";
			case "18": return "a=rtpmap:18 G729/8000\r\na=fmtp:18 annexb=no\r\n";
			case "97": return "a=rtpmap:97 iLBC/8000\r\na=fmtp:97 mode=20\r\n";
			case "116": return "a=rtpmap:116 speex/8000\r\n";
			case "34": return "a=rtpmap:34 H263/90000\r\n";
			case "100": return "a=rtpmap:100 H264/90000\r\n";
			default: return "";
		}
	}
}
