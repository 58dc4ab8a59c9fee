/*
 * Decides whether a Jira request from an AI client may proceed, and validates ticket IDs for the
 * four allowed projects. allow checks, in this order, an active five-minute grant, a stored
 * permanent PSY grant and finally the Prompt. A five-minute answer records a grant on the
 * TemporaryTicketAccess, and a permanent answer runs the remember callback. Instances built with
 * the public constructor share one static grant, so a five-minute answer in one instance covers
 * all of them until revokeTemporaryAccess is called.
 */
package de.renmetix.setplugin.jira;

import de.renmetix.setplugin.mcp.TemporaryTicketAccess;

import java.net.URI;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Gemeinsame Freigabelogik für die Jira-Zugriffe.
 * Eine Fünf-Minuten-Freigabe gilt für alle Jira-Zugriffe; dauerhafte Freigaben gibt es nur für PSY-Ticketinformationen.
 */
public final class JiraAccess {
    private static final TemporaryTicketAccess TEMPORARY_ACCESS = new TemporaryTicketAccess();
    private final BooleanSupplier alwaysAllowPsy;
    private final Runnable rememberPsy;
    private final Prompt prompt;
    private final TemporaryTicketAccess temporaryAccess;

    public enum Project {
        SET,
        PSY,
        IM,
        IT;

        public static Project fromTicket(String value) {
            // The input is stripped and upper-cased first, so " psy-42 " matches PSY as "PSY-42".
            String ticket = value == null ? "" : value.strip().toUpperCase(Locale.ROOT);
            for (Project project : values()) {
                if (ticket.startsWith(project.name() + '-')) {
                    // The result is discarded; the call only rejects an ID with a known prefix but
                    // a malformed number, such as "PSY-0" or "PSY-abc".
                    project.ticket(ticket);
                    return project;
                }
            }
            throw new IllegalArgumentException("Erlaubt sind SET-, PSY-, IM- und IT-Tickets.");
        }

        public String ticket(String value) {
            String ticket = value == null ? "" : value.strip().toUpperCase(Locale.ROOT);
            // The number must start with 1 to 9 and have at most 19 digits, so "SET-7" passes and
            // "SET-07" fails.
            if (!ticket.matches(name() + "-[1-9][0-9]{0,18}")) {
                throw new IllegalArgumentException("Eine gültige " + name() + "-Ticket-ID ist erforderlich.");
            }
            return ticket;
        }
    }

    public enum Operation { ISSUE, SEARCH, ATTACHMENT }

    public enum Decision {
        DENY,
        ALLOW_ONCE,
        ALLOW_FIVE_MINUTES,
        ALWAYS_ALLOW_PSY
    }

    public record Request(Project project, Operation operation, String detail, String ticketId) {
        public Request(Project project, Operation operation, String detail) {
            this(project, operation, detail, null);
        }

        public boolean canRemember() {
            // Only reading a single PSY ticket may be remembered permanently; searches,
            // attachments and the other projects need a prompt unless a five-minute grant is
            // active.
            return project == Project.PSY && operation == Operation.ISSUE;
        }

        public URI ticketUri() {
            // Searches and requests without a ticket ID get no link; otherwise the ID is validated
            // against the project, which can throw IllegalArgumentException.
            return operation == Operation.SEARCH || ticketId == null
                    ? null : URI.create("https://jira.example/browse/" + project.ticket(ticketId));
        }
    }

    @FunctionalInterface
    public interface Prompt {
        Decision confirm(Request request);
    }

    public JiraAccess(BooleanSupplier alwaysAllowPsy,
                      Runnable rememberPsy,
                      Prompt prompt) {
        this(alwaysAllowPsy, rememberPsy, prompt, TEMPORARY_ACCESS);
    }

    JiraAccess(BooleanSupplier alwaysAllowPsy,
               Runnable rememberPsy,
               Prompt prompt,
               TemporaryTicketAccess temporaryAccess) {
        this.alwaysAllowPsy = alwaysAllowPsy;
        this.rememberPsy = rememberPsy;
        this.prompt = prompt;
        this.temporaryAccess = temporaryAccess;
    }

    public boolean allow(Request request) {
        // An active five-minute grant skips every other check, including for searches and
        // attachments.
        if (temporaryAccess.isActive("https://jira.example")) return true;
        if (request.canRemember() && alwaysAllowPsy.getAsBoolean()) return true;
        Decision decision = prompt.confirm(request);
        if (decision == Decision.ALLOW_FIVE_MINUTES) {
            temporaryAccess.allowForFiveMinutes("https://jira.example");
            return true;
        }
        // A permanent answer for a request that cannot be remembered grants nothing; it falls
        // through to the final check, which then returns false.
        if (decision == Decision.ALWAYS_ALLOW_PSY && request.canRemember()) {
            rememberPsy.run();
            return true;
        }
        return decision == Decision.ALLOW_ONCE;
    }

    /**
     * Clears only the shared static grant; an instance given its own TemporaryTicketAccess is not
     * affected.
     */
    static void revokeTemporaryAccess() {
        TEMPORARY_ACCESS.revoke();
    }
}
