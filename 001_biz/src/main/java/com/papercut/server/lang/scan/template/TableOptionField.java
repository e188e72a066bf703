/*
 * Holds a table option field in its loaded form: column titles, column widths in percent, the rows
 * and the default row's display value. Copies are built through copy, which passes this field's
 * own lists to the new instance.
 */
package com.papercut.server.lang.scan.template;

import java.util.ArrayList;
import java.util.List;

/**
 * A table option field with its rows loaded, as sent to a device: column titles, column widths
 * (percent) and the rows, plus the display value of the default row.
 */
public class TableOptionField extends Field {

    private static final long serialVersionUID = 1L;

    static final String TEMPLATE_NAME = "TABLE";

    /**
     * The lists start empty so that a field made by the no-argument constructor returns empty
     * lists rather than null, unless a setter later replaces them.
     */
    private List<String> titles = new ArrayList<>();
    private List<Integer> widths = new ArrayList<>();
    private List<TableOptionRow> rows = new ArrayList<>();
    private String displayValue;

    public TableOptionField() {
    }

    /**
     * Stores the given lists as they are; the field and the caller then hold the same list
     * objects.
     */
    public TableOptionField(List<String> titles, List<Integer> widths, List<TableOptionRow> rows) {
        this.titles = titles;
        this.widths = widths;
        this.rows = rows;
    }

    @Override
    public String getTemplateName() {
        return TEMPLATE_NAME;
    }

    @Override
    public Field copy(String value, String placeholder) {
        // The copy gets this field's title, width and row lists by reference, so changing a list
        // through either field shows in both. The display value is set after copyHelper has run.
        TableOptionField copy = (TableOptionField) copyHelper(new TableOptionField(titles, widths, rows), value,
                placeholder);
        copy.setDisplayValue(displayValue);
        return copy;
    }

    public List<String> getTitles() {
        return titles;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    public List<Integer> getWidths() {
        return widths;
    }

    public void setWidths(List<Integer> widths) {
        this.widths = widths;
    }

    public List<TableOptionRow> getRows() {
        return rows;
    }

    public void setRows(List<TableOptionRow> rows) {
        this.rows = rows;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}
