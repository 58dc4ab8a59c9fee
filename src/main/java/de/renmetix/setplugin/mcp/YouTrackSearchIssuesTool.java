/*
 * Runs a YouTrack issue search for a text, optionally filtered by issue type, and returns the raw
 * JSON of up to top hits. execute validates the arguments first (searchText required, issueType
 * optional, top from 1 to 100 with a default of 25) and only then reads the base URL and API
 * token, so argument errors are reported before configuration errors. The YouTrackApiClient builds
 * a query of the form "text" Type: {type}, encodes it together with the fixed field list, and
 * loads the URL with the token through YouTrackRequestSupport.getJson.
 */
package de.renmetix.setplugin.mcp;

import de.renmetix.setplugin.settings.AppSettingsState;
import de.renmetix.setplugin.settings.SecureSettingsStore;
import de.renmetix.setplugin.youtrack.YouTrackRequestSupport;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Führt eine YouTrack-Suche über die konfigurierte YouTrack-Instanz aus.
 */
public final class YouTrackSearchIssuesTool implements SetMcpTool {
	/**
	 * Used when no top argument is given; any explicit value must lie between 1 and MAX_TOP
	 * inclusive.
	 */
	private static final int DEFAULT_TOP = 25;
	private static final int MAX_TOP = 100;

	private final Supplier<String> apiTokenSupplier;
	private final Supplier<String> youTrackUrlSupplier;
	private final YouTrackApiClient youTrackApiClient;

	public YouTrackSearchIssuesTool() {
		this(SecureSettingsStore::getYouTrackApiToken, () -> AppSettingsState.getInstance().youTrackUrl, new HttpUrlConnectionYouTrackApiClient());
	}

	YouTrackSearchIssuesTool(Supplier<String> apiTokenSupplier, Supplier<String> youTrackUrlSupplier, YouTrackApiClient youTrackApiClient) {
		this.apiTokenSupplier = apiTokenSupplier;
		this.youTrackUrlSupplier = youTrackUrlSupplier;
		this.youTrackApiClient = youTrackApiClient;
	}

	@Override
	public String getName() {
		return "youtrack_search_issues";
	}

	@Override
	public String getDescription() {
		return "Sucht YouTrack-Issues zu einem Suchbegriff. Optional kann der Tickettyp als Filter angegeben werden.";
	}

	@Override
	public Map<String, Object> getParameterSchema() {
		Map<String, Object> properties = new LinkedHashMap<>();
		properties.put("searchText", Map.of("type", "string", "description", "Der Suchbegriff für YouTrack."));
		properties.put("issueType", Map.of("type", "string", "description", "Optionaler Tickettyp, zum Beispiel Bug, Task oder Story."));
		properties.put("top", Map.of("type", "integer", "description", "Maximale Anzahl Treffer (1 bis 100, Standard 25)."));
		return Map.of("type", "object", "properties", properties, "required", List.of("searchText"));
	}

	@Override
	public McpToolExecutionResult execute(Map<String, Object> arguments) {
		String searchText = getRequiredTrimmedString(arguments.get("searchText"));
		if (searchText == null) {
			return McpToolExecutionResult.error("Parameter 'searchText' fehlt oder ist leer.");
		}
		String issueType = getOptionalTrimmedString(arguments.get("issueType"));
		// A null here covers both an out-of-range number and a non-numeric value, so both produce
		// the same error.
		Integer top = getOptionalTop(arguments.get("top"));
		if (top == null) {
			return McpToolExecutionResult.error("Parameter 'top' muss eine Zahl zwischen 1 und 100 sein.");
		}
		// URL and token are read from their suppliers on every call, so settings changes take
		// effect on the next search.
		String configuredUrl = YouTrackRequestSupport.normalizeBaseUrl(youTrackUrlSupplier.get());
		if (configuredUrl == null) {
			return McpToolExecutionResult.error("YouTrack-URL ist nicht konfiguriert.");
		}
		String token = normalizeApiToken(apiTokenSupplier.get());
		if (token == null) {
			return McpToolExecutionResult.error("YouTrack-API-Token ist nicht konfiguriert.");
		}

		try {
			String issuesJson = youTrackApiClient.searchIssues(configuredUrl, searchText, issueType, token, top);
			return McpToolExecutionResult.success(issuesJson);
		} catch (IOException e) {
			return McpToolExecutionResult.error("YouTrack-Suche fehlgeschlagen: " + e.getMessage());
		}
	}

	private static String getRequiredTrimmedString(Object value) {
		if (value instanceof String text) {
			String trimmed = text.trim();
			return trimmed.isEmpty() ? null : trimmed;
		}
		return null;
	}

	/**
	 * A blank or non-string issueType becomes null, which leaves the Type filter out of the query.
	 */
	private static String getOptionalTrimmedString(Object value) {
		if (value instanceof String text) {
			String trimmed = text.trim();
			return trimmed.isEmpty() ? null : trimmed;
		}
		return null;
	}

	/**
	 * Any Number type is accepted and truncated by intValue, e.g. 10.9 becomes 10 and is valid,
	 * while 0 or 150 yield null; a string such as "10" is not a Number and also yields null.
	 */
	private static Integer getOptionalTop(Object rawTop) {
		if (rawTop == null) {
			return DEFAULT_TOP;
		}
		if (rawTop instanceof Number number) {
			int value = number.intValue();
			if (value >= 1 && value <= MAX_TOP) {
				return value;
			}
			return null;
		}
		return null;
	}

	private static String normalizeApiToken(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	interface YouTrackApiClient {
		String searchIssues(String youTrackBaseUrl, String searchText, String issueType, String token, int top) throws IOException;
	}

	static final class HttpUrlConnectionYouTrackApiClient implements YouTrackApiClient {
		/**
		 * Only ID, readable ID and summary are requested for each hit, keeping search results
		 * short.
		 */
		private static final String SEARCH_FIELDS = "id,idReadable,summary";

		@Override
		public String searchIssues(String youTrackBaseUrl, String searchText, String issueType, String token, int top) throws IOException {
			return YouTrackRequestSupport.getJson(buildSearchRequestUrl(youTrackBaseUrl, searchText, issueType, top), token);
		}

		static String buildSearchRequestUrl(String youTrackBaseUrl, String searchText, String issueType, int top) {
			String query = buildYouTrackQuery(searchText, issueType);
			String encodedQuery = URLEncoder.encode(query, StandardCharsets.UTF_8);
			String encodedFields = URLEncoder.encode(SEARCH_FIELDS, StandardCharsets.UTF_8);
			// The "$top" parameter name is appended literally; only the query and the field list
			// pass through URLEncoder.
			return youTrackBaseUrl + "/api/issues?query=" + encodedQuery + "&fields=" + encodedFields + "&$top=" + top;
		}

		private static String buildYouTrackQuery(String searchText, String issueType) {
			// Double quotes in the text are escaped so it stays a single quoted phrase, e.g. say
			// "hi" becomes "say \"hi\"".
			String escapedText = searchText.replace("\"", "\\\"");
			StringBuilder query = new StringBuilder();
			query.append("\"").append(escapedText).append("\"");
			if (issueType != null && !issueType.isBlank()) {
				// Closing braces in the type are escaped so they cannot end the braces early, e.g.
				// issueType "Bug" adds Type: {Bug} after the quoted phrase.
				query.append(" Type: {").append(issueType.trim().replace("}", "\\}")).append("}");
			}
			return query.toString();
		}
	}
}
