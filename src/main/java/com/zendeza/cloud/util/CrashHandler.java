/*
 * Call getInstance().init(context) once, before any crash should be caught. init stores the
 * context used to find the files folder and installs the singleton as the process-wide default
 * handler. On a crash the handler logs the exception and writes one timestamped file. It then
 * always passes the crash to the handler saved at init, so that handler still runs.
 */
package com.zendeza.cloud.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Catches exceptions that no thread handles: writes the stack trace to a file under the app's
 * files folder ("crash/"), logs it, then hands the exception on to the handler that was the
 * default before {@link #init(Context)}.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler sInstance;

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    /**
     * synchronized so that two threads calling this for the first time get the same instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (sInstance == null) {
            sInstance = new CrashHandler();
        }
        return sInstance;
    }

    public void init(Context context) {
        // The context is held for as long as this handler stays installed.
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // a second init keeps the handler chained before the first one
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Uncaught exception in " + thread.getName(), ex);
        File dir = new File(mContext.getFilesDir(), "crash");
        // isDirectory is checked first so that an existing folder is not read as a mkdirs failure.
        // If the folder cannot be made, the file is skipped but the crash is still passed on.
        if (dir.isDirectory() || dir.mkdirs()) {
            // try-with-resources closes the writer even when printing fails. An IOException is
            // only logged, so the crash still reaches the earlier handler.
            try (PrintWriter out = new PrintWriter(new FileWriter(
                    new File(dir, "crash-" + System.currentTimeMillis() + ".log")))) {
                out.println(thread.getName());
                ex.printStackTrace(out);
            } catch (IOException e) {
                Log.e(TAG, "Cannot write the crash log", e);
            }
        }
        // Null when no default handler existed before init; then nothing more is done here.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
