/*
 * Exercises the plugin loaded by the host fixture over MCP: the tool count, project info lookup,
 * SVG size normalization, and PDF extraction under the read allow and deny lists. It also covers
 * syncing the MCP URL into files, the three settings pages and persistence across a host restart.
 * The tests share home and projectDir from HostFixture and change the AppSettingsState singleton
 * directly instead of through the UI. writePdf is also used by StandaloneServerTest.
 */
package de.renmetix.setplugin.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.options.Configurable;

import de.renmetix.setplugin.jira.JiraSettingsConfigurable;
import de.renmetix.setplugin.settings.intellij.AppSettingsConfigurable;
import de.renmetix.setplugin.settings.intellij.AppSettingsState;
import de.renmetix.setplugin.settings.intellij.YouTrackSettingsConfigurable;

import idehost.HostFixture;
import idehost.IdeHost;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.text.JTextComponent;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;

/** The plugin as the host example loads it from plugin.xml, used over MCP. */
class PluginHostTest extends HostFixture {

    @Test
    void listsEveryRegisteredTool() throws Exception {
        JsonNode tools = rpc("tools/list", Map.of()).path("result").path("tools");
        // 34 counts every tool the host registers from plugin.xml; adding or removing a tool
        // changes this number.
        assertEquals(34, tools.size());
    }

    @Test
    void projectInfoNamesTheOpenProject() throws Exception {
        JsonNode result = call("get_project_info", Map.of());
        assertFalse(result.path("isError").asBoolean());
        assertTrue(text(result).contains("Projektpfad: " + projectDir));
        // A path inside the project resolves to that project, while a folder under home outside it
        // is an error.
        assertTrue(text(call("get_project_info", Map.of("projectPath", projectDir.resolve("src").toString())))
                .contains("Projektname: project"));
        assertTrue(call("get_project_info", Map.of("projectPath", home.resolve("other").toString()))
                .path("isError").asBoolean());
    }

    @Test
    void normalizesMermaidSvgSize() throws Exception {
        // A width of 100% with a max-width style is the shape being normalized; viewBox 0 0 320
        // 200 supplies width 320 and height 200.
        Path svg = Files.writeString(projectDir.resolve("diagram.svg"),
                "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100%\" style=\"max-width: 320px;\" viewBox=\"0 0 320 200\"></svg>");
        assertFalse(call("normalize_mermaid_svg", Map.of("svgPath", "diagram.svg")).path("isError").asBoolean());
        String normalized = Files.readString(svg);
        assertTrue(normalized.contains("width=\"320\"") && normalized.contains("height=\"200\""), normalized);
    }

    @Test
    void extractsPdfInsideProjectAndOutsideOnlyByTheLists() throws Exception {
        writePdf(projectDir.resolve("inside.pdf"), "Hallo Projekt");
        assertTrue(text(call("extract_pdf_content", Map.of("path", "inside.pdf"))).contains("Hallo Projekt"));

        Path outside = writePdf(home.resolve("outside.pdf"), "Hallo Draussen");
        Map<String, String> arguments = Map.of("path", outside.toString());
        // No prompt can be shown here, so the file stays closed until the allow list names it.
        assertTrue(call("extract_pdf_content", arguments).path("isError").asBoolean());
        // Naming the exact path in the allow list opens the file; once the deny list names the
        // same path, the call fails again.
        AppSettingsState.getInstance().allowedReadPaths = outside.toString();
        assertTrue(text(call("extract_pdf_content", arguments)).contains("Hallo Draussen"));
        AppSettingsState.getInstance().deniedReadPaths = outside.toString();
        assertTrue(call("extract_pdf_content", arguments).path("isError").asBoolean());
    }

    @Test
    void projectOpenAndApplyWriteTheMcpUrl() throws Exception {
        // Opening the project writes the stream URL into this file; the check is repeated until
        // that write has happened.
        Path urlFile = home.resolve(".config/opencode/userconfig/intellij-mcp-url.setting");
        eventually(() -> assertEquals(host.streamUrl(), Files.readString(urlFile)));

        Path jsonFile = Files.writeString(home.resolve("opencode.json"), "{\"mcp\":{\"intellij\":{\"url\":\"old\"}}}");
        AppSettingsState state = AppSettingsState.getInstance();
        // With sync on, apply writes the stream URL at the dotted path mcp.intellij.url, replacing
        // "old".
        state.syncIntellijMcpUrlToJson = true;
        state.intellijMcpUrlSyncJsonFilePath = jsonFile.toString();
        state.intellijMcpUrlSyncJsonAttributePath = "mcp.intellij.url";
        AppSettingsConfigurable page = new AppSettingsConfigurable();
        page.createComponent();
        // reset copies the state into the form first, so apply stores the same values back and
        // runs the sync.
        page.reset();
        page.apply();
        assertEquals(host.streamUrl(), new ObjectMapper().readTree(jsonFile.toFile()).at("/mcp/intellij/url").asText());
    }

    @Test
    void settingsPagesShowStoredValuesAndApply() throws Exception {
        AppSettingsState.getInstance().youTrackUrl = "https://yt.example";
        AppSettingsState.getInstance().nodeExecutablePath = "/usr/bin/node";
        for (Configurable page : List.of(new AppSettingsConfigurable(), new YouTrackSettingsConfigurable(),
                new JiraSettingsConfigurable())) {
            Component component = page.createComponent();
            page.reset();
            // Right after reset nothing may count as modified; the display name identifies the
            // failing page.
            assertFalse(page.isModified(), page.getDisplayName());
            // Retried like in JiraFixture, since a page may still be loading stored values when
            // apply first runs.
            eventually(page::apply);
            page.disposeUIResources();
            if (page instanceof YouTrackSettingsConfigurable) {
                // The component tree is read after disposal to check that the stored URL was shown
                // in a field.
                assertTrue(texts(component).contains("https://yt.example"));
            } else if (page instanceof AppSettingsConfigurable) {
                assertTrue(texts(component).contains("/usr/bin/node"));
            }
        }
        // Applying all three pages must leave the stored URL unchanged.
        assertEquals("https://yt.example", AppSettingsState.getInstance().youTrackUrl);
    }

    @Test
    void settingsSavedOnAFreshConfigSurviveARestart() throws Exception {
        String folder = Files.createDirectories(home.resolve("my-kb")).toString();
        AppSettingsState.getInstance().knowledgeBaseDirectories = folder;
        host.stop();
        // Restarting on the same config folder means only values written to disk survive; port 0
        // picks a new free port.
        host = IdeHost.start(projectDir, home.resolve("config"), 0);
        assertEquals(folder, AppSettingsState.getInstance().knowledgeBaseDirectories);
    }

    /**
     * Collects the text of every text component depth-first and, unlike the JiraFixture helpers,
     * also searches inside matching components.
     */
    private static List<String> texts(Component component) {
        List<String> texts = new ArrayList<>();
        if (component instanceof JTextComponent field) {
            texts.add(field.getText());
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                texts.addAll(texts(child));
            }
        }
        return texts;
    }

    /**
     * Writes a one-page PDF with one Helvetica line at 72,700 points; a standard-14 font needs no
     * embedding, and its text can be extracted.
     */
    static Path writePdf(Path file, String text) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 18);
                content.newLineAtOffset(72, 700);
                content.showText(text);
                content.endText();
            }
            document.save(file.toFile());
        }
        return file;
    }
}
