/*
 * Sorts PostureData by startTime, earliest first when isAscending is set and latest first
 * otherwise. It compares rather than subtracts, so large time values cannot overflow the result.
 */
package com.ralvinor.glance.comparator;

import com.ralvinor.glance.model.PostureData;

import java.util.Comparator;

public class PostureDataComparator implements Comparator<PostureData> {

    boolean isAscending;

    public PostureDataComparator(boolean isAscending){
        this.isAscending = isAscending;
    }

    @Override
    public int compare(PostureData lhs, PostureData rhs) {

        if(lhs.startTime > rhs.startTime){
            return isAscending ?  1 : -1;
        }else if(lhs.startTime == rhs.startTime){
            return 0;
        }else{
            return isAscending ? -1 : 1;
        }

    }
}
