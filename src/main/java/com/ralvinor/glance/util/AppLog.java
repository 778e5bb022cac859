/*
 * Writes debug text to a file under the external storage directory in Glance/log. buildMessage
 * adds a prefix to the message and creates the folder if it is missing. On its first call it
 * creates one text file named after the current second, then appends each line to it with a
 * millisecond timestamp. init stores a context for the class to use.
 */
package com.ralvinor.glance.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Used in debugging
 */
public class AppLog {
    private static final String LOG_NAME = "GlanceAppLog";
    private static Context mContext;
    /**
     * Starts as null and is set once, so every later message in this process goes to the same
     * file.
     */
    private static File appLogFile = null;

    private static String mPath
            = Environment.getExternalStorageDirectory() + File.separator
            + "Glance" + File.separator + "log";

    public static void init(Context context) {
        mContext = context;
    }

    public static void e(String msg) {
    }

    public static void d(String msg) {
    }

    public static void w(String msg) {
    }

    public static void i(String msg) {
    }

    public static void v(String msg) {
    }

    private static String buildMessage(String msg) {
        String s = "AppLog:" + msg;

        File folder = new File(mPath);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        // The file name uses a yyyyMMddHHmmss stamp, giving one file per process run.
        if (appLogFile == null) {
            appLogFile = new File(mPath
                    + File.separator
                    + "AppLog_"
                    + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System
                    .currentTimeMillis())) + ".txt");
            if (!appLogFile.exists()) {
                try {
                    appLogFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            try {
                // The final true makes FileUtils append to the file rather than overwrite it.
                FileUtils.writeStringToFile(appLogFile, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                        .format(new Date(System.currentTimeMillis()))
                        + ":"
                        + s
                        + "\n", true);
            } catch (StackOverflowError soe) {
                AppLog.e("woohoo, you're writing too many log dude, why? " + soe);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return s;
    }
}
