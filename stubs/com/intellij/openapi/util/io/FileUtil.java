/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.util.io;

import java.nio.file.Path;

public final class FileUtil {
    private FileUtil() {
    }

    public static boolean pathsEqual(String first, String second) {
        if (first == null || second == null) {
            return first == second;
        }
        return Path.of(first).normalize().equals(Path.of(second).normalize());
    }

    /** True when file lies below ancestor (or is it, unless strict). */
    public static boolean isAncestor(String ancestor, String file, boolean strict) {
        Path ancestorPath = Path.of(ancestor).normalize();
        Path filePath = Path.of(file).normalize();
        return filePath.startsWith(ancestorPath) && !(strict && filePath.equals(ancestorPath));
    }
}
