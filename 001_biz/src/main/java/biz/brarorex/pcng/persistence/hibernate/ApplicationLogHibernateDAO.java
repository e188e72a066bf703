/*
 * Finds persisted application log entries with one HQL query built from an optional filter of
 * server name, log level, date range and message text. filteredFind packs its separate arguments
 * into a filter and hands them to doFilteredQuery. doFilteredQuery appends one AND condition for
 * each filter value that is set, then an optional sort, and runs the query with the paging values.
 * Both text filters are case-insensitive substring matches.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.ApplicationLogFilter;
import biz.brarorex.pcng.domain.PersistedApplicationLogEntry;
import biz.brarorex.pcng.persistence.ApplicationLogDAO;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository
public class ApplicationLogHibernateDAO
        extends FilterableHibernateDAOBase<PersistedApplicationLogEntry, ApplicationLogFilter>
        implements ApplicationLogDAO {
    /**
     * Creates a DAO managing access to the persistent state of {@link PersistedApplicationLogEntry}.
     */
    public ApplicationLogHibernateDAO() {
        super(PersistedApplicationLogEntry.class);
    }

    @Override
    protected <U> List<U> doFilteredQuery(final Class<U> clazz,
                                          final String selectClause,
                                          @Nullable final ApplicationLogFilter filter,
                                          @Nullable final String sortField,
                                          final boolean sortDescending,
                                          final int startIndex,
                                          final int maxResults,
                                          @Nullable final String hqlExtra) {
        // A null filter becomes an all-null one, so the query then has no conditions and returns
        // every entry within the paging bounds.
        final ApplicationLogFilter appliedFilter =
                filter == null
                        ? new ApplicationLogFilter(null, null, null, null, null)
                        : filter;


        final String onServer = appliedFilter.getOnServer();
        final ApplicationLogLevelEnum logLevel = appliedFilter.getLogLevel();
        final Date minDate = appliedFilter.getMinDate();
        final Date maxDate = appliedFilter.getMaxDate();
        final String messageText = appliedFilter.getMessageText();


        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        hql.append(selectClause);
        hql.append(" FROM ");
        hql.append(domainClass.getName()).append(" a ");
        hql.append(" WHERE 1=1 ");

        // A null or empty server name is ignored. Otherwise, for example, "App" binds %app% and
        // matches any server name containing it in any case.
        if (StringUtils.isNotEmpty(onServer)) {
            hql.append(" AND LOWER(a.serverName) LIKE :onServer");            
            params.put("onServer", "%" + onServer.toLowerCase() + "%");
        }

        if (logLevel != null) {
            hql.append(" AND a.logLevel = :logLevel");
            params.put("logLevel", logLevel);
        }

        if (minDate != null) {
            hql.append(" AND a.logDate >= :minDate");
            params.put("minDate", minDate);
        }

        if (maxDate != null) {
            hql.append(" AND a.logDate <= :maxDate");
            params.put("maxDate", maxDate);
        }

        // Unlike onServer, only null is skipped here. An empty string binds %% and still adds a
        // condition, which leaves out entries whose message is null.
        if (messageText != null) {
            hql.append(" AND LOWER(a.message) LIKE :messageText");
            params.put("messageText", "%" + messageText.toLowerCase() + "%");
        }

        // Without a sort field no order clause is added, so the database decides the result order.
        if (StringUtils.isNotEmpty(sortField)) {
            hql.append(' ');
            hql.append(buildOrderClause("a", sortField, sortDescending));
        }

        return findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    }

    @Override
    public List<PersistedApplicationLogEntry> filteredFind(@Nullable String onServer,
                                                           @Nullable ApplicationLogLevelEnum logLevel,
                                                           @Nullable Date minDate,
                                                           @Nullable Date maxDate,
                                                           @Nullable String messageText,
                                                           @Nullable String orderOn,
                                                           boolean orderDescending,
                                                           int startIndex,
                                                           int maxResults) {
        // An empty select clause makes the query start at FROM, which selects whole entries of the
        // domain class; no extra HQL is appended.
        return doFilteredQuery(
                PersistedApplicationLogEntry.class,
                "",
                new ApplicationLogFilter(onServer, logLevel, minDate, maxDate, messageText),
                orderOn,
                orderDescending,
                startIndex,
                maxResults,
                null
        );
    }
}
