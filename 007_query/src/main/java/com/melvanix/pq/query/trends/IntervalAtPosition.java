/*
 * Single-position form of IntervalAtPositions: each constructor wraps the one position in a
 * one-element array, and getPosition reads element 0.
 */
package com.melvanix.pq.query.trends;

import com.melvanix.util.time.TimeInterval;

import java.util.Date;

public class IntervalAtPosition extends IntervalAtPositions
{
    public IntervalAtPosition(String position, TimeInterval interval)
    {
        super(new String[] { position }, interval);
    }

    public IntervalAtPosition(String position,  Date from, Date to)
    {
        super(new String[] { position }, from, to);
    }

    public String getPosition() {return getPosition(0);}
}
