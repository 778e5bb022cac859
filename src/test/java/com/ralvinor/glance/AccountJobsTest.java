/*
 * Runs the sign-up, log-in, skip and log-out paths through the real screens, against a local test
 * server and a simulated band. The test clicks views and dialog buttons and waits for each next
 * activity. Each test starts from AppHost.reset() with Bluetooth on and seeds accounts straight
 * through HttpRequestManager where it needs them. Afterwards it checks the result on the server,
 * in AppPref, in the local databases or in the commands the band received. The driving helpers
 * follow one pattern: drain, act, then awaitNext for the screen that follows. pairAndEnterProfile
 * and awaitBandHoldsEnteredProfile cover the pairing and profile steps that several tests share.
 */
package com.ralvinor.glance;

import static com.ralvinor.glance.AppHost.awaitNext;
import static com.ralvinor.glance.AppHost.drain;
import static com.ralvinor.glance.AppHost.find;
import static com.ralvinor.glance.AppHost.runFor;
import static com.ralvinor.glance.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.devspark.appmsg.AppMsg;
import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.activity.LoginActivity;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.activity.PairGlanceActivity;
import com.ralvinor.glance.activity.RegistrationActivity;
import com.ralvinor.glance.activity.RegistrationStepTwoActivity;
import com.ralvinor.glance.band.StandInBand;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.HttpRequestManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.model.OAuthServerResponse;
import com.ralvinor.glance.model.ProfileData;
import com.ralvinor.glance.model.SleepData;
import com.ralvinor.glance.model.SportData;
import com.ralvinor.glance.model.WeightData;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.Encryption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.GlanceStandInServer;

/** The account jobs, each run from the launcher as a person would, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static final String EMAIL = "ann@example.com";
    /**
     * This password contains no space and passes the form's pattern check, unlike "pass word" in
     * registerFormShowsItsMessages.
     */
    private static final String PW = "secret1";
    private static final String MAC = "C0:FF:EE:00:00:01";

    private GlanceStandInServer server;
    private StandInBand band;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        AppHost.bluetoothOn();
        server = AppHost.server();
        // The band starts out of range; pairAndEnterProfile brings it into range and presses its
        // button.
        band = new StandInBand(MAC);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.background();
        server.stop();
    }

    /** Also shows that the splash renumbers sleep records of an older database before it goes on. */
    @Test
    public void startShowsTutorialOnFirstRunAndMainOnceUsed() throws Exception {
        Activity first = launch();
        assertTrue(first instanceof LoginActivity);
        // On a first launch the app lands on LoginActivity with the tutorial pager showing.
        assertNotNull(first.findViewById(R.id.tutor_pager));

        // These settings make the app look already used with no account (user 0), so the next
        // launch must pass the login page and reach MainActivity.
        AppPref.setShowTutorPage(false);
        AppPref.setIsShowLogin(false);
        AppPref.setCurrentUserId(0);
        SleepData sleep = new SleepData(1500000000000L, 1500000600000L, GlanceStatus.SleepStatus.LIGHT);
        sleep.mac = MAC;
        // The sleep row is stored with session index -1, and the check after launch is that the
        // database no longer needs an upgrade.
        sleep.sessionIndex = -1;
        GlanceApp.get().getConSleepDbHelper().insertSleepData(new ArrayList<SleepData>(Arrays.asList(sleep)), false);
        assertTrue(launch() instanceof MainActivity);
        assertFalse(GlanceApp.get().getConSleepDbHelper().needUpgradeDb());
    }

    @Test
    public void tutorialSwipesFourPagesThenShowsLogin() throws Exception {
        Activity login = launch();
        ViewPager pager = (ViewPager) login.findViewById(R.id.tutor_pager);
        // Pages 1 to 3 are shown in turn, 500 ms each, ending on the last of the four pages, where
        // the finish button is checked.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            AppHost.idle(500);
        }
        assertEquals(4, pager.getAdapter().getCount());
        View finish = login.findViewById(R.id.tutor_finish);
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        AppHost.idle(500);
        assertFalse(AppPref.getShowTutorPage());
        assertNotNull(login.findViewById(R.id.login_btn));
    }

    @Test
    public void registerFormShowsItsMessages() throws Exception {
        // This address is registered on the server first, so the last submit fails with the
        // email-exists message.
        HttpRequestManager.UserRegistrationToOAuth("taken@example.com", Encryption.doEncryption(PW));
        Activity reg = click(loginScreen(), R.id.signup_btn);
        assertTrue(reg instanceof RegistrationActivity);

        // Submitting the empty form marks the email and password fields; the confirmation field is
        // not checked in this case.
        reg.findViewById(R.id.reg_btn).performClick();
        assertEquals(reg.getString(R.string.tutormode_error_check_email), error(reg, R.id.reg_email));
        assertEquals(reg.getString(R.string.tutormode_error_pwd_not_match), error(reg, R.id.reg_pw));

        // Each field now breaks a different rule: the email has no @, the password contains a
        // space, and the confirmation differs from the password.
        type(reg, R.id.reg_email, "ann.example.com");
        type(reg, R.id.reg_pw, "pass word");
        type(reg, R.id.reg_confirm_pw, "password");
        reg.findViewById(R.id.reg_btn).performClick();
        assertEquals(reg.getString(R.string.tutormode_error_check_email), error(reg, R.id.reg_email));
        assertEquals(reg.getString(R.string.tutormode_error_check_pwd_pattern), error(reg, R.id.reg_pw));
        assertEquals(reg.getString(R.string.tutormode_error_pwd_not_match), error(reg, R.id.reg_confirm_pw));

        type(reg, R.id.reg_email, "taken@example.com");
        type(reg, R.id.reg_pw, PW);
        type(reg, R.id.reg_confirm_pw, PW);
        reg.findViewById(R.id.reg_btn).performClick();
        assertEquals(reg.getString(R.string.tutormode_error_email_exist), message(reg));
    }

    /** Also shows that records made without an account move into the account registered. */
    @Test
    public void registerCreatesAccountAndProfileAndTakesEarlierRecords() throws Exception {
        // One sport record is saved under user 0, the no-account user; the final checks expect it
        // under the new id and none left under 0.
        AppPref.setCurrentUserId(0);
        ArrayList<SportData> records = new ArrayList<SportData>();
        records.add(new SportData(1500000000000L, 1500000060000L, 120, 1, 5, 80));
        GlanceApp.get().getSportDbHelper().insertSportData(records, false, false);

        Activity reg = click(loginScreen(), R.id.signup_btn);
        type(reg, R.id.reg_email, EMAIL);
        type(reg, R.id.reg_pw, PW);
        type(reg, R.id.reg_confirm_pw, PW);
        Activity pairing = click(reg, R.id.reg_btn);
        assertTrue(pairing instanceof PairGlanceActivity);
        // Skipping the pairing opens a confirmation dialog whose positive button leads to the
        // second step.
        pairing.findViewById(R.id.skip).performClick();
        Activity stepTwo = clickInDialog(R.id.positive);
        assertTrue(stepTwo instanceof RegistrationStepTwoActivity);

        stepTwo.findViewById(R.id.name).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(nameDialog.getWindow().getDecorView(), EditText.class).setText("Ann");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        stepTwo.findViewById(R.id.female_btn).performClick();
        stepTwo.findViewById(R.id.reg_btn).performClick();
        // Agreeing to the last dialog ends registration on MainActivity; after that the server is
        // asked directly what it stored.
        assertTrue(clickInDialog(R.id.positive) instanceof MainActivity);

        OAuthServerResponse account = HttpRequestManager.GetToken(EMAIL, Encryption.doEncryption(PW));
        assertEquals(0, account.getRequestResult());
        ProfileData onServer = HttpRequestManager.GetProfile(account.getAccessToken()).getProfile();
        assertEquals("Ann", onServer.getUser_name());
        assertEquals("F", onServer.getGender());
        int id = AppPref.getCurrentUserId();
        assertTrue(id > 0);
        assertEquals(1, GlanceApp.get().getSportDbHelper().getAllSportDatas(id).size());
        assertEquals(0, GlanceApp.get().getSportDbHelper().getAllSportDatas(0).size());
    }

    @Test
    public void registeringWithABandPairedWritesTheProfileEnteredToIt() throws Exception {
        Activity reg = click(loginScreen(), R.id.signup_btn);
        type(reg, R.id.reg_email, EMAIL);
        type(reg, R.id.reg_pw, PW);
        type(reg, R.id.reg_confirm_pw, PW);
        assertTrue(click(reg, R.id.reg_btn) instanceof PairGlanceActivity);
        // Digits 1, 3 and 2 make 132 kg, which the band must receive as 13200 in 0.01 kg.
        assertTrue(pairAndEnterProfile(1, 3, 2) instanceof MainActivity);
        awaitBandHoldsEnteredProfile(13200);
        assertTrue(AppPref.getCurrentUserId() > 0);
    }

    /** The weight entered at registration is newer than the no-account weights the account takes. */
    @Test
    public void registeringAfterUsingTheAppWithoutAnAccountKeepsTheWeightEntered() throws Exception {
        // First pass: no account, the band paired, and 80 kg entered (digits 0, 8, 0, so 8000 on
        // the band).
        assertTrue(click(loginScreen(), R.id.skip_btn) instanceof PairGlanceActivity);
        Activity main = pairAndEnterProfile(0, 8, 0);
        awaitBandHoldsEnteredProfile(8000);
        main.findViewById(R.id.tabhost_me).performClick();
        AppHost.idle(500);
        Activity login = click(main, R.id.logout);
        // A person takes longer to sign up than the app takes to let go of the band and scan again.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !BleManager.getConnected() && BleManager.getScanState();
            }
        });
        Activity reg = click(login, R.id.signup_btn);
        type(reg, R.id.reg_email, EMAIL);
        type(reg, R.id.reg_pw, PW);
        type(reg, R.id.reg_confirm_pw, PW);
        assertTrue(click(reg, R.id.reg_btn) instanceof PairGlanceActivity);
        // Runs the app for three seconds on the pairing screen before the band is paired again.
        runFor(3000);
        // Second pass: 64 kg is entered, so the band gets 6400 and the profile tab shows "64 kg".
        main = pairAndEnterProfile(0, 6, 4);
        awaitBandHoldsEnteredProfile(6400);
        main.findViewById(R.id.tabhost_me).performClick();
        AppHost.idle(500);
        assertEquals("64 " + main.getString(R.string.unit_kg), ((TextView) main.findViewById(R.id.fragment_profile_weight)).getText().toString());
        boolean kept = false;
        // Any row of 8000 left in the weight table shows that the no-account weight was carried
        // over, not replaced.
        for (WeightData row : GlanceApp.get().getWeightDbHelper().getWeightData())
            kept |= row.weight == 8000;
        assertTrue(kept);
    }

    @Test
    public void loginTakesTokenAndProfileFromServer() throws Exception {
        String token = HttpRequestManager.UserRegistrationToOAuth(EMAIL, Encryption.doEncryption(PW)).getAccessToken();
        // The server profile carries the band's MAC, so a successful login must add it to the
        // paired devices.
        HttpRequestManager.AddUserToResource(token, new ProfileData().setEmail(EMAIL).setUser_name("Ann").setMac(MAC));

        Activity login = loginScreen();
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, PW);
        assertTrue(click(login, R.id.login_btn) instanceof MainActivity);
        assertTrue(AppPref.getCurrentAccessToken().length() > 0);
        assertEquals("Ann", ProfileManager.getProfile().getUser_name());
        assertTrue(AppPref.getPairedDevices().contains(MAC));
    }

    @Test
    public void loginShowsWhyItFailed() throws Exception {
        HttpRequestManager.UserRegistrationToOAuth(EMAIL, Encryption.doEncryption(PW));
        Activity login = loginScreen();
        // Three failures on the same form, each with its own message: an unknown address, then a
        // wrong password, then the server stopped.
        type(login, R.id.email, "nobody@example.com");
        type(login, R.id.password, PW);
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.tutormode_error_user_not_exist), message(login));

        type(login, R.id.email, EMAIL);
        type(login, R.id.password, "wrong1");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.tutormode_error_login_fail), message(login));

        // The fields still hold the known address and the wrong password, yet the expected message
        // is the network failure.
        server.stop();
        login.findViewById(R.id.login_btn).performClick();
        assertEquals(login.getString(R.string.tutormode_error_connect_network_fail), message(login));
    }

    @Test
    public void skipGoesOnWithoutAccount() throws Exception {
        assertTrue(click(loginScreen(), R.id.skip_btn) instanceof PairGlanceActivity);
        assertEquals(0, AppPref.getCurrentUserId());
        assertTrue(pairAndEnterProfile(1, 3, 2) instanceof MainActivity);
        awaitBandHoldsEnteredProfile(13200);
        assertEquals(0, AppPref.getCurrentUserId());

        // With the app marked as used, LoginActivity is started directly, and the skip on its
        // sign-up screen leads to MainActivity with the user still 0.
        AppPref.setIsShowLogin(false);
        // the login screen of a used app, as logging out opens it
        Activity reg = click(AppHost.start(new Intent(AppHost.app(), LoginActivity.class)), R.id.signup_btn);
        assertTrue(click(reg, R.id.activity_registration_skip) instanceof MainActivity);
        assertEquals(0, AppPref.getCurrentUserId());
    }

    @Test
    public void logoutFromProfileRevokesTokenAndShowsLogin() throws Exception {
        // The account, profile, login and paired band are all set up without the UI, so only the
        // logout itself goes through the screens.
        String token = HttpRequestManager.UserRegistrationToOAuth(EMAIL, Encryption.doEncryption(PW)).getAccessToken();
        HttpRequestManager.AddUserToResource(token, new ProfileData().setEmail(EMAIL));
        AppPref.setShowTutorPage(false);
        AppPref.setIsShowLogin(false);
        ProfileManager.login(EMAIL, Encryption.doEncryption(PW));
        PairDeviceManager.addPairedDevice(MAC);
        // The token is kept before logout so the server can be asked afterwards; a 401 then shows
        // that it was revoked.
        String access = AppPref.getCurrentAccessToken();

        Activity main = launch();
        main.findViewById(R.id.tabhost_me).performClick();
        AppHost.idle(500);
        Activity login = click(main, R.id.logout);
        assertTrue(login instanceof LoginActivity);
        assertNotNull(login.findViewById(R.id.login_btn));
        assertEquals(401, HttpRequestManager.GetProfile(access).getRequestResult());
        // Either an absent or an empty paired-device list counts as unpaired.
        assertTrue(AppPref.getPairedDevices() == null || AppPref.getPairedDevices().isEmpty());
    }

    // --- driving the app ---

    /**
     * On the pairing screen: the band's button pairs it, the terms are agreed to, the profile step
     * takes female and the weight's three digits in kg, and the disclaimer is agreed to. Returns the
     * screen that follows.
     */
    private Activity pairAndEnterProfile(int... digits) throws Exception {
        // On this screen, pressing the band's button while it is in range is what pairs it.
        band.inRange().pressButton(true);
        // Waits until the latest dialog is showing and holds a positive button, which is the terms
        // dialog, before agreeing to it.
        until(new Callable<Boolean>() {
            public Boolean call() {
                Dialog terms = ShadowDialog.getLatestDialog();
                return terms != null && terms.isShowing() && terms.findViewById(R.id.positive) != null;
            }
        });
        Activity stepTwo = clickInDialog(R.id.positive);
        assertTrue(stepTwo instanceof RegistrationStepTwoActivity);
        stepTwo.findViewById(R.id.female_btn).performClick();
        stepTwo.findViewById(R.id.weight).performClick();
        Dialog weight = ShadowDialog.getLatestDialog();
        // The three wheels take digits[0], digits[1] and digits[2] in order; passing fewer than
        // three digits throws ArrayIndexOutOfBoundsException.
        int[] wheels = {R.id.picker1, R.id.picker2, R.id.picker3};
        for (int i = 0; i < 3; i++)
            ((NumberPicker) weight.findViewById(wheels[i])).setValue(digits[i]);
        weight.findViewById(R.id.save).performClick();
        // A short idle lets the saved weight take effect before the form is submitted.
        AppHost.idle(100);
        stepTwo.findViewById(R.id.reg_btn).performClick();
        return clickInDialog(R.id.positive);
    }

    /** The band's profile (its last 62 write) comes to hold the weight (in 0.01 kg) and female (bit 7 clear), not the defaults. */
    private void awaitBandHoldsEnteredProfile(final int weight) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                byte[] profile = null;
                for (byte[] c : band.commands())
                    profile = c[0] == 0x62 ? c : profile;
                // Bytes 1 and 2 are little-endian. 13200 is 0x3390, so byte 1 is 0x90, byte 2 is
                // 0x33, and 0x90 | 0x33 << 8 gives 13200. The & 0xff stops a byte such as 0x90,
                // which Java reads as -112, from sign-extending.
                return profile != null && ((profile[1] & 0xff) | (profile[2] & 0xff) << 8) == weight && (profile[12] & 0x80) == 0;
            }
        });
    }

    /** Starts the app from the launcher and returns the screen the splash leads to. */
    private static Activity launch() throws Exception {
        drain();
        AppHost.launch();
        return awaitNext();
    }

    /** The login page of a first run, past the tutorial. */
    private static Activity loginScreen() throws Exception {
        // With the tutorial turned off, the first launch opens the login page directly.
        AppPref.setShowTutorPage(false);
        return launch();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        // String.valueOf turns a missing error into "null", so the assertEquals fails on the text
        // instead of throwing.
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }

    /** Clicks the view and returns the activity the app goes to, started as Android would. */
    private static Activity click(Activity activity, int id) throws Exception {
        drain();
        activity.findViewById(id).performClick();
        return awaitNext();
    }

    private static Activity clickInDialog(int id) throws Exception {
        drain();
        // The latest dialog is whichever one the previous step opened, and the click assumes that
        // it contains the given id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        return awaitNext();
    }

    /** The text of the AppMsg the activity shows once its background work is done; then clears it. */
    private static String message(Activity activity) throws Exception {
        // Polls in 50 ms steps, up to 400 times (20 seconds of app time), until a message view
        // appears; if none does, it returns null.
        for (int i = 0; i < 400 && activity.findViewById(android.R.id.message) == null; i++) {
            runFor(50);
        }
        TextView shown = (TextView) activity.findViewById(android.R.id.message);
        // Cancelling removes the message view, so the next call on the same activity finds the new
        // message rather than this one; loginShowsWhyItFailed relies on this for its three checks.
        AppMsg.cancelAll(activity);
        AppHost.idle(100);
        return shown == null ? null : shown.getText().toString();
    }
}
