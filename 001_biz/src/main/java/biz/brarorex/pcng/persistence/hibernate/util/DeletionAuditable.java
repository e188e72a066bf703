package biz.brarorex.pcng.persistence.hibernate.util;

/**
 * Entities exposing which fields hold their deletion date and deleted flag.
 */
public interface DeletionAuditable {
    /**
     * Return the name of the model attribute (field) that represents the
     * deletion date of this model for auditing purposes.
     */
    String getDeletedDatePropertyName();

    /**
     * Return the name of the model attribute (field) that represents the
     * deleted value for auditing purposes.
     */
    String getDeletedPropertyName();
}
