/*
 * Carries HQL join and where fragments, the alias and persistent class they refer to, and the
 * named parameters for the where clause, as produced by UserDAO.generateUserDAOGroupJoinFilter for
 * use with other DAO queries. Each value is set once in the constructor and handed back unchanged
 * by its getter.
 */
package biz.brarorex.pcng.persistence;

import java.util.Map;

/**
 * Holds the join and where clauses, with their parameters, used to restrict a user query by group.
 */
public class UserDAOGroupJoinFilter
{
    private final String persistentClassName;
    private final String aliasName;
    private final String joinClause;
    private final String whereClause;
    /**
     * The map is kept as passed in, so later changes to the caller's map show through
     * getWhereParams.
     */
    private final Map<String, Object> whereParams;

    public UserDAOGroupJoinFilter(String persistentClassName, String aliasName, String joinClause,
                                  String whereClause, Map<String, Object> whereParams) {
        this.persistentClassName = persistentClassName;
        this.aliasName = aliasName;
        this.joinClause = joinClause;
        this.whereClause = whereClause;
        this.whereParams = whereParams;
    }

    public String getPersistentClassName() {
        return persistentClassName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public String getJoinClause() {
        return joinClause;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Map<String, Object> getWhereParams() {
        return whereParams;
    }
}
