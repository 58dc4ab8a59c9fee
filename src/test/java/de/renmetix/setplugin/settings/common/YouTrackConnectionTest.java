/*
 * Checks AppSettingsComponent.performTokenTest against a local YouTrackServer over HTTPS: the
 * token the server accepts gives a non-null result, and any other token an IllegalStateException
 * whose message leaves that token out.
 */
package de.renmetix.setplugin.settings.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.StandIns;
import standin.YouTrackServer;

/** "Verbindung prüfen" on the YouTrack settings against the YouTrack stand-in. */
class YouTrackConnectionTest {

    @Test
    void tokenTestAcceptsTheRightTokenOnly() throws Exception {
        Path dir = Files.createTempDirectory("youtrack");
        // The certificates are written into the same temp directory, from which the server loads
        // standin.p12.
        StandIns.certificates(dir);
        YouTrackServer youTrack = YouTrackServer.start(0, dir.resolve("standin.p12"), "changeit", "right",
                Files.writeString(dir.resolve("data.json"), "{\"user\":{\"id\":\"1-1\",\"login\":\"dev\"},\"issues\":[]}"));
        try {
            String url = "https://127.0.0.1:" + youTrack.port();
            assertNotNull(AppSettingsComponent.performTokenTest(url, "right"));
            IllegalStateException failure =
                    assertThrows(IllegalStateException.class, () -> AppSettingsComponent.performTokenTest(url, "wrong"));
            // The rejected token must not appear in the error text.
            assertFalse(failure.getMessage().contains("wrong"));
        } finally {
            youTrack.stop();
        }
    }
}
