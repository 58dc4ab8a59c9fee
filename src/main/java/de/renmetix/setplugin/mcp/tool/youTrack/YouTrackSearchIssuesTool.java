/*
 * Exposes a tool that searches YouTrack issues by text and an optional issue type, and returns the
 * raw JSON response. execute validates the arguments and reads and checks the configured base URL.
 * It then asks the access confirmer, showing a preview of the query, and only after approval reads
 * the API token and hands the call to a YouTrackApiClient. Validation problems and caught I/O or
 * runtime failures all come back as error results rather than exceptions. The nested HTTP client
 * builds the query text and request URL, and execute reuses the same query builder for the
 * confirmation text.
 */
package de.renmetix.setplugin.mcp.tool.youTrack;

import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;
import de.renmetix.setplugin.settings.intellij.AppSettingsState;
import de.renmetix.setplugin.settings.intellij.SecureSettingsStore;
import de.renmetix.setplugin.youtrack.YouTrackAccess;
import de.renmetix.setplugin.youtrack.YouTrackRequestSupport;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

public final class YouTrackSearchIssuesTool implements SetMcpTool {
    /**
     * Used when the caller omits 'top'. MAX_TOP is the inclusive upper bound that getOptionalTop
     * checks.
     */
    private static final int DEFAULT_TOP = 25;
    private static final int MAX_TOP = 100;

    /**
     * These suppliers are read on every execute call, so a changed URL or token takes effect
     * without creating a new tool.
     */
    private final Supplier<String> apiTokenSupplier;
    private final Supplier<String> youTrackUrlSupplier;
    private final YouTrackApiClient youTrackApiClient;
    private final BiPredicate<String, String> accessConfirmer;

    /**
     * Production wiring: the token comes from the secure settings store, the URL from the
     * application settings, and the nested HttpUrlConnectionYouTrackApiClient does the HTTP call.
     */
    public YouTrackSearchIssuesTool() {
        this(
                SecureSettingsStore::getYouTrackApiToken,
                () -> AppSettingsState.getInstance().youTrackUrl,
                new HttpUrlConnectionYouTrackApiClient()
        );
    }

    /**
     * Lets callers replace the settings sources and the client while keeping
     * YouTrackAccess::confirm as the access check.
     */
    public YouTrackSearchIssuesTool(
            Supplier<String> apiTokenSupplier,
            Supplier<String> youTrackUrlSupplier,
            YouTrackApiClient youTrackApiClient
    ) {
        this(
                apiTokenSupplier,
                youTrackUrlSupplier,
                youTrackApiClient,
                YouTrackAccess::confirm
        );
    }

    /**
     * Package-private so the confirmer can also be replaced, for example by a predicate that
     * always answers true or always answers false.
     */
    YouTrackSearchIssuesTool(
            Supplier<String> apiTokenSupplier,
            Supplier<String> youTrackUrlSupplier,
            YouTrackApiClient youTrackApiClient,
            BiPredicate<String, String> accessConfirmer
    ) {
        this.apiTokenSupplier = apiTokenSupplier;
        this.youTrackUrlSupplier = youTrackUrlSupplier;
        this.youTrackApiClient = youTrackApiClient;
        this.accessConfirmer = accessConfirmer;
    }

    @Override
    public String getName() {
        return "youtrack_search_issues";
    }

    @Override
    public String getDescription() {
        return "Sucht YouTrack-Tickets nach Begriff und optionalem Typ. Lokale Bestätigung oder aktive 5-Minuten-Freigabe erforderlich.";
    }

    /**
     * The LinkedHashMap keeps the property order searchText, issueType, top. Only searchText is
     * listed as required.
     */
    @Override
    public Map<String, Object> getParameterSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("searchText", Map.of(
                "type", "string",
                "description", "Der Suchbegriff für YouTrack."
        ));
        properties.put("issueType", Map.of(
                "type", "string",
                "description", "Optionaler Tickettyp, zum Beispiel Bug, Task oder Story."
        ));
        properties.put("top", Map.of(
                "type", "integer",
                "description", "Maximale Anzahl Treffer (1 bis 100, Standard 25)."
        ));

        return Map.of(
                "type", "object",
                "properties", properties,
                "required", List.of("searchText")
        );
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        // Non-string and blank values both count as missing, so 123 and "   " each produce this
        // error.
        String searchText = getRequiredTrimmedString(arguments.get("searchText"));
        if (searchText == null) {
            return McpToolExecutionResult.error("Parameter 'searchText' fehlt oder ist leer.");
        }
        // Unlike searchText, a non-string or blank issueType is treated as absent, and the search
        // then runs without a type filter.
        String issueType = getOptionalTrimmedString(arguments.get("issueType"));
        // issueType is checked only when present, because isInvalidSearchInput cannot take null.
        if (isInvalidSearchInput(searchText) || (issueType != null && isInvalidSearchInput(issueType))) {
            return McpToolExecutionResult.error("Suchtext und Tickettyp dürfen höchstens 500 Zeichen und keine Steuerzeichen enthalten.");
        }
        // null here means the value is present but invalid. An absent value has already become
        // DEFAULT_TOP.
        Integer top = getOptionalTop(arguments.get("top"));
        if (top == null) {
            return McpToolExecutionResult.error("Parameter 'top' muss eine Zahl zwischen 1 und 100 sein.");
        }

        try {
            String configuredUrl = YouTrackRequestSupport.normalizeBaseUrl(youTrackUrlSupplier.get());
            if (configuredUrl == null) {
                return McpToolExecutionResult.error("YouTrack-URL ist nicht konfiguriert.");
            }
            if (!YouTrackRequestSupport.isValidBaseUrl(configuredUrl)) {
                return McpToolExecutionResult.error("YouTrack-URL muss eine HTTPS-Basis-URL ohne Zugangsdaten, Query oder Fragment sein.");
            }
            // The confirmation text shows the exact query that will be sent. For example,
            // searchText foo with issueType Bug gives Suche: "foo" Type: {Bug}.
            String detail = "Suche: " + HttpUrlConnectionYouTrackApiClient.buildYouTrackQuery(searchText, issueType) + "\nMaximale Treffer: " + top;
            // Access is confirmed before the token is read, so a refused request never reads the
            // stored token.
            if (!accessConfirmer.test(configuredUrl, detail)) {
                return McpToolExecutionResult.error("YouTrack-Zugriff nicht freigegeben. Keine Daten geladen.");
            }
            String token = normalizeApiToken(apiTokenSupplier.get());
            if (token == null) {
                return McpToolExecutionResult.error("YouTrack-API-Token ist nicht konfiguriert.");
            }

            String issuesJson = youTrackApiClient.searchIssues(configuredUrl, searchText, issueType, token, top);
            // Replaces any echo of the token in the response before it reaches the caller. A null
            // response throws here, and the catch below reports it.
            String sanitizedIssuesJson = issuesJson.replace(token, "[redacted]");
            return McpToolExecutionResult.success(sanitizedIssuesJson);
        } catch (IOException | RuntimeException exception) {
            return McpToolExecutionResult.error("YouTrack-Suche fehlgeschlagen. Einstellungen und Berechtigungen prüfen.");
        }
    }

    /**
     * Character.isISOControl also matches tab and line breaks, so multi-line input is rejected.
     * The 500 limit counts UTF-16 chars.
     */
    private static boolean isInvalidSearchInput(String value) {
        return value.length() > 500 || value.chars().anyMatch(Character::isISOControl);
    }

    private static String getRequiredTrimmedString(Object value) {
        if (value instanceof String stringValue) {
            String trimmed = stringValue.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }

    /**
     * Applies the same rules as getRequiredTrimmedString, but here null simply means no type
     * filter.
     */
    private static String getOptionalTrimmedString(Object value) {
        if (value instanceof String stringValue) {
            String trimmed = stringValue.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }

    /**
     * Traces: null gives 25, and 10 gives 10. 2.5 gives null because its double value differs from
     * its intValue 2. A long 4294967297 wraps to intValue 1, but its double value differs, so it
     * is rejected. The String "10" is not a Number and gives null.
     */
    private static Integer getOptionalTop(Object rawTop) {
        if (rawTop == null) {
            return DEFAULT_TOP;
        }
        if (rawTop instanceof Number numberTop) {
            int top = numberTop.intValue();
            if (top >= 1 && top <= MAX_TOP && numberTop.doubleValue() == top) {
                return top;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the trimmed token, or null when it is unset or blank. The trimmed value is also what
     * gets redacted from the response.
     */
    private static String normalizeApiToken(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Seam for the HTTP call. Implementations return the response body as JSON text and may throw
     * IOException, which execute turns into an error result.
     */
    public interface YouTrackApiClient {
        String searchIssues(String youTrackBaseUrl, String searchText, String issueType, String token, int top) throws IOException;
    }

    public static final class HttpUrlConnectionYouTrackApiClient implements YouTrackApiClient {
        /**
         * Only these issue attributes are requested, so each hit carries just its identifiers and
         * summary.
         */
        private static final String SEARCH_FIELDS = "id,idReadable,summary";

        @Override
        public String searchIssues(String youTrackBaseUrl, String searchText, String issueType, String token, int top) throws IOException {
            return YouTrackRequestSupport.getJson(buildSearchRequestUrl(youTrackBaseUrl, searchText, issueType, top), token);
        }

        /**
         * URLEncoder applies form encoding, so the query "a b" becomes %22a+b%22 and the commas in
         * the field list become %2C. top is appended unencoded because it is an int.
         */
        static String buildSearchRequestUrl(String youTrackBaseUrl, String searchText, String issueType, int top) {
            String query = buildYouTrackQuery(searchText, issueType);

            String encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8);
            String encodedFields = URLEncoder.encode(SEARCH_FIELDS, StandardCharsets.UTF_8);
            return youTrackBaseUrl + "/api/issues?query=" + encodedQuery + "&fields=" + encodedFields + "&$top=" + top;
        }

        private static String buildYouTrackQuery(String searchText, String issueType) {
            // Backslashes are escaped before quotes, because the reverse order would double the
            // backslash placed in front of each quote. For example, input a"b becomes the phrase
            // "a\"b".
            String escapedText = searchText.replace("\\", "\\\\").replace("\"", "\\\"");
            StringBuilder query = new StringBuilder();
            query.append("\"").append(escapedText).append("\"");
            // Backslashes and braces in the type are escaped so they cannot end the brace group
            // early. For example, Bug} becomes {Bug\}}.
            if (issueType != null && !issueType.isBlank()) {
                query.append(" Type: {").append(issueType.trim().replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}")).append("}");
            }
            return query.toString();
        }
    }
}
