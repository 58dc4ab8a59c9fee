/*
 * Checks that RstChunker finds underlined headings when lines end in CRLF; "Setup" under "-----"
 * nests below "Guide" under "=====", giving "Guide > Setup".
 */
package de.renmetix.setplugin.mcp.tool.kb.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class RstChunkerTest {

    @Test
    void headingsAreFoundWithWindowsLineEndings() {
        List<KnowledgeChunk> chunks = RstChunker.chunk(Path.of("guide.rst").toAbsolutePath(),
                "Guide\r\n=====\r\n\r\nIntro.\r\n\r\nSetup\r\n-----\r\n\r\nRun it.\r\n");
        assertEquals(List.of("Guide", "Guide > Setup"), chunks.stream().map(KnowledgeChunk::headingPath).toList());
    }
}
