/*
 * Checks that AsciidocChunker treats a "====" block delimiter as block content and not as a
 * heading, so only "Manual" and "Manual > Install" become heading paths.
 */
package de.renmetix.setplugin.mcp.tool.kb.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class AsciidocChunkerTest {

    @Test
    void blockDelimiterIsNoHeading() {
        List<KnowledgeChunk> chunks = AsciidocChunker.chunk(Path.of("manual.adoc").toAbsolutePath(),
                "= Manual\n\n== Install\nRun it.\n\n====\nInside the block.\n====\n");
        assertEquals(List.of("Manual", "Manual > Install"), chunks.stream().map(KnowledgeChunk::headingPath).toList());
        // The block text lands in exactly one chunk, neither lost nor duplicated.
        assertEquals(1, chunks.stream().filter(chunk -> chunk.text().contains("Inside the block.")).count());
    }
}
