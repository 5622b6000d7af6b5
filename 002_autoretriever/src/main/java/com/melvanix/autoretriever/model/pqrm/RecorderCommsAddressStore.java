/*
 * Keeps each recorder comms address as one XML file in a folder, named by the address title plus a
 * fixed suffix, so every lookup, save and delete turns a title into a file the same way. Saving
 * encodes the object with XMLEncoder and loading decodes it with XMLDecoder, each closing both the
 * codec and the underlying stream. A separate static step copies address XML line by line,
 * rewriting older class names to current ones.
 */
package com.melvanix.autoretriever.model.pqrm;

import com.melvanix.pqswing.addressbook.RecorderCommsAddress;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.vfs.FileObject;

/** Reads and writes saved addresses in a folder */
public class RecorderCommsAddressStore {
	/**
	 * Appended to each title to form the file name, so a title and its file map one to one.
	 */
	private final static String ADDRESS_FILE_EXTENSION = ".address.xml";
	public FileObject folder;

	public RecorderCommsAddressStore(FileObject addressFolder) {
		folder = addressFolder;
	}

	/** Returns list of address names */
	public String[] listAddresses() throws IOException {
		return FileSelectorByExtention.listNamesOnly(folder, ADDRESS_FILE_EXTENSION);
	}

	/** Returns true if an address file with this name already exists */
	public boolean addressExists(String title) throws IOException {
		return folder.resolveFile(title + ADDRESS_FILE_EXTENSION).exists();
	}

	/** Loads the address file with this name and decodes it */
	public RecorderCommsAddress loadAddress(String title) throws IOException {
		FileObject file = folder.resolveFile(title + ADDRESS_FILE_EXTENSION);
		InputStream is = file.getContent().getInputStream();
		System.out.println("Loading "+title);
		return readFromXML(is);
	}

	/**
	 * Old and new text pairs, applied in this order. The quoted Modem entry comes before the bare
	 * Modem one, so com.melvanix.recorders.comms.Modem" becomes
	 * com.melvanix.comms.transports.modem.ModemTransport" rather than ...modem.Modem". The general
	 * package prefix comes last so it does not pre-empt the specific entries.
	 */
	private static String[][] replacements = { 
		{ "com.melvanix.recorders.comms.RecorderCommsAddress", "com.melvanix.pqswing.addressbook.RecorderCommsAddress" },
		{ "com.melvanix.recorders.comms.Modem\"", "com.melvanix.comms.transports.modem.ModemTransport\"" },
		{ "com.melvanix.recorders.comms.Modem", "com.melvanix.comms.transports.modem.Modem" },
		{ "com.melvanix.recorders.comms.", "com.melvanix.comms.transports." } 
	};
	
	public static void translateAddressXML(InputStream is, OutputStream os) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
		String line = reader.readLine();
		while (line != null) {
			// Each pair is tried on the already rewritten line, so a later pair sees the output of
			// earlier ones.
			for (int i = 0; i < replacements.length; i++) {
				if (line.indexOf(replacements[i][0]) >= 0)
					line = line.replaceAll(replacements[i][0], replacements[i][1]);
			}
			writer.write(line);
			writer.newLine();
			line = reader.readLine();
		}
		// Flushes but closes neither stream; the caller owns both.
		writer.flush();
	}
	
	/** Returns the address decoded from the stream, closing the stream
	 * @throws IOException */
	public RecorderCommsAddress readFromXML(InputStream is) throws IOException
	{
		// The decoder is closed first, then the stream, even when readObject or the cast throws.
		try
		{
			XMLDecoder decoder = new XMLDecoder(is);
			try
			{
				return (RecorderCommsAddress) decoder.readObject();
			}
			finally
			{
				decoder.close();
			}
		}
		finally
		{
			is.close();
		}
	}

	/** Saves the address in a file named after its title. */
	public void saveAddress(RecorderCommsAddress rec) throws IOException {
		// The title becomes the file name, so saving under an existing title replaces that file.
		FileObject file = folder.resolveFile(rec.getTitle() + ADDRESS_FILE_EXTENSION);
		OutputStream os = file.getContent().getOutputStream();
		try {
			XMLEncoder encoder = new XMLEncoder(os);
			try {
				encoder.writeObject(rec);
			} finally {
				encoder.close();
			}
		} finally {
			os.close();
		}
	}

	/** Deletes the address with this name */
	public void deleteAddress(String address) throws IOException {
		FileObject file = folder.resolveFile(address + ADDRESS_FILE_EXTENSION);
		file.delete();
	}

}
