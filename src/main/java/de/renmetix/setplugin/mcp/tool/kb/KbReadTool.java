/*
 * Reads one file from the configured knowledge bases and returns it as an MCP result. Files with a
 * known text extension come back as UTF-8 text, optionally limited to a line window; every other
 * file comes back as a Base64 data URI with an image or binary header line. execute first checks
 * 'path', then resolvePath turns it into a real path that requireInsideKnowledgeBase has confirmed
 * lies under a knowledge-base root, and only then reads the file. The directory list is fetched
 * from the supplier on each resolution, so changed configuration applies without rebuilding the
 * tool.
 */
package de.renmetix.setplugin.mcp.tool.kb;

import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * MCP-Tool zum Lesen von Dateien innerhalb der konfigurierten Wissensbasen.
 *
 * <p>Text-Dateien werden als Plain-Text zurueckgegeben, Binaerdateien (z. B.
 * Bilder, PDF) als Base64-kodierte Data-URI. Bei sehr grossen Textdateien
 * koennen mit {@code startLine} und {@code maxLines} Teilbereiche gelesen
 * werden.</p>
 */
public final class KbReadTool implements SetMcpTool {

    private static final int DEFAULT_START_LINE = 1;
    /**
     * Cap for maxLines and also its default when omitted; larger requests are clamped, e.g. 5000
     * becomes 1000.
     */
    private static final int MAX_LINE_COUNT = 1000;

    // Dateiendungen, die als Text zurückgegeben werden
    private static final Set<String> TEXT_EXTENSIONS = Set.of(
            ".md", ".markdown", ".mdown",
            ".txt", ".text",
            ".adoc", ".rst",
            ".log", ".csv",
            ".json", ".xml", ".yaml", ".yml", ".toml",
            ".html", ".htm", ".css",
            ".js", ".ts", ".java", ".kt", ".py", ".sh", ".bat", ".ps1",
            ".gradle", ".properties", ".cfg", ".ini");

    // Dateiendungen für Bilder
    private static final Set<String> IMAGE_EXTENSIONS = Set.of(
            ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".svg", ".webp", ".ico", ".tiff", ".tif");

    private final Supplier<List<String>> directoriesSupplier;

    /**
     * With an empty root list, requireInsideKnowledgeBase rejects every path, so this instance can
     * resolve nothing.
     */
    public KbReadTool() {
        this(List::of);
    }

    public KbReadTool(Supplier<List<String>> directoriesSupplier) {
        this.directoriesSupplier = directoriesSupplier;
    }

    @Override
    public String getName() {
        return "kb_read";
    }

    @Override
    public String getDescription() {
        return "Reads a file from the knowledge base. Text files are returned as plain text, binary files "
                + "(images, PDF) as Base64. Use 'knowledgeBase' with a relative 'path' from kb_search results "
                + "where possible. Use 'startLine' and 'maxLines' for large text files.";
    }

    /**
     * Only 'path' is required; the 1-1000 range for maxLines is enforced and clamped in
     * readTextFile, not by the schema.
     */
    @Override
    public Map<String, Object> getParameterSchema() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");

        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("knowledgeBase", Map.of(
                "type", "string",
                "description", "Optional but recommended: unique knowledge base name from kb_list_sources."));
        properties.put("path", Map.of(
                "type", "string",
                "description", "Absoluter Pfad zur Datei oder Pfad relativ zur ausgewählten Wissensbasis."));
        properties.put("startLine", Map.of(
                "type", "integer",
                "description", "Optionale 1-basierte Startzeile für Textdateien."));
        properties.put("maxLines", Map.of(
                "type", "integer",
                "description", "Optionale maximale Zeilenzahl für Textdateien (1-1000)."));
        schema.put("properties", properties);
        schema.put("required", List.of("path"));
        return schema;
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        // Rejects a missing, non-string or blank path in one check.
        if (!(arguments.get("path") instanceof String pathStr) || pathStr.isBlank()) {
            return McpToolExecutionResult.error("Parameter 'path' is required.");
        }

        Path path;
        try {
            // IllegalArgumentException carries the resolution messages (outside, ambiguous,
            // unknown name) and also covers InvalidPathException from Path.of, so malformed path
            // strings are reported rather than thrown.
            path = resolvePath(pathStr, arguments.get("knowledgeBase"));
        } catch (IOException e) {
            return McpToolExecutionResult.error("Knowledge base error: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            return McpToolExecutionResult.error(e.getMessage());
        }

        // Messages echo the caller's string, not the resolved real path.
        if (!Files.exists(path)) {
            return McpToolExecutionResult.error("File not found: " + pathStr);
        }
        if (!Files.isRegularFile(path)) {
            return McpToolExecutionResult.error("Path is not a regular file: " + pathStr);
        }

        try {
            String ext = getExtension(path).toLowerCase(Locale.ROOT);

            if (TEXT_EXTENSIONS.contains(ext)) {
                // startLine and maxLines only affect text files; binary reads ignore them.
                return readTextFile(path, arguments.get("startLine"), arguments.get("maxLines"));
            } else {
                byte[] bytes = Files.readAllBytes(path);
                String mimeType = guessMimeType(ext);
                String base64 = Base64.getEncoder().encodeToString(bytes);
                String result = "data:" + mimeType + ";base64," + base64;

                // Only add Image notation for Images
                if (IMAGE_EXTENSIONS.contains(ext)) {
                    // The header precedes the URI on its own line, e.g. "[Image: logo.png (2048
                    // bytes)]" followed by "data:image/png;base64,...".
                    result = "[Image: " + path.getFileName() + " (" + bytes.length + " bytes)]\n" + result;
                } else {
                    result = "[Binary file: " + path.getFileName() + " (" + bytes.length + " bytes)]\n" + result;
                }

                return McpToolExecutionResult.success(result);
            }
        } catch (IOException e) {
            return McpToolExecutionResult.error("Read error: " + e.getMessage());
        }
    }

    /**
     * Absolute paths are checked against all catalog roots. Relative paths resolve under the named
     * knowledge base if one is given; otherwise each root is probed, and exactly one existing
     * match is required.
     */
    private Path resolvePath(String pathStr, Object knowledgeBaseArgument) throws IOException {
        Path rawPath = Path.of(pathStr);
        if (rawPath.isAbsolute()) {
            return resolveAbsolutePath(rawPath);
        }

        List<String> directories = directoriesSupplier.get();
        if (directories == null || directories.isEmpty()) {
            if (knowledgeBaseArgument instanceof String name && !name.isBlank()) {
                KnowledgeBaseDescription knowledgeBase = resolveKnowledgeBase(knowledgeBaseArgument);
                return requireInsideKnowledgeBase(knowledgeBase.rootDirectory().resolve(rawPath).normalize(),
                        List.of(knowledgeBase.rootDirectory()));
            }
            // An empty root list makes this throw, so a relative path without configured
            // directories is always rejected.
            return requireInsideKnowledgeBase(rawPath.toAbsolutePath().normalize(), List.of());
        }

        // Returns null when no name was passed and throws for an unknown name, so only a valid
        // selection reaches the branch below.
        KnowledgeBaseDescription knowledgeBase = resolveKnowledgeBase(knowledgeBaseArgument);
        if (knowledgeBase != null) {
            return requireInsideKnowledgeBase(knowledgeBase.rootDirectory().resolve(rawPath).normalize(),
                List.of(knowledgeBase.rootDirectory()));
        }

        List<Path> matches = new ArrayList<>();
        for (KnowledgeBaseDescription entry : KnowledgeBaseCatalog.load(directoriesSupplier.get()).entries()) {
            // This throws as soon as the path escapes a root (e.g. "../x"), so such a path aborts
            // the whole probe instead of being skipped.
            Path candidate = requireInsideKnowledgeBase(entry.rootDirectory().resolve(rawPath).normalize(),
                    List.of(entry.rootDirectory()));
            if (Files.exists(candidate)) {
                matches.add(candidate);
            }
        }

        // Example: "notes/a.md" existing under two bases is ambiguous and needs knowledgeBase.
        if (matches.size() == 1) {
            return matches.getFirst();
        }
        if (matches.isEmpty()) {
            throw new IllegalArgumentException(
                    "Relative path was not found in the configured knowledge bases. Pass knowledgeBase.");
        }
        throw new IllegalArgumentException("Relative path is ambiguous. Pass knowledgeBase.");
    }

    private Path resolveAbsolutePath(Path rawPath) throws IOException {
        Path normalized = rawPath.toAbsolutePath().normalize();
        List<String> directories = directoriesSupplier.get();
        if (directories == null || directories.isEmpty()) {
            return requireInsideKnowledgeBase(normalized, List.of());
        }

        List<Path> roots = KnowledgeBaseCatalog.load(directories).entries().stream()
                .map(KnowledgeBaseDescription::rootDirectory)
                .toList();
        return requireInsideKnowledgeBase(normalized, roots);
    }

    /**
     * Existing paths and roots are compared after toRealPath, so a symlink inside a root is judged
     * by its target; paths that do not exist are compared in normalized form. Path.startsWith
     * matches whole name elements, so /kb/docs2 is not inside /kb/docs. The returned real path is
     * the one execute reads.
     */
    private static Path requireInsideKnowledgeBase(Path path, List<Path> roots) throws IOException {
        Path realOrNormalizedPath = Files.exists(path) ? path.toRealPath() : path.toAbsolutePath().normalize();
        for (Path root : roots) {
            Path realOrNormalizedRoot = Files.exists(root) ? root.toRealPath() : root.toAbsolutePath().normalize();
            if (realOrNormalizedPath.startsWith(realOrNormalizedRoot)) {
                return realOrNormalizedPath;
            }
        }
        throw new IllegalArgumentException("Path is outside the configured knowledge bases: " + path);
    }

    /**
     * Blank or non-string values count as no selection; the catalog is reloaded on each call.
     */
    private KnowledgeBaseDescription resolveKnowledgeBase(Object value) {
        if (value instanceof String name && !name.isBlank()) {
            KnowledgeBaseDescription knowledgeBase = KnowledgeBaseCatalog.load(directoriesSupplier.get())
                    .findByName(name);
            if (knowledgeBase == null) {
                throw new IllegalArgumentException(
                        "Knowledge base name is unknown. Use kb_list_sources to inspect configured knowledge bases.");
            }
            return knowledgeBase;
        }
        return null;
    }

    /**
     * Non-numeric arguments fall back to the defaults through readInt before the range checks run.
     */
    private static McpToolExecutionResult readTextFile(Path path, Object startLineArgument, Object maxLinesArgument)
            throws IOException {
        int startLine = readInt(startLineArgument, DEFAULT_START_LINE);
        int maxLines = readInt(maxLinesArgument, MAX_LINE_COUNT);

        if (startLine < 1) {
            return McpToolExecutionResult.error("Parameter 'startLine' must be 1 or greater.");
        }
        if (maxLines < 1) {
            return McpToolExecutionResult.error("Parameter 'maxLines' must be 1 or greater.");
        }
        maxLines = Math.min(maxLines, MAX_LINE_COUNT);

        // If just reading without params or defaults, just return the whole file
        if (startLine == 1 && maxLinesArgument == null) {
            String content = Files.readString(path, StandardCharsets.UTF_8);
            return McpToolExecutionResult.success(content);
        }

        try (Stream<String> lines = Files.lines(path, StandardCharsets.UTF_8)) {
            String content = lines
                    .skip(startLine - 1L)
                    .limit(maxLines)
                    .collect(Collectors.joining("\n"));
            return McpToolExecutionResult.success(content);
        }
    }

    /**
     * Any Number is truncated by intValue, e.g. 2.9 becomes 2; numeric strings are not parsed and
     * yield the default.
     */
    private static int readInt(Object value, int defaultValue) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        return defaultValue;
    }

    /**
     * Uses the last dot, so "a.tar.gz" gives ".gz" and ".bashrc" gives the whole name; no dot
     * gives "", which falls through to the binary path.
     */
    private static String getExtension(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * Unlisted extensions, including binary ones like ".zip", are labelled
     * application/octet-stream.
     */
    private static String guessMimeType(String ext) {
        return switch (ext) {
            case ".png" -> "image/png";
            case ".jpg", ".jpeg" -> "image/jpeg";
            case ".gif" -> "image/gif";
            case ".svg" -> "image/svg+xml";
            case ".webp" -> "image/webp";
            case ".bmp" -> "image/bmp";
            case ".tiff", ".tif" -> "image/tiff";
            case ".ico" -> "image/x-icon";
            case ".pdf" -> "application/pdf";
            default -> "application/octet-stream";
        };
    }
}
