/*
 * Reads issues, search results and attachments from one fixed Jira server for a single project and
 * returns JSON text with private fields dropped and credential strings masked. Every public call
 * starts with authenticate(), which re-reads the credentials, builds a Basic header and, in
 * jump-server mode, a bearer cookie taken through the shared token cache, and collects each
 * credential string into the Session's secrets. Requests go through get() and the Exchange, which
 * by default is send() over HttpURLConnection; it rejects replies other than 200 and bodies over
 * the size cap. Issue keys and project keys in each reply are checked against the project before
 * clean() rewrites the JSON.
 */
package de.renmetix.setplugin.jira;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** Read-only Jira client restricted to a single fixed Jira server. */
public final class JiraClient {
    /**
     * Every Jira request path is appended to this root; attachmentPrefix() compares the host
     * against its own literal, so the two must change together.
     */
    static final String BASE_URL = "https://jira.example";
    /**
     * send() compares the request URI string to this value to report token-endpoint errors as
     * AUTH0_HTTP and all other errors as JIRA_HTTP.
     */
    static final String TOKEN_URL = "https://sso.example/oauth/token";
    /**
     * Largest accepted JSON reply, 4 MiB; send() reads one byte more than this to detect overflow.
     */
    static final int MAX_JSON_BYTES = 4 * 1024 * 1024;
    /**
     * Cap for attachments, 50 MiB, checked once against the size in the issue metadata and again
     * on the bytes actually read.
     */
    static final int MAX_ATTACHMENT_BYTES = 50 * 1024 * 1024;
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * clean() drops these object keys at every depth, comparing without case, so Cookie or
     * AUTHORIZATION is removed as well.
     */
    private static final Set<String> PRIVATE_FIELDS = Set.of(
            "self", "thumbnail", "avatarUrls", "iconUrl", "password", "authorization", "cookie",
            "access_token", "refresh_token", "client_secret");

    /**
     * Called anew on every authenticate(), so changed stored credentials take effect on the next
     * request; a RuntimeException from it becomes CREDENTIALS_READ.
     */
    private final Supplier<JiraCredentials> credentials;
    /**
     * When true, the credentials also need a client id and secret, and each Jira request carries a
     * bearer token cookie.
     */
    private final boolean useJumpServer;
    /**
     * Both the token request and all Jira GETs go through this one transport.
     */
    private final Exchange exchange;
    private final JiraAuth0TokenCache auth0TokenCache;

    /**
     * Uses send() as the transport and the token cache shared through JiraSettings.
     */
    public JiraClient(Supplier<JiraCredentials> credentials, boolean useJumpServer) {
        this(credentials, useJumpServer, JiraClient::send, JiraSettings.auth0TokenCache());
    }

    /**
     * Gives the cache a reader that always returns null and a writer that ignores its value, so
     * nothing is read from or written to storage.
     */
    JiraClient(Supplier<JiraCredentials> credentials, boolean useJumpServer, Exchange exchange) {
        this(credentials, useJumpServer, exchange, new JiraAuth0TokenCache(() -> null, value -> { }));
    }

    JiraClient(Supplier<JiraCredentials> credentials, boolean useJumpServer, Exchange exchange,
               JiraAuth0TokenCache auth0TokenCache) {
        this.credentials = credentials;
        this.useJumpServer = useJumpServer;
        this.exchange = exchange;
        this.auth0TokenCache = auth0TokenCache;
    }

    /**
     * Authenticates and fetches the current user; the reply must be an object with a non-blank
     * name or accountId, or RESPONSE_SHAPE is thrown. Returning normally means the login, and in
     * jump-server mode the token, worked.
     */
    public void testConnection() throws IOException, InterruptedException {
        Session session = authenticate();
        JsonNode user = parseJson(get(session, "/rest/api/latest/myself", MAX_JSON_BYTES), JiraFailure.Code.JIRA_JSON);
        if (!user.isObject()
                || (user.path("name").asText().isBlank() && user.path("accountId").asText().isBlank())) {
            throw new JiraFailure(JiraFailure.Code.RESPONSE_SHAPE);
        }
    }

    /**
     * Returns the whole issue with expanded field names; root is true, so the top-level object is
     * copied in full rather than shrunk to its key.
     */
    public String issue(JiraAccess.Project project, String ticket) throws IOException, InterruptedException {
        Session session = authenticate();
        JsonNode issue = loadIssue(session, project, ticket);
        return JSON.writeValueAsString(clean(issue, true, session.secrets));
    }

    /**
     * Runs a text search inside the project, newest update first, and returns per hit only the
     * key, summary, status name and issue type name, plus Jira's total and the caller's paging
     * values.
     */
    public String search(JiraAccess.Project project, String text, int limit, int offset)
            throws IOException, InterruptedException {
        Session session = authenticate();
        // The whole JQL is URL-encoded as one query value; the fields list keeps the reply small.
        String path = "/rest/api/latest/search?jql=" + encode(searchJql(project, text))
                + "&maxResults=" + limit + "&startAt=" + offset
                + "&fields=summary,status,issuetype,project";
        JsonNode response = parseJson(get(session, path, MAX_JSON_BYTES), JiraFailure.Code.JIRA_JSON);
        JsonNode issues = response.path("issues");
        if (!issues.isArray()) {
            throw new JiraFailure(JiraFailure.Code.RESPONSE_SHAPE);
        }
        ObjectNode result = JSON.createObjectNode();
        result.set("total", response.path("total"));
        result.put("startAt", offset);
        result.put("maxResults", limit);
        ArrayNode matches = result.putArray("issues");
        for (JsonNode item : issues) {
            // One hit from another project fails the whole search with PROJECT_SCOPE instead of
            // being skipped.
            validateIssue(item, project, null);
            ObjectNode match = matches.addObject();
            match.put("key", item.path("key").asText());
            // Cleaned without root, so credential text inside a summary becomes [redacted].
            match.set("summary", clean(item.path("fields").path("summary"), false, session.secrets));
            match.set("status", clean(item.path("fields").path("status").path("name"), false, session.secrets));
            match.set("issueType", clean(item.path("fields").path("issuetype").path("name"), false, session.secrets));
        }
        return JSON.writeValueAsString(result);
    }

    /**
     * Downloads an attachment only if its id is listed on a validated issue of the project; the
     * request path is built from the id once the content URL passes attachmentPrefix().
     */
    public Attachment attachment(JiraAccess.Project project, String ticket, String attachmentId)
            throws IOException, InterruptedException {
        Session session = authenticate();
        JsonNode issue = loadIssue(session, project, ticket);
        for (JsonNode attachment : issue.path("fields").path("attachment")) {
            if (!attachmentId.equals(attachment.path("id").asText())) {
                continue;
            }
            // A missing size reads as 0 and passes here, leaving the byte cap in send() as the
            // only limit.
            if (attachment.path("size").asLong() > MAX_ATTACHMENT_BYTES) {
                throw new IOException("Anhang überschreitet das Größenlimit.");
            }
            String prefix = attachmentPrefix(attachment, attachmentId);
            // The last path segment is the fixed word attachment, so the file name part of the
            // content URL is never requested.
            return new Attachment(attachment.path("filename").asText(),
                    get(session, prefix + "attachment", MAX_ATTACHMENT_BYTES));
        }
        // Also reached for issues with no attachments at all.
        throw new IOException("Anhang gehört nicht zum freigegebenen Ticket.");
    }

    /**
     * Accepts the content URL only with https, the expected host, the default port, no user info,
     * query or fragment, a path of the prefix plus exactly one segment, and no dot segments that
     * normalize() would change. Example: for id 42 the prefix /secure/attachment/42/ accepts
     * /secure/attachment/42/report.pdf but rejects /secure/attachment/42/a/b and
     * /secure/attachment/420/x.
     */
    private static String attachmentPrefix(JsonNode attachment, String attachmentId) throws IOException {
        URI uri = URI.create(attachment.path("content").asText());
        String prefix = "/secure/attachment/" + attachmentId + "/";
        if (!"https".equals(uri.getScheme()) || !"jira.example".equals(uri.getHost())
                || uri.getPort() != -1 || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || !uri.getRawPath().startsWith(prefix)
                || uri.getRawPath().substring(prefix.length()).contains("/") || !uri.normalize().equals(uri)) {
            throw new IOException("Ungültiger Anhangspfad.");
        }
        return prefix;
    }

    /**
     * The project name goes in unquoted and the text in a quoted string; backslashes are doubled
     * before quotes are escaped, so the escaping backslash is not doubled again. Example: text say
     * "hi"\ for project P gives project = P AND text ~ "say \"hi\"\\" ORDER BY updated DESC.
     */
    static String searchJql(JiraAccess.Project project, String text) {
        return "project = " + project.name() + " AND text ~ \""
                + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\" ORDER BY updated DESC";
    }

    /**
     * The path uses the key returned by project.ticket(), and validateIssue demands the reply's
     * key equal it, so a reply for any other key fails with PROJECT_SCOPE.
     */
    private JsonNode loadIssue(Session session, JiraAccess.Project project, String ticket)
            throws IOException, InterruptedException {
        String validated = project.ticket(ticket);
        JsonNode issue = parseJson(get(session, "/rest/api/latest/issue/" + validated + "?expand=names",
                MAX_JSON_BYTES), JiraFailure.Code.JIRA_JSON);
        validateIssue(issue, project, validated);
        return issue;
    }

    /**
     * The key must be the project name, a hyphen and 1 to 19 digits without a leading zero, must
     * equal expected when that is not null, and fields.project.key must be the project name.
     * Example: for project P, P-12 passes while P-012 and Q-12 fail.
     */
    private static void validateIssue(JsonNode issue, JiraAccess.Project project, String expected)
            throws IOException {
        String key = issue.path("key").asText();
        if (!key.matches(project.name() + "-[1-9][0-9]{0,18}") || (expected != null && !expected.equals(key))
                || !project.name().equals(issue.path("fields").path("project").path("key").asText())) {
            throw new JiraFailure(JiraFailure.Code.PROJECT_SCOPE);
        }
    }

    /**
     * Each public call gets a fresh Session, so the secrets list always matches the credentials
     * read for that call.
     */
    private Session authenticate() throws IOException, InterruptedException {
        JiraCredentials values;
        try {
            values = credentials.get();
        } catch (RuntimeException exception) {
            throw new JiraFailure(JiraFailure.Code.CREDENTIALS_READ);
        }
        // Null credentials, or ones that isValid rejects for the current mode, give
        // CREDENTIALS_MISSING.
        if (values == null || !values.isValid(useJumpServer)) {
            throw new JiraFailure(JiraFailure.Code.CREDENTIALS_MISSING);
        }
        String basic = "Basic " + Base64.getEncoder().encodeToString((values.username()
                + ":" + values.password()).getBytes(StandardCharsets.UTF_8));
        // Both the full header and its bare Base64 part are listed, so clean() masks either form
        // if a reply echoes it; the list stays mutable so the bearer can be added.
        List<String> secrets = new ArrayList<>(List.of(
                values.username(), values.password(), basic, basic.substring("Basic ".length()),
                values.clientId(), values.clientSecret()));
        String cookie = "";
        if (useJumpServer) {
            String bearer;
            try {
                // The cache gets a loader that posts to the token endpoint; a JiraFailure passes
                // through unchanged so its HTTP or JSON code stays visible, while other IO and
                // runtime errors become AUTH0_TOKEN.
                bearer = auth0TokenCache.tokenFor(values, () -> requestAuth0Token(values));
            } catch (JiraFailure exception) {
                throw exception;
            } catch (IOException | RuntimeException exception) {
                throw new JiraFailure(JiraFailure.Code.AUTH0_TOKEN);
            }
            secrets.add(bearer);
            // The token is sent as a cookie next to the Basic header, not as an Authorization
            // bearer header.
            cookie = "bearertoken=" + bearer;
        }
        return new Session(basic, cookie, secrets);
    }

    /**
     * Posts a client-credentials grant as JSON with the Jira REST API root as audience; the parsed
     * reply goes back to the cache, and unparseable replies report AUTH0_JSON.
     */
    private JsonNode requestAuth0Token(JiraCredentials values) throws IOException, InterruptedException {
        String body = JSON.writeValueAsString(Map.of("client_id", values.clientId(),
                "client_secret", values.clientSecret(), "audience", BASE_URL + "/rest/api",
                "grant_type", "client_credentials"));
        Request request = new Request(URI.create(TOKEN_URL), "POST",
                Map.of("Content-Type", "application/json"), body.getBytes(StandardCharsets.UTF_8));
        return parseJson(exchange.send(request, MAX_JSON_BYTES), JiraFailure.Code.AUTH0_JSON);
    }

    /**
     * A parse error, a null result or a JSON null body all become a JiraFailure with the caller's
     * code, so Jackson exceptions never leave this class from here.
     */
    private static JsonNode parseJson(byte[] bytes, JiraFailure.Code code) throws IOException {
        try {
            JsonNode value = JSON.readTree(bytes);
            if (value == null || value.isNull()) {
                throw new JiraFailure(code);
            }
            return value;
        } catch (JsonProcessingException exception) {
            throw new JiraFailure(code);
        }
    }

    /**
     * Every Jira GET sends Basic auth and asks for JSON; the Cookie header is added only when
     * authenticate() built one. The path is appended unchanged, so callers must encode query
     * values themselves.
     */
    private byte[] get(Session session, String path, int limit) throws IOException, InterruptedException {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", session.basic);
        headers.put("Accept", "application/json");
        if (!session.cookie.isEmpty()) {
            headers.put("Cookie", session.cookie);
        }
        return exchange.send(new Request(URI.create(BASE_URL + path), "GET", headers, new byte[0]), limit);
    }

    /**
     * Default Exchange: 10 s connect and 30 s read timeouts, body written only when non-empty, and
     * only status 200 accepted; any other status becomes a JiraFailure carrying that status. The
     * connection is disconnected in every case.
     */
    static byte[] send(Request request, int limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.uri().toURL().openConnection();
        // With redirects off, a 3xx reply fails as a non-200 status instead of being followed
        // elsewhere.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod(request.method());
        request.headers().forEach(connection::setRequestProperty);
        try {
            if (request.body().length > 0) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(request.body());
                }
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new JiraFailure(TOKEN_URL.equals(request.uri().toString())
                        ? JiraFailure.Code.AUTH0_HTTP : JiraFailure.Code.JIRA_HTTP, status);
            }
            try (InputStream input = connection.getInputStream()) {
                // Reading limit + 1 bytes separates a body of exactly limit bytes from a larger
                // one without reading the rest. Example: with the 4 MiB cap a 5 MiB body yields 4
                // MiB + 1 bytes and RESPONSE_LIMIT.
                byte[] bytes = input.readNBytes(limit + 1);
                if (bytes.length > limit) {
                    throw new JiraFailure(JiraFailure.Code.RESPONSE_LIMIT);
                }
                return bytes;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Copies a JSON tree for output. Below the root, an object whose key looks like ABC-123
     * shrinks to that key alone; an object with filename, content and id keeps only id, filename,
     * size and mimeType, dropping the content URL; other objects keep every field not in
     * PRIVATE_FIELDS, recursively. Text has each non-empty secret replaced by [redacted]; numbers,
     * booleans and nulls are returned as they are.
     */
    private static JsonNode clean(JsonNode value, boolean root, List<String> secrets) {
        if (value.isObject()) {
            ObjectNode result = JSON.createObjectNode();
            // Example: a nested {"key":"P-7","fields":{...}} becomes {"key":"P-7"}; the issue
            // passed by issue() is exempt because root is true there.
            if (!root && value.path("key").asText().matches("[A-Z][A-Z0-9_]*-[0-9]+")) {
                result.set("key", value.get("key"));
                return result;
            }
            if (value.has("filename") && value.has("content") && value.has("id")) {
                for (String field : List.of("id", "filename", "size", "mimeType")) {
                    if (value.has(field)) {
                        result.set(field, clean(value.get(field), false, secrets));
                    }
                }
                return result;
            }
            value.properties().forEach(entry -> {
                boolean privileged = PRIVATE_FIELDS.stream()
                        .noneMatch(privateField -> privateField.equalsIgnoreCase(entry.getKey()));
                if (privileged) {
                result.set(entry.getKey(), clean(entry.getValue(), false, secrets));
                }
            });
            return result;
        }
        if (value.isArray()) {
            ArrayNode result = JSON.createArrayNode();
            value.forEach(item -> result.add(clean(item, false, secrets)));
            return result;
        }
        if (value.isTextual()) {
            String text = value.asText();
            // clientId and clientSecret are empty outside jump-server mode, so empty entries are
            // skipped; String.replace with an empty target would put the marker between every
            // character.
            for (String secret : secrets) {
                if (secret != null && !secret.isEmpty()) {
                    text = text.replace(secret, "[redacted]");
                }
            }
            return JSON.getNodeFactory().textNode(text);
        }
        return value;
    }

    /**
     * Form-style encoding, so a space becomes + and quotes and equals signs are percent-encoded.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Takes a request and a byte cap and returns the full body of a successful reply, or throws.
     */
    @FunctionalInterface
    interface Exchange {
        byte[] send(Request request, int limit) throws IOException, InterruptedException;
    }

    /**
     * toString is fixed, so logging a request never prints its headers or body.
     */
    record Request(URI uri, String method, Map<String, String> headers, byte[] body) {
        @Override
        public @NotNull String toString() {
            return "JiraRequest[redacted]";
        }
    }

    /**
     * Returned by attachment(); toString hides both the name and the bytes.
     */
    public record Attachment(String filename, byte[] bytes) {
        @Override
        public @NotNull String toString() {
            return "JiraAttachment[redacted]";
        }
    }

    /**
     * Per-call state: the Basic header, the cookie, empty without jump server, and every string
     * clean() must mask.
     */
    private record Session(String basic, String cookie, List<String> secrets) {
        @Override
        public @NotNull String toString() {
            return "Session[redacted]";
        }
    }
}
