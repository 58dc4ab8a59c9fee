/*
 * Supplies the IntelliJ platform side of the settings UI: one storage backend and one
 * knowledge-index service per environment object, platform-styled Swing components, theme-aware
 * colors, modal dialogs, clipboard access and file choosers. The path choosers share one helper.
 * It opens the platform chooser at the current path when that path resolves to an existing file,
 * and it returns the chosen path as a plain string, or null when the user cancels. The file-read
 * prompt combines an allow or deny answer with a remember scope picked in an embedded panel,
 * producing one of six access decisions.
 */
package de.renmetix.setplugin.settings.intellij;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBColor;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.util.ui.JBUI;

import de.renmetix.setplugin.settings.common.AppSettingsComponent;
import de.renmetix.setplugin.settings.common.AppSettingsKnowledgeIndexService;
import de.renmetix.setplugin.settings.common.AppSettingsStorageBackend;
import de.renmetix.setplugin.settings.common.ApplicationEnvironment;
import de.renmetix.setplugin.settings.common.FileReadAccessDecision;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Path;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public final class IntellijApplicationEnvironment implements ApplicationEnvironment {
    /**
     * Created once per environment object, so every caller of the getters shares these instances.
     */
    private final AppSettingsStorageBackend settingsStorageBackend = new IntellijAppSettingsStorageBackend();
    private final AppSettingsKnowledgeIndexService knowledgeIndexService = new IntellijKnowledgeIndexService();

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
        // Always true here, so pages that only make sense inside the IDE are shown.
        return true;
    }

    @Override
    public String getRuntimeVersion() {
        // Reads the Implementation-Version that the jar manifest gives this class's package, and
        // returns "dev" when the package or that entry is missing or blank.
        Package runtimePackage = IntellijApplicationEnvironment.class.getPackage();
        String implementationVersion = runtimePackage == null ? null : runtimePackage.getImplementationVersion();
        return implementationVersion == null || implementationVersion.isBlank() ? "dev" : implementationVersion;
    }

    @Override
    public JScrollPane createScrollPane(Component view) {
        return new JBScrollPane(view);
    }

    @Override
    public JTabbedPane createTabbedPane() {
        return new JBTabbedPane();
    }

    @Override
    public JComponent createSection(String text) {
        TitledSeparator separator = new TitledSeparator(text);
        // Leaves scaled space under the title before the section's content.
        separator.setBorder(JBUI.Borders.emptyBottom(4));
        return separator;
    }

    @Override
    public Color helpTextColor() {
        // Uses the theme's value for this key when the theme defines one; otherwise the fallback
        // uses its first value in light themes and its second in dark ones.
        return JBColor.namedColor("Label.infoForeground", new JBColor(0x6B7280, 0x9CA3AF));
    }

    @Override
    public Icon statusIcon(AppSettingsComponent.State state) {
        // The switch expression covers all four states, so adding a state fails to compile until
        // it is given an icon.
        return switch (state) {
            case NOT_TESTED -> AllIcons.General.ContextHelp;
            case RUNNING -> AllIcons.Process.Step_passive;
            case SUCCESS -> AllIcons.General.InspectionsOK;
            case FAILURE -> AllIcons.General.Error;
        };
    }

    @Override
    public Color statusColor(AppSettingsComponent.State state) {
        // Each state uses the same scheme as the help text color: a theme key first, then a light
        // and dark fallback pair.
        return switch (state) {
            case NOT_TESTED -> JBColor.namedColor("Label.infoForeground", new JBColor(0x6B7280, 0x9CA3AF));
            case RUNNING -> JBColor.namedColor("Component.infoForeground", new JBColor(0x996600, 0xD9A343));
            case SUCCESS -> JBColor.namedColor("ValidationTooltip.okForeground", new JBColor(0x2E7D32, 0x6FB46E));
            case FAILURE -> JBColor.namedColor("Component.errorForeground", new JBColor(0xC62828, 0xE57373));
        };
    }

    @Override
    public boolean confirm(Component parent, String message, String title) {
        // Only an explicit Yes returns true; No or closing the dialog returns false.
        return Messages.showYesNoDialog(parent, message, title, Messages.getQuestionIcon()) == Messages.YES;
    }

    @Override
    public FileReadAccessDecision confirmFileReadAccess(Path path) {
        // The panel is built before the dialog so that its radio buttons can still be read after
        // the dialog closes.
        var panel = new FileReadAccessPromptPanel(path);
        String[] options = {"Erlauben", "Verweigern"};
        // Modal and without a parent component; the initially selected button is the deny option
        // at index 1.
        int selected = JOptionPane.showOptionDialog(
                null,
                panel,
                "MCP-Dateizugriff Erlauben",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1]);
        // Only index 0 allows. Choosing deny or closing the dialog, which returns -1, counts as a
        // denial that keeps the chosen remember scope: closing with the folder option selected
        // yields ALWAYS_DENY_SAME_DIRECTORY.
        return panel.toDecision(selected == 0);
    }

    @Override
    public void showInfo(Component parent, String message, String title) {
        Messages.showInfoMessage(parent, message, title);
    }

    @Override
    public void showError(Component parent, String message, String title) {
        Messages.showErrorDialog(parent, message, title);
    }

    @Override
    public void copyToClipboard(String text) {
        CopyPasteManager.getInstance().setContents(new StringSelection(text));
    }

    @Override
    public String chooseFile(Component parent, String currentPath) {
        return choosePath(FileChooserDescriptorFactory.singleFile(), currentPath);
    }

    @Override
    public String chooseDirectory(Component parent, String currentPath) {
        // The flags are chooseFiles, chooseFolders, jars, jars as files, jar contents and
        // multiple; here only folders can be picked, one at a time.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(false, true, false, false, false, false);
        return choosePath(descriptor, currentPath);
    }

    @Override
    public String chooseFileOrDirectory(Component parent, String currentPath) {
        // Files and folders are both selectable, with a single selection.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(true, true, false, false, false, false);
        return choosePath(descriptor, currentPath);
    }

    private static String choosePath(FileChooserDescriptor descriptor, String currentPath) {
        VirtualFile selected = FileChooser.chooseFile(
                descriptor,
                null,
                resolveVirtualFile(currentPath));
        // Converted through the NIO path, so the result is an operating-system path string rather
        // than a virtual-file URL.
        return selected == null ? null : selected.toNioPath().toString();
    }

    private static VirtualFile resolveVirtualFile(String currentPath) {
        // Null or blank opens the chooser at its default location.
        if (currentPath == null || currentPath.isBlank()) {
            return null;
        }
        // Relative input is made absolute against the working directory and normalized. A path
        // that is not found locally gives null, and a string that Path.of rejects throws
        // InvalidPathException.
        return LocalFileSystem.getInstance().findFileByNioFile(Path.of(currentPath).toAbsolutePath().normalize());
    }

    /**
     * Only the two remember buttons are fields, because toDecision reads them; the once button
     * starts selected and is implied when neither of them is selected.
     */
    private static final class FileReadAccessPromptPanel extends JPanel {
        private final JRadioButton rememberFile = new JRadioButton("Entscheidung für diese Datei merken");
        private final JRadioButton rememberDirectory = new JRadioButton("Entscheidung für alle Dateien in diesem Ordner merken");

        private FileReadAccessPromptPanel(Path path) {
            super(new BorderLayout(0, 8));
            JRadioButton once = new JRadioButton("Nur dieses Mal", true);
            JLabel message = new JLabel("Die Datei liegt außerhalb der aktuell erlaubten Lesepfade:");
            JTextField filePath = new JTextField(path.toString());
            filePath.setEditable(false);
            filePath.setToolTipText(path.toString());

            // The group makes the three scopes mutually exclusive.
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
         * The folder scope takes precedence over the file scope, and with neither selected the
         * allow or deny applies only this time.
         */
        private FileReadAccessDecision toDecision(boolean allowed) {
            if (allowed) {
                if (rememberDirectory.isSelected()) {
                    return FileReadAccessDecision.ALWAYS_ALLOW_SAME_DIRECTORY;
                }
                return rememberFile.isSelected()
                        ? FileReadAccessDecision.ALWAYS_ALLOW
                        : FileReadAccessDecision.ALLOW_ONCE;
            }
            if (rememberDirectory.isSelected()) {
                return FileReadAccessDecision.ALWAYS_DENY_SAME_DIRECTORY;
            }
            return rememberFile.isSelected()
                    ? FileReadAccessDecision.ALWAYS_DENY
                    : FileReadAccessDecision.DENY;
        }
    }
}
