/*
 * Reuses AppSettingsConfigurable unchanged, passing only true to its constructor.
 */
package de.renmetix.setplugin.settings.intellij;

public final class YouTrackSettingsConfigurable extends AppSettingsConfigurable {

    public YouTrackSettingsConfigurable() {
        super(true);
    }
}
