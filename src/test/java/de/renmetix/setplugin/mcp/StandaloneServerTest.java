/*
 * Starts the standalone MCP HTTP server once per class in a temporary user home and sends raw
 * JSON-RPC over HTTP. Settings saved before the start disable kb_read, so listing and calling it
 * show the effect. Tests cover health and initialize, the tool list, PDF extraction from base64,
 * knowledge-base search after clearing the index, protocol errors, the per-session event stream
 * and bearer-token protection on a second server. Saved settings and the kb folder in home are
 * shared among the tests.
 */
package de.renmetix.setplugin.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.renmetix.setplugin.settings.common.AppSettingsSnapshot;
import de.renmetix.setplugin.settings.common.ApplicationEnvironmentProvider;
import de.renmetix.setplugin.settings.standalone.StandaloneAppSettingsStorageBackend;
import de.renmetix.setplugin.settings.standalone.StandaloneMcpServerSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The standalone MCP HTTP server as StandaloneRuntimeBootstrap joins it, in a temporary home. */
class StandaloneServerTest {
    static final ObjectMapper JSON = new ObjectMapper();
    static final HttpClient HTTP = HttpClient.newHttpClient();
    static Path home;
    static StandaloneMcpHttpServerController controller;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("standalone-home");
        // user.home is redirected before the storage backend resolves its default location, so
        // every setting lands in the temporary home.
        System.setProperty("user.home", home.toString());
        StandaloneMcpServerSettings settings = new StandaloneMcpServerSettings();
        settings.disabledTools = Set.of("kb_read");
        // The disabled set is saved before the tool manager is created, and
        // toolsListLeavesDisabledToolsOut depends on it.
        StandaloneAppSettingsStorageBackend.fromDefaultLocation().saveMcpServerSettings(settings);
        controller = new StandaloneMcpHttpServerController(
                new StandaloneMcpProtocolHandler(StandaloneRuntimeBootstrap.createToolManager()));
        int port = freePort();
        // A null token starts the server without bearer checks; bearerTokenGuardsTheServer covers
        // the guarded case.
        controller.start(new StandaloneMcpHttpServerController.StandaloneMcpHttpServerConfig("127.0.0.1", port, null));
        base = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() {
        controller.stop();
    }

    /**
     * Asks the system for an unused port and releases it for the server to bind.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> post(String url, String body, String... headers) throws Exception {
        // headers are name and value pairs, passed only when at least one pair is given.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode rpc(String method, String params) throws Exception {
        // Every request uses id 7; params is inserted as raw JSON text, so callers must pass valid
        // JSON.
        return JSON.readTree(post(base + "/mcp",
                "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"" + method + "\",\"params\":" + params + "}").body());
    }

    @Test
    void healthAndInitialize() throws Exception {
        HttpResponse<String> health = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/health")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("ok", JSON.readTree(health.body()).path("status").asText());
        assertEquals("set-plugin-standalone", rpc("initialize", "{}").at("/result/serverInfo/name").asText());
    }

    @Test
    void toolsListLeavesDisabledToolsOut() throws Exception {
        List<String> names = new ArrayList<>();
        rpc("tools/list", "{}").at("/result/tools").forEach(tool -> names.add(tool.path("name").asText()));
        // Seven names remain, those listed below, with kb_read left out as disabled in start.
        assertEquals(7, names.size(), names.toString());
        assertTrue(names.containsAll(List.of("youtrack_get_issue", "youtrack_search_issues", "kb_search",
                "kb_list_sources", "kb_query_syntax", "kb_refresh_index", "extract_pdf_content")));
    }

    @Test
    void extractsPdfFromBase64() throws Exception {
        Path pdf = PluginHostTest.writePdf(home.resolve("doc.pdf"), "Hallo Standalone");
        // The PDF travels inline as base64 instead of as a path on disk.
        String base64 = java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(pdf));
        JsonNode result = rpc("tools/call", "{\"name\":\"extract_pdf_content\",\"arguments\":{\"base64\":\"" + base64 + "\"}}");
        assertTrue(result.at("/result/content/0/text").asText().contains("Hallo Standalone"));
        // A page beyond the page count is the tool's error result, not a protocol error.
        JsonNode beyond = rpc("tools/call", "{\"name\":\"extract_pdf_content\",\"arguments\":{\"base64\":\"" + base64
                + "\",\"renderPages\":[2]}}");
        assertTrue(beyond.at("/result/isError").asBoolean(), beyond.toString());
    }

    @Test
    void knowledgeBaseSearchWorksRightAfterTheIndexIsCleared() throws Exception {
        Path guide = home.resolve("kb/spring/guide.md");
        Files.createDirectories(guide.getParent());
        // The folder under kb becomes the knowledge base named spring that the search below
        // targets.
        Files.writeString(guide, "# Guide\nZeppelin notes.\n");
        StandaloneAppSettingsStorageBackend storage = StandaloneAppSettingsStorageBackend.fromDefaultLocation();
        AppSettingsSnapshot settings = storage.loadSettings();
        settings.knowledgeBaseDirectories = home.resolve("kb").toString();
        // The change is saved through the same storage the server reads, with no restart.
        storage.saveSettings(settings);
        String search = "{\"name\":\"kb_search\",\"arguments\":{\"query\":\"zeppelin\",\"knowledgeBase\":\"spring\"}}";
        assertTrue(rpc("tools/call", search).at("/result/content/0/text").asText().contains("guide.md"));

        ApplicationEnvironmentProvider.get().getKnowledgeIndexService().clearKnowledgeIndex();
        // The same query must still list guide.md after clearing, with no kb_refresh_index call in
        // between.
        assertTrue(rpc("tools/call", search).at("/result/content/0/text").asText().contains("guide.md"));
    }

    @Test
    void protocolErrors() throws Exception {
        // A notification carries no id, so the answer is 204 with no body; malformed JSON gets
        // 400.
        assertEquals(204, post(base + "/mcp", "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}").statusCode());
        assertEquals(400, post(base + "/mcp", "{broken").statusCode());
        // Both an unknown and a disabled tool come back as a result with isError set, not as a
        // JSON-RPC error.
        assertTrue(rpc("tools/call", "{\"name\":\"no_such_tool\",\"arguments\":{}}").at("/result/isError").asBoolean());
        assertTrue(rpc("tools/call", "{\"name\":\"kb_read\",\"arguments\":{}}").at("/result/isError").asBoolean());
    }

    @Test
    void streamCarriesRequestAndResponseEvents() throws Exception {
        // Opens the stream for session s1 before posting, so connected arrives first and the
        // request and response events follow.
        HttpResponse<InputStream> stream = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/mcp/stream/s1"))
                .header("Accept", "text/event-stream").build(), HttpResponse.BodyHandlers.ofInputStream());
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(stream.body(), StandardCharsets.UTF_8))) {
            assertEquals("event: connected", lines.readLine());
            // The mcp-session-id header routes this request's events to stream s1.
            post(base + "/mcp", "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/list\"}", "mcp-session-id", "s1");
            List<String> events = new ArrayList<>();
            // Reads until two events other than connected are seen or the stream ends; data and
            // blank lines are skipped.
            for (String line = lines.readLine(); events.size() < 2 && line != null; line = lines.readLine()) {
                if (line.startsWith("event: ") && !line.equals("event: connected")) {
                    events.add(line);
                }
            }
            assertEquals(List.of("event: request", "event: response"), events);
        }
    }

    @Test
    void bearerTokenGuardsTheServer() throws Exception {
        // A second server with a token, so the shared unguarded one stays open for the other
        // tests.
        StandaloneMcpHttpServerController guarded = new StandaloneMcpHttpServerController(
                new StandaloneMcpProtocolHandler(StandaloneRuntimeBootstrap.createToolManager()));
        int port = freePort();
        guarded.start(new StandaloneMcpHttpServerController.StandaloneMcpHttpServerConfig("127.0.0.1", port, "s3cret"));
        try {
            String url = "http://127.0.0.1:" + port + "/mcp";
            String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\"}";
            // A request without the header gets 401, and the matching Bearer header gets 200.
            assertEquals(401, post(url, body).statusCode());
            assertEquals(200, post(url, body, "Authorization", "Bearer s3cret").statusCode());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the guarded server running.
            guarded.stop();
        }
    }
}
