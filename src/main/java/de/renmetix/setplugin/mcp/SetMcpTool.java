/*
 * Contract for a named MCP tool: description, parameter schema, and execution on argument maps.
 */
package de.renmetix.setplugin.mcp;

import java.util.Map;

public interface SetMcpTool {

    String getName();

    String getDescription();

    Map<String, Object> getParameterSchema();

    McpToolExecutionResult execute(Map<String, Object> parameters);
}
