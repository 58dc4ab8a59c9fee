/*
 * Keeps one Jira access token in a secure string store and reuses it until it expires or the
 * credentials change. tokenFor returns the cached token when its credential hash, expiry and
 * format still fit. Otherwise it calls the loader, checks the response and stores the new token as
 * JSON through the write callback. invalidate clears the store and bumps a generation counter.
 * tokenFor reads that counter before loading and writes only if it is unchanged, so a token
 * fetched before an invalidation is returned once but never stored.
 */
package de.renmetix.setplugin.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

final class JiraAuth0TokenCache {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Supplier<String> readSecureValue;
    private final Consumer<String> writeSecureValue;
    private final Clock clock;
    private final Object writeLock = new Object();
    /**
     * Counts invalidations; each tokenFor call compares the value it started with against the
     * current one.
     */
    private final AtomicLong generation = new AtomicLong();

    JiraAuth0TokenCache(Supplier<String> readSecureValue, Consumer<String> writeSecureValue) {
        this(readSecureValue, writeSecureValue, Clock.systemUTC());
    }

    JiraAuth0TokenCache(Supplier<String> readSecureValue, Consumer<String> writeSecureValue, Clock clock) {
        this.readSecureValue = readSecureValue;
        this.writeSecureValue = writeSecureValue;
        this.clock = clock;
    }

    /**
     * The method lock keeps concurrent callers from loading twice, while invalidate uses only
     * writeLock, so it can run during a slow load.
     */
    synchronized String tokenFor(JiraCredentials credentials, TokenLoader loader) throws IOException, InterruptedException {
        long requestGeneration = generation.get();
        String binding = binding(credentials);
        CachedToken cached = readCachedToken();
        if (cached != null && binding.equals(cached.binding())
                && cached.expiresAtMillis() > clock.millis() && validToken(cached.accessToken())
                && requestGeneration == generation.get()) {
            return cached.accessToken();
        }

        // The clock is read before the request, so the stored expiry errs early by the time the
        // request took.
        long requestedAtMillis = clock.millis();
        JsonNode response = loader.load();
        // A missing access_token yields an empty string, which validToken rejects.
        String token = response == null ? "" : response.path("access_token").asText();
        if (response == null || !validToken(token)) throw new IOException("Jira-Authentifizierung fehlgeschlagen.");

        Long expiresAtMillis = expiration(response.path("expires_in"), requestedAtMillis);
        // A token without a usable lifetime, or one that has already expired, is returned but not
        // cached.
        if (expiresAtMillis != null && expiresAtMillis > clock.millis()) {
            String serialized = JSON.writeValueAsString(new CachedToken(token, expiresAtMillis, binding));
            synchronized (writeLock) {
                // Skip the write if the cache was invalidated while the token was being loaded.
                if (requestGeneration == generation.get()) writeSecureValue.accept(serialized);
            }
        }
        return token;
    }

    void invalidate() {
        synchronized (writeLock) {
            generation.incrementAndGet();
            // Writing null clears the stored token, so later calls must load a new one.
            writeSecureValue.accept(null);
        }
    }

    private CachedToken readCachedToken() {
        String value = readSecureValue.get();
        if (value == null || value.isBlank()) return null;
        try {
            return JSON.readValue(value, CachedToken.class);
        } catch (IOException corruptCache) {
            // An unreadable stored value is treated as absent and is replaced on the next
            // successful load.
            return null;
        }
    }

    private static Long expiration(JsonNode expiresIn, long requestedAtMillis) {
        // Only positive whole-second values are used: with a request at 1,000,000 ms and
        // expires_in 3600, the token expires at 4,600,000 ms.
        if (!expiresIn.isIntegralNumber() || !expiresIn.canConvertToLong() || expiresIn.longValue() <= 0) return null;
        try {
            // multiplyExact and addExact throw on overflow, which turns a huge lifetime into no
            // caching instead of a wrapped expiry in the past.
            return Math.addExact(requestedAtMillis, Math.multiplyExact(expiresIn.longValue(), 1000L));
        } catch (ArithmeticException overflow) {
            return null;
        }
    }

    private static boolean validToken(String token) {
        // Only unreserved URL characters are accepted, so a token with spaces or quotes is never
        // used or stored.
        return token != null && !token.isBlank() && token.matches("[A-Za-z0-9._~-]+");
    }

    // Hash of endpoints and credentials, so a cached token is only reused for the same login.
    private static String binding(JiraCredentials credentials) throws IOException {
        // Both endpoints and all four credential fields go into the hash, so a change to any of
        // them causes a cache miss.
        byte[] scope = JSON.writeValueAsBytes(List.of("https://auth.example/oauth/token", "https://jira.example/rest/api",
                credentials.username(), credentials.password(), credentials.clientId(), credentials.clientSecret()));
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(scope));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 ist nicht verfügbar.");
        }
    }

    @FunctionalInterface
    interface TokenLoader {
        JsonNode load() throws IOException, InterruptedException;
    }

    private record CachedToken(String accessToken, long expiresAtMillis, String binding) {
        @Override
        @NotNull
        public String toString() {
            // Redacted so that logging the record never prints the token.
            return "CachedAuth0Token[redacted]";
        }
    }
}
