/*
 * Handles JSON-RPC for a minimal MCP server. It parses JSON text into maps, dispatches initialize,
 * tools/list and tools/call against the tool manager, and wraps the result or an error in a
 * response map. A request without an id is treated as a notification and yields an empty map. Any
 * RuntimeException from dispatch, including an unknown method, becomes a -32603 error object
 * instead of propagating. The asObjectMap and safeMessage helpers are also used by the HTTP
 * controller.
 */
package de.renmetix.setplugin.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class StandaloneMcpProtocolHandler {

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {};

    private final StandaloneMcpToolManager toolManager;
    private final ObjectMapper mapper;

    public StandaloneMcpProtocolHandler(@NotNull StandaloneMcpToolManager toolManager) {
        this(toolManager, new ObjectMapper());
    }

    /**
     * Package-private so a differently configured mapper can be injected.
     */
    StandaloneMcpProtocolHandler(@NotNull StandaloneMcpToolManager toolManager, @NotNull ObjectMapper mapper) {
        this.toolManager = toolManager;
        this.mapper = mapper;
    }

    @NotNull
    public Map<String, Object> parseRequest(@NotNull String line) throws IOException {
        return mapper.readValue(line, MAP_TYPE);
    }

    @NotNull
    public String encodeResponse(@NotNull Map<String, Object> response) throws IOException {
        return mapper.writeValueAsString(response);
    }

    @NotNull
    public Map<String, Object> handleRequest(@NotNull Map<String, Object> request) {
        // containsKey is used, so a request with "id": null still gets a response, with a null id.
        if (!request.containsKey("id")) {
            return Map.of();
        }
        Object id = request.get("id");
        // A missing or non-string method becomes "", which dispatch rejects as unknown.
        String method = request.get("method") instanceof String value ? value : "";

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("jsonrpc", "2.0");
        response.put("id", id);

        try {
            response.put("result", dispatch(method, asObjectMap(request.get("params"))));
        } catch (RuntimeException exception) {
            response.put("error", Map.of("code", -32603, "message", safeMessage(exception)));
        }
        return response;
    }

    private Map<String, Object> dispatch(String method, Map<String, Object> params) {
        return switch (method) {
            case "initialize" -> initializeResult();
            case "tools/list" -> toolsListResult();
            case "tools/call" -> toolsCallResult(params);
            default -> throw new IllegalArgumentException("Unbekannte MCP-Methode: " + method);
        };
    }

    /**
     * The protocol version is fixed. An empty tools object advertises tool support without
     * options.
     */
    private static Map<String, Object> initializeResult() {
        Map<String, Object> capabilities = new LinkedHashMap<>();
        capabilities.put("tools", Map.of());
        return Map.of(
                "protocolVersion",
                "2024-11-05",
                "capabilities",
                capabilities,
                "serverInfo",
                Map.of("name", "set-plugin-standalone", "version", "1.0")
        );
    }

    /**
     * The tool order follows the map returned by the tool manager.
     */
    private Map<String, Object> toolsListResult() {
        List<Map<String, Object>> tools = toolManager.getRegisteredTools().values().stream()
                .map(tool -> {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("name", tool.getName());
                    entry.put("description", tool.getDescription());
                    entry.put("inputSchema", tool.getParameterSchema());
                    return entry;
                })
                .toList();
        return Map.of("tools", tools);
    }

    /**
     * An unknown or missing tool name produces a normal result with isError true, not a JSON-RPC
     * error.
     */
    private Map<String, Object> toolsCallResult(Map<String, Object> params) {
        String name = params.get("name") instanceof String value ? value : "";
        SetMcpTool tool = toolManager.getTool(name);
        if (tool == null) {
            return Map.of("content", List.of(Map.of("type", "text", "text", "Error: Tool nicht gefunden.")), "isError", true);
        }
        McpToolExecutionResult result = tool.execute(asObjectMap(params.get("arguments")));
        return Map.of("content", result.getContent(), "isError", result.isError());
    }

    /**
     * The cast is unchecked, so key types are not verified. Null or any non-map value gives an
     * empty immutable map.
     */
    static Map<String, Object> asObjectMap(Object value) {
        if (value instanceof Map<?, ?> map) {
            return (Map<String, Object>) map;
        }
        return Map.of();
    }

    /**
     * Falls back to the class name when there is no usable message. Example: a
     * NullPointerException with a null message yields "NullPointerException".
     */
    static String safeMessage(RuntimeException exception) {
        String message = exception.getMessage();
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }
}
