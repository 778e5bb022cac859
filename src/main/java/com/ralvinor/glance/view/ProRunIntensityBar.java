/*
 * Draws a bar divided into equal-width slots, one per ProRunData entry, each coloured from the
 * entry's sum through ColorHelper.colorSelector. init stores the list and requests a redraw.
 * onDraw first fills the whole view with a base colour, so an empty or missing list shows only
 * that base. Each slot is then filled with a horizontal gradient from the previous slot's colour
 * to its own, so the colours blend across slot edges.
 */
package com.ralvinor.glance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.ralvinor.glance.R;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.util.ColorHelper;

import java.util.ArrayList;

public class ProRunIntensityBar extends View {
    private Paint mPaint;
    private RectF mDrawingArea;

    private Paint paint;
    private ArrayList<ProRunData> datas;

    public ProRunIntensityBar(Context context) {
        super(context);
        setup();
    }
    
    public ProRunIntensityBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }
    
    /**
     * Clears the list in place, which is the same list object the caller passed to init.
     */
    public void free() {
        if (datas != null) {
            datas.clear();
            datas = null;
        }
        mPaint = null;
        mDrawingArea = null;
    }

    private void setup() {
        mPaint = new Paint();
        mDrawingArea = new RectF();

        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.light_black));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
    
    public void init(ArrayList<ProRunData> datas) {
        this.datas = datas;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mDrawingArea.left = 0f;
        mDrawingArea.right = (float) getWidth();
        mDrawingArea.top = 0f;
        mDrawingArea.bottom = (float) getHeight();

        // draw base
        canvas.drawRect(mDrawingArea.left, mDrawingArea.top, mDrawingArea.right, 
                mDrawingArea.bottom, mPaint);
        
        if (datas == null || datas.size() < 1)
            return;

        int prevColor = ColorHelper.colorSelector(getContext(), 
                datas.get(0).sum);// set default start color as the color according to first data
        // Slot width is the view width divided by the entry count; for example, 300 pixels and 3
        // entries give 100, so slot 1 spans 99 to 200, because each left edge is pulled back one
        // pixel and overlaps the previous slot.
        float oneWidth = (1.0f * (getRight() - getLeft()) / (datas.size() * 1.0f)) * 1.0f;
        for (int i = 0; i < datas.size(); i++) {
            ProRunData data = datas.get(i);
            float top = mDrawingArea.top;
            float bottom = mDrawingArea.bottom;
            float left = mDrawingArea.left + 1 * oneWidth * i - 1;
            float right = mDrawingArea.left + (1 * oneWidth * i + oneWidth);

            int nextColor = ColorHelper.colorSelector(getContext(), 
                    data.sum);
            // For the first slot prevColor already equals its own colour, so that slot is a solid
            // fill; CLAMP repeats the end colours outside the slot's x range.
            Shader shader = new LinearGradient(left, 0,
                    right, 0, prevColor, nextColor,
                    Shader.TileMode.CLAMP);
            paint.setShader(shader);
            
            prevColor = nextColor;
            
            canvas.drawRect(left, top, right, bottom, paint);
        }
        
    }
    
}
