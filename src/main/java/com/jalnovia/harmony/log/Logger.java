/*
 * Appends timestamped log lines or exception stack traces to a text file on external storage,
 * doing each write on its own new thread. Each call lazily creates the folder, resolves a
 * day-named file once, then appends to it. Folder and file are cached in the singleton's fields,
 * so the file name comes from the date of the first write in the process.
 */
package com.jalnovia.harmony.log;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class Logger {

    /**
     * Level markers carry spaces on both sides because they are appended directly between the
     * timestamp and the text.
     */
    public static final String ERROR = " E ";
    public static final String INFO = " I ";
    public static final String DEBUG = " D ";
    public static final String WARNING = " W ";
    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to obtain a
     * Logger.
     */
    private static Logger ourInstance = new Logger();
    private File logFolder;
    private File logFile;

    public static Logger getInstance() {
        return ourInstance;
    }

    private Logger() {
    }

    private void createLogFolderIfNotExist() {
        if (logFolder == null) {
            Log.d("Logger", "base dir: " + Environment.getExternalStorageDirectory());
            Log.d("Logger", "storage state: " + Environment.getExternalStorageState());
            // The folder is HarmonyForSony under the external storage root; mkdir creates only
            // this last directory level.
            logFolder = new File(String.format("%s%s%s", Environment.getExternalStorageDirectory(), File.separator, "HarmonyForSony"));
            if (!logFolder.exists()) {
                logFolder.mkdir();
            }
        }
        Log.d("Logger", "logFolder: " + logFolder);
    }

    private void createLogFileIfNotExist() {
        if (logFile == null) {
            Log.d("Logger", "base dir: " + Environment.getExternalStorageDirectory());
            Log.d("Logger", "storage state: " + Environment.getExternalStorageState());
            Calendar cal = Calendar.getInstance();
            // MONTH is zero-based, hence the +1, and nothing is zero-padded: day 5, Calendar MONTH
            // 2 and year Y give Log_5-3-Y.txt.
            String fileName = String.format("Log_%d-%d-%d.txt", cal.get(Calendar.DAY_OF_MONTH), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.YEAR));
            String filePath = String.format("%s%s%s%s%s", Environment.getExternalStorageDirectory(), File.separator, "HarmonyForSony", File.separator, fileName);
            logFile = new File(filePath);
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("Logger", "logFile: " + logFile);
    }

    private void writeToFile(String text, String logLevel) {
        // FileWriter in append mode keeps earlier entries, and try-with-resources closes the
        // writer even when a write throws.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true))) {
            Calendar cal = Calendar.getInstance();
            // %2d and %3d pad with spaces, and HOUR is the 12-hour field, so 21:05:07.042 prints
            // as " 9: 5: 7. 42".
            String dateTime = String.format("%2d-%2d-%4d %2d:%2d:%2d.%3d ", cal.get(Calendar.DAY_OF_MONTH), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.YEAR),
                    cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
            bw.append(dateTime).append(logLevel);
            bw.append(text).append('\n');
            bw.close();
        } catch (IOException e) {
            Log.e("Logger", "File write failed: " + e.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Logger", "File write failed: " + ex.toString());
        }
    }

    private void writeToFile(Exception e) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(logFile, true))) {
            Calendar cal = Calendar.getInstance();
            String dateTime = String.format("%2d-%2d-%4d %2d:%2d:%2d.%3d ", cal.get(Calendar.DAY_OF_MONTH), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.YEAR),
                    cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
            bw.append(dateTime);
            // Frames are appended back to back with no separator, and one newline ends the whole
            // entry.
            StackTraceElement[] stes = e.getStackTrace();
            if (stes != null && stes.length > 0) {
                for (StackTraceElement ste : stes) {
                    bw.append(ste.toString());
                }
            }
            bw.append('\n');
            bw.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.e("Logger", "File write failed: " + ioe.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Logger", "File write failed: " + ex.toString());
        }
    }

    /**
     * Returns at once; because each call runs on a separate thread, entries from calls made close
     * together may land in either order.
     */
    public void log(final String text, final String logLevel) {
        Thread logThread = new Thread() {
            public void run() {
                createLogFolderIfNotExist();
                createLogFileIfNotExist();
                writeToFile(text, logLevel);
            }
        };
        logThread.start();
    }

    public void log(final Exception e) {
        Thread logThread = new Thread() {
            public void run() {
                createLogFolderIfNotExist();
                createLogFileIfNotExist();
                writeToFile(e);
            }
        };
        logThread.start();
    }
}
