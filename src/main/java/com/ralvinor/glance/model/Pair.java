/*
 * Immutable triple of start, data and end. toString leaves out data and shows start and end both
 * raw and converted by TimeHelper. Both must therefore print as decimal longs, or Long.parseLong
 * throws NumberFormatException.
 */
package com.ralvinor.glance.model;

import com.ralvinor.glance.util.TimeHelper;

public class Pair<Start, Data, End> {

    public final Start start;
    public final Data data;
    public final End end;

    public Pair(Start t, Data u, End v) {
        this.start = t;
        this.data = u;
        this.end = v;

    }

    @Override
    public String toString() {
        return "Pair{" +
                "start=" + start +"("+ TimeHelper.convertDebugString(Long.parseLong(start.toString()))+ ")"+
                ", end=" + end + "("+ TimeHelper.convertDebugString(Long.parseLong(end.toString()))+ ")"+
                '}';
    }
}
