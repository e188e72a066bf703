/*
 * Marks a template field whose value must be numeric; it adds no state of its own, so copy only
 * builds a fresh NumberField and hands it to copyHelper.
 */
package com.papercut.server.lang.scan.template;

/**
 * A field whose value must be a number.
 */
public class NumberField extends Field {

    private static final long serialVersionUID = 1L;

    static final String TEMPLATE_NAME = "NUMBER";

    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    public Field copy(String value, String placeholder) {
        return copyHelper(new NumberField(), value, placeholder);
    }
}
