/*
 * Orders ProRunData by startTime: with isAscending true, 100 sorts before 200, and with false, 200
 * comes first. Entries with the same time compare as equal.
 */
package com.ralvinor.glance.comparator;

import com.ralvinor.glance.model.ProRunData;

import java.util.Comparator;

public class ProRunDataComparator implements Comparator<ProRunData> {

    boolean isAscending;

    public ProRunDataComparator(boolean isAscending){
        this.isAscending = isAscending;
    }

    @Override
    public int compare(ProRunData lhs, ProRunData rhs) {

        if(lhs.startTime > rhs.startTime){
            return isAscending ?  1 : -1;
        }else if(lhs.startTime == rhs.startTime){
            return 0;
        }else{
            return isAscending ? -1 : 1;
        }

    }
}
