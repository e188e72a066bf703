package biz.brarorex.pcng.persistence.hibernate.util;

/**
 * Entities exposing which field holds their modified ticks value.
 */
public interface TimestampAuditable {
    /**
     * Return the name of the model attribute (field) that represents the
     * Modified (or Unigue ID) value for auditing purposes.
     */
    String getModifiedTicksPropertyName();
}
