/*
 * Holds two constants, DEFAULT and SHARED_ACCOUNT. Its lookup asks the LocalizedEnum base for a
 * constant of this class by name and casts it back.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

public class PrintReconnectChargeEnum extends LocalizedEnum
{
    public static final PrintReconnectChargeEnum DEFAULT            = new PrintReconnectChargeEnum("DEFAULT");
    public static final PrintReconnectChargeEnum SHARED_ACCOUNT     = new PrintReconnectChargeEnum("SHARED_ACCOUNT");

    private PrintReconnectChargeEnum(String name)
    {
        super(name);
    }

    public static PrintReconnectChargeEnum getEnum(String name)
    {
        return (PrintReconnectChargeEnum)getEnum(PrintReconnectChargeEnum.class, name);
    }
}
