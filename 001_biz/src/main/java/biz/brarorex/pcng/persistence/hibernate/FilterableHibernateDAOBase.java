/*
 * Adds filtered counting to the Hibernate DAO base. count reuses the subclass's doFilteredQuery
 * with a count select clause, no sort and a one-row window, then reads the number from that
 * result. Because each subclass builds its HQL from the given select clause, listing and counting
 * share the same conditions.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.Domain;
import biz.brarorex.pcng.persistence.FilterableDAO;

import java.util.List;

import javax.annotation.Nullable;

abstract class FilterableHibernateDAOBase<T extends Domain, F> extends HibernateDAOBase<T> implements FilterableDAO<T, F> {

    static final String SELECT_COUNT_CLAUSE = "select count(*)";

    public FilterableHibernateDAOBase(Class<T> domainClass) {
        super(domainClass);
    }

    @Override
    public int count(@Nullable final F filter) {
        return this.getCountResultFromList(this.doFilteredQuery(Number.class, SELECT_COUNT_CLAUSE, filter, null, false, 0, 1, null));
    }

    protected abstract <U> List<U> doFilteredQuery(
            final Class<U> clazz,
            final String selectClause,
            @Nullable final F filter,
            @Nullable final String sortField,
            final boolean sortDescending,
            final int startIndex,
            final int maxResults,
            @Nullable final String hqlExtra);
}
