/*
 * Host example, a stand-in for the IDE (a host program that can't be had here): it does the IDE's
 * part for this plugin and no more. It reads META-INF/plugin.xml, creates the registered services
 * (and @Service classes on demand) with their state kept in a config folder, opens one project
 * folder and runs the registered project activities, serves the registered MCP toolsets as MCP
 * JSON-RPC over HTTP on loopback, and shows the registered settings pages when a display is there.
 *
 * Start: java -cp 'target/set-plugin-<version>.jar:target/lib/*' idehost.IdeHost PROJECT_DIR [--config DIR] [--port N]
 */
package idehost;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.formdev.flatlaf.FlatLightLaf;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.mcpserver.McpToolCallResult;
import com.intellij.mcpserver.McpToolCallResultContent;
import com.intellij.mcpserver.annotations.McpDescription;
import com.intellij.mcpserver.annotations.McpTool;
import com.intellij.mcpserver.impl.McpServerService;
import com.intellij.mcpserver.impl.util.network.McpServerConnectionAddressProvider;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.ProjectActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilderFactory;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class IdeHost implements Application {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final ObjectMapper STATE_JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Path configDir;
    private final Element plugin;
    private final List<String> registeredServices = new ArrayList<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, ToolMethod> tools = new LinkedHashMap<>();
    private final MutableStateFlow<String> serverState = StateFlowKt.MutableStateFlow(null);
    private final HttpServer httpServer;
    private final String streamUrl;
    private final Project project;

    private record ToolMethod(Object toolset, Method method) {
    }

    /** A registered settings page; the tree shows its display name. */
    private record SettingsPage(String displayName, String instance) {
        @Override
        public String toString() {
            return displayName;
        }
    }

    private IdeHost(Path projectDir, Path configDir, int port) throws Exception {
        this.configDir = Files.createDirectories(configDir);
        try (InputStream in = IdeHost.class.getResourceAsStream("/META-INF/plugin.xml")) {
            plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        for (Element service : elements("applicationService")) {
            registeredServices.add(service.getAttribute("serviceImplementation"));
        }
        Path basePath = projectDir.toAbsolutePath().normalize();
        project = new Project() {
            @Override
            public String getName() {
                return basePath.getFileName().toString();
            }

            @Override
            public String getBasePath() {
                return basePath.toString();
            }

            @Override
            public boolean isDisposed() {
                // Always false here, even after stop, so code that checks for a disposed project
                // never sees one.
                return false;
            }
        };
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.createContext("/stream", this::handleMcp);
        streamUrl = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/stream";
        services.put(ProjectManager.class, new ProjectManager() {
            @Override
            public Project[] getOpenProjects() {
                // Always exactly the one project folder given on the command line, whereas the IDE
                // can have any number of projects open, including none.
                return new Project[]{project};
            }
        });
        services.put(PasswordSafe.class, new FilePasswordSafe(configDir.resolve("passwords.json")));
        services.put(McpServerService.class, new McpServerService(GlobalScope.INSTANCE, serverState));
        services.put(McpServerConnectionAddressProvider.class, new McpServerConnectionAddressProvider() {
            @Override
            public String getServerStreamUrl() {
                // Gives null until start has set serverState, so a caller asking during
                // construction or before start gets no address.
                return serverState.getValue();
            }
        });
    }

    /** Starts the host: the application, the MCP server and the opened project with its activities. */
    public static IdeHost start(Path projectDir, Path configDir, int port) throws Exception {
        IdeHost host = new IdeHost(projectDir, configDir, port);
        ApplicationManager.setApplication(host);
        for (Element toolset : host.elements("mcpToolset")) {
            Object instance = instantiate(Class.forName(toolset.getAttribute("implementation")));
            for (Method method : instance.getClass().getMethods()) {
                McpTool tool = method.getAnnotation(McpTool.class);
                if (tool != null) {
                    host.tools.put(tool.name(), new ToolMethod(instance, method));
                }
            }
        }
        host.httpServer.start();
        host.serverState.setValue(host.streamUrl);
        // Each activity's execute is called directly on the starting thread with an empty
        // coroutine context, and whatever result reaches resumeWith is dropped; the IDE instead
        // runs project activities inside its own coroutines after the project opens.
        for (Element activity : host.elements("postStartupActivity")) {
            ((ProjectActivity) instantiate(Class.forName(activity.getAttribute("implementation"))))
                    .execute(host.project, new Continuation<>() {
                        @Override
                        public CoroutineContext getContext() {
                            return EmptyCoroutineContext.INSTANCE;
                        }

                        @Override
                        public void resumeWith(Object result) {
                        }
                    });
        }
        Runtime.getRuntime().addShutdownHook(new Thread(host::saveStates));
        return host;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: idehost.IdeHost PROJECT_DIR [--config DIR] [--port N]");
            System.exit(2);
        }
        Path configDir = Path.of(System.getProperty("user.home"), ".set-plugin-host", "config");
        int port = 0;
        for (int i = 1; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--config" -> configDir = Path.of(args[i + 1]);
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        IdeHost host = start(Path.of(args[0]), configDir, port);
        System.out.println("MCP server: " + host.streamUrl);
        if (!GraphicsEnvironment.isHeadless()) {
            FlatLightLaf.setup();
            SwingUtilities.invokeLater(host::showSettings);
        }
    }

    public String streamUrl() {
        return streamUrl;
    }

    public void stop() {
        httpServer.stop(0);
        saveStates();
        ApplicationManager.setApplication(null);
    }

    // ----- Application -----

    @Override
    public synchronized <T> T getService(Class<T> type) {
        Object service = services.get(type);
        // Only classes listed as applicationService in plugin.xml or annotated @Service are
        // created, always through a no-argument constructor; the IDE can also pass constructor
        // arguments such as a CoroutineScope. Any other type yields null.
        if (service == null && (registeredServices.contains(type.getName()) || type.isAnnotationPresent(Service.class))) {
            service = instantiate(type);
            loadState(service);
            services.put(type, service);
        }
        return type.cast(service);
    }

    @Override
    public boolean isHeadlessEnvironment() {
        return GraphicsEnvironment.isHeadless();
    }

    @Override
    public boolean isUnitTestMode() {
        // Fixed at false, so code that branches on unit test mode takes the non-test path here
        // even when run from tests.
        return false;
    }

    @Override
    public boolean isDisposed() {
        // Always false, also after stop has cleared the application.
        return false;
    }

    @Override
    public void invokeAndWait(Runnable runnable, ModalityState modalityState) {
        // modalityState is ignored: the runnable simply runs on the Swing event thread, unlike the
        // IDE, which waits until the given modality state allows it.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException(exception.getCause());
        }
    }

    // ----- component state, one JSON file per @Storage -----

    private Path stateFile(Object component) {
        State state = component.getClass().getAnnotation(State.class);
        // Only the first @Storage entry is used, and the file is JSON named after its value,
        // whereas the IDE writes XML. STATE_JSON reads and writes public fields only; getters and
        // setters are not used.
        return component instanceof PersistentStateComponent<?> && state != null
                ? configDir.resolve(state.storages()[0].value() + ".json")
                : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadState(Object component) {
        Path file = stateFile(component);
        if (file == null) {
            return;
        }
        PersistentStateComponent stateComponent = (PersistentStateComponent) component;
        if (!Files.exists(file)) {
            stateComponent.noStateLoaded();
            return;
        }
        try {
            stateComponent.loadState(STATE_JSON.readValue(file.toFile(), stateComponent.getState().getClass()));
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read " + file, exception);
        }
    }

    /**
     * State reaches disk only when this runs: from the shutdown hook, stop, Apply, and closing the
     * settings window. There is no periodic saving as in the IDE.
     */
    public synchronized void saveStates() {
        for (Object component : services.values()) {
            Path file = stateFile(component);
            if (file != null) {
                try {
                    STATE_JSON.writerWithDefaultPrettyPrinter()
                            .writeValue(file.toFile(), ((PersistentStateComponent<?>) component).getState());
                } catch (IOException exception) {
                    System.err.println("Cannot save " + file + ": " + exception.getMessage());
                }
            }
        }
    }

    // ----- MCP JSON-RPC over HTTP -----

    private void handleMcp(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            JsonNode request = JSON.readTree(exchange.getRequestBody());
            if (!request.has("id")) {
                exchange.sendResponseHeaders(202, -1);
                return;
            }
            ObjectNode response = JSON.createObjectNode().put("jsonrpc", "2.0").set("id", request.get("id"));
            JsonNode params = request.path("params");
            switch (request.path("method").asText()) {
                // The client's protocolVersion is echoed back unchecked, with a fixed default when
                // absent, whereas an MCP server is meant to answer with a version it supports.
                case "initialize" -> response.putObject("result")
                        .put("protocolVersion", params.path("protocolVersion").asText("2025-03-26"))
                        .<ObjectNode>set("capabilities", JSON.createObjectNode().set("tools", JSON.createObjectNode()))
                        .putObject("serverInfo").put("name", "ide-host").put("version", "1");
                case "ping" -> response.putObject("result");
                case "tools/list" -> response.putObject("result").set("tools", listTools());
                case "tools/call" -> response.set("result", callTool(params.path("name").asText(), params.path("arguments")));
                default -> response.putObject("error").put("code", -32601).put("message", "Method not found");
            }
            byte[] body = JSON.writeValueAsBytes(response);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private ArrayNode listTools() {
        ArrayNode list = JSON.createArrayNode();
        tools.forEach((name, tool) -> {
            ObjectNode entry = list.addObject().put("name", name);
            McpDescription description = tool.method().getAnnotation(McpDescription.class);
            entry.put("description", description == null ? "" : description.description());
            ObjectNode schema = entry.putObject("inputSchema").put("type", "object");
            ObjectNode properties = schema.putObject("properties");
            ArrayNode required = schema.putArray("required");
            for (Parameter parameter : tool.method().getParameters()) {
                ObjectNode property = schemaOf(parameter.getParameterizedType());
                McpDescription parameterDescription = parameter.getAnnotation(McpDescription.class);
                if (parameterDescription != null) {
                    property.put("description", parameterDescription.description());
                }
                properties.set(parameter.getName(), property);
                if (parameter.getType().isPrimitive()) {
                    required.add(parameter.getName());
                }
            }
        });
        return list;
    }

    private static ObjectNode schemaOf(Type type) {
        ObjectNode schema = JSON.createObjectNode();
        Class<?> raw = type instanceof ParameterizedType parameterized ? (Class<?>) parameterized.getRawType() : (Class<?>) type;
        if (List.class.isAssignableFrom(raw)) {
            schema.put("type", "array").set("items", schemaOf(((ParameterizedType) type).getActualTypeArguments()[0]));
        } else if (Map.class.isAssignableFrom(raw)) {
            schema.put("type", "object");
        } else if (raw == Integer.class || raw == int.class || raw == Long.class || raw == long.class) {
            schema.put("type", "integer");
        } else if (Number.class.isAssignableFrom(raw) || raw == double.class) {
            schema.put("type", "number");
        } else if (raw == Boolean.class || raw == boolean.class) {
            schema.put("type", "boolean");
        } else {
            schema.put("type", "string");
        }
        return schema;
    }

    private ObjectNode callTool(String name, JsonNode arguments) {
        ToolMethod tool = tools.get(name);
        if (tool == null) {
            return textResult("Unknown tool: " + name, true);
        }
        Parameter[] parameters = tool.method().getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            JsonNode value = arguments.get(parameters[i].getName());
            values[i] = value == null || value.isNull()
                    ? (parameters[i].getType() == boolean.class ? false : null)
                    : JSON.convertValue(value, JSON.constructType(parameters[i].getParameterizedType()));
        }
        try {
            McpToolCallResult result = (McpToolCallResult) tool.method().invoke(tool.toolset(), values);
            StringBuilder text = new StringBuilder();
            for (McpToolCallResultContent content : result.content()) {
                if (content instanceof McpToolCallResultContent.Text part) {
                    text.append(part.text());
                }
            }
            return textResult(text.toString(), result.isError());
        } catch (ReflectiveOperationException | RuntimeException exception) {
            Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
            return textResult(String.valueOf(cause), true);
        }
    }

    private static ObjectNode textResult(String text, boolean isError) {
        ObjectNode result = JSON.createObjectNode();
        result.putArray("content").addObject().put("type", "text").put("text", text);
        return result.put("isError", isError);
    }

    // ----- settings window -----

    private void showSettings() {
        JFrame frame = new JFrame("Settings");
        JPanel cards = new JPanel(new CardLayout());
        Map<String, Configurable> shown = new LinkedHashMap<>();
        Map<String, DefaultMutableTreeNode> nodes = new LinkedHashMap<>();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Settings");
        for (Element page : elements("applicationConfigurable")) {
            nodes.put(page.getAttribute("id"), new DefaultMutableTreeNode(
                    new SettingsPage(page.getAttribute("displayName"), page.getAttribute("instance"))));
        }
        for (Element page : elements("applicationConfigurable")) {
            // A parentId naming a built-in IDE settings group, which this host lacks, falls back
            // to root, so that page appears at the top level instead of under its group.
            nodes.getOrDefault(page.getAttribute("parentId"), root).add(nodes.get(page.getAttribute("id")));
        }
        JTree tree = new JTree(root);
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
        tree.addTreeSelectionListener(event -> {
            if (!(((DefaultMutableTreeNode) event.getPath().getLastPathComponent()).getUserObject()
                    instanceof SettingsPage page)) {
                return;
            }
            if (!shown.containsKey(page.instance())) {
                try {
                    Configurable configurable = (Configurable) instantiate(Class.forName(page.instance()));
                    cards.add(configurable.createComponent(), page.instance());
                    configurable.reset();
                    shown.put(page.instance(), configurable);
                } catch (ClassNotFoundException exception) {
                    throw new IllegalStateException(exception);
                }
            }
            ((CardLayout) cards.getLayout()).show(cards, page.instance());
        });
        JButton apply = new JButton("Apply");
        apply.addActionListener(event -> {
            for (Configurable configurable : shown.values()) {
                try {
                    if (configurable.isModified()) {
                        configurable.apply();
                    }
                } catch (ConfigurationException exception) {
                    JOptionPane.showMessageDialog(frame, exception.getMessage(), configurable.getDisplayName(),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
            saveStates();
        });
        JButton reset = new JButton("Reset");
        reset.addActionListener(event -> shown.values().forEach(Configurable::reset));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(reset);
        buttons.add(apply);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), cards);
        split.setDividerLocation(220);
        frame.add(split, BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent event) {
                shown.values().forEach(Configurable::disposeUIResources);
                saveStates();
            }
        });
        frame.setSize(1100, 800);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        if (tree.getRowCount() > 1) {
            // Row 0 is the root node, so row 1 selects the first page and makes the selection
            // listener build and show it.
            tree.setSelectionRow(1);
        }
    }

    // ----- helpers -----

    private List<Element> elements(String tag) {
        NodeList list = plugin.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            result.add((Element) list.item(i));
        }
        return result;
    }

    private static Object instantiate(Class<?> type) {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Cannot create " + type.getName(), exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot create " + type.getName(), exception);
        }
    }

    /** PasswordSafe kept as a plain JSON file in the host config folder (not encrypted). */
    private static final class FilePasswordSafe extends PasswordSafe {
        private final Path file;

        FilePasswordSafe(Path file) {
            this.file = file;
        }

        @Override
        public synchronized Credentials get(CredentialAttributes attributes) {
            JsonNode entry = read().get(attributes.serviceName());
            return entry == null ? null : new Credentials(entry.path("user").asText(), entry.path("password").asText());
        }

        @Override
        public synchronized void set(CredentialAttributes attributes, Credentials credentials) {
            ObjectNode all = read();
            if (credentials == null) {
                all.remove(attributes.serviceName());
            } else {
                all.putObject(attributes.serviceName())
                        .put("user", credentials.userName())
                        .put("password", credentials.getPasswordAsString());
            }
            try {
                JSON.writeValue(file.toFile(), all);
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot write " + file, exception);
            }
        }

        private ObjectNode read() {
            try {
                return Files.exists(file) ? (ObjectNode) JSON.readTree(file.toFile()) : JSON.createObjectNode();
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot read " + file, exception);
            }
        }
    }
}
