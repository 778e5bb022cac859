/*
 * Shows one sleep chart per full-width item in a RecyclerView, where each item is a list of
 * SleepData records drawn by a SleepTodayGraph. When the outer list is empty, the adapter still
 * reports one item and binds an empty list, so a blank chart is drawn. addItem then turns that
 * blank chart into the first real one and appends any later charts. Every item view is sized to
 * the display width, so one chart fills the screen across.
 */
package com.ralvinor.glance.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ralvinor.glance.R;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.view.SleepTodayGraph;

import java.util.ArrayList;

public class RecycleViewSleepDayChartAdapter extends RecyclerView.Adapter<RecycleViewSleepDayChartAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private SleepTodayGraph graph;


        public ViewHolder(View itemView) {

            super(itemView);

            graph = (SleepTodayGraph) itemView.findViewById(R.id.graph);


        }
    }


    /**
     * One inner list per chart. The constructor keeps the caller's list itself, so changes the
     * caller makes to it reach the adapter without any notify call.
     */
    private ArrayList<ArrayList<SleepData>> mSleepData;
    private Activity mContext;


    public RecycleViewSleepDayChartAdapter(Activity activity, ArrayList<ArrayList<SleepData>> sleepData){
        mContext = activity;
        mSleepData = sleepData;
    }

    public void addItem(ArrayList<SleepData> data){
        mSleepData.add(data);
        // The first item takes the place of the blank chart, so the count stays one.
        if (mSleepData.size() == 1)
            notifyItemChanged(0);
        else
            notifyItemInserted(mSleepData.size() - 1);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {

        // With no data, one slot is kept for the blank chart: sizes 0, 1 and 3 give counts 1, 1
        // and 3.
        if(mSleepData.size() == 0){
            return 1;
        }

        return mSleepData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_history_revamp_sleep_day_item, parent, false);

        // The display width in pixels becomes the fixed item width, while the height matches the
        // parent.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();

        v.setLayoutParams(new RecyclerView.LayoutParams(width, RecyclerView.LayoutParams.MATCH_PARENT));

        ViewHolder viewHolder = new ViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // In the empty case the only position is 0, and get(0) would throw
        // IndexOutOfBoundsException, so a fresh empty list is passed to the graph instead.
        if(mSleepData.size() == 0){
            ArrayList<SleepData> dataData = new ArrayList<SleepData>();

            holder.graph.init(dataData);
        }else {
            ArrayList<SleepData> dataData = mSleepData.get(position);

            holder.graph.init(dataData);
        }

    }
}
