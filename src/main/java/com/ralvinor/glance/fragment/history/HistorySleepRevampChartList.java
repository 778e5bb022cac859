/*
 * Builds one self-contained sleep chart view: a day title above a vertical list with one chart row
 * per inner list of SleepData. The constructor inflates the layout and finds its views, and
 * getFrameLayout then fills the title, binds the adapter and scroll listener, and returns the
 * root. Each time scrolling comes to rest, the listener records the last visible row, reports it
 * with the row count to an optional onPageSelectedListener, and smooth-scrolls so the list settles
 * on a single row. getCurrentPosition and getSize expose that recorded position and the row count
 * to callers.
 */
package com.ralvinor.glance.fragment.history;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.ralvinor.glance.R;
import com.ralvinor.glance.adapter.RecycleViewSleepDayChartAdapter;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.ui.CustomFontTextView;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.view.SingleScrollRecycleView;

import java.util.ArrayList;

public class HistorySleepRevampChartList {

    /**
     * Root view, inflated once in the constructor and returned unchanged by every getFrameLayout
     * call.
     */
    private FrameLayout resultLayout;

    private CustomFontTextView container_day_title;
    private SingleScrollRecycleView sleepchart_rv;

    /**
     * Outer list holds one entry per chart row, and its size is the item count passed to the page
     * listener; it may be null, which counts as zero rows.
     */
    private ArrayList<ArrayList<SleepData>> mSleepDatas;
    private Activity activity;
    /**
     * Day shown in the title; a value of zero or below leaves the title empty instead of
     * formatting it.
     */
    private long time;

    public void setOnPageSelectedListener(onPageSelectedListener mOnPageSelectedListener) {
        this.mOnPageSelectedListener = mOnPageSelectedListener;
    }

    /**
     * Called each time scrolling settles, with the last visible row position and the total number
     * of rows.
     */
    public interface onPageSelectedListener {
        void onPageSelected(int position, int itemCount);
    }

    private onPageSelectedListener mOnPageSelectedListener;

    /**
     * Last visible row position captured when scrolling last went idle; it stays 0 until the first
     * scroll settles.
     */
    private int mPostion = 0;

    public int getCurrentPosition() {
        return mPostion;
    }

    /**
     * A null data list reports 0 rows rather than failing.
     */
    public int getSize() {
        return mSleepDatas == null ? 0 : mSleepDatas.size();
    }

    public HistorySleepRevampChartList(Activity mActivity, ArrayList<ArrayList<SleepData>> mSleepDatas, long time) {
        this.activity = mActivity;
        this.mSleepDatas = mSleepDatas;
        this.time = time;
        // Inflated with no parent, so the caller must attach the returned FrameLayout to a
        // container itself.
        resultLayout = (FrameLayout) activity.getLayoutInflater()
                .inflate(R.layout.fragment_history_revamp_sleep_day_container, null);
        container_day_title = (CustomFontTextView) resultLayout.findViewById(R.id.container_day_title);
        sleepchart_rv = (SingleScrollRecycleView) resultLayout.findViewById(R.id.sleepchart_rv);
    }

    public FrameLayout getFrameLayout() {
        // Title is rebuilt on every call, so a change to time before calling is reflected.
        if (time > 0) {
            container_day_title.setText(TimeHelper.convertDayFormat(time, activity.getApplicationContext()));
        }
        else {
            container_day_title.setText("");
        }
        // Each call builds a fresh adapter and vertical layout manager over the same data list.
        RecycleViewSleepDayChartAdapter adapter = new RecycleViewSleepDayChartAdapter(activity,
                mSleepDatas);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        sleepchart_rv.setLayoutManager(layoutManager);
        sleepchart_rv.setAdapter(adapter);

        // Single-scroll mode is turned on before the listener is added, so the idle snapping below
        // works together with it.
        sleepchart_rv.setSingleScroll(true);
        sleepchart_rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Direction state kept per listener instance: lastdy is compared against each new dy
            // to decide which way the next snap goes.
            int lastdy = 0;
            boolean topToBottom = true;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Position is read before the snap below starts, so the listener receives
                    // where the list came to rest, not where the smooth scroll ends.
                    mPostion = ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findLastVisibleItemPosition();
                    if (mOnPageSelectedListener != null) {
                        mOnPageSelectedListener.onPageSelected(mPostion,
                                mSleepDatas == null ? 0 : mSleepDatas.size());
                    }
                    // Downward movement snaps back to the first visible row; otherwise the list
                    // moves forward to the last visible row, so a partly shown row is never left
                    // in view.
                    if (topToBottom) {
                        recyclerView.smoothScrollToPosition(
                                ((LinearLayoutManager) recyclerView.getLayoutManager())
                                        .findFirstVisibleItemPosition());
                    }
                    else {
                        recyclerView.smoothScrollToPosition(
                                ((LinearLayoutManager) recyclerView.getLayoutManager())
                                        .findLastVisibleItemPosition());
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A dy larger than the stored value marks downward travel; an equal or smaller
                // one, including zero, marks upward travel.
                if (dy > lastdy) {
                    topToBottom = true;
                }
                else {
                    topToBottom = false;
                }
                lastdy = dx;
            }
        });
        // Notifies the new adapter once after everything is attached, so the first layout pass has
        // the full data.
        adapter.notifyDataSetChanged();

        return resultLayout;
    }

}
