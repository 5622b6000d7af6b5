package com.melvanix.pqswing.commslauncher;

import com.melvanix.comms.transports.xmpp.XMPPTransport;
import com.melvanix.pqswing.addressbook.RecorderCommsAddress;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.IWindowContentController;
import com.melvanix.pqswing.impedocomms.ImpedoCommsController;
import com.melvanix.pqswing.provocomms.ProvoCommsController;
import com.melvanix.pqswing.vectocomms.VectoCommsController;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Facade to a recorder address. It presents getController and toString methods for a RecorderCommsAddress that can be
 * either born out of a XMPP roster entry (LiveConnection) or a static entry stored in the address book application.
 *
 */
public class AddressLauncher {

	// can be JabberConnection OR StaticAddressConnection
	private LiveConnection address;

	/**
	 * Connection passed to the XMPP transport of live entries; static entries never use it.
	 */
	private XMPPConnection con;


	/**
	 * One of the mains for this Facade class. It fully encapsulates a RecorderCommsAddress that can be either a
	 * LiveConnection (in this case a JabberConnection instance) or a StaticAddressConnection. Public methods toString
	 * and getController then use this information to do the right thing depending on the encapsuated RecorderCommsAddress
	 * flavour.
	 *
	 * Outside classes are completely ignorant to this encapsulated detail.
	 *
	 * @param liveConnection an transient entry from Jabber (online) or a static entry in the address book (offline).
	 * @param con XMPP connection (used for doing XMPP communication)
	 */
	public AddressLauncher(LiveConnection liveConnection, XMPPConnection con) {
		super();
		address = liveConnection;
		this.con = con;
	}

	/**
	 * Picks the controller by recorder type: Provo, Vecto or Impedo. Any other type yields null.
	 */
	public IWindowContentController getController(GUIContext context) {

		RecorderCommsAddress recorderCommsAddress = getAddress();

		if (recorderCommsAddress.getRecorderType().equals(RecorderCommsAddress.RECORDERTYPE_PROVO))
			return new ProvoCommsController(context, recorderCommsAddress);

		if (recorderCommsAddress.getRecorderType().equals(RecorderCommsAddress.RECORDERTYPE_VECTO))
			return new VectoCommsController(context, recorderCommsAddress);

		if (recorderCommsAddress.getRecorderType().equals(RecorderCommsAddress.RECORDERTYPE_IMPEDO))
			return new ImpedoCommsController(context, recorderCommsAddress);

		return null;

	}

	/**
	 * @return the RecorderCommsAddress encapsuated in this facade
	 */
	public RecorderCommsAddress getAddress() {
		// Static entries return their stored address; every other LiveConnection gets a new
		// address and XMPP transport built on each call.
		if (address instanceof StaticAddressConnection) {
			return ((StaticAddressConnection) address).getAsRecorderCommsAddress();
		} else {
			return createXMPPAddress();
		}
	}

	private RecorderCommsAddress createXMPPAddress() {

		RecorderCommsAddress res = new RecorderCommsAddress();
		res.setTitle(address.getName());
		res.setRecorderType(address.getRecorderType());
		XMPPTransport tr = new XMPPTransport();
		// 90000 ms, i.e. 90 seconds.
		tr.setReadTimeout(90000);
		// The last argument is true only for Impedo recorders.
		tr.setDestination(con, address.getNetworkAddress(),
						res.getRecorderType().equals(RecorderCommsAddress.RECORDERTYPE_IMPEDO));
		res.setTransport(tr);

		return res;
	}

	@Override
	public String toString() {
		// Delegates to the wrapped entry, so the text matches that entry's own rendering.
		return address.toString();
	}
}
