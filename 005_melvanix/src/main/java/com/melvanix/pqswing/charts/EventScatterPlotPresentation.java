/*
 * Bundles the drawing settings for an event scatter plot: event classes, label texts and
 * positions, class border lines, axis ranges, and per-class symbol shapes and colours. The
 * constructor checks that paired arrays have equal lengths and that each range has min ≤ max,
 * throwing IllegalArgumentException otherwise. It then stores the array references, so later
 * changes to those arrays by the caller show through.
 */
package com.melvanix.pqswing.charts;

import com.melvanix.pq.standards.EventClass;

import java.awt.Color;

public class EventScatterPlotPresentation {
    public EventClass[] allEventClasses;
    public String[] shortEventClassLabels;
    
    public double[] classLabelLocationDuration;
    public double[] classLabelLocationDeviation;

    public double[] classBorderLinesDurations;
    public double[] classBorderLinesDeviations;
    
    public double durationMin;
    public double durationMax;
    public double deviationMin;
    public double deviationMax;
    
    public int[] classSymbolTypes;
    public Color[] classSymbolColours;
    
    public EventScatterPlotPresentation(EventClass[] eventClasses, String[] labels, 
                                        double[] labelsPosDur, double[] labelsPosDev, 
                                        double[] durBorders, double[] devBorders, 
                                        double minX, double maxX, double minY, double maxY, 
                                        int[] symbolTypes, Color[] symbolColours) {
        // Classes, symbol types and colours are index-aligned, because
        // EventTimeScatterChartDataModel styles series s with entry s of each. Label count is not
        // checked against class count.
        if (durBorders.length != devBorders.length) {
            throw new IllegalArgumentException();
        }
        if (eventClasses.length != symbolTypes.length) {
            throw new IllegalArgumentException();
        }
        if (symbolTypes.length != symbolColours.length) {
            throw new IllegalArgumentException();
        }
        if (labels.length != labelsPosDev.length) {
            throw new IllegalArgumentException();
        }
        if (labels.length != labelsPosDur.length) {
            throw new IllegalArgumentException();
        }
        // Equal bounds pass; only a reversed range is rejected.
        if (minX > maxX) {
            throw new IllegalArgumentException();
        }
        if (minY > maxY) {
            throw new IllegalArgumentException();
        }
        
        allEventClasses = eventClasses;
        shortEventClassLabels = labels;
        classLabelLocationDeviation = labelsPosDev; 
        classLabelLocationDuration = labelsPosDur; 
        classBorderLinesDurations = durBorders; 
        classBorderLinesDeviations = devBorders; 
        
        this.classSymbolTypes = symbolTypes;
        this.classSymbolColours = symbolColours;
        
        durationMin = minX;
        durationMax = maxX;
        deviationMin = minY;
        deviationMax = maxY;
    }
}
