/*
 * Builds and compares GMT dates, finds the day, week, month or year around a date, shifts
 * intervals and formats durations as text. The GMT helpers share one GMT TimeZone and use
 * stripTimePart to zero the clock fields. The shift methods change the Date objects inside the
 * given interval and return that same interval.
 */
package com.melvanix.util.time;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils
{
  /**
   * Month is 1-based and converted to the Calendar's 0-based month; stripTimePart also clears the
   * milliseconds left over from the current time, so gmtDate(y, 1, 1) is midnight GMT on 1 January
   * of y.
   */
  public static Date gmtDate(int year, int month, int day)
  {
    Calendar cal = new GregorianCalendar(GMT_TIMEZONE);
    cal.set(year, month - 1, day);
    return stripTimePart(cal).getTime();
  }

  public static Date gmtDate(int year, int month, int day, int hour, int min, int sec)
  {
    Calendar cal = new GregorianCalendar(GMT_TIMEZONE);
    cal.set(year, month - 1, day, hour, min, sec);
    // A new calendar starts at the current time, so without this the result would carry the
    // current millisecond.
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  /**
   * Static fields initialize in text order, so this must stay above ETERNITY, whose initializer
   * calls gmtDate.
   */
  private static final TimeZone GMT_TIMEZONE = TimeZone.getTimeZone("GMT");

  
  public static boolean isSameGMTDay(Date d1, Date d2){
      return startOfGMTDay(d1).equals(startOfGMTDay(d2));
  }
  
  public static final TimeInterval ETERNITY = new DefaultTimeInterval(new Date(0), gmtDate(2100, 1, 1));

  public static Date startOfGMTDay(Date d){
      return startOfGMTDay(d, 0);
  }
  
    /**
     * Gives midnight GMT of d's day moved by dayOffset days, so 1 gives the next day's start and
     * -1 the previous day's start.
     */
    public static Date startOfGMTDay(Date d, int dayOffset)
    {
        assert d != null;
        Calendar cal = new GregorianCalendar(GMT_TIMEZONE);
        cal.setTime(new Date(d.getTime()));
        stripTimePart(cal);
        cal.add(Calendar.DATE, dayOffset);
        return cal.getTime();
    }

  /**
   * Only t1 is widened, by msecTolerance at both ends, and both tests are inclusive, so touching
   * intervals overlap; e.g. t1 0–100 and t2 105–200 overlap with a tolerance of 5.
   */
  public static boolean isOverlapping(TimeInterval t1, TimeInterval t2, long msecTolerance)
  {
    long t1Start = t1.getStartDate().getTime() - msecTolerance;
    long t1End = t1.getEndDate().getTime() + msecTolerance;
    return t1Start <= t2.getEndDate().getTime() &&
        t1End >= t2.getStartDate().getTime();
  }

  /**
   * Disjoint intervals give null, and intervals that only touch give a zero-length interval built
   * from new Date objects.
   */
  public static TimeInterval getIntersection(TimeInterval t1, TimeInterval t2)
  {
    if (!isOverlapping(t1, t2, 0)) return null;
    Date d1 = new Date(Math.max(t1.getStartDate().getTime(), t2.getStartDate().getTime()));
    Date d2 = new Date(Math.min(t1.getEndDate().getTime(), t2.getEndDate().getTime()));
    return new DefaultTimeInterval(d1, d2);
  }

  /**
   * Works in the calendar's own time zone and changes the passed calendar, returning it so calls
   * can chain.
   */
  public static Calendar stripTimePart(Calendar cal)
  {
    cal.set(Calendar.MILLISECOND, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    return cal;
  }

  public static Date cloneDateWithOffset(Date d, long millis){
      return new Date(d.getTime() + millis);
  }

  /**
   * These period methods use the JVM default time zone, not GMT; each end equals the start of the
   * next period, here the Monday of d's week plus seven days.
   */
  public static TimeInterval getThisWeek(Date d)
  {
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(d);
    stripTimePart(cal);
    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    long startMillis = cal.getTimeInMillis();
    cal.add(Calendar.DAY_OF_YEAR, 7);
    return new DefaultTimeInterval(startMillis, cal.getTimeInMillis());
  }

  public static TimeInterval getThisDay(Date d)
  {
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(d);
    stripTimePart(cal);
    long startMillis = cal.getTimeInMillis();
    cal.add(Calendar.DAY_OF_YEAR, +1);
    return new DefaultTimeInterval(startMillis, cal.getTimeInMillis());
  }

  public static TimeInterval getThisYear(Date d)
  {
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(d);
    stripTimePart(cal);
    cal.set(Calendar.DAY_OF_YEAR, 1);
    long startMillis = cal.getTimeInMillis();
    cal.add(Calendar.YEAR, 1);
    return new DefaultTimeInterval(startMillis, cal.getTimeInMillis());
  }

  public static TimeInterval getThisMonth(Date d)
  {
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(d);
    stripTimePart(cal);
    cal.set(Calendar.DAY_OF_MONTH, 1);
    long startMillis = cal.getTimeInMillis();
    cal.add(Calendar.MONTH, 1);
    return new DefaultTimeInterval(startMillis, cal.getTimeInMillis());
  }

  /**
   * Changes ti's own Dates and uses a fixed 86,400,000 ms day, so numDays 0.5 moves both ends by
   * 43,200,000 ms.
   */
  public static TimeInterval shiftByDays(TimeInterval ti, double numDays)
  {
    ti.getStartDate().setTime(ti.getStartDate().getTime() + (long) (numDays * (24 * 60 * 60 * 1000)));
    ti.getEndDate().setTime(ti.getEndDate().getTime() + (long) (numDays * (24 * 60 * 60 * 1000)));
    return ti;
  }

  public static TimeInterval shiftByWeek(TimeInterval ti, int numWeeks)
  {
    ti.getStartDate().setTime(ti.getStartDate().getTime() + numWeeks * 7 * (24 * 60 * 60 * 1000L));
    ti.getEndDate().setTime(ti.getEndDate().getTime() + numWeeks * 7 * (24 * 60 * 60 * 1000L));
    return ti;
  }

  /**
   * Calendar.add keeps each end's time of day and clamps to the month's length, so 31 January plus
   * one month lands on the last day of February.
   */
  public static TimeInterval shiftByMonth(TimeInterval ti, int numMonths)
  {
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTimeInMillis(ti.getStartDate().getTime());
    cal.add(Calendar.MONTH, numMonths);
    ti.getStartDate().setTime(cal.getTimeInMillis());

    cal.setTimeInMillis(ti.getEndDate().getTime());
    cal.add(Calendar.MONTH, numMonths);
    ti.getEndDate().setTime(cal.getTimeInMillis());
    return ti;
  }
  private static DecimalFormat twoDigitFormatter = new DecimalFormat("00");
  private static DecimalFormat threeDigitFormatter = new DecimalFormat("000");

  /**
   * Форматирует длительность интервала в виде h:mm:ss.ttt, если она
   * не меньше часа, m:ss.ttt, если не меньше минуты, иначе s.ttt
   */
  public static String formatDuration(TimeInterval fromTo)
  {
    return formatDuration(fromTo.getEndDate().getTime() - fromTo.getStartDate().getTime());
  }

  /**
   * Hours are unpadded and unbounded, lower fields are zero-padded and millis always have three
   * digits; e.g. 3,723,045 ms gives "1:02:03.045" and -1,500 gives "-1.500".
   */
  public static String formatDuration(long durationInMillis)
  {
    String prefix = durationInMillis < 0 ? "-" : "";
    durationInMillis = Math.abs(durationInMillis); // for the rest of code we better use abs value
    int millis = (int) (durationInMillis % 1000);
    int allSecs = (int) (durationInMillis / 1000);
    int secs = allSecs % 60;
    int allMins = allSecs / 60;
    int mins = allMins % 60;
    int allHours = allMins / 60;
    String s;
    if (allHours > 0) {
      s = "" + allHours + ":" + twoDigitFormatter.format(mins) + ":" + DateUtils.twoDigitFormatter.format(secs);
    } else if (allMins > 0) {
      s = "" + mins + ":" + DateUtils.twoDigitFormatter.format(secs);
    } else {
      s = "" + secs;
    }
    return prefix + s + "." + DateUtils.threeDigitFormatter.format(millis);
  }
  
  /**
   * Drops the milliseconds and always shows hours, with a minus when date2 is before date1; e.g.
   * 59,999 ms gives "0:00:59".
   */
  public static String formatDurationHHMMSS(Date date1, Date date2)
  {
    long durationInMillis = date2.getTime() - date1.getTime();
    int allSecs = Math.abs((int) (durationInMillis / 1000));
    int secs = allSecs % 60;
    int allMins = allSecs / 60;
    int mins = allMins % 60;
    int allHours = allMins / 60;
    String prefix = durationInMillis < 0 ? "-" : "";
    
    return prefix + allHours + ":" + twoDigitFormatter.format(mins) + ":" + DateUtils.twoDigitFormatter.format(secs);
  }

}
