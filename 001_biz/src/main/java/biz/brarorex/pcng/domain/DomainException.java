package biz.brarorex.pcng.domain;

/**
 * Unchecked exception thrown when a domain object is given a value or asked for something its
 * rules do not allow.
 */
public class DomainException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DomainException(final String message) {
        super(message);
    }
}
