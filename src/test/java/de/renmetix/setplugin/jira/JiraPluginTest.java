/*
 * Drives the three Jira tools over MCP against the local Jira server and answers their consent
 * dialogs, checking what each choice unlocks. The single test runs in order because its state
 * carries over: the PSY always-allow flag, the five-minute grant and the files written into the
 * project. It also checks that issue JSON loses self links, nested linked-issue fields and
 * attachment content URLs, that paging and project filters work, and that a download refuses to
 * overwrite an existing file.
 */
package de.renmetix.setplugin.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIns;

/** The three Jira tools and their consent through the plugin in the host example. */
class JiraPluginTest extends JiraFixture {
    static {
        // Consent dialogs need a non-headless AWT, and the property must be set before AWT first
        // reads it, hence the static block.
        System.setProperty("java.awt.headless", "false");
    }

    static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void jira() throws Exception {
        // Without a display the consent dialogs cannot appear, so the whole class is skipped.
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        startJira(false);
        // Fills only user and password, with the jump server off.
        enterCredentials(false, "dev", "pw");
    }


    @Test
    void consentThenIssueSearchAndDownload() throws Exception {
        Map<String, String> set = Map.of("ticketId", "SET-1");
        assertTrue(text(callAnswering("jira_get_issue", set, "Verweigern")).contains("nicht freigegeben"));
        JsonNode issue = JSON.readTree(text(callAnswering("jira_get_issue", set, "Einmal erlauben")));
        assertEquals("Login fails", issue.at("/fields/summary").asText());
        // The reporter loses its self link, the linked issue is cut down to its key and the
        // attachment loses its content URL, compared with the DATA entry for SET-1.
        assertFalse(issue.at("/fields/reporter").has("self"));
        assertEquals("{\"key\":\"SET-2\"}", issue.at("/fields/issuelinks/0/outwardIssue").toString());
        assertEquals("[{\"id\":\"10001\",\"filename\":\"log.txt\",\"size\":5,\"mimeType\":\"text/plain\"}]",
                issue.at("/fields/attachment").toString());

        Map<String, String> psy = Map.of("ticketId", "PSY-7");
        // Choosing always-allow for PSY stores alwaysAllowPsy, so the next PSY-7 call returns data
        // with no dialog.
        assertTrue(text(callAnswering("jira_get_issue", psy, "PSY-Ticketinformationen immer erlauben")).contains("Therapy plan"));
        assertTrue(JiraSettings.getInstance().alwaysAllowPsy);
        assertTrue(text(call("jira_get_issue", psy)).contains("Therapy plan"));
        assertTrue(StandIns.noDialog());

        // An unknown key yields a failure message in the result text.
        assertTrue(text(call("jira_get_issue", Map.of("ticketId", "XY-1"))).contains("fehlgeschlagen"));

        // The five-minute grant covers searches and downloads of every project from here on.
        JsonNode first = JSON.readTree(text(callAnswering("jira_search_issues",
                Map.of("project", "SET", "searchText", "login", "maxResults", 1), "5 Minuten erlauben")));
        // With maxResults 1 only SET-1 is returned, but total counts both SET issues matching
        // "login"; startAt 1 below then yields SET-2.
        assertEquals(2, first.path("total").asInt());
        assertEquals("SET-1", first.at("/issues/0/key").asText());
        JsonNode second = JSON.readTree(text(call("jira_search_issues",
                Map.of("project", "SET", "searchText", "login", "maxResults", 1, "startAt", 1))));
        assertEquals("SET-2", second.at("/issues/0/key").asText());
        // Another project with no matching issue gives an empty list under the same grant.
        assertEquals(0, JSON.readTree(text(call("jira_search_issues", Map.of("project", "IM", "searchText", "login"))))
                .path("issues").size());

        Map<String, String> download = Map.of("ticketId", "SET-1", "attachmentId", "10001", "projectPath", projectDir.toString());
        assertTrue(text(call("jira_download_attachment", download)).contains("Anhang gespeichert"));
        assertEquals("hello", Files.readString(projectDir.resolve("log.txt")));
        // outputDirectory is resolved below projectPath, so the second copy lands in docs.
        Path sub = Files.createDirectories(projectDir.resolve("docs"));
        call("jira_download_attachment", Map.of("ticketId", "SET-1", "attachmentId", "10001",
                "projectPath", projectDir.toString(), "outputDirectory", "docs"));
        assertEquals("hello", Files.readString(sub.resolve("log.txt")));
        Files.writeString(projectDir.resolve("log.txt"), "mine");
        // The file already exists with other content, so the download is an error and "mine" stays
        // in place.
        assertTrue(call("jira_download_attachment", download).path("isError").asBoolean());
        assertEquals("mine", Files.readString(projectDir.resolve("log.txt")));
        assertTrue(text(call("jira_download_attachment", Map.of("ticketId", "SET-1", "attachmentId", "abc",
                "projectPath", projectDir.toString()))).contains("numerische Anhangs-ID"));
        assertTrue(StandIns.noDialog());
    }
}
