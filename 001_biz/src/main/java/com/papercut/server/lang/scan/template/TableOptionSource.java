/*
 * Lists the sources that a table option field's rows can be loaded from, as commons-lang named
 * constants looked up by their name string.
 */
package com.papercut.server.lang.scan.template;

import org.apache.commons.lang.enums.Enum;

/**
 * Where the rows of a table option field come from.
 */
public class TableOptionSource extends Enum {

    private static final long serialVersionUID = 1L;

    public static final TableOptionSource CSV = new TableOptionSource("CSV");
    public static final TableOptionSource DROPDOWN = new TableOptionSource("DROPDOWN");
    public static final TableOptionSource USERS = new TableOptionSource("USERS");

    protected TableOptionSource(String name) {
        super(name);
    }

    /**
     * Commons-lang lookup by registered name; a name that matches none of the three constants
     * gives null.
     */
    public static TableOptionSource getEnum(String name) {
        return (TableOptionSource) getEnum(TableOptionSource.class, name);
    }
}
