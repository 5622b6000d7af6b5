// Recorder's XMPP side of a device stand-in: the messaging modem of an online recorder. Logs in to
// the XMPP server as the recorder's account (a JID starting IMP, PRO or VEC) and hands each chat
// body "vecto " + hex on to a recorder stand-in's TCP port on loopback, one TCP session per chat
// thread. Every reply the stand-in gives goes back to the sender as one chat message of bare hex,
// as XMPPInputStream reads it: an Impedo reply is one BODM frame (magic, length, id and payload),
// a Provo or Vecto reply one packet whose first byte is its whole length.
// Usage: XmppRecorderLink USER PASSWORD TCP_PORT [XMPP_HOST [XMPP_DOMAIN]]; stopping it takes the
// recorder offline.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class XmppRecorderLink implements PacketListener {
    private final XMPPConnection connection;
    private final String user;
    private final String password;
    private final int port;
    private final boolean impedo;
    /** TCP sessions with the stand-in by sender and chat thread */
    private final Map<String, Socket> sessions = new HashMap<String, Socket>();

    public XmppRecorderLink(String user, String password, int port, String xmppHost, String xmppDomain) {
        connection = new XMPPConnection(new ConnectionConfiguration(xmppHost, 5222, xmppDomain));
        this.user = user;
        this.password = password;
        this.port = port;
        impedo = user.toUpperCase().startsWith("IMP");
    }

    /** logs in, which shows the recorder online */
    public void connect() throws XMPPException {
        connection.connect();
        connection.addPacketListener(this, new PacketTypeFilter(Message.class));
        connection.login(user, password, "recorder");
    }

    /** logs out, which shows the recorder offline, and ends the TCP sessions */
    public void disconnect() {
        connection.disconnect();
        synchronized (sessions) {
            for (Socket s : sessions.values()) {
                close(s);
            }
        }
    }

    public void processPacket(Packet packet) {
        Message request = (Message) packet;
        String body = request.getBody();
        if (body == null || !body.startsWith("vecto ")) {
            return;
        }
        try {
            session(request.getFrom(), request.getThread()).getOutputStream().write(hexToBytes(body.substring(6).trim()));
        } catch (IOException e) {
            System.err.println("XmppRecorderLink: no session with the recorder on port " + port + ": " + e);
        }
    }

    private Socket session(final String from, final String thread) throws IOException {
        String key = from + " " + thread;
        synchronized (sessions) {
            Socket s = sessions.get(key);
            if (s == null || s.isClosed()) {
                final Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                new Thread("XmppRecorderLink " + key) {
                    public void run() {
                        relayReplies(socket, from, thread);
                    }
                }.start();
                sessions.put(key, socket);
                s = socket;
            }
            return s;
        }
    }

    private void relayReplies(Socket socket, String to, String thread) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] reply;
                if (impedo) {
                    byte[] head = new byte[8];
                    in.readFully(head);
                    int length = ByteBuffer.wrap(head, 4, 4).getInt();
                    reply = Arrays.copyOf(head, 8 + length);
                    in.readFully(reply, 8, length);
                } else {
                    int length = in.readUnsignedByte();
                    reply = new byte[length];
                    reply[0] = (byte) length;
                    in.readFully(reply, 1, length - 1);
                }
                Message m = new Message(to, Message.Type.chat);
                m.setThread(thread);
                m.setBody(bytesToHex(reply));
                connection.sendPacket(m);
            }
        } catch (IOException e) {
            // the stand-in or disconnect ended the session
        }
        close(socket);
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
        }
    }

    static String bytesToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    public static void main(String[] args) throws Exception {
        new XmppRecorderLink(args[0], args[1], Integer.parseInt(args[2]),
                args.length > 3 ? args[3] : "127.0.0.1", args.length > 4 ? args[4] : "localhost").connect();
        // Smack's threads are daemons: this one keeps the recorder online until the link is stopped
        Thread.sleep(Long.MAX_VALUE);
    }
}
