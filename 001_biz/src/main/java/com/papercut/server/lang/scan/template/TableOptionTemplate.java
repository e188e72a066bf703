package com.papercut.server.lang.scan.template;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.annotation.Nullable;

/**
 * The definition of a table option field: its source and the source's data (a CSV file name, the
 * dropdown options as a JSON list, or the users filter as JSON). It becomes a
 * {@link TableOptionField} when the rows are loaded.
 */
public class TableOptionTemplate extends Field {

    private static final long serialVersionUID = 1L;

    static final String TEMPLATE_NAME = "TABLE_TEMPLATE";

    private String source;
    private String data;

    public TableOptionTemplate() {
    }

    public TableOptionTemplate(@Nullable TableOptionSource source) {
        this.source = source != null ? source.getName() : null;
    }

    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    public Field copy(String value, String placeholder) {
        TableOptionTemplate copy = (TableOptionTemplate) copyHelper(new TableOptionTemplate(), value, placeholder);
        copy.setSource(source);
        copy.setData(data);
        return copy;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @JsonIgnore
    @Nullable
    public TableOptionSource getSourceEnum() {
        return TableOptionSource.getEnum(source);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
