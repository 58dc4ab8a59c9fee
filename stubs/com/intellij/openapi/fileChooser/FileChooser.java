/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JFileChooser;

/** A plain JFileChooser in place of the IDE one. */
public final class FileChooser {
    private FileChooser() {
    }

    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, Project project, VirtualFile toSelect) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(descriptor.chooseFiles && descriptor.chooseFolders
                ? JFileChooser.FILES_AND_DIRECTORIES
                : descriptor.chooseFolders ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        if (toSelect != null) {
            chooser.setSelectedFile(toSelect.toNioPath().toFile());
        }
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return new VirtualFile(chooser.getSelectedFile().toPath());
    }
}
