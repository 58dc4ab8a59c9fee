/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Plain coloured dots in place of the IDE icons. */
public final class AllIcons {
    private AllIcons() {
    }

    private record Dot(Color color) implements Icon {
        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
            graphics.setColor(color);
            graphics.fillOval(x + 3, y + 3, 10, 10);
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }

    public static final class General {
        public static final Icon ContextHelp = new Dot(Color.GRAY);
        public static final Icon InspectionsOK = new Dot(new Color(0x2E7D32));
        public static final Icon Error = new Dot(new Color(0xC62828));
    }

    public static final class Process {
        public static final Icon Step_passive = new Dot(new Color(0x996600));
    }

    public static final class Actions {
        public static final Icon Copy = new Dot(Color.DARK_GRAY);
    }
}
