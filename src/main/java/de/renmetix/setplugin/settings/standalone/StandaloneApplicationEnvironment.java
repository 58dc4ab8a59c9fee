/*
 * Swing implementation of the application environment used when running outside the IDE. It passes
 * out the storage backend and knowledge index service given to its constructor, builds plain Swing
 * widgets and dialogs, and maps each test state to an icon and a color. Before a file outside the
 * allowed read paths is read, it shows a prompt whose panel records both the button pressed and a
 * remembered scope, and turns the two into one of six decisions. The three choosers share one
 * helper that returns an absolute path, or null when the dialog is not approved. IntelliJ-specific
 * pages are reported as hidden.
 */
package de.renmetix.setplugin.settings.standalone;

import de.renmetix.setplugin.settings.common.AppSettingsComponent;
import de.renmetix.setplugin.settings.common.AppSettingsKnowledgeIndexService;
import de.renmetix.setplugin.settings.common.AppSettingsStorageBackend;
import de.renmetix.setplugin.settings.common.ApplicationEnvironment;
import de.renmetix.setplugin.settings.common.FileReadAccessDecision;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

public final class StandaloneApplicationEnvironment implements ApplicationEnvironment {
  private final AppSettingsStorageBackend settingsStorageBackend;
  private final AppSettingsKnowledgeIndexService knowledgeIndexService;

  public StandaloneApplicationEnvironment(
      AppSettingsStorageBackend settingsStorageBackend,
      AppSettingsKnowledgeIndexService knowledgeIndexService
  ) {
    this.settingsStorageBackend = settingsStorageBackend;
    this.knowledgeIndexService = knowledgeIndexService;
  }

  @Override
  public AppSettingsStorageBackend getSettingsStorageBackend() {
    return settingsStorageBackend;
  }

  @Override
  public AppSettingsKnowledgeIndexService getKnowledgeIndexService() {
    return knowledgeIndexService;
  }

  @Override
  public boolean isIntellijSpecificPagesVisible() {
    return false;
  }

  @Override
  public String getRuntimeVersion() {
    // The version comes from the Implementation-Version manifest entry of this class's package.
    // When the package or entry is missing or blank, as happens when running from loose classes
    // without a jar manifest, it falls back to "dev".
    Package runtimePackage = StandaloneApplicationEnvironment.class.getPackage();
    String implementationVersion = runtimePackage == null ? null : runtimePackage.getImplementationVersion();
    return implementationVersion == null || implementationVersion.isBlank() ? "dev" : implementationVersion;
  }

  @Override
  public JScrollPane createScrollPane(Component view) {
    return new JScrollPane(view);
  }

  @Override
  public JTabbedPane createTabbedPane() {
    return new JTabbedPane();
  }

  @Override
  public JComponent createSection(String text) {
    JLabel label = new JLabel(text);
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setBorder(BorderFactory.createEmptyBorder(8, 0, 4, 0));
    return label;
  }

  @Override
  public Color helpTextColor() {
    return new Color(0x6b7280);
  }

  @Override
  public Icon statusIcon(AppSettingsComponent.State state) {
    // The switch has no default, so adding a State constant breaks compilation here until it is
    // mapped. RUNNING and SUCCESS share the information icon, so only statusColor tells them
    // apart.
    return switch (state) {
      case NOT_TESTED -> UIManager.getIcon("OptionPane.questionIcon");
      case RUNNING -> UIManager.getIcon("OptionPane.informationIcon");
      case SUCCESS -> UIManager.getIcon("OptionPane.informationIcon");
      case FAILURE -> UIManager.getIcon("OptionPane.errorIcon");
    };
  }

  @Override
  public Color statusColor(AppSettingsComponent.State state) {
    return switch (state) {
      case NOT_TESTED -> new Color(0x6b7280);
      case RUNNING -> new Color(0x996600);
      case SUCCESS -> new Color(0x2e7d32);
      case FAILURE -> new Color(0xc62828);
    };
  }

  @Override
  public boolean confirm(Component parent, String message, String title) {
    // Closing the dialog returns CLOSED_OPTION, which is not YES_OPTION, so it counts as a no.
    return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
  }

  @Override
  public FileReadAccessDecision confirmFileReadAccess(Path path) {
    // A modal dialog cannot be shown without a display, so a headless run denies this one read
    // without remembering anything.
    if (GraphicsEnvironment.isHeadless()) {
      return FileReadAccessDecision.DENY;
    }
    FileReadAccessPromptPanel panel = new FileReadAccessPromptPanel(path);
    // Order matters: index 0 is the allow button that toDecision tests for. Making options[1] the
    // initial value puts focus on deny, so pressing Enter refuses.
    Object[] options = {"Erlauben", "Verweigern"};
    int result = JOptionPane.showOptionDialog(
        null,
        panel,
        "MCP-Dateizugriff Erlauben",
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,
        options,
        options[1]
    );
    // Any result other than 0 is treated as a refusal, including closing the window (-1). The
    // selected scope still applies: for example, closing with the folder option selected yields
    // ALWAYS_DENY_SAME_DIRECTORY.
    return panel.toDecision(result == 0);
  }

  /**
   * Dialog body that shows the read-only path and a scope choice; it is read back through
   * toDecision after the dialog closes.
   */
  private static final class FileReadAccessPromptPanel extends JPanel {
    /**
     * Only the two remember buttons are fields, because toDecision reads them; "once" is local and
     * is implied when neither is selected.
     */
    private final JRadioButton rememberFile = new JRadioButton("Entscheidung für diese Datei merken");
    private final JRadioButton rememberDirectory = new JRadioButton("Entscheidung für alle Dateien in diesem Ordner merken");

    private FileReadAccessPromptPanel(Path path) {
      super(new BorderLayout(0, 8));
      // Starting with "once" selected means that by default nothing is remembered.
      JRadioButton once = new JRadioButton("Nur dieses Mal", true);
      JLabel message = new JLabel("Die Datei liegt außerhalb der aktuell erlaubten Lesepfade:");
      // A read-only text field rather than a label, so a long path can be scrolled and copied.
      JTextField filePath = new JTextField(path.toString());
      filePath.setEditable(false);
      filePath.setToolTipText(path.toString());

      // The group keeps at most one of the three scopes selected.
      ButtonGroup scope = new ButtonGroup();
      scope.add(once);
      scope.add(rememberFile);
      scope.add(rememberDirectory);

      JPanel filePanel = new JPanel(new BorderLayout(0, 4));
      filePanel.add(message, BorderLayout.NORTH);
      filePanel.add(filePath, BorderLayout.CENTER);

      JPanel options = new JPanel(new GridLayout(0, 1));
      options.add(once);
      options.add(rememberFile);
      options.add(rememberDirectory);

      add(filePanel, BorderLayout.CENTER);
      add(options, BorderLayout.SOUTH);
    }

    /**
     * Maps the button and scope onto the six decisions. For example, allowed with rememberFile
     * selected gives ALWAYS_ALLOW, and refused with nothing remembered gives DENY. Directory is
     * tested first, but the button group means only one branch can match.
     */
    private FileReadAccessDecision toDecision(boolean allowed) {
      if (allowed) {
        if (rememberDirectory.isSelected()) {
          return FileReadAccessDecision.ALWAYS_ALLOW_SAME_DIRECTORY;
        }
        if (rememberFile.isSelected()) {
          return FileReadAccessDecision.ALWAYS_ALLOW;
        }
        return FileReadAccessDecision.ALLOW_ONCE;
      }
      if (rememberDirectory.isSelected()) {
        return FileReadAccessDecision.ALWAYS_DENY_SAME_DIRECTORY;
      }
      if (rememberFile.isSelected()) {
        return FileReadAccessDecision.ALWAYS_DENY;
      }
      return FileReadAccessDecision.DENY;
    }
  }

  @Override
  public void showInfo(Component parent, String message, String title) {
    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
  }

  @Override
  public void showError(Component parent, String message, String title) {
    JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void copyToClipboard(String text) {
    // A null clipboard owner means no callback is made when another program replaces the contents.
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
  }

  @Override
  public String chooseFile(Component parent, String currentPath) {
    return choosePath(parent, currentPath, JFileChooser.FILES_ONLY);
  }

  @Override
  public String chooseDirectory(Component parent, String currentPath) {
    return choosePath(parent, currentPath, JFileChooser.DIRECTORIES_ONLY);
  }

  @Override
  public String chooseFileOrDirectory(Component parent, String currentPath) {
    return choosePath(parent, currentPath, JFileChooser.FILES_AND_DIRECTORIES);
  }

  /**
   * A non-blank currentPath preselects that file, or folder, in the chooser. Cancel, close and
   * error all return null instead of a path.
   */
  private static String choosePath(Component parent, String currentPath, int mode) {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(mode);
    if (currentPath != null && !currentPath.isBlank()) {
      chooser.setSelectedFile(new File(currentPath));
    }
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    return chooser.getSelectedFile().getAbsolutePath();
  }
}
