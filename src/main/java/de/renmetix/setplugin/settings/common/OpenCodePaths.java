/*
 * Resolves default OpenCode locations under the user's home directory and expands user-entered
 * paths. Expansion handles ~, ${user.home} and Windows-style %VAR% references before the result is
 * turned into a normalized Path.
 */
package de.renmetix.setplugin.settings.common;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OpenCodePaths {
    /**
     * Matches %NAME% with a non-empty name that contains no percent sign.
     */
    private static final Pattern WINDOWS_ENV_PATTERN = Pattern.compile("%([^%]+)%");

    private OpenCodePaths() {
    }

    /**
     * Returns an empty string instead of null when no home directory is known, so settings fields
     * stay non-null.
     */
    public static String defaultKnowledgeBaseDirectories() {
        Path openCodeConfigDirectory = resolveOpenCodeConfigDirectory();
        if (openCodeConfigDirectory == null) {
            return "";
        }
        return openCodeConfigDirectory.resolve("resources").toString();
    }

    public static String defaultIntellijMcpUrlSyncFilePath() {
        Path openCodeConfigDirectory = resolveOpenCodeConfigDirectory();
        if (openCodeConfigDirectory == null) {
            return "";
        }
        return openCodeConfigDirectory.resolve("userconfig").resolve("intellij-mcp-url.setting").toString();
    }

    @Nullable
    public static Path resolveOpenCodeConfigDirectory() {
        Path userHome = resolveUserHomeDirectory();
        if (userHome == null) {
            return null;
        }
        return userHome.resolve(".config").resolve("opencode");
    }

    @Nullable
    public static Path resolveConfiguredPath(@Nullable String rawPath) {
        String expandedPath = expandPath(rawPath);
        if (expandedPath.isBlank()) {
            return null;
        }
        return Path.of(expandedPath).normalize();
    }

    @Nullable
    static Path resolveUserHomeDirectory() {
        // USERPROFILE is preferred, and the user.home system property is the fallback when it is
        // unset or blank.
        String home = System.getenv("USERPROFILE");
        if (home == null || home.isBlank()) {
            home = System.getProperty("user.home");
        }
        if (home == null || home.isBlank()) {
            return null;
        }
        return Path.of(home).normalize();
    }

    @NotNull
    static String expandPath(@Nullable String rawPath) {
        if (rawPath == null) {
            return "";
        }

        String expandedPath = rawPath.trim();
        Path userHome = resolveUserHomeDirectory();
        if (userHome != null) {
            String userHomeText = userHome.toString();
            if (expandedPath.equals("~")) {
                expandedPath = userHomeText;
            } else if (expandedPath.startsWith("~/") || expandedPath.startsWith("~\\")) {
                expandedPath = userHomeText + expandedPath.substring(1);
            }
            expandedPath = expandedPath.replace("${user.home}", userHomeText);
        }

        Matcher matcher = WINDOWS_ENV_PATTERN.matcher(expandedPath);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            String environmentValue = System.getenv(matcher.group(1));
            // An unknown variable keeps its %NAME% text. quoteReplacement stops $ and backslashes
            // in values, such as Windows paths, from being read as group references or escapes.
            matcher.appendReplacement(builder, Matcher.quoteReplacement(environmentValue == null ? matcher.group(0) : environmentValue));
        }
        matcher.appendTail(builder);

        return builder.toString();
    }
}
