/*
 * Holds PQDIF tags and ID values as public static fields and turns values back into names by
 * reflection over those same fields. Most GUID constants come from private helpers that supply a
 * family's shared trailing arguments, so each declaration gives only the leading words that
 * differ. getField reads one field by name, and getNameGUID scans all fields for an equal GUID.
 * getNameIntegerID first picks an ID family from the tag, then compares only fields whose names
 * carry that family's prefix. An integer family is found only when its tag and prefix appear in
 * getNameIntegerID.
 */
package com.melvanix.pq.exporters.pqdif;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * IEEE 1159.3 (PQDIF 1.5) vocabulary: record signature, the tags the exporter writes, and the ID
 * families the map files name. Names and values are those of the standard.
 */
public class pqdif_const {

  // -- Record signature
  public static final GUID guidRecordSignaturePQDIF = new GUID(0x4a111440, 0xe49f, 0x11cf, 0x99, 0x00, 0x50, 0x51, 0x44, 0x49, 0x46, 0x00);

  // -- Record types
  public static final GUID tagContainer = tag1(0x89738606);
  /**
   * tagRecMonitorSettings comes from tag2 while the other record types come from tag1, but all of
   * them share the third word 0x11cf and the last eight arguments 0x9d, 0x89, 0x00, 0x80, 0xc7,
   * 0x2e, 0x70, 0xa3.
   */
  public static final GUID tagRecDataSource = tag1(0x89738619);
  public static final GUID tagRecMonitorSettings = tag2(0xb48d858c, 0xf5f5);
  public static final GUID tagRecObservation = tag1(0x8973861a);

  // -- Container
  public static final GUID tagVersionInfo = tag1(0x89738607);
  /**
   * Container tags from tag1; tagFileName, for instance, expands to new GUID(0x89738608, 0xf1c3,
   * 0x11cf, 0x9d, 0x89, 0x00, 0x80, 0xc7, 0x2e, 0x70, 0xa3), so only the first word tells these
   * tags apart.
   */
  public static final GUID tagFileName = tag1(0x89738608);
  public static final GUID tagCreation = tag1(0x89738609);
  public static final GUID tagLastSaved = tag1(0x8973860a);
  public static final GUID tagTimesSaved = tag1(0x8973860b);
  public static final GUID tagLanguage = tag1(0x8973860c);
  public static final GUID tagTitle = tag1(0x8973860d);
  public static final GUID tagSubject = tag1(0x8973860e);
  public static final GUID tagComments = tag1(0x89738611);
  /**
   * Both compression tags carry integer values; getNameIntegerID maps them to the ID_COMP_STYLE_
   * and ID_COMP_ALG_ families declared further down.
   */
  public static final GUID tagCompressionStyleID = tag1(0x8973861b);
  public static final GUID tagCompressionAlgorithmID = tag1(0x8973861c);

  // -- Data source
  public static final GUID tagDataSourceTypeID = tag2(0xb48d8581, 0xf5f5);
  /**
   * Data-source tags from tag2 with the second word 0xf5f5, so the first word alone tells them
   * apart. If two GUID fields ever compared equal, getNameGUID would return whichever one
   * getFields lists first, and that order is not defined.
   */
  public static final GUID tagSerialNumberDS = tag2(0xb48d8585, 0xf5f5);
  public static final GUID tagVersionDS = tag2(0xb48d8586, 0xf5f5);
  public static final GUID tagNameDS = tag2(0xb48d8587, 0xf5f5);
  public static final GUID tagLocationDS = tag2(0xb48d8589, 0xf5f5);
  public static final GUID tagChannelDefns = tag2(0xb48d858d, 0xf5f5);
  public static final GUID tagOneChannelDefn = tag2(0xb48d858e, 0xf5f5);
  public static final GUID tagChannelName = tag2(0xb48d8590, 0xf5f5);
  /**
   * Integer-valued: getNameIntegerID resolves its values among the ID_PHASE_ fields.
   */
  public static final GUID tagPhaseID = tag2(0xb48d8591, 0xf5f5);
  public static final GUID tagOtherChannelIdentifier = tag2(0xb48d8593, 0xf5f5);
  /**
   * Its values are the ID_QT_ GUIDs, so getNameIntegerID returns null for this tag, and such
   * values are named through getNameGUID.
   */
  public static final GUID tagQuantityTypeID = tag2(0xb48d8592, 0xf5f5);
  /**
   * Written out in full, yet its arguments are exactly those vt(0xc690e872) would pass: tag2 with
   * the second word 0xf755, the tail shared by the vt-built value types. Its integer values
   * resolve among the ID_QM_ fields.
   */
  public static final GUID tagQuantityMeasuredID = new GUID(0xc690e872, 0xf755, 0x11cf, 0x9d, 0x89, 0x00, 0x80, 0xc7, 0x2e, 0x70, 0xa3);
  public static final GUID tagPhysicalChannel = tag1(0x89738622);
  public static final GUID tagSeriesDefns = tag2(0xb48d8598, 0xf5f5);
  public static final GUID tagOneSeriesDefn = tag2(0xb48d859a, 0xf5f5);
  public static final GUID tagValueTypeID = tag2(0xb48d859c, 0xf5f5);
  /**
   * Integer-valued, resolved among the ID_QU_ fields.
   */
  public static final GUID tagQuantityUnitsID = tag2(0xb48d859b, 0xf5f5);
  /**
   * Built with the second word 0xf76e, like the observation tags; its values are the ID_QC_ GUIDs,
   * which getNameIntegerID does not cover.
   */
  public static final GUID tagQuantityCharacteristicID = tag2(0x3d786f9e, 0xf76e);
  /**
   * Integer-valued, resolved among the ID_SERIES_METHOD_ masks by exact value only.
   */
  public static final GUID tagStorageMethodID = tag2(0xb48d85a1, 0xf5f5);
  /**
   * Integer-valued hints, resolved among the ID_GREEK_ and ID_DEFAULT_ fields respectively.
   */
  public static final GUID tagHintGreekPrefixID = tag2(0xb48d859e, 0xf5f5);
  public static final GUID tagHintDefaultDisplayID = tag2(0xb48d85a0, 0xf5f5);

  // -- Monitor settings
  public static final GUID tagEffective = tag2(0x62f28183, 0xf9c4);
  /**
   * Monitor-settings tags mix two tag2 second words, 0xf9c4 and 0xf76e, with two full GUIDs whose
   * tails match no helper.
   */
  public static final GUID tagTimeInstalled = tag2(0x3d786f85, 0xf76e);
  public static final GUID tagUseCalibration = tag2(0x62f28180, 0xf9c4);
  public static final GUID tagUseTransducer = tag2(0x62f28181, 0xf9c4);
  public static final GUID tagChannelSettingsArray = tag2(0x62f28182, 0xf9c4);
  public static final GUID tagNominalFrequency = new GUID(0x0fa118c3, 0xcb4a, 0x11d2, 0xb3, 0x0b, 0xfe, 0x25, 0xcb, 0x9a, 0x17, 0x60);
  public static final GUID tagSettingPhysicalConnection = new GUID(0x9f256ee0, 0x803b, 0x11d3, 0xb9, 0x2f, 0x00, 0x50, 0xda, 0x2b, 0x1f, 0x4d);
  public static final GUID tagOneChannelSetting = tag2(0x3d786f9a, 0xf76e);
  /**
   * Uses the data-source second word 0xf5f5 although it is listed with the monitor settings; the
   * helper, not the heading, decides the GUID.
   */
  public static final GUID tagChannelDefnIdx = tag2(0xb48d858f, 0xf5f5);
  public static final GUID tagXDSystemSideRatio = tag2(0x62f2818a, 0xf9c4);
  public static final GUID tagXDMonitorSideRatio = tag2(0x62f2818b, 0xf9c4);

  // -- Observation
  public static final GUID tagObservationName = tag2(0x3d786f8a, 0xf76e);
  /**
   * Observation tags from tag2 with the second word 0xf76e.
   */
  public static final GUID tagTimeCreate = tag2(0x3d786f8b, 0xf76e);
  public static final GUID tagTimeStart = tag2(0x3d786f8c, 0xf76e);
  /**
   * Integer-valued, resolved among the ID_TRIGGER_METH_ fields.
   */
  public static final GUID tagTriggerMethodID = tag2(0x3d786f8d, 0xf76e);
  public static final GUID tagChannelInstances = tag2(0x3d786f91, 0xf76e);
  public static final GUID tagOneChannelInst = tag2(0x3d786f92, 0xf76e);
  /**
   * The only two tag3 constants: tag3(0x2747d444) expands to new GUID(0x2747d444, 0x2bd0, 0x11d2,
   * 0xae, 0x42, 0x00, 0x60, 0x08, 0x3a, 0x26, 0x28).
   */
  public static final GUID tagCharactDuration = tag3(0x2747d444);
  public static final GUID tagCharactMagnitude = tag3(0x2747d443);
  public static final GUID tagSeriesInstances = tag2(0x3d786f93, 0xf76e);
  public static final GUID tagOneSeriesInstance = tag2(0x3d786f94, 0xf76e);
  public static final GUID tagSeriesBaseQuantity = tag2(0x3d786f95, 0xf76e);
  public static final GUID tagSeriesScale = tag2(0x3d786f96, 0xf76e);
  public static final GUID tagSeriesValues = tag2(0x3d786f99, 0xf76e);

  // -- tagCompressionStyleID
  public static final int ID_COMP_STYLE_NONE = 0;
  /**
   * Small integers repeat across families; 1, for instance, appears here and in ID_PHASE_, ID_QU_
   * and ID_QM_. This is why getNameIntegerID needs the tag to pick a prefix before it compares
   * values.
   */
  public static final int ID_COMP_STYLE_TOTALFILE = 1;
  public static final int ID_COMP_STYLE_RECORDLEVEL = 2;

  // -- tagCompressionAlgorithmID
  public static final int ID_COMP_ALG_NONE = 0;
  public static final int ID_COMP_ALG_ZLIB = 1;
  /**
   * The algorithm IDs are not contiguous: any value from 2 through 63 has no name, and
   * getNameIntegerID returns null for it.
   */
  public static final int ID_COMP_ALG_PKZIPCL = 64;

  // -- tagDataSourceTypeID
  public static final GUID ID_DS_TYPE_MEASURE = ds(0xe6b51730);
  /**
   * ds adds the second word 0xf747 through tag2, so ds(0xe6b51730) is tag2(0xe6b51730, 0xf747).
   */
  public static final GUID ID_DS_TYPE_MANUAL = ds(0xe6b51731);
  public static final GUID ID_DS_TYPE_SIMULATE = ds(0xe6b51732);
  public static final GUID ID_DS_TYPE_BENCHMARK = ds(0xe6b51733);
  public static final GUID ID_DS_TYPE_DEBUG = ds(0xe6b51734);

  // -- tagPhaseID
  public static final int ID_PHASE_NONE = 0;
  /**
   * Phase IDs skip 10 to 12: getNameIntegerID(tagPhaseID, 11) finds no ID_PHASE_ field and returns
   * null.
   */
  public static final int ID_PHASE_AN = 1;
  public static final int ID_PHASE_BN = 2;
  public static final int ID_PHASE_CN = 3;
  public static final int ID_PHASE_NG = 4;
  public static final int ID_PHASE_AB = 5;
  public static final int ID_PHASE_BC = 6;
  public static final int ID_PHASE_CA = 7;
  public static final int ID_PHASE_RES = 8;
  public static final int ID_PHASE_NET = 9;
  public static final int ID_PHASE_TOTAL = 13;
  public static final int ID_PHASE_LN_AVE = 14;
  public static final int ID_PHASE_LL_AVE = 15;
  public static final int ID_PHASE_WORST = 16;
  public static final int ID_PHASE_PLUS = 17;
  public static final int ID_PHASE_MINUS = 18;
  /**
   * ID_PHASE_GENERAL_n is 18 + n, running from 19 for n = 1 up to 34 for n = 16.
   */
  public static final int ID_PHASE_GENERAL_1 = 19;
  public static final int ID_PHASE_GENERAL_2 = 20;
  public static final int ID_PHASE_GENERAL_3 = 21;
  public static final int ID_PHASE_GENERAL_4 = 22;
  public static final int ID_PHASE_GENERAL_5 = 23;
  public static final int ID_PHASE_GENERAL_6 = 24;
  public static final int ID_PHASE_GENERAL_7 = 25;
  public static final int ID_PHASE_GENERAL_8 = 26;
  public static final int ID_PHASE_GENERAL_9 = 27;
  public static final int ID_PHASE_GENERAL_10 = 28;
  public static final int ID_PHASE_GENERAL_11 = 29;
  public static final int ID_PHASE_GENERAL_12 = 30;
  public static final int ID_PHASE_GENERAL_13 = 31;
  public static final int ID_PHASE_GENERAL_14 = 32;
  public static final int ID_PHASE_GENERAL_15 = 33;
  public static final int ID_PHASE_GENERAL_16 = 34;

  // -- tagQuantityTypeID
  public static final GUID ID_QT_WAVEFORM = qt(0x67f6af80);
  /**
   * qt adds the second word 0xf753 through tag2. Values between these, such as qt(0x67f6af84),
   * have no field, so getNameGUID gives them back in their text form.
   */
  public static final GUID ID_QT_PHASOR = qt(0x67f6af81);
  public static final GUID ID_QT_VALUELOG = qt(0x67f6af82);
  public static final GUID ID_QT_FLASH = qt(0x67f6af83);
  public static final GUID ID_QT_RESPONSE = qt(0x67f6af85);
  public static final GUID ID_QT_HISTOGRAM = qt(0x67f6af87);
  public static final GUID ID_QT_HISTOGRAM3D = qt(0x67f6af88);
  public static final GUID ID_QT_CPF = qt(0x67f6af89);
  public static final GUID ID_QT_XY = qt(0x67f6af8a);
  public static final GUID ID_QT_MAGDUR = qt(0x67f6af8b);
  public static final GUID ID_QT_XYZ = qt(0x67f6af8c);
  public static final GUID ID_QT_MAGDURTIME = qt(0x67f6af8d);
  public static final GUID ID_QT_MAGDURCOUNT = qt(0x67f6af8e);

  // -- tagQuantityUnitsID
  public static final int ID_QU_NONE = 0;
  /**
   * 4 and 5 have no ID_QU_ name, so getNameIntegerID returns null for them.
   */
  public static final int ID_QU_TIMESTAMP = 1;
  public static final int ID_QU_SECONDS = 2;
  public static final int ID_QU_CYCLES = 3;
  public static final int ID_QU_VOLTS = 6;
  public static final int ID_QU_AMPS = 7;
  public static final int ID_QU_VA = 8;
  public static final int ID_QU_WATTS = 9;
  public static final int ID_QU_VARS = 10;
  public static final int ID_QU_OHMS = 11;
  public static final int ID_QU_SIEMENS = 12;
  public static final int ID_QU_VOLTSPERAMP = 13;
  public static final int ID_QU_JOULES = 14;
  public static final int ID_QU_HERTZ = 15;
  /**
   * Field names are returned verbatim as the names of these values, so renaming a field changes
   * what the lookups report.
   */
  public static final int ID_QU_CELCIUS = 16;
  public static final int ID_QU_DEGREES = 17;
  public static final int ID_QU_DB = 18;
  public static final int ID_QU_PERCENT = 19;
  public static final int ID_QU_PERUNIT = 20;
  public static final int ID_QU_SAMPLES = 21;
  public static final int ID_QU_VARHOURS = 22;
  public static final int ID_QU_WATTHOURS = 23;
  public static final int ID_QU_VAHOURS = 24;
  public static final int ID_QU_MPS = 25;
  public static final int ID_QU_MPH = 26;
  public static final int ID_QU_BARS = 27;
  public static final int ID_QU_PASCALS = 28;
  public static final int ID_QU_NEWTONS = 29;
  public static final int ID_QU_NEWTONMETERS = 30;
  public static final int ID_QU_RPM = 31;
  public static final int ID_QU_RADPERSEC = 32;
  public static final int ID_QU_METERS = 33;
  public static final int ID_QU_WEBERTURNS = 34;
  public static final int ID_QU_TESLAS = 35;
  public static final int ID_QU_WEBERS = 36;
  public static final int ID_QU_VOLTSPERVOLT = 37;
  public static final int ID_QU_AMPSPERAMP = 38;
  public static final int ID_QU_AMPSPERVOLT = 39;

  // -- tagValueTypeID
  public static final GUID ID_SERIES_VALUE_TYPE_VAL = qt(0x67f6af97);
  /**
   * Value types come from three helpers plus tag2 and several full GUIDs. VAL, MIN, MAX, AVG, INST
   * and P1 to P90 share qt's second word with the ID_QT_ quantity types. They start at 0x67f6af97,
   * above the last quantity type at 0x67f6af8e, so they never equal one of them.
   */
  public static final GUID ID_SERIES_VALUE_TYPE_TIME = vt(0xc690e862);
  public static final GUID ID_SERIES_VALUE_TYPE_MIN = qt(0x67f6af98);
  public static final GUID ID_SERIES_VALUE_TYPE_MAX = qt(0x67f6af99);
  public static final GUID ID_SERIES_VALUE_TYPE_AVG = qt(0x67f6af9a);
  public static final GUID ID_SERIES_VALUE_TYPE_INST = qt(0x67f6af9b);
  /**
   * Built as a tag2 GUID with the observation tags' second word, 0xf76e.
   */
  public static final GUID ID_SERIES_VALUE_TYPE_PHASEANGLE = tag2(0x3d786f9d, 0xf76e);
  /**
   * The three phase-angle statistics share a tail beginning 0xae, 0x44 that no helper builds;
   * tag3's tail has 0x42 in that place.
   */
  public static final GUID ID_SERIES_VALUE_TYPE_PHASEANGLE_MIN = new GUID(0xdc762340, 0x3c56, 0x11d2, 0xae, 0x44, 0x00, 0x60, 0x08, 0x3a, 0x26, 0x28);
  public static final GUID ID_SERIES_VALUE_TYPE_PHASEANGLE_MAX = new GUID(0xdc762341, 0x3c56, 0x11d2, 0xae, 0x44, 0x00, 0x60, 0x08, 0x3a, 0x26, 0x28);
  public static final GUID ID_SERIES_VALUE_TYPE_PHASEANGLE_AVG = new GUID(0xdc762342, 0x3c56, 0x11d2, 0xae, 0x44, 0x00, 0x60, 0x08, 0x3a, 0x26, 0x28);
  public static final GUID ID_SERIES_VALUE_TYPE_AREA = new GUID(0xc7825ce0, 0x8ace, 0x11d3, 0xb9, 0x2f, 0x00, 0x50, 0xda, 0x2b, 0x1f, 0x4d);
  public static final GUID ID_SERIES_VALUE_TYPE_LATITUDE = vt(0xc690e864);
  public static final GUID ID_SERIES_VALUE_TYPE_DURATION = vt(0xc690e863);
  public static final GUID ID_SERIES_VALUE_TYPE_LONGITUDE = vt(0xc690e865);
  public static final GUID ID_SERIES_VALUE_TYPE_POLARITY = vt(0xc690e866);
  public static final GUID ID_SERIES_VALUE_TYPE_ELLIPSE = vt(0xc690e867);
  public static final GUID ID_SERIES_VALUE_TYPE_BINID = vt(0xc690e869);
  public static final GUID ID_SERIES_VALUE_TYPE_BINHIGH = vt(0xc690e86a);
  public static final GUID ID_SERIES_VALUE_TYPE_BINLOW = vt(0xc690e86b);
  public static final GUID ID_SERIES_VALUE_TYPE_XBINHIGH = vt(0xc690e86c);
  public static final GUID ID_SERIES_VALUE_TYPE_XBINLOW = vt(0xc690e86d);
  public static final GUID ID_SERIES_VALUE_TYPE_YBINHIGH = vt(0xc690e86e);
  public static final GUID ID_SERIES_VALUE_TYPE_YBINLOW = vt(0xc690e86f);
  public static final GUID ID_SERIES_VALUE_TYPE_COUNT = vt(0xc690e870);
  public static final GUID ID_SERIES_VALUE_TYPE_TRANSITION = new GUID(0x5369c260, 0xc347, 0x11d2, 0x92, 0x3f, 0x00, 0x10, 0x4b, 0x2b, 0x84, 0xb1);
  public static final GUID ID_SERIES_VALUE_TYPE_PROB = new GUID(0x6763cc71, 0x17d6, 0x11d4, 0x9f, 0x1c, 0x00, 0x20, 0x78, 0xe0, 0xb7, 0x23);
  /**
   * g5 takes three leading arguments and supplies the last eight. The quantity characteristics
   * with 0x336c, 0x11d5 continue this run from 0x72e82a41 to 0x72e82a44.
   */
  public static final GUID ID_SERIES_VALUE_TYPE_INTERVAL = g5(0x72e82a40, 0x336c, 0x11d5);
  public static final GUID ID_SERIES_VALUE_TYPE_STATUS = g5(0xb82b5c82, 0x55c7, 0x11d5);
  public static final GUID ID_SERIES_VALUE_TYPE_P1 = qt(0x67f6af9c);
  public static final GUID ID_SERIES_VALUE_TYPE_P5 = qt(0x67f6af9d);
  public static final GUID ID_SERIES_VALUE_TYPE_P10 = qt(0x67f6af9e);
  public static final GUID ID_SERIES_VALUE_TYPE_P90 = qt(0x67f6af9f);
  /**
   * P95 and P99 come from vt, while P1 to P90 come from qt.
   */
  public static final GUID ID_SERIES_VALUE_TYPE_P95 = vt(0xc690e860);
  public static final GUID ID_SERIES_VALUE_TYPE_P99 = vt(0xc690e861);
  public static final GUID ID_SERIES_VALUE_TYPE_FREQUENCY = vt(0xc690e868);

  // -- tagStorageMethodID (OR-able masks)
  public static final int ID_SERIES_METHOD_VALUES = 0x01;
  /**
   * The storage methods are bit masks meant to be OR-ed, but getNameIntegerID compares whole
   * values: 0x03, VALUES with SCALED, matches no field and gives null.
   */
  public static final int ID_SERIES_METHOD_SCALED = 0x02;
  public static final int ID_SERIES_METHOD_INCREMENT = 0x04;

  // -- tagHintGreekPrefixID
  public static final int ID_GREEK_DONTCARE = 0;
  /**
   * ID_GREEK_NONE is 6 and ID_GREEK_DONTCARE is 0; they are distinct values with distinct names.
   */
  public static final int ID_GREEK_FEMTO = 1;
  public static final int ID_GREEK_PICO = 2;
  public static final int ID_GREEK_NANO = 3;
  public static final int ID_GREEK_MICRO = 4;
  public static final int ID_GREEK_MILLI = 5;
  public static final int ID_GREEK_NONE = 6;
  public static final int ID_GREEK_KILO = 7;
  public static final int ID_GREEK_MEGA = 8;
  public static final int ID_GREEK_GIGA = 9;
  public static final int ID_GREEK_TERA = 10;

  // -- tagHintDefaultDisplayID
  public static final int ID_DEFAULT_DONTCARE = 0;
  /**
   * Integer-valued display hints, resolved by exact value among the ID_DEFAULT_ fields.
   */
  public static final int ID_DEFAULT_MAG = 1;
  public static final int ID_DEFAULT_ANG = 2;
  public static final int ID_DEFAULT_REAL = 3;
  public static final int ID_DEFAULT_IMAG = 4;
  public static final int ID_DEFAULT_RX = 5;

  // -- tagTriggerMethodID
  public static final int ID_TRIGGER_METH_NONE = 0;
  public static final int ID_TRIGGER_METH_CHANNEL = 1;
  public static final int ID_TRIGGER_METH_PERIODIC = 2;
  public static final int ID_TRIGGER_METH_EXTERNAL = 3;
  public static final int ID_TRIGGER_METH_PERIODIC_STATS = 4;

  // -- tagQuantityCharacteristicID
  public static final GUID ID_QC_NONE = qc(0xa6b31adf);
  /**
   * qc supplies every argument after the first, so qc(0xa6b31adf) is new GUID(0xa6b31adf, 0xb451,
   * 0x11d1, 0xae, 0x17, 0x00, 0x60, 0x08, 0x3a, 0x26, 0x28). The declaration order of these fields
   * does not follow their values.
   */
  public static final GUID ID_QC_INSTANTANEOUS = qc(0xa6b31add);
  public static final GUID ID_QC_SPECTRA = qc(0xa6b31ae9);
  public static final GUID ID_QC_PEAK = qc(0xa6b31ae2);
  public static final GUID ID_QC_RMS = qc(0xa6b31ae5);
  public static final GUID ID_QC_HRMS = qc(0xa6b31adc);
  /**
   * qc2 is a second fixed tail, used by ID_QC_FREQUENCY and by part of the demand and integral
   * characteristics.
   */
  public static final GUID ID_QC_FREQUENCY = qc2(0x07ef68af);
  public static final GUID ID_QC_TOTAL_THD = qc(0xa6b31aec);
  public static final GUID ID_QC_EVEN_THD = qc(0xa6b31ad4);
  public static final GUID ID_QC_ODD_THD = qc(0xa6b31ae0);
  public static final GUID ID_QC_CREST_FACTOR = qc(0xa6b31ad2);
  public static final GUID ID_QC_FORM_FACTOR = qc(0xa6b31adb);
  public static final GUID ID_QC_ARITH_SUM = qc(0xa6b31ad0);
  public static final GUID ID_QC_S0S1 = qc(0xa6b31ae7);
  public static final GUID ID_QC_S2S1 = qc(0xa6b31ae8);
  public static final GUID ID_QC_SPOS = qc(0xa6b31aea);
  /**
   * Written in full because this tail fits no helper.
   */
  public static final GUID ID_QC_SNEG = new GUID(0xd71a4b91, 0x3c92, 0x11d4, 0x9f, 0x2c, 0x00, 0x20, 0x78, 0xe0, 0xb7, 0x23);
  public static final GUID ID_QC_SZERO = new GUID(0xd71a4b92, 0x3c92, 0x11d4, 0x9f, 0x2c, 0x00, 0x20, 0x78, 0xe0, 0xb7, 0x23);
  public static final GUID ID_QC_AVG_IMBAL = qc(0xa6b31ad1);
  /**
   * g5 with 0x2aa5, 0x11d5; this run continues in ID_QC_TIF_RMS and ID_QC_TDD further down, and
   * its members differ only in the first word.
   */
  public static final GUID ID_QC_TOTAL_THD_RMS = g5(0xf3d216e0, 0x2aa5, 0x11d5);
  public static final GUID ID_QC_ODD_THD_RMS = g5(0xf3d216e1, 0x2aa5, 0x11d5);
  public static final GUID ID_QC_EVEN_THD_RMS = g5(0xf3d216e2, 0x2aa5, 0x11d5);
  public static final GUID ID_QC_TID = g5(0xf3d216e3, 0x2aa5, 0x11d5);
  public static final GUID ID_QC_TID_RMS = g5(0xf3d216e4, 0x2aa5, 0x11d5);
  public static final GUID ID_QC_IHRMS = g5(0xf3d216e5, 0x2aa5, 0x11d5);
  public static final GUID ID_QC_SPECTRA_HGROUP = new GUID(0x53be6ba8, 0x0789, 0x455b, 0x9a, 0x95, 0xda, 0x12, 0x86, 0x83, 0xdd, 0xa7);
  public static final GUID ID_QC_SPECTRA_IGROUP = new GUID(0x5e51e006, 0x9c95, 0x4c5e, 0x87, 0x8f, 0x7c, 0xa8, 0x7c, 0x0d, 0x2a, 0x0e);
  public static final GUID ID_QC_TIF = qc(0xa6b31aeb);
  public static final GUID ID_QC_FLKR_MAG_AVG = qc(0xa6b31ad6);
  public static final GUID ID_QC_FLKR_MAX_DVV = qc(0xa6b31ad8);
  public static final GUID ID_QC_FLKR_FREQ_MAX = qc(0xa6b31ad5);
  public static final GUID ID_QC_FLKR_MAG_MAX = qc(0xa6b31ad7);
  public static final GUID ID_QC_FLKR_WGT_AVG = qc(0xa6b31ada);
  public static final GUID ID_QC_FLKR_SPECTRUM = qc(0xa6b31ad9);
  /**
   * Another g5 run, with 0x71ca, 0x11d4.
   */
  public static final GUID ID_QC_FLKR_PST = g5(0x515bf320, 0x71ca, 0x11d4);
  public static final GUID ID_QC_FLKR_PLT = g5(0x515bf321, 0x71ca, 0x11d4);
  public static final GUID ID_QC_TIF_RMS = g5(0xf3d216e6, 0x2aa5, 0x11d5);
  /**
   * Full GUIDs whose words match no helper's family.
   */
  public static final GUID ID_QC_FLKR_PLTSLIDE = new GUID(0x2257ec05, 0x06ea, 0x4709, 0xb4, 0x3a, 0x0c, 0x00, 0x53, 0x4d, 0x55, 0x4a);
  public static final GUID ID_QC_FLKR_PILPF = new GUID(0x4d693eec, 0x5d1d, 0x4531, 0x99, 0x3a, 0x79, 0x3b, 0x53, 0x56, 0xc6, 0x3d);
  public static final GUID ID_QC_FLKR_PIMAX = new GUID(0x126de61c, 0x6691, 0x4d16, 0x8f, 0xdf, 0x46, 0x48, 0x2b, 0xca, 0x46, 0x94);
  public static final GUID ID_QC_FLKR_PIROOT = new GUID(0xe065b621, 0xffdb, 0x4598, 0x93, 0x30, 0x4d, 0x09, 0x35, 0x39, 0x88, 0xb6);
  public static final GUID ID_QC_FLKR_PIROOTLPF = new GUID(0x7d11f283, 0x1ce7, 0x4e58, 0x8a, 0xf0, 0x79, 0x04, 0x87, 0x93, 0xb8, 0xa7);
  public static final GUID ID_QC_IT = qc(0xa6b31ade);
  public static final GUID ID_QC_RMS_DEMAND = qc2(0x07ef68a0);
  public static final GUID ID_QC_ANSI_TDF = new GUID(0x8786ca10, 0x9113, 0x11d3, 0xb9, 0x30, 0x00, 0x50, 0xda, 0x2b, 0x1f, 0x4d);
  public static final GUID ID_QC_K_FACTOR = new GUID(0x8786ca11, 0x9113, 0x11d3, 0xb9, 0x30, 0x00, 0x50, 0xda, 0x2b, 0x1f, 0x4d);
  public static final GUID ID_QC_TDD = g5(0xf3d216e7, 0x2aa5, 0x11d5);
  /**
   * Consecutive with ID_SERIES_VALUE_TYPE_INTERVAL, g5(0x72e82a40, 0x336c, 0x11d5), and with the
   * P, Q and S peak demands; the first word alone keeps them apart.
   */
  public static final GUID ID_QC_RMS_PEAK_DEMAND = g5(0x72e82a44, 0x336c, 0x11d5);
  public static final GUID ID_QC_P = qc(0xa6b31ae1);
  public static final GUID ID_QC_Q = qc(0xa6b31ae4);
  public static final GUID ID_QC_S = qc(0xa6b31ae6);
  public static final GUID ID_QC_PF = qc(0xa6b31ae3);
  public static final GUID ID_QC_DF = qc(0xa6b31ad3);
  public static final GUID ID_QC_P_DEMAND = qc2(0x07ef68a1);
  public static final GUID ID_QC_Q_DEMAND = qc2(0x07ef68a2);
  public static final GUID ID_QC_S_DEMAND = qc2(0x07ef68a3);
  public static final GUID ID_QC_DF_DEMAND = qc2(0x07ef68a4);
  public static final GUID ID_QC_PF_DEMAND = qc2(0x07ef68a5);
  public static final GUID ID_QC_P_PRED_DEMAND = g5(0x672d0305, 0x7810, 0x11d4);
  public static final GUID ID_QC_Q_PRED_DEMAND = g5(0x672d0306, 0x7810, 0x11d4);
  public static final GUID ID_QC_S_PRED_DEMAND = g5(0x672d0307, 0x7810, 0x11d4);
  public static final GUID ID_QC_P_CO_Q_DEMAND = g5(0x672d030a, 0x7810, 0x11d4);
  public static final GUID ID_QC_P_CO_S_DEMAND = g5(0x672d030b, 0x7810, 0x11d4);
  public static final GUID ID_QC_Q_CO_P_DEMAND = g5(0x672d030d, 0x7810, 0x11d4);
  public static final GUID ID_QC_Q_CO_S_DEMAND = g5(0x672d030e, 0x7810, 0x11d4);
  public static final GUID ID_QC_DF_CO_S_DEMAND = qc2(0x07ef68ad);
  public static final GUID ID_QC_PF_CO_S_DEMAND = qc2(0x07ef68ae);
  public static final GUID ID_QC_PF_CO_P_DEMAND = g5(0x672d0308, 0x7810, 0x11d4);
  public static final GUID ID_QC_PF_CO_Q_DEMAND = g5(0x672d0309, 0x7810, 0x11d4);
  public static final GUID ID_QC_ANGLE_FUND = g5(0x672d030f, 0x7810, 0x11d4);
  public static final GUID ID_QC_Q_FUND = g5(0x672d0310, 0x7810, 0x11d4);
  public static final GUID ID_QC_PF_VECTOR = g5(0x672d0311, 0x7810, 0x11d4);
  public static final GUID ID_QC_DF_VECTOR = g5(0x672d0312, 0x7810, 0x11d4);
  public static final GUID ID_QC_S_VECTOR = g5(0x672d0314, 0x7810, 0x11d4);
  public static final GUID ID_QC_S_VECTOR_FUND = g5(0x672d0315, 0x7810, 0x11d4);
  public static final GUID ID_QC_S_FUND = g5(0x672d0316, 0x7810, 0x11d4);
  public static final GUID ID_QC_S_CO_P_DEMAND = g5(0x672d0317, 0x7810, 0x11d4);
  public static final GUID ID_QC_S_CO_Q_DEMAND = g5(0x672d0318, 0x7810, 0x11d4);
  public static final GUID ID_QC_PF_ARITH = g5(0x1c39fb00, 0xa6aa, 0x11d4);
  public static final GUID ID_QC_DF_ARITH = g5(0x1c39fb01, 0xa6aa, 0x11d4);
  public static final GUID ID_QC_S_ARITH = g5(0x1c39fb02, 0xa6aa, 0x11d4);
  public static final GUID ID_QC_S_ARITH_FUND = g5(0x1c39fb03, 0xa6aa, 0x11d4);
  public static final GUID ID_QC_S_PEAK_DEMAND = g5(0x72e82a43, 0x336c, 0x11d5);
  public static final GUID ID_QC_Q_PEAK_DEMAND = g5(0x72e82a42, 0x336c, 0x11d5);
  public static final GUID ID_QC_P_PEAK_DEMAND = g5(0x72e82a41, 0x336c, 0x11d5);
  /**
   * The 0xb82b5c8x run also holds ID_SERIES_VALUE_TYPE_STATUS at 0xb82b5c82 and ID_QC_STATUS at
   * 0xb82b5c83.
   */
  public static final GUID ID_QC_P_HARMONIC = g5(0xb82b5c80, 0x55c7, 0x11d5);
  public static final GUID ID_QC_P_HARMONIC_UNSIGNED = g5(0xb82b5c81, 0x55c7, 0x11d5);
  public static final GUID ID_QC_P_FUND = new GUID(0x1cdda475, 0x1ebb, 0x42d8, 0x80, 0x87, 0xd0, 0x1b, 0x0b, 0x5c, 0xfa, 0x97);
  public static final GUID ID_QC_P_INTG = qc2(0x07ef68a6);
  public static final GUID ID_QC_P_INTG_POS = qc2(0x07ef68a7);
  public static final GUID ID_QC_P_INTG_POS_FUND = g5(0x672d0300, 0x7810, 0x11d4);
  public static final GUID ID_QC_P_INTG_NEG = qc2(0x07ef68a8);
  public static final GUID ID_QC_P_INTG_NEG_FUND = g5(0x672d0301, 0x7810, 0x11d4);
  public static final GUID ID_QC_Q_INTG = qc2(0x07ef68a9);
  public static final GUID ID_QC_Q_INTG_POS = qc2(0x07ef68aa);
  public static final GUID ID_QC_Q_INTG_POS_FUND = g5(0x672d0303, 0x7810, 0x11d4);
  public static final GUID ID_QC_Q_INTG_NEG_FUND = g5(0x672d0304, 0x7810, 0x11d4);
  public static final GUID ID_QC_Q_INTG_NEG = qc2(0x07ef68ab);
  public static final GUID ID_QC_S_INTG = qc2(0x07ef68ac);
  public static final GUID ID_QC_S_INTG_FUND = g5(0x672d0313, 0x7810, 0x11d4);
  public static final GUID ID_QC_P_IVL_INTG = g5(0xf098a9a0, 0x3ee4, 0x11d5);
  public static final GUID ID_QC_P_IVL_INTG_POS = g5(0xf098a9a1, 0x3ee4, 0x11d5);
  public static final GUID ID_QC_P_IVL_INTG_POS_FUND = g5(0xf098a9a2, 0x3ee4, 0x11d5);
  public static final GUID ID_QC_P_IVL_INTG_NEG = g5(0xf098a9a3, 0x3ee4, 0x11d5);
  public static final GUID ID_QC_P_IVL_INTG_NEG_FUND = g5(0xf098a9a4, 0x3ee4, 0x11d5);
  public static final GUID ID_QC_Q_IVL_INTG = g5(0xf098a9a5, 0x3ee4, 0x11d5);
  public static final GUID ID_QC_Q_IVL_INTG_POS = g5(0xf098a9a6, 0x3ee4, 0x11d5);
  public static final GUID ID_QC_Q_IVL_INTG_POS_FUND = g5(0xf098a9a7, 0x3ee4, 0x11d5);
  public static final GUID ID_QC_Q_IVL_INTG_NEG_FUND = g5(0xf098a9a8, 0x3ee4, 0x11d5);
  public static final GUID ID_QC_Q_IVL_INTG_NEG = g5(0xf098a9a9, 0x3ee4, 0x11d5);
  public static final GUID ID_QC_S_IVL_INTG = g5(0xf098a9aa, 0x3ee4, 0x11d5);
  public static final GUID ID_QC_S_IVL_INTG_FUND = g5(0xf098a9ab, 0x3ee4, 0x11d5);
  /**
   * qc3 builds these five, whose first words run from 0xd347ba61 to 0xd347ba65 out of declaration
   * order.
   */
  public static final GUID ID_QC_DAXISFIELD = qc3(0xd347ba65);
  public static final GUID ID_QC_QAXIS = qc3(0xd347ba64);
  public static final GUID ID_QC_ROTATIONAL = qc3(0xd347ba62);
  public static final GUID ID_QC_DAXIS = qc3(0xd347ba63);
  public static final GUID ID_QC_LINEAR = qc3(0xd347ba61);
  public static final GUID ID_QC_TRANSFERFUNC = g5(0x5202bd07, 0x245c, 0x11d5);
  public static final GUID ID_QC_STATUS = g5(0xb82b5c83, 0x55c7, 0x11d5);

  // -- tagQuantityMeasuredID
  public static final int ID_QM_NONE = 0;
  /**
   * Resolved through tagQuantityMeasuredID with the ID_QM_ prefix; 1, for example, is
   * ID_QM_VOLTAGE here but ID_PHASE_AN under tagPhaseID.
   */
  public static final int ID_QM_VOLTAGE = 1;
  public static final int ID_QM_CURRENT = 2;
  public static final int ID_QM_POWER = 3;
  public static final int ID_QM_ENERGY = 4;
  public static final int ID_QM_TEMPERATURE = 5;
  public static final int ID_QM_PRESSURE = 6;
  public static final int ID_QM_CHARGE = 7;
  public static final int ID_QM_EFIELD = 8;
  public static final int ID_QM_MFIELD = 9;
  public static final int ID_QM_VELOCITY = 10;
  public static final int ID_QM_BEARING = 11;
  public static final int ID_QM_FORCE = 12;
  public static final int ID_QM_TORQUE = 13;
  public static final int ID_QM_POSITION = 14;
  public static final int ID_QM_FLUXLINKAGE = 15;
  public static final int ID_QM_FLUXDENSITY = 16;
  public static final int ID_QM_STATUS = 17;

  // The standard's GUIDs share their tails by family; these build them from the leading words.
  private static GUID tag1(int d1) {
    // tag1 supplies every argument after the first; tag2 below keeps the same last nine but lets
    // the second word vary.
    return new GUID(d1, 0xf1c3, 0x11cf, 0x9d, 0x89, 0x00, 0x80, 0xc7, 0x2e, 0x70, 0xa3);
  }

  /**
   * ds, qt and vt build on this helper, each with its own second word.
   */
  private static GUID tag2(int d1, int d2) {
    return new GUID(d1, d2, 0x11cf, 0x9d, 0x89, 0x00, 0x80, 0xc7, 0x2e, 0x70, 0xa3);
  }

  /**
   * Supplies everything after the first word, with a tail unlike the one tag1 and tag2 share.
   */
  private static GUID tag3(int d1) {
    return new GUID(d1, 0x2bd0, 0x11d2, 0xae, 0x42, 0x00, 0x60, 0x08, 0x3a, 0x26, 0x28);
  }

  /**
   * ds, qt and vt are tag2 with a set second word: 0xf747, 0xf753 and 0xf755 respectively.
   */
  private static GUID ds(int d1) {
    return tag2(d1, 0xf747);
  }

  private static GUID qt(int d1) {
    return tag2(d1, 0xf753);
  }

  private static GUID vt(int d1) {
    return tag2(d1, 0xf755);
  }

  /**
   * qc, qc2 and qc3 each supply all ten trailing arguments of their family.
   */
  private static GUID qc(int d1) {
    return new GUID(d1, 0xb451, 0x11d1, 0xae, 0x17, 0x00, 0x60, 0x08, 0x3a, 0x26, 0x28);
  }

  private static GUID qc2(int d1) {
    return new GUID(d1, 0x9ff5, 0x11d2, 0xb3, 0x0b, 0x00, 0x60, 0x08, 0xb3, 0x71, 0x83);
  }

  private static GUID qc3(int d1) {
    return new GUID(d1, 0xe34c, 0x11d4, 0x82, 0xd9, 0x00, 0xe0, 0x98, 0x72, 0xa0, 0x94);
  }

  /**
   * Takes three leading arguments and supplies the final eight.
   */
  private static GUID g5(int d1, int d2, int d3) {
    return new GUID(d1, d2, d3, 0xa4, 0xb3, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00);
  }

  /**
   * The GUID or Integer constant of that name, else null.
   */
  public static Object getField(String name) {
    // Class.getField finds only public fields, so only the constants are reachable by name. An
    // unknown name throws NoSuchFieldException and a null name NullPointerException, and both come
    // back as null.
    try {
      Field f = pqdif_const.class.getField(name);
      // A static field is read with a null receiver; int fields come back boxed as Integer, which
      // is what getNameIntegerID compares against. A public instance field gives null.
      return Modifier.isStatic(f.getModifiers()) ? f.get(null) : null;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Name of the GUID constant with that value; an unknown GUID gives its text form.
   */
  public static String getNameGUID(GUID guid) {
    // null is answered with null before any scan.
    if (guid == null) {
      return null;
    }
    // Scans every public field, integer ones included; those fail the GUID test. Each call walks
    // the whole list and reads each value again by name.
    for (Field f : pqdif_const.class.getFields()) {
      Object v = getField(f.getName());
      if (v instanceof GUID && guid.equals((GUID) v)) {
        return f.getName();
      }
    }
    // No field matched, so GUID.toString gives the text form instead.
    return guid.toString();
  }

  /**
   * Name of value within the ID family of tag, or null when the tag has no integer family or no
   * ID in it has that value.
   */
  public static String getNameIntegerID(GUID tag, int value) {
    // tag is dereferenced by equals, so a null tag throws NullPointerException. Nine tags have
    // integer families; any other tag, including GUID-valued ones such as tagQuantityTypeID,
    // leaves prefix null.
    String prefix = null;
    if (tag.equals(tagPhaseID)) prefix = "ID_PHASE_";
    else if (tag.equals(tagQuantityMeasuredID)) prefix = "ID_QM_";
    else if (tag.equals(tagQuantityUnitsID)) prefix = "ID_QU_";
    else if (tag.equals(tagStorageMethodID)) prefix = "ID_SERIES_METHOD_";
    else if (tag.equals(tagTriggerMethodID)) prefix = "ID_TRIGGER_METH_";
    else if (tag.equals(tagHintGreekPrefixID)) prefix = "ID_GREEK_";
    else if (tag.equals(tagHintDefaultDisplayID)) prefix = "ID_DEFAULT_";
    else if (tag.equals(tagCompressionStyleID)) prefix = "ID_COMP_STYLE_";
    else if (tag.equals(tagCompressionAlgorithmID)) prefix = "ID_COMP_ALG_";
    if (prefix == null) {
      return null;
    }
    for (Field f : pqdif_const.class.getFields()) {
      // Boxing value lets equals compare it with the Integer that getField returns. For example,
      // tagQuantityUnitsID with 6 gives the prefix ID_QU_ and returns ID_QU_VOLTS.
      if (f.getName().startsWith(prefix) && Integer.valueOf(value).equals(getField(f.getName()))) {
        return f.getName();
      }
    }
    // No field of the family has that exact value.
    return null;
  }

  public static String getNameIntegerID(GUID tag, Integer value) {
    // A null Integer gives null instead of being unboxed.
    return (value == null) ? null : getNameIntegerID(tag, value.intValue());
  }
}
