/*
 * Reads one YouTrack issue as JSON for the tool caller. execute checks the ticketId argument,
 * normalizes and validates the configured base URL, asks the access confirmer, then reads the API
 * token and calls the client. Settings come from suppliers evaluated on each call, and every
 * failure, including an IOException or RuntimeException from these steps, becomes an error result
 * instead of a thrown exception. The HTTP client sits behind an interface, and the package-private
 * constructor also lets the confirmer be replaced.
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
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

/**
 * MCP tool for reading one YouTrack ticket by id.
 */
public final class YouTrackGetIssueTool implements SetMcpTool {

    /**
     * The suppliers are invoked on every execute call, so changed settings take effect without a
     * new tool instance.
     */
    private final Supplier<String> apiTokenSupplier;
    private final Supplier<String> youTrackUrlSupplier;
    private final YouTrackApiClient youTrackApiClient;
    /**
     * Called with the normalized base URL and the ticket id; false ends execute before the token
     * is read or any request is sent.
     */
    private final BiPredicate<String, String> accessConfirmer;

    /**
     * Wires the secure token store, the application settings URL, the HTTP client and
     * YouTrackAccess::confirmTicket.
     */
    public YouTrackGetIssueTool() {
        this(
                SecureSettingsStore::getYouTrackApiToken,
                () -> AppSettingsState.getInstance().youTrackUrl,
                new HttpUrlConnectionYouTrackApiClient()
        );
    }

    public YouTrackGetIssueTool(
            Supplier<String> apiTokenSupplier,
            Supplier<String> youTrackUrlSupplier,
            YouTrackApiClient youTrackApiClient
    ) {
        this(apiTokenSupplier, youTrackUrlSupplier, youTrackApiClient, YouTrackAccess::confirmTicket);
    }

    YouTrackGetIssueTool(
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
        return "youtrack_get_issue";
    }

    @Override
    public String getDescription() {
        return "Liest ein YouTrack-Ticket. Lokale Best\u00e4tigung oder aktive 5-Minuten-Freigabe erforderlich.";
    }

    @Override
    public Map<String, Object> getParameterSchema() {
        return Map.of(
                "type", "object",
                "properties", Map.of(
                        "ticketId", Map.of(
                                "type", "string",
                                "description", "Die Ticket-ID, zum Beispiel SET-1234."
                        )
                ),
                "required", List.of("ticketId")
        );
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        // The pattern binding accepts only a String value; a missing key, another type or a
        // whitespace-only value all give the same error.
        if (!(arguments.get("ticketId") instanceof String ticketId) || ticketId.trim().isEmpty()) {
            return McpToolExecutionResult.error("Parameter 'ticketId' fehlt oder ist leer.");
        }

        String normalizedTicketId = ticketId.trim();
        // After trimming, the id must start with a letter or digit and have 1 to 100 characters
        // from letters, digits, _ and -; SET-1234 passes, while -12 and SET 1 fail.
        if (!normalizedTicketId.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,99}")) {
            return McpToolExecutionResult.error("Ung\u00fcltige YouTrack-Ticket-ID.");
        }
        try {
            String configuredUrl = YouTrackRequestSupport.normalizeBaseUrl(youTrackUrlSupplier.get());
            if (configuredUrl == null) {
                return McpToolExecutionResult.error(
                        "YouTrack-URL ist nicht konfiguriert."
                );
            }
            if (!YouTrackRequestSupport.isValidBaseUrl(configuredUrl)) {
                return McpToolExecutionResult.error(
                        "YouTrack-URL muss eine HTTPS-Basis-URL ohne Zugangsdaten, Query oder Fragment sein."
                );
            }
            // Confirmation comes before the token is read, so a refusal leaves the token store
            // untouched.
            if (!accessConfirmer.test(configuredUrl, normalizedTicketId)) {
                return McpToolExecutionResult.error("YouTrack-Zugriff nicht freigegeben. Keine Daten geladen.");
            }
            // Null, empty and whitespace-only tokens come back as null and stop here.
            String token = normalizeApiToken(apiTokenSupplier.get());
            if (token == null || token.isBlank()) {
                return McpToolExecutionResult.error(
                        "YouTrack-API-Token ist nicht konfiguriert."
                );
            }

            String issueJson = youTrackApiClient.getIssue(configuredUrl, normalizedTicketId, token);
            // Every occurrence of the token in the response is replaced before it is returned; the
            // token is known to be non-blank here, so replace never gets an empty target.
            return McpToolExecutionResult.success(issueJson.replace(token, "[redacted]"));
        } catch (IOException | RuntimeException e) {
            return McpToolExecutionResult.error("YouTrack-Anfrage fehlgeschlagen. Einstellungen und Berechtigungen pr\u00fcfen.");
        }
    }

    private static String normalizeApiToken(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public interface YouTrackApiClient {
        String getIssue(String youTrackBaseUrl, String ticketId, String token) throws IOException;
    }

    public static final class HttpUrlConnectionYouTrackApiClient implements YouTrackApiClient {

        /**
         * YouTrack fields selector naming the attributes to return for the issue, its project and
         * its custom fields, with nested attributes in parentheses.
         */
        private static final String ISSUE_FIELDS =
                "id,idReadable,summary,description,$type,"
                        + "project(id,name,shortName),"
                        + "customFields(id,$type,"
                        + "projectCustomField(id,canBeEmpty,emptyFieldText,isPublic,"
                        + "field(id,name),condition(id,$type,showForNullValue,field(field(id,name)),values(id,name))),"
                        + "value(id,name,localizedName,fullName,login,text,minutes,presentation,isResolved,color(id),$type)"
                        + ")";

        @Override
        public String getIssue(String youTrackBaseUrl, String ticketId, String token) throws IOException {
            return YouTrackRequestSupport.getJson(buildIssueRequestUrl(youTrackBaseUrl, ticketId), token);
        }

        /**
         * Both parts use UTF-8 form encoding, so the commas, parentheses and $ of the selector are
         * percent-encoded, e.g. id,idReadable becomes id%2CidReadable; the base URL is appended as
         * given.
         */
        static String buildIssueRequestUrl(String youTrackBaseUrl, String ticketId) {
            String encodedTicketId = URLEncoder.encode(ticketId, StandardCharsets.UTF_8);
            String encodedFields = URLEncoder.encode(ISSUE_FIELDS, StandardCharsets.UTF_8);
            return youTrackBaseUrl + "/api/issues/" + encodedTicketId + "?fields=" + encodedFields;
        }
    }
}
