/*
 * Opens StandaloneSettingsFrame on a display with a temp home, a free port and two knowledge-base
 * sources that both hold "docs", then drives the frame on the Swing event thread. It checks that
 * opening the frame starts the HTTP server and that the duplicate row is drawn in another color.
 * It also checks that "Übernehmen" saves the host, "Zurücksetzen" restores the saved one, a blank
 * host brings up an error dialog, "Log anzeigen" opens a window that is disposed on close, and
 * disposing the frame stops the server. The private helpers find components by walking the
 * component tree and wait for windows by polling.
 */
package de.renmetix.setplugin.settings.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.renmetix.setplugin.mcp.StandaloneMcpHttpServerController;
import de.renmetix.setplugin.mcp.StandaloneMcpProtocolHandler;
import de.renmetix.setplugin.mcp.StandaloneMcpToolManager;
import de.renmetix.setplugin.mcp.StandaloneRuntimeBootstrap;
import de.renmetix.setplugin.settings.common.AppSettingsSnapshot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The standalone window as StandaloneSetPluginMain opens it (runs where a display is set). */
class StandaloneWindowTest {
    static {
        // Set in a static block so that it is in place before AWT is first used, since the frame
        // must really be shown.
        System.setProperty("java.awt.headless", "false");
    }

    @Test
    void windowStartsServerAppliesResetsAndReportsBadHost() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no display");
        Path home = Files.createTempDirectory("window-home");
        // Set before the storage backend is created so that the saved settings stay inside the
        // temp home.
        System.setProperty("user.home", home.toString());
        StandaloneMcpServerSettings settings = new StandaloneMcpServerSettings();
        // Port 0 asks the system for a free port; the socket is closed right away so that the
        // server can bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            settings.port = socket.getLocalPort();
        }
        StandaloneAppSettingsStorageBackend storage = StandaloneAppSettingsStorageBackend.fromDefaultLocation();
        storage.saveMcpServerSettings(settings);
        // Two sources that both hold a knowledge base named "docs": the second one is a duplicate.
        AppSettingsSnapshot general = storage.loadSettings();
        // getParent of kb1/docs is kb1, so the sources are kb1 and kb2, one per line, each holding
        // a "docs" folder.
        general.knowledgeBaseDirectories = Files.createDirectories(home.resolve("kb1/docs")).getParent() + "\n"
                + Files.createDirectories(home.resolve("kb2/docs")).getParent();
        storage.saveSettings(general);
        StandaloneMcpToolManager toolManager = StandaloneRuntimeBootstrap.createToolManager();
        StandaloneMcpHttpServerController controller =
                new StandaloneMcpHttpServerController(new StandaloneMcpProtocolHandler(toolManager));
        // A one-element array lets the lambda on the event thread hand the frame back to this
        // thread.
        StandaloneSettingsFrame[] frame = new StandaloneSettingsFrame[1];
        // Swing components are built and shown on the event dispatch thread; invokeAndWait blocks
        // until that is done.
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new StandaloneSettingsFrame(controller, toolManager);
            frame[0].setVisible(true);
        });
        try {
            // The server already runs once the frame is shown, so opening the frame is what starts
            // it.
            assertTrue(controller.isRunning());
            // Found by the simple name of its model class, since the frame can hold more than one
            // JTable.
            JTable bases = find(frame[0], JTable.class,
                    table -> table.getModel().getClass().getSimpleName().equals("KnowledgeBaseTableModel")).orElseThrow();
            Color[] colors = new Color[3];
            SwingUtilities.invokeAndWait(() -> {
                // Row 1 is the second "docs" row, the duplicate, and row 0 the first; renderers
                // are prepared on the event thread.
                colors[0] = bases.prepareRenderer(bases.getCellRenderer(1, 0), 1, 0).getForeground();
                colors[1] = bases.prepareRenderer(bases.getCellRenderer(0, 0), 0, 0).getForeground();
                colors[2] = bases.getForeground();
            });
            // The duplicate's foreground differs from the table default, while the first row keeps
            // that default.
            assertNotEquals(colors[2], colors[0]);
            assertEquals(colors[2], colors[1]);
            JTextField host = find(frame[0], JTextField.class, field -> "127.0.0.1".equals(field.getText())).orElseThrow();

            SwingUtilities.invokeAndWait(() -> host.setText("localhost"));
            click(frame[0], "Übernehmen");
            // Applying writes the host to storage at once, as loadMcpServerSettings shows.
            assertEquals("localhost", storage.loadMcpServerSettings().host);
            SwingUtilities.invokeAndWait(() -> host.setText("elsewhere"));
            // Resetting drops the unsaved "elsewhere" and brings back the stored "localhost".
            click(frame[0], "Zurücksetzen");
            assertEquals("localhost", host.getText());

            SwingUtilities.invokeAndWait(() -> host.setText(" "));
            // invokeLater keeps this thread free while the click's error dialog is open;
            // awaitWindow then polls for that dialog.
            SwingUtilities.invokeLater(() -> button(frame[0], "Übernehmen").doClick());
            JDialog error = awaitWindow(JDialog.class, dialog -> find(dialog, JOptionPane.class,
                    pane -> "Host darf nicht leer sein.".equals(pane.getMessage())).isPresent());
            // The dialog is closed on the event thread before the next click.
            SwingUtilities.invokeAndWait(error::dispose);

            click(frame[0], "Log anzeigen");
            JFrame log = awaitWindow(JFrame.class, window -> window.getTitle().startsWith("Log"));
            // The log window must be disposed on close, not just hidden and not ending the
            // program.
            assertEquals(JFrame.DISPOSE_ON_CLOSE, log.getDefaultCloseOperation());
            SwingUtilities.invokeAndWait(log::dispose);
        } finally {
            // Disposed in finally so that a failed check does not leave the frame open.
            SwingUtilities.invokeAndWait(frame[0]::dispose);
        }
        // Once the frame is disposed, the server has stopped.
        assertTrue(!controller.isRunning());
    }

    private static void click(Container root, String label) throws Exception {
        // Runs the click on the event thread and waits for its handler, so its effects are visible
        // on the next line.
        SwingUtilities.invokeAndWait(() -> button(root, label).doClick());
    }

    private static AbstractButton button(Container root, String label) {
        // Matches the exact button text; orElseThrow throws NoSuchElementException if no button
        // carries it.
        return find(root, AbstractButton.class, button -> label.equals(button.getText())).orElseThrow();
    }

    /**
     * Polls up to 100 times, 100 ms apart, so about 10 seconds, for the first showing window of
     * the given type that matches; after that it fails with an AssertionError.
     */
    private static <T extends Window> T awaitWindow(Class<T> type, Predicate<T> match) throws InterruptedException {
        for (int attempt = 0; attempt < 100; attempt++) {
            Optional<T> found = Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                    .filter(type::isInstance).map(type::cast).filter(match).findFirst();
            if (found.isPresent()) {
                return found.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such window");
    }

    /**
     * Depth-first search that tests a component before its children and returns the first match in
     * child order; a component that is no Container is tested only itself.
     */
    private static <T> Optional<T> find(Component component, Class<T> type, Predicate<T> match) {
        if (type.isInstance(component) && match.test(type.cast(component))) {
            return Optional.of(type.cast(component));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                Optional<T> found = find(child, type, match);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }
}
