/*
 * Orders SportDataAllType entries by startTime, earliest first when isAscending is true and latest
 * first otherwise. Equal start times compare as 0, so a stable sort keeps those entries in their
 * existing order.
 */
package com.ralvinor.glance.comparator;

import com.ralvinor.glance.model.SportDataAllType;

import java.util.Comparator;

public class SportDataAllTypeComparator implements Comparator<SportDataAllType> {

    boolean isAscending;

    public SportDataAllTypeComparator(boolean isAscending){
        this.isAscending = isAscending;
    }

    @Override
    public int compare(SportDataAllType lhs, SportDataAllType rhs) {

        if(lhs.startTime > rhs.startTime){
            return isAscending ?  1 : -1;
        }else if(lhs.startTime == rhs.startTime){
            return 0;
        }else{
            return isAscending ? -1 : 1;
        }

    }
}
