/*
 * A key and text pair that Jackson fills through the no-argument constructor and the setters; one
 * such entry sits in ErrorMessageResponse's errorDetails list, and code can build one directly.
 */
package biz.brarorex.pcng.domain.subscriptions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One message from the gateway: a message key and its default (English) text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String message;

    public MessageResponse() {
    }

    public MessageResponse(String key, String message) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // A null part prints as "null", e.g. "null: Bad request".
        return key + ": " + message;
    }
}
