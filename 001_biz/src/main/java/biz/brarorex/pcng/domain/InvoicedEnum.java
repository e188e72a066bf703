/*
 * Defines two invoicing states as named constants on the LocalizedEnum base, with lookup and
 * listing by name delegated to it.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class InvoicedEnum extends LocalizedEnum {
    public static final InvoicedEnum INVOICED = new InvoicedEnum("INVOICED");
    public static final InvoicedEnum NOT_INVOICED = new InvoicedEnum("NOT_INVOICED");

	private static final long serialVersionUID = 527132682661669013L;

    public InvoicedEnum(String name) {
        super(name);
    }

    public static InvoicedEnum getEnum(String name) {
        // Returns the base lookup's result with only a cast and no fallback value for an unmatched
        // name.
        return (InvoicedEnum) getEnum(InvoicedEnum.class, name);
    }

    public static List<InvoicedEnum> getEnumList() {
        return getEnumList(InvoicedEnum.class);
    }
}
