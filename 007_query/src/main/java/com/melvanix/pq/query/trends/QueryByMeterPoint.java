/*
 * Collects trend parameter requests for one meter position, then runs them all at once. Storer
 * names that do not end in ".DERIVED" (in any case) go straight to QueryCtdatByMeterPoint. Derived
 * ones get a ParameterDeriver whose input parameters are added recursively and which is then
 * queued. addQuery returns the list that the run will fill, so every addQuery call must come
 * before queryByMeterPoint. The run extracts all raw data first, then drains the deriver queue.
 */
package com.melvanix.pq.query.trends;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.pq.query.trends.derived.ParameterDeriver;
import com.melvanix.pq.query.trends.derived.ParameterDeriverFactory;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;

public class QueryByMeterPoint
{
    private static final Logger LOG = Logger.getLogger(QueryByMeterPoint.class);
    private ICtdatStore dataStore;
    private IntervalAtPosition query;
    private QueryCtdatByMeterPoint ctdatQuery;

    public QueryByMeterPoint(ICtdatStore ds, IntervalAtPosition queryInfo)
    {
        this(ds);
        dataStore  = ds;
        query = queryInfo;
    }

    public QueryByMeterPoint(ICtdatStore ds)
    {
        dataStore = ds;
        ctdatQuery = new QueryCtdatByMeterPoint(ds);
    }

    /**
     * Serves both as the de-duplication lookup for derived requests and as their run order.
     */
    private Queue<ParameterDeriver> pendingDerivers = new LinkedList<>();

    public List<CtdatParameterValues> addQuery(String storerName, String parameterName)
    {
        LOG.debug("Adding to query: "+parameterName+"@"+storerName);
        if (!storerName.toUpperCase().endsWith(".DERIVED"))
        {
            return ctdatQuery.addQuery(storerName, parameterName);
        }

        // its a derived one. Look, have we already got this one?
        ParameterDeriver calculator = findPendingDeriver(storerName, parameterName);
        // A repeated derived request gets the same collector list rather than a second deriver.
        if (calculator != null) return calculator.collector; // Yup, OK pick it up

        // Nope, need to find one
        calculator = ParameterDeriverFactory.getDeriverFor(storerName, parameterName);
        if (calculator == null) throw new IllegalArgumentException("No calculator for "+parameterName+"@"+storerName);

        // Inputs may be derived themselves, which recurses. They are queued before this deriver,
        // so a deriver's derived inputs are normally tried first.
        for (int i = 0; i < calculator.numRequiredParameters; ++i)
        {
            // Each input list is kept in sourceData under its index, so the deriver can reach it
            // when it runs.
            List<CtdatParameterValues> strongReference = addQuery(calculator.requiredStorers[i], calculator.getRequiredParameter(parameterName, i));
            calculator.sourceData.put(i, strongReference);
        }
        pendingDerivers.offer(calculator);

        return calculator.collector;
    }

    private ParameterDeriver findPendingDeriver(String storer, String parameter)
    {
        for (ParameterDeriver item : pendingDerivers)
        {
            if (item.storer.equals(storer) && item.parameter.equals(parameter))
            {
                return item;
            }
        }
        return null;
    }

    public void setMeterPointTimeInterval(IntervalAtPosition mpti)
    {
        query = mpti;
    }

    public void queryByMeterPoint()
    {
        queryByMeterPoint(query);
    }

    private void queryByMeterPoint(IntervalAtPosition interval)
    {
        // Thrown when neither the constructor nor setMeterPointTimeInterval supplied an interval.
        if (interval == null) throw new IllegalArgumentException("Cannot run null query");

        ctdatQuery.queryByMeterPoint(interval);

        // A deriver whose deriveNow returns false goes to the back of the queue, so others it may
        // depend on get their turn first. The loop ends only once every deriver has returned true.
        while (!pendingDerivers.isEmpty())
        {
            ParameterDeriver deriver = pendingDerivers.remove();
            if (!deriver.deriveNow(dataStore))
            {
                // Could not derive yet, so retry after the others
                pendingDerivers.offer(deriver);
            }
        }
    }

}//end QueryByMeterPoint
