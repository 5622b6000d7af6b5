/*
 * Opens the reports window on the fixture store, selects its meter point and generates a report.
 * It then finds the viewer frame by its title and disposes of it. The JasperPrint inside the
 * viewer must hold more than one page, and its first page must name the meter point and the month
 * of the fixture recordings.
 */
package com.melvanix.pqswing.manager;

import static org.junit.Assert.assertTrue;
import static com.melvanix.pqswing.commons.RecorderWindowFixture.find;

import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.Field;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JRViewer;

import org.apache.commons.lang.time.DateFormatUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Generate Report in the reports window, opened as the main menu opens it, on the recordings of StoreFixture. */
public class ReportsControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sixty seconds bound the whole run, report filling included.
     */
    @Test(timeout = 60000)
    public void reportOfTheMonthOfTheLatestRecordingsIsShownInTheViewer() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        GUIContext context = StoreFixture.context(StoreFixture.create(tmp.newFolder("data")), tmp.getRoot());
        ReportsController reports = new ReportsController(context);
        reports.setMeterPoint(StoreFixture.METER_POINT);
        new WindowController(context, reports).changeContents(reports);
        // The viewer frame is looked up among all frames afterwards; if none is showing, viewer
        // stays null.
        reports.doGenerateReport();

        JRViewer viewer = null;
        for (Frame frame : Frame.getFrames())
            if (frame.isShowing() && frame.getTitle().equals("Report: NRS048-2003 Assessment")) {
                viewer = find(frame, JRViewer.class, v -> true);
                frame.dispose();
            }
        // The viewer keeps the filled report in a private field, read here by reflection to get at
        // its pages.
        Field field = JRViewer.class.getDeclaredField("jasperPrint");
        field.setAccessible(true);
        JasperPrint print = (JasperPrint) field.get(viewer);
        assertTrue(print.getPages().size() > 1);
        String firstPage = text(((JRPrintPage) print.getPages().get(0)).getElements());
        // the month of the latest recordings, highlighted when the window opens
        assertTrue(firstPage, firstPage.contains(" of Substation A for " + DateFormatUtils.format(StoreFixture.FROM, "MMMMM yyyy")));
    }


    /**
     * Flattens the page recursively: each text element gives one line, frames are descended, and
     * any other element adds nothing.
     */
    private static String text(List<?> elements) {
        StringBuilder s = new StringBuilder();
        for (Object e : elements)
            s.append(e instanceof JRPrintText ? ((JRPrintText) e).getText() + "\n" : e instanceof JRPrintFrame ? text(((JRPrintFrame) e).getElements()) : "");
        return s.toString();
    }
}
