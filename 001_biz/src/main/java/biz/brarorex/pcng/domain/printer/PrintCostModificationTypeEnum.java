package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.Messages;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The type of price modification that will occur as a result of a {@link PrintCostRule}
 */
public class PrintCostModificationTypeEnum extends org.apache.commons.lang.enums.Enum {

    private static final long serialVersionUID = 7415441795917131653L;

    /**
     * The flag marks PERCENT_* types as percentages and *_PER_PAGE types as per-page amounts.
     */
    public static final PrintCostModificationTypeEnum EXTRA_PER_PAGE = new PrintCostModificationTypeEnum("EXTRA_PER_PAGE", false);

    public static final PrintCostModificationTypeEnum PERCENT_EXTRA = new PrintCostModificationTypeEnum("PERCENT_EXTRA", true);

    public static final PrintCostModificationTypeEnum LESS_PER_PAGE = new PrintCostModificationTypeEnum("LESS_PER_PAGE", false);

    /** Percentage reduction in total cost */
    public static final PrintCostModificationTypeEnum PERCENT_LESS = new PrintCostModificationTypeEnum("PERCENT_LESS", true);

    private boolean _isPercentageBased;

    protected PrintCostModificationTypeEnum(final String typeCode, final boolean isPercentageBased) {
        super(typeCode);
        this.setPercentageBased(isPercentageBased);
    }

    /**
     * Retrieve the {@code PrintCostModificationTypeEnum} specified by the given code.
     */
    public static PrintCostModificationTypeEnum getEnum(final String typeCode) {
        // Returns null for a code that matches no constant.
        return (PrintCostModificationTypeEnum) getEnum(PrintCostModificationTypeEnum.class, typeCode);
    }

    /**
     * Retrieve a {@code List} of all {@code PrintCostModificationTypeEnum}'s.
     */
    public static List<PrintCostModificationTypeEnum> getEnumList() {
        return getEnumList(PrintCostModificationTypeEnum.class);
    }

    /**
     * Retrieve an {@code Iterator} of {@code PrintCostModificationTypeEnum}'s. The order in which they are returned
     * is consistent with the order in which they were created.
     */
    public static Iterator<PrintCostModificationTypeEnum> iterator() {
        return iterator(PrintCostModificationTypeEnum.class);
    }

    public boolean isPercentageBased() {
        return _isPercentageBased;
    }

    /**
     * The constants are shared, so changing this flag on one of them changes it for every caller.
     */
    public void setPercentageBased(final boolean isPercentageBased) {
        this._isPercentageBased = isPercentageBased;
    }

    /**
     * The message key is the class name plus the code, for example
     * "PrintCostModificationTypeEnum.PERCENT_LESS".
     */
    public String getLocalizedName(final Locale locale) {
        return Messages.getString(this.getClass(), locale, this.getClass().getSimpleName() + "." + getName(),
                new String[0]);
    }

}
