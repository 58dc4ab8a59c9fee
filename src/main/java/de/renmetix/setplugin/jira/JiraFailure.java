/*
 * Carries a fixed failure code and an optional HTTP status instead of free text, with the code
 * name as the message. Extending IOException lets it pass through the client's throws clauses, and
 * authenticate() catches it separately to rethrow it unchanged. diagnostic() turns any exception
 * into a short label.
 */
package de.renmetix.setplugin.jira;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

final class JiraFailure extends IOException {
    enum Code { CREDENTIALS_READ, CREDENTIALS_MISSING, AUTH0_TOKEN, AUTH0_HTTP, JIRA_HTTP,
        AUTH0_JSON, JIRA_JSON, RESPONSE_SHAPE, PROJECT_SCOPE, RESPONSE_LIMIT }

    private final Code code;
    private final int httpStatus;

    /**
     * Status 0 means none, so diagnostic() prints only the code name.
     */
    JiraFailure(Code code) {
        this(code, 0);
    }

    JiraFailure(Code code, int httpStatus) {
        super(code.name());
        this.code = code;
        // Status codes outside the HTTP range are reported as 0.
        this.httpStatus = httpStatus >= 100 && httpStatus <= 599 ? httpStatus : 0;
    }

    /**
     * JiraFailure, JsonProcessingException, SocketTimeoutException, UnknownHostException and
     * SSLException are all IOException subclasses, so each is tested before the final IOException
     * branch. Example: JiraFailure(JIRA_HTTP, 404) gives JIRA_HTTP: HTTP 404, and
     * CREDENTIALS_MISSING gives just its name.
     */
    static String diagnostic(Exception exception) {
        if (exception instanceof JiraFailure jiraFailure) {
            return jiraFailure.code.name()
                    + (jiraFailure.httpStatus == 0 ? "" : ": HTTP " + jiraFailure.httpStatus);
        }
        if (exception instanceof JsonProcessingException) {
            return "JSON_PROCESSING";
        }
        if (exception instanceof SocketTimeoutException) {
            return "TIMEOUT";
        }
        if (exception instanceof UnknownHostException) {
            return "DNS";
        }
        if (exception instanceof SSLException) {
            return "TLS";
        }
        if (exception instanceof IllegalStateException) {
            return "INVALID_STATE";
        }
        if (exception instanceof IllegalArgumentException) {
            return "INVALID_ARGUMENT";
        }
        if (exception instanceof SecurityException) {
            return "ACCESS_DENIED";
        }
        if (exception instanceof IOException) {
            return "IO";
        }
        return "INTERNAL";
    }
}
