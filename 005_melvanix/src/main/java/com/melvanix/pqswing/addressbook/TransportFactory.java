/*
 * Builds comms transports from XML templates decoded with java.beans.XMLDecoder, then fills in
 * per-call details such as device, number, IP address or serial port. A template is read from the
 * address-store folder when a readable, non-empty file of that name exists there; otherwise it
 * comes from a classpath resource beside this class, so files in the folder override bundled
 * defaults. Modem templates are files named title + ".modem.xml", which can be listed, written and
 * deleted here. Each create call decodes afresh, so returned transports are separate objects.
 */
package com.melvanix.pqswing.addressbook;

import com.melvanix.comms.transports.PPPTransport;
import com.melvanix.comms.transports.SerialTransport;
import com.melvanix.comms.transports.ShellLoginTransport;
import com.melvanix.comms.transports.TCPTransport;
import com.melvanix.comms.transports.Transport;
import com.melvanix.comms.transports.modem.ModemTransport;
import com.melvanix.pqswing.util.io.FileSelectorByExtention;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.vfs.FileObject;
import org.apache.log4j.Logger;

public class TransportFactory {
	private static final Logger LOG = Logger.getLogger(TransportFactory.class);
	private FileObject addressStoreBaseFolder;

	public TransportFactory(FileObject addressesFolder) {
		addressStoreBaseFolder = addressesFolder;
	}

	/**
	 * The decoded object's class must match the caller's cast, or the create methods fail with
	 * ClassCastException.
	 */
	private Transport createTransportFromXML(String title) throws IOException {
		InputStream is =
				getConstructionInstructions(title);
		try {
			XMLDecoder decoder = new XMLDecoder(is);
			try {
				return (Transport) decoder.readObject();
			} finally {
				decoder.close();
			}
		} finally {
			is.close();
		}
	}

	private InputStream getConstructionInstructions(String title) {
		try {
			FileObject fo = addressStoreBaseFolder.resolveFile(title);
			// An empty file is skipped, as is any error while probing, so the bundled resource is
			// used instead.
			if (fo.exists() && fo.isReadable() && fo.getContent().getSize() > 0) {
				return fo.getContent().getInputStream();
			}
		} catch (Exception e) {
			LOG.debug("Cannot find in file system: " + title);
		}
		// Resolved relative to this class's package, for example ppp.xml beside TransportFactory.
		return getClass().getResourceAsStream(title);
	}

	private String[] listConstructionFiles(String postFix) throws IOException {
		return FileSelectorByExtention.listNamesOnly(addressStoreBaseFolder, postFix.toUpperCase());
	}

	// ppp settings
	public String defaultPPPConfigurationTitle = "ppp.xml";

	public String[] listPPPTransports() {
		return PPPTransport.getAvailableDevices();
	}

	public Transport createPPPTransport(String pppConnectionName, String number) throws IOException {
		PPPTransport t = (PPPTransport) createTransportFromXML(defaultPPPConfigurationTitle);
		t.setDevice(pppConnectionName);
		t.setNumberToDial(number);
		return t;
	}

	// tcp settings
	public String defaultTCPConfigurationTitle = "tcp.impedo.xml";

	public Transport createTCPTransport(String ip) throws IOException {
		TCPTransport t = (TCPTransport) createTransportFromXML(defaultTCPConfigurationTitle);
		t.setIp(ip);
		return t;
	}

	// modem settings
	public String[] listModemTransports() {
		try {
			return listConstructionFiles(defaultModemConfigurationTitle);
		} catch (IOException ex) {
			LOG.debug("Cannot find modems " + ex.getMessage());
			// An unreadable folder is reported as having no modems rather than as an error.
			return new String[0];
		}
	}

	public String defaultModemConfigurationTitle = ".modem.xml";

	public Transport createModemTransport(String title, String number) throws IOException {
		// For title "usb" the template read is usb.modem.xml, the same name installModemTransport
		// writes for a modem titled "usb", so installed modems round-trip.
		ModemTransport t = (ModemTransport) createTransportFromXML(title + defaultModemConfigurationTitle);
		t.setNumberToDial(number);
		return t;
	}

	public void uninstallAllModemTransports() throws IOException {
		// Only files in the address-store folder are deleted; bundled classpath templates stay
		// available.
		FileObject[] files =
				addressStoreBaseFolder.findFiles(new FileSelectorByExtention(defaultModemConfigurationTitle));
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}

	public void installModemTransport(ModemTransport modemTransport) throws IOException {
		FileObject fo = addressStoreBaseFolder.resolveFile(modemTransport.getTitle() + defaultModemConfigurationTitle);
		OutputStream os = fo.getContent().getOutputStream();
		try {
			XMLEncoder encoder = new XMLEncoder(os);
			try {
				encoder.writeObject(modemTransport);
			} finally {
				encoder.close();
			}
		} finally {
			os.close();
		}
	}

	// serial ports for vectoprovo and impedo
	public String[] listSerialTransports() {
		return SerialTransport.getAvailablePorts();
	}

	public String defaultVectoProvoSerialConfigurationTitle = "serial.vectoprovo.xml";
	public String defaultImpedoSerialConfigurationTitle = "serial.impedo.xml";

	public Transport createVectoProvoSerialTransport(String comPort) throws IOException {
		SerialTransport t =
				(SerialTransport) createTransportFromXML(defaultVectoProvoSerialConfigurationTitle);
		t.setPortName(comPort);
		return t;
	}

	public Transport createImpedoSerialTransport(String comPort) throws IOException {
		ShellLoginTransport t =
				(ShellLoginTransport) createTransportFromXML(defaultImpedoSerialConfigurationTitle);
		// The Impedo serial template is a shell-login wrapper around a serial transport; the port
		// is set on the inner transport and the wrapper is returned.
		SerialTransport st = (SerialTransport) t.getSourceTransport();
		st.setPortName(comPort);
		return t;
	}

	
}
