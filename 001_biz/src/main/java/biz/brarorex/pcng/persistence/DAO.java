package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.Domain;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Base data access for Domain entities.
 */
public interface DAO<T extends Domain> {

    /**
     * Null when no entity has the id.
     */
    @Nullable
    T findById(long id);

    void save(T entity);

    /**
     * For usages where the entity type is not known at design time.
     */
    @Deprecated
    void saveAny(Domain entity);

    void delete(T entity);

    List<T> findAll();

    /**
     * Paged form: returns at most maxResults rows starting at firstResult.
     */
    List<T> findAll(int firstResult, int maxResults);

    /**
     * sortField may be null.
     */
    List<T> findAll(int firstResult, int maxResults, @Nullable String sortField, boolean ascending);

    void flushAndClearSession();

    void clearSession();
}
