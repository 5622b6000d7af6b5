package com.melvanix.ctdatstore;

import com.melvanix.formats.ctdat.CtdatDataCollector;
import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.formats.ctdat.CtdatStreamParser;
import com.melvanix.formats.ctdat.MultiTrendCtdatCollector;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Extracts Trends for a given meter point and with data of a given storer.
 *
 */
public class ExtractTrendsForStorer {

    private static final Logger LOG = Logger.getLogger(ExtractTrendsForStorer.class);
    private String storer;

    public ExtractTrendsForStorer(ICtdatStore ds, String storerName) {
        this.dataSource = ds;
        this.storer = storerName;
    }
    //resultList collects trend parameters by parameter type
    private Map<String, MultiTrendCtdatCollector> collectorMap = new HashMap<String, MultiTrendCtdatCollector>();
    private ICtdatStore dataSource;

    /**
     * Queries a given parameter type for current query. Does NOT load parameter
     * values at this point
     *
     * @param parameterName
     * @return
     */
    public List<CtdatParameterValues> addQuery(String parameterName) {
        // Repeated names share one collector, so they return the same list; it stays empty until
        // queryByMeterPoint parses files.
        if (collectorMap.containsKey(parameterName)) {
            return collectorMap.get(parameterName).getSections();
        } else {
            MultiTrendCtdatCollector collector = new MultiTrendCtdatCollector();
            this.collectorMap.put(parameterName, collector);
            return collector.getSections();
        }
    }
    
    
    //single instance parser that will be reused for all files
    private CtdatStreamParser ctdatParser = new CtdatStreamParser();

    /**
     * Extracts all active queries that fall into a given time frame of a given
     * meter point.
     *
     * @param meterPointLike
     * @param from
     * @param to
     */
    public void queryByMeterPoint(String meterPointLike, Date from, Date to) {
        // The storer must match exactly, ignoring case, and the meter point by equality. A broken
        // file is logged and skipped; sections from other files are kept.
        for (CtdatFileRef ctdatFile : dataSource.findCtdats(meterPointLike, storer, from, to)) {
            try {
                parseFile(ctdatFile);
            } catch (Exception ex) {
                LOG.warn("Error Parsing " + ctdatFile, ex);
            }
        }
    }

    protected void parseFile(CtdatFileRef parseMe) throws IOException {
        ctdatParser.source = new DataInputStream(new BufferedInputStream(dataSource.loadCtdat(parseMe)));
        try {
            //first read header so we know what there is to read
            ctdatParser.readHeader();

            //assign collector parameters from a copy of the collector map
            ctdatParser.assignCollectors(new HashMap<String, CtdatDataCollector>(collectorMap));

            //now collect parameter values
            ctdatParser.readData();
        } finally {
            // The source field is replaced for each file, so each stream is closed here before the
            // next one is opened.
            ctdatParser.source.close();
        }
    }
}
