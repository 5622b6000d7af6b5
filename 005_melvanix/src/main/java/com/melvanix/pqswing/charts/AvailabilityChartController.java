/*
 * Drives an AvailabilityChartView from an ICtdatStore by choosing where the visible interval ends
 * and which span is highlighted. Each highlight method works out a from/to pair and passes it to
 * highlight, which stores it in the view. Only when the view reports that it had to move its
 * visible interval does refreshView re-query every meter point for the storer and regenerate the
 * chart. findMostRecentCtdat scans the view's meter points and is shared by the "latest" entry
 * points.
 */
package com.melvanix.pqswing.charts;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.ICtdatStore;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

/**
 * manipulates chart's visible interval and highlight
 *
 */
public class AvailabilityChartController {
    
    private AvailabilityChartView chartView;
    private ICtdatStore dataStore;
    /**
     * Storer name passed to every store query; it is public, so reassigning it changes all later
     * lookups.
     */
    public String storer;
    
    public AvailabilityChartController(AvailabilityChartView view, ICtdatStore store, String storerName) {
        this.chartView = view;
        this.dataStore  = store;
        this.storer = storerName;
    }
    
    /**
     * The end date is the newest recording's end, or defaultDate when no usable recording exists.
     * The visible interval is set to end one day later, and then the whole weeks up to that end
     * are highlighted.
     */
    public Date moveToLatestRecordings(Date defaultDate, int weeksToHighlight) {
        // for all meterpoints find the latest series 
        CtdatFileRef latestCtdat = findMostRecentCtdat();
        Date endDate = latestCtdat == null ? defaultDate : latestCtdat.getEndDate();
        // Adding one day keeps the last recorded day inside the interval, because the view treats
        // a highlight touching the interval edge as outside it.
        chartView.setInterval(new Date(endDate.getTime() + 24 * 60 * 60 * 1000));
        highlightWholeWeeks(endDate, weeksToHighlight);
        return endDate;
    }
    
    /**
     * Returns the ref with the greatest end date across all meter points, or null when there are
     * no meter points or none has a ref with an end date. Because the comparison is strict, ties
     * keep the first one found.
     */
    private CtdatFileRef findMostRecentCtdat() {
        CtdatFileRef latest = null;
        for (String meterPoint : chartView.meterPoints) {
            CtdatFileRef ctdat = this.dataStore.findMostRecentCtdat(meterPoint, this.storer);
            if (ctdat == null || ctdat.getEndDate() == null) {
                continue;
            }
            if (latest == null) {
                latest = ctdat;
            } else if (ctdat.getEndDate().after(latest.getEndDate())) {
                latest = ctdat;
            }
        }
        return latest;
    }
    
    public void refreshView() {
        // Cleared first so repeated refreshes replace the sections rather than accumulate them.
        chartView.sections.clear();
        for (String meterPoint : chartView.meterPoints) {
            // Uses the view's interval bounds, which view.highlight has already moved through
            // setInterval before this runs.
            chartView.sections.addAll(this.dataStore.findCtdats(meterPoint, storer, chartView.intervalStart, chartView.intervalEnd));
        }
        chartView.generate();
    }
    
    private void highlight(Date from, Date to) {
        // The view returns true only when it shifted its interval, so the store is re-queried just
        // in that case.
        if (chartView.highlight(from, to)) {
            refreshView();
        }
    }
    
    /**
     * The offset is in milliseconds and shifts both ends, so the span keeps its length; for
     * example, -604800000 moves the highlight back one week. highlightStart and highlightEnd must
     * already be set.
     */
    public void moveHighlight(long offset) {
        highlight(new Date(chartView.highlightStart.getTime() + offset), new Date(chartView.highlightEnd.getTime() + offset));
    }
    
    /**
     * Truncates d to midnight, then moves to the Monday of the calendar's current week, which
     * depends on the default locale's first day of week. The span starts numWeeks - 1 weeks before
     * that Monday and ends 7 days after it. For example, with numWeeks = 2 and a Wednesday the
     * 10th whose Monday is the 8th, the span runs from Monday the 1st to Monday the 15th.
     */
    public void highlightWholeWeeks(final Date d, final int numWeeks) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(d.getTime());
        cal = DateUtils.truncate(cal, Calendar.DATE);
        
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        Date from = new Date(cal.getTimeInMillis() - (numWeeks - 1) * 7L * (24 * 60 * 60 * 1000L));
        
        cal.add(Calendar.DAY_OF_YEAR, 7);
        highlight(from, new Date(cal.getTimeInMillis()));
    }
    
    /**
     * For example, with d = 14:35 and numHours = 3, truncation gives 14:00, so the span runs from
     * 12:00 to 15:00.
     */
    public void highlightWholeHours(final Date d, final int numHours) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(d.getTime());
        cal = DateUtils.truncate(cal, Calendar.HOUR);
        
        Date from = new Date(cal.getTimeInMillis() - (numHours - 1) * 60 * 60 * 1000L);
        
        cal.add(Calendar.HOUR, 1);
        highlight(from, new Date(cal.getTimeInMillis()));
    }
    
    /**
     * A null date falls back to now. The span runs from midnight on the first of the month to
     * midnight on the first of the next month.
     */
    public void highlightWholeMonth(final Date d) {
        Date d2 = d == null ? new Date() : d;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(d2.getTime());
        cal = DateUtils.truncate(cal, Calendar.MONTH);
        
        Date from = new Date(cal.getTime().getTime());     
        cal.add(Calendar.MONTH, 1);
        highlight(from, new Date(cal.getTimeInMillis()));
    }
    
    /**
     * Both ends are truncated to midnight, so the end day itself is excluded. For example, start
     * 3rd 15:00 and end 5th 09:00 give a span from 3rd 00:00 to 5th 00:00.
     */
    public void highlightCustom(final Date startDate, final Date endDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate.getTime());
        cal = DateUtils.truncate(cal, Calendar.DATE);        
        Date from = new Date(cal.getTime().getTime());
        cal.setTimeInMillis(endDate.getTime());
        cal = DateUtils.truncate(cal, Calendar.DATE);
        highlight(from, new Date(cal.getTimeInMillis()));
    }
    
    /**
     * Highlights from the configuration timestamp of the newest recording to its end. With no
     * recordings, or when the newest has no configuration, it falls back to the current month.
     */
    public void highlightLatestConfiguration() {
        CtdatFileRef ctdat = findMostRecentCtdat();
        if (ctdat == null || ctdat.getConfiguration() == null) {
            highlightWholeMonth(new Date());
            return;
        }
        // The end date cannot be null here, because findMostRecentCtdat skips refs without one.
        highlight(ctdat.getConfiguration().getConfigTimestamp(), ctdat.getEndDate());
        
    }
}
