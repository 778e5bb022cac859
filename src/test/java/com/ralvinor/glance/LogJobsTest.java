package com.ralvinor.glance;

import static com.ralvinor.glance.AppHost.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.activity.ProRunDetailActivity;
import com.ralvinor.glance.band.StandInBand;
import com.ralvinor.glance.manager.DebugLogDataManager;
import com.ralvinor.glance.manager.PostureLogDataManager;
import com.ralvinor.glance.manager.ProRunLogDataManager;
import com.ralvinor.glance.manager.SleepLogDataManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.manager.WeightManager;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.Setting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The band's logs, each job run from the app's start against the stand-in band. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogJobsTest {

    private static final String MAC = "C0:FF:EE:00:12:34";
    static {
        // The band's day lies between 00:00 and 08:00 of today, so the phone's clock is put in a zone where it is 15:00.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (15 - utcHour + 36) % 24 - 12)));
    }
    /** Today's start (local time), in seconds: the records given to the band lie in today, so today's screens show them. */
    private static final long DAY = startOfToday() / 1000;
    /** Today's bar in a week's chart (Monday 0 .. Sunday 6). */
    private static final int WEEKDAY = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;

    private StandInBand band;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        band = new StandInBand(MAC).inRange();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.background();
    }

    /** From the start the app finds the band, runs its sync order and stores every log once. */
    @Test
    public void syncAtConnectionAndPullToRefreshStoreEachLogOnce() throws Exception {
        giveTheBandADay();
        MainActivity main = syncedMain();
        // The clock is read (10) before the logs; its reply sets it (0f) once the activity log request (11) is out.
        assertEquals("00 0e 01 02 60 62 64 17 10 11 0f 12 13 14 15 16 2c 2d 1a 1b", written(0));
        assertEquals("4200 4000 50 4 1 3", stored());

        // The band sends a walk again (its ack lost) and a new run; a pull two minutes later stores the run only.
        band.walk(DAY + 2 * 3600, 40, 4200).run(DAY + 6 * 3600, 10, 1500);
        AppPref.setLastSyncTime(MAC, System.currentTimeMillis() - 120000);
        int from = band.commands().size();
        pull(main.findViewById(R.id.refresh));
        awaitSync(from);
        assertTrue(written(from), written(from).startsWith("11 12 13"));
        assertEquals("4200 5500 50 4 1 3", stored());
    }

    /** The band's running counters reach today's totals and the motion text on the activity dashboard. */
    @Test
    public void liveCountersFollowTheBand() throws Exception {
        band.walk(DAY + 2 * 3600, 40, 4200);
        final MainActivity main = syncedMain();
        Callable<String> counters = new Callable<String>() {
            public String call() {
                return text(main, R.id.total_step) + " " + text(main, R.id.dashboard_tv_motionstate).trim();
            }
        };
        assertEquals("4200 Walking", shown("4200 Walking", counters));
        String calories = text(main, R.id.total_calories), distance = text(main, R.id.total_distance);

        band.run(DAY + 3 * 3600, 20, 3000);
        assertEquals("7200 Running", shown("7200 Running", counters));
        assertNotEquals(calories, text(main, R.id.total_calories));
        assertNotEquals(distance, text(main, R.id.total_distance));
    }

    /** Dashboard tabs: activity for day, week and month; sleep one page per session; pro-run cards open the session. */
    @Test
    public void dashboardsShowTheBandsDay() throws Exception {
        giveTheBandADay();
        MainActivity main = syncedMain();
        AppHost.screenshot(main, "t-dashboard-activity");
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        View activity = main.findViewById(R.id.dashboard_activity_type_iv), pager = main.findViewById(R.id.dashboard_pager);
        // Hourly bars: the walk's kcal at 02:00 and the run's at 04:00, as the day's totals show them.
        String walkRun = text(main, R.id.walk_calories) + " " + text(main, R.id.run_calories);
        assertEquals(walkRun, bar(chart(pager), 2, 0) + " " + bar(chart(pager), 4, 1));
        assertTrue(text(main, R.id.calories_persentage).matches("[1-9]\\d*%"));
        pick(activity, 1);
        assertEquals("114 341", bar(chart(pager), WEEKDAY, 0) + " " + bar(chart(pager), WEEKDAY, 1));
        pick(activity, 2);
        assertEquals("114 341", bar(chart(pager), today - 1, 0) + " " + bar(chart(pager), today - 1, 1));

        // Sleep: a page for each of the two sleeps, paged with a swipe up.
        tab(main, 1);
        ViewPager sleep = (ViewPager) main.findViewById(R.id.dashboard_sleep_pager);
        assertEquals(2, sleep.getAdapter().getCount());
        swipe(sleep, 0.5f, 0.8f, 0.5f, 0.2f);
        assertEquals(1, sleep.getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.arrow_up).getVisibility());
        AppHost.screenshot(main, "t-dashboard-sleep");

        // Pro-run: the session's card opens its charts of steps, intensity and speed, one bar a running minute.
        tab(main, 2);
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.prorun_rv);
        assertEquals(1, cards.getAdapter().getItemCount());
        cards.getChildAt(0).findViewById(R.id.item_prorun_cv).performClick();
        Activity detail = AppHost.next();
        assertTrue(String.valueOf(detail), detail instanceof ProRunDetailActivity);
        for (int id : new int[] {R.id.bar1, R.id.bar2, R.id.bar3})
            assertEquals(3, entries((BarChart) detail.findViewById(id)));
        // The app's kcal from the band's minutes: each a full minute (60 s) of data, its intensity giving the stride.
        assertTrue(text(detail, R.id.calories), text(detail, R.id.calories).matches("[1-9]\\d* kcal"));
        AppHost.screenshot(detail, "t-prorun-detail");
    }

    /** History: activity, sleep, pro-run and weight for the periods each offers; older pages as the list scrolls back. */
    @Test
    public void historyShowsEachKindAndPagesBack() throws Exception {
        giveTheBandADay();
        band.walk(DAY - 7 * 86400 + 2 * 3600, 30, 3000);
        WeightManager.setWeightWithoutUpdateProfile(8000, System.currentTimeMillis() - 40 * 86400000L);
        WeightManager.setWeight(7800);
        MainActivity main = syncedMain();
        main.findViewById(R.id.tabhost_history).performClick();
        runFor(2000);
        View period = main.findViewById(R.id.toggle_day_iv);

        // Activity: the walk's and the run's kcal by hour, then by weekday; a swipe back shows last week's walk.
        RecyclerView pages = (RecyclerView) main.findViewById(R.id.recycle_activity);
        assertEquals("114 341", bar(page(pages, 0), 2, 0) + " " + bar(page(pages, 0), 4, 1));
        pick(period, 1);
        pages = (RecyclerView) main.findViewById(R.id.recycle_activity);
        assertEquals("114 341", bar(page(pages, 0), WEEKDAY, 0) + " " + bar(page(pages, 0), WEEKDAY, 1));
        swipe(pages, 0.1f, 0.5f, 0.9f, 0.5f);
        assertEquals("81 0", bar(page(pages, 1), WEEKDAY, 0) + " " + bar(page(pages, 1), WEEKDAY, 1));

        // Sleep: the day's two sleeps, one chart each; the month's bar for today.
        main.findViewById(R.id.toggle_type_sleep).performClick();
        pick(period, 0);
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.sleepchart_rv)).getAdapter().getItemCount());
        pick(period, 2);
        assertEquals(1, entries(page((RecyclerView) main.findViewById(R.id.recycle_sleep), 0)));

        // Pro-run: the week's bar for today in each dataset the toggle steps through.
        main.findViewById(R.id.toggle_type_prorun).performClick();
        pick(period, 0);
        pages = (RecyclerView) main.findViewById(R.id.chart_recycleView);
        StringBuilder datasets = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            datasets.append(text(main, R.id.toggle_dataset)).append(" ").append(bar(page(pages, 0), WEEKDAY, 0)).append(", ");
            main.findViewById(R.id.toggle_dataset).performClick();
            runFor(500);
        }
        assertEquals("Steps 480, Intensity 5133, Speed 180, Distance 540, ", datasets.toString());

        // Weight: each day's recorded weight in kg; months before the loaded twelve come as the list nears its end.
        main.findViewById(R.id.toggle_type_weight).performClick();
        runFor(3000);
        pages = (RecyclerView) main.findViewById(R.id.recycle_weight);
        assertEquals("78 80", bar(page(pages, 0), 0, 0) + " " + bar(page(pages, 0), 1, 0));
        assertEquals(12, pages.getAdapter().getItemCount());
        pages.scrollToPosition(10);
        runFor(500);
        swipe(pages, 0.2f, 0.5f, 0.8f, 0.5f);
        assertEquals(24, pages.getAdapter().getItemCount());
        AppHost.screenshot(main, "t-history-weight");
    }

    /** Raw data screens from the drawer list the stored records; each share button writes them to a CSV file under Glance/Share. */
    @Test
    public void rawDataScreensListAndShareTheRecords() throws Exception {
        giveTheBandADay();
        WeightManager.setWeight(7800);
        MainActivity main = syncedMain();
        File share = new File(Setting.GLANCE_DIR, "Share");
        StringBuilder seen = new StringBuilder();
        for (String row : new String[] {"SPORT_DATA", "SLEEP_DATA", "WEIGHT_DATA", "PRORUN_DATA", "POSTURE_DATA", "DEBUG_DATA"}) {
            main.findViewById(R.id.drawer_toggle).performClick();
            AppHost.idle(1000);
            main.findViewById(R.id.navigation_drawer).findViewWithTag(row).performClick();
            runFor(2000);
            ListView list = (ListView) main.findViewById(R.id.list_history);
            int files = share.exists() ? share.list().length : 0;
            main.findViewById(R.id.share_button).performClick();
            for (int i = 0; i < 100 && (!share.exists() || share.list().length == files); i++)
                runFor(100);
            runFor(1000);
            File[] csv = share.listFiles();
            Arrays.sort(csv, new Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            File newest = csv[csv.length - 1];
            int lines = 0;
            for (String line : FileUtils.readLines(newest, "UTF-8")) {
                lines += line.isEmpty() ? 0 : 1;
                // a posture row: start, end, the 16 second counts, the session index
                if (row.equals("POSTURE_DATA") && !line.isEmpty())
                    assertTrue(line, line.matches("[^,]+,[^,]+(,\\d+){17}"));
            }
            seen.append(list.getAdapter().getCount()).append(" ").append(newest.getName().replaceAll("-.*", "")).append(" ")
                    .append(lines).append(", ");
        }
        // Rows listed, then the file and its rows; the sleep file holds the consecutive sleeps (7 of the 10 records).
        assertEquals("4 sport 4, 10 sleep 7, 2 weight 2, 4 prorun 4, 3 posture 3, 1 debug 1, ", seen.toString());
    }

    /** The bar chart of the page at position in a list of chart pages. */
    private static BarChart page(RecyclerView pages, int position) throws Exception {
        for (int i = 0; i < 100 && pages.findViewHolderForAdapterPosition(position) == null; i++)
            runFor(100);
        return (BarChart) pages.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.barChart1);
    }

    /** A day on the band: a walk and a run, two sleeps, a pro-run session, a posture session and a fault. */
    private void giveTheBandADay() {
        band.walk(DAY + 2 * 3600, 40, 4200).run(DAY + 4 * 3600, 25, 4000)
                .sleep(DAY + 60, 4, 10, 25, 6).sleep(DAY + 3600, 2, 15, 30, 5, 3, 4)
                .proRun(DAY + 5 * 3600, 100, 150, 160, 170)
                .posture(DAY + 7 * 3600, new int[] {50, 10}, new int[] {60}, new int[] {30, 30})
                .debug(DAY, 0x21, 118, "main.c");
    }

    private static long startOfToday() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** What the screen shows once the app has had up to 10 s to show expected. */
    private static String shown(String expected, Callable<String> screen) throws Exception {
        String seen = screen.call();
        for (int i = 0; i < 100 && !seen.equals(expected); i++) {
            runFor(100);
            seen = screen.call();
        }
        return seen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Walk and run steps, sleep minutes, then the rows of pro-run, debug and posture records, as stored. */
    private static String stored() throws Exception {
        return SportLogDataManager.sumAllCount(SportLogDataManager.getLocalSportDataList(SportLogDataManager.DATA_TYPE.WALK, MAC, 0, Long.MAX_VALUE))
                + " " + SportLogDataManager.sumAllCount(SportLogDataManager.getLocalSportDataList(SportLogDataManager.DATA_TYPE.RUN, MAC, 0, Long.MAX_VALUE))
                + " " + SleepLogDataManager.getConSleepTimeMinutes(MAC, 0, Long.MAX_VALUE) + " " + ProRunLogDataManager.getProRunList(MAC).size()
                + " " + DebugLogDataManager.getDebugList(MAC).size() + " " + PostureLogDataManager.getPostureList(MAC).size();
    }

    // --- driving the app ---

    /** A user who paired the band before opens the app; it connects and runs its first sync. */
    private MainActivity syncedMain() throws Exception {
        MainActivity main = AppHost.launchPaired(MAC);
        awaitSync(0);
        return main;
    }

    /** Runs the app until the band has been asked for its last log and the app has ended the sync. */
    private void awaitSync(int from) throws Exception {
        for (int i = 0; i < 600; i++) {
            List<byte[]> c = band.commands();
            if (c.size() > from && !SportLogDataManager.isGettingLogData
                    && written(from).matches(".*(1a|1b)$"))
                break;
            runFor(100);
        }
        runFor(500);
    }

    /** The command bytes the app wrote to the band since command number from, one hex opcode each. */
    private String written(int from) {
        List<byte[]> c = band.commands();
        StringBuilder s = new StringBuilder();
        for (int i = from; i < c.size(); i++)
            s.append(i > from ? " " : "").append(String.format("%02x", c.get(i)[0]));
        return s.toString();
    }

    /** The value of segment seg of bar x in the chart, as a whole number. */
    private static String bar(BarChart chart, int x, int seg) {
        BarData data = ReflectionHelpers.getField(chart, "mData");
        for (BarEntry e : data.getDataSets().get(0).getEntries())
            if (e.getXIndex() == x)
                return String.valueOf(Math.round(e.getVals()[seg]));
        return "none";
    }

    /** The chart shown under view. */
    private static BarChart chart(View view) {
        for (BarChart c : find(view, BarChart.class))
            if (c.isShown())
                return c;
        return null;
    }

    /** How many bars above zero the chart draws. */
    private static int entries(BarChart chart) {
        BarData data = ReflectionHelpers.getField(chart, "mData");
        int n = 0;
        for (BarEntry e : data.getDataSets().get(0).getEntries())
            n += e.getVal() > 0 ? 1 : 0;
        return n;
    }

    /** Taps the dashboard's tab at position. */
    private static void tab(Activity main, int position) throws Exception {
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.dashboard_frame_pager_tab);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(position).performClick();
        runFor(1500);
    }

    /** Taps the menu button and the item at position in the menu that drops down. */
    private static void pick(View button, int position) throws Exception {
        button.performClick();
        AppHost.idle(300);
        ListView list = find(shadowOf(AppHost.app()).getLatestPopupWindow().getContentView(), ListView.class).get(0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        runFor(1500);
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(view))
            out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    /** A finger drags across the view from (x0, y0) to (x1, y1), given as fractions of its size, and lets go. */
    private static void swipe(View view, float x0, float y0, float x1, float y1) throws Exception {
        float w = view.getWidth(), h = view.getHeight();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    (x0 + (x1 - x0) * i / 10) * w, (y0 + (y1 - y0) * i / 10) * h, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
        runFor(1000);
    }

    /** A finger pulls the view down and lets go. */
    private static void pull(View view) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int y = 100; y <= 600; y += 100)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, 200, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 600, 0));
        // The spinner's animation runs as frames are drawn, each at the frame's time (as ViewRootImpl draws);
        // its end calls the refresh listener.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        Object attachInfo = ReflectionHelpers.getField(view, "mAttachInfo");
        for (int i = 0; i < 5; i++) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            view.getRootView().draw(canvas);
            AppHost.idle(200);
        }
    }
}
