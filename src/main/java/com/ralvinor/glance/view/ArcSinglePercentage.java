/*
 * Draws a dashed 300 degree ring gauge with a background track and a foreground arc covering the
 * same fraction of the sweep. updatePercentage and setIsSleepArc store their value and call
 * invalidate. onDraw sets up both paints and draws the two arcs through drawWithSpaces, which
 * builds each arc from short dashes.
 */
package com.ralvinor.glance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralvinor.glance.R;

public class ArcSinglePercentage extends View {
        private Paint paint;
        private Paint paintWhite;
        private RectF oval;
        private float percentage;
        /**
         * Selects the palette: white tones when true, green tones when false.
         */
        private boolean isSleep = true;

        public ArcSinglePercentage(Context context) {
                super(context);
                setup();
        }
        
        public ArcSinglePercentage(Context context, AttributeSet attrs) {
                super(context, attrs);
                setup();
        }       

        /**
         * Values are capped at 1 but not raised from below; onDraw then skips the foreground for
         * anything at or below zero.
         */
        public void updatePercentage(float percentage) {
                this.percentage = Math.min(1f, percentage);
                invalidate();
        }
        
        public void setIsSleepArc(boolean isSleep) {
                this.isSleep = isSleep;
                invalidate();
        }
        
        private void setup() {
                paint = new Paint();
                paintWhite = new Paint();
                oval = new RectF();
        }
        
        public void free() {
                if(getDrawingCache() != null)getDrawingCache().recycle();
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                int pad = (int) getResources().getDimension(R.dimen.activity_pie_padding);
                float fullThickness = getResources().getDimension(R.dimen.activity_pie_full_thickness);

                paint.setAntiAlias(true);
                paint.setColor(getResources().getColor(isSleep ? R.color.white_ligher : R.color.theme_green_light));
                paint.setStrokeWidth(fullThickness);
                paint.setStyle(Paint.Style.STROKE);
                
                // Same sizing as the other ring views: a square of the view height, centred
                // horizontally and inset by pad.
                oval.left = ((getWidth() - (getBottom() - getTop())) / 2) + pad;
                oval.top = pad;
                oval.right = getWidth() -((getWidth() - (getBottom() - getTop())) / 2) - pad;
                oval.bottom = getBottom() - getTop() - pad;
                drawWithSpaces(canvas, oval, 120, 300, false, paint);
                
                paintWhite.setAntiAlias(true);
                paintWhite.setStrokeWidth(fullThickness);
                paintWhite.setColor(getResources().getColor(isSleep ? R.color.white : R.color.theme_green));
                paintWhite.setStyle(Paint.Style.STROKE); 
                
                if (percentage > 0) {
                        if (percentage > 1) {
                                percentage = 1;
                        }
                        // The foreground sweep is proportional to the fraction: 0.5 gives 150
                        // degrees, drawn as 38 dashes from 120 degrees.
                        drawWithSpaces(canvas, oval, 120, (300 * percentage), false, paintWhite);
                }
        }
        
        // Draws the arc as a series of short dashes
        private void drawWithSpaces(Canvas canvas, RectF oval, float startDegree, float howMuch, boolean useCenter, Paint paint) {
                // Each dash is 2 degrees, with a new one started every 4 degrees from startDegree;
                // a 300 degree request starts dashes at offsets 0 to 296, giving 75 dashes with
                // the last ending at 298.
                int spaceBetween = 4;
                int spaceWidth = 2;
                for (int i = 0; i < howMuch; i += spaceBetween) {
                        canvas.drawArc(oval, startDegree + i, spaceWidth, useCenter, paint);
                }
        }
}
