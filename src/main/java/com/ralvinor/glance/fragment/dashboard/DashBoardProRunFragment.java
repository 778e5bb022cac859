/*
 * Shows a running summary for the current week or month on a dashboard page: total time, distance,
 * step count, average speed, number of sessions, and a list of sessions. Every reload goes through
 * cookData, which cancels any running AsyncCookData and starts a new one. Its work step reads
 * period totals and per-session rows from ProRunLogDataManager for the last connected device. Its
 * post step estimates distance from each entry's cadence, sum and steps, then fills the views and
 * rebuilds the list. mProrunType decides the period; it comes from the arguments and changes
 * through the popup menu or a tap on the title. onResume registers the fragment with GlanceApp's
 * listener lists and the parent's scroll listeners, and onPause removes them, cancels the load and
 * saves the list position.
 */
package com.ralvinor.glance.fragment.dashboard;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.adapter.ProRunRecycleViewAdapter;
import com.ralvinor.glance.listener.BatteryLevelReceivedListener;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.listener.OnSyncWithServerListener;
import com.ralvinor.glance.listener.PagerScrolledToMeListener;
import com.ralvinor.glance.listener.RscDataListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.ProRunLogDataManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.ConvertUnit;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.view.ArcSinglePercentage;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The parent must be a DashBoardFrameFragment, because onResume, onPause and onScrolledToMe cast
 * getParentFragment() to that type.
 */
public class DashBoardProRunFragment extends MasterFragment implements OnSyncFinishListener, RscDataListener, PagerScrolledToMeListener, UpdateConnectionStatusListener, BatteryLevelReceivedListener, OnSyncWithServerListener {

    
    // dashboard info
    private ArcSinglePercentage view_arc;
    /**
     * Summary views filled by AsyncCookData.post; the view named pace shows the step count for the
     * period, not a pace value.
     */
    private TextView duration, distance, durationHourUnit, durationMin, durationMinUnit, distance_unit, pace, pace_unit,
            avg_speed, avg_speed_unit, proruntimes, proruntimes_time, proruntimes_unit;

    /**
     * Bundle key under which newInstance stores the PRORUN_TYPE ordinal that onCreateView reads
     * back.
     */
    public static final String PRORUN_FRAGMENT_TYPE = "PRORUN_FRAGMENT_TYPE";

    // async tasks
    private AsyncTask asyncCookData;

    // status
    private Context mContext;
    
    /**
     * Connection state text; it is hidden together with mLastSynced while a sync runs.
     */
    private TextView mConnectionStatus;
    /**
     * Emptied and hidden in onCreateView; later code only sets its text to the tail of the device
     * address.
     */
    private TextView mMacAddr;
    private TextView mLastSynced;
    private ImageView mBattery;
    /**
     * Spacer that is shown whenever mBattery is hidden and hidden when the battery icon shows, so
     * the two share one slot.
     */
    private View mRightPadding;

    /**
     * Shown while a log sync runs: onResume checks SportLogDataManager.isGettingLogData,
     * onSyncStarted shows it and onSyncFinished hides it.
     */
    private ProgressBar mSyncStatusProgressBar;

    /**
     * Period for the summary; newInstance stores the ordinal, so reordering the constants would
     * change what stored arguments mean.
     */
    public enum PRORUN_TYPE {
        WEEK,
        MONTH;

        /**
         * Maps a stored ordinal back to a period: 0 gives WEEK, 1 gives MONTH, and any other value
         * falls back to WEEK.
         */
        public static PRORUN_TYPE fromInteger(int x) {
            switch (x) {
                case 0:
                    return WEEK;
                case 1:
                    return MONTH;
            }
            return WEEK;
        }
    }

    /**
     * Current period, read by AsyncCookData.work when it queries; each place that changes it calls
     * cookData right after, so the view follows the new value.
     */
    private PRORUN_TYPE mProrunType = PRORUN_TYPE.WEEK;
    private TextView dashboard_prorun_type;

    /**
     * Localized heading for the current period, written into dashboard_prorun_type after each
     * switch.
     */
    private String title = "";
    
    /**
     * Reloads the summary once a server sync ends.
     */
    @Override
    public void OnSyncWithServerFinished() {
        cookData();
    }

    /************************ recycleview **************************/
    private RecyclerView recyclerView;
    /**
     * First fully visible list row, saved in onPause and restored by initRecycleView; it stays 0
     * until the first pause.
     */
    private int last_recyclerView_pos = 0;

    /******************************** init **********************************/
    public DashBoardProRunFragment() {

    }

    /**
     * Only the period ordinal goes into the arguments, and onCreateView reads it back; a fragment
     * made with the bare constructor would have null arguments there.
     */
    public static DashBoardProRunFragment newInstance(DashBoardProRunFragment.PRORUN_TYPE type) {
        Bundle args = new Bundle();
        args.putInt(PRORUN_FRAGMENT_TYPE, type.ordinal());
        
        DashBoardProRunFragment fragment = new DashBoardProRunFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here; the menu, the title tap handler and the first load wait for
        // onActivityCreated because they call getView().
        View v = inflater.inflate(R.layout.fragment_dashboard_prorun, container, false);
        
        // The activity is kept as mContext and used later for resources and for the list's layout
        // manager.
        mContext = getActivity();
        dashboard_prorun_type = (TextView) v.findViewById(R.id.dashboard_prorun_type);
        mSyncStatusProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        mProrunType = PRORUN_TYPE.fromInteger(getArguments().getInt(PRORUN_FRAGMENT_TYPE));
        
        recyclerView = (RecyclerView) v.findViewById(R.id.prorun_rv);
        duration = (TextView) v.findViewById(R.id.duration);
        distance = (TextView) v.findViewById(R.id.distance);
        durationHourUnit = (TextView) v.findViewById(R.id.durationHourUnit);
        durationMin = (TextView) v.findViewById(R.id.durationMin);
        durationMinUnit = (TextView) v.findViewById(R.id.durationMinUnit);
        distance_unit = (TextView) v.findViewById(R.id.distance_unit);
        pace = (TextView) v.findViewById(R.id.pace);
        pace_unit = (TextView) v.findViewById(R.id.pace_unit);
        avg_speed = (TextView) v.findViewById(R.id.avg_speed);
        avg_speed_unit = (TextView) v.findViewById(R.id.avg_speed_unit);
        proruntimes = (TextView) v.findViewById(R.id.proruntimes);
        proruntimes_time = (TextView) v.findViewById(R.id.proruntimes_time);
        proruntimes_unit = (TextView) v.findViewById(R.id.proruntimes_unit);

        mConnectionStatus = (TextView) v.findViewById(R.id.dashboard_prorun_conn);
        mLastSynced = (TextView) v.findViewById(R.id.dashboard_prorun_sync);
        // Runs only after mLastSynced is found, because updateLastSync does nothing while that
        // field is null.
        updateLastSync();

        mMacAddr = (TextView) v.findViewById(R.id.dashboard_prorun_mac);
        mMacAddr.setText("");
        mMacAddr.setVisibility(View.GONE);
        mRightPadding = v.findViewById(R.id.dashboard_prorun_padding);
        // The fragment starts with no battery icon, so the spacer holds the slot until onResume or
        // a battery update chooses an icon.
        mRightPadding.setVisibility(View.VISIBLE);
        mBattery = (ImageView) v.findViewById(R.id.dashboard_prorun_battery);
        mBattery.setVisibility(View.GONE);              
        
        view_arc = (ArcSinglePercentage) v.findViewById(R.id.arc_prorun);
        view_arc.setIsSleepArc(false);
        // The arc is set to full here, and post does not change it.
        view_arc.updatePercentage(1.0f);

        // Sets the heading for the starting period; the menu handler and the title tap handler
        // repeat the same mapping.
        switch (mProrunType) {
            case WEEK:
                title = mContext.getResources().getString(R.string.dashboard_title_week);
                break;
            case MONTH:
                title = mContext.getResources().getString(R.string.dashboard_title_month);
                break;
        }
        dashboard_prorun_type.setText(title);

        return v;
    }

    private void initMenuBtn() {
        // The popup anchors to the type icon; item ids 0 and 1 match the PRORUN_TYPE ordinals used
        // in the switch below.
        final PopupMenu pum = new PopupMenu(getActivity(), getView().findViewById(R.id.dashboard_prorun_type_iv));
        pum.getMenu().add(0, 0, 0, mContext.getResources().getString(R.string.common_history_title_week));
        pum.getMenu().add(0, 1, 1, mContext.getResources().getString(R.string.common_history_title_month));

        pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each choice sets the period and title, then starts a reload; any other id leaves
                // both unchanged but still rewrites the title text.
                switch (item.getItemId()) {
                    case 0:
                        mProrunType = PRORUN_TYPE.WEEK;
                        title = mContext.getResources().getString(R.string.dashboard_title_week);
                        cookData();
                        break;
                    case 1:
                        mProrunType = PRORUN_TYPE.MONTH;
                        title = mContext.getResources().getString(R.string.dashboard_title_month);
                        cookData();
                        break;
                }

                dashboard_prorun_type.setText(title);
                // Returning false tells PopupMenu the click was not consumed here.
                return false;
            }
        });

        getView().findViewById(R.id.dashboard_prorun_type_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means a tap while the menu is open closes it and opens it
                // again.
                if (pum != null) {
                    pum.dismiss();
                    pum.show();
                }
            }
        });
    }

    /**
     * Makes the title a toggle: a tap fades it out over 500 ms, and when the fade ends the period
     * flips, the data reloads and the new title fades in.
     */
    private void refreshLayout() {
        // define fade in and fade out animations
        final AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        final AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);

        fadeIn.setDuration(500);
        // setFillAfter keeps the title fully opaque after the fade-in ends.
        fadeIn.setFillAfter(true);

        fadeOut.setDuration(500);
        fadeOut.setStartTime(0);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Flips WEEK to MONTH and MONTH to WEEK; the title, the reload and the fade-in
                // follow the new value.
                switch (mProrunType) {
                    case WEEK:
                        mProrunType = PRORUN_TYPE.MONTH;
                        title = mContext.getResources().getString(R.string.dashboard_title_month);
                        cookData();
                        break;
                    case MONTH:
                        mProrunType = PRORUN_TYPE.WEEK;
                        title = mContext.getResources().getString(R.string.dashboard_title_week);
                        cookData();
                        break;
                }

                dashboard_prorun_type.setText(title);
                dashboard_prorun_type.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        dashboard_prorun_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dashboard_prorun_type.startAnimation(fadeOut);
                // Each tap builds new animations and installs a new click listener; the fade
                // already started keeps its own end listener, so one tap flips the period once.
                refreshLayout();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The first load and the click handlers are set up here because they call getView(), which
        // is only available once onCreateView has returned.
        super.onActivityCreated(savedInstanceState);
        // setup adapter
        cookData();

        refreshLayout();
        initMenuBtn();
    }

    @Override
    public void onScrolledToMe(DashBoardFrameFragment.DASHBOARD_TYPE type) {
        AppLog.d("HoHoHo, frame now scrolled to ME,PRORUN.");
        // Only the PRORUN page reacts; it hands this fragment's RecyclerView to the parent as the
        // view to refresh.
        if(type == DashBoardFrameFragment.DASHBOARD_TYPE.PRORUN){
            if(recyclerView!=null){
                ((DashBoardFrameFragment) getParentFragment()).setChildToRefreshView(recyclerView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DashBoardFrameFragment) getParentFragment()).addScrolledToMeListeners(this);
        // Each registration here is paired with a removal in onPause, so these callbacks only
        // reach the fragment while it is resumed.
        GlanceApp.insertOnSyncListener(this);
        if (mSyncStatusProgressBar != null) {
            // Restores the sync indicator for a sync that started while the fragment was paused
            // and therefore missed onSyncStarted.
            if (SportLogDataManager.isGettingLogData) {
                mSyncStatusProgressBar.setVisibility(View.VISIBLE);
            } else {
                mSyncStatusProgressBar.setVisibility(View.GONE);
            }
        }
        GlanceApp.insertRscListener(this);
        GlanceApp.insertConnectionStatusListener(this);
        GlanceApp.insertBatteryReceivedListener(this);
        GlanceApp.insertOnSyncWithServerListener(this);

        // Same connection display as onConnectionStatusUpdated, plus the battery icon taken from
        // AppPref, because the battery listener is removed while the fragment is paused.
        if (BleManager.getConnected()) {
            // Shows at most the last five characters of the device address; a 17-character address
            // keeps characters 13 to 17, and a shorter one is shown whole.
            if (BleManager.sConnectedDeviceAddress.length() <= 5) {
                mMacAddr.setText(BleManager.sConnectedDeviceAddress);
            } else {
                mMacAddr.setText(BleManager.sConnectedDeviceAddress
                        .substring(BleManager.sConnectedDeviceAddress.length() - 5));
            }
            mConnectionStatus.setText(R.string.connection_status_connected);
            int batteryStatus = AppPref.getBatteryStatus();
            // AppPref holds the status as an int, which is compared with BatteryStatus ordinals;
            // any other status hides the icon and shows the spacer.
            if (batteryStatus == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vlow);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vcharging_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == GlanceStatus.BatteryStatus.CHARGING_FULL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vfull_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else {
                mBattery.setVisibility(View.GONE);
                mRightPadding.setVisibility(View.VISIBLE);
            }

        } else if (BleManager.getConnecting()) {
            mConnectionStatus.setText(R.string.connection_status_connecting);
        } else if (BleManager.getScanState()) {
            mConnectionStatus.setText(R.string.connection_status_scanning);
        } else if (!BleManager.getConnected() && !BleManager.getConnecting() && !BleManager.getScanState()) {
            // Idle case: clears the address and status text and swaps the battery icon for the
            // spacer.
            mMacAddr.setText("");
            mConnectionStatus.setText("");
            mBattery.setVisibility(View.GONE);
            mRightPadding.setVisibility(View.VISIBLE);
        }

        // Reloads on every resume; on first start the load begun in onActivityCreated may still be
        // running, and this call cancels it.
        cookData();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((DashBoardFrameFragment) getParentFragment()).removeScrolledToMeListeners(this);

        // A running load is cancelled; work checks isCancelled between its queries and post checks
        // it before it uses getActivity().
        if (asyncCookData != null && asyncCookData.getStatus() == AsyncTask.Status.RUNNING) {
            asyncCookData.cancel(true);
        }
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // The cast relies on the LinearLayoutManager that initRecycleView installs; when no
            // row is fully visible the result is -1, which initRecycleView skips because it only
            // scrolls for values above 0.
            last_recyclerView_pos = ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
        GlanceApp.removeRscListener(this);
        GlanceApp.removeOnSyncListener(this);
        GlanceApp.removeBatteryReceivedListener(this);
        GlanceApp.removeOnSyncWithServerListener(this);
        GlanceApp.removeConnectionStatusListener(this);
    }

    @Override
    public void onSyncFinished(boolean success) {
        // Runs on both success and failure: the indicator is hidden, the status lines return, the
        // data reloads and the last-sync text is refreshed.
        if (mSyncStatusProgressBar != null) {
            mSyncStatusProgressBar.setVisibility(View.GONE);
        }

        showConnectionSync(true);
        cookData();
        updateLastSync();
    }

    @Override
    public void onSyncStarted() {
        // The status and last-sync lines become INVISIBLE rather than GONE, so the header keeps
        // its layout while the progress bar shows.
        showConnectionSync(false);
        if (mSyncStatusProgressBar != null) {
            mSyncStatusProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDataRscRecieved() {
    }

    @Override
    public void onConnectionStatusUpdated() {
        // Same address and status logic as onResume; the battery icon is only changed in the idle
        // case.
        if (BleManager.getConnected()) {
            if (BleManager.sConnectedDeviceAddress.length() <= 5) {
                mMacAddr.setText(BleManager.sConnectedDeviceAddress);
            } else {
                mMacAddr.setText(BleManager.sConnectedDeviceAddress
                        .substring(BleManager.sConnectedDeviceAddress.length() - 5));
            }
            mConnectionStatus.setText(R.string.connection_status_connected);
        } else if (BleManager.getConnecting()) {
            mConnectionStatus.setText(R.string.connection_status_connecting);
        } else if (BleManager.getScanState()) {
            mConnectionStatus.setText(R.string.connection_status_scanning);
        } else if (!BleManager.getConnected() && !BleManager.getConnecting() && !BleManager.getScanState()) {
            mMacAddr.setText("");
            mConnectionStatus.setText("");
            mBattery.setVisibility(View.GONE);
            mRightPadding.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBatteryLevelUpdated(int batteryLevel, GlanceStatus.BatteryStatus batteryStatus) {
        // Battery updates are ignored unless a device is connected; the icon choice matches the
        // one onResume makes from AppPref.
        if (BleManager.getConnected()) {
            if (batteryStatus == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL) {
                mBattery.setImageResource(R.drawable.icon_battery_vlow);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL) {
                mBattery.setImageResource(R.drawable.icon_battery_vcharging_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == GlanceStatus.BatteryStatus.CHARGING_FULL) {
                mBattery.setImageResource(R.drawable.icon_battery_vfull_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else {
                mBattery.setVisibility(View.GONE);
                mRightPadding.setVisibility(View.VISIBLE);
            }
        }
    }

    /******************************** data operations **********************************/
    private void cookData() {
        // Only one load runs at a time: a running task is cancelled before the new one replaces
        // asyncCookData.
        if (asyncCookData != null && asyncCookData.getStatus() == AsyncTask.Status.RUNNING) {
            asyncCookData.cancel(true);
        }

        // The thread pool executor lets the load run without waiting behind other AsyncTasks on
        // the default serial executor.
        asyncCookData = new AsyncCookData(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each call builds a new layout manager and adapter from a copy of the session summaries, then
     * scrolls to the row saved in onPause.
     */
    private void initRecycleView(ArrayList<ProRunData> mProRunDatas) {
        // set layout manager
        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(llm);

        // set adapter
        ArrayList<ProRunData> data = new ArrayList<>();
        // The adapter gets its own ArrayList holding the same ProRunData objects as the task's
        // list.
        for (ProRunData mProrun: mProRunDatas) {
            data.add(mProrun);
        }
        ProRunRecycleViewAdapter adapter = new ProRunRecycleViewAdapter(mContext, data);
        recyclerView.setAdapter(adapter);

        // Position 0 needs no scroll, and the -1 that onPause can store is skipped as well.
        if (last_recyclerView_pos > 0) {
            AppLog.d("scroll recycle view to " + last_recyclerView_pos);
            recyclerView.getLayoutManager().scrollToPosition(last_recyclerView_pos);
        }
    }

    public void updateLastSync() {
        if (mLastSynced != null) {
            String lastSyncTime = "";
            // A stored time of 0 for the last device is treated as never synced, and the line is
            // then left blank.
            if (AppPref.getLastSyncTime(AppPref.getLastMac()) != 0) {
                long longLastSync = AppPref.getLastSyncTime(AppPref.getLastMac());
                // The label string is joined with the time formatted by TimeHelper.
                lastSyncTime = getString(R.string.common_dashboard_last_sync)
                        + TimeHelper.convertLastSyncFormat(longLastSync);
                mLastSynced.setText(lastSyncTime);
            } else {
                mLastSynced.setText(lastSyncTime);
            }
        }
    }

    public void showConnectionSync(boolean isShow) {
        if (mConnectionStatus != null) {
            mConnectionStatus.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        }
        if (mLastSynced != null) {
            mLastSynced.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * work loads the period totals and the per-session rows, and post renders them; the fields
     * below carry the results from one step to the other.
     */
    private class AsyncCookData extends CustomAsyncTask<Void, Void, Boolean> {
        /**
         * Period totals keyed by name; post reads the "step" entry as a Long.
         */
        private HashMap<String, Object> dashboardDatas;
        /**
         * Session ids for the period; the length of this array is the session count that post
         * shows.
         */
        private int[] proRunSessionCount;
        
        /**
         * One summary row per session, used for the total duration and for the list.
         */
        private ArrayList<ProRunData> mProRunDatas;
        /**
         * Raw entries for each session, in the same order as mProRunDatas, used for the distance
         * estimate.
         */
        private ArrayList<ArrayList<ProRunData>> mProRunSessionDatas;

        public AsyncCookData(Activity activity) {
            super(activity);
        }
        
        @Override
        protected Boolean work(Void... params) {
            // The cancel and isAdded checks repeat between queries, so a cancelled task or a
            // detached fragment stops before the next database read.
            boolean isSuccess = isCancelled() || !isAdded() ? false : true;
            // get all data needed first
            if (isSuccess) {
                try {
                    mProRunDatas = new ArrayList<>();
                    mProRunSessionDatas = new ArrayList<>();
                    isSuccess = isCancelled() || !isAdded() ? false : true;
                    if(isSuccess){
                        // The boolean is true only for MONTH; the query date is the current time.
                        dashboardDatas = ProRunLogDataManager.getProRunSumAttributesByPeriod(
                                AppPref.getLastMac(), Calendar.getInstance(),
                                mProrunType == PRORUN_TYPE.MONTH ? true : false);
                        isSuccess = isCancelled() || !isAdded() ? false : true;
                    }
                    if(isSuccess){
                        proRunSessionCount = ProRunLogDataManager.getProRunSessionCount(
                                AppPref.getLastMac(), Calendar.getInstance(),
                                mProrunType == PRORUN_TYPE.MONTH ? true : false);
                        // A null id array skips the per-session reads and makes the result false
                        // at the end.
                        if(proRunSessionCount!=null){
                            isSuccess = isCancelled() || !isAdded() ? false : true;
                            if(!isSuccess){
                                return false;
                            }
                            // Walks the ids from last to first, so both lists hold the sessions in
                            // the reverse of the returned order, with matching indexes.
                            for (int i = proRunSessionCount.length - 1; i >= 0; i--) {
                                mProRunDatas.add(ProRunLogDataManager.getProRunSumAttributeBySession(
                                        AppPref.getLastMac(), proRunSessionCount[i]));
                                mProRunSessionDatas.add(ProRunLogDataManager.getProRunDataBySession(
                                        AppPref.getLastMac(), proRunSessionCount[i]));
                            }
                        }
                        
                        AppLog.d(dashboardDatas == null ? "dashboardDatas is null"
                                : "dashboardDatas not null " + dashboardDatas.size());
                        AppLog.d(proRunSessionCount == null ? "proRunSessionCount is null"
                                : "proRunSessionCount not null " + proRunSessionCount.length);
                        // Success needs both the totals and the id array; an empty array still
                        // counts as success, with zero sessions.
                        isSuccess = dashboardDatas == null ? false : proRunSessionCount == null ? false : true;
                    }
                } catch (DBNotAvailableException ex) {
                    // A DBNotAvailableException is logged and ends the load as a failure instead
                    // of propagating.
                    AppLog.e(ex.toString());
                    isSuccess = false;
                }
            }
            
            return isSuccess;
        }

        /**
         * On success every summary view is filled from the loaded data, and on failure the views
         * show zeros; both paths end by rebuilding the list.
         */
        @Override
        protected void post(Boolean isSuccess) {
            AppLog.d("post on cook data in dashboard prorun");
            
            if (isSuccess) {
                long totalDuration = 0;
                ProRunData lastData = null ;
                double dataDuration;
                
                // Stride constants: K starts at 4151 and Kh at 110, and newer firmware algorithm
                // versions replace them below.
                int PEDO_STRIDE_ESTIMATION_Kh = 110;
                double C_dec_PEDO_MTN_CADENCE_Th;
                double K = 4151;
                double userHeight;
                double stride = 0;
                double dist;
                double newActLvl;
                double totalDistance = 0;
                int minutes;
                int hourInt;
                int minInt;
                // The version is packed as major*1000+minor, so 12 means major 0, minor 12, and
                // 1000 means major 1, minor 0; a value of 0 keeps the defaults.
                int glanceAlgVer = GlanceApp.deviceFWALGMajorVer*1000+ GlanceApp.deviceFWALGMinorVer;
                
                // Version 12 uses K 5286, and any version from 13 up uses K 4616; both set Kh to
                // 100.
                if (glanceAlgVer > 0 && glanceAlgVer == 12) {
                    K = 5286d;
                    PEDO_STRIDE_ESTIMATION_Kh = 100;
                } else if (glanceAlgVer > 0 && glanceAlgVer >= 13) {
                    K = 4616d;
                    PEDO_STRIDE_ESTIMATION_Kh = 100;
                }
                
                int intHeight = ProfileManager.getHeightFromProfile();
                // Total duration is the sum of endTime minus startTime over the session summaries,
                // in milliseconds, as the later division by 1000 and 60 shows.
                for (ProRunData data : mProRunDatas) {
                    // duration
                    totalDuration = (totalDuration + data.endTime - data.startTime);
                }
                
                for (ArrayList<ProRunData> prorunArray : mProRunSessionDatas) {
                    if (prorunArray != null && prorunArray.size() > 0) {
                        for (ProRunData prorun : prorunArray) {
                            // lastData is not reset between sessions, so an entry is skipped
                            // whenever its start time equals that of the entry just before it,
                            // even across a session boundary.
                            if(lastData != null && lastData.startTime == prorun.startTime){
                                // skip consecutive entries with the same start time
                            }else{
                                // The entry's cadence serves as its interval length; a value of 0
                                // or less falls back to 60.
                                dataDuration = prorun.cadence;
                                if (dataDuration > 0) {
                                    C_dec_PEDO_MTN_CADENCE_Th = (double) (dataDuration * 125 / 4.0);
                                    newActLvl = (double) prorun.sum / C_dec_PEDO_MTN_CADENCE_Th;
                                    // Example: a cadence of 60 gives a threshold of 60*125/4 =
                                    // 1875; a sum of 1875 gives a ratio of 1, and sqrt(1*16777216)
                                    // = 4096.
                                    newActLvl = Math.sqrt((double) newActLvl * 16777216);
                                } else {
                                    // if data is in 1 min interval
                                    C_dec_PEDO_MTN_CADENCE_Th = 60 * 125 / 4.0;
                                    newActLvl = (double) prorun.sum / C_dec_PEDO_MTN_CADENCE_Th;
                                    newActLvl = Math.sqrt((double) newActLvl * 16777216);
                                }
                                // every algorithm version except 12 needs an offset of -900
                                if (glanceAlgVer >= 12 && glanceAlgVer < 13) {
                                    // no offset
                                } else {
                                    // For any version outside 12 the level drops by 900, so 4096
                                    // becomes 3196.
                                    newActLvl = newActLvl - 900;
                                }
                                // intHeight/100 is clamped to 140..190 for the formula only; the
                                // upper stride limit below uses the unclamped height.
                                userHeight = intHeight / 100d;
                                if (userHeight < 140) {
                                    userHeight = 140;
                                } else if (userHeight > 190) {
                                    userHeight = 190;
                                }
                                // Example: height 170, Kh 100, K 4616 and level 3196 give
                                // 70*3196/461600 = 0.4847, whose square root is 0.696, inside the
                                // limits below.
                                stride = (userHeight - PEDO_STRIDE_ESTIMATION_Kh) * newActLvl / (100d * K);
                                // A zero or negative value skips the square root and is then
                                // raised to the 0.6 minimum.
                                if (stride > 0) {
                                    stride = Math.sqrt(stride);
                                }
                                // Stride is kept between 0.6 and 1.2 × intHeight/100, for example
                                // 2.04 when intHeight is 17000.
                                if (stride < 0.6f) {
                                    stride = 0.6f;
                                } else if (stride > (intHeight / 100d) * 1.2f) {
                                    stride = (intHeight * (double) 1.2f) / 100d;
                                }
                                // Distance per entry is stride times steps, for example 0.696 ×
                                // 1000 steps = 696 m, summed into totalDistance in meters.
                                dist = stride * prorun.step;
                                totalDistance += (double) dist;
                            }
                            lastData = prorun;
                        }
                    }

                }
                
                // total duration
                minutes = (int) Math.round(totalDuration * 1.0 / 1000 / 60);
                // Example: 5,430,000 ms rounds to 91 minutes, which gives 1 hour and 31 minutes;
                // when there is no full hour the hour views are hidden.
                hourInt = (int) Math.floor(minutes * 1.0 / 60);
                minInt = minutes % 60;
                if (hourInt > 0) {
                    duration.setText(hourInt + "");
                    duration.setVisibility(View.VISIBLE);
                    durationHourUnit.setVisibility(View.VISIBLE);
                } else {
                    duration.setVisibility(View.GONE);
                    durationHourUnit.setVisibility(View.GONE);
                    
                }
                durationMin.setText(minInt + "");
                // total distance km
                DecimalFormat df = new DecimalFormat("#.##");
                // Two decimals with HALF_DOWN rounding, so 696.2 m shows as 0.7 km.
                df.setRoundingMode(RoundingMode.HALF_DOWN);
                String strTotalDistance;
                String strDistanceUnit;
                double totalDistanceInMeter = totalDistance;
                if (ProfileManager.getUnitMetricFromProfile()) {
                    totalDistance = totalDistance / 1000;
                    strTotalDistance = df.format(totalDistance);
                    // This is checked before getActivity(), which returns null once the fragment
                    // is detached.
                    if (isCancelled() || !isAdded()) {
                        return;
                    }
                    strDistanceUnit = getActivity().getResources().getString(R.string.unit_km);
                } else {
                    totalDistance = ConvertUnit.convertMetertoMile(totalDistance);
                    strTotalDistance = df.format(totalDistance);
                    if (isCancelled() || !isAdded()) {
                        return;
                    }
                    strDistanceUnit = getActivity().getResources().getString(R.string.unit_mile);
                }
                distance.setText(strTotalDistance);
                distance_unit.setText(strDistanceUnit);

                long steps;
                // A missing "step" total shows as 0; a present value must be a Long for the cast
                // to succeed.
                if (dashboardDatas.get("step") == null) {
                    steps = 0;
                } else {
                    steps = ((Long) dashboardDatas.get("step"));
                }
                pace.setText(steps + "");
                if (isCancelled() || !isAdded()) {
                    return;
                }
                // The singular unit is used for 0 or 1 step, and the plural from 2 steps up.
                pace_unit.setText(steps >= 2 ? getActivity().getResources().getString(R.string.unit_steps) : getActivity()
                        .getResources().getString(R.string.unit_step));

                if (dashboardDatas.get("cadence") != null) {
                    long cadence = ((Long) dashboardDatas.get("cadence"));
                }
                if (dashboardDatas.get("distance") != null) {
                    long distance = ((Long) dashboardDatas.get("distance"));
                }

                df = new DecimalFormat("#.#");
                df.setRoundingMode(RoundingMode.HALF_DOWN);
                // On the metric path totalDistance is in km here, so the result is meters per
                // minute; 2.5 km over 91 minutes gives 27.47, shown as 27.5, and 0 minutes shows 0
                // instead of the division.
                double speedInMPerMin = totalDistance * 1000 / (float) minutes;
                if (ProfileManager.getUnitMetricFromProfile()) {
                    avg_speed.setText("" + (minutes == 0 ? "0" : df.format(speedInMPerMin)));
                    avg_speed_unit.setText(R.string.unit_m_pre_min);
                } else {
                    // The imperial path uses the meter total saved before conversion, because
                    // totalDistance now holds miles.
                    avg_speed.setText("" + (minutes == 0 ? "0"
                            : df.format(ConvertUnit.convertMetertoFt(totalDistanceInMeter / (float) minutes))));
                    avg_speed_unit.setText(R.string.unit_ft_pre_min);
                }

                // The session count is the length of the id array; the plural unit is used for
                // more than one session.
                proruntimes.setText(proRunSessionCount.length + "");
                if (isCancelled() || !isAdded()) {
                    return;
                }
                proruntimes_time.setText((proRunSessionCount.length > 1 ? getActivity().getResources().getString(
                        R.string.unit_times) : getActivity().getResources().getString(R.string.unit_time))
                        + " ");
                // The period suffix follows mProrunType at the moment of rendering.
                proruntimes_unit.setText(mProrunType == PRORUN_TYPE.MONTH ? R.string.dashboard_prorun_amonth
                        : R.string.dashboard_prorun_aweek);
            } else {
                // Failure resets the duration, step, speed and session views to zero and picks the
                // speed unit from the profile.
                AppLog.d("Error while getting prorun data, maybe no data?");

                duration.setVisibility(View.GONE);
                durationHourUnit.setVisibility(View.GONE);
                durationMin.setText("0");
                pace.setText("0");
                pace_unit.setText(R.string.unit_step);
                avg_speed.setText("0");
                if (ProfileManager.getUnitMetricFromProfile()) {
                    avg_speed_unit.setText(R.string.unit_m_pre_min);
                } else {
                    avg_speed_unit.setText(R.string.unit_ft_pre_min);
                }

                proruntimes.setText("0");
                proruntimes_time.setText(R.string.unit_time);
                proruntimes_unit.setText(mProrunType == PRORUN_TYPE.MONTH ? R.string.dashboard_prorun_amonth
                        : R.string.dashboard_prorun_aweek);
                if (isCancelled() || !isAdded()) {
                    return;
                }
            }

            // Runs on both paths, building the list from the rows that work left in mProRunDatas.
            initRecycleView(mProRunDatas);
        }
    }
}
