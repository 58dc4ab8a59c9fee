package de.renmetix.setplugin.mcp.tool.kb.chunk;

import java.nio.file.Path;
import java.util.List;

/**
 * A single chunk of a knowledge document produced by the {@link AsciidocChunker}, {@link HtmlChunker} or
 * {@link MarkdownChunker}.
 *
 * @param documentPath path of the source document (absolute)
 * @param chunkIndex zero-based index within the document
 * @param headingPath ancestor heading titles joined by {@code " > "}, e.g. {@code "Chapter > Section > Sub"};
 *                    empty string for preamble content before the first heading
 * @param text text content of this section
 * @param startLine one-based line number where this chunk starts in the source document
 * @param endLine one-based line number where this chunk ends in the source document
 * @param linkedResources absolute paths of local resources referenced in this chunk
 */
public record KnowledgeChunk(Path documentPath, int chunkIndex, String headingPath, String text, int startLine,
                              int endLine, List<String> linkedResources) {
}
