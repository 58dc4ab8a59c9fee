/*
 * Drives the five kb_* tools through McpToolManager with HostFixture's call and text helpers, over
 * real files written under the fixture's home. The @BeforeAll step writes Markdown, HTML and
 * reStructuredText files into five folders and points AppSettingsState at their parent, so each
 * folder becomes one knowledge base. The tests then check listing, search syntax, knowledge-base
 * and path filters, reading, query errors and index refresh. The setting and the index are shared
 * by all tests, so a test that changes the setting restores it, and the refresh test only adds a
 * file.
 */
package de.renmetix.setplugin.mcp.tool.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.renmetix.setplugin.mcp.McpToolManager;
import de.renmetix.setplugin.settings.intellij.AppSettingsState;

import idehost.HostFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The five kb_* tools through the plugin as the host example loads it, on real folders. */
class KnowledgeBasePluginTest extends HostFixture {
    /**
     * Tool results come back as JSON text, which this mapper parses into trees.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void knowledgeBases() throws Exception {
        Path source = home.resolve("kb");
        write(source.resolve("spring/guide.md"), "# Guide\n\n## Beans\nSpring beans live in the container.\n");
        write(source.resolve("spring-boot/boot.md"), "# Boot\nSpring Boot creates beans automatically.\n");
        write(source.resolve("docs/sub/page.html"), "<html><body><h1>Page</h1><p>Beans in a ship container.</p></body></html>");
        write(source.resolve("docs/notes.rst"), "Notes\n=====\n\nRestructured beans.\n");
        // notes_v1 and notes-v1 differ only in "_" versus "-", so a name treated as a pattern in
        // which "_" matches any character would match both folders.
        write(source.resolve("notes_v1/a.md"), "# A\nGibbon notes.\n");
        write(source.resolve("notes-v1/b.md"), "# B\nGibbon sketches.\n");
        // The parent folder is the configured source directory; its five subfolders become the
        // five sources that kb_list_sources reports.
        AppSettingsState.getInstance().knowledgeBaseDirectories = source.toString();
    }

    static void write(Path file, String content) throws Exception {
        // Creates missing parents so that nested paths such as docs/sub/page.html can be written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static JsonNode search(Map<String, ?> arguments) throws Exception {
        // kb_search returns its answer as JSON text inside the tool result, so it is parsed again
        // here.
        return JSON.readTree(text(call("kb_search", arguments)));
    }

    static List<String> paths(JsonNode response) {
        List<String> paths = new ArrayList<>();
        // Collects each hit's relativePath in result order; the path is relative to its knowledge
        // base, for example "sub/page.html" in docs. A missing results field gives an empty list,
        // since path() returns a missing node instead of null.
        response.path("results").forEach(hit -> paths.add(hit.path("relativePath").asText()));
        return paths;
    }

    @Test
    void listsSourcesAndSearchesAllOfThem() throws Exception {
        JsonNode sources = JSON.readTree(text(call("kb_list_sources", Map.of()))).path("sources");
        assertEquals(5, sources.size());
        // Both lists are sorted because ranking order is not checked here; "beans" occurs in these
        // four files and in neither notes folder.
        assertEquals(List.of("guide.md", "boot.md", "sub/page.html", "notes.rst").stream().sorted().toList(),
                paths(search(Map.of("query", "beans"))).stream().sorted().toList());
        // Whatever the OR part matches, NOT container removes guide.md and sub/page.html, which
        // both contain "container", and leaves boot.md from the phrase "creates beans".
        assertEquals(List.of("boot.md"), paths(search(Map.of("query", "\"creates beans\" OR NEAR(ship beans, 2) NOT container"))));
        // A trailing * matches a prefix, and case is ignored, so "restruct*" finds "Restructured"
        // in notes.rst only.
        assertEquals(List.of("notes.rst"), paths(search(Map.of("query", "restruct*"))));
        // In substring mode "ntaine" matches inside "container"; limited to spring, only guide.md
        // is left.
        assertEquals(List.of("guide.md"), paths(search(Map.of("query", "ntaine", "substring", true, "knowledgeBase", "spring"))));
        // Of the four "beans" hits, offset 1 skips the first and limit 1 keeps one.
        assertEquals(1, paths(search(Map.of("query", "beans", "limit", 1, "offset", 1))).size());
    }

    @Test
    void knowledgeBaseAndPathFiltersStayInsideTheirFolder() throws Exception {
        // spring-boot shares the prefix "spring" but is a separate knowledge base, so boot.md must
        // not show up.
        assertEquals(List.of("guide.md"), paths(search(Map.of("query", "beans", "knowledgeBase", "spring"))));
        assertEquals(List.of("guide.md"), paths(search(Map.of("query", "bea", "substring", true, "knowledgeBase", "spring"))));
        // pathPrefix is taken relative to the knowledge base: "sub" keeps docs/sub/page.html and
        // drops docs/notes.rst.
        assertEquals(List.of("sub/page.html"),
                paths(search(Map.of("query", "beans", "knowledgeBase", "docs", "pathPrefix", "sub"))));
        // The folder name is matched literally: "_" is no wildcard, and another case is another folder.
        assertEquals(List.of("a.md"), paths(search(Map.of("query", "gibbon", "knowledgeBase", "notes_v1"))));
        // Substring mode keeps the same literal folder rule.
        assertEquals(List.of("a.md"), paths(search(Map.of("query", "gibb", "substring", true, "knowledgeBase", "notes_v1"))));
        // The prefix is compared with case: "SUB" does not match the folder "sub".
        assertTrue(paths(search(Map.of("query", "beans", "knowledgeBase", "docs", "pathPrefix", "SUB"))).isEmpty());
    }

    @Test
    void malformedQueryReportsItsPosition() throws Exception {
        // The query ends after the operator; 6 is the 0-based index where "AND" starts.
        JsonNode result = call("kb_search", Map.of("query", "beans AND"));
        // A bad query comes back as a tool result with isError set, not as an exception.
        assertTrue(result.path("isError").asBoolean());
        assertTrue(text(result).contains("(Position 6)"), text(result));
    }

    @Test
    void readsWholeFileAndLineWindow() throws Exception {
        assertTrue(text(call("kb_read", Map.of("knowledgeBase", "spring", "path", "guide.md"))).contains("# Guide"));
        String window = text(call("kb_read", Map.of("knowledgeBase", "spring", "path", "guide.md", "startLine", 3, "maxLines", 1)));
        assertTrue(window.contains("## Beans") && !window.contains("container"), window);

        // With no knowledge base configured, no file is readable.
        String guide = home.resolve("kb/spring/guide.md").toString();
        AppSettingsState settings = AppSettingsState.getInstance();
        String configured = settings.knowledgeBaseDirectories;
        settings.knowledgeBaseDirectories = "";
        try {
            // The absolute path of an existing file is still refused when no source is configured.
            assertTrue(call("kb_read", Map.of("path", guide)).path("isError").asBoolean());
        } finally {
            // Restored in finally because the other tests rely on the same setting.
            settings.knowledgeBaseDirectories = configured;
        }
    }

    @Test
    void querySyntaxIsShippedWithItsLimits() throws Exception {
        JsonNode result = call("kb_query_syntax", Map.of());
        assertFalse(result.path("isError").asBoolean());
        // The syntax help must state its limit of at least 2 letters and contain no leftover "{{"
        // marker.
        assertTrue(text(result).contains("at least 2 letters") && !text(result).contains("{{"), text(result));
    }

    @Test
    void refreshPicksUpChangesAndClearedIndexIsRebuiltAtOnce() throws Exception {
        // This first search builds the index, so the file written next is not in it yet.
        search(Map.of("query", "beans"));
        write(home.resolve("kb/spring/extra.md"), "# Extra\nZeppelin notes.\n");
        // A changed file is not picked up on its own, so "zeppelin" is not found until
        // kb_refresh_index runs.
        assertTrue(paths(search(Map.of("query", "zeppelin"))).isEmpty());
        assertFalse(call("kb_refresh_index", Map.of()).path("isError").asBoolean());
        assertEquals(List.of("extra.md"), paths(search(Map.of("query", "zeppelin"))));

        // After the index is cleared, the next search rebuilds it at once and finds extra.md
        // without another refresh.
        McpToolManager.getInstance().clearKnowledgeIndex();
        assertEquals(List.of("extra.md"), paths(search(Map.of("query", "zeppelin"))));
    }
}
