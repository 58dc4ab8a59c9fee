/*
 * Decides when to re-index knowledge bases and runs the indexer. Both refresh methods build the
 * scan set the same way: it is empty when nothing is configured, and otherwise it is the selected
 * base's root alone or every configured directory. refreshIfDue first asks the cooldown and turns
 * I/O failures into a logged false. refreshNow skips the cooldown and lets failures propagate.
 * Each successful index run records its scan set in the cooldown.
 */
package de.renmetix.setplugin.mcp.tool.kb;

import de.renmetix.setplugin.logging.AppLogger;
import de.renmetix.setplugin.mcp.tool.kb.knowledge.KnowledgeIndexCooldown;
import de.renmetix.setplugin.mcp.tool.kb.knowledge.KnowledgeIndexer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class KnowledgeIndexRefresher {
    private static final AppLogger LOG = AppLogger.getInstance(KnowledgeIndexRefresher.class);

    /**
     * Both suppliers are queried on every use, so the indexer and directory settings are read
     * fresh per call.
     */
    private final Supplier<KnowledgeIndexer> indexerSupplier;
    private final Supplier<List<String>> directoriesSupplier;
    private final KnowledgeIndexCooldown cooldown;

    public KnowledgeIndexRefresher(
            @NotNull Supplier<KnowledgeIndexer> indexerSupplier,
            @NotNull Supplier<List<String>> directoriesSupplier,
            @NotNull KnowledgeIndexCooldown cooldown) {
        this.indexerSupplier = indexerSupplier;
        this.directoriesSupplier = directoriesSupplier;
        this.cooldown = cooldown;
    }

    public boolean refreshIfDue(@Nullable KnowledgeBaseDescription selectedKnowledgeBase) {
        final List<Path> scanDirectories = resolveScanDirectories(selectedKnowledgeBase);
        if (scanDirectories.isEmpty()) {
            return false;
        }
        // Checked only after the empty case, so the cooldown is never asked about an empty list.
        if (!cooldown.shouldCheck(scanDirectories)) {
            return false;
        }
        try {
            index(scanDirectories);
            return true;
        } catch (IOException e) {
            LOG.warn("KB auto-indexing failed: " + e.getMessage(), e);
            return false;
        }
    }

    public int refreshNow(@Nullable KnowledgeBaseDescription selectedKnowledgeBase) throws IOException {
        final List<Path> scanDirectories = resolveScanDirectories(selectedKnowledgeBase);
        if (scanDirectories.isEmpty()) {
            return 0;
        }
        return index(scanDirectories);
    }

    public List<Path> configuredDirectories() {
        // Null and blank entries are dropped and whitespace is stripped; the paths are not made
        // absolute here.
        return directoriesSupplier.get().stream()
                .filter(directory -> directory != null && !directory.isBlank())
                .map(directory -> Path.of(directory.strip()))
                .toList();
    }

    private List<Path> resolveScanDirectories(@Nullable KnowledgeBaseDescription selectedKnowledgeBase) {
        final List<Path> configuredDirectories = configuredDirectories();
        if (configuredDirectories.isEmpty()) {
            return List.of();
        }
        // A selected base only narrows the set: with no configured directories, nothing is scanned
        // even if a base is selected.
        return selectedKnowledgeBase == null ? configuredDirectories : List.of(selectedKnowledgeBase.rootDirectory());
    }

    private int index(List<Path> scanDirectories) throws IOException {
        // The full configured list is passed alongside the scan set, even when only one base is
        // scanned.
        final int indexed = indexerSupplier.get().indexDirectories(scanDirectories, configuredDirectories());
        // Reached only when indexDirectories returns normally, so a failed run is not recorded as
        // checked.
        cooldown.markChecked(scanDirectories);
        return indexed;
    }
}
