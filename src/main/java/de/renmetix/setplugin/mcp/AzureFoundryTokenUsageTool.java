/*
 * Queries token usage for the selected Azure Foundry model. It builds a GET URL from the
 * configured endpoint and model, picks a credential, and hands both to a pluggable UsageClient.
 * execute reads every setting through suppliers on each call, so the values come from the settings
 * at call time rather than construction time. When no API key is stored and the URL targets the
 * Azure management host, a browser-based Entra login supplies an access token instead. The default
 * HttpUsageClient picks the auth header from the URL and the key's shape, and turns HTTP status
 * 400 and above into IOExceptions whose message execute returns as a tool error.
 */
package de.renmetix.setplugin.mcp;

import com.intellij.openapi.diagnostic.Logger;

import de.renmetix.setplugin.settings.AppSettingsState;
import de.renmetix.setplugin.settings.SecureSettingsStore;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

/**
 * MCP-Tool, das gegen den konfigurierten Azure-Foundry-Endpoint den
 * Token-Usage-Request auf Tool-Ebene absetzt.
 */
public final class AzureFoundryTokenUsageTool implements SetMcpTool {
    private static final Logger LOG = Logger.getInstance(AzureFoundryTokenUsageTool.class);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    private static final int RESPONSE_BODY_LOG_LIMIT = 4000;
    /**
     * Joins the two words with a dash; this is the header used for plain keys on hosts other than
     * the management host.
     */
    private static final String API_KEY_HEADER = String.join("-", "api", "key");
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER_PREFIX = "Bearer ";
    /**
     * Package-visible scope string that is passed unchanged to the browser login when a management
     * token is needed.
     */
    static final String AZURE_MANAGEMENT_SCOPE = "https://management.azure.com/.default offline_access";
    /**
     * Upper bound in seconds for the browser login, forwarded as the wait timeout.
     */
    private static final int AUTH_WAIT_TIMEOUT_SECONDS = 300;

    private final Supplier<String> endpointSupplier;
    private final Supplier<String> apiKeySupplier;
    private final Supplier<String> modelSupplier;
    private final Supplier<String> entraConfigEntriesSupplier;
    private final UsageClient usageClient;

    /**
     * Production wiring: endpoint, model and Entra entries come from the persisted application
     * settings, the key from the secure store, and requests go through a real HTTP client.
     */
    public AzureFoundryTokenUsageTool() {
        this(
                () -> AppSettingsState.getInstance().azureFoundryEndpoint,
                SecureSettingsStore::getAzureFoundryApiKey,
                () -> AppSettingsState.getInstance().azureFoundrySelectedModel,
                () -> AppSettingsState.getInstance().entraConfigEntries,
                new HttpUsageClient()
        );
    }

    /**
     * Variant with an Entra supplier that yields an empty string, for callers that do not exercise
     * the management-login path.
     */
    AzureFoundryTokenUsageTool(Supplier<String> endpointSupplier,
                               Supplier<String> apiKeySupplier,
                               Supplier<String> modelSupplier,
                               UsageClient usageClient) {
        this(endpointSupplier, apiKeySupplier, modelSupplier, () -> "", usageClient);
    }

    AzureFoundryTokenUsageTool(Supplier<String> endpointSupplier,
                               Supplier<String> apiKeySupplier,
                               Supplier<String> modelSupplier,
                               Supplier<String> entraConfigEntriesSupplier,
                               UsageClient usageClient) {
        this.endpointSupplier = endpointSupplier;
        this.apiKeySupplier = apiKeySupplier;
        this.modelSupplier = modelSupplier;
        this.entraConfigEntriesSupplier = entraConfigEntriesSupplier;
        this.usageClient = usageClient;
    }

    @Override
    public String getName() {
        return "azure_foundry_token_usage";
    }

    @Override
    public String getDescription() {
        return "Fragt die Token-Usage fuer das aktuell ausgewaehlte Azure-Foundry-Modell ab.";
    }

    @Override
    public Map<String, Object> getParameterSchema() {
        return Map.of(
                "type", "object",
                "properties", Map.of()
        );
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        // A blank or null endpoint stops the call before any URL is built, because buildRequestUrl
        // requires a non-null endpoint.
        String endpoint = normalizeValue(endpointSupplier.get());
        if (endpoint == null) {
            return McpToolExecutionResult.error("Azure-Foundry-Endpunkt ist nicht konfiguriert.");
        }

        // The model may be null here; buildRequestUrl then returns the endpoint alone.
        String model = normalizeValue(modelSupplier.get());
        String requestUrl = buildRequestUrl(endpoint, model);
        String apiKey = normalizeValue(apiKeySupplier.get());
        // Without a key, only management-host URLs can continue, via browser login; the resulting
        // token takes the key's place and fetch later sends it as a Bearer header.
        if (apiKey == null) {
            if (!usesAzureManagementAuth(requestUrl)) {
                return McpToolExecutionResult.error("Azure-Foundry-API-Key ist nicht konfiguriert.");
            }
            try {
                apiKey = requestAzureManagementAccessToken(entraConfigEntriesSupplier.get());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared, so
                // callers up the stack still see the interruption.
                Thread.currentThread().interrupt();
                String message = "Azure-Management-Anmeldung wurde unterbrochen fuer " + requestUrl + ": " + e.getMessage();
                LOG.warn(message, e);
                return McpToolExecutionResult.error(message);
            } catch (IOException e) {
                String message = "Azure-Management-Anmeldung fehlgeschlagen fuer " + requestUrl + ": " + e.getMessage();
                LOG.warn(message, e);
                return McpToolExecutionResult.error(message);
            }
        }

        try {
            // Any response below status 400 is passed back verbatim as the tool's success text.
            String responseBody = usageClient.fetch(requestUrl, apiKey);
            return McpToolExecutionResult.success(responseBody);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            String message = "Azure-Foundry-Anfrage wurde unterbrochen fuer " + requestUrl + ": " + e.getMessage();
            LOG.warn(message, e);
            return McpToolExecutionResult.error(message);
        } catch (IOException e) {
            String message = "Azure-Foundry-Anfrage fehlgeschlagen fuer " + requestUrl + ": " + e.getMessage();
            LOG.warn(message, e);
            return McpToolExecutionResult.error(message);
        }
    }

    /**
     * Removes one trailing slash and appends the trimmed, URL-encoded model. For example, endpoint
     * "base/usage/" with model " my model " becomes "base/usage?model=my+model". An endpoint that
     * already contains '?' gets '&' instead. The endpoint must not be null.
     */
    public static String buildRequestUrl(String endpoint, String model) {
        String normalizedEndpoint = endpoint.endsWith("/")
                ? endpoint.substring(0, endpoint.length() - 1)
                : endpoint;

        if (model == null || model.isBlank()) {
            return normalizedEndpoint;
        }

        String separator = normalizedEndpoint.contains("?") ? "&" : "?";
        return normalizedEndpoint + separator + "model="
                + URLEncoder.encode(model.trim(), StandardCharsets.UTF_8);
    }

    /**
     * Looks up the configured Entra entry for the fixed portal address. It requires both a tenant
     * id and a client id, otherwise it throws an IOException that execute reports as a failed
     * login. It then runs the browser login with the management scope and returns only the access
     * token.
     */
    public static String requestAzureManagementAccessToken(String configEntries)
            throws IOException, InterruptedException {
        EntraLoginTool.ConfiguredEntraEntry entraEntry = EntraLoginTool.findConfiguredEntraEntry(
                configEntries,
                "https://portal.example"
        );
        if (entraEntry == null || entraEntry.tenantId() == null || entraEntry.clientId() == null) {
            throw new IOException(
                    "Für Azure-Management-Endpunkte ist ein Entra-Eintrag für "
                            + "https://portal.example"
                            + " im Format 'url;tenantId;clientId' erforderlich."
            );
        }
        return EntraLoginTool.requestStoredAccessTokenWithBrowser(
                entraEntry.tenantId(),
                entraEntry.clientId(),
                AZURE_MANAGEMENT_SCOPE,
                AUTH_WAIT_TIMEOUT_SECONDS
        ).accessToken();
    }

    /**
     * Kapselt den eigentlichen HTTP-Abruf gegen Azure Foundry.
     */
    public interface UsageClient {
        String fetch(String url, String apiKey) throws IOException, InterruptedException;
    }

    /**
     * The package-private constructor accepts any HttpClient. The public one uses a default
     * client, which does not follow redirects.
     */
    public static final class HttpUsageClient implements UsageClient {
        private final HttpClient httpClient;

        public HttpUsageClient() {
            this(HttpClient.newHttpClient());
        }

        HttpUsageClient(HttpClient httpClient) {
            this.httpClient = httpClient;
        }

        @Override
        public String fetch(String url, String apiKey) throws IOException, InterruptedException {
            // The header is decided per request from the URL, so the same key can be sent
            // differently to different hosts.
            Map.Entry<String, String> authenticationHeader = buildAuthenticationHeader(url, apiKey);
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(REQUEST_TIMEOUT)
                    .header(authenticationHeader.getKey(), authenticationHeader.getValue())
                    .header("Accept", "application/json")
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)
            );
            // Both 4xx and 5xx responses become IOExceptions; the status, the shortened body and a
            // possible hint end up in the message.
            if (response.statusCode() >= 400) {
                throw new IOException(buildHttpErrorMessage(url, response.statusCode(), response.body()));
            }
            return response.body();
        }
    }

    /**
     * Three cases are checked in order. The management host always gets an Authorization header
     * with a Bearer token. On other hosts, a key already starting with "Bearer " in any case, such
     * as "bearer abc", is sent as Authorization unchanged. Anything else goes in the api-key
     * header.
     */
    static Map.Entry<String, String> buildAuthenticationHeader(String url, String apiKey) {
        if (usesAzureManagementAuth(url)) {
            return Map.entry(AUTHORIZATION_HEADER, toBearerToken(apiKey));
        }
        if (apiKey.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            return Map.entry(AUTHORIZATION_HEADER, apiKey);
        }
        return Map.entry(API_KEY_HEADER, apiKey);
    }

    /**
     * Adds the scope hint only for a 401 from the management host whose body contains
     * InvalidAuthenticationToken; every other error keeps the plain message.
     */
    static String buildHttpErrorMessage(String url, int statusCode, String responseBody) {
        String message = "HTTP " + statusCode + " fuer " + url + ". Antwort: " + abbreviate(responseBody);
        if (isInvalidAzureManagementToken(url, statusCode, responseBody)) {
            return message + " Hinweis: Azure-Management-Endpunkte benoetigen einen Azure-Resource-Manager-Token "
                    + "mit Scope https://management.azure.com/.default bzw. Resource https://management.azure.com/.";
        }
        return message;
    }

    private static boolean isInvalidAzureManagementToken(String url, int statusCode, String responseBody) {
        return statusCode == 401
                && usesAzureManagementAuth(url)
                && responseBody != null
                && responseBody.contains("InvalidAuthenticationToken");
    }

    /**
     * The host is compared case-insensitively, and a URL without a host yields false. Both execute
     * and the header choice rely on this test.
     */
    public static boolean usesAzureManagementAuth(String url) {
        return "management.azure.com".equalsIgnoreCase(URI.create(url).getHost());
    }

    /**
     * Leaves a key that already has the prefix untouched, so the prefix is never doubled.
     */
    private static String toBearerToken(String apiKey) {
        if (apiKey.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            return apiKey;
        }
        return BEARER_PREFIX + apiKey;
    }

    /**
     * Maps null, empty and whitespace-only values to null, so callers only need a null check.
     */
    private static String normalizeValue(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Keeps error messages bounded: the trimmed body is cut to RESPONSE_BODY_LOG_LIMIT characters
     * plus a marker. A null or blank body becomes a placeholder.
     */
    private static String abbreviate(String value) {
        if (value == null || value.isBlank()) {
            return "<leer>";
        }
        String trimmed = value.trim();
        if (trimmed.length() <= RESPONSE_BODY_LOG_LIMIT) {
            return trimmed;
        }
        return trimmed.substring(0, RESPONSE_BODY_LOG_LIMIT) + "... [gekuerzt]";
    }
}
