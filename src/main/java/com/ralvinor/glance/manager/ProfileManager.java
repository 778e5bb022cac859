/*
 * Keeps the user's profile in a local SQLite store and mirrors it to a remote server and to the
 * connected wearable over BLE; it also drives login, registration and logout. Field setters follow
 * one pattern: getProfile loads the row for the current e-mail (or the non-user row with id 0),
 * one field is changed, and setProfile stores it with a fresh timestamp and schedules a debounced
 * upload on a main-looper Handler. Server sync runs in a serial AsyncTask that compares
 * lastupdatetime on both sides, and it reports a paired-MAC mismatch as 1 so onPostExecute can
 * re-pair. BLE results arrive as Intents passed to the on…ResponseReceived methods. A set response
 * moves on to the next field (step goal, then gender, then age) unless isGetDataAfterSetProfile
 * ends the chain. Registration state lives in static fields that checkUserExist fills, regUser
 * consumes and removeRegistrationInfo clears, so checkUserExist must run before regUser.
 */
package com.ralvinor.glance.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.R;
import com.ralvinor.glance.activity.LoginActivity;
import com.ralvinor.glance.activity.MainActivity;
import com.ralvinor.glance.data.ConSleepDataSQLiteHelper;
import com.ralvinor.glance.data.ProRunDataSQLiteHelper;
import com.ralvinor.glance.data.ProfileDataSQLiteHelper;
import com.ralvinor.glance.data.SportDataSQLiteHelper;
import com.ralvinor.glance.data.WeightDataSQLiteHelper;
import com.ralvinor.glance.fragment.GlancePairingFragment;
import com.ralvinor.glance.fragment.SettingFragment;
import com.ralvinor.glance.master.MasterActivity;
import com.ralvinor.glance.model.Alarm;
import com.ralvinor.glance.model.OAuthServerResponse;
import com.ralvinor.glance.model.ProfessionalProfileData;
import com.ralvinor.glance.model.ProfileData;
import com.ralvinor.glance.model.ResourceServerResponse;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.CallBack;
import com.ralvinor.glance.util.CustomAsyncTask;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.TimeHelper;

import java.util.ArrayList;

public class ProfileManager{
    /**
     * Used only to build Toast messages; every toast below is skipped while this is null, that is,
     * until init has been called.
     */
    private static Context mContext;
    private static ProfileData profile;

    /**
     * Set by SyncServerDataCustomAsyncTask.onPostExecute after the server's MAC replaced the local
     * pairing; handleDeviceDisconnect consumes it once to move the UI between the pairing and
     * setting screens.
     */
    private static boolean changeMacFromServerWaitForDisconnet = false;
    /**
     * Set by checkUserExist when the server accepts the username. The next sync in which the
     * server copy is newer skips MAC alignment once and clears this flag.
     */
    private static boolean regUserDisableAlignMac = false;
    /**
     * Set whenever a server request fails (profile fetch, profile upload, login profile fetch with
     * result 600), and cleared by a successful GetProfile inside syncProfileWithServer; callers
     * read it through the getter to retry later.
     */
    private static boolean shouldSyncWithServerWaitForNetwork;
    /**
     * Registration credentials recorded by checkUserExist and sent by regUser; mUsername being
     * empty makes regUser return -2.
     */
    private static String mMd5pw = null;
    private static String mUsername = null;
    /**
     * Draft profile for a user who is registering. While non-null, isInRegistrationFlow is true,
     * and the reg setters and setMacToProfile write here instead of to the database.
     */
    private static ProfileData mRegProfile = null;
    /**
     * Chosen by checkUserExist when the non-user profile (id 0) holds data or logs. regUser then
     * moves all logs owned by id 0 to the new account id.
     */
    private static boolean mRegTakesNonUserLog = false;

    /**
     * Must be called before any toast-producing handler if error toasts should appear.
     */
    public static void init(Context context)
    {
        mContext = context;
    }

    /**
     * Written by the set…ToDevice methods only while connected, and read by the set response
     * handlers. True means the response ends the chain and the flag is cleared; false means the
     * handler goes on to sync the next field.
     */
    private static boolean isGetDataAfterSetProfile;
    /**
     * The single pending callback for a device read; a second get…FromDevice call before the
     * result arrives replaces it, and onGetProfileReportSendResult fires and clears it.
     */
    private static CallBack mCb;

    /**
     * Sends the user name and unit setting to the connected device; metric becomes 0 and imperial
     * 1. It calls sService directly, so the BLE service object must already exist.
     */
    public static void setProfileToDevice(ProfileData profile) {
        BleManager.setDeviceName(profile.getUser_name());
        BleManager.sService.setUnitOfMeasure(BleManager.sConnectedDeviceAddress, ProfileManager.getUnitMetricFromProfile() ?
                0 : 1);
    }

    public static void getHeightFromDevice() {
        getHeightFromDevice(null);
    }

    /**
     * The callback is stored only when the BLE service is ready; otherwise it is never stored and
     * so never invoked.
     */
    public static void getHeightFromDevice(CallBack cb) {
        AppLog.d("getHeightFromDevice");
        if (BleManager.isServiceReady()) {
            mCb = cb;
        }
    }

    /**
     * The flag is recorded only while connected; when disconnected the call changes nothing.
     */
    public static void setHeightToDevice(int value, boolean isGetDataAfterSetProfile) {
        if (BleManager.getConnected())
        {
            ProfileManager.isGetDataAfterSetProfile = isGetDataAfterSetProfile;
        }
    }

    /**
     * On ERROR_NONE it sets the preference so the height is requested back from the device later,
     * then reports true to the listener. Any other code shows a toast that includes the code and
     * reports false.
     */
    public static void onSetHeightResponseReceived(Intent intent) {
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_HEIGHT_RESULT");
        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Set Profile: Success");
            AppPref.setRequestHeightFromDevice(true);
            if (GlanceApp.sSetHeightReceivedListener != null) {
                GlanceApp.sSetHeightReceivedListener.onResponse(true);
            }
        } else {
            AppLog.d("Set Profile fail with code:" + success);
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_error_set_profile_fail) + " " + success, Toast.LENGTH_SHORT).show();
            }
            if (GlanceApp.sSetHeightReceivedListener != null) {
                GlanceApp.sSetHeightReceivedListener.onResponse(false);
            }
        }
    }

    /**
     * The height extra defaults to -1, but it is only used on ERROR_NONE. There it is stored
     * through setHeightGoalToProfile, which goes through setProfile and so also schedules a server
     * upload.
     */
    public static void onGetHeighteResponseReceived(Intent intent) {
        int height = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_HEIGHT", -1);
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Get height: " + height);
            setHeightGoalToProfile(height);
            if (GlanceApp.sGetHeightReceivedListener != null) {
                GlanceApp.sGetHeightReceivedListener.onHeightReceived();
            }
        } else {
            AppLog.d("Get Profile: Fail with code " + success);
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_error_get_profile_fail) + " " + success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * First step of the device sync chain. If the preference asks for the device's value, it
     * reads; otherwise it pushes the profile's step goal with the flag false, so the set response
     * goes on to onSyncGender.
     */
    private static void onSyncStepGoal() {
        if (AppPref.getRequestStepGoalFromDevice()) {
            getStepGoalFromDevice();
        } else {
            setStepGoalToDevice(getStepGoalFromProfile(), false);
        }
    }

    /**
     * The outcome depends on ret alone: 0 reports true, anything else false. Because the callback
     * is cleared after the call, each stored callback fires at most once.
     */
    public static void onGetProfileReportSendResult(boolean success, int ret) {
        if (ret == 0) {
            AppLog.d("Request get Profile to device success");
            if (mCb != null) {
                mCb.onSuccess(true);
                mCb = null;
            }
        } else {
            AppLog.e("Request get Profile to device fail with code:" + ret);
            if (mCb != null) {
                mCb.onSuccess(false);
                mCb = null;
            }
        }
    }

    /**
     * Writes the profile exactly as given. Unlike setProfile it neither restamps lastupdatetime
     * nor schedules an upload, so the caller's timestamp is preserved.
     */
    public static void setProfileLastUploadTime(ProfileData data) throws DBNotAvailableException {
        ProfileDataSQLiteHelper profileDataSQLiteHelper = GlanceApp.get().getProfileSQLiteHelper();
        profileDataSQLiteHelper.insertOrUpdateProfileData(data);
    }

    /**
     * All profile setters funnel through here. The row is stored at once with lastupdatetime set
     * to the current Unix time in seconds, and the server upload follows after a delay.
     */
    public static void setProfile(final ProfileData data) throws DBNotAvailableException {
        ProfileDataSQLiteHelper profileDataSQLiteHelper = GlanceApp.get().getProfileSQLiteHelper();

        profileDataSQLiteHelper.insertOrUpdateProfileData(data.setLastupdatetime((int)(System.currentTimeMillis() / 1000)));
        // Debounce: upload the profile to the server only after changes settle
        if (mHandler.hasMessages(UPDATE_PROFILE_CODE)) {
            mHandler.removeMessages(UPDATE_PROFILE_CODE);
        }
        // Because any pending upload is removed first, a burst of changes gives one upload. For
        // example, three setters called 100 ms apart send only the last message, 500 ms after the
        // third call. The handler reloads the profile instead of using msg.obj.
        final Message msg = Message.obtain();
        msg.what = UPDATE_PROFILE_CODE;
        msg.obj = data;
        mHandler.sendMessageDelayed(msg,UPDATE_PROFILE_TIME);
    }

    /**
     * During registration it returns the in-memory draft; otherwise it returns the stored profile.
     * If the database is unavailable outside registration, the catch falls through and returns
     * null, since mRegProfile is null then.
     */
    public static ProfileData getRegProfile() {
        if (mRegProfile == null) {
            try {
                return  getProfile();
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
        }
        return mRegProfile;
    }

    /**
     * Outside registration the data is persisted through setProfile, which also schedules an
     * upload. During registration only the draft reference is replaced and nothing is written.
     */
    public static void setRegProfile(ProfileData data) {
        if (mRegProfile == null) {
            try {
                setProfile(data);
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
        } else {
            mRegProfile = data;
        }
    }

    /**
     * Outside registration the weight goes through WeightManager.setWeight; during registration
     * only the draft's weight changes.
     */
    public static void setRegProfileWeight(int value) {
        if (mRegProfile == null) {
            try {
                WeightManager.setWeight(value);
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
        } else {
            mRegProfile.setWeight(value);
        }
    }

    public static boolean isInRegistrationFlow() {
        return mRegProfile != null;
    }

    /**
     * A user counts as logged in only when both the stored e-mail and the access token are
     * non-empty.
     */
    public static boolean ifCurrentUserExist() {
        boolean emailResult = false;
        boolean tokenResult = false;
        if (AppPref.getCurrentUserEmail() != null && AppPref.getCurrentUserEmail().length() > 0) {
            emailResult = true;
        }
        if (AppPref.getCurrentAccessToken() != null && !AppPref.getCurrentAccessToken().equals("")) {
            tokenResult = true;
        }
        // Exactly one of e-mail and token is present. The stored user is blanked and logout runs.
        // This means any getProfile call can end the session and switch to the login screen in
        // this state.
        if (emailResult != tokenResult) {
            AppLog.e("Email and Token state not aligned, email=" + AppPref.getCurrentUserEmail() + ", accessToken.size=" + (AppPref.getCurrentAccessToken() == null ? "NULL" : AppPref.getCurrentAccessToken().length()));

            AppPref.setCurrentUser("", 0, "", "");
            emailResult = false;
            // Inside logout, the nested ifCurrentUserExist call now sees an empty e-mail and an
            // empty token, which agree, so it returns false without recursing again and no token
            // is revoked.
            logout();
        }


        return emailResult && tokenResult;
    }

    public static boolean getShouldSyncWithServerWaitForNetwork() {
        return shouldSyncWithServerWaitForNetwork;
    }

    public static void setShouldSyncWithServerWaitForNetwork(boolean shouldSync) {
        shouldSyncWithServerWaitForNetwork = shouldSync;
    }

    /**
     * Acts only when a server-driven MAC change is pending and MainActivity is in front, and only
     * then clears the flag. With no paired device left it opens pairing if settings are visible;
     * otherwise it opens settings if the pairing screen is visible.
     */
    public static void handleDeviceDisconnect() {
        if (changeMacFromServerWaitForDisconnet && MasterActivity.getCurrentInstance() != null
                && MasterActivity.getCurrentInstance() instanceof MainActivity) {
            changeMacFromServerWaitForDisconnet = false;
            if (AppPref.getPairedDevices() == null || AppPref.getPairedDevices().size() == 0) {
                if (SettingFragment.getLastInstance() != null && SettingFragment.getLastInstance().isVisible()) {
                    ((MainActivity) MasterActivity.getCurrentInstance()).onNavigationDrawerItemSelected(MainActivity.Drawer.PAIRING.ordinal());
                }
            } else {
                if (GlancePairingFragment.getLastInstance() != null && GlancePairingFragment.getLastInstance().isVisible()) {
                    ((MainActivity) MasterActivity.getCurrentInstance()).onNavigationDrawerItemSelected(MainActivity.Drawer.SETTING.ordinal());
                }
            }
        }
    }

    /**
     * Compares the fields that updateDataToDevice treats as the profile group, including the main,
     * calorie and step goals. getDob and getGender use equals on data1, so both must be non-null
     * there.
     */
    public static boolean isTwoProfileProfilePartSame(ProfileData data1, ProfileData data2) {
        return data1.getWeight() == data2.getWeight() &&
                data1.getHeight() == data2.getHeight() &&
                data1.getDob().equals(data2.getDob()) &&
                data1.getGender().equals(data2.getGender()) &&
                data1.isMetric() == data2.isMetric() &&
                data1.is12H() == data2.is12H() &&
                data1.isEnableWristArise() == data2.isEnableWristArise() &&
                data1.getBrightness() == data2.getBrightness() &&
                data1.isProRunAutoDetectOn() == data2.isProRunAutoDetectOn() &&
                data1.getMainGoal() == data2.getMainGoal() &&
                data1.getCaloriesGoal() == data2.getCaloriesGoal() &&
                data1.getStepGoal() == data2.getStepGoal();
    }

    /**
     * The second group: walk and run goals by duration and distance.
     */
    public static boolean isTwoProfileGoalPartSame(ProfileData data1, ProfileData data2) {
        return data1.getWalkDurationGoal() == data2.getWalkDurationGoal() &&
                data1.getWalkDistanceGoal() == data2.getWalkDistanceGoal() &&
                data1.getRunDistanceGoal() == data2.getRunDistanceGoal() &&
                data1.getRunDurationGoal() == data2.getRunDurationGoal();
    }

    /**
     * Compares alarm slots 0 through 3 by their string form; data1's strings must be non-null.
     */
    public static boolean isTwoProfileAlarmPartSame(ProfileData data1, ProfileData data2) {
        return data1.getAlarmString(0).equals(data2.getAlarmString(0)) &&
                data1.getAlarmString(1).equals(data2.getAlarmString(1)) &&
                data1.getAlarmString(2).equals(data2.getAlarmString(2)) &&
                data1.getAlarmString(3).equals(data2.getAlarmString(3));
    }

    /**
     * checkUserExist uses this against a fresh ProfileData to tell whether the non-user profile
     * was ever edited.
     */
    public static boolean isTwoProfileAllPartsSame(ProfileData data1, ProfileData data2) {
        return isTwoProfileProfilePartSame(data1, data2) &&
                isTwoProfileGoalPartSame(data1, data2) &&
                isTwoProfileAlarmPartSame(data1, data2);
    }

    /**
     * For each group that differs, it marks the group dirty for the last connected MAC and pushes
     * that group at once if the device is connected. The dirty mark is set even when the push
     * happens.
     */
    private static void updateDataToDevice(ProfileData oldData, ProfileData newData) {
        if (!isTwoProfileProfilePartSame(oldData, newData)) {
            AppPref.setUserDataProfileDirty(AppPref.getLastMac(), true);
            if (BleManager.getConnected()) {
                BleManager.setUserDataProfile();
            }
        }
        if (!isTwoProfileGoalPartSame(oldData, newData)) {
            AppPref.setUserDataGoalDirty(AppPref.getLastMac(), true);
            if (BleManager.getConnected()) {
                BleManager.setUserDataGoal();
            }
        }

        if (!isTwoProfileAlarmPartSame(oldData, newData)) {
            AppPref.setUserDataAlarmDirty(AppPref.getLastMac(), true);
            if (BleManager.getConnected()) {
                BleManager.setUserDataAlarm();
            }
        }
    }

    /**
     * Returns 0 when there is nothing more to do (also when the database is unavailable, the
     * profile has no account id, or there is no token), 1 when the server's MAC does not match the
     * local pairing, and -1 when the server request failed.
     */
    private static int syncProfileWithServer() {
        ProfileData serverData = new ProfileData();
        ProfileData localData;
        ResourceServerResponse response;
        try {
            localData = getProfile();
            // The non-user profile has id 0, so only account rows with id 1 or more are synced.
            if (localData.getId() >= 1 && AppPref.getCurrentAccessToken() != null && !AppPref.getCurrentAccessToken().equals("")) {
                response =
                        HttpRequestManager.GetProfile(AppPref.getCurrentAccessToken());
                // A 400 from GetProfile leads to creating the server record from the local
                // profile; from here on, the result of that call decides the branch.
                if (response.getRequestResult() == 400) {
                    response = HttpRequestManager.AddUserToResource(AppPref.getCurrentAccessToken(), localData);
                }
                if (response.getRequestResult() == 0) {
                    shouldSyncWithServerWaitForNetwork = false;
                    serverData = response.getProfile();
                    // Newest timestamp wins. For example, server 200 and local 150 means the
                    // server copy overwrites the local row; server 150 and local 200 queues an
                    // upload; equal stamps do neither.
                    if (serverData.getLastupdatetime() > localData.getLastupdatetime()) {
                        ProfileDataSQLiteHelper profileDataSQLiteHelper = GlanceApp.get().getProfileSQLiteHelper();
                        // prepareForLocalDb receives localData before the server copy replaces the
                        // local row.
                        serverData.prepareForLocalDb(localData);
                        profileDataSQLiteHelper.insertOrUpdateProfileData(serverData);
                        // The weight log is updated without calling back into setProfile. Its
                        // timestamp is converted from seconds to milliseconds.
                        if (WeightManager.getWeight() != serverData.getWeight()) {
                            WeightManager.setWeightWithoutUpdateProfile(serverData.getWeight(), serverData.getLastupdatetime() * 1000L);
                        }
                        String serverMac = serverData.getMac();
                        if (serverMac == null) {
                            serverMac = "";
                        }
                        // The paired list is copied with ArrayList.clone, and a missing list
                        // becomes empty so the checks below need no null handling.
                        ArrayList<String> localMac = AppPref.getPairedDevices() == null ? null : (ArrayList<String>) AppPref.getPairedDevices().clone();
                        if (localMac == null) {
                            localMac = new ArrayList<String>();
                        }
                        if (!regUserDisableAlignMac) {
                            // The pairing counts as aligned when both sides are empty, or when the
                            // server MAC is in the local list. For example, server "" with local
                            // [] is aligned and nothing is sent; server "X" with local [] returns
                            // 1. The device is updated only when the server MAC is non-empty.
                            if (((serverMac.equals("") && localMac.size() == 0) || (!serverMac.equals("") && localMac.contains(serverMac)))) {
                                if (!serverMac.equals("")) {
                                    updateDataToDevice(localData, serverData);
                                }
                            } else {
                                // Server device differs from the locally paired one
                                return 1;
                            }
                        } else {
                            // One-shot skip armed by checkUserExist: alignment is bypassed for
                            // this sync only.
                            regUserDisableAlignMac = false;
                        }
                    } else if (serverData.getLastupdatetime() < localData.getLastupdatetime()) {
                        // Queued without delay and without removing pending messages; the handler
                        // uploads a fresh getProfile result, not this object.
                        final Message msg = new Message();
                        msg.what = UPDATE_PROFILE_CODE;
                        msg.obj = localData;
                        mHandler.sendMessage(msg);
                    }
                } else {
                    // Any result other than 0 marks a retry as needed, and -1 makes syncWithServer
                    // skip the professional list.
                    setShouldSyncWithServerWaitForNetwork(true);
                    return -1;
                }
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Stores the server's professional list under the current user id. A failed request or an
     * unavailable database leaves the stored list untouched.
     */
    private static void syncProfessionalProfileWithServer() {
        ProfileData localData;
        ResourceServerResponse response;
        try {
            localData = getProfile();
            if (localData.getId() >= 1 && AppPref.getCurrentAccessToken() != null && !AppPref.getCurrentAccessToken().equals("")) {
                response =
                        HttpRequestManager.getProfessionalProfile(AppPref.getCurrentAccessToken());
                if (response.getRequestResult() == 0) {
                    ArrayList<ProfessionalProfileData> proList = response.getProfessionalData(AppPref.getCurrentUserId());
                    GlanceApp.get().getProfessionalProfileDbHelper().insertOrUpdateProfessional(AppPref.getCurrentUserId(), proList);
                }
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

   /**
    * The professional list is also fetched on result 1, since only -1 stops it.
    */
   private static int syncWithServer() {
        int result = syncProfileWithServer();
        if (result >= 0) {
            syncProfessionalProfileWithServer();
        }
        return result;
    }

    /**
     * Schedules the next run 600000 ms (10 minutes) later and then syncs now. When that message
     * fires it calls this method again, so syncing repeats every 10 minutes until
     * stopThingsWhenAppGoToBackGround removes the message.
     */
    public static void syncServerDataInAsyncTask() {
        if (mHandler.hasMessages(SYNC_PROFILE_CODE)) {
            mHandler.removeMessages(SYNC_PROFILE_CODE);
        }
        final Message msg = Message.obtain();
        msg.what = SYNC_PROFILE_CODE;
        mHandler.sendMessageDelayed(msg, SYNC_PROFILE_AUTOMATICALLY_TIMEOUT);
        SyncServerDataCustomAsyncTask asyncTask = new SyncServerDataCustomAsyncTask((Activity) MasterActivity.getCurrentInstance());
        // SERIAL_EXECUTOR queues this behind other serially executed tasks, so overlapping calls
        // run one at a time.
        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * The non-user profile is the row with id 0.
     */
    public static ProfileData getNonUserProfile() throws DBNotAvailableException {
        return getProfile(0);
    }

    /**
     * Uses the current user's row when logged in and that row exists, otherwise the id-0 row. It
     * never returns null, because getProfile(int) substitutes a new ProfileData. Via
     * ifCurrentUserExist it can also trigger logout.
     */
    public static ProfileData getProfile() throws DBNotAvailableException {
        ProfileData localData;
        if (ifCurrentUserExist()) {
            if (getProfileByEmail(AppPref.getCurrentUserEmail()) != null) {
                localData = getProfileByEmail(AppPref.getCurrentUserEmail());
            } else {
                localData = getNonUserProfile();
            }
        } else {
            localData = getNonUserProfile();
        }
        return localData;
    }

    /**
     * A missing row yields a new default ProfileData, so callers that change it and pass it to
     * setProfile cause it to be inserted.
     */
    public static ProfileData getProfile(int userID) throws DBNotAvailableException {
        ProfileDataSQLiteHelper profileDataSQLiteHelper = GlanceApp.get().getProfileSQLiteHelper();
        ProfileData profileData = profileDataSQLiteHelper.getProfileData(userID);
        if (profileData == null){
            profileData = new ProfileData();
        }
        return profileData;
    }

    public static ArrayList<ProfessionalProfileData> getInvitingProfessional() throws DBNotAvailableException {
        return GlanceApp.get().getProfessionalProfileDbHelper().getInvitation(AppPref.getCurrentUserId());
    }

    public static void updateProfessionalBindingState(String profLoginId, boolean isBinded) throws DBNotAvailableException{
        GlanceApp.get().getProfessionalProfileDbHelper().updateProfessionalBindingState(profLoginId, AppPref.getCurrentUserId(), isBinded);
    }

    /**
     * Unlike getProfile this returns null when no row has the e-mail; callers check for that.
     */
    public static ProfileData getProfileByEmail(String email) throws DBNotAvailableException {
        ProfileDataSQLiteHelper profileDataSQLiteHelper = GlanceApp.get().getProfileSQLiteHelper();
        ProfileData data = profileDataSQLiteHelper.getProfileDataByEmail(email);
        return data;
    }

    public static void getGenderFromDevice() {
        getGenderFromDevice(null);
    }

    /**
     * Same rule as getHeightFromDevice: the callback is kept only when the BLE service is ready.
     */
    public static void getGenderFromDevice(CallBack cb) {
        AppLog.d("getGenderFromDevice Start Get Profile");
        if (BleManager.isServiceReady()) {
            mCb = cb;
        }
    }

    /**
     * Like the other device setters, it records the chain flag only while connected.
     */
    public static void setGenderToDevice(int value, boolean isGetDataAfterSetProfile) {
        if (BleManager.getConnected())
        {
            ProfileManager.isGetDataAfterSetProfile = isGetDataAfterSetProfile;
        }
    }

    /**
     * A value of 1 is stored as "M"; every other value, including 0, is stored as "F".
     */
    public static void setGenderToProfile(int value) {
        try {
            setProfile(getProfile().setGender(value == 1 ? "M" : "F"));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }

    }

    /**
     * On success with the flag false, the chain moves on to age. onSyncAge sends age with the flag
     * true, so the age response ends the chain.
     */
    public static void onSetGenderResponseReceived(Intent intent) {
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_GENDER_RESULT");
        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("Set Profile: Success");

            if(isGetDataAfterSetProfile) {
                isGetDataAfterSetProfile = false;
            } else {
                onSyncAge();
            }
        } else {
            AppLog.d("Set Profile fail with code:" + success);
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_error_set_profile_fail) + " " + success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The gender extra defaults to -1 and is used only on ERROR_NONE, where 1 maps to "M" and
     * anything else to "F".
     */
    public static void onGetGenderResponseReceived(Intent intent) {
        int value = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_GENDER", -1);
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("onGetGenderResponseReceived Get Profile: " + value);
            try {
                setProfile(getProfile().setGender(value == 1 ? "M" : "F"));
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
        } else {
            AppLog.d("onGetGenderResponseReceived Get Profile: Fail with code " + success);
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_error_get_profile_fail) + " " + success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Passes true so that onSetAgeResponseReceived clears the flag and the chain ends after age.
     */
    private static void onSyncAge() {
        setAgeToDevice(getAgeFromProfile(), true);
    }

    public static void setAgeToDevice(int value, boolean isGetDataAfterSetProfile) {
        if (BleManager.getConnected())
        {
            ProfileManager.isGetDataAfterSetProfile = isGetDataAfterSetProfile;
        }
    }

    public static void setAgeGoalToProfile(int age) {
        try {
            setProfile(getProfile().setAge(age));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static void setDobToProfile(String dob) {
        try {
            setProfile(getProfile().setDob(dob));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
            AppLog.e(e.toString());
        }
    }





    /**
     * A successful age write clears the chain flag if set; failure only shows a toast with the
     * error code.
     */
    public static void onSetAgeResponseReceived(Intent intent) {
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_AGE_RESULT");
        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("onSetAgeResponseReceived Set Profile: Success");
            if (isGetDataAfterSetProfile) {
                isGetDataAfterSetProfile = false;
            }
        } else {
            AppLog.d("onSetAgeResponseReceived Set Profile fail with code:" + success);
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_error_get_profile_fail) + " " + success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The age read from the device is only logged; the profile is not changed here.
     */
    public static void onGetAgeResponseReceived(Intent intent) {
        int value = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_AGE", -1);
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("onGetAgeResponseReceived Get Profile: " + value);
        } else {
            AppLog.d("onGetAgeResponseReceived Get Profile: Fail with code " + success);
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_error_get_profile_fail) + " " + success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void getStepGoalFromDevice() {
        getStepGoalFromDevice(null);
    }

    public static void getStepGoalFromDevice(CallBack cb) {
        AppLog.d("getStepGoalFromDevice Start Get Profile");
        if (BleManager.isServiceReady()) {
            mCb = cb;
        }
    }

    public static void setStepGoalToDevice(int value, boolean isGetDataAfterSetProfile) {
        if (BleManager.getConnected())
        {
            ProfileManager.isGetDataAfterSetProfile = isGetDataAfterSetProfile;
        }
    }

    /**
     * On success with the flag false, the chain continues from step goal to gender.
     */
    public static void onSetStepGoalResponseReceived(Intent intent) {
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_SET_STEP_GOAL_RESULT");
        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("onSetStepGoalResponseReceived Set Profile: Success");

            if(isGetDataAfterSetProfile) {
                isGetDataAfterSetProfile = false;
            } else {
                onSyncGender();
            }
        } else {
            AppLog.d("onSetStepGoalResponseReceived Set Profile fail with code:" + success);
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_error_set_profile_fail) + " " + success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On success it clears the request preference, so the next onSyncStepGoal pushes instead of
     * reading. It then stores the device value and continues to gender even if the database write
     * failed.
     */
    public static void onGetStepGoalResponseReceived(Intent intent) {
        int value = intent.getIntExtra("com.ralvinor.bleframework.EXTRA_STEP_GOAL", -1);
        GlanceStatus.ErrorResponse success = (GlanceStatus.ErrorResponse) intent.getSerializableExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT");
        if (success == GlanceStatus.ErrorResponse.ERROR_NONE) {
            AppLog.d("onGetStepGoalResponseReceived Get Profile: " + value);
            AppPref.setRequestStepGoalFromDevice(false);

            try {
                setProfile(getProfile().setStepGoal(value));
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
            onSyncGender();
        } else {
            AppLog.d("onGetStepGoalResponseReceived Get Profile: Fail with code " + success);
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.toast_error_get_profile_fail) + " " + success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads gender from the device when the preference asks; otherwise it pushes the profile
     * value, true becoming 1, with the flag false so the age step follows.
     */
    private static void onSyncGender() {
        if (AppPref.getRequestGenderFromDevice()) {
            getGenderFromDevice();
        } else {
            boolean gender = getGenderFromProfile();
            setGenderToDevice(gender ? 1 : 0, false);

        }
    }

    /**
     * Expects three space-separated tokens: a full month name, then two numbers. It passes dob[2],
     * a zero-based month and dob[1] to TimeHelper.getAge. For example, "March 5 1990" passes 1990,
     * 2, 5. A month value of 0 stays 0. A different token count or a computed age outside 5 to 99
     * gives 25. Non-numeric tokens throw NumberFormatException.
     */
    public static int getAgeFromDob(String strBirth) {
        String[] dob = strBirth.split(" ");
        int defaultMonth = 0;
        int age = 25;
        if (dob.length == 3) {
            int month = TimeHelper.convertMonthFullNameToInt(dob[0]);
            int dbAge = TimeHelper.getAge(Integer.parseInt(dob[2]), month != 0 ? month - 1 : defaultMonth, Integer.parseInt(dob[1]));
            if (dbAge < 5| dbAge > 99)
            {
                age = 25;
            }
            else
            {
                age  = dbAge ;
            }
        }
        return age;
    }

    /**
     * Returns 25 when the database is unavailable; otherwise whatever getAgeFromDob derives,
     * itself 25 for unusable dates.
     */
    public static int getAgeFromProfile() {
        int age = 25;
        try {
            String strBirth = getProfile().getDob();
            age = getAgeFromDob(strBirth);
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return age;
    }

    /**
     * 18000 is returned only when the database is unavailable.
     */
    public static int getHeightFromProfile() {
        int height = 18000;
        try {
           height = getProfile().getHeight();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return height;
    }

    /**
     * Defaults to true (male) when the database is unavailable; a stored gender other than "M"
     * gives false.
     */
    public static boolean getGenderFromProfile() {
        boolean gender = "M".equals("M");
        try {
            gender= getProfile().getGender().equals("M");
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return gender;
    }

    /**
     * Checks only the local database, not the server.
     */
    public static boolean isUserExist(String username) {
        boolean isExist = false;
        try {
            if (getProfileByEmail(username) != null) {
                isExist = true;
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return isExist;
    }

    /**
     * Returns 0 on success, -2 for token result 600, -4 for token result 601 or profile result
     * 601, -5 for token result 105, -1 for any other token failure, and -3 when the profile step
     * fails. The tokens are saved before the profile step, so getProfile-based calls inside
     * already see the new user.
     */
    public static int login(String username, String password) {
        int loginResult = -4;
        OAuthServerResponse login_result = HttpRequestManager.GetToken(username, password);
        if (login_result.getRequestResult() == 0) {
            AppPref.setCurrentUser(username, -1, login_result.getAccessToken(), login_result.getRefreshToken());
            try {
                ProfileData data = getProfileByEmail(username);
                if (data == null) {
                    ProfileDataSQLiteHelper profileDataSQLiteHelper = GlanceApp.get().getProfileSQLiteHelper();
                    ProfileData serverData = new ProfileData();
                    ResourceServerResponse response = HttpRequestManager.GetProfile(login_result.getAccessToken());
                    // Result 600 sets the retry flag; since the response is then not 0, the check
                    // below returns -3.
                    if (response.getRequestResult() == 600)
                    {
                        setShouldSyncWithServerWaitForNetwork(true);
                    }
                    else if (response.getRequestResult() == 400)
                    {
                        serverData.setEmail(username);
                        serverData.setPw(password);
                        response = HttpRequestManager.AddUserToResource(login_result.getAccessToken(), serverData);
                    } else if (response.getRequestResult() == 601){
                        return loginResult;
                    } else if ( response.getRequestResult() == 0 ) {
                        serverData = response.getProfile();
                    }
                    if (response.getRequestResult() == 0) {
                        // The new local id is one past the largest stored id. For example, a last
                        // id of 4 gives 5. The server copy is stored under that id.
                        serverData.setId(newUserDataToDb(username, password).getId());
                        profileDataSQLiteHelper.insertOrUpdateProfileData(serverData);
                        AppPref.setCurrentUserId(serverData.getId());
                        if (serverData.getWeight() != WeightManager.getWeight()) {
                            WeightManager.setWeightWithoutUpdateProfile(serverData.getWeight(), serverData.getLastupdatetime() * 1000L);
                        }
                    } else {
                        return -3;
                    }
                } else {
                    // Known locally: the stored id is reused and a full server sync runs
                    // synchronously on the calling thread.
                    AppPref.setCurrentUserId(data.getId());
                    syncWithServer();
                }
                // Reached for both new and known users. Any exception in the profile step, not
                // only DBNotAvailableException, returns -3.
                AppPref.setIsSyncServerAfterLogin(true);
                SyncLogToServerManager.syncSportLogWithServerInAsyncTask();
            } catch (Exception e) {
                e.printStackTrace();
                return -3;
            }
            loginResult = 0;
        } else if (login_result.getRequestResult() == 600) {
            loginResult = -2;
        } else if (login_result.getRequestResult() == 601) {
            loginResult = -4;
        } else if (login_result.getRequestResult() == 105) {
            loginResult = -5;
        } else {
            loginResult = -1;
        }
        return loginResult;
    }

    /**
     * The token is revoked only for a complete session. The device is disconnected and unpaired,
     * then LoginActivity is started on a cleared task and the current activity finished, so
     * MasterActivity.getCurrentInstance must be non-null.
     */
    public static void logout() {
        AppPref.setIsOldUser(false);
        if (ifCurrentUserExist()) {
            HttpRequestManager.RevokeToken(AppPref.getCurrentAccessToken(), AppPref.getCurrentRefreshToken());
        }


        if (BleManager.getConnected() && BleManager.isServiceReady())
        {
            BleManager.disconnect();
        }
        PairDeviceManager.removePairedDevice();

        Intent intent = new Intent(MasterActivity.getCurrentInstance(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MasterActivity.getCurrentInstance().startActivity(intent);
        ((MasterActivity) MasterActivity.getCurrentInstance()).finish();
    }

    /**
     * Builds the profile in memory only, with the next id after the last stored one; nothing is
     * written here, and callers insert or reuse the id.
     */
    private static ProfileData newUserDataToDb(String username, String password) throws DBNotAvailableException {
        ProfileData data = new ProfileData();
        data.setId(getLastProfileId() + 1);
        data.setEmail(username);
        data.setPw(password);
        return data;
    }

    /**
     * Returns -2 without a username, -1 for OAuth result 601 or a database failure, -3 for result
     * 600, and 0 otherwise. Any other OAuth result, not only 0, takes the registration path.
     */
    public static int regUser() {
        int regResult = -1;
        AppPref.setIsOldUser(true);
        if (mUsername == null || mUsername.length() == 0) {
            return -2;
        }
        OAuthServerResponse response = HttpRequestManager.UserRegistrationToOAuth(mUsername, mMd5pw);
        if (response.getRequestResult() == 601){
            return regResult;
        }
        if (response.getRequestResult() == 600) {
            regResult = -3;
        } else {
            try {
                AppPref.setCurrentUser(mUsername, -1, response.getAccessToken(), response.getRefreshToken());
                ProfileData localData = getProfileByEmail(mUsername);
                ConSleepDataSQLiteHelper conSleepDataSQLiteHelper = GlanceApp.get().getConSleepDbHelper();
                ProRunDataSQLiteHelper proRunDataSQLiteHelper = GlanceApp.get().getProRunDbHelper();
                SportDataSQLiteHelper sportDataSQLiteHelper = GlanceApp.get().getSportDbHelper();
                WeightDataSQLiteHelper weightDataSQLiteHelper = GlanceApp.get().getWeightDbHelper();
                // A local row for this e-mail with a non-zero id is reused, and earlier logs are
                // migrated to it with migrateOldLogToSpecificAccount. The weight migration takes
                // its id from getProfile, which resolves to this same row now that the user is
                // set.
                if (localData != null && localData.getId() != 0) {
                    AppPref.setCurrentUserId(localData.getId());
                    HttpRequestManager.AddUserToResource(response.getAccessToken(), localData);
                    conSleepDataSQLiteHelper.migrateOldLogToSpecificAccount(localData.getId());
                    proRunDataSQLiteHelper.migrateOldLogToSpecificAccount(localData.getId());
                    sportDataSQLiteHelper.migrateOldLogToSpecificAccount(localData.getId());
                    weightDataSQLiteHelper.migrateOldLogToSpecificAccount(getProfile().getId());
                } else {
                    ProfileDataSQLiteHelper profileDataSQLiteHelper = GlanceApp.get().getProfileSQLiteHelper();
                    // Uses the draft from checkUserExist, so mRegProfile must be non-null here. It
                    // receives the next free id, for example 5 after a last id of 4.
                    localData = mRegProfile.setId(newUserDataToDb(mUsername, mMd5pw).getId());
                    AppPref.setCurrentUserId(localData.getId());
                    // Logs owned by id 0 move to the new account only when checkUserExist returned
                    // 1.
                    if (mRegTakesNonUserLog) {
                        conSleepDataSQLiteHelper.migrateNonUserLogToSpecificAccount(localData.getId());
                        proRunDataSQLiteHelper.migrateNonUserLogToSpecificAccount(localData.getId());
                        sportDataSQLiteHelper.migrateNonUserLogToSpecificAccount(localData.getId());
                        weightDataSQLiteHelper.migrateNonUserLogToSpecificAccount(localData.getId());
                    }
                    localData.setEmail(mUsername);
                    localData.setPw(mMd5pw);
                    // The draft is stored with a fresh timestamp, and its weight is logged at the
                    // same instant, in milliseconds.
                    profileDataSQLiteHelper.insertOrUpdateProfileData(localData.setLastupdatetime((int) (System.currentTimeMillis() / 1000)));
                    WeightManager.setWeightWithoutUpdateProfile(localData.getWeight(), localData.getLastupdatetime() * 1000L);
                }
                // Runs for both branches, so the server receives the final local profile; its
                // result does not affect the return value.
                HttpRequestManager.AddUserToResource(response.getAccessToken(), localData);
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
                return regResult;
            }
            // Registration state is cleared only on success, so a failed regUser can be retried
            // with the same credentials.
            removeRegistrationInfo();
            regResult = 0;
        }
        return regResult;
    }

    /**
     * After this, isInRegistrationFlow is false and setters write to the database again.
     */
    public static void removeRegistrationInfo() {
        mMd5pw = null;
        mUsername = null;
        mRegProfile = null;
    }

    /**
     * Returns -1 when no registration username is set or no local row has it.
     */
    public static int getRegisteringUserId() {
        int id = -1;
        if (mUsername != null && mUsername.length() > 0) {
            try {
                ProfileData data = getProfileByEmail(mUsername);
                if (data != null) {
                    id = data.getId();
                }
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * True when the id-0 user has any pro-run, sport or sleep record. If the database fails
     * partway, whatever was found before the failure is returned.
     */
    private static boolean isNonUserHasLog() {

        boolean result = false;
        try {
            getNonUserProfile().getMac();
            result = result | ( GlanceApp.get().getProRunDbHelper().getProRunData(0).size() > 0);
            result = result | ( GlanceApp.get().getSportDbHelper().getAllSportDatas(0).size() > 0);
            result = result | ( GlanceApp.get().getConSleepDbHelper().getSleepData(0).size() > 0);
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns -1 for server result 101. On 0: returns 0 if a local account row exists, 1 if the
     * non-user profile has edits or logs to carry over, and 2 if it has neither. Returns -3 for
     * 600, -4 for 601, and -2 for a database failure or any other result. Registration fields are
     * reset first in every case.
     */
    public static int checkUserExist(String username, String password) {
        int checkResult = 0;
        mUsername = username;
        mMd5pw = password;
        mRegProfile = new ProfileData();
        mRegTakesNonUserLog = false;
        OAuthServerResponse response = HttpRequestManager.CheckUserExist(username);
        if (response.getRequestResult() == 101) {
            return -1;
        } else if (response.getRequestResult() == 0){
            try {
                // Arms the one-shot skip of MAC alignment for the next sync in which the server
                // copy is newer.
                regUserDisableAlignMac = true;
                ProfileData localData = getProfileByEmail(username);
                if (localData != null && localData.getId() != 0) {
                    return checkResult;
                }
                else
                {
                    // With no row for this e-mail, the id-0 profile is examined instead.
                    if (localData == null)
                    {
                        localData = getProfile(0);
                    }
                    // The final else covers a loaded profile whose id is not 0.
                    if (localData != null && localData.getId() == 0) {
                        // An id-0 profile identical to a fresh default and with no logs has
                        // nothing to carry over (2); anything else is migrated on registration
                        // (1).
                        if (isTwoProfileAllPartsSame(localData, new ProfileData()) && !isNonUserHasLog()) {
                            return 2;
                        } else {
                            mRegTakesNonUserLog = true;
                            return 1;
                        }
                    } else {
                        return 2;
                    }
                }
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
            checkResult  = -2;
        } else if (response.getRequestResult() == 600) {
            return -3;
        } else if (response.getRequestResult() == 601){
            checkResult = -4;
        } else {
            checkResult = -2;
        }
        return  checkResult;
    }



    /**
     * The largest id in the profile table; newUserDataToDb adds one to it.
     */
    public static int getLastProfileId() throws DBNotAvailableException {
        ProfileDataSQLiteHelper profileDataSQLiteHelper = GlanceApp.get().getProfileSQLiteHelper();
        return  profileDataSQLiteHelper.getLastProfileId();
    }

    /**
     * Falls back to "Glance" only when the database is unavailable.
     */
    public static String getUserName() {
        String user_name;
        try {
            user_name = getProfile().getUser_name();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
            user_name = "Glance";
        }

        return user_name;
    }

    /**
     * Like the other getters below, the literal is returned only when the database is unavailable;
     * otherwise the stored value is returned even if unset.
     */
    public static int getGoalFromProfile() {
        int caloriesGoal = 2200;
        try {
            caloriesGoal = getProfile().getCaloriesGoal();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return caloriesGoal;
    }

    /**
     * Like the other single-field setters, it does a read-change-write through setProfile, so each
     * call restamps the row and restarts the 500 ms upload debounce.
     */
    public static void  setCaloriesGoalToProfile(int caloriesGoal) {
        try {
            setProfile(getProfile().setCaloriesGoal(caloriesGoal));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static int getWeightGoalFromProfile() {
        int weightGoal = 7500;
        try {
            weightGoal = getProfile().getWeighGoal();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return weightGoal;
    }

    public static void  setHeightGoalToProfile(int height) {
        try {
            setProfile(getProfile().setHeight(height));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static void  setWeightGoalToProfile(int weight) {
        try {
            setProfile(getProfile().setWeighGoal(weight));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static int getStepGoalFromProfile() {
        int stepGoal = 8000;
        try {
            stepGoal = getProfile().getStepGoal();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return stepGoal;
    }

    public static void setStepGoalToProfile(int stepGoal) {
        try {
            setProfile(getProfile().setStepGoal(stepGoal));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static int getUserIdFromProfile() {
        int userId = 0;
        try {
            userId = (getProfile().getId());
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return userId;
    }

    public static void setUnitMetricToProfile(boolean isMetric) {
        try {
            setProfile(getProfile().setIsMetric(isMetric));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static boolean getUnitMetricFromProfile() {
        boolean isMetric = true;
        try {
            isMetric = getProfile().isMetric();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return isMetric;
    }

    public static void set12HToProfile(boolean is12H) {
        try {
            setProfile(getProfile().setIs12H(is12H));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static boolean get12HFromProfile() {
        boolean is12H = true;
        try {
            is12H = getProfile().is12H();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return is12H;
    }

    /**
     * Writes a default ProfileData directly, without setProfile, so nothing is restamped or
     * uploaded. The weight is reset to 7500 only when it differs, which avoids an extra weight
     * entry.
     */
    public static void  resetDefaultUser() {
        try {
            ProfileDataSQLiteHelper profileDataSQLiteHelper = GlanceApp.get().getProfileSQLiteHelper();
            profileDataSQLiteHelper.insertOrUpdateProfileData(new ProfileData());
            // Reset through WeightManager.setWeight, not setWeightWithoutUpdateProfile.
            if (WeightManager.getWeight() != 7500) {
                WeightManager.setWeight(7500);
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static int getMainGoalFromProfile() {
        int mainGoal = 0;
        try {
            mainGoal = getProfile().getMainGoal();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return mainGoal;
    }

    public static void setMainGoalToProfile(int value) {
        try {
            setProfile(getProfile().setMainGoal(value));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static int getWalkDistanceGoalFromProfile() {
        int value = 3000;
        try {
            value = getProfile().getWalkDistanceGoal();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void setWalkDistanceGoalFromProfile(int value) {
        try {
            setProfile(getProfile().setWalkDistanceGoal(value));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static int getWalkDurationGoalFromProfile() {
        int value = 30;
        try {
            value = getProfile().getWalkDurationGoal();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void setWalkDurationGoalFromProfile(int value) {
        try {
            setProfile(getProfile().setWalkDurationGoal(value));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static int getRunDistanceGoalFromProfile() {
        int value = 5000;
        try {
            value = getProfile().getRunDistanceGoal();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void setRunDistanceGoalFromProfile(int value) {
        try {
            setProfile(getProfile().setRunDistanceGoal(value));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static int getRunDurationGoalFromProfile() {
        int value = 30;
        try {
            value = getProfile().getRunDurationGoal();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void setRunDurationGoalFromProfile(int value) {
        try {
            setProfile(getProfile().setRunDurationGoal(value));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    // value[0] is the goal type, value[1] the goal value
    public static void updateActivityGoalFromDevice(int[] value) {
        // Goal types 0 to 5 map to calories, steps, walk distance, walk duration, run distance and
        // run duration. For example, {1, 9000} sets the step goal to 9000. Other types, null, or
        // arrays not of length 2 are ignored.
        if (value != null && value.length == 2) {
            try {
                switch (value[0]) {
                    case 0:
                        setProfile(getProfile().setCaloriesGoal(value[1]));
                        break;
                    case 1:
                        setProfile(getProfile().setStepGoal(value[1]));
                        break;
                    case 2:
                        setProfile(getProfile().setWalkDistanceGoal(value[1]));
                        break;
                    case 3:
                        setProfile(getProfile().setWalkDurationGoal(value[1]));
                        break;
                    case 4:
                        setProfile(getProfile().setRunDistanceGoal(value[1]));
                        break;
                    case 5:
                        setProfile(getProfile().setRunDurationGoal(value[1]));
                        break;
                }
            } catch (DBNotAvailableException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only ERROR_NONE is processed. Each of the device's four alarms becomes {hour, minute,
     * second, enable as 1 or 0, slot} and is saved to slots 0 to 3. Each save is its own
     * setProfile, and the debounce folds the four into one upload.
     */
    public static void setAlarm(GlanceStatus.ErrorResponse error, GlanceStatus.AlarmResult result) {
            if (error == GlanceStatus.ErrorResponse.ERROR_NONE) {
                int[] alarm = {0, 0, 0, 0, 0};
                alarm[0] = result.getAlarm1().getHour();
                alarm[1] = result.getAlarm1().getMin();
                alarm[2] = result.getAlarm1().getSecond();
                alarm[3] = result.getAlarm1().getEnable() ? 1 : 0;
                alarm[4] = 0;
                try {
                    setProfile(getProfile().setAlarm(alarm[4], alarm));
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                }

                int[] alarm1 = {0, 0, 0, 0, 0};
                alarm1[0] = result.getAlarm2().getHour();
                alarm1[1] = result.getAlarm2().getMin();
                alarm1[2] = result.getAlarm2().getSecond();
                alarm1[3] = result.getAlarm2().getEnable() ? 1 : 0;
                alarm1[4] = 1;
                try {
                    setProfile(getProfile().setAlarm(alarm1[4], alarm1));
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                }

                int[] alarm2 = {0, 0, 0, 0, 0};
                alarm2[0] = result.getAlarm3().getHour();
                alarm2[1] = result.getAlarm3().getMin();
                alarm2[2] = result.getAlarm3().getSecond();
                alarm2[3] = result.getAlarm3().getEnable() ? 1 : 0;
                alarm2[4] = 2;
                try {
                    setProfile(getProfile().setAlarm(alarm2[4], alarm2));
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                }

                int[] alarm3 = {0, 0, 0, 0, 0};
                alarm3[0] = result.getAlarm4().getHour();
                alarm3[1] = result.getAlarm4().getMin();
                alarm3[2] = result.getAlarm4().getSecond();
                alarm3[3] = result.getAlarm4().getEnable() ? 1 : 0;
                alarm3[4] = 3;
                try {
                    setProfile(getProfile().setAlarm(alarm3[4], alarm3));
                } catch (DBNotAvailableException e) {
                    e.printStackTrace();
                }

            }
    }

    /**
     * Returns a list with a single alarm for the slot, or an empty list when the database is
     * unavailable.
     */
    public static ArrayList<Alarm> getAlarm(int index) {
        ArrayList<Alarm> mAlarms = new ArrayList<>();
        Alarm alarm = new Alarm();
        try {
            int[] alarmArray = getProfile().getAlarm(index);
            alarm.setmHour(alarmArray[0]);
            alarm.setmMin(alarmArray[1]);
            alarm.setmSecond(alarmArray[2]);
            alarm.setmEnable( alarmArray[3] == 1 ? true : false);
            alarm.setmIndex(alarmArray[4]);
            mAlarms.add(alarm);
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return mAlarms;
    }

    /**
     * The alarm's own index chooses the profile slot it overwrites.
     */
    public static void setAlarmToProfile(Alarm alarm) {
        try {
            int[] alarmArray = {0, 0, 0, 0, 0};
            alarmArray[0] = alarm.getmHour();
            alarmArray[1] = alarm.getmMin();
            alarmArray[2] = alarm.getmSecond();
            alarmArray[3] = alarm.getmEnable() ? 1 : 0;
            alarmArray[4] = alarm.getmIndex();
            setProfile(getProfile().setAlarm(alarmArray[4], alarmArray));
        } catch (DBNotAvailableException ex) {
            AppLog.e(ex.toString());
        }
    }

    public static boolean getIsEnableWristAriseFromProfile() {
        boolean value = true;
        try {
            value = getProfile().isEnableWristArise();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void setIsEnableWristAriseToProfile(boolean value) {
        try {
            setProfile(getProfile().setisEnableWristArise(value));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static boolean getProRunAutoDetectOnFromProfile() {
        boolean value = true;
        try {
            value = getProfile().isProRunAutoDetectOn();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void setProRunAutoDetectOnToProfile(boolean value) {
        try {
            setProfile(getProfile().setIsProRunAutoDetectOn(value));
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    public static String getMacFromProfile() {
        String value = "";
        try {
            value = getProfile().getMac();
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * During registration only the draft changes. Otherwise the profile is written only when the
     * MAC really changes (or was null), so an unchanged MAC schedules no upload.
     */
    public static void setMacToProfile(String value) {
        try {
            if (mRegProfile != null) {
                mRegProfile.setMac(value);
            } else {
                ProfileData data = getProfile();
                if (data.getMac() == null || !data.getMac().equals(value)) {
                    setProfile(data.setMac(value));
                }
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Interval between automatic server syncs: 600000 ms is 10 minutes.
     */
    private static final long SYNC_PROFILE_AUTOMATICALLY_TIMEOUT = 600000L;
    /**
     * Debounce delay in milliseconds before a changed profile is uploaded.
     */
    private static final int UPDATE_PROFILE_TIME = 500;
    private static final int UPDATE_PROFILE_CODE = 0;
    private static final int SYNC_PROFILE_CODE = 1;

    /**
     * Bound to the main looper, so uploads start and periodic syncs are rescheduled on the UI
     * thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The upload happens only when the stored profile's e-mail equals the logged-in
                // e-mail and is non-empty, so the id-0 profile is never sent. The upload carries a
                // fresh getProfile result.
                case UPDATE_PROFILE_CODE:
                    try {
                        String currentEmail = AppPref.getCurrentUserEmail();
                        if (currentEmail == null) {
                            currentEmail = "";
                        }
                        String profileEmail = getProfile().getEmail();
                        if (profileEmail == null) {
                            profileEmail = "";
                        }
                        if (currentEmail.equals(profileEmail) && currentEmail.length() > 0) {
                            UpdateUserProfileAsync async = new UpdateUserProfileAsync((Activity) MasterActivity.getCurrentInstance());
                            async.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, getProfile());
                        }
                    } catch (DBNotAvailableException e) {
                        e.printStackTrace();
                    }
                    break;
                case SYNC_PROFILE_CODE:
                    syncServerDataInAsyncTask();
                    break;

            }
        }
    };

    /**
     * Removes only the periodic sync; a pending debounced profile upload is still delivered.
     */
    public static void stopThingsWhenAppGoToBackGround() {
        if (mHandler.hasMessages(SYNC_PROFILE_CODE)) {
            mHandler.removeMessages(SYNC_PROFILE_CODE);
        }
    }

    /**
     * Runs syncWithServer off the UI thread and applies its result on the UI thread.
     */
    private static class SyncServerDataCustomAsyncTask extends AsyncTask<Void, Void, Integer> {
        public SyncServerDataCustomAsyncTask(Activity activity) {
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int result = syncWithServer();
            // Sport logs are synced from here only while no device is connected.
            if (BleManager.getConnected() == false) {
                SyncLogToServerManager.syncSportLogWithServerInAsyncTask();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer aInt) {
            super.onPostExecute(aInt);
            if (aInt == -1) {
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                }
            } else if (aInt >= 0) {
                if (GlanceApp.sGetUserDataReceivedListener != null) {
                    GlanceApp.sGetUserDataReceivedListener.onGetUserDataGoalReceived(GlanceStatus.ErrorResponse.ERROR_NONE);
                    GlanceApp.sGetUserDataReceivedListener.onGetUserDataProfileReceived(GlanceStatus.ErrorResponse.ERROR_NONE);
                }
                // Result 1 means the server's MAC wins. The device is disconnected if connected,
                // otherwise scanning starts if idle. The paired list is then replaced by the
                // stored MAC, and the pending flag lets handleDeviceDisconnect switch screens.
                if (aInt == 1) {
                    try {
                        if (BleManager.isServiceReady() && BleManager.getConnected()) {
                            BleManager.disconnect();
                        } else if (!BleManager.getScanState()) {
                            BleManager.startScanningPeripheral(true);
                        }
                        PairDeviceManager.removePairedDevice();
                        String mac = getProfile().getMac();
                        if (mac != null && mac.length() > 0) {
                            PairDeviceManager.addPairedDevice(mac);
                        }
                        changeMacFromServerWaitForDisconnet = true;
                    } catch (DBNotAvailableException e) {
                        e.printStackTrace();
                    }
                }
                GlanceApp.get().syncProfileDone();
            }
        }
    }

    /**
     * Sends one profile to the server with the current token; a non-zero result code logs an
     * error, sets the retry flag and returns -1.
     */
    private static class UpdateUserProfileAsync
            extends CustomAsyncTask<ProfileData, Boolean, Integer> {
        public UpdateUserProfileAsync(Activity activity) {
            super(activity);
        }

        @Override
        protected Integer work(ProfileData... data) {
            Log.d("Alex count async","UpdateUserProfileAsync, work");
            ResourceServerResponse response =
                    HttpRequestManager.UpdateProfile(AppPref.getCurrentAccessToken(), data[0]);
            Integer result = 0;
            if (response.getRequestResult() != 0) {
                AppLog.e("Update profile failed, result code: " + response.getRequestResult());
                setShouldSyncWithServerWaitForNetwork(true);
                result = -1;
            }
            return result;
        }

        @Override
        protected void post(Integer aInt) {
            if (aInt == -1) {
            }
        }
    }
}
