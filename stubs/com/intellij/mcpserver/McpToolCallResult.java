/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.mcpserver;

public record McpToolCallResult(McpToolCallResultContent[] content, Object structuredContent, boolean isError) {
}
