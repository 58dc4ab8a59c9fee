/*
 * Possible answers to a file read request, ranging from one-time to permanent and directory-wide
 * allow or deny.
 */
package de.renmetix.setplugin.settings.common;

public enum FileReadAccessDecision {
    DENY,
    ALLOW_ONCE,
    ALWAYS_ALLOW,
    ALWAYS_ALLOW_SAME_DIRECTORY,
    ALWAYS_DENY,
    ALWAYS_DENY_SAME_DIRECTORY
}
