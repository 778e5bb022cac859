/*
 * Shows activity history as horizontally scrolling bar-chart pages, one per day, week or month. A
 * bottom panel shows the walk and run totals and a three-part calorie bar for the page in view.
 * Pages load one at a time through AsyncInit on AsyncTask.SERIAL_EXECUTOR: first the period
 * containing now, then an older period whenever the user settles on the oldest held page, and
 * newer periods after a sync. allSportDataSession and the adapter hold pages newest first, and
 * walkDatas, runDatas, restDatas and restCaloriesArray hold their totals by position. Sync
 * callbacks reload touched pages through AsyncRefresh, RSC data callbacks reload the position-0
 * totals through AsyncInitBottomTask, and a pause flag stops loads once the fragment is paused,
 * stopped or detached.
 */
package com.ralvinor.glance.fragment.history;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.adapter.RecycleViewBarChartAdapter;
import com.ralvinor.glance.fragment.dashboard.DashBoardActivityFragment;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.listener.RscDataListener;
import com.ralvinor.glance.listener.RscMotionDataListener;
import com.ralvinor.glance.manager.CaloriesManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.manager.WeightManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.Pair;
import com.ralvinor.glance.model.SimpleBarChartData;
import com.ralvinor.glance.model.SportData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.view.Formatter.CaloriesValueFormatter;
import com.ralvinor.glance.view.SingleScrollRecycleView;
import com.ralvinor.glance.view.ThreeSectionBar;
import com.github.mikephil.charting.data.BarData;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Registers with GlanceApp for sync, RSC data and RSC motion callbacks in onResume and removes
 * itself in onPause, so callbacks are requested only between those two calls.
 */
public class HistoryActivityRevampFragment extends MasterFragment implements OnSyncFinishListener, RscDataListener, RscMotionDataListener{

    /**
     * Argument key whose int value is the ordinal of the dataset type; onCreateView turns it back
     * into the type with HISTORY_DATASET_TYPE.fromInteger.
     */
    public static final String TYPE = "TYPE";

    /**
     * DAY, WEEK or MONTH; it sets the span of every page, the bar label style and the title
     * format.
     */
    private HistoryFrameRevampFragment.HISTORY_DATASET_TYPE mDataSetType;

    /**
     * Adapter position the list settled on, set in firstTimeInitRecycleView and whenever scrolling
     * stops; dynamicAddDatas redraws the bottom panel only when the page it replaces sits at this
     * position.
     */
    private int lastTimeScrolledPosition = -1;

    /**
     * Last accepted sync info: index 0 is compared to detect a newer sync, and indices 1 and 2
     * bound the synced time range in ms. Because it starts as zeros, the first result with a
     * positive index 0 is accepted.
     */
    private long[] syncResult = new long[3];
    private RecycleViewBarChartAdapter mAdapter;
    private SingleScrollRecycleView recycle_activity;
    /**
     * Held pages as (period start, chart, period end) in ms, with the newest at index 0, in the
     * same order as the adapter items.
     */
    private ArrayList<Pair<Long, BarData, Long>> allSportDataSession = new ArrayList<>();
    private Context mContext;

    private TextView walk_step;
    private TextView run_step;
    private TextView walk_calories;
    private TextView run_calories;
    private TextView run_duration;
    private TextView walk_duration;
    private ThreeSectionBar three_bar;

    /**
     * Per-page walk totals. With runDatas, restDatas and restCaloriesArray it is filled only in
     * AsyncInit.post, at the front for a newer period and at the end otherwise.
     * startInitBottomBarTask checks a position against the three SportData lists before anything
     * is shown.
     */
    private ArrayList<SportData> walkDatas;
    private ArrayList<SportData> runDatas;
    private ArrayList<SportData> restDatas;


    /**
     * Start time of the earliest record; older pages load only while the oldest held page starts
     * after it. It begins as now and is re-read from SportLogDataManager before each AsyncInit
     * runs.
     */
    private long overallFirstRecordChecker = Calendar.getInstance().getTimeInMillis();
    /**
     * Walk plus run steps from AppPref at the last accepted RSC refresh; a new refresh runs only
     * when that sum has grown.
     */
    private long lastRSCStepCount = 0;
    private final long RSCUPDATE_THRESHOLD = 10L;

    /**
     * Handles are kept so a new request can cancel a running task of the same kind and onPause can
     * cancel all three.
     */
    private AsyncTask initTask, initBottomTask, refreshTask;

    /**
     * Labels of the three stacked bar segments, filled in onCreateView in walk, run, activity
     * order; this order must match activityColors.
     */
    private String[] activityStack = new String[]{"","",""};
    private int[] activityColors;
    /**
     * Calories for the third section of three_bar, by page position; they are added only when
     * AsyncInit.post adds a page's totals.
     */
    private ArrayList<Double> restCaloriesArray;

    /**
     * The type travels as its ordinal in the arguments Bundle, which the platform keeps when it
     * re-creates the fragment, and onCreateView reads it back.
     */
    public static HistoryActivityRevampFragment newInstance(HistoryFrameRevampFragment.HISTORY_DATASET_TYPE type) {
        Bundle args = new Bundle();
        HistoryActivityRevampFragment fragment = new HistoryActivityRevampFragment();
        args.putInt(TYPE, type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_revamp_activity, container, false);
        // mContext is the host activity; it supplies strings here and title formatting later in
        // the task post() calls.
        mContext = getActivity();
        mDataSetType = HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.fromInteger(getArguments().getInt(TYPE));
        recycle_activity = (SingleScrollRecycleView)view.findViewById(R.id.recycle_activity);
        three_bar = (ThreeSectionBar) view.findViewById(R.id.three_bar);
        run_step = (TextView)view.findViewById(R.id.run_step);
        run_duration = (TextView)view.findViewById(R.id.run_duration);
        run_calories = (TextView)view.findViewById(R.id.run_calories);
        walk_duration = (TextView)view.findViewById(R.id.walk_duration);
        walk_step = (TextView)view.findViewById(R.id.walk_step);
        walk_calories = (TextView)view.findViewById(R.id.walk_calories);
        // Colors for the walk, run and activity segments, in the same order as activityStack.
        activityColors = new int[]{getResources().getColor(R.color.barchart_walk), getResources().getColor(R.color.barchart_run), getResources().getColor(R.color.barchart_activity)};

        activityStack[0] = mContext.getString(R.string.common_activity_walk);
        activityStack[1] = mContext.getString(R.string.common_activity_run);
        activityStack[2] = mContext.getString(R.string.common_activity_activity);


        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.d("HistoryActivityRevampFragment onActivityCreated");
        getHomeActivity().resetToLightTheme();
        // The lists are created fresh here, before the first load, because AsyncInit.post and
        // startInitBottomBarTask read them.
        walkDatas = new ArrayList<>();
        runDatas = new ArrayList<>();
        restDatas = new ArrayList<>();
        restCaloriesArray = new ArrayList<>();
        // Loads the period containing now; direction -1 makes work() use this time as given
        // instead of looking up the newest record.
        initRecycleView(Calendar.getInstance().getTimeInMillis(),-1);
    }

    /**
     * time is any instant inside the wanted period. A direction above zero means newer: work()
     * first replaces time with SportLogDataManager's newest record end by that time, and post()
     * puts the totals at the front of the lists.
     */
    private void initRecycleView(long time, long direction){
        synchronized (this){
            // The pause flag is written on the main thread in onPause, onStop and onResume and is
            // read here under the same fragment lock.
            if(mIsPausedorStopped || !isAdded())
                return;
        }

        AppLog.e("initRecycleView time="+time+","+ TimeHelper.convertDebugString(time)+",direction="+direction);

        // Only a running load is cancelled; tasks given to SERIAL_EXECUTOR run one at a time in
        // submit order, so the new load starts only after the task in progress ends.
        if(initTask != null && initTask.getStatus() == AsyncTask.Status.RUNNING){
            initTask.cancel(true);
        }
        initTask = new AsyncInit(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, time,direction);
    }

    @Override
    public void onSyncStarted() {

    }

    /**
     * True from onPause or onStop until the next onResume. Its writes and the fragment's own
     * checks are all inside synchronized(this) on the fragment.
     */
    private boolean mIsPausedorStopped = false;

    @Override
    public void onSyncFinished(boolean isSuccess) {
        synchronized (this){
            if(mIsPausedorStopped || !isAdded())
                return;
        }
        // A failed sync changes nothing, so the held pages stay as they are.
        if(!isSuccess)
            return;
        syncFinishedRefreshData();

    }

    @Override
    public void onDataRscRecieved() {
        synchronized (this){
            if(mIsPausedorStopped || !isAdded())
                return;
        }
        //for foreground RSCUpdate... basically only steps and time are changed at real time while the activity is in foreground.
        startInitBottomBarTask(0, true);
    }

    @Override
    public void onMotionDataRscRecieved(int motionType, double motionPostureLR, double motionPostureUD) {
    }

    /**
     * Builds the list for the first page. It keeps the pair, sets a reversed horizontal layout,
     * creates the adapter with that one chart and adds the scroll listener that loads older pages
     * and updates the bottom panel. It then shows the page's totals and, with fewer than two
     * pages, asks for the next older period. AsyncRefresh also calls it when the adapter is empty.
     */
    private void firstTimeInitRecycleView(String title, Pair<Long, BarData, Long> mData){
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<BarData> barDatas = new ArrayList<>();
        titles.add(title);
        barDatas.add(mData.data);
        // The pair is kept before the detach checks, so allSportDataSession holds it even if the
        // method returns early.
        allSportDataSession.add(mData);


        synchronized (this){
            if(mIsPausedorStopped || !isAdded())
                return;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setReverseLayout(true); //make it work like the stackFromEnd for horizontal list
        recycle_activity.setLayoutManager(layoutManager);


        synchronized (this){
            if(mIsPausedorStopped || !isAdded())
                return;
        }


        mAdapter = new RecycleViewBarChartAdapter(getActivity(), titles, barDatas, true, 200);
        recycle_activity.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        recycle_activity.setSingleScroll(true);
        recycle_activity.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int lastdx = 0;
            // Sign of the most recent nonzero scroll; it decides which edge the list snaps to when
            // scrolling stops.
            boolean leftToRight = true;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    // LinearLayoutManager reports adapter positions regardless of reverse layout,
                    // so this is the highest position on screen, which is the oldest visible page.
                    int pos = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();

                    lastTimeScrolledPosition = pos;

                    // The bottom-bar lists only grow when a load's post() adds its page, so a
                    // position beyond them is skipped.
                    if(lastTimeScrolledPosition < walkDatas.size()) {

                        startInitBottomBarTask(lastTimeScrolledPosition, false);

                    }else {
                        AppLog.d("something wrong for bottom bar");
                    }


                    if(lastTimeScrolledPosition == mAdapter.getItemCount() - 1){//reached the oldest loaded chart, load the next older one
                        // One second before the oldest page's start falls in the period just
                        // before it. For a DAY page starting at midnight that is 23:59:59 of the
                        // previous day, which AsyncInit rounds down to that day's midnight.
                        // Loading stops once the oldest page starts at or before the first record.
                        if(allSportDataSession.get(allSportDataSession.size()-1).start > overallFirstRecordChecker)
                        initRecycleView(allSportDataSession.get(allSportDataSession.size()-1).start-1000, -1);

                        else
                            AppLog.d("already end of record ... ");
                    }


                    //when it sticks in halfway, push to full view on release touch
                    if(leftToRight){
                        // When the last scroll had a positive dx, the list snaps to the lowest
                        // visible position, otherwise to the highest, so a half-shown page is
                        // pulled fully into view.
                        recyclerView.smoothScrollToPosition(((LinearLayoutManager)(recyclerView.getLayoutManager())).findFirstVisibleItemPosition());
                    }else{
                        recyclerView.smoothScrollToPosition(((LinearLayoutManager)(recyclerView.getLayoutManager())).findLastVisibleItemPosition());
                    }
                }
            }

            // scrolling right or left for scrolling to the full view position.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The direction is the sign of dx; a zero dx keeps the previous direction.
                if(dx > 0){
                    leftToRight = true;
                } else if(dx < 0)
                {
                    leftToRight = false;
                }

                lastdx = dx;
            }
        });

        // With the single page just added, this is position 0.
        lastTimeScrolledPosition = mAdapter.getItemCount() - 1;
        startInitBottomBarTask(lastTimeScrolledPosition, false);



        // With one page there is nothing to scroll to, so the older period is requested right away
        // if records exist before it. allSportDataSession holds at least the pair added above.
        if(mAdapter != null && mAdapter.getItemCount() < 2){
            if(allSportDataSession != null && allSportDataSession.size() > 0 ){
                if(allSportDataSession.get(allSportDataSession.size() - 1).start > overallFirstRecordChecker) {

                    initRecycleView(allSportDataSession.get(allSportDataSession.size() - 1).start - 1000, -1);
                }
            }
            else {
                initRecycleView(allSportDataSession.get(allSportDataSession.size() - 1).start , -1);
            }
        }


    }

    /**
     * Merges a loaded page into allSportDataSession and the adapter at the place its start time
     * takes in newest-first order. A start after the newest goes to position 0 and a start before
     * the oldest is appended. Otherwise the loop walks from the oldest toward the newest to the
     * first page starting at or after the new start, then replaces it if the starts are equal or
     * inserts just after it. For starts [300, 200, 100] and a new 150, i=2 fails, i=1 holds and is
     * unequal, so 150 goes in at 2.
     */
    private void dynamicAddDatas(String title, Pair<Long, BarData, Long> newPair){
        AppLog.d("refresh: dynamicAddDatas "+newPair.toString());
        //check newPair against the newest (first) item

        if(newPair.start > allSportDataSession.get(0).start){
            AppLog.d("refresh: add at pos 0");
            allSportDataSession.add(0, newPair);
            mAdapter.addItem(0, title, newPair.data);
        }

        else if(newPair.start >= allSportDataSession.get(allSportDataSession.size()-1).start){ //look for match and replace
            Pair<Long, BarData, Long> targetPair;
            for(int i = allSportDataSession.size()-1; i >= 0; i--){
                targetPair = allSportDataSession.get(i);
                if(newPair.start <= targetPair.start){
                    AppLog.d("refresh: newPair>=targetPair.start "+String.valueOf(newPair.start) + "," + String.valueOf(targetPair.start));
                    // Both starts are boxed Long, so equals compares the values, where == would
                    // compare references.
                    if(newPair.start.equals(targetPair.start)){
                        AppLog.d("refresh: replace at pos i "+i);
                        allSportDataSession.set(i, newPair);
                        mAdapter.replaceItem(i, title, newPair.data);

                        AppLog.d("refresh: "+lastTimeScrolledPosition+"=="+i+"?");
                        // Replacing the page on screen also redraws its bottom panel from the
                        // lists.
                        if(lastTimeScrolledPosition == i) {
                            startInitBottomBarTask(lastTimeScrolledPosition, false);
                        }

                    }else {
                        AppLog.d("refresh: add at pos i "+(i+1));
                        allSportDataSession.add(i+1, newPair);
                        mAdapter.addItem(i+1, title, newPair.data);
                    }

                    break;
                }
            }


        }else {
            AppLog.d("refresh: add at pos size()");
            allSportDataSession.add(allSportDataSession.size(), newPair);
            mAdapter.addItem(mAdapter.getItemCount(), title, newPair.data);
        }
    }

    /**
     * pos must be a valid index into all three SportData lists, or nothing happens. A scroll or
     * replace (isRefresh false) draws the held totals at once on the main thread. An RSC refresh
     * runs only for position 0 and only when the AppPref walk plus run sum has grown, and then
     * reloads the totals in the background. Example: with lastRSCStepCount 1200 and prefs of 1000
     * walk plus 250 run, 1250 > 1200, so the count becomes 1250 and the task starts; a second
     * callback still at 1250 returns.
     */
    private void startInitBottomBarTask(int pos, boolean isRefresh){ //refresh mean from rsc
        if(pos >= 0 && pos < walkDatas.size() && pos < runDatas.size() && pos < restDatas.size()) {

            if(isRefresh){ // need to check and avoid the crazy refresh
                if(pos==0 && AppPref.getWalkSteps() + AppPref.getRunSteps() > lastRSCStepCount){
                    lastRSCStepCount = (long) (AppPref.getWalkSteps() + AppPref.getRunSteps()); //update last rsc step
                }else
                    return;
            }else{
                initBottomBar(pos);
                return;
            }

            synchronized (this) {
                if (mIsPausedorStopped || !isAdded())
                    return;
            }
            // A running bottom task is cancelled so that only the newest request writes the lists.
            if(initBottomTask != null && initBottomTask.getStatus() == AsyncTask.Status.RUNNING){
                initBottomTask.cancel(true);
                initBottomTask = null;
            }
            initBottomTask = new AsyncInitBottomTask(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, pos);
        }
    }


    /**
     * Fills the bottom panel from the held entries at pos. Counts and calories appear as plain
     * text, durations are cast to int and formatted by TimeHelper.getMinutesToHHmm, and three_bar
     * gets walk, run and restCaloriesArray calories. A negative pos, such as -1 from a failed
     * AsyncInitBottomTask, leaves the panel unchanged.
     */
    private void initBottomBar(int pos){
        if(pos >= 0){

            SportData walkData = walkDatas.get(pos);
            SportData runData = runDatas.get(pos);
            SportData data = restDatas.get(pos);
            Double restCaloreis = restCaloriesArray.get(pos);

            walk_step.setText(""+walkData.count);
            walk_duration.setText(TimeHelper.getMinutesToHHmm((int)walkData.duration));
            walk_calories.setText(""+walkData.calories);
            run_step.setText(""+runData.count);
            run_duration.setText(TimeHelper.getMinutesToHHmm((int)runData.duration));
            run_calories.setText(""+runData.calories);
            three_bar.init(true, walkData.calories, runData.calories, restCaloreis.floatValue(), mContext.getString(R.string.common_activity_walk),
                    mContext.getString(R.string.common_activity_run), mContext.getString(R.string.common_activity_activity), new CaloriesValueFormatter());

            AppLog.d("initBottomBar success");
        }

    }


    /**
     * Registers for callbacks and clears the pause flag; no load is started here.
     */
    @Override
    public void onResume() {
        super.onResume();
        GlanceApp.insertOnSyncListener(this);
        GlanceApp.insertRscListener(this);
        GlanceApp.sRscMotionDataListener = this;
        synchronized (this){
            mIsPausedorStopped = false;
        }
    }

    @Override
    public void onPause() {

        synchronized (this) {
            // The flag is set before unregistering and cancelling, so every callback and task step
            // that checks it stops from here on.
            mIsPausedorStopped = true;
        }
        super.onPause();
        GlanceApp.removeRscListener(this);
        GlanceApp.removeOnSyncListener(this);
        // The shared motion listener is cleared only if it still points here, so a listener
        // registered since then by other code stays in place.
        if(GlanceApp.sRscMotionDataListener == this)
            GlanceApp.sRscMotionDataListener = null;


        // Only RUNNING tasks are cancelled, and refreshTask holds just the latest AsyncRefresh, so
        // queued tasks are left to their own cancel and isAdded checks.
        if(initTask != null && initTask.getStatus() == AsyncTask.Status.RUNNING){
            initTask.cancel(true);
        }
        if(initBottomTask != null && initBottomTask.getStatus() == AsyncTask.Status.RUNNING){
            initBottomTask.cancel(true);
        }
        if(refreshTask != null && refreshTask.getStatus() == AsyncTask.Status.RUNNING){
            refreshTask.cancel(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        synchronized (this) {
            mIsPausedorStopped = true;
        }
    }

    /**
     * Acts on a sync only when index 0 of getLastSyncInfo() exceeds the last accepted one. With no
     * pages held it loads the period at the synced start. When both ends of the synced range lie
     * after the newest page's end, it loads the newer period. Otherwise it walks pages from oldest
     * to newest, refreshing a single page that holds the whole range, or else each page whose
     * start or end lies in the range. A range that runs past the newest page's end also loads the
     * newer period.
     */
    private void syncFinishedRefreshData(){
        AppLog.d("refresh: syncFinishedRefreshData");
        long[] result = SportLogDataManager.getLastSyncInfo();
        if(result[0] > syncResult[0]) {
            syncResult = result;
            if (allSportDataSession != null && allSportDataSession.size() > 0) {

                //synced range lies completely after the newest session: load the newer data.
                if(syncResult[1] > allSportDataSession.get(0).end && syncResult[2] > allSportDataSession.get(0).end){
                    initRecycleView(allSportDataSession.get(0).end, 1);

                }else {
                    //check updated data fall in which session.
                    Pair<Long, BarData, Long> targetPair;
                    // Example with DAY pages [D3, D2, D1] and a sync from noon of D2 to noon of
                    // D3: D1 matches nothing, and D2 does not hold both ends but its end is in
                    // range, so D2 is refreshed. D3's start is in range, so D3 is refreshed too,
                    // and because the range ends before D3's end, no newer page is loaded.
                    for (int i = allSportDataSession.size() - 1; i >= 0; i--) {
                        targetPair = allSportDataSession.get(i);
                        if (isBetween(targetPair.start, targetPair.end, syncResult[1]) && isBetween(targetPair.start, targetPair.end, syncResult[2])) { //single data
                            AppLog.d("refresh: single data");
                            AppLog.d("refresh: DataTask "+ TimeHelper.convertDebugString(syncResult[1]));
                            refreshDataTask(syncResult[1]);

                            break;
                        } else {
                            if (isBetween(syncResult[1], syncResult[2], targetPair.start)) {//session start lies inside the synced range
                                AppLog.d("refresh: multi data start");
                                refreshDataTask(targetPair.start);
                            } else if (isBetween(syncResult[1], syncResult[2], targetPair.end)) { //session end lies inside the synced range
                                AppLog.d("refresh: multi data end");
                                // Either way the page is refreshed by its start, which
                                // AsyncRefresh rounds to that page's own period bounds.
                                refreshDataTask(targetPair.start);

                            }
                        }
                    }
                    if(syncResult[2] > allSportDataSession.get(0).end)
                        initRecycleView(allSportDataSession.get(0).end, 1);
                }

            } else {
                // Direction 1 makes work() look up the newest record end by the synced start
                // before it picks the period.
                initRecycleView(syncResult[1], 1);
            }
        }else
            AppLog.d("refresh: nothing changed in sport sync.");
    }

    /**
     * Refreshes queue on the serial executor and run in turn, one per touched period.
     */
    private void refreshDataTask(long time){
        synchronized (this){
            if(mIsPausedorStopped || !isAdded())
                return;
        }

        // refreshTask keeps only the latest of these handles.
        refreshTask = new AsyncRefresh(getActivity()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, time);
    }

    /**
     * Inclusive at both ends, with the value last: isBetween(10, 20, 10) and isBetween(10, 20, 20)
     * are true, while isBetween(10, 20, 21) is false.
     */
    public boolean isBetween(long startDate, long endDate, long currentDate){
        return ( currentDate <= endDate )&& (currentDate >= startDate );
    }

    /**
     * Returns the first page whose start equals the given ms, or -1. The boxed start unboxes
     * against the long parameter, so this compares values.
     */
    private int indexOfSession(long start){
        for(int i = 0; i < allSportDataSession.size(); i++){
            if(allSportDataSession.get(i).start == start)
                return i;
        }
        return -1;
    }



    /**
     * Loads one period's bar chart and walk, run and rest totals, and adds the totals to the
     * bottom-bar lists, at the front for a newer period and at the end otherwise. work() returns
     * the period start in ms, 0 when cancelled or detached, and
     * -1 when an exception occurs; post() drops negative results.
     */
    private class AsyncInit extends CustomAsyncTask<Long, Void, Long>{

        /**
         * Period bounds set in work() and read again in post() for the page pair and title.
         */
        private Calendar startTime = Calendar.getInstance();
        private Calendar endTime = Calendar.getInstance();
        private ArrayList<SimpleBarChartData> barCharts;
        /**
         * Copied from params[1] in work(); post() uses its sign to choose where the totals go in
         * the lists.
         */
        private long direction;
        /**
         * Totals are filled in work() and added to the lists in post(); restCal is the third
         * three_bar value for the page.
         */
        private SportData walkData, runData, restData;
        private Double restCal;

        public AsyncInit(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            // Runs before work() and re-reads the earliest record start, so the older-page check
            // in the scroll listener uses the current database.
            if(isCancelled() || !isAdded())
                return;
            overallFirstRecordChecker = SportLogDataManager.getFirstRecordStartTime();
            // Zero means no record. With now as the bound, the current page starts before it, so
            // no older page is requested.
            if(overallFirstRecordChecker == 0){
                overallFirstRecordChecker = Calendar.getInstance().getTimeInMillis(); //no record yet, fall back to now
            }
        }

        @Override
        protected Long work(Long... params) {
            if(isCancelled() || !isAdded())
                return 0L;
            // params[0] is an instant in the wanted period, and params[1] is the direction.
            long lastDataTimeStamp = params[0];
            direction = params[1];
            AppLog.e("work time="+lastDataTimeStamp+","+TimeHelper.convertDebugString(lastDataTimeStamp)+",direction="+direction);
            if(direction>0){
                if(isCancelled() || !isAdded())
                    return 0L;

                // For a newer load, the period is the one holding the newest record end that
                // SportLogDataManager finds by that time, not the given time itself.
                lastDataTimeStamp = SportLogDataManager.getNewestRecordEndTimeByTime(lastDataTimeStamp);
            }

            startTime.setTimeInMillis(lastDataTimeStamp);
            endTime.setTimeInMillis(lastDataTimeStamp);

            //day start and end time of selected day for fetching and range check of data in DB to be hourly bins that can be shown at barchart.
            startTime.set(Calendar.HOUR_OF_DAY, 0);//12am
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
            endTime.set(Calendar.HOUR_OF_DAY, 24);//12am of the next day
            endTime.set(Calendar.MINUTE, 0);
            endTime.set(Calendar.SECOND, 0);
            endTime.set(Calendar.MILLISECOND, 0);
            // WEEK replaces both bounds with TimeHelper's week start and end around the day's
            // start. MONTH moves the start to day 1 and the end to the last day of the start's
            // month. DAY keeps the day bounds, so 14:30 gives that day's 00:00 to the next day's
            // 00:00.
            switch (mDataSetType) {
                case WEEK:
                    startTime.setTimeInMillis(TimeHelper.getStartOfWeek(startTime.getTimeInMillis()));//shift to start of week
                    endTime.setTimeInMillis(TimeHelper.getEndOfWeekWithoutMinusOneMin(startTime.getTimeInMillis()));//shift to end of week
                    break;

                case MONTH:
                    startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
            }

            if(isCancelled() || !isAdded())
                return 0L;
            // Fetches one entry per bin of the period for the MAC from AppPref.getLastMac().
            barCharts = SportLogDataManager.getSimpleBarChartData(AppPref.getLastMac(), startTime, endTime, mDataSetType);
            int calories = 0;
            // Sums index 2 of every bin's values, each truncated to int before adding, so bins of
            // 12.7 and 3.9 give 12 + 3 = 15. This total stands in for rest calories below.
            for(int ii=0; ii< barCharts.size(); ii++){
                calories += (int)barCharts.get(ii).getValue()[2];
            }

            try {
                if(isCancelled() || !isAdded())
                    return 0L;
                walkData = SportLogDataManager.getSumSportData(SportLogDataManager.DATA_TYPE.WALK, AppPref.getLastMac(), startTime.getTimeInMillis(), endTime.getTimeInMillis());

                if(isCancelled() || !isAdded())
                    return 0L;
                runData = SportLogDataManager.getSumSportData(SportLogDataManager.DATA_TYPE.RUN, AppPref.getLastMac(), startTime.getTimeInMillis(), endTime.getTimeInMillis());

                if(isCancelled() || !isAdded())
                    return 0L;
                restData = SportLogDataManager.getSumSportData(SportLogDataManager.DATA_TYPE.REST, AppPref.getLastMac(), startTime.getTimeInMillis(), endTime.getTimeInMillis());

                //for day activity rest calories from data/csv is none, so put in running total of bins summed to get activity calories
                if(mDataSetType != HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.DAY || restData.calories == 0){
                    restData.calories = calories;
                }


                long currentTime = Calendar.getInstance().getTimeInMillis();
                if(mDataSetType == HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.DAY && (currentTime < startTime.getTimeInMillis() || currentTime > endTime.getTimeInMillis())){ //for non current day the day data has no rest calories, so compute them.

                    // 7500 is the fallback when WeightManager.getWeight throws
                    // DBNotAvailableException; otherwise the weight at now is used, not the weight
                    // on the shown day.
                    int currentWeight = 75*100;
                    boolean isMale = ProfileManager.getGenderFromProfile();
                    int intAge = ProfileManager.getAgeFromProfile();
                    int intHeight = ProfileManager.getHeightFromProfile();
                    try {
                        currentWeight = WeightManager.getWeight(Calendar.getInstance().getTimeInMillis()); //DB access, done in background
                    } catch (DBNotAvailableException e) {
                        e.printStackTrace();
                    }

                    // Computes a full 24-hour day, with the walk and run durations divided by 60
                    // and the profile's height, weight, age and gender.
                    float restCalInt = CaloriesManager.computeRestCalories(24, 0, (walkData.duration / 60f), runData.duration / 60f, intHeight, currentWeight, intAge, isMale);
                    restCal = Double.valueOf(restCalInt);

                }else if(mDataSetType == HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.DAY && (currentTime >= startTime.getTimeInMillis() && currentTime <= endTime.getTimeInMillis())){
                    // For today the rest total is the stored one, or the bin sum when the stored
                    // value was zero.
                    restCal = Double.valueOf(restData.calories);
                } else{ // WEEK and MONTH has the rest calories = total activity calories for all record
                    restCal = (double)calories;
                }

            }catch (Exception e) {
                // Any exception gives -1, which post() drops, so nothing is added to the lists or
                // the adapter.
                AppLog.e(e.toString());
                e.printStackTrace();
                return -1L;
            }

            // The period start in ms; post() treats any negative value as failure.
            return startTime.getTimeInMillis();
        }

        @Override
        protected void post(Long startCalTime) {
            if(startCalTime < 0 || !isAdded() || isCancelled()){
                AppLog.d("oooooo shit, its sth wrong.");
                return;
            }

            boolean needSimpliedLabel = false;
            // DAY and MONTH use simplified bar labels, while WEEK keeps the full ones.
            if(mDataSetType == HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.DAY || mDataSetType == HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.MONTH){ //simplify the labels
                needSimpliedLabel = true;
            }

            if(isCancelled() || !isAdded()) {
                return;
            }
            // Builds the stacked chart from the bins with the labels and colors; the literal color
            // is used when the fragment is detached and its resources cannot be read.
            BarData barData = SimpleBarChartData.cookData(barCharts, activityStack, activityColors, isAdded()? getResources().getColor(R.color.common_text_gray):0xff999999, needSimpliedLabel);
            //add data.
            String title = "";
            switch (mDataSetType){
                case DAY:
                    title = TimeHelper.convertDayFormat(startTime.getTimeInMillis(), mContext);
                    break;
                case WEEK:
                    title = TimeHelper.convertWeekFormat(startTime.getTimeInMillis(), mContext);
                    break;
                case MONTH:
                    title = TimeHelper.convertMonthFormat(startTime.getTimeInMillis(), mContext);
                    break;
            }

            // The totals join the bottom-bar lists only here, with their page, so a cancelled load
            // leaves no entry behind.
            int at = direction > 0 ? 0 : walkDatas.size();
            // Starting from [today], an older load appends yesterday at index 1 and a newer load
            // puts its period at 0, matching the adapter's newest-first order.
            walkDatas.add(at, walkData);
            runDatas.add(at, runData);
            restDatas.add(at, restData);
            restCaloriesArray.add(at, restCal);

            // Once any page exists, new pages are merged by start time; the first page builds the
            // adapter and the list instead.
            if(mAdapter != null && mAdapter.getItemCount() > 0){
                if(isCancelled() || !isAdded()) {
                    return;
                }
                dynamicAddDatas(title, new Pair<Long, BarData, Long>(startTime.getTimeInMillis(), barData, endTime.getTimeInMillis()));
            }else{
                if(isCancelled() || !isAdded()) {
                    return;
                }
                firstTimeInitRecycleView(title, new Pair<Long, BarData, Long>(startTime.getTimeInMillis(), barData, endTime.getTimeInMillis()));
            }

            switch (mDataSetType){
                case DAY:
                    startTime.add(Calendar.DAY_OF_MONTH, -1);
                    break;
                case WEEK:
                    startTime.add(Calendar.DAY_OF_MONTH, -7);
                    break;
                case MONTH:
                    startTime.add(Calendar.MONTH, -1);
                    break;
            }


        }
    }

    /**
     * Reloads one period in place after a sync. Unlike AsyncInit, it takes no direction and adds
     * nothing to restCaloriesArray, and it replaces the walk, run and rest entries of the held
     * page with the same start.
     */
    private class AsyncRefresh  extends CustomAsyncTask<Long, Void, Long> {

        public AsyncRefresh(Activity activity) {
            super(activity);
        }

        /**
         * Bounds of the refreshed period, set in work() and reused in post(). The start must equal
         * a held page start for the lists and adapter to be replaced in place.
         */
        private Calendar startTime = Calendar.getInstance();
        private Calendar endTime = Calendar.getInstance();

        private ArrayList<SimpleBarChartData> barCharts;
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long work(Long... params) {
            if(isCancelled() || !isAdded())
                return 0L;
            // params[0] is used as given to pick the period.
            long lastDataTimeStamp = params[0];

            startTime.setTimeInMillis(lastDataTimeStamp);
            endTime.setTimeInMillis(lastDataTimeStamp);

            //day start and end time of selected day for fetching and range check of data in DB to be hourly bins that can be shown at barchart.
            startTime.set(Calendar.HOUR_OF_DAY, 0);//12am
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
            endTime.set(Calendar.HOUR_OF_DAY, 24);//12am of the next day
            endTime.set(Calendar.MINUTE, 0);
            endTime.set(Calendar.SECOND, 0);
            endTime.set(Calendar.MILLISECOND, 0);
            // Uses the same period bounds as AsyncInit.work(), so a refresh started from a page's
            // start lands on that page's exact bounds.
            switch (mDataSetType) {
                case WEEK:
                    startTime.setTimeInMillis(TimeHelper.getStartOfWeek(startTime.getTimeInMillis()));//shift to start of week
                    endTime.setTimeInMillis(TimeHelper.getEndOfWeekWithoutMinusOneMin(startTime.getTimeInMillis()));//shift to end of week
                    break;

                case MONTH:
                    startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
            }

            if(isCancelled() || !isAdded())
                return 0L;
            barCharts = SportLogDataManager.getSimpleBarChartData(AppPref.getLastMac(), startTime, endTime, mDataSetType);
            int calories = 0;
            for(int ii=0; ii< barCharts.size(); ii++){
                // The check inside the loop lets a cancel stop a long bin list partway through.
                if(isCancelled() || !isAdded())
                    return 0L;
                calories += (int)barCharts.get(ii).getValue()[2];
            }

            try {
                if(isCancelled() || !isAdded())
                    return 0L;
                SportData walkData = SportLogDataManager.getSumSportData(SportLogDataManager.DATA_TYPE.WALK, AppPref.getLastMac(), startTime.getTimeInMillis(), endTime.getTimeInMillis());

                if(isCancelled() || !isAdded())
                    return 0L;
                SportData runData = SportLogDataManager.getSumSportData(SportLogDataManager.DATA_TYPE.RUN, AppPref.getLastMac(), startTime.getTimeInMillis(), endTime.getTimeInMillis());

                if(isCancelled() || !isAdded())
                    return 0L;
                SportData restData = SportLogDataManager.getSumSportData(SportLogDataManager.DATA_TYPE.REST, AppPref.getLastMac(), startTime.getTimeInMillis(), endTime.getTimeInMillis());

                if(isCancelled() || !isAdded())
                    return 0L;

                //for day activity rest calories from data/csv is none, so put in running total of bins summed to get activity calories
                if(mDataSetType != HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.DAY || restData.calories == 0){
                    restData.calories = calories;
                }

                // pos is -1 when no held page starts at this period start, and then none of the
                // lists change; a null total also leaves its entry as it was.
                int pos = indexOfSession(startTime.getTimeInMillis());
                if(walkData != null) {
                    if(pos >= 0 && pos < walkDatas.size())
                        walkDatas.set(pos, walkData);
                }else{
                    AppLog.d("walkData from getSumSportData is null....");
                }
                if(runData != null) {
                    if(pos >= 0 && pos < runDatas.size())
                        runDatas.set(pos, runData);
                }else{
                    AppLog.d("runData from getSumSportData is null....");
                }
                if(restData != null) {
                    if(pos >= 0 && pos < restDatas.size())
                        restDatas.set(pos, restData);
                }else{
                    AppLog.d("restData from getSumSportData is null....");
                }

            }catch (Exception e) {
                AppLog.e(e.toString());
                e.printStackTrace();
                return -1L;
            }
            return startTime.getTimeInMillis();
        }

        @Override
        protected void post(Long startCalTime) {
            if(startCalTime < 0 || !isAdded() || isCancelled()){
                AppLog.d("oooooo shit, its sth wrong.");
                return;
            }
            boolean needSimpliedLabel = false;
            if(mDataSetType == HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.DAY || mDataSetType == HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.MONTH){ //simplify the labels
                needSimpliedLabel = true;
            }

            synchronized (this) {
                if (isCancelled() || mIsPausedorStopped || !isAdded()) {
                    return;
                }
            }


            BarData barData = SimpleBarChartData.cookData(barCharts, activityStack, activityColors,isAdded()? getResources().getColor(R.color.common_text_gray):0xff999999, needSimpliedLabel);
            //add data.
            String title = "";
            switch (mDataSetType){
                case DAY:
                    title = TimeHelper.convertDayFormat(startTime.getTimeInMillis(), mContext);
                    break;
                case WEEK:
                    title = TimeHelper.convertWeekFormat(startTime.getTimeInMillis(), mContext);
                    break;
                case MONTH:
                    title = TimeHelper.convertMonthFormat(startTime.getTimeInMillis(), mContext);
                    break;
            }

            // With a held page of the same start, dynamicAddDatas replaces it in place and redraws
            // the bottom panel if it is the page in view; otherwise the page is inserted by its
            // start.
            if(!isCancelled() && isAdded()) {
                if(mAdapter != null && mAdapter.getItemCount() > 0)
                    dynamicAddDatas(title, new Pair<Long, BarData, Long>(startTime.getTimeInMillis(), barData, endTime.getTimeInMillis()));
                else
                    firstTimeInitRecycleView(title, new Pair<Long, BarData, Long>(startTime.getTimeInMillis(), barData, endTime.getTimeInMillis()));
            }
        }
    }

    /**
     * Reloads walk, run and rest totals for the period containing now, whatever pos is, writes
     * them at pos and then redraws the bottom panel there. startInitBottomBarTask starts it only
     * for position 0, the newest page, on an RSC refresh. restCaloriesArray is not touched, so
     * three_bar's third section keeps its value.
     */
    private class AsyncInitBottomTask extends CustomAsyncTask<Integer, Void, Integer>{
        public AsyncInitBottomTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Integer work(Integer... posarray) {
            try {
                int pos = posarray[0];

                // Both calendars start at now, so the bounds are those of the current day, week or
                // month.
                Calendar startTime = Calendar.getInstance();
                Calendar endTime = Calendar.getInstance();



                //day start and end time of selected day for fetching and range check of data in DB to be hourly bins that can be shown at barchart.
                startTime.set(Calendar.HOUR_OF_DAY, 0);//12am
                startTime.set(Calendar.MINUTE, 0);
                startTime.set(Calendar.SECOND, 0);
                startTime.set(Calendar.MILLISECOND, 0);
                endTime.set(Calendar.HOUR_OF_DAY, 24);//12am of the next day
                endTime.set(Calendar.MINUTE, 0);
                endTime.set(Calendar.SECOND, 0);
                endTime.set(Calendar.MILLISECOND, 0);
                switch (mDataSetType) {
                    case WEEK:
                        startTime.setTimeInMillis(TimeHelper.getStartOfWeek(startTime.getTimeInMillis()));//shift to start of week
                        endTime.setTimeInMillis(TimeHelper.getEndOfWeekWithoutMinusOneMin(startTime.getTimeInMillis()));//shift to end of week
                        break;

                    case MONTH:
                        startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
                        endTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                }

                if(isCancelled() || !isAdded())
                    return -1;
                SportData walkData = SportLogDataManager.getSumSportData(SportLogDataManager.DATA_TYPE.WALK, AppPref.getLastMac(), startTime.getTimeInMillis(), endTime.getTimeInMillis());

                if(isCancelled() || !isAdded())
                    return -1;
                SportData runData = SportLogDataManager.getSumSportData(SportLogDataManager.DATA_TYPE.RUN, AppPref.getLastMac(), startTime.getTimeInMillis(), endTime.getTimeInMillis());

                if(isCancelled() || !isAdded())
                    return -1;
                SportData restData = SportLogDataManager.getSumSportData(SportLogDataManager.DATA_TYPE.REST, AppPref.getLastMac(), startTime.getTimeInMillis(), endTime.getTimeInMillis());

                // WEEK and MONTH take rest calories from index 2 of getTotalSumSportCalories,
                // choosing the ACTIVITY_TYPE with the same ordinal as the dataset type; DAY keeps
                // the stored value.
                if(mDataSetType == HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.WEEK || mDataSetType == HistoryFrameRevampFragment.HISTORY_DATASET_TYPE.MONTH) {
                    if(isCancelled() || !isAdded())
                        return -1;


                    restData.calories = SportLogDataManager.getTotalSumSportCalories(DashBoardActivityFragment.ACTIVITY_TYPE.values()[mDataSetType.ordinal()], AppPref.getLastMac(), startTime.getTimeInMillis(), endTime.getTimeInMillis())[2];
                }

                if(walkData != null) {
                    // set replaces the entry in place without changing the list size. pos was
                    // checked against the list sizes before the task was queued.
                    walkDatas.set(pos,walkData);
                }else{
                    AppLog.d("walkData from getSumSportData is null....");
                }
                if(runData != null) {
                    runDatas.set(pos,runData);
                }else{
                    AppLog.d("runData from getSumSportData is null....");
                }
                if(restData != null) {
                    restDatas.set(pos,restData);
                }else{
                    AppLog.d("restData from getSumSportData is null....");
                }

            }catch (Exception e) {
                AppLog.e(e.toString());
                e.printStackTrace();
                // Any exception returns -1, and initBottomBar ignores negative positions, so the
                // panel stays as it was.
                return -1;
            }

            return posarray[0];
        }

        @Override
        protected void post(Integer pos) {
            if(!isAdded()|| isCancelled())
                return;
            initBottomBar(pos);
        }
    }


}
