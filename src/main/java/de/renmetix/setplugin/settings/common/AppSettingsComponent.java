/*
 * Builds the Swing settings form and moves values between its widgets and the caller through plain
 * getters and setters. In YouTrack-only mode the form is just the integrations panel with a token
 * check. Otherwise it is a tabbed form, and which tabs appear depends on the options. Getters
 * backed by tables first commit any open cell edit. Slow work runs on CompletableFuture's default
 * executor and is handed back to the Event Dispatch Thread with invokeLater: the token check,
 * clearing, updating or rebuilding the index, and reading index facts. The root-directory table
 * drives the derived knowledge-base table and its duplicate-name warning.
 */
package de.renmetix.setplugin.settings.common;

import de.renmetix.setplugin.logging.AppLogger;
import de.renmetix.setplugin.mcp.tool.kb.KnowledgeBaseDescription;
import de.renmetix.setplugin.mcp.tool.kb.KnowledgeBaseDirectories;
import de.renmetix.setplugin.youtrack.YouTrackRequestSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UI-Komponente für die Anwendungseinstellungen.
 */
public class AppSettingsComponent {

  /**
   * Receives warnings when a DESCRIPTION.md cannot be loaded and when the index path or size
   * cannot be read.
   */
  private static final AppLogger LOG = AppLogger.getInstance(AppSettingsComponent.class);
  /**
   * Shown by the login status label at construction and again whenever setYouTrackApiTokenText
   * replaces the token.
   */
  private static final String NOT_TESTED_TEXT = "Nicht geprüft";
  private static final String IN_PROGRESS_TEXT = "Prüfung läuft...";
  /**
   * Returned by performTokenTest on success and shown with the SUCCESS state.
   */
  private static final String TOKEN_SUCCESS_TEXT = "Token gültig";
  private static final String KB_INDEX_CLEAR_TOOLTIP_TEXT =
      "Löscht den Wissensbasis-Index. Der Index wird bei der nächsten Suche neu aufgebaut.";
  private static final String KB_INDEX_CLEAR_SUCCESS_TEXT =
      "Wissensbasis-Index wurde gelöscht.";
  private static final String KB_INDEX_UPDATE_SUCCESS_TEXT = "Wissensbasis-Index wurde aktualisiert.";
  private static final String KB_INDEX_REBUILD_SUCCESS_TEXT = "Wissensbasis-Index wurde neu erstellt.";
  /**
   * Each failure prefix gets the root cause message appended, or the cause's simple class name
   * when that message is null or blank.
   */
  private static final String KB_INDEX_CLEAR_FAILURE_PREFIX = "Wissensbasis-Index konnte nicht gelöscht werden: ";
  private static final String KB_INDEX_UPDATE_FAILURE_PREFIX =
      "Wissensbasis-Index konnte nicht aktualisiert werden: ";
  private static final String KB_INDEX_REBUILD_FAILURE_PREFIX =
      "Wissensbasis-Index konnte nicht neu erstellt werden: ";
  /**
   * Placeholder on the path and size labels while refreshKnowledgeIndexInfo runs;
   * copyKnowledgeIndexPath refuses to copy it, as it does the unavailable text.
   */
  private static final String KB_INDEX_INFO_LOADING_TEXT = "Wird ermittelt...";
  private static final String KB_INDEX_INFO_UNAVAILABLE_TEXT = "Nicht verfügbar";
  /**
   * Initial text of the duration label. refreshKnowledgeIndexInfo compares against it, so its
   * replacement by "Index vorhanden" only ever overwrites this exact placeholder and never a
   * measured duration.
   */
  private static final String KB_INDEX_DURATION_UNAVAILABLE_TEXT = "Noch nicht ausgeführt";
  private static final String KB_INDEX_COPY_PATH_TOOLTIP_TEXT = "Index-Pfad kopieren";
  private static final String OPEN_CODE_RESET_CONFIRMATION_TITLE = "OpenCode zurücksetzen";
  private static final String OPEN_CODE_RESET_CONFIRMATION_TEXT =
      "Sollen die OpenCode-Einstellungen in diesem Tab auf die Standardwerte zurückgesetzt werden?"
          + "\n\nBetroffen ist die IntelliJ-MCP-URL-Synchronisation.";
  private static final String KB_RESET_CONFIRMATION_TITLE = "Wurzelverzeichnisse zurücksetzen";
  private static final String KB_RESET_CONFIRMATION_TEXT =
      "Sollen die Wurzelverzeichnisse der Wissensbasis auf den Standardwert zurückgesetzt werden?";

  /**
   * Returned by getPanel and used as the parent of every chooser, confirmation, info and error
   * dialog opened here.
   */
  private final JPanel myMainPanel;
  /**
   * Clears, updates and rebuilds the index and reports its directory and size; every call to it in
   * this class runs inside a CompletableFuture, off the Event Dispatch Thread.
   */
  private final AppSettingsKnowledgeIndexService knowledgeIndexService;
  /**
   * Supplies dialogs, file and directory choosers, status icons and colors, help color, clipboard
   * access and themed tab, section and scroll containers.
   */
  private final ApplicationEnvironment environment;
  /**
   * When true only the integrations panel is built; the tables are not configured and only the
   * login test button gets a listener.
   */
  private final boolean youTrackOnly;
  private final JTextField myYouTrackUrl = new JTextField();
  private final JPasswordField myYouTrackApiToken = new JPasswordField();
  private final JTextField myNodeExecutablePath = new JTextField();
  /**
   * Root directories as the user enters them; every change event from this model rebuilds the
   * derived knowledge-base table in full mode.
   */
  private final SourceDirectoryTableModel myKnowledgeBaseSourceTableModel = new SourceDirectoryTableModel();
  private final JTable myKnowledgeBaseSourceTable = new JTable(myKnowledgeBaseSourceTableModel);
  /**
   * Derived rows, one per knowledge base resolved from the root directories, each with the name
   * and language read from its DESCRIPTION.md; refreshKnowledgeBaseDescriptions rebuilds it from
   * scratch.
   */
  private final KnowledgeBaseTableModel myKnowledgeBaseTableModel = new KnowledgeBaseTableModel();
  private final JTable myKnowledgeBaseTable = new JTable(myKnowledgeBaseTableModel);
  /**
   * Holds the duplicate-name warning, or a single space when there is none, which keeps the
   * label's text height in the layout.
   */
  private final JLabel myKnowledgeBaseConflictLabel = new JLabel();
  /**
   * One table holds both allowed and denied read paths; each row carries an ALLOW or DENY mode,
   * and the two getters split the rows by that mode.
   */
  private final ReadAccessTableModel myReadAccessTableModel = new ReadAccessTableModel();
  private final JTable myReadAccessTable = new JTable(myReadAccessTableModel);
  /**
   * Enables the sync file path field and its browse button; see updateIntellijMcpUrlSyncUiState.
   */
  private final JCheckBox mySyncIntellijMcpUrlToFile =
      new JCheckBox("Aktuelle IntelliJ-MCP-URL automatisch in Datei schreiben");
  private final JTextField myIntellijMcpUrlSyncFilePath = new JTextField();
  /**
   * Enables the JSON file path, its browse button and the attribute path field, independently of
   * the plain file sync.
   */
  private final JCheckBox mySyncIntellijMcpUrlToJson =
      new JCheckBox("Aktuelle IntelliJ-MCP-URL automatisch in JSON-Datei schreiben");
  private final JTextField myIntellijMcpUrlSyncJsonFilePath = new JTextField();
  private final JTextField myIntellijMcpUrlSyncJsonAttributePath = new JTextField();

  /**
   * Keeps icon, color and text of the last login check together in one label.
   */
  private final ValidationStatusPresentation myLoginStatusPresentation;
  private final JButton myTestLoginButton = new JButton("Verbindung prüfen");
  private final JButton myClearKnowledgeIndexButton = new JButton("Index löschen");
  private final JButton myUpdateKnowledgeIndexButton = new JButton("Index aktualisieren");
  private final JButton myRebuildKnowledgeIndexButton = new JButton("Index neu erstellen");
  private final JButton myResetOpenCodeDefaultsButton = new JButton("Auf Standardwerte zurücksetzen");
  private final JButton myResetKnowledgeBaseDefaultsButton = new JButton("Auf Standardwerte zurücksetzen");
  private final JButton myCopyKnowledgeIndexPathButton = new JButton("Kopieren");
  private final JButton myBrowseNodeExecutableButton = new JButton("...");
  private final JButton myAddKnowledgeBaseDirectoryButton = new JButton("+");
  private final JButton myRemoveKnowledgeBaseDirectoryButton = new JButton("-");
  private final JButton myEditKnowledgeBaseDescriptionButton = new JButton("Beschreibung bearbeiten");
  private final JButton myRefreshKnowledgeBaseDescriptionsButton = new JButton("Aktualisieren");
  private final JButton myBrowseIntellijMcpUrlSyncFileButton = new JButton("...");
  private final JButton myBrowseIntellijMcpUrlSyncJsonFileButton = new JButton("...");
  private final JButton myAddReadAccessPathButton = new JButton("+");
  private final JButton myRemoveReadAccessPathButton = new JButton("-");
  /**
   * Free text field; getKnowledgeIndexCooldownMinutes parses it and falls back to the default
   * constant on anything that is not an integer.
   */
  private final JTextField myKnowledgeIndexCooldownMinutes = new JTextField();
  private final JLabel myKnowledgeIndexPathValue = new JLabel(KB_INDEX_INFO_LOADING_TEXT);
  private final JLabel myKnowledgeIndexSizeValue = new JLabel(KB_INDEX_INFO_LOADING_TEXT);
  private final JLabel myKnowledgeIndexDurationValue = new JLabel(KB_INDEX_DURATION_UNAVAILABLE_TEXT);

  /**
   * Full form with every tab the options allow.
   */
  public AppSettingsComponent(AppSettingsUiOptions options) {
    this(options, false);
  }

  public AppSettingsComponent(AppSettingsUiOptions options, boolean youTrackOnly) {
    this.knowledgeIndexService = options.getKnowledgeIndexService();
    this.environment = options.getEnvironment();
    this.youTrackOnly = youTrackOnly;
    // Must stay after the environment assignment, because the presentation's constructor calls
    // apply, which asks environment for an icon and a color.
    this.myLoginStatusPresentation = new ValidationStatusPresentation();

    // Buttons are sized before the panels are built. createActionRow applies configureActionButton
    // again to its buttons, which changes nothing, since the stored width is already at least 82.
    configureActionButton(myClearKnowledgeIndexButton);
    configureActionButton(myUpdateKnowledgeIndexButton);
    configureActionButton(myRebuildKnowledgeIndexButton);
    configureActionButton(myResetOpenCodeDefaultsButton);
    configureActionButton(myResetKnowledgeBaseDefaultsButton);
    configureIconButton(myCopyKnowledgeIndexPathButton);
    configureIconButton(myBrowseNodeExecutableButton);
    configureIconButton(myAddKnowledgeBaseDirectoryButton);
    configureIconButton(myRemoveKnowledgeBaseDirectoryButton);
    configureActionButton(myEditKnowledgeBaseDescriptionButton);
    configureActionButton(myRefreshKnowledgeBaseDescriptionsButton);
    configureIconButton(myBrowseIntellijMcpUrlSyncFileButton);
    configureIconButton(myBrowseIntellijMcpUrlSyncJsonFileButton);
    configureIconButton(myAddReadAccessPathButton);
    configureIconButton(myRemoveReadAccessPathButton);
    myClearKnowledgeIndexButton.setToolTipText(KB_INDEX_CLEAR_TOOLTIP_TEXT);
    myUpdateKnowledgeIndexButton.setToolTipText(
        "Indexiert neue oder geänderte Dateien in allen konfigurierten Wissensbasen.");
    myRebuildKnowledgeIndexButton.setToolTipText(
        "Löscht den vorhandenen Index und erstellt ihn für alle konfigurierten Wissensbasen neu.");
    myCopyKnowledgeIndexPathButton.setToolTipText(KB_INDEX_COPY_PATH_TOOLTIP_TEXT);
    myBrowseNodeExecutableButton.setToolTipText("Node-Executable auswählen");
    myAddKnowledgeBaseDirectoryButton.setToolTipText("Wurzelverzeichnis hinzufügen");
    myRemoveKnowledgeBaseDirectoryButton.setToolTipText("Ausgewähltes Wurzelverzeichnis entfernen");
    myEditKnowledgeBaseDescriptionButton.setToolTipText("DESCRIPTION.md im Standardeditor öffnen");
    myRefreshKnowledgeBaseDescriptionsButton.setToolTipText("DESCRIPTION.md neu laden");
    myBrowseIntellijMcpUrlSyncFileButton.setToolTipText("MCP-URL-Datei auswählen");
    myBrowseIntellijMcpUrlSyncJsonFileButton.setToolTipText("JSON-Datei auswählen");
    myAddReadAccessPathButton.setToolTipText("Lesepfad hinzufügen");
    myRemoveReadAccessPathButton.setToolTipText("Ausgewählten Lesepfad entfernen");
    // The conflict label always carries the failure color; whether anything shows depends only on
    // its text.
    myKnowledgeBaseConflictLabel.setForeground(environment.statusColor(State.FAILURE));

    // YouTrack-only mode returns here. The tables are not configured, no tabs are built, the other
    // listeners are not attached and the index info is never loaded, so those controls stay
    // without behavior.
    if (youTrackOnly) {
      myMainPanel = createIntegrationsPanel();
      myTestLoginButton.addActionListener(e -> runTokenValidation());
      return;
    }

    // Sets column editors, the renderer and column widths of the root-directory, knowledge-base
    // and read-access tables before panels wrap them in scroll panes.
    configureKnowledgeBaseTable();
    configureReadAccessTable();

    JTabbedPane tabbedPane = environment.createTabbedPane();
    // The integrations tab appears only while the IDE-specific pages are hidden, and the two
    // IDE-specific tabs appear only while they are shown; the runtime and knowledge-base tabs are
    // always present.
    if (!options.isIntellijSpecificPagesVisible()) {
      tabbedPane.addTab("Integrationen", createIntegrationsPanel());
    }
    tabbedPane.addTab("Programmpfade", createRuntimePanel());
    tabbedPane.addTab("Wissensbasis", createKnowledgeBasePanel());
    if (options.isIntellijSpecificPagesVisible()) {
      tabbedPane.addTab("OpenCode", createOpenCodePanel());
      tabbedPane.addTab("Erweiterte Einstellungen", createAdvancedPanel());
    }

    // The tabs take the first row at natural height; the empty filler below carries all vertical
    // weight, so the tabs stay pinned to the top.
    myMainPanel = FormBuilder.createFormBuilder()
        .addComponent(tabbedPane, 1)
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();

    mySyncIntellijMcpUrlToFile.addActionListener(e -> updateIntellijMcpUrlSyncUiState());
    mySyncIntellijMcpUrlToJson.addActionListener(e -> updateIntellijMcpUrlSyncUiState());
    // Any change event from the root-directory model rebuilds the derived knowledge-base table and
    // the conflict warning.
    myKnowledgeBaseSourceTableModel.addTableModelListener(event -> refreshKnowledgeBaseDescriptions());
    myTestLoginButton.addActionListener(e -> runTokenValidation());
    myClearKnowledgeIndexButton.addActionListener(e -> runKnowledgeIndexClear());
    myUpdateKnowledgeIndexButton.addActionListener(e -> runKnowledgeIndexUpdate());
    myRebuildKnowledgeIndexButton.addActionListener(e -> runKnowledgeIndexRebuild());
    myResetOpenCodeDefaultsButton.addActionListener(e -> runOpenCodeDefaultsReset());
    myResetKnowledgeBaseDefaultsButton.addActionListener(e -> runKnowledgeBaseDefaultsReset());
    myCopyKnowledgeIndexPathButton.addActionListener(e -> copyKnowledgeIndexPath());
    myBrowseNodeExecutableButton.addActionListener(e -> browseFileInto(myNodeExecutablePath));
    myAddKnowledgeBaseDirectoryButton.addActionListener(e -> addKnowledgeBaseDirectory());
    myRemoveKnowledgeBaseDirectoryButton.addActionListener(e -> removeSelectedKnowledgeBaseDirectory());
    myEditKnowledgeBaseDescriptionButton.addActionListener(e -> editSelectedKnowledgeBaseDescription());
    myRefreshKnowledgeBaseDescriptionsButton.addActionListener(e -> refreshKnowledgeBaseDescriptions());
    myBrowseIntellijMcpUrlSyncFileButton.addActionListener(e -> browseFileInto(myIntellijMcpUrlSyncFilePath));
    myBrowseIntellijMcpUrlSyncJsonFileButton.addActionListener(
        e -> browseFileInto(myIntellijMcpUrlSyncJsonFilePath));
    myAddReadAccessPathButton.addActionListener(e -> addReadAccessPathRow());
    myRemoveReadAccessPathButton.addActionListener(e -> removeSelectedReadAccessPathRow());
    // First asynchronous load of index path and size; both labels show the loading text until it
    // finishes.
    refreshKnowledgeIndexInfo();
  }

  public JPanel getPanel() {
    return myMainPanel;
  }

  /**
   * The choice of field depends on the environment's flag, not on the options passed to the
   * constructor. It is the Node path field in full mode with IDE pages visible, otherwise the URL
   * field.
   */
  public JComponent getPreferredFocusedComponent() {
    return !youTrackOnly && environment.isIntellijSpecificPagesVisible() ? myNodeExecutablePath : myYouTrackUrl;
  }

  public @NotNull String getYouTrackUrlText() {
    return myYouTrackUrl.getText();
  }

  /**
   * Example: " 15 " parses to 15. "-5" parses to -5 and is clamped to 0. An empty field, "abc" or
   * a number beyond int range throws NumberFormatException and yields the default constant.
   */
  public int getKnowledgeIndexCooldownMinutes() {
    try {
      return Math.max(0, Integer.parseInt(myKnowledgeIndexCooldownMinutes.getText().strip()));
    } catch (NumberFormatException exception) {
      return AppSettingsSnapshot.DEFAULT_KNOWLEDGE_INDEX_COOLDOWN_MINUTES;
    }
  }

  /**
   * Negative input is stored as 0, the same clamp the getter applies when reading.
   */
  public void setKnowledgeIndexCooldownMinutes(int minutes) {
    myKnowledgeIndexCooldownMinutes.setText(Integer.toString(Math.max(0, minutes)));
  }

  public void setYouTrackUrlText(@NotNull String newText) {
    myYouTrackUrl.setText(newText);
  }

  /**
   * Built from the password field's char array and not trimmed here; runTokenValidation trims it
   * before use.
   */
  public @NotNull String getYouTrackApiTokenText() {
    return String.valueOf(myYouTrackApiToken.getPassword());
  }

  /**
   * A new token makes any earlier check result meaningless, so the status falls back to not
   * tested.
   */
  public void setYouTrackApiTokenText(@NotNull String newText) {
    myYouTrackApiToken.setText(newText);
    resetLoginValidationState();
  }

  public @NotNull String getNodeExecutablePathText() {
    return myNodeExecutablePath.getText();
  }

  public void setNodeExecutablePathText(@NotNull String newText) {
    myNodeExecutablePath.setText(newText);
  }

  /**
   * Commits an open cell edit first, so a path typed but not yet confirmed is included in the
   * text.
   */
  public @NotNull String getKnowledgeBaseDirectoriesText() {
    stopTableEditing(myKnowledgeBaseSourceTable);
    return myKnowledgeBaseSourceTableModel.pathsText();
  }

  /**
   * Calls the rebuild directly as well as through the model listener. This also covers
   * YouTrack-only mode, where no listener is registered.
   */
  public void setKnowledgeBaseDirectoriesText(@NotNull String newText) {
    myKnowledgeBaseSourceTableModel.setPaths(newText);
    refreshKnowledgeBaseDescriptions();
  }

  public @NotNull String getAllowedReadPathsText() {
    // Commits an open path or mode edit first, so the row's current value decides which list it
    // lands in.
    stopTableEditing(myReadAccessTable);
    return myReadAccessTableModel.pathsWithMode(ReadAccessTableModel.ReadAccessMode.ALLOW);
  }

  public void setAllowedReadPathsText(@NotNull String newText) {
    myReadAccessTableModel.setAllowedPaths(newText);
  }

  public @NotNull String getDeniedReadPathsText() {
    // Same commit as for allowed paths, because both lists come from the same table.
    stopTableEditing(myReadAccessTable);
    return myReadAccessTableModel.pathsWithMode(ReadAccessTableModel.ReadAccessMode.DENY);
  }

  public void setDeniedReadPathsText(@NotNull String newText) {
    myReadAccessTableModel.setDeniedPaths(newText);
  }

  public boolean isSyncIntellijMcpUrlToFileSelected() {
    return mySyncIntellijMcpUrlToFile.isSelected();
  }

  /**
   * setSelected fires no action event, so the enabled state of the dependent fields is updated
   * here by hand.
   */
  public void setSyncIntellijMcpUrlToFileSelected(boolean selected) {
    mySyncIntellijMcpUrlToFile.setSelected(selected);
    updateIntellijMcpUrlSyncUiState();
  }

  public @NotNull String getIntellijMcpUrlSyncFilePathText() {
    return myIntellijMcpUrlSyncFilePath.getText();
  }

  public void setIntellijMcpUrlSyncFilePathText(@NotNull String newText) {
    myIntellijMcpUrlSyncFilePath.setText(newText);
  }

  public boolean isSyncIntellijMcpUrlToJsonSelected() {
    return mySyncIntellijMcpUrlToJson.isSelected();
  }

  /**
   * Same manual update as for the file checkbox, for the JSON controls.
   */
  public void setSyncIntellijMcpUrlToJsonSelected(boolean selected) {
    mySyncIntellijMcpUrlToJson.setSelected(selected);
    updateIntellijMcpUrlSyncUiState();
  }

  public @NotNull String getIntellijMcpUrlSyncJsonFilePathText() {
    return myIntellijMcpUrlSyncJsonFilePath.getText();
  }

  public void setIntellijMcpUrlSyncJsonFilePathText(@NotNull String newText) {
    myIntellijMcpUrlSyncJsonFilePath.setText(newText);
  }

  public @NotNull String getIntellijMcpUrlSyncJsonAttributePathText() {
    return myIntellijMcpUrlSyncJsonAttributePath.getText();
  }

  public void setIntellijMcpUrlSyncJsonAttributePathText(@NotNull String newText) {
    myIntellijMcpUrlSyncJsonAttributePath.setText(newText);
  }

  /**
   * Applies the defaults without asking; runOpenCodeDefaultsReset asks first. File sync is turned
   * on with the default path, JSON sync is turned off and both JSON fields are emptied, each
   * through a setter so the enabled states follow.
   */
  void resetOpenCodeSettingsToDefaults() {
    setSyncIntellijMcpUrlToFileSelected(true);
    setIntellijMcpUrlSyncFilePathText(OpenCodePaths.defaultIntellijMcpUrlSyncFilePath());
    setSyncIntellijMcpUrlToJsonSelected(false);
    setIntellijMcpUrlSyncJsonFilePathText("");
    setIntellijMcpUrlSyncJsonAttributePathText("");
  }

  /**
   * Goes through the setter, so the derived knowledge-base table and the conflict warning are
   * rebuilt too.
   */
  void resetKnowledgeBaseDirectoriesToDefaults() {
    setKnowledgeBaseDirectoriesText(OpenCodePaths.defaultKnowledgeBaseDirectories());
  }

  private void resetLoginValidationState() {
    myLoginStatusPresentation.apply(State.NOT_TESTED, NOT_TESTED_TEXT);
  }

  /**
   * Runs on the Event Dispatch Thread. It first disables the button and shows the running state.
   * It then checks for a URL, checks its form and checks for a token, in that order, and the first
   * failure ends the check with a message. Only when all three pass does the HTTP request run
   * asynchronously.
   */
  private void runTokenValidation() {
    updateUiForRunningValidation(myTestLoginButton, myLoginStatusPresentation);
    String normalizedUrl = YouTrackRequestSupport.normalizeBaseUrl(getYouTrackUrlText());
    String token = getYouTrackApiTokenText().trim();
    // normalizeBaseUrl returning null is reported as a missing URL; the form check runs only on a
    // non-null result.
    if (normalizedUrl == null) {
      finishValidation(myTestLoginButton, myLoginStatusPresentation, State.FAILURE,
          "YouTrack-URL ist nicht konfiguriert.");
      return;
    }
    if (!YouTrackRequestSupport.isValidBaseUrl(normalizedUrl)) {
      finishValidation(myTestLoginButton, myLoginStatusPresentation, State.FAILURE,
          "Eine HTTPS-Basis-URL ohne Zugangsdaten, Query oder Fragment ist erforderlich.");
      return;
    }
    if (token.isBlank()) {
      finishValidation(myTestLoginButton, myLoginStatusPresentation, State.FAILURE,
          "YouTrack-API-Token ist nicht konfiguriert.");
      return;
    }

    // The result goes back through invokeLater because the button and label may only be touched on
    // the Event Dispatch Thread.
    CompletableFuture.supplyAsync(() -> performTokenTest(normalizedUrl, token))
        .thenAccept(result ->
            SwingUtilities.invokeLater(() -> finishValidation(myTestLoginButton, myLoginStatusPresentation, State.SUCCESS, result)))
        .exceptionally(ex -> {
          // CompletableFuture wraps the thrown exception in a CompletionException, so the cause is
          // the IllegalStateException from performTokenTest, whose message is the IOException's
          // message.
          Throwable rootCause = ex.getCause() != null ? ex.getCause() : ex;
          SwingUtilities.invokeLater(() ->
              finishValidation(myTestLoginButton, myLoginStatusPresentation, State.FAILURE, rootCause.getMessage()));
          return null;
        });
  }

  /**
   * Disabling the button stops a second check from starting while one runs; every path through
   * runTokenValidation ends in finishValidation, which enables it again.
   */
  private static void updateUiForRunningValidation(
      JButton button,
      ValidationStatusPresentation presentation) {
    button.setEnabled(false);
    presentation.apply(State.RUNNING, IN_PROGRESS_TEXT);
  }

  private static void finishValidation(
      JButton button,
      ValidationStatusPresentation presentation,
      State state,
      String message) {
    button.setEnabled(true);
    presentation.apply(state, message);
  }

  /**
   * The preferred size is read before the margin changes, so the 82-pixel floor applies to the
   * size under the old margin. A button 60 wide becomes 82 and one 100 wide stays 100; the height
   * is pinned to that earlier value as well.
   */
  private static void configureActionButton(JButton button) {
    Dimension preferredSize = button.getPreferredSize();
    button.setFocusable(false);
    button.setMargin(new Insets(0, 12, 0, 12));
    button.setPreferredSize(new Dimension(
        Math.max(preferredSize.width, 82),
        preferredSize.height));
  }

  /**
   * Compact buttons keep their computed size and only get narrow side margins; not being focusable
   * keeps keyboard focus in the fields.
   */
  private static void configureIconButton(JButton button) {
    button.setFocusable(false);
    button.setMargin(new Insets(0, 4, 0, 4));
  }

  /**
   * stopCellEditing writes the editor's current value into the model and ends the edit; without
   * it, getters would return the value from before the edit.
   */
  private static void stopTableEditing(JTable table) {
    if (table.isEditing() && table.getCellEditor() != null) {
      table.getCellEditor().stopCellEditing();
    }
  }

  /**
   * Shared by both modes; in YouTrack-only mode this panel is the whole main panel.
   */
  private JPanel createIntegrationsPanel() {
    return FormBuilder.createFormBuilder()
        .addComponent(environment.createSection("YouTrack"), 1)
        .addLabeledComponent(new JLabel("YouTrack-URL: "), myYouTrackUrl, 1, false)
        .addLabeledComponent(new JLabel("YouTrack-API-Token: "), myYouTrackApiToken, 1, false)
        .addComponent(helpText("Im sicheren IntelliJ-Speicher abgelegt."), 1)
        .addComponent(createActionRow(myTestLoginButton, myLoginStatusPresentation.label()), 1)
        .addComponent(helpText("Ticketabrufe und Suchen benötigen eine Bestätigung oder eine aktive 5-Minuten-Freigabe."), 1)
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();
  }

  private JPanel createRuntimePanel() {
    // The read-access panel is built here; its table was already configured in the constructor.
    JPanel readAccessPanel = createReadAccessPanel();
    JPanel nodePathRow = createInlineActionRow(myNodeExecutablePath, myBrowseNodeExecutableButton, null);

    return FormBuilder.createFormBuilder()
        .addComponent(environment.createSection("Runtime"), 1)
        .addLabeledComponent(new JLabel("Node-Pfad: "), nodePathRow, 1, false)
        .addComponent(helpText("Pfad zur node-Executable (z. B. C:\\Program Files\\nodejs\\node.exe). Hat Vorrang vor der IDE-Konfiguration."), 1)
        .addVerticalGap(10)
        .addComponent(environment.createSection("Dateizugriff"), 1)
        .addComponent(readAccessPanel, 1)
        .addComponent(helpText("Absolute Datei- oder Verzeichnispfade. Verzeichnisse gelten für alle Dateien darunter. Deny hat Vorrang vor Allow."), 1)
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();
  }

  /**
   * Column 0 gets a text field with a browse button, column 1 a combo box over all mode values;
   * the mode column is capped at 120 pixels.
   */
  private void configureReadAccessTable() {
    myReadAccessTable.setFillsViewportHeight(true);
    myReadAccessTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myReadAccessTable.setPreferredScrollableViewportSize(new Dimension(640, 120));
    myReadAccessTable.getColumnModel().getColumn(0).setCellEditor(new ReadAccessPathCellEditor());
    JComboBox<ReadAccessTableModel.ReadAccessMode> modeEditor =
        new JComboBox<>(ReadAccessTableModel.ReadAccessMode.values());
    myReadAccessTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(modeEditor));
    myReadAccessTable.getColumnModel().getColumn(1).setMaxWidth(120);
  }

  /**
   * The scroll pane and the outer panel get explicit sizes, so the table keeps about 120 pixels of
   * height inside the GridBagLayout form.
   */
  private JPanel createReadAccessPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JScrollPane scrollPane = environment.createScrollPane(myReadAccessTable);
    scrollPane.setPreferredSize(new Dimension(640, 120));
    scrollPane.setMinimumSize(new Dimension(320, 100));
    panel.add(scrollPane, BorderLayout.CENTER);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    buttons.add(myAddReadAccessPathButton);
    buttons.add(myRemoveReadAccessPathButton);
    panel.add(buttons, BorderLayout.SOUTH);
    panel.setPreferredSize(new Dimension(640, 155));
    panel.setMinimumSize(new Dimension(320, 130));
    return panel;
  }

  /**
   * Adds a row, selects it and opens its path cell at once, then focuses the editor so the user
   * can type without clicking.
   */
  private void addReadAccessPathRow() {
    int row = myReadAccessTableModel.addRow();
    myReadAccessTable.getSelectionModel().setSelectionInterval(row, row);
    myReadAccessTable.editCellAt(row, 0);
    // getEditorComponent is null when editCellAt started no edit, so focus is only requested when
    // an editor exists.
    Component editor = myReadAccessTable.getEditorComponent();
    if (editor != null) {
      editor.requestFocusInWindow();
    }
  }

  /**
   * With no selection nothing happens.
   */
  private void removeSelectedReadAccessPathRow() {
    int viewRow = myReadAccessTable.getSelectedRow();
    if (viewRow < 0) {
      return;
    }
    // An open edit is cancelled rather than committed, so the editor cannot write its value into
    // the row about to be removed or into the row that moves into its place.
    if (myReadAccessTable.isEditing()) {
      myReadAccessTable.getCellEditor().cancelCellEditing();
    }
    // The selection is a view index; removal needs the model index in case the view order differs.
    int modelRow = myReadAccessTable.convertRowIndexToModel(viewRow);
    myReadAccessTable.clearSelection();
    myReadAccessTableModel.removeRow(modelRow);
    myReadAccessTable.revalidate();
    myReadAccessTable.repaint();
  }

  /**
   * Each control follows its own checkbox: the plain file controls and the JSON controls are
   * enabled independently of each other.
   */
  private void updateIntellijMcpUrlSyncUiState() {
    myIntellijMcpUrlSyncFilePath.setEnabled(mySyncIntellijMcpUrlToFile.isSelected());
    myBrowseIntellijMcpUrlSyncFileButton.setEnabled(mySyncIntellijMcpUrlToFile.isSelected());
    myIntellijMcpUrlSyncJsonFilePath.setEnabled(mySyncIntellijMcpUrlToJson.isSelected());
    myBrowseIntellijMcpUrlSyncJsonFileButton.setEnabled(mySyncIntellijMcpUrlToJson.isSelected());
    myIntellijMcpUrlSyncJsonAttributePath.setEnabled(mySyncIntellijMcpUrlToJson.isSelected());
  }

  /**
   * The trimmed current text seeds the chooser; a null result leaves the field as it was.
   */
  private void browseFileInto(JTextField target) {
    String selected = environment.chooseFile(myMainPanel, target.getText().trim());
    if (selected != null) {
      target.setText(selected);
    }
  }

  /**
   * The chooser starts with an empty initial path; a null result adds nothing. Otherwise the
   * returned row is selected and the derived table rebuilt.
   */
  private void addKnowledgeBaseDirectory() {
    String directory = environment.chooseDirectory(myMainPanel, "");
    if (directory == null) {
      return;
    }
    int row = myKnowledgeBaseSourceTableModel.addPath(directory);
    myKnowledgeBaseSourceTable.getSelectionModel().setSelectionInterval(row, row);
    refreshKnowledgeBaseDescriptions();
  }

  private void removeSelectedKnowledgeBaseDirectory() {
    int viewRow = myKnowledgeBaseSourceTable.getSelectedRow();
    if (viewRow < 0) {
      return;
    }
    if (myKnowledgeBaseSourceTable.isEditing()) {
      myKnowledgeBaseSourceTable.getCellEditor().cancelCellEditing();
    }

    int modelRow = myKnowledgeBaseSourceTable.convertRowIndexToModel(viewRow);
    myKnowledgeBaseSourceTable.clearSelection();
    myKnowledgeBaseSourceTableModel.removeRow(modelRow);
    refreshKnowledgeBaseDescriptions();
    myKnowledgeBaseSourceTable.revalidate();
    myKnowledgeBaseSourceTable.repaint();
  }

  /**
   * Opens the DESCRIPTION.md of the selected derived knowledge base with the desktop's default
   * application, via loadOrCreate on its path.
   */
  private void editSelectedKnowledgeBaseDescription() {
    int viewRow = myKnowledgeBaseTable.getSelectedRow();
    if (viewRow < 0) {
      return;
    }
    int modelRow = myKnowledgeBaseTable.convertRowIndexToModel(viewRow);
    try {
      KnowledgeBaseDescription description =
          KnowledgeBaseDescription.loadOrCreate(Path.of(myKnowledgeBaseTableModel.pathAt(modelRow)));
      Desktop.getDesktop().open(description.descriptionFile().toFile());
    } catch (IOException | RuntimeException exception) {
      environment.showError(myMainPanel,
          "DESCRIPTION.md konnte nicht geöffnet werden: " + exception.getMessage(), "SET Plugin");
    }
  }

  /**
   * Clears the derived table, adds one row per root that KnowledgeBaseDirectories resolves from
   * the configured paths, loads name and language for each row, and finally recomputes the
   * conflict warning. The description files are read on the calling thread.
   */
  private void refreshKnowledgeBaseDescriptions() {
    myKnowledgeBaseTableModel.clear();
    for (Path path : KnowledgeBaseDirectories.resolveKnowledgeBaseRoots(myKnowledgeBaseSourceTableModel.paths())) {
      myKnowledgeBaseTableModel.addPath(path.toString());
    }
    for (int row = 0; row < myKnowledgeBaseTableModel.getRowCount(); row++) {
      loadKnowledgeBaseDescription(row);
    }
    updateKnowledgeBaseConflictWarning();
  }

  /**
   * A description that cannot be loaded leaves the row with empty name and language plus a logged
   * warning; empty names never take part in the conflict check.
   */
  private void loadKnowledgeBaseDescription(int row) {
    try {
      KnowledgeBaseDescription description =
          KnowledgeBaseDescription.loadOrCreate(Path.of(myKnowledgeBaseTableModel.pathAt(row)));
      myKnowledgeBaseTableModel.setDescription(row, description.name(), description.language());
      updateKnowledgeBaseConflictWarning();
    } catch (IOException | RuntimeException exception) {
      myKnowledgeBaseTableModel.setDescription(row, "", "");
      updateKnowledgeBaseConflictWarning();
      LOG.warn("Konnte DESCRIPTION.md nicht laden: " + exception.getMessage());
    }
  }

  /**
   * Only the root-directory table gets the path editor. The derived table uses the conflict-aware
   * renderer for every column, and its columns 1 and 2 are capped at 180 and 120 pixels.
   */
  private void configureKnowledgeBaseTable() {
    myKnowledgeBaseSourceTable.setFillsViewportHeight(true);
    myKnowledgeBaseSourceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myKnowledgeBaseSourceTable.setPreferredScrollableViewportSize(new Dimension(640, 90));
    myKnowledgeBaseSourceTable.getColumnModel().getColumn(0)
        .setCellEditor(new KnowledgeBasePathCellEditor());

    myKnowledgeBaseTable.setFillsViewportHeight(true);
    myKnowledgeBaseTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myKnowledgeBaseTable.setPreferredScrollableViewportSize(new Dimension(640, 140));
    myKnowledgeBaseTable.setDefaultRenderer(Object.class, new KnowledgeBaseCellRenderer());
    myKnowledgeBaseTable.getColumnModel().getColumn(1).setMaxWidth(180);
    myKnowledgeBaseTable.getColumnModel().getColumn(2).setMaxWidth(120);
  }

  /**
   * Sections from top to bottom: roots, derived knowledge bases, index facts with the check
   * interval, the three index actions, and the reset button in its own row.
   */
  private JPanel createKnowledgeBasePanel() {
    JPanel sourceTablePanel = createKnowledgeBaseSourceTablePanel();
    JPanel indexPathRow = createInlineActionRow(myKnowledgeIndexPathValue, myCopyKnowledgeIndexPathButton, null);
    JPanel tablePanel = createKnowledgeBaseTablePanel();

    return FormBuilder.createFormBuilder()
        .addComponent(environment.createSection("Wissensbasis"), 1)
        .addComponent(sourceTablePanel, 1)
        .addComponent(helpText("Jedes Wurzelverzeichnis wird automatisch nach direkten Unterordnern durchsucht; jeder Unterordner gilt als eigene Wissensbasis."), 1)
        .addVerticalGap(10)
        .addComponent(environment.createSection("Erkannte Wissensbasen"), 1)
        .addComponent(tablePanel, 1)
        .addComponent(helpText("Pro Wissensbasis liegt im Wurzelverzeichnis eine DESCRIPTION.md mit name/language-Frontmatter."), 1)
        .addVerticalGap(10)
        .addComponent(environment.createSection("Index-Informationen"), 1)
        .addLabeledComponent(new JLabel("Prüfabstand (Minuten): "), myKnowledgeIndexCooldownMinutes, 1, false)
        .addComponent(helpText("Frühestens nach dieser Zeit prüfen die Wissensbasis-Tools erneut auf geänderte Dateien. 0 prüft bei jeder Suche; manuelle Indexläufe hier wirken sofort."), 1)
        .addLabeledComponent(new JLabel("Index-Ablagepfad: "), indexPathRow, 1, false)
        .addLabeledComponent(new JLabel("Index-Größe: "), myKnowledgeIndexSizeValue, 1, false)
        .addLabeledComponent(new JLabel("Letzte Indexierung: "), myKnowledgeIndexDurationValue, 1, false)
        .addVerticalGap(10)
        .addComponent(environment.createSection("Systemaktionen"), 1)
        .addComponent(createActionRow(myUpdateKnowledgeIndexButton, myRebuildKnowledgeIndexButton,
            myClearKnowledgeIndexButton), 1)
        .addVerticalGap(10)
        .addComponent(createActionRow(myResetKnowledgeBaseDefaultsButton), 1)
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();
  }

  private JPanel createKnowledgeBaseTablePanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JScrollPane scrollPane = environment.createScrollPane(myKnowledgeBaseTable);
    scrollPane.setPreferredSize(new Dimension(640, 140));
    scrollPane.setMinimumSize(new Dimension(320, 100));
    panel.add(scrollPane, BorderLayout.CENTER);

    JPanel bottom = new JPanel(new BorderLayout());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    buttons.add(myEditKnowledgeBaseDescriptionButton);
    buttons.add(myRefreshKnowledgeBaseDescriptionsButton);
    bottom.add(buttons, BorderLayout.NORTH);
    bottom.add(myKnowledgeBaseConflictLabel, BorderLayout.SOUTH);
    panel.add(bottom, BorderLayout.SOUTH);
    panel.setPreferredSize(new Dimension(640, 175));
    panel.setMinimumSize(new Dimension(320, 140));
    return panel;
  }

  private JPanel createKnowledgeBaseSourceTablePanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JScrollPane scrollPane = environment.createScrollPane(myKnowledgeBaseSourceTable);
    scrollPane.setPreferredSize(new Dimension(640, 90));
    scrollPane.setMinimumSize(new Dimension(320, 70));
    panel.add(scrollPane, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    buttons.add(myAddKnowledgeBaseDirectoryButton);
    buttons.add(myRemoveKnowledgeBaseDirectoryButton);
    panel.add(buttons, BorderLayout.SOUTH);
    panel.setPreferredSize(new Dimension(640, 120));
    panel.setMinimumSize(new Dimension(320, 90));
    return panel;
  }

  /**
   * Names are trimmed and lower-cased in the root locale before comparing, so "Docs" and " docs "
   * conflict. The first occurrence is not listed; each later one is added in its original
   * spelling, and empty names never conflict. Example: names Docs, docs, API give a warning
   * listing docs. With three or more clashes, the HashSet lists them in no fixed order.
   */
  private void updateKnowledgeBaseConflictWarning() {
    Set<String> seen = new HashSet<>();
    Set<String> duplicates = new HashSet<>();
    for (String name : myKnowledgeBaseTableModel.names()) {
      String normalized = name.trim().toLowerCase(Locale.ROOT);
      if (!normalized.isEmpty() && !seen.add(normalized)) {
        duplicates.add(name);
      }
    }
    if (duplicates.isEmpty()) {
      myKnowledgeBaseConflictLabel.setText(" ");
    } else {
      myKnowledgeBaseConflictLabel
          .setText("Namenskonflikt: Nur der erste Eintrag je Name wird verwendet. "
              + "Doppelte Einträge sind rot markiert: " + String.join(", ", duplicates));
    }
    // Repaint makes the renderer ask the model again which rows are duplicates, so the red marking
    // matches the new warning.
    myKnowledgeBaseTable.repaint();
  }

  /**
   * Holds only the plain file sync controls; the JSON sync controls sit in the advanced tab.
   */
  private JPanel createOpenCodePanel() {
    JPanel mcpUrlFileRow = createInlineActionRow(myIntellijMcpUrlSyncFilePath,
        myBrowseIntellijMcpUrlSyncFileButton, null);

    return FormBuilder.createFormBuilder()
        .addComponent(environment.createSection("IntelliJ MCP"), 1)
        .addComponent(mySyncIntellijMcpUrlToFile, 1)
        .addLabeledComponent(new JLabel("MCP-URL-Datei: "), mcpUrlFileRow, 1, false)
        .addComponent(helpText("Schreibt die aktuelle Streamable-HTTP-URL des IntelliJ-MCP-Servers bei Server- und Einstellungsänderungen in diese Datei."), 1)
        .addComponent(helpText("Standard: " + OpenCodePaths.defaultIntellijMcpUrlSyncFilePath()), 1)
        .addVerticalGap(10)
        .addComponent(environment.createSection("Aktionen"), 1)
        .addComponent(createActionRow(myResetOpenCodeDefaultsButton), 1)
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();
  }

  private JPanel createAdvancedPanel() {
    JPanel jsonFileRow = createInlineActionRow(myIntellijMcpUrlSyncJsonFilePath,
        myBrowseIntellijMcpUrlSyncJsonFileButton, null);

    return FormBuilder.createFormBuilder()
        .addComponent(environment.createSection("IntelliJ MCP"), 1)
        .addComponent(mySyncIntellijMcpUrlToJson, 1)
        .addLabeledComponent(new JLabel("Optionale JSON-Datei: "), jsonFileRow, 1, false)
        .addLabeledComponent(new JLabel("JSON-Attributpfad: "), myIntellijMcpUrlSyncJsonAttributePath, 1, false)
        .addComponent(helpText("Optional. Schreibt die aktuelle Streamable-HTTP-URL in ein bestehendes JSON-Attribut, z. B. mcpServers.intellij.url."), 1)
        .addComponent(helpText("Unabhängig von der OpenCode-Synchronisation im OpenCode-Tab."), 1)
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();
  }

  /**
   * Help text is a plain label in the environment's help color, added as its own full-width form
   * row.
   */
  private JLabel helpText(String text) {
    JLabel label = new JLabel(text);
    label.setForeground(environment.helpTextColor());
    return label;
  }

  /**
   * Lays out the field and its button left to right with an 8-pixel gap. Every call in this class
   * passes null for the trailing component.
   */
  private static JPanel createInlineActionRow(
      JComponent field,
      JButton button,
      @Nullable JComponent trailingComponent) {
    JPanel row = new JPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    // Unbounded maximum width but a height capped at the preferred height lets BoxLayout stretch
    // the field sideways without growing it vertically.
    field.setMaximumSize(new Dimension(Integer.MAX_VALUE, field.getPreferredSize().height));
    row.add(field);
    row.add(Box.createHorizontalStrut(8));
    row.add(button);
    if (trailingComponent != null) {
      row.add(Box.createHorizontalStrut(10));
      row.add(trailingComponent);
    }
    row.add(Box.createHorizontalGlue());
    return row;
  }

  /**
   * Places components left to right with 8-pixel gaps, with glue at the end to keep them
   * left-aligned. Each JButton among them is sized as an action button, which includes the login
   * test button.
   */
  public static JPanel createActionRow(JComponent... components) {
    JPanel row = new JPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    for (int index = 0; index < components.length; index++) {
      if (index > 0) {
        row.add(Box.createHorizontalStrut(8));
      }
      if (components[index] instanceof JButton button) {
        configureActionButton(button);
      }
      row.add(components[index]);
    }
    row.add(Box.createHorizontalGlue());
    return row;
  }

  /**
   * Declining the confirmation leaves every field unchanged.
   */
  private void runOpenCodeDefaultsReset() {
    if (!environment.confirm(myMainPanel, OPEN_CODE_RESET_CONFIRMATION_TEXT, OPEN_CODE_RESET_CONFIRMATION_TITLE)) {
      return;
    }
    resetOpenCodeSettingsToDefaults();
  }

  private void runKnowledgeBaseDefaultsReset() {
    if (!environment.confirm(myMainPanel, KB_RESET_CONFIRMATION_TEXT, KB_RESET_CONFIRMATION_TITLE)) {
      return;
    }
    resetKnowledgeBaseDirectoriesToDefaults();
  }

  /**
   * Disables all three index buttons until the job ends, so no second clear, update or rebuild can
   * start from this panel meanwhile. The checked IOException is wrapped because a Runnable cannot
   * throw it; the exceptionally stage unwraps it again.
   */
  private void runKnowledgeIndexClear() {
    setKnowledgeIndexButtonsEnabled(false);
    CompletableFuture.runAsync(() -> {
          try {
            knowledgeIndexService.clearKnowledgeIndex();
          } catch (IOException exception) {
            throw new IllegalStateException(exception.getMessage(), exception);
          }
        })
        .thenRun(() -> SwingUtilities.invokeLater(() -> {
          // Runs on the Event Dispatch Thread: re-enables the buttons, confirms success and
          // reloads path and size, which now reflect the cleared index.
          setKnowledgeIndexButtonsEnabled(true);
          environment.showInfo(myMainPanel, KB_INDEX_CLEAR_SUCCESS_TEXT, "SET Plugin");
          refreshKnowledgeIndexInfo();
        }))
        .exceptionally(ex -> {
          // The cause is the wrapping IllegalStateException, whose message is the IOException's. A
          // null or blank message is replaced by the class name, so the dialog always names a
          // reason.
          Throwable rootCause = ex.getCause() != null ? ex.getCause() : ex;
          SwingUtilities.invokeLater(() -> {
            setKnowledgeIndexButtonsEnabled(true);
            String message = rootCause.getMessage() != null && !rootCause.getMessage().isBlank()
                ? rootCause.getMessage()
                : rootCause.getClass().getSimpleName();
            environment.showError(myMainPanel, KB_INDEX_CLEAR_FAILURE_PREFIX + message, "SET Plugin");
            refreshKnowledgeIndexInfo();
          });
          return null;
        });
  }

  private void runKnowledgeIndexUpdate() {
    runKnowledgeIndexOperation(false);
  }

  private void runKnowledgeIndexRebuild() {
    runKnowledgeIndexOperation(true);
  }

  /**
   * Takes the start time and the derived knowledge-base paths on the Event Dispatch Thread before
   * going async, so the worker never reads the Swing table model. Update and rebuild share this
   * flow; the flag only picks the service call and the message texts.
   */
  private void runKnowledgeIndexOperation(boolean rebuild) {
    setKnowledgeIndexButtonsEnabled(false);
    // The measured time covers queueing and the return to the UI thread as well as the service
    // call itself.
    long startedAt = System.currentTimeMillis();
    List<Path> sourceDirectories = myKnowledgeBaseTableModel.paths().stream()
        .map(Path::of)
        .toList();
    CompletableFuture.supplyAsync(() -> {
          try {
            return rebuild
                ? knowledgeIndexService.rebuildKnowledgeIndex(sourceDirectories)
                : knowledgeIndexService.updateKnowledgeIndex(sourceDirectories);
          } catch (IOException exception) {
            throw new IllegalStateException(exception.getMessage(), exception);
          }
        })
        .thenAccept(indexedCount -> SwingUtilities.invokeLater(() -> {
          // The count is the service's return value, shown next to the duration: 1500 ms and 42
          // files show as "1.5 s (42 Dateien)". This text also keeps later refreshes from
          // overwriting it.
          setKnowledgeIndexButtonsEnabled(true);
          myKnowledgeIndexDurationValue.setText(
              formatDuration(System.currentTimeMillis() - startedAt) + " (" + indexedCount + " Dateien)");
          environment.showInfo(myMainPanel,
              rebuild ? KB_INDEX_REBUILD_SUCCESS_TEXT : KB_INDEX_UPDATE_SUCCESS_TEXT, "SET Plugin");
          refreshKnowledgeIndexInfo();
        }))
        .exceptionally(ex -> {
          // Same unwrapping and fallback to the class name as for clearing; the prefix depends on
          // whether a rebuild or an update failed.
          Throwable rootCause = ex.getCause() != null ? ex.getCause() : ex;
          SwingUtilities.invokeLater(() -> {
            setKnowledgeIndexButtonsEnabled(true);
            String message = rootCause.getMessage() != null && !rootCause.getMessage().isBlank()
                ? rootCause.getMessage()
                : rootCause.getClass().getSimpleName();
            environment.showError(myMainPanel,
                (rebuild ? KB_INDEX_REBUILD_FAILURE_PREFIX : KB_INDEX_UPDATE_FAILURE_PREFIX) + message,
                "SET Plugin");
            refreshKnowledgeIndexInfo();
          });
          return null;
        });
  }

  /**
   * The three index buttons always switch together, as one lock against overlapping index jobs.
   */
  private void setKnowledgeIndexButtonsEnabled(boolean enabled) {
    myClearKnowledgeIndexButton.setEnabled(enabled);
    myUpdateKnowledgeIndexButton.setEnabled(enabled);
    myRebuildKnowledgeIndexButton.setEnabled(enabled);
  }

  /**
   * Shows the loading text at once, then reads directory and size off the UI thread and writes
   * them back through invokeLater. Both service calls run in the same task, so a size failure also
   * hides the path.
   */
  private void refreshKnowledgeIndexInfo() {
    myKnowledgeIndexPathValue.setText(KB_INDEX_INFO_LOADING_TEXT);
    myKnowledgeIndexSizeValue.setText(KB_INDEX_INFO_LOADING_TEXT);

    CompletableFuture.supplyAsync(() -> {
      String path = knowledgeIndexService.getKnowledgeIndexDirectory().toString();
      long sizeBytes;
      try {
        sizeBytes = knowledgeIndexService.getKnowledgeIndexSizeBytes();
      } catch (IOException exception) {
        throw new IllegalStateException(exception.getMessage(), exception);
      }
      return new KnowledgeIndexInfo(path, sizeBytes);
    }).thenAccept(info -> SwingUtilities.invokeLater(() -> {
      // The path is also set as tooltip, so a long path cut off in the label can still be read in
      // full.
      myKnowledgeIndexPathValue.setText(info.path());
      myKnowledgeIndexPathValue.setToolTipText(info.path());
      myKnowledgeIndexSizeValue.setText(formatSize(info.sizeBytes()));
      // Example: after startup the label shows the never-run text. If the index already holds 2048
      // bytes, it changes to "Index vorhanden"; if the size is 0, the placeholder stays.
      if (KB_INDEX_DURATION_UNAVAILABLE_TEXT.equals(myKnowledgeIndexDurationValue.getText())
          && info.sizeBytes() > 0) {
        myKnowledgeIndexDurationValue.setText("Index vorhanden");
      }
    })).exceptionally(ex -> {
      // On failure both labels show the unavailable text and the root cause is logged; the
      // duration label is left as it is.
      Throwable rootCause = ex.getCause() != null ? ex.getCause() : ex;
      LOG.warn("Konnte Knowledge-Index-Informationen nicht laden", rootCause);
      SwingUtilities.invokeLater(() -> {
        myKnowledgeIndexPathValue.setText(KB_INDEX_INFO_UNAVAILABLE_TEXT);
        myKnowledgeIndexSizeValue.setText(KB_INDEX_INFO_UNAVAILABLE_TEXT);
      });
      return null;
    });
  }

  /**
   * Copies nothing while the label is blank or shows one of the two placeholders, so only a real
   * index path reaches the clipboard.
   */
  private void copyKnowledgeIndexPath() {
    String path = myKnowledgeIndexPathValue.getText();
    if (path == null || path.isBlank() || KB_INDEX_INFO_LOADING_TEXT.equals(path)
        || KB_INDEX_INFO_UNAVAILABLE_TEXT.equals(path)) {
      return;
    }
    environment.copyToClipboard(path);
  }

  /**
   * Binary units with one decimal: 512 gives "512 B", 1536 gives 1536/1024 = 1.5, so "1.5 KiB",
   * and 3221225472 gives exactly 3 GiB, so "3.0 GiB". Sizes from 1 TiB up stay in GiB. Without a
   * locale argument, String.format uses the default locale, so the decimal separator can be a
   * comma.
   */
  private static String formatSize(long sizeBytes) {
    if (sizeBytes < 1024) {
      return sizeBytes + " B";
    }
    double kib = sizeBytes / 1024.0;
    if (kib < 1024) {
      return String.format("%.1f KiB", kib);
    }
    double mib = kib / 1024.0;
    if (mib < 1024) {
      return String.format("%.1f MiB", mib);
    }
    double gib = mib / 1024.0;
    return String.format("%.1f GiB", gib);
  }

  /**
   * Below one second the result is whole milliseconds, so 850 gives "850 ms". From 1000 up it is
   * seconds with one decimal in the root locale, always with a dot, so 1500 gives "1.5 s".
   */
  private static String formatDuration(long durationMs) {
    if (durationMs < 1000) {
      return durationMs + " ms";
    }
    return String.format(Locale.ROOT, "%.1f s", durationMs / 1000.0);
  }

  /**
   * Carries path and size from the worker thread to the UI update as one value.
   */
  private record KnowledgeIndexInfo(String path, long sizeBytes) {
  }

  /**
   * An inner class because browse uses the component's environment. The one panel and text field
   * are reused for every cell this editor opens.
   */
  private final class KnowledgeBasePathCellEditor extends AbstractCellEditor implements TableCellEditor {

    private final JPanel panel = new JPanel(new BorderLayout(4, 0));
    private final JTextField textField = new JTextField();

    private KnowledgeBasePathCellEditor() {
      JButton browseButton = new JButton("...");
      browseButton.setFocusable(false);
      browseButton.setMargin(new Insets(0, 6, 0, 6));
      browseButton.setToolTipText("Wissensbasis-Verzeichnis auswählen");
      browseButton.addActionListener(event -> browse());
      panel.add(textField, BorderLayout.CENTER);
      panel.add(browseButton, BorderLayout.EAST);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      // Loads the cell's current value; null shows as an empty field.
      textField.setText(value == null ? "" : value.toString());
      return panel;
    }

    @Override
    public Object getCellEditorValue() {
      return textField.getText();
    }

    /**
     * Choosing a directory commits the edit at once, so the path reaches the model without Enter.
     * A null result keeps the edit open with the old text.
     */
    private void browse() {
      String selected = environment.chooseDirectory(panel, textField.getText().trim());
      if (selected != null) {
        textField.setText(selected);
        stopCellEditing();
      }
    }
  }

  /**
   * One renderer instance draws every cell of the derived table, so both color and tooltip are
   * reset or set on each call, never carried over from the previous cell.
   */
  private final class KnowledgeBaseCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(
        JTable table,
        Object value,
        boolean isSelected,
        boolean hasFocus,
        int row,
        int column) {
      // setForeground also stores its color as the unselected foreground, so a red from the last
      // call is cleared before the base call picks the foreground of this cell.
      setForeground(null);
      Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // The table passes a view row, while duplicate flags are kept in model order.
      int modelRow = table.convertRowIndexToModel(row);
      boolean duplicate = myKnowledgeBaseTableModel.isDuplicateNameRow(modelRow);
      // Red is applied only to unselected rows so that selected rows keep the readable selection
      // foreground.
      if (duplicate && !isSelected) {
        component.setForeground(environment.statusColor(State.FAILURE));
      }
      if (duplicate) {
        setToolTipText("Namenskonflikt: Dieser Eintrag wird ignoriert, weil ein früherer Eintrag denselben Namen hat.");
      } else {
        setToolTipText(null);
      }
      return component;
    }
  }

  /**
   * Works like the knowledge-base path editor, except that its chooser accepts files as well as
   * directories, matching read paths that may name either.
   */
  private final class ReadAccessPathCellEditor extends AbstractCellEditor implements TableCellEditor {

    private final JPanel panel = new JPanel(new BorderLayout(4, 0));
    private final JTextField textField = new JTextField();

    private ReadAccessPathCellEditor() {
      JButton browseButton = new JButton("...");
      browseButton.setFocusable(false);
      browseButton.setMargin(new Insets(0, 6, 0, 6));
      browseButton.setToolTipText("Pfad auswählen");
      browseButton.addActionListener(event -> browse());
      panel.add(textField, BorderLayout.CENTER);
      panel.add(browseButton, BorderLayout.EAST);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      textField.setText(value == null ? "" : value.toString());
      return panel;
    }

    @Override
    public Object getCellEditorValue() {
      return textField.getText();
    }

    private void browse() {
      String selected = environment.chooseFileOrDirectory(panel, textField.getText().trim());
      if (selected != null) {
        textField.setText(selected);
        stopCellEditing();
      }
    }
  }

  /**
   * Succeeds when the GET for the current user completes without an IOException; the returned JSON
   * is not inspected. The IOException is rethrown unchecked so it can leave the supplier in
   * runTokenValidation, where its message becomes the failure text.
   */
  static String performTokenTest(
      String youTrackBaseUrl,
      String token) {
    try {
      // Only the id and login fields of the current user are requested; any unchecked exception
      // from the call passes through unchanged.
      YouTrackRequestSupport.getJson(youTrackBaseUrl + "/api/users/me?fields=id,login", token);
      return TOKEN_SUCCESS_TEXT;
    } catch (IOException exception) {
      throw new IllegalStateException(exception.getMessage(), exception);
    }
  }

  /**
   * One check moves from NOT_TESTED to RUNNING and then to SUCCESS or FAILURE; the environment
   * maps each state to an icon and a color.
   */
  public enum State {
    NOT_TESTED,
    RUNNING,
    SUCCESS,
    FAILURE
  }

  /**
   * An inner class because apply asks the outer component's environment for icons and colors, so
   * it may only be created once environment is set.
   */
  final class ValidationStatusPresentation {

    private final JLabel label = new JLabel();

    ValidationStatusPresentation() {
      label.setIconTextGap(6);
      // Both sizes use the label's preferred height before any icon or text is set; the widths are
      // 180 pixels minimum and 260 preferred.
      label.setMinimumSize(new Dimension(180, label.getPreferredSize().height));
      label.setPreferredSize(new Dimension(260, label.getPreferredSize().height));
      apply(State.NOT_TESTED, NOT_TESTED_TEXT);
    }

    /**
     * Replaces icon, color and text together on every call, so nothing from an earlier result
     * survives.
     */
    void apply(State state, String message) {
      label.setIcon(environment.statusIcon(state));
      label.setForeground(environment.statusColor(state));
      label.setText(message);
    }

    Icon getIcon() {
      return label.getIcon();
    }

    String getText() {
      return label.getText();
    }

    JLabel label() {
      return label;
    }
  }

  /**
   * Each call appends one GridBagLayout row. Full-width components span both columns; a labeled
   * component puts the label in column 0 and the stretching component in column 1. Only rows added
   * with addComponentFillVertically take extra height.
   */
  private static final class FormBuilder {
    private final JPanel panel = new JPanel(new GridBagLayout());
    /**
     * Next free grid row; each add advances it by one, and a label-on-top pair by two.
     */
    private int row;

    static FormBuilder createFormBuilder() {
      return new FormBuilder();
    }

    /**
     * verticalSize is only checked to be non-negative; the row's height comes from the component's
     * own preferred size.
     */
    FormBuilder addComponent(Component component, int verticalSize) {
      requireNonNegative(verticalSize);
      GridBagConstraints constraints = constraints(0, row++, 2, 1.0);
      panel.add(component, constraints);
      return this;
    }

    FormBuilder addLabeledComponent(
        JLabel label,
        Component component,
        int verticalSize,
        boolean labelOnTop) {
      requireNonNegative(verticalSize);
      // With the label on top, label and component become two full-width rows. Otherwise they
      // share one row, where only the component column takes extra width (weights 0.0 and 1.0).
      // Every call in this class passes false.
      if (labelOnTop) {
        return addComponent(label, 1).addComponent(component, verticalSize);
      }

      // The label keeps its natural size, left-aligned in its cell, instead of being stretched
      // like the component.
      GridBagConstraints labelConstraints = constraints(0, row, 1, 0.0);
      labelConstraints.fill = GridBagConstraints.NONE;
      labelConstraints.anchor = GridBagConstraints.WEST;
      panel.add(label, labelConstraints);
      GridBagConstraints componentConstraints = constraints(1, row++, 1, 1.0);
      panel.add(component, componentConstraints);
      return this;
    }

    /**
     * A 1-pixel-wide spacer of the requested height. As a full-width row it also gets 3-pixel
     * insets above and below, so a gap of 10 takes about 16 pixels.
     */
    FormBuilder addVerticalGap(int gap) {
      JPanel spacer = new JPanel();
      spacer.setPreferredSize(new Dimension(1, gap));
      return addComponent(spacer, 1);
    }

    /**
     * weighty 1.0 makes this row take all extra height. As the last and only such row in every
     * form here, it keeps the rows above packed at the top.
     */
    FormBuilder addComponentFillVertically(Component component, int verticalSize) {
      requireNonNegative(verticalSize);
      GridBagConstraints constraints = constraints(0, row++, 2, 1.0);
      constraints.weighty = 1.0;
      panel.add(component, constraints);
      return this;
    }

    JPanel getPanel() {
      return panel;
    }

    /**
     * Shared defaults are horizontal fill, north-west anchor and 3-pixel insets on every side;
     * addLabeledComponent overrides fill and anchor for labels.
     */
    private static GridBagConstraints constraints(int gridx, int gridy, int gridwidth, double weightx) {
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = gridx;
      constraints.gridy = gridy;
      constraints.gridwidth = gridwidth;
      constraints.weightx = weightx;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets(3, 3, 3, 3);
      return constraints;
    }

    /**
     * Example: 0 and 1 pass, while -1 throws IllegalArgumentException before anything is added to
     * the panel.
     */
    private static void requireNonNegative(int value) {
      if (value < 0) {
        throw new IllegalArgumentException("value must not be negative");
      }
    }
  }
}
