/*
 * Turns system event samples into Record3000 entries, each stamped with the event start. The
 * enumerated event type chooses between a recording start or stop record, a mains power change
 * record, and a clock synchronisation record. Values with no case, such as 3, emit nothing.
 */
package com.melvanix.pq.exporters.pqtf.exporters;

import com.melvanix.pq.exporters.pqtf.records.Record2000;
import com.melvanix.pq.exporters.pqtf.records.Record3000;
import com.melvanix.pq.exporters.pqtf.records.Timestamp;

/**
 * Export of recording start/stop, clock sync and instrument power events
 */
public class EventSystemExporter extends AbstractCtdatExporter {
  
  public static String EVENT_TYPE = "EVENTTYPE..ENUM.INST";
  
  @Override
  protected void addRecords(){
    // The parameter is truncated to int first. Codes 0 and 5 give power connected and
    // disconnected, 2 gives a recording start, 1 and 6 give a recording stop, and 4 gives a clock
    // sync.
    switch ((int) getParam(EVENT_TYPE, 0)) {
      case 0:
        addMainsPowerConnected(true);
        break;
      case 1:
        addRecordingStartStop(false);
        break;
      case 2:
        addRecordingStartStop(true);
        break;
      case 4:
        addClockSync();
        break;
      case 5:
        addMainsPowerConnected(false);
        break;
      case 6:
        addRecordingStartStop(false);
        break;
    }
  }
  
  private void addRecordingStartStop(boolean start) {
    Record3000 r = new Record3000();
    r.eventType = Record2000.EVENTTYPE_RECORDER_START;
    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    r.recordingStarts = (byte) (start ? 1 : 0);
    commitRecord(r);
  }
  
  private void addMainsPowerConnected(boolean connected) {
    Record3000 r = new Record3000();
    r.eventType = Record2000.EVENTTYPE_INSTRUMENT_POWER;
    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    r.mainsUpDown = (byte) (connected ? 1 : 0);
    commitRecord(r);
  }
  
  private void addClockSync() {
    Record3000 r = new Record3000();
    r.eventType = Record2000.EVENTTYPE_CLOCK_SYNC;
    r.start = new Timestamp(getParam("EVENTSTART..MAG.INST", 0));
    // The previous clock time is the event start minus 1000 times the period parameter; e.g. a
    // start of 10000 and a period of 2 give 8000.
    r.previousTimestamp = new Timestamp(getParam("EVENTSTART..MAG.INST", 0) - 1000 * getParam("PERIOD..MAG.ACCUM", 0));
    commitRecord(r);
  }
}
