/*
 * Adds modified-by and modified-date property names to the creation pair.
 */
package biz.brarorex.pcng.persistence.hibernate.util;

public interface ModificationAuditable extends CreationAuditable {
	public String getModifiedByPropertyName();
	public String getModifiedDatePropertyName();
}
