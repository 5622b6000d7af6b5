/*
 * Finds the recorder configuration that was in use for a meter at a start date. It queries RMS
 * voltage averages from that date, takes the session and recorder from the first result section,
 * then loads and parses the matching configuration file into config. An exception is raised when
 * either lookup finds nothing.
 */
package com.melvanix.pq.exporters.pqdif;

import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.formats.ctdat.CtdatValuesFacade;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;

import java.util.Date;

public class PqdifMeterConfig {
  private ICtdatStore dataSource;
  /**
   * Leaves config null and the session fields unset.
   */
  public PqdifMeterConfig(ICtdatStore ds){
    dataSource = ds;
  }

  public ConfigSettingsParser config = null;
  public int sessionID;
  public String recorderName;

  public PqdifMeterConfig(ICtdatStore ds, String meterName, Date startDate) throws Exception {
    this(ds);

    // The query window spans 100,000,000 ms, about 27.8 hours, after startDate.
    QueryByMeterPoint query = new QueryByMeterPoint(dataSource, new IntervalAtPosition(meterName, startDate, new Date(startDate.getTime() + 100000000L)));
    // The facade wraps the registered query before it runs, and it is read only after
    // queryByMeterPoint fills it.
    CtdatValuesFacade v = new CtdatValuesFacade(query.addQuery("Storer.Trend.AveParams", "V.ALL.MAG.RMS"));
    query.queryByMeterPoint();
    if (v.isEmpty()) {
      throw new Exception("Could not extract meter configuration information (No data found for " + startDate + ")");
    }
    CtdatParameterValues section = v.getSection(0);
    sessionID = section.sessionID;
    recorderName = section.recorderName;

    ConfigFileRef configFile = dataSource.findConfig(section.recorderName, section.sessionID);
    if (configFile == null) {
      throw new Exception("Could not extract meter configuration information (No data found for " + startDate + ")");
    }
    config = new ConfigSettingsParser(configFile.getRecorderName());
    config.readFrom(dataSource.loadConfig(configFile));
  }
}
