/*
 * Draws a 300 degree ring gauge with three 100 degree segments for resting, walking and running,
 * each stroked thicker as its fraction grows. Callers set the fractions with updatePercentage and
 * pick one segment to highlight with chooseActivityType; resetActivityType clears the highlight,
 * so all three show in the strong colour. Every setter calls invalidate, and onDraw rebuilds all
 * paint settings from resources before drawing the track, the segments and three text labels
 * around them.
 */
package com.ralvinor.glance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralvinor.glance.R;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.util.AppLog;

public class Arc extends View {
        private Paint paint;
        private Paint paintWhite;
        private Paint paintText;
        private Paint paintBase;
        private RectF oval;
        /**
         * Fractions applied to the full ring thickness; they are stored as given and only scale
         * stroke widths in onDraw.
         */
        private float walkingPercentage;
        private float runningPercentage;
        private float restingPercentage;
        /**
         * When null, every segment is drawn in the strong colour; otherwise only the matching
         * segment is.
         */
        private SportLogDataManager.DATA_TYPE type;
        private Context mContext;

        public Arc(Context context) {
                super(context);
                mContext = context;
                setup();
        }

        public Arc(Context context, AttributeSet attrs) {
                super(context, attrs);
                mContext = context;
                setup();
        }
        
        public void chooseActivityType(SportLogDataManager.DATA_TYPE type) {
                this.type = type;
                invalidate();
        }
        
        public SportLogDataManager.DATA_TYPE getType() {
                return type;
        }
        
        public void resetActivityType() {
                type = null;
                invalidate();
        }

        public void updatePercentage(float walkingPercentage, float runningPercentage, float restingPercentage) {
                this.walkingPercentage = walkingPercentage;
                this.runningPercentage = runningPercentage;
                this.restingPercentage = restingPercentage; 
                AppLog.d("updatePercentage: " + walkingPercentage + "," + runningPercentage + "," + restingPercentage );
                invalidate();
        }

        private void setup() { 
                paint = new Paint();
                paintWhite = new Paint();
                paintText = new Paint();
                paintBase = new Paint();
                oval = new RectF();
        }
        
        public void free() {
                if(getDrawingCache() != null)getDrawingCache().recycle();
        }

        @Override
        protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                
                // Paint colours and widths are reapplied on each draw, which also resets
                // paintWhite's stroke width after the segment branches below changed it.
                int pad = (int) getResources().getDimension(R.dimen.dp20);
                float fullThickness = getResources().getDimension(R.dimen.activity_pie_full_thickness);
                float textSize = getResources().getDimension(R.dimen.sp12);
                

                paint.setAntiAlias(true);
                paint.setColor(getResources().getColor(R.color.theme_green));
                paint.setStrokeWidth(fullThickness);
                paint.setStyle(Paint.Style.STROKE);
                
                paintWhite.setAntiAlias(true);
                paintWhite.setColor(getResources().getColor(R.color.theme_green_light));
                paintWhite.setStrokeWidth(fullThickness);
                paintWhite.setStyle(Paint.Style.STROKE);
                
                paintBase.setAntiAlias(true);
                paintBase.setColor(getResources().getColor(R.color.theme_green_light));
                paintBase.setStrokeWidth(fullThickness);
                paintBase.setStyle(Paint.Style.STROKE);
                
                paintText.setAntiAlias(true);
                paintText.setColor(getResources().getColor(R.color.theme_green));
                paintText.setTextSize(textSize);
                paintWhite.setStrokeWidth(fullThickness);
                paintText.setStyle(Paint.Style.STROKE);

                // The oval is a square of the view height, centred horizontally and inset by pad;
                // integer division is used. For a 400 by 200 view with pad 20, it spans x 120 to
                // 280 and y 20 to 180.
                oval.left = ((getWidth() - (getBottom() - getTop())) / 2) + pad;
                oval.top = pad;
                oval.right = getWidth() -((getWidth() - (getBottom() - getTop())) / 2) - pad;
                oval.bottom = getBottom() - getTop() - pad;
                // The track starts at 120 degrees, measured clockwise from three o'clock, and
                // sweeps 300 degrees, leaving a 60 degree gap centred at the bottom.
                canvas.drawArc(oval, 120, 300, false, paintWhite);

                float runningThickness = runningPercentage * fullThickness;
                float walkingThickness = walkingPercentage * fullThickness;
                float restingThickness = restingPercentage * fullThickness;

                // Each segment's oval is widened by half its missing thickness on every side, so
                // its outer edge lines up with the track's outer edge and thinner segments grow
                // inward. With a full thickness of 20 and a fraction of 0.5, the stroke is 10 and
                // the oval grows by 5 per side.
                RectF runningOval = increaseSize(oval, (fullThickness - runningThickness));
                RectF walkingOval = increaseSize(oval, (fullThickness - walkingThickness));
                RectF restingOval = increaseSize(oval, (fullThickness - restingThickness));
                
                paint.setColor(getResources().getColor(R.color.theme_green));
                // A segment uses the light paint only when some other type is chosen; with no
                // type, or with this type chosen, it uses the strong paint. Resting covers 120 to
                // 220 degrees, the left side.
                if (type != null && type != SportLogDataManager.DATA_TYPE.REST) {
                        paintWhite.setStrokeWidth(restingThickness);
                        canvas.drawArc(restingOval, 120, 100, false, paintWhite);
                } else {
                        paint.setStrokeWidth(restingThickness);
                        canvas.drawArc(restingOval, 120, 100, false, paint);
                }
                
                // Walking covers 220 to 320 degrees, the top of the ring.
                if (type != null && type != SportLogDataManager.DATA_TYPE.WALK) {
                        paintWhite.setStrokeWidth(walkingThickness);
                        canvas.drawArc(walkingOval, 220, 100, false, paintWhite);
                } else {
                        paint.setStrokeWidth(walkingThickness);
                        canvas.drawArc(walkingOval, 220, 100, false, paint);
                }
                // Running covers 320 degrees through 60, the right side.
                if (type != null && type != SportLogDataManager.DATA_TYPE.RUN) {
                        paintWhite.setStrokeWidth(runningThickness);
                        canvas.drawArc(runningOval, 320, 100, false, paintWhite);
                } else {
                        paint.setStrokeWidth(runningThickness);
                        canvas.drawArc(runningOval, 320, 100, false, paint);
                }
                
                String strWalking = mContext.getString(R.string.common_history_title_walking);
                String strActivity = mContext.getString(R.string.dashboard_tab_activity);
                String strRunning = mContext.getString(R.string.common_history_title_running);
                // The walking label is centred horizontally, with its baseline at half the
                // padding, above the walking segment.
                canvas.drawText(strWalking, ((float) canvas.getWidth() / 2f) - ((float) paintText
                                .measureText(strWalking) / 2f), (float) pad / 2f, paintText);
                
                canvas.save();
                // Rotating by minus 90 degrees about the text origin makes the label read upward;
                // starting half the text width below the vertical centre puts its middle at
                // mid-height, on the left quarter line beside the resting segment.
                canvas.rotate(-90, (float)canvas.getWidth() * 0.25f, (float)canvas.getHeight() / 2f
                                + ((float) paintText.measureText(strActivity) / 2f));
                canvas.drawText(strActivity, (float)canvas.getWidth() * 0.25f, (float)canvas.getHeight() / 2f
                                + ((float) paintText.measureText(strActivity) / 2f), paintText);
                canvas.restore();
                
                canvas.save();
                // A plus 90 degree rotation makes the running label read downward from half its
                // width above centre, on the right quarter line beside the running segment.
                canvas.rotate(90, (float)canvas.getWidth() * 0.75f, (float)canvas.getHeight() / 2f
                                - ((float) paintText.measureText(strRunning) / 2f));
                canvas.drawText(strRunning, (float)canvas.getWidth() * 0.75f, (float)canvas.getHeight() / 2f
                                - ((float) paintText.measureText(strRunning) / 2f), paintText);
                canvas.restore();

        }

        /**
         * Returns a new rectangle grown by half of amount on each side, leaving the passed oval
         * unchanged; a negative amount shrinks it instead.
         */
        private RectF increaseSize(RectF oval, float amount) {
                float halfAmount = amount / 2;
                RectF newOval = new RectF();
                newOval.left = oval.left - halfAmount;
                newOval.top = oval.top - halfAmount;
                newOval.right = oval.right + halfAmount;
                newOval.bottom = oval.bottom + halfAmount;
                return newOval;
        }
}
