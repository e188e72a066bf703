/*
 * Holds one field id and its entered value as an immutable, serializable pair. Equality uses both
 * parts, so a set of fields drops exact duplicates.
 */
package com.papercut.server.lang.scan;

import java.io.Serializable;
import java.util.Objects;

/**
 * A field value entered for a scan job, keyed by the field id.
 */
public class ScanJobField implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String value;

    public ScanJobField(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison means a ScanJobField never equals a ScanActionField with the same
        // id and value, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScanJobField that = (ScanJobField) o;
        return Objects.equals(id, that.id) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value);
    }

    @Override
    public String toString() {
        return id + "=" + value;
    }
}
