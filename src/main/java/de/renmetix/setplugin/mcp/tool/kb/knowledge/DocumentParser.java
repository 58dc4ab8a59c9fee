/*
 * Reads a file's raw bytes, hashes them with SHA-256 for change detection, decodes them as UTF-8
 * and picks a chunker by lowercased file extension. Markdown, AsciiDoc and reStructuredText go to
 * their own chunkers, which also collect linked resources. HTML goes to HtmlChunker and falls back
 * to tag-stripped plain text. Every other extension, including ones isIndexable rejects, goes
 * through paragraph-based plain-text chunking. isIndexable is a separate gate callers can apply
 * before parse; parse itself does not consult it.
 */
package de.renmetix.setplugin.mcp.tool.kb.knowledge;

import de.renmetix.setplugin.mcp.tool.kb.chunk.AsciidocChunker;
import de.renmetix.setplugin.mcp.tool.kb.chunk.HtmlChunker;
import de.renmetix.setplugin.mcp.tool.kb.chunk.KnowledgeChunk;
import de.renmetix.setplugin.mcp.tool.kb.chunk.MarkdownChunker;
import de.renmetix.setplugin.mcp.tool.kb.chunk.RstChunker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lädt Wissensdokumente aus dem Dateisystem.
 *
 * <p>
 * Der Parser berechnet eine Prüfsumme der Rohdaten und zerlegt den Inhalt je nach Dateiendung
 * (Markdown, AsciiDoc, reStructuredText, HTML oder Klartext) in durchsuchbare Chunks.
 */
public final class DocumentParser {

    /**
     * Entries carry the leading dot because getExtension returns the substring from the last dot,
     * and they are compared only after lowercasing.
     */
    private static final Set<String> MARKDOWN_EXTENSIONS = Set.of(".md", ".markdown", ".mdown");
    private static final Set<String> ASCIIDOC_EXTENSIONS = Set.of(".adoc", ".asciidoc", ".asc");
    private static final Set<String> RST_EXTENSIONS = Set.of(".rst");
    private static final Set<String> HTML_EXTENSIONS = Set.of(".html", ".htm");
    private static final Set<String> TEXT_EXTENSIONS = Set.of(
        ".txt", ".text", ".log", ".xml", ".json", ".yaml", ".yml",
        ".toml", ".csv", ".cfg", ".ini", ".properties"
    );

    /**
     * Character budget for one plain-text chunk. A single paragraph longer than this is still
     * emitted whole, because a flush only happens when the buffer already holds text.
     */
    private static final int MAX_TEXT_CHUNK_SIZE = 4000;

    private DocumentParser() {
    }

    /**
     * @return geparste Daten inklusive absoluter Pfad-Informationen
     * @param filePath Pfad der zu lesenden Datei
     * @throws IOException wenn die Datei nicht lesbar ist
     */
    public static KnowledgeDocument parse(Path filePath) throws IOException {
        Path absolutePath = filePath.toAbsolutePath().normalize();
        // The checksum covers the raw bytes, so a change in line endings or encoding changes it
        // even when the decoded text reads the same.
        byte[] byteContent = Files.readAllBytes(filePath);
        String checksum = sha256(byteContent);
        String extension = getExtension(filePath).toLowerCase(Locale.ROOT);
        // new String with a charset replaces malformed UTF-8 sequences instead of throwing, so
        // non-UTF-8 files still parse.
        String content = new String(byteContent, StandardCharsets.UTF_8);

        List<KnowledgeChunk> chunks;
        List<String> linkedResources;

        if (MARKDOWN_EXTENSIONS.contains(extension)) {
            chunks = MarkdownChunker.chunk(absolutePath, content);
            linkedResources = MarkdownChunker.collectAllLinkedResources(absolutePath, content);
        } else if (ASCIIDOC_EXTENSIONS.contains(extension)) {
            chunks = AsciidocChunker.chunk(absolutePath, content);
            linkedResources = AsciidocChunker.collectAllLinkedResources(absolutePath, content);
        } else if (RST_EXTENSIONS.contains(extension)) {
            chunks = RstChunker.chunk(absolutePath, content);
            linkedResources = RstChunker.collectAllLinkedResources(absolutePath, content);
        } else if (HTML_EXTENSIONS.contains(extension)) {
            // HTML and plain-text documents never report linked resources.
            chunks = parseHtmlWithFallback(absolutePath, content);
            linkedResources = List.of();
        } else {
            chunks = chunkPlainText(absolutePath, content);
            linkedResources = List.of();
        }

        return new KnowledgeDocument(absolutePath, checksum, chunks, linkedResources);
    }

    /**
     * Prüft, ob eine Datei potenziell indexierbar ist.
     *
     * @param filePath Pfad der zu prüfenden Datei
     * @return {@code true} wenn die Datei indexierbar ist
     */
    public static boolean isIndexable(Path filePath) {
        String fileName = filePath.getFileName().toString().toLowerCase(Locale.ROOT);
        // Checked on the lowercased file name before the extension test, so "x_META.json" is
        // excluded even though ".json" is indexable text.
        if (fileName.endsWith("_meta.json")) {
            return false;
        }
        String ext = getExtension(filePath).toLowerCase(Locale.ROOT);
        return MARKDOWN_EXTENSIONS.contains(ext)
               || ASCIIDOC_EXTENSIONS.contains(ext)
               || RST_EXTENSIONS.contains(ext)
               || HTML_EXTENSIONS.contains(ext)
               || TEXT_EXTENSIONS.contains(ext);
    }

    private static List<KnowledgeChunk> parseHtmlWithFallback(Path absolutePath, String html) {
        try {
            List<KnowledgeChunk> chunks = HtmlChunker.chunk(absolutePath, html);
            // An empty result triggers the fallback just like an exception does.
            if (!chunks.isEmpty()) {
                return chunks;
            }
        } catch (RuntimeException ignored) {
            // Fallback auf rohen Text, falls das HTML-Chunking fehlschlägt.
        }
        // Tags become spaces, then any run of two or more whitespace characters becomes one
        // newline. For example, "<p>A</p>\n<p>B</p>" becomes " A \n B " and then "A\nB". Chunk
        // line numbers then refer to this stripped text, not to the HTML source.
        String stripped = html.replaceAll("<[^>]+>", " ").replaceAll("\\s{2,}", "\n").strip();
        return chunkPlainText(absolutePath, stripped);
    }

    private static List<KnowledgeChunk> chunkPlainText(Path absolutePath, String text) {
        List<KnowledgeChunk> chunks = new ArrayList<>();
        if (text.isBlank()) {
            return chunks;
        }
        List<PlainParagraph> paragraphs = plainParagraphs(text);
        StringBuilder buffer = new StringBuilder();
        int chunkIndex = 0;
        int bufferStartLine = -1;
        int bufferEndLine = -1;

        for (PlainParagraph plainParagraph : paragraphs) {
            String trimmed = plainParagraph.text();
            // The buffer is flushed before a paragraph that would push it past the limit. With
            // 3900 buffered characters and a 200-character paragraph, the buffer is flushed first.
            // The "\n\n" separator is not counted in this check.
            if (buffer.length() + trimmed.length() > MAX_TEXT_CHUNK_SIZE && !buffer.isEmpty()) {
                String chunkText = buffer.toString().strip();
                chunks.add(new KnowledgeChunk(
                        absolutePath,
                        chunkIndex++,
                        "",
                        chunkText,
                        bufferStartLine,
                        bufferEndLine,
                        List.of()
                ));
                buffer = new StringBuilder();
                bufferStartLine = -1;
            }
            if (!buffer.isEmpty()) {
                buffer.append("\n\n");
            }
            if (bufferStartLine < 0) {
                bufferStartLine = plainParagraph.startLine();
            }
            buffer.append(trimmed);
            bufferEndLine = plainParagraph.endLine();
        }

        if (!buffer.isEmpty()) {
            String chunkText = buffer.toString().strip();
            // This is the last chunk, so chunkIndex is used without incrementing.
            chunks.add(new KnowledgeChunk(
                    absolutePath,
                    chunkIndex,
                    "",
                    chunkText,
                    bufferStartLine,
                    bufferEndLine,
                    List.of()
            ));
        }

        return chunks;
    }

    private static List<PlainParagraph> plainParagraphs(String text) {
        List<PlainParagraph> paragraphs = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();
        int paragraphStartLine = -1;
        // Line numbers are 1-based and count every line of the text, blank ones included.
        int currentLine = 1;
        for (String line : text.split("\\R", -1)) {
            // Whitespace-only lines also end a paragraph.
            if (line.isBlank()) {
                if (!buffer.isEmpty()) {
                    paragraphs.add(new PlainParagraph(
                            buffer.toString().strip(),
                            paragraphStartLine,
                            currentLine - 1
                    ));
                    buffer = new StringBuilder();
                    paragraphStartLine = -1;
                }
            } else {
                if (buffer.isEmpty()) {
                    paragraphStartLine = currentLine;
                } else {
                    buffer.append('\n');
                }
                buffer.append(line);
            }
            currentLine++;
        }
        // Flushes a final paragraph that has no trailing blank line. After the loop, currentLine
        // is one past the last line.
        if (!buffer.isEmpty()) {
            paragraphs.add(new PlainParagraph(
                    buffer.toString().strip(),
                    paragraphStartLine,
                    currentLine - 1
            ));
        }
        return paragraphs;
    }

    private record PlainParagraph(String text, int startLine, int endLine) {
    }

    private static String getExtension(Path path) {
        String name = path.getFileName().toString();
        // Only the last dot counts: "a.tar.gz" yields ".gz". A name without a dot yields "", which
        // parse treats as plain text and isIndexable rejects.
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    private static String sha256(byte[] data) {
        try {
            // Returns 64 lowercase hex characters. Every Java platform is required to provide
            // SHA-256, so the catch branch is not expected to run.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 nicht verfügbar", e);
        }
    }
}
