/*
 * Fetches one YouTrack issue as JSON for a ticket ID. execute trims the ID, normalizes the
 * configured base URL through YouTrackRequestSupport and trims the API token, returning an error
 * for each missing piece before any request is made. The YouTrackApiClient then builds the issue
 * URL with a fixed field selection and loads it with the token via YouTrackRequestSupport.getJson;
 * the JSON text is returned as the success result unchanged.
 */
package de.renmetix.setplugin.mcp;

import de.renmetix.setplugin.settings.AppSettingsState;
import de.renmetix.setplugin.settings.SecureSettingsStore;
import de.renmetix.setplugin.youtrack.YouTrackRequestSupport;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Lädt ein einzelnes YouTrack-Issue anhand einer Ticket-ID.
 */
public final class YouTrackGetIssueTool implements SetMcpTool {
	private final Supplier<String> apiTokenSupplier;
	private final Supplier<String> youTrackUrlSupplier;
	private final YouTrackApiClient youTrackApiClient;

	/**
	 * The suppliers are called anew on every execute, so settings changes apply to later calls
	 * without creating a new tool.
	 */
	public YouTrackGetIssueTool() {
		this(SecureSettingsStore::getYouTrackApiToken, () -> AppSettingsState.getInstance().youTrackUrl, new HttpUrlConnectionYouTrackApiClient());
	}

	YouTrackGetIssueTool(Supplier<String> apiTokenSupplier, Supplier<String> youTrackUrlSupplier, YouTrackApiClient youTrackApiClient) {
		this.apiTokenSupplier = apiTokenSupplier;
		this.youTrackUrlSupplier = youTrackUrlSupplier;
		this.youTrackApiClient = youTrackApiClient;
	}

	@Override
	public String getName() {
		return "youtrack_get_issue";
	}

	@Override
	public String getDescription() {
		return "Lädt ein YouTrack-Issue per Ticket-ID über die konfigurierte YouTrack-URL und gibt das JSON zurück.";
	}

	@Override
	public Map<String, Object> getParameterSchema() {
		return Map.of("type", "object", "properties", Map.of("ticketId", Map.of("type", "string", "description", "Die Ticket-ID, zum Beispiel SET-1234.")), "required", List.of("ticketId"));
	}

	@Override
	public McpToolExecutionResult execute(Map<String, Object> arguments) {
		Object rawTicketId = arguments.get("ticketId");
		// The pattern variable ticketId is bound only for a string argument; a blank string is
		// rejected the same way as a missing one.
		if (!(rawTicketId instanceof String ticketId) || ticketId.trim().isEmpty()) {
			return McpToolExecutionResult.error("Parameter 'ticketId' fehlt oder ist leer.");
		}
		String normalizedTicketId = ticketId.trim();
		// A null from normalizeBaseUrl is taken to mean that no usable URL is configured.
		String configuredUrl = YouTrackRequestSupport.normalizeBaseUrl(youTrackUrlSupplier.get());
		if (configuredUrl == null) {
			return McpToolExecutionResult.error("YouTrack-URL ist nicht konfiguriert.");
		}
		String token = normalizeApiToken(apiTokenSupplier.get());
		if (token == null || token.isBlank()) {
			return McpToolExecutionResult.error("YouTrack-API-Token ist nicht konfiguriert.");
		}

		try {
			// IOException text from the client is passed on inside the error result; no other
			// exception is caught here.
			String issueJson = youTrackApiClient.getIssue(configuredUrl, normalizedTicketId, token);
			return McpToolExecutionResult.success(issueJson);
		} catch (IOException e) {
			return McpToolExecutionResult.error("YouTrack-Anfrage fehlgeschlagen: " + e.getMessage());
		}
	}

	private static String normalizeApiToken(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	interface YouTrackApiClient {
		String getIssue(String youTrackBaseUrl, String ticketId, String token) throws IOException;
	}

	static final class HttpUrlConnectionYouTrackApiClient implements YouTrackApiClient {
		/**
		 * Field selection for the request, covering project data, custom fields with their project
		 * settings and conditions, and the values' display properties.
		 */
		private static final String ISSUE_FIELDS = "id,idReadable,summary,description,$type"
				+ ",project(id,name,shortName)"
				+ ",customFields(id,$type"
				+ ",projectCustomField(id,canBeEmpty,emptyFieldText,isPublic,field(id,name)"
				+ ",condition(id,$type,showForNullValue,field(field(id,name)),values(id,name)))"
				+ ",value(id,name,localizedName,fullName,login,text,minutes,presentation"
				+ ",isResolved,color(id),$type))";

		@Override
		public String getIssue(String youTrackBaseUrl, String ticketId, String token) throws IOException {
			return YouTrackRequestSupport.getJson(buildIssueRequestUrl(youTrackBaseUrl, ticketId), token);
		}

		static String buildIssueRequestUrl(String youTrackBaseUrl, String ticketId) {
			// URLEncoder uses form encoding, so "SET-1234" stays unchanged, a space would become
			// '+', and the '$', '(' and ',' in ISSUE_FIELDS become %24, %28 and %2C.
			String encodedTicketId = URLEncoder.encode(ticketId, StandardCharsets.UTF_8);
			String encodedFields = URLEncoder.encode(ISSUE_FIELDS, StandardCharsets.UTF_8);
			return youTrackBaseUrl + "/api/issues/" + encodedTicketId + "?fields=" + encodedFields;
		}
	}
}
