package biz.brarorex.pcng.util;

/**
 * Thrown when a text file cannot be signed or its signature cannot be checked.
 */
public class TextFileSignerException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public TextFileSignerException(String message) {
        super(message);
    }

    public TextFileSignerException(String message, Throwable cause) {
        super(message, cause);
    }
}
