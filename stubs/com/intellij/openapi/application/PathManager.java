/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.application;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PathManager {
    private PathManager() {
    }

    /** The IDE system folder: the property idea.system.path, else ~/.set-plugin-host/system. */
    public static String getSystemPath() {
        String configured = System.getProperty("idea.system.path");
        Path path = configured == null || configured.isBlank()
                ? Path.of(System.getProperty("user.home"), ".set-plugin-host", "system")
                : Path.of(configured);
        try {
            return Files.createDirectories(path).toString();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
