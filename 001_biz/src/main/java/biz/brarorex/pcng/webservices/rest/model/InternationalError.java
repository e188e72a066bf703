package biz.brarorex.pcng.webservices.rest.model;

/**
 * An error returned by a REST API: a fixed code that clients can act on and an English message.
 */
public class InternationalError {

    private final String code;
    private final String message;

    public InternationalError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
