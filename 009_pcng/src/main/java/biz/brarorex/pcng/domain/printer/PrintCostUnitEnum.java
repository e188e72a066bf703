/*
 * Declares a fixed set of named cost units (per page, per square metre, per square foot, per foot
 * and per metre) as constants of a LocalizedEnum subclass. Static lookup by name, the list and the
 * iterator all delegate to the base class's class-keyed helpers.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

public class PrintCostUnitEnum extends LocalizedEnum
{
    public static final PrintCostUnitEnum PER_PAGE = new PrintCostUnitEnum("PER_PAGE");
    public static final PrintCostUnitEnum PER_SQUARE_METRE = new PrintCostUnitEnum("PER_SQUARE_METRE");
    public static final PrintCostUnitEnum PER_SQUARE_FOOT = new PrintCostUnitEnum("PER_SQUARE_FOOT");
    public static final PrintCostUnitEnum PER_FOOT = new PrintCostUnitEnum("PER_FOOT");
    public static final PrintCostUnitEnum PER_METRE = new PrintCostUnitEnum("PER_METRE");
    
    public PrintCostUnitEnum(String name)
    {
        super(name);
    }
    
    //~--- methods ----------------------------------------------------------------------------------------------------
    
    public static PrintCostUnitEnum getEnum(String name)
    {
        // Looks up by the name given to the constructor and casts the base helper's result back to
        // this type.
        return (PrintCostUnitEnum)getEnum(PrintCostUnitEnum.class, name);
    }
    
    public static List<PrintCostUnitEnum> getEnumList()
    {
        return getEnumList(PrintCostUnitEnum.class);
    }

    public static Iterator<PrintCostUnitEnum> iterator()
    {
        return iterator(PrintCostUnitEnum.class);
    }
}
