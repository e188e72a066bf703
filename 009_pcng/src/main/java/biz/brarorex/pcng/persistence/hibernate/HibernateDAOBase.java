package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Domain;
import biz.brarorex.pcng.domain.PrintJobProtocol;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.RefundStatusEnum;
import biz.brarorex.pcng.domain.SchedulePeriodEnum;
import biz.brarorex.pcng.domain.UserFieldType;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.persistence.DAO;
import biz.brarorex.pcng.persistence.hibernate.types.AccountCommentOptionUserType;
import biz.brarorex.pcng.persistence.hibernate.types.AccountInvoiceOptionUserType;
import biz.brarorex.pcng.persistence.hibernate.types.AccountTransactionTypeUserType;
import biz.brarorex.pcng.persistence.hibernate.types.AccountTypeUserType;
import biz.brarorex.pcng.persistence.hibernate.types.ApplicationLogLevelUserType;
import biz.brarorex.pcng.persistence.hibernate.types.PaperSizeUserType;
import biz.brarorex.pcng.persistence.hibernate.types.PrintDeniedReasonUserType;
import biz.brarorex.pcng.persistence.hibernate.types.PrintJobProtocolUserType;
import biz.brarorex.pcng.persistence.hibernate.types.PrintJobTypeUserType;
import biz.brarorex.pcng.persistence.hibernate.types.PrinterChargeTypeUserType;
import biz.brarorex.pcng.persistence.hibernate.types.PrinterColorDetectionModeUserType;
import biz.brarorex.pcng.persistence.hibernate.types.RefundStatusUserType;
import biz.brarorex.pcng.persistence.hibernate.types.ReportExportTypeUserType;
import biz.brarorex.pcng.persistence.hibernate.types.ReportIDUserType;
import biz.brarorex.pcng.persistence.hibernate.types.ReportScheduleDeliveryMethodUserType;
import biz.brarorex.pcng.persistence.hibernate.types.ReportSchedulePeriodUserType;
import biz.brarorex.pcng.persistence.hibernate.types.SchedulePeriodUserType;
import biz.brarorex.pcng.persistence.hibernate.types.UserFieldTypeUserType;
import biz.brarorex.pcng.persistence.hibernate.util.HibernateUtils;
import biz.brarorex.pcng.reports.ReportExportType;
import biz.brarorex.pcng.reports.ReportID;
import biz.brarorex.pcng.reports.ReportScheduleDeliveryMethodEnum;
import biz.brarorex.pcng.reports.ReportSchedulePeriod;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.ScrollMode;
import org.hibernate.Session;
import org.hibernate.type.Type;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Basic Object Manager for Hibernate (DAO)
 *
 */
public abstract class HibernateDAOBase extends HibernateDaoSupport implements
        DAO {

    private static final Log logger = LogFactory.getLog(HibernateDAOBase.class);

    /**
     * Get object using the given type's ID and the passed id.
     *
     * @param id
     * @return the object or NULL if there is no such object
     */
    public Domain getObjectById(long id) {
        Domain result = (Domain) getHibernateTemplate().get(
                getPersistentClass(), id);
        if (logger.isDebugEnabled()) {
            if (result == null) {
                logger.debug("No object of type '" + StringUtils.removeStart(getPersistentClassName(), "biz.brarorex.pcng.domain.") + "' with id = " + id); //$NON-NLS-1$
            } else {
            	// Logs "Fetched" only when the id differs from the last object fetched on this
            	// thread, so repeated fetches of the same row do not flood the debug log.
            	if (s_debugLastFetchedId.get() != result.getId()) {
            	    logger.debug("Fetched: " + result); //$NON-NLS-1$
            	}
            	s_debugLastFetchedId.set(result.getId());
            }
        }
        return result;
    }
    
    /**
     * Per thread, so concurrent requests do not suppress each other's logging. It starts at -1 so
     * the first fetch on a thread is always logged.
     */
    private static final ThreadLocal<Long> s_debugLastFetchedId = new ThreadLocal<Long>() {
    	@Override protected Long initialValue() {return -1L;};
    };
    
    /**
     * Save (Hibernate updates and inserts) the object.
     *
     * @param obj
     */
    public void saveObject(Domain obj) {
        if (logger.isDebugEnabled()) {
            logger.debug("Saving: " + getObjectDebugString(obj)); //$NON-NLS-1$
        }
        
        fixSQLServerLongDocNamesIfRequired(obj);
        
            // An id of 0 marks a new object, which saveOrUpdate inserts and attaches. Otherwise
            // merge copies the state onto a session instance; the returned copy is not kept, so
            // obj itself stays detached.
            if (obj.getId() == 0) {
            getHibernateTemplate().saveOrUpdate(obj);
        } else {
            getHibernateTemplate().merge(obj);
        }
    }

    /**
     * Shortens the document name of a PrinterUsageLog in place, before it is saved, and only when
     * the database type is exactly "SQLServer". The caller's object is changed as well.
     */
    private void fixSQLServerLongDocNamesIfRequired(Domain obj) {

        if ((obj instanceof PrinterUsageLog)
                && ((PrinterUsageLog)obj).getDocumentName() != null
                && getServerConfig().getDatabaseType().equals("SQLServer")) {
            PrinterUsageLog log = (PrinterUsageLog)obj;
            try {
                // Measured in UTF-8 bytes, not chars, because multi-byte characters make the byte
                // count larger than the string length.
                int docNameBytesAsUTF8 = log.getDocumentName().getBytes(Charsets.UTF_8.name()).length;
                if (docNameBytesAsUTF8 > 255) {
                    
                    // We are going to try and reduce the length taking the bytes into account. This could be a uni-code string with 
                    // characters that are multiple bytes.
                    while (log.getDocumentName().getBytes(Charsets.UTF_8.name()).length > 255) { // trim until it fits in 255 bytes as UTF-8
                        // Reduce length by 10.
                        log.setDocumentName(StringUtils.substring(log.getDocumentName(), 0, -10)); // remove 10 (chars)
                    }
                    
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found long document name while using SQL Server. Trimmed " + docNameBytesAsUTF8
                                + " bytes as UTF-8 down to " + log.getDocumentName().getBytes(Charsets.UTF_8.name()).length);
                    }
                }
            } catch (UnsupportedEncodingException uee) {
            }
        }
    }
    
    /**
     * Delete the given object from the database. Objects with an id are
     * merged into the session first so that an attached instance is deleted.
     *
     * @param obj
     */
    public void deleteObject(Domain obj) {
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting object: " + getObjectDebugString(obj)); //$NON-NLS-1$
        }
        // Objects with an id of 0 or less skip the merge and are deleted exactly as passed.
        if (obj.getId() > 0) {
            // Get an attached instance before deleting
            obj = (Domain) getHibernateTemplate().merge(obj);
        }
        getHibernateTemplate().delete(obj);
    }

    /**
     * Get all objects. Note this is not really meant for use to get many
     * objects (use varient with an index instead).
     *
     * @return the objects returned by doing a "from biz.brarorex.pcng.domain.{obj_class.name}."
     */
    public List findAll() {
        // 0 is passed for both the offset and the limit. The debug log treats 0 as neither.
        return findAll(0, 0);
    }

    public List findAll(int startIndex, int maxResults) {
        return findAll(startIndex, maxResults, null, false);
    }
    
    public List findAll(int startIndex, int maxResults, String sortField, boolean sortDescending) {
        String tableAlias = "obj";  //$NON-NLS-1$
        int expectedSize = 50;
        StringBuffer hql = new StringBuffer(expectedSize);
        // Example with sort field "name", ascending: "from <class> obj  order by obj.name asc".
        // With no sort field, the order part is empty.
        hql.append("from "); //$NON-NLS-1$
        hql.append(getPersistentClassName());
        hql.append(' ');
        hql.append(tableAlias);
        hql.append(' ');
        hql.append(buildOrderClause(tableAlias, sortField, sortDescending));
        return findQuery(hql.toString(), startIndex, maxResults);
    }

    /**
     * Flushes the session and then clears it, detaching all objects from the
     * Hibernate session.
     */
    public void flushAndClearSession() {
        // Flush comes before clear so pending changes are written first. Clearing first would
        // discard them.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /**
     * Clears the session - detaching all objects from the Hibernate session.
     */
    public void clearSession() {
        // Pending changes that have not been flushed are discarded along with the detached
        // objects.
        getHibernateTemplate().clear();
    }

    protected List findQuery(String hql) {
        return findQuery(hql, 0, 0);
    }
    
    /**
     * 
     * @param hql
     *            HQL statement.
     * @param startIndex
     * @param maxResults
     * @return the query results
     */
    protected List findQuery(final String hql, final int startIndex,
											final int maxResults) {
        return findQuery(hql, null, startIndex, maxResults);
    }

    /**
     * 
     * @param hql
     *            HQL statement.
     * @param params
     *            a {@link Map} of named parameters, or null for none.
     * @param startIndex
     * @param maxResults
     * @return the query results
     */
    protected List findQuery(final String hql, @Nullable final Map<String, Object> params,
            final int startIndex, final int maxResults) {

        return (List) performQuery(hql, params, startIndex, maxResults, false);
    }

    protected Iterator findQueryAsIterator(final String hql, final Map<String, Object> params,
                                           final int startIndex, final int maxResults) {
        return (Iterator) performQuery(hql, params, startIndex, maxResults, true);
    }


    private Object performQuery(final String hql, @Nullable final Map<String, Object> paramsIn, final int startIndex,
                                final int maxResults, final boolean resultsAsIterator) {

        return getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) {
                final Query query = session.createQuery(hql);

                Map<String, Object> params = paramsIn;

                // A null map is replaced by an empty one so that the binding loop and
                // debugLogQuery can iterate it without a null check.
                if(params == null) {
                    params = Collections.emptyMap();
                }
                    
                for (Map.Entry<String, Object> entry : params.entrySet()) {

                    setQueryParameter(query, entry.getKey(), entry.getValue());
                }

                HibernateUtils.applyResultLimits(query, startIndex, maxResults);

                if (logger.isDebugEnabled()) {
                    debugLogQuery(hql, params, startIndex, maxResults);
                }

                // In iterator mode, rows are read forward only from an open cursor rather than
                // loaded into one list.
                if(resultsAsIterator) {
                    return new ScrollableResultsIterator(query.scroll(ScrollMode.FORWARD_ONLY));
                } else {
                    // build result
                    return query.list();
                }
            }

            private void debugLogQuery(String hql, Map<String, Object> params, int startIndex, int maxResults) {
                // debug logging
                StringBuilder logSB = new StringBuilder(hql.length() + 100);
                logSB.append("HQL: ").append(hql); //$NON-NLS-1$

                // The parenthesised part is written only when there is a parameter, an offset
                // above 0 or a limit above 0. Zero values are left out of the log.
                if (maxResults > 0 || startIndex > 0 || params.size() > 0) {

                    boolean addedParam = false;
                    logSB.append(" (Params: "); //$NON-NLS-1$

                    // params
                    for(Map.Entry<String, Object> e : params.entrySet()) {
                        if (addedParam) {
                            logSB.append(", "); //$NON-NLS-1$
                        }
                        logSB.append(e.getKey()).append('=').append(e.getValue());
                        addedParam = true;
                    }

                    // startIndex (offset)
                    if (startIndex > 0) {
                        if (addedParam) {
                            logSB.append(", "); //$NON-NLS-1$
                        }
                        
                        logSB.append("Offset: ").append(startIndex); //$NON-NLS-1$
                        addedParam = true;
                    }

                    // maxResults (limit)
                    if (maxResults > 0) {
                        if (addedParam) {
                            logSB.append(", "); //$NON-NLS-1$
                        }
                        logSB.append("Limit: ").append(maxResults); //$NON-NLS-1$
                    }

                    logSB.append(')');
                }
                logger.debug(logSB.toString());
            
            }
        });

    }

    /**
     * Retrieve the count [entries] in which the given count query returns a
     * single Integer object.
     *
     * @param l the count query results
     * @return the count, or 0 if there was no result
     */
    protected int getCountResultFromList(List l) {
        // More than one row throws IllegalStateException from getSingleObject. A null or empty
        // list gives null here and so 0.
        Integer count = (Integer) getSingleObject(l);
        if (count == null) {
            logger.error("Count query did not return any results.");
            return 0;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Count: " + count); //$NON-NLS-1$
            }
        }
        return count.intValue();
    }

    /**
     * Reads only the first row and expects it to be an Object[] with the count at index 0. An
     * empty iterator or an empty row logs an error and returns 0.
     */
    protected int getCountResultFromIterator(Iterator it) {

        Integer count =null;

        if(it.hasNext()) {
            // Each scrolled row is an Object[], which is why the count is read from the first
            // column.
            Object[] objArr = (Object[]) it.next();
            if(objArr.length > 0) {
                count = (Integer) objArr[0];

                if (logger.isDebugEnabled()) {
                    logger.debug("Count: " + count); //$NON-NLS-1$
                }
            }
        }

        if (count == null) {
            logger.error("Count query did not return any results.");
            return 0;
        }
        return count;
    }

    /**
     * Return the single object from the list, or null if the list is null or
     * empty. Throws an IllegalStateException if the list has more than one
     * element.
     *
     */
    protected <T> T getSingleObject(List<T> list) {
        // Null and empty lists both give null. For more than one element, the whole list goes into
        // the message, so large results make long messages.
        if (list == null) {
            return null;
        } else if (list.size() == 1) {
            return list.get(0);
        } else if (list.size() > 1) {
            String msg = "Expected only one result, but got " + list.size() + " List: " + list.toString();
            logger.error(msg);
            throw new IllegalStateException(msg);
        } else {
            return null;
        }
    }

    protected String getPersistentClassName() {
        return getPersistentClass().getName();
    }

    /**
     * Used for debug logging. Return the string representation of the object.
     * Override if you require something specific.
     *
     * @param obj
     * @return the debug string for the object
     */
    protected String getObjectDebugString(Domain obj) {
        return (obj == null ? "null" : obj.toString()); //$NON-NLS-1$
    }
    
    // Enum UserType mappings. These can be used to convert an Enum type (Class) to 
    // the enum user type (Class) so we can find the appropriate Hibernate type.
    private static Map<Class, Class> _classToUserTypeClass = new HashMap<Class, Class>();
    static {
        _classToUserTypeClass.put(AccountCommentOption.class,       AccountCommentOptionUserType.class);
        _classToUserTypeClass.put(AccountInvoiceOption.class,       AccountInvoiceOptionUserType.class);
        _classToUserTypeClass.put(AccountTransactionType.class,     AccountTransactionTypeUserType.class);
        _classToUserTypeClass.put(AccountTypeEnum.class,            AccountTypeUserType.class);
        _classToUserTypeClass.put(ApplicationLogLevelEnum.class,    ApplicationLogLevelUserType.class);
        _classToUserTypeClass.put(PaperSizeEnum.class,              PaperSizeUserType.class);
        _classToUserTypeClass.put(PrintDeniedReasonEnum.class,      PrintDeniedReasonUserType.class);
        _classToUserTypeClass.put(PrintJobProtocol.class,           PrintJobProtocolUserType.class);
        _classToUserTypeClass.put(PrinterChargeTypeEnum.class,      PrinterChargeTypeUserType.class);
        _classToUserTypeClass.put(PrinterColorDetectionMode.class,  PrinterColorDetectionModeUserType.class);
        _classToUserTypeClass.put(PrintJobType.class,               PrintJobTypeUserType.class);
        _classToUserTypeClass.put(RefundStatusEnum.class,           RefundStatusUserType.class);
        _classToUserTypeClass.put(ReportExportType.class,           ReportExportTypeUserType.class);
        _classToUserTypeClass.put(ReportID.class,                   ReportIDUserType.class);
        _classToUserTypeClass.put(ReportSchedulePeriod.class,       ReportSchedulePeriodUserType.class);
        _classToUserTypeClass.put(SchedulePeriodEnum.class,         SchedulePeriodUserType.class);
        _classToUserTypeClass.put(ReportScheduleDeliveryMethodEnum.class,         ReportScheduleDeliveryMethodUserType.class);
        _classToUserTypeClass.put(UserFieldType.class,              UserFieldTypeUserType.class);
    }

    /**
     * Build the HQL for the average of an integer field. On Derby the field
     * is converted to double() first.
     * @param fieldName the name of the field.
     * @return a string expression for the avg of the given field. 
     */
    public String buildIntegerAverageExpression(String fieldName) {
        // On Derby, avg of an integer column keeps the integer type and truncates: avg of 1 and 2
        // gives 1, while avg(double(...)) gives 1.5. The database type must match "Derby" exactly.
        if (getServerConfig().getDatabaseType().equals("Derby")) {
            return "avg(double(" + fieldName + "))";
        } else {
            return "avg(" + fieldName + ")";
        }
    }
    
    /**
     * Given a domain Enum class, get the appropriate Hibernate type and return it using the 
     * HibernateUtils.customType(userTypeClass). 
     * @param clazz       
     * @throws ApplicationException if the clazz does not have a UserType mapping available.
     */
    public static Type getHibernateTypeFromClass(Class clazz) {
        Class typeClass = _classToUserTypeClass.get(clazz);
        if (typeClass == null) {
            throw new ApplicationException("The class " + clazz.getSimpleName() + " has not been mapped to a Hibernate UserType class. " +
                    "Add this class/type to the _classToUserTypeClass map in HibernateDAOBase.");
        }
        return HibernateUtils.customType(typeClass);
    }

    /**
     * Set parameter for the Hibernate Query, accepting UserType potentially as enum value as paramValue.
     * @param query
     * @param paramName
     * @param paramValue an enum (Apache commons Enum), a domain object, a collection or something else.
     */
    protected static void setQueryParameter(Query query, String paramName, Object paramValue) {


        // paramValue is an enum (Apache commons Enum)
        if(paramValue instanceof org.apache.commons.lang.enums.Enum) {
            // Use the mapped UserType for the enum's class
            query.setParameter(paramName, paramValue, getHibernateTypeFromClass(paramValue.getClass()));

        } else if(paramValue instanceof Domain) {
            query.setParameter(paramName, paramValue);
        }
        else if(paramValue instanceof Boolean) {

            // Booleans are always bound as YES_NO, so they are compared against 'Y' and 'N'.
            query.setParameter(paramName, paramValue, Hibernate.YES_NO);
        }
        else if(paramValue instanceof Collection) {
            // Collections are expanded into a parameter list, which suits "in (:name)".
            query.setParameterList(paramName, (Collection)paramValue);
        } else {
            query.setParameter(paramName, paramValue);
        }
    }

    /**
     * Build a single order clause given the inputs.
     * @param tableAlias
     * @param fieldName
     * @param sortDescending
     * @return the order clause, or an empty string if there is no field
     */
    protected static String buildOrderClause(String tableAlias, String fieldName, boolean sortDescending) {
        return buildOrderClause(tableAlias, new String[] {fieldName}, new boolean[] {sortDescending});
    }
    
    /**
     * fieldNames and sortDescending must have the same length, or indexing sortDescending fails.
     * Only the first name is checked for emptiness. Example: alias "obj", {"name", "id"}, {false,
     * true} gives " order by obj.name asc, obj.id desc".
     */
    protected static String buildOrderClause(String tableAlias, String[] fieldNames, boolean[] sortDescending) {
        if (fieldNames.length == 0 || StringUtils.isEmpty(fieldNames[0])) {
            return "";
        }
        
        StringBuffer hql = new StringBuffer();
        hql.append(" order by ");
        
        for (int i=0; i<fieldNames.length; i++) {
            if (i>0) {
                hql.append(", ");
            }
            if (!StringUtils.isEmpty(tableAlias)) {
                hql.append(tableAlias).append('.');        
            }
            hql.append(fieldNames[i]);
            hql.append(' ');                
            if (sortDescending[i]) {
                hql.append("desc");    
            } else {
                hql.append("asc");
            }
        }
        
        return hql.toString();
    }

    /**
     * Apply given sort field to the order, in replacing of the defaultSortField, in addition to the initial order given.
     * If the field doesnt exist, no order will be applied, use the defaultSortField. If the sort field
     * used is already on the given order, then no sort applied, use given order.
     * @param baseOrder
     * @param sortField
     * @param replacements
     * @param defaultSortField
     * @param sortDescending
     * @return the order clause, or an empty string if there is no order
     */
    protected static String buildOrderClause(String baseOrder, String sortField, Map<String, String[]> replacements, String defaultSortField, boolean sortDescending) {
        StringBuilder order = new StringBuilder();
        boolean givenOrderApplied = false;
        
        if (StringUtils.isNotBlank(baseOrder)) {
            order.append(baseOrder);
        }
        if (StringUtils.isNotBlank(sortField)) {
            String[] fields = replacements.get(sortField);
            if (fields != null) {
                for (int i=0; i<fields.length; i++) {
                    if (appendOrderIfNotExists(order, fields[i], sortDescending)) {
                        givenOrderApplied = true;
                    }
                }
            }
        }
        
        // If the given order was not applied, then we use the default sort field.
        if (!givenOrderApplied && StringUtils.isNotBlank(defaultSortField)) {
            // Default fields are split on commas with surrounding spaces trimmed. Each keeps its
            // own written direction, because null is passed as sortDescending.
            String[] fields = defaultSortField.split("\\s*,\\s*");
            for (int i=0; i<fields.length; i++) {
                appendOrderIfNotExists(order, fields[i], null); // null = respect the given default field orders
            }
        }
        if (order.length() > 0) {
            order.insert(0, " ORDER BY ");
        }
        return order.toString();
    }
    
    /**
     * Appends the field only if its text does not already appear anywhere in the clause built so
     * far, and returns true only when it was appended. A null sortDescending adds no direction, so
     * any "asc" or "desc" already inside orderField is kept.
     */
    private static boolean appendOrderIfNotExists(StringBuilder order, String orderField, Boolean sortDescending) {
        if (order.toString().contains(orderField)) {
            return false;
        } else {
            if (order.length() > 0) {
                order.append(", ");
            }
            order.append(orderField);
            if (sortDescending != null) {
                order.append(sortDescending.booleanValue() ? " desc" : " asc");
            }
            return true;
        }
    }
    
    /**
     * The first non-blank condition gets " WHERE " and later ones get " AND ", so the builder must
     * be empty or filled only by this method. Example: "a=1" then "b=2" gives " WHERE a=1  AND b=2
     * ". Blank input leaves the builder unchanged.
     */
    protected static StringBuilder appendWhereClause(StringBuilder where, String append) {
        if (StringUtils.isBlank(append)) {
            return where;
        } else {
            if (where.length() > 0) {
                where.append(" AND ");
                where.append(append);
            } else {
                where.append(" WHERE ");
                where.append(append);
            }
            where.append(' ');
            return where;        
        }
    }
    
    protected static ServerConfig getServerConfig() {
        return ServerConfig.getInstance();
    }
}
