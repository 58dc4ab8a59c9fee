/*
 * Reports the name, base path, .idea path and .iml path of one open IDE project as text lines.
 * resolveProject chooses the project: the first open one when no projectPath is given, otherwise
 * the deepest project whose base path contains the requested path. All paths are printed with
 * forward slashes. A project without a base path gets empty strings instead.
 */
package de.renmetix.setplugin.mcp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.io.FileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class GetProjectInfoTool implements SetMcpTool {

    /**
     * Supplies the open projects on each call, so tests can inject a fixed array.
     */
    private final Supplier<Project[]> openProjectsSupplier;

    public GetProjectInfoTool() {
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
        // The empty check must come first because resolveProject indexes the first element.
        if (openProjects.length == 0) {
            return McpToolExecutionResult.error("Kein Projekt geöffnet.");
        }

        String requestedProjectPath = getOptionalTrimmedString(arguments.get("projectPath"));
        Project project = resolveProject(openProjects, requestedProjectPath);
        if (project == null) {
            return McpToolExecutionResult.error("Kein geöffnetes Projekt passt zu projectPath: " + requestedProjectPath);
        }

        // The .idea path is reported even if that directory does not exist; only the .iml lookup
        // checks the disk.
        String info = "Projektname: " + project.getName() + "\n"
                + "Projektpfad: " + toForwardSlashes(project.getBasePath()) + "\n"
                + "Projekt-.idea-Pfad: " + toForwardSlashes(resolveIdeaPath(project.getBasePath())) + "\n"
                + "Projekt-.iml-Pfad: " + toForwardSlashes(resolveImlPath(project.getBasePath(), project.getName())) + "\n";
        return McpToolExecutionResult.success(info);
    }

    /**
     * A project matches when its normalized base path equals the requested path or is an ancestor
     * of it. Relative requests resolve against the working directory. Among matches, the longest
     * base path wins. For example, with projects /work and /work/app, the request
     * /work/app/src/Main.java picks /work/app. An invalid request path returns null, which execute
     * turns into an error.
     */
    private static Project resolveProject(Project[] openProjects, String requestedProjectPath) {
        if (requestedProjectPath == null) {
            return openProjects[0];
        }

        String normalizedRequestedPath;
        try {
            normalizedRequestedPath = normalizePath(requestedProjectPath);
        } catch (InvalidPathException ignored) {
            return null;
        }

        Project bestProject = null;
        int bestPathLength = -1;
        for (Project project : openProjects) {
            String basePath = project.getBasePath();
            // Projects without a base path or with an unparsable one can never match, so they are
            // skipped.
            if (basePath == null) {
                continue;
            }

            String normalizedBasePath;
            try {
                normalizedBasePath = normalizePath(basePath);
            } catch (InvalidPathException ignored) {
                continue;
            }

            if (!isHierarchyMatch(normalizedBasePath, normalizedRequestedPath)) {
                continue;
            }

            // The strict comparison keeps the earlier project when two matches have equal length.
            if (normalizedBasePath.length() > bestPathLength) {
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

    /**
     * Walks from the requested path up through its parents. The loop stops with true at the first
     * level equal to or below the base path, and with false at the root. Path equality and
     * ancestry, including case handling, follow FileUtil.
     */
    private static boolean isHierarchyMatch(String normalizedBasePath, String normalizedRequestedPath) {
        String current = normalizedRequestedPath;
        while (current != null) {
            if (FileUtil.pathsEqual(normalizedBasePath, current) || FileUtil.isAncestor(normalizedBasePath, current, false)) {
                return true;
            }

            Path parent = Paths.get(current).getParent();
            current = parent == null ? null : parent.toString();
        }
        return false;
    }

    /**
     * Only builds the path; it does not check that the directory exists.
     */
    private static String resolveIdeaPath(String basePath) {
        if (basePath == null) {
            return "";
        }
        return Paths.get(basePath, ".idea").toString();
    }

    /**
     * Prefers "<projectName>.iml" in the base directory. Otherwise it returns the first .iml file
     * in the directory listing, whose order Files.list does not define. It returns an empty string
     * when none is found or the listing fails.
     */
    private static String resolveImlPath(String basePath, String projectName) {
        if (basePath == null) {
            return "";
        }

        Path base = Paths.get(basePath);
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
            return "";
        }
    }

    /**
     * Null becomes an empty string so the output lines never show "null".
     */
    private static String toForwardSlashes(String path) {
        if (path == null) {
            return "";
        }
        return path.replace('\\', '/');
    }
}
