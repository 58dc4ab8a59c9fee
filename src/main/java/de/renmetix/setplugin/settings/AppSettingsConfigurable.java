/*
 * Connects the settings panel to the persisted plugin settings and to the secure credential store.
 * Plain fields are compared with, copied into and copied back from the shared AppSettingsState
 * instance. The YouTrack API token instead uses a local baseline that an asynchronous read of the
 * credential store fills in. reset needs the panel from createComponent, since it writes into it
 * and starts that read, and disposeUIResources makes any read still in flight ignore its result.
 * apply writes the values and then asks the URL sync service to sync.
 */
package de.renmetix.setplugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;

import de.renmetix.setplugin.mcp.IntellijMcpUrlSyncService;

import java.util.concurrent.CompletableFuture;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * Provides controller functionality for application settings.
 */
public class AppSettingsConfigurable implements Configurable {

    /**
     * Set by createComponent and cleared by disposeUIResources; isModified, apply and reset use it
     * without a null check, so they rely on the panel existing.
     */
    private AppSettingsComponent mySettingsComponent;

    /**
     * Last token known from the credential store, used as the baseline for the token field; it
     * stays empty until the first asynchronous read finishes.
     */
    private String storedYouTrackApiToken = "";
    /**
     * Incremented on every read request and on disposal; a finished read only takes effect while
     * its captured id still equals this, so only the newest read for the current panel counts.
     */
    private int secretsLoadRequestId;

    @Nls(capitalization = Nls.Capitalization.Title)
    @Override
    public String getDisplayName() {
        return "SET Plugin";
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return mySettingsComponent == null ? null : mySettingsComponent.getPreferredFocusedComponent();
    }

    @Override
    public @Nullable JComponent createComponent() {
        mySettingsComponent = new AppSettingsComponent();
        return mySettingsComponent.getPanel();
    }

    @Override
    public boolean isModified() {
        AppSettingsState settings = AppSettingsState.getInstance();
        boolean modified = false;
        modified |= !mySettingsComponent.getYouTrackUrlText().equals(settings.youTrackUrl);
        // Compared against the loaded baseline, not AppSettingsState, whose token field loadState
        // leaves empty after migration.
        modified |= !mySettingsComponent.getYouTrackApiTokenText().equals(storedYouTrackApiToken);
        modified |= !mySettingsComponent.getNodeExecutablePathText().equals(settings.nodeExecutablePath);
        modified |= !mySettingsComponent.getKnowledgeBaseDirectoriesText()
                .equals(settings.knowledgeBaseDirectories);
        modified |= mySettingsComponent.isSyncIntellijMcpUrlToFileSelected()
                != settings.syncIntellijMcpUrlToFile;
        modified |= !mySettingsComponent.getIntellijMcpUrlSyncFilePathText()
                .equals(settings.intellijMcpUrlSyncFilePath);
        modified |= mySettingsComponent.isSyncIntellijMcpUrlToJsonSelected()
                != settings.syncIntellijMcpUrlToJson;
        modified |= !mySettingsComponent.getIntellijMcpUrlSyncJsonFilePathText()
                .equals(settings.intellijMcpUrlSyncJsonFilePath);
        modified |= !mySettingsComponent.getIntellijMcpUrlSyncJsonAttributePathText()
                .equals(settings.intellijMcpUrlSyncJsonAttributePath);
        return modified;
    }

    @Override
    public void apply() {
        AppSettingsState settings = AppSettingsState.getInstance();
        settings.youTrackUrl = mySettingsComponent.getYouTrackUrlText();
        settings.nodeExecutablePath = mySettingsComponent.getNodeExecutablePathText();
        settings.knowledgeBaseDirectories = mySettingsComponent.getKnowledgeBaseDirectoriesText();
        settings.syncIntellijMcpUrlToFile = mySettingsComponent.isSyncIntellijMcpUrlToFileSelected();
        settings.intellijMcpUrlSyncFilePath = mySettingsComponent.getIntellijMcpUrlSyncFilePathText();
        settings.syncIntellijMcpUrlToJson = mySettingsComponent.isSyncIntellijMcpUrlToJsonSelected();
        settings.intellijMcpUrlSyncJsonFilePath = mySettingsComponent.getIntellijMcpUrlSyncJsonFilePathText();
        settings.intellijMcpUrlSyncJsonAttributePath = mySettingsComponent.getIntellijMcpUrlSyncJsonAttributePathText();
        // The store trims the value and saves blank input as no credentials. It is written only when
        // the field differs from the baseline, so a token load that has not finished or failed never
        // clears the stored token. The baseline keeps the raw field text, so isModified is false
        // right after apply.
        if (!mySettingsComponent.getYouTrackApiTokenText().equals(storedYouTrackApiToken)) {
            SecureSettingsStore.setYouTrackApiToken(mySettingsComponent.getYouTrackApiTokenText());
        }
        storedYouTrackApiToken = mySettingsComponent.getYouTrackApiTokenText();
        // Called after every state field is written, so anything the sync reads from
        // AppSettingsState sees the new paths and flags.
        ApplicationManager.getApplication().getService(IntellijMcpUrlSyncService.class).requestSync();
    }

    @Override
    public void reset() {
        AppSettingsState settings = AppSettingsState.getInstance();
        mySettingsComponent.setYouTrackUrlText(settings.youTrackUrl);
        // Shows the current baseline right away; it may be empty or stale until reloadSecretsAsync
        // completes and replaces it.
        mySettingsComponent.setYouTrackApiTokenText(storedYouTrackApiToken);
        mySettingsComponent.setNodeExecutablePathText(settings.nodeExecutablePath);
        mySettingsComponent.setKnowledgeBaseDirectoriesText(settings.knowledgeBaseDirectories);
        mySettingsComponent.setSyncIntellijMcpUrlToFileSelected(settings.syncIntellijMcpUrlToFile);
        mySettingsComponent.setIntellijMcpUrlSyncFilePathText(settings.intellijMcpUrlSyncFilePath);
        mySettingsComponent.setSyncIntellijMcpUrlToJsonSelected(settings.syncIntellijMcpUrlToJson);
        mySettingsComponent.setIntellijMcpUrlSyncJsonFilePathText(settings.intellijMcpUrlSyncJsonFilePath);
        mySettingsComponent.setIntellijMcpUrlSyncJsonAttributePathText(settings.intellijMcpUrlSyncJsonAttributePath);
        reloadSecretsAsync();
    }

    @Override
    public void disposeUIResources() {
        // Bumping the id makes a pending read fail the id check in applyLoadedSecrets, which also
        // returns early because the panel becomes null.
        secretsLoadRequestId++;
        mySettingsComponent = null;
    }

    /**
     * The loaded token only overwrites the field if the user has not edited it since the read
     * began, e.g. expected "" and field still "" applies, but typing "abc" meanwhile keeps "abc".
     */
    static boolean shouldApplyLoadedSecrets(
            AppSettingsComponent settingsComponent,
            String expectedYouTrackApiToken) {
        return settingsComponent.getYouTrackApiTokenText().equals(expectedYouTrackApiToken);
    }

    private void reloadSecretsAsync() {
        // Id and baseline are captured now, so the callback judges the field against the state at
        // request time.
        int requestId = ++secretsLoadRequestId;
        String expectedYouTrackApiToken = storedYouTrackApiToken;

        // The credential store is read on a CompletableFuture pool thread, and the result is
        // handed to the Swing event thread with invokeLater because it touches components and this
        // object's fields; if the read throws, thenAccept never runs and nothing changes.
        CompletableFuture.supplyAsync(() -> new SecretValues(
                        SecureSettingsStore.getYouTrackApiToken()))
                .thenAccept(secretValues -> SwingUtilities.invokeLater(
                        () -> applyLoadedSecrets(requestId, expectedYouTrackApiToken, secretValues)));
    }

    private void applyLoadedSecrets(
            int requestId,
            String expectedYouTrackApiToken,
            SecretValues secretValues) {
        if (mySettingsComponent == null || requestId != secretsLoadRequestId) {
            return;
        }

        boolean shouldApplyToFields = shouldApplyLoadedSecrets(mySettingsComponent, expectedYouTrackApiToken);
        // The baseline is updated even when the field is left alone, so isModified then reports
        // the user's edit against the real stored token.
        storedYouTrackApiToken = secretValues.youTrackApiToken();
        if (!shouldApplyToFields) {
            return;
        }

        mySettingsComponent.setYouTrackApiTokenText(storedYouTrackApiToken);
    }

    private record SecretValues(String youTrackApiToken) {
    }
}
