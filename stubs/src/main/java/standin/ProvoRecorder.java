// Stand-in for a Provo (ProvoGraph II) power-quality recorder, which can't be had here. It listens
// on a loopback TCP port and answers the little-endian packets of com.melvanix.recorders.provo2
// (length, instrument 104 with the reply bit, serial, message, payload, checksum) from a small state
// of its own: identity and versions, passwords per access level, calibration, configuration,
// scratch, a clock, the cyclic (high-speed) profile and a ring of 16-bit storage words. It records
// into that ring as its clock runs, from its own settings: trend samples at its trend interval, a
// dip now and then, clock syncs and, while the cyclic profile is on, half-cycle RMS values. Each
// storage word is: bit 15 first word of a record, bits 14-12 slot, bits 11-0 data.
// Start: java standin.ProvoRecorder [port]   (port 7701 if none is given)
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;

public class ProvoRecorder {
    static final int INSTRUMENT = 104, MEM_SIZE = 32000, XILINX_SIZE = 3854;
    static final int SLOT_TREND = 3, SLOT_DETAILTREND = 4, SLOT_SYSTEM = 5;
    static final String RESET_PASSWORD = "RESET_PASSWORD_PLACEHOLDER";
    static final long HOUR = 3600000L, DIP_EVERY = 29 * HOUR, FIRST_DIP = 7 * HOUR + 13 * 60000 + 7300;

    private final int port;
    private ServerSocket server;

    private int serial = 1234, hwVersion = 21, u1CodeVersion = 26, xilinxStatus = 0;
    private boolean xilinxOK = true, u2Reset = false;
    private int xilinxBytes;
    private final String[] passwords = new String[8];
    private byte[] calib = new byte[102], config = new byte[28], scratch = new byte[240];

    /** Recorder time is PC time plus this; it is set when a new configuration date arrives. */
    private long clockOffset = -42000;
    private long configDate;
    private final int[] memory = new int[MEM_SIZE];
    private long position;
    private long trendCount, dipCount, cycleCount, cycleStart;
    private boolean newTrendSection = true, cyclic;
    private final int[] events = new int[3];

    public ProvoRecorder(int port) {
        this.port = port;
        Arrays.fill(passwords, "");
        double[] gain = {0.25, 0.2502, 0.2497};
        ByteBuffer c = le(calib);
        c.put((byte) 2).put((byte) -1).put((byte) 1).put((byte) 1);
        for (double g : gain) c.putDouble(g);
        c.position(52);
        putString(c, "Lab", 21);
        putString(c, "CAL-2011-0042", 21);
        c.putDouble(delphiDate(1300060800000L));

        long now = System.currentTimeMillis() + clockOffset, date = now - now % 60000 - 48 * HOUR;
        ByteBuffer s = le(scratch);
        s.putDouble(delphiDate(date));
        for (double g : gain) s.putShort((short) Math.round(110 / g));
        for (int p = 0; p < 3; p++) s.putFloat(11000);
        for (String text : new String[] {"Lab Provo", "LAB0001", "Feeder 1", "Operator", "Client"}) putString(s, text, 21);
        putString(s, "Provo stand-in on loopback", 108);

        ByteBuffer f = le(config);
        f.put((byte) 26).put((byte) 50).put((byte) 1).put((byte) 1);
        for (double g : gain) f.putShort((short) Math.round(1.1 * 110 / g));
        for (double g : gain) f.putShort((short) Math.round(0.9 * 110 / g));
        f.putShort((short) 600).putInt((int) (date % 86400000 / 1000)).put((byte) 1).put((byte) 1).put((byte) 0);
        f.putShort((short) 1000).put((byte) 0);
        configDate = scratchDate();
    }

    public static void main(String[] args) throws IOException {
        ProvoRecorder recorder = new ProvoRecorder(args.length > 0 ? Integer.parseInt(args[0]) : 7701);
        recorder.start();
        System.out.println("Provo recorder stand-in PRO" + recorder.serial + " on 127.0.0.1:" + recorder.getPort());
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread t = new Thread(() -> serve(client));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                }
            }
        }, "ProvoRecorder").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int len = in.readUnsignedByte();
                byte[] packet = new byte[len];
                packet[0] = (byte) len;
                in.readFully(packet, 1, len - 1);
                int sum = 0;
                for (int i = 0; i < len - 1; i++) sum += packet[i];
                ByteBuffer b = le(packet);
                int instrument = b.get(1) & 0xFF, target = b.getShort(2) & 0xFFFF, messageId = b.get(4) & 0xFF;
                if ((sum & 0xFF) != (packet[len - 1] & 0xFF) || !(instrument == 0 || instrument == INSTRUMENT && target == serial))
                    continue;
                ByteBuffer reply = le(new byte[255]);
                reply.position(5);
                b.position(5).limit(len - 1);
                if (!answer(messageId, b.slice().order(ByteOrder.LITTLE_ENDIAN), reply))
                    continue;
                int size = reply.position() + 1;
                reply.put(0, (byte) size).put(1, (byte) (INSTRUMENT | 0x80)).putShort(2, (short) serial).put(4, (byte) messageId);
                sum = 0;
                for (int i = 0; i < size - 1; i++) sum += reply.get(i);
                reply.put((byte) sum);
                out.write(reply.array(), 0, size);
                out.flush();
            }
        } catch (IOException closed) {
        }
    }

    /** Fills in the reply payload; false for a message this recorder doesn't know. */
    private synchronized boolean answer(int messageId, ByteBuffer in, ByteBuffer out) {
        record();
        switch (messageId) {
        case 0: // GetID
            out.put((byte) hwVersion).put((byte) u1CodeVersion).put(bool(xilinxOK)).put((byte) xilinxStatus).put(bool(u2Reset));
            break;
        case 70: // CheckPassword; the reset password empties all of them and answers admin level
            String password = getString(in, in.remaining());
            boolean reset = password.equalsIgnoreCase(RESET_PASSWORD);
            if (reset) Arrays.fill(passwords, "");
            out.put((byte) (reset ? 0 : level(password)));
            break;
        case 71: // ChangePassword: slot, old password in 16 bytes, new password
            int slot = in.get() & 7;
            boolean allowed = level(getString(in, 16)) <= slot;
            in.position(17);
            if (allowed) passwords[slot] = getString(in, in.remaining());
            out.put(bool(allowed));
            break;
        case 63: out.put(calib); break;
        case 64: in.get(calib); break;
        case 62: out.put(config); break;
        case 61: in.get(config); break;
        case 65: out.put(scratch); break;
        case 66: // SetScratch: a new configuration date starts a new recording session
            in.get(scratch);
            if (scratchDate() != configDate) startSession(scratchDate());
            break;
        case 60: status(out); break;
        case 67: // Retrieve
            int from = Math.floorMod(in.getShort(), MEM_SIZE), to = Math.min(from + 119, MEM_SIZE - 1);
            out.putShort((short) from).putShort((short) to).putShort((short) (position % MEM_SIZE)).putShort((short) (position / MEM_SIZE));
            for (int i = from; i <= to; i++) out.putShort((short) memory[i]);
            break;
        case 68: // SetStatus: the cyclic trender on or off
            boolean on = in.get() != 0;
            if (on && !cyclic) {
                cycleStart = now();
                cycleCount = 0;
            }
            cyclic = on;
            break;
        case 69: // TimeSync, refused while an event is in progress
            int seconds = in.getInt();
            boolean synced = !eventInProgress(now());
            if (synced) {
                clockOffset += seconds * 1000L;
                put(SLOT_SYSTEM, true, join(date(now()), 2, seconds & 0xFFF, (seconds >> 12) & 0xFFF, (seconds >> 24) & 0xFFF));
                newTrendSection = true;
                if (trendsOn()) trendCount = Math.max(trendCount, (now() - configDate) / (interval() * 1000L));
            }
            out.put(bool(synced));
            break;
        case 10: // PutXilinxCode
            int offset = in.getShort();
            xilinxOK = false;
            xilinxBytes = offset + in.remaining();
            out.putShort((short) xilinxBytes);
            break;
        case 11: // ProgramXilinx
            xilinxOK = xilinxBytes >= XILINX_SIZE;
            xilinxStatus = xilinxOK ? 0 : 1;
            break;
        case 30: // WriteU2Mem: the comms processor is held in reset while its code loads
            in.get();
            u2Reset = true;
            out.putShort((short) ((in.getShort() & 0xFFFF) + in.remaining()));
            break;
        case 32: // U2Reset: restarts with the new code, which loses the calibration
            if (in.get() == 0 && u2Reset) {
                u2Reset = false;
                calib = new byte[calib.length];
            }
            break;
        default:
            System.err.println("ProvoRecorder: unknown message " + messageId);
            return false;
        }
        return true;
    }

    private void status(ByteBuffer out) {
        long now = now();
        for (int p = 0; p < 3; p++) out.putShort((short) Math.round(reading(p, now)));
        out.putShort((short) MEM_SIZE).putShort((short) (position % MEM_SIZE)).putShort((short) (position / MEM_SIZE));
        out.put(bool(!rotating() && position >= MEM_SIZE));
        int seconds = (int) Math.floorDiv(now - configDate, 1000);
        out.putInt(seconds).put(bool(cyclic));
        for (int e : events) out.putShort((short) e);
        out.putInt(seconds).putShort((short) (1000000 / frequency())).putShort((short) 1270).putShort((short) 1310);
        for (int p = 0; p < 3; p++)
            for (int s = 0; s < 16; s++)
                out.putShort((short) Math.round(reading(p, now) * Math.sqrt(2) * Math.sin(2 * Math.PI * (s / 16.0 - p / 3.0))));
    }

    /** Records what its clock has passed since the last request, in time order. */
    private void record() {
        long now = now();
        while (true) {
            long trend = trendsOn() ? configDate + (trendCount + 1) * interval() * 1000L : Long.MAX_VALUE;
            long dip = dipsOn() ? dipStart(dipCount) + dipMillis() : Long.MAX_VALUE;
            long cycle = cyclic ? cycleStart + (cycleCount + 1) * 1000 / (2 * frequency()) : Long.MAX_VALUE;
            long next = Math.min(trend, Math.min(dip, cycle));
            if (next > now) return;
            if (next == cycle) {
                int[] v = {(int) Math.round(reading(0, next)), (int) Math.round(reading(1, next)), (int) Math.round(reading(2, next))};
                boolean first = cycleCount++ == 0;
                put(SLOT_DETAILTREND, first, first ? join(date(next), v) : v);
            } else if (next == trend) {
                long mid = next - interval() * 500L;
                double[] v = {reading(0, mid), reading(1, mid), reading(2, mid)};
                int[] words = {(int) Math.round(v[0]), (int) Math.round(v[1]), (int) Math.round(v[2])};
                if (unbalanceTrended()) {
                    double mean = (v[0] + v[1] + v[2]) / 3;
                    double dev = Math.max(Math.abs(v[0] - mean), Math.max(Math.abs(v[1] - mean), Math.abs(v[2] - mean)));
                    words = join(words, (int) Math.round(1000 * dev / mean));
                }
                put(SLOT_TREND, newTrendSection, newTrendSection ? join(date(next), words) : words);
                newTrendSection = false;
                trendCount++;
            } else {
                int phase = (int) (dipCount % 3);
                long start = dipStart(dipCount++);
                double pre = reading(phase, start - 20), min = reading(phase, start);
                if (min < trigger(phase, 10)) {
                    put(phase, true, join(date(start), (int) Math.round(pre), (int) Math.round(min), (int) Math.round(pre),
                            (int) (dipMillis() * 2 * frequency() / 1000)));
                    put(phase, false, date(start + dipMillis()));
                    events[phase]++;
                }
            }
        }
    }

    /** RMS of a phase in ADC counts: the declared voltage moving on slow sines, down to 55% in a dip. */
    private double reading(int phase, long time) {
        double declared = le(scratch).getShort(8 + 2 * phase);
        long dip = Math.max(0, (time - configDate - FIRST_DIP) / DIP_EVERY), sinceDip = time - dipStart(dip);
        if (dipsOn() && sinceDip >= 0 && sinceDip < dipMillis() && dip % 3 == phase)
            return 0.55 * declared;
        return declared * (1 + 0.02 * Math.sin(2 * Math.PI * time / HOUR + 2.1 * phase) + 0.004 * Math.sin(time / 7000.0 + phase));
    }

    private boolean eventInProgress(long time) {
        for (int p = 0; p < 3 && dipsOn(); p++)
            if (reading(p, time) > trigger(p, 4) || reading(p, time) < trigger(p, 10)) return true;
        return false;
    }

    private void startSession(long date) {
        configDate = date;
        clockOffset = date - System.currentTimeMillis();
        position = trendCount = dipCount = 0;
        newTrendSection = true;
        cyclic = false;
        Arrays.fill(events, 0);
        Arrays.fill(memory, 0);
    }

    private int level(String password) {
        for (int i = 0; i < passwords.length; i++)
            if (passwords[i].equals(password.toLowerCase())) return i;
        return passwords.length;
    }

    private void put(int slot, boolean starts, int... data) {
        for (int i = 0; i < data.length; i++) {
            if (!rotating() && position >= MEM_SIZE) return;
            memory[(int) (position++ % MEM_SIZE)] = (starts && i == 0 ? 0x8000 : 0) | slot << 12 | data[i] & 0xFFF;
        }
    }

    /** Seconds since the configuration date in 12+12+4 bits, and the half-cycle offset. */
    private int[] date(long time) {
        long ms = time - configDate, secs = ms / 1000;
        return new int[] {(int) secs & 0xFFF, (int) (secs >> 12) & 0xFFF, (int) (secs >> 16) & 0xF00 | (int) (ms % 1000 * 2 * frequency() / 1000)};
    }

    private static int[] join(int[] a, int... b) {
        int[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private long dipStart(long k) {
        return configDate + FIRST_DIP + k * DIP_EVERY;
    }

    private long dipMillis() {
        return 12000 / frequency();
    }

    private int frequency() {
        return Math.max(1, config[1] & 0xFF);
    }

    private boolean rotating() {
        return config[2] != 0;
    }

    private boolean trendsOn() {
        return config[3] != 0 && interval() > 0;
    }

    private int trigger(int phase, int offset) {
        return le(config).getShort(offset + 2 * phase);
    }

    private int interval() {
        return le(config).getShort(16);
    }

    private boolean dipsOn() {
        return config[23] != 0;
    }

    private boolean unbalanceTrended() {
        return (config[0] & 0xFF) >= 0x11 && config[24] == 0 && config[22] == 0;
    }

    private long scratchDate() {
        return Math.round((le(scratch).getDouble(0) - 25569) * 86400000) - TimeZone.getDefault().getRawOffset();
    }

    /** A Delphi TDateTime, days since 1899-12-30 in local standard time. */
    private static double delphiDate(long millis) {
        return (millis + TimeZone.getDefault().getRawOffset()) / 86400000.0 + 25569;
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte bool(boolean b) {
        return (byte) (b ? 1 : 0);
    }

    /** A Delphi short string: a length byte and the characters, size bytes in all. */
    private static void putString(ByteBuffer b, String s, int size) {
        byte[] chars = s.getBytes(StandardCharsets.ISO_8859_1);
        int len = Math.min(chars.length, size - 1), at = b.position();
        b.put((byte) len).put(chars, 0, len).position(at + size);
    }

    /** Characters up to a terminating zero, in a field of at most size bytes. */
    private static String getString(ByteBuffer b, int size) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < size; i++) {
            int c = b.get() & 0xFF;
            if (c == 0) break;
            s.append((char) c);
        }
        return s.toString();
    }
}
