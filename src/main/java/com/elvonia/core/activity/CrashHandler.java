package com.elvonia.core.activity;

import android.app.Activity;
import android.util.Log;

import com.elvonia.app.LogHolder;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception with its stack trace to the app log (and so to the log table),
 * then hands it to the handler that was installed before, which ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Activity activity) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // a recreated activity installs a new handler; keep logging once
        previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        String report = "Crash in thread " + thread.getName() + "\n" + trace;
        try {
            LogHolder.getLogger().getLogger().error(report);
        } catch (Exception e) {
            Log.e("CrashHandler", report);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
