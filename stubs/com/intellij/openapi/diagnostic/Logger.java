/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

/** Writes through java.util.logging. */
public final class Logger {
    private final java.util.logging.Logger delegate;

    private Logger(String category) {
        delegate = java.util.logging.Logger.getLogger(category);
    }

    public static Logger getInstance(String category) {
        return new Logger(category);
    }

    public static Logger getInstance(Class<?> type) {
        // The category is the plain class name in this stub, while the IntelliJ Platform prefixes
        // it with '#'.
        return new Logger(type.getName());
    }

    public void debug(String message) {
        delegate.log(Level.FINE, message);
    }

    public void debug(String message, Throwable throwable) {
        delegate.log(Level.FINE, message, throwable);
    }

    public void info(String message) {
        delegate.log(Level.INFO, message);
    }

    public void info(String message, Throwable throwable) {
        delegate.log(Level.INFO, message, throwable);
    }

    public void warn(String message) {
        delegate.log(Level.WARNING, message);
    }

    public void warn(String message, Throwable throwable) {
        delegate.log(Level.WARNING, message, throwable);
    }

    public void error(String message) {
        delegate.log(Level.SEVERE, message);
    }

    public void error(String message, Throwable throwable) {
        delegate.log(Level.SEVERE, message, throwable);
    }
}
