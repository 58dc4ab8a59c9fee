/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.mcpserver.impl.util.network;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;

/** An application service; the host registers the subclass that knows its server address. */
public abstract class McpServerConnectionAddressProvider {
    public static final Companion Companion = new Companion();

    public abstract String getServerStreamUrl();

    public static final class Companion {
        private Companion() {
        }

        public McpServerConnectionAddressProvider getInstanceOrNull() {
            Application application = ApplicationManager.getApplication();
            return application == null ? null : application.getService(McpServerConnectionAddressProvider.class);
        }
    }
}
