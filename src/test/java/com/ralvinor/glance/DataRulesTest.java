package com.ralvinor.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.database.Cursor;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.fragment.dashboard.DashBoardActivityFragment;
import com.ralvinor.glance.listener.SetHeightReceivedListener;
import com.ralvinor.glance.manager.DateTimeManager;
import com.ralvinor.glance.manager.GlanceAlarmManager;
import com.ralvinor.glance.manager.HttpRequestManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.manager.SyncLogToServerManager;
import com.ralvinor.glance.manager.WeightManager;
import com.ralvinor.glance.model.ProfileData;
import com.ralvinor.glance.model.SportData;
import com.ralvinor.glance.model.WeightData;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.Encryption;
import com.ralvinor.glance.util.TimeHelper;
import com.ralvinor.glance.util.fwUpgradeHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.GlanceStandInServer;

/** The data-side rules, each through the code that uses it. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private static final long DAY = 86400000L;

    @Test
    public void dayAndWeekRulesSeeWholeDates() {
        // AppPref's daily totals reset when the last save was a month ago on the same day of the month.
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        AppPref.setWalkSteps(1234);
        AppPref.setRscSaveTime(monthAgo.getTimeInMillis());
        assertEquals(0, AppPref.getWalkSteps(), 0);

        // The last-sync text names the weekday only within this week, the date otherwise.
        long now = System.currentTimeMillis();
        long weekAgo = now - 7 * DAY;
        assertEquals(TimeHelper.convertUnixTimeToString(weekAgo, "d MMM"), TimeHelper.convertLastSyncFormat(weekAgo));
        long monday = TimeHelper.getStartOfWeek(now) + 3600000L;
        long thisWeek = TimeHelper.isSameDayFromLong(monday, now) ? monday + 2 * DAY : monday;
        assertEquals(TimeHelper.convertUnixTimeToEEEE(thisWeek), TimeHelper.convertLastSyncFormat(thisWeek));
    }

    @Test
    public void caloriesOfAClosedDatabaseFailAsTheDatabaseUnavailable() throws Exception {
        GlanceApp.get().getSportDbHelper().getDb().close();
        try {
            SportLogDataManager.getTotalSumSportCalories(DashBoardActivityFragment.ACTIVITY_TYPE.DAY, "AA:BB:CC:DD:EE:01", 0, DAY);
            fail();
        } catch (DBNotAvailableException expected) {
            // what the dashboard and the history catch
        }
    }

    @Test
    public void bandRepliesAreStoredAsSent() throws Exception {
        // The four alarms of a reply are four rows.
        GlanceApp.sGetAlarmReceivedListener = null;
        GlanceStatus.AlarmResult alarms = new GlanceStatus().new AlarmResult();
        for (int i = 0; i < 4; i++) {
            GlanceStatus.Alarm alarm = alarms.getAlarmByIndex(i);
            alarm.setIndex(i);
            alarm.setHour(6 + i);
        }
        GlanceAlarmManager.onGetAlarmResponse(GlanceStatus.ErrorResponse.ERROR_NONE, alarms);
        Cursor c = GlanceApp.get().getAlarmDataSQLiteHelper().getDb()
                .rawQuery("SELECT alarmindex, hour FROM alarmdata ORDER BY alarmindex", null);
        assertEquals(4, c.getCount());
        for (int i = 0; c.moveToNext(); i++) {
            assertEquals(i, c.getInt(0));
            assertEquals(6 + i, c.getInt(1));
        }
        c.close();

        // A sport log without a mac (as the band's logs come) sent twice is stored once.
        AppPref.setLastMac("AA:BB:CC:DD:EE:01");
        SportData log = new SportData(System.currentTimeMillis() - 3600000L, System.currentTimeMillis(), 500, 30, 40, 300);
        log.type = SportLogDataManager.DATA_TYPE.WALK.ordinal();
        ArrayList<SportData> logs = new ArrayList<SportData>();
        logs.add(log);
        GlanceApp.get().getSportDbHelper().insertSportData(logs, false, false);
        GlanceApp.get().getSportDbHelper().insertSportData(logs, false, false);
        assertEquals(1, GlanceApp.get().getSportDbHelper().getAllSportDatas("AA:BB:CC:DD:EE:01").size());
        // So is one the band logged before its clock was set, which is stored moved by deltaHr.
        SportLogDataManager.deltaHr = 3600000L;
        try {
            SportData early = new SportData(1420070400000L, 1420074000000L, 500, 30, 40, 300);
            early.type = SportLogDataManager.DATA_TYPE.WALK.ordinal();
            logs.set(0, early);
            GlanceApp.get().getSportDbHelper().insertSportData(logs, false, false);
            GlanceApp.get().getSportDbHelper().insertSportData(logs, false, false);
            assertEquals(2, GlanceApp.get().getSportDbHelper().getAllSportDatas("AA:BB:CC:DD:EE:01").size());
        } finally {
            SportLogDataManager.deltaHr = 0;
        }
    }

    @Test
    public void eachAccountReadsItsOwnWeights() throws Exception {
        AppPref.setCurrentUserId(1);
        WeightManager.setWeightWithoutUpdateProfile(6000, System.currentTimeMillis() - DAY);
        assertEquals(1, GlanceApp.get().getWeightDbHelper().getWeightData().size());
        AppPref.setCurrentUserId(2);
        assertEquals(0, GlanceApp.get().getWeightDbHelper().getWeightData().size());
    }

    @Test
    public void bandClockAt2015SetsTheResetTime() {
        // The band counts from 2015-01-01 00:00 after a reset, in whatever zone the phone is in.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // The branch needs the phone's hour past the band's 00; in the first hour of the day the
        // phone is put an hour west.
        long west = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0 ? 3600000L : 0;
        TimeZone.setDefault(TimeZone.getTimeZone(west == 0 ? "GMT+02:00" : "GMT+01:00"));
        try {
            // GlanceStatus.DateTime holds years from 2016 on, so 2015 is given by overriding getYear.
            GlanceStatus.DateTime clock = new GlanceStatus().new DateTime(2016, 1, 1, 0, 5, 0) {
                @Override
                public int getYear() {
                    return 2015;
                }
            };
            Intent reply = new Intent()
                    .putExtra("com.ralvinor.bleframework.EXTRA_DATETIME", clock)
                    .putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", GlanceStatus.ErrorResponse.ERROR_NONE);
            DateTimeManager.onReceivedGetDateTimeResponse(reply);
            // Reset five minutes ago.
            assertEquals(System.currentTimeMillis() - 300000L, AppPref.getWatchResetTime(), 2000d);
        } finally {
            TimeZone.setDefault(zone);
            SportLogDataManager.deltaHr = 0;
            SportLogDataManager.deltaMin = 0;
        }
    }

    @Test
    public void serverWeightIsStoredAtItsTimeInMs() throws Exception {
        GlanceStandInServer server = AppHost.server();
        try {
            String pw = Encryption.doEncryption("secret1");
            String token = HttpRequestManager.UserRegistrationToOAuth("w@mail.example", pw).getAccessToken();
            long lastUpdate = System.currentTimeMillis() / 1000 - 3600;
            HttpRequestManager.AddUserToResource(token, new ProfileData().setWeight(8100).setLastupdatetime(lastUpdate));

            assertEquals(0, ProfileManager.login("w@mail.example", pw));
            ArrayList<WeightData> weights = GlanceApp.get().getWeightDbHelper().getWeightData();
            WeightData latest = weights.get(weights.size() - 1);
            assertEquals(8100, latest.weight);
            assertEquals(lastUpdate * 1000L, latest.time);
            // The log sync that login starts finishes before the server stops and the next test runs.
            for (int i = 0; i < 100 && ReflectionHelpers.getStaticField(SyncLogToServerManager.class, "asyncTaskInstance") != null; i++) {
                Thread.sleep(100);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void genderReplyToastsAndLeavesTheHeightListener() {
        final boolean[] heard = {false};
        GlanceApp.sSetHeightReceivedListener = new SetHeightReceivedListener() {
            @Override
            public void onResponse(boolean success) {
                heard[0] = true;
            }

            @Override
            public void onSendResult(boolean isSuccess, int percentOfCompletion) {
                heard[0] = true;
            }
        };
        try {
            ProfileManager.onSetGenderResponseReceived(new Intent().putExtra(
                    "com.ralvinor.bleframework.EXTRA_SET_GENDER_RESULT", GlanceStatus.ErrorResponse.ERROR_DEVICE_BUSY));
            assertFalse(heard[0]);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(AppHost.app().getString(R.string.toast_error_set_profile_fail)));
        } finally {
            GlanceApp.sSetHeightReceivedListener = null;
        }
    }

    @Test
    public void firmwareFilesAreFoundByTheirOwnIds() {
        // No band connected: the bundled firmware is still listed with its update file.
        GlanceApp.deviceFirmwareID = "";
        assertNotNull(fwUpgradeHelper.getFwInfo(AppHost.app()));
        assertTrue(fwUpgradeHelper.getUpdateFile(AppHost.app(), "GL01").endsWith("/GL01_v1_2_b120.zip"));
    }

    @Test
    public void freshInstallReadsAbsentKeysAsFirstRun() {
        // Absent keys read as false/0/null/empty, so GlanceApp ran its first-install setup.
        assertTrue(AppPref.getShowTutorPage());
        assertTrue(AppPref.getIsShowLogin());
        assertEquals(0, AppPref.getCurrentUserId());
        assertTrue(AppPref.getPairedDevices().isEmpty());
        assertNull(AppPref.getLastMac());
        // A new profile holds the MD5 hex digest of its default password.
        assertEquals("ed00d49217c676ec26c686b8c377856a", new ProfileData().getPw());
    }
}
