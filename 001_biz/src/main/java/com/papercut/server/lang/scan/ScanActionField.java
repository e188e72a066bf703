package com.papercut.server.lang.scan;

import java.util.Objects;

/**
 * A field of a scan action as shown to the user, with its label and whether the user may edit the
 * value.
 */
public class ScanActionField extends ScanJobField {

    private static final long serialVersionUID = 1L;

    private final boolean editable;
    private final String label;

    public ScanActionField(String id, boolean editable, String label, String value) {
        super(id, value);
        this.editable = editable;
        this.label = label;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && editable == ((ScanActionField) o).editable
                && Objects.equals(label, ((ScanActionField) o).label);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), editable, label);
    }

    @Override
    public String toString() {
        return getId() + "=" + getValue() + " (label=" + label + ", editable=" + editable + ")";
    }
}
