/*
 * Checks the PQDIF export of a trend recording end to end. The test writes a small ctdat recording
 * into memory, serves it through a proxy ICtdatStore, and maps its parameter to PQDIF identifiers
 * with a one-row map. It then runs PqdifTransform over a one-hour interval and walks the output's
 * chain of records. Three static helpers turn the little-endian bytes back into GUIDs and nested
 * (tag name, value) lists, which the assertions search by tag name.
 */
package com.melvanix.pq.exporters.pqdif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvanix.ctdatstore.ConfigFileRef;
import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterDescription;
import com.melvanix.formats.ctdat.CtdatStreamWriter;
import com.melvanix.pq.query.trends.IntervalAtPosition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** A trend recording written as ctdat, exported to PQDIF and the file's records read back. */
public class PqdifTransformTest {

  @Test
  public void exportsTrendRecordingAsPqdif() throws Exception {
    Date start = new Date(1262304000000L); // 2010-01-01 00:00 GMT
    // One parameter with three positions, which later become the three channel definitions
    // asserted below.
    CtdatStreamWriter w = new CtdatStreamWriter(new CtdatParameterDescription[] {
        new CtdatParameterDescription((byte) 32, 3, "V.ALL.MAG.RMS", "VOLT", 0.01)});
    // Records start ten minutes into the queried hour, one every ten minutes, so all three records
    // fall inside the interval given to transform.
    w.startAt = new Date(start.getTime() + 600000);
    w.recorderName = "VEC0001";
    w.sessionID = 7;
    w.samplingPeriodMillis = 600000;
    w.numRecords = 3;
    w.samples = new double[3][1][3][1];
    for (int r = 0; r < 3; r++)
      for (int c = 0; c < 3; c++)
        w.samples[r][0][c][0] = 230 + r + c / 10.0;
    ByteArrayOutputStream ctdat = new ByteArrayOutputStream();
    w.setOutputStream(ctdat);
    w.writeHeader();
    // The header goes out first and the records follow, all into memory.
    w.appendData();

    final CtdatFileRef file = new CtdatFileRef();
    file.setRecorderName("VEC0001");
    file.setStorerName("Storer.Trend.AveParams");
    final byte[] ctdatBytes = ctdat.toByteArray();
    final Properties config = new Properties();
    config.setProperty("config/MeterpointName", "Site A");
    final ConfigFileRef configRef = new ConfigFileRef();
    configRef.setRecorderName("VEC0001");
    configRef.setSessionId(7);
    // The proxy answers by method name. findCtdats returns the file only when its second argument
    // is the storer name. Each loadCtdat call returns a new stream over the same bytes, so every
    // load starts at byte 0. Any other method gets an empty list.
    ICtdatStore store = (ICtdatStore) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ICtdatStore.class},
        (proxy, m, a) -> {
          switch (m.getName()) {
            case "findCtdats": return a[1].equals("Storer.Trend.AveParams") ? Collections.singletonList(file) : Collections.emptyList();
            case "loadCtdat": return new ByteArrayInputStream(ctdatBytes);
            case "findConfig": return configRef;
            case "loadConfig": return config;
            default: return Collections.emptyList();
          }
        });

    PqdifMap map = new PqdifMap();
    // The first line is skipped as a header. The one row ties the storer and parameter to PQDIF
    // quantity, phase, unit and series identifiers. The ID_PHASE_* pattern comes out as
    // ID_PHASE_BN for the second channel definition.
    map.add(new ByteArrayInputStream(("header\nStorer.Trend.AveParams,V.ALL.MAG.RMS,3,0,ID_PHASE_*,ID_QT_VALUELOG,ID_QM_VOLTAGE,"
        + "ID_SERIES_VALUE_TYPE_AVG,ID_QU_VOLTS,ID_QC_RMS,\n").getBytes()));
    PqdifTransform transform = new PqdifTransform(store);
    transform.map = map;
    ByteArrayOutputStream pqd = new ByteArrayOutputStream();
    // The meter point name matches config/MeterpointName in the proxy's config.
    assertTrue(transform.transform(new IntervalAtPosition("Site A", start, new Date(start.getTime() + 3600000)), "a.pqd", pqd));

    ByteBuffer b = ByteBuffer.wrap(pqd.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    List<String> types = new ArrayList<String>();
    List<Object[]> source = null, observation = null;
    int pos = 0;
    do {
      b.position(pos);
      assertTrue(guid(b).equals(pqdif_const.guidRecordSignaturePQDIF));
      String type = pqdif_const.getNameGUID(guid(b));
      types.add(type);
      // After the signature and type GUIDs, each record header holds three ints: the body offset
      // from the record start, an unused int here, and the absolute position of the next record.
      int bodyStart = pos + b.getInt();
      b.getInt();
      pos = b.getInt();
      if (type.equals("tagRecDataSource")) source = collection(b, bodyStart, 0);
      if (type.equals("tagRecObservation")) observation = collection(b, bodyStart, 0);
    } while (pos != 0);
    assertEquals("[tagContainer, tagRecDataSource, tagRecObservation]", types.toString());

    assertEquals("VEC0001", get(source, "tagSerialNumberDS", 0));
    List<Object[]> defns = get(source, "tagChannelDefns", 0);
    assertEquals(3, defns.size());
    assertEquals("ID_QT_VALUELOG", pqdif_const.getNameGUID((GUID) get(get(defns, "tagOneChannelDefn", 1), "tagQuantityTypeID", 0)));
    assertEquals("ID_PHASE_BN", pqdif_const.getNameIntegerID(pqdif_const.tagPhaseID, (Integer) get(get(defns, "tagOneChannelDefn", 1), "tagPhaseID", 0)));

    // The second channel instance is taken. Its first series instance holds the int time offsets
    // and its second holds the doubles.
    List<Object[]> channel = get(get(observation, "tagChannelInstances", 0), "tagOneChannelInst", 1);
    List<Object[]> series = get(channel, "tagSeriesInstances", 0);
    assertArrayEquals(new int[] {600000, 1200000, 1800000}, (int[]) get(get(series, "tagOneSeriesInstance", 0), "tagSeriesValues", 0));
    assertArrayEquals(new double[] {230.1, 231.1, 232.1}, (double[]) get(get(series, "tagOneSeriesInstance", 1), "tagSeriesValues", 0), 1e-9);
  }

  private static GUID guid(ByteBuffer b) {
    // Reads 16 bytes as one int, two shorts and eight bytes, masking each so the parts stay
    // unsigned.
    return new GUID(b.getInt(), b.getShort() & 0xffff, b.getShort() & 0xffff, b.get() & 0xff, b.get() & 0xff, b.get() & 0xff,
        b.get() & 0xff, b.get() & 0xff, b.get() & 0xff, b.get() & 0xff, b.get() & 0xff);
  }

  /** Reads the collection at offset of the record body at base, as (tag name, value) pairs. */
  private static List<Object[]> collection(ByteBuffer b, int base, int offset) {
    List<Object[]> elements = new ArrayList<Object[]>();
    int count = b.getInt(base + offset);
    for (int e = 0; e < count; e++) {
      // Each element header is 28 bytes: a 16-byte tag GUID, an element type byte, a physical type
      // byte, two unread bytes, and at h + 20 an int that is either an offset from base or the
      // value itself.
      int h = base + offset + 4 + e * 28;
      b.position(h);
      String tag = pqdif_const.getNameGUID(guid(b));
      int elementType = b.get(), physicalType = b.get(), at = base + b.getInt(h + 20);
      // The raw int stays the value when no case below matches, as for the Integer read from
      // tagPhaseID.
      Object value = b.getInt(h + 20);
      if (elementType == 1) {
        // Element type 1 nests a collection, read recursively at the offset taken from the header.
        value = collection(b, base, b.getInt(h + 20));
      } else if (physicalType == 60) {
        value = guid(b.position(at));
      } else if (physicalType == 10) {
        // The string data comes after a 4-byte count. trim strips trailing zero padding, because
        // trim removes every char up to a space.
        value = new String(b.array(), at + 4, b.getInt(at)).trim();
      } else if (elementType == 3 && physicalType == 41) {
        // A vector stores a 4-byte count at the offset, followed by 8-byte doubles or 4-byte ints.
        double[] d = new double[b.getInt(at)];
        for (int i = 0; i < d.length; i++) d[i] = b.getDouble(at + 4 + 8 * i);
        value = d;
      } else if (elementType == 3 && physicalType == 32) {
        int[] n = new int[b.getInt(at)];
        for (int i = 0; i < n.length; i++) n[i] = b.getInt(at + 4 + 4 * i);
        value = n;
      }
      elements.add(new Object[] {tag, value});
    }
    return elements;
  }

  /** The value of the n-th element tagged name. */
  @SuppressWarnings("unchecked")
  private static <T> T get(List<Object[]> elements, String name, int n) {
    for (Object[] e : elements)
      if (e[0].equals(name) && n-- == 0) return (T) e[1];
    throw new AssertionError("no " + name);
  }
}
