/*
 * Decides whether a path string may be read and returns its real filesystem path. Relative paths
 * resolve against the first project root. The result is accepted when it lies under any root;
 * otherwise an injected confirmer decides. By default the roots are the base paths of the open IDE
 * projects. The default confirmer checks a persisted allow/deny list and then asks through the
 * application environment, storing any permanent answer. Both collaborators can be replaced
 * through the constructors.
 */
package de.renmetix.setplugin.mcp;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import de.renmetix.setplugin.settings.common.ApplicationEnvironment;
import de.renmetix.setplugin.settings.common.ApplicationEnvironmentProvider;
import de.renmetix.setplugin.settings.common.FileReadAccessDecision;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public final class ProjectFileAccessGuard {

    /**
     * Callback asked only for real paths that lie outside every project root; true permits the
     * read.
     */
    @FunctionalInterface
    public interface OutsideProjectAccessConfirmer {
        boolean isAllowed(Path path);
    }

    private final Supplier<List<Path>> projectRootsSupplier;
    private final OutsideProjectAccessConfirmer outsideProjectAccessConfirmer;

    public ProjectFileAccessGuard() {
        this(ProjectFileAccessGuard::resolveProjectRoots, ProjectFileAccessGuard::confirmOutsideProjectAccess);
    }

    public ProjectFileAccessGuard(Supplier<List<Path>> projectRootsSupplier) {
        this(projectRootsSupplier, ProjectFileAccessGuard::confirmOutsideProjectAccess);
    }

    public ProjectFileAccessGuard(
        Supplier<List<Path>> projectRootsSupplier,
        OutsideProjectAccessConfirmer outsideProjectAccessConfirmer
    ) {
        this.projectRootsSupplier = projectRootsSupplier;
        this.outsideProjectAccessConfirmer = outsideProjectAccessConfirmer;
    }

    /**
     * Roots are turned into real paths where possible so that the prefix test compares
     * symlink-resolved forms on both sides. toRealPath on the candidate throws an IOException when
     * the file does not exist. Example: with roots [/work/app], "src/A.java" becomes
     * /work/app/src/A.java and is inside, while "../other/B" becomes /work/other/B and goes to the
     * confirmer.
     */
    public Path resolveReadablePath(String path) throws IOException {
        List<Path> projectRoots = projectRootsSupplier.get().stream()
                .map(ProjectFileAccessGuard::normalizeExistingPath)
                .toList();
        if (projectRoots.isEmpty()) {
            throw new IllegalArgumentException("Kein geöffnetes Projekt für Dateipfade gefunden.");
        }
        Path candidatePath = resolvePath(projectRoots.getFirst(), path);
        Path realPath = candidatePath.toRealPath();
        // Path.startsWith compares whole name elements, so /work/app2 does not count as inside
        // /work/app.
        boolean insideProject = projectRoots.stream().anyMatch(realPath::startsWith);
        if (!insideProject && outsideProjectAccessConfirmer.isAllowed(realPath)) {
            return realPath;
        }
        if (!insideProject) {
            throw new IllegalArgumentException(
                    "Zugriff auf Dateipfad außerhalb geöffneter Projektverzeichnisse nicht erlaubt: " + realPath
            );
        }
        return realPath;
    }

    private static Path resolvePath(Path projectRoot, String path) {
        Path candidate = Paths.get(path);
        if (candidate.isAbsolute()) {
            return candidate.normalize();
        }
        return projectRoot.resolve(candidate).normalize();
    }

    /**
     * Falls back to the absolute, normalized form when the root cannot be resolved, for example
     * because it no longer exists on disk.
     */
    private static Path normalizeExistingPath(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException ignored) {
            return path.toAbsolutePath().normalize();
        }
    }

    /**
     * Projects with a null or blank base path are skipped. An empty result makes
     * resolveReadablePath throw.
     */
    private static List<Path> resolveProjectRoots() {
        return Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                .map(Project::getBasePath)
                .filter(basePath -> basePath != null && !basePath.isBlank())
                .map(basePath -> Paths.get(basePath).toAbsolutePath().normalize())
                .toList();
    }

    /**
     * Returns false when no environment exists or the allow list storage throws. Deny entries are
     * checked before allow entries, so a path matching both is refused. The user is asked only
     * when neither list matches.
     */
    private static boolean confirmOutsideProjectAccess(Path path) {
        ApplicationEnvironment environment = ApplicationEnvironmentProvider.getIfExists();
        if (environment == null) {
            return false;
        }
        try {
            FileReadAllowList allowList = new FileReadAllowList(environment.getSettingsStorageBackend());
            if (allowList.isDenied(path)) {
                return false;
            }
            if (allowList.isAllowed(path)) {
                return true;
            }
            return applyDecision(allowList, path, environment.confirmFileReadAccess(path));
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * The "same directory" answers store the parent directory instead of the file. Each permanent
     * answer is written before the result is returned. If that write throws, the caller turns the
     * IOException into false, even for an allow answer.
     */
    private static boolean applyDecision(
        FileReadAllowList allowList,
        Path path,
        FileReadAccessDecision decision
    ) throws IOException {
        return switch (decision) {
            case ALLOW_ONCE -> true;
            case ALWAYS_ALLOW -> {
                allowList.allow(path);
                yield true;
            }
            case ALWAYS_ALLOW_SAME_DIRECTORY -> {
                allowList.allow(path.getParent());
                yield true;
            }
            case ALWAYS_DENY -> {
                allowList.deny(path);
                yield false;
            }
            case ALWAYS_DENY_SAME_DIRECTORY -> {
                allowList.deny(path.getParent());
                yield false;
            }
            case DENY -> false;
        };
    }
}
