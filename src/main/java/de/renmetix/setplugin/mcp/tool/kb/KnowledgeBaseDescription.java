/*
 * Describes one knowledge base by the DESCRIPTION.md file in its root directory. loadOrCreate
 * makes the directory and writes a default file only when none exists, then hands off to read.
 * read loads the text, and parse splits an optional front-matter block between --- lines into name
 * and language keys plus a body. A blank parsed name falls back to the root folder's own name.
 */
package de.renmetix.setplugin.mcp.tool.kb;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public record KnowledgeBaseDescription(
        @NotNull Path rootDirectory,
        @NotNull Path descriptionFile,
        @NotNull String name,
        @NotNull String language,
        @NotNull String description

) {
	public static final String DESCRIPTION_FILE_NAME = "DESCRIPTION.md";

	@NotNull
	public static KnowledgeBaseDescription loadOrCreate(@NotNull Path rootDirectory) throws IOException {
		// Normalizing before anything else means the default template gets an absolute path for
		// its ${path} placeholder.
		final Path normalizedRoot = rootDirectory.toAbsolutePath().normalize();
		Files.createDirectories(normalizedRoot);
		final Path descriptionFile = normalizedRoot.resolve(DESCRIPTION_FILE_NAME);
		// An existing file is never overwritten; only a missing one gets default content.
		if (!Files.exists(descriptionFile)) {
			Files.writeString(descriptionFile, createDefaultDescription(normalizedRoot), StandardCharsets.UTF_8);
		}
		return read(normalizedRoot, descriptionFile);
	}

	@NotNull
	public static KnowledgeBaseDescription read(@NotNull Path rootDirectory, @NotNull Path descriptionFile) throws IOException {
		final String content;
		try (Reader reader = Files.newBufferedReader(descriptionFile, StandardCharsets.UTF_8)) {
			final StringBuilder builder = new StringBuilder();
			final char[] buffer = new char[4096];
			int read;
			// Reads in 4096-char chunks until read returns -1 at end of stream.
			while ((read = reader.read(buffer)) >= 0) {
				builder.append(buffer, 0, read);
			}
			content = builder.toString();
		}
		final ParsedDescription parsed = parse(content);
		return new KnowledgeBaseDescription(
				rootDirectory.toAbsolutePath().normalize(),
				descriptionFile.toAbsolutePath().normalize(),
				parsed.name().isBlank() ? rootDirectory.getFileName().toString() : parsed.name(),
				parsed.language(),
				parsed.description().trim()
		);
	}

	private static ParsedDescription parse(String content) {
		// Without a leading ---, the whole content is the body, and name and language stay empty.
		if (!content.startsWith("---")) {
			return new ParsedDescription("", "", content.trim());
		}
		// The search starts at index 3, so the opening --- cannot match as the closer, which must
		// begin a line.
		final int end = content.indexOf("\n---", 3);
		if (end < 0) {
			return new ParsedDescription("", "", content.trim());
		}
		final String frontmatter = content.substring(3, end).trim();
		// end + 4 skips the newline and dashes: for "---\nname: a\n---\nText", end is 11, the
		// front matter is "name: a" and the body is "Text".
		final String body = content.substring(end + 4).trim();
		final Map<String, String> values = new LinkedHashMap<>();
		for (String line : frontmatter.split("\\R")) {
			final int separator = line.indexOf(':');
			// Lines without a colon, or with an empty key, are skipped; only the first colon
			// splits, and a repeated key keeps its last value.
			if (separator <= 0) {
				continue;
			}
			values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
		}
		return new ParsedDescription(
				values.getOrDefault("name", ""),
				values.getOrDefault("language", ""),
				body
		);
	}

	private static String createDefaultDescription(Path rootDirectory) throws IOException {
		try (InputStream input = KnowledgeBaseDescription.class.getResourceAsStream("/templates/knowledgebase/DESCRIPTION.md")) {
			if (input == null) {
				return fallbackTemplate(rootDirectory);
			}
			final String template = new String(input.readAllBytes(), StandardCharsets.UTF_8);
			// Backslashes become forward slashes, so ${path} reads the same on every platform.
			return template
					.replace("${name}", rootDirectory.getFileName().toString())
					.replace("${language}", "en")
					.replace("${path}", rootDirectory.toString().replace('\\', '/'));
		}
	}

	private static String fallbackTemplate(Path rootDirectory) {
		return "---\n"
		+ "name: " + rootDirectory.getFileName() + "\n"
				+ "language: en\n"
				+ "---\n\n"
				+ "Knowledge base rooted at `" + rootDirectory.toString().replace('\\', '/') + "`.\n";
	}

	private record ParsedDescription(String name, String language, String description) {
	}
}
