/*
 * Sends each LogListener message to logcat.
 */
package net.logging.android.core.listeners;

import android.util.Log;

/**
 * Writes each message to logcat, followed by the stack trace of its throwable if it has one.
 */
public class LogcatListener implements LogListener {

    @Override
    public void log(int priority, String tag, String message, Throwable t) {
        if (t != null) {
            // The newline puts the trace on its own lines within a single println call.
            message = message + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, message);
    }
}
