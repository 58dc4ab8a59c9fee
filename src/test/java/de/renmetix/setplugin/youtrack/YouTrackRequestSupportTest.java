/*
 * Checks the base URL rules of YouTrackRequestSupport and its getJson call against a JDK
 * HttpServer on loopback. A blank base URL normalizes to null, surrounding spaces and trailing
 * slashes are removed, and only https URLs without user info, query or fragment count as valid.
 * getJson must send the token as a Bearer header and keep a rejected token out of the error
 * message.
 */
package de.renmetix.setplugin.youtrack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class YouTrackRequestSupportTest {

    @Test
    void baseUrlRules() {
        assertNull(YouTrackRequestSupport.normalizeBaseUrl("  "));
        assertEquals("https://yt.example/youtrack",
                YouTrackRequestSupport.normalizeBaseUrl(" https://yt.example/youtrack// "));
        assertTrue(YouTrackRequestSupport.isValidBaseUrl("https://yt.example/youtrack"));
        assertFalse(YouTrackRequestSupport.isValidBaseUrl(null));
        // Plain http is not valid as a base URL.
        assertFalse(YouTrackRequestSupport.isValidBaseUrl("http://yt.example"));
        assertFalse(YouTrackRequestSupport.isValidBaseUrl("https://user:pw@yt.example"));
        assertFalse(YouTrackRequestSupport.isValidBaseUrl("https://yt.example?x=1"));
        assertFalse(YouTrackRequestSupport.isValidBaseUrl("https://yt.example#top"));
    }

    @Test
    void getJsonSendsTheTokenAndHidesItInErrors() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact header "Bearer secret-token" counts as authorized.
            boolean authorized = "Bearer secret-token".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = "{\"login\":\"me\"}".getBytes(StandardCharsets.UTF_8);
            // The same body is sent with 401, so the test shows that getJson fails on the status
            // and not on the body.
            exchange.sendResponseHeaders(authorized ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/users/me";
            // On 200 the body is returned as it is.
            assertEquals("{\"login\":\"me\"}", YouTrackRequestSupport.getJson(url, "secret-token"));
            IOException failure = assertThrows(IOException.class, () -> YouTrackRequestSupport.getJson(url, "wrong-token"));
            assertFalse(failure.getMessage().contains("wrong-token"));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
