package biz.brarorex.pcng.domain;

/**
 * A Domain that can also describe itself with a friendly name and a type name.
 */
public interface AuditableEntity extends Domain
{
    /**
     * @return the friendly name
     */
    String getFriendlyName();

    /**
     * @return the type name
     */
    String getTypeName();
}
