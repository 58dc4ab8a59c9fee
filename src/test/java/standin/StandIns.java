/*
 * Plays the user's side of the plugin's TLS and consent-dialog setup for tests. certificates runs
 * a shell script that writes certificates into a folder, then points this JVM's default trust
 * store at the truststore.p12 it expects there. Call it before any SSL context is built, since the
 * default one reads those properties when it is first made. answer polls the open windows for a
 * showing JDialog whose component tree holds a button with exactly that text, and clicks it;
 * noDialog checks that no dialog is left showing.
 */
package standin;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Certificates for the stand-in servers, and a user's answer to the plugin's consent dialogs. */
public final class StandIns {
    private StandIns() {
    }

    /** Makes the certificates with stubs/standin/make-certs.sh and lets this JVM trust them. */
    public static Path certificates(Path dir) throws Exception {
        // The script path is relative, so tests must run with the project root as working
        // directory; stderr is merged into stdout so a failure reports the script's whole output.
        Process process = new ProcessBuilder("bash", "stubs/standin/make-certs.sh", dir.toString())
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the script from stalling on a full pipe buffer.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException(output);
        }
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return dir;
    }

    /** Waits for a showing dialog with that button and presses it, as a user would. */
    public static void answer(String buttonLabel) throws Exception {
        // A hundred tries 100 ms apart give the dialog about ten seconds to appear, inside the 20
        // seconds callAnswering waits for the tool call.
        for (int attempt = 0; attempt < 100; attempt++) {
            Optional<AbstractButton> button = Arrays.stream(Window.getWindows())
                    .filter(window -> window instanceof JDialog && window.isShowing())
                    .map(window -> find(window, buttonLabel)).flatMap(Optional::stream).findFirst();
            if (button.isPresent()) {
                // The click is queued on the Swing event thread rather than made from this test
                // thread; returning at once lets the pending tool call carry on by itself.
                SwingUtilities.invokeLater(button.get()::doClick);
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with " + buttonLabel);
    }

    /** True while no dialog is showing. */
    public static boolean noDialog() {
        return Arrays.stream(Window.getWindows()).noneMatch(window -> window instanceof JDialog && window.isShowing());
    }

    /**
     * Depth-first search through nested containers, first match wins; the label must equal the
     * button text exactly, case included.
     */
    private static Optional<AbstractButton> find(java.awt.Component component, String label) {
        if (component instanceof AbstractButton button && label.equals(button.getText())) {
            return Optional.of(button);
        }
        if (component instanceof java.awt.Container container) {
            for (java.awt.Component child : container.getComponents()) {
                Optional<AbstractButton> found = find(child, label);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }
}
