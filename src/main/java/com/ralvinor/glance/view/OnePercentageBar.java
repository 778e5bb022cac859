/*
 * Draws a horizontal bar split into three adjacent sections whose widths are proportional to three
 * values, and prints the third value's share of the total as a percentage near the right end. init
 * stores the values, recomputes the total as their sum, picks paint colours for a light or dark
 * theme and requests a redraw. onDraw reads those fields to lay out the sections. setup gives each
 * paint a default colour and a default formatter, so the view can draw before init is called.
 */
package com.ralvinor.glance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralvinor.glance.R;
import com.ralvinor.glance.view.Formatter.LabelFormatter;
import com.ralvinor.glance.view.Formatter.ShowNothingValueFormatter;

public class OnePercentageBar extends View {

	private float value1 = 1, value2 = 1, value3 = 1, totalValue = 100;
	private Paint mBasePaint, mSection1Paint, mSection2Paint, mSection3Paint;
	private RectF mDrawingArea;
	private LabelFormatter formatter;
	private boolean isLightTheme = true;
	
	public OnePercentageBar(Context context) {
		super(context);
		setup();

	}
	
	public OnePercentageBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	public void free() {
		mBasePaint=null;
		mSection1Paint=null;
		mSection2Paint=null;
		mDrawingArea=null;
	}

	private void setup() {

		mBasePaint = new Paint();
		mSection1Paint = new Paint();
		mSection2Paint = new Paint();
		mSection3Paint = new Paint();
		mDrawingArea = new RectF();
		formatter = new ShowNothingValueFormatter();
	
		mBasePaint.setAntiAlias(true);
		mBasePaint.setColor(getResources().getColor(R.color.black));
		mBasePaint.setStyle(Paint.Style.FILL_AND_STROKE);

		mSection1Paint.setAntiAlias(true);
		mSection1Paint.setColor(getResources().getColor(R.color.theme_green));
		mSection1Paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		mSection2Paint.setAntiAlias(true);
		mSection2Paint.setColor(getResources().getColor(R.color.black));
		mSection2Paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		mSection3Paint.setAntiAlias(true);
		mSection3Paint.setColor(getResources().getColor(R.color.black));
		mSection3Paint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	/**
	 * Set the values, formatter and theme colours for all sections of the one-percentage bar.
	 */
	public void init(boolean isLightTheme, float value1, float value2, float value3,
			LabelFormatter formatter) {
		this.isLightTheme = isLightTheme;
		this.value1 = value1;
		this.value2 = value2;
		this.value3 = value3;
		// Because the total is the sum of the three values, the cumulative share reaches 1 at the
		// last value and the three sections together end at the right edge.
		this.totalValue = value1 + value2 + value3;
		this.formatter = formatter;
		
		// Each theme sets the colours of the base and of all three section paints.
		if (isLightTheme) {
			mBasePaint.setAntiAlias(true);
			mBasePaint.setColor(getResources().getColor(R.color.black));
			mBasePaint.setStyle(Paint.Style.FILL_AND_STROKE);

			mSection1Paint.setAntiAlias(true);
			mSection1Paint.setColor(getResources().getColor(R.color.theme_green));
			mSection1Paint.setStyle(Paint.Style.FILL_AND_STROKE);

			mSection2Paint.setColor(getResources().getColor(R.color.black));
			mSection3Paint.setColor(getResources().getColor(R.color.black));
		} else {
			mBasePaint.setAntiAlias(true);
			mBasePaint.setColor(getResources().getColor(R.color.white));
			mBasePaint.setStyle(Paint.Style.FILL_AND_STROKE);

			mSection1Paint.setAntiAlias(true);
			mSection1Paint.setColor(getResources().getColor(R.color.barchart_awake));
			mSection1Paint.setStyle(Paint.Style.FILL_AND_STROKE);
			
			mSection2Paint.setAntiAlias(true);
			mSection2Paint.setColor(getResources().getColor(R.color.barchart_light));
			mSection2Paint.setStyle(Paint.Style.FILL_AND_STROKE);
			
			
			mSection3Paint.setAntiAlias(true);
			mSection3Paint.setColor(getResources().getColor(R.color.black));
			mSection3Paint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		
		invalidate();
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mDrawingArea.left = 0f;
		mDrawingArea.right = (float) getWidth();
		mDrawingArea.top = 0f;
		mDrawingArea.bottom = (float) getHeight();

		final float textSize = getResources().getDimension(R.dimen.sp16);
		
		float left = mDrawingArea.left + 1;// For align left in single chart
		float right = mDrawingArea.right;
		float top = mDrawingArea.top;
		float bottom = mDrawingArea.bottom - 1; //align top and bottom
		
		// Nothing is drawn unless at least one value is positive, which avoids dividing by a zero
		// total when all three are 0.
		if (value1 > 0 || value2 > 0 || value3 > 0) {
			// firstPer and secondPer are cumulative boundaries, while thirdPer is only the third
			// value's own share and is used for the label; for example, values 2, 3 and 5 on a
			// 200-pixel view give a total of 10, boundaries at 40 and 100, sections spanning 1 to
			// 40, 40 to 100 and 100 to 200, and the label "50%".
			float firstPer = value1 / totalValue;
			float secondPer = (value1 + value2) / totalValue;
			float thirdPer = value3 / totalValue;
			
			float middleLeft = right * firstPer;
			float middleRight = right *	secondPer;
	
			// draw base
			canvas.drawRect(left, top, middleLeft, bottom,
					mSection1Paint);
			canvas.drawRect(middleLeft, top, middleRight, bottom,
					mSection2Paint);
			canvas.drawRect(middleRight, top, right, bottom,
					mSection3Paint);
	
			// draw percentage
			
			int percent = Math.round(thirdPer * 100);
			String perc = percent + "%";
			mBasePaint.setTextSize(textSize);
			Rect stringRect = new Rect();
			mBasePaint.getTextBounds(perc, 0, perc.length(), stringRect);
	
			canvas.drawText(perc, right - stringRect.width()
					- getResources().getDimension(R.dimen.dp10), bottom/2 + stringRect.height()/2,
					mBasePaint);
		}
	}
}
