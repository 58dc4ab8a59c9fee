/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.mcpserver.impl;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.StateFlow;

/** Holds the scope of the MCP server and, in the private field server, its running state. */
public final class McpServerService {
    private final CoroutineScope cs;
    private final StateFlow<?> server;

    public McpServerService(CoroutineScope cs, StateFlow<?> server) {
        this.cs = cs;
        this.server = server;
    }

    public CoroutineScope getCs() {
        return cs;
    }
}
