/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NlsContexts {
    private NlsContexts() {
    }

    @Retention(RetentionPolicy.CLASS)
    public @interface Label {
    }
}
