/*
 * Provides the IntelliJ settings page for Jira access. It holds a form with the username,
 * password, client ID and client secret, a jump-server switch and an always-allow switch for PSY.
 * Stored credentials load in the background and become the baseline that isModified and apply
 * compare the form against. The connection test and the credential delete act at once, outside the
 * apply cycle. Each background load or test carries a request id. Apply, delete, reset and dispose
 * raise these ids, so late callbacks that no longer match change nothing.
 */
package de.renmetix.setplugin.jira;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.JBColor;
import com.intellij.ui.TitledSeparator;
import com.intellij.util.ui.FormBuilder;
import com.intellij.util.ui.UIUtil;

import de.renmetix.setplugin.settings.common.AppSettingsComponent;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public final class JiraSettingsConfigurable implements Configurable {
  /**
   * Serves as the baseline before loading, after deletion and after dispose. Because it is
   * compared with equals, an empty form counts as unchanged.
   */
  private static final JiraCredentials EMPTY_CREDENTIALS = new JiraCredentials("", "", "", "");

  private final Supplier<JiraSettings> settingsSupplier;
  private final Runnable deleteCredentials;
  private final BooleanSupplier confirmDeletion;
  private final ConnectionTester connectionTester;
  private final Supplier<JiraCredentials> credentialsLoader;
  private final CredentialSaver credentialsSaver;
  /**
   * Holds the stored credentials as last loaded or saved, which is the baseline for isModified and
   * apply.
   */
  private JiraCredentials loadedCredentials = EMPTY_CREDENTIALS;
  /**
   * Raised when a load starts and by apply, delete and dispose, so a pending load callback whose
   * id is older drops its result.
   */
  private int credentialsLoadRequestId;
  /**
   * Stays false until a load succeeds. This stops apply from comparing the form against the empty
   * placeholder before the stored values arrive.
   */
  private boolean credentialsLoaded;
  private JPanel panel;
  private JTextField username;
  private JPasswordField password;
  private JTextField clientId;
  private JPasswordField clientSecret;
  private JCheckBox jumpServer;
  private JCheckBox alwaysAllowPsy;
  private JButton testConnectionButton;
  private JLabel connectionStatus;
  /**
   * Works like credentialsLoadRequestId, but for connection tests.
   */
  private int connectionTestRequestId;

  /**
   * Wires production behaviour. Deletion counts as confirmed only when the warning dialog returns
   * Yes.
   */
  public JiraSettingsConfigurable() {
    this(
        JiraSettings::getInstance,
        JiraSettings::clearCredentials,
        () -> Messages.showYesNoDialog(
            "Sollen die gespeicherten und eingegebenen Jira-Zugangsdaten jetzt gelöscht und die dauerhafte PSY-Freigabe widerrufen werden?\n\nDiese Aktion wirkt sofort. Abbrechen des Einstellungsdialogs macht sie nicht rückgängig.",
            "Jira-Zugangsdaten",
            "Löschen",
            "Abbrechen",
            Messages.getWarningIcon()) == Messages.YES);
  }

  JiraSettingsConfigurable(
      Supplier<JiraSettings> settingsSupplier,
      Runnable deleteCredentials,
      BooleanSupplier confirmDeletion) {
    // A null credentials argument makes the client read the stored credentials. Otherwise it uses
    // the credentials read from the form.
    this(settingsSupplier, deleteCredentials, confirmDeletion,
        (credentials, jumpServer) -> new JiraClient(
            credentials == null ? JiraSettings::credentials : () -> credentials,
            jumpServer).testConnection());
  }

  JiraSettingsConfigurable(
      Supplier<JiraSettings> settingsSupplier,
      Runnable deleteCredentials,
      BooleanSupplier confirmDeletion,
      ConnectionTester connectionTester) {
    this(settingsSupplier, deleteCredentials, confirmDeletion, connectionTester,
        JiraSettings::credentials, JiraSettings::storeCredentials);
  }

  /**
   * The other constructors all delegate here.
   */
  JiraSettingsConfigurable(
      Supplier<JiraSettings> settingsSupplier,
      Runnable deleteCredentials,
      BooleanSupplier confirmDeletion,
      ConnectionTester connectionTester,
      Supplier<JiraCredentials> credentialsLoader,
      CredentialSaver credentialsSaver) {
    this.settingsSupplier = settingsSupplier;
    this.deleteCredentials = deleteCredentials;
    this.confirmDeletion = confirmDeletion;
    this.connectionTester = connectionTester;
    this.credentialsLoader = credentialsLoader;
    this.credentialsSaver = credentialsSaver;
  }

  @Override
  public @NotNull String getDisplayName() {
    return "Jira-Zugriff";
  }

  @Override
  public JComponent createComponent() {
    username = new JTextField();
    password = new JPasswordField();
    clientId = new JTextField();
    clientSecret = new JPasswordField();
    jumpServer = new JCheckBox("Auth0-Jumpserver verwenden (auth.example)");
    alwaysAllowPsy = new JCheckBox("PSY-Ticketinformationen immer erlauben");
    testConnectionButton = new JButton("Verbindung prüfen");
    connectionStatus = helpText("Nicht geprüft");
    testConnectionButton.addActionListener(event -> testConnectionAsync());
    var clearCredentials = new JButton("Gespeicherte Jira-Zugangsdaten löschen…");
    clearCredentials.addActionListener(event -> clearStoredCredentials());
    panel = FormBuilder.createFormBuilder()
        .addComponent(new TitledSeparator("Jira"))
        .addComponent(helpText(
            "Jira: https://jira.example — ausschließlich lesender MCP-Zugriff"))
        .addComponent(helpText(
            "Gespeicherte Zugangsdaten werden automatisch geladen. Passwörter bleiben maskiert."))
        .addLabeledComponent("Jira-Benutzer:", username)
        .addLabeledComponent("Jira-Passwort:", password)
        .addComponent(jumpServer)
        .addComponent(helpText(
            "Bei Aktivierung werden Client-ID und Client-Secret an Auth0 übermittelt."))
        .addLabeledComponent("Auth0-Client-ID:", clientId)
        .addLabeledComponent("Auth0-Client-Secret:", clientSecret)
        .addComponent(AppSettingsComponent.createActionRow(testConnectionButton, connectionStatus))
        .addComponent(alwaysAllowPsy)
        .addComponent(helpText(
            "Ohne aktive 5-Minuten-Freigabe: SET, IM und IT sowie Suchen und Anhänge jeweils bestätigen."))
        .addComponent(AppSettingsComponent.createActionRow(clearCredentials))
        .addComponentFillVertically(new JPanel(), 0)
        .getPanel();
    return panel;
  }

  private static JLabel helpText(String text) {
    var label = new JLabel(text);
    // Falls back to the context-help foreground when the theme does not define the named colour.
    label.setForeground(JBColor.namedColor("Label.infoForeground", UIUtil.getContextHelpForeground()));
    return label;
  }

  @Override
  public boolean isModified() {
    // Before createComponent runs, nothing can differ.
    if (panel == null) {
      return false;
    }
    var settings = settingsSupplier.get();
    return !readCredentials().equals(loadedCredentials)
        || jumpServer.isSelected() != settings.useJumpServer
        || alwaysAllowPsy.isSelected() != settings.alwaysAllowPsy;
  }

  @Override
  public void apply() throws ConfigurationException {
    if (!credentialsLoaded) {
      throw new ConfigurationException(
          "Gespeicherte Jira-Zugangsdaten sind noch nicht geladen. Bitte warten oder die Einstellungen erneut öffnen.");
    }
    var values = readCredentials();
    var credentialsChanged = !values.equals(loadedCredentials);
    if (credentialsChanged || hasCredentialInput()) {
      if (!values.isValid(jumpServer.isSelected())) {
        throw new ConfigurationException(
            "Bitte alle benötigten Jira-/Auth0-Zugangsfelder ausfüllen. Zum Löschen den Löschbutton verwenden.");
      }
      if (credentialsChanged) {
        try {
          // Saves only changed values. If saving fails, the baseline stays the same and the form
          // keeps reporting as modified.
          credentialsSaver.save(values);
        } catch (IOException | RuntimeException exception) {
          throw new ConfigurationException("Jira-Zugangsdaten konnten nicht gespeichert werden.");
        }
        loadedCredentials = values;
      }
    }
    // Stops a reload still in flight from replacing the baseline just saved.
    credentialsLoadRequestId++;
    var settings = settingsSupplier.get();
    settings.useJumpServer = jumpServer.isSelected();
    settings.alwaysAllowPsy = alwaysAllowPsy.isSelected();
    // Drops any pending test result, since it was checked against the previous settings.
    resetConnectionTest();
  }

  @Override
  public void reset() {
    var settings = settingsSupplier.get();
    // Fills the fields from the cached baseline right away. The asynchronous reload below may then
    // replace it.
    setCredentialFields(loadedCredentials);
    jumpServer.setSelected(settings.useJumpServer);
    alwaysAllowPsy.setSelected(settings.alwaysAllowPsy);
    resetConnectionTest();
    reloadCredentialsAsync();
  }

  /**
   * Records the form contents at the start so it can later tell whether the user has typed in the
   * meantime. With no executor given, the loader runs on the common fork-join pool. The handle
   * stage sees both success and failure and hands all UI work to the event thread. The returned
   * future can complete before that UI update runs.
   */
  CompletableFuture<Void> reloadCredentialsAsync() {
    var requestId = ++credentialsLoadRequestId;
    var expectedInput = readCredentials();
    credentialsLoaded = false;
    return CompletableFuture.supplyAsync(credentialsLoader)
        .handle((credentials, failure) -> {
          SwingUtilities.invokeLater(() -> {
            // Results of superseded loads or of a disposed panel are dropped.
            if (panel == null || requestId != credentialsLoadRequestId) {
              return;
            }
            // On failure, credentialsLoaded stays false, so apply stays blocked until a later
            // reload succeeds.
            if (failure != null) {
              connectionStatus.setText("Gespeicherte Jira-Zugangsdaten konnten nicht geladen werden.");
              return;
            }
            // A null loader result is treated as no stored credentials.
            loadedCredentials = credentials == null ? EMPTY_CREDENTIALS : credentials;
            credentialsLoaded = true;
            // Only fill the fields if the user has not typed anything meanwhile.
            if (readCredentials().equals(expectedInput)) {
              setCredentialFields(loadedCredentials);
            }
          });
          return null;
        });
  }

  /**
   * Deletion happens at once and is not tied to apply. If deleting throws, nothing else is
   * changed.
   */
  private void clearStoredCredentials() {
    if (!confirmDeletion.getAsBoolean()) {
      return;
    }
    try {
      deleteCredentials.run();
    } catch (RuntimeException exception) {
      Messages.showErrorDialog(
          panel, "Jira-Zugangsdaten konnten nicht gelöscht werden.", "Jira-Zugangsdaten");
      return;
    }
    // After a successful delete, the persistent PSY permission is revoked in both the settings and
    // the checkbox. Any pending load is invalidated, and the empty baseline is marked as loaded so
    // apply is not blocked.
    settingsSupplier.get().alwaysAllowPsy = false;
    alwaysAllowPsy.setSelected(false);
    credentialsLoadRequestId++;
    loadedCredentials = EMPTY_CREDENTIALS;
    credentialsLoaded = true;
    setCredentialFields(EMPTY_CREDENTIALS);
    resetConnectionTest();
  }

  CompletableFuture<Void> testConnectionAsync() {
    // With any field filled, the typed credentials are tested. With all fields empty, null is
    // passed, and the tester falls back to the stored credentials.
    var credentials = hasCredentialInput() ? readCredentials() : null;
    var useJumpServer = jumpServer.isSelected();
    if (credentials != null && !credentials.isValid(useJumpServer)) {
      connectionStatus.setText("Bitte alle benötigten Jira-/Auth0-Zugangsfelder ausfüllen.");
      // Returns before raising the request id, so the button stays enabled and no earlier pending
      // test is cancelled.
      return CompletableFuture.completedFuture(null);
    }
    var requestId = ++connectionTestRequestId;
    // The button stays disabled until a matching result arrives or resetConnectionTest re-enables
    // it.
    testConnectionButton.setEnabled(false);
    connectionStatus.setText("Verbindung wird geprüft…");
    return CompletableFuture.supplyAsync(
            () -> {
              try {
                connectionTester.test(credentials, useJumpServer);
                return "Verbindung erfolgreich.";
              } catch (InterruptedException exception) {
                // Restores the interrupt flag that was cleared when the exception was caught.
                Thread.currentThread().interrupt();
                return "Verbindungsprüfung abgebrochen.";
              } catch (IOException | RuntimeException exception) {
                return "Verbindung fehlgeschlagen ["
                    + JiraFailure.diagnostic(exception)
                    + "]. Zugangsdaten, Jumpserver und Berechtigungen prüfen.";
              }
            })
        .thenAccept(
            result -> SwingUtilities.invokeLater(
                () -> {
                  // Stale or disposed results are ignored. The button state set by
                  // resetConnectionTest stays as it is.
                  if (panel == null || requestId != connectionTestRequestId) {
                    return;
                  }
                  testConnectionButton.setEnabled(true);
                  connectionStatus.setText(result);
                }));
  }

  private void resetConnectionTest() {
    connectionTestRequestId++;
    testConnectionButton.setEnabled(true);
    connectionStatus.setText("Nicht geprüft");
  }

  private JiraCredentials readCredentials() {
    // Strips the username and client ID but not the secrets, so spaces inside or around a password
    // are kept.
    return new JiraCredentials(
        username.getText().strip(),
        new String(password.getPassword()),
        clientId.getText().strip(),
        new String(clientSecret.getPassword()));
  }

  private void setCredentialFields(JiraCredentials credentials) {
    username.setText(credentials.username());
    password.setText(credentials.password());
    clientId.setText(credentials.clientId());
    clientSecret.setText(credentials.clientSecret());
  }

  private boolean hasCredentialInput() {
    // Checks the raw text. A username of only spaces counts as input here, yet readCredentials
    // turns it into an empty string, so validation then decides.
    return !username.getText().isEmpty()
        || password.getPassword().length > 0
        || !clientId.getText().isEmpty()
        || clientSecret.getPassword().length > 0;
  }

  @Override
  public void disposeUIResources() {
    credentialsLoadRequestId++;
    loadedCredentials = EMPTY_CREDENTIALS;
    credentialsLoaded = false;
    connectionTestRequestId++;
    password.setText("");
    clientSecret.setText("");
    panel = null;
    username = null;
    password = null;
    clientId = null;
    clientSecret = null;
    jumpServer = null;
    alwaysAllowPsy = null;
    testConnectionButton = null;
    connectionStatus = null;
  }

  @FunctionalInterface
  interface ConnectionTester {
    void test(JiraCredentials credentials, boolean useJumpServer)
        throws IOException, InterruptedException;
  }

  @FunctionalInterface
  interface CredentialSaver {
    void save(JiraCredentials credentials) throws IOException;
  }
}
