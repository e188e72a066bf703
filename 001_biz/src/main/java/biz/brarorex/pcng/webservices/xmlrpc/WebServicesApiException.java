package biz.brarorex.pcng.webservices.xmlrpc;

/**
 * A web services API error that is returned to the caller with its own XML-RPC fault code
 * (e.g. 401 when authentication is required).
 */
public class WebServicesApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public WebServicesApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * @return the XML-RPC fault code
     */
    public int getCode() {
        return code;
    }
}
