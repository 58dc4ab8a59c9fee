/*
 * Runs the YouTrack tools through the plugin in the host fixture, against a local YouTrackServer
 * serving three issues. @BeforeAll starts the server on a free port, stores its URL in
 * AppSettingsState and saves the token the server accepts through
 * IntellijAppSettingsStorageBackend. The single test then walks the consent answers in a fixed
 * order, since the five-minute grant from one call carries into the calls after it.
 */
package de.renmetix.setplugin.mcp.tool.youTrack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.renmetix.setplugin.settings.intellij.AppSettingsState;
import de.renmetix.setplugin.settings.intellij.IntellijAppSettingsStorageBackend;

import idehost.HostFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIns;
import standin.YouTrackServer;

/** YouTrack tools through the plugin in the host example, against the YouTrack stand-in. */
class YouTrackPluginTest extends HostFixture {
    static {
        // Set in a static block so that it is in place before AWT is first used; the consent
        // answers need windows that can be shown.
        System.setProperty("java.awt.headless", "false");
    }

    /**
     * All three summaries contain "Login"; SET-1 and SET-3 are of type Bug and SET-2 is a Task, so
     * a Bug search for "login" yields two issues.
     */
    static final String DATA = """
            {"user": {"id": "1-1", "login": "dev"},
             "issues": [
              {"id": "2-1", "idReadable": "SET-1", "summary": "Login fails", "description": "Password reset loops",
               "customFields": [{"name": "Type", "value": {"name": "Bug"}}]},
              {"id": "2-2", "idReadable": "SET-2", "summary": "Login page redesign", "description": "",
               "customFields": [{"name": "Type", "value": {"name": "Task"}}]},
              {"id": "2-3", "idReadable": "SET-3", "summary": "Login audit", "description": "",
               "customFields": [{"name": "Type", "value": {"name": "Bug"}}]}]}
            """;
    static YouTrackServer youTrack;

    @BeforeAll
    static void youTrack() throws Exception {
        // Without a display the whole class is skipped; youTrack then stays null, which is why
        // stopYouTrack checks for it.
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        Path certs = StandIns.certificates(home.resolve("certs"));
        youTrack = YouTrackServer.start(0, certs.resolve("standin.p12"), "changeit", "yt-token",
                Files.writeString(home.resolve("youtrack.json"), DATA));
        // The URL carries the port the server picked; the token saved next is the one the server
        // was started with.
        AppSettingsState.getInstance().youTrackUrl = "https://127.0.0.1:" + youTrack.port() + "/";
        new IntellijAppSettingsStorageBackend().saveYouTrackApiToken("yt-token");
    }

    @AfterAll
    static void stopYouTrack() {
        if (youTrack != null) {
            youTrack.stop();
        }
    }


    @Test
    void consentDecidesAndFiveMinutesAskNoMore() throws Exception {
        Map<String, String> issue = Map.of("ticketId", "SET-1");
        // Answering "Verweigern" denies the call, so the reply says the issue is not released
        // ("nicht freigegeben") instead of returning data.
        assertTrue(text(callAnswering("youtrack_get_issue", issue, "Verweigern")).contains("nicht freigegeben"));
        // "Einmal erlauben" allows this single call, so the JSON holds SET-1's summary.
        JsonNode read = new ObjectMapper().readTree(text(callAnswering("youtrack_get_issue", issue, "Einmal erlauben")));
        assertEquals("Login fails", read.path("summary").asText());

        JsonNode bugs = new ObjectMapper().readTree(text(callAnswering("youtrack_search_issues",
                Map.of("searchText", "login", "issueType", "Bug"), "5 Minuten erlauben")));
        assertEquals(2, bugs.size());
        // The grant is active now: no dialog, and top limits the hits.
        JsonNode first = new ObjectMapper().readTree(text(call("youtrack_search_issues", Map.of("searchText", "login", "top", 1))));
        assertEquals(1, first.size());
        assertTrue(StandIns.noDialog());

        // SET-99 is not in the data, so the call fails and comes back as an isError result
        // containing "fehlgeschlagen".
        JsonNode unknown = call("youtrack_get_issue", Map.of("ticketId", "SET-99"));
        assertTrue(unknown.path("isError").asBoolean() && text(unknown).contains("fehlgeschlagen"), text(unknown));
        // A ticket id containing "/" is rejected as invalid ("Ungültige").
        assertTrue(text(call("youtrack_get_issue", Map.of("ticketId", "SET/1"))).contains("Ungültige"));
    }
}
