/*
 * Holds two constants, USER_FROM_PRINT_QUEUE and USER_OVERRIDE, and its private constructor allows
 * no others. getEnum asks the base for one by name and casts it.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

public class PrintReconnectLogUserEnum extends LocalizedEnum
{
    public static final PrintReconnectLogUserEnum USER_FROM_PRINT_QUEUE  = new PrintReconnectLogUserEnum("USER_FROM_PRINT_QUEUE");
    public static final PrintReconnectLogUserEnum USER_OVERRIDE          = new PrintReconnectLogUserEnum("USER_OVERRIDE");

    private PrintReconnectLogUserEnum(String name)
    {
        super(name);
    }

    public static PrintReconnectLogUserEnum getEnum(String name)
    {
        return (PrintReconnectLogUserEnum)getEnum(PrintReconnectLogUserEnum.class, name);
    }
}
