/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.ui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/** Plain Swing dialogs in place of the IDE ones. */
public final class Messages {
    /**
     * This stub declares no NO constant, unlike IntelliJ, whose Messages.NO is 1; both
     * showYesNoDialog methods return the bare literal 1 instead, including when the dialog is
     * closed.
     */
    public static final int YES = 0;

    private Messages() {
    }

    public static Icon getQuestionIcon() {
        return UIManager.getIcon("OptionPane.questionIcon");
    }

    public static Icon getWarningIcon() {
        return UIManager.getIcon("OptionPane.warningIcon");
    }

    public static int showYesNoDialog(Component parent, String message, String title, Icon icon) {
        return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon) == JOptionPane.YES_OPTION ? YES : 1;
    }

    public static int showYesNoDialog(String message, String title, String yesText, String noText, Icon icon) {
        Object[] options = {yesText, noText};
        return JOptionPane.showOptionDialog(null, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon, options, options[1]) == 0 ? YES : 1;
    }

    public static void showInfoMessage(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showErrorDialog(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
