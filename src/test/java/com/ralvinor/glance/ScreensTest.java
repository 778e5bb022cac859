/*
 * Drives the whole app under Robolectric at a fixed 480 x 800 dp size and checks that each
 * activity opens with content, that each layout inflates, and that the dialogs show. It then seeds
 * the app's databases with sleep, pro-run and sport records before MainActivity starts, and checks
 * the dashboard pages through touch, scroll and pixel colours. Each test begins from
 * AppHost.reset() and ends with AppHost.background(). settle() lets background loads post their
 * results before a view is read. The two helpers placed() and pixels() lay out a single view and
 * count its exact-colour pixels for the history bars.
 */
package com.ralvinor.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.dialog.AlarmDialog;
import com.ralvinor.glance.dialog.DOBRegisterActivityDialog;
import com.ralvinor.glance.dialog.DisclamerDialog;
import com.ralvinor.glance.dialog.GoalDialog;
import com.ralvinor.glance.dialog.HeightDialog;
import com.ralvinor.glance.dialog.HeightFtInchDialog;
import com.ralvinor.glance.dialog.PairingErrorDialog;
import com.ralvinor.glance.dialog.SportTipsDialog;
import com.ralvinor.glance.dialog.TermsDialog;
import com.ralvinor.glance.dialog.UserNameInputDialog;
import com.ralvinor.glance.dialog.WeightDialog;
import com.ralvinor.glance.fragment.dashboard.DashBoardFrameFragment;
import com.ralvinor.glance.fragment.dashboard.DashBoardProRunFragment;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.model.SportData;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBack;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.view.CustomChildSwipeRefreshLayout;
import com.ralvinor.glance.view.OnePercentageBar;
import com.ralvinor.glance.view.ThreeSectionBar;
import com.ralvinor.glance.view.Formatter.CaloriesValueFormatter;
import com.ralvinor.glance.view.Formatter.ShowNothingValueFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Every screen opens with its layout; the dashboard chart shows stored records. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi") // the size AppHost.screenshot draws at
public class ScreensTest {

    /**
     * Stored with AppPref.setLastMac before MainActivity starts, so the dashboard pages treat a
     * band as known; the value is only ever passed through.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void setUp() throws Exception {
        // Runs before each test so stored records and preferences from an earlier test don't reach
        // the next one's screens.
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after each test, so activities left open by one test are put in the background
        // before the next setUp.
        AppHost.background();
    }

    private static MainActivity main() throws Exception {
        // The cast relies on AppHost.start returning the activity the intent names.
        return (MainActivity) AppHost.start(new Intent(AppHost.app(), MainActivity.class));
    }

    /** Lets the screens' background loads finish and post their results. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of a 50 ms real sleep followed by AppHost.idle(100) give other threads at
        // least one second of wall time. Between sleeps, results those threads posted get a chance
        // to run; a single idle call could run before the load had posted anything.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            AppHost.idle(100);
        }
    }

    @Test
    public void everyActivityOfTheManifestOpens() throws Exception {
        ActivityInfo[] activities = AppHost.app().getPackageManager()
                .getPackageInfo(AppHost.app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Fixes the manifest's activity count, so adding or removing an activity makes this test
        // fail until the number is updated.
        assertEquals(9, activities.length);
        for (ActivityInfo info : activities) {
            // Each activity is started by class name alone, with no extras, so every screen must
            // cope with an empty intent.
            Activity activity = AppHost.start(new Intent().setClassName(AppHost.app(), info.name));
            String name = activity.getClass().getSimpleName();
            AppHost.screenshot(activity, "t-" + name);
            if (name.equals("NotificationActivity")) {
                // NotificationActivity is expected to finish itself at once, so an empty content
                // view is accepted for it alone.
                assertTrue(activity.isFinishing());
            } else {
                assertTrue(name, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
            }
            if (activity instanceof MainActivity) {
                // The drawer selects the dashboard as the first page.
                assertTrue(((MainActivity) activity).getSupportFragmentManager()
                        .findFragmentById(R.id.container) instanceof DashBoardFrameFragment);
            }
        }
    }

    @Test
    public void everyLayoutInflatesAndEveryDialogOpens() throws Exception {
        // MainActivity supplies the inflater, theme and fragment manager for the layouts and
        // dialogs below.
        MainActivity main = main();
        // activity_main is MainActivity's own; its drawer fragment can't be inflated twice.
        for (String file : new File("src/main/res/layout").list()) {
            // The layout name comes from the file on disk, and the relative path means the test
            // must run with the module directory as working directory.
            String name = file.replace(".xml", "");
            if (!name.equals("activity_main")) {
                // Reads the generated R.layout constant by reflection. A file without a matching
                // field throws NoSuchFieldException and fails the test.
                int id = R.layout.class.getField(name).getInt(null);
                // A fresh FrameLayout parent with attachToRoot false lets the root's layout
                // parameters resolve without adding the view anywhere.
                assertNotNull(name, main.getLayoutInflater().inflate(id, new FrameLayout(main), false));
            }
        }

        // A callback that ignores its result, enough for dialogs that report a chosen value.
        CallBack cb = new CallBack() {
            @Override
            public void onSuccess(Object result) {
            }
        };
        // Each dialog is built with the theme and arguments the app passes; GoalDialog starts at
        // 8000 and PairingErrorDialog gets a null final argument.
        Dialog[] dialogs = {
                new AlarmDialog(main, R.style.DialogSlideAnimDark, main.getSupportFragmentManager()),
                new DisclamerDialog(main, R.style.Base_Theme_AppCompat_Dialog),
                new GoalDialog(main, R.style.DialogSlideAnim, 8000, cb),
                new HeightDialog(main, R.style.DialogSlideAnim, cb),
                new HeightFtInchDialog(main, R.style.DialogSlideAnim, cb),
                new PairingErrorDialog(main, R.style.Base_Theme_AppCompat_Dialog, null),
                new SportTipsDialog(main, R.style.Base_Theme_AppCompat_Dialog, R.drawable.sporttips_1_full, R.string.pairing_glance_tips1),
                new TermsDialog(main, R.style.Base_Theme_AppCompat_Dialog),
                new WeightDialog(main, R.style.DialogSlideAnim, cb)};
        for (Dialog dialog : dialogs) {
            dialog.show();
            // Lets the show run its queued work before isShowing is checked. Each dialog is
            // dismissed so the next one shows alone.
            AppHost.idle(100);
            assertTrue(dialog.getClass().getSimpleName(), dialog.isShowing());
            dialog.dismiss();
        }
        TextView text = new TextView(main);
        // These two dialogs are only constructed; the test expects construction itself to show
        // them, so ShadowDialog's latest dialog is checked instead.
        new DOBRegisterActivityDialog(main, text);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        new UserNameInputDialog(main, text);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sleepDashboardPagesUpAndDown() throws Exception {
        AppPref.setLastMac(MAC);
        // Records are placed relative to the local midnight of today so the dashboard counts them
        // as today's.
        long start = TimeHelper.getStartOfDay(Calendar.getInstance());
        ArrayList<SleepData> nights = new ArrayList<SleepData>();
        for (int session = 1; session <= 2; session++) {
            // Session 1 runs from 01:00 to 01:30 after midnight and session 2 from 02:00 to 02:30,
            // both RESTFUL.
            SleepData sleep = new SleepData(start + session * 3600000L, start + session * 3600000L + 1800000L,
                    GlanceStatus.SleepStatus.RESTFUL);
            sleep.sessionIndex = session;
            nights.add(sleep);
        }
        // Inserted before MainActivity starts, so the sleep page loads both sessions on its first
        // load.
        GlanceApp.get().getConSleepDbHelper().insertSleepData(nights, false);

        MainActivity main = main();
        ((ViewPager) main.findViewById(R.id.dashboard_frame_pager)).setCurrentItem(1);
        settle();
        // The first drawing starts the switch to the dark theme, as the first frame would.
        AppHost.screenshot(main, "t-sleep-dashboard-1");
        ViewPager sessions = (ViewPager) main.findViewById(R.id.dashboard_sleep_pager);
        // One page per stored session.
        assertEquals(2, sessions.getAdapter().getCount());

        // A drag from bottom to top moves to the next session.
        long t = SystemClock.uptimeMillis();
        // The drag runs down the horizontal centre, starting at 90% of the pager's height.
        float x = sessions.getWidth() / 2f;
        float y = sessions.getHeight() * 0.9f;
        sessions.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            // Eight moves 20 ms apart, each raising the finger by a tenth of the start height. On
            // a 720 px start that is 648, 576 and so on, down to 144 px, an upward fling of about
            // 80% of that height.
            sessions.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * y / 10, 0));
        }
        // The finger lifts at a tenth of the start height, 72 px in that example, 200 ms after the
        // down event.
        sessions.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y / 10, 0));
        // Gives the page change its settle animation before the current item is read.
        AppHost.idle(1000);
        AppHost.screenshot(main, "t-sleep-dashboard-2");
        assertEquals(1, sessions.getCurrentItem());
        // Off the first session, pulling down scrolls back instead of refreshing.
        assertTrue(((CustomChildSwipeRefreshLayout) main.findViewById(R.id.refresh)).canChildScrollUp());
    }

    @Test
    public void proRunDashboardScrolledDownScrollsBackAndLeavesNoListenerBehind() throws Exception {
        // The pro-run page loads the band's sessions only once a MAC is stored.
        AppPref.setLastMac(MAC);
        MainActivity main = main();
        ((ViewPager) main.findViewById(R.id.dashboard_frame_pager)).setCurrentItem(2);
        settle();
        CustomChildSwipeRefreshLayout refresh = (CustomChildSwipeRefreshLayout) main.findViewById(R.id.refresh);
        // With no session yet, pulling down refreshes.
        assertFalse(refresh.canChildScrollUp());

        long start = TimeHelper.getStartOfDay(Calendar.getInstance());
        ArrayList<ProRunData> runs = new ArrayList<ProRunData>();
        for (int session = 1; session <= 12; session++) {
            // Twelve one-minute sessions start 10 minutes apart, at 00:10, 00:20 and so on up to
            // 02:00 after midnight, each of RUN type with 160 steps.
            ProRunData run = new ProRunData(start + session * 600000L, start + session * 600000L + 60000L);
            run.sessionIndex = session;
            run.type = (int) ProRunData.RUN;
            run.step = 160;
            runs.add(run);
        }
        // Inserted while MainActivity runs, so only the reload after AppHost.back() can show them.
        GlanceApp.get().getProRunDbHelper().insertProRunData(runs, false);

        // Left for the home screen, the page no longer follows the band's connection.
        AppHost.home();
        // Any DashBoardProRunFragment still registered here would keep getting connection updates
        // after its activity left the screen.
        for (Object listener : GlanceApp.sUpdateConnectionStatusListeners) {
            assertFalse(listener instanceof DashBoardProRunFragment);
        }

        // Back, the page shows the sessions; off the first card and at rest, pulling down scrolls back.
        AppHost.back();
        settle();
        RecyclerView cards = (RecyclerView) main.findViewById(R.id.prorun_rv);
        // One card per stored session, so 12 here.
        assertEquals(12, cards.getAdapter().getItemCount());
        // Scrolls to the last card so the list is off its first item and the refresh layout must
        // defer to it.
        cards.scrollToPosition(11);
        settle();
        assertTrue(refresh.canChildScrollUp());
    }

    @Test
    public void dashboardChartShowsStoredRecords() throws Exception {
        AppPref.setLastMac(MAC);
        long start = TimeHelper.getStartOfDay(Calendar.getInstance());
        ArrayList<SportData> logs = new ArrayList<SportData>();
        for (SportLogDataManager.DATA_TYPE type : new SportLogDataManager.DATA_TYPE[]{
                SportLogDataManager.DATA_TYPE.WALK, SportLogDataManager.DATA_TYPE.RUN}) {
            // Walk in the second hour of today, run in the third.
            long from = start + (type.ordinal() + 1) * 3600000L + 60000L;
            // Each log lasts 30 minutes, starting one minute past its hour. The fifth argument
            // gives 150 kcal for WALK and 90 kcal for RUN.
            SportData log = new SportData(from, from + 1800000L, 3000, 30, 150 - 60 * type.ordinal(), 2000);
            // The record type is stored as the enum's ordinal, which is how the chart tells walk
            // bars from run bars.
            log.type = type.ordinal();
            logs.add(log);
        }
        GlanceApp.get().getSportDbHelper().insertSportData(logs, false, false);

        MainActivity main = main();
        settle();
        AppHost.screenshot(main, "t-dashboard-chart");
        BarChart chart = (BarChart) main.findViewById(R.id.barChart1);
        // Draws the chart by itself into an ARGB bitmap of its laid-out size so only its own
        // pixels are counted.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int walk = main.getResources().getColor(R.color.barchart_walk);
        int run = main.getResources().getColor(R.color.barchart_run);
        int walkPixels = 0;
        int runPixels = 0;
        for (int px = 0; px < bitmap.getWidth(); px++) {
            for (int py = 0; py < bitmap.getHeight(); py++) {
                // Only exact colour matches count; blended edge pixels fall into neither total, so
                // the comparison rests on the bars' solid areas.
                walkPixels += bitmap.getPixel(px, py) == walk ? 1 : 0;
                runPixels += bitmap.getPixel(px, py) == run ? 1 : 0;
            }
        }
        // 150 kcal of walking stands higher than 90 kcal of running.
        assertTrue(walkPixels + " " + runPixels, runPixels > 0 && walkPixels > runPixels);
    }

    @Test
    public void historyBarsDrawWhereTheirLayoutsPlaceThem() throws Exception {
        MainActivity main = main();
        // placed() lays the bar out as its layout places it, so it gets a real width and height
        // before it is drawn.
        ThreeSectionBar calories = (ThreeSectionBar) placed(main, R.layout.fragment_history_revamp_activity, R.id.three_bar);
        // Walk 100, run 50 and activity 200 leave the activity section the largest, so its colour
        // must appear.
        calories.init(true, 100, 50, 200, "walk", "run", "activity", new CaloriesValueFormatter());
        assertTrue(pixels(calories, main.getResources().getColor(R.color.barchart_activity)) > 0);
        OnePercentageBar sleep = (OnePercentageBar) placed(main, R.layout.fragment_history_revamp_sleep, R.id.sleep_percentage_bar);
        // Values 60, 120 and 240 are passed with a formatter that draws no labels.
        sleep.init(false, 60, 120, 240, new ShowNothingValueFormatter());
        assertTrue(pixels(sleep, main.getResources().getColor(R.color.barchart_awake)) > 0);
    }

    /** The view of the given id, laid out where its layout puts it on a 480 x 800 screen. */
    private static View placed(Activity activity, int layout, int id) {
        // Inflated with no parent, so the root's own layout parameters are ignored and the fixed
        // measure below decides its size.
        View root = activity.getLayoutInflater().inflate(layout, null);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Matches the 480 x 800 size in the class's @Config qualifiers.
        root.layout(0, 0, 480, 800);
        return root.findViewById(id);
    }

    private static int pixels(View view, int color) {
        // Bitmap.createBitmap throws on a zero width or height, so the view must already be laid
        // out with a nonzero size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int px = 0; px < bitmap.getWidth(); px++) {
            for (int py = 0; py < bitmap.getHeight(); py++) {
                // Counts exact ARGB matches only, as in the dashboard chart test.
                count += bitmap.getPixel(px, py) == color ? 1 : 0;
            }
        }
        return count;
    }
}
