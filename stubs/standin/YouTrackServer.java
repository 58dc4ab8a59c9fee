/*
 * Stand-in for a YouTrack server (a server that can't be had here): serves, over HTTPS on loopback,
 * the issues of a JSON data file it is given at start, behind the bearer token it is given. Only
 * what this plugin calls: one issue, an issue search, and the current user.
 *
 * Data file: {"user": {"id": "1-1", "login": "me"}, "issues": [{"id": "2-1", "idReadable": "SET-1",
 * "summary": "...", "description": "...", "customFields": [{"name": "Type", "value": {"name": "Bug"}}]}]}
 *
 * Start: java -cp 'target/set-plugin-<version>.jar:target/lib/*' standin.YouTrackServer
 *   --port 8443 --keystore standin.p12 --storepass changeit --token TOKEN --data youtrack.json
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YouTrackServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    /** The query the plugin builds: "text" with \" and \\ escaped, then optionally Type: {name}. */
    private static final Pattern QUERY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"(?: Type: \\{((?:[^}\\\\]|\\\\.)*)})?");

    private final JsonNode data;
    private final String token;
    private final HttpsServer server;

    private YouTrackServer(HttpsServer server, JsonNode data, String token) {
        this.server = server;
        this.data = data;
        this.token = token;
        server.createContext("/api/", this::handle);
    }

    public static YouTrackServer start(int port, Path keystore, String password, String token, Path dataFile)
            throws Exception {
        YouTrackServer youTrack = new YouTrackServer(Https.create(port, keystore, password),
                JSON.readTree(dataFile.toFile()), token);
        youTrack.server.start();
        return youTrack;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = Https.options(args);
        YouTrackServer youTrack = start(Integer.parseInt(options.getOrDefault("port", "8443")),
                Path.of(options.get("keystore")), options.getOrDefault("storepass", "changeit"),
                options.get("token"), Path.of(options.get("data")));
        System.out.println("YouTrack stand-in: https://127.0.0.1:" + youTrack.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            Https.json(exchange, 401, "{\"error\":\"Unauthorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Https.query(exchange);
        if (path.equals("/api/users/me")) {
            Https.json(exchange, 200, JSON.writeValueAsString(select(data.path("user"), query.get("fields"))));
        } else if (path.equals("/api/issues")) {
            Https.json(exchange, 200, JSON.writeValueAsString(search(query)));
        } else if (path.startsWith("/api/issues/")) {
            // Only idReadable is matched, whereas real YouTrack also accepts the database id such
            // as 2-1 at this path.
            String id = path.substring("/api/issues/".length());
            for (JsonNode issue : data.path("issues")) {
                if (id.equals(issue.path("idReadable").asText())) {
                    Https.json(exchange, 200, JSON.writeValueAsString(select(issue, query.get("fields"))));
                    return;
                }
            }
            Https.json(exchange, 404, "{\"error\":\"Not Found\",\"error_description\":\"Entity with id " + id + " not found\"}");
        } else {
            Https.json(exchange, 404, "{\"error\":\"Not Found\"}");
        }
    }

    private ArrayNode search(Map<String, String> query) {
        Matcher matcher = QUERY.matcher(query.getOrDefault("query", ""));
        ArrayNode hits = JSON.createArrayNode();
        // A query outside the pattern yields an empty list here instead of a real YouTrack query
        // search or error.
        if (!matcher.matches()) {
            return hits;
        }
        String text = unescape(matcher.group(1)).toLowerCase(Locale.ROOT);
        String type = matcher.group(2) == null ? null : unescape(matcher.group(2));
        // $skip is ignored here, unlike YouTrack, which pages with it.
        int top = Integer.parseInt(query.getOrDefault("$top", "100"));
        for (JsonNode issue : data.path("issues")) {
            String content = (issue.path("idReadable").asText() + " " + issue.path("summary").asText() + " "
                    + issue.path("description").asText()).toLowerCase(Locale.ROOT);
            if (hits.size() < top && content.contains(text) && (type == null || type.equalsIgnoreCase(typeOf(issue)))) {
                hits.add(select(issue, query.get("fields")));
            }
        }
        return hits;
    }

    private static String typeOf(JsonNode issue) {
        for (JsonNode field : issue.path("customFields")) {
            if ("Type".equals(field.path("name").asText())) {
                return field.path("value").path("name").asText();
            }
        }
        return "";
    }

    private static String unescape(String text) {
        return text.replaceAll("\\\\(.)", "$1");
    }

    /** Keeps the top-level attributes named in a fields list such as id,summary,project(id,name). */
    private static JsonNode select(JsonNode entity, String fields) {
        // Without a fields parameter the whole entity is returned, whereas real YouTrack then
        // returns only id and $type.
        if (fields == null || !(entity instanceof ObjectNode object)) {
            return entity;
        }
        List<String> names = new ArrayList<>();
        int depth = 0;
        StringBuilder name = new StringBuilder();
        for (char c : (fields + ",").toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                names.add(name.toString().trim());
                name.setLength(0);
            } else if (depth == 0) {
                name.append(c);
            }
        }
        ObjectNode selected = JSON.createObjectNode();
        // Nested lists such as project(id,name) are dropped, so the whole sub-object is kept,
        // unlike YouTrack, which trims it to those attributes.
        names.stream().filter(object::has).forEach(key -> selected.set(key, object.get(key)));
        return selected;
    }
}
