/*
 * Mirrors the IntelliJ MCP server's stream URL into up to two configured targets: a text file
 * holding only the URL, and one attribute in an existing JSON file. A coroutine watches the MCP
 * server service's internal state flow, read by reflection. On each emission it re-reads the
 * settings and the current URL, skips work when nothing is enabled or nothing changed since the
 * last successful write, and otherwise writes the targets. requestSync starts the watcher before
 * syncing.
 */
package de.renmetix.setplugin.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intellij.mcpserver.impl.McpServerService;
import com.intellij.mcpserver.impl.util.network.McpServerConnectionAddressProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

import de.renmetix.setplugin.logging.AppLogger;
import de.renmetix.setplugin.settings.common.OpenCodePaths;
import de.renmetix.setplugin.settings.intellij.AppSettingsState;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import kotlin.Unit;

import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exportiert die aktuelle IntelliJ-MCP-Stream-URL bei Server-Aenderungen in explizit konfigurierte Dateien.
 */
@Service
public final class IntellijMcpUrlSyncService {
    private static final AppLogger LOG = AppLogger.getInstance(IntellijMcpUrlSyncService.class);
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    private static final ObjectWriter JSON_WRITER = JSON_MAPPER.writerWithDefaultPrettyPrinter();

    private final McpServerConnectionAddressProvider addressProvider;
    private final Object lock = new Object();

    @Nullable
    private volatile Job syncJob;

    @Nullable
    private volatile SyncState lastSyncState;

    public IntellijMcpUrlSyncService() {
        // Throws IllegalStateException when the address provider service is absent.
        this(requireAddressProvider());
    }

    IntellijMcpUrlSyncService(@NotNull McpServerConnectionAddressProvider addressProvider) {
        this.addressProvider = addressProvider;
    }

    @NotNull
    private static McpServerConnectionAddressProvider requireAddressProvider() {
        McpServerConnectionAddressProvider provider = McpServerConnectionAddressProvider.Companion.getInstanceOrNull();
        if (provider == null) {
            throw new IllegalStateException("McpServerConnectionAddressProvider-Service nicht verf\u00fcgbar");
        }
        return provider;
    }

    /** Startet den Watcher einmalig und synchronisiert sofort den aktuellen Wert. */
    public void ensureStarted() {
        if (syncJob != null) {
            return;
        }

        synchronized (lock) {
            // Re-checked under the lock so two concurrent callers cannot both subscribe. If
            // subscribing throws, syncJob stays null and a later call tries again.
            if (syncJob != null) {
                return;
            }
            syncJob = subscribeToServerChanges();
        }
    }

    /** Erzwingt eine explizite Synchronisation des aktuellen IntelliJ-MCP-Wertes. */
    public void requestSync() {
        ensureStarted();
        // Runs on the calling thread, apart from any run triggered by the flow.
        runSyncSafely();
    }

    @NotNull
    private Job subscribeToServerChanges() {
        McpServerService serverService =
                ApplicationManager.getApplication().getService(McpServerService.class);
        StateFlow<?> serverFlow = extractServerStateFlow(serverService);
        // A StateFlow hands its current value to a new collector first, so a sync follows right
        // after launch. The emitted value is ignored and the URL is read from the address
        // provider. The job runs in the server service's coroutine scope.
        return FlowKt.launchIn(
                FlowKt.onEach(serverFlow, (value, continuation) -> {
                    runSyncSafely();
                    return Unit.INSTANCE;
                }),
                serverService.getCs());
    }

    /**
     * Logs every exception instead of rethrowing, so a failed write cannot end the flow collection
     * or reach the caller of requestSync.
     */
    private void runSyncSafely() {
        try {
            AppSettingsState settings = AppSettingsState.getInstance();
            String currentUrl = addressProvider.getServerStreamUrl();
            SyncTarget target = determineSyncTarget(settings, currentUrl);
            JsonSyncTarget jsonTarget = determineJsonSyncTarget(settings, currentUrl);
            if (target == null && jsonTarget == null) {
                return;
            }

            SyncState syncState = new SyncState(target, jsonTarget);
            // lastSyncState is null before the first write, so equals is false and the first
            // enabled run writes.
            if (syncState.equals(lastSyncState)) {
                return;
            }

            // The text file goes first; if it throws, the JSON target is skipped and lastSyncState
            // keeps its old value, so the next trigger retries both.
            if (target != null) {
                writeSyncTarget(target);
            }
            if (jsonTarget != null) {
                writeJsonSyncTarget(jsonTarget);
            }
            lastSyncState = syncState;
        } catch (Exception exception) {
            LOG.warn("Konnte IntelliJ-MCP-URL nicht synchronisieren", exception);
        }
    }

    static @NotNull StateFlow<?> extractServerStateFlow(@NotNull Object serverService) {
        try {
            // Reads the private field named server. A missing field or a value that is not a
            // StateFlow becomes an IllegalStateException, which ensureStarted does not catch.
            Field serverField = serverService.getClass().getDeclaredField("server");
            serverField.setAccessible(true);
            Object serverFlow = serverField.get(serverService);
            if (serverFlow instanceof StateFlow<?> stateFlow) {
                return stateFlow;
            }
            throw new IllegalStateException("McpServerService.server ist kein StateFlow");
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Konnte McpServerService.server nicht lesen", exception);
        }
    }

    static @Nullable SyncTarget determineSyncTarget(@NotNull AppSettingsState settings, @Nullable String currentUrl) {
        if (!settings.syncIntellijMcpUrlToFile) {
            return null;
        }

        Path targetPath = OpenCodePaths.resolveConfiguredPath(settings.intellijMcpUrlSyncFilePath);
        if (targetPath == null) {
            return null;
        }

        // The URL is trimmed, and a null or blank URL disables the target just like a disabled
        // setting or an unresolvable path.
        String normalizedUrl = currentUrl == null ? "" : currentUrl.trim();
        if (normalizedUrl.isBlank()) {
            return null;
        }

        return new SyncTarget(targetPath, normalizedUrl);
    }

    static void writeSyncTarget(@NotNull SyncTarget target) throws IOException {
        // Missing parent directories are created, and the file is replaced by the bare URL with no
        // trailing newline.
        Path parent = target.path().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.writeString(
                target.path(),
                target.url(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE);
    }

    static @Nullable JsonSyncTarget determineJsonSyncTarget(
            @NotNull AppSettingsState settings, @Nullable String currentUrl) {
        if (!settings.syncIntellijMcpUrlToJson) {
            return null;
        }

        Path targetPath = OpenCodePaths.resolveConfiguredPath(settings.intellijMcpUrlSyncJsonFilePath);
        // Besides the file path, a non-blank attribute path is required; it is stored trimmed.
        if (targetPath == null || settings.intellijMcpUrlSyncJsonAttributePath == null
                || settings.intellijMcpUrlSyncJsonAttributePath.isBlank()) {
            return null;
        }

        String normalizedUrl = currentUrl == null ? "" : currentUrl.trim();
        if (normalizedUrl.isBlank()) {
            return null;
        }

        return new JsonSyncTarget(
                targetPath, settings.intellijMcpUrlSyncJsonAttributePath.trim(), normalizedUrl);
    }

    static void writeJsonSyncTarget(@NotNull JsonSyncTarget target) throws IOException {
        // The file must already exist and parse to a JSON object; nothing is created here.
        JsonNode root = JSON_MAPPER.readTree(target.path().toFile());
        if (!(root instanceof ObjectNode rootObject)) {
            throw new IOException("JSON-Root ist kein Objekt: " + target.path());
        }

        ObjectNode parent = rootObject;
        // The attribute path is dotted: a.b.c walks to root.a, then to b inside it, both of which
        // must already be objects, and sets c to the URL, replacing any earlier value. Segments
        // are trimmed and a leading or inner empty segment is rejected, but split drops trailing
        // empty strings, so a.b. acts like a.b.
        String[] segments = target.attributePath().split("\\.");
        for (int i = 0; i < segments.length - 1; i++) {
            String segment = segments[i].trim();
            if (segment.isEmpty()) {
                throw new IOException("JSON-Attributpfad enth\u00e4lt ein leeres Segment: " + target.attributePath());
            }
            JsonNode child = parent.get(segment);
            if (!(child instanceof ObjectNode childObject)) {
                throw new IOException("JSON-Attributpfad existiert nicht als Objekt: " + segment);
            }
            parent = childObject;
        }
        String leaf = segments[segments.length - 1].trim();
        if (leaf.isEmpty()) {
            throw new IOException("JSON-Attributpfad enth\u00e4lt ein leeres Segment: " + target.attributePath());
        }
        parent.put(leaf, target.url());
        // The whole document is rewritten pretty-printed, so the file's earlier formatting is
        // lost.
        JSON_WRITER.writeValue(target.path().toFile(), rootObject);
    }

    record SyncTarget(@NotNull Path path, @NotNull String url) {}

    record JsonSyncTarget(@NotNull Path path, @NotNull String attributePath, @NotNull String url) {}

    record SyncState(@Nullable SyncTarget fileTarget, @Nullable JsonSyncTarget jsonTarget) {}
}
