/*
 * Reads a comma-separated mapping table, skips its header and blank rows, and keeps each row that
 * PqdifMapElement.validate accepts. Rows that are rejected are counted and logged by line number.
 * loadFromFile clears the map first, add appends from a stream, and iterator returns the entries
 * in the order they were read. mapLoaded is true only when at least one entry was kept.
 */
package com.melvanix.pq.exporters.pqdif;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class PqdifMap {
  private static final Logger LOG = Logger.getLogger(PqdifMap.class);

  private List<PqdifMapElement> data = new LinkedList<PqdifMapElement>();
  public boolean mapLoaded = false;

  /**
   * Splits on every comma with no quoting and keeps empty fields, then pads with empty strings up
   * to fieldcount but never drops extras. "a,,b" gives a, empty, b and eight empty fields for 11,
   * while a line with 12 fields stays at 12. Returns null for null and an empty array for an empty
   * string.
   */
  public String[] splitCSV(String str, int fieldcount) {
    if (str == null)
      return null;

    final int len = str.length();
    if (len == 0)
      return new String[0];

    int i, start;
    List<String> list = new ArrayList<String>();

    i = start = 0;
    while (i < len) {
      if (str.charAt(i) == ',') {
        if (start == i) {
          list.add(""); // empty string
        } else {
          list.add(str.substring(start, i));
        }
        start = ++i;
        continue;
      }
      i++;
    }
    // The text after the last comma is always added, so a trailing comma gives a final empty
    // field.
    list.add(str.substring(start, i));

    // Handle the case when we are loading a partially full CSV line.
    // This will consistently pad a missing CSV element.
    while (list.size() < fieldcount) {
      list.add("");
    }

    return list.toArray(new String[list.size()]);
  }

  /**
   * Appends to existing entries instead of clearing them, and closes source after all lines are
   * read.
   */
  public boolean add(InputStream source) {
    try {
      int failed = 0;
      String line = "";
      BufferedReader b = new BufferedReader(new InputStreamReader(source));
      String[] fields;
      int fieldsRequired = 11;
      int lineno = 0;
      while ((line = b.readLine()) != null) {
        lineno++;
        if (lineno == 1) {
          continue; //Skip over the column header
        }
        fields = this.splitCSV(line, fieldsRequired);
        String join = "";
        for (int i = 0; i < fields.length; i++) {
          fields[i] = fields[i].trim();
          join = join + fields[i];
        }
        if (join.trim() == null || join.trim() == "" || join.length() == 0) {
          continue;
        }
        // Since splitCSV pads short lines, this check rejects only lines with more than 11 fields.
        if (fields.length != fieldsRequired) {
          LOG.warn("Invalid field count on line " + lineno + " (" + fieldsRequired + " expected but " + fields.length + " found.");
          failed++;
          continue;
        }
        PqdifMapElement m = new PqdifMapElement();
        String msg = m.validate(fields);
        if (m.validated) {
          this.data.add(m);
        } else {
          failed++;
          // validate returns one CRLF-terminated message per failed check, and each is logged
          // separately.
          String messages[] = msg.split("\r\n");
          for (int i = 0; i < messages.length; i++) {
            LOG.warn("Invalid mapping on line " + lineno + ": " + messages[i]);
          }
        }
      }
      this.mapLoaded = (this.size() > 0);
      LOG.info("Added map (Entries: " + (this.size() + failed) + "  Valid: " + this.size() + " Invalid: " + failed + ")");
      source.close();
      return true;
    } catch (Exception ex) {
      LOG.error("Fatal Oops", ex);
      return false;
    }
  }

  /**
   * Clears entries first, so a failed load leaves the map empty. The reader is closed whether or
   * not reading completes.
   */
  public boolean loadFromFile(String filename) {
    data.clear();
    mapLoaded = false;
    FileReader f = null;
    try {
      int failed = 0;
      String line = "";
      f = new FileReader(filename);
      BufferedReader b = new BufferedReader(f);
      String[] fields;
      int fieldsRequired = 11;
      int lineno = 0;
      // Same per-line handling as add: the header is skipped, blank and over-long lines are
      // dropped, and valid rows are kept.
      while ((line = b.readLine()) != null) {
        lineno++;
        if (lineno == 1) {
          continue; //Skip over the column header
        }
        fields = this.splitCSV(line, fieldsRequired);
        String join = "";
        for (int i = 0; i < fields.length; i++) {
          fields[i] = fields[i].trim();
          join = join + fields[i];
        }
        if (join.trim() == null || join.trim() == "" || join.length() == 0) {
          continue;
        }
        if (fields.length != fieldsRequired) {
          LOG.warn("Invalid field count on line " + lineno + " (" + fieldsRequired + " expected but " + fields.length + " found.");
          failed++;
          continue;
        }
        PqdifMapElement m = new PqdifMapElement();
        String msg = m.validate(fields);
        if (m.validated) {
          this.data.add(m);
        } else {
          failed++;
          String messages[] = msg.split("\r\n");
          for (int i = 0; i < messages.length; i++) {
            LOG.warn("Invalid mapping on line " + lineno + ": " + messages[i]);
          }
        }
      }
      b.close();
      this.mapLoaded = (this.size() > 0);
      LOG.info("Finished parsing map file (Entries: " + (this.size() + failed) + "  Valid: " + this.size() + " Invalid: " + failed + ")");
      return true;
    } catch (Exception ex) {
      LOG.error("Fatal Oops", ex);
      return false;
    } finally {
      if (f != null) {
        try {
          f.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  private int size() {
    return data.size();
  }

  public Iterator<PqdifMapElement> iterator() {
    return data.listIterator(0);
  }


}
