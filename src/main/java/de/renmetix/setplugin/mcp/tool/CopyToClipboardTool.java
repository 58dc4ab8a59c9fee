/*
 * Exposes an MCP tool that validates a required text argument and passes it to a copy action, by
 * default the IDE clipboard manager; runtime failures thrown by the action come back as error
 * results instead of propagating.
 */
package de.renmetix.setplugin.mcp.tool;

import com.intellij.openapi.ide.CopyPasteManager;

import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;

import java.awt.datatransfer.StringSelection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Kopiert Text in die Zwischenablage des laufenden IntelliJ-Frontends.
 */
public final class CopyToClipboardTool implements SetMcpTool {
    private final Consumer<String> copyAction;

    public CopyToClipboardTool() {
        this(text -> CopyPasteManager.getInstance().setContents(new StringSelection(text)));
    }

    /**
     * Lets callers replace the clipboard call with another action.
     */
    CopyToClipboardTool(Consumer<String> copyAction) {
        this.copyAction = copyAction;
    }

    @Override
    public String getName() {
        return "copy_to_clipboard";
    }

    @Override
    public String getDescription() {
        return "Kopiert einen gegebenen Text in die System-Zwischenablage.";
    }

    @Override
    public Map<String, Object> getParameterSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("text", Map.of("type", "string", "description", "Zu kopierender Text."));
        // The properties map keeps insertion order, so parameters appear in the order they were
        // added.
        return Map.of("type", "object", "properties", properties, "required", List.of("text"));
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        String text = getRequiredString(arguments.get("text"));
        if (text == null) {
            return McpToolExecutionResult.error("Parameter 'text' fehlt oder ist leer.");
        }
        try {
            copyAction.accept(text);
            return McpToolExecutionResult.success("Text in Zwischenablage kopiert.");
        } catch (RuntimeException exception) {
            String message = exception.getMessage();
            // Falls back to the exception's simple class name when the message is null or blank,
            // so the error text always names a cause.
            String safeMessage = message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
            return McpToolExecutionResult.error("Kopieren in Zwischenablage fehlgeschlagen: " + safeMessage);
        }
    }

    private static String getRequiredString(Object value) {
        if (value instanceof String text) {
            String trimmed = text.trim();
            // Only the blank check uses the trimmed value; the original text is returned, so '  hi
            // ' is copied with its spaces while '   ' counts as missing.
            return trimmed.isEmpty() ? null : text;
        }
        // A non-string value such as a number is treated like a missing parameter.
        return null;
    }
}
