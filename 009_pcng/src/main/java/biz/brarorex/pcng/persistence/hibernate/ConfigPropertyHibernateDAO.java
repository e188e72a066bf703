/*
 * Reads and writes configuration properties through HQL on the shared DAO base. Lookups by exact
 * name and by prefix first run the name through ConfigProperty.normalisePropertyName, so requested
 * names are compared in normalised form. The paged filtered listing and its count share one
 * private query builder, which matches the text anywhere in the name.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.ConfigProperty;
import biz.brarorex.pcng.persistence.ConfigPropertyDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigPropertyHibernateDAO extends HibernateDAOBase implements ConfigPropertyDAO {

    private static final Log logger = LogFactory.getLog(ConfigPropertyHibernateDAO.class);

    @SuppressWarnings("unchecked")
    public List<ConfigProperty> getProperties() {
        // Returns every property, ordered by name.
        List<ConfigProperty> properties = this.findQuery("from ConfigProperty p order by p.propertyName");
        return properties;
    }
    
    @SuppressWarnings("unchecked")
    public List<ConfigProperty> getPropertiesWithPrefix(final String prefix) {
        final String query = "from ConfigProperty p where p.propertyName like :propertyName order by p.propertyName";
     
        final Map<String, Object> params = new HashMap<>();
        // The normalised prefix gets only a trailing %, so it matches names that start with it.
        params.put("propertyName", ConfigProperty.normalisePropertyName(prefix) + '%');

        return findQuery(query, params, 0, 0);
    }

    public ConfigProperty getProperty(final String propertyName) {
        final String query = "from ConfigProperty p where p.propertyName = :propertyName";
 
        final Map<String, Object> params = new HashMap<>();
        params.put("propertyName", ConfigProperty.normalisePropertyName(propertyName));

        // Exact match on the normalised name. A missing property comes back as null and, with
        // debug logging on, is logged under the name as the caller gave it.
        final ConfigProperty prop = (ConfigProperty) getSingleObject(findQuery(query, params, 0, 0));

        if (prop == null && logger.isDebugEnabled()) {
            logger.debug("Property '" + propertyName + "' not found");
        }

        return prop;
    }

    public void saveProperty(ConfigProperty property) {
        this.saveObject(property);
    }

    public void deleteProperty(ConfigProperty property) {
        this.deleteObject(property);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<ConfigProperty> getPersistentClass() {
        return ConfigProperty.class;
    }

    private List<ConfigProperty> doFilteredQuery(final String selectClause,
                                                 final String nameText, String sortField, boolean orderDecending,
                                                 int startIndex, int maxResults) {
        
        final StringBuffer hql = new StringBuffer();
        final Map<String, Object> params = new HashMap<>();

        // select clause
        hql.append(selectClause);

        hql.append(" FROM ");
        hql.append(this.getPersistentClass().getName());
        hql.append(" cp ");

        // Empty or null text adds no WHERE clause, so every property matches. Otherwise the text
        // is used as given, not normalised, and is wrapped in % on both sides.
        if (StringUtils.isNotEmpty(nameText)) {
            hql.append(" WHERE cp.propertyName LIKE :propertyNameText");
            params.put("propertyNameText", "%" + nameText + "%");
        }

        hql.append(' ');

        if (StringUtils.isNotEmpty(sortField)) {
            hql.append(buildOrderClause("cp", sortField, orderDecending));
        }

        return this.findQuery(hql.toString(), params, startIndex, maxResults);
    }


    public List<ConfigProperty> filteredFind(String nameText, String sortField, boolean orderDecending, int startIndex,
                                             int maxResults) {
        // An empty select clause makes the query start at FROM, so whole ConfigProperty entities
        // come back.
        return doFilteredQuery("", nameText, sortField, orderDecending, startIndex, maxResults);
    }

    public int filteredCount(String nameText) {
        // No sort field is passed, so no order clause is added to the count and the direction flag
        // goes unused.
        final List result = doFilteredQuery("select count(*)", nameText, null, true, 0, 0);
        return getCountResultFromList(result);
    }
}
