/*
 * Maintains a SQLite full-text index of document chunks and answers ranked term queries and
 * substring queries against it. Indexing runs under a JVM-wide lock per database file and uses one
 * transaction. It rebuilds everything when the recorded runtime version differs and skips files
 * whose size and modification time match a stored document or failure state. It parses the rest,
 * replaces their chunk rows and finally deletes rows of files that disappeared. The chunk table
 * holds folded searchable text beside the original text, kb_documents and kb_failures hold
 * per-file states for incremental checks, and kb_meta holds the version. Searches, counts and
 * failure listings open their own connections and return empty results while no chunk table
 * exists.
 */
package de.renmetix.setplugin.mcp.tool.kb.knowledge;

import de.renmetix.setplugin.logging.AppLogger;
import de.renmetix.setplugin.mcp.tool.kb.chunk.KnowledgeChunk;
import de.renmetix.setplugin.mcp.tool.kb.query.KnowledgeQueryCompiler;
import de.renmetix.setplugin.mcp.tool.kb.query.KnowledgeQueryException;
import de.renmetix.setplugin.settings.common.ApplicationEnvironment;
import de.renmetix.setplugin.settings.common.ApplicationEnvironmentProvider;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Indexiert Dokumente blockweise in SQLite FTS5 und liefert BM25-Suchergebnisse.
 */
public final class KnowledgeIndexer {

    private static final AppLogger LOG = AppLogger.getInstance(KnowledgeIndexer.class);
    /**
     * FTS5 virtual table with one row per chunk; all chunk rows of one file carry the same path
     * and the same document checksum.
     */
    private static final String TABLE_NAME = "kb_chunks";
    /**
     * Never written; ensureSchema and dropIndex only remove it if a database still contains it.
     */
    private static final String LEGACY_TRIGRAM_TABLE_NAME = "kb_chunks_trigram";
    private static final String META_TABLE_NAME = "kb_meta";
    /**
     * Appended to a WHERE clause and bound by bindPathFilter with two values, the exact root and
     * the root plus separator. instr(...) = 1 means the stored path begins with that string, so
     * for root /kb/docs the path /kb/docs/a.md matches while /kb/docs2/a.md does not.
     */
    private static final String PATH_FILTER = " AND (path = ? OR instr(path, ?) = 1)";

    /** Dokumentbasierter Änderungsspeicher für zuverlässige Inkrementalprüfung */
    private static final String DOCUMENTS_TABLE_NAME = "kb_documents";

    /** Zugriffe auf denselben SQLite-Index müssen innerhalb der JVM seriell bleiben. */
    private static final Map<Path, Object> INDEX_UPDATE_LOCKS = new ConcurrentHashMap<>();

    /** Persistente Fehler beim letzten Indexversuch samt Dateizustand */
    private static final String FAILURES_TABLE_NAME = "kb_failures";

    /**
     * Resolved inside the index directory given to the constructor; hasIndex checks that it exists
     * before any connection is opened.
     */
    private static final String DATABASE_FILE = "knowledge-base.sqlite";

    /** Gespeicherte Plugin-Version im Meta-Store zur Erkennung von Versionswechseln */
    private static final String META_KEY_PLUGIN_VERSION = "plugin_version";

    /** Gewicht einer Blocküberschrift im BM25-Ranking */
    private static final double HEADING_BM25_WEIGHT = 1.5;

    /** Gewicht des Blocktexts im BM25-Ranking */
    private static final double TEXT_BM25_WEIGHT = 1.0;

    /** Zeitgrenze für Suchabfragen in Sekunden. */
    private static final int SEARCH_TIMEOUT_SECONDS = 15;

    /**
     * Absolute and normalized, so one database reached through different relative forms maps to a
     * single lock and a single JDBC URL.
     */
    private final Path databaseFile;
    /**
     * Shared by every instance on the same database file; only indexDirectories synchronizes on
     * it, readers and searches do not.
     */
    private final Object updateLock;

    public KnowledgeIndexer(Path indexDirectory) {
        // Example: index directory kb with working directory /work gives
        // /work/kb/knowledge-base.sqlite.
        this.databaseFile = indexDirectory.resolve(DATABASE_FILE).toAbsolutePath().normalize();
        // computeIfAbsent keeps one monitor per file path for the lifetime of the JVM; entries are
        // never removed, so indexers created for ./kb and kb share the same object.
        this.updateLock = INDEX_UPDATE_LOCKS.computeIfAbsent(databaseFile, ignored -> new Object());
    }

    /**
     * Indexiert indexierbare Dateien aus den angegebenen Verzeichnissen.
     *
     * @param sourceDirectories Verzeichnisse mit zu indexierenden Dateien
     * @return Anzahl der neu indexierten Dateien
     * @throws IOException wenn der Index nicht geschrieben werden kann
     */
    public int indexDirectories(List<Path> sourceDirectories) throws IOException {
        // Scanned and retained areas are the same list, so every indexed path not found in this
        // scan is removed, wherever it lies.
        return indexDirectories(sourceDirectories, sourceDirectories);
    }

    /**
     * Indexiert Dateien aus den angegebenen Verzeichnissen und entfernt verwaiste Datensätze. Dateien außerhalb der Scan-Bereiche, aber innerhalb der beibehaltenen Bereiche bleiben erhalten und werden nicht geparst.
     *
     * @param sourceDirectories Gescannte Verzeichnisse, aus denen aktuelle Dateien gelesen werden
     * @param retainedDirectories Koordinierter KB-Stammbereich: Pfade innerhalb bleiben, außerhalb werden verworfen
     * @return Anzahl der neu indexierten Dateien
     * @throws IOException bei SQLite- oder Dateizugriffsfehlern
     */
    public int indexDirectories(List<Path> sourceDirectories, List<Path> retainedDirectories) throws IOException {
        // Serializes runs against the same file within this JVM; other processes are held off only
        // by SQLite's own locking and the busy timeout set in openConnection.
        synchronized (updateLock) {
            return indexDirectoriesLocked(sourceDirectories, retainedDirectories);
        }
    }

    private int indexDirectoriesLocked(
            List<Path> sourceDirectories, List<Path> retainedDirectories
    ) throws IOException {
        // SQLite creates the database file on first connect but not its parent directories.
        Files.createDirectories(databaseFile.getParent());
        try (Connection connection = openConnection()) {
            // Runs before autocommit is turned off, so each CREATE commits on its own and the
            // tables exist even if the indexing transaction below never commits.
            ensureSchema(connection);
            // Everything from here to commit is one transaction; an SQLException skips the commit,
            // so none of this run's writes are committed when the connection closes.
            connection.setAutoCommit(false);
            // Versionserkennung: Bei Plugin-Updates und Downgrades den gespeicherten Index verwerfen und neu aufbauen
            String currentVersion = resolveRuntimeVersion();
            // null on a fresh database, which stores the version without a rebuild. Example:
            // stored 1.4 with current 1.5, or stored 1.5 with current unknown, both drop all
            // tables and recreate them empty.
            String storedVersion = getStoredPluginVersion(connection);
            if (storedVersion != null && !storedVersion.equals(currentVersion)) {
                LOG.info("Plugin version changed (" + storedVersion + " → " + currentVersion + "), rebuilding KB index.");
                dropIndex(connection);
                ensureSchema(connection);
            }
            // Written on every run, even when unchanged, so the next run compares against this
            // value.
            storePluginVersion(connection, currentVersion);

            // Read after a possible rebuild, so after a version change it is empty and every file
            // is parsed and inserted again. Maps absolute path strings to the checksum stored on
            // that path's chunk rows.
            Map<String, String> storedChecksums = getAllStoredChecksums(connection);
            // Dateigröße und Änderungszeit, um unveränderte Dateien ohne erneutes Parsen zu überspringen
            Map<String, DocumentState> storedStates = getAllStoredDocumentStates(connection);
            // Failure states carry the error message in the checksum slot; only size and
            // modification time are compared.
            Map<String, DocumentState> storedFailures = getAllStoredFailureStates(connection);
            // Counts files whose chunk rows were written or rewritten in this run; this is the
            // return value.
            int indexed = 0;
            // Paths kept by this run. removeOrphanedDocuments deletes chunk rows of scanned paths
            // missing here, and files skipped as known failures or failing now are never added, so
            // their older chunks are removed too.
            Set<Path> currentPaths = new HashSet<>();

            for (Path sourceDir : sourceDirectories) {
                // A missing directory is skipped instead of failing the run; because it is still a
                // scanned root, its previously indexed files are absent from currentPaths and are
                // removed as orphans.
                if (!Files.isDirectory(sourceDir)) {
                    LOG.warn("Quellverzeichnis existiert nicht: " + sourceDir);
                    continue;
                }

                // collectFiles keeps only files DocumentParser.isIndexable accepts and logs
                // unreadable entries instead of stopping.
                List<Path> files = collectFiles(sourceDir);

                for (Path file : files) {
                    Path absolutePath = file.toAbsolutePath().normalize();
                    // This absolute normalized string is the key of every in-memory map and of the
                    // rows written to kb_failures.
                    String pathKey = absolutePath.toString();
                    try {
                        // Paths without chunk rows get an empty string, which the isEmpty check
                        // below uses to tell a first insert from a replacement.
                        String storedChecksum = storedChecksums.getOrDefault(pathKey, "");
                        // An IOException here, for example from a file removed after the walk, is
                        // caught below; recordIndexFailure then cannot read the file either and
                        // only logs.
                        DocumentState fileState = readDocumentState(file);

                        // Dateistatus zuerst prüfen, damit unveränderte Dateien und unveränderte
                        // Parser-Fehler nicht erneut geparst werden.
                        if (fileState.matchesFileAttributes(storedStates.get(pathKey))) {
                            currentPaths.add(absolutePath);
                            continue;
                        }
                        // A file that failed before and still has the same size and time is not
                        // retried until one of them changes; it is not added to currentPaths.
                        if (fileState.matchesFileAttributes(storedFailures.get(pathKey))) {
                            continue;
                        }

                        // Only files that passed neither attribute check reach the parser.
                        KnowledgeDocument document = DocumentParser.parse(file);
                        // The parsed document's path, not absolutePath, is recorded here and used
                        // for every write below.
                        currentPaths.add(document.path());
                        // Die Prüfsumme des geparsten Dokuments wird zusammen mit dem Dateistatus gespeichert.
                        DocumentState newState = fileState.withChecksum(document.checksum());

                        // Attributes changed but content did not, as after a touch: only the
                        // stored size and time are refreshed so the next run skips the file
                        // without parsing, and indexed is not incremented.
                        if (document.checksum().equals(storedChecksum)) {
                            storeDocumentState(connection, document.path(), newState);
                            storedStates.put(pathKey, newState);
                            continue;
                        }

                        // A non-empty stored checksum means chunk rows exist for this path; they
                        // and its kb_documents row are removed before insertion, so a path never
                        // holds chunks of two versions.
                        if (!storedChecksum.isEmpty()) {
                            deleteDocumentsForPath(connection, document.path());
                        }
                        insertDocument(connection, document);
                        storeDocumentState(connection, document.path(), newState);
                        // A file that failed earlier and now parses loses its failure row here and
                        // its map entry below.
                        clearIndexFailure(connection, absolutePath);
                        storedStates.put(pathKey, newState);
                        storedFailures.remove(pathKey);
                        // Keeping the in-memory maps in step with the database keeps later checks
                        // in this run consistent.
                        storedChecksums.put(pathKey, document.checksum());
                        indexed++;
                    } catch (IOException e) {
                        // The failure is stored with the file's current size and time, so the same
                        // unchanged file is skipped on later runs.
                        LOG.warn("Fehler beim Parsen von " + file + ": " + e.getMessage());
                        recordIndexFailure(connection, absolutePath, e.getMessage(), storedFailures);
                    } catch (RuntimeException e) {
                        // Fehlerhafte Dateien dürfen den gesamten Scan nicht abbrechen.
                        LOG.warn(
                                "Unerwarteter Fehler beim Parsen von " + file + ": " + e.getMessage(), e
                        );
                        // SQLExceptions are not caught per file; they abort the whole run through
                        // the outer catch and nothing is committed.
                        recordIndexFailure(connection, absolutePath, e.getMessage(), storedFailures);
                    }
                }
            }

            // Failures of files that no longer exist are dropped, so they leave getIndexFailures.
            for (String failedPath : storedFailures.keySet()) {
                // Iterating is allowed because clearIndexFailure deletes only database rows and
                // leaves the map untouched; the map also holds failures recorded during this run.
                Path failedFile = Path.of(failedPath);
                if (!Files.exists(failedFile)) {
                    clearIndexFailure(connection, failedFile);
                }
            }
            // Runs after the whole scan so currentPaths is complete; running it earlier would
            // delete chunks of files merely not yet visited.
            removeOrphanedDocuments(connection, currentPaths, sourceDirectories, retainedDirectories);
            connection.commit();
            return indexed;
        } catch (SQLException e) {
            // SQL errors surface as IOException to fit the declared contract of the public
            // methods.
            throw new IOException("SQLite index error: " + e.getMessage(), e);
        }
    }

    /**
     * Durchsucht den Index mit einer Termsuche und liefert gerankte Ergebnisse.
     *
     * @param queryString Suchanfrage, die über {@link KnowledgeQueryCompiler} übersetzt wird
     * @param maxResults Maximale Anzahl an Treffern
     * @return Suchergebnisse
     * @throws IOException wenn die Anfrage nicht ausgeführt werden kann
     */
    public List<SearchResult> search(String queryString, int maxResults) throws IOException {
        // Compilation errors from KnowledgeQueryCompiler propagate before any database access; the
        // compiled query runs as a term search over the whole index.
        return search(KnowledgeQueryCompiler.compile(queryString), maxResults, false, null);
    }

    /**
     * Führt eine Termsuche oder eine Teilstring-Suche in Block-Text und Überschrift aus. Teilstring-Abfragen matchen auf jeden Text, der die Abfrage enthält, also z. B. {@code setrequest} auch in {@code setrequest-rest-support}.
     *
     * @param maxResults maximale Anzahl der Ergebnisse (maximal {@link #MAX_FETCH_RESULTS})
     * @param substring bei {@code true} Teilstring-Suche in Block-Text und Überschrift statt Term-Suche
     * @param pathPrefix optionale Verzeichnisgrenze; {@code null} durchsucht den gesamten Index
     */
    public List<SearchResult> search(
            KnowledgeQueryCompiler.CompiledQuery query, int maxResults, boolean substring,
            @Nullable Path pathPrefix
    ) throws IOException {
        // Returns only the results and drops the total count, which callers can get from
        // searchPage.
        return searchPage(query, maxResults, substring, pathPrefix).results();
    }

    /**
     * Liefert eine begrenzte Trefferseite samt Trefferzahl.
     *
     * <p>Bei der Teilstring-Suche enthält {@link SearchPage#totalMatches()} die Gesamtzahl passender Blöcke des eingeschränkten Suchraums, bei der Termsuche die Anzahl gelieferter Treffer. Mehrere Blöcke aus einer Datei werden nicht zu einem Dokumenttreffer zusammengeführt.
     */
    public SearchPage searchPage(
            KnowledgeQueryCompiler.CompiledQuery query, int maxResults, boolean substring,
            @Nullable Path pathPrefix
    ) throws IOException {
        // A missing file or missing chunk table yields an empty page instead of an error, and no
        // database file is created.
        if (!hasIndex()) {
            return new SearchPage(List.of(), 0);
        }

        // Example: 0 becomes 1, 25 stays 25, 10000 becomes 500.
        int limit = Math.clamp(maxResults, 1, MAX_FETCH_RESULTS);
        List<SearchResult> results = new ArrayList<>();
        // Shared by both search kinds to drop rows whose path, heading and text repeat, so a page
        // can hold fewer results than the limit.
        Set<String> seen = new HashSet<>();
        try (Connection connection = openConnection()) {
            if (substring) {
                // Throws KnowledgeQueryException, which is unchecked and not an SQLException, so
                // it leaves searchPage without being wrapped and before any SQL runs.
                requireSubstringCompatibleQuery(query);
                int totalMatches = searchSubstrings(connection, query.substringPatterns(), limit, results, seen, pathPrefix);
                return new SearchPage(results, totalMatches);
            } else {
                searchTerms(connection, query.expression(), limit, results, seen, pathPrefix);
            }
        } catch (SQLException e) {
            throw new IOException(describeSearchFailure(e), e);
        }
        // For term search the count is only the number of rows returned after deduplication, at
        // most the limit.
        return new SearchPage(results, results.size());
    }

    /**
     * Lehnt Operatorsyntax und zu kurze Terme für die Teilstring-Suche ab.
     */
    private static void requireSubstringCompatibleQuery(KnowledgeQueryCompiler.CompiledQuery query) {
        // Operator queries are rejected because the LIKE predicate built in searchSubstrings can
        // only AND plain patterns.
        if (query.containsOperators()) {
            throw new KnowledgeQueryException("Substring search supports plain terms only; AND, OR, NOT, NEAR and parentheses are not available here. All terms must occur in the same chunk.", -1);
        }
        for (String term : query.terms()) {
            // Every term must meet the shared minimum; if it were 3, a query with the term ab
            // would fail even when its other terms are long.
            if (term.length() < KnowledgeQueryCompiler.MIN_SUBSTRING_LENGTH) {
                throw new KnowledgeQueryException("Substring search requires at least "
                        + KnowledgeQueryCompiler.MIN_SUBSTRING_LENGTH + " characters per term; too short: " + term + ".", -1);
            }
        }
    }

    /**
     * Führt die Teilstring-Suche in gespeichertem Block-Text und Überschrift aus. Treffer werden nach Pfad und Startzeile sortiert geliefert.
     *
     * @return Gesamtzahl aller Blocktreffer des eingeschränkten Suchraums
     */
    private static int searchSubstrings(
            Connection connection, List<String> patterns, int maxResults,
            List<SearchResult> results, Set<String> seen, @Nullable Path pathPrefix
    ) throws SQLException {
        // Builds one OR group per pattern and joins the groups with AND, so each pattern must
        // occur in the chunk, in its text or its heading. Example: two patterns give (textFolded
        // LIKE ? OR headingPathFolded LIKE ?) AND (textFolded LIKE ? OR headingPathFolded LIKE ?).
        StringBuilder predicate = new StringBuilder();
        for (int index = 0; index < patterns.size(); index++) {
            predicate.append(index == 0 ? "" : " AND ")
                    .append("(textFolded LIKE ? ESCAPE '\\' OR headingPathFolded LIKE ? ESCAPE '\\')");
        }
        String pathFilter = pathPrefix == null ? "" : PATH_FILTER;
        // Scans the folded columns with LIKE instead of FTS5 MATCH, so chunks are found by any
        // inner substring. COUNT(*) OVER () counts all matching rows before LIMIT applies, which
        // gives the total even when only a page is returned. Rows come ordered by path and start
        // line with a fixed score of 0.0.
        String sql = """
                SELECT path, headingPath, text, startLine, endLine, linkedResources, 0.0 AS score,
                       COUNT(*) OVER () AS totalMatches
                FROM %s
                WHERE %s%s
                ORDER BY path, startLine
                LIMIT ?
                """.formatted(TABLE_NAME, predicate, pathFilter);
        // Stays 0 when no row matches, since the count is read only from returned rows.
        int totalMatches = 0;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The JDBC query timeout bounds each search to SEARCH_TIMEOUT_SECONDS and reports an
            // overrun as SQLException.
            statement.setQueryTimeout(SEARCH_TIMEOUT_SECONDS);
            int parameter = 1;
            // Each pattern is bound twice, once for the text column and once for the heading
            // column. With two patterns and a path prefix, parameters 1 to 4 are patterns, 5 and 6
            // are the path filter and 7 is the limit.
            for (String pattern : patterns) {
                // The pattern goes through the same TextFolding.fold as the stored columns did in
                // insertDocument, so both sides compare in one form.
                String likePattern = toLikePattern(TextFolding.fold(pattern));
                statement.setString(parameter++, likePattern);
                statement.setString(parameter++, likePattern);
            }
            if (pathPrefix != null) {
                parameter = bindPathFilter(statement, parameter, pathPrefix);
            }
            // results is still empty when called from searchPage, so the limit equals maxResults.
            statement.setInt(parameter, maxResults - results.size());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // Every row carries the same window total; the value of the last row read is
                    // returned. Example: 37 matching chunks with a limit of 10 yield 10 results
                    // and a total of 37.
                    totalMatches = resultSet.getInt("totalMatches");
                    SearchResult result = fromResultSet(resultSet, MatchType.SUBSTRING);
                    if (seen.add(resultKey(result))) {
                        results.add(result);
                    }
                }
            }
        }
        return totalMatches;
    }

    /**
     * Übersetzt einen gefalteten Suchtext in ein `LIKE`-Muster, das ihn an beliebiger Stelle findet. `*` wird zum Platzhalter {@code %}; {@code \}, {@code %} und {@code _} im Suchtext bleiben literale Zeichen.
     */
    private static String toLikePattern(String pattern) {
        // The backslash is escaped first; doing it later would double the backslashes added for
        // percent and underscore. Example: a_b*c becomes %a\_b%c%, where _ stays literal and *
        // matches any run of characters.
        String escaped = pattern
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_")
                .replace("*", "%");
        // Leading and trailing % let the match occur anywhere in the column.
        return "%" + escaped + "%";
    }

    /** Übersetzt SQLite-Parserfehler in eine LLM-taugliche Korrekturanweisung. */
    private static String describeSearchFailure(SQLException exception) {
        // A null message is treated as empty so the contains checks below cannot fail.
        String message = exception.getMessage() == null ? "" : exception.getMessage();
        // Only these two messages get the syntax guidance; every other failure keeps the plain
        // SQLite wording.
        if (message.contains("fts5: syntax error") || message.contains("no such column")) {
            return "The query is syntactically invalid (" + message.strip() + "). Supported are terms, quoted phrases, prefixes with *, AND, OR, NOT, NEAR(...) and parentheses.";
        }
        return "SQLite index error: " + message;
    }

    /** Hartes Upper Bound für Suchergebnisse. */
    public static final int MAX_FETCH_RESULTS = 500;

    /**
     * Liefert die Anzahl der Blöcke im Index.
     *
     * @return Anzahl indizierter Blöcke
     * @throws IOException wenn der Index nicht gelesen werden kann
     */
    public int getChunkCount() throws IOException {
        if (!hasIndex()) {
            return 0;
        }

        // Counts chunk rows, not documents; a file split into five chunks contributes five.
        String sql = "SELECT COUNT(*) FROM " + TABLE_NAME;
        try (Connection connection = openConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (SQLException e) {
            throw new IOException("SQLite index error: " + e.getMessage(), e);
        }
    }

    /**
     * Prüft, ob indexierbare Dateien neu sind, geändert wurden oder nicht mehr existieren. Nutzt dieselbe Dateistatuslogik wie {@link #indexDirectories}.
     */
    public boolean hasPendingChanges(List<Path> directories) throws IOException {
        // No directories means nothing is pending, even when no index exists yet.
        if (directories.isEmpty()) {
            return false;
        }
        // Without a chunk table any non-empty directory list asks for an indexing run.
        if (!hasIndex()) {
            return true;
        }

        try (Connection connection = openConnection()) {
            // A database without kb_documents cannot support the attribute comparison, so a run is
            // requested.
            if (!tableExists(connection, DOCUMENTS_TABLE_NAME)) {
                return true;
            }

            Map<String, DocumentState> storedStates = getAllStoredDocumentStates(connection);
            // The failures table may be missing; an empty map then excuses no file as a known
            // failure.
            Map<String, DocumentState> storedFailures = tableExists(connection, FAILURES_TABLE_NAME)
                    ? getAllStoredFailureStates(connection)
                    : Map.of();

            Set<String> currentPaths = new HashSet<>();
            for (Path directory : directories) {
                if (!Files.isDirectory(directory)) {
                    continue;
                }
                // Read-only check: nothing is written, and the first new or changed file ends the
                // scan with true.
                for (Path file : collectFiles(directory)) {
                    String pathKey = file.toAbsolutePath().normalize().toString();
                    currentPaths.add(pathKey);
                    DocumentState fileState = readDocumentState(file);
                    // A file is pending when it matches neither a stored document state nor a
                    // stored failure state, the same rule indexDirectories uses to skip files.
                    if (!fileState.matchesFileAttributes(storedStates.get(pathKey))
                            && !fileState.matchesFileAttributes(storedFailures.get(pathKey))) {
                        return true;
                    }
                }
            }

            // Indexierte, aber nicht mehr vorhandene Dateien innerhalb der Verzeichnisse erfordern ebenfalls eine Aktualisierung.
            List<Path> roots = normalizeRoots(directories);
            for (String indexedPath : storedStates.keySet()) {
                if (!currentPaths.contains(indexedPath)
                        && isInsideAnyRoot(Path.of(indexedPath), roots)) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw new IOException("SQLite index error: " + e.getMessage(), e);
        }
    }

    /** Liefert alle aktuell indizierten Dokument-Pfade. */
    public Set<String> getIndexedPaths() throws IOException {
        if (!hasIndex()) {
            return Set.of();
        }

        Set<String> paths = new HashSet<>();
        // DISTINCT collapses the chunk rows of one file into one path.
        String sql = "SELECT DISTINCT path FROM " + TABLE_NAME;
        try (Connection connection = openConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                String path = resultSet.getString(1);
                // Null or blank paths are not reported.
                if (path != null && !path.isBlank()) {
                    paths.add(path);
                }
            }
        } catch (SQLException e) {
            throw new IOException("SQLite index error: " + e.getMessage(), e);
        }
        return paths;
    }

    private boolean hasIndex() throws IOException {
        // Checking the file first avoids opening a connection, which would create an empty
        // database file.
        if (!Files.exists(databaseFile)) {
            return false;
        }
        try (Connection connection = openConnection()) {
            // Only the chunk table decides; a database holding just meta or state tables counts as
            // having no index.
            return tableExists(connection, TABLE_NAME);
        } catch (SQLException e) {
            throw new IOException("SQLite index error: " + e.getMessage(), e);
        }
    }

    private Connection openConnection() throws SQLException, IOException {
        try {
            // Loads the SQLite JDBC driver class so DriverManager can find it; a missing driver
            // becomes IOException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new IOException("SQLite JDBC driver is not available", e);
        }
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.toAbsolutePath());
        // Applied on every new connection. WAL lets readers work while an indexing transaction
        // writes, and busy_timeout makes a connection wait up to 5000 ms for a lock before
        // failing.
        try (Statement statement = connection.createStatement()) {
            statement.execute("PRAGMA foreign_keys = ON");
            statement.execute("PRAGMA journal_mode = WAL");
            statement.execute("PRAGMA synchronous = NORMAL");
            statement.execute("PRAGMA busy_timeout = 5000");
        } catch (SQLException e) {
            // Closes the connection before rethrowing so a failed setup does not leave it open.
            connection.close();
            throw e;
        }
        return connection;
    }

    /**
     * Idempotent because each CREATE uses IF NOT EXISTS; it runs at every indexing start and again
     * after dropIndex.
     */
    private static void ensureSchema(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Only headingPathFolded and textFolded are tokenized; the UNINDEXED columns are
            // stored for display and bookkeeping but cannot be matched. The column order fixes the
            // ten weights passed to bm25 in buildSearchQuery. unicode61 with remove_diacritics 2
            // lets accented and unaccented letters form the same token.
            statement.executeUpdate("""
                    CREATE VIRTUAL TABLE IF NOT EXISTS %s USING fts5(
                        path UNINDEXED,
                        headingPathFolded,
                        textFolded,
                        headingPath UNINDEXED,
                        text UNINDEXED,
                        startLine UNINDEXED,
                        endLine UNINDEXED,
                        linkedResources UNINDEXED,
                        checksum UNINDEXED,
                        chunkIndex UNINDEXED,
                        tokenize = 'unicode61 remove_diacritics 2'
                    )
                    """.formatted(TABLE_NAME));
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS %s (
                        key TEXT PRIMARY KEY,
                        value TEXT NOT NULL
                    )
                    """.formatted(META_TABLE_NAME));
            // One row per successfully parsed file, holding the checksum, size and modification
            // time used for incremental skips.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS %s (
                        path TEXT PRIMARY KEY,
                        checksum TEXT NOT NULL,
                        fileSize INTEGER NOT NULL,
                        lastModified INTEGER NOT NULL
                    )
                    """.formatted(DOCUMENTS_TABLE_NAME));
            // One row per file that failed, with its size and time at failure; an unchanged failed
            // file is skipped until these change.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS %s (
                        path TEXT PRIMARY KEY,
                        message TEXT NOT NULL,
                        fileSize INTEGER NOT NULL,
                        lastModified INTEGER NOT NULL
                    )
                    """.formatted(FAILURES_TABLE_NAME));
            statement.executeUpdate("DROP TABLE IF EXISTS " + LEGACY_TRIGRAM_TABLE_NAME);
        }
    }

    /**
     * Clears every stored chunk and state; kb_meta is emptied but kept, and the caller recreates
     * the other tables with ensureSchema and stores the version again right after.
     */
    private static void dropIndex(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("DROP TABLE IF EXISTS " + TABLE_NAME);
            statement.executeUpdate("DROP TABLE IF EXISTS " + LEGACY_TRIGRAM_TABLE_NAME);
            statement.executeUpdate("DROP TABLE IF EXISTS " + DOCUMENTS_TABLE_NAME);
            statement.executeUpdate("DROP TABLE IF EXISTS " + FAILURES_TABLE_NAME);
            statement.executeUpdate("DELETE FROM " + META_TABLE_NAME);
        }
    }

    /**
     * Liefert die beim letzten Index-Lauf gespeicherte Plugin-Version.
     *
     * @return Versionsnummer aus dem Meta-Store, {@code null} falls noch nie indexiert wurde.
     */
    @Nullable
    private static String getStoredPluginVersion(Connection connection) throws SQLException {
        String sql = "SELECT value FROM " + META_TABLE_NAME + " WHERE key = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, META_KEY_PLUGIN_VERSION);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString(1) : null;
            }
        }
    }

    /**
     * Upsert: inserts the key on the first run and overwrites the value afterwards, so kb_meta
     * never holds two version rows.
     */
    private static void storePluginVersion(Connection connection, String version) throws SQLException {
        String sql = "INSERT INTO " + META_TABLE_NAME + " (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, META_KEY_PLUGIN_VERSION);
            statement.setString(2, version);
            statement.executeUpdate();
        }
    }

    /**
     * Liest die aktuelle Plugin-Version über den {@link ApplicationEnvironment}-Provider.
     *
     * @return Versionsstring oder {@code "unknown"}, falls nicht auflösbar.
     */
    private @NotNull String resolveRuntimeVersion() {
        // With no environment, a blank version or a failing lookup the result is unknown, which
        // compares like any other string, so a switch between unknown and a real version also
        // rebuilds the index.
        ApplicationEnvironment environment = ApplicationEnvironmentProvider.getIfExists();
        if (environment == null) {
            return "unknown";
        }

        try {
            String version = environment.getRuntimeVersion();
            return version == null || version.isBlank() ? "unknown" : version;
        } catch (RuntimeException exception) {
            LOG.warn("Konnte Laufzeit-Version nicht ermitteln: " + exception.getMessage());
            return "unknown";
        }
    }

    /**
     * Looks the name up in sqlite_master, where FTS5 virtual tables are also listed with type
     * table, so the chunk table is found too.
     */
    private static boolean tableExists(Connection connection, String tableName) throws SQLException {
        String sql = "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, tableName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * Liest alle gespeicherten Prüfsummen in einer Abfrage.
     */
    private static Map<String, String> getAllStoredChecksums(Connection connection) throws SQLException {
        Map<String, String> checksums = new HashMap<>();
        // GROUP BY path returns one row per file; since insertDocument writes the document
        // checksum on every chunk of a file, whichever row SQLite picks carries the same value.
        String sql = "SELECT path, checksum FROM %s GROUP BY path".formatted(TABLE_NAME);
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                String path = resultSet.getString(1);
                String checksum = resultSet.getString(2);
                if (path != null && checksum != null) {
                    checksums.put(path, checksum);
                }
            }
        }
        return checksums;
    }

    private static Map<String, DocumentState> getAllStoredDocumentStates(
            Connection connection
    ) throws SQLException {
        Map<String, DocumentState> states = new HashMap<>();
        String sql = "SELECT path, checksum, fileSize, lastModified FROM %s".formatted(DOCUMENTS_TABLE_NAME);
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                String path = resultSet.getString(1);
                if (path != null) {
                    // Rows with a null path are skipped; the values are read by column position.
                    states.put(path, new DocumentState(
                            resultSet.getString(2), resultSet.getLong(3), resultSet.getLong(4)
                    ));
                }
            }
        }
        return states;
    }

    /**
     * Upsert keyed by path, used both after inserting new chunks and when only the attributes of
     * unchanged content are refreshed.
     */
    private static void storeDocumentState(
            Connection connection, Path path, DocumentState state
    ) throws SQLException {
        String sql = """
                INSERT INTO %s (path, checksum, fileSize, lastModified) VALUES (?, ?, ?, ?)
                ON CONFLICT(path) DO UPDATE SET
                    checksum = excluded.checksum, fileSize = excluded.fileSize,
                    lastModified = excluded.lastModified
                """.formatted(DOCUMENTS_TABLE_NAME);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, path.toString());
            statement.setString(2, state.checksum());
            statement.setLong(3, state.fileSize());
            statement.setLong(4, state.lastModified());
            statement.executeUpdate();
        }
    }

    private static Map<String, DocumentState> getAllStoredFailureStates(
            Connection connection
    ) throws SQLException {
        Map<String, DocumentState> failures = new HashMap<>();
        // The message column is loaded into the checksum slot of DocumentState; callers compare
        // only size and time.
        String sql = "SELECT path, message, fileSize, lastModified FROM %s".formatted(FAILURES_TABLE_NAME);
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                String path = resultSet.getString(1);
                if (path != null) {
                    failures.put(path, new DocumentState(
                            resultSet.getString(2), resultSet.getLong(3), resultSet.getLong(4)
                    ));
                }
            }
        }
        return failures;
    }

    /**
     * Records a failure without throwing: errors while storing it are logged so one bad file
     * cannot end the run. The in-memory map is updated only after the row is written.
     */
    private static void recordIndexFailure(
            Connection connection, Path path, String message,
            Map<String, DocumentState> storedFailures
    ) {
        String sql = """
                INSERT INTO %s (path, message, fileSize, lastModified) VALUES (?, ?, ?, ?)
                ON CONFLICT(path) DO UPDATE SET
                    message = excluded.message, fileSize = excluded.fileSize,
                    lastModified = excluded.lastModified
                """.formatted(FAILURES_TABLE_NAME);
        try {
            // Attributes are read again here; if the file is gone, the IOException is only logged
            // and nothing is stored.
            DocumentState fileState = readDocumentState(path);
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, path.toString());
                // A null exception message is stored as an empty string because the column is NOT
                // NULL.
                statement.setString(2, message == null ? "" : message);
                statement.setLong(3, fileState.fileSize());
                statement.setLong(4, fileState.lastModified());
                statement.executeUpdate();
            }
            storedFailures.put(path.toString(), fileState.withChecksum(
                    message == null ? "" : message
            ));
        } catch (IOException | SQLException e) {
            LOG.warn("Fehlerzustand für " + path + " konnte nicht gespeichert werden: " + e.getMessage());
        }
    }

    private static void clearIndexFailure(Connection connection, Path path) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM %s WHERE path = ?".formatted(FAILURES_TABLE_NAME)
        )) {
            statement.setString(1, path.toString());
            statement.executeUpdate();
        }
    }

    /**
     * Liefert die aktuell nicht indizierbaren Dateien innerhalb der angegebenen Verzeichnisse.
     */
    public List<IndexFailure> getIndexFailures(List<Path> directories) throws IOException {
        if (directories.isEmpty() || !hasIndex()) {
            return List.of();
        }
        try (Connection connection = openConnection()) {
            if (!tableExists(connection, FAILURES_TABLE_NAME)) {
                return List.of();
            }
            // Failure rows are global; only those under one of the given roots are returned,
            // ordered by path.
            List<Path> roots = normalizeRoots(directories);
            List<IndexFailure> failures = new ArrayList<>();
            String sql = "SELECT path, message FROM %s ORDER BY path".formatted(FAILURES_TABLE_NAME);
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(sql)) {
                while (resultSet.next()) {
                    String rawPath = resultSet.getString(1);
                    if (rawPath == null) {
                        continue;
                    }
                    Path path = Path.of(rawPath);
                    if (isInsideAnyRoot(path, roots)) {
                        failures.add(new IndexFailure(path, resultSet.getString(2)));
                    }
                }
            }
            // Returned as an unmodifiable copy.
            return List.copyOf(failures);
        } catch (SQLException e) {
            throw new IOException("SQLite index error: " + e.getMessage(), e);
        }
    }

    private static DocumentState readDocumentState(Path file) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        // The checksum starts empty and is filled by withChecksum after parsing; the modification
        // time is in milliseconds, the unit stored in both state tables.
        return new DocumentState("", attributes.size(), attributes.lastModifiedTime().toMillis());
    }

    private static void deleteDocumentsForPath(Connection connection, Path path) throws SQLException {
        // Chunk rows are found by path and then deleted one by one by rowid within a single batch.
        String selectSql = "SELECT rowid FROM %s WHERE path = ?".formatted(TABLE_NAME);
        String deleteSql = "DELETE FROM %s WHERE rowid = ?".formatted(TABLE_NAME);
        String deleteStateSql = "DELETE FROM %s WHERE path = ?".formatted(DOCUMENTS_TABLE_NAME);
        String stringPath = path.toString();
        try (PreparedStatement select = connection.prepareStatement(selectSql)) {
            select.setString(1, stringPath);
            try (ResultSet resultSet = select.executeQuery();
                 PreparedStatement delete = connection.prepareStatement(deleteSql)) {
                while (resultSet.next()) {
                    delete.setLong(1, resultSet.getLong(1));
                    delete.addBatch();
                }
                delete.executeBatch();
            }
        }
        // The kb_documents row goes too; indexDirectoriesLocked stores a fresh state right after
        // reinserting the document.
        try (PreparedStatement deleteState = connection.prepareStatement(deleteStateSql)) {
            deleteState.setString(1, stringPath);
            deleteState.executeUpdate();
        }
    }

    private static void insertDocument(Connection connection, KnowledgeDocument document) throws SQLException {
        String sql = """
                INSERT INTO %s (path, headingPathFolded, textFolded, headingPath, text,
                                startLine, endLine, linkedResources, checksum, chunkIndex)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """.formatted(TABLE_NAME);
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // One row per chunk, all added to one batch and executed together.
            for (KnowledgeChunk chunk : document.chunks()) {
                String chunkPath = chunk.documentPath().toString();
                statement.setString(1, chunkPath);
                // Searchable columns get folded text while the unindexed columns keep the original
                // for display in results.
                statement.setString(2, TextFolding.fold(chunk.headingPath()));
                statement.setString(3, TextFolding.fold(chunk.text()));
                statement.setString(4, chunk.headingPath());
                statement.setString(5, chunk.text());
                statement.setInt(6, chunk.startLine());
                statement.setInt(7, chunk.endLine());
                // Resources are joined with tabs and fromResultSet splits them on tabs again; an
                // empty list becomes an empty string and reads back as an empty list.
                statement.setString(8, String.join("\t", chunk.linkedResources()));
                // The document checksum is repeated on every chunk row, which
                // getAllStoredChecksums relies on.
                statement.setString(9, document.checksum());
                statement.setInt(10, chunk.chunkIndex());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }

    /**
     * Entfernt Blöcke und Dateistatus verwaister Dokumente. Verwaist bedeutet: im aktuellen Scan nicht gefunden und entweder innerhalb der gescannten Verzeichnisse oder außerhalb aller beibehaltenen Verzeichnisse.
     */
    private static void removeOrphanedDocuments(
            Connection connection, Set<Path> currentPaths, List<Path> scannedDirectories,
            List<Path> retainedDirectories
    ) throws SQLException {
        // Caches the decision per path string, so each path is classified once even though it
        // appears on many chunk rows.
        Set<String> removablePaths = new HashSet<>();
        Set<String> retainedPaths = new HashSet<>();
        List<Path> scannedRoots = normalizeRoots(scannedDirectories);
        List<Path> retainedRoots = normalizeRoots(retainedDirectories);
        // Keyset paging over rowid: each page starts after the last rowid read, so deleting rows
        // of earlier pages does not shift later ones. Long.MIN_VALUE lets the first page begin at
        // the smallest rowid.
        String selectSql = "SELECT rowid, path FROM %s WHERE rowid > ? ORDER BY rowid LIMIT ?".formatted(TABLE_NAME);
        String deleteSql = "DELETE FROM %s WHERE rowid = ?".formatted(TABLE_NAME);
        try (PreparedStatement select = connection.prepareStatement(selectSql);
             PreparedStatement delete = connection.prepareStatement(deleteSql)) {
            long lastRowId = Long.MIN_VALUE;
            while (true) {
                select.setLong(1, lastRowId);
                select.setInt(2, DELETE_BATCH_SIZE);
                int rowsRead = 0;
                try (ResultSet resultSet = select.executeQuery()) {
                    while (resultSet.next()) {
                        lastRowId = resultSet.getLong(1);
                        rowsRead++;
                        String pathString = resultSet.getString(2);
                        // Rows without a path are left in place; paths already known to be kept
                        // skip all further checks.
                        if (pathString == null || pathString.isBlank() || retainedPaths.contains(pathString)) {
                            continue;
                        }
                        if (!removablePaths.contains(pathString)) {
                            Path path = Path.of(pathString);
                            // A path seen in this scan is kept.
                            if (currentPaths.contains(path)) {
                                retainedPaths.add(pathString);
                                continue;
                            }

                            Path normalized = path.toAbsolutePath().normalize();
                            // Outside all scanned roots but inside a retained root means kept
                            // without parsing. Example: scanned /kb/a and retained /kb keep
                            // /kb/b/x.md, remove the unseen /kb/a/old.md and remove /other/y.md.
                            if (!isInsideAnyRoot(normalized, scannedRoots)
                                    && isInsideAnyRoot(normalized, retainedRoots)) {
                                retainedPaths.add(pathString);
                                continue;
                            }
                            removablePaths.add(pathString);
                        }
                        // Reached only for removable paths; the rowid just read is queued for
                        // deletion.
                        delete.setLong(1, lastRowId);
                        delete.addBatch();
                    }
                }
                // An empty page ends the loop; otherwise the deletes queued for this page run
                // before the next page is read.
                if (rowsRead == 0) {
                    break;
                }
                delete.executeBatch();
                delete.clearBatch();
            }
        }

        // Der inkrementelle Änderungsspeicher muss mit dem Suchindex konsistent bleiben
        String deleteStateSql = "DELETE FROM %s WHERE path = ?".formatted(DOCUMENTS_TABLE_NAME);
        try (PreparedStatement deleteState = connection.prepareStatement(deleteStateSql)) {
            int batchSize = 0;
            // kb_documents rows of removed paths are deleted in batches of DELETE_BATCH_SIZE plus
            // a final partial batch. Example: 2500 paths give batches of 1000, 1000 and 500.
            for (String path : removablePaths) {
                deleteState.setString(1, path);
                deleteState.addBatch();
                if (++batchSize == DELETE_BATCH_SIZE) {
                    deleteState.executeBatch();
                    deleteState.clearBatch();
                    batchSize = 0;
                }
            }
            if (batchSize > 0) {
                deleteState.executeBatch();
            }
        }
    }

    private static List<Path> normalizeRoots(List<Path> directories) {
        return directories.stream()
                .map(directory -> directory.toAbsolutePath().normalize())
                .toList();
    }

    private static boolean isInsideAnyRoot(Path normalizedPath, List<Path> normalizedRoots) {
        for (Path root : normalizedRoots) {
            // Path.startsWith compares whole name elements, so /kb/docs2 is not inside /kb/docs.
            if (normalizedPath.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds the search root of PATH_FILTER: the stored absolute path is the root itself or starts
     * literally with the root and its separator, so neither a sibling nor another case matches.
     *
     * @return the next parameter index
     */
    private static int bindPathFilter(PreparedStatement statement, int parameter, Path pathPrefix)
            throws SQLException {
        Path root = pathPrefix.toAbsolutePath().normalize();
        statement.setString(parameter, root.toString());
        String separator = root.getFileSystem().getSeparator();
        // Appends the separator unless the root already ends with one, as a filesystem root does.
        // Example: /kb/docs binds /kb/docs and /kb/docs/.
        statement.setString(parameter + 1, root.toString().endsWith(separator) ? root.toString() : root + separator);
        return parameter + 2;
    }

    private static String buildSearchQuery(boolean withPathPrefix) {
        // One weight per chunk table column in declaration order: 0.0 for path, 1.5 for the folded
        // heading, 1.0 for the folded text and 0.0 for the seven unindexed columns, ten values in
        // all.
        String scoreExpression = "bm25(%s, 0.0, %s, %s, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)"
                .formatted(TABLE_NAME, Double.toString(HEADING_BM25_WEIGHT), Double.toString(TEXT_BM25_WEIGHT));
        String pathFilter = withPathPrefix ? PATH_FILTER : "";
        // bm25 returns lower values for better matches, so ascending ORDER BY score lists the best
        // chunks first.
        return """
                SELECT path, headingPath, text, startLine, endLine, linkedResources, %s AS score
                FROM %s
                WHERE %s MATCH ?%s
                ORDER BY score
                LIMIT ?
                """.formatted(scoreExpression, TABLE_NAME, TABLE_NAME, pathFilter);
    }

    private static void searchTerms(
            Connection connection, String matchQuery, int maxResults, List<SearchResult> results,
            Set<String> seen, @Nullable Path pathPrefix
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(buildSearchQuery(pathPrefix != null))) {
            statement.setQueryTimeout(SEARCH_TIMEOUT_SECONDS);
            // Parameter 1 is the FTS5 match expression; with a path prefix 2 and 3 take the path
            // filter and 4 the limit, otherwise 2 is the limit.
            statement.setString(1, matchQuery);
            if (pathPrefix == null) {
                statement.setInt(2, maxResults - results.size());
            } else {
                statement.setInt(bindPathFilter(statement, 2, pathPrefix), maxResults - results.size());
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    SearchResult result = fromResultSet(resultSet, MatchType.TERMS);
                    if (seen.add(resultKey(result))) {
                        results.add(result);
                    }
                }
            }
        }
    }

    private static SearchResult fromResultSet(
            ResultSet resultSet, MatchType matchType
    ) throws SQLException {
        String linkedResourcesRaw = resultSet.getString("linkedResources");
        List<String> linkedResources = linkedResourcesRaw == null || linkedResourcesRaw.isBlank()
                ? List.of() : List.of(linkedResourcesRaw.split("\\t"));
        // The score is narrowed to float; for substring rows it is always the constant 0.0.
        return new SearchResult(
                Path.of(resultSet.getString("path")), resultSet.getString("headingPath"),
                resultSet.getString("text"), resultSet.getInt("startLine"),
                resultSet.getInt("endLine"), (float) resultSet.getDouble("score"),
                linkedResources, matchType
        );
    }

    private static String resultKey(SearchResult result) {
        // Newlines separate the parts so path, heading and text act as distinct fields of the key.
        return result.path() + "\n" + result.headingPath() + "\n" + result.text();
    }

    private static List<Path> collectFiles(Path directory) throws IOException {
        List<Path> files = new ArrayList<>();
        // Walks the whole tree below the directory.
        Files.walkFileTree(directory, new SimpleFileVisitor<>() {
            @NotNull
            @Override
            public FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) {
                if (DocumentParser.isIndexable(file)) {
                    files.add(file);
                }
                return FileVisitResult.CONTINUE;
            }

            @NotNull
            @Override
            public FileVisitResult visitFileFailed(@NotNull Path file, @NotNull IOException exc) {
                // Unreadable entries are logged and skipped so one inaccessible file does not
                // abort the walk.
                LOG.warn("Zugriffsfehler bei " + file + ": " + exc.getMessage());
                return FileVisitResult.CONTINUE;
            }
        });
        return files;
    }

    /**
     * Page size for reading chunk rows and batch size for deleting state rows in
     * removeOrphanedDocuments.
     */
    private static final int DELETE_BATCH_SIZE = 1000;

    /**
     * Indexstatus zum fachlich erfolgreichen Parsen bzw. zur deterministischen Zurückweisung einer Datei.
     */
    private record DocumentState(String checksum, long fileSize, long lastModified) {

        /**
         * Keeps size and time of a freshly read state and sets the parsed checksum or the failure
         * message.
         */
        DocumentState withChecksum(String newChecksum) {
            return new DocumentState(newChecksum, fileSize, lastModified);
        }

        /**
         * The checksum is ignored and only size and modification time decide; a missing stored
         * state never matches.
         */
        boolean matchesFileAttributes(@Nullable DocumentState storedState) {
            return storedState != null
                    && storedState.fileSize() == fileSize
                    && storedState.lastModified() == lastModified;
        }
    }

    /**
     * Technische Fehlerursache eines einzelnen Dokuments für Diagnosemeldungen.
     */
    public record IndexFailure(Path path, String message) {
    }

    /**
     * Suchergebnis eines Blocks.
     */
    public record SearchResult(
            Path path, String headingPath, String text, int startLine,
            int endLine, float score, List<String> linkedResources, MatchType matchType
    ) {
    }

    /**
     * Seite von KB-Blocktreffern mit Trefferzahl.
     */
    public record SearchPage(List<SearchResult> results, int totalMatches) {
    }

    /** Wie ein KB_SEARCH-Treffer entstanden ist. */
    public enum MatchType {
        /** Term-/Phrasen-Suche über den Textindex, BM25-Ranking */
        TERMS,
        /** Teilstring-Suche in gespeichertem Block-Text und Überschrift */
        SUBSTRING
    }
}
