/*
 * Draws a week of stacked activity bars in seven equal slots across the view. The caller builds
 * one ActivityWeekGraphBar per day and passes the list to updateCount, which stores it and calls
 * invalidate so onDraw paints the bars. Until a list is given, or after free drops it, onDraw
 * draws nothing. Both constructors run setup to create the three fill paints with colours from
 * resources.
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

public class ActivityWeekGraph extends View {
        
        private Paint paintWalk;
        private Paint paintRun;
        private Paint paintCycle;

        private ArrayList<ActivityWeekGraphBar> mDatas;
        /**
         * Values are fractions of the drawable height: 0.5 makes that segment half the graph tall,
         * and the three segments add up to the bar's full height.
         */
        public static class ActivityWeekGraphBar{
                public float walkHeightPercent;
                public float runHeightPercent;
                public float cycHeightPercent;
        }
        
        
        public ActivityWeekGraph(Context context, AttributeSet attrs) {
                super(context, attrs);
                setup();
        }
        public ActivityWeekGraph(Context context) {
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
         * Stores the given list itself, not a copy, after clearing and releasing the previously
         * held one; the redraw happens on the next frame.
         */
        public void updateCount(ArrayList<ActivityWeekGraphBar> datas) {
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
                        // One fifteenth of the clip height is kept free under the bars; for a clip
                        // from y 0 to 300 the baseline is y 280 and the bars can rise 280 px.
                        float bottom = (float) canvas.getClipBounds().bottom
                                        - ((float) (canvas.getClipBounds().bottom - top) * 1f / 15f);
                        float width = right - left;
                        // Seven slots are used regardless of how many bars arrive; a 700 px width
                        // gives 100 px slots, and subtracting 10 px padding twice leaves 80 px
                        // bars with a 20 px gap on their right.
                        float iW = 1f * width / 7f;
                        float padding = 10f;
                        float inWiwithoutpadding = iW - (2f * padding);
                        float height = bottom - top;
                        AppLog.d("!!! width:" + width + ", iW:" + iW + ", inWiwithoutpadding:" + inWiwithoutpadding
                                        + ", mdatasize:" + mDatas.size() + ", left:" + left + ", right:" + right);
                        int i = 0;
                        for (ActivityWeekGraphBar data : mDatas) {
                                float walkheight = height * data.walkHeightPercent;
                                float runheight = height * data.runHeightPercent;
                                float cycheight = height * data.cycHeightPercent;
                                float bleft = left + (i * iW);
                                float bright = bleft + inWiwithoutpadding;
                                // Segments stack upward from the baseline: cycling first, then
                                // running from cycling's top, then walking from running's top.
                                float bbottomcyc = bottom;
                                float btopcyc = bbottomcyc - cycheight;
                                float bbottomrun = btopcyc;
                                float btoprun = bbottomrun - runheight;
                                float bbottomwalk = btoprun;
                                float btopwalk = bbottomwalk - walkheight;

                                canvas.drawRect(bleft, btopwalk, bright, bbottomwalk, paintWalk);
                                canvas.drawRect(bleft, btoprun, bright, bbottomrun, paintRun);
                                canvas.drawRect(bleft, btopcyc, bright, bbottomcyc, paintCycle);

                                // The slot index advances once per element, so an eighth element
                                // would start past the right clip edge and not be visible.
                                i += 1;
                        }
                
                }
        }


}
