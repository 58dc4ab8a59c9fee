/*
 * Mutable holder for the standalone MCP server's bind address, port, auto-start flag and disabled
 * tool names, with default values.
 */
package de.renmetix.setplugin.settings.standalone;

import java.util.HashSet;
import java.util.Set;

public final class StandaloneMcpServerSettings {
  public String host = "127.0.0.1";
  public int port = 8642;
  public boolean autoStart = true;
  public Set<String> disabledTools = new HashSet<>();
}
