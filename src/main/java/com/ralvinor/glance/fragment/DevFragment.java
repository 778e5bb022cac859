/*
 * Lists one row per Command constant and shows each command's latest reply in that row.
 * onCreateView builds a Dev object and a name/status map per command in ordinal order, so a row's
 * position, its index in mDevs and mRows and its command's ordinal are the same number. A tap goes
 * to send, which calls the matching BleManager method, steps the row's tap counter to choose the
 * argument of a set command and marks the row pending. While resumed, the fragment is
 * GlanceApp.sDevRecievedListener; each reply callback formats its fields as text and passes them
 * to showResult, which writes them into the row on the UI thread.
 */
package com.ralvinor.glance.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.adapter.DevListAdapter;
import com.ralvinor.glance.listener.DevRecievedListener;
import com.ralvinor.glance.manager.BleApiRunnable;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.master.MasterFragment;
import com.ralvinor.glance.model.Dev;
import com.ralvinor.glance.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Engineering page: one row per band engineering command. A tap sends the command, and the row
 * shows the reply that comes back through DevRecievedListener.
 */
public class DevFragment extends MasterFragment implements DevRecievedListener {

    /**
     * Modes for BleManager.setStreamingMode. PEDOMETER is the normal mode the band falls back to.
     */
    public enum POWERMODE {
        /**
         * SET_POWER_MODE picks from values() by tap count, so this order is the order taps go
         * through: tap 0 gives PEDOMETER, tap 1 MODE_6X_32, tap 2 MODE_6X_125_16G, and tap 3
         * starts again at PEDOMETER.
         */
        PEDOMETER, MODE_6X_32, MODE_6X_125_16G
    }

    /**
     * The rows, in list order. The set rows take a new argument on each tap (see send).
     */
    private enum Command {
        /**
         * The order of these constants fixes the row order. onCreateView adds rows in values()
         * order, the click listener maps a position back through values()[position], and
         * showResult and mTaps index by ordinal, so adding or moving a constant keeps all three in
         * step without other changes.
         */
        GET_RSSI, GET_CONNECTION_INTERVAL, GET_POWER_MODE, SET_POWER_MODE, ENABLE_STREAMING,
        GET_SUPPORTED_STREAM_MODE, GET_AUTO_WALK, SET_AUTO_WALK, GET_BROWN_OUT, SET_BROWN_OUT,
        GET_VOLTAGE_LOG, GET_EXACT_VOLTAGE, GET_COLD_BOOT_COUNT, RESET_COLD_BOOT_COUNT,
        CALIBRATE_FACE_N, FINISH_CALIBRATION, GET_FIFO_CALIBRATION_DATA, GET_MPU_MODE, SET_MPU_MODE,
        GET_MPU_CONFIG, GET_MPU_Z_AXIS, GET_SPI_WHOAMI, GET_POSTURE_MOUNT_MODE, SET_POSTURE_MOUNT_MODE,
        GET_NOR_FLASH_DATA_SIZE, GET_NOR_FLASH_DATA, GET_NOR_FLASH_TIMESTAMP, GET_PSTOR_DATA,
        GET_CAN_READ_JEDEC, RESET_STATIONARY_COUNT, SET_BOOTUP_MODE, EXECUTE_SHIPMENT_MODE, FACTORY_RESET
    }

    /**
     * These keys name the two entries in each row map and also make up the from-array passed to
     * the adapter. Only the status entry is rewritten after the row is built.
     */
    private static final String KEY_NAME = "name", KEY_STATUS = "status";

    /**
     * mDevs and mRows run in parallel and are indexed by command ordinal. showResult updates the
     * element at the same index in both lists.
     */
    private ArrayList<Dev> mDevs = new ArrayList<Dev>();
    private ArrayList<HashMap<String, String>> mRows = new ArrayList<HashMap<String, String>>();
    private DevListAdapter mAdapter;
    /**
     * Taps per row. A set row picks its argument from its count, so repeated taps step through
     * the values.
     */
    private int[] mTaps = new int[Command.values().length];

    /**
     * Takes no arguments and sets no Bundle, so the fragment carries no state when it is
     * recreated.
     */
    public static DevFragment newInstance() {
        DevFragment fragment = new DevFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dev, container, false);
        // The fields outlive the view, so onCreateView can run again on the same instance.
        // Clearing both lists first keeps the row count at one per command instead of doubling it.
        // mTaps is not cleared, so set rows carry on from where they stopped.
        mDevs.clear();
        mRows.clear();
        for (Command command : Command.values()) {
            Dev dev = new Dev();
            dev.devName = command.name();
            // The status stays empty until the first tap on that row.
            dev.devDesc = "";
            mDevs.add(dev);
            HashMap<String, String> row = new HashMap<String, String>();
            row.put(KEY_NAME, dev.devName);
            row.put(KEY_STATUS, dev.devDesc);
            mRows.add(row);
        }
        // The keys and view ids go in as parallel arrays: the name goes to dev_name and the status
        // to dev_status.
        mAdapter = new DevListAdapter(getActivity(), mRows, R.layout.dev_list_row,
                new String[]{KEY_NAME, KEY_STATUS}, new int[]{R.id.dev_name, R.id.dev_status});
        ListView dev_list = (ListView) v.findViewById(R.id.dev_list);
        dev_list.setAdapter(mAdapter);
        dev_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position is the same number as an ordinal, because the rows were added in
                // values() order. For example, tapping the fourth row (position 3) sends
                // SET_POWER_MODE.
                send(Command.values()[position]);
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getHomeActivity().resetToLightTheme();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The slot is static and holds one listener, so setting it replaces whichever page
        // registered last.
        GlanceApp.sDevRecievedListener = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared only if it still points here, so a listener another screen set is kept.
        if (GlanceApp.sDevRecievedListener == this) {
            GlanceApp.sDevRecievedListener = null;
        }
    }

    private void send(Command command) {
        // The post-increment gives tap the count from before this tap, so the first tap uses 0 and
        // the stored count moves on for the next tap.
        int tap = mTaps[command.ordinal()]++;
        // What a set row sends this time, shown until the reply arrives.
        String arg = null;
        switch (command) {
            case GET_RSSI:
                BleManager.getRssi();
                break;
            case GET_CONNECTION_INTERVAL:
                BleManager.getConnectionInterval();
                break;
            case GET_POWER_MODE:
                BleManager.getPowerMode();
                break;
            case SET_POWER_MODE:
                // Example: on the fifth tap, tap is 4, and 4 % 3 = 1 selects MODE_6X_32.
                POWERMODE mode = POWERMODE.values()[tap % POWERMODE.values().length];
                BleManager.setStreamingMode(mode);
                arg = mode.name();
                break;
            case ENABLE_STREAMING:
                // Even taps enable streaming and odd taps disable it, starting with enable. arg
                // records the boolean that was sent so the row can show it.
                BleManager.enableStreaming(tap % 2 == 0);
                arg = String.valueOf(tap % 2 == 0);
                break;
            case GET_SUPPORTED_STREAM_MODE:
                BleManager.getSupportedStreamMode();
                break;
            case GET_AUTO_WALK:
                BleManager.getAutoWalk();
                break;
            case SET_AUTO_WALK:
                // This uses the same even/odd alternation as ENABLE_STREAMING, so the first tap
                // enables auto walk.
                if (tap % 2 == 0) {
                    BleManager.setEnableAutoWalk();
                } else {
                    BleManager.setDisableAutoWalk();
                }
                arg = String.valueOf(tap % 2 == 0);
                break;
            case GET_BROWN_OUT:
                BleManager.getBrownOut();
                break;
            case SET_BROWN_OUT:
                if (tap % 2 == 0) {
                    BleManager.setEnableBrownOut();
                } else {
                    BleManager.setDisableBrownOut();
                }
                arg = String.valueOf(tap % 2 == 0);
                break;
            case GET_VOLTAGE_LOG:
                BleManager.getVoltageLog();
                break;
            case GET_EXACT_VOLTAGE:
                BleManager.getExactVoltage();
                break;
            case GET_COLD_BOOT_COUNT:
                BleManager.getColdBootCount();
                break;
            case RESET_COLD_BOOT_COUNT:
                BleManager.resetColdBootCount();
                break;
            case CALIBRATE_FACE_N:
                // Faces 1 to 6, one per tap.
                BleManager.executeCalibrationFaceN(tap % 6 + 1);
                arg = String.valueOf(tap % 6 + 1);
                break;
            case FINISH_CALIBRATION:
                BleManager.finishCalibration();
                break;
            case GET_FIFO_CALIBRATION_DATA:
                BleManager.getFIFOCalibrationData();
                break;
            case GET_MPU_MODE:
                BleManager.getMPUMode();
                break;
            case SET_MPU_MODE:
                // The mode alternates 0, 1, 0, … starting from 0.
                BleManager.setMPUMode(tap % 2);
                arg = String.valueOf(tap % 2);
                break;
            case GET_MPU_CONFIG:
                BleManager.getMpuConfig();
                break;
            case GET_MPU_Z_AXIS:
                BleManager.getMPUZ_Axis();
                break;
            case GET_SPI_WHOAMI:
                BleManager.getSPIWhoami();
                break;
            case GET_POSTURE_MOUNT_MODE:
                BleManager.getPostureMountMode();
                break;
            case SET_POSTURE_MOUNT_MODE:
                BleManager.setPostureMountMode(tap % 2);
                arg = String.valueOf(tap % 2);
                break;
            case GET_NOR_FLASH_DATA_SIZE:
                BleManager.getNorFlashDataSize();
                break;
            case GET_NOR_FLASH_DATA:
                BleManager.getNorFlashData();
                break;
            case GET_NOR_FLASH_TIMESTAMP:
                BleManager.getNorFlashTimestamp();
                break;
            case GET_PSTOR_DATA:
                // The arguments are fixed at 0 and 0 on every tap. The tap count still rises but
                // is not used here.
                BleManager.getPstorData(0, 0);
                break;
            case GET_CAN_READ_JEDEC:
                BleManager.getCanReadJedec();
                break;
            case RESET_STATIONARY_COUNT:
                BleManager.resetStationaryCount();
                break;
            case SET_BOOTUP_MODE:
                // Modes -1, 0 and 1 in turn.
                BleManager.setBootupMode(tap % 3 - 1);
                // Trace: tap 0 gives 0 - 1 = -1, tap 1 gives 0, tap 2 gives 1, and tap 3 gives -1
                // again.
                arg = String.valueOf(tap % 3 - 1);
                break;
            case EXECUTE_SHIPMENT_MODE:
                BleManager.executeShipmentMode();
                break;
            case FACTORY_RESET:
                BleManager.resetDeviceGobalSettings();
                break;
        }
        // The pending text is "..." for a command with no argument, or the argument followed by "
        // ..." (for example "MODE_6X_32 ..."). The reply callback overwrites it later.
        showResult(command, arg == null ? "..." : arg + " ...");
    }

    /**
     * Most replies arrive on the main thread, streamed data on the BLE worker, so the row is
     * updated on the UI thread. Nothing is shown once the fragment is detached.
     */
    private void showResult(final Command command, final String result) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter was built over mRows, so the map entry is what the redraw shows.
                // dev.devDesc is written as well so the two lists hold the same text.
                Dev dev = mDevs.get(command.ordinal());
                dev.devDesc = result;
                mRows.get(command.ordinal()).put(KEY_STATUS, dev.devDesc);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRssiReceived(int rssi) {
        // The RSSI reply has no error field, so the row shows the bare number.
        showResult(Command.GET_RSSI, String.valueOf(rssi));
    }

    @Override
    public void onGetConnectionIntervalReceived(GlanceStatus.ErrorResponse error, int request) {
        // String concatenation prints a null error as "null", so the row still shows the request
        // value.
        showResult(Command.GET_CONNECTION_INTERVAL, error + ", " + request);
    }

    @Override
    public void onGetPowerModeReceived(GlanceStatus.ErrorResponse error, int currentPowerMode) {
        showResult(Command.GET_POWER_MODE, error + ", " + currentPowerMode);
    }

    @Override
    public void onSetPowerModeReceived(GlanceStatus.ErrorResponse error) {
        showResult(Command.SET_POWER_MODE, String.valueOf(error));
    }

    @Override
    public void onUartDataReceived(Object data, GlanceStatus.StreamType streamType) {
        // Every streamed packet overwrites the ENABLE_STREAMING row, so that row shows only the
        // most recent packet, formatted by its toString.
        showResult(Command.ENABLE_STREAMING, streamType + ", " + data);
    }

    @Override
    public void onGetSupportedStreamModeReceived(GlanceStatus.ErrorResponse error, GlanceStatus.SupportedStreamModeResult supportedStreamModeResult) {
        // When the result is absent only the error is shown; checking first keeps getSupportedList
        // from being called on null.
        if (supportedStreamModeResult == null) {
            showResult(Command.GET_SUPPORTED_STREAM_MODE, String.valueOf(error));
            return;
        }
        showResult(Command.GET_SUPPORTED_STREAM_MODE, error + ", " + supportedStreamModeResult.getSupportedList());
    }

    @Override
    public void onGetAutoWalkReceived(GlanceStatus.ErrorResponse error, int result) {
        showResult(Command.GET_AUTO_WALK, error + ", " + result);
    }

    @Override
    public void onSetAutoWalkReceived(GlanceStatus.ErrorResponse error) {
        // A set reply carries only an error value, so it replaces the pending "true ..." or "false
        // ..." text with that value alone.
        showResult(Command.SET_AUTO_WALK, String.valueOf(error));
    }

    @Override
    public void onGetBrownOutReceived(GlanceStatus.ErrorResponse error, int brownOutResult) {
        showResult(Command.GET_BROWN_OUT, error + ", " + brownOutResult);
    }

    @Override
    public void onSetBrownOutReceived(GlanceStatus.ErrorResponse error) {
        showResult(Command.SET_BROWN_OUT, String.valueOf(error));
    }

    @Override
    public void onGetVoltageLogReceived(GlanceStatus.ErrorResponse error, GlanceStatus.VoltageLogData voltageLogData) {
        String text = String.valueOf(error);
        // The data part is missing from a failed or unsupported reply, here and below.
        if (voltageLogData == null) {
            showResult(Command.GET_VOLTAGE_LOG, text);
            return;
        }
        // Each voltage entry adds one line after the error text, with the month/day, the hour
        // followed by "h", and the voltage in millivolts.
        for (GlanceStatus.VoltageData data : voltageLogData.getVoltageData()) {
            text += "\n" + data.getMonth() + "/" + data.getDay() + " " + data.getHour() + "h: "
                    + data.getMilliVoltage() + " mV";
        }
        showResult(Command.GET_VOLTAGE_LOG, text);
    }

    @Override
    public void onGetExactVoltage(GlanceStatus.ErrorResponse error, int exactVoltage) {
        showResult(Command.GET_EXACT_VOLTAGE, error + ", " + exactVoltage);
    }

    @Override
    public void onGetColdBootCountReceived(GlanceStatus.ErrorResponse error, int coldBootCount) {
        showResult(Command.GET_COLD_BOOT_COUNT, error + ", " + coldBootCount);
    }

    @Override
    public void onResetColdBootCountReceived(GlanceStatus.ErrorResponse error) {
        showResult(Command.RESET_COLD_BOOT_COUNT, String.valueOf(error));
    }

    @Override
    public void onGetCalibrateFaceNReceived(GlanceStatus.ErrorResponse error, GlanceStatus.CalibrationFaceResult calibrationFaceResult) {
        // The result object is added through string concatenation, so an absent result appears as
        // "null" and a present one as its toString.
        showResult(Command.CALIBRATE_FACE_N, error + ", " + calibrationFaceResult);
    }

    @Override
    public void onGetFinishCalibrationReceived(GlanceStatus.ErrorResponse error, int finishCalibrationResult) {
        showResult(Command.FINISH_CALIBRATION, error + ", " + finishCalibrationResult);
    }

    @Override
    public void onGetFIFOCalibrationDataReceived(GlanceStatus.ErrorResponse error, GlanceStatus.CalibrationData calibrationData) {
        showResult(Command.GET_FIFO_CALIBRATION_DATA, error + ", " + calibrationData);
    }

    @Override
    public void onGetMPUModeReceived(GlanceStatus.ErrorResponse error, int MPUModeResult) {
        showResult(Command.GET_MPU_MODE, error + ", " + MPUModeResult);
    }

    @Override
    public void onSetMPUModeReceived(GlanceStatus.ErrorResponse error) {
        showResult(Command.SET_MPU_MODE, String.valueOf(error));
    }

    @Override
    public void onGetMpuConfigReceived(GlanceStatus.ErrorResponse error, GlanceStatus.MpuConfigResult mpuConfigResult) {
        if (mpuConfigResult == null) {
            showResult(Command.GET_MPU_CONFIG, String.valueOf(error));
            return;
        }
        // Each of the three configuration values is labelled so the row can be read without
        // knowing their order.
        showResult(Command.GET_MPU_CONFIG, error + ", frequency " + mpuConfigResult.getFrequency()
                + ", accel " + mpuConfigResult.getAccelScale() + ", gyro " + mpuConfigResult.getGyroScale());
    }

    @Override
    public void onGetMPUZAxis(GlanceStatus.ErrorResponse error, int zAxisResult) {
        showResult(Command.GET_MPU_Z_AXIS, error + ", " + zAxisResult);
    }

    @Override
    public void onGetSPIWhoamiReceived(GlanceStatus.ErrorResponse error, int whoamiResult) {
        showResult(Command.GET_SPI_WHOAMI, error + ", " + whoamiResult);
    }

    @Override
    public void onGetPostureMountMode(GlanceStatus.ErrorResponse error, int result) {
        showResult(Command.GET_POSTURE_MOUNT_MODE, error + ", " + result);
    }

    @Override
    public void onSetPostureMountMode(GlanceStatus.ErrorResponse error) {
        showResult(Command.SET_POSTURE_MOUNT_MODE, String.valueOf(error));
    }

    @Override
    public void onGetNorFlashDataSizeReceived(GlanceStatus.ErrorResponse error, int dataSize) {
        showResult(Command.GET_NOR_FLASH_DATA_SIZE, error + ", " + dataSize);
    }

    @Override
    public void onGetNorFlashDataReceived(GlanceStatus.ErrorResponse error) {
        showResult(Command.GET_NOR_FLASH_DATA, String.valueOf(error));
    }

    @Override
    public void onGetNorFlashTimestampReceived(GlanceStatus.ErrorResponse error, GlanceStatus.DateTime dateTime) {
        if (dateTime == null) {
            showResult(Command.GET_NOR_FLASH_TIMESTAMP, String.valueOf(error));
            return;
        }
        // The date and time fields are joined as given, with no zero padding.
        showResult(Command.GET_NOR_FLASH_TIMESTAMP, error + ", " + dateTime.getYear() + "-" + dateTime.getMonth()
                + "-" + dateTime.getDay() + " " + dateTime.getHour() + ":" + dateTime.getMin() + ":" + dateTime.getSecond());
    }

    @Override
    public void onGetPstorDataReceived(GlanceStatus.ErrorResponse error, int[] data) {
        // Arrays.toString gives "null" for a null array, "[]" for an empty one and "[a, b, …]"
        // otherwise.
        showResult(Command.GET_PSTOR_DATA, error + ", " + Arrays.toString(data));
    }

    @Override
    public void onGetCanReadJedec(GlanceStatus.ErrorResponse error, int result) {
        showResult(Command.GET_CAN_READ_JEDEC, error + ", " + result);
    }

    @Override
    public void onResetStationaryCountReceived(GlanceStatus.ErrorResponse error) {
        showResult(Command.RESET_STATIONARY_COUNT, String.valueOf(error));
    }

    @Override
    public void onSetBootupModeReceived(GlanceStatus.ErrorResponse error) {
        showResult(Command.SET_BOOTUP_MODE, String.valueOf(error));
    }

    @Override
    public void onExecuteShipmentModeReceived(GlanceStatus.ErrorResponse error) {
        showResult(Command.EXECUTE_SHIPMENT_MODE, String.valueOf(error));
    }

    @Override
    public void onFactoryResetReceived(GlanceStatus.ErrorResponse error) {
        showResult(Command.FACTORY_RESET, String.valueOf(error));
    }

    /**
     * Only logged: it tells whether a command left the phone, not what the band replied.
     */
    @Override
    public void onSendResult(BleApiRunnable.DeviceSendCommandState state, boolean isSuccess, int percentOfCompletion) {
        // The third argument is logged under the label ret.
        AppLog.d("DevFragment onSendResult cmd=" + state + ", success=" + isSuccess + ", ret=" + percentOfCompletion);
    }

    // Replies to commands this page does not send.

    @Override
    public void onGetFirmwareIDReceived() {
    }

    @Override
    public void onSetIsCaledReceived(GlanceStatus.ErrorResponse error) {
    }

    @Override
    public void onGetLPCalibrationDataReceived(GlanceStatus.ErrorResponse error, GlanceStatus.CalibrationData calibrationData) {
    }

    @Override
    public void onFoundDfuDevice(String deviceName, String deviceAddress) {
    }

    @Override
    public void onGetBrightnessReceived(GlanceStatus.ErrorResponse error, int brightness) {
    }

    @Override
    public void onSetBrightnessReceived(GlanceStatus.ErrorResponse error) {
    }

    @Override
    public void onExecuteDFUModeReceived(GlanceStatus.ErrorResponse error) {
    }

    @Override
    public void onGetTimeFormatReceived(GlanceStatus.ErrorResponse error, GlanceStatus.TimeFormat timeFormat) {
    }

    @Override
    public void onSetTimeFormatReceived(GlanceStatus.ErrorResponse error) {
    }

    @Override
    public void onGetTxPowerReceived(GlanceStatus.ErrorResponse error, int txPow) {
    }

    @Override
    public void onGetStepCountReceived(GlanceStatus.ErrorResponse error, int stepCount) {
    }

    /**
     * This page only reads the connection interval, so a reply to a set has no row to update.
     */
    @Override
    public void onSetConnectionIntervalReceived(GlanceStatus.ErrorResponse error, int request) {
    }
}
