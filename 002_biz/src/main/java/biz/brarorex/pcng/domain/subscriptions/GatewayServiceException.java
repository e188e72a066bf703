/*
 * Runtime exception raised when a call to the gateway service fails. It carries the HTTP status
 * code, a readable message built from that code, and the error details that Gson parses from the
 * JSON response body. Those details become a list of key and message pairs that the query methods
 * search by key. When the body cannot be parsed, the raw text is kept in the error response body
 * instead.
 */
package biz.brarorex.pcng.domain.subscriptions;

import biz.brarorex.pcng.util.ApplicationInfo;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

public class GatewayServiceException extends RuntimeException {

    private final List<MessageResponse> messageDetailsList = new ArrayList<>();
    private final int responseCode;
    private ErrorMessageResponse errorResponseBody;

    /**
     * Used for a failure with no HTTP response: the code is -1, so isBadRequest is false, and
     * there are no message details.
     */
    public GatewayServiceException(Throwable cause) {
        super(cause);
        this.errorResponseBody = new ErrorMessageResponse();
        this.responseCode = -1;
    }

    /**
     * Treats a connection failure as status 400. The built text goes through the same JSON parsing
     * as a response body.
     */
    public GatewayServiceException(String url) {
        this(400, "Failed to connect to [" + url + "]");
    }

    public GatewayServiceException(int responseCode, String jsonResponse) {
        super(buildMessageFor(responseCode));
        // responseCode must be set before buildMessageDetailsList runs, because the parse-failure
        // path copies it into the error body.
        this.responseCode = responseCode;
        this.errorResponseBody = new ErrorMessageResponse();

        messageDetailsList.addAll(buildMessageDetailsList(jsonResponse));
    }

    public boolean isBadRequest() {
        return this.responseCode == 400;
    }

    /**
     * For code 404 and application name X, this gives "Request to X gateway service failed. Not
     * Found.". A code with no standard status, such as 599, leaves the status part empty, and the
     * trailing space is trimmed.
     */
    public static String buildMessageFor(int responseCode) {
        return StringUtils.trim(String.format("Request to %s gateway service failed. %s",
                StringUtils.trimToEmpty(ApplicationInfo.getInstance().getApplicationName()),
                resolveStatus(Response.Status.fromStatusCode(responseCode))));
    }

    private static String resolveStatus(Response.Status status) {
        return status == null ? "" : status + ".";
    }

    private List<MessageResponse> buildMessageDetailsList(String rawJsonBody) {
        Gson gson = new Gson();
        try {
            // When Gson yields null, such as for an empty body, the field itself becomes null and
            // no details are kept.
            errorResponseBody = gson.fromJson(rawJsonBody, ErrorMessageResponse.class);
            if (Objects.nonNull(errorResponseBody)) {
                return errorResponseBody.getErrorDetails().stream()
                        .map(errorDetail -> new MessageResponse(errorDetail.getKey(), errorDetail.getMessage()))
                        .collect(Collectors.toList());
            }
        } catch (Exception e) {
            // The body could not be parsed into error details, so keep the raw body as the message.
            errorResponseBody = new ErrorMessageResponse();
            errorResponseBody.setMessage(rawJsonBody);
            errorResponseBody.setCode(responseCode);
        }

        return Collections.emptyList();

    }

    public String getFirstErrorMessageKey() {
        // With no details, it falls back to the key of a fresh MessageResponse.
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

    public boolean errorKeysContain(String key) {
        return messageDetailsList.stream().anyMatch(errorDetails -> Objects.equals(errorDetails.getKey(), key));
    }

    public List<String> getMessageKeys() {
        return messageDetailsList.stream().map(MessageResponse::getKey)
                .collect(Collectors.toList());

    }

    /**
     * Matches keys ignoring case, unlike errorKeysContain. When nothing matches, it returns the
     * key wrapped in exclamation marks, such as !foo! for foo.
     */
    public String getMessage(String messageKey) {
        return messageDetailsList.stream().filter(message -> message.getKey().equalsIgnoreCase(messageKey))
                .map(MessageResponse::getMessage).findFirst()
                .orElse("!" + messageKey + "!");
    }
}
