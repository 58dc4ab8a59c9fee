/*
 * Shared setup for the Jira tests. A static block points the JVM's name resolution at a temporary
 * hosts file, and startJira launches the local Jira server on fixed user, client and issue data.
 * enterCredentials then fills and applies the settings page, and Page.testConnection reads back
 * the status it shows. The server lives in a static field and is stopped once after each test
 * class. labels and fields walk the Swing tree depth-first, so field order follows the order of
 * the components on the page.
 */
package de.renmetix.setplugin.jira;

import idehost.HostFixture;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;

import standin.JiraServer;
import standin.StandIns;

/**
 * The plugin in the host example with the Jira stand-in on port 443, reached as jira.example and
 * sso.example through a hosts file, and credentials entered on the "Jira-Zugriff" page.
 */
abstract class JiraFixture extends HostFixture {
    static {
        try {
            Path hosts = Files.createTempFile("hosts", "");
            Files.writeString(hosts, "127.0.0.1 localhost jira.example sso.example\n");
            // The JDK only honors this property if it is set before its name service is first
            // used, hence the static initializer; both host names then resolve to loopback.
            System.setProperty("jdk.net.hosts.file", hosts.toString());
        } catch (Exception exception) {
            // A failure here aborts class loading, so every subclass test fails instead of running
            // against host names that cannot be resolved.
            throw new ExceptionInInitializerError(exception);
        }
    }

    /**
     * SET-1 carries a reporter self link, an issue link and one attachment of size 5; PSY-7 sits
     * in its own project, and the user and client values are the ones JiraConnectionTest treats as
     * correct.
     */
    static final String DATA = """
            {"user": {"name": "dev", "password": "pw", "displayName": "Dev"},
             "client": {"id": "cid", "secret": "csecret"},
             "issues": [
              {"key": "SET-1", "fields": {"summary": "Login fails", "updated": "2026-01-03", "project": {"key": "SET"},
                "status": {"name": "Open"}, "issuetype": {"name": "Bug"}, "reporter": {"name": "dev", "self": "https://jira.example/u"},
                "issuelinks": [{"outwardIssue": {"key": "SET-2", "fields": {"summary": "x"}}}],
                "attachment": [{"id": "10001", "filename": "log.txt", "size": 5, "mimeType": "text/plain",
                  "content": "https://jira.example/secure/attachment/10001/log.txt"}]}},
              {"key": "SET-2", "fields": {"summary": "Login audit", "updated": "2026-01-02", "project": {"key": "SET"},
                "status": {"name": "Done"}, "issuetype": {"name": "Task"}}},
              {"key": "PSY-7", "fields": {"summary": "Therapy plan", "updated": "2026-01-01", "project": {"key": "PSY"},
                "status": {"name": "Open"}, "issuetype": {"name": "Task"}}}],
             "attachments": {"10001": "log.txt"}}
            """;
    static JiraServer jira;

    static void startJira(boolean jumpServer) throws Exception {
        // The server listens on 443 with the PKCS#12 keystore from the certificate folder under
        // home, so the plugin reaches it over https.
        Path certs = StandIns.certificates(home.resolve("certs"));
        // These five bytes are what the attachment download is expected to save, matching size 5
        // in DATA.
        Files.writeString(home.resolve("log.txt"), "hello");
        // The issue data is written to a file in home and handed to the server as that path.
        jira = JiraServer.start(443, certs.resolve("standin.p12"), "changeit",
                Files.writeString(home.resolve("jira.json"), DATA), jumpServer);
    }

    @AfterAll
    static void stopJira() {
        // jira stays null when startJira never ran, for example when a BeforeAll assumption
        // aborted first.
        if (jira != null) {
            jira.stop();
        }
    }

    /** Opens the "Jira-Zugriff" page, types the values into its fields in order and applies. */
    static Page enterCredentials(boolean jumpServer, String... values) throws Exception {
        // The jump-server flag goes into the stored settings before the page is built and reset.
        JiraSettings.getInstance().useJumpServer = jumpServer;
        JiraSettingsConfigurable page = new JiraSettingsConfigurable();
        Component[] component = new Component[1];
        // Creating the component, resetting and typing all run in one invokeAndWait on the event
        // thread; reset comes before typing so the stored values do not overwrite the typed ones.
        SwingUtilities.invokeAndWait(() -> {
            component[0] = page.createComponent();
            List<JTextField> fields = fields(component[0]);
            page.reset();
            // Values fill text fields by position, so two values fill only the first two fields
            // and leave the rest as reset set them.
            for (int i = 0; i < values.length; i++) {
                fields.get(i).setText(values[i]);
            }
        });
        // Apply waits until the stored credentials have been loaded.
        eventually(() -> SwingUtilities.invokeAndWait(() -> {
            try {
                page.apply();
            } catch (Exception exception) {
                // apply declares a checked exception, which the Runnable cannot throw, so it is
                // rethrown unchecked.
                throw new IllegalStateException(exception);
            }
        }));
        return new Page(page, component[0]);
    }

    record Page(JiraSettingsConfigurable configurable, Component component) {
        /** Runs "Verbindung prüfen" and returns the status it shows. */
        String testConnection() throws Exception {
            // Waits for the background check, then an empty invokeAndWait lets any status update
            // already queued on the event thread run before the labels are read.
            configurable.testConnectionAsync().get();
            SwingUtilities.invokeAndWait(() -> { });
            // The first label starting with "Verbindung" is taken as the status; an empty string
            // means none was shown.
            return labels(component).stream().filter(text -> text.startsWith("Verbindung")).findFirst().orElse("");
        }
    }

    /**
     * Collects label texts depth-first; a JLabel's own children are not searched.
     */
    static List<String> labels(Component component) {
        List<String> labels = new ArrayList<>();
        if (component instanceof JLabel label) {
            labels.add(label.getText());
        } else if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                labels.addAll(labels(child));
            }
        }
        return labels;
    }

    /**
     * Same walk as labels but for text fields, giving them in on-screen component order.
     */
    static List<JTextField> fields(Component component) {
        List<JTextField> fields = new ArrayList<>();
        if (component instanceof JTextField field) {
            fields.add(field);
        } else if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                fields.addAll(fields(child));
            }
        }
        return fields;
    }
}
