/*
 * Defines three fixed constants, and its private constructor allows no other instances. Each
 * lookup method passes this class to the LocalizedEnum base and casts or returns what the base
 * gives back.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class PrintActionOnFailureEnum extends LocalizedEnum
{
    public static final PrintActionOnFailureEnum PRINT_NEW_NO_REPLAY   = new PrintActionOnFailureEnum("PRINT_NEW_NO_REPLAY");
    public static final PrintActionOnFailureEnum PRINT_NEW_WITH_REPLAY = new PrintActionOnFailureEnum("PRINT_NEW_WITH_REPLAY");
    public static final PrintActionOnFailureEnum HOLD                   = new PrintActionOnFailureEnum("HOLD");

    private PrintActionOnFailureEnum(String name)
    {
        super(name);
    }

    public static PrintActionOnFailureEnum getEnum(String name)
    {
        // The cast only narrows the base result to this type; for a name that matches nothing,
        // whatever the base returns is passed through unchanged.
        return (PrintActionOnFailureEnum)getEnum(PrintActionOnFailureEnum.class, name);
    }

    public static List<PrintActionOnFailureEnum> getEnumList()
    {
        return getEnumList(PrintActionOnFailureEnum.class);
    }
}
