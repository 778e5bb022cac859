/*
 * Shows a three-page swipeable dashboard (activity, sleep, pro-run) under a tab strip, wrapped in
 * a pull-to-refresh layout. onCreateView finds the views, and onActivityCreated then wires them up
 * in init. A pull starts a sport log fetch. Selecting a page switches the app between light and
 * dark themes and recolours the tabs, and the selected page is passed as a DASHBOARD_TYPE to the
 * registered listeners. Child pages call setChildToRefreshView so the refresh layout can tell
 * whether their content is scrolled to the top before it starts a pull.
 */
package com.ralvinor.glance.fragment.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.listener.PageChangeListener;
import com.ralvinor.glance.listener.PagerScrolledToMeListener;
import com.ralvinor.glance.manager.ConSleepLogDataManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.view.CustomChildSwipeRefreshLayout;

import java.util.ArrayList;

public class DashBoardFrameFragment extends MasterFragment {

    private PagerSlidingTabStrip dashboard_frame_pager_tab;
    private CustomChildSwipeRefreshLayout refresh;
    private ViewPager dashboard_frame_pager;
    /**
     * Notified in list order on each page selection; addScrolledToMeListeners keeps each listener
     * in the list at most once.
     */
    private ArrayList<PagerScrolledToMeListener> scrolledToMeListeners = new ArrayList<>();
    /**
     * Page positions, used by the theme switch and getPageTitle; they must match the hardcoded
     * cases in DASHBOARD_TYPE.fromInteger and getItem.
     */
    private final static int ACTIVITY = 0;
    private final static int SLEEP = 1;
    private final static int PRORUN = 2;

    public static DashBoardFrameFragment newInstance() {
        Bundle args = new Bundle();

        DashBoardFrameFragment fragment = new DashBoardFrameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard_frame, container, false);
        dashboard_frame_pager = (ViewPager) view.findViewById(R.id.dashboard_frame_pager);
        dashboard_frame_pager_tab = (PagerSlidingTabStrip) view.findViewById(R.id.dashboard_frame_pager_tab);
        refresh = (CustomChildSwipeRefreshLayout) view.findViewById(R.id.refresh);
        // The pager starts on page 0, whose tab colours set in init are the light-theme green, so
        // the host is reset to the light theme to match.
        getHomeActivity().resetToLightTheme();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.d("DashBoardFrameFragment onActivityCreated");
        // init needs the views assigned in onCreateView, which has already run by the time
        // onActivityCreated is called.
        init();
    }

    private void init() {
        refresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_blue_light, android.R.color.holo_blue_dark);
        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared at once, so the indicator does not wait for the fetch.
                DashBoardFrameFragment.this.refresh.setRefreshing(false);
                SportLogDataManager.startGetLogData(true, 60000L);
            }
        });

        // Child fragment manager, because the pages are nested inside this fragment.
        DashboardFrameAdapter adapter = new DashboardFrameAdapter(getChildFragmentManager());
        dashboard_frame_pager.setAdapter(adapter);

        dashboard_frame_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // replaceThemeDissolve is called only when the static MainActivity.isLightTheme
                // flag disagrees with what the page wants: ACTIVITY and PRORUN want light with
                // green tabs, SLEEP wants dark with white tabs. For example, swiping from 0 to 1
                // while the flag is true switches the theme, and swiping from 0 to 2 while it is
                // true does nothing.
                switch (position) {
                    case ACTIVITY:
                        if (!MainActivity.isLightTheme) {
                            AppLog.d("switch to light theme");
                            ((MainActivity) DashBoardFrameFragment.this.getActivity()).replaceThemeDissolve();
                            dashboard_frame_pager_tab.setTextColor(getResources().getColor(R.color.theme_green));
                            dashboard_frame_pager_tab.setIndicatorColor(getResources().getColor(R.color.theme_green));
                        }
                        break;
                    case SLEEP:
                        if (MainActivity.isLightTheme) {
                            AppLog.d("switch to dark theme");
                            ((MainActivity) DashBoardFrameFragment.this.getActivity()).replaceThemeDissolve();
                            dashboard_frame_pager_tab.setTextColor(getResources().getColor(R.color.white));
                            dashboard_frame_pager_tab.setIndicatorColor(getResources().getColor(R.color.white));
                        }
                        break;
                    case PRORUN:
                        if (!MainActivity.isLightTheme) {
                            AppLog.d("switch to light theme");
                            ((MainActivity) DashBoardFrameFragment.this.getActivity()).replaceThemeDissolve();
                            dashboard_frame_pager_tab.setTextColor(getResources().getColor(R.color.theme_green));
                            dashboard_frame_pager_tab.setIndicatorColor(getResources().getColor(R.color.theme_green));
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        dashboard_frame_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < scrolledToMeListeners.size(); i++) {
                    // Positions come from an adapter with three pages, so fromInteger only sees 0
                    // to 2 here and never returns null.
                    scrolledToMeListeners.get(i).onScrolledToMe(DASHBOARD_TYPE.fromInteger(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is enabled only while the pager is idle; it is off during
                // dragging and settling, so a sideways swipe cannot also start a refresh.
                enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });

        // These are the initial tab colours for page 0; onPageSelected changes them later.
        dashboard_frame_pager_tab.setTextColor(getResources().getColor(R.color.theme_green));
        dashboard_frame_pager_tab.setTextSize(getResources().getDimensionPixelSize(R.dimen.pt35));
        dashboard_frame_pager_tab.setIndicatorColor(getResources().getColor(R.color.theme_green));
        // The tab strip reads its page titles from the pager's adapter, so this call comes after
        // setAdapter.
        dashboard_frame_pager_tab.setViewPager(dashboard_frame_pager);
        dashboard_frame_pager_tab.setIndicatorHeight(2);
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        if (enable)
            refresh.setEnabled(true);
        else
            refresh.setEnabled(false);
    }

    /**
     * Reports that the child can scroll up whenever the listener's current page is above 0, so a
     * pull refreshes only when that page is 0. The call does nothing if the views are not created
     * yet or the listener is null.
     */
    public void setChildToRefreshView(final PageChangeListener listener) {
        if (refresh != null && listener != null) {
            refresh.setOnChildScrollUpListener(new CustomChildSwipeRefreshLayout.OnChildScrollUpListener() {
                @Override
                public boolean canChildScrollUp() {
                    if (listener != null) {
                        if (listener.getCurrentPage() > 0) {
                            return true;
                        }
                        return false;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Reports that the child can scroll up whenever isTopItemDisplaying is false for this list.
     * The call does nothing before onCreateView has run or when rv is null.
     */
    public void setChildToRefreshView(final RecyclerView rv) {
        if (refresh != null && rv != null) {
            refresh.setOnChildScrollUpListener(new CustomChildSwipeRefreshLayout.OnChildScrollUpListener() {
                @Override
                public boolean canChildScrollUp() {
                    if (rv != null) {
                        return !isTopItemDisplaying(rv);
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * A listener that is already present is removed and appended again, so it appears once and
     * moves to the end of the notify order.
     */
    public void addScrolledToMeListeners(PagerScrolledToMeListener listeners) {
        if (scrolledToMeListeners.contains(listeners)) {
            scrolledToMeListeners.remove(listeners);
        }
        scrolledToMeListeners.add(listeners);
    }

    /**
     * Does nothing if the listener was never added.
     */
    public void removeScrolledToMeListeners(PagerScrolledToMeListener listeners) {
        if (scrolledToMeListeners.contains(listeners)) {
            scrolledToMeListeners.remove(listeners);
        }
    }

    // A list away from its first item does not count as at the top, whether idle or dragging. An
    // empty list does only while it is not being dragged.
    private boolean isTopItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return false;
        }
        // The cast assumes a LinearLayoutManager; any other layout manager throws
        // ClassCastException here.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager == null) {
            return false;
        }
        // NO_POSITION is also returned when items exist but none fits fully, such as one item
        // taller than the list, so that case is treated like the empty list.
        int firstVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION
                ? recyclerView.getScrollState() == ViewPager.SCROLL_STATE_DRAGGING : firstVisiblePosition != 0)
            return false;
        return true;
    }

    public enum DASHBOARD_TYPE {
        ACTIVITY,
        SLEEP,
        PRORUN;

        /**
         * Any value outside 0 to 2 returns null.
         */
        public static DASHBOARD_TYPE fromInteger(int x) {
            switch (x) {
                case 0:
                    return ACTIVITY;
                case 2:
                    return PRORUN;
                case 1:
                    return SLEEP;
            }
            return null;
        }
    }

    public class DashboardFrameAdapter extends FragmentPagerAdapter {

        public DashboardFrameAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A fixed count of three, matching the three position constants.
            return 3;
        }

        @Override
        public Fragment getItem(int pos) {
            // Position 0 gives the activity page by DAY, 1 gives the sleep page by DAY and 2 gives
            // the pro-run page by WEEK; other positions give null but are never requested with
            // this count.
            MasterFragment fragment = null;
            switch (pos) {
                case 0:
                    fragment = DashBoardActivityFragment.newInstance(DashBoardActivityFragment.ACTIVITY_TYPE.DAY);
                    break;
                case 1:
                    fragment = DashBoardSleepFragment.newInstance(ConSleepLogDataManager.DATA_TYPE.DAY);
                    break;
                case 2:
                    fragment = DashBoardProRunFragment.newInstance(DashBoardProRunFragment.PRORUN_TYPE.WEEK);
                    break;
                default:
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Stays empty for any position outside the three constants.
            CharSequence msg = "";
            switch (position) {
                case ACTIVITY:
                    msg = getHomeActivity().getString(R.string.dashboard_tab_activity);
                    break;
                case SLEEP:
                    msg = getHomeActivity().getString(R.string.dashboard_tab_sleep);
                    break;
                case PRORUN:
                    msg = getHomeActivity().getString(R.string.dashboard_tab_prorun);
                    break;
            }
            return msg;
        }
    }
}
