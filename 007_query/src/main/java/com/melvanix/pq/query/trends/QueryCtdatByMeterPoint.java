/*
 * Groups raw parameter requests by storer. Each storer name gets one ExtractTrendsForStorer,
 * created on its first request, and later requests for that storer are added to it.
 * queryByMeterPoint then runs every extractor over the same position and date range.
 */
package com.melvanix.pq.query.trends;

import com.melvanix.ctdatstore.ExtractTrendsForStorer;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterValues;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A query works on a single meter point, with one extractor per storer.
 *
 */
public class QueryCtdatByMeterPoint
{
    private Map<String, ExtractTrendsForStorer> storerMap = new HashMap<>();
    private ICtdatStore dataStore;

    public QueryCtdatByMeterPoint(ICtdatStore ds)
    {
        dataStore = ds;
    }

    public List<CtdatParameterValues> addQuery(String storerName, String parameterName)
    {
        // Keys are exact strings, so storer names differing only in case get separate extractors.
        if (!storerMap.containsKey(storerName))
        {
            storerMap.put(storerName, new ExtractTrendsForStorer(dataStore, storerName));
        }
        ExtractTrendsForStorer storerQuery = storerMap.get(storerName);
        return storerQuery.addQuery(parameterName);
    }

    public void queryByMeterPoint(IntervalAtPosition query)
    {
        // HashMap iteration order is unspecified, so the order in which extractors run is not
        // fixed.
        for (ExtractTrendsForStorer extractor : storerMap.values())
        {
            extractor.queryByMeterPoint(query.getPosition(), query.getStartDate(), query.getEndDate());
        }
    }
}//end QueryCtdatByMeterPoint
