/*
 * Declares three filter choices, ANY, NOT_PRINTED and PRINTED, with lookup by name and a list of
 * all. Each method passes this class to the LocalizedEnum base.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class PrintedEnum extends LocalizedEnum
{
    public static final PrintedEnum ANY             = new PrintedEnum("ANY");
    public static final PrintedEnum NOT_PRINTED     = new PrintedEnum("NOT_PRINTED");
    public static final PrintedEnum PRINTED         = new PrintedEnum("PRINTED");

    /**
     * This constructor is public, unlike the private constructors of the other enums here, so
     * outside code can create more instances.
     */
    public PrintedEnum(String name)
    {
        super(name);
    }

    public static PrintedEnum getEnum(String name)
    {
        return (PrintedEnum)getEnum(PrintedEnum.class, name);
    }

    public static List<PrintedEnum> getEnumList()
    {
        return getEnumList(PrintedEnum.class);
    }

}
