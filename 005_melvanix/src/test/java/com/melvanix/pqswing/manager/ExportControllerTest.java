/*
 * Checks that the export window's From and To buttons take the dates picked on its availability
 * chart. The window is opened on StoreFixture's store for its meter point and packed, so the chart
 * has a size. A press at the chart's left edge followed by From, then a press at its right edge
 * followed by To, must fill the two date choosers. They must hold the start and end of the trend
 * recording read directly from the store.
 */
package com.melvanix.pqswing.manager;

import static org.junit.Assert.assertEquals;

import com.klg.jclass.chart.JCChartArea;
import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.DefaultDataSource;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;
import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The export window, opened as the main menu opens it, on the recordings of StoreFixture. */
public class ExportControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fromAndToTakeTheDatesPickedOnTheAvailabilityChart() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        DefaultDataSource ds = StoreFixture.create(tmp.newFolder("data"));
        // The trend recording is read straight from the store, so the expected dates do not depend
        // on the window.
        CtdatFileRef trends = ds.findCtdats(StoreFixture.METER_POINT, "Storer.Trend.AveParams", StoreFixture.FROM, StoreFixture.TO).get(0);
        GUIContext context = StoreFixture.context(ds, tmp.getRoot());
        ExportController export = new ExportController(context);
        export.doShow(new String[] {StoreFixture.METER_POINT});
        WindowController wc = new WindowController(context, export);
        wc.changeContents(export);
        wc.getFrame().pack();

        // the chart's only points are the ends of the trends bar: a click picks the nearer one
        JCChartArea chart = find(wc.getFrame(), JCChartArea.class).get(0);
        List<JDateChooser> dates = find(wc.getFrame(), JDateChooser.class);
        // The presses fall on the chart area's first and last pixel columns, at mid height.
        click(chart, 0);
        button(wc, "From").doClick();
        click(chart, chart.getWidth() - 1);
        button(wc, "To").doClick();
        // The first date chooser found is From and the second is To, by their order in the
        // component tree.
        assertEquals(trends.getStartDate(), dates.get(0).getDate());
        assertEquals(trends.getEndDate(), dates.get(1).getDate());
    }

    private static void click(Component c, int x) {
        // Only a MOUSE_PRESSED is sent, with no release or click, so the chart must pick the point
        // on the press alone.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, x, c.getHeight() / 2, 1, false));
    }

    private static AbstractButton button(WindowController wc, String text) {
        for (AbstractButton b : find(wc.getFrame(), AbstractButton.class))
            if (text.equals(b.getText())) return b;
        throw new AssertionError("no button " + text);
    }

    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // Unlike DeleteControllerTest's find, this one also descends into containers that
            // match, so nested matches are found too.
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }
}
