/*
 * Application-level service that keeps a name-to-tool registry, filled in the constructor, and
 * owns the on-disk knowledge index. Tools are keyed by their name, so a later registration with
 * the same name replaces the earlier one. The knowledge indexer is created lazily and can be
 * dropped while its directory is deleted. Index updates and clears reset a cooldown that is shared
 * with the search and refresh tools. Plugin settings supply both the cooldown length and the list
 * of knowledge-base directories.
 */
package de.renmetix.setplugin.mcp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.Service;

import de.renmetix.setplugin.jira.JiraAccess;
import de.renmetix.setplugin.jira.JiraTool;
import de.renmetix.setplugin.mcp.tool.ConvertMmdToSvgTool;
import de.renmetix.setplugin.mcp.tool.CopyToClipboardTool;
import de.renmetix.setplugin.mcp.tool.ExtractPdfContentTool;
import de.renmetix.setplugin.mcp.tool.GetProjectInfoTool;
import de.renmetix.setplugin.mcp.tool.GuiAutomationTool;
import de.renmetix.setplugin.mcp.tool.NormalizeMermaidSvgTool;
import de.renmetix.setplugin.mcp.tool.kb.KbListSourcesTool;
import de.renmetix.setplugin.mcp.tool.kb.KbQuerySyntaxTool;
import de.renmetix.setplugin.mcp.tool.kb.KbReadTool;
import de.renmetix.setplugin.mcp.tool.kb.KbRefreshIndexTool;
import de.renmetix.setplugin.mcp.tool.kb.KbSearchTool;
import de.renmetix.setplugin.mcp.tool.kb.KnowledgeBaseDirectories;
import de.renmetix.setplugin.mcp.tool.kb.knowledge.KnowledgeIndexCooldown;
import de.renmetix.setplugin.mcp.tool.kb.knowledge.KnowledgeIndexer;
import de.renmetix.setplugin.mcp.tool.youTrack.YouTrackGetIssueTool;
import de.renmetix.setplugin.mcp.tool.youTrack.YouTrackSearchIssuesTool;
import de.renmetix.setplugin.settings.common.ApplicationEnvironmentProvider;
import de.renmetix.setplugin.settings.intellij.AppSettingsState;
import de.renmetix.setplugin.settings.intellij.IntellijApplicationEnvironment;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@Service
public final class McpToolManager {

    /**
     * The index lives under the IDE's system directory, in its own "set-plugin/kb-index"
     * subfolder.
     */
    private static final Path KNOWLEDGE_INDEX_DIRECTORY = Path.of(PathManager.getSystemPath(), "set-plugin", "kb-index");

    /**
     * Single get and put calls lock internally, but iterating must hold the map's monitor, which
     * is why getRegisteredTools synchronizes.
     */
    private final Map<String, SetMcpTool> tools = Collections.synchronizedMap(new HashMap<>());
    /**
     * The cooldown receives a method reference to the settings lookup, not a fixed Duration.
     */
    private final KnowledgeIndexCooldown indexCooldown = new KnowledgeIndexCooldown(McpToolManager::getKnowledgeIndexCooldown);
    /**
     * Volatile so the double-checked read in getKnowledgeIndexer sees a fully built indexer; it is
     * null until first use and again after clearKnowledgeIndex.
     */
    private volatile KnowledgeIndexer knowledgeIndexer;

// ---------------------------------------------------------------------------
//  Constructor + Registration
// ---------------------------------------------------------------------------

    public McpToolManager() {
        // Runs before any tool is constructed, so an application environment is in place first.
        ApplicationEnvironmentProvider.initializeIfAbsent(new IntellijApplicationEnvironment());

        registerTool(new GetProjectInfoTool());
        registerTool(new YouTrackGetIssueTool());
        registerTool(new YouTrackSearchIssuesTool());
        // Registers one JiraTool for each value of the operation enum.
        for (JiraAccess.Operation operation : JiraAccess.Operation.values()) registerTool(new JiraTool(operation));
        registerTool(new ConvertMmdToSvgTool());
        registerTool(new NormalizeMermaidSvgTool());
        registerTool(new CopyToClipboardTool());
        registerTool(new ExtractPdfContentTool());
        // The knowledge tools receive suppliers instead of values, so they can pick up the new
        // indexer created after a clear and re-read the configured directories. Search and refresh
        // share the same cooldown instance.
        registerTool(new KbSearchTool(this::getKnowledgeIndexer, McpToolManager::getKnowledgeDirectories, indexCooldown));
        registerTool(new KbReadTool(McpToolManager::getKnowledgeDirectories));
        registerTool(new KbListSourcesTool(this::getKnowledgeIndexer, McpToolManager::getKnowledgeDirectories));
        registerTool(new KbQuerySyntaxTool());
        registerTool(new KbRefreshIndexTool(this::getKnowledgeIndexer, McpToolManager::getKnowledgeDirectories, indexCooldown));
        // Each GUI operation is a separate GuiAutomationTool instance that differs only in name,
        // description and operation.
        registerTool(new GuiAutomationTool("gui_open", "Öffnet URL und startet/weiterverwendet GUI-Session.", GuiAutomationTool.Operation.OPEN));
        registerTool(new GuiAutomationTool("gui_snapshot", "Liefert strukturierte Sicht auf sichtbare GUI-Elemente.", GuiAutomationTool.Operation.SNAPSHOT));
        registerTool(new GuiAutomationTool("gui_click", "Klickt semantisch gefundenes GUI-Element.", GuiAutomationTool.Operation.CLICK));
        registerTool(new GuiAutomationTool("gui_type", "Schreibt Text in semantisch gefundenes Eingabefeld.", GuiAutomationTool.Operation.TYPE));
        registerTool(new GuiAutomationTool("gui_keypress", "Sendet Tastendruck an aktive Seite.", GuiAutomationTool.Operation.KEYPRESS));
        registerTool(new GuiAutomationTool("gui_select", "Wählt Option in Select/Combobox.", GuiAutomationTool.Operation.SELECT));
        registerTool(new GuiAutomationTool("gui_wait", "Wartet auf Bedingung in der GUI.", GuiAutomationTool.Operation.WAIT));
        registerTool(new GuiAutomationTool("gui_extract", "Extrahiert Werte/Text aus GUI.", GuiAutomationTool.Operation.EXTRACT));
        registerTool(new GuiAutomationTool("gui_assert", "Prüft GUI-Bedingung und meldet Fehler.", GuiAutomationTool.Operation.ASSERT));
        registerTool(new GuiAutomationTool("gui_screenshot", "Erstellt Screenshot als Artefakt.", GuiAutomationTool.Operation.SCREENSHOT));
        registerTool(new GuiAutomationTool("gui_network_log", "Liest aufgezeichnete Netzwerk-Events.", GuiAutomationTool.Operation.NETWORK_LOG));
        registerTool(new GuiAutomationTool("gui_console_log", "Liest aufgezeichnete Browser-Console-Logs.", GuiAutomationTool.Operation.CONSOLE_LOG));
        registerTool(new GuiAutomationTool("gui_state_save", "Speichert Browser-Session-State.", GuiAutomationTool.Operation.STATE_SAVE));
        registerTool(new GuiAutomationTool("gui_state_load", "Lädt Browser-Session-State.", GuiAutomationTool.Operation.STATE_LOAD));
        registerTool(new GuiAutomationTool("gui_close", "Schließt GUI-Session.", GuiAutomationTool.Operation.CLOSE));
        registerTool(new GuiAutomationTool("gui_find", "Sucht dynamisch Kandidaten in der GUI.", GuiAutomationTool.Operation.FIND));
        registerTool(new GuiAutomationTool("gui_highlight", "Markiert semantisch gefundenes Element visuell.", GuiAutomationTool.Operation.HIGHLIGHT));
        registerTool(new GuiAutomationTool("gui_explain_last_failure", "Liefert letzten GUI-Fehlerkontext.", GuiAutomationTool.Operation.EXPLAIN_FAILURE));
        registerTool(new GuiAutomationTool("gui_recover", "Versucht GUI-Recovery (Escape, Reload).", GuiAutomationTool.Operation.RECOVER));
    }

// ---------------------------------------------------------------------------
//  Tool lookup
// ---------------------------------------------------------------------------

    public static McpToolManager getInstance() {
        // Returns the single application-wide instance; the platform runs the constructor when the
        // service is first requested.
        return ApplicationManager.getApplication().getService(McpToolManager.class);
    }

    public void registerTool(SetMcpTool tool) {
        // Keyed by the tool's own name, so a duplicate name silently overwrites the earlier tool.
        tools.put(tool.getName(), tool);
    }

    public Map<String, SetMcpTool> getRegisteredTools() {
        // Map.copyOf iterates the map, so the lock keeps concurrent registrations out. The caller
        // gets an immutable snapshot.
        synchronized (tools) {
            return Map.copyOf(tools);
        }
    }

    public SetMcpTool getTool(String name) {
        return tools.get(name);
    }

    private KnowledgeIndexer getKnowledgeIndexer() {
        // Double-checked locking reads the volatile field once into a local and only locks when no
        // indexer exists yet. The second check inside the lock stops two threads from each
        // creating one.
        KnowledgeIndexer local = this.knowledgeIndexer;
        if (local == null) {
            synchronized (this) {
                local = this.knowledgeIndexer;
                if (local == null) {
                    local = new KnowledgeIndexer(KNOWLEDGE_INDEX_DIRECTORY);
                    this.knowledgeIndexer = local;
                }
            }
        }
        return local;
    }

    public void clearKnowledgeIndex() throws IOException {
        synchronized (this) {
            // Dropping the reference makes the next getKnowledgeIndexer call create a new indexer.
            this.knowledgeIndexer = null;
        }
        // The next kb_search indexes again at once instead of waiting for the cooldown.
        indexCooldown.reset();
        // If no index directory exists, there is nothing to delete.
        if (!Files.exists(KNOWLEDGE_INDEX_DIRECTORY)) {
            return;
        }
        // Files are deleted as they are visited and each directory after its contents, so every
        // directory is empty when removed, and the index root goes last. An error while listing a
        // directory is rethrown and stops the walk.
        Files.walkFileTree(KNOWLEDGE_INDEX_DIRECTORY, new SimpleFileVisitor<>() {
            @Override
            public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs)
                throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NotNull FileVisitResult postVisitDirectory(@NotNull Path dir, IOException exc) throws IOException {
                if (exc != null) throw exc;
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public int updateKnowledgeIndex(@NotNull List<Path> sourceDirectories) throws IOException {
        try {
            // Returns the count reported by the indexer unchanged.
            return getKnowledgeIndexer().indexDirectories(sourceDirectories);
        } finally {
            // The finally block resets the cooldown even when indexing throws.
            indexCooldown.reset();
        }
    }

    public int rebuildKnowledgeIndex(@NotNull List<Path> sourceDirectories) throws IOException {
        // Clearing first means the update runs on a fresh indexer over an emptied directory.
        clearKnowledgeIndex();
        return updateKnowledgeIndex(sourceDirectories);
    }

    public @NotNull Path getKnowledgeIndexDirectory() {
        return KNOWLEDGE_INDEX_DIRECTORY;
    }

    public long getKnowledgeIndexSizeBytes() throws IOException {
        if (!Files.exists(KNOWLEDGE_INDEX_DIRECTORY)) {
            return 0;
        }
        // A one-element array, because the anonymous visitor cannot assign a captured local
        // variable.
        final long[] total = {0};
        Files.walkFileTree(KNOWLEDGE_INDEX_DIRECTORY, new SimpleFileVisitor<>() {
            @Override
            public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) {
                // Only entries passed to visitFile add their size, so directories contribute
                // nothing. A file that cannot be read makes the default visitFileFailed throw.
                total[0] += attrs.size();
                return FileVisitResult.CONTINUE;
            }
        });
        return total[0];
    }

    static Duration getKnowledgeIndexCooldown() {
        int minutes = AppSettingsState.getInstance().knowledgeIndexCooldownMinutes;
        // Negative settings are clamped: -5 gives a zero duration, while 10 gives ten minutes.
        return Duration.ofMinutes(Math.max(0, minutes));
    }

    static List<String> getKnowledgeDirectories() {
        String raw = AppSettingsState.getInstance().knowledgeBaseDirectories;
        // A null or blank setting yields an empty list without calling the resolver.
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        // The setting is split on newlines and each line is stripped, which also removes a
        // trailing "\r". Empty lines are dropped, so " /a \n\n/b" becomes ["/a", "/b"].
        var sourceDirectories = Arrays.stream(raw.split("\\n"))
            .map(String::strip)
            .filter(line -> !line.isEmpty())
            .toList();
        // The cleaned entries go to KnowledgeBaseDirectories for resolution, and the resolved
        // paths come back as strings.
        return KnowledgeBaseDirectories.resolveKnowledgeBaseRoots(sourceDirectories).stream().map(Path::toString).toList();
    }
}
