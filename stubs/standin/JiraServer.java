/*
 * Stand-in for a Jira server and its SSO token endpoint (servers that can't be had here): one
 * HTTPS server on loopback that answers for both names (map jira.example and sso.example to
 * 127.0.0.1 with -Djdk.net.hosts.file, see make-certs.sh). It serves the issues and attachment
 * files of a JSON data file it is given at start, checks Basic auth on every Jira request and, with
 * --jump-server true, also the bearer cookie it issued and that has not expired. Only what this
 * plugin calls. Any status but 200 is an error for the client.
 *
 * Data file: {"user": {"name": "dev", "password": "pw", "displayName": "Dev"},
 *   "client": {"id": "cid", "secret": "csecret"},
 *   "issues": [{"key": "SET-1", "fields": {"summary": "...", "description": "...", "updated": "2026-01-02T10:00:00.000+0000",
 *     "project": {"key": "SET"}, "status": {"name": "Open"}, "issuetype": {"name": "Bug"},
 *     "attachment": [{"id": "10001", "filename": "log.txt", "size": 5, "mimeType": "text/plain",
 *       "content": "https://jira.example/secure/attachment/10001/log.txt"}]}}],
 *   "attachments": {"10001": "files/log.txt"}}   (paths relative to the data file)
 *
 * Start (port 443, as the client expects): java -cp 'target/set-plugin-<version>.jar:target/lib/*'
 *   standin.JiraServer --port 443 --keystore standin.p12 --storepass changeit --data jira.json [--jump-server true]
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JiraServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    /** The JQL the plugin builds: project = P AND text ~ "..." ORDER BY updated DESC. */
    private static final Pattern JQL = Pattern.compile(
            "project = (\\w+) AND text ~ \"((?:[^\"\\\\]|\\\\.)*)\" ORDER BY updated DESC");
    private static final long TOKEN_SECONDS = 3600;

    private final JsonNode data;
    private final Path dataDir;
    private final boolean jumpServer;
    private final Map<String, Long> issuedTokens = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private JiraServer(HttpsServer server, Path dataFile, boolean jumpServer) throws IOException {
        this.server = server;
        this.data = JSON.readTree(dataFile.toFile());
        this.dataDir = dataFile.toAbsolutePath().getParent();
        this.jumpServer = jumpServer;
        server.createContext("/", this::handle);
    }

    public static JiraServer start(int port, Path keystore, String password, Path dataFile, boolean jumpServer)
            throws Exception {
        JiraServer jira = new JiraServer(Https.create(port, keystore, password), dataFile, jumpServer);
        jira.server.start();
        return jira;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = Https.options(args);
        JiraServer jira = start(Integer.parseInt(options.getOrDefault("port", "443")), Path.of(options.get("keystore")),
                options.getOrDefault("storepass", "changeit"), Path.of(options.get("data")),
                Boolean.parseBoolean(options.getOrDefault("jump-server", "false")));
        System.out.println("Jira stand-in on port " + jira.server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/oauth/token") && "POST".equals(exchange.getRequestMethod())) {
            issueToken(exchange);
            return;
        }
        if (!authorized(exchange)) {
            Https.json(exchange, 401, "{\"errorMessages\":[\"You are not authenticated.\"]}");
            return;
        }
        Map<String, String> query = Https.query(exchange);
        JsonNode user = data.path("user");
        if (path.equals("/rest/api/latest/myself")) {
            Https.json(exchange, 200, JSON.writeValueAsString(JSON.createObjectNode()
                    .put("name", user.path("name").asText()).put("displayName", user.path("displayName").asText())));
        } else if (path.startsWith("/rest/api/latest/issue/")) {
            // Only issue keys are matched here, while real Jira also accepts the numeric issue id
            // at this path.
            JsonNode issue = issue(path.substring("/rest/api/latest/issue/".length()));
            if (issue == null) {
                Https.json(exchange, 404, "{\"errorMessages\":[\"Issue Does Not Exist\"]}");
            } else {
                Https.json(exchange, 200, JSON.writeValueAsString(issue));
            }
        } else if (path.equals("/rest/api/latest/search")) {
            search(exchange, query);
        } else if (path.startsWith("/secure/attachment/")) {
            String id = path.split("/")[3];
            String file = data.path("attachments").path(id).asText(null);
            if (file == null) {
                Https.json(exchange, 404, "{\"errorMessages\":[\"Attachment not found\"]}");
            } else {
                Https.send(exchange, 200, "application/octet-stream", Files.readAllBytes(dataDir.resolve(file)));
            }
        } else {
            Https.json(exchange, 404, "{\"errorMessages\":[\"Not found\"]}");
        }
    }

    private boolean authorized(HttpExchange exchange) {
        JsonNode user = data.path("user");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (user.path("name").asText() + ":" + user.path("password").asText()).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return false;
        }
        if (!jumpServer) {
            return true;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Long expiry = cookie == null || !cookie.startsWith("bearertoken=") ? null
                : issuedTokens.get(cookie.substring("bearertoken=".length()));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void issueToken(HttpExchange exchange) throws IOException {
        JsonNode request;
        try {
            request = JSON.readTree(exchange.getRequestBody());
        } catch (IOException exception) {
            Https.json(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        JsonNode client = data.path("client");
        if (!"client_credentials".equals(request.path("grant_type").asText())
                || !"https://jira.example/rest/api".equals(request.path("audience").asText())) {
            Https.json(exchange, 400, "{\"error\":\"invalid_request\"}");
        } else if (!client.path("id").asText().equals(request.path("client_id").asText())
                || !client.path("secret").asText().equals(request.path("client_secret").asText())) {
            Https.json(exchange, 401, "{\"error\":\"access_denied\"}");
        } else {
            String token = UUID.randomUUID().toString();
            issuedTokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
            Https.json(exchange, 200, JSON.writeValueAsString(JSON.createObjectNode()
                    .put("access_token", token).put("expires_in", TOKEN_SECONDS).put("token_type", "Bearer")));
        }
    }

    private JsonNode issue(String key) {
        for (JsonNode issue : data.path("issues")) {
            if (key.equals(issue.path("key").asText())) {
                return issue;
            }
        }
        return null;
    }

    private void search(HttpExchange exchange, Map<String, String> query) throws IOException {
        Matcher jql = JQL.matcher(query.getOrDefault("jql", ""));
        // Only the single JQL shape in the pattern is accepted and anything else gets a 400,
        // whereas real Jira parses general JQL.
        if (!jql.matches()) {
            Https.json(exchange, 400, "{\"errorMessages\":[\"Error in the JQL Query\"]}");
            return;
        }
        String text = jql.group(2).replaceAll("\\\\(.)", "$1").toLowerCase(Locale.ROOT);
        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode issue : data.path("issues")) {
            JsonNode fields = issue.path("fields");
            String content = (fields.path("summary").asText() + " " + fields.path("description").asText())
                    .toLowerCase(Locale.ROOT);
            // Here text ~ is a case-insensitive substring test over summary and description only,
            // unlike Jira's word-based full-text search over more fields.
            if (jql.group(1).equals(fields.path("project").path("key").asText()) && content.contains(text)) {
                hits.add(issue);
            }
        }
        hits.sort(Comparator.comparing((JsonNode issue) -> issue.path("fields").path("updated").asText()).reversed());
        int startAt = Integer.parseInt(query.getOrDefault("startAt", "0"));
        int maxResults = Integer.parseInt(query.getOrDefault("maxResults", "50"));
        // With no fields parameter the list holds only an empty name, so each issue comes back
        // with an empty fields object; real Jira returns its default navigable fields instead.
        List<String> wanted = List.of(query.getOrDefault("fields", "").split(","));
        ObjectNode response = JSON.createObjectNode().put("startAt", startAt).put("maxResults", maxResults)
                .put("total", hits.size());
        ArrayNode issues = response.putArray("issues");
        for (JsonNode issue : hits.subList(Math.min(startAt, hits.size()), Math.min(startAt + maxResults, hits.size()))) {
            ObjectNode fields = JSON.createObjectNode();
            issue.path("fields").properties().stream().filter(entry -> wanted.contains(entry.getKey()))
                    .forEach(entry -> fields.set(entry.getKey(), entry.getValue()));
            issues.addObject().put("key", issue.path("key").asText()).set("fields", fields);
        }
        Https.json(exchange, 200, JSON.writeValueAsString(response));
    }
}
