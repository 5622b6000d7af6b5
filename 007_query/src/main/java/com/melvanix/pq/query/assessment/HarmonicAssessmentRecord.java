/*
 * Copies the source record's dates, excluded and discarded values, extremes, percentiles and mean
 * when constructed, and pairs them with a harmonic number so a general result can be relabelled
 * per harmonic.
 */
package com.melvanix.pq.query.assessment;

public class HarmonicAssessmentRecord extends AssessmentRecord
{
  private double		harmonicNum;

  public HarmonicAssessmentRecord(double harmonicNumber, AssessmentRecord sourceRecord)
  {
    harmonicNum = harmonicNumber;
    startDate = sourceRecord.getStartDate();
    endDate = sourceRecord.getEndDate();
    excluded = sourceRecord.getExcluded();
    discarded = sourceRecord.getDiscarded();
    min = sourceRecord.getMin();
    max = sourceRecord.getMax();
    minPercentile = sourceRecord.getMinPercentile();
    maxPercentile = sourceRecord.getMaxPercentile();
    mean = sourceRecord.getMean();
    percentile = sourceRecord.getPercentile();
  }

  public Double getHarmonicNumber()
  {
    return new Double(harmonicNum);
  }

  @Override
  public String toString()
  {
    // For harmonic 5.0 the text begins "Harmonic 5.0 " and continues with the inherited
    // description.
    return "Harmonic " + harmonicNum + " " + super.toString();
  }
}
