package com.ralvinor.glance.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * SwipeRefreshLayout whose "can the child scroll up" answer can come from a listener, for
 * children (pagers, nested lists) it cannot judge itself.
 */
public class CustomChildSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface OnChildScrollUpListener {
        boolean canChildScrollUp();
    }

    private OnChildScrollUpListener mOnChildScrollUpListener;

    public CustomChildSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomChildSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any listener set before. While the listener answers true, pulling down does not
     * start a refresh.
     */
    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        mOnChildScrollUpListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        if (mOnChildScrollUpListener != null) {
            return mOnChildScrollUpListener.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}
