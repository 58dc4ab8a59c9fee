/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.extensions;

public record PluginId(String idString) {
    public static PluginId getId(String id) {
        return new PluginId(id);
    }
}
