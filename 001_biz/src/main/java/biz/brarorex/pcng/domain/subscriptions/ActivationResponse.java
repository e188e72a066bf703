/*
 * Deserialized result of an activation call: tokens, an activation date parsed by an ISO date-time
 * deserializer, messages, and an error read from the same JSON object. Unknown JSON properties are
 * ignored. Reading the first message throws when there are none, so callers check hasMessages
 * first.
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

    private static final long serialVersionUID = 8009918149707069132L;

    private String accessToken;
    private String refreshToken;
    private LocalDateTime activationDate;
    /**
     * Starts empty rather than null, so hasMessages returns false when the JSON has no messages
     * field; setting null would make it throw.
     */
    private MessageResponse[] messages = new MessageResponse[0];
    /**
     * The error's properties are read from the top level of the response JSON rather than from a
     * nested object.
     */
    @JsonUnwrapped
    private ErrorMessageResponse errorMessage;

    /**
     * Builds a response with no tokens, date or error and a single message, whose key is given and
     * whose default text is "message".
     */
    public static ActivationResponse withMessageKey(String messageKey) {
        ActivationResponse obj = new ActivationResponse();
        obj.messages = new MessageResponse[]{new MessageResponse(messageKey, "message")};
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
     * Calls getCode on the error, so it needs errorMessage set; withMessageKey leaves it null.
     */
    public boolean hasError() {
        return errorMessage.getCode() != null;
    }

    public LocalDateTime getActivationDate() {
        return activationDate;
    }

    public void setMessages(MessageResponse[] messages) {
        this.messages = messages;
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
     * Throws IllegalStateException when messages is empty, and both first-message getters rely on
     * this method.
     */
    private MessageResponse getFirstMessage() {
        return Arrays.stream(messages)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("No warning messages"));
    }

    @Override
    public String toString() {
        // Prints every field by reflection, prefixed with the short class name.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
