/*
 * Builds a list of knowledge base descriptions from configured directory strings and looks them up
 * by name, ignoring case and surrounding whitespace. Blank entries, paths that are not
 * directories, and directories whose description throws IOException while loading or being created
 * are skipped silently, so the catalog can be empty.
 */
package de.renmetix.setplugin.mcp.tool.kb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class KnowledgeBaseCatalog {

    private final List<KnowledgeBaseDescription> entries;

    private KnowledgeBaseCatalog(List<KnowledgeBaseDescription> entries) {
        this.entries = entries;
    }

    /**
     * Entries keep the configured order, and both findByName and callers iterating entries() take
     * the first match in that order.
     */
    public static @NotNull KnowledgeBaseCatalog load(@NotNull List<String> configuredDirectories) {
        List<KnowledgeBaseDescription> entries = new ArrayList<>();
        for (String directory : configuredDirectories) {
            if (directory == null || directory.isBlank()) {
                continue;
            }
            Path path = Path.of(directory.strip());
            if (!Files.isDirectory(path)) {
                continue;
            }
            try {
                entries.add(KnowledgeBaseDescription.loadOrCreate(path));
            } catch (IOException ignored) {
            }
        }
        return new KnowledgeBaseCatalog(entries);
    }

    /**
     * When two bases share a normalized name, the first configured one is returned.
     */
    public @Nullable KnowledgeBaseDescription findByName(@NotNull String name) {
        String normalized = normalizeName(name);
        for (KnowledgeBaseDescription entry : entries) {
            if (normalizeName(entry.name()).equals(normalized)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the catalog's list.
     */
    public @NotNull List<KnowledgeBaseDescription> entries() {
        return List.copyOf(entries);
    }

    private static String normalizeName(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }
}
