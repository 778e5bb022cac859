/*
 * Application subclass that, at process start, sets up logging, crash reporting, preferences, the
 * data managers and one SQLite helper per data domain, each registered with a shared common helper
 * before that helper is initialised. It also holds app-wide static state: listener registries with
 * their lock objects, cached device firmware version numbers, the chosen app locale and a shared
 * progress dialog. Trigger methods call every registered listener on the caller's thread while
 * holding that list's lock. Foreground and background are tracked through activity callbacks: a
 * pause posts a delayed runnable and a resume cancels it. Entering the foreground starts the BLE
 * and network managers, and reaching the background stops scanning, timers, tracked async tasks
 * and the BLE link. The database getters throw DBNotAvailableException unless the helper's
 * database is open.
 */
package com.ralvinor.glance;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.activity.LandingActivity;
import com.ralvinor.glance.data.AlarmDataSQLiteHelper;
import com.ralvinor.glance.data.ConSleepDataSQLiteHelper;
import com.ralvinor.glance.data.DebugDataSQLiteHelper;
import com.ralvinor.glance.data.GlanceCommonSQLiteHelper;
import com.ralvinor.glance.data.PostureDataSQLiteHelper;
import com.ralvinor.glance.data.ProRunDataSQLiteHelper;
import com.ralvinor.glance.data.ProfessionalDataSQLiteHelper;
import com.ralvinor.glance.data.ProfileDataSQLiteHelper;
import com.ralvinor.glance.data.SleepDataSQLiteHelper;
import com.ralvinor.glance.data.SportDataSQLiteHelper;
import com.ralvinor.glance.data.WeightDataSQLiteHelper;
import com.ralvinor.glance.listener.BatteryLevelReceivedListener;
import com.ralvinor.glance.listener.CustomOnBackPressed;
import com.ralvinor.glance.listener.DevRecievedListener;
import com.ralvinor.glance.listener.GetAlarmReceivedListener;
import com.ralvinor.glance.listener.GetHeightReceivedListener;
import com.ralvinor.glance.listener.GetUserDataReceivedListener;
import com.ralvinor.glance.listener.GetWeightReceivedListener;
import com.ralvinor.glance.listener.GlanceButtonReceivedListener;
import com.ralvinor.glance.listener.InvalidSportCacheListener;
import com.ralvinor.glance.listener.OnSyncFinishListener;
import com.ralvinor.glance.listener.OnSyncWithServerListener;
import com.ralvinor.glance.listener.RscDataListener;
import com.ralvinor.glance.listener.RscMotionDataListener;
import com.ralvinor.glance.listener.ScanDeviceResultListener;
import com.ralvinor.glance.listener.SetAlarmReceivedListener;
import com.ralvinor.glance.listener.SetHeightReceivedListener;
import com.ralvinor.glance.listener.SetWeightReceivedListener;
import com.ralvinor.glance.listener.SettingListener;
import com.ralvinor.glance.listener.SyncProfileListener;
import com.ralvinor.glance.listener.UpdateConnectionStatusListener;
import com.ralvinor.glance.listener.UpdateDateListener;
import com.ralvinor.glance.listener.VersionRecievedListener;
import com.ralvinor.glance.listener.checkDayChangeListener;
import com.ralvinor.glance.manager.BatteryManager;
import com.ralvinor.glance.manager.BleManager;
import com.ralvinor.glance.manager.DateTimeManager;
import com.ralvinor.glance.manager.DebugLogDataManager;
import com.ralvinor.glance.manager.GlanceAlarmManager;
import com.ralvinor.glance.manager.NetworkManager;
import com.ralvinor.glance.manager.PairDeviceManager;
import com.ralvinor.glance.manager.PostureLogDataManager;
import com.ralvinor.glance.manager.ProRunLogDataManager;
import com.ralvinor.glance.manager.ProfileManager;
import com.ralvinor.glance.manager.SportLogDataManager;
import com.ralvinor.glance.manager.WeightManager;
import com.ralvinor.glance.model.WeightData;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.AppPref;
import com.ralvinor.glance.util.DBNotAvailableException;
import com.ralvinor.glance.util.fwUpgradeHelper;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * There is a single instance, reachable through get(). The constructor records it, so static code
 * that calls get() works as soon as the framework builds the Application, even before onCreate
 * runs.
 */
public class GlanceApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Single-slot listeners are plain public statics with no lock. Whoever assigns one last
     * replaces the previous listener.
     */
    public static SettingListener sSettingListener;
    public static DevRecievedListener sDevRecievedListener;
    public static ScanDeviceResultListener sScanDeviceResultListener;
    public static UpdateConnectionStatusListener sUpdateConnectionStatusListener;
    /**
     * Created lazily by insertConnectionStatusListener and only read or changed here while
     * sUpdateConnectionStatusListenersLock is held.
     */
    public static ArrayList<UpdateConnectionStatusListener> sUpdateConnectionStatusListeners;
    public static SetWeightReceivedListener sSetWeightReceivedListener;
    public static GetWeightReceivedListener sGetWeightReceivedListener;
    public static GetHeightReceivedListener sGetHeightReceivedListener;
    public static SetHeightReceivedListener sSetHeightReceivedListener;
    public static GetUserDataReceivedListener sGetUserDataReceivedListener;
    public static SetAlarmReceivedListener sSetAlarmReceivedListener;
    public static GetAlarmReceivedListener sGetAlarmReceivedListener;
    public static VersionRecievedListener sVersionRecievedListener;
    public static GlanceButtonReceivedListener sGlanceButtonReceivedListener;
    /**
     * Created lazily on the first insertOnSyncListener call and guarded by
     * sOnSyncFinishListenersLock in every method here that touches it.
     */
    public static ArrayList<OnSyncFinishListener> sOnSyncFinishListeners;
    /**
     * Created lazily by whichever of its three methods runs first. insertSyncProfileLister
     * synchronizes on the list object itself rather than on a separate lock object.
     */
    public static ArrayList<SyncProfileListener> sSyncProfileListeners;
    /**
     * Assigned in the constructor, so get() returns null only before the Application object
     * exists.
     */
    private static GlanceApp sGlanceApp;
    /**
     * Owns the registration of every domain helper below. Its init() call in onCreate comes after
     * all of them are registered.
     */
    private static GlanceCommonSQLiteHelper sGlanceCommonSQLiteHelper;
    private static SportDataSQLiteHelper sSportDataSQLiteHelper;
    private static SleepDataSQLiteHelper sSleepDataSQLiteHelper;
    private static ConSleepDataSQLiteHelper sConSleepDataSQLiteHelper;
    private static WeightDataSQLiteHelper sWeightDataSQLiteHelper;
    private static ProfileDataSQLiteHelper sProfileDataSQLiteHelper;
    private static AlarmDataSQLiteHelper sAlarmDataSQLiteHelper;
    private static ProRunDataSQLiteHelper sProRunDataSQLiteHelper;
    public static checkDayChangeListener sCheckDayChangeListener;
    public static CustomOnBackPressed sCustomOnBackPressedListener;
    /**
     * One progress dialog shared by both showProgressDialog overloads. Showing a new one first
     * dismisses whatever this field still shows.
     */
    private static ProgressDialog pd;
    public static boolean pleaseDisconnectAfterSync = false;
    /**
     * Maps a string key to a firmwareVersion record and starts empty.
     */
    public static HashMap<String, firmwareVersion> firmwareVersionList = new HashMap<String, firmwareVersion>();
    /**
     * Device firmware numbers default to 0. stopEveryThingIfNecessary resets the ID, build, major
     * and minor values, but not the ALG or boot values.
     */
    public static int deviceFWMajorVer = 0;
    public static int deviceFWMinorVer = 0;
    public static int deviceFWBuildNumber = 0;
    public static int deviceFWALGMajorVer = 0;
    public static int deviceFWALGMinorVer = 0;
    public static int deviceFWBootMajorVer = 0;
    public static int deviceFWBootMinorVer = 0;
    /**
     * Empty until a device reports its firmware ID, and reset to empty when the app reaches the
     * background.
     */
    public static String deviceFirmwareID = "";
    public static ArrayList<RscDataListener> sRscDataListeners;
    public static RscMotionDataListener sRscMotionDataListener;
    public static ArrayList<UpdateDateListener> sUpdateDateListeners;
    public static ArrayList<BatteryLevelReceivedListener> sBatteryLevelReceivedListieners;
    public static ArrayList<OnSyncWithServerListener> sOnSyncWithServerListeners;
    /**
     * Set and read only through setAppOpenFromSplashActivity and isAppOpenFromSplashActivity.
     */
    private static boolean sAppOpenFromSplashActivity;
    /**
     * False until the first onActivityResumed. It stays true until the delayed background runnable
     * runs.
     */
    private static boolean mAppInForeground;

    /**
     * Set once in onCreate to either Locale.CHINESE or Locale.ENGLISH, so getAppLocale returns
     * null before then.
     */
    private static Locale appLocale;

    /**
     * Each lock object guards one listener list. Trigger methods hold the lock while they loop
     * over the list. A listener called from a trigger must not insert or remove on that same list
     * during its callback: the lock is reentrant, so the call would go through, and the for-each
     * iterator over the ArrayList would then throw ConcurrentModificationException.
     */
    public static Object sRscDataListenersLock = new Object();
    public static Object sInvalidSportCacheListenersLock = new Object();
    public static Object sUpdateConnectionStatusListenersLock = new Object();
    public static Object sOnSyncFinishListenersLock = new Object();
    public static Object sUpdateDateListenersLock = new Object();
    public static Object sBatteryLevelReceivedListienersLock = new Object();
    public static Object sOnSyncWithServerListenersLock = new Object();
    public static ArrayList<InvalidSportCacheListener> sInvalidSportCacheListeners;

    private static ProfessionalDataSQLiteHelper sProfessionalDataSQLiteHelper;
    private static PostureDataSQLiteHelper sPostureDataSQLiteHelper;
    private static DebugDataSQLiteHelper sDebugDataSQLiteHelper;

    /**
     * Created while the Application object is constructed on the main thread, so the runnables it
     * posts run on the main thread alongside the activity callbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * Posted by each onActivityPaused and cancelled by onActivityResumed. It therefore runs only
     * when no activity has resumed within APP_TO_BACKGROUND_MS of a pause.
     */
    private Runnable mAppToBackgroundRunnable = new Runnable() {

        @Override
        public void run() {
            // Each pause posts another copy of this runnable, so removing itself also drops any
            // copies still queued and stops the shutdown from running twice.
            mHandler.removeCallbacks(this);
            mAppInForeground = false;
            AppLog.i("App goes to background");
            stopEveryThingIfNecessary();
        }
    };
    /**
     * Grace period in milliseconds between pause and background. If activity A pauses at t=0 and B
     * resumes at t=300, the runnable is removed and the app stays in the foreground. If nothing
     * resumes, the shutdown runs at t=800.
     */
    private static final int APP_TO_BACKGROUND_MS = 800;
    private Picasso mPicasso;

    public GlanceApp() {
        sGlanceApp = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The init of AppLog needs to be first
        AppLog.init(this);
        AppLog.i("## Applicaiton Start - onCreate ##");

        // The async-task registry synchronizes on this mutex. insertAsyncTask, removeAsyncTask and
        // cancelAllAsyncTask must therefore not run before this assignment, because synchronizing
        // on a null reference throws NullPointerException.
        customAsyncMutex = new Object();

        // Starts Fabric with the Crashlytics kit, so crash reporting is active before the rest of
        // the start-up work.
        Fabric.with(this, new Crashlytics());
        // ######## Must load this step before BLE service ######## //
        AppPref.setApplicationContext(this);

        // For query data used.
        WeightManager.init(this);

        // Each manager receives the Application context and initialises in the order listed,
        // before any database helper is created below.
        GlanceAlarmManager.init(this);

        DateTimeManager.init(this);
        SportLogDataManager.init(this);
        ProRunLogDataManager.init(this);
        DebugLogDataManager.init(this);
        PostureLogDataManager.init(this);
        ProfileManager.init(this);

        // Cached so that loadImage and getPicasso reuse one Picasso instance instead of building
        // one for each call.
        mPicasso = Picasso.with(this);

        // init app locale
        System.out.println("Date locale = " + Locale.getDefault().getLanguage());
        // Only the language code "zh" selects Chinese; any other language, for example "fr", falls
        // through to English. Locale.setDefault changes the process-wide default, so later date
        // and number formatting follows appLocale and not the device setting.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            appLocale = Locale.CHINESE;
            Locale.setDefault(appLocale);
        } else {
            appLocale = Locale.ENGLISH;
            Locale.setDefault(appLocale);
        }

        // Builds the common helper first, so each domain helper can be registered with it as it is
        // created.
        sGlanceCommonSQLiteHelper = new GlanceCommonSQLiteHelper(this);

        sSportDataSQLiteHelper = new SportDataSQLiteHelper(this);
        sGlanceCommonSQLiteHelper.insertSQLiteListener(sSportDataSQLiteHelper);

        sSleepDataSQLiteHelper = new SleepDataSQLiteHelper(this);
        sGlanceCommonSQLiteHelper.insertSQLiteListener(sSleepDataSQLiteHelper);

        sConSleepDataSQLiteHelper = new ConSleepDataSQLiteHelper(this);
        sGlanceCommonSQLiteHelper.insertSQLiteListener(sConSleepDataSQLiteHelper);

        sWeightDataSQLiteHelper = new WeightDataSQLiteHelper(this);
        sGlanceCommonSQLiteHelper.insertSQLiteListener(sWeightDataSQLiteHelper);

        sProfileDataSQLiteHelper = new ProfileDataSQLiteHelper(this);
        sGlanceCommonSQLiteHelper.insertSQLiteListener(sProfileDataSQLiteHelper);

        sAlarmDataSQLiteHelper = new AlarmDataSQLiteHelper(this);
        sGlanceCommonSQLiteHelper.insertSQLiteListener(sAlarmDataSQLiteHelper);

        sProRunDataSQLiteHelper = new ProRunDataSQLiteHelper(this);
        sGlanceCommonSQLiteHelper.insertSQLiteListener(sProRunDataSQLiteHelper);

        sPostureDataSQLiteHelper = new PostureDataSQLiteHelper(this);
        sGlanceCommonSQLiteHelper.insertSQLiteListener(sPostureDataSQLiteHelper);

        sDebugDataSQLiteHelper = new DebugDataSQLiteHelper(this);
        sGlanceCommonSQLiteHelper.insertSQLiteListener(sDebugDataSQLiteHelper);

        sProfessionalDataSQLiteHelper = new ProfessionalDataSQLiteHelper(this);
        sGlanceCommonSQLiteHelper.insertSQLiteListener(sProfessionalDataSQLiteHelper);

        // Runs only after all ten helpers are registered, so that each of them takes part in
        // whatever the common initialisation does for its listeners.
        sGlanceCommonSQLiteHelper.init();

        // Delegates to fwUpgradeHelper and uses the application context rather than the
        // Activity-scoped one.
        copyFirmwareIfNewer(getApplicationContext());

        // Seeds the weight table. When it holds no rows, one record is inserted with the current
        // time and the weight stored in preferences, so weight queries always find at least one
        // entry.
        try {
            if(get().getWeightDbHelper().getWeightDataAll().size() == 0){
                WeightData weightData = new WeightData();
                weightData.time = System.currentTimeMillis();
                weightData.weight = AppPref.getWeight();
                WeightDataSQLiteHelper weightDataSQLiteHelper = get().getWeightDbHelper();
                weightDataSQLiteHelper.insertWeightData(weightData);
            }
        } catch (DBNotAvailableException e) {
            e.printStackTrace();
            return;
        }
        // getOldInstall is false only until onNewInstall sets it, so the first-install defaults
        // are applied on one launch only.
        if (!AppPref.getOldInstall()) {
            onNewInstall();
        }
        AppLog.i("## Applicaiton Start - onCreate Finished ##");
    }

    public Picasso getPicasso() {
        return mPicasso;
    }

    /**
     * Schedules LandingActivity through AlarmManager 1500 ms ahead using RTC, then ends the
     * process with System.exit. The alarm is held by the system, so it still fires after this
     * process is gone and starts the app again.
     */
    public void restartApp() {
        PendingIntent mPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(this, LandingActivity.class), 0);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1500, mPendingIntent);
        System.exit(0);
    }

    /**
     * Finishes the given activity and then ends the whole process, so no other activity or service
     * in it keeps running.
     */
    public static void closeApp(Activity activity) {
        activity.finish();
        System.exit(0);
    }

    /**
     * Returns the instance recorded by the constructor. It does not wait for onCreate to finish.
     */
    public static GlanceApp get() {
        return sGlanceApp;
    }

    /**
     * Does nothing when the activity is null or finishing. The finishing state is checked again
     * after the dialog is built, just before show(). The neutral button only dismisses the dialog.
     */
    public static void showDialog(Activity activity, String msg) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg);
            builder.setNeutralButton(R.string.dialog_common_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            if (activity != null && !activity.isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Starts a worker thread whose only job is to post back to the activity's UI thread, where the
     * shared dialog is shown or hidden. Showing dismisses any visible dialog, then creates a
     * non-cancelable one with the loading text. Exceptions raised on the UI thread are caught and
     * printed inside the posted runnable. The outer catch only covers starting the thread.
     */
    public static void showProgressDialog(final Activity activity, final boolean show) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (show) {
                                    if (pd != null && pd.isShowing()) {
                                        pd.dismiss();
                                    }

                                    if (activity != null && !activity.isFinishing()) {
                                        pd = new ProgressDialog(activity);
                                        pd.setMessage(activity.getString(R.string.dialog_common_loading));
                                        pd.setCancelable(false);
                                        if (activity != null && !activity.isFinishing()) {
                                            pd.show();
                                        }
                                    }

                                } else {
                                    // The hide branch dismisses whatever dialog pd currently
                                    // refers to, even one shown from a different activity.
                                    pd.dismiss();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the two-argument form, but it shows the caller's text instead of the loading
     * string. The hide branch is skipped when no dialog was ever created.
     */
    public static void showProgressDialog(final Activity activity, final boolean show, final String info) {
        try {
            new Thread(new Runnable() {
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (show) {
                                if (pd != null && pd.isShowing()) {
                                    pd.dismiss();
                                }

                                if (activity != null && !activity.isFinishing()) {
                                    pd = new ProgressDialog(activity);
                                    pd.setMessage(info);
                                    pd.setCancelable(false);
                                    if (activity != null && !activity.isFinishing()) {
                                        pd.show();
                                    }
                                }

                            } else if (pd != null) {
                                pd.dismiss();
                            }
                        }
                    });
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls onSyncStarted on every registered listener in the order they were registered, on the
     * caller's thread. Nothing happens when no listener has registered yet.
     */
    public static void triggerAllOnSyncStarted() {
        synchronized (sOnSyncFinishListenersLock) {
            if (sOnSyncFinishListeners != null && sOnSyncFinishListeners.size() > 0) {
                for (OnSyncFinishListener onSyncFinishListener : sOnSyncFinishListeners) {
                    onSyncFinishListener.onSyncStarted();
                }
            }
        }
    }

    /**
     * Same loop as triggerAllOnSyncStarted. It passes the sync result unchanged to each listener's
     * onSyncFinished.
     */
    public static void triggerAllOnSyncFinished(boolean sucess) {
        synchronized (sOnSyncFinishListenersLock) {
            if (sOnSyncFinishListeners != null && sOnSyncFinishListeners.size() > 0) {
                for (OnSyncFinishListener onSyncFinishListener : sOnSyncFinishListeners) {
                    onSyncFinishListener.onSyncFinished(sucess);
                }
            }
        }
    }

    /**
     * Creates the list on first use. A listener that is already present, by equals, is not added
     * again.
     */
    public static void insertSyncProfileLister(SyncProfileListener listener) {
        if (sSyncProfileListeners == null) {
            sSyncProfileListeners = new ArrayList<SyncProfileListener>();
        }

        synchronized(sSyncProfileListeners) {
            if(!sSyncProfileListeners.contains(listener))
                sSyncProfileListeners.add(listener);
        }
    }

    /**
     * Creates an empty list if needed so that the loop never meets null, then calls
     * syncProfileDone on each listener in order.
     */
    public static void syncProfileDone() {
        if (sSyncProfileListeners == null) {
            sSyncProfileListeners = new ArrayList<SyncProfileListener>();
        }
        for(SyncProfileListener listener: sSyncProfileListeners) {
            listener.syncProfileDone();
        }
    }

    /**
     * Removes the listener when it is present; otherwise nothing changes.
     */
    public static void removeSyncProfileListener(SyncProfileListener listener) {
        if (sSyncProfileListeners == null) {
            sSyncProfileListeners = new ArrayList<SyncProfileListener>();
        }

        if(sSyncProfileListeners.contains(listener)) {
            sSyncProfileListeners.remove(listener);
        }
    }

    /**
     * Every insert method below follows this pattern under its own lock: create the list on first
     * use, then add the listener only if it is not already present. Registering the same object
     * twice therefore means it is called only once.
     */
    public static void insertOnSyncListener(OnSyncFinishListener onSyncFinishListener) {
        synchronized (sOnSyncFinishListenersLock) {
            if (sOnSyncFinishListeners == null) {
                sOnSyncFinishListeners = new ArrayList<OnSyncFinishListener>();
            }

            if (!sOnSyncFinishListeners.contains(onSyncFinishListener)) {
                sOnSyncFinishListeners.add(onSyncFinishListener);
            }
        }
    }

    /**
     * Does nothing when the list was never created or the listener is absent. Remove methods never
     * set the list back to null.
     */
    public static void removeOnSyncListener(OnSyncFinishListener onSyncFinishListener) {
        synchronized (sOnSyncFinishListenersLock) {
            if (sOnSyncFinishListeners != null && sOnSyncFinishListeners.contains(onSyncFinishListener)) {
                sOnSyncFinishListeners.remove(onSyncFinishListener);
            }
        }
    }

    /**
     * Same lazy-create and no-duplicate rule as insertOnSyncListener, for connection-status
     * listeners.
     */
    public static void insertConnectionStatusListener(UpdateConnectionStatusListener connectionStatusListener) {
        synchronized (sUpdateConnectionStatusListenersLock) {
            if (sUpdateConnectionStatusListeners == null) {
                sUpdateConnectionStatusListeners = new ArrayList<UpdateConnectionStatusListener>();
            }

            if (!sUpdateConnectionStatusListeners.contains(connectionStatusListener)) {
                sUpdateConnectionStatusListeners.add(connectionStatusListener);
            }
        }
    }

    /**
     * Does nothing when the listener is not registered.
     */
    public static void removeConnectionStatusListener(UpdateConnectionStatusListener connectionStatusListener) {
        synchronized (sUpdateConnectionStatusListenersLock) {
            if (sUpdateConnectionStatusListeners != null && sUpdateConnectionStatusListeners.contains(connectionStatusListener)) {
                sUpdateConnectionStatusListeners.remove(connectionStatusListener);
            }
        }
    }

    /**
     * Calls onConnectionStatusUpdated on each listener with no arguments. Listeners must read the
     * current status themselves.
     */
    public static void triggerAllConnectionStatusUpdate() {
        synchronized (sUpdateConnectionStatusListenersLock) {
            if (sUpdateConnectionStatusListeners != null && sUpdateConnectionStatusListeners.size() > 0) {
                for (UpdateConnectionStatusListener connectionStatusListener : sUpdateConnectionStatusListeners) {
                    connectionStatusListener.onConnectionStatusUpdated();
                }
            }
        }
    }

    /**
     * Registers a listener for RSC data notifications, once per object.
     */
    public static void insertRscListener(RscDataListener rscDataListener) {
        synchronized (sRscDataListenersLock) {
            if (sRscDataListeners == null) {
                sRscDataListeners = new ArrayList<RscDataListener>();
            }

            if (!sRscDataListeners.contains(rscDataListener)) {
                sRscDataListeners.add(rscDataListener);
            }
        }
    }

    /**
     * Does nothing when the listener is not registered.
     */
    public static void removeRscListener(RscDataListener rscDataListener) {
        synchronized (sRscDataListenersLock) {
            if (sRscDataListeners != null && sRscDataListeners.contains(rscDataListener)) {
                sRscDataListeners.remove(rscDataListener);
            }
        }
    }

    /**
     * Calls onDataRscRecieved on each registered RSC listener while holding sRscDataListenersLock.
     */
    public static void triggerAllRscFinished() {
        synchronized (sRscDataListenersLock) {
            if (sRscDataListeners != null && sRscDataListeners.size() > 0) {
                for (RscDataListener rscDataListener : sRscDataListeners) {
                    rscDataListener.onDataRscRecieved();
                }
            }
        }
    }

    /**
     * Registers a date-update listener, once per object.
     */
    public static void insertUpdateDateListener(UpdateDateListener updateDateListener) {
        synchronized (sUpdateDateListenersLock) {
            if (sUpdateDateListeners == null) {
                sUpdateDateListeners = new ArrayList<UpdateDateListener>();
            }

            if (!sUpdateDateListeners.contains(updateDateListener)) {
                sUpdateDateListeners.add(updateDateListener);
            }
        }
    }

    /**
     * Does nothing when the listener is not registered.
     */
    public static void removeUpdateDateListener(UpdateDateListener updateDateListener) {
        synchronized (sUpdateDateListenersLock) {
            if (sUpdateDateListeners != null && sUpdateDateListeners.contains(updateDateListener)) {
                sUpdateDateListeners.remove(updateDateListener);
            }
        }
    }

    /**
     * Calls invalidSportCache on each registered listener so that each one can drop its cached
     * sport data.
     */
    public static void triggerAllInvalidSportCache() {
        synchronized (sInvalidSportCacheListenersLock) {
            if (sInvalidSportCacheListeners != null && sInvalidSportCacheListeners.size() > 0) {
                for (InvalidSportCacheListener invalidSportCacheListener : sInvalidSportCacheListeners) {
                    invalidSportCacheListener.invalidSportCache();
                }
            }
        }
    }

    /**
     * Registers a sport-cache listener, once per object.
     */
    public static void insertInvalidCacheListener(InvalidSportCacheListener invalidSportCacheListener) {
        synchronized (sInvalidSportCacheListenersLock) {
            if (sInvalidSportCacheListeners == null) {
                sInvalidSportCacheListeners = new ArrayList<InvalidSportCacheListener>();
            }

            if (!sInvalidSportCacheListeners.contains(invalidSportCacheListener)) {
                sInvalidSportCacheListeners.add(invalidSportCacheListener);
            }
        }
    }

    /**
     * Does nothing when the listener is not registered.
     */
    public static void removeInvalidCacheListener(InvalidSportCacheListener invalidSportCacheListener) {
        synchronized (sInvalidSportCacheListenersLock) {
            if (sInvalidSportCacheListeners != null && sInvalidSportCacheListeners.contains(invalidSportCacheListener)) {
                sInvalidSportCacheListeners.remove(invalidSportCacheListener);
            }
        }
    }

    /**
     * Unlike the other triggers this is an instance method, so callers reach it through get(). It
     * calls onUpdate on each date listener.
     */
    public void triggerAllUpdateDate() {
        synchronized (sUpdateDateListenersLock) {
            if (sUpdateDateListeners != null && sUpdateDateListeners.size() > 0) {
                for (UpdateDateListener updateDateListener : sUpdateDateListeners) {
                    updateDateListener.onUpdate();
                }
            }
        }
    }

    /**
     * Registers a battery listener, once per object.
     */
    public static void insertBatteryReceivedListener(BatteryLevelReceivedListener batteryLevelReceivedListener) {
        synchronized (sBatteryLevelReceivedListienersLock) {
            if (sBatteryLevelReceivedListieners == null) {
                sBatteryLevelReceivedListieners = new ArrayList<BatteryLevelReceivedListener>();
            }

            if (!sBatteryLevelReceivedListieners.contains(batteryLevelReceivedListener)) {
                sBatteryLevelReceivedListieners.add(batteryLevelReceivedListener);
            }
        }
    }

    /**
     * Does nothing when the listener is not registered.
     */
    public static void removeBatteryReceivedListener(BatteryLevelReceivedListener batteryLevelReceivedListener) {
        synchronized (sBatteryLevelReceivedListienersLock) {
            if (sBatteryLevelReceivedListieners != null && sBatteryLevelReceivedListieners.contains(batteryLevelReceivedListener)) {
                sBatteryLevelReceivedListieners.remove(batteryLevelReceivedListener);
            }
        }
    }

    /**
     * Passes the level and status unchanged to every registered battery listener.
     */
    public static void triggerAllBatteryUpdate(int batteryLevel, GlanceStatus.BatteryStatus status) {
        synchronized (sBatteryLevelReceivedListienersLock) {
            if (sBatteryLevelReceivedListieners != null && sBatteryLevelReceivedListieners.size() > 0) {
                for (BatteryLevelReceivedListener batteryLevelReceivedListener : sBatteryLevelReceivedListieners) {
                    batteryLevelReceivedListener.onBatteryLevelUpdated(batteryLevel, status);
                }
            }
        }
    }

    /**
     * Registers a server-sync listener, once per object.
     */
    public static void insertOnSyncWithServerListener(OnSyncWithServerListener onSyncWithServerListener) {
        synchronized (sOnSyncWithServerListenersLock) {
            if (sOnSyncWithServerListeners == null) {
                sOnSyncWithServerListeners = new ArrayList<OnSyncWithServerListener>();
            }

            if (!sOnSyncWithServerListeners.contains(onSyncWithServerListener)) {
                sOnSyncWithServerListeners.add(onSyncWithServerListener);
            }
        }
    }

    /**
     * Does nothing when the listener is not registered.
     */
    public static void removeOnSyncWithServerListener(OnSyncWithServerListener onSyncWithServerListener) {
        synchronized (sOnSyncWithServerListenersLock) {
            if (sOnSyncWithServerListeners != null && sOnSyncWithServerListeners.contains(onSyncWithServerListener)) {
                sOnSyncWithServerListeners.remove(onSyncWithServerListener);
            }
        }
    }

    /**
     * Calls OnSyncWithServerFinished on each registered server-sync listener.
     */
    public static void triggerAllOnSyncWithServerUpdate() {
        synchronized (sOnSyncWithServerListenersLock) {
            if (sOnSyncWithServerListeners != null && sOnSyncWithServerListeners.size() > 0) {
                for (OnSyncWithServerListener onSyncWithServerListener : sOnSyncWithServerListeners) {
                    onSyncWithServerListener.OnSyncWithServerFinished();
                }
            }
        }
    }

    /**
     * Every database getter below uses the same three checks: the helper exists, its database is
     * non-null, and that database is open. If any check fails it throws DBNotAvailableException
     * instead of returning the helper, so callers must catch it, as onCreate does for the weight
     * helper.
     */
    public SportDataSQLiteHelper getSportDbHelper() throws DBNotAvailableException {
        if(sSportDataSQLiteHelper == null ||
                sSportDataSQLiteHelper.getDb() == null|| !sSportDataSQLiteHelper.getDb().isOpen()){
            throw new DBNotAvailableException("DB not available");
        }
        return sSportDataSQLiteHelper;
    }

    /**
     * Same open-database check as getSportDbHelper, for sleep data.
     */
    public SleepDataSQLiteHelper getSleepDbHelper() throws DBNotAvailableException {
        if(sSleepDataSQLiteHelper == null ||
                sSleepDataSQLiteHelper.getDb() == null|| !sSleepDataSQLiteHelper.getDb().isOpen()){
            throw new DBNotAvailableException("DB not available");
        }
        return sSleepDataSQLiteHelper;
    }

    /**
     * Same open-database check, for the ConSleep helper.
     */
    public ConSleepDataSQLiteHelper getConSleepDbHelper() throws DBNotAvailableException {
        if(sConSleepDataSQLiteHelper == null ||
                sConSleepDataSQLiteHelper.getDb() == null || !sConSleepDataSQLiteHelper.getDb().isOpen()){
            throw new DBNotAvailableException("DB not available");
        }
        return sConSleepDataSQLiteHelper;
    }

    /**
     * Same open-database check. onCreate calls this twice while seeding the weight table.
     */
    public WeightDataSQLiteHelper getWeightDbHelper() throws DBNotAvailableException {
        if(sWeightDataSQLiteHelper == null ||
                sWeightDataSQLiteHelper.getDb() == null || !sWeightDataSQLiteHelper.getDb().isOpen()){
            throw new DBNotAvailableException("DB not available");
        }
        return sWeightDataSQLiteHelper;
    }

    /**
     * Same open-database check, for profile data.
     */
    public ProfileDataSQLiteHelper getProfileSQLiteHelper() throws DBNotAvailableException {
        if(sProfileDataSQLiteHelper == null ||
                sProfileDataSQLiteHelper.getDb() == null || !sProfileDataSQLiteHelper.getDb().isOpen()){
            throw new DBNotAvailableException("DB not available");
        }
        return sProfileDataSQLiteHelper;
    }

    /**
     * Same open-database check, for alarm data.
     */
    public AlarmDataSQLiteHelper getAlarmDataSQLiteHelper() throws DBNotAvailableException {
        if(sAlarmDataSQLiteHelper == null ||
                sAlarmDataSQLiteHelper.getDb() == null || !sAlarmDataSQLiteHelper.getDb().isOpen()){
            throw new DBNotAvailableException("DB not available");
        }
        return sAlarmDataSQLiteHelper;
    }

    /**
     * Same open-database check, for ProRun data.
     */
    public ProRunDataSQLiteHelper getProRunDbHelper() throws DBNotAvailableException {
        if(sProRunDataSQLiteHelper == null ||
                sProRunDataSQLiteHelper.getDb() == null || !sProRunDataSQLiteHelper.getDb().isOpen()){
            throw new DBNotAvailableException("DB not available");
        }
        return sProRunDataSQLiteHelper;
    }

    /**
     * Same open-database check, for posture data.
     */
    public PostureDataSQLiteHelper getPostureDbHelper() throws DBNotAvailableException {
        if(sPostureDataSQLiteHelper == null ||
                sPostureDataSQLiteHelper.getDb() == null || !sPostureDataSQLiteHelper.getDb().isOpen()){
            throw new DBNotAvailableException("DB not available");
        }
        return sPostureDataSQLiteHelper;
    }

    /**
     * Same open-database check, for debug data.
     */
    public DebugDataSQLiteHelper getDebugDataDbHelper() throws DBNotAvailableException {
        if(sDebugDataSQLiteHelper == null ||
                sDebugDataSQLiteHelper.getDb() == null || !sDebugDataSQLiteHelper.getDb().isOpen()){
            throw new DBNotAvailableException("DB not available");
        }
        return sDebugDataSQLiteHelper;
    }

    /**
     * Same open-database check, for the professional profile helper.
     */
    public ProfessionalDataSQLiteHelper getProfessionalProfileDbHelper() throws DBNotAvailableException {
        if(sProfessionalDataSQLiteHelper == null ||
                sProfessionalDataSQLiteHelper.getDb() == null || !sProfessionalDataSQLiteHelper.getDb().isOpen()){
            throw new DBNotAvailableException("DB not available");
        }
        return sProfessionalDataSQLiteHelper;
    }

    /**
     * Tasks registered here are cancelled when the app reaches the background. Unlike the listener
     * lists, insert does not check for duplicates, so one task added twice is stored twice, and
     * removeAsyncTask then removes only its first entry.
     */
    private static ArrayList<AsyncTask> customAsyncTasks;
    private static Object customAsyncMutex;
    public static void insertAsyncTask(AsyncTask customAsyncTask) {
        synchronized (customAsyncMutex) {
            if (customAsyncTasks == null) {
                customAsyncTasks = new ArrayList<AsyncTask>();
            }
            customAsyncTasks.add(customAsyncTask);
        }
    }

    public static void removeAsyncTask(AsyncTask customAsyncTask) {
        synchronized (customAsyncMutex) {
            if (customAsyncTasks != null && customAsyncTasks.contains(customAsyncTask)) {
                customAsyncTasks.remove(customAsyncTask);
            }
        }
    }

    /**
     * Calls cancel(true) on each tracked task, which asks AsyncTask to interrupt a running thread.
     * Cancelled tasks stay in the list until removeAsyncTask is called for them.
     */
    public static void cancelAllAsyncTask(){
        synchronized (customAsyncMutex) {
            if (customAsyncTasks != null) {
                for (Iterator<AsyncTask> iter = customAsyncTasks.iterator(); iter.hasNext(); ) {
                    AsyncTask task = iter.next();
                    if (task != null) {
                        AppLog.d("Cancel AsyncTask:" + task.toString());
                        task.cancel(true);
                    }
                }
            }
        }
    }

    /**
     * Runs when an activity resumes while the app is flagged as background, and initialises the
     * BLE and network managers again.
     */
    private void startEveryThingIfNecessary() {
        AppLog.d("aaa startEveryThingIfNecessary");
        BleManager.init(this);
        NetworkManager.init(this);
    }

    /**
     * Shutdown order: stop any BLE scan, stop the battery timer, cancel tracked tasks, disconnect
     * if allowed, deinitialise BLE, clear the cached firmware info, then let the profile and sport
     * managers stop their own work.
     */
    private void stopEveryThingIfNecessary() {
        AppLog.d("aaa stopEveryThingIfNecessary");
        if(BleManager.getScanState())
            PairDeviceManager.stopScanning(null);
        BatteryManager.stopTimer();
        cancelAllAsyncTask();
        // Disconnection is skipped while the BLE service is not ready or a firmware upgrade is in
        // progress, so an upgrade is not cut off by going to the background.
        if(BleManager.isServiceReady() && !BleManager.getFirmwareUpgradeState()) {
            // Both branches call disconnectAndExit; the sport-log branch also clears
            // isGettingLogData first.
            if (SportLogDataManager.isGettingLogData) {
                SportLogDataManager.isGettingLogData = false;
                BleManager.disconnectAndExit();
            } else {
                BleManager.disconnectAndExit();
            }
        }
        // Runs whether or not the disconnect above happened, including during a firmware upgrade.
        BleManager.deInit();
        // Clears the cached device firmware info so that a later connection does not show an
        // earlier device's values.
        deviceFirmwareID = "";
        deviceFWBuildNumber = 0;
        deviceFWMajorVer = 0;
        deviceFWMinorVer = 0;
        ProfileManager.stopThingsWhenAppGoToBackGround();
        SportLogDataManager.stopThingsWhenAppGoToBackGround();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Starts the managers only on the change from background to foreground. Moving from one
     * activity to another within the grace period keeps the flag true and does not start them
     * twice. On the first launch the flag is false, so the first resume starts them.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (mAppInForeground == false) {
            AppLog.i("App goes to foreground");
            startEveryThingIfNecessary();
        }

        // Cancels the background runnable posted by the previous activity's pause. This is what
        // keeps a normal switch between activities from triggering the shutdown.
        mHandler.removeCallbacks(mAppToBackgroundRunnable);
        mAppInForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Treat the app as backgrounded unless another activity resumes within the delay
        mHandler.postDelayed(mAppToBackgroundRunnable, APP_TO_BACKGROUND_MS);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Reports the flag as last set on the main thread. It stays true during the 800 ms after a
     * pause.
     */
    public static boolean isAppInForeground() {
        return mAppInForeground;
    }

    /**
     * Applies first-launch defaults: show the tutorial and login, mark the install as old so this
     * runs only once, and request weight, height, step goal and gender from the device.
     */
    private void onNewInstall() {
        AppPref.setShowTutorPage(true);
        AppPref.setIsShowLogin(true);
        AppPref.setOldInstall(true);

        AppPref.setRequestWeightFromDevice(true);
        AppPref.setRequestHeightFromDevice(true);
        AppPref.setRequestStepGoalFromDevice(true);
        AppPref.setRequestGenderFromDevice(true);
    }

    public boolean isAppOpenFromSplashActivity() {
        return sAppOpenFromSplashActivity;
    }

    public void setAppOpenFromSplashActivity(boolean isFromSplash) {
        sAppOpenFromSplashActivity = isFromSplash;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the start comes from the Application context
     * rather than an Activity. FLAG_ACTIVITY_CLEAR_TASK removes the existing task's activities so
     * that LandingActivity is left alone. The EXTRA_IS_RESTART extra is set to true.
     */
    public void backToSplashActivity() {
        AppLog.i("back to splash activity");
        Intent intent = new Intent(this, LandingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("EXTRA_IS_RESTART", true);
        startActivity(intent);
    }

    /**
     * Loads a drawable resource through the shared Picasso instance into the view with viewId
     * under rootView, with no placeholder and no fade-in. That view must be an ImageView or the
     * cast throws.
     */
    public static void loadImage(int imageId, int viewId, View rootView) {
        GlanceApp.get().getPicasso()
                .load(imageId)
                .noPlaceholder()
                .noFade()
                .into((ImageView) rootView
                        .findViewById(viewId));
    }

    /**
     * Returns the locale chosen in onCreate, which is either Chinese or English.
     */
    public static Locale getAppLocale() {
        return appLocale;
    }


    /**
     * Plain holder for one firmware entry: major, minor and build numbers default to 0, and the
     * file name to an empty string. These are the values stored in firmwareVersionList.
     */
    public static class firmwareVersion {
        public int firmwareMajorVer = 0;
        public int firmwareMinorVer = 0;
        public int firmwareBuildNumber = 0;
        public String updateFileName = "";
    }

    /**
     * Static entry point that onCreate uses at start-up. It forwards the given context to
     * fwUpgradeHelper.copyFirmwareIfNewer.
     */
    public static void copyFirmwareIfNewer(Context context){
        fwUpgradeHelper.copyFirmwareIfNewer(context);
    }
}
