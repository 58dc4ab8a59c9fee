/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class TitledSeparator extends JPanel {
    public TitledSeparator(String title) {
        super(new BorderLayout(6, 0));
        add(new JLabel(title), BorderLayout.WEST);
        add(new JSeparator(), BorderLayout.CENTER);
    }
}
