package com.ralvinor.glance;

import static com.ralvinor.glance.AppHost.find;
import static com.ralvinor.glance.AppHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralvinor.glance.activity.LoginActivity;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.activity.PairGlanceActivity;
import com.ralvinor.glance.band.StandInBand;
import com.ralvinor.glance.data.ProfileDataSQLiteHelper;
import com.ralvinor.glance.fragment.PairFragment;
import com.ralvinor.glance.fragment.SettingFragment;
import com.ralvinor.glance.fragment.dashboard.DashBoardFrameFragment;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.HttpRequestManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.manager.WeightManager;
import com.ralvinor.glance.model.ProfileData;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CountryHelper;
import com.ralvinor.glance.util.Encryption;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.GlanceStandInServer;

/**
 * Pairing a band and what the app writes to it: each job from the start, with the
 * stand-in band, driven through the screens; results read from the screen, the database, AppPref
 * and the commands the band received.
 */
@RunWith(RobolectricTestRunner.class)
public class PairAndSettingsJobsTest {

    /**
     * Two band addresses, so the device list can show more than one band in range; only MAC is
     * paired or written to.
     */
    private static final String MAC = "C0:FF:EE:00:11:22", OTHER = "C0:FF:EE:00:33:44";

    /**
     * Created fresh in each setUp but not put in range there; each test decides whether and when
     * the band can be found.
     */
    private StandInBand band;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.bluetoothOn();
        band = new StandInBand(MAC);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.background();
    }

    @Test
    public void pairingByTheBandsButtonShowsConnectedThenTermsAndAgreeingOpensMain() throws Exception {
        band.inRange();
        Activity pair = pairingScreenAsksForATap();
        // Nothing may reach the band before the user taps it, even though it is in range and
        // already found.
        assertTrue(band.commands().isEmpty());
        // Left for the home screen and back before the tap, the screen still waits for it.
        AppHost.home();
        AppHost.back();
        assertFalse(pair.isFinishing());

        band.pressButton(true);
        // The tap alone must be enough to connect; awaitConnected polls the BLE manager's flag
        // rather than the screen.
        awaitConnected();
        // The screen shows "connected" for a while before the terms: the BLE worker goes on in real time meanwhile.
        AppHost.runFor(1000);
        assertEquals(pair.getString(R.string.pairing_glance_connected_title), text(pair, R.id.title));
        AppHost.runFor(3000);
        // After the connected title the screen replaces itself with the terms dialog, which
        // becomes the latest dialog shown.
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.positive).performClick();
        AppHost.idle(100);
        // Agreeing must finish pairing and open the main screen, store the agreement and record
        // the band both as paired and as the last one used.
        assertTrue(AppHost.next() instanceof MainActivity);
        assertTrue(AppPref.getFixedIsAgreeTerms());
        assertEquals(MAC, AppPref.getPairedDevices().get(0));
        assertEquals(MAC, AppPref.getLastMac());
        awaitCommand(0x0C, 1);   // the first pairing tells the band the app has connected
    }

    @Test
    public void skippingThePairingShowsTheTermsWithNoPairingErrorOverThem() throws Exception {
        band.inRange();
        Activity pair = pairingScreenAsksForATap();
        pair.findViewById(R.id.skip).performClick();
        AppHost.idle(100);
        Dialog terms = ShadowDialog.getLatestDialog();
        assertNotNull(terms.findViewById(R.id.positive));
        // Waits past the 30 s pairing timeout; the terms must still be the newest dialog, meaning
        // no pairing error was stacked on top of them.
        AppHost.idle(30000);
        assertSame(terms, ShadowDialog.getLatestDialog());
    }

    /** The band is near but its button is not pressed until the user, back at login, pairs again. */
    @Test
    public void pairingWithoutAPressOffersRetryUntilMaxRetryAndDisagreeingReturnsToLogin() throws Exception {
        AppPref.setShowTutorPage(false);
        band.inRange();
        Activity pair = pairingScreenAsksForATap();
        // Two timeouts each offer Retry (tries 1 and 2); the third timeout, waited for after the
        // loop, brings the max-retry dialog instead.
        for (int tries = 1; tries < 3; tries++) {
            AppHost.idle(30000);   // no connection within the code's 30 s
            Dialog error = ShadowDialog.getLatestDialog();
            assertNotNull(error.findViewById(R.id.dialog_cancel));
            error.findViewById(R.id.dialog_retry).performClick();
            // The retry button must close its own dialog, so the next timeout's dialog is a fresh
            // one.
            assertFalse(error.isShowing());
        }
        AppHost.idle(30000);
        android.app.AlertDialog maxRetry = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pair.getString(R.string.pairing_glance_max_retry_content),
                ((TextView) maxRetry.findViewById(android.R.id.message)).getText().toString());
        // Accepting the max-retry message leads to the terms dialog, where disagreeing sends the
        // user back to login without a connection.
        maxRetry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();   // the terms: disagree
        AppHost.idle(100);
        Activity login = AppHost.next();
        assertTrue(login instanceof LoginActivity);
        assertFalse(BleManager.getConnected());

        // Pairing again a while later (the BLE worker works off, in real time, the scan stops and starts the retries
        // queued): the band, still in range, is found by the new scan and its button pairs it.
        AppHost.runFor(3000);
        // From login the skip button reopens the pairing screen, which must reach the tap
        // animation again with the band still in range.
        login.findViewById(R.id.skip_btn).performClick();
        asksForATap(AppHost.awaitNext());
        band.pressButton(true);
        awaitConnected();
    }

    @Test
    public void laterStartConnectsThePairedBandAndRunsTheConnectSequence() throws Exception {
        band.inRange();
        // A later start with a paired band goes straight to the main screen without the pairing
        // screen.
        assertTrue(startPaired() instanceof MainActivity);
        awaitConnectSequence();
        // protocol version, battery, firmware version and id, alarms, profile, goals, calibration,
        // the band's clock read, then set to the phone's time
        assertEquals("00 0e 01 02 60 62 64 17 10", opcodes().substring(0, 26));
        byte[] c = last(0x0F);
        Calendar clock = Calendar.getInstance();
        clock.clear();
        // The clock command's bytes are year since 2016, month counted from 1 (hence minus 1 for
        // Calendar), day, hour, minute and second; the result must lie within a minute of now.
        clock.set(2016 + c[1], c[2] - 1, c[3], c[4], c[5], c[6]);
        assertEquals(System.currentTimeMillis(), clock.getTimeInMillis(), 60000d);
        assertFalse(opcodes().contains("0c"));   // only a first pairing sends that
    }

    @Test
    public void batteryShowsOnTheSettingPageAndIsAskedAgainOnTheTimer() throws Exception {
        // The band reports 64 % at connection; the setting page must show the number with the
        // percent unit, asked for just once so far.
        band.battery(64, false).inRange();
        MainActivity main = (MainActivity) startPaired();
        awaitConnectSequence();
        tab(main, R.id.tabhost_glance);
        assertEquals("64" + main.getString(R.string.unit_percent), text(main, R.id.setting_battery));
        assertEquals(1, count(0x0E));

        band.battery(12, false);
        // Two minutes of idle time let the app's battery timer fire and ask again; the second 0x0E
        // command brings the new 12 %.
        AppHost.idle(2 * 60 * 1000);
        awaitCommand(0x0E, 2);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return AppPref.getBattery() == 12;
            }
        });
        // At 12 % the text switches to the low-battery message and the battery icon becomes
        // visible.
        assertEquals(main.getString(R.string.setting_battery_low), text(main, R.id.setting_battery));
        assertEquals(View.VISIBLE, main.findViewById(R.id.setting_battery_icon).getVisibility());
    }

    @Test
    public void goalsAreSavedAndWrittenToTheBandAtOnceOrOnTheNextConnection() throws Exception {
        // Goals edited while the band is away are only saved and marked dirty; no command is
        // written until it connects.
        MainActivity main = (MainActivity) startPaired();   // the band is not in range yet
        tab(main, R.id.tabhost_goal);
        // The five wheels spell 0 9 0 0 0, giving a step goal of 9000.
        numbers(main, R.id.activity_goal_step, 0, 9, 0, 0, 0);
        assertEquals("9000", text(main, R.id.activity_goal_step));
        assertTrue(AppPref.getUserDataProfileDirty(MAC));
        assertTrue(band.commands().isEmpty());

        band.inRange();
        awaitConnectSequence();
        // The connection's profile command carries the step goal as a little-endian 16-bit value
        // at byte 15, so the dirty edit reaches the band.
        assertEquals(9000, le(last(0x62), 15));

        numbers(main, R.id.activity_goal_walk_min, 0, 0, 0, 4, 5);
        numbers(main, R.id.activity_goal_walk_distance, 0, 4, 0, 0, 0);
        numbers(main, R.id.activity_goal_run_min, 0, 0, 0, 2, 5);
        numbers(main, R.id.activity_goal_run_distance, 0, 6, 5, 0, 0);
        // Five 0x64 commands: one from the connection, then one per goal edited above; walk
        // distance, walk minutes, run distance and run minutes sit at bytes 1, 3, 5 and 7.
        awaitCommand(0x64, 5);
        assertArrayEquals(new int[] {4000, 45, 6500, 25}, new int[] {le(last(0x64), 1), le(last(0x64), 3),
                le(last(0x64), 5), le(last(0x64), 7)});
        main.findViewById(R.id.activity_goal_run_min_maingoal).performClick();
        awaitCommand(0x62, 2);
        // the main goal's low bits are bits 7-6 of byte 11, its high bit is bit 0 of the settings byte
        assertEquals(5, (last(0x62)[11] & 0xC0) >> 6 | (last(0x62)[12] & 1) << 2);
        assertTrue(main.findViewById(R.id.activity_goal_run_min_maingoal).isSelected());

        // the Calories tab shows the goal and the main-goal marker as they change
        main.findViewById(R.id.goal_calories_tab).performClick();
        numbers(main, R.id.calories_goal_score, 0, 2, 5, 0, 0);
        assertEquals("2500", text(main, R.id.calories_goal_score));
        assertFalse(main.findViewById(R.id.calories_goal_score_maingoal).isSelected());
        main.findViewById(R.id.calories_goal_score_maingoal).performClick();
        assertTrue(main.findViewById(R.id.calories_goal_score_maingoal).isSelected());
        // Four 0x62 commands by now: connection, run main goal, then the calories goal and its
        // marker.
        awaitCommand(0x62, 4);
        assertEquals(2500, le(last(0x62), 13));
        assertEquals(0, (last(0x62)[11] & 0xC0) >> 6 | (last(0x62)[12] & 1) << 2);

        main.findViewById(R.id.goal_sleep_tab).performClick();
        main.findViewById(R.id.sleep_goal_duration).performClick();
        AppHost.idle(100);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker's 7:30 is stored in minutes: 7 × 60 + 30 = 450.
        assertEquals(450, stored().getGoalSleep());

        main.findViewById(R.id.goal_weight_tab).performClick();
        // Digits 0 0 0 6 8 give 68, stored as 6800, the same hundredths used for weight elsewhere
        // in this test.
        numbers(main, R.id.weight_goal, 0, 0, 0, 6, 8);

        ProfileData saved = stored();
        // The calories marker was chosen last, so the stored main goal is 0, as the command's bits
        // showed.
        assertArrayEquals(new int[] {9000, 45, 4000, 25, 6500, 2500, 0, 6800}, new int[] {saved.getStepGoal(),
                saved.getWalkDurationGoal(), saved.getWalkDistanceGoal(), saved.getRunDurationGoal(),
                saved.getRunDistanceGoal(), saved.getCaloriesGoal(), saved.getMainGoal(), saved.getWeighGoal()});
    }

    @Test
    public void profileIsSavedWrittenToTheBandAndSentToTheServer() throws Exception {
        GlanceStandInServer server = AppHost.server();
        String email = "ann@example.com", pw = Encryption.doEncryption("secret1");
        String token = HttpRequestManager.UserRegistrationToOAuth(email, pw).getAccessToken();
        HttpRequestManager.AddUserToResource(token, new ProfileData().setEmail(email).setMac(MAC));
        band.inRange();
        AppPref.setShowTutorPage(false);
        AppPref.setIsShowLogin(false);
        AppHost.launch();
        // A login result of 0 is expected to mean success; adding the paired band afterwards lets
        // the app connect from the main screen it opens.
        assertEquals(0, ProfileManager.login(email, pw));
        PairDeviceManager.addPairedDevice(MAC);
        MainActivity main = (MainActivity) AppHost.next();
        awaitConnectSequence();
        tab(main, R.id.tabhost_me);

        main.findViewById(R.id.fragment_profile_name).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        find(name.getWindow().getDecorView(), EditText.class).setText("Ann");
        ok(name);
        main.findViewById(R.id.female).performClick();
        main.findViewById(R.id.fragment_profile_birth).performClick();
        AlertDialog birth = (AlertDialog) ShadowDialog.getLatestDialog();
        find(birth.getWindow().getDecorView(), DatePicker.class).updateDate(1980, Calendar.MARCH, 5);
        ok(birth);
        numbers(main, R.id.fragment_profile_weight, 0, 6, 8);
        numbers(main, R.id.fragment_profile_height, 1, 6, 5);
        main.findViewById(R.id.fragment_profile_location).performClick();
        AlertDialog country = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks row 3 directly in the list; the country expected is read from the same index of
        // CountryHelper's list.
        country.getListView().performItemClick(null, 3, 3);
        ok(country);
        CharSequence place = CountryHelper.getCountries()[3];

        ProfileData saved = stored();
        assertEquals("Ann", saved.getUser_name());
        assertEquals("F", saved.getGender());
        // The birth date is stored as text in month-name form rather than as a number.
        assertEquals("March 05 1980", saved.getDob());
        assertEquals(6800, WeightManager.getWeight(), 0);
        // Height is stored in hundredths of a centimetre: the wheels 1 6 5 give 165 cm, stored as
        // 16500.
        assertEquals(16500, saved.getHeight());
        assertEquals(place.toString(), saved.getLocation());
        assertEquals(place.toString(), text(main, R.id.fragment_profile_location));
        awaitCommand(0x62, 5);   // connect, gender, birthday, weight, height
        byte[] p = last(0x62);
        // Weight and height at bytes 1 and 3, age at byte 5, and the top bit of byte 12, which
        // must be 0 after choosing female.
        assertArrayEquals(new int[] {6800, 16500, ProfileManager.getAgeFromProfile(), 0},
                new int[] {le(p, 1), le(p, 3), p[5], (p[12] & 0x80) >> 7});

        // in feet and inches once the unit is imperial: 5 ft 9 in
        ProfileManager.setUnitMetricToProfile(false);
        // Leaving the profile page and coming back rebuilds it, so its height dialog now shows
        // feet and inches.
        tab(main, R.id.tabhost_goal);
        tab(main, R.id.tabhost_me);
        numbers(main, R.id.fragment_profile_height, 5, 9);
        // 5 ft 9 in is 69 in × 2.54 = 175.26 cm, stored as 17526.
        assertEquals(17526, stored().getHeight());
        awaitCommand(0x62, 6);
        assertEquals(17526, le(last(0x62), 3));

        AppHost.idle(600);   // the upload waits for the edits to settle
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Polls the server until the upload carrying the last height has arrived; earlier
                // uploads may hold older values.
                return server(token).getHeight() == 17526;
            }
        });
        ProfileData up = server(token);   // the server's profile carries no country
        assertEquals("Ann F March 05 1980 6800", up.getUser_name() + " " + up.getGender() + " " + up.getDob()
                + " " + up.getWeight());
        server.stop();
    }

    @Test
    public void settingsAndAlarmsAreSavedAndWrittenAndRemovingTheBandUnpairsIt() throws Exception {
        band.inRange();
        MainActivity main = (MainActivity) startPaired();
        awaitConnectSequence();
        tab(main, R.id.tabhost_glance);
        assertTrue(page(main) instanceof SettingFragment);
        // Only the bits under mask 0x72 are checked, so other bits in byte 12 may take any value.
        assertEquals(0x72, last(0x62)[12] & 0x72);   // metric, 24 h, wrist raise, auto detect

        choose(main, R.id.setting_unit, 0);          // imperial
        choose(main, R.id.setting_hours, 0);         // 12 h
        choose(main, R.id.setting_wrist, 1);         // off
        choose(main, R.id.setting_auto_detect, 1);   // off
        awaitCommand(0x62, 5);
        // After the four changes all of those bits are cleared in the fifth 0x62 command.
        assertEquals(0, last(0x62)[12] & 0x72);
        ProfileData saved = stored();
        assertEquals("false true false false", saved.isMetric() + " " + saved.is12H() + " "
                + saved.isEnableWristArise() + " " + saved.isProRunAutoDetectOn());
        assertEquals(main.getString(R.string.unit_imperial), text(main, R.id.setting_unit));

        main.findViewById(R.id.setting_alarm).performClick();
        Dialog alarms = ShadowDialog.getLatestDialog();
        alarms.findViewById(R.id.alarm_time_1).performClick();
        AppHost.idle(100);
        // The picker's arguments are written out when the screen saves its state.
        page(main).getChildFragmentManager().findFragmentByTag("timePicker").getArguments().writeToParcel(Parcel.obtain(), 0);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        alarms.findViewById(R.id.alarm_switch_3).performClick();
        alarms.findViewById(R.id.save).performClick();
        // Two 0x60 commands: one from the connection and one from saving the dialog.
        awaitCommand(0x60, 2);
        // hour, minute, second, on for each of the four
        assertEquals("60" + "00000000" + "062d0001" + "00000000" + "00000001", hex(last(0x60)));
        // getAlarm(1) is the alarm edited through alarm_time_1, so indexes count from 0.
        assertArrayEquals(new int[] {6, 45, 0, 1, 1}, stored().getAlarm(1));

        main.findViewById(R.id.disconnect).performClick();
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        AppHost.idle(500);
        // Removing the band sends the main screen back to the dashboard and clears both the paired
        // list and the profile's address.
        assertTrue(page(main) instanceof DashBoardFrameFragment);
        assertTrue(AppPref.getPairedDevices().isEmpty());
        assertEquals("", ProfileManager.getMacFromProfile());
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !BleManager.getConnected();
            }
        });
        // Three more seconds must pass without the app reconnecting or starting a new connection
        // to the band.
        AppHost.idle(3000);
        assertFalse(BleManager.getConnected() || BleManager.getConnecting());
    }

    @Test
    public void olderPairScreenListsTheBandsInRangeConnectsOneAndSyncsNow() throws Exception {
        band.inRange();
        new StandInBand(OTHER).inRange();
        AppPref.setShowTutorPage(false);
        AppPref.setIsShowLogin(false);
        // Marks an older user, for whom the drawer offers the pair list instead of the tap-to-pair
        // screen.
        AppPref.setIsOldUser(true);
        AppHost.launch();
        MainActivity main = (MainActivity) AppHost.next();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the app's own background scan is running, so the pair list opens in
                // its scanning state.
                return BleManager.getScanState();
            }
        });
        main.findViewById(R.id.drawer_rows).findViewWithTag("GETGLANCE").performClick();
        AppHost.idle(500);
        assertTrue(page(main) instanceof PairFragment);
        // the app is scanning on its own: stop it, then scan from the list's own button
        TextView scan = (TextView) main.findViewById(R.id.btn_scan);
        assertEquals(main.getString(R.string.pairing_stop), scan.getText().toString());
        // The first click stops the running scan and the second starts a new one from the list's
        // button.
        scan.performClick();
        scan.performClick();
        final ListView list = (ListView) main.findViewById(R.id.list_device);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        AppHost.idle(100);
        // The list's order is not fixed, so both rows are read and the paired band's row is picked
        // by its address.
        List<String> macs = Arrays.asList(mac(list.getChildAt(0)), mac(list.getChildAt(1)));
        assertTrue(String.valueOf(macs), macs.contains(MAC) && macs.contains(OTHER));
        list.getChildAt(macs.indexOf(MAC)).findViewById(R.id.frame).performClick();
        awaitConnectSequence();
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_device).getVisibility());
        assertEquals(MAC, mac(main.findViewById(R.id.connected_device)));
        assertTrue(main.findViewById(R.id.sync_now).isEnabled());

        // Sync now must send exactly one more activity log request than the connection's sync
        // already did.
        int logs = count(0x11);
        main.findViewById(R.id.sync_now).performClick();
        awaitCommand(0x11, logs + 1);
    }

    // --- driving the app ---

    private static Activity pairingScreenAsksForATap() throws Exception {
        // Opens the pairing screen directly and waits until it has found the band and asks for a
        // tap.
        return asksForATap(AppHost.start(new Intent(AppHost.app(), PairGlanceActivity.class)));
    }

    /** The pairing screen once it has found the band and shows the tap animation. */
    private static Activity asksForATap(Activity pair) throws Exception {
        // The tap animation runs only once the screen is waiting for a button press; waiting for
        // it keeps the test from pressing too early.
        final ImageView tap = (ImageView) pair.findViewById(R.id.status_image);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return tap.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) tap.getDrawable()).isRunning();
            }
        });
        return pair;
    }

    /** A later start: the band paired before, the tutorial and login done. */
    private static Activity startPaired() throws Exception {
        // Sets the last address so the launch reconnects to this band.
        AppPref.setLastMac(MAC);
        return AppHost.launchPaired(MAC);
    }

    private static void tab(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Half a second lets the fragment switch and its views settle before they are read.
        AppHost.idle(500);
    }

    private static Fragment page(MainActivity main) {
        // The fragment in the main container is whichever page the last tab or drawer row put
        // there.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens a number dialog (goal, weight, height), turns its wheels to the digits given and saves. */
    private static void numbers(Activity activity, int id, int... digits) {
        activity.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Digits fill the wheels in order; wheels beyond the digits given keep their values, so 1
        // 6 5 sets only the first three.
        int[] wheels = {R.id.picker1, R.id.picker2, R.id.picker3, R.id.picker4, R.id.picker5};
        for (int i = 0; i < digits.length; i++)
            ((NumberPicker) dialog.findViewById(wheels[i])).setValue(digits[i]);
        dialog.findViewById(R.id.save).performClick();
        AppHost.idle(100);
    }

    /** Opens a setting's choice dialog, picks a row and confirms. */
    private static void choose(Activity activity, int id, int row) {
        activity.findViewById(id).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Selects by position with no row view, then confirms with OK, since the choice applies
        // only on confirmation.
        dialog.getListView().performItemClick(null, row, row);
        ok(dialog);
        AppHost.idle(200);
    }

    /** Presses OK; the dialog hands the press on through the looper. */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
    }

    /** The current user's profile as the database holds it. */
    private static ProfileData stored() throws Exception {
        // Reads the current profile row back from the database by its id; get(0) fails the test if
        // no row matches.
        return GlanceApp.get().getProfileSQLiteHelper().exeQueryProfile("SELECT * FROM " + ProfileDataSQLiteHelper.table_profile
                + " WHERE " + ProfileDataSQLiteHelper.c_id + " = '" + ProfileManager.getProfile().getId() + "'").get(0);
    }

    private static ProfileData server(String token) {
        return HttpRequestManager.GetProfile(token).getProfile();
    }

    private static void awaitConnected() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return BleManager.getConnected();
            }
        });
    }

    /** Connected, the band's clock set and the log sync that follows done. */
    private void awaitConnectSequence() throws Exception {
        // The clock set is awaited first, so the log flag is read only after the connection has
        // gone past its clock step.
        awaitCommand(0x0F, 1);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !SportLogDataManager.isGettingLogData;
            }
        });
    }

    /**
     * Passes once the opcode has been written at least times in total, counting the connection's
     * commands too.
     */
    private void awaitCommand(final int opcode, final int times) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return count(opcode) >= times;
            }
        });
    }

    private int count(int opcode) {
        int n = 0;
        for (byte[] c : band.commands())
            if ((c[0] & 0xff) == opcode)
                n++;
        return n;
    }

    private byte[] last(int opcode) {
        List<byte[]> all = band.commands();
        // Searches from the end, so the most recent command with that opcode is returned.
        for (int i = all.size() - 1; i >= 0; i--)
            if ((all.get(i)[0] & 0xff) == opcode)
                return all.get(i);
        // Fails the test with the missing opcode in hex rather than returning null.
        throw new AssertionError("no command " + Integer.toHexString(opcode));
    }

    private String opcodes() {
        StringBuilder s = new StringBuilder();
        for (byte[] c : band.commands())
            s.append(String.format("%02x ", c[0]));
        return s.toString();
    }

    private static int le(byte[] b, int at) {
        // Two bytes, low first: 0x28 then 0x23 read as 0x2328, which is 9000.
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Each byte is written as exactly two hex digits, with negative bytes shown as their
        // unsigned value.
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String mac(View row) {
        return ((TextView) row.findViewById(R.id.mac)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }
}
