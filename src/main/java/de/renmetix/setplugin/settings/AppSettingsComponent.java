/*
 * Builds a four-tab Swing settings form for a YouTrack connection, a Node executable path,
 * knowledge-base directories and IntelliJ MCP URL sync targets, and exposes each field through a
 * getter and setter pair. The constructor lays out the tabs, wires the button listeners and starts
 * a background load of the knowledge index location and size. Token validation, index clearing and
 * index info loading run their blocking work through CompletableFuture on a background thread,
 * then return to the Swing event thread with invokeLater before touching any component. The two
 * sync checkbox setters re-run the enable logic for their path fields, and setting the token
 * resets the login status label.
 */
package de.renmetix.setplugin.settings;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.ui.JBColor;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPasswordField;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.components.JBTextArea;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.JBUI;

import de.renmetix.setplugin.mcp.McpToolManager;
import de.renmetix.setplugin.youtrack.YouTrackRequestSupport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppSettingsComponent {

  private static final Logger LOG = Logger.getInstance(AppSettingsComponent.class);
  /**
   * Shown in the status label at construction and again whenever the token is set from outside.
   */
  private static final String NOT_TESTED_TEXT = "Nicht geprüft";
  private static final String IN_PROGRESS_TEXT = "Prüfung läuft...";
  private static final String TOKEN_SUCCESS_TEXT = "Token gültig";
  private static final String KB_INDEX_CLEAR_TOOLTIP_TEXT = "Löscht den Wissensbasis-Index. Der Index wird bei der nächsten Suche neu aufgebaut.";
  private static final String KB_INDEX_CLEAR_SUCCESS_TEXT = "Wissensbasis-Index wurde gelöscht.";
  private static final String KB_INDEX_CLEAR_FAILURE_PREFIX = "Wissensbasis-Index konnte nicht gelöscht werden: ";
  /**
   * Also works as a sentinel: copyKnowledgeIndexPath refuses to copy while the path label still
   * shows this text.
   */
  private static final String KB_INDEX_INFO_LOADING_TEXT = "Wird ermittelt...";
  /**
   * Also a sentinel for copyKnowledgeIndexPath, so a failed lookup never puts this message on the
   * clipboard.
   */
  private static final String KB_INDEX_INFO_UNAVAILABLE_TEXT = "Nicht verfügbar";
  private static final String KB_INDEX_COPY_PATH_TOOLTIP_TEXT = "Index-Pfad kopieren";
  private static final String OPEN_CODE_RESET_CONFIRMATION_TITLE = "OpenCode zurücksetzen";
  private static final String OPEN_CODE_RESET_CONFIRMATION_TEXT = """
      Sollen die OpenCode-Einstellungen in diesem Tab auf die Standardwerte zurückgesetzt werden?

      Betroffen sind Wissensverzeichnisse sowie die IntelliJ-MCP-URL-Synchronisation.""";

  private final JPanel myMainPanel;
  private final JBTextField myYouTrackUrl = new JBTextField();
  private final JBPasswordField myYouTrackApiToken = new JBPasswordField();
  private final JBTextField myNodeExecutablePath = new JBTextField();
  /**
   * Three visible rows and no column hint, so the width comes from the layout; the help text asks
   * for one directory path per line.
   */
  private final JBTextArea myKnowledgeBaseDirectories = new JBTextArea(3, 0);
  private final JBCheckBox mySyncIntellijMcpUrlToFile = new JBCheckBox("Aktuelle IntelliJ-MCP-URL automatisch in Datei schreiben");
  private final JBTextField myIntellijMcpUrlSyncFilePath = new JBTextField();
  private final JBCheckBox mySyncIntellijMcpUrlToJson =
      new JBCheckBox("Aktuelle IntelliJ-MCP-URL automatisch in JSON-Datei schreiben");
  private final JBTextField myIntellijMcpUrlSyncJsonFilePath = new JBTextField();
  private final JBTextField myIntellijMcpUrlSyncJsonAttributePath = new JBTextField();
  /**
   * Owns the label to the right of the test button; its icon, color and text always change
   * together through apply.
   */
  private final ValidationStatusPresentation myLoginStatusPresentation = new ValidationStatusPresentation();
  private final JButton myTestLoginButton = new JButton("prüfen");
  private final JButton myClearKnowledgeIndexButton = new JButton("Index löschen");
  private final JButton myResetOpenCodeDefaultsButton = new JButton("Auf Standardwerte zurücksetzen");
  private final JButton myCopyKnowledgeIndexPathButton = new JButton(AllIcons.Actions.Copy);
  /**
   * Both index labels start in the loading state and are filled in by the refresh started at the
   * end of the constructor.
   */
  private final JBLabel myKnowledgeIndexPathValue = new JBLabel(KB_INDEX_INFO_LOADING_TEXT);
  private final JBLabel myKnowledgeIndexSizeValue = new JBLabel(KB_INDEX_INFO_LOADING_TEXT);

  public AppSettingsComponent() {
    configureActionButton(myTestLoginButton);
    configureActionButton(myClearKnowledgeIndexButton);
    configureActionButton(myResetOpenCodeDefaultsButton);
    configureIconButton(myCopyKnowledgeIndexPathButton);
    myClearKnowledgeIndexButton.setToolTipText(KB_INDEX_CLEAR_TOOLTIP_TEXT);
    myCopyKnowledgeIndexPathButton.setToolTipText(KB_INDEX_COPY_PATH_TOOLTIP_TEXT);

    // Token field, test button and status label share one horizontal row, so the status appears
    // beside the field it checks.
    JPanel tokenValidationRow = createInlineActionRow(
        myYouTrackApiToken,
        myTestLoginButton,
        myLoginStatusPresentation.label()
    );

    JBScrollPane knowledgeDirectoriesScrollPane = new JBScrollPane(myKnowledgeBaseDirectories);
    // Null trailing component: this row holds only the scrolled directory list and the clear
    // button.
    JPanel knowledgeDirectoriesRow = createInlineActionRow(knowledgeDirectoriesScrollPane, myClearKnowledgeIndexButton, null);

    JBTabbedPane tabbedPane = new JBTabbedPane();
    tabbedPane.addTab("Integrationen", createIntegrationsPanel(tokenValidationRow));
    tabbedPane.addTab("Programmpfade", createRuntimePanel());
    tabbedPane.addTab("OpenCode", createOpenCodePanel(knowledgeDirectoriesRow));
    tabbedPane.addTab("Erweiterte Einstellungen", createAdvancedPanel());

    // The fill-vertically filler below the tabs takes the spare height, so the tabs stay at the
    // top of a tall settings page.
    myMainPanel = FormBuilder.createFormBuilder()
        .addComponent(tabbedPane, 1)
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();

    // Wrapping is off so a long path stays on its own line and one line still means one directory.
    myKnowledgeBaseDirectories.setLineWrap(false);
    // Both checkboxes recompute all three sync field states; clicking either one leaves the
    // other's fields correct.
    mySyncIntellijMcpUrlToFile.addActionListener(e -> updateIntellijMcpUrlSyncUiState());
    mySyncIntellijMcpUrlToJson.addActionListener(e -> updateIntellijMcpUrlSyncUiState());
    myTestLoginButton.addActionListener(e -> runTokenValidation());
    myClearKnowledgeIndexButton.addActionListener(e -> runKnowledgeIndexClear());
    myResetOpenCodeDefaultsButton.addActionListener(e -> runOpenCodeDefaultsReset());
    myCopyKnowledgeIndexPathButton.addActionListener(e -> copyKnowledgeIndexPath());

    // Runs last, after every label exists; it only schedules background work, so the constructor
    // does not wait for the index size to be measured.
    refreshKnowledgeIndexInfo();
  }

  public JPanel getPanel() {
    return myMainPanel;
  }

  public JComponent getPreferredFocusedComponent() {
    return myYouTrackUrl;
  }

  @NotNull
  public String getYouTrackUrlText() {
    return myYouTrackUrl.getText();
  }

  public void setYouTrackUrlText(@NotNull String newText) {
    myYouTrackUrl.setText(newText);
  }

  @NotNull
  public String getYouTrackApiTokenText() {
    // getPassword returns a char array, and String.valueOf turns those characters into the text;
    // an empty field yields an empty string.
    return String.valueOf(myYouTrackApiToken.getPassword());
  }

  public void setYouTrackApiTokenText(@NotNull String newText) {
    myYouTrackApiToken.setText(newText);
    // Clears any earlier success or failure so a result for the previous token is never shown next
    // to a new one.
    resetLoginValidationState();
  }

  @NotNull
  public String getNodeExecutablePathText() {
    return myNodeExecutablePath.getText();
  }

  public void setNodeExecutablePathText(@NotNull String newText) {
    myNodeExecutablePath.setText(newText);
  }

  @NotNull
  public String getKnowledgeBaseDirectoriesText() {
    return myKnowledgeBaseDirectories.getText();
  }

  public void setKnowledgeBaseDirectoriesText(@NotNull String newText) {
    myKnowledgeBaseDirectories.setText(newText);
  }

  public boolean isSyncIntellijMcpUrlToFileSelected() {
    return mySyncIntellijMcpUrlToFile.isSelected();
  }

  public void setSyncIntellijMcpUrlToFileSelected(boolean selected) {
    mySyncIntellijMcpUrlToFile.setSelected(selected);
    // Swing's setSelected does not fire action listeners, so the path field's enabled state must
    // be updated here by hand.
    updateIntellijMcpUrlSyncUiState();
  }

  @NotNull
  public String getIntellijMcpUrlSyncFilePathText() {
    return myIntellijMcpUrlSyncFilePath.getText();
  }

  public void setIntellijMcpUrlSyncFilePathText(@NotNull String newText) {
    myIntellijMcpUrlSyncFilePath.setText(newText);
  }

  public boolean isSyncIntellijMcpUrlToJsonSelected() {
    return mySyncIntellijMcpUrlToJson.isSelected();
  }

  public void setSyncIntellijMcpUrlToJsonSelected(boolean selected) {
    mySyncIntellijMcpUrlToJson.setSelected(selected);
    // Same reason as the file checkbox setter: programmatic selection does not reach the action
    // listener.
    updateIntellijMcpUrlSyncUiState();
  }

  @NotNull
  public String getIntellijMcpUrlSyncJsonFilePathText() {
    return myIntellijMcpUrlSyncJsonFilePath.getText();
  }

  public void setIntellijMcpUrlSyncJsonFilePathText(@NotNull String newText) {
    myIntellijMcpUrlSyncJsonFilePath.setText(newText);
  }

  @NotNull
  public String getIntellijMcpUrlSyncJsonAttributePathText() {
    return myIntellijMcpUrlSyncJsonAttributePath.getText();
  }

  public void setIntellijMcpUrlSyncJsonAttributePathText(@NotNull String newText) {
    myIntellijMcpUrlSyncJsonAttributePath.setText(newText);
  }

  /**
   * Changes only the form components through the public setters, which also update the enabled
   * states; it also clears the JSON sync fields shown on the advanced tab.
   */
  void resetOpenCodeSettingsToDefaults() {
    setKnowledgeBaseDirectoriesText(OpenCodePaths.defaultKnowledgeBaseDirectories());
    setSyncIntellijMcpUrlToFileSelected(true);
    setIntellijMcpUrlSyncFilePathText(OpenCodePaths.defaultIntellijMcpUrlSyncFilePath());
    setSyncIntellijMcpUrlToJsonSelected(false);
    setIntellijMcpUrlSyncJsonFilePathText("");
    setIntellijMcpUrlSyncJsonAttributePathText("");
  }

  private void resetLoginValidationState() {
    myLoginStatusPresentation.apply(State.NOT_TESTED, NOT_TESTED_TEXT);
  }

  /**
   * Disables the button and shows the running state first; a missing URL or token then ends at
   * once on the event thread without any request.
   */
  private void runTokenValidation() {
    updateUiForRunningValidation(myTestLoginButton, myLoginStatusPresentation);

    // A null from normalizeBaseUrl is treated as an unconfigured URL.
    String normalizedUrl = YouTrackRequestSupport.normalizeBaseUrl(getYouTrackUrlText());
    // Trimmed first, so a token of only spaces counts as not configured.
    String token = getYouTrackApiTokenText().trim();

    if (normalizedUrl == null) {
      finishValidation(myTestLoginButton, myLoginStatusPresentation, State.FAILURE, "YouTrack-URL ist nicht konfiguriert.");
      return;
    }
    if (token.isBlank()) {
      finishValidation(myTestLoginButton, myLoginStatusPresentation, State.FAILURE, "YouTrack-API-Token ist nicht konfiguriert.");
      return;
    }

    // The string returned by performTokenTest becomes the success label text; the button is
    // re-enabled on the event thread in both the success and failure paths.
    CompletableFuture.supplyAsync(() -> performTokenTest(normalizedUrl, token))
        .thenAccept(result -> SwingUtilities.invokeLater(() -> finishValidation(
            myTestLoginButton,
            myLoginStatusPresentation,
            State.SUCCESS,
            result
        )))
        .exceptionally(ex -> {
          // Failures arrive wrapped in a CompletionException; unwrapping gives the
          // IllegalStateException from performTokenTest, whose message is the original IOException
          // message shown in the label.
          Throwable rootCause = ex.getCause() != null ? ex.getCause() : ex;
          SwingUtilities.invokeLater(() -> finishValidation(
              myTestLoginButton,
              myLoginStatusPresentation,
              State.FAILURE,
              rootCause.getMessage()
          ));
          // Returning null completes the recovered stage normally, so the failure is not passed
          // further down the chain.
          return null;
        });
  }

  /**
   * The disabled button stops a second click from starting an overlapping request while one is
   * pending.
   */
  private static void updateUiForRunningValidation(JButton button, ValidationStatusPresentation presentation) {
    button.setEnabled(false);
    presentation.apply(State.RUNNING, IN_PROGRESS_TEXT);
  }

  /**
   * Always re-enables the button, whatever the outcome, so it never stays locked after a
   * validation.
   */
  private static void finishValidation(
      JButton button,
      ValidationStatusPresentation presentation,
      State state,
      String message
  ) {
    button.setEnabled(true);
    presentation.apply(state, message);
  }

  /**
   * Keeps the preferred height but raises the width to at least 82 pixels: a button preferring 60
   * becomes 82 wide, one preferring 120 keeps 120.
   */
  private static void configureActionButton(JButton button) {
    Dimension preferredSize = button.getPreferredSize();
    button.setFocusable(false);
    button.setMargin(JBUI.insets(0, 12));
    button.setPreferredSize(new Dimension(Math.max(preferredSize.width, 82), preferredSize.height));
  }

  /**
   * The client property asks the IntelliJ look and feel to paint the icon button in toolbar style,
   * with no margin around the icon.
   */
  private static void configureIconButton(JButton button) {
    button.setFocusable(false);
    button.setMargin(JBUI.emptyInsets());
    button.putClientProperty("JButton.buttonType", "toolBarButton");
  }

  /**
   * The help line refers to the token, which the form only holds as text; storage happens outside
   * this class.
   */
  private JPanel createIntegrationsPanel(JPanel tokenValidationRow) {
    return FormBuilder.createFormBuilder()
        .addComponent(section("YouTrack"), 1)
        .addLabeledComponent(new JBLabel("YouTrack-URL: "), myYouTrackUrl, 1, false)
        .addLabeledComponent(new JBLabel("YouTrack-API-Token: "), tokenValidationRow, 1, false)
        .addComponent(helpText("Im sicheren IntelliJ-Speicher abgelegt."), 1)
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();
  }

  private JPanel createRuntimePanel() {
    return FormBuilder.createFormBuilder()
        .addComponent(section("Runtime"), 1)
        .addLabeledComponent(new JBLabel("Node-Pfad: "), myNodeExecutablePath, 1, false)
        .addComponent(
            helpText("Pfad zur node-Executable (z. B. C:\\Program Files\\nodejs\\node.exe). "
                + "Hat Vorrang vor der IDE-Konfiguration."),
            1
        )
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();
  }

  /**
   * Each field is enabled only while its checkbox is selected; the JSON file and attribute path
   * fields share the JSON checkbox.
   */
  private void updateIntellijMcpUrlSyncUiState() {
    myIntellijMcpUrlSyncFilePath.setEnabled(mySyncIntellijMcpUrlToFile.isSelected());
    myIntellijMcpUrlSyncJsonFilePath.setEnabled(mySyncIntellijMcpUrlToJson.isSelected());
    myIntellijMcpUrlSyncJsonAttributePath.setEnabled(mySyncIntellijMcpUrlToJson.isSelected());
  }

  /**
   * The index path label and its copy button share one row, like the other inline actions.
   */
  private JPanel createOpenCodePanel(JPanel knowledgeDirectoriesRow) {
    JPanel indexPathRow = createInlineActionRow(
        myKnowledgeIndexPathValue,
        myCopyKnowledgeIndexPathButton,
        null
    );

    return FormBuilder.createFormBuilder()
        .addComponent(section("IntelliJ MCP"), 1)
        .addComponent(mySyncIntellijMcpUrlToFile, 1)
        .addLabeledComponent(new JBLabel("MCP-URL-Datei: "), myIntellijMcpUrlSyncFilePath, 1, false)
        .addComponent(
            helpText("Schreibt die aktuelle Streamable-HTTP-URL des IntelliJ-MCP-Servers "
                + "bei Server- und Einstellungsänderungen in diese Datei."),
            1
        )
        .addComponent(helpText("Standard: " + OpenCodePaths.defaultIntellijMcpUrlSyncFilePath()), 1)
        .addVerticalGap(10)
        .addComponent(section("Wissensbasis"), 1)
        .addComponent(new JBLabel("Wissensverzeichnisse"), 1)
        .addComponent(knowledgeDirectoriesRow, 1)
        .addComponent(
            helpText("Ein Verzeichnispfad pro Zeile. Markdown-, HTML- und Textdateien werden indiziert."),
            1
        )
        .addVerticalGap(10)
        .addComponent(section("Index-Informationen"), 1)
        .addLabeledComponent(new JBLabel("Index-Ablagepfad: "), indexPathRow, 1, false)
        .addLabeledComponent(new JBLabel("Index-Größe: "), myKnowledgeIndexSizeValue, 1, false)
        .addVerticalGap(10)
        .addComponent(section("Aktionen"), 1)
        .addComponent(createActionRow(myResetOpenCodeDefaultsButton), 1)
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();
  }

  /**
   * The JSON sync settings live apart from the OpenCode tab's file sync, but the OpenCode reset
   * still clears them.
   */
  private JPanel createAdvancedPanel() {
    return FormBuilder.createFormBuilder()
        .addComponent(section("IntelliJ MCP"), 1)
        .addComponent(mySyncIntellijMcpUrlToJson, 1)
        .addLabeledComponent(new JBLabel("Optionale JSON-Datei: "), myIntellijMcpUrlSyncJsonFilePath, 1, false)
        .addLabeledComponent(new JBLabel("JSON-Attributpfad: "), myIntellijMcpUrlSyncJsonAttributePath, 1, false)
        .addComponent(
            helpText("Optional. Schreibt die aktuelle Streamable-HTTP-URL in ein bestehendes JSON-Attribut, z. B. mcpServers.intellij.url."),
            1
        )
        .addComponent(helpText("Unabhängig von der OpenCode-Synchronisation im OpenCode-Tab."), 1)
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();
  }

  /**
   * Section headers get a 4-pixel bottom border to separate them from the first field below.
   */
  private static TitledSeparator section(String text) {
    TitledSeparator separator = new TitledSeparator(text);
    separator.setBorder(JBUI.Borders.emptyBottom(4));
    return separator;
  }

  private static JBLabel helpText(String text) {
    JBLabel label = new JBLabel(text);
    // Uses the theme's named info color when present, otherwise a gray pair for light and dark
    // themes.
    label.setForeground(JBColor.namedColor("Label.infoForeground", new JBColor(0x6B7280, 0x9CA3AF)));
    return label;
  }

  /**
   * Shared by the token, directory and index path rows; a null trailing component leaves out both
   * the trailing strut and the component.
   */
  private static JPanel createInlineActionRow(
      JComponent field,
      JButton button,
      @Nullable JComponent trailingComponent
  ) {
    JPanel row = new JPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    // Unbounded maximum width with the preferred height lets BoxLayout stretch the field sideways
    // but not upwards; for the directory list this caps the scroll pane at its three-row height.
    field.setMaximumSize(new Dimension(Integer.MAX_VALUE, field.getPreferredSize().height));
    row.add(field);
    row.add(Box.createHorizontalStrut(8));
    row.add(button);
    if (trailingComponent != null) {
      row.add(Box.createHorizontalStrut(10));
      row.add(trailingComponent);
    }
    // Trailing glue takes the leftover width so the button and status stay next to the field.
    row.add(Box.createHorizontalGlue());
    return row;
  }

  /**
   * A single left-aligned button; the glue takes the remaining width.
   */
  private static JPanel createActionRow(JButton button) {
    JPanel row = new JPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    row.add(button);
    row.add(Box.createHorizontalGlue());
    return row;
  }

  private void runOpenCodeDefaultsReset() {
    int result = Messages.showYesNoDialog(
        myMainPanel,
        OPEN_CODE_RESET_CONFIRMATION_TEXT,
        OPEN_CODE_RESET_CONFIRMATION_TITLE,
        Messages.getQuestionIcon()
    );
    // Choosing No or closing the dialog both give a value other than YES and leave the form
    // unchanged.
    if (result != Messages.YES) {
      return;
    }

    resetOpenCodeSettingsToDefaults();
  }

  /**
   * The button stays disabled until the background clear finishes either way, so two clears cannot
   * overlap.
   */
  private void runKnowledgeIndexClear() {
    myClearKnowledgeIndexButton.setEnabled(false);

    CompletableFuture.runAsync(() -> {
          try {
            McpToolManager.getInstance().clearKnowledgeIndex();
          } catch (IOException exception) {
            // The Runnable cannot throw a checked exception, so the IOException is wrapped,
            // keeping its message for the error dialog.
            throw new IllegalStateException(exception.getMessage(), exception);
          }
        })
        .thenRun(() -> SwingUtilities.invokeLater(() -> {
          myClearKnowledgeIndexButton.setEnabled(true);
          Messages.showInfoMessage(
              myMainPanel,
              KB_INDEX_CLEAR_SUCCESS_TEXT,
              "SET Plugin"
          );
          // Refreshing after the clear lets the size label show the state left on disk.
          refreshKnowledgeIndexInfo();
        }))
        .exceptionally(ex -> {
          // ex is a CompletionException around the thrown exception; getCause unwraps it, and
          // without a cause the exception itself is used.
          Throwable rootCause = ex.getCause() != null ? ex.getCause() : ex;
          SwingUtilities.invokeLater(() -> {
            myClearKnowledgeIndexButton.setEnabled(true);
            // Falls back to the class name when the message is null or blank: an IOException with
            // no message is wrapped with a null message and the dialog ends in
            // "IllegalStateException".
            String message = rootCause.getMessage() != null && !rootCause.getMessage().isBlank()
                ? rootCause.getMessage()
                : rootCause.getClass().getSimpleName();
            Messages.showErrorDialog(
                myMainPanel,
                KB_INDEX_CLEAR_FAILURE_PREFIX + message,
                "SET Plugin"
            );
            // Refreshes on failure too, since a partial clear may already have changed the index
            // size.
            refreshKnowledgeIndexInfo();
          });
          return null;
        });
  }

  /**
   * Both labels show the loading text at once; the path and size are then read on a background
   * thread and set together on the event thread.
   */
  private void refreshKnowledgeIndexInfo() {
    myKnowledgeIndexPathValue.setText(KB_INDEX_INFO_LOADING_TEXT);
    myKnowledgeIndexSizeValue.setText(KB_INDEX_INFO_LOADING_TEXT);

    CompletableFuture.supplyAsync(() -> {
          McpToolManager manager = McpToolManager.getInstance();
          // The path is read before the size, so a failure in either step sends both labels to the
          // unavailable text.
          String path = manager.getKnowledgeIndexDirectory().toString();
          long sizeBytes;
          try {
            sizeBytes = manager.getKnowledgeIndexSizeBytes();
          } catch (IOException exception) {
            // Wrapped for the same reason as in the clear action: the Supplier lambda cannot throw
            // a checked exception.
            throw new IllegalStateException(exception.getMessage(), exception);
          }
          return new KnowledgeIndexInfo(path, sizeBytes);
        })
        .thenAccept(info -> SwingUtilities.invokeLater(() -> {
          myKnowledgeIndexPathValue.setText(info.path());
          // The full path also goes into the tooltip, so it can be read when the label is cut off.
          myKnowledgeIndexPathValue.setToolTipText(info.path());
          myKnowledgeIndexSizeValue.setText(formatSize(info.sizeBytes()));
        }))
        .exceptionally(ex -> {
          Throwable rootCause = ex.getCause() != null ? ex.getCause() : ex;
          // Failures are only logged and shown as unavailable; no dialog is opened because this
          // also runs during construction.
          LOG.warn("Konnte Knowledge-Index-Informationen nicht laden", rootCause);
          SwingUtilities.invokeLater(() -> {
            myKnowledgeIndexPathValue.setText(KB_INDEX_INFO_UNAVAILABLE_TEXT);
            myKnowledgeIndexSizeValue.setText(KB_INDEX_INFO_UNAVAILABLE_TEXT);
          });
          return null;
        });
  }

  private void copyKnowledgeIndexPath() {
    String path = myKnowledgeIndexPathValue.getText();
    // Copies only a real path: blank text and the loading and unavailable sentinels are ignored.
    if (path == null || path.isBlank()
        || KB_INDEX_INFO_LOADING_TEXT.equals(path)
        || KB_INDEX_INFO_UNAVAILABLE_TEXT.equals(path)) {
      return;
    }

    CopyPasteManager.getInstance().setContents(new StringSelection(path));
  }

  /**
   * Binary units with one decimal in the JVM default locale: 1023 gives "1023 B", 1536 gives "1.5
   * KiB" (or "1,5 KiB" with a comma locale), 1048576 gives "1.0 MiB".
   */
  private static String formatSize(long sizeBytes) {
    if (sizeBytes < 1024) {
      return sizeBytes + " B";
    }

    double kib = sizeBytes / 1024.0;
    if (kib < 1024.0) {
      return String.format("%.1f KiB", kib);
    }

    double mib = kib / 1024.0;
    if (mib < 1024.0) {
      return String.format("%.1f MiB", mib);
    }

    // GiB is the largest unit, so very large sizes show as a large GiB count.
    double gib = mib / 1024.0;
    return String.format("%.1f GiB", gib);
  }

  /**
   * Carries the path text and byte size from the background thread to the event thread as one
   * value.
   */
  private record KnowledgeIndexInfo(String path, long sizeBytes) {
  }

  /**
   * Asks the YouTrack users/me endpoint for only the id and login; any reply that completes
   * without an IOException counts as a valid token, and the reply body is not checked.
   */
  static String performTokenTest(String youTrackBaseUrl, String token) {
    try {
      YouTrackRequestSupport.getJson(
          youTrackBaseUrl + "/api/users/me?fields=id,login",
          token
      );
      return TOKEN_SUCCESS_TEXT;
    } catch (IOException exception) {
      // Unchecked wrapping lets this run inside supplyAsync; the IOException message becomes the
      // failure text in the status label.
      throw new IllegalStateException(exception.getMessage(), exception);
    }
  }

  /**
   * Each state maps to one icon and one color in ValidationStatusPresentation.
   */
  enum State {
    NOT_TESTED,
    RUNNING,
    SUCCESS,
    FAILURE
  }

  static final class ValidationStatusPresentation {
    private final JBLabel label = new JBLabel();

    ValidationStatusPresentation() {
      label.setIconTextGap(6);
      // Minimum and preferred widths of 180 and 260 pixels keep the row from resizing as messages
      // of different length appear.
      label.setMinimumSize(new Dimension(180, label.getPreferredSize().height));
      label.setPreferredSize(new Dimension(260, label.getPreferredSize().height));
      // Starts in the not-tested state so the label is never blank.
      apply(State.NOT_TESTED, NOT_TESTED_TEXT);
    }

    void apply(State state, @NlsContexts.Label String message) {
      label.setIcon(resolveIcon(state));
      label.setForeground(resolveColor(state));
      label.setText(message);
    }

    Icon getIcon() {
      return label.getIcon();
    }

    String getText() {
      return label.getText();
    }

    JBLabel label() {
      return label;
    }

    /**
     * A switch expression over the enum with no default: adding a State constant without a case
     * here fails to compile.
     */
    private static Icon resolveIcon(State state) {
      return switch (state) {
        case NOT_TESTED -> AllIcons.General.ContextHelp;
        case RUNNING -> AllIcons.Process.Step_passive;
        case SUCCESS -> AllIcons.General.InspectionsOK;
        case FAILURE -> AllIcons.General.Error;
      };
    }

    /**
     * Each state uses a named theme color when the theme defines it, otherwise the given light and
     * dark pair.
     */
    private static Color resolveColor(State state) {
      return switch (state) {
        case NOT_TESTED -> JBColor.namedColor("Label.infoForeground", new JBColor(0x6B7280, 0x9CA3AF));
        case RUNNING -> JBColor.namedColor("Component.infoForeground", new JBColor(0x996600, 0xD9A343));
        case SUCCESS -> JBColor.namedColor("ValidationTooltip.okForeground", new JBColor(0x2E7D32, 0x6FB46E));
        case FAILURE -> JBColor.namedColor("Component.errorForeground", new JBColor(0xC62828, 0xE57373));
      };
    }
  }
}
