/*
 * Defines the fixed units a print cost can be charged by: per page, or by length or area in metres
 * or feet. Typed lookups cast the base class's name-based results to this type.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

/**
 * This class represents enum values for the print cost units.
 */
public class PrintCostUnitEnum extends LocalizedEnum {

    private static final long serialVersionUID = 5030704113274834275L;

    public static final PrintCostUnitEnum PER_PAGE = new PrintCostUnitEnum("PER_PAGE");
    public static final PrintCostUnitEnum PER_SQUARE_METRE = new PrintCostUnitEnum("PER_SQUARE_METRE");
    public static final PrintCostUnitEnum PER_SQUARE_FOOT = new PrintCostUnitEnum("PER_SQUARE_FOOT");
    public static final PrintCostUnitEnum PER_FOOT = new PrintCostUnitEnum("PER_FOOT");
    public static final PrintCostUnitEnum PER_METRE = new PrintCostUnitEnum("PER_METRE");

    /**
     * The constructor is public, so code outside this class can create instances.
     */
    public PrintCostUnitEnum(String name) {
        super(name);
    }

    /**
     * Casts the base lookup for the given name to this type.
     */
    public static PrintCostUnitEnum getEnum(String name) {
        return (PrintCostUnitEnum) getEnum(PrintCostUnitEnum.class, name);
    }
    public static List<PrintCostUnitEnum> getEnumList() {
        return getEnumList(PrintCostUnitEnum.class);
    }

    public static Iterator<PrintCostUnitEnum> iterator() {
        return iterator(PrintCostUnitEnum.class);
    }

}
