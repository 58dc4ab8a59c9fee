/*
 * Holds one process-wide ApplicationEnvironment in a volatile field. The first initializeIfAbsent
 * call sets it, get requires it, and getIfExists tolerates its absence.
 */
package de.renmetix.setplugin.settings.common;

import org.jetbrains.annotations.Nullable;

public final class ApplicationEnvironmentProvider {
    private static volatile ApplicationEnvironment instance;

    private ApplicationEnvironmentProvider() {
    }

    /**
     * Double-checked locking: the first caller wins, and later calls with another environment are
     * silently ignored.
     */
    public static void initializeIfAbsent(ApplicationEnvironment environment) {
        if (instance == null) {
            synchronized (ApplicationEnvironmentProvider.class) {
                if (instance == null) {
                    instance = environment;
                }
            }
        }
    }

    /**
     * Throws IllegalStateException until initializeIfAbsent has run.
     */
    public static ApplicationEnvironment get() {
        ApplicationEnvironment environment = instance;
        if (environment == null) {
            throw new IllegalStateException("ApplicationEnvironment wurde noch nicht initialisiert.");
        }
        return environment;
    }


    @Nullable
    public static ApplicationEnvironment getIfExists() {
        return instance;
    }

    /**
     * Clears the instance so a later initializeIfAbsent can set a new one.
     */
    static void resetForTests() {
        instance = null;
    }
}
