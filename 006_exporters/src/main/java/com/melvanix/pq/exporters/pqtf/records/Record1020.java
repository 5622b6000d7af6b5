/*
 * Records who set up the recording, which template was used, and where: location text, coordinates
 * and time-zone offset. It writes these as record type 1020 in the order of the calls below.
 * isEmpty reports empty only while date is null.
 */
package com.melvanix.pq.exporters.pqtf.records;

import com.melvanix.pq.exporters.pqtf.PqtfOutputStream;

import java.io.IOException;
import java.util.Date;

public class Record1020 extends BasePqtfRecord {

	public Date date;
	public int userId = Integer.MIN_VALUE;
	public String userName;
	public String configTemplate;
	public String configTemplateDescription;
	public String location;
	public String locationDescription;
	/**
	 * Coordinates default to NaN and are passed to writeFloat as they stand when no position has
	 * been set.
	 */
	public double lat = Double.NaN;
	public double longitude = Double.NaN;
	public double alt = Double.NaN;
	public int timeZoneOffset = Integer.MIN_VALUE;

	public Record1020() {
		// DEFAULT CTOR
	}

	@Override
	public void serializeToPqtf(final PqtfOutputStream out) throws IOException {
		out.writeRecordHeader(1020);
		out.writeDate(date);
		out.writeInt(userId);
		out.writeString(userName);
		out.writeString(configTemplate);
		out.writeString(configTemplateDescription);
		out.writeString(location);
		out.writeString(locationDescription);
		out.writeFloat(lat);
		out.writeFloat(longitude);
		out.writeFloat(alt);
		out.writeInt(timeZoneOffset);
	}

	@Override
	public boolean isEmpty() {
		return date == null;
	}
}
