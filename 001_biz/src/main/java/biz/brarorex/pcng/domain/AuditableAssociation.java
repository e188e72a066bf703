package biz.brarorex.pcng.domain;

import javax.annotation.Nullable;

/**
 * AuditableAssociation implemented by objects which represent an association to an AuditableEntity
 * object, recording the name of which can be more useful than just the entity id.
 */
public interface AuditableAssociation<T extends AuditableEntity> extends AuditableEntity {

    /**
     * This method allows the accessing class to pick up the correct parent details.
     * @return associated object
     */
    @Nullable
    T getAssociatedObject();

    /**
     *
     * This method should return true if the associated object name should be used
     * for the associating entity.
     *
     * @return true if entity name is taken from associatedObjectName  object rather than objectName field
     */
    boolean useAssociatedObjectName();
}
