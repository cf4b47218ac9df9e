package com.zalnolin.fmslib;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Application log. Writes to logcat and to rotating files "FMSLog/fmsLog.N.txt" in the
 * application's files directory (fmsLog.0.txt is the newest), which the feedback form attaches.
 */
public final class FMSLog {
    public static final int LEVEL_VERBOSE = 4;
    public static final int LEVEL_DEBUG = 3;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_ERROR = 1;

    private static final int NUMBER_OF_FILES = 4;
    private static final long MAX_FILE_SIZE = 256 * 1024;

    /** Format of the time stamp at the start of each line in the log files. */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private FMSLog() {}

    public static int getNumberOfFiles() {
        return NUMBER_OF_FILES;
    }

    public static void v(String message) { log(message, LEVEL_VERBOSE, null); }

    public static void d(String message) { log(message, LEVEL_DEBUG, null); }

    public static void i(String message) { log(message, LEVEL_INFO, null); }

    public static void e(String message) { log(message, LEVEL_ERROR, null); }

    public static void e(String message, Throwable throwable) { log(message, LEVEL_ERROR, throwable); }

    public static void log(String message, int level, Throwable throwable) {
        String tag = FMSApplication.APP_LOG_TAG == null || FMSApplication.APP_LOG_TAG.isEmpty() ? "FMSLog" : FMSApplication.APP_LOG_TAG;
        if (message == null) message = "null";
        switch (level) {
            case LEVEL_ERROR: Log.e(tag, message, throwable); break;
            case LEVEL_INFO: Log.i(tag, message, throwable); break;
            case LEVEL_DEBUG: Log.d(tag, message, throwable); break;
            default: Log.v(tag, message, throwable); break;
        }
        String text = message;
        if (throwable != null) {
            StringWriter stringWriter = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stringWriter));
            text = message + "\n" + stringWriter;
        }
        writeToFile(level, text);
    }

    private static synchronized void writeToFile(int level, String text) {
        FMSApplication application = FMSApplication.instance;
        if (application == null) return;
        try {
            File folder = new File(application.getFilesDir(), "FMSLog");
            if (!folder.exists() && !folder.mkdirs()) return;
            File current = new File(folder, "fmsLog.0.txt");
            if (current.length() > MAX_FILE_SIZE) {
                // Shift the older files up by one; the oldest is dropped.
                for (int i = NUMBER_OF_FILES - 1; i > 0; i--) {
                    File from = new File(folder, String.format(Locale.US, "fmsLog.%d.txt", i - 1));
                    File to = new File(folder, String.format(Locale.US, "fmsLog.%d.txt", i));
                    if (from.exists()) {
                        to.delete();
                        from.renameTo(to);
                    }
                }
            }
            String stamp;
            synchronized (dateFormat) {
                stamp = dateFormat.format(new Date());
            }
            try (FileWriter writer = new FileWriter(current, true)) {
                writer.write(stamp + " [" + level + "] " + text + "\n");
            }
        } catch (Exception ignored) {
            // Logging must never break the caller.
        }
    }
}
