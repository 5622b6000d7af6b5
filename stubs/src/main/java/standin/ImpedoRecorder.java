// Stand-in for an Impedo recorder (ImpedoGraph): no device can be had here. It answers the binary
// Impedo protocol that com.melvanix.recorders.impedo1.ImpedoProtocol speaks, on a loopback TCP port
// (and optionally on a serial line such as a pseudo-terminal, behind the recorder's shell login).
// It keeps its own identity, logins, clock, configuration files in a virtual /home/xxx/, comms
// settings, real-time readings computed from its settings, and recordings it makes up from its
// configuration as ctdat files per storer.
//   java standin.ImpedoRecorder [port (2000, as tcp.impedo.xml names it)] [serial device path]
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/**
 * Simulates the recorder as a server. Each TCP connection, or the serial device path (reopened
 * after any I/O failure), runs serve, which first passes an optional text login and then reads
 * framed requests (marker, length, id, payload). Each request goes to handle, whose switch writes
 * the reply payload and chooses the reply id. Handle is synchronized, so all sessions share one
 * set of logins, clock offset, virtual files and manual events without interleaving, while each
 * session keeps its own granted rights and unfinished uploads. Readings are computed from sine
 * formulas of time and the current.config settings. recordings() rebuilds every ctdat file from
 * those formulas, the storer and event files and the deletion time, and keeps the result until the
 * 3-second slot, dataFrom, the manual event count or a current.* file changes; downloads, scripts
 * and trigger status all read that cached map.
 */
public class ImpedoRecorder {

	private static final int BODM = 0xB0FD900D;
	private static final int BORM = 0x900DB0FD;
	private static final long DAY = 24 * 3600 * 1000L, HOUR = 3600 * 1000L, TREND = 600000L, SEC3 = 3000L;
	private static final String HOME = "/home/xxx";

	// identity and firmware
	private String name = "IMP-1001";
	private int serial = 1001;
	private byte type = 1, fpgaMaj = 2, fpgaMin = 1, dspMaj = 3, dspMin = 2, qnxMaj = 2, qnxMin = 5;
	private boolean paused = false;
	// logins: user -> password, rights
	private Map<String, String> passwords = new HashMap<String, String>();
	private Map<String, Byte> rights = new HashMap<String, Byte>();
	// clock: recorder time is the machine's time plus this offset
	private long clockOffset = -37000, lastSync;
	private long dataFrom = 0;
	// the virtual file system below /home/xxx/ (names relative to it)
	private Map<String, byte[]> files = new TreeMap<String, byte[]>();
	private List<long[]> manualEvents = new ArrayList<long[]>();
	// the recordings made up last, what they were made from, and their events per trigger (today's; all under "")
	private Map<String, byte[]> recordings;
	private String recordingsKey;
	private Map<String, Integer> eventCounts;

	private int port;
	private ServerSocket server;

	public ImpedoRecorder(int port) {
		this.port = port;
		String[] users = { "admin", "configurer", "retriever", "viewer", "none" };
		byte[] levels = { 0x10, 0x04, 0x02, 0x01, 0x00 };
		for (int i = 0; i < users.length; i++) {
			passwords.put(users[i], "");
			rights.put(users[i], levels[i]);
		}
		long now = now();
		lastSync = now - DAY;
		long configDate = (now - 2 * DAY) / HOUR * HOUR;
		putProps("current.config", "MeterpointID", "" + configDate / 1000, "ConfigDate", format(configDate), "MeterpointName", "Lab",
				"ConfigTemplateName", "Lab", "frequency", "500", "vNominal", "230", "iRated", "15");
		putProps("current.clock", "mode", "OFF");
		putProps("current.calib", "CalibrationCertificate", "LAB-" + serial, "CalibrationDate", format(now - 90 * DAY), "V_RG", "1.0", "I_RG", "1.0");
		putProps("current.Storer.Trend.AveParams", "alwaysOn", "TRUE");
		putProps("current.Storer.Trend.MinmaxParams", "alwaysOn", "TRUE");
		putProps("current.Storer.Trend.AveVHarms", "alwaysOn", "TRUE", "h1", "TRUE", "h3", "TRUE", "h5", "TRUE", "h7", "TRUE");
		putProps("current.Storer.Sec3.AveParams", "alwaysOn", "TRUE");
		putProps("current.Event.Dip.0", "alwaysOn", "TRUE", "Vstart_bot", "1000", "Vstart_top", "1000");
		putProps("current.ethernet", "alwaysOn", "TRUE", "ip", "127.0.0.1", "subnetmask", "255.0.0.0", "gateway", "127.0.0.1");
		putProps("current.modem", "alwaysOn", "FALSE");
		putProps("current.impstarter", "alwaysOn", "FALSE");
		putProps("current.alert", "alwaysOn", "FALSE");
	}

	public static void main(String[] args) throws Exception {
		final ImpedoRecorder recorder = new ImpedoRecorder(args.length > 0 ? Integer.parseInt(args[0]) : 2000);
		System.out.println("Impedo recorder " + recorder.name + " listening on 127.0.0.1:" + recorder.start());
		if (args.length < 2)
			Thread.sleep(Long.MAX_VALUE); // serves until stopped
		System.out.println("and on serial line " + args[1]);
		while (true) {
			try (InputStream in = new FileInputStream(args[1]); OutputStream out = new FileOutputStream(args[1])) {
				recorder.serve(in, out);
			} catch (IOException ex) {
				Thread.sleep(500);
			}
		}
	}

	/** Listens on the loopback port (0 = any free one) and returns it. */
	public int start() throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread("impedo stand-in") {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread("impedo session") {
							public void run() {
								try {
									serve(socket.getInputStream(), socket.getOutputStream());
								} catch (IOException ex) {
								} finally {
									try {
										socket.close();
									} catch (IOException ex) {
									}
								}
							}
						}.start();
					} catch (IOException ex) {
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	// ==== one session ====================================================

	/** Serves one session: the shell login if the line starts with text, then the binary protocol until the line ends. */
	void serve(InputStream rawIn, OutputStream rawOut) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(rawIn));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(rawOut));
		in.mark(1);
		int first = in.read();
		in.reset();
		if (first != 0xB0 && !shellLogin(in, out))
			return;
		byte[] granted = { 0 };
		Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();
		while (true) {
			int id;
			byte[] payload;
			try {
				if (in.readInt() != BODM)
					return; // e.g. the shell's "exit"
				payload = new byte[in.readInt() - 2];
				id = in.readShort();
				in.readFully(payload);
			} catch (EOFException ex) {
				return;
			}
			DataInputStream req = new DataInputStream(new ByteArrayInputStream(payload));
			ByteArrayOutputStream replyBytes = new ByteArrayOutputStream();
			DataOutputStream reply = new DataOutputStream(replyBytes);
			int replyId = handle(id, req, reply, in, out, granted, uploads);
			if (replyId != 0)
				send(out, replyId, replyBytes.toByteArray());
		}
	}

	/** Handles one request; returns the reply id, or 0 when no reply goes out (or it went out already). */
	private synchronized int handle(int id, DataInputStream req, DataOutputStream reply, DataInputStream in, DataOutputStream out, byte[] granted,
			Map<String, ByteArrayOutputStream> uploads) throws IOException {
		if (gpsListening()) { // the clock follows the GPS receiver on the serial port: here this machine's clock
			clockOffset = 0;
			lastSync = System.currentTimeMillis();
		}
		long now = now();
		// rights, as the levels rank them: 0x10 admin, 0x04 configure, 0x02 retrieve, 0x01 view
		int need = id == 257 || id == 259 || id == 353 ? 0 : id == 261 || id == 263 || id == 265 ? 0x10 : id == 337 ? 0x02
				: id == 323 || id == 325 || id == 327 || id == 329 || id == 339 || id == 343 || id == 345 || id == 359 || id == 361 ? 0x04 : 0x01;
		if (granted[0] < need)
			return unsupported(reply, 3);
		switch (id) {
		case 257: // recorder info
			reply.write(new byte[] { type, fpgaMaj, fpgaMin, dspMaj, dspMin, qnxMaj, qnxMin });
			reply.writeShort(paused ? 8 : 0);
			reply.writeUTF(name);
			reply.writeLong(windowStart(now));
			reply.writeLong(now);
			return 258;
		case 259: { // login
			byte requested = req.readByte();
			String user = req.readUTF(), password = req.readUTF();
			boolean ok = passwords.containsKey(user) && passwords.get(user).trim().equalsIgnoreCase(password.trim());
			granted[0] = ok ? (byte) Math.min(requested, rights.get(user)) : 0;
			reply.writeByte(granted[0]);
			return 260;
		}
		case 261: { // add user login
			byte level = req.readByte();
			String user = req.readUTF();
			passwords.put(user, req.readUTF());
			rights.put(user, level);
			reply.writeByte(1);
			return 262;
		}
		case 263: { // delete user login
			String user = req.readUTF();
			rights.remove(user);
			reply.writeByte(passwords.remove(user) != null ? 1 : 0);
			return 264;
		}
		case 265: // clear all logins
			passwords.clear();
			rights.clear();
			reply.writeByte(1);
			return 266;
		case 288: { // real-time reading
			short dataId = req.readShort();
			byte b1 = req.readByte(), b2 = req.readByte();
			if (dataId < 0x43 || dataId > 0x49)
				return unsupported(reply, 2);
			reply.writeShort(dataId);
			reply.writeByte(b1);
			reply.writeByte(b2);
			realtime(dataId, now, reply);
			return 289;
		}
		case 305: { // download file
			String file = req.readUTF();
			int start = req.readInt();
			if (file.endsWith(".ctdat") && granted[0] < 0x02)
				return unsupported(reply, 3);
			byte[] data = read(file, now);
			int packet = 0;
			for (int pos = start; data != null && pos < data.length; pos += 32768) {
				int n = Math.min(32768, data.length - pos);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(bytes);
				d.writeUTF(file);
				d.writeShort(packet);
				d.writeInt(pos);
				d.writeInt(pos + n - 1);
				d.write(data, pos, n);
				send(out, 306, bytes.toByteArray());
				// the client acknowledges each packet before the next one or the status goes out
				if (in.readInt() != BODM || in.readInt() != 5 || in.readShort() != 309 || in.readShort() != packet++ || in.readByte() != 1)
					throw new IOException("Bad download acknowledgement");
			}
			reply.writeUTF(file);
			reply.writeShort(data == null ? 17 : 1);
			return 307;
		}
		case 323: { // upload data
			String file = req.readUTF();
			short packet = req.readShort();
			int first = req.readInt();
			req.readInt();
			if (packet == 0)
				uploads.put(file, new ByteArrayOutputStream());
			ByteArrayOutputStream buffer = uploads.get(file);
			boolean ok = buffer != null && buffer.size() == first;
			if (ok)
				buffer.write(req.readAllBytes());
			reply.writeShort(packet);
			reply.writeByte(ok ? 1 : 0);
			return 324;
		}
		case 325: { // upload done
			String file = req.readUTF();
			ByteArrayOutputStream buffer = uploads.remove(file);
			if (buffer != null)
				files.put(file, buffer.toByteArray());
			return 326;
		}
		case 327: // apply configuration: recording starts again with the uploaded settings
			paused = false;
			reply.writeByte(1);
			return 328;
		case 329: // delete recordings
			dataFrom = now;
			return 336;
		case 337: // downloaded-up-to date: the recorder may overwrite what lies before it when its memory is full
			return 338;
		case 339: { // sync clock: 1 = incremental, 2 = set; both take effect at once here
			String date = req.readUTF();
			req.readByte();
			try {
				clockOffset = parse(date) - System.currentTimeMillis();
				lastSync = now();
				reply.writeByte(1);
			} catch (ParseException ex) {
				reply.writeByte(0);
			}
			return 340;
		}
		case 341: { // run script
			String command = req.readUTF();
			String output = req.readUTF();
			if (command.startsWith("/home/impedo/reconfig_comms") || command.startsWith("/home/impedo/sup_script")) {
				if (granted[0] < 0x10)
					return 0;
				System.out.println(name + " runs " + command + (files.containsKey("../impedo/impedo.tar.F") ? " (upgrade package of "
						+ files.get("../impedo/impedo.tar.F").length + " bytes)" : ""));
				return 0; // started in the background: no reply
			}
			if (command.startsWith("/home/impedo/rm_alldata") && granted[0] < 0x04)
				return unsupported(reply, 3);
			byte[] result = runScript(command, now);
			if (result != null)
				files.put(output.substring(output.lastIndexOf('/') + 1), result);
			reply.writeByte(result == null ? 127 : 0);
			return 342;
		}
		case 343: // test configuration
			return 344;
		case 345: // configuration mode: storage pauses
			paused = true;
			return 352;
		case 353: // end session
			granted[0] = 0;
			return 354;
		case 355: // trigger status
			triggerStatus(now, reply);
			return 356;
		case 357: // read clock
			reply.writeLong(now);
			reply.writeLong(lastSync);
			reply.writeLong(gpsListening() ? System.currentTimeMillis() : 0);
			reply.writeShort(0);
			return 358;
		case 359: // configure clocks: current.clock is read whenever it is needed
			return 360;
		case 361: // manual trigger
			manualEvents.add(new long[] { now, now + 1000L * req.readInt() });
			return 362;
		default:
			return unsupported(reply, 1);
		}
	}

	private static int unsupported(DataOutputStream reply, int code) throws IOException {
		reply.writeByte(code);
		return -1;
	}

	private static void send(DataOutputStream out, int id, byte[] payload) throws IOException {
		out.writeInt(BODM);
		out.writeInt(payload.length + 2);
		out.writeShort(id);
		out.write(payload);
		out.flush();
	}

	/** The login shell of the serial line: login, password, prompt, then the line that launches the protocol. */
	private boolean shellLogin(DataInputStream in, DataOutputStream out) throws IOException {
		String user = null;
		boolean loggedIn = false;
		while (true) {
			StringBuilder line = new StringBuilder();
			for (int c = in.read(); c != '\n'; c = in.read()) {
				if (c < 0)
					return false;
				if (c != '\r')
					line.append((char) c);
			}
			String text = line.toString().trim();
			String answer;
			if (loggedIn) {
				answer = text.contains("/home/impedo/imp") ? null : text.equals("exit") ? "\r\nlogin: " : text.isEmpty() ? "# " : "sh: " + text + ": not found\r\n# ";
				loggedIn = !text.equals("exit");
			} else if (user == null) {
				answer = text.isEmpty() ? "\r\nlogin: " : "password:";
				user = text.isEmpty() ? null : text;
			} else {
				// the shell knows only root; its password is not checked here
				loggedIn = user.equals("root");
				answer = loggedIn ? "\r\n# " : "\r\nLogin incorrect\r\nlogin: ";
				user = null;
			}
			if (answer == null)
				return true; // the protocol starts with the next byte
			out.write(answer.getBytes("ISO-8859-1"));
			out.flush();
		}
	}

	// ==== scripts and files ==============================================

	private byte[] runScript(String command, long now) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		StringBuilder s = new StringBuilder();
		if (command.startsWith("grep -s -v \"^#\" " + HOME + "/current.")) {
			for (Map.Entry<String, byte[]> e : files.entrySet())
				if (e.getKey().startsWith("current."))
					for (String line : new String(e.getValue(), "ISO-8859-1").split("\r?\n"))
						if (!line.startsWith("#") && line.length() > 0)
							s.append(HOME + "/" + e.getKey() + ":" + line + "\n");
		} else if (command.equals("du -p " + HOME)) {
			Map<String, Long> storers = new TreeMap<String, Long>();
			long total = 4096;
			for (Map.Entry<String, byte[]> e : recordings(now).entrySet()) {
				String storer = e.getKey().substring(0, e.getKey().indexOf('/'));
				storers.put(storer, (storers.containsKey(storer) ? storers.get(storer) : 4096) + e.getValue().length);
			}
			for (Map.Entry<String, Long> e : storers.entrySet()) {
				s.append(e.getValue() + " " + HOME + "/" + e.getKey() + "\n");
				total += e.getValue();
			}
			s.append(total + " " + HOME + "\n");
		} else if (command.startsWith("find " + HOME + " -name '*.ctdat' ")) {
			for (Map.Entry<String, byte[]> e : recordings(now).entrySet())
				s.append(HOME + "/" + e.getKey() + " " + e.getValue().length + "\n");
		} else if (command.equals("/home/impedo/rm_alldata")) {
			dataFrom = now;
			manualEvents.clear();
		} else
			return null;
		text.write(s.toString().getBytes("ISO-8859-1"));
		if (!command.endsWith("| gzip -c"))
			return text.toByteArray();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(zipped);
		text.writeTo(gzip);
		gzip.close();
		return zipped.toByteArray();
	}

	private byte[] read(String file, long now) throws IOException {
		return file.endsWith(".ctdat") ? recordings(now).get(file) : files.get(file);
	}

	private void putProps(String file, String... keyValues) {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			p.store(bytes, null);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		files.put(file, bytes.toByteArray());
	}

	private Properties props(String file) {
		Properties p = new Properties();
		try {
			if (files.containsKey(file))
				p.load(new ByteArrayInputStream(files.get(file)));
		} catch (IOException ex) {
		}
		return p;
	}

	private double setting(String key, double dflt) {
		try {
			return Double.parseDouble(props("current.config").getProperty(key, "" + dflt));
		} catch (NumberFormatException ex) {
			return dflt;
		}
	}

	private boolean gpsListening() {
		String mode = props("current.clock").getProperty("mode", "OFF");
		return mode.equalsIgnoreCase("LISTEN") || mode.equalsIgnoreCase("ECHO");
	}

	private long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	private static SimpleDateFormat gmtFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	private static String format(long t) {
		return gmtFormat().format(new Date(t));
	}

	private static long parse(String s) throws ParseException {
		return gmtFormat().parse(s).getTime();
	}

	// ==== what the recorder measures =====================================

	private double vDeclared() {
		return setting("vNominal", 230) * setting("V_EG", 1);
	}

	private double iRated() {
		return setting("iRated", 15) * setting("I_EG", 1);
	}

	private double frequency(long t) {
		return setting("frequency", 500) / 10 + 0.04 * Math.sin(2 * Math.PI * t / 300000.0);
	}

	/** RMS voltage of channel c (0-2 phases, 3 neutral) */
	private double v(int c, long t) {
		// A real recorder measures its inputs, but here every reading is a fixed formula: phase
		// voltages swing 3% around the declared voltage over an hour, each phase offset by one
		// radian of phase, and the neutral swings between 0.3 and 0.7 volts each minute.
		return c < 3 ? vDeclared() * (1 + 0.03 * Math.sin(2 * Math.PI * t / HOUR + c)) : 0.5 + 0.2 * Math.sin(2 * Math.PI * t / 60000.0);
	}

	private double i(int c, long t) {
		return c < 3 ? iRated() * (0.5 + 0.3 * Math.sin(2 * Math.PI * t / (2 * HOUR) + c)) : 0.05 * iRated() * (1 + Math.sin(2 * Math.PI * t / 900000.0));
	}

	/** Angle by which the current lags the voltage, in radians */
	private static double lag(int c, long t) {
		return Math.toRadians(20 + 10 * Math.sin(2 * Math.PI * t / 1800000.0 + c));
	}

	private static double vAngle(int c) {
		return c < 3 ? Math.toRadians(-120 * c) : 0;
	}

	/** Harmonic h (or the interharmonic above h) as a share of the fundamental */
	private static double harm(int h, boolean inter, boolean current, long t) {
		if (inter)
			return 0.001;
		if (h == 1)
			return 1;
		if (h == 0 || h % 2 == 0)
			return (current ? 0.005 : 0.002) / Math.max(h, 1);
		return (current ? 0.2 : 0.05) / h * (1 + 0.5 * Math.sin(2 * Math.PI * t / 600000.0 + h));
	}

	private static double thd(double fundamental, int parity, boolean current, long t) {
		double sum = 0;
		for (int h = 2; h < 64; h++)
			if (parity < 0)
				sum += Math.pow(harm(h, true, current, t), 2);
			else if (h % 2 == parity)
				sum += Math.pow(harm(h, false, current, t), 2);
		return fundamental * Math.sqrt(sum);
	}

	private double unbalance(boolean current, long t) {
		double min = Double.MAX_VALUE, max = 0, sum = 0;
		for (int c = 0; c < 3; c++) {
			double x = current ? i(c, t) : v(c, t);
			min = Math.min(min, x);
			max = Math.max(max, x);
			sum += x;
		}
		return 100 * (max - min) / (sum / 3);
	}

	/** The value of a named ctdat parameter at time t for channel c */
	private double value(String param, int c, long t) {
		String[] part = param.split("\\.", -1);
		String q = part[0], set = part[1], stat = part[3];
		double v = v(c, t), i = i(c, t), lag = lag(c, t);
		double spread = stat.equals("MIN") ? 0.98 : stat.equals("MAX") ? 1.02 : 1;
		if ((q.equals("V") || q.equals("I") || q.equals("S")) && !set.equals("ALL")) {
			boolean inter = set.startsWith("I");
			int h = Integer.parseInt(inter ? set.substring(1) : set);
			double vh = v * harm(h, inter, false, t), ih = i * harm(h, inter, true, t);
			if (q.equals("V"))
				return vh * spread;
			if (q.equals("I"))
				return ih * spread;
			return part[2].equals("RE") ? vh * ih * Math.cos(lag) : vh * ih * Math.sin(lag);
		}
		if (q.equals("V"))
			return v * spread;
		if (q.equals("I"))
			return i * spread;
		if (q.equals("VPEAK"))
			return Math.sqrt(2) * v * (1 + thd(1, 1, false, t));
		if (q.equals("P"))
			return v * i * Math.cos(lag) * spread;
		if (q.equals("Q"))
			return v * i * Math.sin(lag) * spread;
		if (q.equals("VTHD") || q.equals("ITHD"))
			return thd(q.equals("VTHD") ? v : i, set.equals("ODD") ? 1 : set.equals("EVEN") ? 0 : -1, q.equals("ITHD"), t);
		if (q.equals("VFLICKER") || q.equals("VPST"))
			return (0.3 + 0.2 * Math.sin(2 * Math.PI * t / HOUR + c)) * spread;
		if (q.equals("FREQ"))
			return frequency(t) * (spread == 1 ? 1 : spread == 0.98 ? 0.999 : 1.001);
		if (q.equals("CYCLECOUNT"))
			return Math.round(frequency(t) * 3);
		if (q.equals("PERIOD"))
			return Math.round(frequency(t) * 3) / frequency(t);
		if (q.equals("VUNBALANCE") || q.equals("IUNBALANCE"))
			return unbalance(q.equals("IUNBALANCE"), t);
		return 0;
	}

	// ==== ctdat streams ===================================================

	/** One parameter of a ctdat stream: data type, scale, channels, samples per record, name, unit */
	private static final class Param {
		final int type, channels, samples;
		final double scale;
		final String name, unit;

		Param(int type, double scale, int channels, int samples, String name, String unit) {
			this.type = type;
			this.scale = scale;
			this.channels = channels;
			this.samples = samples;
			this.name = name;
			this.unit = unit;
		}
	}

	/** Writes a ctdat stream from its second BORM: data header, parameters, records (values[record][param][channel * samples + sample]). */
	private static void writeBody(DataOutputStream d, int dataId, long startAt, double periodMs, List<Param> params, List<double[][]> records)
			throws IOException {
		d.writeInt(BORM);
		d.writeShort(dataId);
		d.writeLong(startAt);
		d.writeDouble(periodMs);
		d.writeShort(params.size());
		for (Param p : params) {
			d.writeByte(p.type);
			d.writeDouble(p.scale);
			d.writeShort(p.channels);
			d.writeShort(p.samples);
			d.writeUTF(p.name);
			d.writeUTF(p.unit);
		}
		d.writeInt(BORM);
		d.writeShort(0); // event type
		for (double[][] record : records)
			for (int p = 0; p < params.size(); p++)
				for (double x : record[p]) {
					double raw = Math.round(x / params.get(p).scale);
					switch (params.get(p).type) {
					case 8:
						d.writeByte((int) raw);
						break;
					case 16:
						d.writeShort((int) Math.max(-32768, Math.min(32767, raw)));
						break;
					case 32:
						d.writeInt((int) raw);
						break;
					default:
						d.writeLong((long) raw);
					}
				}
	}

	/** A whole ctdat file: file header (version 2, this recorder, the configuration's session) and body */
	private byte[] ctdatFile(int dataId, long startAt, double periodMs, List<Param> params, List<double[][]> records) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeInt(BORM);
		d.writeShort(0);
		d.writeByte(2);
		d.writeShort(serial);
		d.writeUTF(name);
		d.writeInt((int) setting("MeterpointID", 1));
		writeBody(d, dataId, startAt, periodMs, params, records);
		return bytes.toByteArray();
	}

	private double[] sample(Param p, long t) {
		double[] x = new double[p.channels * p.samples];
		for (int c = 0; c < p.channels; c++)
			x[c * p.samples] = value(p.name, c, t);
		return x;
	}

	/** The real-time readings (ids 0x43 to 0x49), each a one-record ctdat stream of four channels scaled to full range */
	private void realtime(int dataId, long t, DataOutputStream reply) throws IOException {
		double vFull = 1.5 * vDeclared(), iFull = 2 * iRated(), f = frequency(t);
		List<Param> params = new ArrayList<Param>();
		double[][] record;
		if (dataId == 0x43 || dataId == 0x44) { // analogue or digital waveforms, one cycle of 128 samples
			if (dataId == 0x43) {
				params.add(new Param(16, Math.sqrt(2) * vFull / 32767, 4, 128, "V.ALL.MAG.INST", "VOLT"));
				params.add(new Param(16, Math.sqrt(2) * iFull / 32767, 4, 128, "I.ALL.MAG.INST", "AMP"));
			} else
				params.add(new Param(8, 1, 1, 128, "DIGINPUTS..FLAGS.INST", "FLAGS"));
			record = new double[params.size()][];
			for (int p = 0; p < params.size(); p++) {
				record[p] = new double[params.get(p).channels * 128];
				for (int c = 0; c < params.get(p).channels; c++)
					for (int s = 0; s < 128; s++) {
						double a = 2 * Math.PI * s / 128, x = 0;
						for (int h = 1; h < 8 && dataId == 0x43; h += 2) {
							double rms = p == 0 ? v(c, t) * harm(h, false, false, t) : i(c, t) * harm(h, false, true, t);
							x += Math.sqrt(2) * rms * Math.sin(h * (a + vAngle(c) - (p == 0 ? 0 : lag(c, t))));
						}
						record[p][c * 128 + s] = dataId == 0x43 ? x : (t / 1000 % 60 < 30 ? 1 : 0);
					}
			}
		} else {
			if (dataId == 0x45)
				params.add(new Param(16, Math.sqrt(2) * vFull / 32767, 4, 1, "VPEAK.ALL.MAG.INST", "VOLT"));
			else if (dataId == 0x46)
				for (String q : new String[] { "V", "I" })
					for (String part : new String[] { "RE", "IM" })
						params.add(new Param(16, (q.equals("V") ? vFull : iFull) / 32767, 4, 1, q + ".1." + part + ".RMS", q.equals("V") ? "VOLT" : "AMP"));
			else if (dataId == 0x47) {
				params.add(new Param(16, vFull / 32767, 4, 1, "V.ALL.MAG.RMS", "VOLT"));
				params.add(new Param(16, iFull / 32767, 4, 1, "I.ALL.MAG.RMS", "AMP"));
				params.add(new Param(16, vFull * iFull / 32767, 4, 1, "P.ALL.MAG.AVE", "WATT"));
				params.add(new Param(16, vFull * iFull / 32767, 4, 1, "S.1.RE.AVE", "WATT"));
				params.add(new Param(16, vFull * iFull / 32767, 4, 1, "S.1.IM.AVE", "VAR"));
				for (String q : new String[] { "VTHD", "ITHD" })
					for (String set : new String[] { "ODD", "EVEN", "INTER" })
						params.add(new Param(16, (q.equals("VTHD") ? vFull : iFull) / 32767, 4, 1, q + "." + set + ".MAG.RMS", q.equals("VTHD") ? "VOLT" : "AMP"));
				params.add(new Param(16, 0.001, 4, 1, "VFLICKER.ALL.MAG.INST", "PERCEPTIBILITY"));
				params.add(new Param(32, 1e-6, 1, 1, "PERIOD..MAG.ACCUM", "SECONDS"));
				params.add(new Param(32, 1, 1, 1, "CYCLECOUNT..MAG.ACCUM", "CYCLES"));
				params.add(new Param(16, 0.01, 1, 1, "VUNBALANCE.1.MAG.RMS", "PERCENT"));
				params.add(new Param(16, 0.01, 1, 1, "IUNBALANCE.1.MAG.RMS", "PERCENT"));
			} else
				for (int h = 0; h < 64; h++)
					for (String set : new String[] { "" + h, "I" + h })
						if (dataId == 0x48)
							params.add(new Param(16, vFull / 32767, 4, 1, "V." + set + ".MAG.RMS", "VOLT"));
						else {
							params.add(new Param(16, iFull / 32767, 4, 1, "I." + set + ".MAG.RMS", "AMP"));
							params.add(new Param(16, vFull * iFull / 32767, 4, 1, "S." + set + ".RE.AVE", "WATT"));
							params.add(new Param(16, vFull * iFull / 32767, 4, 1, "S." + set + ".IM.AVE", "VAR"));
						}
			record = new double[params.size()][];
			for (int p = 0; p < params.size(); p++) {
				record[p] = sample(params.get(p), t);
				String n = params.get(p).name;
				for (int c = 0; c < params.get(p).channels; c++) {
					double angle = vAngle(c) - (n.startsWith("I") ? lag(c, t) : 0);
					if (dataId == 0x46) // phasors, sent as complex conjugates
						record[p][c] = (n.startsWith("V") ? v(c, t) : i(c, t)) * (n.contains(".RE.") ? Math.cos(angle) : -Math.sin(angle));
				}
			}
		}
		List<double[][]> records = new ArrayList<double[][]>();
		records.add(record);
		writeBody(reply, 0x41, t, dataId <= 0x44 ? 1000 / f / 64 : dataId == 0x47 ? SEC3 : 1000 / f, params, records);
	}

	// ==== recordings ======================================================

	/** Recordings start at the configuration date, after the last deletion, and reach back at most three days */
	private long windowStart(long now) {
		long configDate = 0;
		try {
			configDate = parse(props("current.config").getProperty("ConfigDate", format(0)));
		} catch (ParseException ex) {
		}
		return Math.max(Math.max(configDate, dataFrom), now - 3 * DAY);
	}

	/** The parameters a storer records, as its configuration file asks */
	private List<Param> storerParams(String storer) {
		Properties p = props("current." + storer);
		List<Param> params = new ArrayList<Param>();
		if (storer.endsWith(".AveParams")) {
			params.add(new Param(32, 0.01, 3, 1, "V.ALL.MAG.RMS", "VOLT"));
			params.add(new Param(32, 0.001, 3, 1, "I.ALL.MAG.RMS", "AMP"));
			params.add(new Param(32, 0.01, 3, 1, "V.1.MAG.RMS", "VOLT"));
			params.add(new Param(32, 0.001, 3, 1, "I.1.MAG.RMS", "AMP"));
			params.add(new Param(32, 0.1, 3, 1, "P.ALL.MAG.AVE", "WATT"));
			params.add(new Param(32, 0.1, 3, 1, "Q.ALL.MAG.AVE", "VAR"));
			params.add(new Param(32, 0.1, 3, 1, "S.1.RE.AVE", "WATT"));
			params.add(new Param(32, 0.1, 3, 1, "S.1.IM.AVE", "VAR"));
			for (String q : new String[] { "VTHD", "ITHD" })
				for (String set : new String[] { "ODD", "EVEN" })
					params.add(new Param(32, 0.001, 3, 1, q + "." + set + ".MAG.RMS", q.equals("VTHD") ? "VOLT" : "AMP"));
			params.add(new Param(16, 0.001, 3, 1, "VPST.ALL.MAG.AVE", "PST"));
			params.add(new Param(32, 0.001, 1, 1, "FREQ.1.MAG.AVE", "HZ"));
			params.add(new Param(32, 1e-6, 1, 1, "PERIOD..MAG.ACCUM", "SECONDS"));
			params.add(new Param(32, 1, 1, 1, "CYCLECOUNT..MAG.ACCUM", "CYCLES"));
			params.add(new Param(16, 0.01, 1, 1, "VUNBALANCE.1.MAG.RMS", "PERCENT"));
			params.add(new Param(16, 0.01, 1, 1, "IUNBALANCE.1.MAG.RMS", "PERCENT"));
		} else if (storer.endsWith(".MinmaxParams")) {
			for (String stat : new String[] { "MIN", "MAX" }) {
				params.add(new Param(32, 0.01, 3, 1, "V.ALL.MAG." + stat, "VOLT"));
				params.add(new Param(32, 0.001, 3, 1, "I.ALL.MAG." + stat, "AMP"));
				params.add(new Param(32, 0.001, 1, 1, "FREQ.1.MAG." + stat, "HZ"));
			}
		} else if (storer.endsWith("VHarms") || storer.endsWith("IHarms")) {
			boolean current = storer.endsWith("IHarms");
			for (int h = 0; h < 64; h++)
				for (String set : new String[] { "" + h, "I" + h })
					if (Boolean.parseBoolean(p.getProperty("h" + (set.startsWith("I") ? h + ".5" : set), "FALSE"))) {
						params.add(new Param(32, current ? 0.001 : 0.01, 3, 1, (current ? "I." : "V.") + set + ".MAG.RMS", current ? "AMP" : "VOLT"));
						if (current) {
							params.add(new Param(32, 0.1, 3, 1, "S." + set + ".RE.AVE", "WATT"));
							params.add(new Param(32, 0.1, 3, 1, "S." + set + ".IM.AVE", "VAR"));
						}
					}
		}
		return params;
	}

	/** All recordings present now, by name relative to /home/xxx: a ctdat file per storer and GMT day (hour for 3-second data) */
	private Map<String, byte[]> recordings(long now) throws IOException {
		now = now / SEC3 * SEC3; // the same within one 3-second interval, so made up once for it
		StringBuilder key = new StringBuilder(now + " " + dataFrom + " " + manualEvents.size());
		for (Map.Entry<String, byte[]> e : files.entrySet())
			if (e.getKey().startsWith("current."))
				key.append(" " + java.util.Arrays.hashCode(e.getValue()));
		if (key.toString().equals(recordingsKey))
			return recordings;
		Map<String, byte[]> result = new TreeMap<String, byte[]>();
		Map<String, Integer> counts = eventCounts = new HashMap<String, Integer>();
		long from = windowStart(now);
		SimpleDateFormat dayName = new SimpleDateFormat("yyyyMMdd"), hourName = new SimpleDateFormat("yyyyMMdd_HH");
		dayName.setTimeZone(TimeZone.getTimeZone("GMT"));
		hourName.setTimeZone(TimeZone.getTimeZone("GMT"));
		for (String file : files.keySet()) {
			String storer = file.substring("current.".length());
			if (!file.startsWith("current.Storer.") || !Boolean.parseBoolean(props(file).getProperty("alwaysOn", "FALSE")))
				continue;
			long period = storer.contains(".Trend.") ? TREND : storer.contains(".Sec3.") ? SEC3 : 0;
			List<Param> params = storerParams(storer);
			if (period == 0 || params.isEmpty())
				continue;
			long span = period == TREND ? DAY : HOUR;
			long first = Math.max(from, period == TREND ? 0 : now - 2 * HOUR);
			first = (first + period - 1) / period * period;
			for (long fileStart = first / span * span; fileStart < now; fileStart += span) {
				long start = Math.max(first, fileStart);
				List<double[][]> records = new ArrayList<double[][]>();
				for (long t = start; t + period <= Math.min(now, fileStart + span); t += period) {
					double[][] record = new double[params.size()][];
					for (int p = 0; p < params.size(); p++)
						record[p] = sample(params.get(p), t + period / 2);
					records.add(record);
				}
				if (!records.isEmpty())
					result.put(storer + "/" + (span == DAY ? dayName : hourName).format(new Date(fileStart)) + ".ctdat",
							ctdatFile(0x41, start, period, params, records));
			}
		}
		// dips: one every four hours, going round the phases, deeper than the configured start threshold
		Properties dip = props("current.Event.Dip.0");
		List<Param> dipParams = new ArrayList<Param>();
		dipParams.add(new Param(63, 1, 1, 1, "EVENTSTART..MAG.INST", "JAVADATE"));
		dipParams.add(new Param(63, 1, 1, 1, "EVENTEND..MAG.INST", "JAVADATE"));
		for (String stat : new String[] { "PRE", "MIN", "MAX" })
			dipParams.add(new Param(32, 0.01, 1, 1, "V.ALL.MAG." + stat, "VOLT"));
		for (int c = 0; c < 3 && Boolean.parseBoolean(dip.getProperty("alwaysOn", "FALSE")); c++) {
			double threshold = 1 - Double.parseDouble(dip.getProperty("Vstart_bot", "1000")) / 10000;
			for (long day = from / DAY * DAY; day < now; day += DAY) {
				List<double[][]> events = new ArrayList<double[][]>();
				// A real recorder detects dips from the voltage it measures, but here they sit on
				// a fixed schedule whatever v() gives: phase c dips at 17 minutes past hour 4c and
				// again 12 hours later, lasting 60 ms plus 20 ms for each step of the hour modulo
				// 7.
				for (long t = day + 17 * 60000L + c * 4 * HOUR; t < day + DAY; t += 12 * HOUR) {
					long end = t + 60 + 20 * (t / HOUR % 7);
					if (t >= from && end <= now)
						events.add(new double[][] { { t }, { end }, { v(c, t) }, { vDeclared() * (threshold - 0.05 - 0.1 * (t / HOUR % 3)) }, { v(c, t) } });
				}
				count(counts, "Event.Dip.0", day == now / DAY * DAY ? events.size() : 0, events.size());
				if (!events.isEmpty())
					result.put("Event.Dip." + c + "/" + dayName.format(new Date(day)) + ".ctdat", ctdatFile(0x61, (long) events.get(0)[0][0], 0, dipParams, events));
			}
		}
		// manual triggers
		List<double[][]> manual = new ArrayList<double[][]>();
		for (long[] e : manualEvents)
			if (e[1] <= now)
				manual.add(new double[][] { { e[0] }, { e[1] } });
		count(counts, "Event.Manual", manual.size(), manual.size());
		if (!manual.isEmpty())
			result.put("Event.Manual/" + dayName.format(new Date((long) manual.get(0)[0][0])) + ".ctdat",
					ctdatFile(0x61, (long) manual.get(0)[0][0], 0, dipParams.subList(0, 2), manual));
		recordingsKey = key.toString();
		return recordings = result;
	}

	private static void count(Map<String, Integer> counts, String trigger, int today, int all) {
		counts.put(trigger, (counts.containsKey(trigger) ? counts.get(trigger) : 0) + today);
		counts.put("", (counts.containsKey("") ? counts.get("") : 0) + all);
	}

	/** One trigger per configured event, and the manual trigger; counts are the events recorded today */
	private void triggerStatus(long now, DataOutputStream reply) throws IOException {
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		counts.put("Event.Manual", 0);
		for (String file : files.keySet())
			if (file.startsWith("current.Event."))
				counts.put(file.substring("current.".length()), 0);
		recordings(now);
		for (Map.Entry<String, Integer> e : eventCounts.entrySet())
			if (counts.containsKey(e.getKey()))
				counts.put(e.getKey(), e.getValue());
		int total = eventCounts.get("");
		reply.writeShort(total);
		reply.writeShort(counts.size());
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			boolean enabled = e.getKey().equals("Event.Manual") || Boolean.parseBoolean(props("current." + e.getKey()).getProperty("alwaysOn", "FALSE"));
			boolean triggering = false;
			for (long[] m : manualEvents)
				triggering |= e.getKey().equals("Event.Manual") && m[0] <= now && now < m[1];
			reply.writeShort(e.getValue());
			reply.writeByte(triggering ? 1 : 0);
			reply.writeByte(enabled ? 1 : 0);
			reply.writeUTF(e.getKey());
		}
	}
}
