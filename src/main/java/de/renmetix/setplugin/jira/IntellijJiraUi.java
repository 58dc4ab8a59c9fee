/*
 * Asks the user inside the IDE whether an AI client may access Jira, and turns the chosen button
 * into a JiraAccess decision. confirm builds the option list and the message text, shows the
 * dialog through onUi, and maps the returned button index to a decision. onUi runs the dialog on
 * the UI thread and blocks the calling thread until the user answers. It denies the request
 * without asking whenever no interactive IDE is available.
 */
package de.renmetix.setplugin.jira;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;

import de.renmetix.setplugin.settings.common.TicketAccessDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

final class IntellijJiraUi {
    private IntellijJiraUi() {}

    static JiraAccess.Decision confirm(JiraAccess.Request request) {
        return onUi(() -> {
            // The permanent PSY option is added only when the request can be remembered, so
            // indices 0 to 2 mean the same decision in both lists.
            String[] options = request.canRemember()
                    ? new String[]{"Verweigern", "Einmal erlauben", "5 Minuten erlauben", "PSY-Ticketinformationen immer erlauben"}
                    : new String[]{"Verweigern", "Einmal erlauben", "5 Minuten erlauben"};
            int selected = TicketAccessDialog.show("Jira-MCP-Zugriff", message(request), request.ticketUri(), options);
            return switch (selected) {
                case 1 -> JiraAccess.Decision.ALLOW_ONCE;
                case 2 -> JiraAccess.Decision.ALLOW_FIVE_MINUTES;
                // Index 3 exists only in the four-button list; the canRemember check keeps a
                // request that cannot be remembered from ever yielding the permanent decision.
                case 3 -> request.canRemember() ? JiraAccess.Decision.ALWAYS_ALLOW_PSY : JiraAccess.Decision.DENY;
                // Any other index, including 0, maps to denial.
                default -> JiraAccess.Decision.DENY;
            };
        });
    }

    private static String message(JiraAccess.Request request) {
        return "Eine KI fordert Jira-Zugriff an.\n\nProjekt: " + request.project()
                + "\nAktion: " + action(request.operation())
                + "\n\n" + request.detail()
                + "\n\nDie freigegebenen Daten werden dem aufrufenden KI-Client zugänglich."
                + "\n„5 Minuten erlauben“ gilt für alle Jira-Zugriffe auf SET, PSY, IM und IT, einschließlich Suchen und Anhängen.\n"
                + (request.canRemember()
                ? "Nur PSY-Ticketinformationen können dauerhaft freigegeben werden."
                : "„Einmal erlauben“ gilt nur für diesen Aufruf.");
    }

    private static String action(JiraAccess.Operation operation) {
        return switch (operation) {
            case ISSUE -> "Ticketinformationen einschließlich Kommentaren, Custom Fields und Anhangsmetadaten lesen";
            case SEARCH -> "Tickets suchen (Ergebnis: Ticket-ID, Titel, Status und Typ)";
            case ATTACHMENT -> "Einzelnen Anhang herunterladen (maximal 50 MiB)";
        };
    }

    private static JiraAccess.Decision onUi(Supplier<JiraAccess.Decision> action) {
        Application application = ApplicationManager.getApplication();
        // Without an application, in headless or unit-test mode, or after disposal, no dialog can
        // be shown, so the request is denied.
        if (application == null || application.isHeadlessEnvironment() || application.isUnitTestMode() || application.isDisposed()) {
            return JiraAccess.Decision.DENY;
        }
        // The reference carries the answer from the UI thread back to this thread and starts as
        // denial.
        AtomicReference<JiraAccess.Decision> result = new AtomicReference<>(JiraAccess.Decision.DENY);
        // ModalityState.any() lets the dialog open even while another modal dialog is showing, and
        // invokeAndWait blocks until the user has chosen.
        application.invokeAndWait(() -> result.set(action.get()), ModalityState.any());
        return result.get();
    }
}
