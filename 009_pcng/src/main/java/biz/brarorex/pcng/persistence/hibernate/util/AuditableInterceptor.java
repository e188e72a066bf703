/*
 * Stamps audit columns into an entity's Hibernate state arrays when it is inserted or flushed as
 * changed. onSave fills created-by and created-date for CreationAuditable entities and modified-by
 * and modified-date for ModificationAuditable ones, while onFlushDirty fills only the modified
 * pair. Each entity supplies its property names, and indexOfProperty turns them into positions in
 * Hibernate's parallel propertyNames and state arrays. The user name is kept in ThreadDetails
 * under the key USER, not in the instance, and the other callbacks do nothing or return null so
 * Hibernate keeps its default behaviour.
 */
package biz.brarorex.pcng.persistence.hibernate.util;

import biz.brarorex.pcng.util.ThreadDetails;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.EntityMode;
import org.hibernate.Interceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class AuditableInterceptor implements Interceptor {
	private static final Log logger = LogFactory.getLog(AuditableInterceptor.class);
	
	/**
	 * Audit name used whenever the USER value is null or empty.
	 */
	private static final String UNKNOWN = "[system]";
	
	/**
	 * Stores the name through ThreadDetails rather than in a field, so later getAuditName calls
	 * read it from there.
	 */
	public AuditableInterceptor(String auditName) {
		setAuditName(auditName);
	}
	
	public AuditableInterceptor() {
	}
	
	/**
	 * StringUtils.isEmpty treats both null and the empty string as missing, so either case yields
	 * [system].
	 */
	public String getAuditName() {
		String auditName = (String)ThreadDetails.getValue("USER");
		if (StringUtils.isEmpty(auditName)) {
			return UNKNOWN;
		}
		return auditName;
	}
	
	public void setAuditName(String auditName) {
		ThreadDetails.setValue("USER", auditName);
	}
	
	/**
	 * Writing into currentState is how the new values reach the UPDATE, and returning true tells
	 * Hibernate the array was changed. Entities that are not ModificationAuditable, or that lack
	 * the named properties, are left untouched and return false.
	 */
	public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
		if (entity instanceof ModificationAuditable) {
			ModificationAuditable auditable = (ModificationAuditable)entity;
			Date now = null;
			String auditName = getAuditName();
			
			boolean modified = false;
			if (logger.isDebugEnabled()) {
				logger.debug("Updating: " + entity);
			}

			String modifiedDateProperty = auditable.getModifiedDatePropertyName();
			int index = indexOfProperty(modifiedDateProperty, propertyNames);
			// A negative index means the entity has no such mapped property, so that column is
			// left as it is.
			if (index >= 0) {
				if (now == null) {
					now = new Date();
				}
				currentState[index] = now;
				modified = true;
			}
			
			String modifiedByProperty = auditable.getModifiedByPropertyName();
			index = indexOfProperty(modifiedByProperty, propertyNames);
			if (index >= 0) {
				currentState[index] = auditName;
				modified = true;
			}
			
			return modified;
		}
		return false;
	}

	/**
	 * ModificationAuditable extends CreationAuditable, so both blocks can run for one entity and
	 * share a single timestamp and a single name lookup.
	 */
	public boolean onSave(Object entity, Serializable id, Object[] currentState, String[] propertyNames, Type[] types) {
		Date now = null;
		boolean modified = false;
		String auditName = null;

		if (entity instanceof CreationAuditable) {
			CreationAuditable creationAuditable = (CreationAuditable)entity;
			auditName = getAuditName();
			
			if (logger.isDebugEnabled()) {
				logger.debug("New object: " + entity);
			}

			String createdDateProperty = creationAuditable.getCreatedDatePropertyName();
			int index = indexOfProperty(createdDateProperty, propertyNames);
			if (index >= 0) {
				now = new Date();
				currentState[index] = now;
				modified = true;
			}
			
			String createdByProperty = creationAuditable.getCreatedByPropertyName();
			index = indexOfProperty(createdByProperty, propertyNames);
			if (index >= 0) {
				currentState[index] = auditName;
				modified = true;
			}
		}
		
		if (entity instanceof ModificationAuditable) {
			ModificationAuditable auditable = (ModificationAuditable)entity;
			// Reuses the name fetched in the creation block so that created-by and modified-by
			// match.
			auditName = (auditName == null ? getAuditName() : auditName);

			String modifiedDateProperty = auditable.getModifiedDatePropertyName();
			int index = indexOfProperty(modifiedDateProperty, propertyNames);
			if (index >= 0) {
				Date initialModifiedDate = (Date)currentState[index];
				// Example: when created-date was set, now already holds that instant, and the
				// modified date gets the same value unless it already equals it. When there is no
				// created-date property, now is null, equals(null) is false, and a fresh Date is
				// created.
				if (initialModifiedDate == null || !initialModifiedDate.equals(now)) {
					if (now == null) {
						now = new Date();
					}
					currentState[index] = now;
					modified = true;
				}
			}
			
			String modifiedByProperty = auditable.getModifiedByPropertyName();
			index = indexOfProperty(modifiedByProperty, propertyNames);
			if (index >= 0) {
				currentState[index] = auditName;
				modified = true;
			}
		}
		return modified;
	}
	
	/**
	 * Returning null here, and from instantiate and isTransient, leaves those decisions to
	 * Hibernate's defaults.
	 */
	public int[] findDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
		return null;
	}

	public Object instantiate(String entityName, EntityMode entityMode, Serializable id) {
		return null;
	}

	public Boolean isTransient(Object entity) {
		return null;
	}

	public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
	}

	public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
		return false;
	}

	public void postFlush(Iterator entities) {		
	}

	public void preFlush(Iterator entities) {
	}
	
	/**
	 * Scans from the end, so with duplicate names the last position wins; a null or unmatched
	 * propertyName gives -1.
	 */
	private int indexOfProperty(String propertyName, String[] propertyNames) {
		for (int i=propertyNames.length-1; i>=0; i--) {
			String name = propertyNames[i];
			if (name.equals(propertyName)) return i;
		}
		return -1;
	}

	public String getEntityName(Object object) {
		return null;
	}

	public Object getEntity(String entityName, Serializable id) {
		return null;
	}

	public void afterTransactionBegin(Transaction tx) {
		
	}

	public void beforeTransactionCompletion(Transaction tx) {
		
	}

	public void afterTransactionCompletion(Transaction tx) {
		
	}
}
