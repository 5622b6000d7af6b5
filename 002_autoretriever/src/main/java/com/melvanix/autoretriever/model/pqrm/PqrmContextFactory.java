/*
 * Fills PqrmContext.singleton. setProfile must run before setDataSource because it creates the
 * preference store that setDataSource reads the data source path from. An empty path selects the
 * local HSQLDB store. Otherwise the path names a folder whose pqrm3.properties describes the
 * database. An IOException during that setup falls back to the local store, and setDataSource then
 * returns false.
 */
package com.melvanix.autoretriever.model.pqrm;

import com.melvanix.ctdatstore.CtdatFilesStore;
import com.melvanix.ctdatstore.DefaultDataSource;
import com.melvanix.ctdatstore.ICtdatStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.vfs.VFS;
import org.hibernate.cfg.Configuration;

public class PqrmContextFactory {
	
	public static String LOCALPROFILE_PATH = System.getProperty("user.home") + File.separator + ".melvanix" + File.separator + "pq";

	public PqrmContextFactory() {}
		
	public void setProfile() throws IOException {
		// A null path makes the store use the user.home system property.
		PqrmContext.singleton.globalPreferencesStore = new GlobalPreferencesStore(null);
		PqrmContext.singleton.addressStore = new RecorderCommsAddressStore(VFS.getManager().resolveFile(LOCALPROFILE_PATH + File.separator + "addressbook"));
	}
	
	public boolean setDataSource() throws IOException {
		String dataSourcePath = PqrmContext.singleton.globalPreferencesStore.getPreferences().dataSourcePath;
		// The path defaults to "", so without a stored value the local store is used.
		if(dataSourcePath.length() == 0) {
			setLocalDataSource();
			return true;
		} else {
			try {
				setRemoteDataSource(dataSourcePath);
				return true;
			} catch (IOException ex) {
				setLocalDataSource();
				return false;
			}
		}
	}
	
	private void setLocalDataSource() throws IOException {
		PqrmContext.singleton.dataStoreTitle = "This computer (" + System.getProperty("user.name") + ")";
		PqrmContext.singleton.dataSource = PqrmContext.singleton.createLocalDataSource();
		PqrmContext.singleton.dataSourceIsLocal = true;
	}
	
	private void setRemoteDataSource(String path) throws IOException {
		// createRemoteDataSource fills this buffer with the title from pqrm3.properties.
		StringBuffer title = new StringBuffer();
		PqrmContext.singleton.dataSource = createRemoteDataSource(path, title);
		PqrmContext.singleton.dataStoreTitle = title.toString();
		PqrmContext.singleton.dataSourceIsLocal = false;		
	}

	private static String extractServerName(String path) {
		// Normalises the path and drops its last segment. For example "\\srv\share\pq\" becomes
		// "//srv/share/pq/", then "//srv/share/pq", then "//srv/share".
		return StringUtils.substringBeforeLast(StringUtils.chomp(StringUtils.replace(path, "\\", "/"), "/"), "/");
	}
	
	private static String requiredProperty(Properties props, String key) throws IOException {
		String value = props.getProperty(key);
		if(value == null)
			throw new IOException("Missing property " + key + " in pqrm3.properties");
		return value;
	}
	
	private ICtdatStore createRemoteDataSource(String folderPath, StringBuffer title) throws IOException {
		// The path is normalised to forward slashes with no trailing slash, so appended parts like
		// "/recorderstate" join cleanly.
		folderPath = StringUtils.replace(folderPath, "\\", "/");
		folderPath = StringUtils.chomp(folderPath, "/");
		
		PqrmContext.singleton.recorderStateStore = new PropertiesStore(VFS.getManager().resolveFile(folderPath + "/recorderstate"), ".recorderstate");
		
		Properties props = new Properties();
		// Reads through java.io rather than VFS, so the folder path must be one the operating
		// system can open directly.
		FileInputStream fis = new FileInputStream(folderPath + "/pqrm3.properties");
		try {
			props.load(fis);
		} finally {
			fis.close();
		}
		title.append(props.getProperty("title"));
		Configuration cfg = new Configuration();
		// Starts from the same bundled configuration as the local store, then overrides the
		// connection settings from pqrm3.properties.
		cfg.configure(PqrmContext.class.getResource("localdb.hibernate.cfg.xml"));
		
		cfg.setProperty("hibernate.dialect", requiredProperty(props, "dialect"));
		cfg.setProperty("hibernate.connection.driver_class", requiredProperty(props, "connection.driver_class"));
		cfg.setProperty("hibernate.connection.username", requiredProperty(props, "connection.username"));
		cfg.setProperty("hibernate.connection.password", requiredProperty(props, "connection.password"));
		cfg.setProperty("hibernate.statement_cache.size", "0");
		
		//if there is a preconfigured full path for URL use it. Otherwise use the url prefix and server name
		if(props.containsKey("connection.url"))
			cfg.setProperty("hibernate.connection.url", props.getProperty("connection.url"));
		else {
			String url = props.getProperty("connection.url.prefix") + extractServerName(folderPath) + "/pqrm3";
			cfg.setProperty("hibernate.connection.url", url);
		}		
		DefaultDataSource ds = new DefaultDataSource(cfg, new CtdatFilesStore(folderPath + "/data"));
		// Activates only the remote source. The local source is returned without this call.
		ds.activate();
		return ds;
	}
}
