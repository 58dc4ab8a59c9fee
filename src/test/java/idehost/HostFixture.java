package idehost;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInfo;

import standin.StandIns;

/**
 * Starts the host example for one test class, as a user starts it: a temporary home, a project
 * folder, and the plugin served over MCP on loopback. Each test class runs in its own JVM.
 */
public abstract class HostFixture {
    private static final ObjectMapper JSON = new ObjectMapper();

    protected static Path home;
    protected static Path projectDir;
    protected static IdeHost host;

    @BeforeAll
    static void startHost(TestInfo info) throws Exception {
        // Runs the test class's static settings (display, hosts file) before anything reads them.
        Class.forName(info.getTestClass().orElseThrow().getName(), true, HostFixture.class.getClassLoader());
        home = Files.createTempDirectory("host-home");
        System.setProperty("user.home", home.toString());
        projectDir = Files.createDirectories(home.resolve("project"));
        host = IdeHost.start(projectDir, home.resolve("config"), 0);
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    /** tools/call over HTTP; returns the result object with its content and isError. */
    protected static JsonNode call(String tool, Map<String, ?> arguments) throws Exception {
        return rpc("tools/call", Map.of("name", tool, "arguments", arguments)).path("result");
    }

    /** tools/call while a consent dialog is expected: answers it with that button as a user would. */
    protected static JsonNode callAnswering(String tool, Map<String, ?> arguments, String answer) throws Exception {
        CompletableFuture<JsonNode> result = CompletableFuture.supplyAsync(() -> {
            try {
                return call(tool, arguments);
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        });
        StandIns.answer(answer);
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Retries the check for up to ten seconds, for work the plugin does in the background. */
    protected static void eventually(Check check) throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                check.run();
                return;
            } catch (Exception | AssertionError failure) {
                if (attempt == 100) {
                    throw failure;
                }
                Thread.sleep(100);
            }
        }
    }

    protected interface Check {
        void run() throws Exception;
    }

    protected static String text(JsonNode result) {
        return result.path("content").path(0).path("text").asText();
    }

    protected static JsonNode rpc(String method, Map<String, ?> params) throws Exception {
        String body = JSON.writeValueAsString(Map.of("jsonrpc", "2.0", "id", 1, "method", method, "params", params));
        // A client per call: its SSL context is taken when it is made, after a test set its trust store.
        try (HttpClient http = HttpClient.newHttpClient()) {
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(host.streamUrl()))
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            return JSON.readTree(response.body());
        }
    }
}
