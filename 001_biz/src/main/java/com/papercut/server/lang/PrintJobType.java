/*
 * Defines a fixed set of job types as LocalizedEnum instances, each marked with whether it
 * produces paper; the static lookups pass this class to the inherited LocalizedEnum lookups by
 * name.
 */
package com.papercut.server.lang;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class PrintJobType extends LocalizedEnum
{
    public static final PrintJobType PRINT  = new PrintJobType("PRINT", true);
    public static final PrintJobType COPY   = new PrintJobType("COPY", true);

    /**
     * Scan and fax are the only types marked as producing no paper; print and copy do.
     */
    public static final PrintJobType SCAN   = new PrintJobType("SCAN", false);
    public static final PrintJobType FAX    = new PrintJobType("FAX", false);

    private final boolean _producesPaper;

    private PrintJobType(String name, boolean producesPaper)
    {
        super(name);

        _producesPaper = producesPaper;
    }

    public synchronized boolean isProducesPaper()
    {
        return _producesPaper;
    }

    public static PrintJobType getEnum(String name)
    {
        return (PrintJobType)getEnum(PrintJobType.class, name);
    }

    public static List<PrintJobType> getEnumList()
    {
        return getEnumList(PrintJobType.class);
    }
}
