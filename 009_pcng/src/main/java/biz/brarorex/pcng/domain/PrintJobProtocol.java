/*
 * Declares one constant, WEB_PRINT, and a lookup that passes this class to the base getEnum and
 * casts the result back.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

public class PrintJobProtocol extends LocalizedEnum
{
    public static final PrintJobProtocol WEB_PRINT  = new PrintJobProtocol("WEB_PRINT");

    private PrintJobProtocol(String name)
    {
        super(name);
    }

    public static PrintJobProtocol getEnum(String name)
    {
        return (PrintJobProtocol)getEnum(PrintJobProtocol.class, name);
    }
}
