/*
 * Builds a pretty-printed JSON report on each configured knowledge base directory and, when the
 * index can be read, on how much of it is indexed. execute takes one IndexStatus snapshot through
 * readIndexStatus and passes it to describeSource for every non-blank directory, so all entries
 * share the same indexed paths and chunk total. describeSource adds description metadata for
 * existing directories, counts indexed documents under each one, and asks the indexer again per
 * directory for staleness and failures, which addFailures turns into root-relative entries. A
 * failure while reading the index only changes the report's keys, while an IOException or runtime
 * error inside one source ends the whole call with an error result.
 */
package de.renmetix.setplugin.mcp.tool.kb;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.renmetix.setplugin.logging.AppLogger;
import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;
import de.renmetix.setplugin.mcp.tool.kb.knowledge.KnowledgeIndexer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * MCP tool: lists all configured knowledge base directories with their metadata
 * (name, language, description) plus indexing coverage (number of indexed
 * documents per root, whether the next search would update the index).
 */
public final class KbListSourcesTool implements SetMcpTool {

  private static final AppLogger LOG = AppLogger.getInstance(KbListSourcesTool.class);

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Suppliers are called on each use: once in readIndexStatus and again for every existing
   * directory while the index is available.
   */
  private final Supplier<KnowledgeIndexer> indexerSupplier;
  private final Supplier<List<String>> directoriesSupplier;

  /**
   * @param indexerSupplier     resolves the knowledge indexer
   * @param directoriesSupplier resolves the configured knowledge base directories
   */
  public KbListSourcesTool(Supplier<KnowledgeIndexer> indexerSupplier, Supplier<List<String>> directoriesSupplier) {
    this.indexerSupplier = indexerSupplier;
    this.directoriesSupplier = directoriesSupplier;
  }

  @Override
  public String getName() {
    return "kb_list_sources";
  }

  @Override
  public String getDescription() {
    return "Lists all configured knowledge base directories with the number of indexed " +
        "documents and whether the next search would have to update the index ('indexStale').";
  }

  @Override
  public Map<String, Object> getParameterSchema() {
    Map<String, Object> schema = new LinkedHashMap<>();
    schema.put("type", "object");
    schema.put("properties", Map.of());
    return schema;
  }

  @Override
  public McpToolExecutionResult execute(Map<String, Object> arguments) {
    List<String> configured = directoriesSupplier.get();
    // An empty list also ends here, since allMatch on an empty stream is true.
    if (configured == null || configured.stream().allMatch(String::isBlank)) {
      return McpToolExecutionResult.error("No knowledge base directories are configured.");
    }
    IndexStatus indexStatus = readIndexStatus();
    try {
      List<Map<String, Object>> sources = new ArrayList<>();
      for (String dir : configured) {
        // Blank entries are skipped and the others stripped, so " /kb/docs " is reported as
        // /kb/docs.
        if (dir.isBlank()) {
          continue;
        }
        sources.add(describeSource(dir.strip(), indexStatus));
      }
      Map<String, Object> result = new LinkedHashMap<>();
      // With a readable index the totals come first; otherwise indexAvailable=false and the error
      // message take their place, and no source carries index fields.
      if (indexStatus.available()) {
        result.put("totalChunks", indexStatus.totalChunks());
        result.put("totalIndexedDocuments", indexStatus.indexedPaths().size());
      } else {
        result.put("indexAvailable", false);
        result.put("indexError", indexStatus.error());
      }
      result.put("sources", sources);
      String json = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(result);
      return McpToolExecutionResult.success(json);
    } catch (IOException e) {
      return McpToolExecutionResult.error("Error listing knowledge base sources: " + e.getMessage());
    } catch (RuntimeException e) {
      LOG.warn("Unerwarteter Fehler beim Auflisten der KB-Quellen", e);
      return McpToolExecutionResult.error("Error listing knowledge base sources: " + e.getMessage());
    }
  }

  private Map<String, Object> describeSource(String directory, IndexStatus indexStatus) throws IOException {
    Map<String, Object> entry = new LinkedHashMap<>();
    Path dirPath = Path.of(directory);
    entry.put("directory", directory);
    // A path that exists but is not a directory counts as missing and gets no metadata.
    boolean exists = Files.isDirectory(dirPath);
    entry.put("exists", exists);
    if (exists) {
      KnowledgeBaseDescription description = KnowledgeBaseDescription.loadOrCreate(dirPath);
      entry.put("name", description.name());
      entry.put("language", description.language());
      entry.put("description", description.description());
      entry.put("descriptionFile", description.descriptionFile().toString());
    }
    if (indexStatus.available()) {
      // Making the configured directory absolute resolves a relative setting against the process
      // working directory before it is compared with the stored paths.
      Path normalizedDir = dirPath.toAbsolutePath().normalize();
      // compare path components so that a sibling directory sharing a name prefix is not counted
      entry.put("indexedDocuments", indexStatus.indexedPaths().stream()
          .filter(p -> Path.of(p).startsWith(normalizedDir)).count());
      // Staleness and failures are only asked for directories that exist; if a call fails, the
      // warning is logged and the keys not yet added are left out of the entry.
      if (exists) {
        try {
          KnowledgeIndexer indexer = indexerSupplier.get();
          entry.put("indexStale", indexer.hasPendingChanges(List.of(dirPath)));
          addFailures(entry, indexer.getIndexFailures(List.of(dirPath)), dirPath);
        } catch (IOException | RuntimeException e) {
          LOG.warn("Indexstatus für " + dirPath + " nicht ermittelbar: " + e.getMessage());
        }
      }
    }
    return entry;
  }

  private static void addFailures(
      Map<String, Object> entry,
      List<KnowledgeIndexer.IndexFailure> failures,
      Path rootDirectory) {
    // With no failures nothing is added, so failedDocuments and failures appear only together and
    // only for a non-empty list.
    if (failures.isEmpty()) {
      return;
    }
    Path normalizedRoot = rootDirectory.toAbsolutePath().normalize();
    List<Map<String, Object>> details = new ArrayList<>();
    for (KnowledgeIndexer.IndexFailure failure : failures) {
      Map<String, Object> detail = new LinkedHashMap<>();
      Path normalizedPath = failure.path().toAbsolutePath().normalize();
      // Paths under the root become relative with forward slashes, so root /kb and failure
      // /kb/sub/a.pdf give sub/a.pdf; paths outside the root stay absolute.
      detail.put("relativePath", normalizedPath.startsWith(normalizedRoot)
          ? normalizedRoot.relativize(normalizedPath).toString().replace('\\', '/')
          : normalizedPath.toString().replace('\\', '/'));
      detail.put("message", failure.message());
      details.add(detail);
    }
    entry.put("failedDocuments", details.size());
    entry.put("failures", details);
  }

  /**
   * Any IOException or runtime error gives an unavailable status with an empty path set, zero
   * chunks and the message, where a null message becomes the text null.
   */
  private IndexStatus readIndexStatus() {
    try {
      KnowledgeIndexer indexer = indexerSupplier.get();
      return new IndexStatus(true, indexer.getIndexedPaths(), indexer.getChunkCount(), null);
    } catch (IOException | RuntimeException e) {
      LOG.warn("KB-Index nicht lesbar: " + e.getMessage(), e);
      return new IndexStatus(false, Set.of(), 0, String.valueOf(e.getMessage()));
    }
  }

  /**
   * Snapshot of the index taken once per execute call and shared by all sources.
   */
  private record IndexStatus(boolean available, Set<String> indexedPaths, int totalChunks, String error) {
  }
}
