/*
 * Stores downloaded Jira attachments on disk inside a project that is currently open in the IDE.
 * resolveDirectory confirms that the given project root is an open project and resolves the output
 * folder to a real directory under it. write then stores one attachment there under its own file
 * name without replacing anything.
 */
package de.renmetix.setplugin.jira;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

final class JiraAttachmentFiles {
    private final Supplier<List<Path>> openProjects;

    JiraAttachmentFiles() {
        // The default source lists the base paths of all open, non-disposed projects and skips
        // projects without a usable base path.
        this(() -> Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                .filter(project -> !project.isDisposed())
                .map(Project::getBasePath)
                .filter(path -> path != null && !path.isBlank())
                .map(Path::of)
                .toList());
    }

    JiraAttachmentFiles(Supplier<List<Path>> openProjects) {
        this.openProjects = openProjects;
    }

    Path resolveDirectory(String projectPath, String outputDirectory) throws IOException {
        Path root = resolveOpenProjectRoot(projectPath);
        // A blank output directory means the project root itself.
        Path supplied = outputDirectory == null || outputDirectory.isBlank() ? Path.of("") : Path.of(outputDirectory);
        // toRealPath resolves symbolic links and throws if the folder does not exist, so the check
        // below compares real locations. An absolute outputDirectory replaces the root in resolve
        // and is accepted only if it lies inside the root.
        Path realTarget = root.resolve(supplied).normalize().toRealPath();
        if (!realTarget.startsWith(root) || !Files.isDirectory(realTarget)) {
            throw new IOException("Der Zielordner liegt nicht im gewählten Projekt.");
        }
        return realTarget;
    }

    private Path resolveOpenProjectRoot(String projectPath) throws IOException {
        if (projectPath == null || projectPath.isBlank()) {
            throw new IOException("Ein geöffnetes Projekt muss ausdrücklich angegeben werden.");
        }
        Path requestedRoot = Path.of(projectPath);
        if (!requestedRoot.isAbsolute()) throw new IOException("Der Projektpfad muss absolut sein.");

        // Both sides are compared as real paths, so a symlinked or differently spelled path to an
        // open project still matches.
        Path root = requestedRoot.toRealPath();
        for (Path project : openProjects.get()) {
            if (project.toRealPath().equals(root)) return root;
        }
        throw new IOException("Das angegebene Projekt ist nicht geöffnet.");
    }

    static Path write(Path directory, JiraClient.Attachment attachment) throws IOException {
        String name = attachment.filename();
        // Rejects names that could leave the directory or that Windows cannot store: separators
        // and reserved characters, control characters, trailing dots or spaces, and device names
        // such as "nul.txt" in any case; "report.pdf" passes.
        if (name == null || name.isBlank() || name.equals(".") || name.equals("..")
                || name.matches(".*[\\\\/:<>\"|?*].*")
                || name.chars().anyMatch(Character::isISOControl) || name.endsWith(".") || name.endsWith(" ")
                || name.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9¹²³]|LPT[1-9¹²³])(?:\\..*)?")) {
            throw new IOException("Ungültiger Anhangsdateiname.");
        }
        Path target = directory.resolve(name);
        // The parent check confirms that the name added exactly one path element, and
        // NOFOLLOW_LINKS makes even a dangling symlink count as existing.
        if (!target.getParent().equals(directory) || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Die Zieldatei darf nicht überschrieben werden.");
        }
        // CREATE_NEW makes the write fail if a file appears between the check above and this call.
        Files.write(target, attachment.bytes(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        return target;
    }
}
