/*
 * Turns configured source directory strings into knowledge base roots: each immediate subdirectory
 * of an existing source directory becomes one root, so a source is a container of bases rather
 * than a base itself.
 */
package de.renmetix.setplugin.mcp.tool.kb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public final class KnowledgeBaseDirectories {

	private KnowledgeBaseDirectories() {
	}

	@NotNull
	public static List<Path> resolveKnowledgeBaseRoots(@NotNull List<String> sourceDirectories) {
		final List<Path> roots = new ArrayList<>();
		for (String sourceDirectory : sourceDirectories) {
			if (sourceDirectory == null || sourceDirectory.isBlank()) {
				continue;
			}
			final Path sourcePath = Path.of(sourceDirectory.strip()).toAbsolutePath().normalize();
			if (!Files.isDirectory(sourcePath)) {
				continue;
			}
			try (Stream<Path> children = Files.list(sourcePath)) {
				// Sorting is per source, so roots follow the configured order and are alphabetical
				// only within each source.
				children.filter(Files::isDirectory)
						.map(path -> path.toAbsolutePath().normalize())
						.sorted()
						.forEach(roots::add);
			} catch (IOException ignored) {
				// Unreadable source directories are skipped.
			}
		}
		return roots;
	}
}
