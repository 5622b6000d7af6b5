/*
 * Checks that the query window, meter, map file and output stream are set, loads the map when
 * needed, then runs a PqdifTransform that writes to outStream. Missing settings and a map that
 * fails to load raise exceptions, while failures inside the transform are logged and return false.
 */
package com.melvanix.pq.exporters.pqdif;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.pq.query.trends.IntervalAtPosition;

import java.io.OutputStream;

import org.apache.log4j.Logger;

public class PqdifExport {
  private static final Logger LOG = Logger.getLogger(PqdifExport.class);

  private PqdifMap map = new PqdifMap();
  private String oldMapFile;

  public IntervalAtPosition queryInfo;
  public String mapFile;
  public OutputStream outStream;
  private ICtdatStore dataSource;

  public PqdifExport(ICtdatStore ds){
    dataSource = ds;
  }

  public boolean export(String fileName) throws Exception {
    if (queryInfo.getStartDate() == null)
      throw new Exception("You must specify a start date for the export.");
    if (queryInfo.getEndDate() == null)
      throw new Exception("You must specify an end date for the export.");
    if (queryInfo.getPosition() == null)
      throw new Exception("You must specify a meter name for the export.");
    if (mapFile == null)
      throw new Exception("You must specify a map file for the export.");
    if (outStream == null)
      throw new Exception("You must specify an output stream for the export.");

    // The map is reloaded only when the path changed or the last load kept no entries, so repeated
    // exports with the same file reuse the loaded map.
    if (oldMapFile == null || !oldMapFile.equals(mapFile) || !map.mapLoaded) {
      oldMapFile = mapFile;
      if (!map.loadFromFile(mapFile))
        throw new Exception("Map file could not be loaded.");
    }

    try {
      PqdifTransform pqdTransform = new PqdifTransform(dataSource);
      pqdTransform.map = this.map;
      return pqdTransform.transform(queryInfo, fileName, outStream);
    } catch (Exception ex) {
      LOG.error("Fatal Oops", ex);
      return false;
    }
  }
}
