/*
 * Adds to DAO a count whose filter argument may be null.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.Domain;

import javax.annotation.Nullable;

public interface FilterableDAO<T extends Domain, F> extends DAO<T> {

     int count(@Nullable F filter);
}
