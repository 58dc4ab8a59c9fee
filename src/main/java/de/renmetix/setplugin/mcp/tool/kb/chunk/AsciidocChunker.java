/*
 * Splits AsciiDoc text into KnowledgeChunk records in two passes. A regex scan first records the
 * offset, level and text of every line the heading pattern matches. Then each heading's slice up
 * to the next heading becomes one chunk, after an optional chunk for the text before the first
 * heading. A seven-slot heading stack, maintained through ChunkerSupport, tracks the current
 * ancestor titles so each chunk carries a path such as "Guide > Install". Chunks and their line
 * ranges are collected in parallel lists and merged by ChunkerSupport.withLineRanges at the end,
 * with image, link and include targets resolved against the document's directory.
 */
package de.renmetix.setplugin.mcp.tool.kb.chunk;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits AsciiDoc content into chunks at heading boundaries.
 *
 * <p>Heading levels are determined by `=` signs: one `=` is level 1 (document title), two `==` is
 * level 2 (chapter), three `===` is level 3 (section), etc.
 */
public final class AsciidocChunker {

  /**
   * Matches any line that starts with one to six equals signs, then at least one space or tab,
   * then text, and MULTILINE makes ^ and $ apply per line. Seven or more equals signs do not
   * match, because the character after the sixth is then '=' rather than a blank.
   */
  private static final Pattern HEADING_PATTERN =
      Pattern.compile("^(={1,6})[ \\t]+(.+)$", Pattern.MULTILINE);

  // AsciiDoc-specific patterns
  private static final Pattern IMAGE_PATTERN = Pattern.compile("image::?([^\\[\\s]+)\\[");
  /**
   * Each target pattern captures the text between the macro prefix and the opening bracket,
   * stopping at whitespace; the image pattern accepts both the image: and image:: forms.
   */
  private static final Pattern LINK_PATTERN = Pattern.compile("link:([^\\[\\s]+)\\[");
  private static final Pattern INCLUDE_PATTERN = Pattern.compile("include::([^\\[\\s]+)\\[");

  private AsciidocChunker() {}

  /**
   * Splits {@code asciidoc} into chunks at heading boundaries.
   *
   * @param documentPath path of the source document
   * @param asciidoc AsciiDoc source
   * @return ordered list of chunks
   */
  public static List<KnowledgeChunk> chunk(Path documentPath, String asciidoc) {
    List<KnowledgeChunk> chunks = new ArrayList<>();
    Path docDir = ChunkerSupport.documentDirectory(documentPath);

    // Indexed by heading level 1 to 6; slot 0 is never written because the pattern requires at
    // least one equals sign.
    String[] headingStack = new String[7];
    int chunkIndex = 0;

    Matcher headingMatcher = HEADING_PATTERN.matcher(asciidoc);
    List<Integer> headingStarts = new ArrayList<>();
    List<Integer> headingLevels = new ArrayList<>();
    List<String> headingTexts = new ArrayList<>();
    List<ChunkerSupport.LineRange> lineRanges = new ArrayList<>();

    // This pass only records headings, because each body can be cut only once the start of the
    // following heading is known.
    while (headingMatcher.find()) {
      headingStarts.add(headingMatcher.start());
      headingLevels.add(headingMatcher.group(1).length());
      headingTexts.add(headingMatcher.group(2).strip());
    }

    // With no headings, the whole document is preamble.
    int firstHeadingStart = headingStarts.isEmpty() ? asciidoc.length() : headingStarts.getFirst();
    String preamble = asciidoc.substring(0, firstHeadingStart).strip();
    if (!preamble.isBlank()) {
      // The preamble chunk has an empty heading path. withLineRanges later replaces its start and
      // end lines with the lineRanges entry at the same index, so every chunks.add here must be
      // paired with exactly one lineRanges.add.
      chunks.add(new KnowledgeChunk(documentPath,
              chunkIndex++,
              "",
              preamble,
              1,
              Math.max(1, preamble.split("\\R", -1).length),
              collectLinkedResources(preamble, docDir)));
      lineRanges.add(
          ChunkerSupport.lineRange(
              1,
              headingStarts.isEmpty()
                  ? ChunkerSupport.lineCount(asciidoc)
                  : ChunkerSupport.lineNumberAtOffset(asciidoc, firstHeadingStart) - 1));
    }

    for (int i = 0; i < headingStarts.size(); i++) {
      int level = headingLevels.get(i);
      String headingText = headingTexts.get(i);
      // Setting this level and clearing the deeper ones makes the path follow nesting: after "=
      // Guide", "== Setup" and "=== Linux", a later "== Usage" yields "Guide > Usage".
      headingStack[level] = headingText;
      ChunkerSupport.clearDeeperLevels(headingStack, level);

      // The body begins after the heading line's newline, so a heading on the last line without a
      // trailing newline has an empty body.
      int newlinePos = asciidoc.indexOf('\n', headingStarts.get(i));
      int bodyStart = newlinePos >= 0 ? newlinePos + 1 : asciidoc.length();
      if (bodyStart <= headingStarts.get(i)) {
        bodyStart = asciidoc.length();
      }
      // The body stops at the next heading of any level, so a parent section's chunk never
      // contains its subsections' text.
      int bodyEnd = i + 1 < headingStarts.size() ? headingStarts.get(i + 1) : asciidoc.length();

      String body = asciidoc.substring(bodyStart, bodyEnd).strip();
      String headingPath = ChunkerSupport.buildHeadingPath(headingStack, level);
      // Unlike the HTML and Markdown chunkers, the chunk text starts with the heading title,
      // followed by the body if the body is not blank.
      String chunkText = ChunkerSupport.buildChunkText(headingText, body);

      // Resources come from the body only, so a target written in the heading line itself is not
      // recorded.
      chunks.add(new KnowledgeChunk(documentPath,
              chunkIndex++,
              headingPath,
              chunkText,
              1,
              Math.max(1, chunkText.split("\\R", -1).length),
              collectLinkedResources(body, docDir)));
      // The section's range runs from its heading line to the line before the next heading, or to
      // the last line of the document.
      lineRanges.add(
          ChunkerSupport.lineRange(
              ChunkerSupport.lineNumberAtOffset(asciidoc, headingStarts.get(i)),
              i + 1 < headingStarts.size()
                  ? ChunkerSupport.lineNumberAtOffset(asciidoc, headingStarts.get(i + 1)) - 1
                  : ChunkerSupport.lineCount(asciidoc)));
    }

    return ChunkerSupport.withLineRanges(chunks, lineRanges);
  }

  /**
   * Collects all local resource paths referenced in {@code asciidoc}.
   *
   * @param documentPath absolute path of the document
   * @param asciidoc AsciiDoc source
   * @return ordered list of absolute resource paths
   */
  public static List<String> collectAllLinkedResources(Path documentPath, String asciidoc) {
    // Scans the whole text rather than one section, so a target referenced in several sections
    // appears once.
    return collectLinkedResources(asciidoc, ChunkerSupport.documentDirectory(documentPath));
  }

  private static List<String> collectLinkedResources(String text, Path docDir) {
    // The result lists all image targets first, then link targets, then include targets, with each
    // path kept only at its first appearance.
    return ChunkerSupport.collectResources(text, docDir, IMAGE_PATTERN, LINK_PATTERN, INCLUDE_PATTERN);
  }
}
