/*
 * Checks that SourceDirectoryTableModel trims paths, drops blank lines from CRLF or LF text, and
 * removes a row whose cell is set blank through setValueAt.
 */
package de.renmetix.setplugin.settings.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SourceDirectoryTableModelTest {

    @Test
    void pathsRoundTripWithoutBlankLines() {
        SourceDirectoryTableModel model = new SourceDirectoryTableModel();
        model.setPaths(" /docs/a \r\n\n/docs/b\n");
        assertEquals("/docs/a\n/docs/b", model.pathsText());
        // addPath returns the index of the new row: 2, after the two parsed paths.
        int row = model.addPath("/docs/c");
        model.setValueAt(" ", 0, 0);
        assertEquals(2, row);
        assertEquals(List.of("/docs/b", "/docs/c"), model.paths());
    }
}
