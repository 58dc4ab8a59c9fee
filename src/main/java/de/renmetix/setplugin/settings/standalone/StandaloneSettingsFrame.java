/*
 * Builds a Swing window that edits persisted application settings and controls a local HTTP server
 * through StandaloneMcpHttpServerController. The constructor wires a navigation list to a
 * CardLayout holding two scrollable pages. It then calls reset to fill every field from the
 * storage backend, and initializeServerOnStartup to start the server when the stored autoStart
 * flag is set. Edits live only in the Swing components until apply, start or restart turns them
 * into settings objects and saves them; start and restart also pass host and port to the
 * controller. The status labels are recomputed from the controller's active config after each
 * action, and disposing the frame stops the server.
 */
package de.renmetix.setplugin.settings.standalone;

import de.renmetix.setplugin.mcp.StandaloneMcpHttpServerController;
import de.renmetix.setplugin.mcp.StandaloneMcpToolManager;
import de.renmetix.setplugin.settings.common.AppSettingsComponent;
import de.renmetix.setplugin.settings.common.AppSettingsSnapshot;
import de.renmetix.setplugin.settings.common.AppSettingsUiOptions;
import de.renmetix.setplugin.settings.common.ApplicationEnvironment;
import de.renmetix.setplugin.settings.common.ApplicationEnvironmentProvider;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

/**
 * Swing settings frame for the standalone MCP server.
 * Displays server configuration (host, port), integration actions,
 * startup options, and log access.
 */
public final class StandaloneSettingsFrame extends JFrame {
    /**
     * Card keys for the two pages. showPage maps navigation index 1 to the server page and every
     * other index to the settings page.
     */
    private static final String PAGE_PLUGIN_SETTINGS = "plugin-settings";
    private static final String PAGE_MCP_SERVER = "mcp-server";

    private final StandaloneMcpHttpServerController serverController;
    /**
     * Obtained in the constructor by casting the environment's backend, so construction throws
     * ClassCastException if the environment supplies a different backend type.
     */
    private final StandaloneAppSettingsStorageBackend storageBackend;
    private final StandaloneMcpToolManager toolManager;
    private final AppSettingsComponent settingsComponent;

    private final JTextField serverHostField = new JTextField(20);
    /**
     * Defaults to 8642 and is limited to 1..65535 in steps of 1. Because the model holds Integers,
     * the casts that read its value hold.
     */
    private final JSpinner serverPortSpinner = new JSpinner(new SpinnerNumberModel(8642, 1, 65535, 1));
    private final JCheckBox serverAutoStart = new JCheckBox("MCP-Server beim Start automatisch starten");
    private final JLabel serverStatusLabel = new JLabel("Unbekannt");
    private final JLabel serverEndpointLabel = new JLabel("-");
    /**
     * Filled once by createToolsPanel and keyed by tool name. LinkedHashMap keeps the tool
     * manager's order, both when loading disabled tools into the boxes and when collecting them
     * back.
     */
    private final Map<String, JCheckBox> toolCheckboxes = new LinkedHashMap<>();
    /**
     * Token as last loaded or saved. apply compares the field against it, so the token is written
     * only when its text actually changed.
     */
    private String storedYouTrackApiToken = "";

    public StandaloneSettingsFrame(
            StandaloneMcpHttpServerController serverController,
            StandaloneMcpToolManager toolManager
    ) {
        super("SET Plugin MCP Server");
        this.serverController = serverController;
        this.toolManager = toolManager;
        ((JSpinner.NumberEditor) serverPortSpinner.getEditor()).getTextField().setColumns(5);
        ApplicationEnvironment environment = ApplicationEnvironmentProvider.get();
        this.storageBackend = (StandaloneAppSettingsStorageBackend) environment.getSettingsStorageBackend();
        this.settingsComponent = new AppSettingsComponent(new AppSettingsUiOptions(environment));

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        JPanel pagePanel = new JPanel(new CardLayout());
        // Page names must match the constants that showPage passes to CardLayout.show, otherwise
        // switching pages does nothing.
        pagePanel.add(createPageScrollPane(settingsComponent.getPanel()), PAGE_PLUGIN_SETTINGS);
        pagePanel.add(createPageScrollPane(createServerPanel()), PAGE_MCP_SERVER);

        JList<String> navigationList = createNavigationList(pagePanel);
        JSplitPane topSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        topSplitPane.setLeftComponent(navigationList);
        topSplitPane.setRightComponent(pagePanel);
        // 22% of any extra width goes to the navigation side; the divider itself starts at 220
        // pixels.
        topSplitPane.setResizeWeight(0.22);
        topSplitPane.setDividerLocation(220);

        add(topSplitPane, BorderLayout.CENTER);
        add(createButtonRow(), BorderLayout.SOUTH);
        setSize(1024, 800);
        setMinimumSize(new Dimension(760, 520));
        // Index 0 matches the list's initial selection, so the shown card and the highlighted
        // entry agree from the start.
        showPage(pagePanel, 0);
        // reset must follow createServerPanel, because loadServerSettingsIntoUi walks
        // toolCheckboxes, which createToolsPanel fills. initializeServerOnStartup comes last so
        // that its refreshServerStatus reflects any auto-start.
        reset();
        initializeServerOnStartup();
    }

    private static void showPage(JPanel pagePanel, int selectedIndex) {
        CardLayout layout = (CardLayout) pagePanel.getLayout();
        // When the selection is cleared, getSelectedIndex returns -1, which falls through to the
        // settings page.
        if (selectedIndex == 1) {
            layout.show(pagePanel, PAGE_MCP_SERVER);
            return;
        }
        layout.show(pagePanel, PAGE_PLUGIN_SETTINGS);
    }

    private static JList<String> createNavigationList(JPanel pagePanel) {
        JList<String> navigationList = new JList<>(new String[]{"Plugin-Einstellungen", "MCP-Server"});
        navigationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        navigationList.setSelectedIndex(0);
        navigationList.setBorder(BorderFactory.createEmptyBorder(8, 6, 8, 6));
        navigationList.addListSelectionListener(event -> {
            // Ignores the intermediate events fired while the user drags through the list, so the
            // card switches only once, on the final selection.
            if (event.getValueIsAdjusting()) {
                return;
            }
            showPage(pagePanel, navigationList.getSelectedIndex());
        });
        return navigationList;
    }

    private static JScrollPane createPageScrollPane(Component view) {
        JScrollPane scrollPane = new JScrollPane(view);
        // Sets a 16-pixel step per wheel notch or arrow click; the default step is much smaller on
        // tall pages.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        return scrollPane;
    }

    private JPanel createButtonRow() {
        JButton resetButton = new JButton("Zurücksetzen");
        JButton applyButton = new JButton("Übernehmen");
        resetButton.addActionListener(event -> reset());
        applyButton.addActionListener(event -> apply());
        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        row.add(resetButton);
        row.add(applyButton);
        return row;
    }

    private void reset() {
        try {
            // Discards unsaved edits by reloading everything from storage. If a load throws, a
            // dialog shows the message, and fields set before the failing call keep their new
            // values.
            AppSettingsSnapshot settings = storageBackend.loadSettings();
            storedYouTrackApiToken = storageBackend.loadYouTrackApiToken();
            settingsComponent.setYouTrackUrlText(settings.youTrackUrl);
            settingsComponent.setYouTrackApiTokenText(storedYouTrackApiToken);
            settingsComponent.setNodeExecutablePathText(settings.nodeExecutablePath);
            settingsComponent.setKnowledgeBaseDirectoriesText(settings.knowledgeBaseDirectories);
            settingsComponent.setKnowledgeIndexCooldownMinutes(settings.knowledgeIndexCooldownMinutes);
            settingsComponent.setAllowedReadPathsText(settings.allowedReadPaths);
            settingsComponent.setDeniedReadPathsText(settings.deniedReadPaths);
            loadServerSettingsIntoUi();
            refreshServerStatus();
        } catch (IOException | RuntimeException exception) {
            showRuntimeError(exception);
        }
    }

    private void apply() {
        // Builds a fresh snapshot from the form. The API token is not part of the snapshot and is
        // handled separately below.
        AppSettingsSnapshot settings = new AppSettingsSnapshot();
        settings.youTrackUrl = settingsComponent.getYouTrackUrlText();
        settings.nodeExecutablePath = settingsComponent.getNodeExecutablePathText();
        settings.knowledgeBaseDirectories = settingsComponent.getKnowledgeBaseDirectoriesText();
        settings.knowledgeIndexCooldownMinutes = settingsComponent.getKnowledgeIndexCooldownMinutes();
        settings.allowedReadPaths = settingsComponent.getAllowedReadPathsText();
        settings.deniedReadPaths = settingsComponent.getDeniedReadPathsText();

        try {
            // General settings are saved first. createServerSettingsFromUi then throws
            // IllegalArgumentException for a blank host, which the second catch turns into a
            // dialog. Saving does not restart a running server; the new host and port are used on
            // the next start or restart.
            storageBackend.saveSettings(settings);
            storageBackend.saveMcpServerSettings(createServerSettingsFromUi());
            String token = settingsComponent.getYouTrackApiTokenText();
            // Example: if the stored token and the field both read the same text, nothing is
            // written; after any edit, the token is saved and becomes the new comparison value.
            if (!token.equals(storedYouTrackApiToken)) {
                storageBackend.saveYouTrackApiToken(token);
                storedYouTrackApiToken = token;
            }
            refreshServerStatus();
        } catch (IOException exception) {
            showError(exception);
        } catch (IllegalArgumentException exception) {
            showRuntimeError(exception);
        }
    }

    private void showError(IOException exception) {
        JOptionPane.showMessageDialog(
                this,
                exception.getMessage(),
                "SET Plugin MCP Server",
                JOptionPane.ERROR_MESSAGE
        );
    }

    private JComponent createServerPanel() {
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Server", createServerSettingsPanel());
        tabs.addTab("Integrationen", createIntegrationsPanel());
        tabs.addTab("Tools", createToolsPanel());
        return tabs;
    }

    private JPanel createServerSettingsPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;

        // Row 0: Host
        c.gridx = 0; c.gridy = 0;
        // Columns: label 0, host field 1 (weightx 1.0, so it takes all extra width), port label 2,
        // spinner 3.
        fields.add(new JLabel("Host:"), c);
        c.gridx = 1; c.weightx = 1.0;
        fields.add(serverHostField, c);

        // Row 0 cont.: Port
        c.gridx = 2; c.weightx = 0.0;
        fields.add(new JLabel("Port:"), c);
        // ipadx widens the spinner by 24 pixels. It is reset right after, because GridBagLayout
        // copies the constraints on each add, and the reused object would otherwise pad every
        // later cell too.
        c.gridx = 3; c.ipadx = 24;
        fields.add(serverPortSpinner, c);
        c.ipadx = 0;

        // Row 1: Auto-Start
        c.gridx = 0; c.gridy = 1; c.gridwidth = 4;
        // gridwidth 4 spans all four columns so the checkbox gets the full row.
        fields.add(serverAutoStart, c);

        // Row 2: Status
        c.gridy = 2; c.gridwidth = 1;
        // gridx is still 0 from the previous row; only gridwidth needs to return to 1 here.
        fields.add(new JLabel("Status:"), c);
        c.gridx = 1; c.gridwidth = 3;
        // Spanning columns 1 to 3 lets long status text use the width of the port columns as well.
        fields.add(serverStatusLabel, c);

        // Row 3: Endpoint
        c.gridx = 0; c.gridy = 3; c.gridwidth = 1;
        fields.add(new JLabel("Endpoint:"), c);
        c.gridx = 1; c.gridwidth = 3;
        fields.add(serverEndpointLabel, c);

        // Buttons
        JPanel actions = createServerActionsPanel();

        JPanel center = new JPanel(new BorderLayout());
        // Placing the buttons in NORTH keeps them at their preferred height at the top instead of
        // stretching into the remaining space.
        center.add(actions, BorderLayout.NORTH);

        panel.add(fields, BorderLayout.NORTH);
        panel.add(center, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Buttons for controlling the MCP server lifecycle.
     */
    private JPanel createServerActionsPanel() {
        JPanel serverActions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton startButton = new JButton("Starten");
        JButton stopButton = new JButton("Stoppen");
        JButton restartButton = new JButton("Neu starten");
        JButton copyUrlButton = new JButton("URL kopieren");
        JButton logButton = new JButton("Log anzeigen");
        serverActions.add(startButton);
        serverActions.add(stopButton);
        serverActions.add(restartButton);
        serverActions.add(copyUrlButton);
        serverActions.add(logButton);
        // Start and restart read the current, possibly unsaved, form values and save them first.
        // Stop changes no stored settings.
        startButton.addActionListener(e -> startServerFromUi());
        stopButton.addActionListener(e -> stopServer());
        restartButton.addActionListener(e -> restartServerFromUi());
        copyUrlButton.addActionListener(e -> copyServerUrlToClipboard());
        logButton.addActionListener(e -> openLogWindow());
        return serverActions;
    }

    /**
     * Tab for client integrations (Codex).
     */
    private JPanel createIntegrationsPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // Codex section with buttons
        JPanel codexActions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // Every button delegates to CodexConfigSupport. Check and add use the host and port
        // currently in the form, not the stored or running values.
        codexActions.setBorder(BorderFactory.createTitledBorder("Codex"));
        JButton codexCheckButton = new JButton("Konfiguration prüfen");
        JButton codexAddButton = new JButton("MCP-Server eintragen");
        JButton codexOpenButton = new JButton("Konfiguration öffnen");
        codexCheckButton.setToolTipText("Prüft, ob die Codex-Konfiguration einen Eintrag für den SET-Plugin-MCP-Server enthält.");
        codexAddButton.setToolTipText("Fügt den SET-Plugin-MCP-Server als Streamable-HTTP-Eintrag in die Codex-Konfiguration ein.");
        codexOpenButton.setToolTipText("Öffnet die Codex-Konfigurationsdatei (~/.codex/config.toml) im Standardeditor.");
        codexActions.add(codexCheckButton);
        codexActions.add(codexAddButton);
        codexActions.add(codexOpenButton);
        codexCheckButton.addActionListener(e -> checkCodexConfig());
        codexAddButton.addActionListener(e -> addCodexConfigEntry());
        codexOpenButton.addActionListener(e -> openCodexConfig());

        panel.add(codexActions, BorderLayout.NORTH);

        return panel;
    }

    /**
     * Checkbox list for enabling/disabling individual MCP tools.
     */
    private JPanel createToolsPanel() {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBorder(BorderFactory.createTitledBorder("Aktive Tools"));

        // Tool names are read once, at construction, so checkboxes exist only for the names
        // returned here.
        List<String> names = toolManager.getAllToolNames();
        JPanel checkPanel = new JPanel();
        checkPanel.setLayout(new BoxLayout(checkPanel, BoxLayout.Y_AXIS));
        checkPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        for (String name : names) {
            // Every box starts checked; loadServerSettingsIntoUi then unchecks the ones found in
            // the stored disabled set.
            JCheckBox cb = new JCheckBox(name, true);
            cb.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
            toolCheckboxes.put(name, cb);
            checkPanel.add(cb);
        }
        checkPanel.add(Box.createVerticalGlue());
        JScrollPane scroll = new JScrollPane(checkPanel);
        // Width 0 leaves the width to the BorderLayout; only the 160-pixel preferred height
        // matters.
        scroll.setPreferredSize(new Dimension(0, 160));
        wrapper.add(scroll, BorderLayout.CENTER);

        return wrapper;
    }

    private void loadServerSettingsIntoUi() throws IOException {
        StandaloneMcpServerSettings serverSettings = storageBackend.loadMcpServerSettings();
        serverHostField.setText(serverSettings.host);
        serverPortSpinner.setValue(serverSettings.port);
        serverAutoStart.setSelected(serverSettings.autoStart);
        // Stored names that have no checkbox are simply not matched here.
        Set<String> disabled = serverSettings.disabledTools;
        for (Map.Entry<String, JCheckBox> entry : toolCheckboxes.entrySet()) {
            // Example: disabled {"b"} with boxes a, b, c leaves a and c checked and b unchecked.
            entry.getValue().setSelected(!disabled.contains(entry.getKey()));
        }
    }

    private void startServerFromUi() {
        try {
            // Saving before the start keeps the stored settings equal to what runs. A running
            // server is restarted with the new config rather than started a second time.
            StandaloneMcpServerSettings settings = createServerSettingsFromUi();
            storageBackend.saveMcpServerSettings(settings);
            if (serverController.isRunning()) {
                serverController.restart(toServerConfig(settings));
            } else {
                serverController.start(toServerConfig(settings));
            }
            refreshServerStatus();
        } catch (IOException | RuntimeException exception) {
            showRuntimeError(exception);
        }
    }

    private void restartServerFromUi() {
        try {
            StandaloneMcpServerSettings settings = createServerSettingsFromUi();
            storageBackend.saveMcpServerSettings(settings);
            // restart is called whether or not the server is running; how a stopped server reacts
            // is up to the controller.
            serverController.restart(toServerConfig(settings));
            refreshServerStatus();
        } catch (IOException | RuntimeException exception) {
            showRuntimeError(exception);
        }
    }

    private void stopServer() {
        // Leaves stored settings alone, so a stored autoStart flag still starts the server on the
        // next construction.
        serverController.stop();
        refreshServerStatus();
    }

    private void initializeServerOnStartup() {
        try {
            // Uses the stored settings rather than the form, and skips the start when the
            // controller already reports a running server.
            StandaloneMcpServerSettings settings = storageBackend.loadMcpServerSettings();
            if (settings.autoStart && !serverController.isRunning()) {
                serverController.start(toServerConfig(settings));
            }
            refreshServerStatus();
        } catch (IOException | RuntimeException exception) {
            showRuntimeError(exception);
        }
    }

    private void refreshServerStatus() {
        StandaloneMcpHttpServerController.StandaloneMcpHttpServerConfig active = serverController.getActiveConfig();
        // A null active config is treated as stopped, and the endpoint label is cleared to "-".
        if (active == null) {
            serverStatusLabel.setText("Gestoppt");
            serverEndpointLabel.setText("-");
            return;
        }
        serverStatusLabel.setText("Läuft");
        serverEndpointLabel.setText(active.host() + ":" + active.port() + " /mcp");
    }

    private StandaloneMcpServerSettings createServerSettingsFromUi() {
        StandaloneMcpServerSettings settings = new StandaloneMcpServerSettings();
        // Throws IllegalArgumentException for a blank host, before any field of the new object has
        // been set.
        settings.host = normalizeHost(serverHostField.getText());
        settings.port = (Integer) serverPortSpinner.getValue();
        settings.autoStart = serverAutoStart.isSelected();
        // Only unchecked boxes are collected, so a box left checked never appears in the disabled
        // set.
        for (Map.Entry<String, JCheckBox> entry : toolCheckboxes.entrySet()) {
            if (!entry.getValue().isSelected()) {
                settings.disabledTools.add(entry.getKey());
            }
        }
        return settings;
    }

    private static StandaloneMcpHttpServerController.StandaloneMcpHttpServerConfig toServerConfig(
            StandaloneMcpServerSettings settings
    ) {
        // Only host and port come from the settings; the third component is passed as null.
        return new StandaloneMcpHttpServerController.StandaloneMcpHttpServerConfig(
                settings.host,
                settings.port,
                null
        );
    }

    private static String normalizeHost(String host) {
        // Null and whitespace-only input both become empty and are rejected; "  localhost "
        // becomes "localhost".
        String normalized = host == null ? "" : host.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Host darf nicht leer sein.");
        }
        return normalized;
    }

    private void showRuntimeError(Exception exception) {
        JOptionPane.showMessageDialog(
                this,
                exception.getMessage(),
                "SET Plugin MCP Server",
                JOptionPane.ERROR_MESSAGE
        );
    }

    /**
     * Copies the current MCP endpoint URL to the system clipboard.
     */
    private void copyServerUrlToClipboard() {
        // Reads the running config, not the form, so the copied URL matches the live server even
        // when the fields were edited since.
        StandaloneMcpHttpServerController.StandaloneMcpHttpServerConfig active = serverController.getActiveConfig();
        if (active == null) {
            showRuntimeError(new IllegalStateException("MCP-Server läuft nicht."));
            return;
        }
        String url = "http://" + active.host() + ":" + active.port() + "/mcp";
        Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(url), null);
    }

    /**
     * Checks whether the Codex configuration contains a matching MCP server entry.
     */
    private void checkCodexConfig() {
        try {
            // A blank host raises IllegalArgumentException, which is shown through the
            // RuntimeException catch below.
            String host = normalizeHost(serverHostField.getText());
            int port = (Integer) serverPortSpinner.getValue();
            CodexConfigSupport.CodexConfigStatus status = CodexConfigSupport.checkStatus(host, port);
            // Information icon when the status reports the URL as current, warning icon otherwise;
            // the text comes from status.describe().
            int messageType = status.isUrlCurrent()
                    ? JOptionPane.INFORMATION_MESSAGE
                    : JOptionPane.WARNING_MESSAGE;
            JOptionPane.showMessageDialog(
                    this,
                    status.describe(),
                    "Codex-Konfiguration",
                    messageType
            );
        } catch (RuntimeException exception) {
            showRuntimeError(exception);
        }
    }

    /**
     * Adds or updates the MCP server entry in the Codex configuration.
     */
    private void addCodexConfigEntry() {
        try {
            String host = normalizeHost(serverHostField.getText());
            int port = (Integer) serverPortSpinner.getValue();
            // Writes host and port from the form, not from the running server, so an entry can
            // point at a server that is not yet started.
            CodexConfigSupport.addOrUpdateServerEntry(host, port);
            JOptionPane.showMessageDialog(
                    this,
                    "Codex-Konfiguration aktualisiert.\n\nServer: " + host + ":" + port,
                    "Codex-Konfiguration",
                    JOptionPane.INFORMATION_MESSAGE
            );
        } catch (IOException | RuntimeException exception) {
            showRuntimeError(exception);
        }
    }

    /**
     * Opens the Codex configuration file with the system's default application.
     */
    private void openCodexConfig() {
        try {
            Path configFile = CodexConfigSupport.resolveConfigFile();
            // A missing path or a directory yields a message naming the path and pointing to the
            // add button, instead of handing it to Desktop.
            if (!Files.isRegularFile(configFile)) {
                showRuntimeError(new IllegalStateException(
                        "Konfigurationsdatei nicht gefunden: " + configFile
                                + "\n\nErstellen Sie zuerst einen Eintrag über \"MCP-Server eintragen\"."
                ));
                return;
            }
            // Desktop.getDesktop throws UnsupportedOperationException on platforms without desktop
            // support; the RuntimeException catch shows that as a dialog.
            Desktop.getDesktop().open(configFile.toFile());
        } catch (IOException | RuntimeException exception) {
            showRuntimeError(exception);
        }
    }

    /**
     * Opens a read-only window displaying the standalone server log file.
     */
    private void openLogWindow() {
        // Each click opens a new window holding a one-time snapshot of the file; the text is not
        // refreshed while the window stays open.
        Path logFile = StandaloneSetPluginMain.LOG_FILE;
        JFrame logFrame = new JFrame("Log – " + logFile);
        logFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JScrollPane scroll = new JScrollPane();
        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(false);
        scroll.setViewportView(textArea);
        logFrame.add(scroll);
        logFrame.setSize(900, 600);
        logFrame.setLocationRelativeTo(this);
        try {
            if (Files.exists(logFile)) {
                try (var reader = Files.newBufferedReader(logFile)) {
                    // Passing null as the description lets JTextArea.read replace the document
                    // with the file's text.
                    textArea.read(reader, null);
                }
            } else {
                textArea.setText("(Noch keine Log-Einträge vorhanden.)");
            }
            // Moving the caret to the end scrolls the view to the newest entries at the bottom.
            textArea.setCaretPosition(textArea.getDocument().getLength());
        } catch (IOException exception) {
            // A read failure is shown inside the log window itself rather than as a dialog.
            textArea.setText("Fehler beim Lesen der Log-Datei:\n" + exception.getMessage());
        }
        logFrame.setVisible(true);
    }

    @Override
    public void dispose() {
        // DISPOSE_ON_CLOSE routes the window close through here, so closing the settings frame
        // always stops the server before the window's resources are released.
        serverController.stop();
        super.dispose();
    }
}
