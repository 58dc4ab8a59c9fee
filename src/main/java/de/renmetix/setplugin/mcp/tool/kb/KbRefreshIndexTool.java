/*
 * Forces an immediate reindex of one named knowledge base or of all configured ones and reports
 * the outcome as pretty-printed JSON. execute loads the catalog, resolves the optional name, picks
 * the directories and delegates indexing to KnowledgeIndexRefresher.refreshNow. It then asks the
 * indexer from indexerSupplier for pending changes and per-file failures over those same
 * directories. The refresher is built from the same two suppliers plus the cooldown passed to the
 * constructor.
 */
package de.renmetix.setplugin.mcp.tool.kb;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.renmetix.setplugin.logging.AppLogger;
import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;
import de.renmetix.setplugin.mcp.tool.kb.knowledge.KnowledgeIndexCooldown;
import de.renmetix.setplugin.mcp.tool.kb.knowledge.KnowledgeIndexer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * MCP tool that refreshes the knowledge-base index on demand.
 *
 * <p>Unlike {@code kb_search}, which refreshes the index at most once per
 * cooldown period, this tool always performs a refresh. It is meant for
 * deliberate "the documents just changed, make them searchable now" calls
 * by the agent.</p>
 */
public final class KbRefreshIndexTool implements SetMcpTool {

    private static final AppLogger LOG = AppLogger.getInstance(KbRefreshIndexTool.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Fetched fresh after each refresh rather than held, so the stale and failure queries use
     * whatever indexer the supplier currently provides.
     */
    private final Supplier<KnowledgeIndexer> indexerSupplier;
    private final Supplier<List<String>> directoriesSupplier;
    private final KnowledgeIndexRefresher indexRefresher;

    public KbRefreshIndexTool(Supplier<KnowledgeIndexer> indexerSupplier,
            Supplier<List<String>> directoriesSupplier,
            KnowledgeIndexCooldown indexCooldown) {
        this.indexerSupplier = indexerSupplier;
        this.directoriesSupplier = directoriesSupplier;
        // The refresher shares both suppliers with this tool and also receives the cooldown.
        this.indexRefresher = new KnowledgeIndexRefresher(indexerSupplier, directoriesSupplier, indexCooldown);
    }

    @Override
    public String getName() {
        return "kb_refresh_index";
    }

    @Override
    public String getDescription() {
        return "Updates the knowledge base index immediately, ignoring the cooldown that kb_search respects. "
                + "Use it after writing or changing documents that must be searchable right away. Reports how "
                + "many documents were indexed and which ones could not be read.";
    }

    /**
     * No property is required; an empty argument map refreshes everything.
     */
    @Override
    public Map<String, Object> getParameterSchema() {
        final Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");

        final Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("knowledgeBase", Map.of(
                "type", "string",
                "description", "Optional: unique knowledge base name from kb_list_sources. "
                        + "Without it every configured knowledge base is refreshed."));

        schema.put("properties", properties);
        return schema;
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        try {
            // The catalog is loaded before the name is checked, so an unknown name fails without
            // any indexing.
            final KnowledgeBaseCatalog catalog = KnowledgeBaseCatalog.load(directoriesSupplier.get());
            final Object knowledgeBaseArgument = arguments.get("knowledgeBase");
            KnowledgeBaseDescription selectedKnowledgeBase = null;
            // A blank or non-string value is treated as absent and selects all knowledge bases.
            if (knowledgeBaseArgument instanceof String name && !name.isBlank()) {
                selectedKnowledgeBase = catalog.findByName(name);
                if (selectedKnowledgeBase == null) {
                    return McpToolExecutionResult.error("Knowledge base name is unknown. Use kb_list_sources to "
                            + "inspect configured knowledge bases.");
                }
            }

            final List<Path> refreshedDirectories = selectedKnowledgeBase == null
                    ? indexRefresher.configuredDirectories()
                    : List.of(selectedKnowledgeBase.rootDirectory());

            // Returns an error before any timing or indexing when nothing is configured.
            if (refreshedDirectories.isEmpty()) {
                return McpToolExecutionResult.error("No knowledge base directories are configured.");
            }

            final long start = System.currentTimeMillis();
            // Passing null asks the refresher to cover all configured directories; durationMs
            // measures only this call.
            final int indexed = indexRefresher.refreshNow(selectedKnowledgeBase);
            final long durationMs = System.currentTimeMillis() - start;

            final Map<String, Object> response = new LinkedHashMap<>();
            if (selectedKnowledgeBase != null) {
                response.put("knowledgeBase", selectedKnowledgeBase.name());
            }
            response.put("indexedDocuments", indexed);
            response.put("durationMs", durationMs);

            final KnowledgeIndexer indexer = indexerSupplier.get();
            // True when the indexer still sees changes in the same directories after the refresh.
            response.put("indexStale", indexer.hasPendingChanges(refreshedDirectories));

            // The failedDocuments and failures keys appear only when there is at least one
            // failure.
            final List<KnowledgeIndexer.IndexFailure> failures = indexer.getIndexFailures(refreshedDirectories);
            if (!failures.isEmpty()) {
                final List<Map<String, Object>> details = new ArrayList<>();
                for (KnowledgeIndexer.IndexFailure failure : failures) {
                    final Map<String, Object> detail = new LinkedHashMap<>();
                    // Backslashes are replaced so paths read the same on every platform.
                    detail.put("path", failure.path().toString().replace('\\', '/'));
                    detail.put("message", failure.message());
                    details.add(detail);
                }
                response.put("failedDocuments", details.size());
                response.put("failures", details);
            }

            // The LinkedHashMap keeps key order stable: knowledgeBase, indexedDocuments,
            // durationMs, indexStale, then failures.
            return McpToolExecutionResult.success(
                    MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(response));

        } catch (IOException e) {
            return McpToolExecutionResult.error("Index refresh failed: " + e.getMessage());
        } catch (RuntimeException e) {
            LOG.warn("Unerwarteter Fehler beim Auffrischen des KB-Index", e);
            return McpToolExecutionResult.error("Index refresh failed: " + e.getMessage());
        }
    }
}
