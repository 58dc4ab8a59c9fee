package de.renmetix.setplugin.mcp.tool.kb.chunk;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Erzeugt indexierbare Chunks aus reStructuredText-Dateien anhand ihrer Heading-Struktur.
 *
 * <p>
 * Der {@code RstChunker} durchsucht den Volltext des Dokuments nach Headings (Zeilen, die mit
 * Adornment-Zeilen versehen sind), teilt den Text in abschnittsbasierte {@link KnowledgeChunk}-Segmente
 * auf und reichert jedes Segment mit seinem vollen Heading-Pfad an
 * (z.&#8239;B.&nbsp;{@code "Installation > Linux > Docker"}).
 *
 * <p>
 * <strong>Unterstützte Adornment-Zeichen:</strong>
 * Die folgenden Zeichen gelten als Adornment-Zeichen:
 * <pre>
 * ! " # $ % &amp; ' ( ) * + , - . / : ; &lt; = &gt; ? @ [ \ ] ^ _ ` { | } ~
 * </pre>
 * Das Level eines Headings wird nicht hart codiert, sondern dynamisch in der Reihenfolge ermittelt,
 * in der Adornment-Zeichen erstmals im Dokument auftreten: Das erste vorgefundene Zeichen erhält
 * Level&nbsp;1, das zweite Level&nbsp;2 usw.
 *
 * <p>
 * <strong>Erkennung von Headings:</strong>
 * Ein überliniertes Heading besteht aus einer Adornment-Zeile, der Titelzeile und einer weiteren
 * Adornment-Zeile mit demselben Zeichen. Ein unterliniertes Heading ist eine nicht leere Zeile, auf
 * die unmittelbar eine Adornment-Zeile folgt. Die Unterstreichung muss mindestens so lang sein wie
 * der Heading-Text.
 *
 * <p>
 * <strong>Preamble:</strong>
 * Der Text vor dem ersten Heading wird als eigener Chunk ohne Heading-Kontext indiziert.
 */
public final class RstChunker {

   /**
    * Pattern für RST-Adornment-Zeilen (mind. 3 gleiche Zeichen).
    * Zeichen: ! " # $ % & ' ( ) * + , - . / : ; &lt; = &gt; ? @ [ \ ] ^ _ ` { | } ~
    */
   private static final Pattern ADORNMENT_PATTERN = Pattern.compile(
         "^([!\"#$%&\'()*+,\\-./:;<=>?@\\[\\\\\\]^_`{|}~])\\1{2,}$");

   /** Erkennt RST-Bildreferenz-Direktiven: {@code .. image:: <pfad>}. */
   private static final Pattern IMAGE_PATTERN = Pattern.compile("\\.\\. image::[ \\t]+(\\S+)");

   /** Erkennt RST-Include-Direktiven: {@code .. include:: <pfad>}. */
   private static final Pattern INCLUDE_PATTERN = Pattern.compile("\\.\\. include::[ \\t]+(\\S+)");

   /** Erkennt RST-Figure-Direktiven: {@code .. figure:: <pfad>}. */
   private static final Pattern FIGURE_PATTERN = Pattern.compile("\\.\\. figure::[ \\t]+(\\S+)");

   private RstChunker() {
   }

   /**
    * Zerteilt den RST-Volltext in Heading-orientierte Chunks.
    *
    * <p>
    * Nicht leerer Text vor dem ersten Heading (Preamble) erzeugt einen Chunk mit leerem {@code heading}-Feld.
    *
    * @param documentPath Pfad der RST-Datei
    * @param rst vollständiger Volltext
    * @return Liste von Chunks
    */
   public static List<KnowledgeChunk> chunk(Path documentPath, String rst) {
      List<KnowledgeChunk> chunks = new ArrayList<>();
      Path docDir = ChunkerSupport.documentDirectory(documentPath);
      // The -1 limit keeps trailing empty strings, so the array covers every line including a
      // final empty one and indices line up with the source. \R also takes Windows line endings.
      String[] lines = rst.split("\\R", -1);

      // Reihenfolge der Adornment-Zeichen bestimmt die Heading-Level
      List<String> adornmentOrder = new ArrayList<>();

      // Headings erkennen
      List<HeadingInfo> headings = new ArrayList<>();
      int i = 0;
      while (i < lines.length) {
         String line = lines[i];

         // Überliniertes Heading: Overline in i, Heading-Text in i+1, Underline in i+2
         if (i + 2 < lines.length) {
            String over = lines[i];
            String titleText = lines[i + 1];
            String under = lines[i + 2];
            if (isAdornment(over) && isAdornment(under)
                  && getAdornmentChar(over) == getAdornmentChar(under)
                  && !titleText.isBlank()
                  && under.length() >= titleText.strip().length()) {
               char adornChar = getAdornmentChar(over);
               int level = getOrRegisterLevel(adornmentOrder, adornChar);
               headings.add(new HeadingInfo(i + 1, level, titleText.strip(), true));
               i += 3;
               continue;
            }
         }

         // Unterliniertes Heading: Titel in i, Underline in i+1
         if (i + 1 < lines.length) {
            String under = lines[i + 1];
            // Rejecting a title that is itself an adornment line keeps two adornment lines in a
            // row from being read as a heading.
            if (!line.isBlank() && !isAdornment(line) && isAdornment(under)
                  && under.length() >= line.strip().length()) {
               char adornChar = getAdornmentChar(under);
               int level = getOrRegisterLevel(adornmentOrder, adornChar);
               headings.add(new HeadingInfo(i, level, line.strip(), false));
               i += 2;
               continue;
            }
         }

         i++;
      }

      // Abschnitte in Chunks zerlegen
      int maxLevel = adornmentOrder.size();
      // Levels run from 1 to maxLevel, so slot 0 is never written.
      String[] headingStack = new String[maxLevel + 1];
      List<Integer> headingLineStarts = new ArrayList<>();
      for (HeadingInfo h : headings) {
         // Sections start at the overline when there is one, so it is not included in the previous
         // section's body.
         headingLineStarts.add(h.hasOverline() ? h.titleLineIndex() - 1 : h.titleLineIndex());
      }
      // Without headings the whole document is preamble.
      int firstHeadingLine = headingLineStarts.isEmpty() ? lines.length : headingLineStarts.getFirst();
      String preamble = joinLines(lines, 0, firstHeadingLine).strip();

      int chunkIndex = 0;
      List<ChunkerSupport.LineRange> lineRanges = new ArrayList<>();
      if (!preamble.isBlank()) {
         chunks.add(new KnowledgeChunk(
                              documentPath,
                              chunkIndex++,
                              "",
                              preamble,
                              1,
                              Math.max(1, preamble.split("\\R", -1).length),
                              collectResources(preamble, docDir)));
         // firstHeadingLine is a 0-based index, which equals the 1-based number of the last
         // preamble line: a heading at index 5 gives lines 1 to 5.
         lineRanges.add(ChunkerSupport.lineRange(1, firstHeadingLine));
      }

      for (int hi = 0; hi < headings.size(); hi++) {
         HeadingInfo heading = headings.get(hi);
         if (heading.level() <= headingStack.length - 1) {
            headingStack[heading.level()] = heading.title();
            ChunkerSupport.clearDeeperLevels(headingStack, heading.level());
         }

         // Works for both forms: titleLineIndex is the title line, and +2 points just past its
         // underline.
         int headingBlockEnd = heading.titleLineIndex() + 2; // title + underline
         int nextHeadingStart = hi + 1 < headings.size()
               ? headingLineStarts.get(hi + 1)
               : ChunkerSupport.lineCount(rst);

         String body = joinLines(lines, headingBlockEnd, nextHeadingStart).strip();
         String headingPath = ChunkerSupport.buildHeadingPath(headingStack, heading.level());
         String chunkText = ChunkerSupport.buildChunkText(heading.title(), body);
         chunks.add(new KnowledgeChunk(
                              documentPath,
                              chunkIndex++,
                              headingPath,
                              chunkText,
                              1,
                              Math.max(1, chunkText.split("\\R", -1).length),
                              collectResources(body, docDir)));
         // The 0-based start index +1 gives the 1-based first line; the 0-based next start equals
         // the 1-based last line of this section.
         lineRanges.add(ChunkerSupport.lineRange(headingLineStarts.get(hi) + 1, nextHeadingStart));
      }

      return ChunkerSupport.withLineRanges(chunks, lineRanges);
   }

   /**
    * Liefert alle referenzierten Ressourcen eines vollständigen RST-Dokuments (Index-Ebene).
    *
    * @param documentPath Pfad der RST-Datei
    * @param rst vollständiger Volltext
    * @return Liste referenzierter, normalisierter Dateipfade
    */
   public static List<String> collectAllLinkedResources(Path documentPath, String rst) {
      // Scans the full text, so resources in the preamble and in all sections are included.
      return collectResources(rst, ChunkerSupport.documentDirectory(documentPath));
   }

   private static boolean isAdornment(String line) {
      return ADORNMENT_PATTERN.matcher(line).matches();
   }

   private static char getAdornmentChar(String adornmentLine) {
      return adornmentLine.charAt(0);
   }

   /**
    * Levels are keyed on the character alone, so overlined and plain headings with the same
    * character share a level.
    */
   private static int getOrRegisterLevel(List<String> order, char adornChar) {
      String key = String.valueOf(adornChar);
      int idx = order.indexOf(key);
      if (idx >= 0) {
         return idx + 1;
      } else {
         order.add(key);
         return order.size();
      }
   }

   private static String joinLines(String[] lines, int from, int to) {
      StringBuilder sb = new StringBuilder();
      // Indices beyond the array are ignored, so callers may pass an upper bound past the last
      // line.
      for (int i = from; i < to && i < lines.length; i++) {
         if (!sb.isEmpty()) {
            sb.append('\n');
         }
         sb.append(lines[i]);
      }
      return sb.toString();
   }

   private static List<String> collectResources(String text, Path docDir) {
      return ChunkerSupport.collectResources(text, docDir, IMAGE_PATTERN, INCLUDE_PATTERN, FIGURE_PATTERN);
   }

   private record HeadingInfo(int titleLineIndex, int level, String title, boolean hasOverline) {
   }
}
