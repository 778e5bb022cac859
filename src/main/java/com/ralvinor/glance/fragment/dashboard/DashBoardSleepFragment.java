/*
 * Shows the sleep summary of the connected band for one period, today, this week or this month,
 * with a chart pager, a goal arc and text fields for the total, light and awake counts, efficiency
 * and time on bed. The period comes from the fragment arguments and can later be changed through
 * the popup menu or by tapping the title, which steps through the three periods. Each reload
 * starts two background tasks. AsyncInitPager fills the vertical pager and, for week and month,
 * the goal arc. AsyncCookData computes the summary numbers and writes the text fields. Listeners
 * are registered with GlanceApp and the parent DashBoardFrameFragment in onResume and removed in
 * onPause, so sync, connection, battery and scroll callbacks only arrive while the fragment is
 * resumed.
 */
package com.ralvinor.glance.fragment.dashboard;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.bleframework.GlanceStatus.BatteryStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.listener.BatteryLevelReceivedListener;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.listener.OnSyncWithServerListener;
import com.ralvinor.glance.listener.PageChangeListener;
import com.ralvinor.glance.listener.PagerScrolledToMeListener;
import com.ralvinor.glance.listener.RscDataListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.ConSleepLogDataManager;
import com.ralvinor.glance.manager.ConSleepLogDataManager.DATA_TYPE;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.SimpleBarChartData;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.view.ArcSinglePercentage;
import com.ralvinor.glance.view.VerticalViewpager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Receives sync start and finish, connection changes, battery reports, server sync completion and
 * frame scroll notifications. Each callback either updates the status bar views or reloads both
 * tasks for the current period.
 */
public class DashBoardSleepFragment extends MasterFragment implements OnSyncFinishListener, RscDataListener,
        PagerScrolledToMeListener, UpdateConnectionStatusListener, BatteryLevelReceivedListener, OnSyncWithServerListener {

    /**
     * Argument key under which newInstance stores the ordinal of the period; onCreateView turns it
     * back into a DATA_TYPE with fromInteger.
     */
    public static final String SLEEP_FRAGMENT_TYPE = "SLEEP_FRAGMENT_TYPE";
    /**
     * The period currently shown. It is replaced by the popup menu and by the title-tap cycle, and
     * every reload passes it to the task constructors. BarChartPagerAdapter.getItem also reads it
     * when it creates its page.
     */
    private ConSleepLogDataManager.DATA_TYPE type;
    /**
     * Localized heading for the current period; it is always assigned together with type.
     */
    private String title = "";
    /**
     * Set to the hosting activity in onCreateView and used for resource lookups in callbacks and
     * in both tasks, including AsyncCookData.work, which builds its data manager from it.
     */
    private Context mContext;

    private TextView dashboard_sleep_type;
    private ImageView arrow_up, arrow_down;
    private VerticalViewpager dashboard_sleep_pager;
    private TextView total, hourUnit, minUnit, awake, light, percentage, goal, min;
    private ArcSinglePercentage view_arc;


    private TextView mConnectionStatus, mLastSynced, mMacAddr;
    private ImageView mBattery;
    private View mRightPadding;
    private TextView sleep_dashboard_onbed, sleep_dashboard_duration, sleep_dashboard_efficiency;

    private ProgressBar mSyncStatusProgressBar;

    /**
     * Handles to the most recently started tasks, so that a new request can cancel the same kind
     * of task while it still runs, and onPause can stop both.
     */
    private AsyncTask initPagerTask, cookingTask;

    private int mTotalSleepDuration;

    /**
     * Stores only the ordinal of the period, so the period survives fragment re-creation through
     * the arguments bundle; the fragment should be created here, because onCreateView reads this
     * argument.
     */
    public static DashBoardSleepFragment newInstance(ConSleepLogDataManager.DATA_TYPE type) {
        Bundle args = new Bundle();
        DashBoardSleepFragment fragment = new DashBoardSleepFragment();
        args.putInt(SLEEP_FRAGMENT_TYPE, type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One shared listener instance. It is attached to the pager in the DAY layout and handed to
     * the parent frame when the frame scrolls to the sleep page.
     */
    private PageChangeListener mPageChangeListener = new PageChangeListener();
    /**
     * Rebuilt on each DAY pager setup so it captures the new adapter. The previous instance is
     * removed first, otherwise arrows would follow an old adapter's page count.
     */
    private ViewPager.OnPageChangeListener mArrowListener;

    @Override
    public void onScrolledToMe(DashBoardFrameFragment.DASHBOARD_TYPE frameType) {
        AppLog.d("HoHoHo, frame now scrolled to ME,SLEEP.");
        if (frameType == DashBoardFrameFragment.DASHBOARD_TYPE.SLEEP){
            if (dashboard_sleep_pager != null && mPageChangeListener != null) {
                ((DashBoardFrameFragment) getParentFragment()).setChildToRefreshView(mPageChangeListener);
            }
        }

    }


    @Override
    public void onDataRscRecieved() {

    }

    @Override
    public void onSyncFinished(boolean success) {
        if (mSyncStatusProgressBar != null) {
            mSyncStatusProgressBar.setVisibility(View.GONE);
        }
        showConnectionSync(true);
        AppLog.d("DashBoardSleepFragment sleep on sync finished");
        initViewPager(type);
        cookData(type);
        updateLastSync();
    }


    @Override
    public void onSyncStarted() {
        showConnectionSync(false);
        if (mSyncStatusProgressBar != null) {
            mSyncStatusProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_dashboard_sleep_revamp, container, false);
        mContext = getActivity();

        // Restores the period stored by newInstance; this must run before the title switch below
        // and before any task is started.
        type = ConSleepLogDataManager.DATA_TYPE.fromInteger(getArguments().getInt(SLEEP_FRAGMENT_TYPE));

        mSyncStatusProgressBar = (ProgressBar) v.findViewById(R.id.dashboard_sync_status_progress_bar);

        dashboard_sleep_type = (TextView) v.findViewById(R.id.dashboard_sleep_type);
        dashboard_sleep_pager = (VerticalViewpager) v.findViewById(R.id.dashboard_sleep_pager);
        arrow_up = (ImageView) v.findViewById(R.id.arrow_up);
        arrow_down = (ImageView) v.findViewById(R.id.arrow_down);
        view_arc = (ArcSinglePercentage) v.findViewById(R.id.arc_sleep);
        total = (TextView) v.findViewById(R.id.total);
        hourUnit = (TextView) v.findViewById(R.id.total_hour_unit);
        min = (TextView) v.findViewById(R.id.totalMin);
        minUnit = (TextView) v.findViewById(R.id.total_min_unit);
        awake = (TextView) v.findViewById(R.id.awake);
        light = (TextView) v.findViewById(R.id.light);
        percentage = (TextView) v.findViewById(R.id.percentage);
        goal = (TextView) v.findViewById(R.id.goal);


        mConnectionStatus = (TextView) v.findViewById(R.id.dashboard_sleep_conn);
        // Connection text, MAC label and battery icon start empty or hidden, with the right
        // padding taking their place; onResume and the status callbacks fill them in later.
        mConnectionStatus.setText("");
        mLastSynced = (TextView) v.findViewById(R.id.dashboard_sleep_sync);

        // Runs after mLastSynced is assigned; updateLastSync silently does nothing while that view
        // is still null.
        updateLastSync();

        mMacAddr = (TextView) v.findViewById(R.id.dashboard_sleep_mac);
        mMacAddr.setText("");
        mMacAddr.setVisibility(View.GONE);
        mRightPadding = v.findViewById(R.id.dashboard_sleep_padding);
        mRightPadding.setVisibility(View.VISIBLE);
        mBattery = (ImageView) v.findViewById(R.id.dashboard_sleep_battery);
        mBattery.setVisibility(View.GONE);

        sleep_dashboard_onbed = (TextView) v.findViewById(R.id.sleep_dashboard_onbed);
        sleep_dashboard_duration = (TextView) v.findViewById(R.id.sleep_dashboard_duration);
        sleep_dashboard_efficiency = (TextView) v.findViewById(R.id.sleep_dashboard_efficiency);

        // Picks the heading string for the restored period; the same three strings are used by the
        // menu and by the title cycle.
        switch (type) {
            case DAY:
                title = mContext.getResources().getString(R.string.dashboard_title_today);
                break;
            case WEEK:
                title = mContext.getResources().getString(R.string.dashboard_title_week);
                break;
            case MONTH:
                title = mContext.getResources().getString(R.string.dashboard_title_month);
                break;
        }

        // Reset with each new view. AsyncCookData.post fills it with the last cooked total.
        mTotalSleepDuration = 0;
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.d("DashBoardSleepFragment onActivityCreated");

        stetupMenuIcon();

        refreshLayout();
        cookData(type);
        initViewPager(type);
    }

    private void stetupMenuIcon() {
        // The popup is anchored on the type icon. Item ids 0, 1 and 2 are matched in the click
        // listener to DAY, WEEK and MONTH.
        PopupMenu pum = new PopupMenu(getActivity(), getView().findViewById(R.id.dashboard_sleep_type_iv));
        pum.getMenu().add(0, 0, 0, mContext.getResources().getString(R.string.common_history_title_today));
        pum.getMenu().add(0, 1, 1, mContext.getResources().getString(R.string.common_history_title_week));
        pum.getMenu().add(0, 2, 2, mContext.getResources().getString(R.string.common_history_title_month));

        pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each case sets the period and its heading, then reloads the pager before the
                // numbers. An id outside 0 to 2 leaves the period unchanged, but the current title
                // is still written to the header.
                switch (item.getItemId()) {
                    case 0:
                        type = DATA_TYPE.DAY;
                        title = mContext.getResources().getString(R.string.dashboard_title_today);
                        initViewPager(type);
                        cookData(type);
                        break;
                    case 1:
                        type = DATA_TYPE.WEEK;
                        title = mContext.getResources().getString(R.string.dashboard_title_week);
                        initViewPager(type);
                        cookData(type);
                        break;
                    case 2:
                        type = DATA_TYPE.MONTH;
                        title = mContext.getResources().getString(R.string.dashboard_title_month);
                        initViewPager(type);
                        cookData(type);
                        break;
                }
                dashboard_sleep_type.setText(title);
                // Returning false reports the click as not consumed.
                return false;
            }
        });
        getView().findViewById(R.id.dashboard_sleep_type_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first closes a menu that may still be open, so every tap shows it
                // again from a closed state.
                if (pum != null) {
                    pum.dismiss();
                    pum.show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.d("DashBoardSleepFragment sleep insertOnSyncListener");
        GlanceApp.insertOnSyncListener(this);

        if (mSyncStatusProgressBar != null) {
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
        ((DashBoardFrameFragment) getParentFragment()).addScrolledToMeListeners(this);

        // Only the tail of the device address is shown. A 17-character address gives
        // substring(12), its last 5 characters, while an address of 5 characters or fewer is shown
        // whole.
        if (BleManager.getConnected()) {
            if (BleManager.sConnectedDeviceAddress.length() <= 5) {
                mMacAddr.setText(BleManager.sConnectedDeviceAddress);
            } else {
                mMacAddr.setText(BleManager.sConnectedDeviceAddress.substring(BleManager.sConnectedDeviceAddress.length() - 5));
            }
            mConnectionStatus.setText(R.string.connection_status_connected);
            // The battery state is stored in preferences as an int and compared with BatteryStatus
            // ordinals. The charging icons chosen here are the _w variants, while
            // onBatteryLevelUpdated uses the _t variants.
            int batteryStatus = AppPref.getBatteryStatus();
            if (batteryStatus == GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vlow);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == GlanceStatus.BatteryStatus.CHARGING_NOT_FULL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vcharging_w);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == GlanceStatus.BatteryStatus.CHARGING_FULL.ordinal()) {
                mBattery.setImageResource(R.drawable.icon_battery_vfull_w);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else {
                mBattery.setVisibility(View.GONE);
                mRightPadding.setVisibility(View.VISIBLE);
            }

        } else {
            // When not connected, a connecting state takes precedence over scanning. If neither
            // holds, the address, status text and battery icon are cleared.
            if (BleManager.getConnecting()) {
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
        // Reload on every resume so data synced while the fragment was in the background appears.
        initViewPager(type);
        cookData(type);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (initPagerTask != null && initPagerTask.getStatus() == Status.RUNNING) {
            initPagerTask.cancel(true);
        }
        if (cookingTask != null && cookingTask.getStatus() == Status.RUNNING) {
            cookingTask.cancel(true);
        }
        GlanceApp.removeRscListener(this);
        GlanceApp.removeOnSyncListener(this);
        GlanceApp.removeConnectionStatusListener(this);
        GlanceApp.removeBatteryReceivedListener(this);
        GlanceApp.removeOnSyncWithServerListener(this);
        ((DashBoardFrameFragment) getParentFragment()).removeScrolledToMeListeners(this);
    }

    @Override
    public void onConnectionStatusUpdated() {
        if (BleManager.getConnected()) {
            if (BleManager.sConnectedDeviceAddress.length() <= 5) {
                mMacAddr.setText(BleManager.sConnectedDeviceAddress);
            } else {
                mMacAddr.setText(BleManager.sConnectedDeviceAddress.substring(BleManager.sConnectedDeviceAddress.length() - 5));
            }
            mConnectionStatus.setText(R.string.connection_status_connected);
        } else {
            if (BleManager.getConnecting()) {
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
    }


    @Override
    public void onBatteryLevelUpdated(int percent, BatteryStatus batteryStatus) {

        if (BleManager.getConnected()) {

            if (batteryStatus == BatteryStatus.LOW_BATTERY_LEVEL) {

                mBattery.setImageResource(R.drawable.icon_battery_vlow);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == BatteryStatus.CHARGING_NOT_FULL) {
                mBattery.setImageResource(R.drawable.icon_battery_vcharging_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else if (batteryStatus == BatteryStatus.CHARGING_FULL) {
                mBattery.setImageResource(R.drawable.icon_battery_vfull_t);
                mBattery.setVisibility(View.VISIBLE);
                mRightPadding.setVisibility(View.GONE);
            } else {
                mBattery.setVisibility(View.GONE);
                mRightPadding.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Builds a 500 ms fade-out and fade-in pair for the header. A tap fades the title out; when
     * the fade-out ends, the period advances and the new title fades in. Each tap calls
     * refreshLayout again, which installs fresh animations and a fresh click listener, while the
     * fade-out already started keeps its own end listener.
     */
    private void refreshLayout() {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeIn.setDuration(500);
        // Fill-after keeps the title at full opacity once the fade-in ends.
        fadeIn.setFillAfter(true);
        fadeOut.setDuration(500);
        fadeOut.setStartTime(0);
        fadeOut.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // cycle day -> week -> month -> day
                switch (type) {
                    case DAY:
                        type = DATA_TYPE.WEEK;
                        title = mContext.getResources().getString(R.string.dashboard_title_week);
                        initViewPager(type);
                        cookData(type);
                        break;
                    case WEEK:
                        type = DATA_TYPE.MONTH;
                        title = mContext.getResources().getString(R.string.dashboard_title_month);
                        initViewPager(type);
                        cookData(type);
                        break;
                    case MONTH:
                        type = DATA_TYPE.DAY;
                        title = mContext.getResources().getString(R.string.dashboard_title_today);
                        initViewPager(type);
                        cookData(type);
                        break;
                }
                dashboard_sleep_type.setText(title);
                dashboard_sleep_type.startAnimation(fadeIn);
            }
        });

        dashboard_sleep_type.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dashboard_sleep_type.startAnimation(fadeOut);
                refreshLayout();
            }
        });
    }

    /**
     * Cancels a cook task that is still running before starting the new one, so work for a
     * superseded period is asked to stop.
     */
    private void cookData(DATA_TYPE local_type) {
        if (cookingTask != null && cookingTask.getStatus() == Status.RUNNING) {
            cookingTask.cancel(true);
        }

        // THREAD_POOL_EXECUTOR lets this task run alongside the pager task instead of queuing
        // behind it on the serial default executor.
        cookingTask = new AsyncCookData(getActivity(), local_type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void OnSyncWithServerFinished() {
        initViewPager(type);
        cookData(type);
    }


    /**
     * Same cancel-then-start pattern as cookData, but for the chart pager task.
     */
    private void initViewPager(DATA_TYPE local_type) {
        if (initPagerTask != null && initPagerTask.getStatus() == Status.RUNNING) {
            initPagerTask.cancel(true);
        }

        initPagerTask = new AsyncInitPager(getActivity(), local_type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Public and null-guarded, so it can be called before the view exists. A stored time of 0 for
     * the last MAC counts as never synced and leaves the label empty.
     */
    public void updateLastSync() {
        if (mLastSynced != null) {

            String lastSyncTime = "";
            if (AppPref.getLastSyncTime(AppPref.getLastMac()) != 0) {
                long longLastSync = AppPref.getLastSyncTime(AppPref.getLastMac());
                lastSyncTime = getString(R.string.common_dashboard_last_sync)
                        + TimeHelper.convertLastSyncFormat(longLastSync);
                mLastSynced.setText(lastSyncTime);
            } else {
                mLastSynced.setText(lastSyncTime);
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so hiding the texts during a sync does not shift the header
     * layout.
     */
    public void showConnectionSync(boolean is_show) {
        if (mConnectionStatus != null) {
            mConnectionStatus.setVisibility((is_show) ? View.VISIBLE : View.INVISIBLE);
        }

        if (mLastSynced != null) {
            mLastSynced.setVisibility((is_show) ? View.VISIBLE : View.INVISIBLE);
        }
    }


    /**
     * Loads chart data off the main thread in work and builds the pager adapter in post. In week
     * and month mode it also sets the goal percentage and arc; in day mode those are left to
     * AsyncCookData.
     */
    private class AsyncInitPager extends CustomAsyncTask<Void, Void, Long> {

        private DATA_TYPE local_type;
        private ArrayList<ArrayList<SleepData>> dayDatas;
        private ArrayList<SimpleBarChartData> barCharts;
        private Calendar startTime = Calendar.getInstance(), endTime = Calendar.getInstance();
        /**
         * Defaults to one day so the goal is not scaled when the day branch runs.
         */
        private int numOfDay = 1;
        private int totalSleep = 0;

        public AsyncInitPager(Activity activity, DATA_TYPE local_type) {
            super(activity);
            this.local_type = local_type;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long work(Void... params) {
            // Start becomes today at midnight. Hour 24 rolls the lenient Calendar to the next
            // midnight: for a moment mid-afternoon on day D, start is D 00:00 and end is D+1
            // 00:00.
            startTime.set(Calendar.HOUR_OF_DAY, 0);
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
            endTime.set(Calendar.HOUR_OF_DAY, 24);
            endTime.set(Calendar.MINUTE, 0);
            endTime.set(Calendar.SECOND, 0);
            endTime.set(Calendar.MILLISECOND, 0);

            // DAY has no case and keeps today's bounds. WEEK takes the bounds from TimeHelper.
            // MONTH moves start to the 1st and sets end's day to the month's last day; with today
            // on the 10th of a 30-day month, end goes from the 11th 00:00 to the 30th 00:00.
            switch (local_type) {
                case WEEK:
                    startTime.setTimeInMillis(TimeHelper.getStartOfWeek(Calendar.getInstance().getTimeInMillis()));
                    endTime.setTimeInMillis(TimeHelper.getEndOfWeekWithoutMinusOneMin(Calendar.getInstance().getTimeInMillis()));
                    break;
                case MONTH:
                    startTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMinimum(Calendar.DAY_OF_MONTH));
                    endTime.set(Calendar.DAY_OF_MONTH, startTime.getActualMaximum(Calendar.DAY_OF_MONTH));
                    break;
            }

            ConSleepLogDataManager manager = new ConSleepLogDataManager(DashBoardSleepFragment.this.getActivity());

            // The day query is keyed on the current time, not on the bounds. It returns one inner
            // list per chart page, and the bar chart list stays empty.
            if (local_type == DATA_TYPE.DAY) {
                if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                dayDatas = manager.getSleepRecords(DATA_TYPE.DAY, AppPref.getLastMac(), Calendar.getInstance());
                barCharts = new ArrayList<SimpleBarChartData>();
                numOfDay = 1;
            } else {
                dayDatas = new ArrayList<ArrayList<SleepData>>();
                // The task checks cancellation and whether the fragment is still added before each
                // query. An early return leaves later fields at their defaults.
                if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;

                barCharts = manager.getSimpleBarChartData(local_type, AppPref.getLastMac(), startTime, endTime);
                if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;

                // numOfDay scales the daily goal in post, and totalSleep is the period total of
                // minutes compared against it.
                numOfDay = manager.getSleepDay(AppPref.getLastMac(), startTime.getTimeInMillis(), endTime.getTimeInMillis());
                if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                totalSleep = manager.getTotalSleepTimeinMins(local_type, AppPref.getLastMac(), Calendar.getInstance());

            }

            return 0l;
        }

        @Override
        protected void post(Long result) {
            if (local_type == DATA_TYPE.DAY) {
                final PagerAdapter adapter = new SleepChartPagerAdapter(getChildFragmentManager(), dayDatas);
                dashboard_sleep_pager.setAdapter(adapter);

                // The pager view persists across reloads, so removing before adding keeps the
                // shared listener registered only once.
                dashboard_sleep_pager.removeOnPageChangeListener(mPageChangeListener);
                dashboard_sleep_pager.addOnPageChangeListener(mPageChangeListener);

                dashboard_sleep_pager.removeOnPageChangeListener(mArrowListener);
                mArrowListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {
                    }

                    @Override
                    public void onPageSelected(int i) {
                        // The down arrow shows while later pages exist and the up arrow shows past
                        // the first page. With 3 pages, page 1 shows both arrows, and page 2 shows
                        // only the up arrow.
                        if (adapter.getCount() - 1 > i) {
                            arrow_down.setVisibility(View.VISIBLE);
                        } else {
                            arrow_down.setVisibility(View.GONE);
                        }
                        if (i >= 1) {
                            arrow_up.setVisibility(View.VISIBLE);
                        } else {
                            arrow_up.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                };
                dashboard_sleep_pager.addOnPageChangeListener(mArrowListener);

                // The pager starts at page 0, so the up arrow is hidden and the down arrow depends
                // only on the page count.
                if (adapter.getCount() > 1) {
                    arrow_down.setVisibility(View.VISIBLE);
                } else {
                    arrow_down.setVisibility(View.GONE);
                }
                arrow_up.setVisibility(View.GONE);

            } else {
                // Week and month use a single page, so neither arrow is needed.
                arrow_up.setVisibility(View.GONE);
                arrow_down.setVisibility(View.GONE);

                final PagerAdapter adapter = new BarChartPagerAdapter(getChildFragmentManager(), barCharts, mContext.getString(R.string.dashboard_tab_sleep));
                dashboard_sleep_pager.setAdapter(adapter);

                // The percentage, goal text and arc change only when bar data exists; otherwise
                // they keep whatever an earlier load wrote.
                if (barCharts != null && barCharts.size() > 0) {
                    int goalSleep = 0;
                    try {
                        goalSleep = ProfileManager.getProfile().getGoalSleep();
                    } catch (DBNotAvailableException e) {
                        e.printStackTrace();
                    }
                    // Goal scales with the days that have sleep data. With 5 days at a goal of 480
                    // min, actualGoal is 2400; a totalSleep of 1800 gives 0.75, shown as 75, and
                    // any ratio above 1 is clamped to 100.
                    float actualGoal = numOfDay * goalSleep;
                    // totalSleep is loaded by this task for the same period.
                    float sleepPercentage = totalSleep / actualGoal;
                    if (sleepPercentage > 1) sleepPercentage = 1;

                    percentage.setText(Math.round(sleepPercentage * 100) + mContext.getString(R.string.unit_percent));
                    goal.setText(mContext.getString(R.string.common_dashboard_of) + " " + TimeHelper.getMinutesToHM((int) actualGoal, mContext));

                    view_arc.setIsSleepArc(true);
                    view_arc.updatePercentage(sleepPercentage);
                }

            }

        }

    }

    /**
     * Queries the summary numbers for one period in work, then writes them to the text fields in
     * post. In day mode post also draws the goal arc.
     */
    private class AsyncCookData extends CustomAsyncTask<Void, Void, Long> {
        ConSleepLogDataManager.DATA_TYPE local_type;
        int totalSleepDuration = 0;
        /**
         * Filled by the manager; post reads only element 0 of each.
         */
        int[] awakeCount, lightCount;
        int avgSleepDuration = 0;
        int totalResfulSleepDuration = 0;
        long latestOnBedTime = 0l;

        public AsyncCookData(Activity activity, DATA_TYPE local_type) {
            super(activity);
            this.local_type = local_type;
        }

        @Override
        protected Long work(Void... params) {
            ConSleepLogDataManager manager = new ConSleepLogDataManager(mContext);

            if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) {
                return 0l;
            }


            // Each period loads latest time on bed, total and restful minutes, and awake and light
            // counts. Week and month also load the average sleep time. Between queries the task
            // checks for cancellation and for the fragment being detached.
            switch (local_type) {
                case DAY:
                    latestOnBedTime = manager.getLatestOnBedTime(DATA_TYPE.DAY, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    totalSleepDuration = manager.getTotalSleepTimeinMins(DATA_TYPE.DAY, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    totalResfulSleepDuration = manager.getTotalResfulTimeinMins(DATA_TYPE.DAY, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    awakeCount = manager.getTotalNoOfAwake(DATA_TYPE.DAY, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    lightCount = manager.getTotalNoOfLight(DATA_TYPE.DAY, AppPref.getLastMac(), Calendar.getInstance());

                    break;
                case WEEK: {
                    latestOnBedTime = manager.getLatestOnBedTime(DATA_TYPE.WEEK, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    avgSleepDuration = manager.getAverageSleepTimeinMins(DATA_TYPE.WEEK, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    totalSleepDuration = manager.getTotalSleepTimeinMins(DATA_TYPE.WEEK, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    totalResfulSleepDuration = manager.getTotalResfulTimeinMins(DATA_TYPE.WEEK, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    awakeCount = manager.getTotalNoOfAwake(DATA_TYPE.WEEK, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    lightCount = manager.getTotalNoOfLight(DATA_TYPE.WEEK, AppPref.getLastMac(), Calendar.getInstance());

                    break;
                }
                case MONTH: {
                    latestOnBedTime = manager.getLatestOnBedTime(DATA_TYPE.MONTH, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    avgSleepDuration = manager.getAverageSleepTimeinMins(DATA_TYPE.MONTH, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    totalSleepDuration = manager.getTotalSleepTimeinMins(DATA_TYPE.MONTH, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    totalResfulSleepDuration = manager.getTotalResfulTimeinMins(DATA_TYPE.MONTH, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    awakeCount = manager.getTotalNoOfAwake(DATA_TYPE.MONTH, AppPref.getLastMac(), Calendar.getInstance());

                    if (isCancelled() || !DashBoardSleepFragment.this.isAdded()) return 0l;
                    lightCount = manager.getTotalNoOfLight(DATA_TYPE.MONTH, AppPref.getLastMac(), Calendar.getInstance());

                    break;
                }
            }


            return 0l;
        }

        @Override
        protected void post(Long result) {
            AppLog.d("post on cook data in dashboard sleep");
            Calendar cal = Calendar.getInstance();

            int hourInt = (int) Math.floor(totalSleepDuration * 1.0 / 60);
            int minInt = totalSleepDuration % 60;

            if (hourInt > 0) {
                total.setText("" + hourInt);
                total.setVisibility(View.VISIBLE);
                hourUnit.setVisibility(View.VISIBLE);
            } else {
                total.setVisibility(View.GONE);
                hourUnit.setVisibility(View.GONE);
            }
            min.setText("" + minInt);

            light.setText(lightCount[0] + mContext.getResources().getString(R.string.dashboard_sleep_light_time));
            awake.setText(awakeCount[0] + mContext.getResources().getString(R.string.dashboard_sleep_awake_time));

            // Keeps the last cooked total.
            mTotalSleepDuration = totalSleepDuration;

            // A zero total shows dash placeholders, e.g. "-" followed by the hour unit, then "-"
            // followed by the minute unit.
            if (totalSleepDuration > 0) {
                sleep_dashboard_duration.setText(TimeHelper.getMinutesToHM(totalSleepDuration, mContext));
            } else {
                sleep_dashboard_duration.setText("-" + mContext.getResources().getString(R.string.unit_hr) + "-" + mContext.getResources().getString(R.string.unit_min));
            }

            if (totalSleepDuration > 0) {
                // Efficiency is restful over total minutes times 100, rounded: 300 of 452 gives
                // 66.37, shown as 66. A zero total shows a dash instead, which also avoids
                // dividing by zero.
                sleep_dashboard_efficiency.setText((Math.round((float) totalResfulSleepDuration / (float) totalSleepDuration * 100)) + mContext.getResources().getString(R.string.unit_percent));
            } else {
                sleep_dashboard_efficiency.setText("-" + mContext.getResources().getString(R.string.unit_percent));
            }

            // A zero time means no on-bed record, so the field is blanked.
            if (latestOnBedTime > 0) {
                sleep_dashboard_onbed.setText(TimeHelper.get24HHmm(latestOnBedTime));
            } else {
                sleep_dashboard_onbed.setText("");
            }

            // Only the day view sets the arc here; inside this branch the multiplier is always 1.
            // With a 480 min goal and 452 min slept, the ratio is 0.9417, shown as 94 percent, and
            // it is clamped at 100 percent.
            if (local_type == DATA_TYPE.DAY) {
                int goalSleep = 0;
                try {
                    goalSleep = ProfileManager.getProfile().getGoalSleep();
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                }
                float actualGoal = goalSleep
                        * (local_type == DATA_TYPE.DAY ? 1 : (local_type == DATA_TYPE.WEEK ? 7 : cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                float sleepPercentage = totalSleepDuration / actualGoal;
                if (sleepPercentage > 1) sleepPercentage = 1;

                percentage.setText(Math.round(sleepPercentage * 100) + mContext.getResources().getString(R.string.unit_percent));
                goal.setText(mContext.getResources().getString(R.string.common_dashboard_of)
                        + " "
                        + TimeHelper.getMinutesToHM((int) actualGoal, mContext));

                view_arc.setIsSleepArc(true);
                view_arc.updatePercentage(sleepPercentage);
            } else {

                // For week and month this replaces the total written above with the average
                // per-day sleep, so it must run after that earlier write.
                if (avgSleepDuration > 0) {
                    sleep_dashboard_duration.setText(TimeHelper.getMinutesToHM(avgSleepDuration, mContext));
                } else {
                    sleep_dashboard_duration.setText("-" + mContext.getResources().getString(R.string.unit_hr) + "-" + mContext.getResources().getString(R.string.unit_min));
                }
            }

        }

    }

    /**
     * Always a single page holding a bar chart fragment. POSITION_NONE makes the pager treat
     * existing pages as removed whenever the data set changes, so they are rebuilt.
     */
    public class BarChartPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<SimpleBarChartData> sleeps;
        String title;

        public BarChartPagerAdapter(FragmentManager fm, ArrayList<SimpleBarChartData> sleeps, String title) {
            super(fm);
            this.sleeps = sleeps;
            this.title = title;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int arg0) {
            AppLog.d("get item form adapter");
            return DashBoardActivityBarChartFragment.newInstanceSleep(sleeps,
                    getResources().getString(R.string.dashboard_sleep_hour),
                    type);
        }

    }


    /**
     * One page per inner list of sleep records, with at least one page so the pager never shows
     * empty.
     */
    public class SleepChartPagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<ArrayList<SleepData>> sleepDatas;

        public SleepChartPagerAdapter(FragmentManager fm, ArrayList<ArrayList<SleepData>> sleepDatas) {
            super(fm);
            this.sleepDatas = sleepDatas;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // With no records there is still 1 page; 3 inner lists give 3 pages.
            return sleepDatas.size() >= 1 ? sleepDatas.size() : 1;
        }

        @Override
        public Fragment getItem(int arg0) {
            // For the single page of an empty list, the chart fragment receives null instead of a
            // record list.
            return DashBoardSleepChartFragment.newInstance(sleepDatas.size() < 1 ? null : sleepDatas.get(arg0));
        }

    }

}
