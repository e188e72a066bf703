/*
 * Denies print jobs whose paper size is not in a per-printer list of allowed sizes. load reads
 * that list and the active flag, then switches the filter off when the list is empty; save writes
 * the list back only while the filter is active. filterPrintEvent lets every job through while
 * inactive and otherwise allows only sizes that match a list entry by reference.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Print filtering based on paper size.
 * 
 * 
 */
public class PaperSizePrintFilter extends PrintEventFilter
{
    private static final String ATTR_PREFIX = "filter.papersize.";

    private static final String ATTR_SIZES = ATTR_PREFIX + "sizes";

    /**
     * One shared result instance is returned for every denial.
     */
    private static final FilterResult DENIED =
            new FilterResult(false, PrintDeniedReasonEnum.DISALLOWED_PAPER_SIZE);

    private PaperSizeEnum[] _allowedSizes;

    @Override
    @SuppressWarnings(value = "unchecked")
    public void load(Printer printer)
    {
        Attributes attribs = printer.getAttributes();
        // A missing attribute yields an empty array, which turns the filter off below.
        org.apache.commons.lang.enums.Enum[] enums =
                attribs.getEnumArray(ATTR_SIZES, PaperSizeEnum.class, new PaperSizeEnum[] {});
        PaperSizeEnum[] sizeEnums = new PaperSizeEnum[enums.length];
        // The copy gives a typed PaperSizeEnum array, since getEnumArray returns the commons-lang
        // base Enum type.
        System.arraycopy(enums, 0, sizeEnums, 0, enums.length);
        setAllowedSizes(sizeEnums);

        // Must run before the empty check, so that the check overrides whatever active flag was
        // stored.
        loadActiveFlag(printer);

        // If no paper sizes have been specified then the filter should not be active
        if (sizeEnums.length <= 0)
        {
            setActive(false);
        }
    }

    @Override
    public void save(Printer printer)
    {
        Attributes attribs = printer.getAttributes();

        // While inactive the stored sizes key is left unchanged, so an earlier list survives.
        if (isActive())
        {
            attribs.setEnumArray(ATTR_SIZES, getAllowedSizes());
        }
        saveActiveFlag(printer);
    }

    @Override
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer printer,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser)
    {

        if (!isActive())
        {
            return FilterResult.ALLOWED;
        }

        PaperSizeEnum printPaperSize = printEvent.getPaperSize();

        // CUSTOM and unknown sizes are denied even when CUSTOM is in the allowed list.
        if (printPaperSize == PaperSizeEnum.CUSTOM || printPaperSize == null)
        {
            return DENIED;
        }

        PaperSizeEnum[] allowedSizes = getAllowedSizes();
        // Compares by reference; an active filter with an empty list denies every job.
        for (int i = 0; i < allowedSizes.length; i++)
        {
            PaperSizeEnum allowedSize = allowedSizes[i];
            if (printPaperSize == allowedSize)
            {
                return FilterResult.ALLOWED;
            }
        }
        return DENIED;
    }

    @Override
    public String getAttributePrefix()
    {
        return ATTR_PREFIX;
    }

    /**
     * @return Returns the allowedSizes.
     */
    public PaperSizeEnum[] getAllowedSizes()
    {
        return _allowedSizes;
    }

    /**
     * @param allowedSizes
     *            The allowedSizes to set.
     */
    public void setAllowedSizes(PaperSizeEnum[] allowedSizes)
    {
        this._allowedSizes = allowedSizes;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        ToStringBuilder b =
                ObjectUtils.createToStringBuilder(this).append("active", isActive()).append(
                        "allowedSizes", StringUtils.join(_allowedSizes, ","));
        return b.toString();
    }
}
