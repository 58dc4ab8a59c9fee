/*
 * Reads and writes the YouTrack API token in the IDE's PasswordSafe under one fixed credential
 * key. Writing trims the value and stores null credentials for null or blank input, and reading
 * returns an empty string when nothing is stored.
 */
package de.renmetix.setplugin.settings;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import com.intellij.ide.passwordSafe.PasswordSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SecureSettingsStore {

    private static final String SERVICE_NAME = "SET Plugin";
    private static final String YOU_TRACK_API_TOKEN_KEY = "YouTrack API Token";

    private SecureSettingsStore() {
    }

    public static void setYouTrackApiToken(@Nullable String value) {
        // Blank input such as "  " reaches PasswordSafe as null credentials.
        PasswordSafe.getInstance().set(buildAttributes(), buildCredentials(value));
    }

    public static @NotNull String getYouTrackApiToken() {
        Credentials credentials = PasswordSafe.getInstance().get(buildAttributes());
        if (credentials == null || credentials.getPasswordAsString() == null) {
            return "";
        }
        return credentials.getPasswordAsString();
    }

    private static CredentialAttributes buildAttributes() {
        // Changing either constant changes the key, so a token saved under the old key is no
        // longer found.
        return new CredentialAttributes(SERVICE_NAME + " - " + YOU_TRACK_API_TOKEN_KEY);
    }

    private static @Nullable Credentials buildCredentials(@Nullable String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        // The service name doubles as the user name; "  abc  " is saved as "abc".
        return trimmed.isEmpty() ? null : new Credentials(SERVICE_NAME, trimmed);
    }
}
