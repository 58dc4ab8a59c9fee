/*
 * Checks that the standalone program, run with a display on a system other than Windows, refuses
 * to save a YouTrack API token with an IOException naming Windows DPAPI, and that the
 * youtrack_get_issue tool then reports that no token is configured. The test points user.home at a
 * temp directory and starts a local YouTrackServer on a free port. It saves that server's URL into
 * the settings, then sends a JSON-RPC tools/call through StandaloneMcpProtocolHandler and reads
 * the first content entry of the result.
 */
package de.renmetix.setplugin.mcp;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.renmetix.setplugin.settings.common.AppSettingsSnapshot;
import de.renmetix.setplugin.settings.standalone.StandaloneAppSettingsStorageBackend;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.StandIns;
import standin.YouTrackServer;

/** The YouTrack tools of the standalone program: no token can be saved off Windows, and the tools say so. */
class YouTrackStandaloneTest {
    static {
        // Set in a static block so that it is in place before AWT is first used; the property is
        // read when AWT starts, and windows can only be shown with it off.
        System.setProperty("java.awt.headless", "false");
    }

    @Test
    void tokenIsRefusedOffWindowsAndTheToolsReportIt() throws Exception {
        // Skipped rather than failed where no display is set or the system is Windows.
        assumeTrue(System.getenv("DISPLAY") != null && !System.getProperty("os.name").startsWith("Windows"));
        Path home = Files.createTempDirectory("youtrack-standalone");
        // Set first so that anything the storage backend and tools derive from the home directory
        // points into this temp directory.
        System.setProperty("user.home", home.toString());
        StandIns.certificates(home.resolve("certs"));
        // Port 0 lets the server pick a free port, read back through port(); "tok" is the token it
        // accepts, and SET-1 is the one issue it serves.
        YouTrackServer youTrack = YouTrackServer.start(0, home.resolve("certs/standin.p12"), "changeit", "tok",
                Files.writeString(home.resolve("data.json"), "{\"issues\":[{\"idReadable\":\"SET-1\",\"summary\":\"s\"}]}"));
        try {
            StandaloneAppSettingsStorageBackend storage = StandaloneAppSettingsStorageBackend.fromDefaultLocation();
            AppSettingsSnapshot settings = storage.loadSettings();
            settings.youTrackUrl = "https://127.0.0.1:" + youTrack.port();
            storage.saveSettings(settings);
            // The token is refused, so nothing is stored and the tool call below finds no token.
            IOException refused = assertThrows(IOException.class, () -> storage.saveYouTrackApiToken("tok"));
            assertTrue(refused.getMessage().contains("Windows DPAPI"));

            StandaloneMcpProtocolHandler handler = new StandaloneMcpProtocolHandler(StandaloneRuntimeBootstrap.createToolManager());
            // handleRequest runs on another thread so that this thread stays free to call
            // StandIns.answer while the request is pending; the 20-second get bounds the wait.
            CompletableFuture<Map<String, Object>> response = CompletableFuture.supplyAsync(() -> handler.handleRequest(Map.of(
                    "jsonrpc", "2.0", "id", 1, "method", "tools/call",
                    "params", Map.of("name", "youtrack_get_issue", "arguments", Map.of("ticketId", "SET-1")))));
            StandIns.answer("Einmal erlauben");
            Object content = ((Map<?, ?>) response.get(20, TimeUnit.SECONDS).get("result")).get("content");
            // The first content entry must carry the message that the YouTrack API token is not
            // configured; content is printed if the check fails.
            assertTrue(String.valueOf(((List<?>) content).get(0)).contains("YouTrack-API-Token ist nicht konfiguriert"), content.toString());
        } finally {
            youTrack.stop();
        }
    }
}
