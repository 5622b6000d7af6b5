package com.melvanix.pqswing.trendcharter;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.formats.ctdat.CtdatValuesFacade;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** Collects all the PQ trend data queries together and handles
 * how to export them in a useful spreadsheet.
 * 
 * Each row is a single line of one of the charts, with its
 * category, name, legend title, storer, parameter, channel and
 * statistics, optionally followed by all values for it in columns.
 */
public class GUITrendExporter {

	private ICtdatStore dataSource;
	/**
	 * The trendSet decides which parameter lists each category name yields.
	 */
	private ParameterQueryOptionsFactory parameterFactory;
    private IntervalAtPosition exportThis;

    public GUITrendExporter(ICtdatStore ds, IntervalAtPosition whatToExport, String trendSet) {
        dataSource = ds;
        parameterFactory = new ParameterQueryOptionsFactory(trendSet);
        exportThis = whatToExport;
    }

    /**
     * The order of these categories sets the order of rows in the non-harmonic export.
     */
    public String[] nonHarmonicCategoryHeadings = new String[] {
        "RMS","Fundamental","Other"
    };

    /**
     * When true, each row also carries every value of its line, and the header row gets the
     * matching timestamps.
     */
    public boolean exportValues = false;
    /** Whether to hide 'empty' rows (no data selected) */
    public boolean hideEmptyLines = true;

    /** Exports everything that would be shown in the Trends, apart from waveforms and harmonics,
     * into a StringGrid.
     */
    public StringGrid exportNonHarmonics() throws Exception {
        // First, collect all the lines in graphs into a list of options
        List<ParameterQueryOptions> params = new ArrayList<ParameterQueryOptions>();
        for (int i=0; i < nonHarmonicCategoryHeadings.length; i++) {
            params.addAll(Arrays.asList(parameterFactory.createParameterQueryOptions(nonHarmonicCategoryHeadings[i])));
        }

        // Make a list to collect the data
        List<List<CtdatParameterValues>> queryResultCollector = new ArrayList<List<CtdatParameterValues>>();
        // Do the query into the CTDATStore
        QueryByMeterPoint query = new QueryByMeterPoint(dataSource, exportThis);

        // queryResultCollector is built in the same order as params; populateGrid pairs the two by
        // position.
        for (ParameterQueryOptions param:params) {
            List<CtdatParameterValues> hData = query.addQuery(param.queryStorer,
                                    param.queryParameter);
            queryResultCollector.add(hData);
        }

        // A single query call fills all the collected lists at once.
        query.queryByMeterPoint();

        return populateGrid(new String[]{"Category", "Name", "Title in Legend",
                "Storer", "Parameter", "Channel", "Samples", "Mean", "Stdev",
                "Minimum", "Maximum"},
                queryResultCollector, params);
    }

    /** Exports a single harmonic into a spreadsheet */
    public StringGrid exportHarmonic(int h, boolean interharmonic)
            throws Exception {
        // First, find the configuration for the harmonics
        ParameterQueryOptions[] params = parameterFactory.createParameterQueryOptions("Harmonics");

        // Make a list to collect the data
        List<List<CtdatParameterValues>> queryResultCollector = new ArrayList<List<CtdatParameterValues>>();
        // Do the query into the CTDATStore
        QueryByMeterPoint query = new QueryByMeterPoint(dataSource, exportThis);

        for (int p=0; p < params.length; p++) {
            ParameterQueryOptions param = params[p];

            // Interharmonics add an "I" prefix to the number: h=3 gives "I3", while the plain
            // harmonic gives "3".
            String harmonicParameter = param.getQueryParameterForHarmonic(
                    (interharmonic?"I":"")+h, false, false);
            List<CtdatParameterValues> hData = query
			        .addQuery(param.queryStorer, harmonicParameter);
            queryResultCollector.add(hData);
		}
        query.queryByMeterPoint();

        return populateGrid(new String[]{"Category", "Name", "Title in Legend",
                "Storer", "Parameter", "Channel", "Samples", "Mean", "Stdev",
                "Minimum", "Maximum"},
                queryResultCollector, Arrays.asList(params));
    }

    /** Exports all the waveforms into a spreadsheet
     */
    public StringGrid exportWaveforms() throws Exception {
        ParameterQueryOptions[] params = parameterFactory.createParameterQueryOptions("Waveform");
        // Make a list to collect the data
        List<List<CtdatParameterValues>> queryResultCollector = new ArrayList<List<CtdatParameterValues>>();
        // Do the query into the CTDATStore
        QueryByMeterPoint query = new QueryByMeterPoint(dataSource, exportThis);

        for (int p=0; p < params.length; p++) {
            ParameterQueryOptions param = params[p];
            List<CtdatParameterValues> hData = query.addQuery(param.queryStorer,
                                    param.queryParameter);
            queryResultCollector.add(hData);
		}
        query.queryByMeterPoint();

        return populateGrid(new String[]{"Category", "Name", "Title in Legend",
                "Storer", "Parameter", "Channel", "Samples", "Mean", "Stdev",
                "Minimum", "Maximum"},
                queryResultCollector, Arrays.asList(params));
    }

    /** Writes the parameters against the query data into a StringGrid */
    private StringGrid populateGrid(String[] headings, List<List<CtdatParameterValues>> queryResults,
            List<ParameterQueryOptions> params) {
        // Row 0 is always the headings. p advances before the empty check, so a skipped result
        // still uses up its own param and later pairs stay aligned.
        StringGrid outputGrid = new StringGrid();
        outputGrid.addRow(headings);
        int p = 0;
        for (Iterator<List<CtdatParameterValues>> it = queryResults.iterator(); it.hasNext(); ) {
            List<CtdatParameterValues> collector = it.next();
            CtdatValuesFacade calc = new CtdatValuesFacade(collector);
            // Trims the data to the interval's start and end dates before the statistics are
            // computed.
            calc = new CtdatValuesFacade(calc.copySubset(exportThis.getStartDate(),exportThis.getEndDate()));
            ParameterQueryOptions param = params.get(p++);
            if (calc.isEmpty()) continue;
            // The channel count is taken from the first section only.
            int numChannels = calc.getSection(0).getNumChannels();

            for (int c=0; c < numChannels; c++) {
                writeTrendValues(outputGrid,param.description,param.legendTitle,
                        param.title,param.queryStorer,
                        param.queryParameter,c,calc);
            }
        }
        return outputGrid;
    }

    /** Fetches all the charts and saves all non-empty data into CSV files.
     * @param filenamePrefix 
     */
    public void exportToFiles(String filenamePrefix) throws Exception {
        saveNonEmptyGrid(exportNonHarmonics(),filenamePrefix+"_trends");
        saveNonEmptyGrid(exportWaveforms(),filenamePrefix+"_waveforms");
        // Runs two separate queries per harmonic for h = 0..63. Interharmonic files get ".5" in
        // their name, e.g. prefix_iharm_2.5.csv.
        for (int h=0; h < 64; h++) {
            saveNonEmptyGrid(exportHarmonic(h,false),
                    filenamePrefix+"_harm_"+h);
            saveNonEmptyGrid(exportHarmonic(h,true),
                    filenamePrefix+"_iharm_"+h+".5");
        }
    }

    private void saveNonEmptyGrid(StringGrid grid, String filename) throws IOException {
        if (!grid.isEmpty()) {
            writeGridToCSV(grid, filename);
        }
    }

    private void writeGridToCSV(StringGrid grid, String filename) throws IOException {
        // FileWriter overwrites any existing file and uses the platform default encoding. The
        // finally block closes the file even when writing fails.
        Writer writer = new BufferedWriter(new FileWriter(filename+".csv"));
        try {
            // Transposed, so each exported line becomes a column of the file.
            grid.writeTransposed(writer, ",");
        } finally {
            writer.close();
        }
    }

    //write the collected trend information and values into a spreadsheet
    private void writeTrendValues(StringGrid sink,
            String category,
			String legendTitle, String title, String storerTitle, String paramTitle,
			int channel, CtdatValuesFacade data) {

		double[] values = data.getCombinedValuesForChannel(channel);
		// When hideEmptyLines is false, an empty channel still gets a row with 0 samples.
		if (values.length==0 && this.hideEmptyLines) return;
		ArrayCalculator calc = new ArrayCalculator(values);
        sink.addRow(new Object[]{category,title,legendTitle,storerTitle,
                paramTitle,new Integer(channel),new Integer(values.length),
                new Double(calc.mean),new Double(calc.stdev),new Double(calc.min),new Double(calc.max)});
		if (exportValues) {
            sink.addToCurrentRow(values);
            // A row count of 2 means the headings plus this first data row. Timestamps are
            // therefore taken from the first exported line only, and later lines' values line up
            // with them by column position alone.
            if(sink.rows.size() == 2) {
                // first data row, so also write the timestamps into the header row
                List<Object> headerRow = sink.getRow(0);
                // Time values are milliseconds since the epoch, truncated to long for Date.
                double[] timestamps = data.getCombinedTimeValues();
                for(int i=0; i < timestamps.length; i++)
                    headerRow.add(new Date((long)timestamps[i]));
            }
        }
	}

}
