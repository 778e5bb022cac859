package com.ralvinor.glance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralvinor.bleframework.GlanceProtocolService;
import com.ralvinor.glance.manager.HttpRequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GlanceStandInServer;

/** What Android does for the app under Robolectric: starts the activities it asks for, runs its looper. */
public final class AppHost {

    private static Application boundFor;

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

    /** Starts the activity of the intent as Android would, and lets the main looper run. */
    public static Activity start(Intent intent) throws Exception {
        if (boundFor != app()) {
            // Android creates the manifest's service that the app binds; Robolectric leaves that to the host.
            boundFor = app();
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GlanceProtocolService.class),
                    Robolectric.buildService(GlanceProtocolService.class).create().get().onBind(null));
        }
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(3000);
        return activity;
    }

    /** The launcher activity of the manifest, started. */
    public static Activity launch() throws Exception {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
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
                Thread.sleep(50);
                idle(50);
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
