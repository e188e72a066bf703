/*
 * Declares the three failure actions as constants built through a private constructor, so they are
 * the only instances this class creates. getEnum and getEnumList pass this class to the
 * LocalizedEnum helpers and return typed results.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class PrintActionOnFailureEnum extends LocalizedEnum {

    private static final long serialVersionUID = 936856790183476420L;

    public static final PrintActionOnFailureEnum PRINT_NEW_NO_REPLAY = new PrintActionOnFailureEnum("PRINT_NEW_NO_REPLAY");
    public static final PrintActionOnFailureEnum PRINT_NEW_WITH_REPLAY = new PrintActionOnFailureEnum("PRINT_NEW_WITH_REPLAY");
    public static final PrintActionOnFailureEnum HOLD = new PrintActionOnFailureEnum("HOLD");

    private PrintActionOnFailureEnum(String name) {
        super(name);
    }

    public static PrintActionOnFailureEnum getEnum(String name) {
        return (PrintActionOnFailureEnum) getEnum(PrintActionOnFailureEnum.class, name);
    }

    public static List<PrintActionOnFailureEnum> getEnumList() {
        return getEnumList(PrintActionOnFailureEnum.class);
    }

}
