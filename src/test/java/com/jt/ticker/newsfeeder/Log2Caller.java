/*
 * Gives Log2 a caller in the app's package, for tests of per-package logger lookup.
 */
package com.jt.ticker.newsfeeder;

import net.mivetra.Log2;

/**
 * A class of the app's package that logs through Log2, for net.mivetra.Log2Test.
 */
public class Log2Caller {

    public static void info(String format, Object... args) {
        Log2.info(format, args);
    }
}
