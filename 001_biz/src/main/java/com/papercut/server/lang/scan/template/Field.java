package com.papercut.server.lang.scan.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * A field of a scan action's capture definition, stored as JSON. The template name tells the
 * field type apart, in the JSON and on the device.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "templateName")
@JsonSubTypes({
        @JsonSubTypes.Type(value = TextField.class, name = TextField.TEMPLATE_NAME),
        @JsonSubTypes.Type(value = NumberField.class, name = NumberField.TEMPLATE_NAME),
        @JsonSubTypes.Type(value = TableOptionTemplate.class, name = TableOptionTemplate.TEMPLATE_NAME),
        @JsonSubTypes.Type(value = TableOptionField.class, name = TableOptionField.TEMPLATE_NAME)
})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String label;
    private String value;
    private String placeholder;
    private boolean required;
    /** The user fills the field in at the device unless it is marked otherwise. */
    private boolean userEditable = true;

    public abstract String getTemplateName();

    /**
     * @return a new field of the same type and attributes, with the given value and placeholder
     */
    public abstract Field copy(String value, String placeholder);

    /**
     * Copies this field's attributes into the target, with the given value and placeholder.
     *
     * @return the target
     */
    public Field copyHelper(Field target, String value, String placeholder) {
        target.setId(id);
        target.setLabel(label);
        target.setRequired(required);
        target.setUserEditable(userEditable);
        target.setValue(value);
        target.setPlaceholder(placeholder);
        return target;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isUserEditable() {
        return userEditable;
    }

    public void setUserEditable(boolean userEditable) {
        this.userEditable = userEditable;
    }

    @Override
    public String toString() {
        return getTemplateName() + "[id=" + id + ", label=" + label + ", value=" + value + "]";
    }
}
