/*
 * Calls copy_to_clipboard through the host and reads the system clipboard back to check that the
 * same text arrived. Headless mode is switched off before AWT loads, because a headless toolkit
 * offers no system clipboard.
 */
package de.renmetix.setplugin.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import idehost.HostFixture;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** copy_to_clipboard through the host onto the display's clipboard (runs where a display is set). */
class ClipboardHostTest extends HostFixture {
    static {
        System.setProperty("java.awt.headless", "false");
    }

    @Test
    void copiesTextOntoTheSystemClipboard() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        call("copy_to_clipboard", Map.of("text", "Hallo Zwischenablage"));
        assertEquals("Hallo Zwischenablage",
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }
}
