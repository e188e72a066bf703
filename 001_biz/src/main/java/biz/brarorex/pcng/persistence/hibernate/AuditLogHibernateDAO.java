/*
 * Builds and runs paged, sortable HQL queries over audit log entries. The public doFilteredQuery
 * and the inherited count both lead into the protected doFilteredQuery. That method assembles the
 * select clause, an optional user-group join, the filter conditions with named parameters and the
 * order clause, then passes the text and parameter map to findQuery. When the filter carries a
 * user-group filter, entries are tied to that filter's alias through entityId, and the select is
 * made distinct.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.AuditLogEntry;
import biz.brarorex.pcng.domain.AuditLogFilter;
import biz.brarorex.pcng.persistence.AuditLogDAO;
import biz.brarorex.pcng.persistence.UserDAOGroupJoinFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Repository;

@Repository(value = "auditLogDAO")
public class AuditLogHibernateDAO extends FilterableHibernateDAOBase<AuditLogEntry, AuditLogFilter> implements AuditLogDAO {

    public AuditLogHibernateDAO() {
        super(AuditLogEntry.class);
    }

    @Override
    public List<AuditLogEntry> find() {
        return findAll();
    }

    @Override
    public List<AuditLogEntry> doFilteredQuery(final AuditLogFilter auditLogFilter,
            @Nullable final String sortColumn,
            final boolean sortDescending,
            final int startIndex,
            final int recordCount) {

        // The empty select clause makes the query return the entities themselves. With a
        // user-group filter it is replaced below by a distinct select of the alias a.
        return doFilteredQuery(AuditLogEntry.class, "", auditLogFilter, sortColumn, sortDescending, startIndex, recordCount, null);
    }



    @Override
    protected <U> List<U> doFilteredQuery(
            final Class<U> clazz,
            final String selectClause,
            @Nullable final AuditLogFilter auditLogFilter,
            @Nullable final String sortField,
            final boolean sortDescending,
            final int startIndex,
            final int maxResults,
            @Nullable final String hqlExtra) {
        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<>();

        // A null filter means no group join and no conditions, so every entry is selected.
        UserDAOGroupJoinFilter userGroupFilter = auditLogFilter == null ? null : auditLogFilter.getUserGroupFilter();

        String usedSelectClause = selectClause;
        // The extra FROM entry can pair one audit row with several joined rows, so both the plain
        // select and the count are made distinct. The count is swapped only when the clause equals
        // the base count clause exactly, as count() passes it.
        if (userGroupFilter != null) {
            if (StringUtils.isEmpty(usedSelectClause)) {
                usedSelectClause = "SELECT DISTINCT a";
            }
            if (StringUtils.equals(usedSelectClause, FilterableHibernateDAOBase.SELECT_COUNT_CLAUSE)) {
                usedSelectClause = "SELECT COUNT ( DISTINCT a )";
            }
        }


        hql.append(usedSelectClause);
        hql.append(" FROM ");
        hql.append(String.format(" %s a ", this.domainClass.getName()));
        if (userGroupFilter != null) {
            hql.append(String.format(", %s", userGroupFilter.getJoinClause()));
        }
        // The always-true condition lets each filter below be added with a leading AND, whether or
        // not any came before it.
        hql.append(" WHERE 1=1 ");

        if (auditLogFilter != null) {
            if (userGroupFilter != null) {
                hql.append(String.format(" AND a.entityId = %s.id", userGroupFilter.getAliasName()));
                hql.append(String.format(" AND (%s)", userGroupFilter.getWhereClause()));
                params.putAll(userGroupFilter.getWhereParams());
            }

            // An exact entityId takes precedence, and the user id list is used only when no
            // entityId is set.
            if (auditLogFilter.getEntityId() != null) {
                hql.append(" AND a.entityId = :entityId");
                params.put("entityId", auditLogFilter.getEntityId());
            } else if (CollectionUtils.isNotEmpty(auditLogFilter.getUserIds())) {
                // The ids are written into the text. For ids 5 and 7 the builder holds ' AND
                // a.entityId IN (5, 7, '. Deleting the character two from the end drops the last
                // comma, and the close gives '(5, 7  ) '. The non-empty check above means there is
                // always a trailing comma to delete.
                StringBuilder inClause = new StringBuilder();
                inClause.append(" AND a.entityId IN (");
                for (Long entityId : auditLogFilter.getUserIds()) {
                    inClause.append(entityId).append(", ");
                }
                inClause.deleteCharAt(inClause.length() - 2);
                inClause.append(" ) ");

                hql.append(inClause.toString());
            }

            if (auditLogFilter.getMinDate() != null) {
                hql.append(" AND a.modifiedDate >= :minDate");
                params.put("minDate", auditLogFilter.getMinDate());
            }

            if (auditLogFilter.getMaxDate() != null) {
                hql.append(" AND a.modifiedDate <= :maxDate");
                params.put("maxDate", auditLogFilter.getMaxDate());
            }
            if (auditLogFilter.getActionType() != null) {
                hql.append(" AND a.action = :actionType");
                params.put("actionType", auditLogFilter.getActionType());
            }
            // Names are matched case-insensitively by lowering both the column and the bound
            // value; the modifier name below works the same way.
            if (StringUtils.isNotEmpty(auditLogFilter.getEntityName())) {
                hql.append(" AND LOWER(a.entityName) = :entityName");
                params.put("entityName", auditLogFilter.getEntityName().toLowerCase());
            }
            if (StringUtils.isNotEmpty(auditLogFilter.getModifierName())) {
                hql.append(" AND LOWER(a.modifiedByName) = :modifierName");
                params.put("modifierName", auditLogFilter.getModifierName().toLowerCase());
            }
        }

        // Ordering is added only for a non-empty sort field, with the alias a handed to
        // buildOrderClause.
        if (StringUtils.isNotEmpty(sortField)) {
            hql.append(' ');
            hql.append(buildOrderClause("a", sortField, sortDescending));
        }

        return findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    }
}
