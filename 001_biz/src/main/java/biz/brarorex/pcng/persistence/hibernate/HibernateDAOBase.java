/*
 * Supplies the shared data-access plumbing that each entity DAO extends with its own HQL. Every
 * operation goes through the Hibernate Session unwrapped from the injected EntityManager. Saves
 * and deletes run inside transactionHelper transactions and choose persist, merge or remove by the
 * object's id. Queries pass through createQuery, which binds named parameters, applies offset and
 * limit, and debug-logs the HQL before the caller takes a list or a forward-only scrolling
 * iterator. Static helpers build WHERE and ORDER BY text and check sort field names before they
 * reach the HQL, while getSingleObject and getCountResultFromList reduce a result list to one
 * value.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.Domain;
import biz.brarorex.pcng.persistence.DAO;
import biz.brarorex.pcng.persistence.hibernate.util.HibernateUtils;
import biz.brarorex.pcng.persistence.tools.SupportedDatabases;
import biz.brarorex.pcng.server.ServerConfig;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.service.TransactionHelper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.hibernate.ScrollMode;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Base class for Hibernate (JPA) Data Access Objects.
 */
abstract class HibernateDAOBase<T extends Domain> implements DAO<T> {

	/**
	 * Container-injected persistence context; getCurrentHibernateSession unwraps it for every
	 * read, write and query, and tests can replace it through setMockEntityManager.
	 */
	@PersistenceContext
	private EntityManager entityManager;
	
	/**
	 * Provides the transaction boundary for saveAny and deleteAnyDomain; queries run in whatever
	 * transaction the caller already has.
	 */
	@Autowired
	private TransactionHelper transactionHelper;

	private static final Logger logger = LoggerFactory
			.getLogger(HibernateDAOBase.class);
	/**
	 * Per-thread id of the last object logged by findById, starting at -1. Fetching the same id
	 * repeatedly on one thread logs "Fetched" only once; it is updated only while debug logging is
	 * on.
	 */
	private static final ThreadLocal<Long> s_debugLastFetchedId = ThreadLocal.withInitial(() -> -1L);

	/**
	 * Entity class of this DAO, used both in session.get lookups and as the entity name written
	 * into HQL.
	 */
	protected final Class<T> domainClass;

	public HibernateDAOBase(Class<T> domainClass) {
		this.domainClass = domainClass;
	}

	@Override
	@Nullable
	public T findById(long id) {
		// Session.get returns null when no row has this id, which is why the method is @Nullable;
		// readExistingObject throws in that case instead.
		T result = getCurrentHibernateSession().get(domainClass, id);
		if (logger.isDebugEnabled()) {
			if (result == null) {
				// Strips the domain package prefix from the class name, so a class named
				// biz.brarorex.pcng.domain.Printer is logged as 'Printer'.
				String shortName = StringUtils.removeStart(domainClass.getName(), "biz.brarorex.pcng.domain.");
				logger.debug("No object of type '{}' with id = {}", shortName, id);
			} else {
				if (s_debugLastFetchedId.get() != result.getId()) {
					logger.debug("Fetched: {}", result);
				}
				s_debugLastFetchedId.set(result.getId());
			}
		}
		return result;
	}

	@Override
	public void save(T obj) {
		saveAny(obj);
	}

	@Override
	public void saveAny(final Domain obj) {
		logger.debug("Saving: {}", obj);
		transactionHelper.runInTransaction(() -> {
			Session currentSession = getCurrentHibernateSession();
			// An id of 0 marks a new object, which persist inserts. Any other id, including a
			// negative one, goes to merge, which copies the state onto the stored row.
			if (obj.getId() == 0) {
				currentSession.persist(obj);
			} else {
				currentSession.merge(obj);
			}
		});
	}

	@Override
	public void delete(T obj) {
		deleteAnyDomain(obj);
	}

	void deleteAnyDomain(final Domain obj) {
		logger.debug("Deleting object: {}", obj);
		transactionHelper.runInTransaction(() -> {
			Session currentSession = getCurrentHibernateSession();
			// Objects with an id of zero or less are passed to remove exactly as given.
			Domain objectToDelete = obj.getId() > 0 
				? currentSession.merge(obj)  // if obj was in a different session, deleting 
				                                      // it directly might throw an exception. To avoid 
				                                      // this bring obj into the current session first
				: obj;
			currentSession.remove(objectToDelete);
		});
	}

	@Override
	public List<T> findAll() {
	    // Offset 0 and limit 0 are the values debugLogQuery reports as no offset and no limit.
	    return findAll(0, 0);
	}
	
	@Override
	public List<T> findAll(int startIndex, int maxResults) {
	    return findAll(startIndex, maxResults, null, false);
	}

	@Override
	public List<T> findAll(int startIndex, int maxResults, @Nullable final String sortField, final boolean sortDescending) {
		// With a null sort field the order clause is empty, so the HQL is just "from <class name>
		// obj ". A sort field "name" in ascending order appends " order by obj.name asc".
		String tableAlias = "obj";
      String hql = "from " + domainClass.getName() + " " + tableAlias + " "
            + buildOrderClause(tableAlias, sortField, sortDescending);
       return findQuery(hql, startIndex, maxResults);
	}

	@Override
	public void flushAndClearSession() {
	    // Flushing happens only when a real transaction is active. The clear that follows always
	    // runs and detaches every loaded entity, so any unflushed changes made outside a
	    // transaction are discarded.
	    if(TransactionSynchronizationManager.isActualTransactionActive()) {
	        getCurrentHibernateSession().flush();
	    }
	    clearSession();
	}
	
	@Override
	public void clearSession() {
	    getCurrentHibernateSession().clear();
	}
	
	protected List<T> findQuery(final String hql) {
		return findQuery(domainClass, hql, null, 0, 0);
	}

	protected List<T> findQuery(final String hql, final int startIndex, final int maxResults) {
		return findQuery(domainClass, hql, null, startIndex, maxResults);
	}
	
	protected List<T> findQuery(final String hql, @Nullable final Map<String,Object> params, final int startIndex, final int maxResults) {
		return createQuery(domainClass, hql, params, startIndex, maxResults).list();
	}
	
	protected <U> List<U> findQuery(Class<U> clazz, final String hql, @Nullable final Map<String, Object> params, final int startIndex, final int maxResults) {
       Preconditions.checkNotNull(clazz);
       return createQuery(clazz, hql, params, startIndex, maxResults).list();
   }
	
	<U> Iterator<U> findQueryAsIterator(
			Class<U> clazz, 
			final String hql, 
			@Nullable final Map<String,Object> params,
			final int startIndex, 
			final int maxResults) {
	    
		Preconditions.checkNotNull(clazz);
		return new ScrollableResultsIterator<>(
				createQuery(clazz, hql, params, startIndex, maxResults).scroll(ScrollMode.FORWARD_ONLY));
	}
	
    private <V> Query<V> createQuery(Class<V> clazz, final String hql, @Nullable final Map<String, Object> paramsIn,
            final int startIndex, final int maxResults) {
        // The query is typed to clazz, so the HQL's select must produce that type; findAll and the
        // single-argument overloads use domainClass.
        Query<V> query = getCurrentHibernateSession().createQuery(hql, clazz);

        // The caller's map is copied into a new map, so a null paramsIn becomes an empty map.
        // debugLogQuery can then call isEmpty on it without a null check.
        Map<String, Object> params = new HashMap<>();
        if (paramsIn != null) {
            params.putAll(paramsIn);
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            setQueryParameter(query, entry.getKey(), entry.getValue());
        }
        HibernateUtils.applyResultLimits(query, startIndex, maxResults);

        if (logger.isDebugEnabled()) {
            debugLogQuery(hql, params, startIndex, maxResults);
        }

        return query;
    }
	
	private static void debugLogQuery(final String hql, Map<String, Object> params, final int startIndex, final int maxResults) {
	    StringBuilder logSB = new StringBuilder(hql.length() + 100);
	    logSB.append("HQL: ").append(hql);
	    // Example: HQL "from X", params {a=1}, offset 0, limit 10 gives "HQL: from X (Params: a=1,
	    // Limit: 10)". With no params, offset and limit, the parenthesised part is left off.
	    if (maxResults > 0 || startIndex > 0 || !params.isEmpty()) {
	    	boolean addedParam = false;
	    	logSB.append(" (Params: ");
	    	for (Map.Entry<String, Object> e : params.entrySet()) {
	    		if (addedParam) {
	    			logSB.append(", ");
	    		}
	    		logSB.append(e.getKey()).append('=').append(e.getValue());
	        	addedParam = true;
	        }
            if (startIndex > 0) {
            	if (addedParam) {
            		logSB.append(", ");
            	}
                logSB.append("Offset: ").append(startIndex);
                addedParam = true;
            }
            if (maxResults > 0) {
            	if (addedParam) {
            		logSB.append(", ");
            	}
                logSB.append("Limit: ").append(maxResults);
            }
            logSB.append(')');
        }
        logger.debug("{}", logSB);
    }
	
	/**
	 * This method is typically used in HQL queries by "select count(*) ...". The returned list 
	 * is expected to contain only one numeric value.
	 */
	int getCountResultFromList(List<Number> list) {
		Number count = getSingleObject(Number.class, list);
		// A null or empty list returns 0 after logging an error, and a list with more than one
		// element makes getSingleObject throw.
		if (count == null) {
			logger.error("Count query did not return any results.");
			return 0;
		}
		logger.debug("Count: {}", count);
		return count.intValue();
	}

	@Nullable
	T getSingleObject(@Nullable List<T> list) {
		return getSingleObject(domainClass, list);
	}
	
	@Nullable
	private <U> U getSingleObject(Class<U> clazz, @Nullable List<U> list) {
		if (list == null) {
			return null;
		}
		Preconditions.checkNotNull(clazz);
		// Exactly one element is returned, an empty list gives null, and more than one throws
		// IllegalStateException, with the whole list included in the message.
		if (list.size() == 1) {
			return list.getFirst();
		} else if (list.size() > 1) {
			String msg = "Expected only one result, but got " + list.size() + " List: " + list;
			logger.error(msg);
			throw new IllegalStateException(msg);
		} else {
			return null;
		}
	}
	
	/**
	 * Builds an HQL expression for averaging an integer column, taking into
	 * account that Derby needs casting to an specific type in the
	 * avg() function to work.
	 * 
	 * @param fieldName
	 * @return HQL expression
	 */
	String buildIntegerAverageExpression(String fieldName) {
		// For field "pages" this yields "avg(cast(pages as double))" on Derby and "avg(pages)" on
		// any other database.
		if (getServerConfig().getDatabaseType() == SupportedDatabases.DERBY) {
			return "avg(cast(" + fieldName + " as double))";
		}
		return "avg(" + fieldName + ")";
	}
	
	@SuppressWarnings("unchecked")
    private static void setQueryParameter(Query<?> query, String paramName, Object paramValue) {
		
        // Booleans are bound with Hibernate's YES_NO type, so they are stored as Y/N characters.
        // Collections are bound as value lists for IN expressions, and anything else is bound as a
        // plain value through the raw Query cast.
        if (paramValue instanceof Boolean b) {
            query.setParameter(paramName, b, StandardBasicTypes.YES_NO);
        } else if (paramValue instanceof Collection<?> collection) {
			query.setParameterList(paramName, collection);
		} else {
			((Query) query).setParameter(paramName, paramValue);
		}
	}
	
	protected static String buildOrderClause(@Nullable String tableAlias, String fieldName, boolean sortDescending) {
		// A null fieldName becomes a one-element array whose first entry is empty, so the array
		// overload returns "". This is how findAll without a sort gets no ORDER BY.
		return buildOrderClause(tableAlias, new String[] { fieldName }, new boolean[]{ sortDescending });
	}
	
	/**
     * Builds an ORDER BY clause for a HQL statement from the given order by fields.
     * 
     * @param tableAlias The name of the table will be prepended to each field name, 
     *        ignored if empty.
     * @param fieldNames fields to order by. If fieldNames is 0-length or the first field name 
     *        is empty, an empty string is returned.
     * @param sortDescending true sorts descending, false sorts ascending.
     */
	protected static String buildOrderClause(@Nullable String tableAlias, String[] fieldNames, boolean[] sortDescending) {
		// sortDescending needs at least as many entries as fieldNames, because it is indexed in
		// step with them. Example: alias "obj", fields {"LOWER(name)", "id"}, flags {true, false}
		// gives " order by LOWER(obj.name) desc, obj.id asc".
		if (fieldNames.length == 0 || StringUtils.isEmpty(fieldNames[0])) {
			return "";
		}
		StringBuilder hql = new StringBuilder();
		hql.append(" order by ");
		for (int i = 0; i < fieldNames.length; i++) {
		    if (i > 0) {
		        hql.append(", ");
		    }
		    // Field names go straight into the HQL text, so only dotted identifier paths, or one
		    // in LOWER(...) for a case-insensitive sort, are accepted. "printer.name" and
		    // "LOWER(g.groupName)" pass; "name desc" and "name;x" throw.
		    String path = StringUtils.startsWithIgnoreCase(fieldNames[i], "LOWER(") && fieldNames[i].endsWith(")")
		            ? fieldNames[i].substring(6, fieldNames[i].length() - 1) : fieldNames[i];
		    if (!isPropertyPath(path)) {
		        throw new IllegalArgumentException("Invalid sort field: " + fieldNames[i]);
		    }
		    // The field was wrapped only when the LOWER( prefix was stripped, and in that case
		    // path differs from the original text.
		    boolean wrapped = !path.equals(fieldNames[i]);
		    if (wrapped) {
		        // Copies the first six characters from the caller's text, so "lower(" keeps its
		        // lower case; the alias is then placed inside the parentheses.
		        hql.append(fieldNames[i], 0, 6);
		    }
		    if(!StringUtils.isEmpty(tableAlias)) {
		      hql.append(tableAlias).append('.');
		    }
		    hql.append(path);
		    if (wrapped) {
		        hql.append(')');
		    }
		    hql.append(' ');
                if (sortDescending[i]) {
		        hql.append("desc");
		    } else {
		        hql.append("asc");
		    }
        }
        return hql.toString();
	}

	private static boolean isPropertyPath(@Nullable String path) {
		if (path == null) {
			return false;
		}
		// The -1 limit keeps trailing empty segments, so "a." and "a..b" fail on the empty-segment
		// check, while "printer.name" passes.
		for (String segment : path.split("\\.", -1)) {
			if (segment.isEmpty() || !Character.isJavaIdentifierStart(segment.charAt(0))) {
				return false;
			}
			for (int i = 1; i < segment.length(); i++) {
				if (!Character.isJavaIdentifierPart(segment.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
	
    protected static String buildOrderClause(
            @Nullable String baseOrder, 
            @Nullable String sortField, 
            @Nullable Map<String, String[]> replacements,
            @Nullable String defaultSortField,
            boolean sortDescending) {

        StringBuilder order = new StringBuilder();
        boolean givenOrderApplied = false;
        // baseOrder is kept as given and always comes first; fields added afterwards are joined to
        // it with commas.
        if (StringUtils.isNotBlank(baseOrder)) {
            order.append(baseOrder);
        }

        // sortField is only a key into replacements. An unknown key adds nothing, so its text
        // never reaches the HQL.
        if (StringUtils.isNotBlank(sortField) && replacements != null) {
            String[] fields = replacements.get(sortField);
            if (fields != null) {
                for (String field : fields) {
                    if (appendOrderIfNotExists(order, field, sortDescending)) {
                        givenOrderApplied = true;
                    }
                }
            }
        }

        // Default fields, split on commas with surrounding whitespace removed, are added without
        // asc or desc. They are used only when no replacement field was appended.
        if (!givenOrderApplied && StringUtils.isNotBlank(defaultSortField)) {
            String[] fields = defaultSortField.split("\\s*,\\s*");
            for (String field : fields) {
                appendOrderIfNotExists(order, field, null);
            }
        }

        if (order.isEmpty()) {
            return "";
        }

        order.insert(0, " ORDER BY ");
        return order.toString();
    }
    
    private static boolean appendOrderIfNotExists(StringBuilder order, String orderField, @Nullable Boolean sortDescending) {
        // Uses a substring test, so a field whose text already appears anywhere in the clause,
        // including inside a longer name, is skipped and the method returns false.
        if (order.toString().contains(orderField)) {
            return false;
        }
        if (!order.isEmpty()) {
            order.append(", ");
        }
        order.append(orderField);
        if (sortDescending != null) {
            order.append(sortDescending ? " desc" : " asc");
        }
        return true;
    }
	
	protected static StringBuilder appendWhereClause(StringBuilder where, String append) {
		if (StringUtils.isBlank(append)) {
			return where;
		}
		// Example: appending "a = 1" to an empty builder gives " WHERE a = 1 ", and then "b = 2"
		// gives " WHERE a = 1  AND b = 2 ". A blank append leaves the builder unchanged.
		if (!where.isEmpty()) {
			where.append(" AND ");
			where.append(append);
		} else {
			where.append(" WHERE ");
			where.append(append);
		}
		where.append(' ');
		return where;
	}

	protected static ServerConfig getServerConfig() {
		return ServerConfig.getInstance();
	}

	<V> V readExistingObject(final Class<V> cl, final long id) {
		V obj = getCurrentHibernateSession().get(cl, id);
		// A missing row raises IllegalArgumentException naming the class's simple name and the id,
		// where findById would return null.
		Preconditions.checkArgument(obj != null, "No %s with id: %s", cl.getSimpleName(), id);
		return obj;
	}

	SupportedDatabases getDatabaseType() {
		return getServerConfig().getDatabaseType();
	}
	
	protected Session getCurrentHibernateSession() {
        return entityManager.unwrap(Session.class);
    }
	
	protected void setMockEntityManager(EntityManager mockEntityManager) {
	    entityManager = mockEntityManager;
	}
}
