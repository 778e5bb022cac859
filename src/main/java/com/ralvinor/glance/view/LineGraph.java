/*
 * Plots a series of SportData counts against time as a line with a gradient-filled area beneath
 * it. updateCount stores the list and the time span, then requests a redraw. onDraw scales x by
 * pixels per time unit across that span and scales y so the highest count reaches the top edge. It
 * then walks the records in order and calls drawLine for each segment; drawLine strokes the
 * segment and extends one shared Path, which onDraw closes and fills after the loop. A gap between
 * records is drawn as a drop to zero followed by a flat line at zero.
 */
package com.ralvinor.glance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.ralvinor.glance.R;
import com.ralvinor.glance.model.SportData;
import com.ralvinor.glance.util.AppLog;

import java.util.ArrayList;

public class LineGraph extends View {
	
	private static final int DATE_LENGTH = 24 * 60 * 60;
    
    private static final int DEBUG_RECORD_INTEVAL = 5 * 60;// real 5 min
	private ArrayList<SportData> mCounts;
	private Paint paint;
	private Paint paintFill;
	private RectF oval;
	private long startTime, endTime;
	
    public LineGraph(Context context){
        super(context);
        setup();
    }

    public LineGraph(Context context, AttributeSet attrs){
        super(context,attrs);
        setup();
    }
    
	 public void free() {
		if (mCounts != null) {
			mCounts.clear();
			mCounts = null;
		}
		if (this.getDrawingCache() != null) {
			this.getDrawingCache().recycle();
		}
	}
    
    /**
     * The view keeps the caller's own list object rather than a copy, so clearing the previous
     * list here (and in free) empties whatever list the caller passed in before; startTime and
     * endTime set the span mapped onto the full width.
     */
    public void updateCount(ArrayList<SportData> counts, long startTime, long endTime){
        if (mCounts != null){
            mCounts.clear();
            mCounts = null;
        }
        mCounts = counts;
        this.startTime = startTime;
        this.endTime = endTime;
        invalidate();
    }

    private void setup(){
    	paint = new Paint();
    	paintFill = new Paint();
        oval = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        
        float oldThickness = getResources().getDimension(R.dimen.activity_line_thickness);
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.theme_green));
        paint.setStrokeWidth(oldThickness);
        paint.setStyle(Paint.Style.STROKE);
        
        paintFill.setAntiAlias(true);
        paintFill.setColor(getResources().getColor(R.color.theme_green_light));
        paintFill.setStrokeWidth(oldThickness);
        paintFill.setStyle(Paint.Style.FILL);
        
        float totalWidthOfCanvas = getRight() - getLeft();
        float lineWidthPerMilliSecond = totalWidthOfCanvas / (endTime - startTime);// how wide for per millisecond data
        RectF drawingArea = new RectF(0, 0, getWidth(), getHeight());
        // A null list also yields 0 from getHightestCount, so this early return keeps the loop
        // below from reading a null mCounts.
        int highest = this.getHightestCount();
        if (highest == 0){// no data to draw
        	return;
        }
        float lineHeight = drawingArea.height() / highest;
        
        int lastCount;
        int count;
        Path fillPath = new Path(); // 定义路径
        for (int i=0; i < mCounts.size(); i++){
            if (i == 0) {
                lastCount = 0;
            } else {
    			lastCount = mCounts.get(i - 1).count;
            }
            // When there is a gap, for example a previous record ending at 100 with count 5 and
            // this record spanning 200 to 230 with count 8, the line falls from 5 at 100 to 0 at
            // 130 (previous end plus this record's length), runs flat at 0 from 130 to 200, and
            // this record then rises from 0 at 200 to 8 at 230.
            if(i>0 && (mCounts.get(i).startTime - mCounts.get(i-1).endTime) > 1){// when have gap between two data
    			long interval = mCounts.get(i).endTime - mCounts.get(i).startTime;
    			count = 0;
    			fillPath = drawLine(canvas, i, fillPath, drawingArea, lineWidthPerMilliSecond, lineHeight, mCounts.get(i - 1).endTime, mCounts.get(i - 1).endTime + interval, lastCount, count);
    			lastCount = 0;
    			if(mCounts.get(i).startTime > mCounts.get(i - 1).endTime + interval){
    				fillPath = drawLine(canvas, i, fillPath, drawingArea, lineWidthPerMilliSecond, lineHeight, mCounts.get(i - 1).endTime + interval, mCounts.get(i).startTime, lastCount, count);
    			} else {
    				AppLog.e("Error in Line Graph, mCounts.get(i - 1).endTime + interval:" + (mCounts.get(i - 1).endTime + interval)+ ", mCounts.get(i).startTime" + mCounts.get(i).startTime);
    			}
    		}
    		count = mCounts.get(i).count;
    		fillPath = drawLine(canvas, i, fillPath, drawingArea, lineWidthPerMilliSecond, lineHeight, mCounts.get(i).startTime, mCounts.get(i).endTime, lastCount, count);
        }
        fillPath.lineTo(drawingArea.left, drawingArea.bottom);
        // The gradient runs from the transparent theme colour at x 0 to full green at half the
        // width and mirrors beyond that point, so the fill is strongest in the middle and fades
        // toward both edges.
        Shader shader = new LinearGradient(0, 0, (getWidth() / 2), 0, getResources().getColor(R.color.theme_green_opacity0), getResources().getColor(R.color.theme_green), Shader.TileMode.MIRROR);
        paintFill.setShader(shader);
        canvas.drawPath(fillPath, paintFill);
    }

    /**
     * Converts times to x relative to the view's startTime and counts to y up from the bottom,
     * then draws the stroke and appends the end point to fillPath; only index 0 opens the path
     * with moveTo, and the last index adds a drop to the bottom so the area can be closed.
     */
    private Path drawLine(Canvas canvas, int i, Path fillPath, RectF drawingArea, float lineWidthPerMilliSecond, float lineHeight, long startTime, long endTime, int lastCount, int count) {
    	float startX = drawingArea.left + ((startTime - this.startTime) * lineWidthPerMilliSecond);
        float startY = drawingArea.bottom - (lastCount * lineHeight);
        float endX = drawingArea.left + ((endTime - this.startTime) * lineWidthPerMilliSecond);
        float endY = drawingArea.bottom - (count * lineHeight);
    	canvas.drawLine(startX, startY, endX, endY, paint);
    	if (i==0){
    		fillPath.moveTo(startX, startY);
    	}
    	fillPath.lineTo(endX, endY);
        if (i == mCounts.size() - 1){
            fillPath.lineTo(endX, drawingArea.bottom);
        }
		return fillPath;
	}

	private int getHightestCount(){
        int hightest = 0;
        if (mCounts == null) {
            return hightest;
        }
        for (SportData count : mCounts) {
            if (count.count > hightest){
                hightest = count.count;
            }
        }
        return hightest;
    }
}
