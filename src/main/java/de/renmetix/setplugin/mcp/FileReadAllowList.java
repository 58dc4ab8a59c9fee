/*
 * Checks file paths against allow and deny lists kept as line-separated text in the plugin
 * settings, and appends entries to those lists. Every query and update loads the settings again
 * from the storage backend, so nothing is cached between calls. allow and deny save the whole
 * settings snapshot after editing one list. isDenied and isAllowed are evaluated independently of
 * each other.
 */
package de.renmetix.setplugin.mcp;

import de.renmetix.setplugin.settings.common.AppSettingsSnapshot;
import de.renmetix.setplugin.settings.common.AppSettingsStorageBackend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Liest Allow- und Deny-Pfade aus den persistierten Plugin-Einstellungen und prueft fuer MCP-Read-Requests, ob ein
 * realer Zielpfad erlaubt ist.
 */
public final class FileReadAllowList {
    private final AppSettingsStorageBackend storageBackend;

    public FileReadAllowList(@NotNull AppSettingsStorageBackend storageBackend) {
        this.storageBackend = storageBackend;
    }

    /**
     * Pass a path already resolved with toRealPath, because configured entries that exist are
     * compared in their resolved form.
     */
    public boolean isDenied(@NotNull Path realPath) throws IOException {
        Set<Path> deniedPaths = readPaths(loadSettingsOrDefault().deniedReadPaths);
        return matches(deniedPaths, realPath);
    }

    public boolean isAllowed(@NotNull Path realPath) throws IOException {
        Set<Path> allowedPaths = readPaths(loadSettingsOrDefault().allowedReadPaths);
        return matches(allowedPaths, realPath);
    }

    public void allow(@NotNull Path path) throws IOException {
        AppSettingsSnapshot settings = loadSettingsOrDefault();
        settings.allowedReadPaths = appendPath(settings.allowedReadPaths, path);
        storageBackend.saveSettings(settings);
    }

    public void deny(@NotNull Path path) throws IOException {
        AppSettingsSnapshot settings = loadSettingsOrDefault();
        settings.deniedReadPaths = appendPath(settings.deniedReadPaths, path);
        storageBackend.saveSettings(settings);
    }

    private AppSettingsSnapshot loadSettingsOrDefault() throws IOException {
        return storageBackend.loadSettings();
    }

    private static boolean matches(Set<Path> configuredPaths, Path realPath) throws IOException {
        for (Path configuredPath : configuredPaths) {
            Path normalizedPath = normalizeConfiguredPath(configuredPath);
            // An existing directory entry matches anything below it by whole path components, so a
            // directory d matches d/x but not d2. Files and entries that do not exist match only
            // by exact equality.
            if (Files.isDirectory(normalizedPath)) {
                if (realPath.startsWith(normalizedPath)) {
                    return true;
                }
            } else if (realPath.equals(normalizedPath)) {
                return true;
            }
        }
        return false;
    }

    private static String appendPath(String existingText, Path path) throws IOException {
        // The LinkedHashSet keeps the stored order and drops a new entry equal to one already
        // present, so allowing the same resolved path twice leaves a single line.
        Set<Path> paths = new LinkedHashSet<>(readPaths(existingText));
        paths.add(normalizeConfiguredPath(path));
        StringBuilder builder = new StringBuilder();
        for (Path entry : paths) {
            if (!builder.isEmpty()) {
                // Entries are joined with the platform line separator, which readPaths accepts
                // along with any other line break.
                builder.append(System.lineSeparator());
            }
            builder.append(entry);
        }
        return builder.toString();
    }

    private static Set<Path> readPaths(String text) {
        Set<Path> paths = new LinkedHashSet<>();
        if (text == null || text.isBlank()) {
            return paths;
        }
        // Splits on any line break, ignores blank lines and resolves relative entries against the
        // current working directory.
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            paths.add(Path.of(trimmed).toAbsolutePath().normalize());
        }
        return paths;
    }

    private static Path normalizeConfiguredPath(Path path) throws IOException {
        Path absolutePath = path.toAbsolutePath().normalize();
        // Symbolic links are resolved only when the target exists; a missing path stays in its
        // absolute, normalized form.
        return Files.exists(absolutePath) ? absolutePath.toRealPath() : absolutePath;
    }
}
