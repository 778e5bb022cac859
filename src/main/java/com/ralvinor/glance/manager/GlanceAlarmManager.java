/*
 * Connects the device's alarm responses to the alarm database and the app's listeners. A
 * successful get response writes all four device alarms into the database through
 * insertOrupdateAlarm before the registered listener in GlanceApp is told, while a set response is
 * only forwarded. The read methods query the same helper. Every database error is logged and ends
 * in a null result or a skipped write.
 */
package com.ralvinor.glance.manager;

import android.content.Context;

import com.ralvinor.bleframework.GlanceStatus;
import com.ralvinor.glance.GlanceApp;
import com.ralvinor.glance.data.AlarmDataSQLiteHelper;
import com.ralvinor.glance.model.Alarm;
import com.ralvinor.glance.util.AppLog;
import com.ralvinor.glance.util.CallBack;
import com.ralvinor.glance.util.DBNotAvailableException;

import java.util.ArrayList;

/**
 * Reference for Get and Set Alarm
 *
 */
public class GlanceAlarmManager {

    private static Context mContext;

    private static CallBack mCb;

    public static void init(Context context) {
        mContext = context;
    }


    public static void onSetAlarmResponse(GlanceStatus.ErrorResponse error) {
        // The listener is optional; with none registered the result is dropped.
        if (GlanceApp.sSetAlarmReceivedListener != null) {
            GlanceApp.sSetAlarmReceivedListener.onSetAlarmReceived(error);
        }
    }

    public static void onGetAlarmResponse(GlanceStatus.ErrorResponse error, GlanceStatus.AlarmResult result) {

        // Failed get responses neither touch the database nor reach the listener.
        if (error == GlanceStatus.ErrorResponse.ERROR_NONE) {
            setAlarmToDBOnly(result);
            if (GlanceApp.sGetAlarmReceivedListener != null)
                GlanceApp.sGetAlarmReceivedListener.onGetAlarmReceived(error, result);
        }
    }

    public static void setAlarm(Alarm alarm) {
        try {
            AlarmDataSQLiteHelper helper = GlanceApp.get().getAlarmDataSQLiteHelper();
            helper.insertOrupdateAlarm(alarm);
        } catch (DBNotAvailableException ex) {
            AppLog.e(ex.toString());
        }
    }

    public static void setAlarmToDBOnly(GlanceStatus.AlarmResult result) {

        try {
            // The four slots are written in order. A DBNotAvailableException stops the sequence,
            // and slots already written stay in the database.
            Alarm alarm = new Alarm(result.getAlarm1());
            AlarmDataSQLiteHelper helper = GlanceApp.get().getAlarmDataSQLiteHelper();
            helper.insertOrupdateAlarm(alarm);

            alarm = new Alarm(result.getAlarm2());
            helper.insertOrupdateAlarm(alarm);

            alarm = new Alarm(result.getAlarm3());
            helper.insertOrupdateAlarm(alarm);

            alarm = new Alarm(result.getAlarm4());
            helper.insertOrupdateAlarm(alarm);


        } catch (DBNotAvailableException ex) {
            AppLog.e(ex.toString());
        }

    }

    public static ArrayList getAlarm(int index, String username) {
        ArrayList<Alarm> alarms = null;

        // Slot indexes run 0 to 3; any other index returns null, as does a database error.
        if (index < 0 || index > 3) {
            AppLog.d("ALARM INDEX MUST be 0-3");
        } else {
            try {
                AlarmDataSQLiteHelper helper = GlanceApp.get().getAlarmDataSQLiteHelper();
                alarms = helper.getAlarmData(index, username);
            } catch (DBNotAvailableException ex) {
                AppLog.e(ex.toString());
            }
        }
        return alarms;
    }

    /**
     * Returns the most recently modified enabled alarm of the user, or null if none.
     */
    public static Alarm getLastestAlarm(String username) {
        Alarm latestAlarm;
        try {

            // Two passes: the first takes the first enabled alarm in list order as the start, and
            // the second replaces it with any enabled alarm whose modify time is strictly later.
            // Example: A disabled at 90, B enabled at 40 and C enabled at 70 give C. A tie keeps
            // the alarm earlier in the list, and no enabled alarm gives null.
            long modifytime = 0;
            AlarmDataSQLiteHelper helper = GlanceApp.get().getAlarmDataSQLiteHelper();
            ArrayList<Alarm> allDataFromUser = helper.getAlarmData(username);

            if (allDataFromUser.size() > 0) {
                latestAlarm = null;
                for (Alarm t : allDataFromUser) {
                    if (t.getmEnable() == true) {
                        latestAlarm = t;
                        modifytime = latestAlarm.getModifyTime();
                        break;
                    }
                }


                for (Alarm t : allDataFromUser) {
                    if (t.getModifyTime() > modifytime && t.getmEnable() == true) {
                        latestAlarm = t;
                        modifytime = latestAlarm.getModifyTime();
                    }
                }
            } else {
                latestAlarm = null;
            }


        } catch (DBNotAvailableException ex) {
            AppLog.e(ex.toString());
            latestAlarm = null;
        }
        return latestAlarm;
    }
}
