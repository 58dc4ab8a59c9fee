/*
 * Wires the standalone runtime: loads the settings backend from its default location, hands an
 * application environment with a knowledge index service to
 * ApplicationEnvironmentProvider.initializeIfAbsent, and builds the tool manager on the same
 * backend and the index directory under the user's home.
 */
package de.renmetix.setplugin.mcp;

import de.renmetix.setplugin.settings.common.ApplicationEnvironmentProvider;
import de.renmetix.setplugin.settings.standalone.StandaloneAppSettingsStorageBackend;
import de.renmetix.setplugin.settings.standalone.StandaloneApplicationEnvironment;
import de.renmetix.setplugin.settings.standalone.StandaloneKnowledgeIndexService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Initialisiert die gemeinsame Laufzeit für den eigenständigen MCP-Server.
 */
public final class StandaloneRuntimeBootstrap {

    private StandaloneRuntimeBootstrap() {
    }

    /**
     * Initialisiert {@link ApplicationEnvironmentProvider} und liefert einen Tool-Manager.
     */
    public static StandaloneMcpToolManager createToolManager() {
        StandaloneAppSettingsStorageBackend storageBackend = StandaloneAppSettingsStorageBackend.fromDefaultLocation();
        Path indexDirectory = Path.of(System.getProperty("user.home"),
                ".set-plugin",
                "mcp-server",
                "kb-index");
        // The index service is created before the manager yet must reset the manager's cooldown;
        // this reference breaks that cycle, and a callback arriving before the set below does
        // nothing.
        AtomicReference<StandaloneMcpToolManager> toolManager = new AtomicReference<>();
        ApplicationEnvironmentProvider.initializeIfAbsent(
                new StandaloneApplicationEnvironment(
                        storageBackend,
                        new StandaloneKnowledgeIndexService(indexDirectory, () -> {
                            StandaloneMcpToolManager manager = toolManager.get();
                            if (manager != null) {
                                manager.resetKnowledgeIndexCooldown();
                            }
                        })));
        StandaloneMcpToolManager manager = new StandaloneMcpToolManager(storageBackend, indexDirectory, () -> {
            try {
                // Reread on every tool lookup; if the server settings cannot be read, the empty
                // set leaves every tool enabled.
                return storageBackend.loadMcpServerSettings().disabledTools;
            } catch (IOException exception) {
                return Collections.emptySet();
            }
        });
        // Set only after construction, so from here on the reset callback reaches the manager.
        toolManager.set(manager);
        return manager;
    }
}
