package com.melvanix.pqswing.manager;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.CtdatFilesStore;
import com.melvanix.ctdatstore.DefaultDataSource;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterDescription;
import com.melvanix.formats.ctdat.CtdatStreamWriter;
import com.melvanix.pq.query.configs.CommonParameters;
import com.melvanix.pqrm.singleuser.GUIContextFactory;
import com.melvanix.pqrm.singleuser.ProfileSettingsInstaller;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.settings.GlobalPreferencesStore;
import com.melvanix.recorders.provo2.CtdatImportHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.hibernate.cfg.Configuration;

/**
 * A local store (the shipped Hibernate configuration on an HSQLDB file database) holding one
 * session of recorder imp42 at meter point "Substation A" from 2010-05-01 00:00 UTC, written as the
 * recorders' ctdat writers do: three 10-minute trends, three 3-second records, and a dip on phase 0
 * with its cycle RMS profile.
 */
public class StoreFixture {
    public static final String METER_POINT = "Substation A";
    public static final long START = 1272672000000L; // 2010-05-01 00:00 UTC
    public static final Date FROM = new Date(START), TO = new Date(START + 86400000L);

    public static DefaultDataSource open(File dataFolder) throws Exception {
        Configuration cfg = new Configuration();
        cfg.configure(StoreFixture.class.getResource("/com/melvanix/pqswing/commons/localdb.hibernate.cfg.xml"));
        cfg.setProperty("hibernate.connection.url", "jdbc:hsqldb:" + dataFolder + File.separator + "pqrm3");
        DefaultDataSource ds = new DefaultDataSource(cfg, new CtdatFilesStore(dataFolder.getAbsolutePath()));
        ds.activate();
        return ds;
    }

    public static DefaultDataSource create(File dataFolder) throws Exception {
        DefaultDataSource ds = open(dataFolder);
        CtdatImportHelper helper = new CtdatImportHelper(ds);
        helper.config.recorderName = "imp42";
        helper.config.startNewSession(new Date(START));
        helper.config.meterpointName = METER_POINT;
        helper.config.ctRatio = 10;
        helper.config.setDelta(false);
        helper.saveConfig(new Properties());

        // 10-minute trends from 00:10: record r, phase c holds base + r + c
        String[] names = {"V.ALL.MAG.RMS", "I.ALL.MAG.RMS", "V.1.MAG.RMS", "I.1.MAG.RMS", "VTHD.ODD.MAG.RMS", "VTHD.EVEN.MAG.RMS",
            "ITHD.ODD.MAG.RMS", "ITHD.EVEN.MAG.RMS", "P.ALL.MAG.AVE", "Q.ALL.MAG.AVE", "S.1.RE.AVE", "S.1.IM.AVE"};
        double[] base = {230, 10, 230, 10, 3, 4, 3, 4, 2000, 1000, 2000, 1000};
        CtdatParameterDescription[] params = new CtdatParameterDescription[names.length + 2];
        for (int p = 0; p < names.length; p++)
            params[p] = new CtdatParameterDescription((byte) 32, 3, names[p], "-", 0.01);
        params[names.length] = new CtdatParameterDescription((byte) 32, 1, "VUNBALANCE.1.MAG.RMS", "PERCENT", 0.01);
        params[names.length + 1] = new CtdatParameterDescription((byte) 32, 1, "IUNBALANCE.1.MAG.RMS", "PERCENT", 0.01);
        CtdatStreamWriter w = helper.createWriter(params, 42);
        w.startAt = new Date(START + 600000);
        w.samplingPeriodMillis = 600000;
        w.numRecords = 3;
        w.samples = new double[3][params.length][][];
        for (int r = 0; r < 3; r++) {
            for (int p = 0; p < names.length; p++)
                w.samples[r][p] = new double[][] {{base[p] + r}, {base[p] + r + 1}, {base[p] + r + 2}};
            w.samples[r][names.length] = new double[][] {{0.5}};
            w.samples[r][names.length + 1] = new double[][] {{1.5}};
        }
        helper.saveIt(w, "Storer.Trend.AveParams", "" + w.startAt.getTime());

        // 3-second trends from 00:00:03
        w = helper.createWriter(new CtdatParameterDescription[] {
                new CtdatParameterDescription((byte) 32, 3, "V.ALL.MAG.RMS", "VOLT", 0.01),
                new CtdatParameterDescription((byte) 32, 3, "I.ALL.MAG.RMS", "AMP", 0.01)}, 42);
        w.startAt = new Date(START + 3000);
        w.samplingPeriodMillis = 3000;
        w.numRecords = 3;
        w.samples = new double[3][][][];
        for (int r = 0; r < 3; r++)
            w.samples[r] = new double[][][] {{{240 + r}, {240 + r}, {240 + r}}, {{20 + r}, {20 + r}, {20 + r}}};
        helper.saveIt(w, "Storer.Sec3.AveParams", "" + w.startAt.getTime());

        // a dip on phase 0 at 00:15, 200 ms long, from 230 V down to 150 V
        w = helper.createWriter(new CtdatParameterDescription[] {
                new CtdatParameterDescription((byte) 63, 1, "EVENTSTART..MAG.INST", "JAVADATE", 1.0),
                new CtdatParameterDescription((byte) 63, 1, "EVENTEND..MAG.INST", "JAVADATE", 1.0),
                new CtdatParameterDescription((byte) 32, 1, "V.ALL.MAG.PRE", "VOLT", 0.01),
                new CtdatParameterDescription((byte) 32, 1, "V.ALL.MAG.MIN", "VOLT", 0.01),
                new CtdatParameterDescription((byte) 32, 1, "V.ALL.MAG.MAX", "VOLT", 0.01)}, 42);
        w.dataID = 96;
        w.startAt = new Date(START + 900000);
        w.samplingPeriodMillis = 0;
        w.numRecords = 1;
        w.samples = new double[][][][] {{{{START + 900000}}, {{START + 900200}}, {{230}}, {{150}}, {{231}}}};
        helper.saveIt(w, "Event.Dip.0", new Date(START));

        // its cycle RMS profile: interim and full values, one record per 40 ms from the dip start
        w = helper.createWriter(new CtdatParameterDescription[] {
                new CtdatParameterDescription((byte) 32, 3, "VINTERIM.ALL.MAG.RMS", "VOLT", 0.01),
                new CtdatParameterDescription((byte) 32, 3, "V.ALL.MAG.RMS", "VOLT", 0.01)}, 42);
        w.startAt = new Date(START + 900000);
        w.samplingPeriodMillis = 40;
        w.numRecords = 2;
        w.samples = new double[][][][] {{{{160}, {230}, {230}}, {{150}, {230}, {230}}}, {{{200}, {230}, {230}}, {{229}, {230}, {230}}}};
        helper.saveIt(w, "Storer.Cycle.RMS", "" + w.startAt.getTime());
        return ds;
    }

    /**
     * The program's context as Launcher builds it, on the default profile installed into the
     * user.home given, with this store as its data source.
     */
    public static GUIContext context(File home) throws Exception {
        System.setProperty("user.home", home.getAbsolutePath());
        new ProfileSettingsInstaller().installDefaultProfile();
        GUIContextFactory factory = new GUIContextFactory("", "");
        factory.setProfile(home + "/.melvanix/pq");
        factory.getGUIContext().dataSource = create(new File(home, ".melvanix/pq/data"));
        return factory.getGUIContext();
    }

    /** The recordings of the trends, detail trends and events types, found as ExportController finds them. */
    public static List<CtdatFileRef> findChosenTypes(ICtdatStore ds) {
        List<CtdatFileRef> ctdats = new ArrayList<CtdatFileRef>();
        for (String[] storers : new String[][] {CommonParameters.STORERS_TRENDS, CommonParameters.STORERS_DETAILTRENDS,
                CommonParameters.STORERS_EVENTS_WITH_RMSCYCLETRENDS})
            for (String storer : storers)
                ctdats.addAll(ds.findCtdats(METER_POINT, storer, FROM, TO));
        return ctdats;
    }

    /** The context the windows get, as GUIContextFactory sets it up, on this store and a profile in home. */
    static GUIContext context(DefaultDataSource ds, File home) {
        GUIContext context = new GUIContext();
        context.actionsResource = GUIContextFactory.class.getResource("gui-actions.xml");
        context.globalPreferencesStore = new GlobalPreferencesStore(home.getAbsolutePath());
        context.dataSource = ds;
        return context;
    }
}
