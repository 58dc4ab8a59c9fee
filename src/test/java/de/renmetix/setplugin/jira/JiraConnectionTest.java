/*
 * Checks the Jira settings page's connection test with the jump server on. The correct user
 * password and client secret succeed, while a wrong password or a wrong client secret each produce
 * a failure message.
 */
package de.renmetix.setplugin.jira;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** "Verbindung prüfen" on the "Jira-Zugriff" page against the stand-in, with the jump server. */
class JiraConnectionTest extends JiraFixture {

    @Test
    void connectionTestChecksPasswordAndClientSecret() throws Exception {
        startJira(true);
        assertEquals("Verbindung erfolgreich.", enterCredentials(true, "dev", "pw", "cid", "csecret").testConnection());
        assertTrue(enterCredentials(true, "dev", "wrong", "cid", "csecret").testConnection()
                .startsWith("Verbindung fehlgeschlagen"));
        assertTrue(enterCredentials(true, "dev", "pw", "cid", "other").testConnection()
                .startsWith("Verbindung fehlgeschlagen"));
    }
}
