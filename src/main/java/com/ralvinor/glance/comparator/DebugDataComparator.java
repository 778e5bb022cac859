/*
 * Orders DebugData by revTimeStamp, oldest first when isAscending is true and newest first when it
 * is false. Equal stamps give 0, so a stable sort keeps such entries in their current order.
 */
package com.ralvinor.glance.comparator;

import com.ralvinor.glance.model.DebugData;

import java.util.Comparator;

public class DebugDataComparator implements Comparator<DebugData> {

    boolean isAscending;

    public DebugDataComparator(boolean isAscending){
        this.isAscending = isAscending;
    }

    @Override
    public int compare(DebugData lhs, DebugData rhs) {

        if(lhs.revTimeStamp > rhs.revTimeStamp){
            return isAscending ?  1 : -1;
        }else if(lhs.revTimeStamp == rhs.revTimeStamp){
            return 0;
        }else{
            return isAscending ? -1 : 1;
        }

    }
}
