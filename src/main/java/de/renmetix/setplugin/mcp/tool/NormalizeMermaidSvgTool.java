/*
 * Rewrites a Mermaid SVG file in place so that its root <svg> tag carries integer width and height
 * taken from the viewBox size, with max-width removed from its style. execute validates the
 * svgPath argument, resolves it against the first open project's base path, reads the file as
 * UTF-8, passes the text to normalize and writes the result back over the same file. normalize
 * finds the viewBox and the first <svg> opening tag, refuses when the viewBox lies outside that
 * tag, and splices the tag rebuilt by normalizeTag back into the unchanged rest of the text.
 */
package de.renmetix.setplugin.mcp.tool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MCP-Tool: Bringt eine von Mermaid erzeugte SVG-Datei in einen Zustand, in
 * dem sie in Dokumenten in natuerlicher Groesse dargestellt wird.
 *
 * Das Tool setzt aus Breite und Hoehe des viewBox-Attributs numerische
 * {@code width}/{@code height}-Attribute am {@code <svg>}-Tag und entfernt die
 * {@code max-width}-Deklaration aus dem {@code style}-Attribut.
 */
public final class NormalizeMermaidSvgTool implements SetMcpTool {

    /**
     * Captures the first <svg ...> opening tag up to its closing bracket; the tag may span several
     * lines because [^>] also matches line breaks.
     */
    private static final Pattern SVG_OPEN_TAG_PATTERN = Pattern.compile("(<svg\\b[^>]*>)",
            Pattern.DOTALL);
    /**
     * Skips the min-x and min-y values, which may be negative, and captures width and height as
     * groups 1 and 2; viewBox="0 -8 640.4 300.6" gives 640.4 and 300.6.
     */
    private static final Pattern VIEW_BOX_PATTERN = Pattern
            .compile("viewBox\\s*=\\s*\"\\s*-?[\\d.]+\\s+-?[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)\\s*\"");
    /**
     * Finds an existing width or height attribute with any quoted value, so that it is overwritten
     * rather than added a second time.
     */
    private static final Pattern WIDTH_ATTR_PATTERN = Pattern.compile("\\bwidth=\"[^\"]*\"");
    private static final Pattern HEIGHT_ATTR_PATTERN = Pattern.compile("\\bheight=\"[^\"]*\"");
    /**
     * Matches one max-width declaration up to the next semicolon or quote, together with its
     * optional semicolon and trailing spaces, so removing it leaves the other declarations joined.
     */
    private static final Pattern MAX_WIDTH_IN_STYLE_PATTERN = Pattern.compile("max-width:\\s*[^;\"]+;?\\s*");

    @Override
    public String getName() {
        return "normalize_mermaid_svg";
    }

    @Override
    public String getDescription() {
        return "Normalisiert eine von Mermaid erzeugte SVG-Datei: Setzt intrinsische Maße "
                + "aus dem viewBox-Attribut als width/height und entfernt max-width aus dem "
                + "style-Attribut. Dadurch wird die SVG in Dokumenten in natürlicher Größe "
                + "dargestellt und nur bei Platzmangel auf Seitenbreite verkleinert.";
    }

    @Override
    public Map<String, Object> getParameterSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("svgPath",
                Map.of("type", "string", "description", "Pfad zur SVG-Datei, relativ zum Projekt oder absolut."));
        return Map.of("type", "object", "properties", properties, "required", List.of("svgPath"));
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        // A missing value, a non-string value or one that is blank after trimming all give null
        // and end here.
        String svgPathArgument = getRequiredString(arguments.get("svgPath"));
        if (svgPathArgument == null) {
            return McpToolExecutionResult.error("Parameter 'svgPath' fehlt oder ist leer.");
        }

        // An open project is needed even when svgPath is absolute, because the base path is looked
        // up before the argument is resolved.
        Path projectBasePath = resolveProjectBasePath();
        if (projectBasePath == null) {
            return McpToolExecutionResult.error("Kein geöffnetes Projekt gefunden.");
        }

        Path svgPath = resolveProjectPath(projectBasePath, svgPathArgument);
        // Existence is checked before the suffix, so a missing file with a wrong suffix is
        // reported as not found.
        if (!Files.exists(svgPath)) {
            return McpToolExecutionResult.error("SVG-Datei nicht gefunden: " + svgPath);
        }
        // The suffix test ignores case, so .SVG is accepted.
        if (!svgPath.toString().toLowerCase().endsWith(".svg")) {
            return McpToolExecutionResult.error("Die Datei muss die Endung .svg haben.");
        }

        try {
            String content = Files.readString(svgPath, StandardCharsets.UTF_8);
            String normalized = normalize(content);
            // null means no usable viewBox in the root tag; the file is not written in that case.
            if (normalized == null) {
                return McpToolExecutionResult.error(
                        "Kein viewBox-Attribut im Root-SVG-Element gefunden. Normalisierung nicht möglich.");
            }
            // Overwrites the original file; there is no separate output path.
            Files.writeString(svgPath, normalized, StandardCharsets.UTF_8);
            return McpToolExecutionResult.success("SVG normalisiert: " + svgPath);
        } catch (IOException e) {
            return McpToolExecutionResult.error("Fehler beim Lesen/Schreiben der SVG-Datei: " + e.getMessage());
        }
    }

    /**
     * Erzeugt die normalisierte Version eines SVG-Inhalts.
     *
     * @return normalisierter SVG-Inhalt, oder {@code null}, wenn kein
     *         viewBox-Attribut im Root-{@code <svg>}-Tag gefunden wurde.
     */
    static String normalize(String content) {
        Matcher viewBoxMatcher = VIEW_BOX_PATTERN.matcher(content);
        if (!viewBoxMatcher.find()) {
            return null;
        }
        // Rounds to whole pixels: 640.4 becomes 640 and 300.6 becomes 301.
        int intrinsicWidth = (int) Math.round(Double.parseDouble(viewBoxMatcher.group(1)));
        int intrinsicHeight = (int) Math.round(Double.parseDouble(viewBoxMatcher.group(2)));

        Matcher tagMatcher = SVG_OPEN_TAG_PATTERN.matcher(content);
        // A viewBox outside the root tag belongs to another element, such as a nested marker.
        if (!tagMatcher.find() || viewBoxMatcher.start() < tagMatcher.start(1) || viewBoxMatcher.end() > tagMatcher.end(1)) {
            return null;
        }
        String originalTag = tagMatcher.group(1);
        String normalizedTag = normalizeTag(originalTag, intrinsicWidth, intrinsicHeight);
        return content.substring(0, tagMatcher.start(1)) + normalizedTag + content.substring(tagMatcher.end(1));
    }

    /**
     * Each attribute is either overwritten where it stands or inserted right after <svg; since
     * height is inserted after width, a tag with neither ends up as <svg height="301" width="640"
     * ...>.
     */
    private static String normalizeTag(String tag, int width, int height) {
        // 1) max-width aus style="..." entfernen
        tag = removeMaxWidthFromStyle(tag);

        // 2) width/height ggf. nachtragen bzw. setzen
        String widthAttr = "width=\"" + width + "\"";
        if (WIDTH_ATTR_PATTERN.matcher(tag).find()) {
            tag = WIDTH_ATTR_PATTERN.matcher(tag).replaceFirst(widthAttr);
        } else {
            // Inserting directly after the tag name keeps the space that already precedes the next
            // attribute, so <svg id="m"> becomes <svg width="640" id="m">.
            tag = tag.replaceFirst("<svg\\b", "<svg " + widthAttr);
        }
        String heightAttr = "height=\"" + height + "\"";
        if (HEIGHT_ATTR_PATTERN.matcher(tag).find()) {
            tag = HEIGHT_ATTR_PATTERN.matcher(tag).replaceFirst(heightAttr);
        } else {
            tag = tag.replaceFirst("<svg\\b", "<svg " + heightAttr);
        }
        return tag;
    }

    /**
     * Only the first style attribute in the tag is edited; a tag without one comes back unchanged.
     */
    private static String removeMaxWidthFromStyle(String tag) {
        Pattern stylePattern = Pattern.compile("(style=\")([^\"]*)(\")", Pattern.DOTALL);
        Matcher styleMatcher = stylePattern.matcher(tag);
        if (!styleMatcher.find()) {
            return tag;
        }
        String styleValue = styleMatcher.group(2);
        // For style="max-width: 640.4px; background: white;" every max-width declaration is
        // dropped and the rest trimmed, leaving background: white;.
        String cleanedStyle = MAX_WIDTH_IN_STYLE_PATTERN.matcher(styleValue).replaceAll("").trim();
        // Drops a semicolon left at the very start of the cleaned value.
        cleanedStyle = cleanedStyle.replaceFirst("^;\\s*", "");
        // Groups 1 and 3 put back style=" and the closing quote, and quoteReplacement keeps any $
        // or backslash in the style text literal; a style that is now empty stays as style="".
        return styleMatcher.replaceFirst("$1" + Matcher.quoteReplacement(cleanedStyle) + "$3");
    }

    private static String getRequiredString(Object value) {
        if (value instanceof String text) {
            String trimmed = text.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }

    /**
     * Only the first open project is used; no open project, or one without a base path, gives
     * null.
     */
    private static Path resolveProjectBasePath() {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        if (projects.length == 0 || projects[0].getBasePath() == null) {
            return null;
        }
        return Paths.get(projects[0].getBasePath()).normalize();
    }

    /**
     * Absolute paths ignore the project base, relative ones are resolved against it, and both are
     * normalized so that . and .. segments are collapsed.
     */
    private static Path resolveProjectPath(Path projectBasePath, String argumentPath) {
        Path candidate = Paths.get(argumentPath);
        if (candidate.isAbsolute()) {
            return candidate.normalize();
        }
        return projectBasePath.resolve(candidate).normalize();
    }
}
