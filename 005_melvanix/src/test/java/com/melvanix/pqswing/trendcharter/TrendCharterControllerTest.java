/*
 * Opens the default trend, the default detail trend, an event chart and a custom detail layout in
 * turn over the StoreFixture data. Each opens through its own TrendCharterController placed into
 * one WindowController, and the test checks the chart data models that result.
 */
package com.melvanix.pqswing.trendcharter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melvanix.pqswing.charts.LayoutSeriesDescription;
import com.melvanix.pqswing.charts.SingleChartDataModel;
import com.melvanix.pqswing.commons.GUIContext;
import com.melvanix.pqswing.commons.WindowController;
import com.melvanix.pqswing.manager.StoreFixture;
import com.melvanix.pqswing.settings.ChartLayoutStore;
import com.melvanix.util.time.DefaultTimeInterval;

import java.awt.GraphicsEnvironment;
import java.util.Date;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Trends and detail trends as the main menu opens them, on the default layouts of the shipped profile. */
public class TrendCharterControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void defaultLayoutsChartTheRecordedValues() throws Exception {
        // Skipped, not failed, where no display is available.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        GUIContext context = StoreFixture.context(tmp.getRoot());
        WindowController window = new WindowController(context, null);

        TrendCharterController trends = new TrendCharterController(context);
        trends.doShowDefaultTrend(StoreFixture.METER_POINT);
        window.changeContents(trends);
        // phase 2 of the three 10-minute records from 00:10, after the chart's lead-in point
        SingleChartDataModel chart = chart(trends);
        // Three series in the default trend's first chart.
        assertEquals(3, chart.getNumSeries());
        assertArrayEquals(new double[] {231, 231, 232, 233}, chart.getYSeries(1), 0.01);
        assertEquals(StoreFixture.START + 600000, chart.getXValueInMilliseconds(1, 1));

        TrendCharterController detail = new TrendCharterController(context);
        detail.doShowDefaultDetailTrend(StoreFixture.METER_POINT);
        window.changeContents(detail);
        assertArrayEquals(new double[] {240, 240, 241, 242}, chart(detail).getYSeries(0), 0.01);
        // Point 1, the first after the lead-in, sits 3000 ms past START.
        assertEquals(StoreFixture.START + 3000, chart(detail).getXValueInMilliseconds(0, 1));

        // an event from 400 ms after the dip's first cycle record: the 0.5 s margin takes the records in,
        // after the chart's lead-in point
        TrendCharterController event = new TrendCharterController(context);
        // A 200 ms event, 900400 to 900600 ms past START; 0.5 is the margin in seconds, and the
        // layout comes from the global preferences.
        event.doShowEvent("Dip", StoreFixture.METER_POINT, new DefaultTimeInterval(new Date(StoreFixture.START + 900400),
                new Date(StoreFixture.START + 900600)), 0.5, context.globalPreferencesStore.getPreferences().eventPhasorDetailsLayout);
        window.changeContents(event);
        // X is seconds from the event's start: the first cycle record at 900000 ms gives (900000 −
        // 900400) / 1000 = −0.4; the points are 40 ms apart, so −0.44 is the lead-in.
        assertArrayEquals(new double[] {-0.44, -0.4, -0.36}, chart(event).getXSeries(0), 0.001);

        // a layout whose second chart has no series shows that chart empty
        LayoutSeriesDescription[] first = context.chartLayoutStore.loadLayout(ChartLayoutStore.SEC3_LAYOUTS,
                context.globalPreferencesStore.getPreferences().fastTrendsDefaultLayout)[0];
        // Saved under the name Gap among the SEC3 layouts, which is where doShowDetailTrend finds
        // it below.
        context.chartLayoutStore.saveLayout(ChartLayoutStore.SEC3_LAYOUTS, "Gap", new LayoutSeriesDescription[][] {first, {}});
        TrendCharterController gap = new TrendCharterController(context);
        // One hour: 3600000 ms from START.
        gap.doShowDetailTrend("Gap", StoreFixture.METER_POINT, new DefaultTimeInterval(new Date(StoreFixture.START), new Date(StoreFixture.START + 3600000)));
        window.changeContents(gap);
        assertEquals(0, ((SingleChartDataModel) gap.chartsController.multiChartPanel.getChart(1).chartDataModel).getNumSeries());
    }

    /**
     * Casts the first chart's data model to SingleChartDataModel, the type every check here reads.
     */
    private static SingleChartDataModel chart(TrendCharterController controller) {
        return (SingleChartDataModel) controller.chartsController.multiChartPanel.getChart(0).chartDataModel;
    }
}
