package biz.brarorex.pcng.persistence.hibernate.util;

import org.hibernate.query.Query;

/**
 * Helper utility methods for Hibernate.
 */
public final class HibernateUtils {

	/**
	 * Static helpers only, so there are no instances.
	 */
	private HibernateUtils() {
	}

	/**
	 * Set the start index and max result properties on the provided {@link Query}. The first result and max results
	 * parameters are ignored if they are 0 or negative.
	 * 
	 * @param query
	 *            the query to apply the first result and max results to.
	 * @param firstResult
	 *            the index of the first result object to be retrieved
	 * @param maxResults
	 *            the maximum number of result objects to retrieve
	 */
	public static void applyResultLimits(final Query<?> query, final int firstResult, final int maxResults) {
		// Zero or negative leaves the query's own defaults, so there is no offset and no row
		// limit.
		if (firstResult > 0) {
			query.setFirstResult(firstResult);
		}

		if (maxResults > 0) {
			query.setMaxResults(maxResults);
		}
	}
}
