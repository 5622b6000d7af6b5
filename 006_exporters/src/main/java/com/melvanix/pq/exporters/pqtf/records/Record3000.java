/*
 * Logs one instrument occurrence with a Timestamp and event type, and writes it as record type
 * 3000. Its fields cover mains and instrument power changes, recording start, a previous timestamp
 * with a time source, and a user log-in or log-out. isEmpty reports empty while start is null.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;

public class Record3000 extends BasePqtfRecord {

	public Timestamp start;
	public int eventType = Integer.MIN_VALUE;

	/**
	 * The byte flags default to -128 and are written as they stand when an event leaves them
	 * unset.
	 */
	public byte mainsUpDown = -128;
	public byte instrumentPowerUpDown = -128;
	public byte recordingStarts = -128;
	public Timestamp previousTimestamp;
	public String timeSource;
	public String userName;
	public byte loginOut = -128;

	public Record3000() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(3000);
		out.writeTimestamp(start);
		out.writeInt(eventType);
		out.writeByte(mainsUpDown);
		out.writeByte(instrumentPowerUpDown);
		out.writeByte(recordingStarts);
		out.writeTimestamp(previousTimestamp);
		out.writeString(timeSource);
		out.writeString(userName);
		out.writeByte(loginOut);
	}

	@Override
	public boolean isEmpty() {
		return start == null;
	}
}
