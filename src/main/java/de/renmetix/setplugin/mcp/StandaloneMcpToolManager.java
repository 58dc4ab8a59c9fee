/*
 * Builds and holds the fixed set of MCP tools for the standalone server, each registered once in
 * the constructor into a synchronized map keyed by the tool's name. Tools get no settings values
 * directly; they receive method references that reread the storage backend whenever called, so
 * YouTrack credentials, knowledge directories and the index cooldown follow the current settings,
 * and read failures turn into empty values or defaults. The disabled-tools supplier is consulted
 * on each lookup, so disabling takes effect without re-registering. The knowledge-base tools share
 * one lazily created indexer and one cooldown object.
 */
package de.renmetix.setplugin.mcp;

import de.renmetix.setplugin.mcp.tool.ExtractPdfContentTool;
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
import de.renmetix.setplugin.settings.common.AppSettingsSnapshot;
import de.renmetix.setplugin.settings.common.AppSettingsStorageBackend;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registriert MCP-Tools für den eigenständigen MCP-Server mit eigenem Speicherbackend.
 */
public final class StandaloneMcpToolManager {

    private final AppSettingsStorageBackend storageBackend;
    private final Path knowledgeIndexDirectory;
    /**
     * Iteration and copies of this synchronized map must run inside synchronized (tools), as the
     * methods below do; single get and put calls lock on their own.
     */
    private final Map<String, SetMcpTool> tools = Collections.synchronizedMap(new HashMap<>());
    private final Supplier<Set<String>> disabledToolsSupplier;
    /**
     * Shared by the search and refresh tools so both see the same cooldown; it receives a supplier
     * instead of a fixed duration, so changed settings can reach it.
     */
    private final KnowledgeIndexCooldown indexCooldown = new KnowledgeIndexCooldown(this::getKnowledgeIndexCooldown);
    /**
     * Volatile for the double-checked creation in getKnowledgeIndexer; stays null until a
     * knowledge tool first asks for it.
     */
    private volatile KnowledgeIndexer knowledgeIndexer;

    /**
     * Erstellt einen Manager für den eigenständigen MCP-Server.
     *
     * @param storageBackend eigene Einstellungsverwaltung für die eigenständige Variante
     * @param knowledgeIndexDirectory Speicherort für den Index der Wissensdatenbank
     * @param disabledToolsSupplier liefert die Namen deaktivierter Tools
     */
    public StandaloneMcpToolManager(@NotNull AppSettingsStorageBackend storageBackend,
                                    @NotNull Path knowledgeIndexDirectory,
                                    @NotNull Supplier<Set<String>> disabledToolsSupplier) {
        this.storageBackend = storageBackend;
        this.knowledgeIndexDirectory = knowledgeIndexDirectory;
        this.disabledToolsSupplier = disabledToolsSupplier;
        // If two tools report the same name, the later put replaces the earlier one.
        registerTool(new YouTrackGetIssueTool(this::loadYouTrackApiTokenOrEmpty,
                this::loadYouTrackUrlOrEmpty,
                new YouTrackGetIssueTool.HttpUrlConnectionYouTrackApiClient()));
        registerTool(new YouTrackSearchIssuesTool(this::loadYouTrackApiTokenOrEmpty,
                this::loadYouTrackUrlOrEmpty,
                new YouTrackSearchIssuesTool.HttpUrlConnectionYouTrackApiClient()));
        registerTool(new KbSearchTool(this::getKnowledgeIndexer,
                this::getKnowledgeDirectories,
                indexCooldown));
        registerTool(new KbReadTool(this::getKnowledgeDirectories));
        registerTool(new KbListSourcesTool(this::getKnowledgeIndexer, this::getKnowledgeDirectories));
        registerTool(new KbQuerySyntaxTool());
        registerTool(new KbRefreshIndexTool(this::getKnowledgeIndexer,
                this::getKnowledgeDirectories,
                indexCooldown));
        // Resolved once here, so PDF extraction is limited to the working directory as it was when
        // the manager was built.
        Path workingDirectory = Path.of("").toAbsolutePath().normalize();
        ProjectFileAccessGuard guard = new ProjectFileAccessGuard(() -> List.of(workingDirectory));
        registerTool(new ExtractPdfContentTool(path -> guard.resolveReadablePath(path)));
    }

    /**
     * Liefert alle registrierten Tool-Namen.
     */
    public List<String> getAllToolNames() {
        // Includes disabled tools, unlike getTool and getRegisteredTools; the copy is taken under
        // the map lock so a concurrent put cannot break the iteration.
        synchronized (tools) {
            return List.copyOf(tools.keySet());
        }
    }

    /**
     * Liefert ein Tool anhand des Namens.
     *
     * @return Tool oder {@code null}; deaktivierte Tools werden als nicht vorhanden behandelt
     */
    @Nullable
    public SetMcpTool getTool(String name) {
        // Checked before the lookup, so a disabled tool reads as absent although it stays
        // registered.
        if (isDisabled(name)) {
            return null;
        }
        return tools.get(name);
    }

    /**
     * Liefert alle aktivierten Tools.
     */
    public Map<String, SetMcpTool> getRegisteredTools() {
        // Read once before taking the lock, so the supplier's settings I/O does not run while
        // holding the map monitor and the whole filter uses one consistent disabled set.
        Set<String> disabled = disabledToolsSupplier.get();
        synchronized (tools) {
            Map<String, SetMcpTool> active = new HashMap<>();
            for (Map.Entry<String, SetMcpTool> entry : tools.entrySet()) {
                if (!disabled.contains(entry.getKey())) {
                    active.put(entry.getKey(), entry.getValue());
                }
            }
            // Returns an immutable snapshot; disabling a tool later does not change a map already
            // handed out.
            return Map.copyOf(active);
        }
    }

    private boolean isDisabled(String name) {
        return disabledToolsSupplier.get().contains(name);
    }

    private void registerTool(SetMcpTool tool) {
        tools.put(tool.getName(), tool);
    }

    /**
     * Double-checked locking: the unlocked read skips the monitor once the indexer exists, and the
     * second read inside the lock keeps two threads from creating two indexers.
     */
    private KnowledgeIndexer getKnowledgeIndexer() {
        KnowledgeIndexer local = knowledgeIndexer;
        if (local == null) {
            synchronized (this) {
                local = knowledgeIndexer;
                if (local == null) {
                    local = new KnowledgeIndexer(knowledgeIndexDirectory);
                    knowledgeIndexer = local;
                }
            }
        }
        return local;
    }

    private List<String> getKnowledgeDirectories() {
        try {
            // The setting holds one directory per line: lines are split on newline, trimmed with
            // strip, which also removes a trailing carriage return, and blank lines are dropped,
            // so the lines ' /a ', '' and '/b' give [/a, /b] before root resolution.
            String raw = storageBackend.loadSettings().knowledgeBaseDirectories;
            if (raw == null || raw.isBlank()) {
                return List.of();
            }
            List<String> sourceDirectories = Arrays.stream(raw.split("\\n"))
                    .map(String::strip)
                    .filter(s -> !s.isEmpty())
                    .toList();
            return KnowledgeBaseDirectories.resolveKnowledgeBaseRoots(sourceDirectories)
                    .stream()
                    .map(Path::toString)
                    .toList();
        } catch (IOException exception) {
            // A settings read failure yields no directories rather than an error, so knowledge
            // tools see an empty knowledge base.
            return List.of();
        }
    }

    private Duration getKnowledgeIndexCooldown() {
        try {
            // Negative minutes are clamped to zero, e.g. -3 gives no cooldown. A read failure
            // falls back to the default cooldown.
            return Duration.ofMinutes(Math.max(0, storageBackend.loadSettings().knowledgeIndexCooldownMinutes));
        } catch (IOException exception) {
            return Duration.ofMinutes(AppSettingsSnapshot.DEFAULT_KNOWLEDGE_INDEX_COOLDOWN_MINUTES);
        }
    }

    /**
     * Setzt die Abklingzeit der Index-Aktualisierung zurück.
     */
    public void resetKnowledgeIndexCooldown() {
        indexCooldown.reset();
    }

    private String loadYouTrackUrlOrEmpty() {
        try {
            AppSettingsSnapshot settings = storageBackend.loadSettings();
            // A missing URL becomes an empty string, the same value as on a read failure, so the
            // YouTrack tools have a single empty case to handle.
            return settings.youTrackUrl == null ? "" : settings.youTrackUrl;
        } catch (IOException exception) {
            return "";
        }
    }

    private String loadYouTrackApiTokenOrEmpty() {
        try {
            // Returned unchanged; only an IOException is mapped to an empty string.
            return storageBackend.loadYouTrackApiToken();
        } catch (IOException exception) {
            return "";
        }
    }
}
