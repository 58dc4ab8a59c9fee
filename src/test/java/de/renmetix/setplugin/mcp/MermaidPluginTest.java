/*
 * Converts a two-node flowchart to SVG with convert_mmd_to_svg and checks the content of the file.
 * It then checks the message for a missing input and the error when the configured node path does
 * not exist. The test is skipped unless node and a browser are present at their fixed paths.
 */
package de.renmetix.setplugin.mcp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;

import de.renmetix.setplugin.settings.intellij.AppSettingsState;

import idehost.HostFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** convert_mmd_to_svg with the bundled Mermaid CLI, through the plugin in the host example. */
class MermaidPluginTest extends HostFixture {

    @Test
    void convertsDiagramAndReportsMissingInputAndNode() throws Exception {
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/node")) && Files.isExecutable(Path.of("/usr/bin/chromium")));
        Files.writeString(projectDir.resolve("flow.mmd"), "flowchart LR\n  Start --> Done\n");
        // The tool runs the node executable named in the app settings.
        AppSettingsState.getInstance().nodeExecutablePath = "/usr/bin/node";

        JsonNode result = call("convert_mmd_to_svg", Map.of("inputPath", "flow.mmd", "outputPath", "flow.svg"));
        assertFalse(result.path("isError").asBoolean(), text(result));
        String svg = Files.readString(projectDir.resolve("flow.svg"));
        assertTrue(svg.startsWith("<svg") && svg.contains("Start") && svg.contains("Done"));

        assertTrue(text(call("convert_mmd_to_svg", Map.of("inputPath", "none.mmd", "outputPath", "none.svg")))
                .contains("nicht gefunden"));
        // Pointing at an executable that does not exist must fail the call and leave no output
        // file behind.
        AppSettingsState.getInstance().nodeExecutablePath = home.resolve("no-node").toString();
        assertTrue(call("convert_mmd_to_svg", Map.of("inputPath", "flow.mmd", "outputPath", "again.svg"))
                .path("isError").asBoolean());
        assertFalse(Files.exists(projectDir.resolve("again.svg")));
    }
}
