/*
 * Declares the six charge type codes, SIMPLE through AREA, as constants of a LocalizedEnum
 * subclass. The static getEnum, getEnumList and iterator helpers each pass this class to the
 * matching LocalizedEnum lookup, so callers get typed PrinterChargeTypeEnum results without
 * casting them.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

public class PrinterChargeTypeEnum extends LocalizedEnum {

    private static final long serialVersionUID = -8813233740446895176L;

    public static final PrinterChargeTypeEnum SIMPLE = new PrinterChargeTypeEnum("SIMPLE");
    public static final PrinterChargeTypeEnum SIZE_TABLE = new PrinterChargeTypeEnum("SIZE_TABLE");
    public static final PrinterChargeTypeEnum SIZE_CATEGORY = new PrinterChargeTypeEnum("SIZE_CATEGORY");
    public static final PrinterChargeTypeEnum SIZE_DETAILED = new PrinterChargeTypeEnum("SIZE_DETAILED");
    public static final PrinterChargeTypeEnum SIZE_LENGTH = new PrinterChargeTypeEnum("SIZE_LENGTH");
    public static final PrinterChargeTypeEnum AREA = new PrinterChargeTypeEnum("AREA");

    /**
     * Protected rather than private, so a subclass can add charge types of its own.
     */
    protected PrinterChargeTypeEnum(String chargeTypeCode) {
        super(chargeTypeCode);
    }

    public static PrinterChargeTypeEnum getEnum(String chargeTypeCode) {
        return (PrinterChargeTypeEnum) getEnum(PrinterChargeTypeEnum.class, chargeTypeCode);
    }

    public static List<PrinterChargeTypeEnum> getEnumList() {
        return getEnumList(PrinterChargeTypeEnum.class);
    }

    public static Iterator<PrinterChargeTypeEnum> iterator() {
        return iterator(PrinterChargeTypeEnum.class);
    }

}
