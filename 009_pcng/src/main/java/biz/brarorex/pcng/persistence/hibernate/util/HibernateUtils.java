/*
 * Static helpers for Hibernate custom type lookup, criteria ordering and query paging.
 */
package biz.brarorex.pcng.persistence.hibernate.util;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.type.Type;
import org.hibernate.usertype.UserType;
import org.springframework.dao.InvalidDataAccessApiUsageException;

public final class HibernateUtils {
	private HibernateUtils() {
	}
	
	/**
	 * Rejects any class that is not a UserType before asking Hibernate, and rewraps Hibernate's
	 * failure, so callers only ever see Spring's InvalidDataAccessApiUsageException.
	 */
	public static Type customType(Class<? extends Object> clazz) {
		if (!UserType.class.isAssignableFrom(clazz)) {
			throw new InvalidDataAccessApiUsageException("Expecting a class of type '" + UserType.class.getName() + ": " + clazz.getName());
		}

		try {
			return Hibernate.custom(clazz);
			
		} catch (HibernateException e) {
			throw new InvalidDataAccessApiUsageException("Unable to find Hibernate type for custom type: " + clazz.getName(), e);
		}
	}

	public static void addSortOrder(Criteria criteria, String fieldName, boolean descending) {
		// A null or empty field name adds no ordering at all.
		if (StringUtils.isNotEmpty(fieldName)) {
			if (descending) {
				criteria.addOrder(Order.desc(fieldName));
			} else {
				criteria.addOrder(Order.asc(fieldName));
			}
		}
	}
	
	public static void applyResultLimits(Query query, int startIndex, int maxResults) {
		// Zero or negative values leave the query's defaults in place. For example, startIndex 0
		// with maxResults 0 returns every row from the first.
		if (startIndex > 0) {
			query.setFirstResult(startIndex);
		}
		if (maxResults > 0) {
			query.setMaxResults(maxResults);
		}
	}
}
