/*
 * Exposes one read-only Jira operation per instance to MCP clients: reading an issue, searching a
 * project, or downloading an attachment. execute checks the arguments, then asks JiraAccess for
 * consent with a readable summary. The Jira client is created only after consent is given. For
 * downloads, the target folder is resolved before consent so it can be shown, resolved again after
 * the download, and the file is written only if both results match. A stage label follows the
 * progress and is put into any error message. Failures come back as error results rather than
 * exceptions.
 */
package de.renmetix.setplugin.jira;

import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

public final class JiraTool implements SetMcpTool {
  /**
   * Selects the tool name, the parameter schema and the branch execute takes.
   */
  private final JiraAccess.Operation operation;
  private final JiraAccess access;
  private final Supplier<JiraClient> client;
  private final DestinationResolver downloadTarget;

  public JiraTool(JiraAccess.Operation operation) {
    // The client supplier reads useJumpServer on each execution, so a changed setting takes effect
    // on the next call. Consent can persist the always-allow flag in the settings.
    this(
        operation,
        new JiraAccess(
            () -> JiraSettings.getInstance().alwaysAllowPsy,
            () -> JiraSettings.getInstance().alwaysAllowPsy = true,
            IntellijJiraUi::confirm),
        () -> new JiraClient(
            JiraSettings::credentials, JiraSettings.getInstance().useJumpServer),
        new JiraAttachmentFiles()::resolveDirectory);
  }

  JiraTool(
      JiraAccess.Operation operation,
      JiraAccess access,
      Supplier<JiraClient> client,
      DestinationResolver downloadTarget) {
    this.operation = operation;
    this.access = access;
    this.client = client;
    this.downloadTarget = downloadTarget;
  }

  @Override
  public String getName() {
    // For example, SEARCH gives "jira_search_issues".
    return "jira_" + switch (operation) {
      case ISSUE -> "get_issue";
      case SEARCH -> "search_issues";
      case ATTACHMENT -> "download_attachment";
    };
  }

  @Override
  public String getDescription() {
    return "Lesender Jira-Zugriff: " + operation + ". "
        + "Projektabhängige Freigabe ausschließlich in der IDE.";
  }

  @Override
  public Map<String, Object> getParameterSchema() {
    // The maxResults bounds match the checks in execute. execute also caps startAt at 100000 even
    // though the schema sets no maximum.
    Map<String, Object> properties = switch (operation) {
      case ISSUE -> Map.of("ticketId", Map.of("type", "string"));
      case SEARCH -> Map.of(
          "project",
          Map.of("type", "string", "enum", List.of("SET", "PSY", "IM", "IT")),
          "searchText", Map.of("type", "string"),
          "maxResults", Map.of("type", "integer", "minimum", 1, "maximum", 50),
          "startAt", Map.of("type", "integer", "minimum", 0));
      case ATTACHMENT -> Map.of(
          "ticketId", Map.of("type", "string"),
          "attachmentId", Map.of("type", "string"),
          "projectPath", Map.of(
              "type", "string",
              "description", "Absolute root of an open IntelliJ project."),
          "outputDirectory", Map.of(
              "type", "string",
              "description", "Existing directory within that project; default project root."));
    };
    List<String> required = switch (operation) {
      case ISSUE -> List.of("ticketId");
      case SEARCH -> List.of("project", "searchText");
      case ATTACHMENT -> List.of("ticketId", "attachmentId", "projectPath");
    };
    return Map.of(
        "type", "object",
        "properties", properties,
        "required", required,
        "additionalProperties", false);
  }

  @Override
  public McpToolExecutionResult execute(Map<String, Object> arguments) {
    var stage = "PARAMETERS";
    try {
      if (operation == JiraAccess.Operation.SEARCH) {
        // Trims the project and upper-cases it in the root locale, so " psy " becomes PSY. An
        // unknown name makes valueOf throw, which is reported under the PARAMETERS stage.
        var project = JiraAccess.Project.valueOf(string(arguments, "project").strip().toUpperCase(Locale.ROOT));
        var text = string(arguments, "searchText").strip();
        // The limit of 1 to 500 characters applies after trimming.
        if (text.isEmpty() || text.length() > 500 || text.chars().anyMatch(Character::isISOControl)) {
          return McpToolExecutionResult.error("Suchtext muss 1 bis 500 Zeichen ohne Steuerzeichen enthalten.");
        }
        // An absent maxResults gives 25, and an absent startAt gives 0.
        var max = number(arguments, "maxResults", 25, 1, 50);
        var start = number(arguments, "startAt", 0, 0, 100_000);
        stage = "CONSENT";
        if (!access.allow(new JiraAccess.Request(
            project, operation, "Suchtext: " + text + "\nMaximale Treffer: " + max + ", Start: " + start))) {
          return denied();
        }
        stage = "CLIENT_SETUP";
        var jira = client.get();
        stage = "SEARCH";
        return McpToolExecutionResult.success(jira.search(project, text, max, start));
      }
      // A runtime exception while deriving the project or ticket is reported under PARAMETERS.
      var project = JiraAccess.Project.fromTicket(string(arguments, "ticketId"));
      var ticket = project.ticket(string(arguments, "ticketId"));
      // Stays empty for ISSUE, and this also chooses the shorter consent text below.
      var attachmentId = operation == JiraAccess.Operation.ATTACHMENT ? string(arguments, "attachmentId") : "";
      if (operation == JiraAccess.Operation.ATTACHMENT
          && !attachmentId.matches("[1-9][0-9]{0,18}")) {
        return McpToolExecutionResult.error("Eine numerische Anhangs-ID ist erforderlich.");
      }
      Path destination = null;
      String selectedProject = null;
      String selectedDirectory = null;
      if (operation == JiraAccess.Operation.ATTACHMENT) {
        stage = "DESTINATION";
        selectedProject = string(arguments, "projectPath");
        // A missing or null outputDirectory becomes the empty string. A value that is not a string
        // throws.
        selectedDirectory = arguments.get("outputDirectory") == null
            ? "" : string(arguments, "outputDirectory");
        // A null result means the folder was rejected.
        destination = downloadTarget.resolve(selectedProject, selectedDirectory);
        if (destination == null) {
          throw new IllegalArgumentException("Ungültiger Zielordner.");
        }
      }
      stage = "CONSENT";
      if (!access.allow(new JiraAccess.Request(
          project,
          operation,
          "Ticket: " + ticket
              + (attachmentId.isEmpty()
                  ? ""
                  : "\nAnhangs-ID: " + attachmentId + "\nZielordner: " + destination),
          ticket))) {
        return denied();
      }
      // The client is built only after consent, so a denial never touches the connection settings.
      if (operation == JiraAccess.Operation.ISSUE) {
        stage = "CLIENT_SETUP";
        var jira = client.get();
        stage = "ISSUE";
        return McpToolExecutionResult.success(jira.issue(project, ticket));
      }
      stage = "CLIENT_SETUP";
      var jira = client.get();
      stage = "ATTACHMENT";
      var attachment = jira.attachment(project, ticket, attachmentId);
      stage = "DESTINATION";
      // The target is resolved again so a folder changed after consent is not written to.
      if (!Objects.requireNonNull(destination)
          .equals(downloadTarget.resolve(selectedProject, selectedDirectory))) {
        throw new IOException("Der Zielordner wurde während des Downloads geändert.");
      }
      stage = "FILE_WRITE";
      var path = JiraAttachmentFiles.write(destination, attachment);
      return McpToolExecutionResult.success(
          "Anhang gespeichert: " + path + " (" + attachment.bytes().length + " Bytes)");
    } catch (InterruptedException exception) {
      // Restores the interrupt flag before turning the interruption into an error result.
      Thread.currentThread().interrupt();
      return McpToolExecutionResult.error("Jira-Zugriff abgebrochen.");
    } catch (IOException | RuntimeException exception) {
      // The stage shows how far execution got. For example, a failed save is reported as
      // FILE_WRITE.
      return McpToolExecutionResult.error(
          "Jira-Zugriff fehlgeschlagen ["
              + stage
              + "/"
              + JiraFailure.diagnostic(exception)
              + "]. Einstellungen und Berechtigungen prüfen.");
    }
  }

  private static McpToolExecutionResult denied() {
    return McpToolExecutionResult.error(
        "Jira-Zugriff nicht freigegeben oder abgebrochen. Keine Daten geladen.");
  }

  /**
   * Throws when the argument is missing or is not a string. Numbers are not turned into text.
   */
  private static String string(Map<String, Object> arguments, String name) {
    var value = arguments.get(name);
    if (value instanceof String text) {
      return text;
    }
    throw new IllegalArgumentException("Ungültiger Parameter.");
  }

  /**
   * Accepts any Number that is integral and lies within min and max. For example, 10.0 gives 10,
   * while 10.5 and the string "10" throw. An absent value gives the fallback.
   */
  private static int number(Map<String, Object> arguments, String name, int fallback, int min, int max) {
    var value = arguments.get(name);
    if (value == null) {
      return fallback;
    }
    if (value instanceof Number number
        && number.doubleValue() >= min
        && number.doubleValue() <= max
        && number.doubleValue() == number.intValue()) {
      return number.intValue();
    }
    throw new IllegalArgumentException("Ungültiger Parameter.");
  }

  @FunctionalInterface
  interface DestinationResolver {
    Path resolve(String projectPath, String outputDirectory) throws IOException;
  }
}
