package com.ralvinor.glance;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ralvinor.glance.band.StandInBand;

import stubs.server.GlanceStandInServer;

/**
 * The start (mvn -q test -Pstart): Robolectric is the app's Android host here. With the stand-in
 * server running and the stand-in band in range, holding a day's walks, runs and a night's sleep, it starts the application class of the manifest, then the LAUNCHER activity,
 * lets the main looper run, and follows each activity that the app starts, printing it and
 * writing target/screens/N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        GlanceStandInServer server = AppHost.server();
        long now = System.currentTimeMillis() / 1000;
        new StandInBand("C0:FF:EE:00:12:34").inRange().walk(now - 5 * 3600, 40, 4200)
                .run(now - 3 * 3600, 25, 4000).sleep(now - 14 * 3600, 4, 10, 25, 6, 2, 15, 30, 5);
        Activity activity = AppHost.launch();
        for (int step = 1; activity != null && step <= 6; step++) {
            String name = step + "-" + activity.getClass().getSimpleName();
            System.out.println("Showing: " + activity.getClass().getSimpleName());
            AppHost.screenshot(activity, name);
            System.out.println("Screenshot: target/screens/" + name + ".png");
            activity = AppHost.next();
        }
        server.stop();
    }
}
