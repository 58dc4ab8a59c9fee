/*
 * Implements the kb_search tool. execute checks and clamps the arguments, loads the catalog of
 * configured knowledge base directories, turns an optional base name and path prefix into a search
 * root, and compiles the query. It then refreshes the index if the cooldown allows and asks the
 * indexer for an oversized page of hits. Those hits are filtered in a fixed order (per-document
 * cap, then identical-text deduplication, then offset and limit). Each surviving hit becomes a
 * JSON-ready map with a path relative to the base that owns it. Bad arguments, query syntax
 * errors, I/O failures and unexpected runtime failures all come back as error results instead of
 * thrown exceptions.
 */
package de.renmetix.setplugin.mcp.tool.kb;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.renmetix.setplugin.logging.AppLogger;
import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;
import de.renmetix.setplugin.mcp.tool.kb.knowledge.KnowledgeIndexCooldown;
import de.renmetix.setplugin.mcp.tool.kb.knowledge.KnowledgeIndexer;
import de.renmetix.setplugin.mcp.tool.kb.query.KnowledgeQueryCompiler;
import de.renmetix.setplugin.mcp.tool.kb.query.KnowledgeQueryException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

public final class KbSearchTool implements SetMcpTool {
    private static final AppLogger LOG = AppLogger.getInstance(KbSearchTool.class);

    /**
     * One static mapper, used only to pretty-print the finished response map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final int DEFAULT_LIMIT = 10;
    public static final int MAX_LIMIT = 50;
    public static final int DEFAULT_MAX_TEXT_CHARS = 4000;
    /**
     * Multiplier applied to limit plus offset when the per-document cap or deduplication may throw
     * hits away. For example, limit 10 and offset 5 request 150 hits before clamping.
     */
    private static final int DOCUMENT_LIMIT_FETCH_FACTOR = 10;

    private final Supplier<KnowledgeIndexer> indexerSupplier;
    private final Supplier<List<String>> directoriesSupplier;
    /**
     * Built from the same suppliers as the search path. It decides per call whether an index
     * update runs before searching.
     */
    private final KnowledgeIndexRefresher indexRefresher;

    public KbSearchTool(
            Supplier<KnowledgeIndexer> indexerSupplier,
            Supplier<List<String>> directoriesSupplier) {
        // Supplies a cooldown whose duration supplier always returns zero.
        this(indexerSupplier, directoriesSupplier, new KnowledgeIndexCooldown(() -> Duration.ZERO));
    }

    public KbSearchTool(
            Supplier<KnowledgeIndexer> indexerSupplier,
            Supplier<List<String>> directoriesSupplier,
            KnowledgeIndexCooldown indexCooldown) {
        this.indexerSupplier = indexerSupplier;
        this.directoriesSupplier = directoriesSupplier;
        this.indexRefresher = new KnowledgeIndexRefresher(
                indexerSupplier,
                directoriesSupplier,
                indexCooldown);
    }

    @Override
    public String getName() {
        return "kb_search";
    }

    @Override
    public String getDescription() {
        return "Searches one named knowledge base, or all knowledge bases if no name is provided. "
                + "Matching always covers section headings and body text. "
                + "The query supports AND, OR, NOT, NEAR(...), parentheses, quoted phrases "
                + "and trailing * for prefix matching; call kb_query_syntax for the full syntax. "
                + "Results are sorted by bm25Score descending; higher values are ranked as "
                + "more relevant. There is no implicit fallback: a query without hits returns "
                + "no hits. The index is created or updated automatically on first use.";
    }

    @Override
    public Map<String, Object> getParameterSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("query", Map.of(
                "type", "string",
                "description", "Search expression in the language of the selected knowledge base. "
                        + "Supports AND, OR, NOT, NEAR(...), parentheses, \"phrases\" and prefix*. "
                        + "See kb_query_syntax."));
        properties.put("knowledgeBase", Map.of(
                "type", "string",
                "description", "Optional but strongly recommended: unique knowledge base name "
                        + "from kb_list_sources."));
        properties.put("limit", Map.of(
                "type", "integer",
                "description", "Maximum number of results (1-50, default 10)."));
        properties.put("offset", Map.of(
                "type", "integer",
                "description", "Number of leading results to skip (default 0)."));
        properties.put("substring", Map.of(
                "type", "boolean",
                "description", "Match inside words instead of at word start (default false). "
                        + "Plain terms only, at least 3 characters per term, and slower because "
                        + "it runs without an index. A query with a leading or inner * enables "
                        + "it automatically."));
        properties.put("pathPrefix", Map.of(
                "type", "string",
                "description", "Optional path inside the selected knowledge base to restrict "
                        + "the search to; requires 'knowledgeBase'."));
        properties.put("maxTextChars", Map.of(
                "type", "integer",
                "description", "Maximum characters of chunk text per result "
                        + "(default 4000, 0 returns the full chunk)."));
        properties.put("maxHitsPerDocument", Map.of(
                "type", "integer",
                "description", "Maximum results per source document "
                        + "(default 0 = unlimited)."));
        properties.put("dedupeIdenticalText", Map.of(
                "type", "boolean",
                "description", "Drop results whose section and text are identical to a "
                        + "higher ranked result, for example the same glossary shipped "
                        + "with several manuals (default true). Suppressed results are "
                        + "counted in 'duplicatesSuppressed'."));
        schema.put("properties", properties);
        schema.put("required", List.of("query"));
        return schema;
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        // A missing, non-string or blank query is rejected before any catalog loading or indexing
        // work starts.
        if (!(arguments.get("query") instanceof String query) || query.isBlank()) {
            return McpToolExecutionResult.error("Parameter 'query' is required.");
        }
        // Numbers are clamped rather than rejected, so limit 500 becomes 50 and 0 becomes 1.
        // Non-numeric values, including numeric strings such as "20", silently fall back to the
        // default.
        int limit = intArgument(arguments.get("limit"), DEFAULT_LIMIT, 1, MAX_LIMIT);
        int offset = intArgument(arguments.get("offset"), 0, 0, Integer.MAX_VALUE);
        int maxTextChars = intArgument(
                arguments.get("maxTextChars"), DEFAULT_MAX_TEXT_CHARS, 0, Integer.MAX_VALUE);
        int maxHitsPerDocument = intArgument(
                arguments.get("maxHitsPerDocument"), 0, 0, Integer.MAX_VALUE);
        // booleanArgument returns null for values it cannot read. Here that becomes an error
        // result instead of falling back to the default.
        Boolean requestedDeduplication = booleanArgument(
                arguments.get("dedupeIdenticalText"), Boolean.TRUE);
        if (requestedDeduplication == null) {
            return McpToolExecutionResult.error(
                    "Parameter 'dedupeIdenticalText' must be true or false.");
        }
        boolean dedupeIdenticalText = requestedDeduplication;
        Boolean requestedSubstring = booleanArgument(arguments.get("substring"), Boolean.FALSE);
        if (requestedSubstring == null) {
            return McpToolExecutionResult.error("Parameter 'substring' must be true or false.");
        }
        boolean substring = requestedSubstring;
        try {
            KnowledgeIndexer indexer = indexerSupplier.get();
            // The catalog is reloaded on every call, so changes to the configured directories take
            // effect immediately. Unusable directories are simply missing from it.
            KnowledgeBaseCatalog catalog = KnowledgeBaseCatalog.load(directoriesSupplier.get());
            KnowledgeBaseDescription selectedKnowledgeBase = resolveKnowledgeBase(
                    arguments.get("knowledgeBase"), catalog);
            // Separates "no name given" (search every base) from "name given but not found".
            // Without this check an unknown name would silently widen the search to all bases.
            if (selectedKnowledgeBase == null
                    && hasKnowledgeBaseArgument(arguments.get("knowledgeBase"))) {
                return McpToolExecutionResult.error(
                        "Knowledge base name is unknown. Use kb_list_sources to inspect "
                                + "configured knowledge bases.");
            }
            Path searchRoot;
            try {
                // resolveSearchRoot reports bad prefixes through IllegalArgumentException. It is
                // caught here so its message is returned as-is, rather than reaching the generic
                // RuntimeException handler that logs and adds the "Search error" prefix.
                searchRoot = resolveSearchRoot(arguments.get("pathPrefix"), selectedKnowledgeBase);
            } catch (IllegalArgumentException e) {
                return McpToolExecutionResult.error(e.getMessage());
            }
            // Syntax errors surface as KnowledgeQueryException and are turned into a positioned
            // message by describeQueryError.
            KnowledgeQueryCompiler.CompiledQuery compiledQuery =
                    KnowledgeQueryCompiler.compile(query);
            // A query that needs substring matching (a leading or inner *) forces substring mode
            // even if the caller did not ask for it. The switch is reported through the "note"
            // field.
            boolean switchedToSubstring = compiledQuery.substringRequired() && !substring;
            if (switchedToSubstring) {
                substring = true;
            }
            // Only the refresh is timed. refreshIfDue returning false is reported as
            // indexCheckSkipped.
            long indexStart = System.currentTimeMillis();
            boolean indexChecked = indexRefresher.refreshIfDue(selectedKnowledgeBase);
            long indexingMs = System.currentTimeMillis() - indexStart;
            // The offset is applied locally after filtering, so the fetch limit must cover the
            // skipped hits plus headroom for the filters.
            KnowledgeIndexer.SearchPage page = indexer.searchPage(
                    compiledQuery,
                    resolveFetchLimit(limit, offset, maxHitsPerDocument, dedupeIdenticalText),
                    substring,
                    searchRoot);
            List<KnowledgeIndexer.SearchResult> results = page.results();
            // The document cap runs before deduplication, so duplicates still count toward their
            // document's cap. duplicatesSuppressed counts only the hits that deduplication
            // removed.
            results = applyDocumentLimit(results, maxHitsPerDocument);
            int beforeDeduplication = results.size();
            if (dedupeIdenticalText) {
                results = removeIdenticalText(results);
            }
            int duplicatesSuppressed = beforeDeduplication - results.size();
            // Paging is done last so it pages over the filtered list. Offset 10 with limit 10
            // returns filtered hits 11 to 20.
            results = results.stream().skip(offset).limit(limit).toList();
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("indexingDurationMs", indexingMs);
            if (!indexChecked) {
                response.put("indexCheckSkipped", true);
            }
            // In substring mode this echoes the substring patterns joined by spaces. Otherwise it
            // echoes the compiled query expression.
            response.put(
                    "compiledQuery",
                    substring ? String.join(" ", compiledQuery.substringPatterns())
                            : compiledQuery.expression());
            response.put("substring", substring);
            if (switchedToSubstring) {
                response.put(
                        "note",
                        "The query contains a leading or inner *, so it was matched as a "
                                + "substring search.");
            }
            // Truncation is only reported for substring searches. It compares the indexer's total
            // against the skipped plus returned hits: totalMatches 120, offset 0 and 10 results
            // gives truncated true.
            if (substring) {
                response.put("totalMatches", page.totalMatches());
                if (page.totalMatches() > results.size() + offset) {
                    response.put("truncated", true);
                    response.put(
                            "truncationNote",
                            "Substring matches are unranked and returned in document order, so "
                                    + "these are an arbitrary excerpt. Narrow the term or use "
                                    + "pathPrefix.");
                }
            }
            if (offset > 0) {
                response.put("offset", offset);
            }
            if (duplicatesSuppressed > 0) {
                response.put("duplicatesSuppressed", duplicatesSuppressed);
            }
            if (selectedKnowledgeBase != null) {
                response.put("knowledgeBase", selectedKnowledgeBase.name());
                response.put("language", selectedKnowledgeBase.language());
            }
            List<Map<String, Object>> entries = new ArrayList<>();
            for (KnowledgeIndexer.SearchResult result : results) {
                entries.add(toEntry(result, selectedKnowledgeBase, catalog, maxTextChars));
            }
            response.put("results", entries);
            // Jackson's JsonProcessingException is an IOException, so a serialization failure
            // lands in the IOException handler below.
            String json = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(response);
            return McpToolExecutionResult.success(json);
        } catch (KnowledgeQueryException e) {
            return McpToolExecutionResult.error(describeQueryError(e));
        } catch (IOException e) {
            return McpToolExecutionResult.error("Search error: " + e.getMessage());
        } catch (RuntimeException e) {
            // Only unexpected runtime failures are logged. Query and I/O errors are returned
            // without logging.
            LOG.warn("Unerwarteter Fehler bei KB-Suche", e);
            return McpToolExecutionResult.error("Search error: " + e.getMessage());
        }
    }

    /**
     * Converts one hit to a response map. Backslashes in paths become forward slashes.
     * knowledgeBase is added per entry only when all bases were searched, because otherwise the
     * name already appears at the top level of the response.
     */
    private static Map<String, Object> toEntry(
            KnowledgeIndexer.SearchResult result,
            @Nullable KnowledgeBaseDescription selectedKnowledgeBase,
            KnowledgeBaseCatalog catalog,
            int maxTextChars) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("path", result.path().toString().replace('\\', '/'));
        KnowledgeBaseDescription owningKnowledgeBase =
                findKnowledgeBase(result.path(), selectedKnowledgeBase, catalog);
        if (owningKnowledgeBase != null) {
            // The hit path gets the same absolute, normalized form that findKnowledgeBase used for
            // its startsWith test, so relativize works on a path known to lie under this root.
            entry.put("relativePath",
                    owningKnowledgeBase.rootDirectory()
                            .relativize(result.path().toAbsolutePath().normalize())
                            .toString().replace('\\', '/'));
            if (selectedKnowledgeBase == null) {
                entry.put("knowledgeBase", owningKnowledgeBase.name());
            }
        }
        entry.put("startLine", result.startLine());
        entry.put("endLine", result.endLine());
        if (!result.headingPath().isBlank()) {
            entry.put("section", result.headingPath());
        }
        entry.put("matchType", result.matchType().name().toLowerCase(Locale.ROOT));
        // Substring matches carry no score. Ranked scores are rounded to three decimals, for
        // example a raw score of -7.12345 becomes 7.123.
        if (result.matchType() != KnowledgeIndexer.MatchType.SUBSTRING) {
            // The raw score is negated so that higher values mean more relevant.
            double bm25Score = -result.score();
            entry.put("bm25Score", Math.round(bm25Score * 1000.0) / 1000.0);
        }
        String text = result.text();
        // textChars always holds the full length, so callers can see how much was cut. A
        // maxTextChars of 0 disables truncation.
        entry.put("textChars", text.length());
        if (maxTextChars > 0 && text.length() > maxTextChars) {
            entry.put("text", text.substring(0, maxTextChars));
            entry.put("textTruncated", true);
        } else {
            entry.put("text", text);
        }
        if (!result.linkedResources().isEmpty()) {
            entry.put("linkedResources", result.linkedResources());
        }
        return entry;
    }

    /**
     * Works in long because offset may be as large as Integer.MAX_VALUE. For example, limit 10,
     * offset 0 and deduplication on gives 100. The clamp keeps the result between 1 and the
     * indexer's MAX_FETCH_RESULTS.
     */
    private static int resolveFetchLimit(
            int limit,
            int offset,
            int maxHitsPerDocument,
            boolean dedupeIdenticalText) {
        long required = (long) limit + offset;
        // Fetch extra hits when later filtering may drop some of them.
        if (maxHitsPerDocument > 0 || dedupeIdenticalText) {
            required *= DOCUMENT_LIMIT_FETCH_FACTOR;
        }
        return Math.clamp(required, 1, KnowledgeIndexer.MAX_FETCH_RESULTS);
    }

    /**
     * Keeps the first occurrence of each heading-plus-text key. The input is in ranking order, so
     * the highest-ranked copy survives. The newline separates heading from text inside the key.
     */
    private static List<KnowledgeIndexer.SearchResult> removeIdenticalText(
            List<KnowledgeIndexer.SearchResult> results) {
        Set<String> seenText = new HashSet<>();
        List<KnowledgeIndexer.SearchResult> unique = new ArrayList<>();
        for (KnowledgeIndexer.SearchResult result : results) {
            if (seenText.add(result.headingPath() + "\n" + result.text())) {
                unique.add(result);
            }
        }
        return unique;
    }

    /**
     * Counts hits per path in list order and keeps the first N for each document. A value of 0 or
     * less disables the cap. With a cap of 2, hits A, A, B, A become A, A, B.
     */
    private static List<KnowledgeIndexer.SearchResult> applyDocumentLimit(
            List<KnowledgeIndexer.SearchResult> results,
            int maxHitsPerDocument) {
        if (maxHitsPerDocument <= 0) {
            return results;
        }
        Map<Path, Integer> hitsPerDocument = new HashMap<>();
        List<KnowledgeIndexer.SearchResult> limited = new ArrayList<>();
        for (KnowledgeIndexer.SearchResult result : results) {
            int hits = hitsPerDocument.merge(result.path(), 1, Integer::sum);
            if (hits <= maxHitsPerDocument) {
                limited.add(result);
            }
        }
        return limited;
    }

    /**
     * The position is appended only when the exception reports a non-negative one.
     */
    private static String describeQueryError(KnowledgeQueryException exception) {
        String position = exception.position() >= 0
                ? " (Position " + exception.position() + ")"
                : "";
        return "Invalid query" + position + ": " + exception.getMessage()
                + " Call kb_query_syntax for the supported syntax.";
    }

    /**
     * Reading the number as a long truncates fractions (12.9 becomes 12). Clamping the long
     * prevents int overflow for huge values. Anything that is not a Number, including null, yields
     * the default.
     */
    private static int intArgument(Object value, int defaultValue, int minimum, int maximum) {
        if (value instanceof Number number) {
            return Math.clamp(number.longValue(), minimum, maximum);
        }
        return defaultValue;
    }

    /**
     * Returns the default only when the value is absent. Strings are accepted ignoring case and
     * surrounding whitespace. Any other value returns null, which callers treat as invalid.
     */
    private static @Nullable Boolean booleanArgument(Object value, Boolean defaultValue) {
        return switch (value) {
            case null -> defaultValue;
            case Boolean flag -> flag;
            case String text -> switch (text.strip().toLowerCase(Locale.ROOT)) {
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                default -> null;
            };
            default -> null;
        };
    }

    /**
     * Without a usable prefix the search root is the selected base's root, or null to search all
     * bases. A prefix is only allowed with a selected base.
     */
    private static @Nullable Path resolveSearchRoot(
            Object pathPrefixArgument,
            @Nullable KnowledgeBaseDescription selectedKnowledgeBase) {
        if (!(pathPrefixArgument instanceof String pathPrefix) || pathPrefix.isBlank()) {
            return selectedKnowledgeBase == null ? null : selectedKnowledgeBase.rootDirectory();
        }
        if (selectedKnowledgeBase == null) {
            throw new IllegalArgumentException("Parameter 'pathPrefix' requires 'knowledgeBase'.");
        }
        // Normalizing before the startsWith check stops escapes from the root. With root /kb, the
        // prefix "docs/../../etc" normalizes to /etc and is rejected. An absolute prefix resolves
        // to itself and passes only if it lies inside the root.
        Path resolved = selectedKnowledgeBase.rootDirectory().resolve(pathPrefix.strip()).normalize();
        if (!resolved.startsWith(selectedKnowledgeBase.rootDirectory())) {
            throw new IllegalArgumentException(
                    "Parameter 'pathPrefix' must stay inside the selected knowledge base.");
        }
        return resolved;
    }

    /**
     * Uses the same test as resolveKnowledgeBase, so a null base together with true here means the
     * name matched nothing.
     */
    private static boolean hasKnowledgeBaseArgument(Object value) {
        return value instanceof String text && !text.isBlank();
    }

    private static @Nullable KnowledgeBaseDescription resolveKnowledgeBase(
            Object value, KnowledgeBaseCatalog catalog) {
        return value instanceof String text && !text.isBlank()
                ? catalog.findByName(text)
                : null;
    }

    /**
     * The selected base is checked first, so a path under overlapping roots is credited to it.
     * Otherwise the first catalog entry, in configured order, whose root contains the path wins. A
     * path outside every root returns null.
     */
    private static @Nullable KnowledgeBaseDescription findKnowledgeBase(
            Path path,
            @Nullable KnowledgeBaseDescription selectedKnowledgeBase,
            KnowledgeBaseCatalog catalog) {
        Path normalized = path.toAbsolutePath().normalize();
        if (selectedKnowledgeBase != null && normalized.startsWith(selectedKnowledgeBase.rootDirectory())) {
            return selectedKnowledgeBase;
        }
        for (KnowledgeBaseDescription entry : catalog.entries()) {
            if (normalized.startsWith(entry.rootDirectory())) {
                return entry;
            }
        }
        return null;
    }
}
