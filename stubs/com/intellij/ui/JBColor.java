/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.ui;

import java.awt.Color;

import javax.swing.UIManager;

public class JBColor extends Color {
    public JBColor(int regular, int dark) {
        super(regular);
    }

    /** The look and feel colour under that key, else the fallback. */
    public static Color namedColor(String key, Color fallback) {
        Color color = UIManager.getColor(key);
        return color == null ? fallback : color;
    }
}
