/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.mcpserver;

/** Marker of a class whose @McpTool methods the MCP server exposes. */
public interface McpToolset {
}
