/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Knows the plugin whose META-INF/plugin.xml lies on the classpath. */
public final class PluginManagerCore {
    private static final Pattern ID = Pattern.compile("<id>\\s*([^<]+?)\\s*</id>");
    private static final Pattern VERSION = Pattern.compile("<version>\\s*([^<]+?)\\s*</version>");

    private PluginManagerCore() {
    }

    public static IdeaPluginDescriptor getPlugin(PluginId id) {
        try (InputStream in = PluginManagerCore.class.getResourceAsStream("/META-INF/plugin.xml")) {
            if (in == null) {
                return null;
            }
            String xml = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            Matcher idMatcher = ID.matcher(xml);
            if (!idMatcher.find() || !idMatcher.group(1).equals(id.idString())) {
                return null;
            }
            Matcher versionMatcher = VERSION.matcher(xml);
            String version = versionMatcher.find() ? versionMatcher.group(1) : null;
            return () -> version;
        } catch (java.io.IOException exception) {
            return null;
        }
    }
}
