/*
 * Sorts SportData by startTime, with the flag choosing the direction: for times 5 and 9, ascending
 * returns -1 and descending returns 1. Matching times give 0.
 */
package com.ralvinor.glance.comparator;

import com.ralvinor.glance.model.SportData;

import java.util.Comparator;

public class SportDataComparator implements Comparator<SportData> {

    boolean isAscending;

    public SportDataComparator(boolean isAscending){
        this.isAscending = isAscending;
    }

    @Override
    public int compare(SportData lhs, SportData rhs) {

        if(lhs.startTime > rhs.startTime){
            return isAscending ?  1 : -1;
        }else if(lhs.startTime == rhs.startTime){
            return 0;
        }else{
            return isAscending ? -1 : 1;
        }

    }
}
