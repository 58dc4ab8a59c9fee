/*
 * Parses Markdown with commonmark and makes one pass over the document's top-level blocks, keeping
 * a running chunk. Body blocks add their text and their link or image targets, and each top-level
 * heading closes the running chunk and starts a new one. The heading stack and current level name
 * the running chunk's path, and its start line comes from the heading's block source span. Chunks
 * and their line ranges are collected in parallel and joined by ChunkerSupport.withLineRanges.
 * Headings nested inside lists or block quotes are not split points, and their text joins the
 * surrounding chunk.
 */
package de.renmetix.setplugin.mcp.tool.kb.chunk;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.commonmark.node.Code;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.SourceSpan;
import org.commonmark.node.Text;
import org.commonmark.parser.IncludeSourceSpans;
import org.commonmark.parser.Parser;

/**
 * Splits Markdown content into chunks at heading boundaries using CommonMark AST parsing.
 */
public final class MarkdownChunker {

    /**
     * Source spans are recorded for block nodes only, which is enough to read each heading's line;
     * one parser instance serves all calls.
     */
    private static final Parser PARSER =
            Parser.builder().includeSourceSpans(IncludeSourceSpans.BLOCKS).build();

    private MarkdownChunker() {
    }

    /**
     * Splits {@code markdown} into chunks at heading boundaries.
     *
     * @param documentPath path of the source document
     * @param markdown     Markdown source
     * @return ordered list of chunks
     */
    public static List<KnowledgeChunk> chunk(final Path documentPath, final String markdown) {
        final Node document = PARSER.parse(markdown);
        final Path docDir = ChunkerSupport.documentDirectory(documentPath);
        // Used as the end line of the last chunk.
        final int totalLines = ChunkerSupport.lineCount(markdown);

        final List<KnowledgeChunk> chunks = new ArrayList<>();
        final List<ChunkerSupport.LineRange> lineRanges = new ArrayList<>();

        final String[] headingStack = new String[7]; // Markdown supports 6 heading levels (1-6)
        StringBuilder currentText = new StringBuilder();
        List<String> currentResources = new ArrayList<>();
        // Level 0 means no heading has been seen yet, so buildHeadingPath gives an empty path,
        // which marks preamble content.
        int currentLevel = 0;
        int chunkIndex = 0;
        int currentStartLine = 1;

        // Only direct children of the document are visited; the recursive helpers handle nested
        // content.
        for (Node node = document.getFirstChild(); node != null; node = node.getNext()) {
            if (node instanceof Heading heading) {
                // Falls back to the running start line if the heading has no source span.
                final int headingLine = lineNumberOf(heading, currentStartLine);
                // A heading with no body text and no resources emits no chunk. It survives only as
                // an ancestor in later heading paths.
                if (!currentText.isEmpty() || !currentResources.isEmpty()) {
                    chunks.add(buildChunk(documentPath, chunkIndex++, headingStack, currentLevel, currentText,
                            currentResources));
                    // The closed chunk ends on the line before the new heading, and never before
                    // its own start line.
                    lineRanges.add(ChunkerSupport.lineRange(currentStartLine,
                            Math.max(currentStartLine, headingLine - 1)));
                    currentText = new StringBuilder();
                    currentResources = new ArrayList<>();
                }
                // The next chunk starts at this heading's line, so its range includes the heading.
                currentStartLine = headingLine;
                currentLevel = heading.getLevel();
                // The title is the heading's inline text, with any line breaks turned into spaces.
                headingStack[currentLevel] = extractText(heading);
                ChunkerSupport.clearDeeperLevels(headingStack, currentLevel);
            } else {
                // Each top-level block adds one newline-terminated entry; soft breaks inside a
                // paragraph become spaces, while code block literals keep their own newlines.
                final String text = extractText(node);
                if (!text.isBlank()) {
                    currentText.append(text).append('\n');
                }
                // Targets are collected even when a block has no text, as with an image whose alt
                // text is empty, and such a target alone is enough to emit the chunk.
                collectResourcesRecursive(node, docDir, currentResources);
            }
        }

        // The final chunk runs to the last line of the document and takes chunkIndex without
        // incrementing it.
        if (!currentText.isEmpty() || !currentResources.isEmpty()) {
            chunks.add(buildChunk(documentPath, chunkIndex, headingStack, currentLevel, currentText, currentResources));
            lineRanges.add(ChunkerSupport.lineRange(currentStartLine, Math.max(currentStartLine, totalLines)));
        } else if (chunks.isEmpty() && currentLevel > 0) {
            chunks.add(buildChunk(documentPath, chunkIndex, headingStack, currentLevel, new StringBuilder(),
                    currentResources));
            lineRanges.add(ChunkerSupport.lineRange(1, Math.max(1, totalLines)));
        }

        return ChunkerSupport.withLineRanges(chunks, lineRanges);
    }

    /**
     * commonmark line indices are zero-based, hence the +1.
     */
    private static int lineNumberOf(final Node node, final int fallbackLine) {
        final List<SourceSpan> sourceSpans = node.getSourceSpans();
        if (sourceSpans.isEmpty()) {
            return fallbackLine;
        }
        return sourceSpans.getFirst().getLineIndex() + 1;
    }

    /**
     * Collects all local resource paths referenced in {@code markdown}.
     *
     * @param documentPath absolute path of the document
     * @param markdown Markdown source
     * @return ordered list of absolute resource paths
     */
    public static List<String> collectAllLinkedResources(final Path documentPath, final String markdown) {
        // Walks the entire tree, headings included, so targets inside heading text appear here,
        // whereas chunk skips them.
        final Node document = PARSER.parse(markdown);
        final Path docDir = ChunkerSupport.documentDirectory(documentPath);
        final List<String> resources = new ArrayList<>();
        collectResourcesRecursive(document, docDir, resources);
        return resources;
    }

    private static KnowledgeChunk buildChunk(final Path documentPath, final int chunkIndex,
                                             final String[] headingStack, final int level,
                                             final StringBuilder text,
                                             final List<String> resources) {
        // Stores an unmodifiable copy of the collected targets and the stripped text, which drops
        // the trailing newline after the last block.
        return new KnowledgeChunk(documentPath, chunkIndex, ChunkerSupport.buildHeadingPath(headingStack, level),
                text.toString().strip(), 1, Math.max(1, text.toString().strip().split("\\R", -1).length),
                List.copyOf(resources));
    }

    private static String extractText(final Node node) {
        final StringBuilder sb = new StringBuilder();
        extractTextRecursive(node, sb);
        return sb.toString();
    }

    private static void extractTextRecursive(final Node node, final StringBuilder sb) {
        // Text and inline code contribute their literal, line breaks a single space, and code
        // blocks their whole literal. Every other node adds nothing itself, but its children are
        // still visited, so link text and image alt text are included.
        if (node instanceof Text) {
            sb.append(((Text) node).getLiteral());
        } else if (node instanceof Code) {
            sb.append(((Code) node).getLiteral());
        } else if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
            sb.append(' ');
        } else if (node instanceof FencedCodeBlock) {
            sb.append(((FencedCodeBlock) node).getLiteral());
        } else if (node instanceof IndentedCodeBlock) {
            sb.append(((IndentedCodeBlock) node).getLiteral());
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
            extractTextRecursive(child, sb);
        }
    }

    private static void collectResourcesRecursive(final Node node, final Path docDir, final List<String> resources) {
        // The destinations of both images and links are resolved; children are visited as well, so
        // an image inside a link is found too.
        if (node instanceof Image) {
            ChunkerSupport.addLocalResource(((Image) node).getDestination(), docDir, resources);
        } else if (node instanceof Link) {
            ChunkerSupport.addLocalResource(((Link) node).getDestination(), docDir, resources);
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
            collectResourcesRecursive(child, docDir, resources);
        }
    }
}
