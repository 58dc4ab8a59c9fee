/*
 * Runs an embedded Javalin HTTP server for MCP JSON-RPC. POST /mcp passes the body to the protocol
 * handler and returns its response. SSE clients on /mcp/stream/{sessionId} receive a summary of
 * each request and a copy of each response for their session. Each start creates a fresh
 * StreamRegistry, so a restart drops every subscription. start, stop and restart are synchronized.
 * app and activeConfig are volatile, so isRunning and getActiveConfig can read them without the
 * lock. When a token is configured, both MCP routes require it; /health never does.
 */
package de.renmetix.setplugin.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.renmetix.setplugin.logging.AppLogger;

import io.javalin.Javalin;
import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;
import io.javalin.http.sse.SseClient;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public final class StandaloneMcpHttpServerController {

    private static final AppLogger LOG = AppLogger.getInstance(StandaloneMcpHttpServerController.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final StandaloneMcpProtocolHandler protocolHandler;
    private volatile Javalin app;
    private volatile StandaloneMcpHttpServerConfig activeConfig;

    public StandaloneMcpHttpServerController(@NotNull StandaloneMcpProtocolHandler protocolHandler) {
        this.protocolHandler = protocolHandler;
    }

    /**
     * The fields are set only after server.start returns, so a failed bind leaves the controller
     * stopped and startable again.
     */
    public synchronized void start(@NotNull StandaloneMcpHttpServerConfig config) {
        if (app != null) {
            throw new IllegalStateException("MCP-Server läuft bereits.");
        }
        StreamRegistry registry = new StreamRegistry();
        Javalin server = Javalin.create(javalinConfig -> {
            javalinConfig.startup.showJavalinBanner = false;
            javalinConfig.http.defaultContentType = "application/json";
            registerRoutes(javalinConfig.routes, registry, config);
        });
        server.start(config.host(), config.port());
        app = server;
        activeConfig = config;
        LOG.info("MCP-Server gestartet auf " + config.host() + ":" + config.port());
    }

    /**
     * The finally block clears both fields even if server.stop throws, so a later start is not
     * blocked by the running check.
     */
    public synchronized void stop() {
        Javalin server = app;
        if (server == null) {
            return;
        }
        try {
            server.stop();
            LOG.info("MCP-Server gestoppt.");
        } finally {
            app = null;
            activeConfig = null;
        }
    }

    /**
     * Holding the lock across both calls keeps another thread from starting a server between stop
     * and start. The nested synchronized calls re-enter the same monitor.
     */
    public synchronized void restart(@NotNull StandaloneMcpHttpServerConfig config) {
        stop();
        start(config);
    }

    public boolean isRunning() {
        return app != null;
    }

    public StandaloneMcpHttpServerConfig getActiveConfig() {
        return activeConfig;
    }

    private void registerRoutes(RoutesConfig routes, StreamRegistry registry, StandaloneMcpHttpServerConfig config) {
        routes.get("/health", ctx -> ctx.json(Map.of("status", "ok", "running", true)));
        routes.sse("/mcp/stream/{sessionId}", client -> {
            // isUnauthorized has already set the 401 status and body, so the stream is only closed
            // here.
            if (isUnauthorized(client.ctx(), config.authToken())) {
                client.close();
                return;
            }
            String sessionId = client.ctx().pathParam("sessionId");
            registry.add(sessionId, client);
            client.sendEvent("connected", "{\"sessionId\":\"" + escapeJson(sessionId) + "\"}");
            // Removing the client on close keeps send from writing to disconnected streams.
            client.onClose(() -> registry.remove(sessionId, client));
            // keepAlive keeps the SSE connection open after this handler returns.
            client.keepAlive();
        });
        routes.post("/mcp", ctx -> {
            if (isUnauthorized(ctx, config.authToken())) {
                return;
            }
            try {
                Map<String, Object> request = protocolHandler.parseRequest(ctx.body());
                String sessionId = resolveSessionId(request, ctx);
                // The request event is streamed before handling, so listeners see it even when
                // handling fails.
                registry.send(sessionId, "request", MAPPER.writeValueAsString(createStreamRequestEvent(sessionId, request)));
                Map<String, Object> response = protocolHandler.handleRequest(request);
                // An empty map marks a notification, which is answered with 204 and nothing is
                // streamed.
                if (!response.isEmpty()) {
                    ctx.json(response);
                    registry.send(sessionId, "response", MAPPER.writeValueAsString(response));
                } else {
                    ctx.status(204);
                }
            } catch (IOException exception) {
                LOG.warn("Ungültige MCP-HTTP-Anfrage", exception);
                ctx.status(400).json(Map.of(
                        "jsonrpc",
                        "2.0",
                        "error",
                        Map.of("code", -32700, "message", "Ungültiges JSON")
                ));
            } catch (RuntimeException exception) {
                LOG.warn("Fehler bei MCP-HTTP-Verarbeitung", exception);
                ctx.status(500).json(Map.of(
                        "jsonrpc",
                        "2.0",
                        "error",
                        Map.of("code", -32603, "message", StandaloneMcpProtocolHandler.safeMessage(exception))
                ));
            }
        });
    }

    /**
     * Returns false when no token is configured. Otherwise the header must equal "Bearer " plus
     * the token exactly, case included. On a mismatch the method writes the 401 response itself,
     * so callers only return.
     */
    private static boolean isUnauthorized(Context context, String authToken) {
        if (authToken == null || authToken.isBlank()) {
            return false;
        }
        String authorization = context.header("Authorization");
        String expected = "Bearer " + authToken;
        if (expected.equals(authorization)) {
            return false;
        }
        context.status(401).json(Map.of("error", "unauthorized"));
        return true;
    }

    @NotNull
    private static String resolveSessionId(Map<String, Object> request, Context context) {
        String fromHeader = context.header("mcp-session-id");
        if (fromHeader != null && !fromHeader.isBlank()) {
            return fromHeader;
        }
        Map<String, Object> params = StandaloneMcpProtocolHandler.asObjectMap(request.get("params"));
        Object sessionId = params.get("sessionId");
        if (sessionId instanceof String sessionIdString && !sessionIdString.isBlank()) {
            return sessionIdString;
        }
        Object requestId = request.get("id");
        if (requestId == null) {
            return "default";
        }
        return String.valueOf(requestId);
    }

    @NotNull
    private static Map<String, Object> createStreamRequestEvent(@NotNull String sessionId,
            @NotNull Map<String, Object> request) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("sessionId", sessionId);
        event.put("method", request.getOrDefault("method", ""));
        Object id = request.get("id");
        if (id != null) {
            event.put("id", id);
        }
        return event;
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
     * Example: a"b becomes a\"b.
     */
    private static String escapeJson(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A null or blank authToken disables authentication on every route.
     */
    public record StandaloneMcpHttpServerConfig(String host, int port, String authToken) {
    }

    /**
     * Copy-on-write lists let send iterate over a snapshot while clients are added or removed
     * concurrently.
     */
    private static final class StreamRegistry {
        private final ConcurrentHashMap<String, CopyOnWriteArrayList<SseClient>> clientsBySession = new ConcurrentHashMap<>();

        void add(String sessionId, SseClient client) {
            clientsBySession.computeIfAbsent(sessionId, ignored -> new CopyOnWriteArrayList<>()).add(client);
        }

        void remove(String sessionId, SseClient client) {
            // Atomic with add, so a client that joins meanwhile is not dropped with an emptied list.
            clientsBySession.computeIfPresent(sessionId, (ignored, clients) -> {
                clients.remove(client);
                return clients.isEmpty() ? null : clients;
            });
        }

        /**
         * A client whose send throws is removed, and the loop continues over its snapshot with the
         * remaining clients.
         */
        void send(String sessionId, String event, String payload) {
            List<SseClient> clients = clientsBySession.get(sessionId);
            if (clients == null || clients.isEmpty()) {
                return;
            }
            for (SseClient client : clients) {
                try {
                    client.sendEvent(event, payload);
                } catch (RuntimeException ignored) {
                    remove(sessionId, client);
                }
            }
        }
    }
}
