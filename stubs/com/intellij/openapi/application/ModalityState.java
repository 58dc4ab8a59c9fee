/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.application;

public final class ModalityState {
    private static final ModalityState ANY = new ModalityState();

    private ModalityState() {
    }

    public static ModalityState any() {
        return ANY;
    }
}
