package com.papercut.server.lang.scan.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.papercut.server.lang.scan.ScanActionField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The capture definition of a scan action: the fields the user fills in for a scan job, in order.
 * Stored as JSON in the scan action's "capture.template" attribute.
 * <p>
 * Iterating gives the fields in the older {@link ScanActionField} form.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Capture implements Iterable<ScanActionField>, Serializable {

    private static final long serialVersionUID = 1L;

    private List<Field> allFields = new ArrayList<>();

    public Capture() {
    }

    public static Capture fromFields(List<Field> fields) {
        Capture capture = new Capture();
        capture.setAllFields(new ArrayList<>(fields));
        return capture;
    }

    /**
     * Each field becomes a text field with the same id, label, value and edit flag.
     */
    public static Capture fromScanActionFields(Collection<ScanActionField> scanActionFields) {
        List<Field> fields = new ArrayList<>();
        for (ScanActionField scanActionField : scanActionFields) {
            TextField field = new TextField();
            field.setId(scanActionField.getId());
            field.setLabel(scanActionField.getLabel());
            field.setValue(scanActionField.getValue());
            field.setUserEditable(scanActionField.isEditable());
            fields.add(field);
        }
        return fromFields(fields);
    }

    public List<Field> getAllFields() {
        return allFields;
    }

    public void setAllFields(List<Field> allFields) {
        this.allFields = allFields;
    }

    @Override
    public Iterator<ScanActionField> iterator() {
        List<ScanActionField> fields = new ArrayList<>();
        for (Field field : allFields) {
            fields.add(new ScanActionField(field.getId(), field.isUserEditable(), field.getLabel(), field.getValue()));
        }
        return fields.iterator();
    }

    @Override
    public String toString() {
        return "Capture" + allFields;
    }
}
