/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.ide;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;

/** Puts contents straight onto the system clipboard. */
public class CopyPasteManager {
    private static final CopyPasteManager INSTANCE = new CopyPasteManager();

    public static CopyPasteManager getInstance() {
        return INSTANCE;
    }

    public void setContents(Transferable content) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
    }
}
