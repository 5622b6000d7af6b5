/*
 * Adapts a ProvoCommsSession to the IRecorderRetrievalFacade interface, so callers can log in,
 * read the recorder's storage position and pull data without touching the session directly. The
 * no-argument constructor leaves the session null, so search must run first. init must then
 * succeed before any getter, since the getters all read session.contents. getHeader serialises
 * those contents into a byte block that prefixes stored files. importRe parses such a file back
 * and writes it to a CTdat store.
 */
package com.melvanix.recorders.provo2;

import com.melvanix.comms.transports.Transport;
import com.melvanix.ctdatstore.ICtdatStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ProvoRetrievalFacade implements IRecorderRetrievalFacade {
	/**
	 * Single session shared by every method; replaced wholesale by search.
	 */
	private ProvoCommsSession session;
	// used for generating necessary headers
	private LittleEndianDataOutputStream writer;
	
	public ProvoRetrievalFacade(ProvoCommsSession provoSession) {
		session = provoSession;
	}
	public ProvoRetrievalFacade() {
		
	}

	public void search(Transport t) throws IOException {
		// Each call builds a fresh protocol over the given transport, discarding any earlier
		// session and its loaded contents.
		session = new ProvoCommsSession(new ProvoProtocol(t, 0));
		session.search();
	}

	public void init(String password) throws IOException {
		boolean loggedIn;
		
		try {
			// Any IOException from login is rethrown with a fixed message and without the original
			// cause; a false return instead means the password was rejected.
			loggedIn = session.login(ProvoCommsSession.ACCESSLEVEL_RETRIEVE, password);
		} catch (IOException ex) {
			// throw friendlier error
			throw new IOException("Potential firmware problem");
		}
		
    	if (!loggedIn)
    		throw new IOException("Incorrect password");

    	// Settings are loaded before meters, and only after a successful login.
    	session.retrieveSettings();
    	session.readMeters();
	}

	public long getCurrentStoragePosition() {
		return session.contents.status.getStoragePosition();
	}
	
	public Date getConfigDate() {
		return session.contents.config.configDate;
	}
	
	public String getRecorderName() {
		return session.contents.getRecorderName();
	}
	
	public String getMeterPoint() {
		return session.contents.config.getMeterPointName(this.getRecorderName());
	}
	
	/**
	 * Example: storage position 8300 and memSize 4000 give 8300 - 4000 + 20 = 4320.
	 */
	public long getEarliestStoragePosition() {
		// arbitrary safety buffer
		return session.contents.status.getEarliestStoragePosition(20);
	}

	public long getClockLag() {
		// timeLag is in milliseconds; integer division truncates toward zero, so a lag of -1500 ms
		// reports -1.
		return session.contents.status.timeLag / 1000;
	}

	public String getREFileSuffix() {
		return ".rep";
	}
	
	public boolean syncClock() throws IOException {
		return session.syncClock();
	}
	
	public int[] getRecordings(long from) throws IOException {
		return session.requestStorageSection(from, session.contents.status);
	}
	
	public void refreshPosition() throws IOException {
		session.readMeters();
	}

	public byte[] getHeader() throws IOException {
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
    	// A new writer over a fresh in-memory buffer on each call, so headers from earlier calls
    	// never leak in.
    	writer = new LittleEndianDataOutputStream(os);
        writeHeader();
        return os.toByteArray();
	}
	
	private void writeHeader() throws IOException {
    	// The leading fields take 8 bytes (1+2+1+1+1+1+1), followed by 245 zero bytes.
    	writer.writeByte(ProvoProtocol.PROTOCOLID_PROVO);
    	writer.writeShort(session.contents.serialNumber);
    	writer.writeByte(session.contents.hwVersion);
    	writer.writeByte(session.contents.commsProcessorFirmwareVersion);
    	writer.writeBoolean(session.contents.embeddedFpgaOkay);
    	writer.writeByte(session.contents.embeddedFpgaStatus);
    	writer.writeBoolean(session.contents.embedded251InReset);

    	// fill in the fields unused by the files/buffers
    	writer.write(new byte[245]);

    	// Each section is written with a size argument of 250.
    	session.contents.calib.write(writer, 250);
    	session.contents.config.writeConfig(writer, session.contents.calib, 250);
    	session.contents.config.writeScratch(writer, session.contents.calib, 250);
    	session.contents.status.write(writer, session.contents.calib, 250);

    	// artificially set counters to be as large as possible
    	session.contents.status.activeSeconds = Integer.MAX_VALUE;
    	session.contents.status.secondCount = Integer.MAX_VALUE;

    	// From firmware 13 a second status block follows, written after both counters were forced
    	// to Integer.MAX_VALUE, which the int cast in write keeps exact. Header length therefore
    	// depends on firmware, and the counters stay maxed in the session after this returns.
    	if (session.contents.config.firmwareVersion >= 13) {
    		session.contents.status.write(writer, session.contents.calib, 250);
    	}
	}

    /**
     * The stream is closed in finally, even when parsing or saving fails.
     */
    public void importRe(ICtdatStore dataStore, InputStream is) throws IOException {
    	ProvoRepFactory factory = new ProvoRepFactory();
    	try {
    		ProvoRepFileContents contents = factory.parse(is);
        	ProvoCtdatWriter converter = new ProvoCtdatWriter(dataStore, contents);
        	converter.saveAll(contents.config.getMeterPointName(contents.getRecorderName()), contents.config.description);
    	} finally {
    		is.close();
    	}
    }
}
