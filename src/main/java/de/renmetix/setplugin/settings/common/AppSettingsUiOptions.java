/*
 * Thin wrapper handed to the settings UI. It forwards each query to the wrapped
 * ApplicationEnvironment on every call instead of caching results.
 */
package de.renmetix.setplugin.settings.common;

public final class AppSettingsUiOptions {
    private final ApplicationEnvironment environment;

    public AppSettingsUiOptions(ApplicationEnvironment environment) {
        this.environment = environment;
    }

    public boolean isIntellijSpecificPagesVisible() {
        return environment.isIntellijSpecificPagesVisible();
    }

    public AppSettingsKnowledgeIndexService getKnowledgeIndexService() {
        return environment.getKnowledgeIndexService();
    }

    public ApplicationEnvironment getEnvironment() {
        return environment;
    }

}
