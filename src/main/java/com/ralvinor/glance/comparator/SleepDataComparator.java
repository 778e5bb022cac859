/*
 * Sorts SleepData by startTime, ascending or descending as chosen by the constructor flag. Ties
 * return 0, and the comparisons avoid the overflow that subtracting two times could cause.
 */
package com.ralvinor.glance.comparator;

import com.ralvinor.glance.model.SleepData;

import java.util.Comparator;

public class SleepDataComparator implements Comparator<SleepData> {

    boolean isAscending;

    public SleepDataComparator(boolean isAscending){
        this.isAscending = isAscending;
    }

    @Override
    public int compare(SleepData lhs, SleepData rhs) {

        if(lhs.startTime > rhs.startTime){
            return isAscending ?  1 : -1;
        }else if(lhs.startTime == rhs.startTime){
            return 0;
        }else{
            return isAscending ? -1 : 1;
        }

    }
}
