/*
 * Draws a month of stacked activity bars in 31 equal slots from the left, one per element of the
 * list given to updateCount. That method stores the list and requests a redraw. Nothing is drawn
 * before a list arrives or after free. Both constructors build the three fill paints through
 * setup.
 */
package com.ralvinor.glance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralvinor.glance.R;
import com.ralvinor.glance.util.AppLog;

import java.util.ArrayList;

public class ActivityMonthGraph extends View {
		private Paint paintWalk;
		private Paint paintRun;
		private Paint paintCycle;
		private ArrayList<ActivityMonthGraphBar> mDatas;
		/**
		 * Each value is a fraction of the drawable height, so 0.25 makes a segment a quarter of
		 * the graph tall; the three segments stack, so their sum sets the whole bar height.
		 */
		public static class ActivityMonthGraphBar{
				public float walkHeightPercent;
				public float runHeightPercent;
				public float cycHeightPercent;
		}
		
		
		public ActivityMonthGraph(Context context, AttributeSet attrs) {
				super(context, attrs);
				setup();
		}
		public ActivityMonthGraph(Context context) {
				super(context);
				setup();
		}

		public void free() {
				if (mDatas != null) {
						mDatas.clear();
						mDatas = null;
				}
				if(getDrawingCache() != null)getDrawingCache().recycle();
		}
		/**
		 * Keeps the given list by reference, after emptying and dropping the list it held before.
		 */
		public void updateCount(ArrayList<ActivityMonthGraphBar> datas) {
				if (mDatas != null) {
						mDatas.clear();
						mDatas = null;
				}
				mDatas=datas;
				invalidate();
		}

		private void setup() {
				paintWalk = new Paint();
				paintRun = new Paint();
				paintCycle = new Paint();
				paintWalk.setColor(getResources().getColor(R.color.activity_detail_bg_01));
				paintWalk.setStyle(Paint.Style.FILL);
				paintRun.setColor(getResources().getColor(R.color.activity_detail_bg_02));
				paintRun.setStyle(Paint.Style.FILL);
				paintCycle.setColor(getResources().getColor(R.color.activity_detail_bg_03));
				paintCycle.setStyle(Paint.Style.FILL);
		}

		@Override
		protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				if (mDatas != null) {
						float left = (float) canvas.getClipBounds().left;
						float top = (float) canvas.getClipBounds().top;
						float right = (float) canvas.getClipBounds().right;
						// The lowest fifteenth of the clip height stays empty below the bars; with
						// a clip from y 0 to 150, bars stand on y 140 and have 140 px to grow
						// into.
						float bottom = (float) canvas.getClipBounds().bottom
										- ((float) (canvas.getClipBounds().bottom - top) * 1f / 15f);
						float width = right - left;
						// The slot count is fixed at 31 whatever the list size; a 310 px width
						// gives 10 px slots and 8 px bars, with the 2 px gap all on each bar's
						// right side.
						float iW = 1f * width / 31f;
						float padding = 1f;
						float inWiwithoutpadding = iW - (2f * padding);
						float height = bottom - top;
						AppLog.d("!!! width:" + width + ", iW:" + iW + ", inWiwithoutpadding:" + inWiwithoutpadding
										+ ", mdatasize:" + mDatas.size() + ", left:" + left + ", right:" + right);
						int i = 0;
						for (ActivityMonthGraphBar data : mDatas) {
								float walkheight = height * data.walkHeightPercent;
								float runheight = height * data.runHeightPercent;
								float cycheight = height * data.cycHeightPercent;
								float bleft = left + (i * iW);
								float bright = bleft + inWiwithoutpadding;
								// Cycling sits on the baseline, running on top of it and walking
								// on top of that, each segment's bottom being the previous
								// segment's top.
								float bbottomcyc = bottom;
								float btopcyc = bbottomcyc - cycheight;
								float bbottomrun = btopcyc;
								float btoprun = bbottomrun - runheight;
								float bbottomwalk = btoprun;
								float btopwalk = bbottomwalk - walkheight;


								canvas.drawRect(bleft, btopwalk, bright, bbottomwalk, paintWalk);
								canvas.drawRect(bleft, btoprun, bright, bbottomrun, paintRun);
								canvas.drawRect(bleft, btopcyc, bright, bbottomcyc, paintCycle);

								i += 1;
						}
				
				}
		}


}
