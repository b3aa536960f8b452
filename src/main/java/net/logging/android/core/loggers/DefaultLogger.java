/*
 * Overrides only getTag; everything else comes from AbstractLogger.
 */
package net.logging.android.core.loggers;

import net.mivetra.AbstractLogger;
import net.mivetra.CallerInfo;

/**
 * The logger used when no logger is registered for the caller's package. Its tag is the simple
 * name of the calling class.
 */
public class DefaultLogger extends AbstractLogger {

    @Override
    protected String getTag() {
        // The caller is looked up at the time getTag is called.
        return CallerInfo.getCallerSimpleName();
    }
}
