package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.Messages;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Price-model independent cost adjustment type enum. Used by multiple 
 * charging tariff models for modifying the default costs, typically 
 * used when configuring duplex rates. The duplex rate can/may
 * be adjusted down (more dollars saved per printed-page) for printing a pair of 
 * pages on a single sheet of paper instead of two sheets: 
 * <ul>
 * <li>% less: 25% less - the duplex page (two printed pages) gets 2 x the simplex rate less 25%</li>
 * <li>abs. less: AUD$0.02 less - the duplex page (two printed pages) gets 2 x the simplex rate less AUD$0.02</li>
 * </ul> 
 *
 */
public class PrintCostModificationTypeEnum extends org.apache.commons.lang.enums.Enum
{
    /**
     * The type code is the name getEnum matches and part of the message key in getLocalizedName,
     * so renaming it changes both.
     */
    public static final PrintCostModificationTypeEnum EXTRA_PER_PAGE = new PrintCostModificationTypeEnum(
            "EXTRA_PER_PAGE", // Extra per page, specified using a fixed amount
            false);

    
    /**
     * The percentage flag marks types whose value adjustPerPageCost divides by 100.
     */
    public static final PrintCostModificationTypeEnum PERCENT_EXTRA = new PrintCostModificationTypeEnum(
            "PERCENT_EXTRA", // %  extra, e.g. increase simplex rate by 25%, e.g. simplex=$0.10 @ 25% extra => $0.125
            true);
    
    public static final PrintCostModificationTypeEnum LESS_PER_PAGE = new PrintCostModificationTypeEnum(
            "LESS_PER_PAGE", // Discount per page, specified using a fixed amount
            false);
    
    public static final PrintCostModificationTypeEnum PERCENT_LESS = new PrintCostModificationTypeEnum(
            "PERCENT_LESS", // % less, e.g. reduce duplex by 20%, e.g. simplex=$0.10/duplex=$0.10 @ 25% less => $0.15 for duplex page (two printed pages)
            true);
    
    //~--- fields -----------------------------------------------------------------------------------------------------

    private boolean _isPercentageBased;

    //~--- constructors -----------------------------------------------------------------------------------------------

    protected PrintCostModificationTypeEnum(String typeCode, boolean isPercentageBased)
    {
        super(typeCode);
        
        setPercentageBased(isPercentageBased);
    }
    
    //~--- get methods ------------------------------------------------------------------------------------------------

    public static PrintCostModificationTypeEnum getEnum(String typeCode)
    {
        // Returns null for an unknown code, as commons-lang Enum lookup does.
        return (PrintCostModificationTypeEnum) getEnum(PrintCostModificationTypeEnum.class, typeCode);
    }

    public static List<PrintCostModificationTypeEnum> getEnumList()
    {
        // Constants are listed in the order they are declared.
        return getEnumList(PrintCostModificationTypeEnum.class);
    }

    public static Iterator<PrintCostModificationTypeEnum> iterator()
    {
        return iterator(PrintCostModificationTypeEnum.class);
    }

    public boolean isPercentageBased()
    {
        return _isPercentageBased;
    }

    public void setPercentageBased(boolean isPercentageBased)
    {
        this._isPercentageBased = isPercentageBased;
    }
    
    /**
     * Localized name.
     * 
     * @param locale locale to localize the name for
     * @return the localized name
     */
    public String getLocalizedName(Locale locale)
    {
        // use simple class name in message key to reduce size 
        return Messages.getString(getClass(), locale, getClass().getSimpleName() + '.' + getName());
    }
    
}
