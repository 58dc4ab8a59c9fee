/*
 * Checks that CodexConfigSupport writes one [mcp_servers.set-plugin] entry into a Codex
 * config.toml and reports it current only for the host and port it holds. On a port change it must
 * rewrite that entry in place and leave the other keys and tables as they were.
 */
package de.renmetix.setplugin.settings.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodexConfigSupportTest {

    @Test
    void addsThenReplacesTheEntryKeepingOtherTables(@TempDir Path home) throws Exception {
        Path config = Files.createDirectories(home.resolve(".codex")).resolve("config.toml");
        Files.writeString(config, "model = \"x\"\n\n[mcp_servers.other]\nurl = \"http://other\"\n");

        CodexConfigSupport.addOrUpdateServerEntry(config, "127.0.0.1", 8642);
        assertTrue(CodexConfigSupport.checkStatus(config, "127.0.0.1", 8642).isUrlCurrent());
        // The entry was written for 8642, so port 9000 is reported as not current.
        assertFalse(CodexConfigSupport.checkStatus(config, "127.0.0.1", 9000).isUrlCurrent());

        CodexConfigSupport.addOrUpdateServerEntry(config, "127.0.0.1", 9000);
        String content = Files.readString(config);
        assertTrue(content.contains("url = \"http://127.0.0.1:9000/mcp\""), content);
        assertFalse(content.contains("8642"), content);
        assertTrue(content.contains("[mcp_servers.other]\nurl = \"http://other\""), content);
        // Splitting on the header gives one more part than there are headers, so length minus one
        // counts them and must be exactly 1.
        assertEquals(1, content.split("\\[mcp_servers.set-plugin]").length - 1);
    }
}
