/*
 * Runs one browser session end to end over MCP. A loopback HTTP server serves a small form, and
 * the test opens it, types into the labeled input, clicks, extracts and asserts text, then closes
 * the session. Each step relies on the session id and on the page state left by the one before. At
 * the end it checks that failed calls without a session leave the number of child processes where
 * it started.
 */
package de.renmetix.setplugin.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import idehost.HostFixture;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** One browser session through the gui_* tools of the plugin in the host example. */
class GuiAutomationPluginTest extends HostFixture {
    /**
     * Senden writes the greeting and, one second later, appends a Weiter button; Alles löschen
     * clears the output and is the click the destructive-action guard is expected to block.
     */
    static final String PAGE = """
            <!doctype html><html><head><meta charset="utf-8"><title>Form</title></head><body>
            <label for="name">Name</label><input id="name">
            <button onclick="document.getElementById('out').textContent = 'Hallo ' + document.getElementById('name').value;
                setTimeout(() => document.body.append(Object.assign(document.createElement('button'), {textContent: 'Weiter'})), 1000)">Senden</button>
            <button onclick="document.getElementById('out').textContent = ''">Alles löschen</button>
            <p id="out"></p></body></html>
            """;

    @Test
    void openTypeClickExtractAssertClose() throws Exception {
        // The browser must exist at this fixed path; otherwise the test is skipped.
        assumeTrue(Files.isExecutable(Path.of("/usr/lib/chromium/chromium")), "no Debian chromium");
        // The script lays out the browsers folder named by PLAYWRIGHT_BROWSERS_PATH; a non-zero
        // exit fails the test before any server starts.
        Process layout = new ProcessBuilder("sh", "stubs/playwright-browsers.sh", System.getenv("PLAYWRIGHT_BROWSERS_PATH"))
                .inheritIO().start();
        assertEquals(0, layout.waitFor());
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        // Baseline count of descendant processes, compared at the end to show that no browser
        // outlives the failed calls.
        long processes = ProcessHandle.current().descendants().count();
        try {
            JsonNode opened = json(call("gui_open", Map.of("url", "http://127.0.0.1:" + site.getAddress().getPort() + "/")));
            String session = opened.path("sessionId").asText();
            assertEquals("Form", opened.path("title").asText());

            // The input is found through its label text, which the page links to it with the for
            // attribute.
            call("gui_type", Map.of("sessionId", session, "label", "Name", "text", "Ada"));
            assertTrue(json(call("gui_snapshot", Map.of("sessionId", session))).path("elements").findValuesAsText("text").contains("Senden"));
            assertFalse(call("gui_click", Map.of("sessionId", session, "role", "button", "name", "Senden")).path("isError").asBoolean());
            // "Weiter" appears a second after "Senden"; the click waits for it.
            assertFalse(call("gui_click", Map.of("sessionId", session, "text", "Weiter")).path("isError").asBoolean());
            // The blocked click leaves the output unchanged, which is why the extract below still
            // finds the greeting.
            assertTrue(text(call("gui_click", Map.of("sessionId", session, "role", "button", "name", "Alles löschen")))
                    .contains("Destruktive Aktion blockiert"));
            // "Hallo Ada" shows that the typed name reached the input before Senden ran its
            // handler.
            assertEquals("Hallo Ada", json(call("gui_extract", Map.of("sessionId", session, "css", "#out"))).path("value").asText());
            assertFalse(call("gui_assert", Map.of("sessionId", session, "condition", "text:Hallo Ada")).path("isError").asBoolean());
            assertTrue(call("gui_assert", Map.of("sessionId", session, "condition", "text:Tschüss")).path("isError").asBoolean());

            assertTrue(json(call("gui_close", Map.of("sessionId", session))).path("closed").asBoolean());
            // Closing an already closed session is not an error; it reports closed as false.
            assertFalse(json(call("gui_close", Map.of("sessionId", session))).path("closed").asBoolean());
            assertTrue(text(call("gui_snapshot", Map.of("sessionId", session))).contains("Unbekannte GUI-Session"));

            // Failed calls without a sessionId leave no browser behind.
            int closedPort;
            // Binding to port 0 and closing the socket again yields a port with no listener, so
            // the open below fails.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            assertTrue(call("gui_open", Map.of("url", "http://127.0.0.1:" + closedPort + "/")).path("isError").asBoolean());
            assertTrue(call("gui_state_load", Map.of("name", "never-saved")).path("isError").asBoolean());
            // Process exits may lag behind the failed calls, so the count is rechecked until it
            // matches the baseline.
            eventually(() -> assertEquals(processes, ProcessHandle.current().descendants().count()));
        } finally {
            // Stops the page server at once, even when an assertion failed.
            site.stop(0);
        }
    }

    /**
     * Tool results carry their JSON as text, which this parses.
     */
    private static JsonNode json(JsonNode result) throws Exception {
        return new ObjectMapper().readTree(text(result));
    }
}
