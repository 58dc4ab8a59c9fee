/*
 * Exposes a fixed set of MCP tools to the IntelliJ MCP server and forwards every call to one
 * dispatch function. Each annotated method turns its parameters into a map keyed by argument name.
 * It then passes the tool name and that map to the dispatch function. The default dispatch
 * function looks the tool up in the McpToolManager singleton and runs its execute method. A null
 * from dispatch becomes a fixed error result. Any other result is flattened into a single text
 * item, and its error flag is kept.
 */
package de.renmetix.setplugin.mcp;

import com.intellij.mcpserver.McpToolCallResult;
import com.intellij.mcpserver.McpToolCallResultContent;
import com.intellij.mcpserver.McpToolset;
import com.intellij.mcpserver.annotations.McpDescription;
import com.intellij.mcpserver.annotations.McpTool;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Its only state is the dispatch function. The constructor sets it once and no method changes it,
 * so every tool method goes through the same function.
 */
public class SetPluginMcpToolset implements McpToolset {
    /**
     * Receives the tool name and the argument map, and returns the tool's result or null. Every
     * caller in this class turns null into errorResult() and never dereferences it.
     */
    private final BiFunction<String, Map<String, Object>, McpToolExecutionResult> executeTool;

    /**
     * The lambda looks the tool up on each call, not once at construction, so the lookup sees
     * whatever the manager holds at the moment of the call.
     */
    public SetPluginMcpToolset() {
        this((name, arguments) -> {
            SetMcpTool tool = McpToolManager.getInstance().getTool(name);
            // If no tool is registered under the name, or if execute itself returns null, this
            // yields null and the caller reports "Tool nicht gefunden." with the error flag set.
            return tool == null ? null : tool.execute(arguments);
        });
    }

    /**
     * Package-private, so code in the same package can replace the manager lookup with another
     * function. The function is not checked for null, and a null here would fail only on the first
     * tool call.
     */
    SetPluginMcpToolset(BiFunction<String, Map<String, Object>, McpToolExecutionResult> executeTool) {
        this.executeTool = executeTool;
    }

    @McpTool(name = "get_project_info")
    @McpDescription(description = "Liefert Informationen über das aktuell geöffnete Projekt (Name und Pfad).")
    public McpToolCallResult getProjectInfo(
            @McpDescription(description = "Optionaler Projektpfad zur Auswahl des passenden geöffneten Projekts.")
            String projectPath
    ) {
        // A LinkedHashMap is used because keys are added conditionally, which the immutable Map.of
        // cannot do. It also keeps keys in the order they were put.
        Map<String, Object> arguments = new LinkedHashMap<>();
        // A blank path is treated like a missing one: "  " adds no projectPath key at all, so the
        // tool sees the same map as for null.
        if (projectPath != null && !projectPath.isBlank()) {
            arguments.put("projectPath", projectPath);
        }
        // Same dispatch-then-convert steps as executeByName, written out inline.
        McpToolExecutionResult result = executeTool.apply("get_project_info", arguments);
        if (result == null) {
            return errorResult();
        }
        return toCallResult(result);
    }

    public McpToolCallResult getProjectInfo() {
        return getProjectInfo(null);
    }

    @McpTool(name = "youtrack_get_issue")
    @McpDescription(description = "Liest ein YouTrack-Ticket. Lokale Bestätigung oder aktive 5-Minuten-Freigabe erforderlich.")
    public McpToolCallResult youtrackGetIssue(
            @McpDescription(description = "Die Ticket-ID, zum Beispiel PSY-3.")
            String ticketId
    ) {
        // Map.of rejects null values, so a null ticketId throws NullPointerException here, before
        // the dispatch function is reached.
        McpToolExecutionResult result = executeTool.apply("youtrack_get_issue", Map.of("ticketId", ticketId));
        if (result == null) {
            return errorResult();
        }
        return toCallResult(result);
    }

    @McpTool(name = "youtrack_search_issues")
    @McpDescription(description = "Sucht YouTrack-Tickets nach Begriff und optionalem Typ. Lokale Bestätigung oder aktive 5-Minuten-Freigabe erforderlich.")
    public McpToolCallResult youtrackSearchIssues(
            @McpDescription(description = "Suchbegriff für die YouTrack-Suche.")
            String searchText,
            @McpDescription(description = "Optionaler Tickettyp, zum Beispiel Bug oder Task.")
            String issueType,
            @McpDescription(description = "Maximale Trefferzahl (1 bis 100, Standard 25).")
            Integer top
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // searchText is always put, even when null or blank. Only issueType and top are optional.
        arguments.put("searchText", searchText);
        if (issueType != null && !issueType.isBlank()) {
            arguments.put("issueType", issueType);
        }
        // top is forwarded without a range check. Any bound such as 1 to 100 is left to the tool.
        if (top != null) {
            arguments.put("top", top);
        }
        McpToolExecutionResult result = executeTool.apply("youtrack_search_issues", arguments);
        if (result == null) {
            return errorResult();
        }
        return toCallResult(result);
    }

    @McpTool(name = "convert_mmd_to_svg")
    @McpDescription(description = "Konvertiert eine Mermaid-.mmd-Datei in eine .svg-Datei.")
    public McpToolCallResult convertMmdToSvg(
            @McpDescription(description = "Eingabepfad zur .mmd-Datei (relativ oder absolut).")
            String inputPath,
            @McpDescription(description = "Ausgabepfad zur .svg-Datei (relativ oder absolut).")
            String outputPath
    ) {
        // Both paths are required by Map.of, since a null in either one throws before dispatch.
        // The method does not check file extensions or resolve relative paths.
        McpToolExecutionResult result = executeTool.apply(
                "convert_mmd_to_svg",
                Map.of("inputPath", inputPath, "outputPath", outputPath)
        );
        if (result == null) {
            return errorResult();
        }
        return toCallResult(result);
    }

    @McpTool(name = "normalize_mermaid_svg")
    @McpDescription(description = "Normalisiert eine Mermaid-erzeugte SVG-Datei: ersetzt width=\"100%\" durch die intrinsischen Maße aus dem viewBox-Attribut und entfernt max-width aus dem style-Attribut.")
    public McpToolCallResult normalizeMermaidSvg(
            @McpDescription(description = "Pfad zur SVG-Datei (relativ oder absolut).")
            String svgPath
    ) {
        // A single required key. A null svgPath makes Map.of throw before the tool runs.
        McpToolExecutionResult result = executeTool.apply(
                "normalize_mermaid_svg",
                Map.of("svgPath", svgPath)
        );
        if (result == null) {
            return errorResult();
        }
        return toCallResult(result);
    }

    @McpTool(name = "copy_to_clipboard")
    @McpDescription(description = "Kopiert einen gegebenen Text in die System-Zwischenablage.")
    public McpToolCallResult copyToClipboard(
            @McpDescription(description = "Zu kopierender Text.")
            String text
    ) {
        // From here on, most tools use executeByName instead of repeating the null check and
        // conversion.
        return executeByName("copy_to_clipboard", Map.of("text", text));
    }

    @McpTool(name = "gui_open")
    @McpDescription(description = "Öffnet URL und startet oder verwendet GUI-Session über Playwright.")
    public McpToolCallResult guiOpen(
            @McpDescription(description = "Ziel-URL") String url,
            @McpDescription(description = "Optionale Session-ID") String sessionId,
            @McpDescription(description = "Headless Browser (Default true)") Boolean headless
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // url is always put, even when null. sessionId is added only when non-blank, and headless
        // only when given. When headless is absent, the tool applies its own default.
        arguments.put("url", url);
        if (sessionId != null && !sessionId.isBlank()) {
            arguments.put("sessionId", sessionId);
        }
        if (headless != null) {
            arguments.put("headless", headless);
        }
        return executeByName("gui_open", arguments);
    }

    @McpTool(name = "gui_snapshot")
    @McpDescription(description = "Liefert strukturierte Ansicht sichtbarer GUI-Elemente.")
    public McpToolCallResult guiSnapshot(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "Maximale Anzahl Elemente") Integer max
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // sessionId is required here. max is only added when non-null, and its value is not
        // checked.
        arguments.put("sessionId", sessionId);
        if (max != null) {
            arguments.put("max", max);
        }
        return executeByName("gui_snapshot", arguments);
    }

    @McpTool(name = "gui_click")
    @McpDescription(description = "Klickt semantisch gefundenes GUI-Element.")
    public McpToolCallResult guiClick(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "Target-Rolle") String role,
            @McpDescription(description = "Target-Name") String name,
            @McpDescription(description = "Target-Label") String label,
            @McpDescription(description = "Target-Text") String text,
            @McpDescription(description = "Target-Placeholder") String placeholder,
            @McpDescription(description = "Target-CSS-Selektor") String css,
            @McpDescription(description = "Target-XPath") String xpath,
            @McpDescription(description = "Target-Index (0-basiert)") Integer nth,
            @McpDescription(description = "Erlaube destruktive Aktion") Boolean allowDestructive
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("sessionId", sessionId);
        // required is true, so a target map is always sent, even when every locator is blank and
        // nth is null. In that case the tool receives "target": {}.
        putTargetArguments(arguments, role, name, label, text, placeholder, css, xpath, nth, true);
        if (allowDestructive != null) {
            // allowDestructive is added only when the caller gives it. Without it, the tool's own
            // default decides.
            arguments.put("allowDestructive", allowDestructive);
        }
        return executeByName("gui_click", arguments);
    }

    @McpTool(name = "gui_type")
    @McpDescription(description = "Schreibt Text in semantisch gefundenes Eingabefeld.")
    public McpToolCallResult guiType(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "Target-Rolle") String role,
            @McpDescription(description = "Target-Name") String name,
            @McpDescription(description = "Target-Label") String label,
            @McpDescription(description = "Target-Text") String targetText,
            @McpDescription(description = "Target-Placeholder") String placeholder,
            @McpDescription(description = "Target-CSS-Selektor") String css,
            @McpDescription(description = "Target-XPath") String xpath,
            @McpDescription(description = "Target-Index (0-basiert)") Integer nth,
            @McpDescription(description = "Einzugebender Text") String text,
            @McpDescription(description = "Vorher leeren") Boolean clear
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("sessionId", sessionId);
        // targetText fills the target's "text" key, which is used to find the element. The
        // separate text parameter becomes the top-level "text" key, which is the content to type.
        // Swapping them would type the locator string.
        putTargetArguments(arguments, role, name, label, targetText, placeholder, css, xpath, nth, true);
        arguments.put("text", text);
        // clear is only forwarded when given, so null and an absent flag look the same to the
        // tool.
        if (clear != null) {
            arguments.put("clear", clear);
        }
        return executeByName("gui_type", arguments);
    }

    @McpTool(name = "gui_keypress")
    @McpDescription(description = "Sendet Tastendruck an die aktive Seite.")
    public McpToolCallResult guiKeypress(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "Taste, z. B. Enter") String key
    ) {
        return executeByName("gui_keypress", Map.of("sessionId", sessionId, "key", key));
    }

    @McpTool(name = "gui_select")
    @McpDescription(description = "Wählt Option in Select/Combobox.")
    public McpToolCallResult guiSelect(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "Target-Rolle") String role,
            @McpDescription(description = "Target-Name") String name,
            @McpDescription(description = "Target-Label") String label,
            @McpDescription(description = "Target-Text") String text,
            @McpDescription(description = "Target-Placeholder") String placeholder,
            @McpDescription(description = "Target-CSS-Selektor") String css,
            @McpDescription(description = "Target-XPath") String xpath,
            @McpDescription(description = "Target-Index (0-basiert)") Integer nth,
            @McpDescription(description = "Option") String option
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("sessionId", sessionId);
        // option is put before target, which changes only the key order in the map, not which keys
        // are sent.
        arguments.put("option", option);
        putTargetArguments(arguments, role, name, label, text, placeholder, css, xpath, nth, true);
        return executeByName("gui_select", arguments);
    }

    @McpTool(name = "gui_wait")
    @McpDescription(description = "Wartet auf GUI-Bedingung (text:<x>, networkidle oder JS-Expression).")
    public McpToolCallResult guiWait(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "Bedingung") String condition,
            @McpDescription(description = "Timeout in ms") Integer timeoutMs
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("sessionId", sessionId);
        // condition is always put, even when null. timeoutMs is optional and its value is not
        // checked.
        arguments.put("condition", condition);
        if (timeoutMs != null) {
            arguments.put("timeoutMs", timeoutMs);
        }
        return executeByName("gui_wait", arguments);
    }

    @McpTool(name = "gui_extract")
    @McpDescription(description = "Extrahiert Werte/Text aus GUI anhand target oder pattern.")
    public McpToolCallResult guiExtract(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "Target-Rolle") String role,
            @McpDescription(description = "Target-Name") String name,
            @McpDescription(description = "Target-Label") String label,
            @McpDescription(description = "Target-Text") String text,
            @McpDescription(description = "Target-Placeholder") String placeholder,
            @McpDescription(description = "Target-CSS-Selektor") String css,
            @McpDescription(description = "Target-XPath") String xpath,
            @McpDescription(description = "Target-Index (0-basiert)") Integer nth,
            @McpDescription(description = "Suchmuster im Body") String pattern
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("sessionId", sessionId);
        // required is false, so the target key is omitted when no locator is given. For example, a
        // call with only pattern "Total" sends {sessionId, pattern}, with no target key.
        putTargetArguments(arguments, role, name, label, text, placeholder, css, xpath, nth, false);
        // A blank pattern is dropped, so a call with neither a locator nor a pattern sends only
        // sessionId.
        if (pattern != null && !pattern.isBlank()) {
            arguments.put("pattern", pattern);
        }
        return executeByName("gui_extract", arguments);
    }

    @McpTool(name = "gui_assert")
    @McpDescription(description = "Prüft GUI-Bedingung und liefert Fehler bei Nichterfüllung.")
    public McpToolCallResult guiAssert(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "Bedingung") String condition
    ) {
        // Both values go through Map.of, so a null sessionId or condition throws before dispatch.
        return executeByName("gui_assert", Map.of("sessionId", sessionId, "condition", condition));
    }

    @McpTool(name = "gui_screenshot")
    @McpDescription(description = "Erstellt Screenshot als Artefakt.")
    public McpToolCallResult guiScreenshot(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "Namepräfix") String name
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("sessionId", sessionId);
        // The name prefix is optional. A blank name adds no key, leaving any default name to the
        // tool.
        if (name != null && !name.isBlank()) {
            arguments.put("name", name);
        }
        return executeByName("gui_screenshot", arguments);
    }

    @McpTool(name = "gui_network_log")
    @McpDescription(description = "Liest aufgezeichnete Netzwerk-Events.")
    public McpToolCallResult guiNetworkLog(
            @McpDescription(description = "Session-ID") String sessionId
    ) {
        return executeByName("gui_network_log", Map.of("sessionId", sessionId));
    }

    @McpTool(name = "gui_console_log")
    @McpDescription(description = "Liest aufgezeichnete Browser-Console-Logs.")
    public McpToolCallResult guiConsoleLog(
            @McpDescription(description = "Session-ID") String sessionId
    ) {
        return executeByName("gui_console_log", Map.of("sessionId", sessionId));
    }

    @McpTool(name = "gui_state_save")
    @McpDescription(description = "Speichert Browser-Session-State.")
    public McpToolCallResult guiStateSave(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "State-Name") String name
    ) {
        // Unlike gui_state_load, saving requires both sessionId and name to be non-null, because
        // Map.of rejects nulls.
        return executeByName("gui_state_save", Map.of("sessionId", sessionId, "name", name));
    }

    @McpTool(name = "gui_state_load")
    @McpDescription(description = "Lädt Browser-Session-State.")
    public McpToolCallResult guiStateLoad(
            @McpDescription(description = "State-Name") String name,
            @McpDescription(description = "Optionale Session-ID") String sessionId,
            @McpDescription(description = "Headless Browser (Default true)") Boolean headless
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // name is always put. A blank sessionId is dropped, so the tool is not given an existing
        // session id to reuse.
        arguments.put("name", name);
        if (sessionId != null && !sessionId.isBlank()) {
            arguments.put("sessionId", sessionId);
        }
        if (headless != null) {
            arguments.put("headless", headless);
        }
        return executeByName("gui_state_load", arguments);
    }

    @McpTool(name = "gui_close")
    @McpDescription(description = "Schließt GUI-Session.")
    public McpToolCallResult guiClose(
            @McpDescription(description = "Session-ID") String sessionId
    ) {
        return executeByName("gui_close", Map.of("sessionId", sessionId));
    }

    @McpTool(name = "gui_find")
    @McpDescription(description = "Sucht dynamisch Kandidaten in der GUI.")
    public McpToolCallResult guiFind(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "Freitextsuche") String query,
            @McpDescription(description = "Maximale Treffer") Integer max
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("sessionId", sessionId);
        // query is always put, even when null. max is optional and its value is not checked.
        arguments.put("query", query);
        if (max != null) {
            arguments.put("max", max);
        }
        return executeByName("gui_find", arguments);
    }

    @McpTool(name = "gui_highlight")
    @McpDescription(description = "Markiert semantisch gefundenes Element visuell.")
    public McpToolCallResult guiHighlight(
            @McpDescription(description = "Session-ID") String sessionId,
            @McpDescription(description = "Target-Rolle") String role,
            @McpDescription(description = "Target-Name") String name,
            @McpDescription(description = "Target-Label") String label,
            @McpDescription(description = "Target-Text") String text,
            @McpDescription(description = "Target-Placeholder") String placeholder,
            @McpDescription(description = "Target-CSS-Selektor") String css,
            @McpDescription(description = "Target-XPath") String xpath,
            @McpDescription(description = "Target-Index (0-basiert)") Integer nth
    ) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("sessionId", sessionId);
        // Same target handling as gui_click: with required set to true, an all-blank locator still
        // sends an empty target map.
        putTargetArguments(arguments, role, name, label, text, placeholder, css, xpath, nth, true);
        return executeByName("gui_highlight", arguments);
    }

    /**
     * Collects the element locator fields into a nested map, which is stored under the "target"
     * key. Each string is kept only when it is non-blank. nth is kept whenever it is non-null,
     * including 0 or negative values. The required flag decides whether an empty map is still
     * attached.
     */
    private static void putTargetArguments(
            Map<String, Object> arguments,
            String role,
            String name,
            String label,
            String text,
            String placeholder,
            String css,
            String xpath,
            Integer nth,
            boolean required
    ) {
        // Example: role "  ", css "#ok" and nth 0 give {"css": "#ok", "nth": 0}. The blank role is
        // skipped, while 0 is kept because only null is filtered.
        Map<String, Object> target = new LinkedHashMap<>();
        putIfNotBlank(target, "role", role);
        putIfNotBlank(target, "name", name);
        putIfNotBlank(target, "label", label);
        putIfNotBlank(target, "text", text);
        putIfNotBlank(target, "placeholder", placeholder);
        putIfNotBlank(target, "css", css);
        putIfNotBlank(target, "xpath", xpath);
        if (nth != null) {
            target.put("nth", nth);
        }
        // When required is false and no field survived, the arguments map gets no "target" key at
        // all. Otherwise the map is attached, even when it is empty.
        if (required || !target.isEmpty()) {
            arguments.put("target", target);
        }
    }

    /**
     * isBlank is true for both the empty string and whitespace-only strings, so both count as
     * absent.
     */
    private static void putIfNotBlank(Map<String, Object> map, String key, String value) {
        if (value != null && !value.isBlank()) {
            map.put(key, value);
        }
    }

    @McpTool(name = "gui_explain_last_failure")
    @McpDescription(description = "Liefert letzten GUI-Fehlerkontext.")
    public McpToolCallResult guiExplainLastFailure(
            @McpDescription(description = "Session-ID") String sessionId
    ) {
        // Only sessionId is sent. Map.of makes it mandatory.
        return executeByName("gui_explain_last_failure", Map.of("sessionId", sessionId));
    }

    @McpTool(name = "gui_recover")
    @McpDescription(description = "Versucht GUI-Recovery per Escape/Escape/Reload.")
    public McpToolCallResult guiRecover(
            @McpDescription(description = "Session-ID") String sessionId
    ) {
        // Only sessionId is sent. Map.of makes it mandatory.
        return executeByName("gui_recover", Map.of("sessionId", sessionId));
    }

    @McpTool(name = "kb_search")
    @McpDescription(description = "Searches the local knowledge base and returns matches sorted by relevance descending. "
        + "Matching always covers section headings and body text. "
        + "The query supports AND, OR, NOT, NEAR(...), parentheses, \"phrases\" and prefix*; "
        + "call kb_query_syntax for details. There is no implicit fallback. "
        + "Use kb_list_sources first and pass knowledgeBase when possible so the query language matches the selected knowledge base.")
    public McpToolCallResult kbSearch(
        @McpDescription(description = "Search expression in the language of the selected knowledge base; see kb_query_syntax.")
        String query,
        @McpDescription(description = "Optional but strongly recommended: unique knowledge base name from kb_list_sources.")
        String knowledgeBase,
        @McpDescription(description = "Maximum number of results (1-50, default 10).")
        Integer limit,
        @McpDescription(description = "Number of leading results to skip (default 0).")
        Integer offset,
        @McpDescription(description = "Match inside words instead of at word start (default false); slower and limited to plain terms.")
        Boolean substring,
        @McpDescription(description = "Optional path inside the selected knowledge base to restrict the search to; requires knowledgeBase.")
        String pathPrefix,
        @McpDescription(description = "Maximum characters of chunk text per result (default 4000, 0 returns the full chunk).")
        Integer maxTextChars,
        @McpDescription(description = "Maximum results per source document (default 0 = unlimited).")
        Integer maxHitsPerDocument,
        @McpDescription(description = "Drop results whose section and text are identical to a higher ranked result (default true).")
        Boolean dedupeIdenticalText
    ) {
        // Every argument is optional at this level, even query. A blank query is omitted, so the
        // tool decides how to handle a missing query.
        Map<String, Object> arguments = new LinkedHashMap<>();
        if (query != null && !query.isBlank()) {
            arguments.put("query", query);
        }
        if (knowledgeBase != null && !knowledgeBase.isBlank()) {
            arguments.put("knowledgeBase", knowledgeBase);
        }
        // The numeric and boolean options are forwarded whenever they are non-null, without range
        // checks. For example, maxTextChars 0 is sent as 0 because only null is filtered.
        if (limit != null) {
            arguments.put("limit", limit);
        }
        if (offset != null) {
            arguments.put("offset", offset);
        }
        if (substring != null) {
            arguments.put("substring", substring);
        }
        // pathPrefix is forwarded even when knowledgeBase is absent. Any check that it requires a
        // knowledge base is left to the tool.
        if (pathPrefix != null && !pathPrefix.isBlank()) {
            arguments.put("pathPrefix", pathPrefix);
        }
        if (maxTextChars != null) {
            arguments.put("maxTextChars", maxTextChars);
        }
        if (maxHitsPerDocument != null) {
            arguments.put("maxHitsPerDocument", maxHitsPerDocument);
        }
        if (dedupeIdenticalText != null) {
            arguments.put("dedupeIdenticalText", dedupeIdenticalText);
        }
        return executeByName("kb_search", arguments);
    }

    @McpTool(name = "kb_refresh_index")
    @McpDescription(description = "Updates the knowledge base index immediately, ignoring the cooldown that "
        + "kb_search respects. Use it after writing or changing documents that must be searchable right away.")
    public McpToolCallResult kbRefreshIndex(
        @McpDescription(description = "Optional: unique knowledge base name from kb_list_sources. Without it every configured knowledge base is refreshed.")
        String knowledgeBase
    ) {
        // Without a non-blank knowledgeBase the map stays empty.
        Map<String, Object> arguments = new LinkedHashMap<>();
        if (knowledgeBase != null && !knowledgeBase.isBlank()) {
            arguments.put("knowledgeBase", knowledgeBase);
        }
        return executeByName("kb_refresh_index", arguments);
    }

    @McpTool(name = "kb_query_syntax")
    @McpDescription(description = "Returns the supported kb_search query syntax with operators, normalization rules, limits and examples.")
    public McpToolCallResult kbQuerySyntax() {
        // No parameters, so an empty immutable map is dispatched.
        return executeByName("kb_query_syntax", Map.of());
    }

    @McpTool(name = "kb_read")
    @McpDescription(description = "Reads a file from the knowledge base as text or Base64-encoded content. "
        + "Prefer knowledgeBase plus relative path from kb_search results; use startLine and maxLines to avoid reading entire large files.")
    public McpToolCallResult kbRead(
        @McpDescription(description = "Optional but recommended: unique knowledge base name from kb_list_sources.")
        String knowledgeBase,
        @McpDescription(description = "Absolute file path, or path relative to the selected knowledge base root.")
        String path,
        @McpDescription(description = "Optional 1-based first line for text files.")
        Integer startLine,
        @McpDescription(description = "Optional maximum number of lines for text files.")
        Integer maxLines
    ) {
        // All four arguments are optional here, even path. A blank path sends no "path" key, and
        // the tool decides how to report that.
        Map<String, Object> arguments = new LinkedHashMap<>();
        if (knowledgeBase != null && !knowledgeBase.isBlank()) {
            arguments.put("knowledgeBase", knowledgeBase);
        }
        if (path != null && !path.isBlank()) {
            arguments.put("path", path);
        }
        // startLine and maxLines are passed as given. Their 1-based meaning and any bounds are
        // handled by the tool.
        if (startLine != null) {
            arguments.put("startLine", startLine);
        }
        if (maxLines != null) {
            arguments.put("maxLines", maxLines);
        }
        return executeByName("kb_read", arguments);
    }

    @McpTool(name = "kb_list_sources")
    @McpDescription(description = "Lists the configured knowledge base sources and their index status.")
    public McpToolCallResult kbListSources() {
        // No parameters, so an empty immutable map is dispatched.
        return executeByName("kb_list_sources", Map.of());
    }

    /**
     * The shared tail of most tool methods. It dispatches, maps a null result to errorResult(),
     * and otherwise converts the result into a single text item.
     */
    private McpToolCallResult executeByName(String toolName, Map<String, Object> arguments) {
        McpToolExecutionResult result = executeTool.apply(toolName, arguments);
        if (result == null) {
            return errorResult();
        }
        return toCallResult(result);
    }

    @McpTool(name = "extract_pdf_content")
    @McpDescription(description = "Extrahiert Text, XMP-Metadaten und Document-Catalog-Metadaten aus einer PDF-Datei oder Base64-PDF-Eingabe.")
    public McpToolCallResult extractPdfContent(
            @McpDescription(description = "Pfad zur PDF-Datei.")
            String path,
            @McpDescription(description = "PDF-Inhalt als Base64.")
            String base64,
            @McpDescription(description = "Optional: 1-basierte Seitenzahlen, die als Bild gerendert werden.")
            List<Integer> renderPages,
            @McpDescription(description = "Optionales Bildformat für gerenderte Seiten (Standard: png).")
            String imageFormat,
            @McpDescription(description = "Optionales DPI für Seitenrendering (Standard: 144).")
            Double imageDpi
    ) {
        // path and base64 are each optional here, so a call may send both keys or neither.
        // Deciding which input wins, or rejecting neither, is left to the tool.
        Map<String, Object> arguments = new LinkedHashMap<>();
        if (path != null && !path.isBlank()) {
            arguments.put("path", path);
        }
        if (base64 != null && !base64.isBlank()) {
            arguments.put("base64", base64);
        }
        // An empty page list is treated like null and sends no "renderPages" key. Page numbers are
        // not checked.
        if (renderPages != null && !renderPages.isEmpty()) {
            arguments.put("renderPages", renderPages);
        }
        if (imageFormat != null && !imageFormat.isBlank()) {
            arguments.put("imageFormat", imageFormat);
        }
        // imageDpi is forwarded whenever it is non-null, including 0 or negative values. Defaults
        // such as 144 apply only inside the tool.
        if (imageDpi != null) {
            arguments.put("imageDpi", imageDpi);
        }
        McpToolExecutionResult result = executeTool.apply("extract_pdf_content", arguments);
        if (result == null) {
            return errorResult();
        }
        return toCallResult(result);
    }

    public McpToolCallResult extractPdfContent(String path, String base64) {
        return extractPdfContent(path, base64, null, null, null);
    }

    /**
     * Only String values under each content entry's "text" key survive. Entries without text, or
     * with non-String text, are dropped. For example, [{text: "a"}, {type: "image"}, {text: "b"}]
     * becomes "a\nb". Empty content yields an empty string.
     */
    private McpToolCallResult toCallResult(McpToolExecutionResult result) {
        String text = result.getContent().stream()
                .map(entry -> entry.get("text"))
                .filter(String.class::isInstance)
                .map(String.class::cast)
                .collect(Collectors.joining("\n"));
        // The output always has exactly one text item. The second argument stays null, and the
        // tool's error flag is copied, so a tool failure still reaches the client as an error.
        return new McpToolCallResult(
                new McpToolCallResultContent[]{new McpToolCallResultContent.Text(text)},
                null,
                result.isError()
        );
    }

    /**
     * Used only when dispatch returns null. It returns the fixed message "Tool nicht gefunden."
     * with the error flag set to true.
     */
    private McpToolCallResult errorResult() {
        return new McpToolCallResult(
                new McpToolCallResultContent[]{new McpToolCallResultContent.Text("Tool nicht gefunden.")},
                null,
                true
        );
    }
}
