/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.application;

public interface Application {
    <T> T getService(Class<T> serviceClass);

    boolean isHeadlessEnvironment();

    boolean isUnitTestMode();

    boolean isDisposed();

    void invokeAndWait(Runnable runnable, ModalityState modalityState);
}
