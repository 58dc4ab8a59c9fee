/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
    final boolean chooseFiles;
    final boolean chooseFolders;

    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
            boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
    }
}
