/*
 * Draws one night of sleep as three stacked lanes (restful, light, awake) inside a frame, with
 * each lane's name and total duration on the right and clock labels below. init stores the segment
 * list and requests a redraw. onDraw recomputes the whole layout from the current view size on
 * every pass, placing each segment by where its start and end fall between the earliest start and
 * latest end in the list. The frame and lane names are drawn even with no data; everything else
 * needs a non-empty list. One Paint, mPaint, is shared by the frame and all text, so its size and
 * color are set again during each draw.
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
import com.ralvinor.glance.manager.ConSleepLogDataManager;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;

public class SleepTodayGraph extends View {

	private Paint   mPaint;
	private Paint   mRestfulPaint;
	private Paint	mLightPaint;
	private Paint	mAwakePaint;
	private RectF   mDrawingArea;
	/**
	 * Kept to resolve the lane names and to pass to TimeHelper when formatting durations.
	 */
	private Context mContext = null;
	/**
	 * Segments for the night. init stores the caller's list itself, not a copy, and the list is
	 * read in its own order while drawing.
	 */
	private ArrayList<SleepData> datas;
	/**
	 * Lane height fractions. onDraw sets all three to 0.3 on every pass, which leaves the bottom
	 * 10% of the height for the clock labels.
	 */
	private float mResfulHeightPercent;
	private float mLightHeightPercent;
	private float mAwakeHeightPercent;

	
	public SleepTodayGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
		mContext = context;
	}
	
	public SleepTodayGraph(Context context) {
		super(context);
		setup();
		mContext = context;
	}
	 
	/**
	 * Free resources.
	 */
	public void free() {
		if(datas != null) {
			datas.clear();
			datas = null;
		}
		
		mPaint       = null;
		mDrawingArea = null;
	}
	
	private void setup() {
		mPaint       = new Paint();
		mRestfulPaint = new Paint();
		mLightPaint  = new Paint();
		mAwakePaint  = new Paint();
		mDrawingArea = new RectF();

		mPaint.setAntiAlias(true);
		mPaint.setColor(getResources().getColor(R.color.white));
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		mRestfulPaint.setAntiAlias(true);
		mRestfulPaint.setColor(getResources().getColor(R.color.barchart_restful));
		mRestfulPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		mLightPaint.setAntiAlias(true);
		mLightPaint.setColor(getResources().getColor(R.color.barchart_light));
		mLightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		mAwakePaint.setAntiAlias(true);
		mAwakePaint.setColor(getResources().getColor(R.color.barchart_awake));
		mAwakePaint.setStyle(Paint.Style.FILL_AND_STROKE);

	}
	
	/**
	 * Keeps a reference to d and schedules onDraw. A null or empty list draws only the frame and
	 * lane names.
	 */
	public void init(ArrayList<SleepData> d) {
		this.datas = d;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		mDrawingArea.left 	= 0;
		mDrawingArea.right 	= getWidth();
		mDrawingArea.top 	= 0;
		mDrawingArea.bottom = getHeight();
		// Set back to white because the date and clock labels at the end of the previous draw
		// switched this paint to gray.
		mPaint.setColor(getResources().getColor(R.color.white));

		mResfulHeightPercent = 0.3f;
		mAwakeHeightPercent  = 0.3f;
		mLightHeightPercent  = 0.3f;

		float labelSize  = getResources().getDimension(R.dimen.sp9);

		// Lanes are stacked with a 1px inset. For a 200px-high view each lane spans 0.3 * 200 =
		// 60px, so restful runs from 1 to 60, light from 62 to 121 and awake from 123 to 182. The
		// 2px gaps hold the 1px frame lines.
		float restfulTop 	 = mDrawingArea.top + 1;
		float restfulBottom  = restfulTop  + mDrawingArea.height() * mResfulHeightPercent - 1;
		float lightTop    	 = restfulBottom + 2;
		float lightBottom	 = lightTop	+ mDrawingArea.height() * mLightHeightPercent - 1;
		float awakeTop    	 = lightBottom + 2;
		float awakeBottom	 = awakeTop    + mDrawingArea.height() * mAwakeHeightPercent - 1;
		float graphLeft	     = mDrawingArea.left + 1;
		// Segments are scaled across the left 80% of the width; the right 20% holds the lane names
		// and durations.
		float graphRight	 = (getWidth() * 0.8f);


		// Frame: left and right edges down to the last lane, a top line, and one line under each
		// lane.
		canvas.drawRect(mDrawingArea.left, mDrawingArea.top, mDrawingArea.left + 1, awakeBottom, mPaint);
		canvas.drawRect(mDrawingArea.right - 1, mDrawingArea.top, mDrawingArea.right, awakeBottom, mPaint);
		canvas.drawRect(mDrawingArea.left, mDrawingArea.top, mDrawingArea.right, mDrawingArea.top + 1, mPaint);
		canvas.drawRect(mDrawingArea.left, restfulBottom, mDrawingArea.right, restfulBottom + 1, mPaint);
		canvas.drawRect(mDrawingArea.left, lightBottom, mDrawingArea.right, lightBottom + 1, mPaint);
		canvas.drawRect(mDrawingArea.left, awakeBottom, mDrawingArea.right, awakeBottom + 1, mPaint);
		
		graphLeft  += 1;
		
		
		mPaint.setTextSize(labelSize);
		Rect bounds = new Rect();
		String textString = mContext.getString(R.string.common_sleep_restful);
		mPaint.getTextBounds(textString,
	     		 0,
	     		 textString.length(),
	     		 bounds);
        // Lane names are right-aligned dp10 from the edge, with the baseline a quarter of the way
        // down the lane plus half the text height. The durations later use the three-quarter
        // point, so the two lines stack without touching.
        canvas.drawText(textString, mDrawingArea.right - bounds.width() - getResources().getDimension(R.dimen.dp10), (restfulBottom - restfulTop) / 4 + restfulTop + bounds.height() / 2, mPaint);
		
		
		Rect bounds1 = new Rect();
		textString = mContext.getString(R.string.common_sleep_light);
		mPaint.getTextBounds(textString,
	     		 0,
	     		 textString.length(),
	     		bounds1);
        canvas.drawText(textString, mDrawingArea.right - bounds1.width() - getResources().getDimension(R.dimen.dp10), (lightBottom - lightTop)/4 + lightTop + bounds1.height() / 2, mPaint);
		
		Rect bounds2 = new Rect();
		textString = mContext.getString(R.string.common_sleep_awake);
		mPaint.getTextBounds(textString,
	     		 0,
	     		 textString.length(),
	     		bounds2);
        canvas.drawText(textString, mDrawingArea.right - bounds2.width() - getResources().getDimension(R.dimen.dp10), (awakeBottom-awakeTop)/4 + awakeTop + bounds2.height() / 2, mPaint);
        
        // Without segments there is no time range to scale against, so only the frame and names
        // appear.
        if (datas == null || datas.size() == 0)
        	return  ;

		float restfulBarTop    = mDrawingArea.top;
		float restfulBarBottom = mDrawingArea.top + mDrawingArea.height() * mResfulHeightPercent;
		float sleepBarLeft     = mDrawingArea.left + getWidth() * 1.0f;

		long startTime = datas.get(0).startTime;
		long endTime = datas.get(0).endTime;
		long restfulTime = 0;
		long lightTime = 0;
		long awakeTime = 0;
		float middleX = graphRight/2.0f;
		
		// The range runs from the earliest start to the latest end of all segments, whatever their
		// order in the list.
		for(SleepData i:datas) {
			if(i.startTime < startTime)
				startTime = i.startTime;
			if(i.endTime > endTime)
				endTime = i.endTime;
		}
		// middleTime is the midpoint of that range. The loop below looks for the light or awake
		// segment whose start is closest to it, so the middle clock label can sit under a real
		// change of stage.
		long middleTime = startTime + (endTime - startTime)/2;
		// start time of the light/awake section closest to the middle of the night
		long middleTargetTime = 0;
		
		
		long totalSleepTime = endTime - startTime;
		for(SleepData i:datas) {
			// i.type is used as an ordinal of SLEEP_TYPE, so it must lie within that enum's range.
			// Each case adds the segment's duration to its total and then draws the segment in its
			// lane.
			switch (ConSleepLogDataManager.SLEEP_TYPE.values()[i.type])
			{
				case RESTFUL:
					restfulTime += i.endTime - i.startTime;
					restfulBarTop = restfulTop;
					restfulBarBottom = restfulBottom;
					// x maps linearly from the time range onto 0..graphRight, plus a 1px inset.
					// For example, with an 8-hour range and graphRight 400, a segment from hour 2
					// to hour 3 spans x 101 to 151.
					graphLeft = (mDrawingArea.left + 1 + (graphRight * (((i.startTime -startTime)*1.0f/totalSleepTime)*1.0f)));
					sleepBarLeft = (mDrawingArea.left + 1 + (graphRight * (((i.endTime - startTime)*1.0f/totalSleepTime)*1.0f)));
			        canvas.drawRect(graphLeft, restfulBarTop, sleepBarLeft, restfulBarBottom, mRestfulPaint);
			        break;
				case LIGHT:
					lightTime += i.endTime - i.startTime;
					restfulBarTop = lightTop;
					restfulBarBottom = lightBottom;
					graphLeft = (mDrawingArea.left + 1 + (graphRight * (((i.startTime -startTime)*1.0f/totalSleepTime)*1.0f)));
					sleepBarLeft = (mDrawingArea.left + 1 + (graphRight * (((i.endTime - startTime)*1.0f/totalSleepTime)*1.0f)));
			        canvas.drawRect(graphLeft, restfulBarTop, sleepBarLeft, restfulBarBottom, mLightPaint);
			        // middleTargetTime starts at 0, whose distance from middleTime is the whole
			        // epoch offset, so any nearer segment start replaces it. After that, a segment
			        // wins only when its start is closer to the midpoint.
			        if(Math.abs(i.startTime - middleTime)/2.0f < Math.abs(middleTargetTime - middleTime)/2.0f) {
			        	middleTargetTime 	= i.startTime;
			        	middleX 	= graphLeft;
			        }
			        break;
				case AWAKE:
					awakeTime += i.endTime - i.startTime;
					restfulBarTop = awakeTop;
					restfulBarBottom = awakeBottom;
					graphLeft = (mDrawingArea.left + 1 + (graphRight * (((i.startTime -startTime)*1.0f/totalSleepTime)*1.0f)));
					sleepBarLeft = (mDrawingArea.left + 1 + (graphRight * (((i.endTime - startTime)*1.0f/totalSleepTime)*1.0f)));
			        canvas.drawRect(graphLeft, restfulBarTop, sleepBarLeft, restfulBarBottom, mAwakePaint);
			        if(Math.abs(i.startTime - middleTime)/2.0f < Math.abs(middleTargetTime - middleTime)/2.0f) {
			        	middleTargetTime = i.startTime;
			        	middleX = graphLeft;
			        }
			        break;	
			}
		}
			
		// Durations are summed in milliseconds and rounded to whole minutes before TimeHelper
		// formats them; 5,400,000 ms becomes 90.
		int minutes = Math.round((restfulTime/1000.0f/60.0f));
		String time = TimeHelper.getMinutesToHM(minutes, mContext);
		Rect bounds3 = new Rect();
		mPaint.getTextBounds(time,
	     		 0,
	     		 time.length(),
	     		bounds3);
        // The duration baseline sits three quarters of the way down the lane, below the lane name.
        canvas.drawText(time, mDrawingArea.right - bounds3.width() - getResources().getDimension(R.dimen.dp10), restfulBottom -(restfulBottom - restfulTop) / 4 + bounds3.height() / 2, mPaint);

        minutes = Math.round((lightTime/1000.0f/60.0f));
        time = TimeHelper.getMinutesToHM(minutes, mContext);
		Rect bounds4 = new Rect();
		mPaint.getTextBounds(time,
	     		 0,
	     		 time.length(),
	     		bounds4);
        canvas.drawText(time, mDrawingArea.right - bounds4.width() - getResources().getDimension(R.dimen.dp10), lightBottom -(lightBottom - lightTop)/4 + bounds4.height() / 2, mPaint);

        minutes = Math.round((awakeTime/1000.0f/60.0f));
        time = TimeHelper.getMinutesToHM(minutes, mContext);
		Rect bounds5 = new Rect();
		mPaint.getTextBounds(time,
	     		 0,
	     		 time.length(),
	     		bounds5);
        canvas.drawText(time, mDrawingArea.right - bounds5.width() - getResources().getDimension(R.dimen.dp10), awakeBottom - (awakeBottom-awakeTop) / 4 + bounds5.height() / 2, mPaint);

        // mPaint is also used for the frame and lane names; its color is reset to white at the
        // start of each draw.
        mPaint.setTextSize(labelSize);
        mPaint.setColor(getResources().getColor(R.color.common_text_gray));
        // The date comes from the end of the last segment in list order, not from the latest end.
        // It is centered horizontally, with its baseline 5px above the restful lane.
        time = TimeHelper.getYYYYMMDD(datas.get(datas.size()-1).endTime);
        canvas.drawText(time, (mDrawingArea.right/2.0f - mPaint.measureText(time)/2), (restfulTop - 5), mPaint);
        time = TimeHelper.get24HHmm(startTime);
        Rect bounds6 = new Rect();
		mPaint.getTextBounds(time,
	     		 0,
	     		 time.length(),
	     		bounds6);
		// The start time is left-aligned at the view edge, one text height plus 5px below the
		// bottom frame line. The end time is centered on graphRight.
		canvas.drawText(time, 
        		mDrawingArea.left,
                awakeBottom + bounds6.height() + 5, 
                mPaint);
		time = TimeHelper.get24HHmm(endTime);
		Rect bounds7 = new Rect();
		mPaint.getTextBounds(time,
	     		 0,
	     		 time.length(),
	     		bounds7);
		canvas.drawText(time, 
        		graphRight  - (mPaint.measureText(time))/2, 
                awakeBottom + bounds7.height() + 5, 
                mPaint);
		
		// If no light or awake segment was found, this falls back to the range midpoint, and
		// middleX stays at the center of the plotted width.
		if(middleTargetTime == 0)
			middleTargetTime = startTime + (endTime - startTime)/2;
		time = TimeHelper.get24HHmm(middleTargetTime);
		// Clamps the middle label so it does not overlap the start label on the left, or the end
		// label on the right (keeping a 3px gap). The right-hand check runs second, so it wins
		// when both apply.
		if((middleX) < mDrawingArea.left + mPaint.measureText(TimeHelper.get24HHmm(startTime))) {
			middleX = mDrawingArea.left + mPaint.measureText(TimeHelper.get24HHmm(startTime)) + mPaint.measureText(time);
		}
		if((middleX + mPaint.measureText(time)) > graphRight  - (mPaint.measureText(TimeHelper.get24HHmm(endTime))/2)) {
			middleX = graphRight  - (mPaint.measureText(TimeHelper.get24HHmm(endTime))/2)- 3 - mPaint.measureText(time);
		}

		Rect bounds8 = new Rect();
		mPaint.getTextBounds(time,
	     		 0,
	     		 time.length(),
	     		bounds8);
        // middleX is the label's center, so the text starts half its width to the left.
        canvas.drawText(time, 
        		middleX - (mPaint.measureText(time))/2,
                awakeBottom + bounds8.height() + 5, 
                mPaint);
        
	}
}
