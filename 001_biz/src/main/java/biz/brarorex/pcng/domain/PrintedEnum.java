/*
 * Declares three printed-state values, ANY, NOT_PRINTED and PRINTED. The static getEnum and
 * getEnumList helpers pass this class to LocalizedEnum.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class PrintedEnum extends LocalizedEnum {

    private static final long serialVersionUID = 4122384801451879631L;

    public static final PrintedEnum ANY = new PrintedEnum("ANY");
    public static final PrintedEnum NOT_PRINTED = new PrintedEnum("NOT_PRINTED");
    public static final PrintedEnum PRINTED = new PrintedEnum("PRINTED");

    /**
     * Public, so code outside this class can create instances beyond the three constants declared
     * above.
     */
    public PrintedEnum(String name) {
        super(name);
    }

    public static PrintedEnum getEnum(String name) {
        return (PrintedEnum) getEnum(PrintedEnum.class, name);
    }

    public static List<PrintedEnum> getEnumList() {
        return getEnumList(PrintedEnum.class);
    }
}
