/*
 * Pairs meter position names with a start and end date and serves as a TimeInterval. Dates are
 * copied when stored and again when returned, so callers cannot change the stored range through a
 * Date reference. The position array is kept by reference as passed.
 */
package com.melvanix.pq.query.trends;

import com.melvanix.util.time.TimeInterval;

import java.util.Arrays;
import java.util.Date;

public class IntervalAtPositions implements TimeInterval
{
    private String[] allPositions;
    protected Date fromDate;
    protected Date toDate;
    
    public IntervalAtPositions(String[] meterPoints, TimeInterval interval)
    {
        this(meterPoints, interval.getStartDate(), interval.getEndDate());
    }

    public IntervalAtPositions(String[] meterPoints, Date from, Date to)
    {
        // Only nulls are rejected; an empty position array is accepted, and getPosition then
        // throws on any index.
        if ((from == null) || (to == null) || (meterPoints == null)) throw new IllegalArgumentException("Null is not an acceptable parameter");
        allPositions = meterPoints;
        fromDate = new Date(from.getTime());
        toDate = new Date(to.getTime());
    }

    public Date getStartDate()
    {
        return new Date(fromDate.getTime());
    }
    public Date getEndDate()
    {
        return new Date(toDate.getTime());
    }
    
        

    public int getNumPositions() { return allPositions.length; }
    public String getPosition(int num) { return allPositions[num]; }

    public boolean equals(Object o)
    {
        if (!(o instanceof IntervalAtPositions)) return false;
        IntervalAtPositions i = (IntervalAtPositions)o;
        // The instanceof test means a subclass instance equals a base instance with the same dates
        // and positions. Positions are compared element by element and in order.
        return fromDate.equals(i.fromDate) && toDate.equals(i.toDate) && Arrays.equals(allPositions, i.allPositions);
    }

    public int hashCode()
    {
        // Hashing only the start date keeps equal objects hashing alike, because equal objects
        // share fromDate.
        return fromDate.hashCode();
    }

    public String toString()
    {
        String result = "";
        // Each position is followed by one space, giving for example "Positions A B from ... to
        // ...".
        for (int i = 0 ; i < allPositions.length; ++i)
        {
            result = result + allPositions[i]+" ";
        }
        return "Positions "+result+"from "+fromDate+" to "+toDate;
    }
    
}
