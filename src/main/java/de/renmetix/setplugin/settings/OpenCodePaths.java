/*
 * Builds default paths under the user's .config/opencode directory and turns user-entered path
 * text into normalized Path objects. The home directory comes from USERPROFILE, then the user.home
 * property, and is null when both are missing or blank, which makes the defaults empty strings.
 * Expansion handles a leading tilde, a literal ${user.home} token and %NAME% environment
 * variables.
 */
package de.renmetix.setplugin.settings;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OpenCodePaths {

    /**
     * Needs at least one non-percent character between the percent signs, so "%%" is not a match.
     */
    private static final Pattern WINDOWS_ENV_PATTERN = Pattern.compile("%([^%]+)%");

    private OpenCodePaths() {
    }

    public static String defaultKnowledgeBaseDirectories() {
        Path openCodeConfigDirectory = resolveOpenCodeConfigDirectory();
        if (openCodeConfigDirectory == null) {
            return "";
        }
        // E.g. home /home/u gives /home/u/.config/opencode/resources/specification.
        return openCodeConfigDirectory.resolve("resources").resolve("specification").toString();
    }

    public static String defaultIntellijMcpUrlSyncFilePath() {
        Path openCodeConfigDirectory = resolveOpenCodeConfigDirectory();
        if (openCodeConfigDirectory == null) {
            return "";
        }
        return openCodeConfigDirectory.resolve("userconfig").resolve("intellij-mcp-url.setting").toString();
    }

    public static @Nullable Path resolveOpenCodeConfigDirectory() {
        Path userHome = resolveUserHomeDirectory();
        return userHome == null ? null : userHome.resolve(".config").resolve("opencode");
    }

    /**
     * Null, empty or blank-after-expansion input gives null; normalize drops "." and resolves ".."
     * segments as text only.
     */
    public static @Nullable Path resolveConfiguredPath(@Nullable String rawPath) {
        String expandedPath = expandPath(rawPath);
        if (expandedPath.isBlank()) {
            return null;
        }
        return Path.of(expandedPath).normalize();
    }

    static @Nullable Path resolveUserHomeDirectory() {
        // USERPROFILE is checked first, so when it is set it wins over user.home.
        String home = System.getenv("USERPROFILE");
        if (home == null || home.isBlank()) {
            home = System.getProperty("user.home");
        }
        if (home == null || home.isBlank()) {
            return null;
        }
        return Path.of(home).normalize();
    }

    static @NotNull String expandPath(@Nullable String rawPath) {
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
            // Replaced anywhere in the text, not just at the start; both this and the tilde stay
            // as typed when no home directory resolves.
            expandedPath = expandedPath.replace("${user.home}", userHomeText);
        }

        Matcher matcher = WINDOWS_ENV_PATTERN.matcher(expandedPath);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            // An unset variable keeps its %NAME% text; quoteReplacement stops "$" or "\" in a
            // value, such as a Windows path, from being read as a group reference.
            String environmentValue = System.getenv(matcher.group(1));
            matcher.appendReplacement(
                    builder,
                    Matcher.quoteReplacement(environmentValue == null ? matcher.group(0) : environmentValue)
            );
        }
        matcher.appendTail(builder);
        return builder.toString();
    }
}
