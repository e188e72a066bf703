/*
 * Exposes the entity property names the interceptor fills on insert.
 */
package biz.brarorex.pcng.persistence.hibernate.util;

public interface CreationAuditable {
	public String getCreatedByPropertyName();
	public String getCreatedDatePropertyName();
}
