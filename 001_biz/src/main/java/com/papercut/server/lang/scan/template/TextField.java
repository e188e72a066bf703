/*
 * Defines a free text template field that carries an optional regular expression alongside the
 * common field data.
 */
package com.papercut.server.lang.scan.template;

/**
 * A free text field, optionally checked against a regular expression.
 */
public class TextField extends Field {

    private static final long serialVersionUID = 1L;

    static final String TEMPLATE_NAME = "TEXT";

    private String regex;

    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    public Field copy(String value, String placeholder) {
        TextField copy = (TextField) copyHelper(new TextField(), value, placeholder);
        // The regex is put on the copy here, after copyHelper has built it from a bare TextField,
        // so the copy keeps the same pattern.
        copy.setRegex(regex);
        return copy;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }
}
