/*
 * Drives GlanceProtocolService end to end under Robolectric against a simulated band. Before each
 * test, findAndConnect registers a local receiver that records every broadcast of the listed
 * actions into mHeard. It then binds the service, scans until the band is found, connects, keeps
 * the GATT that the connection opened and turns UART data on. Each test sends commands through
 * wrote(), which checks the return code and the exact bytes written, clears mHeard and idles the
 * main looper so that the band's reply arrives. heard() and extra() then read the newest recorded
 * broadcast of an action and its extras.
 */
package com.ralvinor.bleframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.ralvinor.glance.band.StandInBand;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * GlanceProtocolService against the stand-in band: bound, scanning, the band found and connected,
 * then each command's written bytes and the broadcast of the band's reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlanceProtocolServiceTest {

    private static final String MAC = "C0:FF:EE:00:12:34";
    private static final String P = "com.ralvinor.bleframework.";
    private static final long T = 1700000000L;   // 0x6553F100, UTC seconds

    private final List<Intent> mHeard = new ArrayList<Intent>();
    private StandInBand mBand;
    private GlanceProtocolService mService;
    private BluetoothGatt mGatt;

    @Before
    public void findAndConnect() {
        // The band is put in range before scanning starts, so the first idle can report it as
        // found.
        mBand = new StandInBand(MAC).inRange();
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here reach mHeard; a test that checks a new reply action must
        // add it here, or heard() throws "no broadcast".
        for (String a : new String[] {"ACTION_FOUND_DEVICE", "GLANCE_CONNECT_COMPLETE", "GLANCE_PROTOCOL_VER_RESPONSE",
                "GLANCE_GET_BATTERY_LEVEL_RESPONSE", "GLANCE_FW_VER_RESPONSE", "GLANCE_GET_FIRMWARE_ID_RESPONSE",
                "GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE", "GLANCE_DFU_MODE_RESPONSE", "GLANCE_SET_DATETIME_RESPONSE",
                "GLANCE_GET_DATETIME_RESPONSE", "GLANCE_SET_USER_DATA_3_GOAL_RESPONSE", "GLANCE_GET_USER_DATA_3_GOAL_RESPONSE",
                "ACTION_GLANCE_RSC_DATA2", "GLANCE_GET_LOGDATA_PROGRESS_RESPONSE", "GLANCE_GET_LOGDATA_RESPONSE",
                "GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE", "GLANCE_BLE_ID_RESPONSE"})
            filter.addAction(P + a);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mHeard.add(intent);
            }
        }, filter);

        // create() and then bind() run the service's lifecycle as a bound client would, and get()
        // returns the instance so the test can call it directly.
        mService = Robolectric.buildService(GlanceProtocolService.class).create().bind().get();
        assertTrue(mService.initialize());
        assertTrue(mService.startScanningPeripheral(true));
        idle();
        assertEquals(MAC, heard("ACTION_FOUND_DEVICE").getStringExtra(P + "EXTRA_DEVICE_ADDRESS"));
        assertTrue(mService.connect(MAC));
        idle();
        assertEquals(MAC, heard("GLANCE_CONNECT_COMPLETE").getStringExtra(P + "EXTRA_DEVICE_ADDRESS"));
        // The first GATT opened on the band's device is the one whose latest written bytes wrote()
        // compares.
        mGatt = shadowOf(mBand.device).getBluetoothGatts().get(0);
        assertEquals(0, mService.startGettingUARTData(MAC, true));
    }

    @Test
    public void deviceInfoRepliesCarryTheBandsState() {
        // This battery state lasts for the whole test, so it also decides the DFU reply at the
        // end: level 15 reads as LOW_BATTERY_LEVEL and the DFU request is refused with
        // ERROR_LOW_BATTERY.
        mBand.battery(15, false).firmware(1, 1, 110);
        wrote(mService.requestProtocolVersion(MAC), "00");
        assertEquals(1, heard("GLANCE_PROTOCOL_VER_RESPONSE").getIntExtra(P + "EXTRA_PROTOCOL_VER", 0));
        assertEquals(GlanceStatus.ErrorResponse.ERROR_NONE, extra("GLANCE_PROTOCOL_VER_RESPONSE", "EXTRA_GET_RESULT"));

        wrote(mService.readBatteryLevel(MAC), "0e");
        GlanceStatus.BatteryResult battery = extra("GLANCE_GET_BATTERY_LEVEL_RESPONSE", "EXTRA_BATTERY_LEVEL");
        assertEquals(15, battery.getBatteryLevel());
        assertEquals(GlanceStatus.BatteryStatus.LOW_BATTERY_LEVEL, battery.getBatteryStatus());

        wrote(mService.getFirmwareVersions(MAC), "01");
        GlanceStatus.FirmwareVersion fw = extra("GLANCE_FW_VER_RESPONSE", "EXTRA_FW_VER");
        assertEquals("1.1.110", fw.getFirmwareMajorVersion() + "." + fw.getFirmwareMinorVersion() + "." + fw.getBuildNumber());

        wrote(mService.getFirmwareId(MAC), "02");
        assertEquals("GL01", this.<GlanceStatus.ByteArrayResult>extra("GLANCE_GET_FIRMWARE_ID_RESPONSE",
                "EXTRA_GET_FIRMWARE_ID_RESULT").getString());

        wrote(mService.getLPCalibrationData(MAC), "17");
        assertTrue(this.<GlanceStatus.CalibrationData>extra("GLANCE_GET_LP_CALIBRATION_DATA_RESPONSE",
                "EXTRA_LP_CALIBRATION_DATA").mIsCalibrated);

        wrote(mService.getBLEID(MAC), "ff");
        // The BLE ID bytes are the MAC's six bytes, which hex() prints in lower case without
        // colons.
        assertEquals("c0ffee001234", hex(this.<GlanceStatus.BLEID>extra("GLANCE_BLE_ID_RESPONSE", "EXTRA_BLE_ID").getByte()));

        wrote(mService.executeDFUMode(MAC), "0d");
        assertEquals(GlanceStatus.ErrorResponse.ERROR_LOW_BATTERY, extra("GLANCE_DFU_MODE_RESPONSE", "EXTRA_DFU_MODE_RESULT"));
    }

    @Test
    public void settingsWrittenAreReadBack() {
        wrote(mService.setDateTime(MAC, 2024, 3, 5, 6, 7, 8), "0f080305060708");
        assertEquals(GlanceStatus.ErrorResponse.ERROR_NONE, extra("GLANCE_SET_DATETIME_RESPONSE", "EXTRA_SET_DATETIME_RESULT"));
        wrote(mService.getDateTime(MAC), "10");
        GlanceStatus.DateTime t = extra("GLANCE_GET_DATETIME_RESPONSE", "EXTRA_DATETIME");
        // Only the year, month, day, hour and minute fields are compared, joined into one string;
        // seconds are not checked.
        assertEquals("8-3-5 6:7", t.mYear + "-" + t.mMonth + "-" + t.mDay + " " + t.mHour + ":" + t.mMin);

        // UserData3Goal is an inner class of GlanceStatus, so it needs an outer instance to be
        // created.
        GlanceStatus.UserData3Goal goal = new GlanceStatus().new UserData3Goal();
        goal.setRunDistanceGoal(8000);
        wrote(mService.setUserDataGoal(MAC, goal), "64b80b1e00401f1e00");
        assertEquals(GlanceStatus.ErrorResponse.ERROR_NONE,
                extra("GLANCE_SET_USER_DATA_3_GOAL_RESPONSE", "EXTRA_SET_USER_DATA_3_GOAL_RESULT"));
        wrote(mService.getUserDataGoal(MAC), "65");
        assertEquals(8000, this.<GlanceStatus.UserData3Goal>extra("GLANCE_GET_USER_DATA_3_GOAL_RESPONSE",
                "EXTRA_GET_USER_DATA_3_GOAL_RESULT").getRunDistanceGoal());
    }

    @Test
    public void activityCountsAndLogArriveAndTheAckClearsTheLog() {
        mBand.walk(T, 30, 3000).run(T + 3600, 20, 3200);
        wrote(mService.gettingRSCData(MAC, true), "0100");
        GlanceProtocolService.RSCData2 rsc = extra("ACTION_GLANCE_RSC_DATA2", "EXTRA_RSC_DATA2");
        // The three-argument assertEquals compares as doubles with a tolerance of 0, so the count
        // must match exactly.
        assertEquals(3000, rsc.mWalkingCount, 0);
        assertEquals(3200, rsc.mRunningCount, 0);

        wrote(mService.getLOGData(MAC, 0), "110000");
        assertEquals(100, heard("GLANCE_GET_LOGDATA_PROGRESS_RESPONSE").getIntExtra(P + "EXTRA_LOG_DATA", 0));
        GlanceStatus.LogData log = extra("GLANCE_GET_LOGDATA_RESPONSE", "EXTRA_LOG_DATA");
        // Log times come back in milliseconds, so the record that starts at T seconds reads as T *
        // 1000.
        assertEquals(T * 1000, log.getWalkData().get(0).getLogStartUTCTime());
        assertEquals(3200, log.getRunData().get(0).getCount());

        // Acknowledging up to the start of the last record read empties the log, which the next
        // read checks.
        wrote(mService.ackGetLogData(MAC), "1210ff5365");   // start of the last record, T + 3600
        assertEquals(GlanceStatus.ErrorResponse.ERROR_NONE,
                extra("GLANCE_SET_ACK_GET_LOG_DATA_RESPONSE", "EXTRA_GET_ACK_LOG_DATA_RESULT"));
        wrote(mService.getLOGData(MAC, 0), "110000");
        assertTrue(this.<GlanceStatus.LogData>extra("GLANCE_GET_LOGDATA_RESPONSE", "EXTRA_LOG_DATA").getWalkData().isEmpty());
    }

    @Test
    public void aLostLogPacketIsReRequestedAndTheLogCompletes() {
        // Ten walk records an hour apart, with counts 1000 through 1009, so a last count of 1009
        // shows that the whole log arrived.
        for (int i = 0; i < 10; i++)
            mBand.walk(T + 3600 * i, 10, 1000 + i);   // 170 bytes: packets 0..12
        mBand.dropPacketOnce(5);
        // wrote() checks the first request before the looper runs. The resend is written only
        // while it idles, so the next check sees the resend as the latest write.
        wrote(mService.getLOGData(MAC, 0), "110000");
        assertEquals("110200", hex(shadowOf(mGatt).getLatestWrittenBytes()));   // index 5 / 4 + 1
        GlanceStatus.LogData log = extra("GLANCE_GET_LOGDATA_RESPONSE", "EXTRA_LOG_DATA");
        assertEquals(10, log.getWalkData().size());
        assertEquals(1009, log.getWalkData().get(9).getCount());
    }

    @Test
    public void aPressedButtonReadsAsPressed() {
        // No wrote() has cleared mHeard yet, so this reads the found-device broadcast from the
        // setup scan.
        assertEquals(GlanceProtocolService.BUTTON_NORMAL, heard("ACTION_FOUND_DEVICE").getIntExtra(P + "EXTRA_GET_BUTTON_STATE", -1));
        mBand.pressButton(true);
        idle();
        // After the press, a newer found-device broadcast carries the pressed state, and heard()
        // returns the newest one.
        assertEquals(GlanceProtocolService.BUTTON_PRESSED, heard("ACTION_FOUND_DEVICE").getIntExtra(P + "EXTRA_GET_BUTTON_STATE", -1));
    }

    @Test
    public void aPostureRequestLeavesTheProRunRequestAlone() {
        assertEquals(0, mService.getPostureLogData(MAC));
        // The test can read mGlanceDeviceList directly because it is in the service's package.
        assertFalse(mService.mGlanceDeviceList.findGlanceDevice(MAC).isRequestGetProRunLogData());
    }

    // The command was sent and wrote hex; the band's answer has been broadcast on return.
    private void wrote(int ret, String hex) {
        assertEquals(0, ret);
        assertEquals(hex, hex(shadowOf(mGatt).getLatestWrittenBytes()));
        // mHeard is cleared before idling, so afterwards it holds only the broadcasts that
        // followed this command.
        mHeard.clear();
        idle();
    }

    private Intent heard(String action) {
        // The search runs from the end, so when an action was recorded several times, the most
        // recent one is returned.
        for (int i = mHeard.size() - 1; i >= 0; i--)
            if (mHeard.get(i).getAction().equals(P + action))
                return mHeard.get(i);
        throw new AssertionError("no broadcast " + action);
    }

    @SuppressWarnings("unchecked")
    private <T> T extra(String action, String key) {
        // The cast is unchecked: a wrong type parameter fails with ClassCastException at the
        // caller's assignment, not here.
        return (T) heard(action).getSerializableExtra(P + key);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }
}
