/*
 * Holds a tool's outcome as an error flag plus a list of content maps. Each factory builds a
 * single map with type "text", and error prefixes the message with "Error: ". Map.of throws on a
 * null text.
 */
package de.renmetix.setplugin.mcp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class McpToolExecutionResult {

    private final boolean isError;
    private final List<Map<String, Object>> content;

    public McpToolExecutionResult(boolean isError, List<Map<String, Object>> content) {
        this.isError = isError;
        this.content = content;
    }

    public static McpToolExecutionResult success(String text) {
        return new McpToolExecutionResult(false, Collections.singletonList(Map.of("type", "text", "text", text)));
    }

    public static McpToolExecutionResult error(String text) {
        return new McpToolExecutionResult(true, Collections.singletonList(Map.of("type", "text", "text", "Error: " + text)));
    }

    public boolean isError() {
        return isError;
    }

    public List<Map<String, Object>> getContent() {
        return content;
    }
}
