/*
 * Formats Y-axis values as whole numbers with grouping separators, then left-pads them with spaces
 * to a fixed width, 10 by default or the constructor's n.
 */
package com.ralvinor.glance.view.Formatter;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class MyYAxisEqualWidthFormatter implements YAxisValueFormatter {

    private DecimalFormat mFormat;
    private int mDigit;

    public MyYAxisEqualWidthFormatter() {
        mFormat = new DecimalFormat("###,###,##0");
        mDigit = 10;
    }
    
    public MyYAxisEqualWidthFormatter(int n) {
        mFormat = new DecimalFormat("###,###,##0");
        mDigit = n;
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
    	// left-pad with spaces so every label is mDigit characters wide
    	String lable = ""+mFormat.format(value);
    	// 1234.6 formats to "1,235" (5 chars), so width 10 adds 5 spaces; labels already mDigit
    	// long or longer stay unpadded.
    	int needLen = mDigit-lable.length();
    	if(needLen>0){
    		for(int i=0;i<needLen;i++){
    			lable = " "+lable;
    		}
    	}
    	
    	
    	
    	return lable;
    }
}
