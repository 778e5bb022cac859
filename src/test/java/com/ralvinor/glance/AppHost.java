package com.ralvinor.glance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.devspark.appmsg.AppMsg;
import com.ralvinor.bleframework.GlanceProtocolService;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.fragment.PairFragment;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.HttpRequestManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.manager.SyncLogToServerManager;
import com.ralvinor.glance.util.AppPref;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.GlanceStandInServer;

/** What Android does for the app under Robolectric: starts the activities it asks for, runs its looper. */
public final class AppHost {

    private static Application boundFor;
    /** The screens started and not destroyed, the one in front last. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in server on a free port and points the app at it. */
    public static GlanceStandInServer server() throws Exception {
        GlanceStandInServer server = GlanceStandInServer.start(0);
        HttpRequestManager.sBaseUrl = "http://localhost:" + server.port() + "/";
        return server;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets wall time pass (the app's BLE worker and background tasks run in real time) with the main
     * looper running alongside, as on a phone, in steps of 50 ms.
     */
    public static void runFor(long millis) throws InterruptedException {
        for (long left = millis; left > 0; left -= 50) {
            Thread.sleep(Math.min(left, 50));
            idle(Math.min(left, 50));
        }
    }

    /** Runs the app's background work and main looper until done (up to 30 s). */
    public static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            runFor(50);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Resets the static state an earlier test left (Robolectric keeps the app's classes between
     * tests): the app in the background but opened from the splash (so a screen started directly
     * opens), with no BLE service, no listeners of old screens, no old pairing-list views, no band
     * firmware, and no sync, registration or message under way. Binds the BLE service for this app.
     */
    public static void reset() throws Exception {
        screens.clear();
        bind();
        GlanceApp.get().setAppOpenFromSplashActivity(true);
        ReflectionHelpers.setStaticField(GlanceApp.class, "mAppInForeground", false);
        for (Field f : GlanceApp.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getName().matches("s\\w*Listen\\w*[sr]")) {
                f.set(null, null);
            }
        }
        for (Field f : PairFragment.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && Modifier.isPublic(f.getModifiers())) {
                f.set(null, null);
            }
        }
        BleManager.sService = null;
        BleManager.resetStates();
        GlanceApp.deviceFirmwareID = "";
        GlanceApp.deviceFWBuildNumber = 0;
        SportLogDataManager.isGettingLogData = false;
        ReflectionHelpers.setStaticField(SyncLogToServerManager.class, "asyncTaskInstance", null);
        ProfileManager.setShouldSyncWithServerWaitForNetwork(false);
        ProfileManager.removeRegistrationInfo();
        AppMsg.cancelAll();
    }

    /** The phone's Bluetooth LE is on, as when the app starts on a phone set up for a band. */
    public static void bluetoothOn() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The app goes to the background as when its last screen pauses, so its BLE worker ends (up to
     * 10 s). The worker ends that way only once it has bound the BLE service (2.5 s after it
     * starts): that is waited for first.
     */
    public static void background() throws Exception {
        for (int i = 0; i < 200 && workerRuns() && !BleManager.isServiceReady(); i++) {
            runFor(50);
        }
        GlanceApp.get().onActivityPaused(null);
        for (int i = 0; i < 200 && workerRuns(); i++) {
            runFor(50);
        }
    }

    private static boolean workerRuns() {
        Object worker = ReflectionHelpers.getStaticField(BleManager.class, "mBleApiRunnable");
        return worker != null && !ReflectionHelpers.<Boolean>callInstanceMethod(worker, "isThreadFinished");
    }

    /** Android creates the manifest's service that the app binds; Robolectric leaves that to the host. */
    private static void bind() {
        if (boundFor != app()) {
            boundFor = app();
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GlanceProtocolService.class),
                    Robolectric.buildService(GlanceProtocolService.class).create().get().onBind(null));
        }
    }

    /**
     * Starts the activity of the intent as Android would: the screen in front pauses, the new one
     * comes up, then the old one stops, and the screens that have finished (all of them, for an
     * intent that clears the task) are destroyed. Lets the main looper run.
     */
    public static Activity start(Intent intent) throws Exception {
        bind();
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> front = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (front != null) {
            front.pause();
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
        if (front != null) {
            front.stop();
        }
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (clearTask || screen.get().isFinishing()) {
                screen.destroy();
                screens.remove(screen);
            }
        }
        screens.add(next);
        idle(3000);
        return next.get();
    }

    /** The user goes to the phone's home screen: the screen in front pauses and stops. */
    public static void home() {
        screens.get(screens.size() - 1).pause().stop();
        idle(100);
    }

    /** The user comes back from the home screen to the screen left there. */
    public static void back() {
        screens.get(screens.size() - 1).restart().resume();
        idle(1000);
    }

    /** The launcher activity of the manifest, started. */
    public static Activity launch() throws Exception {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The launcher started in a used app (no tutorial, no login) with the band of mac paired; returns the screen it leads to. */
    public static MainActivity launchPaired(String mac) throws Exception {
        AppPref.setShowTutorPage(false);
        AppPref.setIsShowLogin(false);
        PairDeviceManager.addPairedDevice(mac);
        launch();
        return (MainActivity) awaitNext();
    }

    /** Starts the activity that the app asked for last, or returns null when it asked for none. */
    public static Activity next() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /**
     * Runs the app's background work and main looper (up to 20 s) until it asks for an activity,
     * and starts it; system screens that name no activity (enable Bluetooth) are passed over.
     */
    public static Activity awaitNext() throws Exception {
        for (int i = 0; i < 400; i++) {
            Intent intent = shadowOf(app()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return start(intent);
            }
            if (intent == null) {
                runFor(50);
            }
        }
        return null;
    }

    /** Forgets the starts asked for so far, e.g. the system's enable-Bluetooth screen. */
    public static void drain() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // next
        }
    }

    /** The first view of the type in the tree under view. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
