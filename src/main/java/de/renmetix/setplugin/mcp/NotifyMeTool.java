/*
 * Sends a push message with a title and a text through an exchangeable NotifyClient. execute
 * validates both arguments, then resolves the device and the token separately, taking each value
 * from the secure plugin settings first and from the NOTIFY_DEVICE or NOTIFY_TOKEN environment
 * variables second. If either value is still missing, nothing is sent and a success result with a
 * notice is returned. The public constructor wires in the settings store, the environment and an
 * HTTP client, while the package-private one lets other suppliers and clients be injected.
 */
package de.renmetix.setplugin.mcp;

import de.renmetix.setplugin.notify.NotifyHttpSupport;
import de.renmetix.setplugin.settings.SecureSettingsStore;

import java.io.IOException;
import java.net.http.HttpClient;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Versendet eine Notify-Nachricht mit den in den gesicherten Plugin-Einstellungen
 * oder ersatzweise über Umgebungsvariablen konfigurierten Geräte- und Token-Werten.
 */
public final class NotifyMeTool implements SetMcpTool {
	private static final String DEVICE_ENV = "NOTIFY_DEVICE";
	private static final String TOKEN_ENV = "NOTIFY_TOKEN";

	/**
	 * Fallback suppliers, consulted only when the corresponding configured supplier yields null or
	 * blank text.
	 */
	private final Supplier<String> deviceSupplier;
	private final Supplier<String> tokenSupplier;
	private final NotifyClient notifyClient;
	/**
	 * Preferred suppliers; a non-blank value from them always wins over the fallback.
	 */
	private final Supplier<String> configuredDeviceSupplier;
	private final Supplier<String> configuredTokenSupplier;

	/**
	 * Each tool instance built this way creates its own HttpNotifyClient and thus its own
	 * HttpClient.
	 */
	public NotifyMeTool() {
		this(SecureSettingsStore::getNotifyDeviceId, SecureSettingsStore::getNotifyToken,
				() -> System.getenv(DEVICE_ENV), () -> System.getenv(TOKEN_ENV), new HttpNotifyClient());
	}

	NotifyMeTool(Supplier<String> configuredDeviceSupplier, Supplier<String> configuredTokenSupplier,
			Supplier<String> deviceSupplier, Supplier<String> tokenSupplier, NotifyClient notifyClient) {
		this.configuredDeviceSupplier = configuredDeviceSupplier;
		this.configuredTokenSupplier = configuredTokenSupplier;
		this.deviceSupplier = deviceSupplier;
		this.tokenSupplier = tokenSupplier;
		this.notifyClient = notifyClient;
	}

	@Override
	public String getName() {
		return "notify_me";
	}

	@Override
	public String getDescription() {
		return "Versendet eine Notify-Push-Nachricht über gesichert gespeicherte Plugin-Einstellungen mit Fallback auf NOTIFY_DEVICE und NOTIFY_TOKEN.";
	}

	@Override
	public Map<String, Object> getParameterSchema() {
		Map<String, Object> properties = new LinkedHashMap<>();
		properties.put("title", Map.of("type", "string", "description", "Die Überschrift der Nachricht."));
		properties.put("text", Map.of("type", "string", "description", "Der Nachrichtentext."));
		return Map.of("type", "object", "properties", properties, "required", List.of("title", "text"));
	}

	@Override
	public McpToolExecutionResult execute(Map<String, Object> arguments) {
		String title = getRequiredString(arguments.get("title"));
		if (title == null) {
			return McpToolExecutionResult.error("Parameter 'title' fehlt oder ist leer.");
		}
		String text = getRequiredString(arguments.get("text"));
		if (text == null) {
			return McpToolExecutionResult.error("Parameter 'text' fehlt oder ist leer.");
		}

		// Suppliers are queried on every call, so changed settings or environment take effect
		// without rebuilding the tool; device and token are resolved independently, so a device
		// from the settings can be paired with a token from NOTIFY_TOKEN.
		String device = firstConfiguredValue(configuredDeviceSupplier.get(), deviceSupplier.get());
		String token = firstConfiguredValue(configuredTokenSupplier.get(), tokenSupplier.get());
		// A missing configuration is reported as success with a notice rather than as an error, so
		// the caller's workflow does not fail on it.
		if (device == null || token == null) {
			return McpToolExecutionResult.success("Hinweis: Notify-Nachricht wurde nicht gesendet, weil weder gesicherte Plugin-Einstellungen noch NOTIFY_DEVICE oder NOTIFY_TOKEN vollständig gesetzt sind.");
		}

		try {
			notifyClient.send(device, token, title, text);
			return McpToolExecutionResult.success("Notify-Nachricht gesendet.");
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException clears, so code
			// further up the thread can still see the interruption.
			Thread.currentThread().interrupt();
			return McpToolExecutionResult.error("Notify-Anfrage wurde unterbrochen: " + e.getMessage());
		} catch (IOException e) {
			return McpToolExecutionResult.error("Notify-Anfrage fehlgeschlagen: " + e.getMessage());
		}
	}

	private static String getRequiredString(Object value) {
		if (value instanceof String text) {
			String trimmed = text.trim();
			return trimmed.isEmpty() ? null : trimmed;
		}
		return null;
	}

	/**
	 * Trims both candidates, e.g. preferred "  " and fallback " dev1 " yields "dev1", and returns
	 * null when neither has visible text.
	 */
	private static String firstConfiguredValue(String preferredValue, String fallbackValue) {
		String normalizedPreferredValue = normalizeConfiguredValue(preferredValue);
		if (normalizedPreferredValue != null) {
			return normalizedPreferredValue;
		}
		return normalizeConfiguredValue(fallbackValue);
	}

	private static String normalizeConfiguredValue(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * Austauschbare Schnittstelle für den Notify-Versand.
	 */
	public interface NotifyClient {
		/**
		 * Sendet die übergebene Nachricht.
		 *
		 * @param device
		 *            Gerätekennung
		 * @param token
		 *            Zugangstoken
		 * @param title
		 *            Nachrichtentitel
		 * @param text
		 *            Nachrichtentext
		 * @throws IOException
		 *             wenn die Anfrage fehlschlägt
		 * @throws InterruptedException
		 *             wenn der Versand unterbrochen wird
		 */
		void send(String device, String token, String title, String text) throws IOException, InterruptedException;
	}

	/**
	 * Versendet Notify-Nachrichten per HTTP.
	 */
	public static final class HttpNotifyClient implements NotifyClient {
		/**
		 * Held for the lifetime of the client and reused for every send.
		 */
		private final HttpClient httpClient;

		public HttpNotifyClient() {
			this(HttpClient.newHttpClient());
		}

		HttpNotifyClient(HttpClient httpClient) {
			this.httpClient = httpClient;
		}

		@Override
		public void send(String device, String token, String title, String text) throws IOException, InterruptedException {
			NotifyHttpSupport.send(httpClient, device, token, title, text);
		}

	}
}
