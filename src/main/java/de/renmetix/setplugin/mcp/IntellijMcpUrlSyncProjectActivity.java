/*
 * Runs when a project opens and starts the application-wide watcher that exports the MCP URL.
 */
package de.renmetix.setplugin.mcp;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.ProjectActivity;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

/** Startet den expliziten IntelliJ-MCP-Exportdienst beim Projektstart. */
public final class IntellijMcpUrlSyncProjectActivity implements ProjectActivity {
    @Override
    public Object execute(@NotNull Project project, @NotNull Continuation<? super Unit> continuation) {
        // The service is application-level and ensureStarted returns early once a job exists, so
        // opening several projects starts only one watcher.
        ApplicationManager.getApplication()
                .getService(IntellijMcpUrlSyncService.class)
                .ensureStarted();
        return Unit.INSTANCE;
    }
}
