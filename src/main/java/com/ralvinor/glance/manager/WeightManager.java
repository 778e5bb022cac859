package com.ralvinor.glance.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.data.WeightDataSQLiteHelper;
import com.ralvinor.glance.model.WeightData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBack;
import com.ralvinor.glance.util.CallBackHori;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * Static helper for weight: device requests over BLE, the local weight history in the DB, and the
 * goal kept in the profile. init must run before any path that shows a toast.
 */
public class WeightManager {
    private static Context mContext;
    private static CallBack mCb;

    /**
     * A Handler built without a Looper binds to the looper of the thread that first loads this
     * class; failure toasts are shown on that thread.
     */
    private static final MyHandler mHandler = new MyHandler();

    private static boolean isGetDataAfterSetWeight = false;

    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Request get weight to device failed
                case 1000:
                    // "ret" is the failure code put in by onGetWeightReportSendResult; it is
                    // appended to the toast text. Relies on init having set mContext.
                    int ret = msg.getData().getInt("ret");
                    Toast.makeText(mContext, mContext.getString(R.string.toast_error_get_weight_fail) + ret, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Init
     */
    public static void init(Context context) {
        // Kept in a static field for the life of the process and used for toasts and string
        // lookups.
        mContext = context;
    }

    /**
     * Get weight data from device.<p>
     * The weight data sent from device will be received at the receiver function and inserted in DB directly.
     */
    public static void getWeightFromDevice() {
        getWeightFromDevice(null);
    }

    /**
     * Get weight data from device.<p>
     * The weight data sent from device will be received at the receiver function and inserted in DB directly.<p>
     * The callback is kept only when the BLE service is ready.
     * @param cb CallBack
     */
    public static void getWeightFromDevice(CallBack cb) {
        AppLog.d("Start Get weight");
        if (BleManager.isServiceReady()) {
            mCb = cb;
        }
    }

    /**
     * Set weight to device; only records whether to sync afterwards when connected
     *
     * @param value Weight value
     */
    public static void setWeightToDevice(int value, boolean getDataAfterSetWeight) {
        if (BleManager.getConnected()) {
            // When not connected, the flag keeps its previous value.
            isGetDataAfterSetWeight = getDataAfterSetWeight;
        }
    }

    public static void onSetWeightResponseReceived(Intent intent) {
        GlanceStatus.ErrorResponse ret = (GlanceStatus.ErrorResponse) intent
                .getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_WEIGHT_RESULT");
        if (ret == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Set weight: Success");
            AppPref.setRequestWeightFromDevice(true);
            if (GlanceApp.sSetWeightReceivedListener != null) {
                GlanceApp.sSetWeightReceivedListener.onResponse(true);
            }
            if (isGetDataAfterSetWeight) {
                // One-shot: the flag is cleared before the height sync, so a later success does
                // not trigger another one.
                isGetDataAfterSetWeight = false;
                onSyncHeight();
            }
        } else {
            AppLog.d("Set weight fail with code:" + ret);
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_error_set_weight_fail) + ret, Toast.LENGTH_SHORT).show();
            }
            if (GlanceApp.sSetWeightReceivedListener != null) {
                GlanceApp.sSetWeightReceivedListener.onResponse(false);
            }
        }
    }

    /**
     * Either asks the device for its height or pushes the profile height to the device. If the
     * profile cannot be read, 18000 is sent.
     */
    public static void onSyncHeight() {
        if (AppPref.getRequestHeightFromDevice()) {
            ProfileManager.getHeightFromDevice();
        } else {
            int height = 18000;
            try {
                height = ProfileManager.getProfile().getHeight();
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
            ProfileManager.setHeightToDevice(height, false);
        }
    }

    public static void onGetWeightResponseReceived(Intent intent) {
        // Defaults to -1 when the extra is absent; the value is stored only when the result is
        // ERROR_NONE.
        int weight = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_WEIGHT", -1);
        GlanceStatus.ErrorResponse ret = (GlanceStatus.ErrorResponse) intent
                .getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
        if (ret == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Get weight: " + weight);
            try {
                // If the DB write fails, both the listener and the height sync are skipped.
                setWeight(weight);
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
                return;
            }
            if (GlanceApp.sGetWeightReceivedListener != null) {
                GlanceApp.sGetWeightReceivedListener.onWeightReceived();
            }
            onSyncHeight();
        } else {
            AppLog.d("Get weight: Fail with code " + ret);
            Toast.makeText(mContext, mContext.getString(R.string.toast_error_get_weight_fail) + ret, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Function is callback when get weight report command is sent to device done
     *
     * @param success Get weight report sent flag
     * @param ret    Return code, 0-success, others-fail
     */
    public static void onGetWeightReportSendResult(boolean success, int ret) {

        // Only ret decides the outcome; success is not read. The callback fires at most once and
        // is then cleared.
        if (ret == 0) {
            AppLog.d("Request get weight to device success");
            if (mCb != null) {
                mCb.onSuccess(true);
                mCb = null;
            }
        } else {
            AppLog.e("Request get weight to device fail with code:" + ret);
            // The toast goes through mHandler, and what=1000 matches the case in handleMessage.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("ret", ret);
            msg.what = 1000;
            msg.setData(bundle);
            mHandler.sendMessage(msg);
            if (mCb != null) {
                mCb.onSuccess(false);
                mCb = null;
            }
        }
    }

    /**
     * Set the weight without updating the profile
     *
     * @param weight Weight value
     * @param lastUpdateTime Time stored with the weight record
     */
    public static void setWeightWithoutUpdateProfile(int weight, long lastUpdateTime) throws DBNotAvailableException {
        // Adds a history record only; the profile weight is left unchanged, and the caller
        // supplies the time.
        WeightDataSQLiteHelper weightDataSQLiteHelper = GlanceApp.get().getWeightDbHelper();
        WeightData weightData = new WeightData();
        weightData.time = lastUpdateTime;
        weightData.weight = weight;
        weightDataSQLiteHelper.insertWeightData(weightData);
    }

    /**
     * Set the weight
     *
     * @param weight Weight value
     */
    public static void setWeight(int weight) throws DBNotAvailableException {
        WeightDataSQLiteHelper weightDataSQLiteHelper = GlanceApp.get().getWeightDbHelper();
        WeightData weightData = new WeightData();
        // Stamped with the current time. The profile weight is updated as well, so it matches the
        // newest record.
        weightData.time = System.currentTimeMillis();
        weightData.weight = weight;
        weightDataSQLiteHelper.insertWeightData(weightData);

        ProfileManager.setProfile(ProfileManager.getProfile().setWeight(weight));
    }

    /**
     * Get the current weight
     *
     * @return Latest weight, or 7500 if none stored
     */
    public static int getWeight() throws DBNotAvailableException {
        WeightDataSQLiteHelper weightDataSQLiteHelper = GlanceApp.get().getWeightDbHelper();
        int weight = weightDataSQLiteHelper.getLatestWeight();
        // A 0 from the helper means no record, so 7500 is returned.
        if (weight == 0)
            weight = 7500;
        return weight;
    }

    /**
     * Get the weight for the time point.<p>
     * Before the first record the first recorded weight is returned; without records 7500
     *
     * @param time Time point
     * @return Weight at the time point
     */
    public static int getWeight(long time) throws DBNotAvailableException {
        // Walks the records in list order, taking them as ascending by time. E.g. records (100,
        // 7000) and (200, 7200): time 50 gives 7000, time 150 gives 7000, time 250 gives 7200.
        WeightDataSQLiteHelper weightDataSQLiteHelper = GlanceApp.get().getWeightDbHelper();
        ArrayList<WeightData> weightDatas = weightDataSQLiteHelper.getWeightData();
        int lastWeight = 7500;
        if (weightDatas != null && weightDatas.size() > 0 && weightDatas.get(0) != null) {
            lastWeight = weightDatas.get(0).weight;
        }
        for (WeightData weightData : weightDatas) {
            // The comparison is strict, so a record stamped exactly at time is already in effect.
            if (time < weightData.time) {
                weightDatas.clear();
                return lastWeight;
            }
            lastWeight = weightData.weight;
        }
        weightDatas.clear();
        return lastWeight;
    }

    /**
     * Return the time of the first weight record after the time point, or the last record time if there is none
     *
     * @param time Time point
     * @return Time until which the weight at the time point holds
     */
    public static long getWeightValidUntil(long time) throws DBNotAvailableException {
        // E.g. records at 100 and 200: time 150 gives 200, time 250 gives 200, and no records
        // gives 0.
        WeightDataSQLiteHelper weightDataSQLiteHelper = GlanceApp.get().getWeightDbHelper();
        ArrayList<WeightData> weightDatas = weightDataSQLiteHelper.getWeightData();
        long lastTime = 0;
        for (WeightData weightData : weightDatas) {
            if (time < weightData.time) {
                weightDatas.clear();
                lastTime = weightData.time;
                return lastTime;
            }
            lastTime = weightData.time;
        }
        weightDatas.clear();
        return lastTime;
    }

    /**
     * Get all of the weight data
     * @param file Target file
     * @param cb Report the writing status to user
     */
    public static void getLogWeightDataShareFormat(File file, CallBackHori cb)
            throws IOException, DBNotAvailableException {
        WeightDataSQLiteHelper weightDataSQLiteHelper = GlanceApp.get().getWeightDbHelper();
        ArrayList<WeightData> weightDataArrayList = weightDataSQLiteHelper.getWeightDataAll();
        // onStart receives the record count, and onUpdate is called once per record written.
        cb.onStart(weightDataArrayList.size());
        for (WeightData weightData : weightDataArrayList) {
            // Appends one "\n<time>,<weight>" line per record. The file is not truncated first, so
            // existing content stays.
            FileUtils.writeStringToFile(file,
                    "\n" +
                            TimeHelper.convertUnixTimeToDefaultString(weightData.time) +
                            "," +
                            weightData.weight, true);
            cb.onUpdate();
        }
    }

    /**
     * Set the target weight
     *
     * @param weight Target weight
     */
    public static void setGoal(int weight) {
        ProfileManager.setWeightGoalToProfile(weight);
    }

    /**
     * Get target weight
     *
     * @return Target weight
     */
    public static int getGoal() {
        return ProfileManager.getWeightGoalFromProfile();
    }
}
