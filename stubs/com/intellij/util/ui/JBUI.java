/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.util.ui;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class JBUI {
    private JBUI() {
    }

    public static Insets insets(int topBottom, int leftRight) {
        return new Insets(topBottom, leftRight, topBottom, leftRight);
    }

    public static Insets emptyInsets() {
        return new Insets(0, 0, 0, 0);
    }

    public static final class Borders {
        private Borders() {
        }

        public static Border emptyBottom(int offset) {
            return BorderFactory.createEmptyBorder(0, 0, offset, 0);
        }
    }
}
