/*
 * Reads and edits the Codex config.toml in the user's home directory to register this plugin's MCP
 * server under the [mcp_servers.set-plugin] table. checkStatus reports through CodexConfigStatus
 * whether the file and the table exist and which url they hold. addOrUpdateServerEntry writes the
 * table when it is missing or when its url differs. Both build the expected url the same way from
 * host and port, find the table with the same regular expressions, and read the url through
 * extractUrl.
 */
package de.renmetix.setplugin.settings.standalone;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CodexConfigSupport {

    static final String SERVER_NAME = "set-plugin";
    private static final String TABLE_HEADER = "[mcp_servers." + SERVER_NAME + "]";

    /**
     * Matches only a header at the very start of a line, so an indented or commented-out header
     * counts as absent.
     */
    private static final Pattern TABLE_PATTERN =
            Pattern.compile("^\\[mcp_servers\\." + Pattern.quote(SERVER_NAME) + "\\]", Pattern.MULTILINE);

    // Table header plus all following lines up to the next table header
    private static final Pattern SECTION_PATTERN =
            Pattern.compile("^\\[mcp_servers\\." + Pattern.quote(SERVER_NAME) + "\\]\\s*\\R(?:[^\\[\\r\\n].*\\R?)*", Pattern.MULTILINE);

    /**
     * Captures the double-quoted value of the first url key in the text it is given; a
     * single-quoted or unquoted value is not recognised.
     */
    private static final Pattern URL_PATTERN =
            Pattern.compile("^\\s*url\\s*=\\s*\"([^\"]*)\"", Pattern.MULTILINE);

    private CodexConfigSupport() {
    }

    /**
     * USERPROFILE takes precedence over the user.home property. A blank value falls through to the
     * next source, and if both are missing an IllegalStateException is thrown.
     */
    public static @NotNull Path resolveConfigFile() {
        String home = System.getenv("USERPROFILE");
        if (home == null || home.isBlank()) {
            home = System.getProperty("user.home");
        }
        if (home == null || home.isBlank()) {
            throw new IllegalStateException("Benutzerverzeichnis konnte nicht ermittelt werden.");
        }
        return Path.of(home, ".codex", "config.toml");
    }

    public static @NotNull CodexConfigStatus checkStatus(@NotNull String expectedHost, int expectedPort) {
        return checkStatus(resolveConfigFile(), expectedHost, expectedPort);
    }

    static @NotNull CodexConfigStatus checkStatus(@NotNull Path configFile, @NotNull String expectedHost, int expectedPort) {
        String expectedUrl = "http://" + expectedHost + ":" + expectedPort + "/mcp";

        if (!Files.isRegularFile(configFile)) {
            return new CodexConfigStatus(configFile, false, false, null, expectedUrl);
        }

        try {
            String content = Files.readString(configFile, StandardCharsets.UTF_8);
            if (!TABLE_PATTERN.matcher(content).find()) {
                return new CodexConfigStatus(configFile, true, false, null, expectedUrl);
            }

            // May be null when the header exists but no quoted url follows it within the matched
            // section.
            String existingUrl = extractUrl(content);
            return new CodexConfigStatus(configFile, true, true, existingUrl, expectedUrl);
        } catch (IOException exception) {
            throw new UncheckedIOException("Codex-Konfiguration konnte nicht gelesen werden: " + exception.getMessage(), exception);
        }
    }

    public static void addOrUpdateServerEntry(@NotNull String host, int port) throws IOException {
        addOrUpdateServerEntry(resolveConfigFile(), host, port);
    }

    static void addOrUpdateServerEntry(@NotNull Path configFile, @NotNull String host, int port) throws IOException {
        String expectedUrl = "http://" + host + ":" + port + "/mcp";
        String expectedSection = TABLE_HEADER + System.lineSeparator()
                + "url = \"" + expectedUrl + "\"" + System.lineSeparator();

        if (Files.isRegularFile(configFile)) {
            String content = Files.readString(configFile, StandardCharsets.UTF_8);
            if (TABLE_PATTERN.matcher(content).find()) {
                String existingUrl = extractUrl(content);
                // When the url already matches, nothing is written and the file stays unmodified.
                if (expectedUrl.equals(existingUrl)) {
                    return;
                }
                // Replaces the whole matched section, so any other keys in that table are dropped
                // and only the header and url line remain. quoteReplacement keeps any '$' or '\'
                // in the url literal.
                String updated = SECTION_PATTERN.matcher(content)
                        .replaceFirst(Matcher.quoteReplacement(expectedSection));
                Files.writeString(configFile, updated, StandardCharsets.UTF_8);
                return;
            }
        }

        // Reached when the file or the table is missing. The leading line separator keeps the new
        // header off the last line of existing content, and CREATE with APPEND creates the file if
        // it is absent.
        String entry = System.lineSeparator() + expectedSection;
        Files.createDirectories(configFile.getParent());
        Files.writeString(configFile, entry, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * The section match stops at the first line that is empty or starts with '[', so a url key
     * placed after a blank line inside the table is not found and null is returned.
     */
    static @Nullable String extractUrl(@NotNull String tomlContent) {
        Matcher sectionMatcher = SECTION_PATTERN.matcher(tomlContent);
        if (!sectionMatcher.find()) return null;

        String section = sectionMatcher.group();
        Matcher urlMatcher = URL_PATTERN.matcher(section);
        if (!urlMatcher.find()) return null;

        return urlMatcher.group(1);
    }

    public record CodexConfigStatus(
            @NotNull Path configFile,
            boolean fileExists,
            boolean serverEntryExists,
            @Nullable String configuredUrl,
            @NotNull String expectedUrl
    ) {
        /**
         * An entry that exists but has no recognised url is neither outdated nor current; describe
         * reports that case in its final branch.
         */
        boolean isUrlOutdated() {
            return serverEntryExists && configuredUrl != null && !expectedUrl.equals(configuredUrl);
        }

        boolean isUrlCurrent() {
            return serverEntryExists && expectedUrl.equals(configuredUrl);
        }

        @NotNull String describe() {
            String serverEntryStatus;
            if (!serverEntryExists) {
                serverEntryStatus = "Nicht vorhanden";
            } else if (isUrlCurrent()) {
                serverEntryStatus = "Vorhanden (aktuell)";
            } else if (isUrlOutdated()) {
                serverEntryStatus = "Vorhanden (veraltet: " + configuredUrl + ")";
            } else {
                serverEntryStatus = "Vorhanden (URL nicht erkannt)";
            }
            return "Konfigurationsdatei: " + configFile
                    + "\nDatei vorhanden: " + (fileExists ? "Ja" : "Nein")
                    + "\nSET-Plugin-Eintrag: " + serverEntryStatus
                    + "\nErwartete URL: " + expectedUrl;
        }
    }
}
