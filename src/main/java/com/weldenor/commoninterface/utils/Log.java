/*
 * Wraps android.util.Log so that, once enable has been called, each message at or above the
 * priority threshold goes to logcat and, after open has set up a file, to an appended text file.
 * All state is static and shared: the enabled flag, the threshold, the file, its path and the
 * writer. Calls should go enable, open, then logging, then close or delete; without open, messages
 * still reach logcat but file writes are skipped.
 */
package com.weldenor.commoninterface.utils;

import android.app.AlertDialog;

import com.weldenor.commoninterface.application.BaseApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {

    /**
     * Off until enable is called; check rejects every message while false, so nothing reaches
     * logcat or the file.
     */
    private static boolean LOGS_ENABLED = false;
    // 2-verbose, 3-debug, 4-info, 5-warning, 6-error
    private static final int PRIORITY = 2;
    private static final String TAG = "Log";
    private static final String MSG_FORMAT = "%s: %s - %s";
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final int MAX_FILE_SIZE = 10 * 1024 * 1024; // 10MB

    /**
     * Compared against android.util.Log priorities, where VERBOSE is 2 and ERROR is 6; no method
     * here changes it, so with 2 every one of the five levels passes.
     */
    private static int priorityLevel = PRIORITY;
    private static File logFile;
    private static String logFilePath;
    /**
     * Null until open succeeds; writeToFile does nothing while it is null, which is what gates
     * file output.
     */
    private static BufferedWriter bufferedWriter;
    private static BaseApplication app;

    public static void enable(BaseApplication application)
    {
        LOGS_ENABLED = true;
        app = application;
    }

    public static void disable()
    {
        LOGS_ENABLED = false;
    }



    /**
     * The path is stored first so checkFileSize can rebuild the file and its ".old" name from it.
     * A failed createNewFile is only logged; the FileWriter opens in append mode, keeping earlier
     * contents, and a failure there leaves the writer as it was.
     */
    public static void open(String filePath) {
        try {
            logFilePath = filePath;
            // create log file
            logFile = new File(logFilePath);

            if (!logFile.exists())
            {
                try
                {
                    logFile.createNewFile();
                }
                catch (IOException e)
                {
                    android.util.Log.e(TAG, getStackTraceString(e));
                }
            }

            // open writer
            bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
        } catch (Exception ex) {
            android.util.Log.e(TAG, getStackTraceString(ex));
        }
    }

    /**
     * Ends the file with a line break before closing; the writer field is not cleared.
     */
    public static void close() {
        try {
            if (bufferedWriter != null) {
                bufferedWriter.newLine();
                bufferedWriter.close();
            }
        } catch (Exception ex) {
            android.util.Log.e(TAG, getStackTraceString(ex));
        }
    }

    /**
     * Closing first releases the writer before the file is removed; logFile still points at the
     * deleted path afterwards.
     */
    public static void delete() {
        close();

        if (logFile != null) {
            logFile.delete();
        }
    }

    /**
     * Writes only to the file, never to logcat; returns true whenever the threshold check passes,
     * even if the write failed, because writeToFile catches its own IOException.
     */
    protected static boolean logToFile(int priority, String tag, String msg) {
        boolean success = false;

        if (check(priority)) {

                writeToFile(priority, tag, msg);


            success = true;
        }

        return success;
    }
    /**
     * The file gets the message before logcat. A priority above 6 passes check and reaches the
     * file but matches no case, so it skips logcat; the return value means only that the check
     * passed.
     */
    protected static boolean log(int priority, String tag, String msg) {
        boolean success = false;

        if (check(priority)) {

            writeToFile(priority, tag, msg);

            switch (priority) {
                case android.util.Log.VERBOSE:
                    android.util.Log.v(tag, msg);
                    break;

                case android.util.Log.DEBUG:
                    android.util.Log.d(tag, msg);
                    break;

                case android.util.Log.INFO:
                    android.util.Log.i(tag, msg);
                    break;

                case android.util.Log.WARN:
                    android.util.Log.w(tag, msg);
                    break;

                case android.util.Log.ERROR:
                    android.util.Log.e(tag, msg);
                    break;
            }


            success = true;
        }

        return success;
    }

    /**
     * In the file the stack trace follows the message on its own line; logcat receives the
     * throwable directly.
     */
    protected static boolean log(int priority, String tag, String msg, Throwable tr) {
        boolean success = false;

        if (check(priority)) {

            writeToFile(priority, tag, msg,tr);

            switch (priority) {
                case android.util.Log.VERBOSE:
                    android.util.Log.v(tag, msg, tr);
                    break;

                case android.util.Log.DEBUG:
                    android.util.Log.d(tag, msg, tr);
                    break;

                case android.util.Log.INFO:
                    android.util.Log.i(tag, msg, tr);
                    break;

                case android.util.Log.WARN:
                    android.util.Log.w(tag, msg, tr);
                    break;

                case android.util.Log.ERROR:
                    android.util.Log.e(tag, msg, tr);
                    break;
            }


            success = true;
        }

        return success;
    }

    public static void v(String tag, String msg) {
        log(android.util.Log.VERBOSE, tag, msg);
    }
    public static void v(String tag, String msg,Throwable tr) {
        log(android.util.Log.VERBOSE, tag, msg,tr);
    }
    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg,Throwable tr) {
        log(android.util.Log.DEBUG, tag, msg,tr);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg);
    }
    public static void i(String tag, String msg, Throwable tr) {
        log(android.util.Log.INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(android.util.Log.WARN, tag, msg);
    }
    public static void w(String tag, String msg, Throwable tr) {
        log(android.util.Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, tag, msg);
    }
    public static void e(String tag, String msg,Throwable tr) {
        log(android.util.Log.ERROR, tag, msg, tr);
    }

    public static String getStackTraceString(Throwable tr)
    {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Announces the path at DEBUG level only once open has created a writer, and still needs
     * logging enabled to show.
     */
    public static void logFilePath() {
        if (bufferedWriter != null) {
            d(TAG, "Log file saved in: " + logFilePath);
        }
    }

    /**
     * Example: a DEBUG message (3) against the threshold of 2 passes while enabled; any message
     * fails when disabled.
     */
    private static boolean check(int priority) {
        return (LOGS_ENABLED && priority >= priorityLevel);
    }

    private static void writeToFile(int priority, String tag, String msg) {
        writeToFile(priority, tag, msg, null);
    }

    private static void writeToFile(int priority, String tag, String msg, Throwable tr) {
        if (bufferedWriter != null) {
            try {
                // Rotation moves the current file aside, so a fresh append writer is needed on the
                // new empty file before writing.
                if (checkFileSize()) {
                    bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
                }

                bufferedWriter.write(formatMsg(tag, msg));
                bufferedWriter.newLine();
                if (tr != null) {
                    bufferedWriter.write(getStackTraceString(tr));
                    bufferedWriter.newLine();
                }
                bufferedWriter.flush();
            } catch (IOException ex) {
                android.util.Log.e(TAG, getStackTraceString(ex));
            }
        }
    }

    private static String formatMsg(String tag, String msg) {
        // Produces "timestamp: tag - msg"; a tag "Net" and message "up" give the timestamp
        // followed by ": Net - up".
        return String.format(MSG_FORMAT, getCurrentTimeStamp(), tag, msg);
    }

    private static String getCurrentTimeStamp() {
        // Stays null if formatting throws, so the line then starts with "null".
        String currentTimeStamp = null;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.getDefault());
            currentTimeStamp = dateFormat.format(new Date());
        } catch (Exception ex) {
            android.util.Log.e(TAG, getStackTraceString(ex));
        }

        return currentTimeStamp;
    }

    private static boolean checkFileSize() {
        boolean createdNewLogFile = false;

        try {
            // MAX_FILE_SIZE is 10 × 1024 × 1024 = 10,485,760 bytes, checked before each write, so
            // a file can pass that size by up to one entry. For path "app.log", an existing
            // "app.log.old" is deleted, the current file is renamed to it and an empty "app.log"
            // is created.
            if (logFile.length() > MAX_FILE_SIZE) {
                File oldFile = new File(logFilePath + ".old");

                if (oldFile.exists()) {
                    oldFile.delete();
                }

                logFile.renameTo(oldFile);
                logFile = new File(logFilePath);
                logFile.createNewFile();

                createdNewLogFile = true;
            }
        } catch (IOException ex) {
            android.util.Log.e("FileLog", getStackTraceString(ex));
        }

        return createdNewLogFile;
    }

    public static void askUserToSendLogs()
    {
        // Needs logging enabled, an app from enable and a file from open; any Throwable from
        // building or showing the dialog is swallowed.
        if (app != null && LOGS_ENABLED && logFile != null )
        {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(app.getCurrentContext());
                builder.setMessage("Please send logs file from "+logFilePath+" to developer by email");


                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            catch (Throwable e)
            {
                /* failures while showing the dialog are ignored */
            }
        }
    }
}
