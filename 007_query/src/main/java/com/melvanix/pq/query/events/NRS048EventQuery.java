package com.melvanix.pq.query.events;

import com.melvanix.ctdatstore.CtdatFileRef;
import com.melvanix.ctdatstore.ExtractEvents;
import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatEvent;
import com.melvanix.pq.query.configs.ConfigSettingsParser;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.standards.EventClass;
import com.melvanix.pq.standards.NRS048_1996_Standard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Parses QMap data for event records and re-encodes them as RecordedEvent
 * objects, which include a lot more information than a basic QMap event record.
 */
public class NRS048EventQuery {

	/**
	 * Only unrecognised events are logged here, at debug level. Rejected dates are logged as
	 * warnings.
	 */
	private static final Logger LOG = Logger.getLogger(NRS048EventQuery.class);


	private ICtdatStore dataSource;
	private ExtractEvents query;


	/**
	 * Plug me in to a data source.
	 */
	public NRS048EventQuery(ICtdatStore ds) {
		dataSource = ds;
		// Set up the factories in a chain of responsibility, with the order of
		// evaluation determining the precedence of event recognition.
		factories = new BaseRecordedEventFactory[]{
		// N.B.The order of evaluation is key - first come first served
				new LogicChangeEventFactory(ds),
				new DipFactory(ds), // Registered between logic inputs and other
									// types to get precedence
				new TransientFactory(ds), new RCCEventFactory(ds), new RVCEventFactory(ds), new THDEventFactory(ds),
				new InrushEventFactory(ds),
				new FrequencyEventFactory(ds), new RecorderEventFactory(ds),
				new TimerEventFactory(ds), new UserEventFactory(ds) };

	}

	private BaseRecordedEventFactory[] factories;


	/**
	 * Issue a query on the time interval.
	 * 
	 * @return recognised events, sorted by time
	 */
	public List<RecordedEvent> runQuery(IntervalAtPosition queryData) {
		// A new extractor is built for every query. The factories are reused and are pointed at a
		// new result list each time.
		query = new ExtractEvents(dataSource);

		List<RecordedEvent> eventList = new ArrayList<RecordedEvent>();
		// Plug in factories
		for (int i = 0; i < factories.length; i++) {
			factories[i].setDestination(eventList);
		}
		// Only storers matching the "Event.%" pattern are looked up, bounded by the interval's
		// start and end.
		List<CtdatFileRef> ctdats = dataSource.findCtdatsViaWildcardStorer(
				queryData.getPosition(), "Event.%", queryData.getStartDate(),
				queryData.getEndDate());
		List<CtdatEvent> sourceEvents = query.parseFiles(ctdats,
				queryData.getStartDate(), queryData.getEndDate());
		// This must run before pumping, so that no factory ever sees an out-of-range date or an
		// end before its start.
		removeBadEvents(sourceEvents);
		// Pump each PQMapEvent through the chain of responsibility
		pumpEventsThroughFactories(sourceEvents);
		// Each factory still holds the event it was building. Without this flush, the last event
		// of every type would be missing from the results.
		commitFactoryContents();

		// Sort the results for consumption by higher level code
		Collections.sort(eventList);

		// The list is empty when no files or no acceptable events were found in the interval.
		return eventList;
	}


	private void commitFactoryContents() {
		for (int i = 0; i < factories.length; i++) {
			factories[i].finishWithCurrentEvent();
		}
	}


	/**
	 * The first factory to accept an event consumes it, and later factories never see it.
	 * Reordering the factories array changes which types win. For example, a dip must come before
	 * the RVC and RCC factories to swallow the changes that overlap it.
	 */
	private void pumpEventsThroughFactories(List<CtdatEvent> sourceEvents) {
		for (CtdatEvent sourceEvent : sourceEvents) {
			int f = 0;
			while (f<factories.length && !factories[f].addEvent(sourceEvent)) {
				f++;
			}
			// No factory accepted the event
			if (f == factories.length) {
				LOG.debug("Unparsable event "+sourceEvent);
			}
		}
	}


	/**
	 * Each event is rejected on its first failing check. The start date is checked, then the end
	 * date, then the order of the two, so the order comparison only runs on dates that passed the
	 * range test.
	 */
	private void removeBadEvents(List<CtdatEvent> sourceEvents) {
		Iterator<CtdatEvent> it = sourceEvents.iterator();
		while (it.hasNext()) {
			CtdatEvent sourceEvent = it.next();
			if (!timeOkay(sourceEvent.getStartDate())) {
				LOG.warn("Ignoring event with bad start date: " + sourceEvent);
				it.remove();
			} else if (!timeOkay(sourceEvent.getEndDate())) {
				LOG.warn("Ignoring event with bad end date: " + sourceEvent);
				it.remove();
			} else if (sourceEvent.getEndDate().before(
					sourceEvent.getStartDate())) {
				LOG.warn("Ignoring event with negative duration: "
						+ sourceEvent);
				it.remove();
			}

		}

	}


	/**
	 * Returns true if the start/end dates appear to be within meaningful range.
	 */
	private static boolean timeOkay(Date d) {
		// Both bounds are exclusive, so a date exactly equal to either limit is rejected.
		return d.before(LATEST_VALID_DATE) && d.after(EARLIEST_VALID_DATE);
	}


	/**
	 * Transforms a PQMap logic change event into an auditable event record. The
	 * tricky part here is the description string, which needs to describe what
	 * exactly changed.
	 * 
	 * 
	 */
	static class LogicChangeEventFactory extends BaseRecordedEventFactory {

		public LogicChangeEventFactory(ICtdatStore ds) {
			super(ds);
		}

		@Override
		public boolean addEvent(CtdatEvent sourceEvent) {
			if (sourceEvent.eventStorer.startsWith("Event.Digital")) {
			    return super.addEvent(sourceEvent);
			} 
			return false;
		}

		@Override
		protected void newEvent(CtdatEvent sourceEvent) {
			super.newEvent(sourceEvent);

			// The previous and new input states are 8-bit masks. Bit 7 maps to "Input 1" and bit 0
			// to "Input 8", and a set bit means closed. Only the low eight bits are compared.
			currentEvent.setClassifictation(DIGITAL_EVENTCLASS);

			// The description is the trickiest part - we must explain what the actual
			// logic
			// changes were.
			int oldValues = (int) sourceEvent.getParameter("DIGINPUTS..FLAGS.PRE")[0];
			int newValues = (int) sourceEvent.getParameter("DIGINPUTS..FLAGS.AVE")[0];
			// For example, PRE 0x81 and AVE 0x01 give "Input 1 changed from closed to open  ".
			// Entries are separated by two spaces. If no bit differs, the description is empty.
			String description = "";
			for (int b = 7; b >= 0; b--) {
				boolean previously = (oldValues & (1 << b)) > 0;
				boolean now = (newValues & (1 << b)) > 0;
				if (now != previously) {
					description += "Input " + (8 - b) + " changed from ";
					description += (previously ? "closed to open" : "open to closed");
					description += "  ";
				}
			}
			currentEvent.setDescription(description);
		}
	}


	/**
	 * Transforms a PQMap frequency event into an auditable event record.
	 * 
	 * 
	 */
	static class FrequencyEventFactory extends BaseRecordedEventFactory {

		public FrequencyEventFactory(ICtdatStore ds) {
			super(ds);
		}

		@Override
		public boolean addEvent(CtdatEvent sourceEvent) {
			if (!sourceEvent.eventStorer.startsWith("Event.Frequency")) {
				return false;
			}
			LOG.debug("Parsing frequency source event " + sourceEvent);
			return super.addEvent(sourceEvent);
		}


		@Override
		protected void newEvent(CtdatEvent sourceEvent) {
			super.newEvent(sourceEvent);
			currentEvent.setClassifictation(FREQUENCY_EVENTCLASS);

			// Permit all possible involved phases
			for (int p = 0; p < 3; p++) {
				currentEvent.setInvolvedPhase(p);
			}

			double declaredFreq = getConfig(currentEvent).frequency;

			double minHz = sourceEvent.getParameter("FREQ.1.MAG.MIN")[0];
			double minDeviation = minHz / declaredFreq;

			double maxHz = sourceEvent.getParameter("FREQ.1.MAG.MAX")[0];
			double maxDeviation = maxHz / declaredFreq;

			// The ratio further from 1 is stored. For a 50 Hz declaration with a 49.5 Hz min and a
			// 50.2 Hz max: 0.99 against 1.004, so 0.99 is stored and the description reads "49.50
			// Hz minimum". On a tie, both the ratio and the description take the maximum.
			currentEvent.setResidualVoltage(Math.abs(1F - minDeviation) > Math.abs(1F - maxDeviation) ? minDeviation
					: maxDeviation);
			if (1 - minDeviation > maxDeviation - 1) {
				currentEvent.setDescription(TWO_DEC_FORMATTER.format(minHz)
						+ " Hz minimum");
			} else {
				currentEvent.setDescription(TWO_DEC_FORMATTER.format(maxHz)
						+ " Hz maximum");
			}

		}
	}


	/**
	 * Transforms a PQMap timer event into an auditable event record.
	 * 
	 * 
	 */
	static class TimerEventFactory extends BaseRecordedEventFactory {

		public TimerEventFactory(ICtdatStore ds) {
			super(ds);
		}

		@Override
		public boolean addEvent(CtdatEvent sourceEvent) {
			if (!sourceEvent.eventStorer.startsWith("Event.Timer")) {
				return false;
			}
			return super.addEvent(sourceEvent);
		}

		@Override
		protected void newEvent(CtdatEvent sourceEvent) {
			super.newEvent(sourceEvent);
			currentEvent.setClassifictation(TIMER_EVENTCLASS);
			currentEvent.setDescription("Scheduled recording");
		}
	}


	/**
	 * Transforms a PQMap manual recording event into an auditable event record.
	 * 
	 * 
	 */
	static class UserEventFactory extends BaseRecordedEventFactory {

		public UserEventFactory(ICtdatStore ds) {
			super(ds);
		}

		@Override
		public boolean addEvent(CtdatEvent sourceEvent) {
			if (!sourceEvent.eventStorer.startsWith("Event.Manual")) {
				return false;
			}
			return super.addEvent(sourceEvent);
		}

		@Override
		protected void newEvent(CtdatEvent sourceEvent) {
			super.newEvent(sourceEvent);
			currentEvent.setClassifictation(USER_EVENTCLASS);
			currentEvent.setDescription("Recording initiated by an operator");
			// Permit all possible involved phases
			for (int p = 0; p < currentEvent.getInvolvedPhases().length; p++) {
				currentEvent.setInvolvedPhase(p);
			}

		}

	}

	/**
	 * The index is the system event type. Entries must stay aligned with the SYSTEM_EVENTID_*
	 * constants: 0 is mains connected, 2 is configuration applied, 4 is clock sync and 5 is mains
	 * disconnected.
	 */
	private static final String[] SYSTEMEVENT_DESCRIPTIONS = new String[] {
			"Mains Power connected", "Recording stopped for Maintenance ",
			"Configuration Applied: Recording Restarted", "Delete All",
			"Clock Synchronised from PC", "Mains Power disconnected",
			"Recording Stopped for Configuration" };

	/** PQMap 6000 event id for recorder powered. */
	public static final int SYSTEM_EVENTID_MAINS_CONNECTED = 0;

	/** PQMap 6000 event id for config changed. */
	public static final int SYSTEM_EVENTID_CONFIGURATION_CHANGED = 2;

	/** PQMap 6000 event id for clock adjustment. */
	public static final int SYSTEM_EVENTID_CLOCKSYNC = 4;

	/** PQMap 6000 event id for recorder unpowered. */
	public static final int SYSTEM_EVENTID_MAINS_DISCONNECTED = 5;


	/**
	 * Transforms a PQMap Recorder event into an auditable event record.
	 * 
	 * 
	 */
	static class RecorderEventFactory extends BaseRecordedEventFactory {

		public RecorderEventFactory(ICtdatStore ds) {
			super(ds);
		}

		@Override
		public boolean addEvent(CtdatEvent sourceEvent) {
			if (!sourceEvent.eventStorer.startsWith("Event.System")) {
				return false;
			}
			int type = (int) sourceEvent.getParameter("EVENTTYPE..ENUM.INST")[0];
			// Check PQMap 6000 event type is in range.
			if (type < 0 || type >= SYSTEMEVENT_DESCRIPTIONS.length) {
				LOG.warn("Bad system event id of " + type);
				// Out-of-range types are consumed rather than passed down the chain, so no later
				// factory sees them. Indexing the description table with them would fail.
				return true; // N.B. - swallow unknown events!
			}
			try {
				// This is set before handing on to the base class, so that newEvent can read it
				// for this same source event.
				clockAdjustment = (int) sourceEvent
						.getParameter("PERIOD..MAG.ACCUM")[0];
			} catch (Exception ex) {
				// Not available for all recorder events.
				clockAdjustment = 0;
			}
			return super.addEvent(sourceEvent);
		}

		/** Holds the clock adjustment, if available. */
		int clockAdjustment = 0;


		@Override
		protected void newEvent(CtdatEvent sourceEvent) {
			super.newEvent(sourceEvent);
			int type = (int) sourceEvent.getParameter("EVENTTYPE..ENUM.INST")[0];

			currentEvent.setClassifictation(RECORDER_EVENTCLASS);
			currentEvent.setDescription(SYSTEMEVENT_DESCRIPTIONS[type]);

			// A clock sync with no reported adjustment keeps the generic description.
			if (type == SYSTEM_EVENTID_CLOCKSYNC && clockAdjustment != 0) {
				currentEvent.setDescription("Recorder clock adjusted by "
						+ clockAdjustment + " seconds");
			}
		}

	}


	/**
	 * Transforms a PQMap rapid voltage change event into an auditable event record.
	 * 
	 * 
	 */
	static class RVCEventFactory extends BaseRecordedEventFactory {

		public RVCEventFactory(ICtdatStore ds) {
			super(ds);
		}

		@Override
		public boolean addEvent(CtdatEvent sourceEvent) {
			if (sourceEvent.eventStorer.startsWith("Event.RVC.")) {
				return super.addEvent(sourceEvent);
			}
			return false;
		}

		/** Holds the maximum, signed max-minus-min RVC deltaV. */
		private double maxDV;


		@Override
		protected void newEvent(CtdatEvent sourceEvent) {
			super.newEvent(sourceEvent);
			currentEvent.setClassifictation(RVC_EVENTCLASS);

			maxDV = sourceEvent.getParameter("DV.ALL.MAG.INST")[0];
		}


		@Override
		protected void absorb(CtdatEvent sourceEvent) {
			super.absorb(sourceEvent);

			double dV = sourceEvent.getParameter("DV.ALL.MAG.INST")[0];
			// The signed value with the largest magnitude wins. For example, -12 beats +8.
			if (Math.abs(dV) > Math.abs(maxDV)) {
				maxDV = dV;
			}
		}

	
		@Override
		protected void decorateEvent() {
			super.decorateEvent();

			// The ratio is relative to 1. With Vdeclared 230 V and maxDV -11.5 V, the stored value
			// is 0.95.
			currentEvent.setResidualVoltage(1F+maxDV
					/ getConfig(currentEvent).getVDeclared());

			currentEvent.setDescription("Maximum change of "
					+ ONE_DEC_FORMATTER.format(maxDV) + " V");
		}

	}


	/**
	 * Transforms a PQMap rapid current change event into an auditable event record.
	 * 
	 * 
	 */
	static class RCCEventFactory extends BaseRecordedEventFactory {

		public RCCEventFactory(ICtdatStore ds) {
			super(ds);
		}

		@Override
		public boolean addEvent(CtdatEvent sourceEvent) {
			if (sourceEvent.eventStorer.startsWith("Event.RCC.")) {
				return super.addEvent(sourceEvent);
			}
			return false;
		}

		/** Holds the maximum,signed RCC deltaI [Absolute Maximum-Minimum]. */
		private double maxDI;


		@Override
		protected void newEvent(CtdatEvent sourceEvent) {
			super.newEvent(sourceEvent);
			currentEvent.setClassifictation(RCC_EVENTCLASS);
			maxDI = sourceEvent.getParameter("DI.ALL.MAG.INST")[0];
		}


		@Override
		protected void absorb(CtdatEvent sourceEvent) {
			super.absorb(sourceEvent);
			double dI = sourceEvent.getParameter("DI.ALL.MAG.INST")[0];
			if (Math.abs(dI) > Math.abs(maxDI)) {
				maxDI = dI;
			}
		}


		@Override
		protected void decorateEvent() {
			super.decorateEvent();
			// A current ratio is stored in the residual voltage field. With IRated 100 A and maxDI
			// 20 A, the stored value is 1.2.
			currentEvent.setResidualVoltage(1F+maxDI
					/ getConfig(currentEvent).getIRated());

			currentEvent.setDescription("Maximum change of "
					+ ONE_DEC_FORMATTER.format(maxDI) + " A");
		}
	}


	/**
	 * Transforms a PQMap impulse event into an auditable event record.
	 * 
	 * 
	 */
	static class TransientFactory extends BaseRecordedEventFactory {

		public TransientFactory(ICtdatStore ds) {
			super(ds);
		}

		@Override
		public boolean addEvent(CtdatEvent sourceEvent) {
			if (sourceEvent.eventStorer.startsWith("Event.Impulse.")) {
				return super.addEvent(sourceEvent);
			}
			return false;
		}

		/** Holds the lowest, signed VNegpeak [Absolute]. */
		private double vMin;

		/** Holds the highest, signed VPospeak [Absolute]. */
		private double vMax;


		@Override
		protected void newEvent(CtdatEvent sourceEvent) {
			super.newEvent(sourceEvent);
			currentEvent
					.setClassifictation(VOLTAGE_TRANSIENT_EVENTCLASS);
			vMin = sourceEvent.getParameter("VNEGPEAKABS..MAG.INST")[0];
			vMax = sourceEvent.getParameter("VPOSPEAKABS..MAG.INST")[0];
		}


		@Override
		protected void absorb(CtdatEvent sourceEvent) {
			super.absorb(sourceEvent);
			vMin = Math.min(sourceEvent
					.getParameter("VNEGPEAKABS..MAG.INST")[0], vMin);
			vMax = Math.max(sourceEvent
					.getParameter("VPOSPEAKABS..MAG.INST")[0], vMax);
		}


		@Override
		protected void decorateEvent() {
			super.decorateEvent();
			// Measure the highest transient crest
			double worstV = Math.abs(vMax) > Math.abs(vMin) ? vMax : vMin;
			// The peak is expressed as a multiple of the declared crest, which is Vdeclared times
			// √2. With 230 V, the crest is about 325.3 V, so a -650 V peak gives 2.0. The volt
			// figure in the text is truncated toward zero.
			double timesDeclaredCrest = Math.abs(worstV)
					/ (getConfig(currentEvent).getVDeclared() * Math.sqrt(2.0));

			currentEvent.setResidualVoltage(timesDeclaredCrest);
			currentEvent.setDescription(ONE_DEC_FORMATTER
					.format(timesDeclaredCrest)
					+ " times the crest of Vdeclared ("
					+ (int) (worstV) + " Volt)");
		}

	}


	/**
	 * Transforms a PQMap dip event into an auditable event record.
	 * 
	 * 
	 */
	static class DipFactory extends BaseRecordedEventFactory {

		public DipFactory(ICtdatStore ds) {
			super(ds);
		}

		@Override
		public boolean addEvent(CtdatEvent sourceEvent) {
			// RVC and RCC events are swallowed only while a dip is being built and they overlap
			// it. Otherwise they fall through to their own factories further down the chain.
			if (sourceEvent.eventStorer.startsWith("Event.RVC.")
					&& currentEvent != null) {
				if (isOverlapping(currentEvent, sourceEvent,
						overlapTolerance)) {
					return true; // Discard RVC events which are included
									// in this dip interval
				}
			}
			if (sourceEvent.eventStorer.startsWith("Event.RCC.")
					&& currentEvent != null) {
				if (isOverlapping(currentEvent, sourceEvent,
						overlapTolerance)) {
					return true; // Discard RCC events which are included
									// in this dip interval
				}
			}
			if (sourceEvent.eventStorer.startsWith("Event.Dip.")) {
				return super.addEvent(sourceEvent);
			}
			return false;
		}

		/** Holds lowest RMS VMin [Absolute]. */
		private double dipVMin;

		/** Holds highest RMS VMax [Absolute]. */
		private double dipVMax;

		/** Pre-event RMS voltage [Absolute]. */
		private double preDipV;


		@Override
		protected void newEvent(CtdatEvent sourceEvent) {
			super.newEvent(sourceEvent);
			preDipV = sourceEvent.getParameter("V.ALL.MAG.PRE")[0];
			dipVMin = sourceEvent.getParameter("V.ALL.MAG.MIN")[0];
			dipVMax = sourceEvent.getParameter("V.ALL.MAG.MAX")[0];
		}


		@Override
		protected void absorb(CtdatEvent sourceEvent) {
			// The comparison is made before super.absorb, against the start of the dip as built so
			// far. The pre-event voltage comes from whichever part started earliest.
			double preV = sourceEvent.getParameter("V.ALL.MAG.PRE")[0];
			if (sourceEvent.getStartDate().before(currentEvent.getStartDate())) {
				preDipV = preV;
			}
			super.absorb(sourceEvent);
			double minV = sourceEvent.getParameter("V.ALL.MAG.MIN")[0];
			double maxV = sourceEvent.getParameter("V.ALL.MAG.MAX")[0];
			dipVMin = Math.min(dipVMin, minV);
			dipVMax = Math.max(dipVMax, maxV);
		}


		@Override
		protected void decorateEvent() {
			super.decorateEvent();
			ConfigSettingsParser config = getConfig(currentEvent);
			// The threshold ratios are scaled to primary volts. For example, 0.9 × 110 V terminal
			// × VT ratio 100 gives 9900 V.
			double lowerThresholdV = config
					.getLowerDipThreshold()
					* config.vDeclaredAtTerminal
					* config.vtRatio;
			double upperThresholdV = config
					.getUpperDipThreshold()
					* config.vDeclaredAtTerminal
					* config.vtRatio;

			// The minimum is reported when it fell below the lower threshold. Otherwise the
			// maximum is reported, as a swell.
			double worstV = (dipVMin < lowerThresholdV ? dipVMin
					: dipVMax);

			currentEvent.setResidualVoltage(worstV
					/ (config.vDeclaredAtTerminal * config.vtRatio));
			currentEvent.setPreEventVoltage(preDipV
					/ (config.vDeclaredAtTerminal * config.vtRatio));

			// This classification depends on the residual ratio set just above and on the duration
			// from super.decorateEvent, so it has to come after both.
			currentEvent.setClassifictation(NRS048_1996_Standard.getDipType(currentEvent.getResidualVoltageRatio(), currentEvent.getDuration()));

			currentEvent.setDescription(ONE_DEC_FORMATTER.format(worstV)
					+ " Volt "
					+ ((dipVMin < lowerThresholdV) ? "minimum"
							: "maximum"));
		}
	}


	/**
	 * Transforms a PQMap THD event into an auditable event record.
	 * 
	 * 
	 */
	static class THDEventFactory extends BaseRecordedEventFactory {

		public THDEventFactory(ICtdatStore ds) {
			super(ds);
		}

		@Override
		public boolean addEvent(CtdatEvent sourceEvent) {
			if (sourceEvent.eventStorer.startsWith("Event.THD.")) {
				return super.addEvent(sourceEvent);
			}
			return false;
		}

		/** Holds the maximum,signed THD */
		private double maxITHD;

		private double maxVTHD;


		@Override
		protected void newEvent(CtdatEvent sourceEvent) {
			super.newEvent(sourceEvent);
			currentEvent.setClassifictation(THD_EVENTCLASS);

			maxITHD = sourceEvent.getParameter("ITHD.ALL.MAG.MAX")[0];
			maxVTHD = sourceEvent.getParameter("VTHD.ALL.MAG.MAX")[0];
		}


		@Override
		protected void absorb(CtdatEvent sourceEvent) {
			super.absorb(sourceEvent);

			maxITHD = Math.max(maxITHD, sourceEvent
					.getParameter("ITHD.ALL.MAG.MAX")[0]);

			maxVTHD = Math.max(maxVTHD, sourceEvent
					.getParameter("VTHD.ALL.MAG.MAX")[0]);

		}


		@Override
		protected void decorateEvent() {
			super.decorateEvent();
			// The residual field holds the maximum voltage THD in percent, not a ratio.
			currentEvent.setResidualVoltage(maxVTHD);
			currentEvent.setDescription("Maximum " + ONE_DEC_FORMATTER.format(maxITHD)
					+ "% Ithd and " + ONE_DEC_FORMATTER.format(maxVTHD)
					+ "% Vthd");
		}
	}


	/**
	 * Transforms a PQMap Inrush event into an auditable event record.
	 * 
	 * 
	 */
	static class InrushEventFactory extends BaseRecordedEventFactory {

		public InrushEventFactory(ICtdatStore ds) {
			super(ds);
			// This overrides the base-class overlap tolerance for inrush events only.
			overlapTolerance = -25;
		}

		@Override
		public boolean addEvent(CtdatEvent sourceEvent) {
			if (sourceEvent.eventStorer.startsWith("Event.CurrentInrush.")) {
				return super.addEvent(sourceEvent);
			}
			return false;
		}

		/** Maximum signed peak current [absolute] */
		private double inrushMaxI;

		/** Minimum signed peak current [absolute] */
		private double inrushMinI;


		@Override
		protected void newEvent(CtdatEvent sourceEvent) {
			super.newEvent(sourceEvent);
			currentEvent.setClassifictation(INRUSH_EVENTCLASS);

			inrushMaxI = sourceEvent.getParameter("I.ALL.MAG.MAX")[0];
			inrushMinI = sourceEvent.getParameter("I.ALL.MAG.MIN")[0];
		}


		@Override
		protected void absorb(CtdatEvent sourceEvent) {
			super.absorb(sourceEvent);

			inrushMaxI = Math.max(inrushMaxI, sourceEvent
					.getParameter("I.ALL.MAG.MAX")[0]);

			inrushMinI = Math.min(inrushMinI, sourceEvent
					.getParameter("I.ALL.MAG.MIN")[0]);
		}


		@Override
		protected void decorateEvent() {
			super.decorateEvent();

			double iRated = getConfig(currentEvent).getIRated();

			// Both extremes are reported when they straddle the rated current. Otherwise only the
			// one on its own side of the rating is reported, and a minimum equal to the rating
			// falls to the maximum branch.
			if (inrushMinI < iRated && inrushMaxI > iRated) {
				currentEvent.setDescription(TWO_DEC_FORMATTER.format(inrushMinI)
						+ " A minimum, " + TWO_DEC_FORMATTER.format(inrushMaxI) + " A maximum");
			} else if (inrushMinI < iRated) {
				currentEvent.setDescription(TWO_DEC_FORMATTER.format(inrushMinI)
						+ " A minimum");
			} else {
				currentEvent.setDescription(TWO_DEC_FORMATTER.format(inrushMaxI)
						+ " A maximum");
			}
		}
	}


	public static final EventClass VOLTAGE_TRANSIENT_EVENTCLASS = new EventClass(
			"Voltage Transient");

	public static final EventClass THD_EVENTCLASS = new EventClass(
			"Harmonic Distortion");

	public static final EventClass FREQUENCY_EVENTCLASS = new EventClass(
			"Under Frequency");

	public static final EventClass TIMER_EVENTCLASS = new EventClass(
			"Scheduled Recording");

	public static final EventClass USER_EVENTCLASS = new EventClass(
			"Manual Recording");

	public static final EventClass INRUSH_EVENTCLASS = new EventClass(
			"Current Inrush");

	public static final EventClass DIGITAL_EVENTCLASS = new EventClass(
			"Logic Input Change");

	/** Simple name for rapid current change event class. */
	public static final EventClass RCC_EVENTCLASS = new EventClass(
			"Rapid Current Change");

	/** Simple name for rapid voltage change event class. */
	public static final EventClass RVC_EVENTCLASS = new EventClass(
			"Rapid Voltage Change");

	public static final EventClass RECORDER_EVENTCLASS = new EventClass(
			"Recorder");

	/** Earliest Gregorian date considered to be valid. */
	private static final Date EARLIEST_VALID_DATE = new GregorianCalendar(1970,
			1, 1).getTime();

	/** Latest Gregorian date considered to be valid. */
	private static final Date LATEST_VALID_DATE = new GregorianCalendar(2100, 1,
			1).getTime();
}
