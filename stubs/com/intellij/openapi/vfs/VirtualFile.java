/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.vfs;

import java.nio.file.Path;

public class VirtualFile {
    private final Path path;

    public VirtualFile(Path path) {
        this.path = path;
    }

    public Path toNioPath() {
        return path;
    }
}
