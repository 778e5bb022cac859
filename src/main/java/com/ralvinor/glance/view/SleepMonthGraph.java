/*
 * Draws one month of sleep as a custom view, with one filled bar per entry of the list passed to
 * updateCount, placed left to right in list order. Each bar takes one of 31 equal columns across
 * the clip bounds. Its height is a fraction of half the clip height. free() drops the list and
 * recycles the drawing cache.
 */
package com.ralvinor.glance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralvinor.glance.R;

import java.util.ArrayList;

public class SleepMonthGraph extends View {
	private long startTime, endTime;
	private RectF oval;
	private Paint paint, paintFill;
	
	private static final int DATE_LENGTH = 60*60*24;
	private static final int DEBUG_RECORD_INTEVAL = 300;
	
	public static class SleepMonthGraphBar {
		public float offsetFromTopPercent;
		public float heightPercent;
	}
	private ArrayList<SleepMonthGraphBar> mDatas;
	
    public SleepMonthGraph(Context context) {
        super(context);
        setup();
    }
    
    public SleepMonthGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }
    
    public void free() {
    	if (mDatas != null) {
    		mDatas.clear();
    		mDatas = null;
    	}
    	if (getDrawingCache() != null) {
    		getDrawingCache().recycle();
    	}
    }
    
    /**
     * The old list is cleared before the swap, so passing the same list object again would leave
     * the view with an empty list.
     */
    public void updateCount(ArrayList<SleepMonthGraphBar> datas) {
    	if (mDatas != null) {
    		mDatas.clear();
    		mDatas = null;
    	}
    	mDatas = datas;
    	invalidate();
    }
   
    private void setup() {
    	paint = new Paint();
    	paintFill = new Paint();
    	oval = new RectF();
    }
 
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (mDatas != null) {
        	final float cleft = canvas.getClipBounds().left;
        	final float ctop = canvas.getClipBounds().top;
        	final float cright = canvas.getClipBounds().right;
        	final float cbottom = canvas.getClipBounds().bottom;
        	
        	final float width = cright-cleft;
        	// There are always 31 columns whatever the list size, so any entry past the 31st is
        	// drawn right of the clip.
        	final float individualWidth = (1.f*width)/31.f;
        	final float padding = 1.f;
        	// Only the right edge loses the padding, which leaves a 2-pixel gap between
        	// neighbouring bars.
        	final float individualWidthWithoutPadding = individualWidth - 2*padding;
        	final float fullHeight = (cbottom - ctop)/2.f;
        	
        	paint.setColor(getResources().getColor(R.color.white_light));
        	paint.setStyle(Paint.Style.FILL);

        	int i=0;
        	for (SleepMonthGraphBar data : mDatas) {
        		final float height =  fullHeight*data.heightPercent; 
        		//Day
        		final float left = cleft + i*individualWidth;
        		final float right = left+individualWidthWithoutPadding;
        		// With offset 0 a bar sits on the middle line, and the offset pushes it down by
        		// that fraction of its own height. For example, with a clip of 0 to 200,
        		// fullHeight is 100, and heightPercent 0.5 gives a height of 50. Offset 0 gives a
        		// bar from 50 to 100, and offset 0.2 gives one from 60 to 110.
        		final float top = fullHeight-height+ctop+data.offsetFromTopPercent*height;
        		final float bottom =  top + height;
        		canvas.drawRect(left, top, right, bottom, paint);
        		
        		i++;
        	}
        }
    }    
}
