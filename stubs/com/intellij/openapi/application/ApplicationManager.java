/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.application;

public final class ApplicationManager {
    private static volatile Application application;

    private ApplicationManager() {
    }

    /** Null until a host program has set its application. */
    public static Application getApplication() {
        return application;
    }

    /** Host hook: the IDE sets this itself before any plugin code runs. */
    public static void setApplication(Application value) {
        application = value;
    }
}
