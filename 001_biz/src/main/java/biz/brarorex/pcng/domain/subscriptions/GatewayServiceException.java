/*
 * Wraps a failed gateway call: the status code, a summary message built from the application name
 * and the status phrase, and error details parsed from the JSON body with Gson. Callers query the
 * parsed keys to tell specific failures apart and to look up message texts.
 */
package biz.brarorex.pcng.domain.subscriptions;

import biz.brarorex.pcng.util.ApplicationInfo;

import com.google.gson.Gson;

import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class GatewayServiceException extends RuntimeException {

    private static final long serialVersionUID = -283443142017445984L;

    /**
     * Filled once in the constructor; stays empty for the cause-only constructor and for bodies
     * that cannot be parsed.
     */
    private final List<MessageResponse> messageDetailsList = new ArrayList<>();

    private final int responseCode;

    /**
     * Starts as an empty response and is replaced when the body is parsed; Gson yields null for a
     * null or empty body, so the getter can then return null.
     */
    private ErrorMessageResponse errorResponseBody = new ErrorMessageResponse();

    public GatewayServiceException(final Throwable cause) {
        super(cause);
        // -1 marks that no HTTP status is known.
        this.responseCode = -1;
    }

    public GatewayServiceException(final String url) {
        // The connection message is passed in as the body, so it goes through the same parsing.
        this(Response.Status.BAD_REQUEST.getStatusCode(), "Failed to connect to [" + url + "]");
    }

    public GatewayServiceException(final int responseCode, final String jsonResponse) {
        super(buildMessageFor(responseCode));
        // Must be set before the next line, because the parse fallback records it.
        this.responseCode = responseCode;
        this.messageDetailsList.addAll(buildMessageDetailsList(jsonResponse));
    }

    public boolean isBadRequest() {
        return responseCode == Response.Status.BAD_REQUEST.getStatusCode();
    }

    /**
     * For 400 this gives "Request to <name> gateway service failed. Bad Request."; for an unknown
     * code the sentence ends at "failed.".
     */
    public static String buildMessageFor(final int responseCode) {
        return StringUtils.trim(String.format(
                "Request to %s gateway service failed. %s",
                StringUtils.trimToEmpty(ApplicationInfo.getInstance().getApplicationName()),
                resolveStatus(Response.Status.fromStatusCode(responseCode))));
    }

    private static String resolveStatus(final Response.Status status) {
        return status == null ? "" : status + ".";
    }

    private List<MessageResponse> buildMessageDetailsList(final String rawJsonBody) {
        final var gson = new Gson();
        try {
            errorResponseBody = gson.fromJson(rawJsonBody, ErrorMessageResponse.class);
            if (Objects.nonNull(errorResponseBody)) {
                return errorResponseBody.getErrorDetails()
                        .stream()
                        .map(errorDetail -> new MessageResponse(errorDetail.getKey(), errorDetail.getMessage()))
                        .collect(Collectors.toList());
            }
        } catch (Exception e) {
            errorResponseBody = new ErrorMessageResponse();
            errorResponseBody.setMessage(rawJsonBody);
            errorResponseBody.setCode(responseCode);
        }
        return Collections.emptyList();
    }

    /**
     * With no details, falls back to the key of an empty MessageResponse.
     */
    public String getFirstErrorMessageKey() {
        return messageDetailsList.stream().findFirst().orElse(new MessageResponse()).getKey();
    }

    public ErrorMessageResponse getErrorResponseBody() {
        return errorResponseBody;
    }

    public boolean isCausedByDeactivatedInstallation() {
        return errorKeysContain("mf-revoked");
    }

    public boolean isCausedByInternalSystemError() {
        return errorKeysContain("hubspot-request-failed");
    }

    /**
     * Exact match, and null-safe on both sides.
     */
    public boolean errorKeysContain(final String key) {
        return messageDetailsList.stream().anyMatch(errorDetails -> Objects.equals(errorDetails.getKey(), key));
    }

    public List<String> getMessageKeys() {
        return messageDetailsList.stream().map(MessageResponse::getKey).collect(Collectors.toList());
    }

    /**
     * Matches keys case-insensitively; a missing key comes back wrapped in exclamation marks as a
     * placeholder.
     */
    public String getMessage(final String messageKey) {
        return messageDetailsList.stream()
                .filter(message -> message.getKey().equalsIgnoreCase(messageKey))
                .map(MessageResponse::getMessage)
                .findFirst()
                .orElse("!" + messageKey + "!");
    }
}
