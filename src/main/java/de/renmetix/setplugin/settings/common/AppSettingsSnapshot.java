/*
 * Plain mutable holder for all application settings, passed between the UI and the storage
 * backend. Path defaults are computed from the user's home directory when an instance is created,
 * and the index cooldown defaults to 5 minutes.
 */
package de.renmetix.setplugin.settings.common;

public class AppSettingsSnapshot {
    public static final int DEFAULT_KNOWLEDGE_INDEX_COOLDOWN_MINUTES = 5;
    public String settingsVersion = "";
    public String youTrackUrl = "";
    public String nodeExecutablePath = "";
    /**
     * An empty string is used when no home directory can be resolved.
     */
    public String knowledgeBaseDirectories = OpenCodePaths.defaultKnowledgeBaseDirectories();
    public int knowledgeIndexCooldownMinutes = DEFAULT_KNOWLEDGE_INDEX_COOLDOWN_MINUTES;
    public String allowedReadPaths = "";
    public String deniedReadPaths = "";
    public boolean syncIntellijMcpUrlToFile = true;
    public String intellijMcpUrlSyncFilePath = OpenCodePaths.defaultIntellijMcpUrlSyncFilePath();
    public boolean syncIntellijMcpUrlToJson = false;
    public String intellijMcpUrlSyncJsonFilePath = "";
    public String intellijMcpUrlSyncJsonAttributePath = "";
}
