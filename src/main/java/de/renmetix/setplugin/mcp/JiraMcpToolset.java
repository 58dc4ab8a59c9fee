/*
 * Turns three Jira operations into IntelliJ MCP tool methods, each of which packs its parameters
 * into an insertion-ordered argument map and passes it, with the tool name, to one shared execute
 * function. Optional parameters left null are omitted from the map instead of being sent as null.
 * By default the function looks up the same-named tool in McpToolManager and runs it. The
 * package-private constructor lets another function be supplied instead. Every reply has its text
 * entries joined into one text content item, and the error flag is carried over.
 */
package de.renmetix.setplugin.mcp;

import com.intellij.mcpserver.McpToolCallResult;
import com.intellij.mcpserver.McpToolCallResultContent;
import com.intellij.mcpserver.McpToolset;
import com.intellij.mcpserver.annotations.McpDescription;
import com.intellij.mcpserver.annotations.McpTool;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/** Exposes the registered Jira tools through the IntelliJ MCP toolset API. */
public final class JiraMcpToolset implements McpToolset {

    /**
     * Maps a tool name and its argument map to the raw execution result, and is shared by every
     * tool method here.
     */
    private final BiFunction<String, Map<String, Object>, McpToolExecutionResult> execute;

    public JiraMcpToolset() {
        // The manager lookup happens inside the lambda, so the service is resolved on each call
        // and not once at construction.
        this((name, arguments) -> McpToolManager.getInstance().getTool(name).execute(arguments));
    }

    /**
     * Accepts any name-and-arguments function, so the tool methods can run without the application
     * service.
     */
    JiraMcpToolset(BiFunction<String, Map<String, Object>, McpToolExecutionResult> execute) {
        this.execute = execute;
    }

    @McpTool(name = "jira_get_issue")
    @McpDescription(description = "Read SET/PSY/IM/IT ticket, comments and custom fields. IDE approval; optional 5-minute Jira grant, always-allow only for PSY reads. Linked tickets return keys.")
    public McpToolCallResult getIssue(@McpDescription(description = "Ticket key, e.g. PSY-123.") String ticketId) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("ticketId", ticketId);
        return call("jira_get_issue", arguments);
    }

    @McpTool(name = "jira_search_issues")
    @McpDescription(description = "Search one Jira project (text, not JQL). IDE approval unless 5-minute Jira grant active. Returns keys, summaries, status and type.")
    public McpToolCallResult searchIssues(@McpDescription(description = "SET, PSY, IM or IT.") String project,
        @McpDescription(description = "Search text, 1-500 characters.") String searchText,
        @McpDescription(description = "1-50, default 25.") Integer maxResults,
        @McpDescription(description = "Offset, default 0.") Integer startAt) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("project", project);
        arguments.put("searchText", searchText);
        // A null count leaves the key out entirely, so the receiving tool sees no maxResults and
        // not a null value.
        if (maxResults != null) {
            arguments.put("maxResults", maxResults);
        }
        if (startAt != null) {
            arguments.put("startAt", startAt);
        }
        return call("jira_search_issues", arguments);
    }

    @McpTool(name = "jira_download_attachment")
    @McpDescription(description = "Download one ticket-owned attachment (max 50 MiB) with its original filename into the specified open IntelliJ project. No save dialog, overwrite or extraction. Ticket approval unless 5-minute Jira grant active.")
    public McpToolCallResult downloadAttachment(@McpDescription(description = "SET/PSY/IM/IT ticket key.") String ticketId,
        @McpDescription(description = "Numeric attachment ID from that ticket.") String attachmentId,
        @McpDescription(description = "Required absolute root of the open IntelliJ project chosen for this download.") String projectPath,
        @McpDescription(description = "Existing target directory, relative to projectPath or absolute within it; default project root.") String outputDirectory) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("ticketId", ticketId);
        arguments.put("attachmentId", attachmentId);
        arguments.put("projectPath", projectPath);
        // With no directory given, the key is left out and the receiving tool decides the target.
        if (outputDirectory != null) {
            arguments.put("outputDirectory", outputDirectory);
        }
        return call("jira_download_attachment", arguments);
    }

    private McpToolCallResult call(String name, Map<String, Object> arguments) {
        McpToolExecutionResult result = execute.apply(name, arguments);
        // Entries whose "text" value is missing or not a String are dropped; for example, texts
        // "a" and "b" give "a\nb", and empty content gives an empty string.
        String text = result.getContent().stream()
            .map(entry -> entry.get("text"))
            .filter(String.class::isInstance)
            .map(String.class::cast)
            .collect(Collectors.joining("\n"));
        // The reply always holds exactly one text item, the structured content is null, and the
        // error flag is copied unchanged.
        return new McpToolCallResult(new McpToolCallResultContent[]{new McpToolCallResultContent.Text(text)}, null, result.isError());
    }
}
