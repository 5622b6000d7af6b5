package com.melvanix.comms.transports.xmpp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;

/**
 * Sends each Vecto/Provo packet as one chat message "vecto " + hex, as soon as its last byte is
 * written. A packet's first byte is its whole length (see CommsPacketDispatcher).
 */
public class VectoProvoXMPPOutputStream extends OutputStream {

	private Chat chatSession;

	/** bytes of the packet being written */
	private ByteArrayOutputStream packet = new ByteArrayOutputStream(256);

	public VectoProvoXMPPOutputStream(Chat chatSession) {
		super();
		this.chatSession = chatSession;
	}

	@Override
	public void write(int dataByte) throws IOException {
		packet.write(dataByte);
		byte[] bytes = packet.toByteArray();
		if (bytes.length < (bytes[0] & 0xff)) {
			return;
		}
		packet.reset();
		try {
			chatSession.sendMessage("vecto " + bytesToHex(bytes));
		} catch (XMPPException e) {
			/** convert to io exception */
			throw new IOException(e.getLocalizedMessage());
		}
	}

	/** two upper-case hex digits a byte, no separators: {1, (byte)0xAB} gives "01AB" */
	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder(2 * data.length);
		for (byte b : data) {
			hex.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)));
			hex.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
		}
		return hex.toString();
	}

	/** the bytes of a body of hex digit pairs (either case, surrounding blanks ignored), else null */
	public static byte[] hexToBytes(String hex) {
		hex = hex.trim();
		if (hex.length() % 2 != 0) {
			return null;
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			data[i] = (byte) ((high << 4) | low);
		}
		return data;
	}
}
