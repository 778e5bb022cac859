/*
 * Draws a horizontal bar split into three proportional colored sections, a formatted total to its
 * right, and a legend row of three colored squares with labels above it. init sets the values,
 * labels, formatter and a theme-dependent set of colors, then redraws. onDraw lays everything out
 * from the current view size. When the three values sum to zero, only the legend is drawn.
 * mBasePaint draws all the text, so its size is set before each use.
 */
package com.ralvinor.glance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralvinor.glance.R;
import com.ralvinor.glance.view.Formatter.CaloriesValueFormatter;
import com.ralvinor.glance.view.Formatter.LabelFormatter;

public class ThreeSectionBar extends View{

	private Paint   mBasePaint;
	private Paint   mSection1Paint;
	private Paint   mSection2Paint;
	private Paint   mSection3Paint;
    private RectF   mDrawingArea;
    private Context mContext = null;
    /**
     * Until init supplies real values, these defaults draw a 10%/10%/80% split.
     */
    private float   value1   = 1.0f;
    private float   value2   = 1.0f;
    private float   value3   = 8.0f;
    private String  label1 	= "label1";
    private String  label2 	= "label2";
    private String  label3 	= "label3";
    private boolean isLightTheme = true;
    private LabelFormatter formatter;

    public ThreeSectionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
        mContext = context;
    }

    public ThreeSectionBar(Context context) {
        super(context);
        setup();
        mContext = context;
    }
    
    /**
     * Drops the paints and the drawing area. onDraw and init both use them, so neither should run
     * after this.
     */
    public void free() {
		mBasePaint   = null;
		mSection1Paint = null;
		mSection2Paint = null;
		mSection3Paint = null;
		mDrawingArea = null;
    }

    private void setup() {
        mBasePaint  = new Paint();
        mSection1Paint = new Paint();
        mSection2Paint = new Paint();
        mSection3Paint = new Paint();
        mDrawingArea = new RectF();
        // Default formatter, replaced by whatever init is given.
        formatter = new CaloriesValueFormatter();
        
        
        mBasePaint.setAntiAlias(true);
        mBasePaint.setColor(getResources().getColor(R.color.common_text_gray));
        mBasePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mSection1Paint.setAntiAlias(true);
        mSection1Paint.setColor(getResources().getColor(R.color.barchart_walk));
        mSection1Paint.setStyle(Paint.Style.FILL_AND_STROKE);
   
        mSection2Paint.setAntiAlias(true);
        mSection2Paint.setColor(getResources().getColor(R.color.barchart_run));
        mSection2Paint.setStyle(Paint.Style.FILL_AND_STROKE);
      
        mSection3Paint.setAntiAlias(true);
        mSection3Paint.setColor(getResources().getColor(R.color.barchart_activity));
        mSection3Paint.setStyle(Paint.Style.FILL_AND_STROKE);

    }
    
    /**
     * The white theme pairs walk, run and activity colors with gray text; the other theme pairs
     * restful, light and awake colors with white text. All seven arguments replace the current
     * state before the redraw.
     */
    public void init(boolean isWhiteTheme, float a1, float a2, float a3, String label1, String label2, String label3, LabelFormatter formatter) {

    	isLightTheme = isWhiteTheme;
    	value1 = a1;
    	value2 = a2;
    	value3 = a3;
    	this.label1 = label1;
    	this.label2 = label2;
    	this.label3 = label3;
    	this.formatter = formatter;
    	
    	if(isWhiteTheme) {
    		mBasePaint.setAntiAlias(true);
    		mBasePaint.setColor(getResources().getColor(R.color.common_text_gray));
    		mBasePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    		
    		mSection1Paint.setAntiAlias(true);
    		mSection1Paint.setColor(getResources().getColor(R.color.barchart_walk));
            mSection1Paint.setStyle(Paint.Style.FILL_AND_STROKE);
       
            mSection2Paint.setAntiAlias(true);
            mSection2Paint.setColor(getResources().getColor(R.color.barchart_run));
            mSection2Paint.setStyle(Paint.Style.FILL_AND_STROKE);

            mSection3Paint.setAntiAlias(true);
            mSection3Paint.setColor(getResources().getColor(R.color.barchart_activity));
            mSection3Paint.setStyle(Paint.Style.FILL_AND_STROKE);
    	}
    	else{
    		mBasePaint.setAntiAlias(true);
    		mBasePaint.setColor(getResources().getColor(R.color.common_text_white));
    		mBasePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    		
    		mSection1Paint.setAntiAlias(true);
    		mSection1Paint.setColor(getResources().getColor(R.color.barchart_restful));
            mSection1Paint.setStyle(Paint.Style.FILL_AND_STROKE);
       
            mSection2Paint.setAntiAlias(true);
            mSection2Paint.setColor(getResources().getColor(R.color.barchart_light));
            mSection2Paint.setStyle(Paint.Style.FILL_AND_STROKE);

            mSection3Paint.setAntiAlias(true);
            mSection3Paint.setColor(getResources().getColor(R.color.barchart_awake));
            mSection3Paint.setStyle(Paint.Style.FILL_AND_STROKE);
    	}

    	invalidate();
    }
    

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mDrawingArea.left   = 0;
        mDrawingArea.right  = getWidth();
        mDrawingArea.top    = 0;
        mDrawingArea.bottom = getHeight();

        float textSizeBig  	= getResources().getDimension(R.dimen.sp16);
        float textSizeSmall 	= getResources().getDimension(R.dimen.sp9);
        float graphLeft   = mDrawingArea.left + 1;
        // The bar takes the left 65% of the width and runs from 45% to 75% of the height. The
        // legend uses the top of the view and the total uses the right side.
        float graphRight  = (mDrawingArea.right * 0.65f);
        float graphTop    = mDrawingArea.top + (mDrawingArea.bottom * 0.45f);
        float graphBottom = mDrawingArea.bottom - (mDrawingArea.bottom * 0.25f);
        
        // A zero sum would make the shares divide by zero, so the bar and total are skipped in
        // that case.
        float sum = value1 + value2 + value3;
       
    	if(sum != 0) {
    		float count1= (value1/sum) ;
    		float count2= (value2/sum) ;
    		float count3= (value3/sum) ;
    		// Section edges are running shares of graphRight. Values 1, 1 and 8 with graphRight
    		// 260 give edges at 26, 52 and 260. The first section starts at graphLeft, 1px in,
    		// while the edges are measured from 0.
    		float sectionRight = (graphRight * count1);
    		float sectionLeft = sectionRight + (graphRight * count2);
    		float sectionLeft3 = sectionLeft + (graphRight * count3);
    		
	        canvas.drawRect(graphLeft, graphTop, sectionRight, graphBottom, mSection1Paint);
	        canvas.drawRect(sectionRight, graphTop, sectionLeft, graphBottom, mSection2Paint);
	        canvas.drawRect(sectionLeft, graphTop, sectionLeft3, graphBottom, mSection3Paint);
	        
	         // The total is cast to int before formatting, so 9.7 shows as 9. It is drawn at 70%
	         // of the width with its baseline 5px above the bar's bottom.
	         String time = formatter.getFormattedString((int)sum, mContext);
	         String str1 = formatter.getFormattedString(value1, mContext);
	         String str2 = formatter.getFormattedString(value2, mContext);
	        
	         mBasePaint.setTextSize(textSizeBig);
	         canvas.drawText(time, 
		        		mDrawingArea.right * 0.7f, 
		                graphBottom - 5, 
		                mBasePaint);
    	}
	    
        // Legend: each item is a 20px square at x 0, 100 or 200, with its label starting 25px
        // further right. The label baselines line up with the squares' bottom edges, dp5 plus 20
        // below the top.
        mBasePaint.setTextSize(textSizeSmall);
        canvas.drawText(label1, 
        		mDrawingArea.left + 25,
                mDrawingArea.top + getResources().getDimension(R.dimen.dp5) + 20, 
                mBasePaint);

        canvas.drawRect(mDrawingArea.left, mDrawingArea.top + getResources().getDimension(R.dimen.dp5), 
        		mDrawingArea.left + 20, 
                mDrawingArea.top + getResources().getDimension(R.dimen.dp5) + 20, 
                mSection1Paint);
       
        // second label
        canvas.drawText(label2, 
        		mDrawingArea.left + 100 + 25,
                mDrawingArea.top + getResources().getDimension(R.dimen.dp5) + 20, 
                mBasePaint);
        
        canvas.drawRect(mDrawingArea.left + 100, mDrawingArea.top + getResources().getDimension(R.dimen.dp5), 
        		mDrawingArea.left + 100 + 20, 
                mDrawingArea.top + getResources().getDimension(R.dimen.dp5) + 20, 
                mSection2Paint);
        
        // third label
        canvas.drawText(label3, 
        		mDrawingArea.left + 200 + 25,
                mDrawingArea.top + getResources().getDimension(R.dimen.dp5) + 20, 
                mBasePaint);
        
        canvas.drawRect(mDrawingArea.left + 200, mDrawingArea.top + getResources().getDimension(R.dimen.dp5), 
        		mDrawingArea.left + 200 + 20, 
                mDrawingArea.top + getResources().getDimension(R.dimen.dp5) + 20, 
                mSection3Paint);

    }
}
