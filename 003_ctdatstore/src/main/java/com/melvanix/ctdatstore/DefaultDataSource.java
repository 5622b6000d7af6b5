/*
 * Keeps references to recorded data files and their configurations in a database through
 * Hibernate, while the file contents live in a CtdatFilesStore. Each query opens its own session,
 * runs one HQL query and closes the session in a finally block. Meter point and recorder names are
 * matched ignoring case. refreshFromSource rebuilds one recorder's rows in three steps: delete the
 * old rows, import the configs, then import the data files, linking each to a saved config by
 * recorder name and session id. Saving a file takes two calls: saveCtdat hands out an output
 * stream registered in activeImports, and commitCtdatSave closes that stream, reads the file back
 * and persists its reference.
 */
package com.melvanix.ctdatstore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * Datasource implementation that runs over a
 * data base. Database access is channelled through hibernate.
 *
 */
public class DefaultDataSource implements ICtdatStore {

    private static final Logger LOG = Logger.getLogger(DefaultDataSource.class);
    /**
     * Upper bound used by the range queries when the caller passes a null end date, so an
     * open-ended range still reaches every stored file.
     */
    private Date endOfDays;
    /**
     * Built once in the constructor and shared by every method. Each call opens and closes its own
     * short-lived session from it.
     */
    private SessionFactory sessionFactory;
    private CtdatFilesStore filesStore;

    public DefaultDataSource(Configuration hibernateConfig, CtdatFilesStore files) {
        // Any mapping or connection settings error in the configuration shows up here, when the
        // object is constructed, not later in activate.
        this.sessionFactory = hibernateConfig.buildSessionFactory();
        this.filesStore = files;

        Calendar cal = Calendar.getInstance();
        // Calendar fields that are not set keep the current time of day, so the exact instant
        // depends on when the object is built. It stays in year 3000, far beyond any recording.
        cal.set(3000, 1, 1);
        endOfDays = cal.getTime();
    }

    public void activate() throws IOException {
        try {
            // Runs a real query only to prove that the database answers. The result is thrown
            // away, and only a HibernateException matters, which is turned into an IOException.
            findMostRecentCtdat("1234");
        } catch (HibernateException ex) {
            throw new IOException("Cannot connect to database " + ex.getMessage());
        }
    }

    private Session getSession() {
        // Every caller must close the returned session. Each method in this class does so in a
        // finally block, even when the query throws.
        return sessionFactory.openSession();
    }

    public void close() {
        LOG.info("Closing dataSource");
        try {
            // Guards against a factory that was never built, and logs close errors instead of
            // throwing, so shutdown can continue.
            if (sessionFactory != null) {
                sessionFactory.close();
            }
        } catch (HibernateException e) {
            LOG.warn("Error closing dataSource " + e.getMessage());
        }
    }

    public InputStream loadCtdat(CtdatFileRef ctdatFile) throws IOException {
        return this.filesStore.readCtdat(ctdatFile);
    }

    // Query Data Source
    public synchronized List<String> findAllDistinctMeterPoints() {
        Session session = getSession();
        try {
            long t1 = System.currentTimeMillis();
            // DISTINCT works on the raw stored value while the sort ignores case, so names that
            // differ only in case, such as "North" and "NORTH", both appear, next to each other.
            List<String> l = session.createQuery("select distinct c.meterPointName from com.melvanix.ctdatstore.ConfigFileRef c order by UPPER(c.meterPointName) asc").list();
            long dt = System.currentTimeMillis() - t1;
            // The elapsed milliseconds are divided by 1000.0 so the log shows seconds. For
            // example, 1530 ms is logged as 1.53.
            LOG.debug("findAllDistinctMeterPoints dt=" + (dt / 1000.0));
            return l;
        } finally {
            session.close();
        }
    }

    public synchronized Collection<String> findAllDistinctRecorders() {
        try {
            return filesStore.listRecorders();
        } catch (IOException e) {
            // A failure in the files store gives an empty list, so callers cannot tell a read
            // error from a store with no recorders.
            return new ArrayList();
        }
    }

    public synchronized List<ConfigFileRef> findConfigs(String meterPoint, Date from, Date to) {
        // A null start becomes the epoch and a null end becomes endOfDays. Passing both as null
        // returns every config of the meter point.
        if (from == null) {
            from = new Date(0);
        }
        if (to == null) {
            to = endOfDays;
        }

        Session session = getSession();
        try {
            // Both bounds are inclusive. The dates are bound through UTCTimestampType, so they are
            // compared as UTC timestamps. Results come back oldest config first.
            Query query = session.createQuery("from com.melvanix.ctdatstore.ConfigFileRef c where (c.configTimestamp <= :to)"
                    + " and (c.configTimestamp >= :from)"
                    + " and (UPPER(c.meterPointName) = UPPER(:meterPoint))"
                    + " order by c.configTimestamp asc").
                    setString("meterPoint", meterPoint).
                    setParameter("to", to, Hibernate.custom(UTCTimestampType.class)).
                    setParameter("from", from, Hibernate.custom(UTCTimestampType.class));
            return query.list();
        } finally {
            session.close();
        }
    }

    public synchronized List<CtdatFileRef> findCtdats(String meterPoint, Date from, Date to) {
        if (from == null) {
            from = new Date(0);
        }
        if (to == null) {
            to = endOfDays;
        }
        Session session = getSession();
        try {
            long t1 = System.currentTimeMillis();
            // Keeps any file whose span overlaps the range: it starts at or before `to` and ends
            // at or after `from`. For example, a file from 10:00 to 12:00 matches a range from
            // 11:00 to 13:00. The inner join fetch loads the configuration together with the file,
            // so it can be read after the session closes. Files that have no configuration are
            // never returned.
            List<CtdatFileRef> l = session.createQuery("from com.melvanix.ctdatstore.CtdatFileRef ctdat inner join fetch ctdat.configuration where (ctdat.startDate <= :to)"
                    + " and (ctdat.endDate >= :from)"
                    + " and (UPPER(ctdat.configuration.meterPointName) = UPPER(:meterPoint))"
                    + " order by ctdat.startDate asc").
                    setString("meterPoint", meterPoint).
                    setParameter("to", to, Hibernate.custom(UTCTimestampType.class)).
                    setParameter("from", from, Hibernate.custom(UTCTimestampType.class)).
                    list();
            long dt = System.currentTimeMillis() - t1;
            LOG.debug("findCtdats->" + l.size() + " dt=" + (dt / 1000.0));
            return l;
        } finally {
            session.close();
        }
    }

    public synchronized List<CtdatFileRef> findCtdats(String meterPointLike, String storer, Date from, Date to) {
        if (from == null) {
            from = new Date(0);
        }
        if (to == null) {
            to = endOfDays;
        }
        Session session = getSession();
        try {
            long t1 = System.currentTimeMillis();
            // Storer and meter point must both match exactly, ignoring case. Despite the parameter
            // name, the meter point is compared with '=' and not with LIKE.
            List<CtdatFileRef> l = session.createQuery("from com.melvanix.ctdatstore.CtdatFileRef ctdat inner join fetch ctdat.configuration where"
                    + " (UPPER(ctdat.storerName) = UPPER(:storer))"
                    + " and (ctdat.startDate <= :to)"
                    + " and (ctdat.endDate >= :from)"
                    + " and (UPPER(ctdat.configuration.meterPointName) = UPPER(:meterPoint))"
                    + " order by ctdat.startDate asc").
                    setString("meterPoint", meterPointLike).
                    setString("storer", storer).
                    setParameter("to", to, Hibernate.custom(UTCTimestampType.class)).
                    setParameter("from", from, Hibernate.custom(UTCTimestampType.class)).
                    list();
            long dt = System.currentTimeMillis() - t1;
            LOG.debug("findCtdats->" + l.size() + " dt=" + (dt / 1000.0));
            return l;
        } finally {
            session.close();
        }
    }

    public synchronized List<CtdatFileRef> findCtdatsViaWildcardStorer(String meterPointLike, String storerLike, Date from, Date to) {
        if (from == null) {
            from = new Date(0);
        }
        if (to == null) {
            to = endOfDays;
        }
        Session session = getSession();
        try {
            long t1 = System.currentTimeMillis();
            // Only the storer goes through LIKE, so a pattern such as "%" matches any storer. The
            // meter point must still match exactly, ignoring case.
            List<CtdatFileRef> l = session.createQuery("from com.melvanix.ctdatstore.CtdatFileRef ctdat inner join fetch ctdat.configuration where"
                    + " (UPPER(ctdat.storerName) LIKE UPPER(:storer))"
                    + " and (ctdat.startDate <= :to)"
                    + " and (ctdat.endDate >= :from)"
                    + " and (UPPER(ctdat.configuration.meterPointName) = UPPER(:meterPoint))"
                    + " order by ctdat.startDate asc").
                    setString("meterPoint", meterPointLike).
                    setString("storer", storerLike).
                    setParameter("to", to, Hibernate.custom(UTCTimestampType.class)).
                    setParameter("from", from, Hibernate.custom(UTCTimestampType.class)).
                    list();
            long dt = System.currentTimeMillis() - t1;
            LOG.debug("findCtdats->" + l.size() + " dt=" + (dt / 1000.0));
            return l;
        } finally {
            session.close();
        }
    }

    /**
     * Data file rows point at config rows, so the data file rows are deleted first. Both bulk
     * deletes commit in one transaction, and the returned count adds the rows removed from both.
     */
    private int deleteAllReferences(String recorder) {
        Session session = getSession();
        try {
            Transaction tx = session.beginTransaction();
            // An HQL bulk delete runs directly in the database. It does not load the entities
            // first, so no per-object delete logic runs.
            int numDeletes = session.createQuery("delete com.melvanix.ctdatstore.CtdatFileRef where UPPER(recorderName) = UPPER(:recName)").setString("recName", recorder).executeUpdate();
            numDeletes += session.createQuery("delete com.melvanix.ctdatstore.ConfigFileRef where UPPER(recorderName) = UPPER(:recName)").setString("recName", recorder).executeUpdate();
            tx.commit();
            return numDeletes;
        } finally {
            session.close();
        }
    }

    /**
     * A config that fails to save is logged and skipped, and left out of the returned collection,
     * which importAllCtdats then uses for linking.
     */
    private Collection<ConfigFileRef> importAllConfigs(String recorder) throws IOException {
        Collection<ConfigFileRef> allConfigFiles = this.filesStore.getAllConfigs(recorder);
        Collection<ConfigFileRef> savedConfigFiles = new ArrayList<ConfigFileRef>();

        Session session = getSession();
        // One transaction covers the whole batch. A config whose save throws is only logged, so
        // the rest still commit.
        Transaction tx = session.beginTransaction();
        try {
            for (ConfigFileRef configFileRef : allConfigFiles) {
                try {
                    session.save(configFileRef);
                    savedConfigFiles.add(configFileRef);
                } catch (Exception ex) {
                    LOG.warn("Cannot import config " + configFileRef + " - " + ex.getMessage());
                }
            }
            tx.commit();
            return savedConfigFiles;
        } finally {
            session.close();
        }
    }

    /**
     * Linear search that returns the first config with a matching recorder name (ignoring case)
     * and session id, or null. The import therefore costs configs × files comparisons.
     */
    private static ConfigFileRef selectConfigFrom(Collection<ConfigFileRef> c, String recorderName, int sessionId) {
        for (ConfigFileRef config : c) {
            if (config.getRecorderName().equalsIgnoreCase(recorderName) && (config.getSessionId() == sessionId)) {
                return config;
            }
        }
        return null;
    }

    private Collection<CtdatFileRef> importAllCtdats(String recorder, Collection<ConfigFileRef> configs) throws IOException {
        // The returned collection holds every file the store listed, including files whose save
        // failed and was logged.
        Collection<CtdatFileRef> ctdats = this.filesStore.getAllCtdats(recorder);

        Session session = getSession();
        Transaction tx = session.beginTransaction();
        try {
            for (CtdatFileRef ctdatFileRef : ctdats) {
                try {
                    // Fills in the reference's metadata from the stored file, such as its session
                    // id, before it is matched against the configs.
                    this.filesStore.updateCtdatRef(ctdatFileRef);
                    // When no saved config matches, the configuration is set to null. The file is
                    // still saved, but the inner-join queries will not return it.
                    ctdatFileRef.setConfiguration(selectConfigFrom(configs, ctdatFileRef.getRecorderName(), ctdatFileRef.getSessionId()));
                    session.save(ctdatFileRef);
                } catch (Exception ex) {
                    LOG.warn("Aborting import " + ctdatFileRef + " - " + ex.getMessage());
                }
            }
            tx.commit();
            return ctdats;
        } finally {
            session.close();
        }
    }

    public synchronized void refreshFromSource(String recorder) throws IOException {
        // A null recorder is rejected up front, because it would reach case-insensitive HQL
        // matches in every step.
        if (recorder == null) {
            throw new InvalidParameterException("recorder cant be null for refreshFromSource()");
        }
        // The order matters. Deleting first stops a repeated refresh from duplicating rows, and
        // the configs must be saved before the data files that link to them.
        deleteAllReferences(recorder);
        Collection<ConfigFileRef> allConfigFiles = importAllConfigs(recorder);
        importAllCtdats(recorder, allConfigFiles);
    }

    public synchronized CtdatFileRef findMostRecentCtdat(String meterPoint, String storerLike) {
        Session session = getSession();
        try {
            long t1 = System.currentTimeMillis();
            // Sorts by end date, newest first, and keeps only one row, so the result is the file
            // that ends latest. The storer matches through LIKE. Returns null when nothing
            // matches.
            List<?> l = session.createQuery("from com.melvanix.ctdatstore.CtdatFileRef ctdat inner join fetch ctdat.configuration"
                    + " where UPPER(ctdat.storerName) LIKE UPPER(:storer)"
                    + " and UPPER(ctdat.configuration.meterPointName) = UPPER(:meterPoint)"
                    + " order by ctdat.endDate desc").
                    setString("meterPoint", meterPoint).
                    setString("storer", storerLike).
                    setMaxResults(1).
                    list();

            long dt = System.currentTimeMillis() - t1;
            LOG.debug("findMostRecentCtdat dt=" + (dt / 1000.0));
            if (l.isEmpty()) {
                return null;
            } else {
                return (CtdatFileRef) l.get(0);
            }
        } finally {
            session.close();
        }
    }

    public synchronized CtdatFileRef findMostRecentCtdat(String meterPoint) {
        Session session = getSession();
        try {
            long t1 = System.currentTimeMillis();
            // Same as the storer variant, but the newest file is taken across all storers of the
            // meter point.
            List<?> l = session.createQuery("from com.melvanix.ctdatstore.CtdatFileRef ctdat inner join fetch ctdat.configuration"
                    + " where UPPER(ctdat.configuration.meterPointName) = UPPER(:meterPoint)"
                    + " order by ctdat.endDate desc").
                    setString("meterPoint", meterPoint).
                    setMaxResults(1).
                    list();

            long dt = System.currentTimeMillis() - t1;
            LOG.debug("findMostRecentCtdat dt=" + (dt / 1000.0));
            if (l.isEmpty()) {
                return null;
            } else {
                return (CtdatFileRef) l.get(0);
            }
        } finally {
            session.close();
        }
    }

    public Properties loadConfig(ConfigFileRef configFile) throws IOException {
        return this.filesStore.loadConfig(configFile);
    }

    public OutputStream saveCtdat(String recorderName, String storer, String uniqueName, boolean append) throws IOException {
        // The extension is removed before the lookup, so "a.ctdat" and "a" name the same stored
        // file. An existing reference is reused, and a repeated save then updates its row instead
        // of adding one.
        uniqueName = stripCtdatExtention(uniqueName);
        CtdatFileRef ctdat = findCtdat(uniqueName, storer, recorderName);
        if (ctdat == null) {
            ctdat = new CtdatFileRef();
            ctdat.setRecorderName(recorderName);
            ctdat.setStorerName(storer);
            ctdat.setFileName(uniqueName);
        }
        OutputStream os = filesStore.getCtdatOutputStream(ctdat, append);
        // Only the map insert is synchronized. Getting the stream runs outside the lock, so a slow
        // file open does not block the queries.
        synchronized (this) {
            activeImports.put(os, ctdat);
        }
        return os;
    }

    private String stripCtdatExtention(String s) {
        // Loops, so stacked extensions are all removed, and the check ignores case. For example,
        // "run.ctdat.CTDAT" becomes "run".
        while (s.toLowerCase().endsWith(".ctdat")) {
            s = s.substring(0, s.length() - ".ctdat".length());
        }
        return s;
    }
    /**
     * Links each stream from saveCtdat to the reference it writes. An entry is removed only by
     * commitCtdatSave, so the caller must commit every stream it gets.
     */
    private Map<OutputStream, CtdatFileRef> activeImports = new HashMap();

    public synchronized CtdatFileRef commitCtdatSave(OutputStream os) throws IOException {
        if (!activeImports.containsKey(os)) {
            // Only a stream that saveCtdat handed out, and that has not been committed yet, is
            // accepted.
            throw new InvalidParameterException("Cannot close unknown input stream");
        } else {
            // The stream is closed before any reading, so the metadata update sees the complete
            // file. The map entry is removed before the database work, so a second commit of the
            // same stream is rejected even if this one fails.
            os.close();
            CtdatFileRef ctdatRef = activeImports.get(os);
            activeImports.remove(os);

            Session session = getSession();
            Transaction tx = session.beginTransaction();

            try {
                try {
                    this.filesStore.updateCtdatRef(ctdatRef);
                    // findConfig opens a second session and takes the same lock again. This works
                    // because Java locks are reentrant.
                    ctdatRef.setConfiguration(findConfig(ctdatRef.getRecorderName(), ctdatRef.getSessionId()));
                } catch (Exception ex) {
                    //something broke. Delete any traces of this file and return null
                    filesStore.deleteCtdat(ctdatRef);
                    // Only a reference with an id has a row to remove. A new reference leaves only
                    // the stored file to delete, and the open transaction is never committed.
                    if (ctdatRef.getId() != null) {
                        session.delete(ctdatRef); // delete from db
                        tx.commit();
                    }
                    LOG.warn("Cannot use corrupted file " + ctdatRef);
                    return null;
                }
                // saveOrUpdate inserts a new reference and updates one that already had a row, so
                // append and overwrite both end here.
                session.saveOrUpdate(ctdatRef);
                tx.commit();
                return ctdatRef;
            } finally {
                session.close();
            }
        }
    }

    public synchronized CtdatFileRef findCtdat(String fileName, String storerName, String recorderName) {
        Session session = getSession();
        try {
            // The file name and the storer must match exactly, including case, while the recorder
            // is matched ignoring case. The file name is stripped of its extension, just as
            // saveCtdat does.
            List<?> l = session.createQuery("from com.melvanix.ctdatstore.CtdatFileRef as ctdatFileRef where ctdatFileRef.fileName=:filename"
                    + " and ctdatFileRef.storerName=:storer"
                    + " and UPPER(ctdatFileRef.recorderName)=UPPER(:recorder)").setString("filename", stripCtdatExtention(fileName)).
                    setString("storer", storerName).
                    setString("recorder", recorderName).
                    setMaxResults(1).
                    list();

            if (l.isEmpty()) {
                return null;
            } else {
                return (CtdatFileRef) l.get(0);
            }
        } finally {
            session.close();
        }
    }

    public synchronized ConfigFileRef findConfig(String recorderName, int sessionID) {
        Session session = getSession();
        try {
            // The recorder name together with the session id identifies a config. If several rows
            // match, only the first one is returned.
            List<?> l = session.createQuery("from com.melvanix.ctdatstore.ConfigFileRef config "
                    + "where UPPER(config.recorderName) = UPPER(:recorder) and config.sessionId=:sessionId").
                    setString("recorder", recorderName).
                    setInteger("sessionId", sessionID).
                    setMaxResults(1).
                    list();

            if (l.isEmpty()) {
                return null;
            } else {
                return (ConfigFileRef) l.get(0);
            }
        } finally {
            session.close();
        }
    }

    /**
     * Configs that no file references. The meter point is compared by equality ignoring case, the
     * recorder through LIKE, so "%" takes every recorder.
     */
    public synchronized List<ConfigFileRef> findConfigsWithoutRecordings(String meterPointLike, String recorderLike) {
        Session session = getSession();
        long t1 = System.currentTimeMillis();
        try {
            //TODO .list() can be very expensive for large datasets
            List<ConfigFileRef> l = session.createQuery("from com.melvanix.ctdatstore.ConfigFileRef config "
                    + "where (UPPER(config.meterPointName) = UPPER(:meterPoint)) "
                    + "and (UPPER(config.recorderName) LIKE UPPER(:recorder)) "
                    + "and (not exists (from com.melvanix.ctdatstore.CtdatFileRef ctdat "
                    + "where ctdat.configuration = config))").
                    setString("meterPoint", meterPointLike).
                    setString("recorder", recorderLike).
                    list();
            return l;
        } finally {
            long dt = System.currentTimeMillis() - t1;
            LOG.debug("findConfigsWithoutRecordings dt=" + (dt / 1000.0));
            session.close();
        }
    }

    public synchronized ConfigFileRef saveConfig(String recorderName, Properties configProperties) throws IOException {
        Session session = getSession();
        Transaction tx = session.beginTransaction();
        try {
            int sessionID;
            String sessionStr = configProperties.getProperty(CtdatFilesStore.CONFIGPROPERTY_SESSIONID);
            try {
                // A missing property gives a NumberFormatException here, handled like unreadable
                // text. Values below 1 are dropped without a warning. Either way nothing is
                // written and null is returned.
                sessionID = Integer.parseInt(configProperties.getProperty(CtdatFilesStore.CONFIGPROPERTY_SESSIONID));
                if (sessionID < 1) {
                    return null; // no error, just pretend it was not here
                }
            } catch (NumberFormatException ex) {
                //just issue a warning, the session id is missing or corrupted.
                //Return null to avoid config file ref
                LOG.warn("Cannot find sessionID for " + recorderName + " session" + sessionStr);
                return null;
            }

            // An existing config for the same recorder and session id is reused, so saving again
            // updates it rather than adding a second row.
            ConfigFileRef cfg = this.findConfig(recorderName, sessionID);
            if (cfg == null) {
                cfg = new ConfigFileRef();
                cfg.setRecorderName(recorderName);
            }
            try {
                // The reference is filled from the properties before the file is written, and a
                // ParseException from either call is rethrown as an IOException.
                filesStore.updateConfigFileRef(cfg, configProperties);
                filesStore.saveConfig(cfg, configProperties);
            } catch (ParseException e) {
                throw new IOException(e.getMessage());
            }
            session.saveOrUpdate(cfg);
            tx.commit();
            return cfg;
        } finally {
            session.close();
        }
    }

    public synchronized void delete(Collection<? extends Object> records) {
        Session session = getSession();
        Transaction tx = session.beginTransaction();
        try {
            for (Object record : records) {
                try {
                    if (record instanceof CtdatFileRef) {
                        CtdatFileRef ctdat = (CtdatFileRef) record;
                        // The file is deleted from the store first. If that fails, the failure is
                        // logged and the row below is still deleted.
                        filesStore.deleteCtdat(ctdat);
                    } else if (record instanceof ConfigFileRef) {
                        ConfigFileRef configToDelete = (ConfigFileRef) record;
                        filesStore.deleteConfig(configToDelete);
                    }
                } catch (IOException ex) {
                    LOG.warn("Cannot delete " + record + " - " + ex.getMessage());
                }
                // Every record is deleted in the session, whatever its type. All deletes commit
                // together in one transaction.
                session.delete(record);
            }
            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String toString() {
        // Names the backing files store, which makes log lines that print this data source easier
        // to place.
        return "Default ctdat data source at " + this.filesStore;
    }

    public CtdatFilesStore getFilesStore() {
        return this.filesStore;
    }
}
