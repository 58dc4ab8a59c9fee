/*
 * Keeps the plugin's application-wide settings as a platform persistent state component whose
 * public fields are the stored values. On load the platform hands in a deserialized copy, whose
 * fields are copied onto this singleton. Then any plain-text YouTrack token is moved to the secure
 * store, and the stored settings version is raised to the current plugin version, resetting the
 * knowledge-base directories first when no usable version was stored. When nothing was stored, the
 * current version is recorded instead, so the next load runs no migration. getState hands back
 * this instance, so whatever other code writes into the fields is what gets saved.
 */
package de.renmetix.setplugin.settings.intellij;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.util.xmlb.XmlSerializerUtil;

import de.renmetix.setplugin.settings.common.AppSettingsSnapshot;
import de.renmetix.setplugin.settings.common.OpenCodePaths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persisted as component "de.renmetix.setplugin.settings.AppSettingsState" in SETPluginSettings.xml.
 * The platform serializer writes the public fields, so renaming a field changes its stored key.
 */
@State(
        name = "de.renmetix.setplugin.settings.AppSettingsState",
        storages = @Storage("SETPluginSettings.xml")
)
public class AppSettingsState implements PersistentStateComponent<AppSettingsState> {
    private static final String PLUGIN_ID = "de.renmetix.setplugin";

    /**
     * Holds major.minor.patch after every load; a blank or unparseable value marks settings that
     * predate versioning.
     */
    public String settingsVersion = "";
    public String youTrackUrl = "";
    public String nodeExecutablePath = "";
    public String knowledgeBaseDirectories = OpenCodePaths.defaultKnowledgeBaseDirectories();
    public int knowledgeIndexCooldownMinutes = AppSettingsSnapshot.DEFAULT_KNOWLEDGE_INDEX_COOLDOWN_MINUTES;
    public String allowedReadPaths = "";
    public String deniedReadPaths = "";
    public boolean syncIntellijMcpUrlToFile = true;
    public String intellijMcpUrlSyncFilePath = OpenCodePaths.defaultIntellijMcpUrlSyncFilePath();
    public boolean syncIntellijMcpUrlToJson = false;
    public String intellijMcpUrlSyncJsonFilePath = "";
    public String intellijMcpUrlSyncJsonAttributePath = "";

    /**
     * Only filled when an old settings file still holds the token in plain text; loadState always
     * leaves it empty again.
     */
    public String youTrackApiToken = "";

    public static AppSettingsState getInstance() {
        return ApplicationManager.getApplication().getService(AppSettingsState.class);
    }

    @Nullable
    @Override
    public AppSettingsState getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull AppSettingsState state) {
        // Copying must come first, because both migrations below read the just-loaded fields
        // rather than the defaults.
        XmlSerializerUtil.copyBean(state, this);
        // Runs before the version migration, so the token is cleared even on loads that need no
        // other change.
        migrateLegacySecrets();
        migratePersistedSettings(resolveCurrentPluginVersion());
    }

    @Override
    public void noStateLoaded() {
        // Nothing stored yet: these are current settings, so the next load does not migrate them.
        settingsVersion = SettingsVersion.parse(resolveCurrentPluginVersion()).toString();
    }

    /**
     * Any stored version that parses to 0.0.0 counts as unversioned, including null, blank and
     * "unknown". Any other version is only rewritten: a stored "1.2" with a current "1.3.0-beta"
     * becomes "1.3.0".
     */
    void migratePersistedSettings(@NotNull String currentVersion) {
        String persistedVersion = settingsVersion == null ? "" : settingsVersion.trim();
        SettingsVersion fromVersion = SettingsVersion.parse(persistedVersion);
        SettingsVersion targetVersion = SettingsVersion.parse(currentVersion);

        if (fromVersion.compareTo(SettingsVersion.ZERO) == 0) {
            migrateFromUnversionedSettings();
        }

        settingsVersion = targetVersion.toString();
    }

    /**
     * Overwrites whatever directory list was stored with the current default.
     */
    private void migrateFromUnversionedSettings() {
        knowledgeBaseDirectories = OpenCodePaths.defaultKnowledgeBaseDirectories();
    }

    @NotNull
    private static String resolveCurrentPluginVersion() {
        IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId(PLUGIN_ID));
        if (plugin == null || plugin.getVersion() == null || plugin.getVersion().isBlank()) {
            // This marker parses to 0.0.0, so a version recorded while the descriptor is missing
            // counts as unversioned on the next load.
            return "unknown";
        }
        return plugin.getVersion();
    }

    /**
     * Three-part numeric version ordered by major, then minor, then patch; missing or unreadable
     * parts become 0.
     */
    record SettingsVersion(int major, int minor, int patch) implements Comparable<SettingsVersion> {
        static final SettingsVersion ZERO = new SettingsVersion(0, 0, 0);

        @NotNull
        static SettingsVersion parse(@Nullable String rawVersion) {
            if (rawVersion == null || rawVersion.isBlank()) {
                return ZERO;
            }

            // Drops pre-release and build suffixes: "1.4.2-beta+7" keeps "1.4.2", giving 1.4.2,
            // and "2.10" gives 2.10.0.
            String normalized = rawVersion.trim().split("[-+]")[0];
            String[] parts = normalized.split("\\.");
            return new SettingsVersion(
                    parsePart(parts, 0),
                    parsePart(parts, 1),
                    parsePart(parts, 2)
            );
        }

        private static int parsePart(String[] parts, int index) {
            if (index >= parts.length) {
                return 0;
            }
            try {
                // Keeps only a part's leading digits, so "12rc" gives 12. A part that starts with
                // a non-digit leaves an empty string, which parseInt rejects, and digits too large
                // for an int are rejected too; both cases yield 0.
                return Integer.parseInt(parts[index].replaceAll("\\D.*", ""));
            } catch (NumberFormatException exception) {
                return 0;
            }
        }

        @Override
        public int compareTo(@NotNull SettingsVersion other) {
            int majorCompare = Integer.compare(major, other.major);
            if (majorCompare != 0) {
                return majorCompare;
            }

            int minorCompare = Integer.compare(minor, other.minor);
            if (minorCompare != 0) {
                return minorCompare;
            }

            return Integer.compare(patch, other.patch);
        }

        @Override
        @NotNull
        public String toString() {
            return major + "." + minor + "." + patch;
        }
    }

    public void migrateLegacySecrets() {
        // The secure store wins when both hold a token; the plain value is copied only when the
        // store's token is blank.
        if (!youTrackApiToken.isBlank() && SecureSettingsStore.getYouTrackApiToken().isBlank()) {
            SecureSettingsStore.setYouTrackApiToken(youTrackApiToken);
        }
        // Cleared in every case, so the next save stores no token in the XML file.
        youTrackApiToken = "";
    }
}
