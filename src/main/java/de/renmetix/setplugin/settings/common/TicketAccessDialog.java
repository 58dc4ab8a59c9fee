/*
 * Shows a modal warning dialog with a scrollable message, an optional HTTPS ticket link and a row
 * of option buttons, and returns the index of the button the user pressed. show builds the content
 * via createContent and the buttons via createActions, then sizes and places the window inside the
 * usable screen area from availableBounds. Each button callback stores its index in a shared
 * AtomicInteger and disposes the dialog, which ends the blocking setVisible call. Closing by
 * window button or Escape disposes without storing anything, so the initial -1 is returned.
 */
package de.renmetix.setplugin.settings.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/** Modal ticket access dialog with a mandatory browser link for HTTPS YouTrack URLs. */
public final class TicketAccessDialog {

  private TicketAccessDialog() {}

  /** Shows the dialog and returns the selected option index, or {@code -1} if closed. */
  public static int show(String title, String message, URI ticketUri, String[] options) {
    // The focused window may be null, in which case the dialog has no owner and
    // setLocationRelativeTo centres it on screen.
    Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
    // Stays -1 unless a button callback runs, so window close and Escape both report -1.
    AtomicInteger selectedOption = new AtomicInteger(-1);
    try {
      JPanel content = createContent(message, ticketUri);
      JPanel actions =
          createActions(
              options,
              index -> {
                selectedOption.set(index);
                dialog.dispose();
              });
      // Keep the title bar and action row reachable even if the message is extremely long.
      JPanel root = new JPanel(new BorderLayout(12, 12));
      // The 12-pixel border on each side adds 24 pixels to the content width.
      root.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
      JLabel icon = new JLabel(UIManager.getIcon("OptionPane.warningIcon"));
      icon.setVerticalAlignment(SwingConstants.TOP);
      root.add(icon, BorderLayout.WEST);
      root.add(content, BorderLayout.CENTER);
      root.add(actions, BorderLayout.SOUTH);
      dialog.setContentPane(root);
      dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      dialog.setResizable(true);
      // The first option becomes the Enter default button, so options needs at least one entry; an
      // empty array already fails in createActions, because GridLayout rejects zero rows together
      // with zero columns.
      dialog.getRootPane().setDefaultButton((JButton) actions.getComponent(0));
      dialog
          .getRootPane()
          .registerKeyboardAction(
              event -> dialog.dispose(),
              KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
              JComponent.WHEN_IN_FOCUSED_WINDOW);
      // The first pack measures the two-column button grid so its width can be checked against the
      // screen.
      dialog.pack();
      Rectangle usableBounds = availableBounds(dialog.getGraphicsConfiguration());
      // Example: a 900-pixel button row needs 948 pixels; with 900 usable pixels the grid switches
      // to one column and the dialog is packed again.
      int buttonRowMinimumWidth = actions.getPreferredSize().width + 24 + 24;
      if (buttonRowMinimumWidth > usableBounds.width) {
        ((GridLayout) actions.getLayout()).setColumns(1);
        dialog.pack();
      }
      // Shrinks the packed size to the usable area; the scroll panes then take up the missing
      // space.
      dialog.setSize(
          Math.min(dialog.getWidth(), usableBounds.width),
          Math.min(dialog.getHeight(), usableBounds.height));
      Dimension packedMinimumSize = dialog.getMinimumSize();
      // Math.clamp keeps the minimum between min(480, usable width) and the usable width. Example:
      // packed minimum 300 and usable width 1200 give 480; a usable width of 400 gives 400.
      int minimumWidth =
          Math.clamp(
              packedMinimumSize.width, Math.min(480, usableBounds.width), usableBounds.width);
      int minimumHeight =
          Math.clamp(
              packedMinimumSize.height, Math.min(280, usableBounds.height), usableBounds.height);
      dialog.setMinimumSize(new Dimension(minimumWidth, minimumHeight));
      dialog.setLocationRelativeTo(owner);
      // Math.max keeps maxX at least x, since Math.clamp rejects a lower bound above the upper
      // one. Example: x 16, usable width 1000 and dialog width 1100 give maxX 16, pinning the
      // dialog to the left edge.
      int maxX = Math.max(usableBounds.x, usableBounds.x + usableBounds.width - dialog.getWidth());
      int maxY =
          Math.max(usableBounds.y, usableBounds.y + usableBounds.height - dialog.getHeight());
      dialog.setLocation(
          Math.clamp(dialog.getX(), usableBounds.x, maxX),
          Math.clamp(dialog.getY(), usableBounds.y, maxY));
      // Blocks because the dialog is application-modal, and returns once a button, Escape or the
      // close button disposes it.
      dialog.setVisible(true);
      return selectedOption.get();
    } finally {
      // Also runs when building the dialog throws, so a half-built window is never left open.
      dialog.dispose();
    }
  }

  static JPanel createContent(String message, URI ticketUri) {
    // The 14 rows by 70 columns set the preferred viewport size; longer messages scroll
    // vertically.
    JTextArea messageArea = new JTextArea(message, 14, 70);
    // Label font and colour, with editing and opacity off, make the text area look like a plain
    // label while its text stays selectable.
    messageArea.setFont(UIManager.getFont("Label.font"));
    messageArea.setForeground(UIManager.getColor("Label.foreground"));
    messageArea.setEditable(false);
    messageArea.setOpaque(false);
    messageArea.setLineWrap(true);
    messageArea.setWrapStyleWord(true);
    // Puts the caret at the start so the scroll pane opens at the top of a long message.
    messageArea.setCaretPosition(0);

    JScrollPane messageScrollPane = scrollPane(messageArea);
    // Horizontal scrolling is off because line wrapping at word boundaries already fits the text
    // to the width.
    messageScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    messageScrollPane.setBorder(BorderFactory.createEmptyBorder());
    messageScrollPane.getViewport().setOpaque(false);

    JPanel content = new JPanel(new BorderLayout(0, 8));
    content.add(messageScrollPane, BorderLayout.CENTER);
    // Without a ticket URI only the message and buttons are shown.
    if (ticketUri != null) {
      // Throws IllegalArgumentException for a URI that is not HTTPS, has no host or carries user
      // info.
      JEditorPane ticketLink = TicketBrowserLink.create(ticketUri);
      ticketLink.setFont(messageArea.getFont());
      JScrollPane ticketLinkScrollPane = scrollPane(ticketLink);
      ticketLinkScrollPane.setBorder(BorderFactory.createEmptyBorder());
      ticketLinkScrollPane.getViewport().setOpaque(false);
      // Reserve at least two text lines, or the link height plus a horizontal scroll bar.
      int viewportWidth = messageArea.getPreferredScrollableViewportSize().width;
      int preferredTextHeight = messageArea.getFontMetrics(messageArea.getFont()).getHeight() * 2;
      // The link pane takes the message viewport width so a long URL scrolls horizontally instead
      // of widening the dialog.
      ticketLinkScrollPane.setPreferredSize(
          new Dimension(
              viewportWidth,
              Math.max(
                  preferredTextHeight,
                  ticketLink.getPreferredSize().height
                      + ticketLinkScrollPane.getHorizontalScrollBar().getPreferredSize().height)));
      content.add(ticketLinkScrollPane, BorderLayout.SOUTH);
    }

    return content;
  }

  static JPanel createActions(String[] options, IntConsumer selectedAction) {
    // Zero rows lets GridLayout add as many rows as needed. Example: three options give two
    // columns and two rows.
    JPanel buttonsPanel =
        new JPanel(new GridLayout(0, Math.min(2, options.length), 8, 8));
    for (int i = 0; i < options.length; i++) {
      // Copies the loop variable, because the listener lambda can only capture an effectively
      // final value.
      int optionIndex = i;
      JButton button = new JButton(options[i]);
      button.addActionListener(event -> selectedAction.accept(optionIndex));
      buttonsPanel.add(button);
    }
    return buttonsPanel;
  }

  private static JScrollPane scrollPane(Component view) {
    // Uses the environment's scroll pane factory when one is registered, otherwise a plain Swing
    // JScrollPane.
    ApplicationEnvironment environment = ApplicationEnvironmentProvider.getIfExists();
    return environment == null ? new JScrollPane(view) : environment.createScrollPane(view);
  }

  private static Rectangle availableBounds(GraphicsConfiguration graphicsConfiguration) {
    // Copies the bounds so the configuration's rectangle is not changed by the adjustments below.
    Rectangle bounds = new Rectangle(graphicsConfiguration.getBounds());
    Insets insets =
        Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);
    // Subtracts screen insets such as a taskbar and then a 16-pixel margin on each side. Example:
    // a 1920 by 1080 screen with a 40-pixel bottom inset gives x 16, y 16, width 1888 and height
    // 1008.
    bounds.x += insets.left + 16;
    bounds.y += insets.top + 16;
    // Math.max keeps width and height at least 1 on very small or heavily inset screens.
    bounds.width = Math.max(1, bounds.width - insets.left - insets.right - 32);
    bounds.height = Math.max(1, bounds.height - insets.top - insets.bottom - 32);
    return bounds;
  }
}
