/*
 * Holds the Jira login and the client id and secret used for the token request; the constructor
 * turns nulls into empty strings so no field is ever null, and toString hides all four values.
 */
package de.renmetix.setplugin.jira;

import org.jetbrains.annotations.NotNull;

/** Jira login and Auth0 client credentials, stored as JSON in the IDE PasswordSafe. */
public record JiraCredentials(String username, String password, String clientId, String clientSecret) {
    public JiraCredentials {
        username = username == null ? "" : username;
        password = password == null ? "" : password;
        clientId = clientId == null ? "" : clientId;
        clientSecret = clientSecret == null ? "" : clientSecret;
    }

    /**
     * The username may not contain ':' because authenticate() joins it to the password with ':' in
     * the Basic header; client id and secret are required only in jump-server mode.
     */
    public boolean isValid(boolean useJumpServer) {
        return !username.isBlank()
                && !username.contains(":")
                && !password.isBlank()
                && (!useJumpServer || (!clientId.isBlank() && !clientSecret.isBlank()));
    }

    @Override
    public @NotNull String toString() {
        return "JiraCredentials[redacted]";
    }
}
