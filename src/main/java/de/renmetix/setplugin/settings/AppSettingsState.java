/*
 * Holds application-level settings that the platform serializes to SETPluginSettings.xml, with the
 * instance serving as its own state. On load, the read values are copied onto the service instance
 * and any token found in the XML is moved into the credential store and cleared. Path defaults
 * come from OpenCodePaths and are empty when no user home directory resolves.
 */
package de.renmetix.setplugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supports storing the application settings in a persistent way.
 * The {@link State} and {@link Storage} annotations define the name of the data and the file name where
 * these persistent application settings are stored.
 */
@State(
        name = "de.renmetix.setplugin.settings.AppSettingsState",
        storages = @Storage("SETPluginSettings.xml")
)
public class AppSettingsState implements PersistentStateComponent<AppSettingsState> {

    public String youTrackUrl = "";
    public String nodeExecutablePath = "";
    public String knowledgeBaseDirectories = OpenCodePaths.defaultKnowledgeBaseDirectories();
    public boolean syncIntellijMcpUrlToFile = true;
    public String intellijMcpUrlSyncFilePath = OpenCodePaths.defaultIntellijMcpUrlSyncFilePath();
    public boolean syncIntellijMcpUrlToJson = false;
    public String intellijMcpUrlSyncJsonFilePath = "";
    public String intellijMcpUrlSyncJsonAttributePath = "";
    /**
     * Plain-text token read from the XML; loadState moves it to the credential store and leaves it
     * empty.
     */
    public String youTrackApiToken = "";

    public static AppSettingsState getInstance() {
        return ApplicationManager.getApplication().getService(AppSettingsState.class);
    }

    @Override
    public @Nullable AppSettingsState getState() {
        // Returning this means the platform serializes the live public fields directly.
        return this;
    }

    @Override
    public void loadState(@NotNull AppSettingsState state) {
        // copyBean copies the deserialized values onto this instance, so the object returned by
        // getInstance stays the same.
        XmlSerializerUtil.copyBean(state, this);
        migrateLegacySecrets();
    }

    public void migrateLegacySecrets() {
        // An existing stored token is never overwritten; the XML value is copied only when the
        // store is blank, and the field is cleared either way.
        if (!youTrackApiToken.isBlank() && SecureSettingsStore.getYouTrackApiToken().isBlank()) {
            SecureSettingsStore.setYouTrackApiToken(youTrackApiToken);
        }
        youTrackApiToken = "";
    }

}
