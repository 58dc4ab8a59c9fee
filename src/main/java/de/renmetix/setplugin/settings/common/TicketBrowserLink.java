/*
 * Builds a read-only HTML pane that shows an HTTPS ticket URI as a clickable link, and opens that
 * URI when the link is activated. createLink validates the URI and renders it with HTML escaping,
 * while create attaches a listener that hands the original URI to an opener. The public overload
 * opens the system browser through java.awt.Desktop and shows an error dialog if that fails.
 */
package de.renmetix.setplugin.settings.common;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.function.Consumer;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

/** Renders and opens HTTPS ticket URLs only after they are shown to the user. */
public final class TicketBrowserLink {

  private TicketBrowserLink() {}

  public static JEditorPane create(URI ticketUri) {
    return create(ticketUri, TicketBrowserLink::openBrowser);
  }

  /**
   * The opener is a parameter so callers in the package can substitute the action run on a click;
   * it always receives the validated URI object, not the text parsed from the HTML.
   */
  static JEditorPane create(URI ticketUri, Consumer<URI> browserOpener) {
    JEditorPane link = createLink(ticketUri);
    link.addHyperlinkListener(event -> {
      // Only activation (a click) opens the link; hover enter and exit events are ignored.
      if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        browserOpener.accept(ticketUri);
      }
    });
    return link;
  }

  private static JEditorPane createLink(URI ticketUri) {
    // Rejects any scheme other than https (case-insensitive), a URI with no host, and one with
    // user info, before any HTML is built.
    if (!"https".equalsIgnoreCase(ticketUri.getScheme())
        || ticketUri.getHost() == null
        || ticketUri.getRawUserInfo() != null) {
      throw new IllegalArgumentException("Ungültiger Ticket-Link.");
    }
    // toASCIIString percent-encodes non-ASCII characters; the ampersand is escaped first so the
    // entities added afterwards are not escaped twice. Example: a&b<c becomes a&amp;b&lt;c.
    String href =
        ticketUri
            .toASCIIString()
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
    JEditorPane link =
        new JEditorPane(
            "text/html", "<html>Ticket im Browser prüfen: <a href=\"" + href + "\">" + href + "</a></html>");
    link.setEditable(false);
    link.setOpaque(false);
    // Makes the HTML pane use the component's own font and colour, so the font set by the caller
    // takes effect.
    link.putClientProperty("JEditorPane.honorDisplayProperties", true);
    return link;
  }

  private static void openBrowser(URI ticketUri) {
    try {
      Desktop.getDesktop().browse(ticketUri);
    } catch (IOException | RuntimeException exception) {
      JOptionPane.showMessageDialog(
          null,
          "Der Browser konnte nicht geöffnet werden. Bitte kopieren Sie den angezeigten Link.",
          "Ticket-Link",
          JOptionPane.ERROR_MESSAGE);
    }
  }
}
