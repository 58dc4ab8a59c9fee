/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;

/** An application service; the host registers the implementation that knows the open projects. */
public abstract class ProjectManager {
    public static ProjectManager getInstance() {
        return ApplicationManager.getApplication().getService(ProjectManager.class);
    }

    public abstract Project[] getOpenProjects();
}
