/*
 * Rewrites the root <svg> start tag of a Mermaid SVG file inside the first open project so that it
 * carries width and height taken from its viewBox and no max-width in its style. execute validates
 * the svgPath argument and resolves it against the project base path, reads the file as UTF-8, and
 * passes the text to normalize. normalize locates the viewBox and the root tag and hands the tag
 * to normalizeTag, which first strips max-width and then sets or inserts width and height. The
 * file is overwritten only when normalize returns a non-null result; otherwise it stays untouched.
 */
package de.renmetix.setplugin.mcp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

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
 * Normalisiert eine von Mermaid erzeugte SVG-Datei, damit sie in Dokumenten
 * ihre intrinsischen Maße verwendet anstatt das CSS {@code max-width}-Limit.
 *
 * <p>
 * Die Funktion:
 * <ul>
 * <li>entfernt {@code max-width} aus dem {@code style}-Attribut des
 * Root-SVG-Elements.</li>
 * <li>setzt {@code width="W"} und {@code height="H"} aus dem
 * {@code viewBox}-Attribut.</li>
 * <li>belässt {@code viewBox} unverändert, damit die SVG bei Platzmangel
 * herunterskaliert werden kann.</li>
 * </ul>
 */
public final class NormalizeMermaidSvgTool implements SetMcpTool {
	/**
	 * Matches the first "<svg" that is followed by a word boundary, up to the first '>', so group
	 * 1 is the whole root start tag with all its attributes.
	 */
	private static final Pattern SVG_OPEN_TAG_PATTERN = Pattern.compile("(<svg\\b[^>]*>)", Pattern.DOTALL);
	/**
	 * Groups 1 and 2 capture the third and fourth viewBox numbers (width and height), which take
	 * no sign, while min-x and min-y may be negative, e.g. viewBox="-8 -8 812.5 400" yields 812.5
	 * and 400.
	 */
	private static final Pattern VIEW_BOX_PATTERN = Pattern
			.compile("viewBox\\s*=\\s*\"\\s*-?[\\d.]+\\s+-?[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)\\s*\"");
	/**
	 * Used in normalizeTag both to test whether the attribute exists and to replace its first
	 * occurrence inside the root tag only.
	 */
	private static final Pattern WIDTH_ATTR_PATTERN = Pattern.compile("\\bwidth=\"[^\"]*\"");
	private static final Pattern HEIGHT_ATTR_PATTERN = Pattern.compile("\\bheight=\"[^\"]*\"");
	/**
	 * Removes the declaration together with its optional semicolon and trailing spaces, so
	 * "max-width: 812.5px; background: white;" becomes "background: white;".
	 */
	private static final Pattern MAX_WIDTH_IN_STYLE_PATTERN = Pattern.compile("max-width:\\s*[^;\"]+;?\\s*");

	@Override
	public String getName() {
		return "normalize_mermaid_svg";
	}

	@Override
	public String getDescription() {
		return "Normalisiert eine von Mermaid erzeugte SVG-Datei: Setzt intrinsische Maße aus dem viewBox-Attribut als width/height und entfernt max-width aus dem style-Attribut. Dadurch wird die SVG in Dokumenten in natürlicher Größe dargestellt und nur bei Platzmangel auf Seitenbreite verkleinert.";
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
		String svgPathArgument = getRequiredString(arguments.get("svgPath"));
		if (svgPathArgument == null) {
			return McpToolExecutionResult.error("Parameter 'svgPath' fehlt oder ist leer.");
		}
		// The project base path is checked before the file path, because relative paths are
		// resolved against it.
		Path projectBasePath = resolveProjectBasePath();
		if (projectBasePath == null) {
			return McpToolExecutionResult.error("Kein geöffnetes Projekt gefunden.");
		}
		Path svgPath = resolveProjectPath(projectBasePath, svgPathArgument);
		// Both paths are normalized, so a relative path such as "../x.svg" that climbs above the
		// base path fails this check before the file system is touched.
		if (!svgPath.startsWith(projectBasePath)) {
			return McpToolExecutionResult.error("Die SVG-Datei muss innerhalb des Projektverzeichnisses liegen: " + svgPath);
		}
		if (!Files.exists(svgPath)) {
			return McpToolExecutionResult.error("SVG-Datei nicht gefunden: " + svgPath);
		}
		// The extension check ignores case, so ".SVG" is accepted too.
		if (!svgPath.toString().toLowerCase().endsWith(".svg")) {
			return McpToolExecutionResult.error("Die Datei muss die Endung .svg haben.");
		}
		try {
			String content = Files.readString(svgPath, StandardCharsets.UTF_8);
			String normalized = normalize(content);
			if (normalized == null) {
				return McpToolExecutionResult
						.error("Kein viewBox-Attribut im Root-SVG-Element gefunden. Normalisierung nicht möglich.");
			}
			// Only a successfully normalized text is written back in UTF-8, replacing the original
			// content.
			Files.writeString(svgPath, normalized, StandardCharsets.UTF_8);
			return McpToolExecutionResult.success("SVG normalisiert: " + svgPath);
		} catch (IOException e) {
			return McpToolExecutionResult.error("Fehler beim Lesen/Schreiben der SVG-Datei: " + e.getMessage());
		}
	}

	/**
	 * Normalisiert den SVG-Inhalt. Gibt {@code null} zurück, wenn kein viewBox
	 * im Root-SVG-Tag gefunden wurde.
	 */
	static String normalize(String content) {
		// 1. viewBox parsen
		Matcher viewBoxMatcher = VIEW_BOX_PATTERN.matcher(content);
		if (!viewBoxMatcher.find()) {
			return null;
		}
		// Fractional viewBox sizes are rounded to whole pixels, e.g. 812.5 becomes 813 and 399.4
		// becomes 399.
		int intrinsicWidth = (int) Math.round(Double.parseDouble(viewBoxMatcher.group(1)));
		int intrinsicHeight = (int) Math.round(Double.parseDouble(viewBoxMatcher.group(2)));

		// 2. Root-SVG-Tag finden
		Matcher tagMatcher = SVG_OPEN_TAG_PATTERN.matcher(content);
		// A viewBox outside the root tag belongs to another element, such as a nested marker.
		if (!tagMatcher.find() || viewBoxMatcher.start() < tagMatcher.start(1) || viewBoxMatcher.end() > tagMatcher.end(1)) {
			// Only the first viewBox in the whole text is examined, so whenever that one does not
			// lie within the first <svg ...> tag the result is null and execute reports a missing
			// viewBox.
			return null;
		}
		String originalTag = tagMatcher.group(1);
		String normalizedTag = normalizeTag(originalTag, intrinsicWidth, intrinsicHeight);

		// Everything outside the root start tag, including nested elements and their own width
		// attributes, is copied unchanged.
		return content.substring(0, tagMatcher.start(1)) + normalizedTag + content.substring(tagMatcher.end(1));
	}

	/**
	 * max-width is removed before width and height are set, so the style attribute is already
	 * cleaned when the width pattern runs on the tag.
	 */
	private static String normalizeTag(String tag, int width, int height) {
		// Entferne max-width aus style-Attributen
		tag = removeMaxWidthFromStyle(tag);

		// Setze width
		String widthAttr = "width=\"" + width + "\"";
		if (WIDTH_ATTR_PATTERN.matcher(tag).find()) {
			tag = WIDTH_ATTR_PATTERN.matcher(tag).replaceFirst(widthAttr);
		} else {
			// The attribute goes directly after "<svg" and the original whitespace stays, e.g.
			// "<svg xmlns=..." becomes "<svg width=\"813\" xmlns=...".
			tag = tag.replaceFirst("<svg\\b", "<svg " + widthAttr);
		}

		// Setze height
		String heightAttr = "height=\"" + height + "\"";
		if (HEIGHT_ATTR_PATTERN.matcher(tag).find()) {
			tag = HEIGHT_ATTR_PATTERN.matcher(tag).replaceFirst(heightAttr);
		} else {
			// Because height is also inserted right after "<svg", a tag that had neither attribute
			// ends up as <svg height="400" width="813" ...>.
			tag = tag.replaceFirst("<svg\\b", "<svg " + heightAttr);
		}

		return tag;
	}

	private static String removeMaxWidthFromStyle(String tag) {
		// Only the first style attribute of the tag is cleaned; a style that held nothing but
		// max-width stays as an empty style="".
		Pattern stylePattern = Pattern.compile("(style=\")([^\"]*)(\")", Pattern.DOTALL);
		Matcher styleMatcher = stylePattern.matcher(tag);
		if (!styleMatcher.find()) {
			return tag;
		}
		String styleValue = styleMatcher.group(2);
		String cleanedStyle = MAX_WIDTH_IN_STYLE_PATTERN.matcher(styleValue).replaceAll("").trim();
		// Bereinige ein führendes Semikolon
		cleanedStyle = cleanedStyle.replaceFirst("^;\\s*", "");
		// quoteReplacement keeps any '$' or '\' in the remaining style from being read as group
		// references by replaceFirst.
		return styleMatcher.replaceFirst("$1" + Matcher.quoteReplacement(cleanedStyle) + "$3");
	}

	/**
	 * Returns the trimmed text, or null for a non-string, null or blank value, so execute can
	 * report a single error for all of these cases.
	 */
	private static String getRequiredString(Object value) {
		if (value instanceof String text) {
			String trimmed = text.trim();
			return trimmed.isEmpty() ? null : trimmed;
		}
		return null;
	}

	/**
	 * Only the first entry of getOpenProjects is used; with no open project or no base path the
	 * tool reports an error.
	 */
	private static Path resolveProjectBasePath() {
		Project[] projects = ProjectManager.getInstance().getOpenProjects();
		if (projects.length == 0 || projects[0].getBasePath() == null) {
			return null;
		}
		return Paths.get(projects[0].getBasePath()).normalize();
	}

	/**
	 * Absolute arguments are only normalized; relative ones are resolved against the base path,
	 * e.g. "docs/a.svg" becomes <base>/docs/a.svg.
	 */
	private static Path resolveProjectPath(Path projectBasePath, String argumentPath) {
		Path candidate = Paths.get(argumentPath);
		if (candidate.isAbsolute()) {
			return candidate.normalize();
		}
		return projectBasePath.resolve(candidate).normalize();
	}
}
