/*
 * Loads a PDF from a Base64 argument or a resolved file path and answers with a JSON object
 * holding the page count, the text of every page joined by a separator line, the info dictionary
 * entries, the raw XMP stream, the catalog entries as strings and, on request, Base64 images of
 * chosen pages. `execute` parses and checks every argument first, so bad input becomes an error
 * result before any document is opened. It then loads the document in try-with-resources, fills an
 * ordered map and serializes it. Exceptions along the way become error results. File paths go
 * through a `PathResolver`, which either delegates to a `ProjectFileAccessGuard` or checks the
 * path against supplied project roots and asks the confirmer for paths outside them.
 */
package de.renmetix.setplugin.mcp.tool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.ProjectFileAccessGuard;
import de.renmetix.setplugin.mcp.SetMcpTool;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Extracts text, XMP metadata, and document catalog values from a PDF.
 */
public final class ExtractPdfContentTool implements SetMcpTool {

    /**
     * One shared mapper, used only to serialize the finished result map in `execute`.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * Sits on its own line between the text of consecutive pages, so a three-page document holds
     * it twice.
     */
    private static final String PAGE_BREAK_SEPARATOR = "---pagebreak---";
    private static final String DEFAULT_IMAGE_FORMAT = "png";
    /**
     * Twice the 72 units per inch of PDF user space, so pages render at double scale by default.
     */
    private static final float DEFAULT_IMAGE_DPI = 144f;

    /**
     * Called only when no usable `base64` argument is given. It turns the raw `path` string into
     * the real path to read.
     */
    private final PathResolver pathResolver;

    public ExtractPdfContentTool() {
        // The method reference binds one new guard instance, created here, for the tool's whole
        // lifetime.
        this(new ProjectFileAccessGuard()::resolveReadablePath);
    }

    ExtractPdfContentTool(ProjectFileAccessGuard projectFileAccessGuard) {
        this(projectFileAccessGuard::resolveReadablePath);
    }

    public ExtractPdfContentTool(PathResolver pathResolver) {
        this.pathResolver = pathResolver;
    }

    /**
     * Creates a tool with an explicit project-root supplier and outside-path confirmation.
     */
    public ExtractPdfContentTool(Supplier<List<Path>> projectRootsSupplier, ProjectFileAccessGuard.OutsideProjectAccessConfirmer outsideProjectAccessConfirmer) {
        // The lambda keeps the supplier rather than its result, so the project roots are fetched
        // again on every resolve.
        this(path -> resolveReadablePath(projectRootsSupplier, outsideProjectAccessConfirmer, path));
    }

    @Override
    public String getName() {
        return "extract_pdf_content";
    }

    @Override
    public String getDescription() {
        return "Extrahiert Text, XMP-Metadaten und Document-Catalog-Metadaten aus PDF-Eingaben.";
    }

    @Override
    public Map<String, Object> getParameterSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("path", Map.of(
            "type", "string",
            "description", "Pfad zur PDF-Datei."
        ));
        properties.put("base64", Map.of(
            "type", "string",
            "description", "PDF-Inhalt als Base64."
        ));
        properties.put("renderPages", Map.of(
            "type", "array",
            "items", Map.of("type", "integer"),
            "description", "Optional: 1-basierte Seitenzahlen, die als Bild gerendert werden."
        ));
        properties.put("imageFormat", Map.of(
            "type", "string",
            "description", "Optionales Bildformat für gerenderte Seiten (Standard: png)."
        ));
        properties.put("imageDpi", Map.of(
            "type", "number",
            "description", "Optionales DPI für Seitenrendering (Standard: 144)."
        ));
        return Map.of(
            "type", "object",
            "properties", properties,
            "required", List.of()
        );
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        final byte[] pdfBytes;
        final List<Integer> renderPages;
        final String imageFormat;
        final float imageDpi;
        try {
            // All arguments are read before loading, so an invalid `renderPages` or `imageDpi`
            // fails without parsing the PDF.
            pdfBytes = readPdfBytes(arguments);
            renderPages = readRenderPages(arguments.get("renderPages"));
            imageFormat = readImageFormat(arguments.get("imageFormat"));
            imageDpi = readImageDpi(arguments.get("imageDpi"));
        } catch (IllegalArgumentException | IOException e) {
            return McpToolExecutionResult.error(e.getMessage());
        }

        // Try-with-resources closes the document on every exit, including the error returns in the
        // catch blocks below.
        try (PDDocument document = Loader.loadPDF(pdfBytes)) {
            Map<String, Object> result = new LinkedHashMap<>();
            int pageCount = document.getNumberOfPages();
            result.put("pageCount", pageCount);
            // Text is extracted for all pages, whatever `renderPages` holds.
            result.put("text", readTextWithPageBreaks(document, pageCount));
            result.put("documentInformation", readDocumentInformation(document.getDocumentInformation()));
            // This is null when the catalog has no metadata stream; the map accepts it and it
            // serializes as JSON null.
            result.put("xmpMetadata", readXmpMetadata(document.getDocumentCatalog().getMetadata()));
            result.put("documentCatalog", readCatalog(document.getDocumentCatalog()));
            // The `renderedPages` key is left out entirely when no pages were requested, rather
            // than written as an empty object.
            if (!renderPages.isEmpty()) {
                result.put("renderedPages", renderPagesAsImages(document, pageCount, renderPages, imageFormat, imageDpi));
            }
            return McpToolExecutionResult.success(JSON_MAPPER.writeValueAsString(result));
        } catch (IllegalArgumentException e) {
            // A page beyond the page count or an image format without a writer.
            return McpToolExecutionResult.error(e.getMessage());
        } catch (JsonProcessingException e) {
            return McpToolExecutionResult.error("PDF-Ergebnis konnte nicht als JSON serialisiert werden: " + e.getMessage());
        } catch (IOException e) {
            return McpToolExecutionResult.error("PDF konnte nicht gelesen werden: " + e.getMessage());
        }
    }

    private static String readTextWithPageBreaks(PDDocument document, int pageCount) throws IOException {
        List<String> pages = new ArrayList<>(pageCount);
        for (int pageIndex = 1; pageIndex <= pageCount; pageIndex++) {
            // Uses a fresh stripper per page with start and end set to the same 1-based page, so
            // each `getText` covers exactly one page. `stripTrailing` drops the page's final
            // newline so the separator lands on its own line. For example, pages "A\n" and "B\n"
            // give "A\n---pagebreak---\nB". With zero pages the result is an empty string.
            PDFTextStripper pageStripper = new PDFTextStripper();
            pageStripper.setStartPage(pageIndex);
            pageStripper.setEndPage(pageIndex);
            pages.add(pageStripper.getText(document).stripTrailing());
        }
        return String.join("\n" + PAGE_BREAK_SEPARATOR + "\n", pages);
    }

    private static Map<String, Object> renderPagesAsImages(PDDocument document,
                                                           int pageCount,
                                                           List<Integer> renderPages,
                                                           String imageFormat,
                                                           float imageDpi) throws IOException {
        PDFRenderer renderer = new PDFRenderer(document);
        Map<String, Object> images = new LinkedHashMap<>();
        for (Integer pageNumber : renderPages) {
            // Only the upper bound is new here, because `readRenderPages` has already rejected
            // values below 1 without knowing the page count. A duplicate page is rendered again
            // and overwrites its entry, which keeps its first position in the map.
            if (pageNumber < 1 || pageNumber > pageCount) {
                throw new IllegalArgumentException("Parameter 'renderPages' enthält ungültige Seite: " + pageNumber);
            }
            // `PDFRenderer` counts pages from 0, hence the shift from the 1-based page number.
            BufferedImage image = renderer.renderImageWithDPI(pageNumber - 1, imageDpi);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // `ImageIO.write` returns false when no writer exists for the format name. The error
            // is therefore raised only after the first page has been rendered.
            boolean supported = ImageIO.write(image, imageFormat, output);
            if (!supported) {
                throw new IllegalArgumentException("Nicht unterstütztes Bildformat für 'imageFormat': " + imageFormat);
            }
            // Keys are the 1-based page numbers as strings, e.g. "3", matching JSON object keys.
            images.put(String.valueOf(pageNumber), Map.of(
                "format", imageFormat,
                "dpi", imageDpi,
                "base64", Base64.getEncoder().encodeToString(output.toByteArray())
            ));
        }
        return images;
    }

    private byte[] readPdfBytes(Map<String, Object> arguments) throws IOException {
        String path = getOptionalString(arguments.get("path"));
        String base64 = getOptionalString(arguments.get("base64"));
        // Blank or non-string values count as missing, because `getOptionalString` maps them to
        // null.
        if (path == null && base64 == null) {
            throw new IllegalArgumentException("Parameter 'path' oder 'base64' fehlt.");
        }
        // When both are given, `base64` wins and `path` is never resolved or checked.
        if (base64 != null) {
            try {
                return Base64.getDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                // The decoder's own message is replaced, so the error names only the parameter.
                throw new IllegalArgumentException("Parameter 'base64' ist kein gültiges Base64.");
            }
        }

        // Resolver failures propagate. An `IOException` or `IllegalArgumentException` becomes an
        // error result in `execute` with its message, e.g. a missing file fails at `toRealPath` in
        // the local resolver.
        Path realPdfPath = pathResolver.resolveReadablePath(path);
        // This rejects directories and other non-regular files that resolved successfully.
        if (!Files.isRegularFile(realPdfPath)) {
            throw new IllegalArgumentException("PDF-Datei nicht gefunden: " + realPdfPath);
        }
        try (InputStream input = Files.newInputStream(realPdfPath); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            input.transferTo(output);
            return output.toByteArray();
        }
    }

    /**
     * Fills the fixed keys first, then each key PDFBox reports for the info dictionary under its
     * dictionary name. `putIfPresent` skips any entry whose value comes back null.
     */
    private static Map<String, Object> readDocumentInformation(PDDocumentInformation info) {
        Map<String, Object> values = new LinkedHashMap<>();
        putIfPresent(values, "title", info.getTitle());
        putIfPresent(values, "author", info.getAuthor());
        putIfPresent(values, "subject", info.getSubject());
        putIfPresent(values, "keywords", info.getKeywords());
        putIfPresent(values, "creator", info.getCreator());
        putIfPresent(values, "producer", info.getProducer());
        putIfPresent(values, "creationDate", formatCalendar(info.getCreationDate()));
        putIfPresent(values, "modificationDate", formatCalendar(info.getModificationDate()));
        for (String key : info.getMetadataKeys()) {
            putIfPresent(values, key, info.getCustomMetadataValue(key));
        }
        return values;
    }

    private static String readXmpMetadata(PDMetadata metadata) throws IOException {
        if (metadata == null) {
            return null;
        }
        try (InputStream input = metadata.createInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            input.transferTo(output);
            // The stream's decoded bytes are read in full and interpreted as UTF-8.
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Object> readCatalog(PDDocumentCatalog catalog) {
        Map<String, Object> values = new LinkedHashMap<>();
        COSDictionary dictionary = catalog.getCOSObject();
        // Covers every catalog entry. `getDictionaryObject` follows indirect references, and the
        // value is stored as the COS object's `toString` text, not as nested JSON.
        for (COSName key : dictionary.keySet()) {
            COSBase value = dictionary.getDictionaryObject(key);
            values.put(key.getName(), value == null ? null : value.toString());
        }
        return values;
    }

    private static void putIfPresent(Map<String, Object> values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    private static String formatCalendar(Calendar value) {
        // `Instant.toString` yields ISO-8601 text in UTC ending in "Z", whatever time zone the
        // calendar carried.
        return value == null ? null : value.toInstant().toString();
    }

    private static Path resolveReadablePath(Supplier<List<Path>> projectRootsSupplier,
                                            ProjectFileAccessGuard.OutsideProjectAccessConfirmer outsideProjectAccessConfirmer,
                                            String path) throws IOException {
        // Each root becomes its real path when it exists, otherwise its absolute normalized form,
        // so the `startsWith` check below compares like with like.
        List<Path> projectRoots = projectRootsSupplier.get().stream()
            .map(ExtractPdfContentTool::normalizeExistingPath)
            .toList();
        if (projectRoots.isEmpty()) {
            throw new IllegalArgumentException("Kein geöffnetes Projekt für Dateipfade gefunden.");
        }

        // A relative path is resolved against the first root only, but containment is then tested
        // against all roots.
        Path candidatePath = resolvePath(projectRoots.getFirst(), path);
        // `toRealPath` follows symbolic links and throws for a missing file, so a link pointing
        // out of a project counts as outside.
        Path realPath = candidatePath.toRealPath();
        boolean insideProject = projectRoots.stream().anyMatch(realPath::startsWith);
        // The confirmer is asked only for paths outside every root. A refusal becomes an error
        // result.
        if (!insideProject && !outsideProjectAccessConfirmer.isAllowed(realPath)) {
            throw new IllegalArgumentException("Zugriff auf Dateipfad außerhalb geöffneter Projektverzeichnisse nicht erlaubt: " + realPath);
        }
        return realPath;
    }

    private static Path resolvePath(Path projectRoot, String path) {
        // `Path.of` may throw `InvalidPathException`, a subclass of `IllegalArgumentException`,
        // which `execute` turns into an error result.
        Path candidate = Path.of(path);
        if (candidate.isAbsolute()) {
            return candidate.normalize();
        }
        return projectRoot.resolve(candidate).normalize();
    }

    private static Path normalizeExistingPath(Path path) {
        try {
            // When a root does not exist, the absolute normalized form is used instead of failing.
            return path.toRealPath();
        } catch (IOException ignored) {
            return path.toAbsolutePath().normalize();
        }
    }

    private static String getOptionalString(Object value) {
        if (value instanceof String text) {
            String trimmed = text.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }

    private static List<Integer> readRenderPages(Object value) {
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof List<?> list)) {
            throw new IllegalArgumentException("Parameter 'renderPages' muss eine Liste aus Integern sein.");
        }
        List<Integer> pages = new ArrayList<>(list.size());
        for (Object entry : list) {
            if (!(entry instanceof Number number)) {
                throw new IllegalArgumentException("Parameter 'renderPages' muss eine Liste aus Integern sein.");
            }
            // `intValue` truncates, so 2.9 becomes page 2.
            int page = number.intValue();
            // Pages above the document's count are caught later in `renderPagesAsImages`, once the
            // count is known.
            if (page < 1) {
                throw new IllegalArgumentException("Parameter 'renderPages' enthält ungültige Seite: " + page);
            }
            pages.add(page);
        }
        return pages;
    }

    private static String readImageFormat(Object value) {
        String configured = getOptionalString(value);
        // The name is lowercased, so "PNG" becomes "png". That lowercased name is also what the
        // output reports.
        return configured == null ? DEFAULT_IMAGE_FORMAT : configured.toLowerCase(Locale.ROOT);
    }

    private static float readImageDpi(Object value) {
        if (value == null) {
            return DEFAULT_IMAGE_DPI;
        }
        if (!(value instanceof Number number)) {
            throw new IllegalArgumentException("Parameter 'imageDpi' muss numerisch sein.");
        }
        float dpi = number.floatValue();
        if (dpi <= 0f) {
            throw new IllegalArgumentException("Parameter 'imageDpi' muss größer als 0 sein.");
        }
        return dpi;
    }

    @FunctionalInterface
    public interface PathResolver {
        /**
         * Returns the real path of a readable file. It may also throw `IllegalArgumentException`,
         * which callers treat like the declared `IOException`.
         */
        Path resolveReadablePath(String path) throws IOException;
    }
}
