/*
 * Declares two constants, USER_FROM_PRINT_QUEUE and USER_OVERRIDE, which are the only instances
 * because the constructor is private. getEnum resolves a name to one of them through the
 * LocalizedEnum lookup and casts the result.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

public class PrintReconnectLogUserEnum extends LocalizedEnum {

    private static final long serialVersionUID = -7308546263753813881L;

    public static final PrintReconnectLogUserEnum USER_FROM_PRINT_QUEUE = new PrintReconnectLogUserEnum("USER_FROM_PRINT_QUEUE");
    public static final PrintReconnectLogUserEnum USER_OVERRIDE = new PrintReconnectLogUserEnum("USER_OVERRIDE");

    private PrintReconnectLogUserEnum(String name) {
        super(name);
    }

    public static PrintReconnectLogUserEnum getEnum(String name) {
        return (PrintReconnectLogUserEnum) getEnum(PrintReconnectLogUserEnum.class, name);
    }

}
