package com.melvanix.pqswing.trendcharter;

import com.melvanix.ctdatstore.ICtdatStore;
import com.melvanix.formats.ctdat.CtdatParameterValues;
import com.melvanix.formats.ctdat.CtdatValuesFacade;
import com.melvanix.pq.query.trends.IntervalAtPosition;
import com.melvanix.pq.query.trends.QueryByMeterPoint;
import com.melvanix.pqswing.util.swing.PhasorChart;

import java.awt.Color;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data model that can show the phasor charts for an Event window.
 * The user can point to a position on the event trend charts,
 * and the corresponding V, I and S phasors will move with them.
 */
public class EventPhasorsDataModel {

	/**
	 * V_COLOURS and I_COLOURS must stay declared above viPhasorModels, because field initialisers
	 * run in textual order and the phasor models read these colours while being built.
	 */
	private static final Logger LOG = Logger.getLogger(EventPhasorsDataModel.class);

    private ICtdatStore dataSource;

	public EventPhasorsDataModel(ICtdatStore ds) {
		dataSource = ds;
	}

	public Color[] V_COLOURS = {
		Color.red, Color.green, Color.blue, Color.darkGray };
	public Color[] I_COLOURS = {
		Color.pink, Color.yellow, Color.cyan, Color.gray };
	public Color S_COLOUR = Color.black;

	private PhasorChart.SinglePhasorModel[] viPhasorModels = {
		new PhasorChart.SinglePhasorModel(2.0, V_COLOURS[0]),
		new PhasorChart.SinglePhasorModel(2.0, V_COLOURS[1]),
		new PhasorChart.SinglePhasorModel(2.0, V_COLOURS[2]),
		new PhasorChart.SinglePhasorModel(2.0, I_COLOURS[0]),
		new PhasorChart.SinglePhasorModel(2.0, I_COLOURS[1]),
		new PhasorChart.SinglePhasorModel(2.0, I_COLOURS[2]),
	};
	private PhasorChart.SinglePhasorModel sPhasorModel = new PhasorChart.SinglePhasorModel(2.0, S_COLOUR);

	private int currentPickedSample;

	/** Shows the first sample at or after the given X axis value on the event trend chart. */
	public void moveToTime(double xVal) {
		// Picks the first sample whose time is at or after xVal. For example, with times {0, 20,
		// 40} and xVal 25, sample 2 is shown. An xVal past the last sample leaves the phasors
		// unchanged.
		for (int i=0; i < timeValues.length; i++) {
			double dT = xVal - timeValues[i];
			if (dT<=0.0) {
				LOG.debug("Showing cursor at "+xVal+" sample="+i);
				showPhasorsForSample(i);
				return;
			}
		}
		//out of range
	}

	/** Sets up the data on two charts 
	 * @param vi the charts which will show the V and I phasors
	 * @param power the charts which will show the S phasor
	 * */
	public void showPhasors(PhasorChart vi, PhasorChart power) {
		// vi shares the viPhasorModels array, so later setXY calls show on the next repaint. This
		// must follow a doPhasorQuery that returned true, because sample 0 is read from the arrays
		// it fills.
		vi.phasorModels = viPhasorModels;
		power.phasorModels = new PhasorChart.SinglePhasorModel[] { sPhasorModel };
		showPhasorsForSample(0);
		vi.repaint();
		power.repaint();
	}

	private void showPhasorsForSample(int s) {
		currentPickedSample = s;
		for (int p=0; p < 3; p++) {
			viPhasorModels[p].setXY(vReValues[p][s], vImValues[p][s]);
			viPhasorModels[3+p].setXY(iReValues[p][s], iImValues[p][s]);
		}
		sPhasorModel.setXY(sReValues[s], sImValues[s]);
	}

	public double gotoNextSample() {
		// Wraps from the last sample back to 0; with 5 samples, sample 4 moves to 0. With no
		// samples the modulo throws ArithmeticException.
		int s = (currentPickedSample+1) % timeValues.length;
		if (s >= timeValues.length) s = 1;
		showPhasorsForSample(s);
		return timeValues[currentPickedSample];
	}

	private double[][] vReValues = new double[3][];
	private double[][] vImValues = new double[3][];
	private double[][] iReValues = new double[3][];
	private double[][] iImValues = new double[3][];
	private double[] sReValues;
	private double[] sImValues;
	private double[] timeValues;

	/**
	 * Must be set before doPhasorQuery, which subtracts it from every sample time.
	 */
	public Date offsetDate;

	/** Queries the data source for the phasor data required for this chart,
	 * and finds the max full scale for each set of phasors.
	 */
    public boolean doPhasorQuery(IntervalAtPosition 
    		meterPointInterval) throws Exception {
    	// Every addQuery must come before queryByMeterPoint; the returned lists are read only
    	// after that call.
    	QueryByMeterPoint query = new QueryByMeterPoint(dataSource, meterPointInterval);

    	List<CtdatParameterValues> vReData =
    		query.addQuery("Storer.Cycle.RMS", "V.1.RE.RMS");
    	List<CtdatParameterValues> vImData =
    		query.addQuery("Storer.Cycle.RMS", "V.1.IM.RMS");
    	List<CtdatParameterValues> iReData =
    		query.addQuery("Storer.Cycle.RMS", "I.1.RE.RMS");
    	List<CtdatParameterValues> iImData =
    		query.addQuery("Storer.Cycle.RMS", "I.1.IM.RMS");
    	List<CtdatParameterValues> sReData =
    		query.addQuery("Storer.Cycle.RMS.Derived", "S.1.RE.TOTAL");
    	List<CtdatParameterValues> sImData =
    		query.addQuery("Storer.Cycle.RMS.Derived", "S.1.IM.TOTAL");

        query.queryByMeterPoint();
        // On false the arrays from any earlier query are left as they were.
        if (vReData.isEmpty() || iReData.isEmpty() || sReData.isEmpty()) {
        	return false;
        }
        
        // Obtain combined time values from the V real data
        timeValues = new CtdatValuesFacade(vReData).getCombinedTimeValues();
        
        //Offset the time
        for (int s=0; s < timeValues.length; s++) {
        	// Times become milliseconds since offsetDate, so moveToTime's xVal must use the same
        	// units.
        	timeValues[s] -= offsetDate.getTime();
        }

        // Extract the V and I values for each of the three channels
        for (int p=0; p < 3; p++) {
            vReValues[p] = new CtdatValuesFacade(vReData).getCombinedValuesForChannel(p);
            vImValues[p] = new CtdatValuesFacade(vImData).getCombinedValuesForChannel(p);
            iReValues[p] = new CtdatValuesFacade(iReData).getCombinedValuesForChannel(p);
            iImValues[p] = new CtdatValuesFacade(iImData).getCombinedValuesForChannel(p);
        }
        // Extract the S values from the first channel
        sReValues = new CtdatValuesFacade(sReData).getCombinedValuesForChannel(0);
        sImValues = new CtdatValuesFacade(sImData).getCombinedValuesForChannel(0);

        //from Re,Im to V,I phasors -- careful about the sign of the Im values
        for (int p=0; p < 3; p++) {
        	// The negation is done in place, so it must run exactly once per query. The S values
        	// are not negated, and the magnitudes used for full scale are unaffected.
        	for (int s=0; s < vImValues[p].length; s++)
        		vImValues[p][s] = -vImValues[p][s];
        	for (int s=0; s < iImValues[p].length; s++)
        		iImValues[p][s] = -iImValues[p][s];
        }

        //calculate the full scale value for each phasor model
        double vMax = getAbsMaxFromReIm(vReValues,vImValues);
        double iMax = getAbsMaxFromReIm(iReValues,iImValues);
        double sMax = getAbsMaxFromReIm(sReValues,sImValues);
        for (int p=0; p < 3; p++) {
        	viPhasorModels[p].setFullScale(headRoomOnFit * vMax);
        	viPhasorModels[3+p].setFullScale(headRoomOnFit * iMax);
        }
        sPhasorModel.setFullScale(headRoomOnFit * sMax);
        return true;
    }

    /** Allows 20% extra range on the phasor (if 1.0 then it is a perfect fit). */
    public double headRoomOnFit = 1.2;

    // maximum of sqrt(z*conj(z)) i.e. sqrt(re^2+im^2) for a complex number z=(re+i.im)
    private static double getAbsMaxFromReIm(double[][] re, double[][] im) {
        double max = 0.0;
        for (int i=0; i < re.length; i++)
            max = Math.max(max, getAbsMaxFromReIm(re[i],im[i]));
        return max;
    }

    // maximum of sqrt(z*conj(z)) i.e. sqrt(re^2+im^2) for a complex number z=(re+i.im)
    private static double getAbsMaxFromReIm(double[] re, double[] im) {
        double max = 0.0;
        for (int ii=0; ii < re.length; ii++)
            max = Math.max(max, Math.sqrt(re[ii] * re[ii] + im[ii] * im[ii]));
        return max;
    }
	
}
