/*
 * Drives a Chromium browser through Playwright on behalf of MCP tool calls. Each instance is bound
 * to one Operation, and execute dispatches to that operation's handler. All instances share the
 * static SESSIONS map keyed by session id, so a session created by OPEN or STATE_LOAD is reached
 * by the other tools through the sessionId argument until CLOSE removes it. Each session owns its
 * own Playwright, browser, context and page, plus console and network logs that page listeners
 * fill and cap. Results are JSON strings built by hand, and any exception becomes an error result
 * whose text walks the cause chain.
 */
package de.renmetix.setplugin.mcp.tool;

import com.intellij.openapi.util.text.StringUtil;
import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.microsoft.playwright.TimeoutError;
import com.microsoft.playwright.impl.driver.Driver;
import com.microsoft.playwright.options.AriaRole;
import com.microsoft.playwright.options.LoadState;
import com.microsoft.playwright.options.WaitForSelectorState;
import com.microsoft.playwright.options.WaitUntilState;

import de.renmetix.setplugin.logging.AppLogger;
import de.renmetix.setplugin.mcp.McpToolExecutionResult;
import de.renmetix.setplugin.mcp.SetMcpTool;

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
 * Holds no per-call state; everything that outlives a call lives in SESSIONS or in the two install
 * statics below.
 */
public final class GuiAutomationTool implements SetMcpTool {
    /**
     * The switch in execute is an expression with no default, so a new constant fails to compile
     * until it gets a case there.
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

    private static final AppLogger LOG = AppLogger.getInstance(GuiAutomationTool.class);
    /**
     * Shared by every tool instance for the class's lifetime. Entries are removed only by CLOSE
     * and by a failed OPEN that created its own session; STATE_LOAD overwrites an entry under the
     * same id.
     */
    private static final ConcurrentHashMap<String, GuiSession> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Applied by timeout() to each Playwright step separately, so one call with several steps can
     * take a multiple of this value.
     */
    private static final int DEFAULT_TIMEOUT_MS = 10_000;
    private static final int SNAPSHOT_LIMIT = 200;
    /**
     * Together with browserInstallAttempted, this limits the automatic Chromium install to a
     * single attempt per class load, even when that attempt fails.
     */
    private static final Object DRIVER_INSTALL_LOCK = new Object();
    private static volatile boolean browserInstallAttempted = false;

    private final String name;
    private final String description;
    private final Operation operation;

    public GuiAutomationTool(String name, String description, Operation operation) {
        this.name = name;
        this.description = description;
        this.operation = operation;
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
     * One schema serves every operation and marks nothing as required; required keys are enforced
     * inside each handler through requireString and requireMap.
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
        properties.put("name", Map.of("type", "string", "description", "Name für Screenshot/State"));
        properties.put("max", Map.of("type", "integer", "description", "Maximale Treffer"));
        properties.put("allowDestructive", Map.of("type", "boolean", "description", "Erlaube destruktive Aktionen"));
        return Map.of("type", "object", "properties", properties);
    }

    @Override
    public McpToolExecutionResult execute(Map<String, Object> arguments) {
        // Any Exception, including argument errors thrown by the require helpers and Playwright
        // timeouts, is logged and returned as an error result, so callers never receive a thrown
        // Exception from here.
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
     * Without sessionId a new browser is started; with one, the existing page of that session is
     * navigated, keeping its logs and state.
     */
    private McpToolExecutionResult executeOpen(Map<String, Object> arguments) {
        String url = requireString(arguments, "url");
        String sessionId = optionalString(arguments, "sessionId");
        boolean headless = optionalBoolean(arguments, "headless", true);
        // An unknown sessionId fails here, before any browser is started or navigation tried.
        GuiSession session = sessionId == null ? createSession(headless) : requireSession(sessionId);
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
        // The title is read through safePageTitle so that a title read failing after a successful
        // navigation does not turn the call into an error.
        return successJson(Map.of(
                "sessionId", session.id,
                "url", session.page.url(),
                "title", safePageTitle(session.page)
        ));
    }

    /**
     * max defaults to 200 and is passed to snapshotElements, where 0 yields an empty element list.
     */
    private McpToolExecutionResult executeSnapshot(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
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
     * resolveTarget waits for the element, the visible text of the first match is checked for
     * destructive words, and only then is that first match clicked. Each of the three steps gets
     * the full timeout. Example: a button reading "Delete account" is refused unless
     * allowDestructive is true.
     */
    private McpToolExecutionResult executeClick(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        Map<String, Object> target = requireMap(arguments, "target");
        boolean allowDestructive = optionalBoolean(arguments, "allowDestructive", false);
        Locator locator = resolveTarget(session.page, target, timeout(arguments));
        String label = locator.first().innerText(new Locator.InnerTextOptions().setTimeout(timeout(arguments)));
        if (!allowDestructive && looksDestructive(label)) {
            throw new IllegalStateException("Destruktive Aktion blockiert. allowDestructive=true setzen.");
        }
        locator.first().click(new Locator.ClickOptions().setTimeout(timeout(arguments)));
        return successJson(Map.of("sessionId", session.id, "action", "click", "target", target));
    }

    /**
     * Text comes through requireString and is therefore trimmed: " ab " types "ab" and reports
     * chars 2. clear defaults to true and first fills an empty string.
     */
    private McpToolExecutionResult executeType(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        Map<String, Object> target = requireMap(arguments, "target");
        String text = requireString(arguments, "text");
        boolean clear = optionalBoolean(arguments, "clear", true);
        Locator locator = resolveTarget(session.page, target, timeout(arguments)).first();
        if (clear) {
            locator.fill("", new Locator.FillOptions().setTimeout(timeout(arguments)));
        }
        locator.fill(text, new Locator.FillOptions().setTimeout(timeout(arguments)));
        return successJson(Map.of("sessionId", session.id, "action", "type", "chars", text.length()));
    }

    /**
     * The key goes to whatever element has focus, since no target is resolved. A name such as
     * "Enter" or a chord such as "Control+A" is handed to Playwright as is.
     */
    private McpToolExecutionResult executeKeypress(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String key = requireString(arguments, "key");
        session.page.keyboard().press(key);
        return successJson(Map.of("sessionId", session.id, "action", "keypress", "key", key));
    }

    /**
     * Only the first match, or the nth one when target has nth, receives the option; Playwright
     * matches the string against the option values and labels.
     */
    private McpToolExecutionResult executeSelect(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        Map<String, Object> target = requireMap(arguments, "target");
        String option = requireString(arguments, "option");
        Locator locator = resolveTarget(session.page, target, timeout(arguments)).first();
        locator.selectOption(option);
        return successJson(Map.of("sessionId", session.id, "action", "select", "option", option));
    }

    /**
     * Three forms: "text:Saved" waits for an element with the text Saved, "networkidle" waits for
     * the network to go quiet, and anything else is run as a JavaScript expression that Playwright
     * polls until it is truthy, for example "document.readyState === 'complete'". The "text:"
     * prefix is case-sensitive and must come first after trimming.
     */
    private McpToolExecutionResult executeWait(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String condition = requireString(arguments, "condition");
        int timeout = timeout(arguments);
        if (condition.startsWith("text:")) {
            String text = condition.substring("text:".length());
            session.page.getByText(text).first().waitFor(new Locator.WaitForOptions().setTimeout(timeout));
        } else if (condition.equals("networkidle")) {
            session.page.waitForLoadState(LoadState.NETWORKIDLE, new Page.WaitForLoadStateOptions().setTimeout(timeout));
        } else {
            session.page.waitForFunction(condition, null, new Page.WaitForFunctionOptions().setTimeout(timeout));
        }
        return successJson(Map.of("sessionId", session.id, "waitedFor", condition));
    }

    /**
     * target takes precedence when both are given. pattern is a plain substring test against the
     * body's textContent, not a regular expression, and reports only true or false.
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
        if (pattern != null) {
            String body = safeString(session.page.textContent("body"));
            return successJson(Map.of("sessionId", session.id, "matched", body.contains(pattern), "pattern", pattern));
        }
        throw new IllegalArgumentException("target oder pattern erforderlich");
    }

    /**
     * "text:..." counts matches at this moment without waiting. Any other condition is evaluated
     * as JavaScript, and only a real Boolean true passes, so a truthy result such as 1 or "yes"
     * counts as failed.
     */
    private McpToolExecutionResult executeAssert(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String condition = requireString(arguments, "condition");
        boolean passed;
        if (condition.startsWith("text:")) {
            String text = condition.substring("text:".length());
            passed = session.page.getByText(text).count() > 0;
        } else {
            Object value = session.page.evaluate(condition);
            passed = value instanceof Boolean b && b;
        }
        // A failed assertion returns an error result instead of throwing, so it is not logged; the
        // message is kept in lastFailure for EXPLAIN_FAILURE.
        if (!passed) {
            session.lastFailure = "Assertion fehlgeschlagen: " + condition;
            return McpToolExecutionResult.error(session.lastFailure);
        }
        return successJson(Map.of("sessionId", session.id, "asserted", condition, "passed", true));
    }

    private McpToolExecutionResult executeScreenshot(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String nameArg = optionalString(arguments, "name");
        // The epoch-millisecond suffix keeps repeated shots apart, for example
        // "login-1700000000000.png"; a missing name becomes "screenshot".
        String fileName = (nameArg == null ? "screenshot" : nameArg) + "-" + Instant.now().toEpochMilli() + ".png";

        Path directory = Paths.get(System.getProperty("java.io.tmpdir"), "set-plugin-gui-artifacts");
        // mkdirs only runs when the directory is missing, and it fails the call only if the
        // directory still cannot be created.
        if (!directory.toFile().exists() && !directory.toFile().mkdirs()) {
            throw new IllegalStateException("Artefaktverzeichnis konnte nicht erstellt werden: " + directory);
        }
        // Rejects names that would leave the artifact directory, such as "../x" or an absolute
        // path.
        Path path = resolveInDirectory(directory, fileName);
        session.page.screenshot(new Page.ScreenshotOptions().setPath(path));
        session.lastScreenshotPath = path.toString();
        return successJson(Map.of("sessionId", session.id, "path", path.toString()));
    }

    /**
     * Entries are oldest first, "> METHOD url" for requests and "< status url" for responses, with
     * at most 400 kept by trimLog.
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
     * Writes the context's storage state, such as cookies and local storage, to <name>.json in the
     * state directory shared with STATE_LOAD.
     */
    private McpToolExecutionResult executeStateSave(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String nameArg = requireString(arguments, "name");
        Path directory = Paths.get(System.getProperty("java.io.tmpdir"), "set-plugin-gui-state");
        if (!directory.toFile().exists() && !directory.toFile().mkdirs()) {
            throw new IllegalStateException("Artefaktverzeichnis konnte nicht erstellt werden: " + directory);
        }
        // The same containment check as screenshots, so a name like "../../x" is refused before
        // anything is written.
        Path statePath = resolveInDirectory(directory, nameArg + ".json");
        session.context.storageState(new BrowserContext.StorageStateOptions().setPath(statePath));
        return successJson(Map.of("sessionId", session.id, "statePath", statePath.toString()));
    }

    /**
     * Loads the file written by STATE_SAVE under the same name into a new browser context.
     */
    private McpToolExecutionResult executeStateLoad(Map<String, Object> arguments) {
        String nameArg = requireString(arguments, "name");
        String sessionId = optionalString(arguments, "sessionId");
        boolean headless = optionalBoolean(arguments, "headless", true);
        Path statePath = resolveInDirectory(
                Paths.get(System.getProperty("java.io.tmpdir"), "set-plugin-gui-state"), nameArg + ".json");
        // The state file is checked before any session is touched, so a missing file leaves an
        // old session running and creates no new one. With no sessionId, a fresh session is
        // created only to obtain an id; it is then closed and replaced.
        if (!statePath.toFile().isFile()) {
            throw new IllegalArgumentException("State-Datei nicht gefunden: " + statePath);
        }
        // The old session's browser is closed and a new GuiSession replaces it under the same id,
        // so its logs, lastFailure and lastScreenshotPath start empty. The new page starts blank
        // until OPEN navigates it.
        GuiSession session = sessionId == null ? createSession(headless) : requireSession(sessionId);
        session.close();
        PlaywrightBrowser runtime = createPlaywrightBrowser(headless);
        Playwright playwright = runtime.playwright();
        Browser browser = runtime.browser();
        BrowserContext context = browser.newContext(new Browser.NewContextOptions().setStorageStatePath(statePath));
        Page page = context.newPage();
        GuiSession loaded = new GuiSession(session.id, playwright, browser, context, page);
        attachLogging(loaded);
        SESSIONS.put(loaded.id, loaded);
        return successJson(Map.of("sessionId", loaded.id, "statePath", statePath.toString()));
    }

    /**
     * A missing id yields a success with closed false rather than an error, so repeating CLOSE
     * still succeeds.
     */
    private McpToolExecutionResult executeClose(Map<String, Object> arguments) {
        String sessionId = requireString(arguments, "sessionId");
        GuiSession session = SESSIONS.remove(sessionId);
        if (session == null) {
            return McpToolExecutionResult.success("{\"closed\":false,\"reason\":\"not_found\"}");
        }
        session.close();
        return successJson(Map.of("closed", true, "sessionId", sessionId));
    }

    /**
     * Text matches come first, up to max, each with its index and inner text. Then each ARIA role
     * gets one entry if elements with that role have an accessible name matching query, until max
     * is reached. Example: max 10 with 3 text hits leaves room for 7 role entries, each holding
     * its role's total count.
     */
    private McpToolExecutionResult executeFind(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        String query = requireString(arguments, "query");
        int max = optionalInt(arguments, "max", 10);
        List<Map<String, Object>> matches = new ArrayList<>();
        Locator byText = session.page.getByText(query, new Page.GetByTextOptions().setExact(false));
        int textCount = Math.min(byText.count(), max);
        for (int i = 0; i < textCount; i++) {
            Locator item = byText.nth(i);
            matches.add(Map.of(
                    "strategy", "text",
                    "index", i,
                    "snippet", safeString(item.innerText())
            ));
        }
        for (AriaRole role : AriaRole.values()) {
            if (matches.size() >= max) {
                break;
            }
            Locator byRole = session.page.getByRole(role, new Page.GetByRoleOptions().setName(query));
            if (byRole.count() > 0) {
                matches.add(Map.of(
                        "strategy", "role",
                        "role", role.name(),
                        "count", byRole.count()
                ));
            }
        }
        return successJson(Map.of("sessionId", session.id, "query", query, "matches", matches));
    }

    /**
     * The inline outline stays until the page is reloaded or navigated; no operation here removes
     * it.
     */
    private McpToolExecutionResult executeHighlight(Map<String, Object> arguments) {
        GuiSession session = requireSession(requireString(arguments, "sessionId"));
        Map<String, Object> target = requireMap(arguments, "target");
        Locator locator = resolveTarget(session.page, target, timeout(arguments)).first();
        locator.evaluate("el => { el.style.outline = '3px solid #ff5500'; el.style.outlineOffset = '2px'; }");
        return successJson(Map.of("sessionId", session.id, "highlighted", true));
    }

    /**
     * Both fields are empty strings until ASSERT fails or SCREENSHOT runs, and later successful
     * calls do not clear them.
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
     * Escape is pressed twice with 150 ms pauses, so two layers of overlays that close on Escape
     * can be dismissed. The reload then discards in-page state while the session, its id and its
     * logs stay.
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
     * The session is registered in SESSIONS before it is returned, so a caller that fails
     * afterwards must remove and close it, as executeOpen does.
     */
    private GuiSession createSession(boolean headless) {
        PlaywrightBrowser runtime = createPlaywrightBrowser(headless);
        Playwright playwright = runtime.playwright();
        Browser browser = runtime.browser();
        BrowserContext context = browser.newContext();
        Page page = context.newPage();
        GuiSession session = new GuiSession(UUID.randomUUID().toString(), playwright, browser, context, page);
        attachLogging(session);
        SESSIONS.put(session.id, session);
        return session;
    }

    /**
     * On a first start failure, one automatic Chromium install may run and the start is retried
     * once. If the retry also fails, the first failure is attached as suppressed. If an install
     * was already attempted earlier, the original failure is rethrown without a retry.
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
                secondFailure.addSuppressed(firstFailure);
                throw secondFailure;
            }
        }
    }

    /**
     * If Playwright starts but the launch fails, Playwright is closed before rethrowing so its
     * driver is not left running.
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
     * The lock keeps concurrent callers from installing at the same time. The flag is set before
     * the install runs, so a failed install is not retried and every later caller gets false.
     */
    private static boolean tryInstallChromiumBrowser(RuntimeException cause) {
        synchronized (DRIVER_INSTALL_LOCK) {
            if (browserInstallAttempted) {
                return false;
            }
            browserInstallAttempted = true;
            LOG.warn("Playwright-Start fehlgeschlagen, installiere Chromium automatisch.", cause);
            try {
                // Runs the driver's "install chromium" itself: the CLI's main ends with System.exit,
                // which would end the whole IDE.
                withPluginContextClassLoader(() -> {
                    // The driver's process builder gets "install chromium" appended. inheritIO
                    // sends its output to this process's console, and waitFor blocks the calling
                    // thread until the install ends.
                    ProcessBuilder install = Driver.ensureDriverInstalled(Map.of(), false).createProcessBuilder();
                    install.command().addAll(List.of("install", "chromium"));
                    // A non-zero exit code is turned into an exception, which the catch below logs
                    // before returning false.
                    if (install.inheritIO().start().waitFor() != 0) {
                        throw new IllegalStateException("playwright install chromium fehlgeschlagen");
                    }
                    return null;
                });
                LOG.info("Playwright Chromium-Installation erfolgreich.");
                return true;
            } catch (Exception installException) {
                LOG.warn("Automatische Playwright-Installation fehlgeschlagen.", installException);
                return false;
            }
        }
    }

    private static void closeQuietly(Playwright playwright) {
        try {
            playwright.close();
        } catch (RuntimeException ignored) {
            // best effort cleanup
        }
    }

    /**
     * Sets the context class loader to the one that loaded this class for the duration of the call
     * and restores the previous loader in finally, even on failure. Checked exceptions are wrapped
     * in RuntimeException, and runtime exceptions pass unchanged.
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
     * Lets the install lambda throw checked exceptions from Process.start and waitFor.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    /**
     * Console lines look like "[error] message", requests like "> GET url" and responses like "<
     * 200 url". Each addition trims its list to the newest 400 entries.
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
     * Both paths are normalized before comparing. With base /tmp/d, "a.png" gives /tmp/d/a.png;
     * "../a.png" normalizes to /tmp/a.png and is rejected, and "." resolves to the base itself and
     * is rejected too.
     */
    private static Path resolveInDirectory(Path directory, String fileName) {
        Path base = directory.toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IllegalArgumentException("Ungültiger Dateiname: " + fileName);
        }
        return resolved;
    }

    /**
     * Drops the oldest entries from the front, so 401 entries lose index 0 and keep the last 400.
     */
    private static void trimLog(List<String> entries) {
        if (entries.size() > 400) {
            entries.subList(0, entries.size() - 400).clear();
        }
    }

    private static List<Map<String, Object>> snapshotElements(Page page, int max) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Listed in this fixed order, so buttons fill the result before links, and headings come
        // last when max runs out.
        List<String> roles = List.of("button", "link", "textbox", "combobox", "checkbox", "radio", "menuitem", "tab", "heading");
        for (String role : roles) {
            if (result.size() >= max) {
                break;
            }
            // Matches explicit role attributes and implicit roles, such as a plain button element.
            Locator locator = page.getByRole(parseRole(role));
            long count = locator.count();
            // index is the position among all matches for this role, blank ones included, so it
            // lines up with nth on a role target. The max limit spans all roles, which fill up
            // in list order, and a max of 0 returns an empty list.
            for (int i = 0; i < count && result.size() < max; i++) {
                Locator item = locator.nth(i);
                String text = safeString(item.innerText());
                if (!text.isBlank()) {
                    result.add(Map.of("role", role, "text", text, "index", i));
                }
            }
        }
        return result;
    }

    /**
     * Only the first selector key present is used, in the order role (with optional name), label,
     * text, placeholder, css, xpath, and the rest are ignored. Example: {label:"Email", css:"#x"}
     * uses the label. Label, text and placeholder match non-exactly. nth is applied after the
     * wait, which only covers the first match, so an nth beyond the match count fails later in the
     * calling action. A negative nth returns the whole locator.
     */
    private Locator resolveTarget(Page page, Map<String, Object> target, int timeoutMs) {
        String role = optionalString(target, "role");
        String nameValue = optionalString(target, "name");
        String label = optionalString(target, "label");
        String text = optionalString(target, "text");
        String placeholder = optionalString(target, "placeholder");
        String css = optionalString(target, "css");
        String xpath = optionalString(target, "xpath");
        // nth goes through optionalInt, so the string "-1" is ignored as null while the number -1
        // reaches the nth >= 0 check.
        Integer nth = optionalInt(target, "nth", null);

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

        // Waits up to timeoutMs for a first match, so an element rendered shortly after the page
        // loaded is still found.
        try {
            // ATTACHED means present in the DOM, not necessarily visible or enabled.
            locator.first().waitFor(new Locator.WaitForOptions()
                    .setState(WaitForSelectorState.ATTACHED).setTimeout(timeoutMs));
        } catch (TimeoutError notFound) {
            throw new IllegalStateException("Kein GUI-Element gefunden für target=" + target);
        }
        if (nth != null && nth >= 0) {
            return locator.nth(nth);
        }
        return locator;
    }

    /**
     * Trims, uppercases and turns hyphens into underscores before comparing with the enum names,
     * so " button " gives BUTTON. Unknown names return null, which resolveTarget turns into an
     * argument error.
     */
    private static AriaRole parseRole(String role) {
        String normalized = role.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (AriaRole value : AriaRole.values()) {
            if (value.name().equals(normalized)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Callers pass only non-null ids, from requireString or after a null check.
     */
    private GuiSession requireSession(String sessionId) {
        GuiSession session = SESSIONS.get(sessionId);
        if (session == null) {
            throw new IllegalArgumentException("Unbekannte GUI-Session: " + sessionId);
        }
        return session;
    }

    /**
     * A string such as "5000" is accepted too, through optionalInt's string branch.
     */
    private static int timeout(Map<String, Object> arguments) {
        return optionalInt(arguments, "timeoutMs", DEFAULT_TIMEOUT_MS);
    }

    /**
     * A case-insensitive substring test, so "Reset filters" and "Dropdown" are also blocked, while
     * a button without text passes.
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
     * Trims the value; a blank string or a non-string value counts as missing.
     */
    private static String requireString(Map<String, Object> map, String key) {
        String value = optionalString(map, key);
        if (value == null) {
            throw new IllegalArgumentException("Pflichtparameter fehlt: " + key);
        }
        return value;
    }

    /**
     * Copies the map with keys turned into strings, so a numeric key 1 becomes "1"; values are not
     * copied.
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
     * Returns null when the key is absent or not a map, which lets EXTRACT fall through to
     * pattern.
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
     * A non-string value such as the number 42 counts as absent, and a blank string becomes null.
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
     * Numbers are truncated by intValue, so 2.9 gives 2. A string must start with a digit: "500 "
     * gives 500, while " 500", "-5" and "12x" give the default.
     */
    private static Integer optionalInt(Map<String, Object> map, String key, Integer defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number number) {
            return number.intValue();
        }
        if (value instanceof String text && (StringUtil.isNotEmpty(text) && StringUtil.isDecimalDigit(text.charAt(0)))) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException ignored) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Only real Booleans count; the string "true" falls back to the default.
     */
    private static boolean optionalBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value instanceof Boolean b) {
            return b;
        }
        return defaultValue;
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Swallows a failing title read and returns an empty string, so OPEN still reports its session
     * id.
     */
    private static String safePageTitle(Page page) {
        try {
            return safeString(page.title());
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Joins at most four levels of the cause chain. Example: an IllegalStateException "x" with no
     * cause gives "IllegalStateException: x"; a wrapped cause adds " | Ursache: " and its own type
     * and message.
     */
    private static String safeMessage(Throwable throwable) {
        if (throwable == null) {
            return "<ohne Details>";
        }
        List<String> parts = new ArrayList<>();
        Throwable current = throwable;
        int depth = 0;
        while (current != null && depth < 4) {
            String type = current.getClass().getSimpleName();
            String message = current.getMessage();
            if (message == null || message.isBlank()) {
                parts.add(type);
            } else {
                parts.add(type + ": " + message);
            }
            current = current.getCause();
            depth++;
        }
        return String.join(" | Ursache: ", parts);
    }

    /**
     * Field order follows the given map; for the Map.of maps used by the handlers, that iteration
     * order is unspecified.
     */
    private static McpToolExecutionResult successJson(Map<String, Object> map) {
        return McpToolExecutionResult.success(toJson(map));
    }

    /**
     * Recurses through nested maps and lists, such as a click's target map. Any other type, for
     * example an Instant, is written as a quoted toString.
     */
    private static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof String text) {
            return "\"" + escapeJson(text) + "\"";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof Map<?, ?> map) {
            List<String> fields = new ArrayList<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                fields.add("\"" + escapeJson(String.valueOf(entry.getKey())) + "\":" + toJson(entry.getValue()));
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
        return "\"" + escapeJson(String.valueOf(value)) + "\"";
    }

    static String escapeJson(String value) {
        StringBuilder builder = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            switch (current) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\b' -> builder.append("\\b");
                case '\f' -> builder.append("\\f");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> {
                    if (current < 0x20) {
                        builder.append(String.format("\\u%04x", (int) current));
                    } else {
                        builder.append(current);
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Each session has its own Playwright and browser, so sessions share no cookies or pages. The
     * two log lists are filled by the page listeners from attachLogging.
     */
    private static final class GuiSession {
        private final String id;
        private final Playwright playwright;
        private final Browser browser;
        private final BrowserContext context;
        private final Page page;
        private final List<String> networkLog = new ArrayList<>();
        private final List<String> consoleLog = new ArrayList<>();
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
         * Closes from the innermost object outward: context, then browser, then Playwright. Each
         * step has its own try, so one failure does not stop the rest. The session is not removed
         * from SESSIONS here.
         */
        private void close() {
            try {
                context.close();
            } catch (RuntimeException ignored) {
                // best effort cleanup
            }
            try {
                browser.close();
            } catch (RuntimeException ignored) {
                // best effort cleanup
            }
            try {
                playwright.close();
            } catch (RuntimeException ignored) {
                // best effort cleanup
            }
        }
    }

    /**
     * Returns both objects from startup so that a session can later close the browser and its
     * Playwright together.
     */
    private record PlaywrightBrowser(Playwright playwright, Browser browser) {
    }
}
