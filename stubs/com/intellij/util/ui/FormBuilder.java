/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.util.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** Lays out rows in a GridBagLayout: a label column and a component column. */
public class FormBuilder {
    private final JPanel panel = new JPanel(new GridBagLayout());
    private int row;

    public static FormBuilder createFormBuilder() {
        return new FormBuilder();
    }

    public FormBuilder addComponent(JComponent component) {
        return addComponent(component, 0);
    }

    /**
     * topInset is ignored in this stub, and every row gets the same fixed 3-pixel insets from
     * constraints, unlike the IntelliJ FormBuilder, which adds topInset as extra space above the
     * row.
     */
    public FormBuilder addComponent(JComponent component, int topInset) {
        panel.add(component, constraints(0, row++, 2, 1.0));
        return this;
    }

    public FormBuilder addLabeledComponent(String labelText, JComponent component) {
        return addLabeledComponent(new JLabel(labelText), component, 0, false);
    }

    public FormBuilder addLabeledComponent(JComponent label, JComponent component, int topInset, boolean labelOnTop) {
        if (labelOnTop) {
            return addComponent(label).addComponent(component);
        }
        GridBagConstraints labelConstraints = constraints(0, row, 1, 0.0);
        labelConstraints.fill = GridBagConstraints.NONE;
        panel.add(label, labelConstraints);
        panel.add(component, constraints(1, row++, 1, 1.0));
        return this;
    }

    public FormBuilder addVerticalGap(int gap) {
        JPanel spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(1, gap));
        return addComponent(spacer);
    }

    /**
     * topInset is ignored here as well, so vertically filling rows start with the same fixed
     * insets as every other row.
     */
    public FormBuilder addComponentFillVertically(JComponent component, int topInset) {
        GridBagConstraints constraints = constraints(0, row++, 2, 1.0);
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        panel.add(component, constraints);
        return this;
    }

    public JPanel getPanel() {
        return panel;
    }

    private static GridBagConstraints constraints(int gridx, int gridy, int gridwidth, double weightx) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = gridwidth;
        constraints.weightx = weightx;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(3, 3, 3, 3);
        return constraints;
    }
}
