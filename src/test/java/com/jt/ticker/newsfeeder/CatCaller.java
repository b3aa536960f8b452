package com.jt.ticker.newsfeeder;

import net.mivetra.Cat;

/**
 * A class of the app's package that logs through Cat, for net.mivetra.CatTest.
 */
public class CatCaller {

    public static void info(String format, Object... args) {
        Cat.info(format, args);
    }
}
