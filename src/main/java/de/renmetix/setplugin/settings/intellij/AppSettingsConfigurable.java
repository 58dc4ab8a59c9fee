/*
 * Backs an IntelliJ settings page in one of two modes: the full page for the Node path, knowledge
 * base, read paths and MCP URL sync, or a YouTrack-only page for the URL and API token. The IDE
 * calls createComponent, then reset, isModified and apply, and finally disposeUIResources. In
 * YouTrack mode the stored token is loaded on a background thread; secretsLoadRequestId numbers
 * each load, and any step that changes the token state increments it so late results are dropped.
 * youTrackTokenLoaded blocks apply until a load or a deletion has set the token state, and
 * storedYouTrackApiToken caches the last known stored token for comparison with the field.
 */
package de.renmetix.setplugin.settings.intellij;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.util.ui.FormBuilder;

import de.renmetix.setplugin.mcp.IntellijMcpUrlSyncService;
import de.renmetix.setplugin.settings.common.AppSettingsComponent;
import de.renmetix.setplugin.settings.common.AppSettingsSnapshot;
import de.renmetix.setplugin.settings.common.AppSettingsStorageBackend;
import de.renmetix.setplugin.settings.common.AppSettingsUiOptions;
import de.renmetix.setplugin.settings.common.ApplicationEnvironment;
import de.renmetix.setplugin.settings.common.ApplicationEnvironmentProvider;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

/**
 * Provides a settings UI page for general and YouTrack-specific application settings.
 */
public class AppSettingsConfigurable implements Configurable {
  private final ApplicationEnvironment environment;
  private final AppSettingsStorageBackend storageBackend;
  private final boolean youTrackOnly;
  private AppSettingsComponent mySettingsComponent;
  private String storedYouTrackApiToken = "";
  /**
   * Incremented by each reload, apply, deletion and dispose; a finished load is used only while
   * its number is still current.
   */
  private int secretsLoadRequestId;
  /**
   * False until a background load succeeds or credentials are deleted; apply refuses to save in
   * YouTrack mode while it is false.
   */
  private boolean youTrackTokenLoaded;

  /**
   * Creates an instance that initializes IntelliJ-specific settings UI dependencies.
   */
  public AppSettingsConfigurable() {
    this(false);
  }

  protected AppSettingsConfigurable(boolean youTrackOnly) {
    IntellijApplicationEnvironment intellijEnvironment = new IntellijApplicationEnvironment();
    // Registers the IntelliJ environment only when none exists, so the environment used is
    // whichever one was registered first.
    ApplicationEnvironmentProvider.initializeIfAbsent(intellijEnvironment);
    this.environment = ApplicationEnvironmentProvider.get();
    this.storageBackend = environment.getSettingsStorageBackend();
    this.youTrackOnly = youTrackOnly;
  }

  /**
   * Creates an instance with an explicit common environment abstraction.
   *
   * @param environment IntelliJ-independent dependency facade for settings UI interactions
   */
  AppSettingsConfigurable(ApplicationEnvironment environment) {
    this(environment, false);
  }

  AppSettingsConfigurable(ApplicationEnvironment environment, boolean youTrackOnly) {
    this.environment = environment;
    this.storageBackend = environment.getSettingsStorageBackend();
    this.youTrackOnly = youTrackOnly;
  }

  /**
   * Returns the visible settings page title.
   *
   * @return title displayed in the IDE settings tree
   */
  @Override
  public @Nls(capitalization = Nls.Capitalization.Title) String getDisplayName() {
    return youTrackOnly ? "YouTrack-Zugriff" : "SET Plugin";
  }

  /**
   * Returns the preferred focus target to improve settings dialog usability.
   *
   * @return focused component for settings dialog
   */
  @Override
  public JComponent getPreferredFocusedComponent() {
    // Null before createComponent and after disposeUIResources.
    return mySettingsComponent == null ? null : mySettingsComponent.getPreferredFocusedComponent();
  }

  /**
   * Creates the settings UI component lazily when requested by IntelliJ.
   *
   * @return root UI component for the settings page
   */
  @Override
  public @Nullable JComponent createComponent() {
    // A fresh component replaces any earlier one; the YouTrack page adds a delete button below the
    // fields and a vertical filler.
    mySettingsComponent = new AppSettingsComponent(new AppSettingsUiOptions(environment), youTrackOnly);
    if (youTrackOnly) {
      JButton delete = new JButton("Gespeicherte YouTrack-Zugangsdaten löschen…");
      delete.addActionListener(event -> deleteYouTrackCredentials());
      return FormBuilder.createFormBuilder()
          .addComponent(mySettingsComponent.getPanel())
          .addComponent(AppSettingsComponent.createActionRow(delete))
          .addComponentFillVertically(new JPanel(), 0)
          .getPanel();
    }
    return mySettingsComponent.getPanel();
  }

  /**
   * Reports whether the UI values differ from the persisted settings.
   *
   * @return {@code true} when users changed unsaved values
   */
  @Override
  public boolean isModified() {
    // Reads the stored settings on every call and falls back to defaults when reading fails.
    AppSettingsSnapshot settings = loadSettingsOrDefault();

    if (youTrackOnly) {
      // The token is compared with the cached stored token rather than read again, because loading
      // it happens asynchronously.
      return !mySettingsComponent.getYouTrackUrlText().equals(settings.youTrackUrl)
          || !mySettingsComponent.getYouTrackApiTokenText().equals(storedYouTrackApiToken);
    }

    // The |= chain evaluates every field comparison and reports true if any one differs.
    boolean modified = !mySettingsComponent.getNodeExecutablePathText()
          .equals(settings.nodeExecutablePath);

    modified |= !mySettingsComponent.getKnowledgeBaseDirectoriesText()
          .equals(settings.knowledgeBaseDirectories);
    modified |= mySettingsComponent.getKnowledgeIndexCooldownMinutes()
          != settings.knowledgeIndexCooldownMinutes;
    modified |= !mySettingsComponent.getAllowedReadPathsText().equals(settings.allowedReadPaths);
    modified |= !mySettingsComponent.getDeniedReadPathsText().equals(settings.deniedReadPaths);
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

  /**
   * Applies the current UI values to persistent settings.
   *
   * @throws com.intellij.openapi.options.ConfigurationException when stored YouTrack credentials
   *     are not loaded yet
   */
  @Override
  public void apply() throws ConfigurationException {
    // Before the load finishes, the field may show only the cached value, often empty, so saving
    // it could overwrite the real stored token.
    if (youTrackOnly && !youTrackTokenLoaded) {
      throw new ConfigurationException(
          "Gespeicherte YouTrack-Zugangsdaten sind noch nicht geladen. Bitte warten oder die Einstellungen erneut öffnen.");
    }

    AppSettingsSnapshot settings;
    try {
      // Starts from a fresh snapshot so fields this mode does not edit keep their stored values.
      settings = storageBackend.loadSettings();
    } catch (IOException exception) {
      throw new IllegalStateException("Einstellungen konnten nicht geladen werden.");
    }

    if (youTrackOnly) {
      settings.youTrackUrl = mySettingsComponent.getYouTrackUrlText();
      try {
        // The token is written before the settings, so a failed token save leaves the stored
        // settings unchanged.
        storageBackend.saveYouTrackApiToken(mySettingsComponent.getYouTrackApiTokenText());
        storageBackend.saveSettings(settings);
      } catch (IOException exception) {
        throw new IllegalStateException("YouTrack-Einstellungen konnten nicht gespeichert werden.");
      }
      // Drops any load still in flight so it cannot replace the token that was just saved.
      secretsLoadRequestId++;
      storedYouTrackApiToken = mySettingsComponent.getYouTrackApiTokenText();
      return;
    }

    settings.nodeExecutablePath = mySettingsComponent.getNodeExecutablePathText();

    settings.knowledgeBaseDirectories = mySettingsComponent.getKnowledgeBaseDirectoriesText();
    settings.knowledgeIndexCooldownMinutes = mySettingsComponent.getKnowledgeIndexCooldownMinutes();

    settings.allowedReadPaths = mySettingsComponent.getAllowedReadPathsText();
    settings.deniedReadPaths = mySettingsComponent.getDeniedReadPathsText();
    settings.syncIntellijMcpUrlToFile = mySettingsComponent.isSyncIntellijMcpUrlToFileSelected();
    settings.intellijMcpUrlSyncFilePath = mySettingsComponent.getIntellijMcpUrlSyncFilePathText();
    settings.syncIntellijMcpUrlToJson = mySettingsComponent.isSyncIntellijMcpUrlToJsonSelected();
    settings.intellijMcpUrlSyncJsonFilePath =
        mySettingsComponent.getIntellijMcpUrlSyncJsonFilePathText();
    settings.intellijMcpUrlSyncJsonAttributePath =
        mySettingsComponent.getIntellijMcpUrlSyncJsonAttributePathText();

    try {
      storageBackend.saveSettings(settings);
    } catch (IOException exception) {
      throw new IllegalStateException(exception.getMessage(), exception);
    }

    // After saving, asks the sync service to run again; the application is null when no IDE is
    // running, and then sync is skipped.
    Application application = ApplicationManager.getApplication();
    if (application != null) {
      application.getService(IntellijMcpUrlSyncService.class).requestSync();
    }
  }

  /**
   * Restores UI fields from persisted values.
   */
  @Override
  public void reset() {
    AppSettingsSnapshot settings = loadSettingsOrDefault();

    if (youTrackOnly) {
      // The token field first gets the cached value, which is empty after a dispose, and the real
      // value arrives later from the background load.
      mySettingsComponent.setYouTrackUrlText(settings.youTrackUrl);
      mySettingsComponent.setYouTrackApiTokenText(storedYouTrackApiToken);
      reloadSecretsAsync();
      return;
    }

    mySettingsComponent.setNodeExecutablePathText(settings.nodeExecutablePath);
    mySettingsComponent.setKnowledgeBaseDirectoriesText(settings.knowledgeBaseDirectories);
    mySettingsComponent.setKnowledgeIndexCooldownMinutes(settings.knowledgeIndexCooldownMinutes);
    mySettingsComponent.setAllowedReadPathsText(settings.allowedReadPaths);
    mySettingsComponent.setDeniedReadPathsText(settings.deniedReadPaths);
    mySettingsComponent.setSyncIntellijMcpUrlToFileSelected(settings.syncIntellijMcpUrlToFile);
    mySettingsComponent.setIntellijMcpUrlSyncFilePathText(settings.intellijMcpUrlSyncFilePath);
    mySettingsComponent.setSyncIntellijMcpUrlToJsonSelected(settings.syncIntellijMcpUrlToJson);
    mySettingsComponent.setIntellijMcpUrlSyncJsonFilePathText(settings.intellijMcpUrlSyncJsonFilePath);
    mySettingsComponent.setIntellijMcpUrlSyncJsonAttributePathText(
        settings.intellijMcpUrlSyncJsonAttributePath);
  }

  /**
   * Clears UI resources to avoid stale references after settings close.
   */
  @Override
  public void disposeUIResources() {
    // Incrementing the request number makes pending loads discard their results, and the token is
    // cleared from both the field and the cache.
    secretsLoadRequestId++;
    youTrackTokenLoaded = false;
    if (mySettingsComponent != null) {
      mySettingsComponent.setYouTrackApiTokenText("");
    }
    storedYouTrackApiToken = "";
    mySettingsComponent = null;
  }


  /**
   * Returns whether the token field still shows the value that was expected when loading started.
   */
  static boolean shouldApplyLoadedSecrets(AppSettingsComponent settingsComponent, String expectedYouTrackApiToken) {
    // False when the user has typed into the token field since loading started. Example: expected
    // is empty and the field shows abc, so the loaded token is cached but not shown.
    return settingsComponent.getYouTrackApiTokenText().equals(expectedYouTrackApiToken);
  }

  CompletableFuture<Void> reloadSecretsAsync() {
    // Takes a new request number and remembers the token shown now, so the result can be checked
    // for staleness and user edits later.
    int requestId = ++secretsLoadRequestId;
    String expectedYouTrackApiToken = storedYouTrackApiToken;
    youTrackTokenLoaded = false;
    // supplyAsync without an executor runs the load on the common fork-join pool, away from the
    // Swing event thread.
    return CompletableFuture.supplyAsync(() -> {
      try {
        return new SecretValues(storageBackend.loadYouTrackApiToken());
      } catch (IOException exception) {
        throw new IllegalStateException("YouTrack-Zugangsdaten konnten nicht geladen werden.");
      }
    }).handle((secretValues, failure) -> {
      // handle runs on the pool thread, so all component access is moved to the event thread; the
      // returned future completes before that work runs.
      SwingUtilities.invokeLater(() -> {
        if (mySettingsComponent == null || requestId != secretsLoadRequestId) {
          return;
        }
        // A failed load leaves youTrackTokenLoaded false, so apply stays blocked until the page is
        // reset.
        if (failure != null) {
          environment.showError(
              mySettingsComponent.getPanel(),
              "Gespeicherte YouTrack-Zugangsdaten konnten nicht geladen werden.",
              "YouTrack-Zugangsdaten");
          return;
        }
        applyLoadedSecrets(requestId, expectedYouTrackApiToken, secretValues);
      });
      return null;
    });
  }

  private void deleteYouTrackCredentials() {
    // Deletion acts on storage at once and only after the user confirms in a dialog; cancelling
    // the settings dialog does not undo it.
    if (!environment.confirm(
        mySettingsComponent.getPanel(),
        "Sollen die gespeicherten und eingegebenen YouTrack-Zugangsdaten jetzt gelöscht werden?\n"
            + "Diese Aktion wirkt sofort und wird durch Abbrechen des Einstellungsdialogs nicht rückgängig gemacht.",
        "YouTrack-Zugangsdaten")) {
      return;
    }
    try {
      storageBackend.saveYouTrackApiToken("");
    } catch (IOException | RuntimeException exception) {
      environment.showError(
          mySettingsComponent.getPanel(),
          "YouTrack-Zugangsdaten konnten nicht gelöscht werden.",
          "YouTrack-Zugangsdaten");
      return;
    }
    // Drops pending loads, then marks the token as loaded with an empty value so apply is allowed
    // again.
    secretsLoadRequestId++;
    storedYouTrackApiToken = "";
    youTrackTokenLoaded = true;
    mySettingsComponent.setYouTrackApiTokenText("");
  }

  private void applyLoadedSecrets(int requestId, String expectedYouTrackApiToken, SecretValues secretValues) {
    // Checked again on the event thread, because a dispose, apply or deletion may have run since
    // the load was started.
    if (mySettingsComponent == null || requestId != secretsLoadRequestId) {
      return;
    }

    boolean shouldApplyToFields = shouldApplyLoadedSecrets(mySettingsComponent, expectedYouTrackApiToken);
    // The cache and loaded flag are updated even when the field is kept, so a value the user typed
    // then shows up as a change in isModified.
    storedYouTrackApiToken = secretValues.youTrackApiToken();
    youTrackTokenLoaded = true;

    if (!shouldApplyToFields) {
      return;
    }

    mySettingsComponent.setYouTrackApiTokenText(storedYouTrackApiToken);
  }

  private record SecretValues(String youTrackApiToken) {
  }

  /**
   * Any IOException yields a fresh default snapshot, so isModified and reset compare against
   * defaults instead of failing.
   */
  private AppSettingsSnapshot loadSettingsOrDefault() {
    try {
      return storageBackend.loadSettings();
    } catch (IOException exception) {
      return new AppSettingsSnapshot();
    }
  }
}
