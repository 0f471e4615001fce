/*
 * Builds the JSON body of one invitation email and posts it with a shared java.net.http client,
 * logging the outcome instead of throwing. Each setting is resolved through setting() at call
 * time, so a system property changed at runtime, as AccountsServiceTest does for the URL, applies
 * to the next send. The call is synchronous: the caller waits up to ten seconds for the connection
 * and thirty for the whole exchange.
 */
package com.calnonix.aaaservice.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends emails through MSG91's email API.
 * Its settings are read at each call, from a system property or else an environment variable:
 * {@code msg91.email.url} / {@code MSG91_EMAIL_URL} (the send-email endpoint),
 * {@code msg91.authkey} / {@code MSG91_AUTHKEY},
 * {@code msg91.invitation.template} / {@code MSG91_INVITATION_TEMPLATE},
 * {@code msg91.domain} / {@code MSG91_DOMAIN} and {@code msg91.from} / {@code MSG91_FROM}.
 */
public final class MSG91EmailUtil {
    private static final Logger logger = LoggerFactory.getLogger(MSG91EmailUtil.class);

    /**
     * Built once and reused by every call, which also lets the client pool its connections.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Connecting gives up after 10 seconds; the per-request timeout below caps the whole exchange
     * at 30.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    private MSG91EmailUtil() {
    }

    /**
     * Sends the admin invitation email of one recipient, with the organisation name and
     * the invitation link as template variables. A failed send is logged, not thrown.
     *
     * @param email            The recipient's email.
     * @param organisationName The name of the inviting organisation.
     * @param invitationLink   The link that carries the invitation token.
     */
    public static void sendAdminInvitationEmail(String email, String organisationName, String invitationLink) {
        String domain = setting("msg91.domain", "MSG91_DOMAIN", "northwind.example");
        // Map.of rejects null values, so a null email, organisation name or link throws
        // NullPointerException here. That happens before the try, so the exception reaches the
        // caller instead of being logged.
        Map<String, Object> body = Map.of(
                "recipients", List.of(Map.of(
                        "to", List.of(Map.of("email", email)),
                        "variables", Map.of("company", organisationName, "link", invitationLink))),
                "from", Map.of("email", setting("msg91.from", "MSG91_FROM", "no-reply@" + domain)),
                "domain", domain,
                "template_id", setting("msg91.invitation.template", "MSG91_INVITATION_TEMPLATE", "admin_invitation"));
        try {
            // A malformed URL makes URI.create throw IllegalArgumentException. That, like a
            // serialisation or I/O error, is caught below and only logged.
            HttpRequest request = HttpRequest.newBuilder(URI.create(
                            setting("msg91.email.url", "MSG91_EMAIL_URL", "https://control.msg91.com/api/v5/email/send")))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .header("authkey", setting("msg91.authkey", "MSG91_AUTHKEY", ""))
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Integer division keeps the hundreds digit, so any status from 200 to 299 counts as
            // accepted. For example, 202 / 100 is 2, while 401 / 100 is 4.
            if (response.statusCode() / 100 == 2) {
                logger.info("Invitation email to {} accepted: {}", email, response.body());
            } else {
                logger.error("Invitation email to {} refused with status {}: {}", email, response.statusCode(), response.body());
            }
        } catch (Exception e) {
            // Restores the interrupt flag, which was cleared when send threw InterruptedException,
            // so the calling thread can still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Invitation email to {} failed", email, e);
        }
    }

    /**
     * The environment variable serves as the default of System.getProperty, so a system property
     * wins over it. defaultValue applies only when both are absent; a value that is set but blank
     * is returned unchanged.
     */
    private static String setting(String property, String environmentVariable, String defaultValue) {
        String value = System.getProperty(property, System.getenv(environmentVariable));
        return value != null ? value : defaultValue;
    }
}
