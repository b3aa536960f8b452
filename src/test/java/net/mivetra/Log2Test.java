package net.mivetra;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.jt.ticker.newsfeeder.Log2Caller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.logging.android.core.listeners.LogListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Log2Test {

    @Test
    public void reachesTheListenerOfTheLoggerRegisteredForTheCallersPackage() {
        final List<String> logged = new ArrayList<>();
        final LogListener listener = new LogListener() {
            @Override
            public void log(int priority, String tag, String message, Throwable t) {
                logged.add(priority + " " + tag + " " + message);
            }
        };
        LogRegistry.register("com.jt.ticker.newsfeeder", new AbstractLogger() {
            @Override
            protected String getTag() {
                return "app";
            }

            @Override
            protected List<LogListener> getListeners() {
                return Collections.singletonList(listener);
            }
        });

        Log2Caller.info("%d new items", 3);

        assertEquals(Collections.singletonList(Log.INFO + " app 3 new items"), logged);
    }

    @Test
    public void reachesTheDefaultLoggerOtherwise() {
        // This class lies in the logging package, so the caller is the frame that runs the test,
        // and no logger is registered for its package. The default logger writes to logcat.
        Log2.warn("no logger for this package");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertEquals(Log.WARN, last.type);
        assertEquals("no logger for this package", last.msg);
    }
}
