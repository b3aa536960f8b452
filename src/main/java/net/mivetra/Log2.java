/*
 * Static entry points that look up the logger for the calling class's package on every call and
 * forward the message to it. Log2 sits in the logging package, so CallerInfo skips its frame when
 * finding that caller.
 */
package net.mivetra;

public final class Log2 {
    private Log2() {
    }

    public static void info(String message) {
        LogRegistry.resolveLogger().info(message);
    }

    public static void info(String message, Object... args) {
        LogRegistry.resolveLogger().info(message, args);
    }

    public static void warn(Throwable throwable) {
        LogRegistry.resolveLogger().warn(throwable);
    }

    public static void warn(String message) {
        LogRegistry.resolveLogger().warn(message);
    }

    public static void error(Throwable throwable) {
        LogRegistry.resolveLogger().error(throwable);
    }
}
