/*
 * Loads a PDF, given either as base64 or as a file path, with PDFBox and returns one JSON object.
 * The object holds the page count, the extracted text, the Info dictionary values, the raw XMP
 * packet and the catalog entries. readPdfBytes resolves the input first, and its argument errors
 * become tool errors. The document stays open in try-with-resources until every reader has run.
 * All maps are LinkedHashMaps, so the JSON keys keep insertion order.
 */
package de.renmetix.setplugin.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.text.PDFTextStripper;

public final class ExtractPdfContentTool implements SetMcpTool {
    /**
     * One shared mapper, used only for serialization.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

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
        // Neither parameter is required in the schema because either one is accepted; readPdfBytes
        // enforces that at least one is present.
        return Map.of(
                "type", "object",
                "properties", properties,
                "required", List.of()
        );
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        byte[] pdfBytes;
        try {
            // The IllegalArgumentExceptions carry user-facing messages, so their text is returned
            // directly.
            pdfBytes = readPdfBytes(arguments);
        } catch (IllegalArgumentException | IOException e) {
            return McpToolExecutionResult.error(e.getMessage());
        }

        // Bytes that PDFBox cannot parse raise an IOException, which is reported by the second
        // catch below.
        try (PDDocument document = Loader.loadPDF(pdfBytes)) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("pageCount", document.getNumberOfPages());
            // The text of all pages comes back as one string, in the stripper's default page
            // order.
            result.put("text", new PDFTextStripper().getText(document));
            result.put("documentInformation", readDocumentInformation(document.getDocumentInformation()));
            result.put("xmpMetadata", readXmpMetadata(document.getDocumentCatalog().getMetadata()));
            result.put("documentCatalog", readCatalog(document.getDocumentCatalog()));
            return McpToolExecutionResult.success(JSON_MAPPER.writeValueAsString(result));
        } catch (JsonProcessingException e) {
            return McpToolExecutionResult.error("PDF-Ergebnis konnte nicht als JSON serialisiert werden: " + e.getMessage());
        } catch (IOException e) {
            return McpToolExecutionResult.error("PDF konnte nicht gelesen werden: " + e.getMessage());
        }
    }

    /**
     * Base64 wins when both parameters are given, so the path is then ignored. A relative path
     * resolves against the process working directory. A missing file or a directory raises
     * IllegalArgumentException.
     */
    private static byte[] readPdfBytes(Map<String, Object> arguments) throws IOException {
        String path = getOptionalString(arguments.get("path"));
        String base64 = getOptionalString(arguments.get("base64"));

        if (path == null && base64 == null) {
            throw new IllegalArgumentException("Parameter 'path' oder 'base64' fehlt.");
        }
        if (base64 != null) {
            try {
                return Base64.getDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                // Replaces the decoder's message with a parameter-specific one.
                throw new IllegalArgumentException("Parameter 'base64' ist kein g\u00fcltiges Base64.");
            }
        }

        Path pdfPath = Paths.get(path).toAbsolutePath().normalize();
        if (!Files.isRegularFile(pdfPath)) {
            throw new IllegalArgumentException("PDF-Datei nicht gefunden: " + pdfPath);
        }
        return Files.readAllBytes(pdfPath);
    }

    /**
     * Fills the standard fields under lower-case names first, then every key of the Info
     * dictionary under its PDF name, so standard fields can appear twice. Values that are not
     * strings come back null and are skipped.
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

    /**
     * Returns the XMP stream's decoded bytes read as UTF-8 text, or null when the catalog has no
     * metadata stream, which serializes as JSON null.
     */
    private static String readXmpMetadata(PDMetadata metadata) throws IOException {
        if (metadata == null) {
            return null;
        }
        try (InputStream input = metadata.createInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            input.transferTo(output);
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Records each catalog entry with indirect references resolved. Non-null values use their
     * PDFBox toString form, and entries that resolve to null are kept as JSON null.
     */
    private static Map<String, Object> readCatalog(PDDocumentCatalog catalog) {
        Map<String, Object> values = new LinkedHashMap<>();
        COSDictionary dictionary = catalog.getCOSObject();
        for (COSName key : dictionary.keySet()) {
            COSBase value = dictionary.getDictionaryObject(key);
            values.put(key.getName(), value == null ? null : value.toString());
        }
        return values;
    }

    /**
     * Leaves absent fields out of the map instead of writing nulls.
     */
    private static void putIfPresent(Map<String, Object> values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * Converts the calendar to an ISO-8601 instant in UTC, for example "2020-01-01T10:00:00Z".
     */
    private static String formatCalendar(Calendar value) {
        return value == null ? null : value.toInstant().toString();
    }

    /**
     * Non-string and blank arguments both count as missing.
     */
    private static String getOptionalString(Object value) {
        if (value instanceof String text) {
            String trimmed = text.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }
}
