/*
 * Entry point of the standalone app. It first sends java.util.logging output to a file in the
 * user's home directory, so later setup messages are captured, and then installs the FlatLaf light
 * look. It builds the tool manager, wraps it in a protocol handler and HTTP server controller, and
 * passes the controller and manager to the settings frame. The frame is created and shown on the
 * Swing event thread.
 */
package de.renmetix.setplugin.settings.standalone;

import com.formdev.flatlaf.FlatLightLaf;

import de.renmetix.setplugin.mcp.StandaloneMcpHttpServerController;
import de.renmetix.setplugin.mcp.StandaloneMcpProtocolHandler;
import de.renmetix.setplugin.mcp.StandaloneMcpToolManager;
import de.renmetix.setplugin.mcp.StandaloneRuntimeBootstrap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.SwingUtilities;

public final class StandaloneSetPluginMain {
  public static final Path LOG_FILE =
      Path.of(System.getProperty("user.home"), ".set-plugin", "mcp-server", "set-plugin.log");

  private StandaloneSetPluginMain() {
  }

  public static void main(String[] args) {
    configureFileLogging();
    FlatLightLaf.setup();

    StandaloneMcpToolManager toolManager = StandaloneRuntimeBootstrap.createToolManager();
    StandaloneMcpHttpServerController serverController = new StandaloneMcpHttpServerController(
        new StandaloneMcpProtocolHandler(toolManager)
    );

    SwingUtilities.invokeLater(() -> {
      StandaloneSettingsFrame frame = new StandaloneSettingsFrame(serverController, toolManager);
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
    });
  }

  private static void configureFileLogging() {
    try {
      Files.createDirectories(LOG_FILE.getParent());
      // Append mode keeps earlier runs' log lines across restarts.
      FileHandler fileHandler = new FileHandler(LOG_FILE.toString(), true);
      fileHandler.setFormatter(new SimpleFormatter());
      fileHandler.setLevel(Level.ALL);

      Logger rootLogger = Logger.getLogger("");
      rootLogger.addHandler(fileHandler);
      // The handler accepts everything, but the root level still filters out anything below INFO.
      rootLogger.setLevel(Level.INFO);

      // These two loggers are limited to warnings, so their INFO output does not flood the log
      // file.
      Logger.getLogger("io.javalin").setLevel(Level.WARNING);
      Logger.getLogger("org.eclipse.jetty").setLevel(Level.WARNING);
    } catch (IOException exception) {
      // Startup continues without the file handler and falls back to the default console logging.
      System.err.println("Konnte Log-Datei nicht einrichten: " + exception.getMessage());
    }
  }
}
