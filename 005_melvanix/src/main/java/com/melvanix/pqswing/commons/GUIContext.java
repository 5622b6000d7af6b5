package com.melvanix.pqswing.commons;

import com.melvanix.ctdatstore.CtdatFilesStore;
import com.melvanix.ctdatstore.DefaultDataSource;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.pqswing.settings.ChartLayoutStore;
import com.melvanix.pqswing.settings.ConfigTemplateStore;
import com.melvanix.pqswing.settings.GlobalPreferences;
import com.melvanix.pqswing.settings.GlobalPreferencesStore;
import com.melvanix.pqswing.settings.RecorderCommsAddressStore;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.hibernate.cfg.Configuration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * A context that is shared between all GUI controllers.
 * 
 */

public class GUIContext {
    public RecorderCommsAddressStore addressStore;
    public ConfigTemplateStore templateStore;
    public ChartLayoutStore chartLayoutStore;
    public GlobalPreferencesStore globalPreferencesStore;
    public String versionNumber;
    public String buildNumber;
    public URL actionsResource;

    /**
     * Title of the data store.
     */
    public String dataStoreTitle = "";

    /** Current data source. */
    public ICtdatStore dataSource;

    /** True iff datasource is local */
    public boolean dataSourceIsLocal;

    /** Returns new instance of data source */
    public ICtdatStore createLocalDataSource() throws IOException {
        // The store lives under the user's home in .melvanix/pq/data, as a file-based HSQLDB database
        // named pqrm3.
        final String profilePath = System.getProperty("user.home") + File.separator
                + ".melvanix" + File.separator + "pq";
        final String dataStorePath = profilePath + File.separator + "data";
        Configuration cfg = new Configuration();
        cfg.configure(this.getClass().getResource("localdb.hibernate.cfg.xml"));
        final String connectionURL = "jdbc:hsqldb:" + dataStorePath + File.separator
                + "pqrm3";
        // Overrides the connection URL from the bundled Hibernate config with the per-user path.
        cfg.setProperty("hibernate.connection.url", connectionURL);
        cfg.setProperty("hibernate.show_sql", "true");
        cfg.setProperty("hibernate.format_sql", "true");
        return new DefaultDataSource(cfg, new CtdatFilesStore(
                dataStorePath));
    }

    /**
     * @return XMPP connection. Lazy; null if messaging is disabled
     * @throws XMPPException
     *             if connecting or logging in fails
     */
    public XMPPConnection getXMPPConnection() throws XMPPException {
        // A connection that is unconnected or unauthenticated is replaced by a new one. With
        // messaging disabled the field becomes null and null is returned.
        if (isXMPPConnected()) {
            return jabber;
        }
        jabber = createXMPPConnection();
        return jabber;
    }

    /**
     * @return true if xmpp is connected and authenticated
     */
    public boolean isXMPPConnected() {
        if (jabber == null) {
            return false;
        }
        return jabber.isConnected() && jabber.isAuthenticated();
    }

    private XMPPConnection jabber = null;

    private XMPPConnection createXMPPConnection() throws XMPPException {
        GlobalPreferences prefs = globalPreferencesStore.getPreferences();
        if (!prefs.enableMessaging) {
            return null;
        }
        // Seconds are turned into milliseconds. This is a global Smack setting, so it affects
        // every connection.
        SmackConfiguration.setPacketReplyTimeout(1000 * prefs.xmppTimeoutSeconds);
        ConnectionConfiguration cc = new ConnectionConfiguration(
                prefs.xmppServerAddress, 5222, prefs.xmppServerName);
        XMPPConnection connection = new XMPPConnection(cc);
        connection.connect();
        try {
            connection.login(prefs.xmppUsername, prefs.xmppPassword, "PQRM");
        } catch (XMPPException e) {
            connection.disconnect();
            throw e;
        }
        return connection;
    }
}
