/*
 * Defines the duplex values DUPLEX and SIMPLEX as LocalizedEnum constants, resolved by name
 * through LocalizedEnum's class-keyed getEnum.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class DuplexEnum extends LocalizedEnum {
    /**
     * A fixed UID keeps Java-serialized instances readable after the class is recompiled.
     */
    private static final long serialVersionUID = -8049733898166539840L;
    public static final DuplexEnum DUPLEX = new DuplexEnum("DUPLEX");
    public static final DuplexEnum SIMPLEX = new DuplexEnum("SIMPLEX");

    public DuplexEnum(String name) {
        super(name);
    }

    public static DuplexEnum getEnum(String name) {
        return (DuplexEnum) getEnum(DuplexEnum.class, name);
    }

    public static List<DuplexEnum> getEnumList() {
        return getEnumList(DuplexEnum.class);
    }
}
