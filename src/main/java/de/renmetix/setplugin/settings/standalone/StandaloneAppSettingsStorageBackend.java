/*
 * Persists standalone settings as JSON files in one configuration directory: general settings, the
 * MCP HTTP server host and port, and the YouTrack API token. The token passes through a
 * SecretProtector chosen by platform. It is then Base64-encoded and wrapped in an EncryptedSecret
 * that records the protector's name. On load that name is checked against the current protector
 * before decoding, so a secrets file is read back only by the same kind of protector that wrote
 * it. Missing files yield defaults rather than errors.
 */
package de.renmetix.setplugin.settings.standalone;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Crypt32Util;

import de.renmetix.setplugin.settings.common.AppSettingsSnapshot;
import de.renmetix.setplugin.settings.common.AppSettingsStorageBackend;
import de.renmetix.setplugin.youtrack.YouTrackAccess;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

public final class StandaloneAppSettingsStorageBackend implements AppSettingsStorageBackend {
    /**
     * Shared by all instances and never reconfigured after creation, which is what Jackson
     * requires for concurrent use of one ObjectMapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path settingsFile;
    private final Path mcpServerSettingsFile;
    private final Path secretsFile;
    private final SecretProtector secretProtector;

    public StandaloneAppSettingsStorageBackend(@NotNull Path configDirectory) {
        this(configDirectory, defaultSecretProtector());
    }

    /**
     * Accepts any SecretProtector; the public constructor passes the platform default.
     */
    StandaloneAppSettingsStorageBackend(
            @NotNull Path configDirectory,
            @NotNull SecretProtector secretProtector
    ) {
        this.settingsFile = configDirectory.resolve("settings.json");
        this.mcpServerSettingsFile = configDirectory.resolve("mcp-server-http.json");
        this.secretsFile = configDirectory.resolve("secrets.enc");
        this.secretProtector = secretProtector;
    }

    /**
     * Uses user.home rather than USERPROFILE (which CodexConfigSupport prefers), giving
     * <home>/.set-plugin/mcp-server.
     */
    public static StandaloneAppSettingsStorageBackend fromDefaultLocation() {
        Path configDirectory = Path.of(
                System.getProperty("user.home"),
                ".set-plugin",
                "mcp-server"
        );
        return new StandaloneAppSettingsStorageBackend(configDirectory);
    }

    @Override
    public @NotNull AppSettingsSnapshot loadSettings() throws IOException {
        // A missing file is treated as the first run and returns a default snapshot instead of
        // failing.
        if (!Files.isRegularFile(settingsFile)) {
            return new AppSettingsSnapshot();
        }
        return MAPPER.readValue(settingsFile.toFile(), AppSettingsSnapshot.class);
    }

    @Override
    public void saveSettings(@NotNull AppSettingsSnapshot settings) throws IOException {
        Files.createDirectories(settingsFile.getParent());
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(settingsFile.toFile(), settings);
    }

    public @NotNull StandaloneMcpServerSettings loadMcpServerSettings() throws IOException {
        if (!Files.isRegularFile(mcpServerSettingsFile)) {
            return new StandaloneMcpServerSettings();
        }
        StandaloneMcpServerSettings settings =
                MAPPER.readValue(mcpServerSettingsFile.toFile(), StandaloneMcpServerSettings.class);
        if (settings.host == null || settings.host.isBlank()) {
            settings.host = "127.0.0.1";
        }
        if (settings.port < 1 || settings.port > 65535) {
            settings.port = 8642;
        }
        return settings;
    }

    public void saveMcpServerSettings(@NotNull StandaloneMcpServerSettings settings) throws IOException {
        if (settings.port < 1 || settings.port > 65535) {
            throw new IOException("Ungültiger Port. Erlaubt: 1-65535.");
        }
        if (settings.host == null || settings.host.isBlank()) {
            throw new IOException("Host darf nicht leer sein.");
        }
        Files.createDirectories(mcpServerSettingsFile.getParent());
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(mcpServerSettingsFile.toFile(), settings);
    }

    @Override
    public @NotNull String loadYouTrackApiToken() throws IOException {
        if (!Files.isRegularFile(secretsFile)) {
            return "";
        }

        EncryptedSecret encryptedSecret = MAPPER.readValue(secretsFile.toFile(), EncryptedSecret.class);
        // A file written with DPAPI carries the provider windows-dpapi-current-user. If it is read
        // where the unsupported protector is active, the names differ and this throws before any
        // decoding.
        if (!secretProtector.name().equals(encryptedSecret.provider)) {
            throw new IOException("Standalone-Geheimnis nutzt nicht unterstützten Schutz: "
                    + encryptedSecret.provider);
        }

        try {
            // Bad Base64 raises IllegalArgumentException, which is rewrapped so that callers only
            // handle IOException; protector failures already arrive as IOException.
            byte[] encryptedBytes = Base64.getDecoder().decode(encryptedSecret.ciphertext);
            byte[] plainBytes = secretProtector.unprotect(encryptedBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Standalone-Geheimnis konnte nicht dekodiert werden.", exception);
        }
    }

    @Override
    public void saveYouTrackApiToken(@NotNull String value) throws IOException {
        // Runs before anything else, so temporary access is revoked even when the token is cleared
        // or protecting it fails.
        YouTrackAccess.revokeTemporaryAccess();

        String trimmedToken = value.trim();
        // Clearing deletes the file instead of storing empty ciphertext. An empty token can
        // therefore be saved even where the protector is unsupported, and the next load returns an
        // empty string.
        if (trimmedToken.isEmpty()) {
            Files.deleteIfExists(secretsFile);
            return;
        }

        byte[] encryptedBytes = secretProtector.protect(trimmedToken.getBytes(StandardCharsets.UTF_8));
        EncryptedSecret encryptedSecret = new EncryptedSecret();
        // The version is fixed at 1; provider is the value that loading compares against the
        // current protector's name.
        encryptedSecret.version = 1;
        encryptedSecret.provider = secretProtector.name();
        encryptedSecret.ciphertext = Base64.getEncoder().encodeToString(encryptedBytes);

        Files.createDirectories(secretsFile.getParent());
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(secretsFile.toFile(), encryptedSecret);
    }

    private static SecretProtector defaultSecretProtector() {
        // Windows gets DPAPI through JNA's Crypt32Util; every other platform gets a protector that
        // throws on each protect or unprotect call.
        if (Platform.isWindows()) {
            return new WindowsDpapiSecretProtector();
        }
        return new UnsupportedSecretProtector();
    }

    interface SecretProtector {
        String name();

        byte[] protect(byte[] plainBytes) throws IOException;

        byte[] unprotect(byte[] encryptedBytes) throws IOException;
    }

    private static final class WindowsDpapiSecretProtector implements SecretProtector {
        @Override
        public @NotNull String name() {
            return "windows-dpapi-current-user";
        }

        @Override
        public byte[] protect(byte[] plainBytes) throws IOException {
            // Native failures from Crypt32Util arrive as runtime exceptions; wrapping them keeps
            // the interface's IOException contract.
            try {
                return Crypt32Util.cryptProtectData(plainBytes);
            } catch (RuntimeException exception) {
                throw new IOException("Windows-DPAPI konnte Geheimnis nicht schützen.", exception);
            }
        }

        @Override
        public byte[] unprotect(byte[] encryptedBytes) throws IOException {
            try {
                return Crypt32Util.cryptUnprotectData(encryptedBytes);
            } catch (RuntimeException exception) {
                throw new IOException("Windows-DPAPI konnte Geheimnis nicht entschlüsseln.", exception);
            }
        }
    }

    private static final class UnsupportedSecretProtector implements SecretProtector {
        @Override
        public @NotNull String name() {
            return "unsupported";
        }

        @Override
        public byte[] protect(byte[] plainBytes) throws IOException {
            throw unsupported();
        }

        @Override
        public byte[] unprotect(byte[] encryptedBytes) throws IOException {
            throw unsupported();
        }

        /**
         * Creates a fresh exception on each call, so each failure carries its own stack trace.
         */
        private static IOException unsupported() {
            return new IOException(
                    "Standalone-Geheimnisse benötigen einen nativen OS-Keychain-Provider. "
                            + "Aktuell implementiert: Windows DPAPI."
            );
        }
    }

    /**
     * Public fields and the implicit no-argument constructor let Jackson map this directly to and
     * from the JSON in the secrets file.
     */
    public static final class EncryptedSecret {
        public int version;
        public String provider;
        public String ciphertext;
    }
}
