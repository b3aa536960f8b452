package net.mivetra;

/**
 * Static front end: each call goes to the logger registered for the caller's package prefix, or to
 * the default logger.
 */
public final class Cat {
    private Cat() {
    }

    public static void info(String string) {
        LogRegistry.resolveLogger().info(string);
    }

    public static void info(String string, Object... args) {
        LogRegistry.resolveLogger().info(string, args);
    }

    public static void warn(Throwable throwable) {
        LogRegistry.resolveLogger().warn(throwable);
    }

    public static void warn(String string) {
        LogRegistry.resolveLogger().warn(string);
    }

    public static void error(Throwable throwable) {
        LogRegistry.resolveLogger().error(throwable);
    }
}
