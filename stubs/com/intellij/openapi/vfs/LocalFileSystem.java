/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public final class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    public VirtualFile findFileByNioFile(Path path) {
        return Files.exists(path) ? new VirtualFile(path) : null;
    }
}
