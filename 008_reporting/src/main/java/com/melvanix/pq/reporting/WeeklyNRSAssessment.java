/*
 * Holds one week's summary figures for voltage regulation, frequency, flicker, unbalance and THD,
 * filled piecemeal by import methods that each copy selected statistics from an AssessmentRecord.
 * Every import also overwrites endOfWeek with that record's end date, so the last import decides
 * the week. Instances order by endOfWeek, so sorting lists weeks chronologically.
 */
package com.melvanix.pq.reporting;

import com.melvanix.pq.query.assessment.AssessmentRecord;

import java.util.Date;

public class  WeeklyNRSAssessment implements Comparable<WeeklyNRSAssessment>{

    private Date endOfWeek;
    /**
     * Only the fields initialised to NaN read as NaN before their import; the others read 0.0, so
     * a missing import for them looks like a real zero.
     */
    double halfHourMinRegulation;
    double halfHourMaxRegulation=Double.NaN;
    double lowest95Regulation;
    double highest95Regulation;
    double averageRegulation=Double.NaN;
    double highest95Unbalance;
    double averageUnbalance=Double.NaN;
    double maxTHD;
    double averageTHD=Double.NaN;
    double highest95Flicker;
    double averageFlicker=Double.NaN;
    double minFrequency;
    double maxFrequency;
    double averageFrequency=Double.NaN;
    double minRegulation;
    double maxRegulation;
    double absMaxRegulation=Double.NaN;
    double lowest95Frequency;
    double highest95Frequency=Double.NaN;
    
    /**
     * The date given here stays only until the first import replaces it.
     */
    public WeeklyNRSAssessment(Date d){
        endOfWeek=d;
    }
    
    public void importFlicker(AssessmentRecord ar){
        endOfWeek = ar.getEndDate();
        highest95Flicker = ar.getMaxPercentile();
        averageFlicker = ar.getMean();

    }

    
    public void importFrequency(AssessmentRecord ar){
        endOfWeek = ar.getEndDate();
        minFrequency = ar.getMin();
        maxFrequency = ar.getMax();
        averageFrequency = ar.getMean();
        lowest95Frequency = ar.getMinPercentile();
        highest95Frequency = ar.getMaxPercentile();
    }
    public void importRegulation(AssessmentRecord ar){
        endOfWeek = ar.getEndDate();
        lowest95Regulation = ar.getMinPercentile();
        highest95Regulation = ar.getMaxPercentile();
        averageRegulation = ar.getMean();
        minRegulation = ar.getMin();
        // Both fields take the same record maximum.
        maxRegulation=absMaxRegulation = ar.getMax();
    }
    /**
     * Half-hour figures go into separate fields, so they can coexist with those from
     * importRegulation.
     */
    public void importRegulation30Min(AssessmentRecord ar){
        endOfWeek = ar.getEndDate();
        halfHourMinRegulation = ar.getMin();
        halfHourMaxRegulation = ar.getMax();
    }
    public void importUnbalance(AssessmentRecord ar){
        endOfWeek = ar.getEndDate();
        highest95Unbalance= ar.getMaxPercentile();
        averageUnbalance = ar.getMean();
    }
    public void importTHD(AssessmentRecord ar){
        endOfWeek = ar.getEndDate();
        maxTHD = ar.getMax();
        averageTHD = ar.getMean();
        
    }
    public double getAbsMaxRegulation()
    {
        return absMaxRegulation;
    }

    public double getAverageFlicker()
    {
        return averageFlicker;
    }

    public double getAverageFrequency()
    {
        return averageFrequency;
    }

    public double getAverageRegulation()
    {
        return averageRegulation;
    }

    public double getAverageTHD()
    {
        return averageTHD;
    }

    public double getAverageUnbalance()
    {
        return averageUnbalance;
    }

    public Date getEndOfWeek()
    {
        return endOfWeek;
    }

    public double getHalfHourMaxRegulation()
    {
        return halfHourMaxRegulation;
    }

    public double getHalfHourMinRegulation()
    {
        return halfHourMinRegulation;
    }

    public double getHighest95Flicker()
    {
        return highest95Flicker;
    }

    public double getHighest95Frequency()
    {
        return highest95Frequency;
    }

    public double getHighest95Regulation()
    {
        return highest95Regulation;
    }

    public double getHighest95Unbalance()
    {
        return highest95Unbalance;
    }

    public double getLowest95Frequency()
    {
        return lowest95Frequency;
    }

    public double getLowest95Regulation()
    {
        return lowest95Regulation;
    }

    public double getMaxFrequency()
    {
        return maxFrequency;
    }

    public double getMaxRegulation()
    {
        return maxRegulation;
    }

    public double getMaxTHD()
    {
        return maxTHD;
    }

    public double getMinFrequency()
    {
        return minFrequency;
    }

    public double getMinRegulation()
    {
        return minRegulation;
    }

    /**
     * Compares end dates only; a null endOfWeek on either side throws NullPointerException.
     */
    public int compareTo(WeeklyNRSAssessment arg0)
    {
        return endOfWeek.compareTo(arg0.endOfWeek);
    }
    
}
