package biz.brarorex.pcng.domain;

/**
 * Implemented by data or persistence objects that wrap and expose an underlying domain object.
 *
 * @param <D> the type of wrapped domain object
 */
@FunctionalInterface
public interface Persisted<D> {

    /**
     * @return the wrapped domain object.
     */
    D domainObject();
}
