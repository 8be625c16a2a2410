/*
 * Writes log lines both to a file and, optionally, to logcat. The constructor must run first: it
 * points the shared static file at the given directory, creates it if missing and records device
 * build details. Each level method appends "TAG : message" to the file and passes tag and message
 * separately to the matching logcat level.
 */
package it.sollania.bluetoothservice;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BluetoothLogger {

    private static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * Static and shared by every instance and the static methods, so constructing a logger again
     * redirects all later lines to the newest directory.
     */
    static File mLogFile;

    /**
     * Public and mutable; when false, messages go only to the file.
     */
    public static boolean mLogcatAppender = true;

    public BluetoothLogger(String path) {

        mLogFile = new File(path, "Babisit_logs.log");

        if (!mLogFile.exists()) {
            try {
                mLogFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        logDeviceInfo();
    }

    public static void i(String TAG, String message) {

        appendLog(TAG + " : " + message);

        if (mLogcatAppender) {
            Log.i(TAG, message);
        }
    }

    public static void d(String TAG, String message){

        appendLog(TAG + " : " + message);

        if (mLogcatAppender) {
            Log.d(TAG, message);
        }
    }

    public static void e(String TAG, String message) {

        appendLog(TAG + " : " + message);

        if (mLogcatAppender) {
            Log.e(TAG, message);
        }
    }

    public static void v(String TAG, String message) {

        appendLog(TAG + " : " + message);

        if (mLogcatAppender) {
            Log.v(TAG, message);
        }
    }

    public static void w(String TAG, String message) {

        appendLog(TAG + " : " + message);

        if (mLogcatAppender) {
            Log.w(TAG, message);
        }
    }

    private static void logDeviceInfo() {
        appendLog("Model : " + Build.MODEL);
        appendLog("Brand : " + Build.BRAND);
        appendLog("Product : " + Build.PRODUCT);
        appendLog("Device : " + Build.DEVICE);
        appendLog("Codename : " + Build.VERSION.CODENAME);
        appendLog("Release : " + Build.VERSION.RELEASE);

    }

    /**
     * Synchronized on the class so lines from concurrent callers do not interleave; the writer is
     * opened in append mode and closed per line, and IO errors are printed rather than thrown.
     */
    private static synchronized void appendLog(String text) {

        SimpleDateFormat sdf = new SimpleDateFormat("");
        String currentDateAndTime = sdf.format(new Date());

        try (FileWriter fileWriter = new FileWriter(mLogFile, true)) {
            fileWriter.append(currentDateAndTime + " : " + text + NEW_LINE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
