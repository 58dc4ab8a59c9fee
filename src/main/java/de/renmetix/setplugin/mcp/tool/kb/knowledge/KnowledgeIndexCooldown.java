package de.renmetix.setplugin.mcp.tool.kb.knowledge;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Steuert, wie häufig Knowledge-Verzeichnisse auf Änderungen geprüft werden.
 *
 * <p>
 * Ein erfolgreicher Änderungscheck wird pro normalisiertem absolutem Verzeichnispfad gespeichert.
 * Solange der konfigurierte Cooldown für alle Verzeichnisse nicht abgelaufen ist, meldet
 * {@link #shouldCheck(List)} {@code false}.
 */
public final class KnowledgeIndexCooldown {

    private final Supplier<Duration> cooldownSupplier;
    private final Supplier<Instant> clock;
    private final Map<Path, Instant> lastChecks = new ConcurrentHashMap<>();

    public KnowledgeIndexCooldown(@NotNull Supplier<Duration> cooldownSupplier) {
        this(cooldownSupplier, Instant::now);
    }

    /**
     * The time source is passed in here; the public constructor uses the system clock.
     */
    KnowledgeIndexCooldown(@NotNull Supplier<Duration> cooldownSupplier, @NotNull Supplier<Instant> clock) {
        this.cooldownSupplier = cooldownSupplier;
        this.clock = clock;
    }

    /**
     * Prüft, ob im aktuellen Such-Scope mindestens ein Verzeichnis neu gescannt werden darf.
     *
     * @param directories normalisierte physische Scan-Verzeichnisse
     * @return {@code true}, wenn kein positiver Cooldown konfiguriert ist oder ein Verzeichnis noch
     *     nie oder seit mindestens dem Cooldown erfolgreich geprüft wurde.
     */
    public boolean shouldCheck(@NotNull List<Path> directories) {
        Duration cooldown = resolveCooldown();
        // A null, zero or negative cooldown disables throttling, so every call returns true.
        if (cooldown.isZero() || cooldown.isNegative()) {
            return true;
        }
        Instant now = clock.get();
        // One due directory is enough to allow a check; an empty list returns false when a
        // cooldown is active. With a 30 s cooldown, a check exactly 30 s ago is due.
        return directories.stream().anyMatch(directory -> {
            Instant lastCheck = lastChecks.get(normalize(directory));
            return lastCheck == null || Duration.between(lastCheck, now).compareTo(cooldown) >= 0;
        });
    }

    /**
     * Merkt den erfolgreichen Filesystem-Check für alle durchsuchten Verzeichnisse.
     *
     * @param directories normalisierte physische Scan-Verzeichnisse
     */
    public void markChecked(@NotNull List<Path> directories) {
        // All directories get the same instant, so their cooldowns expire together.
        Instant now = clock.get();
        for (Path directory : directories) {
            lastChecks.put(normalize(directory), now);
        }
    }

    public void reset() {
        lastChecks.clear();
    }

    private Duration resolveCooldown() {
        // The supplier is read on every call, so a changed setting applies without a new instance.
        Duration cooldown = cooldownSupplier.get();
        return cooldown == null ? Duration.ZERO : cooldown;
    }

    private static Path normalize(Path directory) {
        return directory.toAbsolutePath().normalize();
    }
}
