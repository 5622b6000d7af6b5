// Stand-in for a VectoGraph power-quality recorder (no device can be had here). It listens on a
// loopback TCP port and answers the recorder's packet protocol, as the project's
// com.melvanix.recorders.vecto1.VectoProtocol speaks it, from a small state of its own: serial
// number and firmware revision, passwords per access level, calibration, VR slots and
// configurations, scratch memory, a clock, live readings computed from its settings, and a ring
// of 16-bit words holding the trends, dips and clock syncs it records as time goes by.
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.TimeZone;

public class VectoRecorder {
    private static final int VECTO = 0x66, REPLY = 0x80;
    private static final int VR_SYSTEM = 2, VR_DIP = 3, VR_TREND = 6;
    private static final int MEM_END = 65536, SCRATCH_SIZE = 1024, SAMPLES = 128, MAX_WORDS = 110;
    /** The supply's harmonic content, as fractions of the fundamental, by harmonic number. */
    private static final double[] HARMONICS = new double[26];
    static {
        HARMONICS[3] = 0.03;
        HARMONICS[5] = 0.02;
        HARMONICS[7] = 0.012;
    }
    /** A dip every 6 hours of recording, the first 1000 s after recording starts. */
    private static final int FIRST_DIP = 1000, DIP_EVERY = 6 * 3600, DIP_HALF_CYCLES = 12;
    private static final long CALIB_DATE = 1740787200000L;
    private static final int RAW_OFFSET = TimeZone.getDefault().getRawOffset();

    private final ServerSocket server;
    private final int serial = 1234;
    private final float revision = 1.16f;
    private final String[] passwords = {"", "", "", ""};
    private byte[] calib = new byte[128];
    private byte[] slots = {2, 3, 4, 5, 6, 0, 0, 0};
    private final byte[][] vrConfigs = new byte[8][];
    private final byte[] scratch = new byte[SCRATCH_SIZE];
    /** System time of the config date, from which the recorder's clock counts, and its adjustment. */
    private long unhaltedAt, clockAdjust;
    private boolean halted;
    private final short[] memory = new short[MEM_END];
    private int memIndex, memWrapCount;
    private final int[] eventsByVr = new int[8], wordsBySlot = new int[8];
    private long nextTrendEnd, nextDip;
    private final short[][] latched = new short[3][SAMPLES];
    private boolean autoResetInhibited, bootingFromLink;
    private int linkBytes;

    public VectoRecorder(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        ByteBuffer c = le(calib);
        c.put(new byte[] {0, 0, 0, 1});
        for (int p = 0; p < 3; p++) c.putDouble(0.25);
        for (int p = 0; p < 3; p++) c.putDouble(2.0);
        shortString(c, "Stand-in", 21);
        shortString(c, "Bench certificate 1", 21);
        c.putDouble((CALIB_DATE + RAW_OFFSET) / 86400000.0 + 25569);

        ByteBuffer s = body(VR_SYSTEM, 88);
        s.put(new byte[] {0, 1, 0, 1, 1, 1}).putInt(50).putInt(600);
        for (int p = 0; p < 3; p++) s.putInt(counts(p, 253));
        for (int p = 0; p < 3; p++) s.putInt(counts(p, 207));
        s.putInt(2);
        for (int h = 2; h < 26; h++) s.put((byte) (HARMONICS[h] > 0 ? 1 : 0));
        s.put((byte) 0).put((byte) 0).putFloat(1f).putInt(0);
        for (int p = 0; p < 3; p++) s.putInt(counts(p, 230));
        ByteBuffer d = body(VR_DIP, 58).put((byte) 0).put((byte) 1).putInt(50).putInt(counts(0, 1));
        for (double v : new double[] {253, 207, 253, 207}) for (int p = 0; p < 3; p++) d.putInt(counts(p, v));
        ByteBuffer f = body(4, 49).put((byte) 1).putInt(50).putInt(counts(0, 1)).putInt(10);
        for (double v : new double[] {257.6, 202.4}) for (int p = 0; p < 3; p++) f.putInt(counts(p, v));
        for (int p = 0; p < 3; p++) f.putInt(150);
        ByteBuffer i = body(5, 12);
        for (int p = 0; p < 3; p++) i.putInt((int) Math.round(1.5 * 230 * Math.sqrt(2) / impulseGain(p)));
        body(VR_TREND, 5).put(new byte[] {1, 1, 1, 1, 1});
        ByteBuffer r = body(7, 26);
        for (int k = 0; k < 2; k++) r.putInt(0).putShort((short) 80).putShort((short) 20).put((byte) 0)
                .putShort((short) counts(0, 253)).putShort((short) counts(0, 207));

        ByteBuffer sc = le(scratch);
        sc.position(20);
        shortString(sc, "Vecto default", 32);
        put(100, "Stand-in Vecto recorder");
        put(200, "METERPOINT\r\nSITE\r\nFEEDER");
        put(400, "Vecto Lab\r\nBench\r\nF1");

        // Recording since two days ago, by a clock that has fallen 7 s behind.
        restart((int) ((System.currentTimeMillis() + RAW_OFFSET) / 1000) - 2 * 86400);
        clockAdjust = -7000;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(this::serve, "Vecto stand-in");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        VectoRecorder recorder = new VectoRecorder(args.length > 0 ? Integer.parseInt(args[0]) : 7702);
        System.out.println("Vecto stand-in VEC" + recorder.serial + " listening on 127.0.0.1:" + recorder.getPort());
        recorder.serve();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> talk(socket), "Vecto stand-in connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    /** One packet in, at most one packet out, until the other side closes. */
    private void talk(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            int len;
            while ((len = in.read()) >= 0) {
                if (len < 6) continue;
                byte[] packet = new byte[len];
                packet[0] = (byte) len;
                in.readFully(packet, 1, len - 1);
                byte[] reply = answer(packet);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (IOException ex) {
            // connection dropped
        }
    }

    /**
     * Packet: length (6 + payload), instrument id (0x80 added in replies), serial (LE), message
     * id, payload, checksum = low byte of the sum of all bytes before it. Requests to serial 0 or
     * this recorder's are answered; bad checksums and unknown messages get no answer.
     */
    private synchronized byte[] answer(byte[] packet) {
        int len = packet.length, sum = 0;
        for (int i = 0; i < len - 1; i++) sum += packet[i] & 0xFF;
        int instrument = packet[1] & 0xFF, to = (packet[2] & 0xFF) | (packet[3] & 0xFF) << 8;
        if ((sum & 0xFF) != (packet[len - 1] & 0xFF) || (instrument != 0 && instrument != VECTO)
                || (to != 0 && to != serial)) return null;
        ByteBuffer out = ByteBuffer.allocate(249).order(ByteOrder.LITTLE_ENDIAN);
        if (!handle(packet[4] & 0xFF, ByteBuffer.wrap(packet, 5, len - 6).slice().order(ByteOrder.LITTLE_ENDIAN), out))
            return null;
        int n = out.position();
        byte[] reply = new byte[n + 6];
        reply[0] = (byte) (n + 6);
        reply[1] = (byte) (VECTO | REPLY);
        reply[2] = (byte) serial;
        reply[3] = (byte) (serial >> 8);
        reply[4] = packet[4];
        System.arraycopy(out.array(), 0, reply, 5, n);
        sum = 0;
        for (int i = 0; i < n + 5; i++) sum += reply[i] & 0xFF;
        reply[n + 5] = (byte) sum;
        return reply;
    }

    private boolean handle(int message, ByteBuffer in, ByteBuffer out) {
        record();
        switch (message) {
            case 0: // GetID
                return true;
            case 52: // GetRevision
                out.putFloat(revision).put((byte) 1);
                return true;
            case 44: // CheckPassword
                out.put((byte) levelOf(text(in)));
                return true;
            case 45: { // ChangePassword
                int level = in.get();
                String old = text(in), now = text(in);
                boolean ok = level >= 0 && level < passwords.length && levelOf(old) <= level;
                if (ok) passwords[level] = now;
                out.put((byte) (ok ? 1 : 0));
                return true;
            }
            case 24: // GetCalib
                out.put(calib);
                return true;
            case 34: // SetCalib
                in.get(calib = new byte[128]);
                return ack(out);
            case 21: // GetVRSlotContents
                out.put((byte) slots.length).put(slots);
                return true;
            case 31: // AssignVRSlots
                in.get(slots = new byte[in.get()]);
                return ack(out);
            case 22: { // GetVRConfig
                int vr = in.get();
                out.put((byte) vr).put(vrConfigs[vr]);
                return true;
            }
            case 32: { // SetVRConfig
                int vr = in.get();
                in.get(vrConfigs[vr] = new byte[in.remaining()]);
                return ack(out);
            }
            case 23: { // GetScratch
                int pos = in.getInt(), len = in.get() & 0xFF;
                boolean ok = pos >= 0 && pos + len <= SCRATCH_SIZE;
                out.put((byte) (ok ? 1 : 0)).putInt(pos).put((byte) len);
                out.put(ok ? scratch : new byte[len], ok ? pos : 0, len);
                return true;
            }
            case 33: { // SetScratch
                in.get();
                int pos = in.getInt(), len = Math.min(in.get() & 0xFF, in.remaining());
                if (pos >= 0 && pos + len <= SCRATCH_SIZE) in.get(scratch, pos, len);
                return ack(out);
            }
            case 42: // GetInstant
                instant(out);
                return true;
            case 40: // LatchWaveforms
                latch();
                return ack(out);
            case 41: { // GetWaveForm: phase * 2 + part, 64 samples a part
                int k = in.get();
                out.put((byte) k).putInt((int) seconds());
                for (int i = 0; i < SAMPLES / 2; i++) out.putShort(latched[k / 2][(k % 2) * SAMPLES / 2 + i]);
                return true;
            }
            case 50: { // GetMemory
                int from = in.getInt();
                out.putInt(memIndex).putInt(memWrapCount).putInt((int) seconds()).putInt(from);
                for (int a = from; a >= 0 && a < MEM_END && a < from + MAX_WORDS; a++) out.putShort(memory[a]);
                return true;
            }
            case 43: { // TimeSync: the recorder's clock moves on by dSeconds
                int d = in.getInt();
                long v = d & 0xFFFFFFFFFL;
                append(VR_SYSTEM, concat(date((long) seconds(), 0),
                        new int[] {(int) (v & 0xFFF), (int) (v >> 12 & 0xFFF), (int) (v >> 24 & 0xFFF), 4095}));
                clockAdjust += d * 1000L;
                return ack(out);
            }
            case 30: { // SetHalt; recording restarts at the date given, with an empty memory
                boolean halt = in.get() != 0;
                int date = in.getInt();
                if (halt) halted = true;
                else restart(date);
                return ack(out);
            }
            case 206: // InhibitAutoReset; lifting it after a link boot runs the new firmware
                autoResetInhibited = in.get() != 0;
                if (!autoResetInhibited && bootingFromLink) {
                    bootingFromLink = false;
                    halted = true;
                    System.out.println("Vecto stand-in: new firmware of " + linkBytes + " bytes running");
                }
                return ack(out);
            case 208: { // T400ResetNow: false boots from the link; only with auto reset inhibited
                boolean fromLink = in.get() == 0;
                if (autoResetInhibited) {
                    bootingFromLink = fromLink;
                    linkBytes = 0;
                }
                out.put((byte) (autoResetInhibited ? 1 : 0));
                return true;
            }
            case 201: // WriteLink
                if (bootingFromLink) linkBytes += in.remaining() - 1;
                out.put((byte) (bootingFromLink ? 1 : 0));
                return true;
            case 204: // SimpleEcho
                out.put(in);
                return true;
            default:
                return false;
        }
    }

    private static boolean ack(ByteBuffer out) {
        out.put((byte) 1);
        return true;
    }

    /** The most access a password gives (0 admin .. 3 view), 4 for none; case is not told apart. */
    private int levelOf(String password) {
        for (int level = 0; level < passwords.length; level++)
            if (passwords[level].equalsIgnoreCase(password)) return level;
        return passwords.length;
    }

    /** At most 16 bytes, ended by a zero when shorter. */
    private static String text(ByteBuffer in) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16 && in.hasRemaining(); i++) {
            int c = in.get() & 0xFF;
            if (c == 0) break;
            s.append((char) c);
        }
        return s.toString();
    }

    private void restart(int configDate) {
        le(vrConfigs[VR_SYSTEM]).putInt(72, configDate);
        unhaltedAt = configDate * 1000L - RAW_OFFSET;
        clockAdjust = 0;
        halted = false;
        memIndex = memWrapCount = 0;
        Arrays.fill(eventsByVr, 0);
        Arrays.fill(wordsBySlot, 0);
        nextTrendEnd = Math.max(1, system().getInt(10));
        nextDip = FIRST_DIP;
    }

    /** Seconds since the config date by the recorder's clock. */
    private double seconds() {
        return (System.currentTimeMillis() - unhaltedAt + clockAdjust) / 1000.0;
    }

    /* The supply it measures: the declared voltage moving slowly, phases 120 degrees apart. */

    private double fundamental(int p, double t) {
        return system().getInt(76 + 4 * p) * adcGain(p) * (1 + 0.015 * Math.sin(2 * Math.PI * t / 3600 + 2.1 * p));
    }

    private double angle(int p, double t) {
        return -120 * p + 0.5 * Math.sin(2 * Math.PI * t / 900 + p);
    }

    private double frequency(double t) {
        return system().getInt(6) + 0.03 * Math.sin(2 * Math.PI * t / 600);
    }

    private static double thd() {
        double sum = 0;
        for (double k : HARMONICS) sum += k * k;
        return Math.sqrt(sum);
    }

    private double rms(int p, double t) {
        return fundamental(p, t) * Math.sqrt(1 + thd() * thd());
    }

    private double volts(int p, double t, double theta) {
        double phase = theta + Math.toRadians(angle(p, t)), v = Math.sin(phase);
        for (int h = 2; h < HARMONICS.length; h++) v += HARMONICS[h] * Math.sin(h * phase);
        return Math.sqrt(2) * fundamental(p, t) * v;
    }

    /** Negative over positive sequence of the fundamentals. */
    private double unbalance(double t) {
        double pr = 0, pi = 0, nr = 0, ni = 0;
        for (int p = 0; p < 3; p++) {
            double m = fundamental(p, t), a = Math.toRadians(angle(p, t)), shift = Math.toRadians(120 * p);
            pr += m * Math.cos(a + shift);
            pi += m * Math.sin(a + shift);
            nr += m * Math.cos(a - shift);
            ni += m * Math.sin(a - shift);
        }
        return Math.hypot(nr, ni) / Math.hypot(pr, pi);
    }

    /** 165 bytes; THD is sent divided by sqrt(2), as the client multiplies it back. */
    private void instant(ByteBuffer out) {
        double t = seconds();
        for (int p = 0; p < 3; p++) {
            double peak = 0;
            for (int i = 0; i < SAMPLES; i++) peak = Math.max(peak, Math.abs(volts(p, t, 2 * Math.PI * i / SAMPLES)));
            out.putInt((int) Math.round(peak / impulseGain(p)));
        }
        for (int p = 0; p < 3; p++) out.putInt(counts(p, rms(p, t)));
        for (int p = 0; p < 3; p++) out.putInt(counts(p, fundamental(p, t)));
        for (int p = 0; p < 3; p++) out.putInt((int) Math.round(10 * angle(p, t)));
        out.putInt((int) t).putInt(memIndex).putInt(MEM_END).putInt(memWrapCount);
        out.put((byte) 0).put((byte) 1).put((byte) (halted ? 1 : 0));
        out.putInt((int) Math.round(1e9 / frequency(t))).putFloat((float) unbalance(t));
        for (int p = 0; p < 3; p++) out.putFloat((float) (thd() / Math.sqrt(2)));
        out.put((byte) 0).put((byte) 8).put(new byte[8]);
        for (int vr = 0; vr < 8; vr++) out.putInt(eventsByVr[vr]);
        for (int slot = 0; slot < 8; slot++) out.putInt(2 * wordsBySlot[slot]);
        out.putInt(0);
    }

    /** One cycle per phase in ADC counts, inverted as the inputs are. */
    private void latch() {
        double t = seconds();
        for (int p = 0; p < 3; p++)
            for (int i = 0; i < SAMPLES; i++)
                latched[p][i] = (short) -counts(p, volts(p, t, 2 * Math.PI * i / SAMPLES));
    }

    /* Recording: whatever fell due since the last request goes into memory, in time order. */

    private void record() {
        int interval = Math.max(1, system().getInt(10));
        long now = (long) seconds();
        while (!halted) {
            if (nextTrendEnd <= nextDip) {
                if (nextTrendEnd > now) return;
                trend(nextTrendEnd, interval);
                nextTrendEnd += interval;
            } else {
                if (nextDip + 1 > now) return;
                dip(nextDip);
                nextDip += DIP_EVERY;
            }
        }
    }

    /** Date, then RMS, THD, unbalance, fundamentals and the harmonics on, as the trend VR has them. */
    private void trend(long end, int interval) {
        double t = end - interval / 2.0;
        ByteBuffer on = vr(VR_TREND), system = system();
        int[] words = new int[3 + 9 + 3 + 1 + 3 + 3 * 24];
        int n = 0;
        for (int w : date(end, 0)) words[n++] = w;
        if (on.get(0) != 0) for (int p = 0; p < 3; p++) words[n++] = counts(p, rms(p, t));
        if (on.get(3) != 0) for (int p = 0; p < 3; p++) words[n++] = (int) Math.round(1000 * thd() / Math.sqrt(2));
        if (on.get(4) != 0) words[n++] = (int) Math.round(1000 * unbalance(t));
        if (on.get(1) != 0) for (int p = 0; p < 3; p++) words[n++] = counts(p, fundamental(p, t));
        if (on.get(2) != 0)
            for (int h = 2; h < 26; h++)
                if (system.get(42 + h - 2) != 0)
                    for (int p = 0; p < 3; p++) words[n++] = counts(p, fundamental(p, t) * HARMONICS[h]);
        append(VR_TREND, Arrays.copyOf(words, n));
    }

    /**
     * The first phase falls to 70% of the dip VR's lower threshold, the others half and a quarter
     * as far below nominal; half-cycle RMS profile as long as the dip VR allows. Date, pre-RMS, profile,
     * 4094, min, max, duration in half cycles, end date.
     */
    private void dip(long start) {
        ByteBuffer dip = vr(VR_DIP);
        int halfCyclesPerSecond = 2 * system().getInt(6), offset = (int) (start / 7 % halfCyclesPerSecond);
        int samples = dip.get(1) != 0 ? Math.min(DIP_HALF_CYCLES, dip.getInt(2)) : 0;
        int[] pre = new int[3], min = new int[3];
        double[] depth = new double[3];
        for (int p = 0; p < 3; p++) {
            pre[p] = counts(p, rms(p, start));
            double lower = (double) dip.getInt(22 + 4 * p) / system().getInt(76 + 4 * p);
            depth[p] = p == 0 ? 0.7 * lower : 1 - (1 - lower) / (2 * p);
            min[p] = (int) Math.round(pre[p] * depth[p]);
        }
        int[] words = new int[17 + 3 * samples];
        int n = 0;
        for (int w : date(start, offset)) words[n++] = w;
        for (int p = 0; p < 3; p++) words[n++] = pre[p];
        for (int i = 0; i < samples; i++)
            for (int p = 0; p < 3; p++)
                words[n++] = i == 0 || i == DIP_HALF_CYCLES - 1 ? (pre[p] + min[p]) / 2 : min[p];
        words[n++] = 4094;
        for (int p = 0; p < 3; p++) words[n++] = min[p];
        for (int p = 0; p < 3; p++) words[n++] = pre[p];
        words[n++] = DIP_HALF_CYCLES;
        int end = offset + DIP_HALF_CYCLES;
        for (int w : date(start + end / halfCyclesPerSecond, end % halfCyclesPerSecond)) words[n++] = w;
        append(VR_DIP, words);
    }

    /** Seconds since the config date in 4+12+12 bits, over a half-cycle offset in word 0's low byte. */
    private static int[] date(long secs, int halfCycles) {
        return new int[] {(int) ((secs & 0xF) << 8 | halfCycles), (int) (secs >> 4 & 0xFFF), (int) (secs >> 16 & 0xFFF)};
    }

    /**
     * Words hold bit 15 on a record's first word, the slot in bits 14-12 and 12 data bits. A
     * rotating memory wraps at its end; a full one that doesn't keeps no more.
     */
    private void append(int vrId, int[] data) {
        int slot = -1;
        for (int i = 0; i < slots.length && slot < 0; i++) if (slots[i] == vrId) slot = i;
        if (slot < 0 || (system().get(1) == 0 && (long) memWrapCount * MEM_END + memIndex + data.length > MEM_END))
            return;
        for (int i = 0; i < data.length; i++) {
            memory[memIndex++] = (short) ((i == 0 ? 0x8000 : 0) | slot << 12 | (data[i] & 0xFFF));
            if (memIndex == MEM_END && system().get(1) != 0) {
                memIndex = 0;
                memWrapCount++;
            }
        }
        eventsByVr[vrId]++;
        wordsBySlot[slot] += data.length;
    }

    private static int[] concat(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /* Layouts */

    private ByteBuffer system() {
        return vr(VR_SYSTEM);
    }

    private ByteBuffer vr(int id) {
        return le(vrConfigs[id]);
    }

    private ByteBuffer body(int id, int size) {
        return le(vrConfigs[id] = new byte[size]);
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Calibration: 3 offsets, valid, 3 ADC gains (volts a count), 3 impulse gains, ... */
    private double adcGain(int p) {
        return le(calib).getDouble(4 + 8 * p);
    }

    private double impulseGain(int p) {
        return le(calib).getDouble(28 + 8 * p);
    }

    private int counts(int p, double volts) {
        return (int) Math.round(volts / adcGain(p));
    }

    private static void shortString(ByteBuffer b, String s, int size) {
        byte[] field = new byte[size];
        field[0] = (byte) s.length();
        System.arraycopy(s.getBytes(), 0, field, 1, s.length());
        b.put(field);
    }

    private void put(int pos, String s) {
        System.arraycopy(s.getBytes(), 0, scratch, pos, s.length());
    }
}
