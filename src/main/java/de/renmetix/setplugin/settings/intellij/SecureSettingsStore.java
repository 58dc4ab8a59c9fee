/*
 * Keeps the YouTrack API token in the IDE PasswordSafe under one fixed credential key, which both
 * get and set build the same way. Writing first revokes YouTrackAccess temporary access and then
 * stores the trimmed token.
 */
package de.renmetix.setplugin.settings.intellij;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;

import de.renmetix.setplugin.youtrack.YouTrackAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SecureSettingsStore {
    private static final String SERVICE_NAME = "SET Plugin";
    private static final String YOU_TRACK_API_TOKEN_KEY = "YouTrack API Token";

    private SecureSettingsStore() {
    }

    /**
     * Null or blank input becomes null credentials through buildCredentials, and surrounding
     * whitespace is trimmed, so " abc " is stored as "abc".
     */
    public static void setYouTrackApiToken(@Nullable String value) {
        YouTrackAccess.revokeTemporaryAccess();
        PasswordSafe.getInstance().set(
                buildAttributes(),
                buildCredentials(value)
        );
    }

    /**
     * Returns an empty string rather than null when there is no entry or no password, so callers
     * can test with isEmpty.
     */
    public static @NotNull String getYouTrackApiToken() {
        Credentials credentials = PasswordSafe.getInstance().get(buildAttributes());
        return credentials == null || credentials.getPasswordAsString() == null
                ? ""
                : credentials.getPasswordAsString();
    }

    /**
     * Built anew on each call, so get and set must keep producing the same name or the stored
     * token would not be found.
     */
    private static CredentialAttributes buildAttributes() {
        return new CredentialAttributes("SET Plugin - " + YOU_TRACK_API_TOKEN_KEY);
    }

    private static @Nullable Credentials buildCredentials(@Nullable String token) {
        if (token == null) {
            return null;
        }

        String trimmedToken = token.trim();
        return trimmedToken.isEmpty() ? null : new Credentials(SERVICE_NAME, trimmedToken);
    }
}
