/*
 * Decides which logger serves a caller and whether a message reaches listeners. resolveLogger maps
 * the caller's package to the latest registered matching prefix, or to the default logger.
 * dispatch, called by each logger, drops messages whose tag is excluded or whose caller package
 * starts with a filtered prefix, then passes the rest to the listeners in list order. Both methods
 * run under the class lock, so logging from different threads is serialized.
 */
package net.mivetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.logging.android.core.listeners.LogListener;

public final class LogRegistry {
    private static final Set<String> excludedTags = new HashSet<>();
    private static final List<String> packagePrefixes = new ArrayList<>();
    private static AbstractLogger defaultLogger = new net.logging.android.core.loggers.DefaultLogger();
    /**
     * Keyed by prefix. Registering a prefix again replaces its logger here while prefixOrder gets
     * a second copy, and lookups still return the newest logger.
     */
    private static final Map<String, AbstractLogger> loggersByPrefix = new HashMap<>();
    private static final List<String> prefixOrder = new ArrayList<>();

    static synchronized void dispatch(int priority, String tag, String message, Throwable t, List<? extends LogListener> listeners) {
        if (!excludedTags.isEmpty() && excludedTags.contains(tag)) {
            return;
        }
        // callers from a listed package prefix are muted
        if (!packagePrefixes.isEmpty() && isInPrefixFilter()) {
            return;
        }
        if (listeners != null && !listeners.isEmpty()) {
            int i = 0;
            int size = listeners.size();
            while (i < size) {
                // A listener that throws stops delivery to the listeners after it, and the
                // exception reaches the logging call.
                listeners.get(i).log(priority, tag, message, t);
                i++;
            }
        }
    }

    public static synchronized void register(String prefix, AbstractLogger logger) {
        loggersByPrefix.put(prefix, logger);
        prefixOrder.add(prefix);
    }

    /**
     * Not synchronized itself; when called from dispatch it runs under the class lock.
     */
    public static boolean isInPrefixFilter() {
        boolean matchesPrefix = false;
        String callerPkg = CallerInfo.getCallerPackage();
        for (int i = 0; i < packagePrefixes.size(); i++) {
            // Plain string prefix matching, so "net.mi" also matches "net.mivetra".
            if (callerPkg.startsWith(packagePrefixes.get(i))) {
                matchesPrefix = true;
                break;
            }
        }
        return matchesPrefix;
    }

    // the most recently registered matching prefix wins
    static synchronized AbstractLogger resolveLogger() {
        if (!prefixOrder.isEmpty()) {
            String packageName = CallerInfo.getCallerPackage();
            // Scanning from the end lets a later registration override an earlier one. After "net"
            // then "net.mivetra", a caller in net.mivetra.x gets the second logger.
            for (int i = prefixOrder.size() - 1; i >= 0; i--) {
                String prefix = prefixOrder.get(i);
                if (packageName.startsWith(prefix)) {
                    return loggersByPrefix.get(prefix);
                }
            }
        }
        return defaultLogger;
    }
}
