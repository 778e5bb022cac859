/*
 * Runs the app's server-backed jobs against a GlanceStandInServer from AppHost.server(). Before
 * each test, setUp registers an account through HttpRequestManager, stores a profile dated an hour
 * back, and turns off the tutorial and login screens. The tests log in through ProfileManager,
 * start MainActivity with launchMain(), and wait with AppHost.until until the synced state is
 * visible on the server, in the local databases or on screen. AppHost.idle(10 minutes) moves the
 * app's periodic sync forward. The helpers stored(), bindings() and serverProfile() turn local and
 * server state into strings or objects for the assertions.
 */
package com.ralvinor.glance;

import static com.ralvinor.glance.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.ralvinor.glance.activity.InvitationActivity;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.band.StandInBand;
import com.ralvinor.glance.manager.HttpRequestManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.model.ProRunData;
import com.ralvinor.glance.model.ProfessionalProfileData;
import com.ralvinor.glance.model.ProfileData;
import com.ralvinor.glance.model.SportData;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.Encryption;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.GlanceStandInServer;

/** The server-backed jobs (profile sync, log sync, invitations) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static final String EMAIL = "ann@example.com";
    /**
     * The password is passed through Encryption.doEncryption the same way for registration and for
     * each login.
     */
    private static final String PW = Encryption.doEncryption("secret1");
    private static final String MAC = "C0:FF:EE:00:12:34";

    private GlanceStandInServer server;
    private String token;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Kept so invitations can be added and the server stopped in tearDown.
        server = AppHost.server();
        // The account and its profile, made earlier on another phone.
        token = HttpRequestManager.UserRegistrationToOAuth(EMAIL, PW).getAccessToken();
        // Its lastupdatetime is an hour in the past, in seconds, so a later local edit counts as
        // newer than the server copy.
        HttpRequestManager.AddUserToResource(token, new ProfileData().setEmail(EMAIL).setUser_name("Ann")
                .setLastupdatetime(System.currentTimeMillis() / 1000 - 3600));
        AppPref.setShowTutorPage(false);
        AppPref.setIsShowLogin(false);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.background();
        server.stop();
    }

    @Test
    public void profileGoesUpAfterLogInAndComesBackOnTheTimer() throws Exception {
        // ProfileManager.login returns 0 on success.
        assertEquals(0, ProfileManager.login(EMAIL, PW));
        // Renamed while the server can't be reached: the update fails and waits.
        String url = HttpRequestManager.sBaseUrl;
        // Port 1 on localhost refuses connections, so the profile update fails and is held until
        // the network returns.
        HttpRequestManager.sBaseUrl = "http://localhost:1/";
        ProfileManager.setProfile(ProfileManager.getProfile().setUser_name("Annie"));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ProfileManager.getShouldSyncWithServerWaitForNetwork();
            }
        });
        // Restores the real base URL so the later sync can reach the server.
        HttpRequestManager.sBaseUrl = url;

        // Started again: the newer profile here goes up.
        launchMain();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "Annie".equals(serverProfile().getUser_name());
            }
        });

        // Renamed on another phone: the timer's sync brings it back.
        HttpRequestManager.UpdateProfile(token, serverProfile().setUser_name("Anna")
                .setLastupdatetime(System.currentTimeMillis() / 1000 + 60));
        assertEquals("Annie", ProfileManager.getProfile().getUser_name());
        // Moves the app's clock ten minutes so its periodic sync runs.
        AppHost.idle(10 * 60 * 1000);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Anna".equals(ProfileManager.getProfile().getUser_name());
            }
        });
    }

    @Test
    public void logsGoUpAfterABandSyncAndComeBackOnANewPhone() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The band holds one walk of 4200 steps, one run of 4000, one summary, sleep data and
        // pro-run data with steps 100, 150 and 160.
        new StandInBand(MAC).inRange().walk(now - 5 * 3600, 40, 4200).run(now - 3 * 3600, 25, 4000)
                .summary(now - 5 * 3600, 60, 250, 6000).sleep(now - 14 * 3600, 4, 10, 25, 6)
                .proRun(now - 2 * 3600, 100, 150, 160);
        assertEquals(0, ProfileManager.login(EMAIL, PW));
        PairDeviceManager.addPairedDevice(MAC);
        launchMain();
        // All four record kinds must be uploaded; each upload sets its own last-set time on the
        // server above zero.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return HttpRequestManager.SportGetLastSetTime(token).getLastSetTime() > 0
                        && HttpRequestManager.SportSummaryGetLastSetTime(token).getLastSetTime() > 0
                        && HttpRequestManager.SleepGetLastSetTime(token).getLastSetTime() > 0
                        && HttpRequestManager.ProrunGetLastSetTime(token).getLastSetTime() > 0;
            }
        });
        String synced = stored();
        // Walk 4200, run 4000, one summary, two sleep records, three pro-run records and 100 + 150
        // + 160 = 410 pro-run steps.
        assertEquals("4200 4000 1 2 3 410", synced);

        // A new phone: none of the records, nothing synced yet; the same account logs in.
        for (String table : new String[] {"sportdatas", "consleepdatas", "prorundatas"}) {
            // All three tables are cleared through the pro-run helper's database handle, so the
            // test relies on that handle reaching them all.
            GlanceApp.get().getProRunDbHelper().getDb().delete(table, null, null);
        }
        // With every upload time at zero the app treats nothing as synced, as on a new phone.
        ProfileManager.setProfileLastUploadTime(ProfileManager.getProfile().setSportLogUploadTime(0)
                .setSportSummaryUploadTime(0).setSleepLogUploadTime(0).setProrunLogUploadTime(0));
        assertEquals("0 0 0 0 0 0", stored());
        // Logging in again starts the download of the account's records.
        assertEquals(0, ProfileManager.login(EMAIL, PW));
        until(new Callable<Boolean>() {
            public Boolean call() {
                // The AppPref flag stays true until the download after login has finished.
                return !AppPref.getIsSyncingAfterLogin();
            }
        });
        assertEquals(synced, stored());
    }

    @Test
    public void invitationShowsOnTheDashboardAndTheAnswersReachTheServer() throws Exception {
        assertEquals(0, ProfileManager.login(EMAIL, PW));
        final MainActivity main = (MainActivity) launchMain();
        assertEquals(View.GONE, main.findViewById(R.id.invitation_envelop).getVisibility());
        // Two professionals invite the account while the dashboard is open; the timer's sync fetches them.
        server.addInvitation(EMAIL, "pro1@example.com", "Dr Lee");
        server.addInvitation(EMAIL, "pro2@example.com", "Dr Kim");
        // The dashboard picks up the two invitations only on the periodic sync that this
        // ten-minute idle runs.
        AppHost.idle(10 * 60 * 1000);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.invitation_envelop).getVisibility() == View.VISIBLE;
            }
        });

        main.findViewById(R.id.invitation_envelop).performClick();
        // The envelope click is expected to open InvitationActivity as the next activity.
        Activity invitations = AppHost.awaitNext();
        assertTrue(invitations instanceof InvitationActivity);
        final TextView content = (TextView) invitations.findViewById(R.id.invitation_content);
        assertTrue(content.getText().toString().contains("Dr Lee"));
        // After the accept, the screen moves on to the second invitation.
        answer(invitations, R.id.btn_accept);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return content.getText().toString().contains("Dr Kim");
            }
        });
        answer(invitations, R.id.btn_reject);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return content.getText().toString().equals(main.getString(R.string.invitation_no_more_invitation));
            }
        });

        // Rows sorted by login id, so the expected string is the same on every run.
        assertEquals("pro1@example.com BINDED, pro2@example.com UNBINDED", bindings(
                GlanceApp.get().getProfessionalProfileDbHelper().getDb().rawQuery(
                        "SELECT login_id, binding_status FROM prof_profile ORDER BY login_id", null)));
        StringBuilder onServer = new StringBuilder();
        for (ProfessionalProfileData pro : HttpRequestManager.getProfessionalProfile(token)
                .getProfessionalData(AppPref.getCurrentUserId())) {
            onServer.append(onServer.length() == 0 ? "" : ", ").append(pro.mProLoginId).append(' ').append(pro.mBindingStatus);
        }
        assertEquals("pro1@example.com BINDED, pro2@example.com UNBINDED", onServer.toString());
    }

    // --- driving the app ---

    private static Activity launchMain() throws Exception {
        AppHost.launch();
        return AppHost.awaitNext();
    }

    /**
     * Clicks accept or reject, then confirms the dialog that follows with its positive button.
     */
    private static void answer(Activity invitations, int button) {
        invitations.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String bindings(Cursor c) {
        StringBuilder b = new StringBuilder();
        // Rows are joined as "id status" separated by commas; the cursor is closed once read.
        while (c.moveToNext()) {
            b.append(b.length() == 0 ? "" : ", ").append(c.getString(0)).append(' ').append(c.getString(1));
        }
        c.close();
        return b.toString();
    }

    private ProfileData serverProfile() {
        // Fetches the current server copy of the profile with the account's token.
        return HttpRequestManager.GetProfile(token).getProfile();
    }

    /** Walk and run steps, summaries, sleep records, pro-run records and steps of the current user. */
    private static String stored() throws Exception {
        int user = AppPref.getCurrentUserId();
        int walk = 0, run = 0, summaries = 0, proRunSteps = 0;
        // Steps are summed separately for walk and run by the record type's ordinal; summary
        // records are counted rather than summed.
        for (SportData d : GlanceApp.get().getSportDbHelper().getAllSportDatas(user)) {
            walk += d.type == SportLogDataManager.DATA_TYPE.WALK.ordinal() ? d.count : 0;
            run += d.type == SportLogDataManager.DATA_TYPE.RUN.ordinal() ? d.count : 0;
            summaries += d.type == SportLogDataManager.DATA_TYPE.SUMMARY.ordinal() ? 1 : 0;
        }
        ArrayList<ProRunData> proRun = GlanceApp.get().getProRunDbHelper().getProRunData(user);
        for (ProRunData p : proRun) {
            proRunSteps += p.step;
        }
        // Always six space-separated numbers, so "0 0 0 0 0 0" means nothing is stored for the
        // user.
        return walk + " " + run + " " + summaries + " " + GlanceApp.get().getConSleepDbHelper().getSleepData(user).size()
                + " " + proRun.size() + " " + proRunSteps;
    }
}
