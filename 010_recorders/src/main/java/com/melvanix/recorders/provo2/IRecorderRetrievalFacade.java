/*
 * Declares what a recorder retrieval front end offers: finding a recorder over a Transport,
 * setting up for a meter point, and reading storage positions, header and recordings. It also
 * covers clock lag and sync, and importing a data stream into a ctdat store.
 */
package com.melvanix.recorders.provo2;

import com.melvanix.comms.transports.Transport;
import com.melvanix.ctdatstore.ICtdatStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public interface IRecorderRetrievalFacade {
		byte[] getHeader() throws IOException; 
		long getCurrentStoragePosition();
		String getRecorderName();
		String getMeterPoint();
		Date getConfigDate();
		long getEarliestStoragePosition();
		String getREFileSuffix();
		long getClockLag();
		void search(Transport transport)throws IOException;
		void init(String meterPoint)throws IOException;
		void refreshPosition()throws IOException;
		boolean syncClock()throws IOException;
		int [] getRecordings(long storagePosition)throws IOException;
		void importRe(ICtdatStore dataSource,InputStream instream) throws IOException;
	
}
