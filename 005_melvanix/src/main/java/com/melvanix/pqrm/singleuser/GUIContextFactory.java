/*
 * Assembles the GUIContext the application runs on. The constructor records the version and build
 * numbers, setProfile creates the settings stores and the address book under the profile folder,
 * and setDataSource then chooses the measurements store. setProfile must come first, because
 * setDataSource reads dataSourcePath from the preferences store that setProfile creates. Every
 * setter writes into the one context that getGUIContext returns.
 */
package com.melvanix.pqrm.singleuser;

import com.melvanix.ctdatstore.CtdatFilesStore;
import com.melvanix.ctdatstore.DefaultDataSource;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.settings.ChartLayoutStore;
import com.melvanix.pqswing.settings.ConfigTemplateStore;
import com.melvanix.pqswing.settings.RecorderCommsAddressStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.vfs.VFS;
import org.hibernate.cfg.Configuration;

public class GUIContextFactory {
	public GUIContextFactory(String versionNumber, String buildNumber) {
		storage.versionNumber = versionNumber;
		storage.buildNumber = buildNumber;
	}

	private com.melvanix.pqswing.commons.GUIContext storage = new com.melvanix.pqswing.commons.GUIContext();

	public GUIContext getGUIContext() {
		return storage;
	}

	public void setProfile(String localProfilePath) throws IOException {
		storage.actionsResource = getClass().getResource("gui-actions.xml");
		storage.globalPreferencesStore = new com.melvanix.pqswing.settings.GlobalPreferencesStore(null);
		storage.templateStore = new ConfigTemplateStore(null);
		storage.chartLayoutStore = new ChartLayoutStore(null);
		storage.addressStore = new RecorderCommsAddressStore(VFS.getManager().resolveFile(
		        localProfilePath + File.separator + "addressbook"));
	}


	/**
	 * Returns true when the configured store was used. An empty dataSourcePath selects the local
	 * store outright. A remote path that fails with an IOException, such as a missing
	 * pqrm3.properties or a missing required key, falls back to local and returns false so the
	 * caller can warn.
	 */
	public boolean setDataSource() throws IOException {
		String dataSourcePath = storage.globalPreferencesStore.getPreferences().dataSourcePath;
		if (dataSourcePath.length() == 0) {
			setLocalDataSource();
			return true;
		}
		try {
			setRemoteDataSource(dataSourcePath);
			return true;
		} catch (IOException ex) {
			setLocalDataSource();
			return false;
		}
	}

	public void setLocalDataSource() throws IOException {
		storage.dataStoreTitle = "This computer (" + System.getProperty("user.name") + ") ";
		storage.dataSource = storage.createLocalDataSource();
		storage.dataSourceIsLocal = true;
	}

	public void setRemoteDataSource(String path) throws IOException {
		StringBuffer title = new StringBuffer();
		// The data source is assigned before the title, so if creation throws, neither field
		// changes.
		storage.dataSource = createRemoteDataSource(path, title);
		storage.dataStoreTitle = title.toString();
		storage.dataSourceIsLocal = false;
	}

	private static String extractServerName(String path) {
		// Normalizes separators, drops one trailing slash and keeps everything before the last
		// slash, which is the folder's parent: \\srv\pq\ becomes //srv/pq/, then //srv/pq, then
		// //srv.
		return StringUtils.substringBeforeLast(StringUtils.chomp(StringUtils.replace(path, "\\", "/"), "/"), "/");
	}

	private static String requiredProperty(Properties props, String key) throws IOException {
		String value = props.getProperty(key);
		// Throwing IOException rather than returning null lets setDataSource treat a missing key
		// the same as an unreachable server.
		if (value == null)
			throw new IOException("Missing property " + key + " in pqrm3.properties");
		return value;
	}

	private ICtdatStore createRemoteDataSource(String folderPath, StringBuffer title) throws IOException {
		folderPath = StringUtils.replace(folderPath, "\\", "/");
		folderPath = StringUtils.chomp(folderPath, "/");

		Properties props = new Properties();
		File configFile = new File(folderPath + "/pqrm3.properties");
		FileInputStream fis = new FileInputStream(configFile);
		try {
			props.load(fis);
		} finally {
			fis.close();
		}

		title.append(props.getProperty("title"));

		Configuration cfg = new Configuration();
		cfg.configure(GUIContext.class.getResource("localdb.hibernate.cfg.xml"));

		cfg.setProperty("hibernate.dialect", requiredProperty(props, "dialect"));
		cfg.setProperty("hibernate.connection.driver_class", requiredProperty(props, "connection.driver_class"));
		cfg.setProperty("hibernate.connection.username", requiredProperty(props, "connection.username"));
		cfg.setProperty("hibernate.connection.password", requiredProperty(props, "connection.password"));
		cfg.setProperty("hibernate.show_sql", "true");
		cfg.setProperty("hibernate.format_sql", "true");

		if (props.containsKey("connection.url")) {
			cfg.setProperty("hibernate.connection.url", props.getProperty("connection.url"));
		} else {
			// Without an explicit connection.url, the server part is derived from the folder: for
			// folder //srv/pq the URL is the connection.url.prefix value followed by //srv/pqrm3.
			String url = props.getProperty("connection.url.prefix") + extractServerName(folderPath) + "/pqrm3";
			cfg.setProperty("hibernate.connection.url", url);
		}

		// DefaultDataSource combines the Hibernate configuration, built from the bundled
		// localdb.hibernate.cfg.xml plus the overrides above, with the file store in the folder's
		// data subfolder, and is activated before being returned.
		CtdatFilesStore ds = new CtdatFilesStore(folderPath + "/data");
		DefaultDataSource ddds = new DefaultDataSource(cfg, ds);
		ddds.activate();
		return ddds;
	}
}
