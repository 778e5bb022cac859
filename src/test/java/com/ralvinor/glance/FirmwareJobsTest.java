package com.ralvinor.glance;

import static com.ralvinor.glance.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.band.StandInBand;
import com.ralvinor.glance.fragment.SettingFirmwareUpgradeFragment;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.service.DfuService;
import com.ralvinor.glance.util.AppPref;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The band-side jobs: about, firmware upgrade and the engineering screen, each with the band connected. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {

    private static final String MAC = "C0:FF:EE:00:12:34";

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

    @Test
    public void aboutShowsTheBandsFirmwareAndAsksAgainOnRetry() throws Exception {
        final MainActivity main = connectedMain();
        openFromDrawer(main, "ABOUT");
        final TextView version = (TextView) main.findViewById(R.id.firmware_version);
        final TextView id = (TextView) main.findViewById(R.id.firmware_id);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return version.getText().toString().contains("1.1") && id.getText().length() > 0;
            }
        });
        assertTrue(version.getText().toString().contains(main.getString(R.string.setting_about_build_number) + 110));
        assertEquals(main.getString(R.string.setting_about_fw_id) + "GL01", id.getText().toString());
        assertEquals(MAC, ((TextView) main.findViewById(R.id.mac_address)).getText().toString());

        // The band now runs newer firmware: retry asks it again.
        band.firmware(1, 2, 120);
        main.findViewById(R.id.retry).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return version.getText().toString().contains(main.getString(R.string.setting_about_build_number) + 120);
            }
        });
        assertTrue(version.getText().toString().contains("1.2"));
    }

    @Test
    public void newerFirmwareIsOfferedAndSentThroughTheDfuService() throws Exception {
        // src/main/assets/fwinfo_v2.json names GL01 build 120; the band runs GL01 1.1 build 110 at 80 % battery.
        MainActivity main = connectedMain();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.dialog_upgrade_msg), message(prompt));
        // Asked at most once a day for this band.
        assertTrue(System.currentTimeMillis() - AppPref.getFirmwareCheckTime(MAC) < 60000);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Later, from the settings row.
        Intent dfu = dfuStartedFromTheSettingsRow(main);
        final SettingFirmwareUpgradeFragment upgrade = (SettingFirmwareUpgradeFragment)
                main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(MAC, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        String zip = dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
        assertTrue(zip, zip.endsWith("/GL01_v1_2_b120.zip") && new File(zip).exists());
        TextView status = (TextView) upgrade.getView().findViewById(R.id.textViewSettingFirmwareUpgradeUploadStatus);
        assertTrue(((TextView) upgrade.getView().findViewById(R.id.textViewSettingFirmwareUpgradeDeviceAddress))
                .getText().toString().endsWith(MAC));

        // The library's broadcasts move the screen.
        dfuProgress(42);
        assertEquals(42, ((ProgressBar) upgrade.getView().findViewById(R.id.uploadProgressBarSettingFirmwareUpgrade)).getProgress());
        dfuProgress(DfuBaseService.PROGRESS_COMPLETED);
        assertTrue(status.getText().toString().endsWith(main.getString(R.string.dev_upgrade_status_finished)));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return BleManager.getScanState();
            }
        });
    }

    @Test
    public void aStalledUploadEndsInATimeoutAfterTwentyMinutes() throws Exception {
        MainActivity main = connectedMain();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dfuStartedFromTheSettingsRow(main);
        dfuProgress(42);
        TextView status = (TextView) main.findViewById(R.id.textViewSettingFirmwareUpgradeUploadStatus);
        AppHost.idle(20 * 60 * 1000 + 1000);
        assertTrue(status.getText().toString().endsWith(main.getString(R.string.dev_upgrade_status_timeout)));
    }

    @Test
    public void leavingWhileTheUpgradePreparesLetsTheLiveCountsRunAgain() throws Exception {
        MainActivity main = connectedMain();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        upgradeConfirmedFromTheSettingsRow(main);
        assertTrue(BleManager.getSkipRSCP());
        AppHost.home();
        assertFalse(BleManager.getSkipRSCP());
    }

    @Test
    public void engineeringScreenSendsEachCommandAndShowsItsResult() throws Exception {
        MainActivity main = connectedMain();
        openFromDrawer(main, "DEV");
        ListView list = (ListView) main.findViewById(R.id.dev_list);
        // Rows that show nothing here: streaming answers with stream data, which the stand-in band
        // does not send; the BLE library does not send the voltage-log command (it returns 13).
        List<String> silent = Arrays.asList("ENABLE_STREAMING", "GET_VOLTAGE_LOG");
        int written = band.commands().size();
        // Each row, the factory reset last, shows the band's value or the set's success.
        Map<String, String> shown = new HashMap<String, String>();
        for (int i = 0; i < list.getCount() - 1; i++) {
            String name = String.valueOf(row(list, i).get("name"));
            shown.put(name, tap(list, i, !silent.contains(name)));
            assertTrue(name + ": " + shown.get(name), silent.contains(name) || name.equals("GET_RSSI")
                    || shown.get(name).startsWith("ERROR_NONE"));
        }
        // A get after its set shows the value set: power mode MODE_6X_32 (the set row's second value),
        // auto walk enabled, the cold boot count reset.
        assertEquals("ERROR_NONE, 0 ERROR_NONE, 0 ERROR_NONE, 3", shown.get("GET_POWER_MODE") + " "
                + shown.get("GET_AUTO_WALK") + " " + shown.get("GET_COLD_BOOT_COUNT"));
        tap(list, "SET_POWER_MODE");
        assertEquals("ERROR_NONE, 1 ERROR_NONE, 1 ERROR_NONE, 0", tap(list, "GET_POWER_MODE") + " "
                + tap(list, "GET_AUTO_WALK") + " " + tap(list, "GET_COLD_BOOT_COUNT"));
        assertEquals("ERROR_NONE", tap(list, "FACTORY_RESET"));
        // Every row but RSSI (a GATT read), streaming (a descriptor write) and the voltage log wrote its command.
        assertTrue(band.commands().size() - written >= list.getCount() - 3);
    }

    // --- driving the app ---

    /** The app started with the band paired and in range, once connected and through its first sync. */
    private MainActivity connectedMain() throws Exception {
        MainActivity main = AppHost.launchPaired(MAC);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return GlanceApp.deviceFirmwareID.length() > 0 && AppPref.getLastSyncTime(MAC) > 0
                        && !SportLogDataManager.isGettingLogData;
            }
        });
        return main;
    }

    /** The upgrade confirmed from the settings row; returns the start of the app's DFU service on the band. */
    private static Intent dfuStartedFromTheSettingsRow(MainActivity main) throws Exception {
        upgradeConfirmedFromTheSettingsRow(main);

        // DFU mode, the band found again as its bootloader, the app's DFU service started on it.
        final Intent[] started = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent i = shadowOf(AppHost.app()).getNextStartedService(); i != null && started[0] == null;
                        i = shadowOf(AppHost.app()).getNextStartedService()) {
                    started[0] = i.getComponent().getClassName().equals(DfuService.class.getName()) ? i : null;
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    private static void upgradeConfirmedFromTheSettingsRow(MainActivity main) {
        main.findViewById(R.id.tabhost_glance).performClick();
        AppHost.idle(1000);
        main.findViewById(R.id.setting_update).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(message(confirm).endsWith(" v1.2 b120"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(1000);
    }

    private static void openFromDrawer(MainActivity main, String row) {
        main.findViewById(R.id.drawer_toggle).performClick();
        AppHost.idle(1000);
        main.findViewById(R.id.navigation_drawer).findViewWithTag(row).performClick();
        AppHost.idle(1000);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Map<?, ?> row(ListView list, int row) {
        return (Map<?, ?>) list.getAdapter().getItem(row);
    }

    /** Taps the row and returns what it shows once the band's answer is in (a silent row: at once). */
    private static String tap(final ListView list, final int row, boolean answered) throws Exception {
        list.performItemClick(null, row, row);
        if (answered) {
            until(new Callable<Boolean>() {
                public Boolean call() {
                    String shown = String.valueOf(row(list, row).get("status"));
                    return shown.length() > 0 && !shown.endsWith("...");
                }
            });
        }
        return String.valueOf(row(list, row).get("status"));
    }

    private static String tap(ListView list, String name) throws Exception {
        int row = 0;
        while (!name.equals(row(list, row).get("name")))
            row++;
        return tap(list, row, true);
    }

    /** A progress broadcast as the DFU library sends it. */
    private static void dfuProgress(int progress) {
        LocalBroadcastManager.getInstance(AppHost.app()).sendBroadcast(
                new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, progress));
        AppHost.idle(1000);
    }
}
