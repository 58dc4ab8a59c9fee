/*
 * Decides whether a caller may read data from a YouTrack server, by asking the user in a Swing
 * dialog unless a five-minute grant for that server is still active. Public entry points build a
 * detail text (and, for a single ticket, a validated link) and pass a prompt supplier to the
 * package-visible confirm, which checks the shared grant store first. A "five minutes" answer
 * records a grant in that store, a "once" answer does not, and revokeTemporaryAccess clears it.
 */
package de.renmetix.setplugin.youtrack;

import de.renmetix.setplugin.mcp.TemporaryTicketAccess;
import de.renmetix.setplugin.settings.common.TicketAccessDialog;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/** Asks for one-time or temporary per-server consent before reading YouTrack data. */
public final class YouTrackAccess {
    /**
     * One store shared by every call in the process, so a grant made by one request also covers
     * later requests to the same base URL.
     */
    private static final TemporaryTicketAccess TEMPORARY_ACCESS = new TemporaryTicketAccess();

    enum Decision {
        DENY,
        ALLOW_ONCE,
        ALLOW_FIVE_MINUTES
    }

    private YouTrackAccess() {
    }

    public static boolean confirm(final String baseUrl, final String detail) {
        return confirm(baseUrl, detail, null);
    }

    /**
     * Asks for consent to read one named ticket; the prompt links to the ticket.
     */
    public static boolean confirmTicket(final String baseUrl, final String ticketId) {
        return confirm(baseUrl, "Ticket lesen: " + ticketId, ticketUri(baseUrl, ticketId));
    }

    /**
     * The id must be one letter or digit followed by up to 99 letters, digits, underscores or
     * hyphens (1–100 characters), so no slash or query can enter the path. An invalid id or base
     * URL throws before any prompt is shown.
     */
    static URI ticketUri(final String baseUrl, final String ticketId) {
        final String normalized = YouTrackRequestSupport.normalizeBaseUrl(baseUrl);
        if (!YouTrackRequestSupport.isValidBaseUrl(normalized)
                || ticketId == null
                || !ticketId.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,99}")) {
            throw new IllegalArgumentException("Ungültiger Ticket-Link.");
        }
        return URI.create(normalized + "/issue/" + ticketId);
    }

    private static boolean confirm(final String baseUrl, final String detail, final URI ticketUri) {
        return confirm(baseUrl, TEMPORARY_ACCESS,
                () -> showPrompt(baseUrl, detail, ticketUri));
    }

    /**
     * The prompt runs only when no grant is active. A null decision yields false, just like DENY.
     */
    static boolean confirm(
            final String baseUrl,
            final TemporaryTicketAccess temporaryAccess,
            final Supplier<Decision> prompt) {
        if (temporaryAccess.isActive(baseUrl)) {
            return true;
        }
        final Decision decision = prompt.get();
        if (decision == Decision.ALLOW_FIVE_MINUTES) {
            temporaryAccess.allowForFiveMinutes(baseUrl);
            return true;
        }
        return decision == Decision.ALLOW_ONCE;
    }

    public static void revokeTemporaryAccess() {
        TEMPORARY_ACCESS.revoke();
    }

    private static Decision showPrompt(final String baseUrl, final String detail, final URI ticketUri) {
        if (GraphicsEnvironment.isHeadless()) {
            return Decision.DENY;
        }
        // Starts as DENY so that a dialog that never sets a value still denies.
        final AtomicReference<Decision> decision = new AtomicReference<>(Decision.DENY);
        final Runnable prompt = () -> {
            final String[] options = {"Verweigern", "Einmal erlauben", "5 Minuten erlauben"};
            final int selected = TicketAccessDialog.show("YouTrack-MCP-Zugriff",
                    message(baseUrl, detail), ticketUri, options);
            // Indices 1 and 2 match the positions in options; any other result denies.
            decision.set(switch (selected) {
                case 1 -> Decision.ALLOW_ONCE;
                case 2 -> Decision.ALLOW_FIVE_MINUTES;
                default -> Decision.DENY;
            });
        };
        try {
            // invokeAndWait throws when called on the event dispatch thread, so the prompt runs
            // directly there.
            if (SwingUtilities.isEventDispatchThread()) {
                prompt.run();
            } else {
                SwingUtilities.invokeAndWait(prompt);
            }
            return decision.get();
        } catch (final InterruptedException exception) {
            // Restores the interrupt flag for the caller and denies.
            Thread.currentThread().interrupt();
            return Decision.DENY;
        } catch (final InvocationTargetException | RuntimeException exception) {
            return Decision.DENY;
        }
    }

    private static String message(final String baseUrl, final String detail) {
        return "Eine KI fordert lesenden YouTrack-Zugriff an.\n\n"
                + "Server: " + baseUrl + "\n"
                + detail
                + "\n\nDie freigegebenen Daten werden dem aufrufenden KI-Client zugänglich."
                + "\n„Einmal erlauben“ gilt nur für diesen Aufruf."
                + "\n„5 Minuten erlauben“ gilt für alle Ticketabrufe und Suchen auf diesem YouTrack-Server.";
    }
}
