/*
 * Checks DeleteController on StoreFixture's store, both for deleting chosen recording types on one
 * day and for deleting everything along with the meter point. show builds a controller for the
 * fixture's meter point, puts it in the shared WindowController and sets every date chooser to one
 * day. storers gives the distinct storer names left for that meter point, sorted by the TreeSet so
 * the string comparisons are stable. recordTheDayBefore adds a trend that ends exactly where the
 * chosen day begins, to check that such a recording is left alone. find walks the window's
 * component tree.
 */
package com.melvanix.pqswing.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.formats.ctdat.CtdatParameterDescription;
import com.melvanix.formats.ctdat.CtdatStreamWriter;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.recorders.provo2.CtdatImportHelper;
import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.JCheckBox;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Delete Recordings of the chosen meter point, with the types and dates chosen in its window. */
public class DeleteControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GUIContext context;
    private WindowController window;

    @Before
    public void openStore() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        context = StoreFixture.context(tmp.getRoot());
        window = new WindowController(context, null);
    }

    @Test
    public void deleteSelectedRemovesTheChosenTypesOnTheChosenDays() throws Exception {
        recordTheDayBefore();
        // events and waveforms on the recorded day: the trends stay
        DeleteController deleter = show(new Date(StoreFixture.START));
        // Every check box whose label contains "rends" (Trends or trends) is cleared and all
        // others are ticked, so only the non-trend types are deleted.
        for (JCheckBox check : find(window.getFrame(), JCheckBox.class))
            check.setSelected(!check.getText().contains("rends"));
        deleter.doDeleteSelected();
        // Only the two AveParams trend storers are left after this delete.
        assertEquals("[Storer.Sec3.AveParams, Storer.Trend.AveParams]", storers().toString());

        // every type on the recorded day: its recordings and then their configuration go; the day
        // before's trend, which ends at the recorded day's 00:00, stays with its configuration
        show(new Date(StoreFixture.START)).doDeleteSelected();
        // The remaining recording ends exactly at START, the chosen day's first instant, and
        // touching the day's start does not get it deleted.
        assertEquals(new Date(StoreFixture.START), context.dataSource.findCtdats(StoreFixture.METER_POINT, null, null).get(0).getEndDate());
        assertEquals("[Storer.Trend.AveParams]", storers().toString());
        // The configuration saved by recordTheDayBefore is the only one left.
        assertEquals(1, context.dataSource.findConfigs(StoreFixture.METER_POINT, null, null).size());
    }

    @Test
    public void deleteAllRemovesEveryRecordingAndTheMeterPoint() throws Exception {
        show(new Date(0)).doDeleteAll();
        assertTrue(storers().isEmpty());
        assertTrue(context.dataSource.findAllDistinctMeterPoints().isEmpty());
    }

    /** One 10-minute trend record of a session of the day before, up to the recorded day's 00:00. */
    private void recordTheDayBefore() throws Exception {
        CtdatImportHelper helper = new CtdatImportHelper(context.dataSource);
        helper.config.recorderName = "imp42";
        // The session and the trend start 600000 ms (ten minutes) before START, and one record of
        // 600000 ms makes the trend end exactly at START.
        helper.config.startNewSession(new Date(StoreFixture.START - 600000));
        helper.config.meterpointName = StoreFixture.METER_POINT;
        helper.saveConfig(new Properties());
        CtdatStreamWriter w = helper.createWriter(new CtdatParameterDescription[] {
                new CtdatParameterDescription((byte) 32, 1, "V.ALL.MAG.RMS", "VOLT", 0.01)}, 42);
        w.startAt = new Date(StoreFixture.START - 600000);
        w.samplingPeriodMillis = 600000;
        w.numRecords = 1;
        w.samples = new double[][][][] {{{{230}}}};
        helper.saveIt(w, "Storer.Trend.AveParams", w.startAt);
    }

    /** The Delete window of the fixture's meter point, as the main menu opens it, on one day. */
    private DeleteController show(Date day) {
        DeleteController deleter = new DeleteController(context);
        deleter.doShow(new String[] {StoreFixture.METER_POINT});
        window.changeContents(deleter);
        // From and to choosers get the same day, so the selection covers just that day.
        for (JDateChooser chooser : find(window.getFrame(), JDateChooser.class))
            chooser.setDate(day);
        return deleter;
    }

    private TreeSet<String> storers() {
        TreeSet<String> storers = new TreeSet<String>();
        for (CtdatFileRef ctdat : context.dataSource.findCtdats(StoreFixture.METER_POINT, null, null))
            storers.add(ctdat.getStorerName());
        return storers;
    }

    /**
     * Depth-first search collecting every match. Unlike ExportControllerTest's find, it does not
     * descend into a component that itself matches.
     */
    static <T> List<T> find(Container parent, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            else if (c instanceof Container)
                found.addAll(find((Container) c, type));
        }
        return found;
    }
}
