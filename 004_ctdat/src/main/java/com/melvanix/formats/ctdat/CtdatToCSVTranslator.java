/*
 * Reads a ctdat stream and writes it as CSV to the given output: a label,value row for each of six
 * metadata fields, six header rows with one column per channel of every parameter, then one row
 * per sample. The parser's header must be read first, because the parameter count and descriptions
 * it yields size the collectors. The collectors must be attached to the parser before readData
 * fills them. Sample times come from parameter zero's sections alone.
 */
package com.melvanix.formats.ctdat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CtdatToCSVTranslator {
    public static final SimpleDateFormat DATEFORMATTER = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    public static final String BYTES_LABEL = "Bytes";
    public static final String SCALE_LABEL = "Scale";
    public static final String CHANNEL_LABEL = "Channel";
    public static final String PARAMETER_UNIT_LABEL = "Parameter Unit";
    public static final String PARAMETER_NAME_LABEL = "Parameter Name";
    public static final String PARAMETER_NUMBER_LABEL = "Parameter Number";
    public static final String SAMPLING_PERIOD_LABEL = "Sampling Period";
    public static final String SESSIONID_LABEL = "SessionID";
    public static final String SERIALNUMBER_LABEL = "Serial";
    public static final String RECORDERNAME_LABEL = "RecorderName";
    public static final String FILE_VERSION_LABEL = "File Version";
    public static final String TITLE_LABEL = "Title";

    /**
     * One parser serves every call to export; each call replaces its source and reads a fresh
     * header.
     */
    private CtdatStreamParser parser = new CtdatStreamParser();

    public void export(DataInputStream in, OutputStream out, String title) throws IOException {
        PrintStream printer = new PrintStream(out);

        parser.source = in;
        parser.readHeader();

        // The collectors are also kept here, because the parser's collector array is only for
        // feeding records in, while their sections are read after readData returns.
        MultiTrendCtdatCollector[] allSamples = new MultiTrendCtdatCollector[parser.numParameters];
        for (int p = 0; p < parser.numParameters; p++) {
            allSamples[p] = new MultiTrendCtdatCollector();
            parser.collectors[p] = allSamples[p];
        }
        parser.readData();

        printer.println(TITLE_LABEL + "," + title);
        printer.println(FILE_VERSION_LABEL + "," + parser.formatVersion);
        printer.println(RECORDERNAME_LABEL + "," + parser.recorderName);
        printer.println(SERIALNUMBER_LABEL + "," + parser.serialNumber);
        printer.println(SESSIONID_LABEL + "," + parser.sessionID);
        printer.println(SAMPLING_PERIOD_LABEL + "," + parser.samplingPeriod);

        // Each header row starts with its label and two commas, leaving blank cells above the
        // index and time columns. A parameter's value repeats once per channel so the columns line
        // up with the data, e.g. parameters of 2 and 1 channels give "Parameter Number,,0,0,1,".
        printer.print(PARAMETER_NUMBER_LABEL + ",,");
        for (int p = 0; p < parser.numParameters; p++) {
            for (int c = 0; c < parser.parameterDescriptions[p].numChannels; c++) {
                printer.print("" + p + ",");
            }
        }
        printer.println();
        printer.print(PARAMETER_NAME_LABEL + ",,");
        for (int p = 0; p < parser.numParameters; p++) {
            for (int c = 0; c < parser.parameterDescriptions[p].numChannels; c++) {
                printer.print(parser.parameterDescriptions[p].parameterName + ",");
            }
        }
        printer.println();
        printer.print(PARAMETER_UNIT_LABEL + ",,");
        for (int p = 0; p < parser.numParameters; p++) {
            for (int c = 0; c < parser.parameterDescriptions[p].numChannels; c++) {
                printer.print(parser.parameterDescriptions[p].parameterUnit + ",");
            }
        }
        printer.println();
        printer.print(CHANNEL_LABEL + ",,");
        for (int p = 0; p < parser.numParameters; p++) {
            for (int c = 0; c < parser.parameterDescriptions[p].numChannels; c++) {
                printer.print("" + c + ",");
            }
        }
        printer.println();
        printer.print(SCALE_LABEL + ",,");
        for (int p = 0; p < parser.numParameters; p++) {
            for (int c = 0; c < parser.parameterDescriptions[p].numChannels; c++) {
                printer.print("" + parser.parameterDescriptions[p].scale + ",");
            }
        }
        printer.println();
        printer.print(BYTES_LABEL + ",,");
        for (int p = 0; p < parser.numParameters; p++) {
            for (int c = 0; c < parser.parameterDescriptions[p].numChannels; c++) {
                // Bytes per channel are the record size divided by the channel count, e.g. a
                // 12-byte record of 3 channels prints 4. A parameter with no channels never
                // reaches the division, because the inner loop does not run.
                printer.print("" + (parser.parameterDescriptions[p].getRecordSizeInSourceStream() / parser.parameterDescriptions[p].numChannels) + ",");
            }
        }
        printer.println();

        // Times are built from parameter zero's channel-zero sample counts, each being the section
        // start plus sample index times samplingInterval/1000, in milliseconds.
        double[] timeValues = new CtdatValuesFacade(allSamples[0].getSections()).getCombinedTimeValues();
        // Each channel's samples run on across all sections, as the times do; a parameter with
        // fewer samples leaves its later cells empty.
        double[][][] values = new double[parser.numParameters][][];
        for (int p = 0; p < parser.numParameters; p++) {
            values[p] = new double[parser.parameterDescriptions[p].numChannels][];
            for (int c = 0; c < values[p].length; c++) {
                values[p][c] = new CtdatValuesFacade(allSamples[p].getSections()).getCombinedValuesForChannel(c);
            }
        }
        for (int s = 0; s < timeValues.length; s++) {
            // The row starts with the zero-based sample index, then the time truncated to whole
            // milliseconds and formatted to millisecond resolution.
            printer.print("" + s + "," + DATEFORMATTER.format(new Date((long) timeValues[s])) + ",");
            for (int p = 0; p < parser.numParameters; p++) {
                for (int c = 0; c < parser.parameterDescriptions[p].numChannels; c++) {
                    // Rows stop at the length of parameter zero's timeline, so samples a longer
                    // channel holds beyond it are not written.
                    printer.print((s < values[p][c].length ? "" + values[p][c][s] : "") + ",");
                }
            }
            printer.println();
        }
    }
}
