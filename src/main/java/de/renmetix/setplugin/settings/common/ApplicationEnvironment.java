/*
 * Abstraction of the host application used by the settings UI: storage, knowledge index, Swing
 * widget factories, styling, dialogs, clipboard and file choosers. Implementations decide how each
 * of these looks and behaves on their host.
 */
package de.renmetix.setplugin.settings.common;

import java.awt.Color;
import java.awt.Component;
import java.nio.file.Path;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public interface ApplicationEnvironment {
    AppSettingsStorageBackend getSettingsStorageBackend();

    AppSettingsKnowledgeIndexService getKnowledgeIndexService();

    boolean isIntellijSpecificPagesVisible();

    String getRuntimeVersion();

    JScrollPane createScrollPane(Component view);

    JTabbedPane createTabbedPane();

    JComponent createSection(String title);

    Color helpTextColor();

    Icon statusIcon(AppSettingsComponent.State state);

    Color statusColor(AppSettingsComponent.State state);

    boolean confirm(Component parent, String title, String message);

    /**
     * Returns one of the FileReadAccessDecision choices, covering one-time, permanent and
     * same-directory allow or deny answers.
     */
    FileReadAccessDecision confirmFileReadAccess(Path path);

    void showInfo(Component parent, String title, String message);

    void showError(Component parent, String title, String message);

    void copyToClipboard(String text);

    String chooseFile(Component parent, String title);

    String chooseDirectory(Component parent, String title);

    String chooseFileOrDirectory(Component parent, String title);
}
