package de.renmetix.setplugin.mcp.tool;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import de.renmetix.setplugin.logging.AppLogger;
import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;
import de.renmetix.setplugin.settings.intellij.AppSettingsState;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.UserPrincipal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Converts a Mermaid source file (.mmd) to an SVG file using the Mermaid CLI.
 */
public final class ConvertMmdToSvgTool implements SetMcpTool {

    private static final AppLogger LOG = AppLogger.getInstance(ConvertMmdToSvgTool.class);

    private static final String MERMAID_CLI_ARCHIVE_RESOURCE_PATH = "mcp/mermaid-cli.zip";
    private static final String MERMAID_CLI_RELATIVE_PATH = "node_modules/@mermaid-js/mermaid-cli/src/cli.js";
    private static final String EXTRACTION_COMPLETE_MARKER = ".complete";

    private final Supplier<String> configuredNodePathSupplier;
    private final CommandExecutor commandExecutor;
    private final IdeNodePathDetector ideNodePathDetector;
    private final ProjectContextProvider projectContextProvider;
    private final BundledMermaidCliResolver bundledMermaidCliResolver;

    /**
     * Creates a new converter tool with default runtime dependencies.
     */
    public ConvertMmdToSvgTool() {
        this(
                () -> AppSettingsState.getInstance().nodeExecutablePath,
                new ProcessCommandExecutor(),
                new ReflectionIdeNodePathDetector(),
                ConvertMmdToSvgTool::resolveProjectContext,
                new ResourceBundledMermaidCliResolver());
        // Mermaid-CLI bereits beim Erstellen im Hintergrund vorbereiten,
        // damit das Entpacken nicht erst beim ersten Aufruf erfolgt.
        warmUp();
    }

    /**
     * Wärmt das Tool auf, indem eine minimale Konvertierung in einem Hintergrund-Thread ausgeführt wird.
     *
     * <p>Dadurch werden Class-Loading, Node.js-Kaltstart und Mermaid-Laden bereits
     * beim Erstellen des Tools erledigt – nicht erst beim ersten echten Aufruf.</p>
     */
    private void warmUp() {
        Thread warmUpThread = new Thread(() -> {
            try {
                LOG.info("[WarmUp] Starte Vorwärmung...");

                // Schritt 1: Mermaid-CLI entpacken (einmalig, dann gecacht)
                LOG.info("[WarmUp] Schritt 1: Mermaid-CLI-Archiv entpacken...");
                Path mermaidCliPath = bundledMermaidCliResolver.resolve();
                LOG.info("[WarmUp] Schritt 1 abgeschlossen: " + mermaidCliPath);

                // Schritt 2: Node-Pfad ermitteln
                LOG.info("[WarmUp] Schritt 2: Node-Pfad ermitteln...");
                ProjectContext ctx = projectContextProvider.get();
                if (ctx == null) {
                    LOG.warn("[WarmUp] Kein Projektkontext verfügbar – Vorwärmung abgebrochen.");
                    return;
                }
                NodeResolutionResult nodeResult = resolveNodeExecutable(ctx.project());
                if (nodeResult.nodePath() == null) {
                    LOG.warn("[WarmUp] Node-Pfad nicht ermittelbar – Vorwärmung abgebrochen: " + nodeResult.message());
                    return;
                }
                LOG.info("[WarmUp] Schritt 2 abgeschlossen: Node = " + nodeResult.nodePath());

                // Schritt 3: Minimale Mermaid-Konvertierung ausführen
                LOG.info("[WarmUp] Schritt 3: Minimale Mermaid-Konvertierung (ELK-Renderer)...");
                Path tempInput = Files.createTempFile("set-plugin-warmup-", ".mmd");
                Path tempOutput = Files.createTempFile("set-plugin-warmup-", ".svg");
                try {
                    Files.writeString(tempInput, "graph LR\n  A --> B\n");
                    long t0 = System.currentTimeMillis();
                    CommandResult warmUpResult = commandExecutor.execute(
                            List.of(
                                    nodeResult.nodePath().toString(),
                                    mermaidCliPath.toString(),
                                    "-i", tempInput.toString(),
                                    "-o", tempOutput.toString(),
                                    "-e", "svg"),
                            ctx.projectBasePath());
                    long elapsed = System.currentTimeMillis() - t0;
                    LOG.info("[WarmUp] Schritt 3 abgeschlossen in " + elapsed + " ms, exitCode=" + warmUpResult.exitCode()
                            + (warmUpResult.output().isBlank() ? "" : ", output=" + warmUpResult.output().trim()));
                } finally {
                    Files.deleteIfExists(tempInput);
                    Files.deleteIfExists(tempOutput);
                }

                LOG.info("[WarmUp] Vorwärmung erfolgreich abgeschlossen.");
            } catch (Exception e) {
                LOG.warn("[WarmUp] Fehler beim Aufwärmen (unkritisch): " + e.getMessage());
            }
        }, "ConvertMmdToSvgTool-WarmUp");
        warmUpThread.setDaemon(true);
        warmUpThread.start();
    }


    /**
     * Creates a converter tool with custom dependencies, mainly for testing.
     *
     * @param configuredNodePathSupplier supplies the configured Node path from application settings
     * @param commandExecutor process runner used for Mermaid execution
     * @param ideNodePathDetector detector that checks the IDE Node interpreter
     * @param projectContextProvider provider for the open project context
     * @param bundledMermaidCliResolver resolver that prepares the bundled mermaid-cli runtime
     */
    ConvertMmdToSvgTool(
            Supplier<String> configuredNodePathSupplier,
            CommandExecutor commandExecutor,
            IdeNodePathDetector ideNodePathDetector,
            ProjectContextProvider projectContextProvider,
            BundledMermaidCliResolver bundledMermaidCliResolver) {
        this.configuredNodePathSupplier = configuredNodePathSupplier;
        this.commandExecutor = commandExecutor;
        this.ideNodePathDetector = ideNodePathDetector;
        this.projectContextProvider = projectContextProvider;
        this.bundledMermaidCliResolver = bundledMermaidCliResolver;
    }

    /**
     * Returns the MCP tool name.
     *
     * @return tool name
     */
    @Override
    public String getName() {
        return "convert_mmd_to_svg";
    }

    /**
     * Returns a short description of the tool.
     *
     * @return tool description
     */
    @Override
    public String getDescription() {
        return "Konvertiert eine .mmd-Datei in eine .svg-Datei mittels Mermaid-CLI (mmdc).";
    }

    /**
     * Returns the JSON schema for supported parameters.
     *
     * @return parameter schema
     */
    @Override
    public Map<String, Object> getParameterSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("inputPath", Map.of(
                "type", "string",
                "description", "Pfad zur Eingabedatei (.mmd), relativ zum Projekt oder absolut."));
        properties.put("outputPath", Map.of(
                "type", "string",
                "description", "Pfad zur Ausgabedatei (.svg), relativ zum Projekt oder absolut."));
        return Map.of(
                "type", "object",
                "properties", properties,
                "required", List.of("inputPath", "outputPath"));
    }

    /**
     * Converts a Mermaid input file to an SVG output file.
     *
     * @param arguments tool arguments from MCP
     * @return execution result
     */
    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        String inputPathArgument = getRequiredString(arguments.get("inputPath"));
        if (inputPathArgument == null) {
            return McpToolExecutionResult.error("Parameter 'inputPath' fehlt oder ist leer.");
        }

        String outputPathArgument = getRequiredString(arguments.get("outputPath"));
        if (outputPathArgument == null) {
            return McpToolExecutionResult.error("Parameter 'outputPath' fehlt oder ist leer.");
        }

        ProjectContext projectContext = projectContextProvider.get();
        if (projectContext == null) {
            return McpToolExecutionResult.error("Kein geöffnetes Projekt gefunden.");
        }

        Path inputPath = resolveProjectPath(projectContext.projectBasePath(), inputPathArgument);
        Path outputPath = resolveProjectPath(projectContext.projectBasePath(), outputPathArgument);

        if (!Files.exists(inputPath)) {
            return McpToolExecutionResult.error("Eingabedatei nicht gefunden: " + inputPath);
        }

        if (!inputPath.toString().toLowerCase().endsWith(".mmd")) {
            return McpToolExecutionResult.error("Die Eingabedatei muss die Endung .mmd haben.");
        }

        if (!outputPath.toString().toLowerCase().endsWith(".svg")) {
            return McpToolExecutionResult.error("Die Ausgabedatei muss die Endung .svg haben.");
        }

        final Path mermaidCliPath;
        try {
            mermaidCliPath = bundledMermaidCliResolver.resolve();
        } catch (IOException exception) {
            return McpToolExecutionResult.error(
                    "Mermaid-CLI konnte nicht aus den Plugin-Ressourcen bereitgestellt werden: "
                            + exception.getMessage());
        }

        if (!Files.exists(mermaidCliPath)) {
            return McpToolExecutionResult.error(
                    "Mermaid-CLI nicht gefunden unter '" + mermaidCliPath + "'.");
        }

        NodeResolutionResult nodeResult = resolveNodeExecutable(projectContext.project);
        if (nodeResult.nodePath == null) {
            return McpToolExecutionResult.error(nodeResult.message != null
                    ? nodeResult.message
                    : "Node-Ausführungsdatei konnte nicht ermittelt werden. "
                    + "Bitte den Node-Pfad in den SET-Plugin-Einstellungen hinterlegen.");
        }

        try {
            Path outputParent = outputPath.getParent();
            if (outputParent != null) {
                Files.createDirectories(outputParent);
            }

            CommandResult result = commandExecutor.execute(
                    List.of(
                            nodeResult.nodePath.toString(),
                            mermaidCliPath.toString(),
                            "-i", inputPath.toString(),
                            "-o", outputPath.toString(),
                            "-e", "svg"),
                    projectContext.projectBasePath());

            if (result.exitCode != 0) {
                return McpToolExecutionResult.error("Mermaid-Konvertierung fehlgeschlagen: " + result.output);
            }

            return McpToolExecutionResult.success(
                    "SVG erzeugt: " + outputPath
                            + (nodeResult.message == null ? "" : "\nHinweis: " + nodeResult.message));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return McpToolExecutionResult.error("Konvertierung wurde unterbrochen: " + exception.getMessage());
        } catch (IOException exception) {
            return McpToolExecutionResult.error("Konvertierung fehlgeschlagen: " + exception.getMessage());
        }
    }

    /**
     * Returns a trimmed required string argument or {@code null}.
     *
     * @param value raw argument value
     * @return normalized string or {@code null}
     */
    private static String getRequiredString(Object value) {
        if (value instanceof String text) {
            String trimmed = text.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }

    /**
     * Resolves the currently open project context.
     *
     * @return resolved project context or {@code null}
     */
    private static ProjectContext resolveProjectContext() {
        Project[] projects = ProjectManager.getInstance().getOpenProjects();
        if (projects.length == 0 || projects[0].getBasePath() == null) {
            return null;
        }
        return new ProjectContext(projects[0], Paths.get(projects[0].getBasePath()).normalize());
    }

    /**
     * Resolves a path argument against the current project unless it is absolute.
     *
     * @param projectBasePath project root
     * @param argumentPath path argument from MCP
     * @return normalized resolved path
     */
    private static Path resolveProjectPath(Path projectBasePath, String argumentPath) {
        Path candidate = Paths.get(argumentPath);
        if (candidate.isAbsolute()) {
            return candidate.normalize();
        }
        return projectBasePath.resolve(candidate).normalize();
    }

    /**
     * Resolves the Node executable from settings or IDE configuration.
     *
     * @param project current open project
     * @return resolution result
     */
    private NodeResolutionResult resolveNodeExecutable(Project project) {
        String configuredNodePath = normalizeConfiguredNodePath(configuredNodePathSupplier.get());
        if (configuredNodePath != null) {
            Path path = Paths.get(configuredNodePath).normalize();
            if (Files.exists(path)) {
                return new NodeResolutionResult(NodeResolutionStatus.NODE_AVAILABLE, path, null);
            }
            return new NodeResolutionResult(
                    NodeResolutionStatus.NODE_NOT_CONFIGURED,
                    null,
                    "Der in den SET-Plugin-Einstellungen konfigurierte Node-Pfad existiert nicht: " + path);
        }

        IdeNodeCheckResult ideCheckResult = ideNodePathDetector.detect(project);
        if (ideCheckResult.status == IdeNodeCheckStatus.CONFIGURED) {
            return new NodeResolutionResult(
                    NodeResolutionStatus.NODE_AVAILABLE,
                    Paths.get(ideCheckResult.path),
                    "Node-Pfad aus IDE-Konfiguration ermittelt. "
                            + "Tipp: Node-Pfad in den SET-Plugin-Einstellungen hinterlegen.");
        }

        if (ideCheckResult.status == IdeNodeCheckStatus.NOT_CONFIGURED) {
            return new NodeResolutionResult(
                    NodeResolutionStatus.NODE_NOT_CONFIGURED,
                    null,
                    "Node ist weder in den SET-Plugin-Einstellungen noch in der IDE konfiguriert. "
                            + "Bitte den Node-Pfad in den SET-Plugin-Einstellungen hinterlegen.");
        }

        return new NodeResolutionResult(
                NodeResolutionStatus.CANNOT_CHECK_IDE_CONFIGURATION,
                null,
                "Node-Pfad konnte nicht ermittelt werden. "
                        + "Bitte den Node-Pfad in den SET-Plugin-Einstellungen hinterlegen.");
    }

    /**
     * Normalizes a configured Node path setting.
     *
     * @param value configured value
     * @return trimmed path or {@code null}
     */
    private static String normalizeConfiguredNodePath(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Resolved project context used for conversion tasks.
     *
     * @param project IntelliJ project reference
     * @param projectBasePath normalized project base path
     */
    record ProjectContext(Project project, Path projectBasePath) {
    }

    /**
     * Runtime utility that executes external commands.
     */
    interface CommandExecutor {
        /**
         * Executes a command in the given working directory.
         *
         * @param command command line arguments
         * @param workingDirectory working directory
         * @return command result
         * @throws IOException if process startup fails
         * @throws InterruptedException if waiting for the process is interrupted
         */
        CommandResult execute(List<String> command, Path workingDirectory)
                throws IOException, InterruptedException;
    }

    /**
     * Detector interface for IDE-provided Node configuration.
     */
    interface IdeNodePathDetector {
        /**
         * Detects whether the IDE has a configured Node interpreter.
         *
         * @param project current project
         * @return detection result
         */
        IdeNodeCheckResult detect(Project project);
    }

    /**
     * Provider for the current project context.
     */
    interface ProjectContextProvider {
        /**
         * Returns the current project context.
         *
         * @return resolved project context or {@code null}
         */
        ProjectContext get();
    }

    /**
     * Resolver for the bundled mermaid-cli runtime.
     */
    interface BundledMermaidCliResolver {
        /**
         * Ensures that the bundled mermaid-cli runtime is available and returns its entry point.
         *
         * @return path to the extracted mermaid-cli entry point
         * @throws IOException if the bundled runtime cannot be prepared
         */
        Path resolve() throws IOException;
    }

    /**
     * Process-based command executor used in production.
     */
    static final class ProcessCommandExecutor implements CommandExecutor {

        private static final int TIMEOUT_SECONDS = 120;

        /**
         * Executes a command and captures merged stdout/stderr.
         *
         * @param command command line arguments
         * @param workingDirectory working directory
         * @return command result
         * @throws IOException if process startup fails
         * @throws InterruptedException if waiting for the process is interrupted
         */
        @Override
        public CommandResult execute(List<String> command, Path workingDirectory)
                throws IOException, InterruptedException {

            LOG.info("[Execute] Starte Prozess: " + String.join(" ", command));
            long t0 = System.currentTimeMillis();

            ProcessBuilder processBuilder = new ProcessBuilder(new ArrayList<>(command));
            processBuilder.directory(workingDirectory.toFile());
            processBuilder.redirectErrorStream(true);
            // Puppeteer soll keinen eigenen Browser herunterladen
            processBuilder.environment().put("PUPPETEER_SKIP_DOWNLOAD", "true");

            Process process = processBuilder.start();
            LOG.info("[Execute] Prozess gestartet (PID=" + process.pid() + "), warte auf Abschluss (max "
                    + TIMEOUT_SECONDS + " s)...");

            try (ExecutorService executor = Executors.newSingleThreadExecutor()) {
                Future<String> outputFuture = executor.submit(() ->
                        new String(process.getInputStream().readAllBytes()));

                boolean finished = process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (!finished) {
                    process.destroyForcibly();
                    long elapsed = System.currentTimeMillis() - t0;
                    LOG.warn("[Execute] Timeout nach " + elapsed + " ms – Prozess abgebrochen.");
                    return new CommandResult(1, "Timeout: Mermaid-CLI hat nach " + TIMEOUT_SECONDS + " Sekunden nicht geantwortet.");
                }

                try {
                    String output = outputFuture.get(5, TimeUnit.SECONDS);
                    long elapsed = System.currentTimeMillis() - t0;
                    LOG.info("[Execute] Prozess beendet in " + elapsed + " ms, exitCode=" + process.exitValue()
                            + (output.isBlank() ? "" : ", output=" + output.trim()));
                    return new CommandResult(process.exitValue(), output);
                } catch (ExecutionException | TimeoutException exception) {
                    long elapsed = System.currentTimeMillis() - t0;
                    LOG.warn("[Execute] Output-Lesen fehlgeschlagen nach " + elapsed + " ms: "
                            + exception.getMessage());
                    return new CommandResult(process.exitValue(), "");
                }
            }
        }
    }

    /**
     * Resolver that extracts the bundled mermaid-cli archive into a temporary directory once.
     */
    static final class ResourceBundledMermaidCliResolver implements BundledMermaidCliResolver {

        private volatile Path extractedCliPath;

        /**
         * Prepares the bundled mermaid-cli runtime.
         *
         * @return path to the extracted mermaid-cli entry point
         * @throws IOException if the archive cannot be extracted
         */
        @Override
        public Path resolve() throws IOException {
            Path cachedPath = extractedCliPath;
            if (cachedPath != null && Files.exists(cachedPath)) {
                return cachedPath;
            }

            synchronized (this) {
                cachedPath = extractedCliPath;
                if (cachedPath != null && Files.exists(cachedPath)) {
                    return cachedPath;
                }

                Path extractedPath = extractBundledCli();
                extractedCliPath = extractedPath;
                return extractedPath;
            }
        }

        /**
         * Extracts the bundled mermaid-cli archive to a reusable temp directory.
         *
         * @return path to {@code cli.js} inside the extracted runtime
         * @throws IOException if the archive cannot be extracted
         */
        private static Path extractBundledCli() throws IOException {
            LOG.info("[Extract] Lade Mermaid-CLI-Archiv aus Ressource '" + MERMAID_CLI_ARCHIVE_RESOURCE_PATH + "'...");

            String resourceHash = computeResourceHash();
            Path extractionRoot = Paths.get(
                    System.getProperty("java.io.tmpdir"), "set-plugin-mermaid-cli-" + resourceHash);
            // A folder of that name owned by another user is never reused; this run extracts into
            // a fresh private folder instead.
            if (Files.exists(extractionRoot, LinkOption.NOFOLLOW_LINKS) && !isOwnedByCurrentUser(extractionRoot)) {
                extractionRoot = Files.createTempDirectory("set-plugin-mermaid-cli-").resolve(extractionRoot.getFileName());
            }
            Path cliPath = extractionRoot.resolve(MERMAID_CLI_RELATIVE_PATH).normalize();
            Path completionMarker = extractionRoot.resolve(EXTRACTION_COMPLETE_MARKER);
            if (Files.exists(cliPath) && Files.exists(completionMarker)) {
                LOG.info("[Extract] Wiederverwendetes Verzeichnis: " + extractionRoot);
                return cliPath;
            }

            try (InputStream resourceStream = ConvertMmdToSvgTool.class.getClassLoader()
                    .getResourceAsStream(MERMAID_CLI_ARCHIVE_RESOURCE_PATH)) {
                if (resourceStream == null) {
                    throw new IOException("Ressource '" + MERMAID_CLI_ARCHIVE_RESOURCE_PATH + "' nicht gefunden.");
                }

                prepareExtractionRoot(extractionRoot, completionMarker);
                LOG.info("[Extract] Entpacke ZIP nach: " + extractionRoot);
                long t0 = System.currentTimeMillis();
                unzip(resourceStream, extractionRoot);
                Files.writeString(completionMarker, resourceHash);
                long elapsed = System.currentTimeMillis() - t0;
                LOG.info("[Extract] ZIP entpackt in " + elapsed + " ms.");

                if (!Files.exists(cliPath)) {
                    throw new IOException(
                            "Der Einstiegspunkt '" + MERMAID_CLI_RELATIVE_PATH + "' fehlt im gebündelten Mermaid-CLI-Archiv.");
                }

                LOG.info("[Extract] Mermaid-CLI bereit: " + cliPath);
                return cliPath;
            }
        }

        private static boolean isOwnedByCurrentUser(Path path) throws IOException {
            UserPrincipal currentUser = path.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName(System.getProperty("user.name"));
            return currentUser.equals(Files.getOwner(path, LinkOption.NOFOLLOW_LINKS));
        }

        /**
         * Berechnet einen kurzen Hash der eingebetteten ZIP-Ressource.
         *
         * @return hex-String der ersten 8 Bytes des SHA-1, "unknown" wenn die Ressource fehlt,
         *         oder "fallback" bei Fehler
         */
        private static String computeResourceHash() {
            try (InputStream resourceStream = ConvertMmdToSvgTool.class.getClassLoader()
                    .getResourceAsStream(MERMAID_CLI_ARCHIVE_RESOURCE_PATH)) {
                if (resourceStream == null) {
                    return "unknown";
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                byte[] buffer = new byte[65536];
                int len;
                while ((len = resourceStream.read(buffer)) != -1) {
                    digest.update(buffer, 0, len);
                }
                byte[] hash = digest.digest();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 8 && i < hash.length; i++) {
                    sb.append(String.format("%02x", hash[i]));
                }
                return sb.toString();
            } catch (IOException | NoSuchAlgorithmException e) {
                return "fallback";
            }
        }

        /**
         * Prepares the target directory for extraction and removes incomplete older runs.
         *
         * @param extractionRoot extraction directory
         * @param completionMarker completion marker file
         * @throws IOException if cleanup or directory creation fails
         */
        private static void prepareExtractionRoot(Path extractionRoot, Path completionMarker) throws IOException {
            if (Files.exists(extractionRoot) && !Files.exists(completionMarker)) {
                LOG.info("[Extract] Unvollständiges Verzeichnis gefunden, bereinige: " + extractionRoot);
                deleteRecursively(extractionRoot);
            }
            Files.createDirectories(extractionRoot);
        }

        /**
         * Deletes files and directories recursively.
         *
         * @param path file or directory to remove
         * @throws IOException if deletion fails
         */
        private static void deleteRecursively(Path path) throws IOException {
            if (!Files.exists(path)) {
                return;
            }

            try (Stream<Path> stream = Files.walk(path)) {
                List<Path> paths = stream
                        .sorted((left, right) -> Integer.compare(right.getNameCount(), left.getNameCount()))
                        .toList();
                for (Path current : paths) {
                    Files.deleteIfExists(current);
                }
            }
        }

        /**
         * Unpacks a ZIP archive into a target directory.
         *
         * @param resourceStream input stream backed by the bundled ZIP
         * @param extractionRoot target directory
         * @throws IOException if extraction fails
         */
        private static void unzip(InputStream resourceStream, Path extractionRoot) throws IOException {
            try (ZipInputStream zipInputStream = new ZipInputStream(
                    new BufferedInputStream(resourceStream, 65536))) {
                int entryCount = 0;
                Set<Path> createdDirectories = new HashSet<>();
                createdDirectories.add(extractionRoot);
                ZipEntry entry;
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    entryCount++;
                    if (entryCount % 1000 == 0) {
                        LOG.info("[Unzip] " + entryCount + " Einträge verarbeitet...");
                    }
                    Path targetPath = extractionRoot.resolve(entry.getName()).normalize();
                    if (!targetPath.startsWith(extractionRoot)) {
                        throw new IOException("Ungültiger ZIP-Eintrag: " + entry.getName());
                    }

                    if (entry.isDirectory()) {
                        ensureDirectoryExists(targetPath, extractionRoot, createdDirectories);
                    } else {
                        Path parentPath = targetPath.getParent();
                        if (parentPath != null) {
                            ensureDirectoryExists(parentPath, extractionRoot, createdDirectories);
                        }
                        Files.copy(zipInputStream, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    }

                    zipInputStream.closeEntry();
                }
                LOG.info("[Unzip] Fertig: " + entryCount + " Einträge entpackt.");
            }
        }

        /**
         * Creates a directory if it has not already been created during extraction.
         *
         * @param directory required target directory
         * @param extractionRoot root directory for the current extraction
         * @param createdDirectories cache of directories already created in this run
         * @throws IOException if directory creation fails
         */
        private static void ensureDirectoryExists(Path directory, Path extractionRoot, Set<Path> createdDirectories)
                throws IOException {
            Path normalizedDirectory = directory.normalize();
            if (!normalizedDirectory.startsWith(extractionRoot) || createdDirectories.contains(normalizedDirectory)) {
                return;
            }

            Path parent = normalizedDirectory.getParent();
            if (parent != null) {
                ensureDirectoryExists(parent, extractionRoot, createdDirectories);
            }

            Files.createDirectories(normalizedDirectory);
            createdDirectories.add(normalizedDirectory);
        }
    }

    /**
     * Process-free detector that uses reflection against the JetBrains Node API.
     */
    static final class ReflectionIdeNodePathDetector implements IdeNodePathDetector {

        private static final List<String> IDE_INTERPRETER_METHOD_NAMES = List.of(
                "getInterpreter",
                "getProjectInterpreter",
                "getNodeInterpreter");

        /**
         * Detects a configured Node interpreter via reflection.
         *
         * @param project current project
         * @return detection result
         */
        @Override
        public IdeNodeCheckResult detect(Project project) {
            try {
                Class<?> managerClass = Class.forName(
                        "com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager");
                Object manager = instantiateManager(managerClass, project);
                if (manager == null) {
                    return IdeNodeCheckResult.unknown();
                }

                Object interpreter = invokeFirstNoArgOrProjectMethod(manager, project);
                if (interpreter == null) {
                    return IdeNodeCheckResult.notConfigured();
                }

                String path = extractInterpreterPath(interpreter);
                if (path == null || path.isBlank()) {
                    return IdeNodeCheckResult.notConfigured();
                }

                return IdeNodeCheckResult.configured(path.trim());
            } catch (ReflectiveOperationException ignored) {
                return IdeNodeCheckResult.unknown();
            }
        }

        /**
         * Resolves the Node manager instance from the IDE API.
         *
         * @param managerClass manager class
         * @param project current project
         * @return manager instance or {@code null}
         * @throws ReflectiveOperationException if reflective access fails
         */
        private static Object instantiateManager(Class<?> managerClass, Project project)
                throws ReflectiveOperationException {
            Object instance = invokeStaticMethodIfExists(managerClass, "getInstance", project);
            if (instance != null) {
                return instance;
            }
            return invokeStaticMethodIfExists(managerClass, "getInstance");
        }

        /**
         * Invokes a static method if a compatible overload exists.
         *
         * @param target target class
         * @param methodName method name
         * @param args runtime arguments
         * @return method result or {@code null}
         * @throws ReflectiveOperationException if reflective access fails
         */
        private static Object invokeStaticMethodIfExists(Class<?> target, String methodName, Object... args)
                throws ReflectiveOperationException {
            for (Method method : target.getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                if (parameterTypes.length != args.length) {
                    continue;
                }
                boolean compatible = true;
                for (int i = 0; i < parameterTypes.length; i++) {
                    if (args[i] != null && !parameterTypes[i].isAssignableFrom(args[i].getClass())) {
                        compatible = false;
                        break;
                    }
                }
                if (!compatible) {
                    continue;
                }
                return method.invoke(null, args);
            }
            return null;
        }

        /**
         * Calls the first matching Node interpreter accessor without arguments or with the project.
         *
         * @param target manager object
         * @param project current project
         * @return interpreter object or {@code null}
         * @throws ReflectiveOperationException if reflective access fails
         */
        private static Object invokeFirstNoArgOrProjectMethod(Object target, Project project)
                throws ReflectiveOperationException {
            for (String methodName : IDE_INTERPRETER_METHOD_NAMES) {
                for (Method method : target.getClass().getMethods()) {
                    if (!method.getName().equals(methodName)) {
                        continue;
                    }
                    if (method.getParameterCount() == 0) {
                        return method.invoke(target);
                    }
                    if (method.getParameterCount() == 1
                            && project != null
                            && method.getParameterTypes()[0].isAssignableFrom(project.getClass())) {
                        return method.invoke(target, project);
                    }
                }
            }
            return null;
        }

        /**
         * Extracts the system-dependent path from an interpreter object.
         *
         * @param interpreter interpreter object
         * @return interpreter path or {@code null}
         * @throws ReflectiveOperationException if reflective access fails
         */
        private static String extractInterpreterPath(Object interpreter) throws ReflectiveOperationException {
            for (String methodName : List.of(
                    "getInterpreterSystemDependentPath",
                    "getSystemDependentPath",
                    "getPath")) {
                for (Method method : interpreter.getClass().getMethods()) {
                    if (!method.getName().equals(methodName) || method.getParameterCount() != 0) {
                        continue;
                    }
                    Object value = method.invoke(interpreter);
                    if (value instanceof String path) {
                        return path;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Result object for a process command execution.
     *
     * @param exitCode process exit code
     * @param output captured output
     */
    record CommandResult(int exitCode, String output) {
    }

    /**
     * Resolution status for a Node path.
     */
    private enum NodeResolutionStatus {
        /** A usable Node executable was found. */
        NODE_AVAILABLE,
        /** No usable Node path is configured. */
        NODE_NOT_CONFIGURED,
        /** The IDE configuration could not be inspected reliably. */
        CANNOT_CHECK_IDE_CONFIGURATION
    }

    /**
     * IDE Node detection status.
     */
    enum IdeNodeCheckStatus {
        /** The IDE exposes a configured interpreter path. */
        CONFIGURED,
        /** The IDE has no configured interpreter. */
        NOT_CONFIGURED,
        /** The IDE configuration could not be inspected reliably. */
        UNKNOWN
    }

    /**
     * Detailed result returned by {@link IdeNodePathDetector}.
     *
     * @param status detection status
     * @param path detected interpreter path when available
     */
    record IdeNodeCheckResult(IdeNodeCheckStatus status, String path) {

        /**
         * Creates a configured IDE detection result.
         *
         * @param path interpreter path
         * @return configured result
         */
        static IdeNodeCheckResult configured(String path) {
            return new IdeNodeCheckResult(IdeNodeCheckStatus.CONFIGURED, path);
        }

        /**
         * Creates a not-configured IDE detection result.
         *
         * @return not-configured result
         */
        static IdeNodeCheckResult notConfigured() {
            return new IdeNodeCheckResult(IdeNodeCheckStatus.NOT_CONFIGURED, null);
        }

        /**
         * Creates an unknown IDE detection result.
         *
         * @return unknown result
         */
        static IdeNodeCheckResult unknown() {
            return new IdeNodeCheckResult(IdeNodeCheckStatus.UNKNOWN, null);
        }
    }

    /**
     * Result of the final Node path resolution.
     *
     * @param status resolution status
     * @param nodePath resolved Node path or {@code null}
     * @param message optional message for the caller
     */
    private record NodeResolutionResult(
            NodeResolutionStatus status,
            Path nodePath,
            String message) {
    }
}
