/*
 * Reports the name, base path, `.idea` directory path and `.iml` file path of one open project as
 * text lines with forward slashes. The first open project is used unless `projectPath` is given.
 * In that case the open project whose base path equals or contains the requested path is chosen,
 * and the longest such base path wins. An empty project list or a path no project matches gives an
 * error result.
 */
package de.renmetix.setplugin.mcp.tool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.io.FileUtil;

import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Returns basic information about the active project.
 */
public class GetProjectInfoTool implements SetMcpTool {

    /**
     * Queried once per `execute` call, so the choice reflects the projects open at that moment.
     */
    private final Supplier<Project[]> openProjectsSupplier;

    public GetProjectInfoTool() {
        // The lambda defers the `ProjectManager` lookup until each call instead of capturing a
        // fixed array.
        this(() -> ProjectManager.getInstance().getOpenProjects());
    }

    GetProjectInfoTool(Supplier<Project[]> openProjectsSupplier) {
        this.openProjectsSupplier = openProjectsSupplier;
    }

    @Override
    public String getName() {
        return "get_project_info";
    }

    @Override
    public String getDescription() {
        return "Gibt grundlegende Informationen über das aktuell geöffnete Projekt zurück.";
    }

    @Override
    public Map<String, Object> getParameterSchema() {
        return Map.of(
            "type", "object",
            "properties", Map.of(
                "projectPath", Map.of(
                    "type", "string",
                    "description", "Optionaler Projektpfad, um bei mehreren offenen Projekten das passende zu wählen."
                )
            ),
            "required", List.of()
        );
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        Project[] openProjects = openProjectsSupplier.get();
        if (openProjects.length == 0) {
            return McpToolExecutionResult.error("Kein Projekt geöffnet.");
        }

        String requestedProjectPath = getOptionalTrimmedString(arguments.get("projectPath"));
        Project project = resolveProject(openProjects, requestedProjectPath);
        if (project == null) {
            return McpToolExecutionResult.error("Kein geöffnetes Projekt passt zu projectPath: " + requestedProjectPath);
        }

        // When `getBasePath` is null, all three path lines are empty strings, because the helpers
        // map null to "".
        String info = "Projektname: " + project.getName() + "\n"
            + "Projektpfad: " + toForwardSlashes(project.getBasePath()) + "\n"
            + "Projekt-.idea-Pfad: " + toForwardSlashes(resolveIdeaPath(project.getBasePath())) + "\n"
            + "Projekt-.iml-Pfad: " + toForwardSlashes(resolveImlPath(project.getBasePath(), project.getName())) + "\n";
        return McpToolExecutionResult.success(info);
    }

    private static Project resolveProject(Project[] openProjects, String requestedProjectPath) {
        if (requestedProjectPath == null) {
            // Without a requested path, the first array entry is used, in whatever order the
            // supplier returns.
            return openProjects[0];
        }

        String normalizedRequestedPath;
        try {
            // A relative request is made absolute against the process working directory before
            // matching.
            normalizedRequestedPath = normalizePath(requestedProjectPath);
        } catch (InvalidPathException ignored) {
            return null;
        }
        // Prefer the most specific (longest) project base path that contains the requested path.
        Project bestProject = null;
        int bestPathLength = -1;

        for (Project project : openProjects) {
            String basePath = project.getBasePath();
            if (basePath == null) {
                continue;
            }

            String normalizedBasePath;
            try {
                normalizedBasePath = normalizePath(basePath);
            } catch (InvalidPathException ignored) {
                continue;
            }
            // The strict comparison keeps the earlier project on ties. For example, with bases
            // /work and /work/app and request /work/app/src, both match and /work/app wins as the
            // longer path.
            if (isHierarchyMatch(normalizedBasePath, normalizedRequestedPath) && normalizedBasePath.length() > bestPathLength) {
                bestProject = project;
                bestPathLength = normalizedBasePath.length();
            }
        }

        return bestProject;
    }

    private static String getOptionalTrimmedString(Object value) {
        if (value instanceof String text) {
            String trimmed = text.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }

    private static String normalizePath(String value) {
        Path path = Paths.get(value).toAbsolutePath().normalize();
        return path.toString();
    }

    private static boolean isHierarchyMatch(String normalizedBasePath, String normalizedRequestedPath) {
        // Walks from the requested path up through its parents until `getParent` returns null at
        // the root.
        for (String current = normalizedRequestedPath; current != null; ) {
            // The `false` argument makes `isAncestor` non-strict, so equal paths also count.
            if (FileUtil.pathsEqual(normalizedBasePath, current) || FileUtil.isAncestor(normalizedBasePath, current, false)) {
                return true;
            }
            Path parent = Paths.get(current).getParent();
            current = parent == null ? null : parent.toString();
        }
        return false;
    }

    private static String resolveIdeaPath(String basePath) {
        if (basePath == null) {
            return "";
        }
        return Paths.get(basePath, ".idea").toString();
    }

    private static String resolveImlPath(String basePath, String projectName) {
        if (basePath == null) {
            return "";
        }

        Path base = Paths.get(basePath);
        // The file named after the project is preferred. Otherwise the first `.iml` file in
        // `Files.list` order is taken, an order the listing does not define.
        Path preferred = base.resolve(projectName + ".iml");
        if (Files.isRegularFile(preferred)) {
            return preferred.toString();
        }

        try (Stream<Path> stream = Files.list(base)) {
            return stream
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName().toString().endsWith(".iml"))
                .map(Path::toString)
                .findFirst()
                .orElse("");
        } catch (IOException | SecurityException ignored) {
            // An unreadable or missing base directory gives an empty path rather than an error.
            return "";
        }
    }

    private static String toForwardSlashes(String path) {
        if (path == null) {
            return "";
        }
        // Converts Windows separators, e.g. C:\work\app becomes C:/work/app.
        return path.replace('\\', '/');
    }
}
