/*
 * Routes log calls from plugin classes to IntelliJ's diagnostic logger when that class can be
 * loaded, and to java.util.logging otherwise. Each public method maps to a java.util.logging level
 * and passes into one dispatcher, which picks the backend from a flag computed once when the class
 * loads.
 */
package de.renmetix.setplugin.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Zentrale Logging-Fassade fuer Setplugin.
 *
 * <p>Die Implementierung dispatcht zur Laufzeit zwischen IntelliJ- und JUL-Backend, je nachdem, ob die
 * IntelliJ-Logging-Klassen verfuegbar sind.
 */
public final class AppLogger {
    /**
     * Computed once during class initialization, so the backend choice stays fixed for as long as
     * this class is loaded.
     */
    private static final boolean INTELLIJ_AVAILABLE = isIntellijAvailable();

    /**
     * Fully qualified name of the owning class, used as the logger name in both backends.
     */
    private final String category;

    private AppLogger(Class<?> owner) {
        this.category = owner.getName();
    }

    /**
     * Returns a new instance on every call; the backend logger is looked up by name at each log
     * call instead of being held here.
     */
    public static AppLogger getInstance(@NotNull Class<?> owner) {
        return new AppLogger(owner);
    }

    public void debug(@NotNull String message) {
        log(Level.FINE, message, null);
    }

    public void info(@NotNull String message) {
        log(Level.INFO, message, null);
    }

    public void warn(@NotNull String message) {
        log(Level.WARNING, message, null);
    }

    public void warn(@NotNull String message, Throwable throwable) {
        log(Level.WARNING, message, throwable);
    }

    public void error(@NotNull String message, Throwable throwable) {
        log(Level.SEVERE, message, throwable);
    }

    private void log(Level level, String message, Throwable throwable) {
        if (INTELLIJ_AVAILABLE) {
            logViaIntellij(level, message, throwable);
        } else {
            logViaJul(level, message, throwable);
        }
    }

    private void logViaJul(Level level, String message, Throwable throwable) {
        Logger logger = Logger.getLogger(category);
        if (throwable == null) {
            logger.log(level, message);
        } else {
            logger.log(level, message, throwable);
        }
    }

    private void logViaIntellij(Level level, String message, Throwable throwable) {
        com.intellij.openapi.diagnostic.Logger logger = com.intellij.openapi.diagnostic.Logger.getInstance(category);
        // Levels are bucketed by numeric value from the highest down: SEVERE and above go to
        // error, WARNING to warn, INFO to info, and anything lower, such as the FINE used by
        // debug, to debug.
        if (level.intValue() >= Level.SEVERE.intValue()) {
            if (throwable == null) {
                logger.error(message);
            } else {
                logger.error(message, throwable);
            }
            return;
        }
        if (level.intValue() >= Level.WARNING.intValue()) {
            if (throwable == null) {
                logger.warn(message);
            } else {
                logger.warn(message, throwable);
            }
            return;
        }
        if (level.intValue() >= Level.INFO.intValue()) {
            if (throwable == null) {
                logger.info(message);
            } else {
                logger.info(message, throwable);
            }
            return;
        }
        if (throwable == null) {
            logger.debug(message);
        } else {
            logger.debug(message, throwable);
        }
    }

    /**
     * Only checks that the class can be loaded; a ClassNotFoundException selects the
     * java.util.logging fallback.
     */
    private static boolean isIntellijAvailable() {
        try {
            Class.forName("com.intellij.openapi.diagnostic.Logger");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }
}
