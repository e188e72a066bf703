/*
 * Defines six charge-type constants, SIMPLE through AREA, and three static accessors: lookup by
 * code, a list and an iterator. Each accessor passes this class to the LocalizedEnum base and
 * returns its result typed as this class.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

public class PrinterChargeTypeEnum extends LocalizedEnum
{
    public static final PrinterChargeTypeEnum SIMPLE        = new PrinterChargeTypeEnum("SIMPLE");
    public static final PrinterChargeTypeEnum SIZE_TABLE    = new PrinterChargeTypeEnum("SIZE_TABLE");
    public static final PrinterChargeTypeEnum SIZE_CATEGORY = new PrinterChargeTypeEnum("SIZE_CATEGORY");
    public static final PrinterChargeTypeEnum SIZE_DETAILED = new PrinterChargeTypeEnum("SIZE_DETAILED");
    public static final PrinterChargeTypeEnum SIZE_LENGTH 	= new PrinterChargeTypeEnum("SIZE_LENGTH");
	public static final PrinterChargeTypeEnum AREA 		    = new PrinterChargeTypeEnum("AREA");


	/**
	 * The constructor is protected rather than private, so a subclass can call it to add constants
	 * of its own.
	 */
	protected PrinterChargeTypeEnum(String chargeTypeCode)
    {
        super(chargeTypeCode);
    }

    public static PrinterChargeTypeEnum getEnum(String chargeTypeCode)
    {
        return (PrinterChargeTypeEnum)getEnum(PrinterChargeTypeEnum.class, chargeTypeCode);
    }

    public static List<PrinterChargeTypeEnum> getEnumList()
    {
        return getEnumList(PrinterChargeTypeEnum.class);
    }

    /**
     * Returns the base class's iterator for this class. Its order, and whether it supports
     * removal, are decided by LocalizedEnum.
     */
    public static Iterator<PrinterChargeTypeEnum> iterator()
    {
        return iterator(PrinterChargeTypeEnum.class);
    }
}
