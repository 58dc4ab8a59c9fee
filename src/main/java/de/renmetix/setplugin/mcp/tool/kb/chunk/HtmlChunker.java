/*
 * Parses HTML with jsoup, removes script, navigation, hidden and banner-like elements, then picks
 * a single content root. The root's descendants are flattened in document order into one list, in
 * which heading elements appear but their contents do not, so each heading's index marks a section
 * boundary. Nodes before the first heading form an optional preamble chunk, and each heading's
 * slice up to the next heading forms a chunk. A chunk's text is rebuilt by TextCollector, and its
 * resources come from src and href attributes in its slice. Line ranges come from the parser's
 * tracked source positions and are merged with the chunks by ChunkerSupport.withLineRanges.
 */
package de.renmetix.setplugin.mcp.tool.kb.chunk;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

/**
 * Splits HTML documents into chunks by scoping to the main content region and splitting at `h1`-`h6` boundaries.
 */
public final class HtmlChunker {

    /**
     * Elements with these tags are removed together with their contents before the root is chosen,
     * so their text and links never reach any chunk.
     */
    private static final Set<String> NOISE_TAGS = Set.of("script", "style", "nav", "footer", "header", "aside",
        "noscript", "iframe");

    private static final Set<String> HEADING_TAGS = Set.of("h1", "h2", "h3", "h4", "h5", "h6");
    /**
     * In TextCollector, text runs whose nearest ancestor from this set differs are separated by a
     * newline. Inline tags such as span or a are absent, so text inside them joins its block with
     * a space.
     */
    private static final Set<String> BLOCK_TAGS = Set.of("address", "article", "blockquote", "caption", "dd", "div",
        "dl", "dt", "figcaption", "figure", "form", "li", "main", "ol", "p", "pre", "section", "table", "tbody",
        "td", "tfoot", "th", "thead", "tr", "ul");
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

    private HtmlChunker() {
    }

    /**
     * Splits {@code html} into chunks at `h1`-`h6` heading boundaries.
     *
     * @param documentPath path of the source document
     * @param html HTML source
     * @return ordered list of chunks
     */
    public static List<KnowledgeChunk> chunk(final Path documentPath, final String html) {
        final List<KnowledgeChunk> chunks = new ArrayList<>();
        final Path docDir = ChunkerSupport.documentDirectory(documentPath);
        // Position tracking lets sourceLine report each heading's line in the original HTML; the
        // document path serves as the base URI.
        final Parser parser = Parser.htmlParser().setTrackPosition(true);
        final Document doc = Jsoup.parse(html, documentPath.toString(), parser);

        removeNoise(doc);
        // Noise is removed first, so a main element inside a removed region can no longer be
        // picked as the root.
        final Element contentRoot = contentRoot(doc);

        final String[] headingStack = new String[7];
        int chunkIndex = 0;

        final List<Node> allNodes = new ArrayList<>();
        // Pre-order walk in which every node appears before its children; heading elements are
        // leaves here because their children are not added.
        collectFlatNodes(contentRoot, allNodes);

        final List<Integer> headingPositions = new ArrayList<>();
        final List<Integer> headingStartLines = new ArrayList<>();

        // Heading indices and source lines are appended in the same order, so index hi in both
        // lists refers to the same heading.
        for (int i = 0; i < allNodes.size(); i++) {
            final Node node = allNodes.get(i);
            if (node instanceof Element element && HEADING_TAGS.contains(element.tagName())) {
                headingPositions.add(i);
                headingStartLines.add(sourceLine(element));
            }
        }

        final List<ChunkerSupport.LineRange> lineRanges = new ArrayList<>();
        // Without headings, every flat node belongs to the preamble.
        final int firstHeadingPos = headingPositions.isEmpty() ? allNodes.size() : headingPositions.getFirst();

        final TextCollector preamble = new TextCollector();
        for (int i = 0; i < firstHeadingPos; i++) {
            preamble.append(allNodes.get(i));
        }
        final String preambleText = preamble.text();
        if (!preambleText.isBlank()) {
            // The preamble's text and its resources both come from the nodes before the first
            // heading.
            final List<String> resources = collectSectionResources(allNodes, 0, firstHeadingPos, docDir);
            chunks.add(new KnowledgeChunk(documentPath, chunkIndex++, "", preambleText, 1,
                    Math.max(1, preambleText.split("\\R", -1).length), resources));
            // The preamble ends on the line before the first heading's line, or at the document's
            // last line when there is no heading.
            lineRanges.add(ChunkerSupport.lineRange(1,
                    headingStartLines.isEmpty() ? ChunkerSupport.lineCount(html) : headingStartLines.getFirst() - 1));
        }

        for (int hi = 0; hi < headingPositions.size(); hi++) {
            final int headingPos = headingPositions.get(hi);
            // Only Element nodes were recorded as heading positions, so this cast matches what was
            // stored.
            final Element headingEl = (Element) allNodes.get(headingPos);
            // The level is the digit after 'h', e.g. "h3" gives 3, which also indexes
            // headingStack.
            final int level = Integer.parseInt(headingEl.tagName().substring(1));
            // Element.text() includes the heading's nested inline content, which the flat list
            // left out.
            final String headingText = headingEl.text().strip();

            headingStack[level] = headingText;
            ChunkerSupport.clearDeeperLevels(headingStack, level);

            final int bodyStart = headingPos + 1;
            final int bodyEnd =
                hi + 1 < headingPositions.size() ? headingPositions.get(hi + 1) : allNodes.size();

            final TextCollector bodyText = new TextCollector();
            for (int i = bodyStart; i < bodyEnd; i++) {
                bodyText.append(allNodes.get(i));
            }
            // The chunk text holds only the body, and the heading title appears only in the
            // heading path. A chunk is added even when the body is empty.
            final String bodyStr = bodyText.text();
            final String headingPath = ChunkerSupport.buildHeadingPath(headingStack, level);

            // The scan starts at the heading element itself; elements nested inside the heading
            // are not in the flat list, so their attributes are not read.
            final List<String> resources = collectSectionResources(allNodes, headingPos, bodyEnd, docDir);

            chunks.add(new KnowledgeChunk(documentPath, chunkIndex++, headingPath, bodyStr, 1,
                    Math.max(1, bodyStr.split("\\R", -1).length), resources));
            // A section runs from its heading's source line to the line before the next heading's
            // line, or to the document's last line.
            lineRanges.add(ChunkerSupport.lineRange(headingStartLines.get(hi),
                    hi + 1 < headingStartLines.size() ? headingStartLines.get(hi + 1) - 1
                        : ChunkerSupport.lineCount(html)));
        }

        return ChunkerSupport.withLineRanges(chunks, lineRanges);
    }

    private static int sourceLine(final Element element) {
        return element.sourceRange().isTracked() ? element.sourceRange().start().lineNumber() : 1;
    }

    /**
     * Recursively collects all descendant nodes in document order, descending into container elements but stopping
     * at heading elements so the section loop can handle them.
     */
    private static void collectFlatNodes(final Node parent, final List<Node> result) {
        for (final Node child : parent.childNodes()) {
            result.add(child);
            if (!(child instanceof Element element) || !HEADING_TAGS.contains(element.tagName())) {
                collectFlatNodes(child, result);
            }
        }
    }

    /** Collect src/href resource references from the flat nodes covering {@code [from, to)} only. */
    private static List<String> collectSectionResources(final List<Node> allNodes, final int from, final int to,
        final Path docDir) {
        final List<String> resources = new ArrayList<>();
        // Both src and href are read on every element in the range, so an element carrying both
        // keeps both targets.
        for (int i = from; i < to; i++) {
            if (allNodes.get(i) instanceof Element el) {
                final String src = el.attr("src");
                if (!src.isBlank()) {
                    ChunkerSupport.addLocalResource(src, docDir, resources);
                }
                final String href = el.attr("href");
                if (!href.isBlank()) {
                    ChunkerSupport.addLocalResource(href, docDir, resources);
                }
            }
        }
        return resources;
    }

    private static void removeNoise(final Document doc) {
        for (final String tag : NOISE_TAGS) {
            // remove() detaches each matched element with its whole subtree.
            doc.select(tag).remove();
        }
        // In jsoup, [attr~=...] is a regular-expression match, so any class or id value containing
        // these words, such as "cookie-consent", is removed.
        doc.select("[class~=cookie],[class~=banner],[class~=advertisement],[id~=cookie],[id~=banner]").remove();
        // Also drops elements marked hidden or aria-hidden="true" and elements carrying either of
        // the two popup-body classes.
        doc.select("[hidden],[aria-hidden=true],.MCTextPopupBody,.popupBody").remove();
    }

    private static Element contentRoot(final Document doc) {
        // Tries the selectors in order and accepts one only if it matches exactly one element;
        // zero or several matches move on to the next selector, and body is the fallback.
        for (final String selector : List.of("main", "[role=main]", "#mc-main-content")) {
            final List<Element> selected = doc.select(selector);
            if (selected.size() == 1) {
                return selected.getFirst();
            }
        }
        return doc.body();
    }

    /**
     * Returns the closest enclosing element whose tag is in BLOCK_TAGS, or null when there is
     * none, e.g. for text placed directly in body.
     */
    private static Element nearestBlockAncestor(final TextNode textNode) {
        Node parent = textNode.parent();
        while (parent instanceof Element element) {
            if (BLOCK_TAGS.contains(element.tagName())) {
                return element;
            }
            parent = parent.parent();
        }
        return null;
    }

    /**
     * Accumulates plain text from a section's flat nodes. Whitespace in each text node is
     * collapsed, runs in the same block are joined by one space when the source had whitespace
     * between them, and a change of block or a br starts a new line. For example, "<p>a
     * <b>b</b></p><p>c</p>" yields "a b\nc".
     */
    private static final class TextCollector {
        private final StringBuilder text = new StringBuilder();
        private Element lastBlock;
        private boolean pendingSpace;
        private boolean pendingLineBreak;

        void append(final Node node) {
            if (node instanceof Element element && element.tagName().equals("br")) {
                // A br before any text is ignored; any later br forces the next text onto a new
                // line and cancels a pending space.
                pendingLineBreak = !text.isEmpty();
                pendingSpace = false;
                return;
            }
            if (!(node instanceof TextNode textNode)) {
                return;
            }

            // Non-breaking spaces become ordinary spaces so they collapse together with the other
            // whitespace.
            final String rawText = textNode.getWholeText().replace('\u00a0', ' ');
            final String normalized = WHITESPACE_PATTERN.matcher(rawText).replaceAll(" ");
            final String stripped = normalized.strip();
            if (stripped.isBlank()) {
                // A whitespace-only node, such as the space between two inline tags, still
                // requests a separating space before the next text.
                pendingSpace |= !normalized.isEmpty();
                return;
            }

            final Element block = nearestBlockAncestor(textNode);
            if (!text.isEmpty()) {
                // A new line is used after a pending br or when the nearest block differs from the
                // previous text's block; otherwise a space is inserted only if whitespace preceded
                // this text.
                if (pendingLineBreak || block != lastBlock) {
                    text.append('\n');
                } else if (pendingSpace || normalized.charAt(0) == ' ') {
                    text.append(' ');
                }
            }

            text.append(stripped);
            lastBlock = block;
            // Remembers trailing whitespace so the next run in the same block is separated from
            // this one by a space.
            pendingSpace = normalized.charAt(normalized.length() - 1) == ' ';
            pendingLineBreak = false;
        }

        String text() {
            return text.toString().strip();
        }
    }
}
