package com.melvanix.pqswing.settings;

import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.addressbook.TransportFactory;
import com.melvanix.pqswing.util.io.FileSelectorByExtention;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.apache.commons.vfs.FileObject;
import org.apache.log4j.Logger;

/**
 * The wrapper for store of
 * {@link RecorderCommsAddress} entries. The store
 * resides on certain FileObject
 */
public class RecorderCommsAddressStore {
	private static final Logger LOG = Logger.getLogger(RecorderCommsAddressStore.class);
	private static final String ADDRESS_FILE_EXTENSION = ".address.xml";
	/**
	 * The folder that the recorder comms address store resides on
	 */
	public FileObject folder;

	/**
	 * Constructor
	 * 
	 * @param addressFolder
	 *            the folder on which the store resides
	 */
	public RecorderCommsAddressStore(FileObject addressFolder) {
		this.folder = addressFolder;
	}

	/**
	 * Retrieve all names of store entries
	 * 
	 * @return array of names
	 * @throws IOException
	 *             in case of an error
	 * @see FileSelectorByExtention#listNamesOnly
	 */
	public String[] listAddresses() throws IOException {
		return FileSelectorByExtention.listNamesOnly(folder, ADDRESS_FILE_EXTENSION);
	}

	/**
	 * Determines if store entry with given name exists
	 * 
	 * @param title
	 *            the name of the entry in question
	 * @return <code>true</code> in case if entry exists
	 * @throws IOException
	 *             in case of an error
	 */
	public boolean addressExists(String title) throws IOException {
		return folder.resolveFile(title + ADDRESS_FILE_EXTENSION).exists();
	}

	/**
	 * Performs conversion of ".properties" address configuration entries that
	 * were used in some older versions of PQSwing into new ".address.xml" files
	 * 
	 * @throws IOException
	 *             in case of an error
	 */
	private void convertAllPropertyAddresses() throws IOException {
		PropertiesStore store = new PropertiesStore(folder, ".properties");
		for (String title : store.listEntries()) {
			try {
				RecorderCommsAddress address = new RecorderCommsAddress();
				address.setTitle(title);
				importFromPropertyAddress(address, store.loadAsProperties(title));
				if (!addressExists(title)) {
					saveAddress(address);
				}
			} catch (IOException ex) {
				LOG.error("Cannot load old address from " + title + ". Deleting...");
			}
		}
		folder.delete(new FileSelectorByExtention(".properties"));
	}

	/**
	 * Performs conversion of new style addresses. <br/>
	 * This method should be used if internal structure of address properties
	 * changes.
	 */
	public void convertAllAddresses() {
		try {
			convertAllPropertyAddresses();
			for (String title : listAddresses()) {
				convertAddress(title);
			}
		} catch (IOException e) {
			LOG.warn("Cannot convert address", e);
		}
	}

	/**
	 * Imports information from old-style addresses into new ones. Old style
	 * addresses contained properties only. address type was set as
	 * {@link RecorderCommsAddress#RECORDERTYPE_IMPEDO}
	 * 
	 * @param address
	 *            the address being imported to
	 * @param props
	 *            the properties to import from
	 * @throws IOException
	 */
	private void importFromPropertyAddress(RecorderCommsAddress address, Properties props) throws IOException {
		String deviceAddress = props.getProperty("deviceAddress", "");
		String deviceName = props.getProperty("deviceName", "");
		String ipAddress = props.getProperty("ipAddress", "");
		address.setRecorderType(RecorderCommsAddress.RECORDERTYPE_IMPEDO);
		TransportFactory factory = new TransportFactory(folder);
		if (deviceName.length() == 0) {
			address.setTransport(factory.createTCPTransport(ipAddress));
		} else {
			address.setTransport(factory.createPPPTransport(deviceName, deviceAddress));
		}
	}

	/**
	 * Loads store entry by given name
	 * 
	 * @param title
	 *            the name of selected store entry
	 * @return loaded store entry
	 * @throws IOException
	 *             in case of an error
	 */
	public RecorderCommsAddress loadAddress(String title) throws IOException {
		FileObject file = folder.resolveFile(title + ADDRESS_FILE_EXTENSION);
		InputStream is = file.getContent().getInputStream();
		RecorderCommsAddress address = readFromXML(is);
		if (address != null) {
			return address;
		}
		convertAddress(title);
		return readFromXML(file.getContent().getInputStream());
	}

	/**
	 * This array describes what package names to replace to when opening old
	 * addresses
	 */
	private static String[][] replacements = { { "com.melvanix.recorders.comms.RecorderCommsAddress",
			"com.melvanix.pqswing.addressbook.RecorderCommsAddress" },
			{ "com.melvanix.recorders.comms.Modem\"", "com.melvanix.comms.transports.modem.ModemTransport\"" },
			{ "com.melvanix.recorders.comms.Modem", "com.melvanix.comms.transports.modem.Modem" },
			{ "com.melvanix.recorders.comms.", "com.melvanix.comms.transports." } };

	/**
	 * On old versions to store the address certain RecorderComms packages were
	 * used. The value of sections in which these packages and their class names
	 * were stroed varied a little. So we do string replacement in new file
	 * where stored packages adresses are replaced with new
	 * 
	 * @param title
	 *            the name of address
	 * @return <code>true</code> in case if address was converted successfully
	 * @throws IOException
	 *             in case of an error
	 */

	private boolean convertAddress(String title) throws IOException {
		FileObject file = folder.resolveFile(title + ADDRESS_FILE_EXTENSION);
		InputStream is = file.getContent().getInputStream();
		if (readFromXML(is) != null) {
			return false;
		}
		ByteArrayOutputStream tempDestination = new ByteArrayOutputStream();
		is = file.getContent().getInputStream();
		try {
			translateAddressXML(is, tempDestination);
		} finally {
			is.close();
		}
		OutputStream fileOut = file.getContent().getOutputStream();
		try {
			fileOut.write(tempDestination.toByteArray());
		} finally {
			fileOut.close();
		}
		LOG.info("Address " + title + " converted");
		return true;
	}

	/**
	 * Copies input stream to output stream performing first package names for
	 * old address files replacement
	 * 
	 * @param is
	 *            input stream
	 * @param os
	 *            output stream
	 * @throws IOException
	 */
	public static void translateAddressXML(InputStream is, OutputStream os) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));

		String line = reader.readLine();
		while (line != null) {
			for (int i = 0; i < replacements.length; i++) {
				if (line.indexOf(replacements[i][0]) >= 0) {
					line = line.replaceAll(replacements[i][0], replacements[i][1]);
				}
			}
			writer.write(line);
			writer.newLine();
			line = reader.readLine();
		}
		writer.flush();
	}

	/**
	 * Reads address from XML input stream
	 * 
	 * @param is
	 *            the stream to read from
	 * @return read address
	 * @throws IOException
	 *             in case of an error
	 */
	public RecorderCommsAddress readFromXML(InputStream is) throws IOException {
		try {
			XMLDecoder decoder = new XMLDecoder(is);
			try {
				return (RecorderCommsAddress) decoder.readObject();
			} finally {
				decoder.close();
			}
		} finally {
			is.close();
		}
	}

	/**
	 * Stores address in given entry of address store
	 * 
	 * @param address
	 *            the address to store
	 * @throws IOException
	 *             in case of an error
	 */
	public void saveAddress(RecorderCommsAddress address) throws IOException {
		FileObject fo = folder.resolveFile(address.getTitle() + ADDRESS_FILE_EXTENSION);
		OutputStream os = fo.getContent().getOutputStream();
		try {
			XMLEncoder encoder = new XMLEncoder(os);
			try {
				encoder.writeObject(address);
			} finally {
				encoder.close();
			}
		} finally {
			os.close();
		}
	}

	/**
	 * Deletes specified address from address store
	 * 
	 * @param address
	 *            the address to delete
	 * @throws IOException
	 *             in case of an error
	 */
	public void deleteAddress(RecorderCommsAddress address) throws IOException {
		folder.resolveFile(address.getTitle() + ADDRESS_FILE_EXTENSION).delete();
	}
}
