// Stand-in for the servers the app talks to, all on 127.0.0.1: PnP provisioning (UDP 5070), PBX (SIP UDP 5060,
// PbxServer), PTT server (SIP UDP 5062, PttServer), HTTP (TCP 80: /apk/Version.txt, /apk/EveryTalk.apk,
// /fmc/fmc_contacts.csv) and SFTP (TCP 12222, user everytalk, home with mmsfiles/). Accounts, far-end phones,
// channels and groups come from stubs/data/standin.txt.
//
// Tests: new StandInServers(new File("stubs/data")).start() ... stop().
// Command line: java -cp <classpath> stub.server.StandInServers [data dir], then commands on stdin:
//   call <from> <to> [audio|video] [callType]   far-end phone <from> calls the app <to> (X-Call-Type, default voip)
//   hangup <number>                              far-end phone <number> hangs up
//   msg pbx|ptt <from> <to> <text>               MESSAGE to the app
//   refresh <to>                                 PTT server tells the app its lists changed
//   quit
package stub.server;

import com.dortevo.Util;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class StandInServers {
	public static class Account {
		public String tel, password, device, name;
	}

	public static class Group {
		public String no, name, status;
		public boolean channel;
		public List<String> members;
	}

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** far-end phones: number → { final answer code, delay ms } */
	public final Map<String, int[]> phones = new LinkedHashMap<String, int[]>();
	/** channels and groups by number */
	public final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	public PbxServer pbx;
	public PttServer ptt;
	/** SFTP home; uploads land in its mmsfiles/ */
	public File sftpHome;
	private final File dataDir;
	private File tmp;
	private DatagramSocket pnp;
	private HttpServer http;
	private SshServer sftp;

	public StandInServers(File dataDir) throws Exception {
		this.dataDir = dataDir;
		for (String line : Files.readAllLines(new File(dataDir, "standin.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] t = line.replaceAll("#.*", "").trim().split("\\s+");
			if (t[0].equals("account")) {
				Account a = new Account();
				a.tel = t[1];
				a.password = t[2];
				a.device = t[3];
				a.name = t.length > 4 ? t[4] : t[1];
				if (Util.passEncoding(a.tel).length() != 2 * a.tel.length() || Util.passEncoding(a.password).length() != 2 * a.password.length())
					throw new IllegalArgumentException("PnP cannot carry account " + a.tel + ": pick another telNo/password");
				accounts.put(a.tel, a);
			} else if (t[0].equals("phone")) {
				phones.put(t[1], new int[] { Integer.parseInt(t[2]), t.length > 3 ? Integer.parseInt(t[3]) : 500 });
			} else if (t[0].equals("channel") || t[0].equals("group")) {
				Group g = new Group();
				g.channel = t[0].equals("channel");
				g.no = t[1];
				g.name = t[2];
				g.status = t[3];
				g.members = Arrays.asList(t).subList(4, t.length);
				groups.put(g.no, g);
			}
		}
	}

	public void start() throws Exception {
		tmp = Files.createTempDirectory("standin").toFile();
		startPnp();
		pbx = new PbxServer(this);
		ptt = new PttServer(this);
		startHttp();
		startSftp();
	}

	public void stop() {
		try {
			pnp.close();
			pbx.stop();
			ptt.stop();
			http.stop(0);
			sftp.stop(true);
			Files.walk(tmp.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** "SIP/2.0 PNP User Request\r\nMac: <device id>\r\n" → Response with telNo|password|pbxIp|pbxPort|pttIp|pttPort, or Reject */
	private void startPnp() throws Exception {
		pnp = new DatagramSocket(new InetSocketAddress(SipServer.IP, 5070));
		SipServer.serve(pnp, "PnP server", (so, p) -> {
			String s = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			int at = s.indexOf("Mac: ");
			if (!s.startsWith("SIP/2.0 PNP User Request") || at < 0)
				return;
			String device = s.substring(at + 5).split("\r\n")[0].trim();
			String reply = "SIP/2.0 PNP User Reject\r\n";
			for (Account a : accounts.values())
				if (a.device.equals(device))
					reply = "SIP/2.0 PNP User Response\r\n" + Util.passEncoding(a.tel) + "|" + Util.passEncoding(a.password)
							+ "|" + SipServer.IP + "|5060|" + SipServer.IP + "|5062\r\n";
			byte[] b = reply.getBytes(StandardCharsets.UTF_8);
			so.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
		});
	}

	private void startHttp() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		byte[] version = Files.readAllBytes(new File(dataDir, "Version.txt").toPath());
		files.put("/apk/Version.txt", version);
		files.put("/fmc/fmc_contacts.csv", Files.readAllBytes(new File(dataDir, "fmc_contacts.csv").toPath()));
		byte[] apk = buildApk(new String(version, StandardCharsets.UTF_8).replaceAll("(?s).*versionName=(\\S+).*", "$1"));
		if (apk != null)
			files.put("/apk/EveryTalk.apk", apk);
		http = HttpServer.create(new InetSocketAddress(SipServer.IP, 80), 0);
		http.createContext("/", ex -> {
			byte[] b = files.get(ex.getRequestURI().getPath());
			if (b == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
			}
			ex.close();
		});
		http.start();
	}

	/** The app's own manifest (resource references dropped) with the given versionName, packed by aapt. */
	private byte[] buildApk(String versionName) throws Exception {
		File manifest = new File(dataDir, "../../src/main/AndroidManifest.xml");
		String m = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8)
				.replaceAll("android:versionName=\"[^\"]*\"", "android:versionName=\"" + versionName + "\"")
				.replaceAll("\\s[\\w:]+=\"@(?!android:)[^\"]*\"", "");
		File dir = new File(tmp, "apk");
		dir.mkdirs();
		Files.write(new File(dir, "AndroidManifest.xml").toPath(), m.getBytes(StandardCharsets.UTF_8));
		File apk = new File(dir, "EveryTalk.apk");
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", new File(dir, "AndroidManifest.xml").getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		if (p.waitFor() != 0) {
			System.err.println("stand-in HTTP: aapt failed, no /apk/EveryTalk.apk");
			return null;
		}
		return Files.readAllBytes(apk.toPath());
	}

	private void startSftp() throws Exception {
		sftpHome = new File(tmp, "home");
		new File(sftpHome, "mmsfiles").mkdirs();
		sftp = SshServer.setUpDefaultServer();
		sftp.setHost(SipServer.IP);
		sftp.setPort(12222);
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(tmp, "hostkey.ser").toPath()));
		sftp.setPasswordAuthenticator((user, password, session) -> "everytalk".equals(user) && "SFTP_PASSWORD".equals(password));
		sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpHome.toPath()));
		sftp.start();
	}

	public static void main(String[] args) throws Exception {
		StandInServers s = new StandInServers(new File(args.length > 0 ? args[0] : "stubs/data"));
		s.start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("stand-in servers on 127.0.0.1: PnP udp 5070, PBX udp 5060, PTT udp 5062, HTTP tcp 80, SFTP tcp 12222");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] t = line.trim().split("\\s+", 5);
			List<String> a = new ArrayList<String>(Arrays.asList(t));
			try {
				switch (t[0]) {
					case "call":
						System.out.println(s.pbx.callApp(t[1], t[2], a.contains("video"), t.length > 4 ? t[4] : "voip") ? "calling" : "not registered");
						break;
					case "hangup":
						s.pbx.hangup(t[1]);
						break;
					case "msg":
						SipServer server = t[1].equals("ptt") ? s.ptt : s.pbx;
						System.out.println(server.message(t[2], t[3], t[4], "text/plain;charset=UTF-8") ? "sent" : "not registered");
						break;
					case "refresh":
						System.out.println(s.ptt.message("ptt", t[1], "refresh", "application/x-ptt-refresh") ? "sent" : "not registered");
						break;
					case "quit":
						System.exit(0);
						break;
					default:
						if (!t[0].isEmpty())
							System.out.println("commands: call, hangup, msg, refresh, quit");
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				System.out.println("missing argument");
			}
		}
		Thread.currentThread().join(); // no console: serve until killed
	}
}
