/*
 * Contract for maintaining the knowledge index built from the configured directories: clearing,
 * updating, rebuilding, locating it and measuring its size on disk. Each operation may fail with
 * IOException.
 */
package de.renmetix.setplugin.settings.common;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface AppSettingsKnowledgeIndexService {
    void clearKnowledgeIndex() throws IOException;

    int updateKnowledgeIndex(@NotNull List<Path> knowledgeDirectories) throws IOException;

    int rebuildKnowledgeIndex(@NotNull List<Path> knowledgeDirectories) throws IOException;

    @NotNull
    Path getKnowledgeIndexDirectory();

    long getKnowledgeIndexSizeBytes() throws IOException;
}
