/*
 * Declares two reconnect charge choices, DEFAULT and SHARED_ACCOUNT, which are the only instances
 * because the constructor is private. getEnum resolves a name to one of them through the
 * LocalizedEnum lookup.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

public class PrintReconnectChargeEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1276513790212179293L;

    public static final PrintReconnectChargeEnum DEFAULT = new PrintReconnectChargeEnum("DEFAULT");
    public static final PrintReconnectChargeEnum SHARED_ACCOUNT = new PrintReconnectChargeEnum("SHARED_ACCOUNT");

    private PrintReconnectChargeEnum(String name) {
        super(name);
    }

    public static PrintReconnectChargeEnum getEnum(String name) {
        return (PrintReconnectChargeEnum) getEnum(PrintReconnectChargeEnum.class, name);
    }
}
