/*
 * Keeps at most one time-limited consent in memory: allowForFiveMinutes replaces any earlier grant
 * with a new scope and deadline, isActive checks both scope and deadline, and revoke clears it.
 */
package de.renmetix.setplugin.mcp;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Hält für Tickets eine kurzlebige Zustimmung im Arbeitsspeicher.
 */
public final class TemporaryTicketAccess {
    private static final long FIVE_MINUTES = TimeUnit.MINUTES.toNanos(5);

    private final LongSupplier nanoTime;
    private volatile Grant grant;

    public TemporaryTicketAccess() {
        this(System::nanoTime);
    }

    public TemporaryTicketAccess(LongSupplier nanoTime) {
        this.nanoTime = nanoTime;
    }

    public boolean isActive(String scope) {
        Grant current = grant;
        // Compares by subtracting, which stays correct when nanoTime wraps; e.g. granted at 0 with
        // deadline 300,000,000,000, the grant is active at 299,999,999,999 and inactive at exactly
        // the deadline.
        return current != null
                && current.scope().equals(scope)
                && nanoTime.getAsLong() - current.expiresAtNanos() < 0;
    }

    public void allowForFiveMinutes(String scope) {
        if (scope == null || scope.isBlank()) {
            throw new IllegalArgumentException("Ein Freigabebereich ist erforderlich.");
        }
        grant = new Grant(scope, nanoTime.getAsLong() + FIVE_MINUTES);
    }

    public void revoke() {
        grant = null;
    }

    private record Grant(String scope, long expiresAtNanos) {
    }
}
