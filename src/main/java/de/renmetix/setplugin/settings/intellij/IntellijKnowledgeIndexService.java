/*
 * Forwards each knowledge-index operation to the shared MCP tool manager, looking up its instance
 * on every call and letting its IOExceptions propagate unchanged.
 */
package de.renmetix.setplugin.settings.intellij;

import de.renmetix.setplugin.mcp.McpToolManager;
import de.renmetix.setplugin.settings.common.AppSettingsKnowledgeIndexService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class IntellijKnowledgeIndexService implements AppSettingsKnowledgeIndexService {
    @Override
    public void clearKnowledgeIndex() throws IOException {
        McpToolManager.getInstance().clearKnowledgeIndex();
    }

    @Override
    public int updateKnowledgeIndex(@NotNull List<Path> sourceDirectories) throws IOException {
        // Update and rebuild both pass the directory list through untouched and return the
        // manager's int result as is.
        return McpToolManager.getInstance().updateKnowledgeIndex(sourceDirectories);
    }

    @Override
    public int rebuildKnowledgeIndex(@NotNull List<Path> sourceDirectories) throws IOException {
        return McpToolManager.getInstance().rebuildKnowledgeIndex(sourceDirectories);
    }

    @Override
    public @NotNull Path getKnowledgeIndexDirectory() {
        return McpToolManager.getInstance().getKnowledgeIndexDirectory();
    }

    @Override
    public long getKnowledgeIndexSizeBytes() throws IOException {
        return McpToolManager.getInstance().getKnowledgeIndexSizeBytes();
    }
}
