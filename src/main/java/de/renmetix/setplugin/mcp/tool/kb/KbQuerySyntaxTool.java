/*
 * Serves a Markdown template from the classpath that describes kb_search syntax, with its
 * placeholders filled from the limit constants of KbSearchTool, KnowledgeQueryCompiler and
 * AppSettingsSnapshot, so the text shows the values the code currently uses. The tool declares no
 * parameters and ignores its arguments.
 */
package de.renmetix.setplugin.mcp.tool.kb;

import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;
import de.renmetix.setplugin.mcp.tool.kb.query.KnowledgeQueryCompiler;
import de.renmetix.setplugin.settings.common.AppSettingsSnapshot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Liefert die Beschreibung der unterstuetzten kb_search-Syntax mit eingesetzten Grenzwerten.
 */
public final class KbQuerySyntaxTool implements SetMcpTool {

  /**
   * Absolute resource path, looked up from the classpath root rather than from this class's
   * package.
   */
  private static final String RESOURCE_PATH = "/templates/knowledgebase/QUERY_SYNTAX.md";

  @Override
  public String getName() {
    return "kb_query_syntax";
  }

  @Override
  public String getDescription() {
    return "Returns the supported kb_search query syntax with operators, normalization rules, limits and result fields.";
  }

  @Override
  public Map<String, Object> getParameterSchema() {
    Map<String, Object> schema = new LinkedHashMap<>();
    schema.put("type", "object");
    schema.put("properties", Map.of());
    return schema;
  }

  @Override
  public McpToolExecutionResult execute(Map<String, Object> arguments) {
    // Try-with-resources closes the stream; getResourceAsStream returns null when the template is
    // not packaged, which becomes an error result instead of an exception.
    try (InputStream input = KbQuerySyntaxTool.class.getResourceAsStream(RESOURCE_PATH)) {
      if (input == null) {
        return McpToolExecutionResult.error("Query syntax description is not available.");
      }
      return McpToolExecutionResult.success(applyLimits(new String(input.readAllBytes(), StandardCharsets.UTF_8)));
    } catch (IOException e) {
      return McpToolExecutionResult.error("Query syntax description could not be read: " + e.getMessage());
    }
  }

  /**
   * Plain literal replacement of every occurrence of each placeholder; placeholders not listed
   * here stay in the text as they are.
   */
  private static String applyLimits(String template) {
    return template
      .replace("{{DEFAULT_LIMIT}}", Integer.toString(KbSearchTool.DEFAULT_LIMIT))
      .replace("{{MAX_LIMIT}}", Integer.toString(KbSearchTool.MAX_LIMIT))
      .replace("{{DEFAULT_MAX_TEXT_CHARS}}", Integer.toString(KbSearchTool.DEFAULT_MAX_TEXT_CHARS))
      .replace("{{MIN_PREFIX_LENGTH}}", Integer.toString(KnowledgeQueryCompiler.MIN_PREFIX_LENGTH))
      .replace("{{MIN_SUBSTRING_LENGTH}}", Integer.toString(KnowledgeQueryCompiler.MIN_SUBSTRING_LENGTH))
      .replace("{{DEFAULT_INDEX_COOLDOWN_MINUTES}}",
          Integer.toString(AppSettingsSnapshot.DEFAULT_KNOWLEDGE_INDEX_COOLDOWN_MINUTES));
  }
}
