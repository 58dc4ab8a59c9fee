/*
 * Application-level settings for the Jira integration, plus static access to its secrets in the
 * IDE PasswordSafe. The two flags are saved to XML through getState and loadState, while the
 * credentials are stored as one JSON string under one entry and the bearer token under a second
 * entry reached only through the shared token cache. Storing or clearing credentials first revokes
 * temporary access and then invalidates the cached token.
 */
package de.renmetix.setplugin.jira;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@State(name = "SetJiraSettings", storages = @Storage("SETJiraSettings.xml"))
public final class JiraSettings implements PersistentStateComponent<JiraSettings> {
    private static final CredentialAttributes ATTRIBUTES =
            new CredentialAttributes("SET Plugin - Jira");
    private static final CredentialAttributes AUTH0_TOKEN_ATTRIBUTES =
            new CredentialAttributes("SET Plugin - Jira Auth0 Cookie");
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The reader returns the stored token text or null when no entry exists; the writer passes
     * null credentials to PasswordSafe when given null.
     */
    private static final JiraAuth0TokenCache AUTH0_TOKEN_CACHE = new JiraAuth0TokenCache(
            () -> {
                Credentials token =
                        PasswordSafe.getInstance().get(AUTH0_TOKEN_ATTRIBUTES);
                return token == null ? null : token.getPasswordAsString();
            },
            value -> PasswordSafe.getInstance().set(AUTH0_TOKEN_ATTRIBUTES,
                    value == null ? null : new Credentials(
                            "Jira Auth0", value)));
    /**
     * Public fields are what the XML state holds and what copyBean copies on load.
     */
    public volatile boolean alwaysAllowPsy = false;
    public boolean useJumpServer = false;

    public static JiraSettings getInstance() {
        return ApplicationManager.getApplication().getService(JiraSettings.class);
    }

    @Override
    public JiraSettings getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull JiraSettings state) {
        // Copies the loaded public fields onto this service instance, since getState returns the
        // instance itself.
        XmlSerializerUtil.copyBean(state, this);
    }

    /**
     * Returns null when no entry or no password is stored; text that does not parse as
     * JiraCredentials becomes an IllegalStateException without the parse details.
     */
    static JiraCredentials credentials() {
        Credentials current =
                PasswordSafe.getInstance().get(ATTRIBUTES);
        if (current == null || current.getPasswordAsString() == null) {
            return null;
        }
        try {
            return JSON.readValue(current.getPasswordAsString(), JiraCredentials.class);
        } catch (IOException exception) {
            throw new IllegalStateException("Gespeicherte Jira-Zugangsdaten konnten nicht gelesen werden.");
        }
    }

    static void storeCredentials(JiraCredentials credentials) throws IOException {
        // The cached token is invalidated after the write, so no token obtained with the previous
        // credentials stays cached.
        JiraAccess.revokeTemporaryAccess();
        PasswordSafe.getInstance().set(ATTRIBUTES, new Credentials("Jira", JSON.writeValueAsString(credentials)));
        AUTH0_TOKEN_CACHE.invalidate();
    }

    static void clearCredentials() {
        // Setting null for the entry removes the stored login, then the cached token goes too.
        JiraAccess.revokeTemporaryAccess();
        PasswordSafe.getInstance().set(ATTRIBUTES, null);
        AUTH0_TOKEN_CACHE.invalidate();
    }

    static JiraAuth0TokenCache auth0TokenCache() {
        return AUTH0_TOKEN_CACHE;
    }
}
