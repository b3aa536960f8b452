/*
 * Base for loggers: it formats a message, replaces empty input with placeholder text and passes
 * the message with the subclass's tag to LogRegistry.dispatch. dispatch filters the message and
 * forwards it to this logger's listeners. Each instance starts with one logcat listener in a list
 * it owns.
 */
package net.mivetra;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.logging.android.core.listeners.LogListener;
import net.logging.android.core.listeners.LogcatListener;

public abstract class AbstractLogger {
    private final List<LogListener> listeners = new ArrayList();

    protected abstract String getTag();

    protected AbstractLogger() {
        this.listeners.add(new LogcatListener());
    }

    private static String format(String message, Object[] args) {
        // Locale.US keeps number formatting the same on every device, e.g. "%.1f" with 2.5 gives
        // "2.5" rather than a comma form. A null format string yields "null" instead of reaching
        // String.format.
        return message == null ? "null" : String.format(Locale.US, message, args);
    }

    protected void logMessage(int priority, String message, Throwable t) {
        // Covers both null and empty text, including the null message of a throwable that has
        // none, which then logs as "empty message".
        if (TextUtils.isEmpty(message)) {
            message = "empty message";
        }
        LogRegistry.dispatch(priority, getTag(), message, t, getListeners());
    }

    public void info(String msg) {
        logMessage(Log.INFO, msg, null);
    }

    public void debug(String format, Object... args) {
        logMessage(Log.DEBUG, format(format, args), null);
    }

    public void warn(Throwable e) {
        // A null throwable is replaced so listeners still receive one, with the message "null
        // exception logged".
        if (e == null) {
            e = new Exception("null exception logged");
        }
        logMessage(Log.WARN, e.getMessage(), e);
    }

    public void error(Throwable e, String format, Object... args) {
        logMessage(Log.ERROR, format(format, args), e);
    }

    protected synchronized List<? extends LogListener> getListeners() {
        // Returns the internal list itself rather than a copy.
        return this.listeners;
    }

    public void warn(String msg) {
        logMessage(Log.WARN, msg, null);
    }

    public void info(String format, Object... args) {
        logMessage(Log.INFO, format(format, args), null);
    }

    public void error(Throwable e) {
        if (e == null) {
            e = new Exception("null exception logged");
        }
        logMessage(Log.ERROR, e.getMessage(), e);
    }

    public void error(String msg) {
        logMessage(Log.ERROR, msg, null);
    }

    public void warn(String format, Object... args) {
        logMessage(Log.WARN, format(format, args), null);
    }

    public void error(String format, Object... args) {
        logMessage(Log.ERROR, format(format, args), null);
    }
}
