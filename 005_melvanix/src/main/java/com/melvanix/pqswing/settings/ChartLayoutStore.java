/*
 * Reads and writes chart layouts as text files in a "chartlayouts" store, with one subfolder per
 * store name and one file per layout title. saveLayout writes a tag-like format: a chart count, a
 * placeholder line, then for each chart a header with its series count, eight quoted name=value
 * lines per series, and closing lines. loadLayout reads the same format back line by line through
 * getNextLine. getNextLine fills the reader and currentLineWithCase fields, which parseChart,
 * parseSeries and readSeriesParameter then share, so these helpers work only inside a loadLayout
 * call. Tag and key checks ignore case because each line is uppercased before matching.
 */
package com.melvanix.pqswing.settings;

import com.melvanix.pqswing.charts.LayoutSeriesDescription;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Layout store (files & folders)
 *
 */
public class ChartLayoutStore {
  private static final Logger LOG = Logger.getLogger(ChartLayoutStore.class);
  public static String EVENT_LAYOUTS = "cycle";
  public static String MIN10_LAYOUTS = "min10";
  public static String SEC3_LAYOUTS = "sec3";

  private PropertiesStore storage;

  public ChartLayoutStore(String userHomeVFSPath) {
    storage = new PropertiesStore(userHomeVFSPath, "chartlayouts", ".layout");
  }


  /**
   * Lists the layout titles in the store's subfolder, with the file extension removed.
   */
  public List<String> listLayouts(String store) throws Exception {
    List<String> list = storage.listEntries(store);
    LOG.debug("Found " + list.size() + " layouts");
    return list;
  }

  public boolean layoutExists(String store, String title) throws Exception {
    return storage.entryExists(store + '/' + title);
  }

  /**
   * Set by loadLayout and read by every parse helper; currentLineWithCase holds the last line
   * trimmed but not uppercased, so values keep their case.
   */
  private BufferedReader reader = null;
  private String currentLineWithCase;

  public LayoutSeriesDescription[][] loadLayout(String store, String title) throws IOException {
    // "store/title" resolves to a file inside the store's subfolder; a missing file raises
    // IOException before any parsing.
    reader = new BufferedReader(new InputStreamReader(storage.getContentsForReading(store + '/' + title)));
    try {

      String numChartsLine = getNextLine();
      if (!numChartsLine.startsWith("#CHARTS ")) {
        throw new IOException("#Charts line not found");
      }
      // "#CHARTS " is 8 characters long, so "#CHARTS 2" yields 2 charts.
      int numCharts = Integer.parseInt(numChartsLine.substring(8));
      LayoutSeriesDescription[][] layout = new LayoutSeriesDescription[numCharts][];

      getNextLine();   // skip the unused #TotalSeries line
      for (int c = 0; c < numCharts; c++) {
        // Charts must appear in order: chart index c expects a header naming CHART c+1.
        layout[c] = parseChart(c);
      }

      LOG.debug("Layout " + title + " parsed");
      return layout;
    } finally {
      reader.close();
    }
  }

  public boolean saveLayout(String store, String title, LayoutSeriesDescription[][] layouts) throws Exception, IOException {
    PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(storage.getContentsForWriting(store + '/' + title))));
    try {
      writer.println("#Charts " + layouts.length);
      writer.println("#TotalSeries not used");
      for (int c = 0; c < layouts.length; c++) {
        writer.println("<Chart" + (c + 1) + " Series=\"" + layouts[c].length + "\">");
        for (int s = 0; s < layouts[c].length; s++) {
          writer.println("\t<Series" + (s + 1));
          writeParameter(writer, "\t\tParameter", layouts[c][s].queryParameter);
          writeParameter(writer, "\t\tAxis", layouts[c][s].leftAxis ? "0" : "1");
          writeParameter(writer, "\t\tLegend", layouts[c][s].legendTitle);
          writeParameter(writer, "\t\tSymbol", "" + layouts[c][s].symbolType);
          // The colour is stored as the signed int from getRGB; loading passes it to new
          // Color(int), which keeps the red, green and blue bits and makes the colour opaque.
          writeParameter(writer, "\t\tColor", "" + layouts[c][s].lineColour.getRGB());
          writeParameter(writer, "\t\tChannel", "" + layouts[c][s].channel);
          writeParameter(writer, "\t\tStorer", layouts[c][s].queryStorer);
          writeParameter(writer, "\t\tUnit", layouts[c][s].axisUnit);
          writer.println("\tSeries" + (s + 1) + ">");
        }
        writer.println("<Chart" + (c + 1) + ">");
      }
      // PrintWriter swallows I/O errors, so closing first flushes everything and checkError then
      // reports any failure from the whole write, including the flush; the close in finally then
      // has no further effect.
      writer.close();
      if (writer.checkError()) {
        throw new IOException("Failed to write layout " + title);
      }

    } finally {
      writer.close();
    }
    return true;
  }

  private void writeParameter(PrintWriter writer, String param, String value) {
    writer.println(param + "=\"" + value + "\"");
  }

  private LayoutSeriesDescription[] parseChart(int chartNum) throws IOException {
    String chartHeaderLine = getNextLine();
    if (chartHeaderLine.indexOf("<CHART" + (chartNum + 1)) < 0) {
      throw new IOException("Cannot find chart " + chartNum);
    }

    if (chartHeaderLine.indexOf("SERIES=\"") < 0) {
      throw new IOException("Invalid header line for chart " + chartNum);
    }

    // For the header "<CHART1 SERIES=\"3\">" the text between the first and last quote is "3", so
    // 3 series follow.
    int numSeries = Integer.parseInt(getParameterAsString(chartHeaderLine));
    LayoutSeriesDescription[] series = new LayoutSeriesDescription[numSeries];

    for (int s = 0; s < numSeries; s++) {
      series[s] = parseSeries(s);
    }

    String chartFooterLine = getNextLine();
    if (chartFooterLine.indexOf("CHART" + (chartNum + 1) + ">") < 0) {
      throw new IOException("Invalid chart footer " + chartNum);
    }

    return series;
  }

  private LayoutSeriesDescription parseSeries(int seriesNum) throws IOException {
    LayoutSeriesDescription series = new LayoutSeriesDescription();

    String seriesStartLine = getNextLine();
    if (seriesStartLine.indexOf("<SERIES" + (seriesNum + 1)) < 0) {
      throw new IOException("Invalid series section start");
    }


    // The eight keys must come in exactly this order, one per line, because each read takes the
    // next non-blank line and checks only for the expected key.
    series.queryParameter = readSeriesParameter("PARAMETER");
    // "0" means the left axis and any other integer the right, matching the 0/1 that saveLayout
    // writes.
    series.leftAxis = Integer.parseInt(readSeriesParameter("AXIS")) == 0;
    series.legendTitle = readSeriesParameter("LEGEND");
    series.symbolType = Integer.parseInt(readSeriesParameter("SYMBOL"));
    series.lineColour = new Color(Integer.parseInt(readSeriesParameter("COLOR")));
    series.channel = Integer.parseInt(readSeriesParameter("CHANNEL"));
    series.queryStorer = readSeriesParameter("STORER");
    series.axisUnit = readSeriesParameter("UNIT");


    String seriesEndLine = getNextLine();
    if (seriesEndLine.indexOf("SERIES" + (seriesNum + 1) + ">") < 0) {
      throw new IOException("Invalid series section end");
    }

    return series;
  }

  private String getNextLine() throws IOException {
    do {
      // Blank lines are skipped, and trimming removes the tab indentation that saveLayout writes.
      currentLineWithCase = reader.readLine().trim();
    } while (currentLineWithCase.length() == 0);
    return currentLineWithCase.toUpperCase();
  }

  private String readSeriesParameter(String name) throws IOException {
    String line = getNextLine();
    if (line.indexOf(name.toUpperCase()) < 0) {
      throw new IOException("Parameter not found: " + name);
    }
    // The key is matched on the uppercased line, but the value is cut from the original line so
    // legends and units keep their case.
    return getParameterAsString(currentLineWithCase);
  }

  private String getParameterAsString(String line) {
    // Takes everything between the first and last double quote, so Legend="a "b" c" yields a "b"
    // c.
    int firstQuote = line.indexOf('"') + 1;
    int lastQuote = line.lastIndexOf('"');
    return line.substring(firstQuote, lastQuote);
  }


}
