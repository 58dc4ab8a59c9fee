/*
 * Checks that KnowledgeQueryCompiler errors carry a 0-based position in the query, or -1 where no
 * single spot is at fault, and keep their message unchanged.
 */
package de.renmetix.setplugin.mcp.tool.kb.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class KnowledgeQueryCompilerTest {

    @Test
    void errorsCarryTheirPositionIntoTheQuery() {
        // The open quote is at index 7 and the lone "*" at index 6; an unclosed parenthesis and a
        // blank query have no position.
        assertEquals(7, positionOf("spring \"boot"));
        assertEquals(6, positionOf("alpha *"));
        assertEquals(-1, positionOf("(alpha"));
        assertEquals(-1, positionOf("   "));
    }

    @Test
    void messageIsPassedOnUnchanged() {
        KnowledgeQueryException exception =
                assertThrows(KnowledgeQueryException.class, () -> KnowledgeQueryCompiler.compile("(alpha"));
        assertEquals("An opening parenthesis is never closed.", exception.getMessage());
    }

    private static int positionOf(String query) {
        return assertThrows(KnowledgeQueryException.class, () -> KnowledgeQueryCompiler.compile(query)).position();
    }
}
