/*
 * Persistence contract for settings snapshots and, through separate methods, the YouTrack API
 * token. Every load and save may throw IOException.
 */
package de.renmetix.setplugin.settings.common;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface AppSettingsStorageBackend {
    @NotNull
    AppSettingsSnapshot loadSettings() throws IOException;

    void saveSettings(@NotNull AppSettingsSnapshot settings) throws IOException;

    @NotNull
    String loadYouTrackApiToken() throws IOException;

    void saveYouTrackApiToken(@NotNull String apiToken) throws IOException;
}
