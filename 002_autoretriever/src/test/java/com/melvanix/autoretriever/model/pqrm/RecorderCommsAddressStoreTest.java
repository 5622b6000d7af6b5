/*
 * Checks that RecorderCommsAddressStore stores an address in a folder and gives it back. The store
 * is opened through Commons VFS on a temporary folder, and one TCP address is saved. The test then
 * lists the store, looks for the file on disk and loads the address back field by field. The
 * recorder type assertion also ties the address book's constant to ScheduleEntry's, so changing
 * either value alone fails here.
 */
package com.melvanix.autoretriever.model.pqrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melvanix.autoretriever.model.ScheduleEntry;
import com.melvanix.comms.transports.TCPTransport;
import com.melvanix.pqswing.addressbook.RecorderCommsAddress;

import java.io.File;

import org.apache.commons.vfs.VFS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecorderCommsAddressStoreTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A saved connection is listed and loads back whole, with a type the scheduler knows. */
	@Test
	public void savedAddressLoadsBack() throws Exception {
		// Resolving "." against the temporary root gives that folder itself, so the saved file
		// lands where the java.io.File check below looks.
		RecorderCommsAddressStore store = new RecorderCommsAddressStore(VFS.getManager().resolveFile(dir.getRoot(), "."));
		RecorderCommsAddress address = new RecorderCommsAddress();
		address.setTitle("Substation 4");
		address.setRecorderType(RecorderCommsAddress.RECORDERTYPE_IMPEDO);
		TCPTransport tcp = new TCPTransport();
		tcp.setIp("127.0.0.1");
		tcp.setPort(4001);
		address.setTransport(tcp);
		store.saveAddress(address);

		assertArrayEquals(new String[] {"Substation 4"}, store.listAddresses());
		// Pins the file name as the title, spaces kept, followed by .address.xml.
		assertEquals(true, new File(dir.getRoot(), "Substation 4.address.xml").exists());
		RecorderCommsAddress loaded = store.loadAddress("Substation 4");
		assertEquals("Substation 4", loaded.getTitle());
		assertEquals(ScheduleEntry.RECORDER_IMPEDO, loaded.getRecorderType());
		assertEquals("127.0.0.1", ((TCPTransport) loaded.getTransport()).getIp());
		assertEquals(4001, ((TCPTransport) loaded.getTransport()).getPort());
	}
}
