/*
 * Acts as a process-wide holder, through the static singleton, for the stores, the active data
 * source and one cached XMPP connection. PqrmContextFactory sets its public fields.
 * globalPreferencesStore must be set before an XMPP connection is requested. recorderStateStore is
 * replaced whenever a data source is created. The XMPP connection is made on demand and reused
 * while it stays connected and authenticated.
 */
package com.melvanix.autoretriever.model.pqrm;

import com.melvanix.ctdatstore.CtdatFilesStore;
import com.melvanix.ctdatstore.DefaultDataSource;
import com.melvanix.ctdatstore.ICtdatStore;

import java.io.File;
import java.io.IOException;

import org.apache.commons.vfs.VFS;
import org.hibernate.cfg.Configuration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class PqrmContext {
	
	/**
	 * For example "/home/u/.melvanix/pq" on Unix.
	 */
	public static String LOCALPROFILE_PATH = System.getProperty("user.home") + File.separator + ".melvanix" + File.separator + "pq";
	
	public static PqrmContext singleton = new PqrmContext();
	
	private PqrmContext() { }
	
	
	public RecorderCommsAddressStore addressStore;
	
	public GlobalPreferencesStore globalPreferencesStore;
	
	public PropertiesStore recorderStateStore;
		
	public String dataStoreTitle = "";
	
	public ICtdatStore dataSource;
	
	public boolean dataSourceIsLocal;
	
	public ICtdatStore createLocalDataSource() throws IOException {
		
		// Points recorderStateStore at the local profile as a side effect, whatever store was set
		// before.
		recorderStateStore = new PropertiesStore(VFS.getManager().resolveFile(LOCALPROFILE_PATH + File.separator + "recorderstate"), ".recorderstate");
		Configuration cfg = new Configuration();
		// The configuration resource is looked up relative to this class's package.
		cfg.configure(this.getClass().getResource("localdb.hibernate.cfg.xml"));
		
		
		final String localDataStorePath = LOCALPROFILE_PATH + File.separator + "data";
		
		// For example "jdbc:hsqldb:/home/u/.melvanix/pq/data/pqrm3". This overrides any URL in the
		// bundled configuration.
		String jdbcURL = "jdbc:hsqldb:" + localDataStorePath + File.separator + "pqrm3";
		// For example "jdbc:hsqldb:/home/u/.melvanix/pq/data/pqrm3".
		cfg.setProperty("hibernate.connection.url", jdbcURL);
		
		return new DefaultDataSource(cfg, new CtdatFilesStore(localDataStorePath));
	}
	
	/**
	 * Returns null when messaging is disabled, and in that case each call tries again.
	 */
	public XMPPConnection getXMPPConnection() throws XMPPException {
		if(isXMPPConnected()) return jabber;
		jabber = createXMPPConnection();
		return jabber;
	}

	public boolean isXMPPConnected() {
		if(jabber == null) return false;
		return jabber.isConnected() && jabber.isAuthenticated();
	}

	/**
	 * Requires an existing connection from getXMPPConnection, since it reads that connection's
	 * roster. Smack gives an unavailable presence, never null, for a recorder that is offline.
	 */
	public boolean isOnline(String jabberId) {
		return jabber.getRoster().getPresence(jabberId).isAvailable();
	}
	
	private XMPPConnection jabber  = null;
	private XMPPConnection createXMPPConnection() throws XMPPException {
		GlobalPreferences prefs = globalPreferencesStore.getPreferences();
		if(!prefs.enableMessaging) return null;
		// Converts seconds to milliseconds, so the default of 10 gives 10000.
		SmackConfiguration.setPacketReplyTimeout(1000*prefs.xmppTimeoutSeconds);
		// Connects to port 5222, the standard XMPP client port. The server address is the host,
		// and the server name is the XMPP service domain.
		ConnectionConfiguration cc = new ConnectionConfiguration(prefs.xmppServerAddress, 5222, prefs.xmppServerName);
		XMPPConnection c = new XMPPConnection(cc);
		c.connect();
		try {
			c.login(prefs.xmppUsername, prefs.xmppPassword, "pqrm_autoretriever");
		} catch (XMPPException e) {
			c.disconnect();
			throw e;
		}
		return c;
	}
}
