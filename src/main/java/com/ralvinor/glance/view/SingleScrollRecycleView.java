package com.ralvinor.glance.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that can be limited to one item per gesture. With single scroll on, a fling is
 * dropped, so the list stops where the finger left it and the callers' idle listeners snap it to
 * a whole item.
 */
public class SingleScrollRecycleView extends RecyclerView {

    private boolean mIsSingleScroll = false;

    public SingleScrollRecycleView(Context context) {
        super(context);
    }

    public SingleScrollRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleScrollRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSingleScroll(boolean isSingleScroll) {
        mIsSingleScroll = isSingleScroll;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        if (mIsSingleScroll) {
            return false;
        }
        return super.fling(velocityX, velocityY);
    }
}
