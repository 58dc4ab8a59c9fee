/* Stand-in for the IntelliJ Platform API (the real one is served by no reachable registry): only the members this plugin calls. */
package com.intellij.credentialStore;

public record CredentialAttributes(String serviceName) {
}
