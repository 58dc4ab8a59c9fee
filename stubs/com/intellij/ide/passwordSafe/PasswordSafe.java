/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.application.ApplicationManager;

/** An application service; the host registers the store behind it. */
public abstract class PasswordSafe {
    public static PasswordSafe getInstance() {
        return ApplicationManager.getApplication().getService(PasswordSafe.class);
    }

    public abstract Credentials get(CredentialAttributes attributes);

    /** Null credentials delete the entry. */
    public abstract void set(CredentialAttributes attributes, Credentials credentials);
}
