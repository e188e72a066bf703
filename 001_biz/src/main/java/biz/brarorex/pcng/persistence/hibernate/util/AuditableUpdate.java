package biz.brarorex.pcng.persistence.hibernate.util;

import jakarta.annotation.Nullable;

import java.util.Arrays;

/**
 * DTO to facilitate the auditing of Auditable entities.
 *
 * @param entity
 * @param propertyNames
 * @param currentState
 * @param previousState
 */
record AuditableUpdate(Object entity, String[] propertyNames, Object[] currentState, @Nullable Object[] previousState) {

    /**
     * Copies of the arrays are held, so later changes to Hibernate's arrays do not alter the
     * snapshot; the element objects are still shared.
     */
    AuditableUpdate(final Object entity, final String[] propertyNames, final Object[] currentState, @Nullable final Object[] previousState) {
        this.entity = entity;
        this.propertyNames = Arrays.copyOf(propertyNames, propertyNames.length);
        this.currentState = Arrays.copyOf(currentState, currentState.length);
        // A null previous state stays null.
        this.previousState = previousState != null ? Arrays.copyOf(previousState, previousState.length) : null;
    }
}
