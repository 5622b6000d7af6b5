/*
 * Names the storage streams, event kinds and measured-quantity keys shared across the query code
 * as string constants, plus arrays that group storers for selection. Quantity keys have four
 * dotted parts, and a part may be empty, as in "EVENTSTART..MAG.INST". As interface fields, all of
 * them are implicitly public, static and final.
 */
package com.melvanix.pq.query.configs;

public interface CommonParameters
{
  // @formatter:off

  String STORER_CYCLE_AWAVES  ="Storer.Cycle.AnalogWave";
  /**
   * Each Derived name is its base name with ".Derived" appended, and none of the grouping arrays
   * below contains a Derived name.
   */
  String STORER_CYCLE_AWAVES_DERIVED = "Storer.Cycle.AnalogWave.Derived";

  String STORER_CYCLE_DWAVES  ="Storer.Cycle.DigitalWave";

  String STORER_CYCLE_ESSENTIAL     = "Storer.Cycle.Essential";

  String STORER_CYCLE_PEAKINFO      = "Storer.Cycle.PeakInfo";

  String STORER_CYCLE_RMS           = "Storer.Cycle.RMS";
  String STORER_CYCLE_RMS_DERIVED   = "Storer.Cycle.RMS.Derived";

  /**
   * Averaged along 3 seconds
   */
  String   STORER_SEC3 =             "Storer.Sec3.AveParams";
  /**
   * The three-second streams cover averaged parameters and voltage and current harmonics, each
   * with a Derived twin.
   */
  String   STORER_SEC3_DERIVED =     "Storer.Sec3.AveParams.Derived";
  String   STORER_SEC3_VHARMS =       "Storer.Sec3.AveVHarms";
  String   STORER_SEC3_VHARMS_DERIVED = "Storer.Sec3.AveVHarms.Derived";
  String   STORER_SEC3_IHARMS = "Storer.Sec3.AveIHarms";
  String   STORER_SEC3_IHARMS_DERIVED = "Storer.Sec3.AveIHarms.Derived";

  /**
   * Frequency is the only quantity with a ten-second stream.
   */
  String   STORER_SEC10_FREQUENCY = "Storer.Sec10.Frequency";

  /**
   * The MIN10 constants map to names under "Storer.Trend", and the MINMAX ones have no Derived
   * twin.
   */
  String STORER_MIN10_BASIC =        "Storer.Trend.AveParams";
  String STORER_MIN10_BASIC_DERIVED = "Storer.Trend.AveParams.Derived";
  String STORER_MIN10_VHARMS =       "Storer.Trend.AveVHarms";
  String STORER_MIN10_VHARMS_DERIVED = "Storer.Trend.AveVHarms.Derived";
  String STORER_MIN10_IHARMS =       "Storer.Trend.AveIHarms";
  String STORER_MIN10_IHARMS_DERIVED = "Storer.Trend.AveIHarms.Derived";
  String STORER_MIN10_BASIC_MINMAX = "Storer.Trend.MinmaxParams";
  String STORER_MIN10_VHARMS_MINMAX = "Storer.Trend.MinmaxVHarms";
  String STORER_MIN10_IHARMS_MINMAX = "Storer.Trend.MinmaxIHarms";

  String EVENT_SYSTEM =               "Event.System";
  /**
   * Numbered event kinds run from .0 up to .2 or .3 depending on the kind; for example, dips stop
   * at .2 and transients at .3.
   */
  String EVENT_DIP_0 =                "Event.Dip.0";
  String EVENT_DIP_1 =                "Event.Dip.1";
  String EVENT_DIP_2 =                "Event.Dip.2";
  String EVENT_TRANSIENT_0 =          "Event.Impulse.0";
  String EVENT_TRANSIENT_1 =          "Event.Impulse.1";
  String EVENT_TRANSIENT_2 =          "Event.Impulse.2";
  String EVENT_TRANSIENT_3 =          "Event.Impulse.3";
  String EVENT_PHASEJUMP =            "Event.PhaseJump";
  String EVENT_TIMER =                "Event.Timer";
  String EVENT_USER =                 "Event.Manual";
  String EVENT_RVC_0 =                "Event.RVC.0";
  String EVENT_RVC_1 =                "Event.RVC.1";
  String EVENT_RVC_2 =                "Event.RVC.2";
  String EVENT_RVC_3 =                "Event.RVC.3";
  String EVENT_RCC_0 =                "Event.RCC.0";
  String EVENT_RCC_1 =                "Event.RCC.1";
  String EVENT_RCC_2 =                "Event.RCC.2";
  String EVENT_RCC_3 =                "Event.RCC.3";
  String EVENT_INRUSH_0 =             "Event.CurrentInrush.0";
  String EVENT_INRUSH_1 =             "Event.CurrentInrush.1";
  String EVENT_INRUSH_2 =             "Event.CurrentInrush.2";
  String EVENT_INRUSH_3 =             "Event.CurrentInrush.3";
  String EVENT_MAINSSIGNAL_0 =        "Event.MainsSignal.0";
  String EVENT_MAINSSIGNAL_1 =        "Event.MainsSignal.1";
  String EVENT_MAINSSIGNAL_2 =        "Event.MainsSignal.2";
  String EVENT_LOGICCHANGE =          "Event.Digital";
  String EVENT_THD_0 =          "Event.THD.0";
  String EVENT_THD_1 =          "Event.THD.1";
  String EVENT_THD_2 =          "Event.THD.2";
  String EVENT_FREQUENCY = "Event.Frequency";


  /**
   * Lists three cycle storers followed by every EVENT_ constant above, so a new event constant
   * must be added here to belong to this group.
   */
  String[] STORERS_EVENTS_WITH_RMSCYCLETRENDS = new String[]{
    STORER_CYCLE_ESSENTIAL,STORER_CYCLE_RMS, STORER_CYCLE_PEAKINFO,
    EVENT_SYSTEM, EVENT_USER, EVENT_FREQUENCY,
    EVENT_DIP_0, EVENT_DIP_1, EVENT_DIP_2,
    EVENT_TRANSIENT_0, EVENT_TRANSIENT_1, EVENT_TRANSIENT_2, EVENT_TRANSIENT_3,
    EVENT_INRUSH_0, EVENT_INRUSH_1, EVENT_INRUSH_2, EVENT_INRUSH_3,
    EVENT_MAINSSIGNAL_0, EVENT_MAINSSIGNAL_1, EVENT_MAINSSIGNAL_2,
    EVENT_RVC_0, EVENT_RVC_1, EVENT_RVC_2, EVENT_RVC_3,
    EVENT_RCC_0, EVENT_RCC_1, EVENT_RCC_2, EVENT_RCC_3,
    EVENT_THD_0, EVENT_THD_1, EVENT_THD_2,
    EVENT_LOGICCHANGE, EVENT_PHASEJUMP, EVENT_TIMER
  };
  /**
   * Neither wave storer appears in the cycle trend group above, so waveforms are selected
   * separately.
   */
  String[] STORERS_WAVEFORMS = new String[]{STORER_CYCLE_AWAVES,STORER_CYCLE_DWAVES};
  String[] STORERS_TRENDS = new String[]{STORER_MIN10_BASIC, STORER_MIN10_BASIC_MINMAX};
  /**
   * The detail trends cover the SEC3 averages and the SEC10 frequency, while the SEC3 harmonics go
   * to the harmonic groups below.
   */
  String[] STORERS_DETAILTRENDS = new String[]{STORER_SEC10_FREQUENCY,STORER_SEC3};
  /**
   * Each harmonic group pairs the MIN10 average and min/max trends with the SEC3 average.
   */
  String[] STORERS_VHARMS = new String[]{STORER_MIN10_VHARMS,STORER_MIN10_VHARMS_MINMAX,STORER_SEC3_VHARMS};
  String[] STORERS_IHARMS = new String[]{STORER_MIN10_IHARMS,STORER_MIN10_IHARMS_MINMAX,STORER_SEC3_IHARMS};

  /**
   * These keys have an empty second part; they mark event start and end times and the conformance
   * flag.
   */
  String STARTTIME_EVENT = "EVENTSTART..MAG.INST";
  String ENDTIME_EVENT =   "EVENTEND..MAG.INST";
  String IEC_FLAGGING =    "IECCONFORMANCE..FLAG.BOOL";

  String V_PERC_DECLARED = "ABSREGUL.ALL.MAG.RMS";
  String FUND_V = "V.1.MAG.RMS";
  String FUND_VANGLE = "V.1.ANG.AVE";
  String FUND_I = "I.1.MAG.RMS";
  String FUND_IANGLE = "I.1.ANG.AVE";
  String FUND_WATTS = "S.1.RE.AVE";
  String FUND_VARS = "S.1.IM.AVE";
  String VRMS = "V.ALL.MAG.RMS";
  String IRMS = "I.ALL.MAG.RMS";
  String WATTS = "P.ALL.MAG.AVE";
  String VARS = "Q.ALL.MAG.AVE";
  String VA = "S.ALL.MAG.AVE";
  String DISTORTION_WATTS = "DPOWER.ALL.MAG.AVE";
  String VUNBALANCE = "VUNBALANCE.1.MAG.RMS";
  String IUNBALANCE = "IUNBALANCE.1.MAG.RMS";
  String VTHD = "VTHD.ALL.MAG.RMS";
  String VTHD_ODD = "VTHD.ODD.MAG.RMS";
  String VTHD_EVEN = "VTHD.EVEN.MAG.RMS";
  String VTHD_INTER = "VTHD.INTER.MAG.RMS";
  String ITHD = "ITHD.ALL.MAG.RMS";
  String ITHD_ODD = "ITHD.ODD.MAG.RMS";
  String ITHD_EVEN = "ITHD.EVEN.MAG.RMS";
  String ITHD_INTER = "ITHD.INTER.MAG.RMS";
  String VFUND_IM = "V.1.IM.RMS";
  String VFUND_RE = "V.1.RE.RMS";
  String IFUND_IM = "I.1.IM.RMS";
  String IFUND_RE = "I.1.RE.RMS";
  String FREQUENCY = "FREQ.1.MAG.AVE";
  String FLICKER_PST = "VPST.ALL.MAG.AVE";
  String CREST_FACTOR = "CRESTFACTOR.ALL.MAG.RMS";

  /**
   * Prefix and postfix wrap a middle part: with 3 between them, the key becomes
   * "RELREGUL.3.MAG.RMS".
   */
  String V_HARMONIC_PERC_PREFIX = "RELREGUL.";
  String V_HARMONIC_PERC_POSTFIX = ".MAG.RMS";
  /**
   * Several TOTAL keys reuse the first three parts of an AVE key above and change only the last,
   * as "P.ALL.MAG.AVE" becomes "P.ALL.MAG.TOTAL".
   */
  String WATTS_TOTAL = "P.ALL.MAG.TOTAL";
  String VA_TOTAL = "S.ALL.MAG.TOTAL";
  String VARS_TOTAL = "Q.ALL.MAG.TOTAL";
  String PF_3PH = "S.ALL.PF.TOTAL";
  String FUND_WATTS_TOTAL = "S.1.RE.TOTAL";
  String FUND_VA_TOTAL = "S.1.MAG.TOTAL";
  String FUND_VARS_TOTAL = "S.1.IM.TOTAL";
  String FUND_PF_3PH = "S.1.PF.TOTAL";
  /**
   * V_WAVEFORM and WAVE_V hold the same string, as do I_WAVEFORM and WAVE_I, so either name
   * selects the same key.
   */
  String V_WAVEFORM = "V.ALL.MAG.INST";
  String I_WAVEFORM = "I.ALL.MAG.INST";
  String VPEAK_WAVEFORM = "VPEAK.ALL.MAG.INST";
  String TIME_PERIOD ="PERIOD..MAG.ACCUM";
  String SEC3_NUMCYCLES = "CYCLECOUNT..MAG.ACCUM";
  String SEC3_FLICKER ="VFLICKER.ALL.MAG.INST";
  String WAVE_V = "V.ALL.MAG.INST";
  String WAVE_I = "I.ALL.MAG.INST";


}
