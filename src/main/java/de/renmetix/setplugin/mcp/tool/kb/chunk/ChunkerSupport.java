/*
 * Shared helpers for the AsciiDoc, HTML and Markdown chunkers. They resolve referenced resource
 * paths against the document directory, maintain the heading stack and its " > " path, count
 * lines, and attach line ranges to finished chunks. Each chunker builds KnowledgeChunk records
 * alongside a parallel list of LineRange values, then calls withLineRanges last to combine the two
 * lists index by index.
 */
package de.renmetix.setplugin.mcp.tool.kb.chunk;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChunkerSupport {

    private ChunkerSupport() {
    }

    /**
     * Every chunker calls this before parsing, so a relative document path fails early; the parent
     * directory is the base for resolving relative resource references.
     */
    static Path documentDirectory(final Path documentPath) {
        if (!documentPath.isAbsolute()) {
            throw new IllegalArgumentException("documentPath must be absolute: " + documentPath);
        }
        return documentPath.getParent();
    }

    static void addMatches(final Pattern pattern, final String text, final Path docDir, final List<String> resources) {
        final Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            addLocalResource(matcher.group(1), docDir, resources);
        }
    }

    static void addLocalResource(final String destination, final Path docDir, final List<String> resources) {
        if (destination == null || destination.isBlank() || destination.contains("://")
            || destination.startsWith("mailto:") || destination.startsWith("#")) {
            return;
        }
        final String pathPart = destination.contains("#") ? destination.substring(0, destination.indexOf('#'))
            : destination;
        if (pathPart.isBlank()) {
            return;
        }
        try {
            // Per Path.resolve, an absolute destination resolves to itself; a string the file
            // system cannot represent raises InvalidPathException and is skipped.
            final Path resolved = docDir.resolve(pathPart).normalize();
            final String absolutePath = resolved.toString();
            // The list keeps first-seen order and drops duplicates, compared by their resolved
            // string.
            if (!resources.contains(absolutePath)) {
                resources.add(absolutePath);
            }
        } catch (final InvalidPathException ignored) {
            // Skip invalid paths.
        }
    }

    /**
     * Joins the non-null titles from level 1 up to upToLevel with " > ", skipping gaps; e.g.
     * {null, "Guide", null, "Linux"} up to level 3 gives "Guide > Linux". Level 0 gives an empty
     * path, and the min keeps the loop inside the array.
     */
    static String buildHeadingPath(final String[] headingStack, final int upToLevel) {
        final StringBuilder path = new StringBuilder();
        final int max = Math.min(upToLevel, headingStack.length - 1);
        for (int i = 1; i <= max; i++) {
            if (headingStack[i] != null) {
                if (path.length() > 0) {
                    path.append(" > ");
                }
                path.append(headingStack[i]);
            }
        }
        return path.toString();
    }

    /**
     * A blank body leaves just the heading title, with no trailing newline.
     */
    static String buildChunkText(final String headingText, final String body) {
        return body.isBlank() ? headingText : headingText + "\n" + body;
    }

    /**
     * Called right after a heading is stored, so titles from an earlier, deeper section do not
     * leak into the new section's path.
     */
    static void clearDeeperLevels(final String[] headingStack, final int level) {
        for (int j = level + 1; j < headingStack.length; j++) {
            headingStack[j] = null;
        }
    }

    /**
     * Each pattern is run over the whole text in the given order, so the result is grouped by
     * pattern rather than by position in the text.
     */
    static List<String> collectResources(final String text, final Path docDir, final Pattern... patterns) {
        final List<String> resources = new ArrayList<>();
        for (final Pattern pattern : patterns) {
            addMatches(pattern, text, docDir, resources);
        }
        return resources;
    }

    /**
     * Rebuilds each chunk with the start and end lines of the LineRange at the same index; the two
     * lists must pair one to one, or this throws.
     */
    static List<KnowledgeChunk> withLineRanges(final List<KnowledgeChunk> chunks, final List<LineRange> lineRanges) {
        if (chunks.size() != lineRanges.size()) {
            throw new IllegalArgumentException("chunks and lineRanges must have same size");
        }

        final List<KnowledgeChunk> ranged = new ArrayList<>();
        for (int index = 0; index < chunks.size(); index++) {
            final KnowledgeChunk chunk = chunks.get(index);
            final LineRange lineRange = lineRanges.get(index);
            ranged.add(new KnowledgeChunk(chunk.documentPath(),
                    chunk.chunkIndex(),
                    chunk.headingPath(),
                    chunk.text(),
                    lineRange.startLine(),
                    lineRange.endLine(),
                    chunk.linkedResources()));
        }
        return ranged;
    }

    /**
     * Counts '\n' characters before the clamped offset, giving the one-based line that holds that
     * offset; a lone '\r' does not start a line, and "\r\n" counts once.
     */
    static int lineNumberAtOffset(final String content, final int offset) {
        final int end = Math.clamp(offset, 0, content.length());
        int line = 1;
        for (int index = 0; index < end; index++) {
            if (content.charAt(index) == '\n') {
                line++;
            }
        }
        return line;
    }

    /**
     * A single trailing newline does not add a line: "a\nb\n" and "a\nb" both give 2, and empty
     * content gives 1.
     */
    static int lineCount(final String content) {
        if (content.isEmpty()) {
            return 1;
        }
        int offset = content.length();
        if (content.charAt(offset - 1) == '\n') {
            offset--;
        }
        return lineNumberAtOffset(content, offset);
    }

    /**
     * Raises the end to the start so a range never runs backwards, e.g. lineRange(5, 4) gives
     * 5..5.
     */
    static LineRange lineRange(final int startLine, final int endLine) {
        return new LineRange(startLine, Math.max(startLine, endLine));
    }

    record LineRange(int startLine, int endLine) {
    }
}
