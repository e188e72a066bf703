/*
 * Reads configuration properties by name, by name prefix, or through a filtered, sorted, paged
 * listing. Lookups by name first pass the name through ConfigProperty.normalisePropertyName so
 * they compare against the normalised form. The filtered path builds HQL from the select clause
 * supplied by filteredFind or the inherited count, plus an optional substring condition on the
 * name.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.ConfigProperty;
import biz.brarorex.pcng.domain.ConfigPropertyFilter;
import biz.brarorex.pcng.persistence.ConfigPropertyDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository(value = "configPropertyDAO")
public class ConfigPropertyHibernateDAO extends FilterableHibernateDAOBase<ConfigProperty, ConfigPropertyFilter> implements ConfigPropertyDAO {

    private static final Logger logger = LoggerFactory.getLogger(ConfigPropertyHibernateDAO.class);

    public ConfigPropertyHibernateDAO() {
        super(ConfigProperty.class);
    }


    @Override
    public List<ConfigProperty> getProperties() {
        // Loads all properties ordered by name, with no filter or paging.
        return findQuery("from ConfigProperty p order by p.propertyName");
    }


    @Override
    public List<ConfigProperty> getPropertiesWithPrefix(String prefix) {
        String query = "from ConfigProperty p where p.propertyName like :propertyName order by p.propertyName";
        Map<String, Object> params = new HashMap<>();
        // The normalised prefix followed by % makes LIKE match every property whose name starts
        // with that prefix.
        params.put("propertyName", ConfigProperty.normalisePropertyName(prefix) + "%");


        return findQuery(query, params, 0, 0);
    }

    @Override
    public ConfigProperty getProperty(String propertyName) {
        ConfigProperty prop = null;
        String query = "from ConfigProperty p where p.propertyName = :propertyName";
        Map<String, Object> params = new HashMap<>();
        params.put("propertyName", ConfigProperty.normalisePropertyName(propertyName));

        // A missing property is logged at debug level and returned as null, so callers must handle
        // null.
        prop = this.getSingleObject(findQuery(query, params, 0, 0));
        if (prop == null) {
            logger.debug("Property '{}' not found", propertyName);
        }

        return prop;
    }

    @Override
    protected <U> List<U> doFilteredQuery(
            final Class<U> clazz,
            final String selectClause,
            @Nullable final ConfigPropertyFilter filter,
            @Nullable final String sortField,
            final boolean sortDescending,
            final int startIndex,
            final int maxResults,
            @Nullable final String hqlExtra) {
        // A null filter is replaced by an empty one, so the name text read below is simply null
        // instead of failing.
        ConfigPropertyFilter appliedFilter = filter == null ? new ConfigPropertyFilter(null) : filter;

        String nameText = appliedFilter.getNameText();

        StringBuilder hql = new StringBuilder();
        Map<String, Object> params = new HashMap<>();

        hql.append(selectClause);
        hql.append(" FROM ");
        hql.append(this.domainClass.getName());
        hql.append(" cp ");

        // The text is wrapped in % on both sides for a substring match and, unlike the group
        // search, is not lowercased.
        if (StringUtils.isNotEmpty(nameText)) {
            hql.append(" WHERE cp.propertyName LIKE :propertyNameText");

            params.put("propertyNameText", "%" + nameText + "%");
        }

        // The space keeps any order clause apart from the alias or condition before it.
        hql.append(' ');
        if (StringUtils.isNotEmpty(sortField)) {
            hql.append(buildOrderClause("cp", sortField, sortDescending));
        }

        return findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    }

    @Override
    public List<ConfigProperty> filteredFind(@Nullable final String nameText, @Nullable final String sortField, final boolean orderDescending, final int startIndex, final int maxResults) {
        // Wraps the name text in a filter and passes an empty select clause so whole entities are
        // returned.
        return this.doFilteredQuery(ConfigProperty.class, "", new ConfigPropertyFilter(nameText), sortField, orderDescending, startIndex, maxResults, null);
    }
}
