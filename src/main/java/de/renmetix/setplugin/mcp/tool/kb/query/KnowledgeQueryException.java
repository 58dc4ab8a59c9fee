package de.renmetix.setplugin.mcp.tool.kb.query;

/**
 * A query that cannot be interpreted. The position is the 0-based index into the query where the
 * problem lies, or -1 when it concerns the query as a whole.
 */
public class KnowledgeQueryException extends RuntimeException {
    private final int position;

    public KnowledgeQueryException(String message, int position) {
        super(message);
        this.position = position;
    }

    public int position() {
        return position;
    }
}
