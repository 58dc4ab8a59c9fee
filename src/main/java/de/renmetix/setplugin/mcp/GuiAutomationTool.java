/*
 * Exposes browser automation as a set of tool operations, each instance bound to one Operation.
 * All instances share live browser sessions through a static map keyed by a generated id. An open
 * call creates a Chromium session, and later calls pass its sessionId to drive the page, read its
 * logs or save and load its storage state. A close call removes and disposes the session. An open
 * call can also fetch an Entra access token and attach it as a bearer header to requests for the
 * web app's origin. Every result is rendered as a hand-built JSON string, and any exception
 * becomes an error result.
 */
package de.renmetix.setplugin.mcp;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.microsoft.playwright.Route;
import com.microsoft.playwright.TimeoutError;
import com.microsoft.playwright.options.AriaRole;
import com.microsoft.playwright.options.LoadState;
import com.microsoft.playwright.options.WaitForSelectorState;
import com.microsoft.playwright.options.WaitUntilState;

import de.renmetix.setplugin.settings.AppSettingsState;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries no per-session state of its own; the name, description and operation only choose which
 * execute branch runs, while sessions live in the static SESSIONS map.
 */
public final class GuiAutomationTool implements SetMcpTool {
    private static final Logger LOG = Logger.getInstance(GuiAutomationTool.class);

    /**
     * Holds every open session by id across all tool instances, so a session opened by the OPEN
     * tool is found by the CLICK or CLOSE tool; entries leave only through CLOSE or a failed OPEN.
     */
    private static final ConcurrentHashMap<String, GuiSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Applied only where timeout(arguments) is passed: target resolution, click, fill, wait and
     * the label read before a click.
     */
    private static final int DEFAULT_TIMEOUT_MS = 10_000;
    /**
     * Default cap on the number of elements a snapshot returns when no max argument is given.
     */
    private static final int SNAPSHOT_LIMIT = 200;
    /**
     * Space-separated scope list sent to the token provider when the entraScope argument is absent
     * or blank.
     */
    private static final String DEFAULT_ENTRA_SCOPE = "openid profile offline_access User.Read";
    /**
     * How long the token provider may wait for an interactive login, 300 seconds being five
     * minutes.
     */
    private static final int DEFAULT_ENTRA_WAIT_TIMEOUT_SECONDS = 300;
    /**
     * Guards browserInstallAttempted so only one thread runs the Chromium install at a time.
     */
    private static final Object DRIVER_INSTALL_LOCK = new Object();
    /**
     * Once set, no further install is tried for the life of the class, whether the first attempt
     * succeeded or failed.
     */
    private static volatile boolean browserInstallAttempted = false;

    private final String name;
    private final String description;
    private final Operation operation;
    /**
     * Supplies access tokens; the public constructor wires requestStoredEntraAccessToken, while
     * the package-private one lets callers in the same package pass another source.
     */
    private final EntraAccessTokenProvider entraAccessTokenProvider;

    public GuiAutomationTool(String name, String description, Operation operation) {
        this(name, description, operation, GuiAutomationTool::requestStoredEntraAccessToken);
    }

    GuiAutomationTool(
            String name,
            String description,
            Operation operation,
            EntraAccessTokenProvider entraAccessTokenProvider
    ) {
        this.name = name;
        this.description = description;
        this.operation = operation;
        this.entraAccessTokenProvider = entraAccessTokenProvider;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Describes every argument the operations read, in insertion order thanks to the
     * LinkedHashMap; the same schema is returned for every operation, so most properties are
     * unused by any single one.
     */
    @Override
    public Map<String, Object> getParameterSchema() {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("sessionId", Map.of("type", "string", "description", "GUI-Session-ID"));
        properties.put("url", Map.of("type", "string", "description", "Ziel-URL"));
        properties.put("target", Map.of("type", "object", "description", "Semantischer Selektor"));
        properties.put("query", Map.of("type", "string", "description", "Freitextsuche im UI"));
        properties.put("text", Map.of("type", "string", "description", "Eingabetext"));
        properties.put("key", Map.of("type", "string", "description", "Taste, z. B. Enter"));
        properties.put("option", Map.of("type", "string", "description", "Select-Option"));
        properties.put("condition", Map.of("type", "string", "description", "wait/assert Bedingung"));
        properties.put("timeoutMs", Map.of("type", "integer", "description", "Timeout in Millisekunden"));
        properties.put("headless", Map.of("type", "boolean", "description", "Headless Browser"));
        properties.put("useEntraLogin", Map.of("type", "boolean", "description", "Nutze gespeicherten Entra-Login und setze Authorization-Header fuer passende Web-App-URLs."));
        properties.put("webAppUrl", Map.of("type", "string", "description", "Web-App-Basis-URL fuer Entra-Konfigurationsabgleich. Standard: Ziel-URL von gui_open."));
        properties.put("entraScope", Map.of("type", "string", "description", "Optionaler Entra-Scope fuer transparenten Login. Standard: " + DEFAULT_ENTRA_SCOPE));
        properties.put("name", Map.of("type", "string", "description", "Name für Screenshot/State"));
        properties.put("max", Map.of("type", "integer", "description", "Maximale Treffer"));
        properties.put("allowDestructive", Map.of("type", "boolean", "description", "Erlaube destruktive Aktionen"));
        return Map.of("type", "object", "properties", properties);
    }

    /**
     * Dispatches on the bound operation and turns any thrown exception into an error result whose
     * text comes from safeMessage, so callers never see an exception from a tool call.
     */
    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        try {
            return switch (operation) {
                case OPEN -> executeOpen(arguments);
                case SNAPSHOT -> executeSnapshot(arguments);
                case CLICK -> executeClick(arguments);
                case TYPE -> executeType(arguments);
                case KEYPRESS -> executeKeypress(arguments);
                case SELECT -> executeSelect(arguments);
                case WAIT -> executeWait(arguments);
                case EXTRACT -> executeExtract(arguments);
                case ASSERT -> executeAssert(arguments);
                case SCREENSHOT -> executeScreenshot(arguments);
                case NETWORK_LOG -> executeNetworkLog(arguments);
                case CONSOLE_LOG -> executeConsoleLog(arguments);
                case STATE_SAVE -> executeStateSave(arguments);
                case STATE_LOAD -> executeStateLoad(arguments);
                case CLOSE -> executeClose(arguments);
                case FIND -> executeFind(arguments);
                case HIGHLIGHT -> executeHighlight(arguments);
                case EXPLAIN_FAILURE -> executeExplainFailure(arguments);
                case RECOVER -> executeRecover(arguments);
            };
        } catch (Exception exception) {
            LOG.warn("GUI tool failed: " + name, exception);
            return McpToolExecutionResult.error("GUI-Tool fehlgeschlagen: " + safeMessage(exception));
        }
    }

    /**
     * Without sessionId it launches a new browser session; with one it reuses that session and
     * navigates it, returning the final URL after redirects and the page title.
     */
    private McpToolExecutionResult executeOpen(Map<String, Object> arguments) throws IOException, InterruptedException {
        String url = requireString(arguments, "url");
        String sessionId = optionalString(arguments, "sessionId");
        boolean headless = optionalBoolean(arguments, "headless", true);
        // Resolved before the session exists, because createSession must install the header route
        // before the first page is created.
        EntraRequestContext entraRequestContext = resolveEntraRequestContext(arguments, url);

        GuiSession session = sessionId == null
                ? createSession(headless, entraRequestContext)
                : requireSession(sessionId);
        // A reused session gets its route added here, because createSession is skipped for it.
        if (sessionId != null && entraRequestContext != null) {
            authorizeWebApp(session.context, entraRequestContext);
        }

        try {
            session.page.navigate(url);
            session.page.waitForLoadState(LoadState.DOMCONTENTLOADED);
        } catch (RuntimeException exception) {
            // The error result carries no id, so a session created for this call is closed again.
            if (sessionId == null) {
                SESSIONS.remove(session.id);
                session.close();
            }
            throw exception;
        }

        return successJson(Map.of(
                "sessionId", session.id,
                "url", session.page.url(),
                "title", safePageTitle(session.page)
        ));
    }

    private McpToolExecutionResult executeSnapshot(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        // A max of 0 yields an empty element list, since snapshotElements checks the limit before
        // each role.
        int max = optionalInt(arguments, "max", SNAPSHOT_LIMIT);
        List<Map<String, Object>> elements = snapshotElements(session.page, max);
        return successJson(Map.of(
                "sessionId", session.id,
                "url", session.page.url(),
                "title", safeString(session.page.title()),
                "elements", elements
        ));
    }

    /**
     * Reads the text of the first match before clicking, so a label such as "Reset filters" is
     * refused unless allowDestructive is true; the target is never clicked in that case.
     */
    private McpToolExecutionResult executeClick(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        Map<String, Object> target = requireMap(arguments, "target");
        boolean allowDestructive = optionalBoolean(arguments, "allowDestructive", false);

        Locator locator = resolveTarget(session.page, target, timeout(arguments));
        // Calling innerText on first() also throws on a timeout if the element never renders text,
        // so the click is never reached.
        String label = locator.first().innerText(new Locator.InnerTextOptions().setTimeout(timeout(arguments)));
        if (!allowDestructive && looksDestructive(label)) {
            throw new IllegalStateException("Destruktive Aktion blockiert. allowDestructive=true setzen.");
        }
        locator.first().click(new Locator.ClickOptions().setTimeout(timeout(arguments)));
        return successJson(Map.of("sessionId", session.id, "action", "click", "target", target));
    }

    private McpToolExecutionResult executeType(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        Map<String, Object> target = requireMap(arguments, "target");
        String text = requireString(arguments, "text");
        // The clear flag defaults to true and empties the field before the new text is filled in.
        boolean clear = optionalBoolean(arguments, "clear", true);

        Locator locator = resolveTarget(session.page, target, timeout(arguments)).first();
        if (clear) {
            locator.fill("", new Locator.FillOptions().setTimeout(timeout(arguments)));
        }
        locator.fill(text, new Locator.FillOptions().setTimeout(timeout(arguments)));
        // Reports only the number of characters, not the typed text itself.
        return successJson(Map.of("sessionId", session.id, "action", "type", "chars", text.length()));
    }

    private McpToolExecutionResult executeKeypress(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String key = requireString(arguments, "key");
        // Presses the key on whatever element currently has focus; no target or timeout is used.
        session.page.keyboard().press(key);
        return successJson(Map.of("sessionId", session.id, "action", "keypress", "key", key));
    }

    private McpToolExecutionResult executeSelect(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        Map<String, Object> target = requireMap(arguments, "target");
        String option = requireString(arguments, "option");
        Locator locator = resolveTarget(session.page, target, timeout(arguments)).first();
        // Matches the option by its value or label as Playwright's selectOption does, and uses
        // Playwright's own default timeout rather than timeoutMs.
        locator.selectOption(option);
        return successJson(Map.of("sessionId", session.id, "action", "select", "option", option));
    }

    /**
     * Chooses one of three waits by the condition string: a "text:" prefix, the literal
     * "networkidle", or otherwise a JavaScript expression polled in the page until it returns a
     * truthy value.
     */
    private McpToolExecutionResult executeWait(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String condition = requireString(arguments, "condition");
        int timeout = timeout(arguments);
        // For "text:Saved" the wait targets the first element containing "Saved" and returns once
        // it appears.
        if (condition.startsWith("text:")) {
            String text = condition.substring("text:".length());
            session.page.getByText(text).first().waitFor(new Locator.WaitForOptions().setTimeout(timeout));
        } else if (condition.equals("networkidle")) {
            session.page.waitForLoadState(LoadState.NETWORKIDLE, new Page.WaitForLoadStateOptions().setTimeout(timeout));
        } else {
            // The null argument means the expression receives no argument from Java.
            session.page.waitForFunction(condition, null, new Page.WaitForFunctionOptions().setTimeout(timeout));
        }
        return successJson(Map.of("sessionId", session.id, "waitedFor", condition));
    }

    /**
     * A target takes precedence over a pattern when both are given; neither present is an argument
     * error.
     */
    private McpToolExecutionResult executeExtract(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String pattern = optionalString(arguments, "pattern");
        Map<String, Object> target = optionalMap(arguments, "target");

        if (target != null) {
            Locator locator = resolveTarget(session.page, target, timeout(arguments)).first();
            String value = safeString(locator.innerText());
            return successJson(Map.of("sessionId", session.id, "value", value));
        }
        // The pattern is checked with String.contains against the body text, so it is a literal
        // substring and not a regular expression.
        if (pattern != null) {
            String body = safeString(session.page.textContent("body"));
            return successJson(Map.of("sessionId", session.id, "matched", body.contains(pattern), "pattern", pattern));
        }
        throw new IllegalArgumentException("target oder pattern erforderlich");
    }

    /**
     * Only a "text:" prefix or a JavaScript expression is supported; a failed check stores
     * lastFailure for executeExplainFailure and returns an error result instead of throwing.
     */
    private McpToolExecutionResult executeAssert(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String condition = requireString(arguments, "condition");
        boolean passed;
        if (condition.startsWith("text:")) {
            String text = condition.substring("text:".length());
            passed = session.page.getByText(text).count() > 0;
        } else {
            // Only a real Boolean true passes, so an expression yielding 1 or a non-empty string
            // counts as failed.
            Object value = session.page.evaluate(condition);
            passed = value instanceof Boolean b && b;
        }
        if (!passed) {
            session.lastFailure = "Assertion fehlgeschlagen: " + condition;
            return McpToolExecutionResult.error(session.lastFailure);
        }
        return successJson(Map.of("sessionId", session.id, "asserted", condition, "passed", true));
    }

    private McpToolExecutionResult executeScreenshot(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String nameArg = optionalString(arguments, "name");
        // The epoch-millisecond suffix keeps repeated names from overwriting each other, giving
        // for example "login-123.png" when the clock reads 123.
        String fileName = (nameArg == null ? "screenshot" : nameArg) + "-" + Instant.now().toEpochMilli() + ".png";
        Path directory = Paths.get(System.getProperty("java.io.tmpdir"), "set-plugin-gui-artifacts");
        if (!directory.toFile().exists() && !directory.toFile().mkdirs()) {
            throw new IllegalStateException("Artefaktverzeichnis konnte nicht erstellt werden: " + directory);
        }
        // Rejects names that normalize to a path outside the artifact directory, such as one
        // containing "../".
        Path path = resolveInsideDirectory(directory, fileName);
        session.page.screenshot(new Page.ScreenshotOptions().setPath(path));
        // Remembered so executeExplainFailure can point to the most recent capture.
        session.lastScreenshotPath = path.toString();
        return successJson(Map.of("sessionId", session.id, "path", path.toString()));
    }

    /**
     * Returns the live list; it holds request and response lines, at most 400 of them.
     */
    private McpToolExecutionResult executeNetworkLog(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        return successJson(Map.of("sessionId", session.id, "entries", session.networkLog));
    }

    private McpToolExecutionResult executeConsoleLog(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        return successJson(Map.of("sessionId", session.id, "entries", session.consoleLog));
    }

    /**
     * Writes the context's cookies and local storage as JSON under a fixed temp folder; the name
     * becomes the file name with ".json" appended.
     */
    private McpToolExecutionResult executeStateSave(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String nameArg = requireString(arguments, "name");
        Path directory = Paths.get(System.getProperty("java.io.tmpdir"), "set-plugin-gui-state");
        if (!directory.toFile().exists() && !directory.toFile().mkdirs()) {
            throw new IllegalStateException("Artefaktverzeichnis konnte nicht erstellt werden: " + directory);
        }
        Path statePath = resolveInsideDirectory(directory, nameArg + ".json");
        session.context.storageState(new BrowserContext.StorageStateOptions().setPath(statePath));
        return successJson(Map.of("sessionId", session.id, "statePath", statePath.toString()));
    }

    /**
     * Replaces the session's browser with a fresh one whose context starts from the saved state,
     * keeping the same session id so callers can go on using it.
     */
    private McpToolExecutionResult executeStateLoad(Map<String, Object> arguments) {
        String nameArg = requireString(arguments, "name");
        String sessionId = optionalString(arguments, "sessionId");
        boolean headless = optionalBoolean(arguments, "headless", true);
        // Uses the same folder as executeStateSave, so a name saved there loads here.
        Path statePath = resolveInsideDirectory(
                Paths.get(System.getProperty("java.io.tmpdir"), "set-plugin-gui-state"),
                nameArg + ".json"
        );
        if (!statePath.toFile().isFile()) {
            throw new IllegalArgumentException("State-Datei nicht gefunden: " + statePath);
        }
        // Without sessionId a throwaway session is created only to obtain a new id and a map
        // entry; it is closed at once.
        GuiSession session = sessionId == null ? createSession(headless, null) : requireSession(sessionId);
        // Closing before relaunching releases the old browser; the later put overwrites the map
        // entry under the same id.
        session.close();
        PlaywrightBrowser runtime = createPlaywrightBrowser(headless);
        Playwright playwright = runtime.playwright();
        Browser browser = runtime.browser();
        // The headless flag comes from this call, not from the old session.
        BrowserContext context = browser.newContext(new Browser.NewContextOptions().setStorageStatePath(statePath));
        Page page = context.newPage();
        // The new session starts with empty logs and no lastFailure or screenshot path, and unlike
        // OPEN it gets no Entra header route.
        GuiSession loaded = new GuiSession(session.id, playwright, browser, context, page);
        attachLogging(loaded);
        SESSIONS.put(loaded.id, loaded);
        return successJson(Map.of("sessionId", loaded.id, "statePath", statePath.toString()));
    }

    /**
     * Removing before closing means a second close for the same id reports not_found instead of
     * failing.
     */
    private McpToolExecutionResult executeClose(Map<String, Object> arguments) {
        String sessionId = requireString(arguments, "sessionId");
        GuiSession session = SESSIONS.remove(sessionId);
        if (session == null) {
            // Returned as success so closing an unknown id is not treated as an error.
            return McpToolExecutionResult.success("{\"closed\":false,\"reason\":\"not_found\"}");
        }
        session.close();
        return successJson(Map.of("closed", true, "sessionId", sessionId));
    }

    /**
     * Collects text matches first and then role matches whose accessible name matches the query,
     * stopping once max entries exist.
     */
    private McpToolExecutionResult executeFind(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String query = requireString(arguments, "query");
        int max = optionalInt(arguments, "max", 10);
        List<Map<String, Object>> matches = new ArrayList<>();

        Locator byText = session.page.getByText(query, new Page.GetByTextOptions().setExact(false));
        // With 25 text hits and max 10, only the first 10 are described and the role loop then
        // adds nothing.
        int textCount = Math.min(byText.count(), max);
        for (int i = 0; i < textCount; i++) {
            Locator item = byText.nth(i);
            matches.add(Map.of("strategy", "text", "index", i, "snippet", safeString(item.innerText())));
        }
        // Each role with any match adds a single entry carrying its count, not one entry per
        // element.
        for (AriaRole role : AriaRole.values()) {
            if (matches.size() >= max) {
                break;
            }
            Locator byRole = session.page.getByRole(role, new Page.GetByRoleOptions().setName(query));
            if (byRole.count() > 0) {
                matches.add(Map.of("strategy", "role", "role", role.name(), "count", byRole.count()));
            }
        }
        return successJson(Map.of("sessionId", session.id, "query", query, "matches", matches));
    }

    private McpToolExecutionResult executeHighlight(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        Map<String, Object> target = requireMap(arguments, "target");
        Locator locator = resolveTarget(session.page, target, timeout(arguments)).first();
        // Sets an inline outline on the first match; the style stays on the element until the page
        // reloads.
        locator.evaluate("el => { el.style.outline = '3px solid #ff5500'; el.style.outlineOffset = '2px'; }");
        return successJson(Map.of("sessionId", session.id, "highlighted", true));
    }

    /**
     * Reports stored diagnostics only; lastFailure is set solely by a failed assert, and both
     * fields read as empty strings until then.
     */
    private McpToolExecutionResult executeExplainFailure(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        return successJson(Map.of(
                "sessionId", session.id,
                "lastFailure", safeString(session.lastFailure),
                "lastScreenshotPath", safeString(session.lastScreenshotPath),
                "url", safeString(session.page.url())
        ));
    }

    /**
     * Tries to dismiss dialogs or menus with two Escape presses 150 ms apart, then reloads the
     * page and waits for DOM content.
     */
    private McpToolExecutionResult executeRecover(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        session.page.keyboard().press("Escape");
        session.page.waitForTimeout(150);
        session.page.keyboard().press("Escape");
        session.page.waitForTimeout(150);
        session.page.reload(new Page.ReloadOptions().setWaitUntil(WaitUntilState.DOMCONTENTLOADED));
        return successJson(Map.of("sessionId", session.id, "recovered", true, "url", session.page.url()));
    }

    /**
     * Each session owns its own Playwright instance, browser and context, so closing one never
     * affects another.
     */
    private GuiSession createSession(boolean headless, EntraRequestContext entraRequestContext) {
        PlaywrightBrowser runtime = createPlaywrightBrowser(headless);
        Playwright playwright = runtime.playwright();
        Browser browser = runtime.browser();
        BrowserContext context = browser.newContext();
        // The route must be registered before newPage so the very first request already carries
        // the header.
        if (entraRequestContext != null) {
            authorizeWebApp(context, entraRequestContext);
        }
        Page page = context.newPage();
        // A random UUID gives the session id that later calls use as their sessionId.
        GuiSession session = new GuiSession(UUID.randomUUID().toString(), playwright, browser, context, page);
        attachLogging(session);
        SESSIONS.put(session.id, session);
        return session;
    }

    /** Sends the token only with requests to the web app's own origin, not to other hosts. */
    private static void authorizeWebApp(BrowserContext context, EntraRequestContext entraRequestContext) {
        String origin = normalizeWebAppUrl(entraRequestContext.webAppUrl());
        context.route(requestUrl -> origin != null && (requestUrl.equals(origin) || requestUrl.startsWith(origin + "/")),
                route -> {
                    // Copies the request's existing headers so only Authorization is added or
                    // replaced.
                    Map<String, String> headers = new LinkedHashMap<>(route.request().headers());
                    headers.put("Authorization", "Bearer " + entraRequestContext.accessToken());
                    route.resume(new Route.ResumeOptions().setHeaders(headers));
                });
    }

    /**
     * Tries to launch once; on failure it tries an automatic Chromium install and, only if that
     * install reports success, launches one more time.
     */
    private static PlaywrightBrowser createPlaywrightBrowser(boolean headless) {
        try {
            return createPlaywrightBrowserOnce(headless);
        } catch (RuntimeException firstFailure) {
            if (!tryInstallChromiumBrowser(firstFailure)) {
                throw firstFailure;
            }
            try {
                return createPlaywrightBrowserOnce(headless);
            } catch (RuntimeException secondFailure) {
                // The first failure is attached as suppressed so both causes stay visible in the
                // error.
                secondFailure.addSuppressed(firstFailure);
                throw secondFailure;
            }
        }
    }

    /**
     * Creates Playwright under the plugin class loader, then launches Chromium; if the launch
     * throws, the Playwright instance is closed so its driver process does not linger.
     */
    private static PlaywrightBrowser createPlaywrightBrowserOnce(boolean headless) {
        Playwright playwright = null;
        try {
            playwright = withPluginContextClassLoader(Playwright::create);
            Browser browser = playwright.chromium().launch(new BrowserType.LaunchOptions().setHeadless(headless));
            return new PlaywrightBrowser(playwright, browser);
        } catch (RuntimeException exception) {
            if (playwright != null) {
                closeQuietly(playwright);
            }
            throw exception;
        }
    }

    /**
     * Returns true only for the first caller whose install ran without an exception; every later
     * call returns false at once, so a failed install is never retried.
     */
    private static boolean tryInstallChromiumBrowser(RuntimeException cause) {
        synchronized (DRIVER_INSTALL_LOCK) {
            if (browserInstallAttempted) {
                return false;
            }
            browserInstallAttempted = true;
            LOG.warn("Playwright-Start fehlgeschlagen, installiere Chromium automatisch.", cause);
            try {
                // Loaded by name and called reflectively with "install chromium" as its
                // command-line arguments.
                Class<?> cliClass = Class.forName("com.microsoft.playwright.CLI");
                // Runs under the plugin class loader like Playwright.create, so the installer
                // resolves its classes and resources the same way.
                withPluginContextClassLoader(() -> {
                    cliClass
                            .getMethod("main", String[].class)
                            .invoke(null, (Object) new String[]{"install", "chromium"});
                    return null;
                });
                LOG.info("Playwright Chromium-Installation erfolgreich.");
                return true;
            } catch (Exception e) {
                LOG.warn("Automatische Playwright-Installation fehlgeschlagen.", e);
                return false;
            }
        }
    }

    /**
     * Ignores close failures so the original launch exception is the one that propagates.
     */
    private static void closeQuietly(Playwright playwright) {
        try {
            playwright.close();
        } catch (RuntimeException ignored) {
            // keine Aktion
        }
    }

    /**
     * Switches the thread's context class loader to the one that loaded this class for the
     * duration of the call and restores the previous loader in finally, even on failure.
     */
    private static <T> T withPluginContextClassLoader(ThrowingSupplier<T> supplier) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        ClassLoader pluginClassLoader = GuiAutomationTool.class.getClassLoader();
        thread.setContextClassLoader(pluginClassLoader);
        try {
            return supplier.get();
        } catch (RuntimeException runtimeException) {
            throw runtimeException;
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * Like Supplier but allows checked exceptions, which the reflective install call needs.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    /**
     * Listeners are registered on the page, so they record events for this page only; each add is
     * followed by trimming to the newest 400 entries.
     */
    private void attachLogging(GuiSession session) {
        session.page.onConsoleMessage(msg -> {
            session.consoleLog.add("[" + msg.type() + "] " + msg.text());
            trimLog(session.consoleLog);
        });
        session.page.onRequest(request -> {
            session.networkLog.add("> " + request.method() + " " + request.url());
            trimLog(session.networkLog);
        });
        session.page.onResponse(response -> {
            session.networkLog.add("< " + response.status() + " " + response.url());
            trimLog(session.networkLog);
        });
    }

    /**
     * Drops the oldest entries beyond 400; with 403 entries the first three are removed.
     */
    private static void trimLog(List<String> entries) {
        if (entries.size() > 400) {
            entries.subList(0, entries.size() - 400).clear();
        }
    }

    /**
     * Walks a fixed list of roles in order, taking matching elements with non-blank text until max
     * is reached.
     */
    private static List<Map<String, Object>> snapshotElements(Page page, int max) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Order matters: buttons fill the list before links, so with a small max later roles may
        // not appear at all.
        List<String> roles = List.of("button", "link", "textbox", "combobox", "checkbox", "radio", "menuitem", "tab", "heading");
        for (String role : roles) {
            if (result.size() >= max) {
                break;
            }
            Locator locator = page.getByRole(parseRole(role));
            long count = locator.count();
            for (int i = 0; i < count && result.size() < max; i++) {
                Locator item = locator.nth(i);
                String text = safeString(item.innerText());
                // Blank elements are skipped but still count for index, so the index is always the
                // position among all matches of that role.
                if (!text.isBlank()) {
                    result.add(Map.of("role", role, "text", text, "index", i));
                }
            }
        }
        return result;
    }

    /**
     * Uses only the first present selector kind, by priority role, label, text, placeholder, css,
     * xpath; a name refines only a role and is ignored otherwise.
     */
    private Locator resolveTarget(Page page, Map<String, Object> target, int timeoutMs) {
        String role = optionalString(target, "role");
        String nameValue = optionalString(target, "name");
        String label = optionalString(target, "label");
        String text = optionalString(target, "text");
        String placeholder = optionalString(target, "placeholder");
        String css = optionalString(target, "css");
        String xpath = optionalString(target, "xpath");
        Integer nth = optionalInt(target, "nth", null);

        // Stays null until one selector kind applies; every later branch checks for null, so
        // lower-priority fields are ignored once a locator exists.
        Locator locator = null;
        if (role != null) {
            AriaRole ariaRole = parseRole(role);
            if (ariaRole == null) {
                throw new IllegalArgumentException("Unbekannte role: " + role);
            }
            if (nameValue != null) {
                locator = page.getByRole(ariaRole, new Page.GetByRoleOptions().setName(nameValue));
            } else {
                locator = page.getByRole(ariaRole);
            }
        }
        if (locator == null && label != null) {
            locator = page.getByLabel(label, new Page.GetByLabelOptions().setExact(false));
        }
        if (locator == null && text != null) {
            locator = page.getByText(text, new Page.GetByTextOptions().setExact(false));
        }
        if (locator == null && placeholder != null) {
            locator = page.getByPlaceholder(placeholder, new Page.GetByPlaceholderOptions().setExact(false));
        }
        if (locator == null && css != null) {
            locator = page.locator(css);
        }
        if (locator == null && xpath != null) {
            locator = page.locator("xpath=" + xpath);
        }
        if (locator == null) {
            throw new IllegalArgumentException("target ohne verwertbare Selektorfelder");
        }
        // Waits only until the first match is attached to the DOM, not until it is visible, and
        // turns a timeout into an error naming the target.
        try {
            locator.first().waitFor(new Locator.WaitForOptions()
                    .setState(WaitForSelectorState.ATTACHED).setTimeout(timeoutMs));
        } catch (TimeoutError notFound) {
            throw new IllegalStateException("Kein GUI-Element gefunden für target=" + target);
        }
        // A negative nth is ignored and the full locator is returned; callers usually apply
        // first() to it.
        if (nth != null && nth >= 0) {
            return locator.nth(nth);
        }
        return locator;
    }

    /**
     * Returns null for an unknown role name, which resolveTarget turns into an error.
     */
    private static AriaRole parseRole(String role) {
        // Accepts any case and surrounding spaces, and maps hyphens to underscores, so " Button "
        // resolves to BUTTON.
        String normalized = role.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (AriaRole value : AriaRole.values()) {
            if (value.name().equals(normalized)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Throws for an unknown or already closed id, which execute reports as an error result.
     */
    private GuiSession requireSession(String sessionId) {
        GuiSession session = SESSIONS.get(sessionId);
        if (session == null) {
            throw new IllegalArgumentException("Unbekannte GUI-Session: " + sessionId);
        }
        return session;
    }

    /**
     * Falls back to 10,000 ms when timeoutMs is missing or not parseable.
     */
    private static int timeout(Map<String, Object> arguments) {
        return optionalInt(arguments, "timeoutMs", DEFAULT_TIMEOUT_MS);
    }

    /**
     * Checks by lower-cased substring in English and German terms, so any label containing one of
     * them counts, e.g. "Reset filters".
     */
    private static boolean looksDestructive(String text) {
        String lower = safeString(text).toLowerCase(Locale.ROOT);
        return lower.contains("delete")
                || lower.contains("löschen")
                || lower.contains("remove")
                || lower.contains("drop")
                || lower.contains("reset")
                || lower.contains("purge");
    }

    /**
     * A blank string counts as missing because optionalString returns null for it.
     */
    private static String requireString(Map<String, Object> map, String key) {
        String value = optionalString(map, key);
        if (value == null) {
            throw new IllegalArgumentException("Pflichtparameter fehlt: " + key);
        }
        return value;
    }

    /**
     * Copies the map with every key turned into a string, so non-string keys from parsed arguments
     * still match the lookups.
     */
    private static Map<String, Object> requireMap(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Map<?, ?> rawMap) {
            Map<String, Object> converted = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                converted.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return converted;
        }
        throw new IllegalArgumentException("Pflichtparameter fehlt oder ungültig: " + key);
    }

    /**
     * Same conversion as requireMap, but returns null instead of throwing when the value is absent
     * or not a map.
     */
    private static Map<String, Object> optionalMap(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Map<?, ?> rawMap) {
            Map<String, Object> converted = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : rawMap.entrySet()) {
                converted.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return converted;
        }
        return null;
    }

    /**
     * Trims the value and treats an empty result or a non-string value as absent.
     */
    private static String optionalString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof String text) {
            String trimmed = text.trim();
            return trimmed.isEmpty() ? null : trimmed;
        }
        return null;
    }

    /**
     * Numbers are truncated, so 2.9 becomes 2; strings are parsed only when their first character
     * is a digit.
     */
    private static Integer optionalInt(Map<String, Object> map, String key, Integer defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        // Because the first character must be a digit, "-5" and " 12" fall back to the default,
        // while "12 " is trimmed and parsed as 12.
        if (value instanceof String text && StringUtil.isNotEmpty(text) && StringUtil.isDecimalDigit(text.charAt(0))) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Only a real Boolean is honoured; the string "true" yields the default.
     */
    private static boolean optionalBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value instanceof Boolean b) {
            return b;
        }
        return defaultValue;
    }

    /**
     * Returns null when the key is absent, so callers can tell "not given" apart from an explicit
     * false.
     */
    private static Boolean optionalBooleanObject(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Boolean b) {
            return b;
        }
        return null;
    }

    /**
     * Maps null to an empty string so JSON output and string checks never see null.
     */
    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Normalizes both paths before comparing, so "a/../b.json" stays inside while "../x.json" is
     * rejected; a name resolving to the directory itself is refused too.
     */
    private static Path resolveInsideDirectory(Path directory, String fileName) {
        Path base = directory.toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalArgumentException("Ungültiger Name: " + fileName);
        }
        return directory.resolve(fileName);
    }

    /**
     * Returns null when no token should be used; otherwise it asks the provider for a token and
     * pairs it with the web app URL for authorizeWebApp.
     */
    private EntraRequestContext resolveEntraRequestContext(
            Map<String, Object> arguments,
            String url
    ) throws IOException, InterruptedException {
        Boolean explicitUseEntraLogin = optionalBooleanObject(arguments, "useEntraLogin");
        // An explicit webAppUrl is used as given, otherwise the target URL is reduced to its
        // origin.
        String webAppUrl = firstNonBlank(optionalString(arguments, "webAppUrl"), normalizeWebAppUrl(url));
        if (webAppUrl == null) {
            return null;
        }

        EntraLoginTool.ConfiguredEntraEntry configuredEntraEntry = EntraLoginTool.findConfiguredEntraEntry(
                AppSettingsState.getInstance().entraConfigEntries,
                webAppUrl
        );
        // An explicit flag wins; without one, the login is used only when a configured entry
        // matches the web app URL.
        boolean useEntraLogin = explicitUseEntraLogin != null
                ? explicitUseEntraLogin
                : configuredEntraEntry != null;
        if (!useEntraLogin) {
            return null;
        }
        // Reached only when useEntraLogin was explicitly true, since the implicit case requires an
        // entry.
        if (configuredEntraEntry == null) {
            throw new IllegalArgumentException("Keine passende Entra-Konfiguration fuer Web-App-URL gefunden: " + webAppUrl);
        }

        // A blank entraScope falls back to the default scope.
        String scope = firstNonBlank(optionalString(arguments, "entraScope"), DEFAULT_ENTRA_SCOPE);
        String accessToken = entraAccessTokenProvider.request(
                configuredEntraEntry.tenantId(),
                configuredEntraEntry.clientId(),
                scope,
                DEFAULT_ENTRA_WAIT_TIMEOUT_SECONDS
        );
        return new EntraRequestContext(webAppUrl, accessToken);
    }

    /**
     * Default token source, which delegates to EntraLoginTool and keeps only the access token from
     * its result.
     */
    private static String requestStoredEntraAccessToken(
            String tenantId,
            String clientId,
            String scope,
            int waitTimeoutSeconds
    ) throws IOException, InterruptedException {
        return EntraLoginTool.requestStoredAccessTokenWithBrowser(
                tenantId,
                clientId,
                scope,
                waitTimeoutSeconds
        ).accessToken();
    }

    /**
     * Returns the first argument that is neither null nor blank, or null when both fail.
     */
    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        if (second != null && !second.isBlank()) {
            return second;
        }
        return null;
    }

    /**
     * Keeps scheme, host and an explicit port, dropping path, query and fragment; a URL without
     * scheme or host yields null.
     */
    private static String normalizeWebAppUrl(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        // URI.create throws IllegalArgumentException on malformed input, which execute turns into
        // an error result.
        URI uri = URI.create(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(scheme).append("://").append(host);
        int port = uri.getPort();
        // getPort returns -1 when the URL has no port, so default ports are never written out.
        if (port >= 0) {
            builder.append(':').append(port);
        }
        return builder.toString();
    }

    /**
     * A title that cannot be read yields an empty string so a successful open is not turned into
     * an error.
     */
    private static String safePageTitle(Page page) {
        try {
            return safeString(page.title());
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Joins the type and message of the exception and up to three causes, e.g. an
     * IllegalStateException "a" caused by a bare IOException gives "IllegalStateException: a |
     * Ursache: IOException".
     */
    private static String safeMessage(Throwable throwable) {
        if (throwable == null) {
            return "<ohne Details>";
        }
        List<String> parts = new ArrayList<>();
        int depth = 0;
        // The depth limit stops the loop after four entries even for long cause chains.
        for (Throwable current = throwable; current != null && depth < 4; current = current.getCause(), depth++) {
            String type = current.getClass().getSimpleName();
            String message = current.getMessage();
            if (message != null && !message.isBlank()) {
                parts.add(type + ": " + message);
            } else {
                parts.add(type);
            }
        }
        return String.join(" | Ursache: ", parts);
    }

    /**
     * Field order in the output follows the map's iteration order, which for Map.of is
     * unspecified.
     */
    private static McpToolExecutionResult successJson(Map<String, Object> map) {
        return McpToolExecutionResult.success(toJson(map));
    }

    /**
     * Renders strings, numbers, booleans, maps and lists recursively; any other object becomes a
     * quoted string of its toString value.
     */
    private static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String text) {
            return "\"" + EntraLoginTool.escapeJson(text) + "\"";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        // Keys are stringified and escaped, so non-string keys still produce valid JSON names.
        if (value instanceof Map<?, ?> map) {
            List<String> fields = new ArrayList<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                fields.add("\"" + EntraLoginTool.escapeJson(String.valueOf(entry.getKey())) + "\":" + toJson(entry.getValue()));
            }
            return "{" + String.join(",", fields) + "}";
        }
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            for (Object item : list) {
                items.add(toJson(item));
            }
            return "[" + String.join(",", items) + "]";
        }
        return "\"" + EntraLoginTool.escapeJson(String.valueOf(value)) + "\"";
    }

    /**
     * Bundles one browser's Playwright, browser, context and page with its logs and diagnostics;
     * the final fields are set once, while the logs and diagnostic strings change over its life.
     */
    private static final class GuiSession {
        private final String id;
        private final Playwright playwright;
        private final Browser browser;
        private final BrowserContext context;
        private final Page page;
        /**
         * Filled by the listeners registered in attachLogging and trimmed to 400 entries.
         */
        private final List<String> networkLog = new ArrayList<>();
        private final List<String> consoleLog = new ArrayList<>();
        /**
         * Start as empty strings so executeExplainFailure has values before any failure or
         * screenshot.
         */
        private String lastFailure = "";
        private String lastScreenshotPath = "";

        private GuiSession(String id, Playwright playwright, Browser browser, BrowserContext context, Page page) {
            this.id = id;
            this.playwright = playwright;
            this.browser = browser;
            this.context = context;
            this.page = page;
        }

        /**
         * Closes context, browser and Playwright in that order, each in its own try so one failure
         * does not keep the others open.
         */
        private void close() {
            try {
                context.close();
            } catch (RuntimeException ignored) {
                // keine Aktion
            }
            try {
                browser.close();
            } catch (RuntimeException ignored) {
                // keine Aktion
            }
            try {
                playwright.close();
            } catch (RuntimeException ignored) {
                // keine Aktion
            }
        }
    }

    /**
     * Pairs a Playwright instance with the Chromium browser it launched, so both can be closed
     * together.
     */
    private record PlaywrightBrowser(Playwright playwright, Browser browser) {
    }

    /**
     * Holds the web app URL whose origin receives the header, together with the bearer token to
     * send.
     */
    private record EntraRequestContext(String webAppUrl, String accessToken) {
    }

    /**
     * Supplies an access token for a tenant, client and scope, allowing up to waitTimeoutSeconds
     * for the login to complete.
     */
    @FunctionalInterface
    interface EntraAccessTokenProvider {
        String request(String tenantId, String clientId, String scope, int waitTimeoutSeconds) throws IOException, InterruptedException;
    }

    /**
     * Each value selects one execute branch; adding a value requires a new case in the switch in
     * execute.
     */
    public enum Operation {
        OPEN,
        SNAPSHOT,
        CLICK,
        TYPE,
        KEYPRESS,
        SELECT,
        WAIT,
        EXTRACT,
        ASSERT,
        SCREENSHOT,
        NETWORK_LOG,
        CONSOLE_LOG,
        STATE_SAVE,
        STATE_LOAD,
        CLOSE,
        FIND,
        HIGHLIGHT,
        EXPLAIN_FAILURE,
        RECOVER
    }
}
