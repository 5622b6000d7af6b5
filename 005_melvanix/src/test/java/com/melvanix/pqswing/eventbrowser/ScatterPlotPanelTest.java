package com.melvanix.pqswing.eventbrowser;

import static org.junit.Assert.assertSame;

import com.melvanix.pq.query.events.RecordedEvent;
import com.melvanix.pq.standards.EventClass;
import com.melvanix.pq.standards.NRS048_2003_Standard;
import com.melvanix.pqswing.charts.Scatterplots;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.JCChartArea;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * A click on an event's point in the scatter plot hands that event to the selection handler.
 */
public class ScatterPlotPanelTest {
    private RecordedEvent picked;

    private static RecordedEvent event(long durationMillis, double residualRatio, EventClass c) {
        RecordedEvent e = new RecordedEvent(null, new Date(0), new Date(durationMillis));
        e.setResidualVoltage(residualRatio);
        e.setClassifictation(c);
        return e;
    }

    @Test
    public void clickOnPointSelectsItsEvent() {
        RecordedEvent dip = event(2000, 0.5, NRS048_2003_Standard.DIP_Y_EVENTCLASS);
        RecordedEvent deepDip = event(5000, 0.2, NRS048_2003_Standard.DIP_Z1_EVENTCLASS);
        ScatterPlotPanel scatter = new ScatterPlotPanel(new EventSelectionHandler() {
            public void handleEvent(RecordedEvent e) {
                picked = e;
            }
        }, Scatterplots.NRS048_2003_SCATTERPLOT);
        scatter.showEvents(null, null, Arrays.asList(dip, deepDip));

        JPanel panel = scatter.getPanel();
        panel.setSize(500, 400);
        panel.doLayout();
        JCChart chart = (JCChart) panel.getComponent(0);
        chart.doLayout();
        JCChartArea area = chart.getChartArea();
        // 5 s, 20 % on the axes 0.01..10 s and 0..120 %, roughly: the nearest point is picked
        int x = (int) (area.getWidth() * 0.5);
        int y = (int) (area.getHeight() * 0.75);
        area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));

        assertSame(deepDip, picked);
        // a dip to 195.5 of 230 V (0.85) for 700 ms lies on the Y/Z1 step and is still a Y dip
        assertSame(NRS048_2003_Standard.DIP_Y_EVENTCLASS, NRS048_2003_Standard.getScatterPlotCategory(700, 195.5 / 230));
    }
}
