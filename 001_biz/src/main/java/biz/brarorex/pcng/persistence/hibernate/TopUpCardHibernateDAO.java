/*
 * Reads top-up cards through Hibernate queries in three ways: a lookup by exact card number, a
 * filtered and paged listing, and the distinct batch IDs. The listing runs from filteredFind into
 * doFilteredQuery, which builds the HQL text and a named-parameter map side by side from the
 * filter and then passes both to findQuery. Cards are left-joined to the user who used them, so
 * the user name can be filtered and sorted on while cards without a user are still returned.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.PersistedTopUpCard;
import biz.brarorex.pcng.domain.TopUpCardFilter;
import biz.brarorex.pcng.persistence.TopUpCardDAO;
import biz.brarorex.pcng.util.DateTimeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class TopUpCardHibernateDAO
        extends FilterableHibernateDAOBase<PersistedTopUpCard, TopUpCardFilter>
        implements TopUpCardDAO {

    /**
     * Ties the base class to PersistedTopUpCard, which then serves as domainClass in the FROM
     * clause that doFilteredQuery builds.
     */
    public TopUpCardHibernateDAO() {
        super(PersistedTopUpCard.class);
    }

    @Override
    @Nullable
    public PersistedTopUpCard getCard(
            final String cardNumber) {

        final String hql = "from PersistedTopUpCard c where c.cardNumber = :cardNumber";
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("cardNumber", cardNumber);

        // The card number is matched exactly, and the list goes through getSingleObject; the
        // @Nullable return means a number with no card yields null.
        final List<PersistedTopUpCard> l = findQuery(
                "from PersistedTopUpCard c where c.cardNumber = :cardNumber",
                params, 0, 0);
        return getSingleObject(l);
    }

    @SuppressWarnings({"unchecked", "HardcodedFileSeparator"})
    @Override
    protected <U> List<U> doFilteredQuery(
            final Class<U> clazz,
            final String selectClause,
            @Nullable final TopUpCardFilter filter,
            @Nullable final String sortField,
            final boolean sortDescending,
            final int startIndex,
            final int maxResults,
            @Nullable final String hqlExtra) {

        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<String, Object>();

        hql.append(selectClause);
        hql.append(" FROM ");
        hql.append(domainClass.getName());
        hql.append(" c ");
        // The outer join keeps cards whose usedByUser is empty; an inner join would drop them, and
        // the used=false filter could then match nothing.
        hql.append(" LEFT OUTER JOIN c.usedByUser u ");
        // Conditions collect in a separate builder that is appended only when a filter is given,
        // so a null filter adds no WHERE text.
        final StringBuilder where = new StringBuilder();

        if (filter != null) {
            if (StringUtils.isNotBlank(filter.getLikeUsedByUser())) {
                appendWhereClause(where, "u.userName LIKE :user");
                // No wildcards are added here, so any % in the filter text comes from the caller.
                params.put("user", filter.getLikeUsedByUser().toLowerCase());
            }

            if (StringUtils.isNotBlank(filter.getLikeCardNumber())) {
                appendWhereClause(where, "c.cardNumber LIKE :cardNumber");
                params.put("cardNumber",
                    filter.getLikeCardNumber().toUpperCase());
            }

            if (StringUtils.isNotBlank(filter.getBatchID())) {
                appendWhereClause(where, "c.batchID = :batchID");
                params.put("batchID", filter.getBatchID().toUpperCase());
            }

            if (filter.getMinDateUsed() != null) {
                appendWhereClause(where, "c.dateUsed >= :minDate");
                // The minimum is truncated to the start of its day and the maximum is moved to the
                // last second of its day. With the same date as both bounds, cards used at any
                // time that day match.
                params.put("minDate",
                    DateTimeUtils.truncateTime(filter.getMinDateUsed()));
            }

            if (filter.getMaxDateUsed() != null) {
                appendWhereClause(where, "c.dateUsed <= :maxDate");
                params.put("maxDate",
                    DateTimeUtils.getLastSecondOfDay(filter.getMaxDateUsed()));
            }

            // A null Boolean adds no condition; true keeps cards that have a user and false keeps
            // those without one.
            if (filter.getUsed() != null) {
                if (filter.getUsed()) {
                    appendWhereClause(where, "c.usedByUser is not null");
                } else {
                    appendWhereClause(where, "c.usedByUser is null");
                }
            }
            // Expiry is compared with the current instant, not with the start of today, and both
            // branches bind the same currentDay parameter.
            if (filter.getExpired() != null) {
                if (filter.getExpired()) {
                    appendWhereClause(where, "c.expiryDate < :currentDay");
                    params.put("currentDay", new Date());
                } else {
                    appendWhereClause(where, "c.expiryDate >= :currentDay");
                    params.put("currentDay", new Date());
                }
            }
            hql.append(where);
        }

        if (StringUtils.isNotEmpty(sortField)) {
            // Sorting on usedByUser orders by the joined user's userName through alias u; every
            // other field is ordered on the card alias c.
            if ("usedByUser".equalsIgnoreCase(sortField)) {
                hql.append(buildOrderClause("u", "userName", sortDescending));
            } else {
                hql.append(buildOrderClause("c", sortField, sortDescending));
            }

            // A second sort column is automatically added, to keep sorting
            // stable (important for pagination)
            final String currentSortLower = StringUtils.substringAfter(
                StringUtils.lowerCase(hql.toString()), "order by");
            if (!currentSortLower.contains("cardnumber")) {
                hql.append(", c.cardNumber");
            }
        }

        return findQuery(clazz, hql.toString(), params, startIndex,
            maxResults);
    }

    @Override
    public List<PersistedTopUpCard> filteredFind(
            @Nullable final TopUpCardFilter filter,
            @Nullable final String orderOn,
            final boolean orderDescending,
            final int startIndex,
            final int maxResults) {
        // Selecting alias c returns whole card entities, and no extra HQL is passed.
        return doFilteredQuery(PersistedTopUpCard.class, "select c", filter,
            orderOn, orderDescending, startIndex, maxResults, null);
    }

    @Override
    public List<String> getBatchIDs() {
        // Returns each batch ID once, with no parameters.
        return findQuery(
                String.class,
                "select distinct c.batchID from PersistedTopUpCard c",
                null,
                -1,
                -1);
    }

}
