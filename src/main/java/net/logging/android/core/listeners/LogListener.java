/*
 * One call per message. LogcatListener shows that t may be null.
 */
package net.logging.android.core.listeners;

/**
 * Receives each message a logger lets through, with its android.util.Log priority and tag.
 */
public interface LogListener {
    void log(int priority, String tag, String message, Throwable t);
}
