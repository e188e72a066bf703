/*
 * Jackson-bound result of an activation call: access and refresh tokens, activation time,
 * messages, and error fields read from the same JSON level as the rest. Callers first check
 * hasError or hasMessages. getFirstMessageKey and getFirstDefaultMessage are only valid after
 * hasMessages returns true, because both throw on an empty array. withMessageKey builds a local
 * response that carries a single message and nothing else.
 */
package biz.brarorex.pcng.domain.subscriptions;

import biz.brarorex.pcng.domain.util.IsoDateTimeDeserializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivationResponse implements Serializable {

    private String accessToken;
    private String refreshToken;
    private LocalDateTime activationDate;
    /**
     * Starts as an empty array, so hasMessages is false until setMessages supplies entries; there
     * is no getter, and Jackson fills it through the setter.
     */
    private MessageResponse[] messages = {};

    /**
     * Unwrapped, so error properties such as the code appear directly beside accessToken in the
     * JSON rather than under a nested object.
     */
    @JsonUnwrapped
    private ErrorMessageResponse errorMessage;

    public static ActivationResponse withMessageKey(String messageKey) {
        ActivationResponse obj = new ActivationResponse();
        // The key comes from the caller, and the default text is always the literal "message".
        obj.messages = new MessageResponse[] { new MessageResponse(messageKey, "message") };
        return obj;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public ErrorMessageResponse getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(ErrorMessageResponse errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Reads the code from errorMessage, so errorMessage must have been set; the response counts as
     * an error exactly when that code is non-null.
     */
    public boolean hasError() {
        return errorMessage.getCode() != null;
    }

    public LocalDateTime getActivationDate() {
        return activationDate;
    }

    public void setMessages(MessageResponse[] warningMessages) {
        this.messages = warningMessages;
    }

    @JsonDeserialize(using = IsoDateTimeDeserializer.class)
    public void setActivationDate(LocalDateTime activationDate) {
        this.activationDate = activationDate;
    }

    public boolean hasMessages() {
        return messages.length > 0;
    }

    public String getFirstMessageKey() {
        return getFirstMessage().getKey();
    }

    public String getFirstDefaultMessage() {
        return getFirstMessage().getMessage();
    }

    /**
     * Shared by the two first-message getters; for an empty array it throws IllegalStateException
     * instead of returning null.
     */
    private MessageResponse getFirstMessage() {
        return Arrays.stream(messages)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No warning messages"));
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
