/*
 * Maps field by field between the platform-persisted settings singleton and the platform-neutral
 * settings snapshot, and routes the YouTrack token through the secure store instead of the XML
 * state. loadSettings returns a fresh snapshot, so edits to it reach the state only when
 * saveSettings copies them back. Saving only updates the singleton's fields, which the platform
 * persists on its own schedule. A new setting has to be added to both copies here, as well as to
 * the state class and the snapshot, or it quietly keeps its default.
 */
package de.renmetix.setplugin.settings.intellij;

import de.renmetix.setplugin.settings.common.AppSettingsSnapshot;
import de.renmetix.setplugin.settings.common.AppSettingsStorageBackend;

import org.jetbrains.annotations.NotNull;

public final class IntellijAppSettingsStorageBackend implements AppSettingsStorageBackend {
    @Override
    public @NotNull AppSettingsSnapshot loadSettings() {
        AppSettingsState state = AppSettingsState.getInstance();
        AppSettingsSnapshot settings = new AppSettingsSnapshot();
        // The version is copied in both directions, so a save replaces the value set during load
        // migration with whatever the snapshot carries.
        settings.settingsVersion = state.settingsVersion;
        settings.youTrackUrl = state.youTrackUrl;
        settings.nodeExecutablePath = state.nodeExecutablePath;
        settings.knowledgeBaseDirectories = state.knowledgeBaseDirectories;
        settings.knowledgeIndexCooldownMinutes = state.knowledgeIndexCooldownMinutes;
        settings.allowedReadPaths = state.allowedReadPaths;
        settings.deniedReadPaths = state.deniedReadPaths;
        settings.syncIntellijMcpUrlToFile = state.syncIntellijMcpUrlToFile;
        settings.intellijMcpUrlSyncFilePath = state.intellijMcpUrlSyncFilePath;
        settings.syncIntellijMcpUrlToJson = state.syncIntellijMcpUrlToJson;
        settings.intellijMcpUrlSyncJsonFilePath = state.intellijMcpUrlSyncJsonFilePath;
        settings.intellijMcpUrlSyncJsonAttributePath = state.intellijMcpUrlSyncJsonAttributePath;
        return settings;
    }

    @Override
    public void saveSettings(@NotNull AppSettingsSnapshot settings) {
        AppSettingsState state = AppSettingsState.getInstance();
        state.settingsVersion = settings.settingsVersion;
        state.youTrackUrl = settings.youTrackUrl;
        state.nodeExecutablePath = settings.nodeExecutablePath;
        state.knowledgeBaseDirectories = settings.knowledgeBaseDirectories;
        state.knowledgeIndexCooldownMinutes = settings.knowledgeIndexCooldownMinutes;
        state.allowedReadPaths = settings.allowedReadPaths;
        state.deniedReadPaths = settings.deniedReadPaths;
        state.syncIntellijMcpUrlToFile = settings.syncIntellijMcpUrlToFile;
        state.intellijMcpUrlSyncFilePath = settings.intellijMcpUrlSyncFilePath;
        state.syncIntellijMcpUrlToJson = settings.syncIntellijMcpUrlToJson;
        state.intellijMcpUrlSyncJsonFilePath = settings.intellijMcpUrlSyncJsonFilePath;
        state.intellijMcpUrlSyncJsonAttributePath = settings.intellijMcpUrlSyncJsonAttributePath;
    }

    @Override
    public @NotNull String loadYouTrackApiToken() {
        // The token never travels in the snapshot; callers load and save it separately through
        // these two methods.
        return SecureSettingsStore.getYouTrackApiToken();
    }

    @Override
    public void saveYouTrackApiToken(@NotNull String value) {
        SecureSettingsStore.setYouTrackApiToken(value);
    }
}
