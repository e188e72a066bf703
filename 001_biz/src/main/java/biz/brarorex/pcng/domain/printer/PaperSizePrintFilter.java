/*
 * Restricts printing on a printer to a configured set of paper sizes. load reads the sizes and the
 * active flag from the printer's attributes and deactivates the filter when the list is empty, and
 * save writes them back. Print events and held events go through the same size test, which denies
 * with DISALLOWED_PAPER_SIZE.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.PaperSizeEnum;

import org.apache.commons.lang.StringUtils;

/**
 * Print filter, to disallow certain paper sizes.
 * 
 */
public class PaperSizePrintFilter extends PrintEventFilter {

    private static final String ATTR_PREFIX = ATTR_FILTER_PREFIX + "papersize.";
    private static final String ATTR_SIZES = ATTR_PREFIX + "sizes";

    /**
     * One shared denial result, reused for every rejected job.
     */
    private static final FilterResult DENIED = new FilterResult(false, PrintDeniedReasonEnum.DISALLOWED_PAPER_SIZE);

    private PaperSizeEnum[] _allowedSizes;

    @Override
    public void load(final Printer printer) {
        final Attributes<PrinterAttribute> attribs = printer.getAttributes();

        // The attribute API returns the base enum type, so the elements are copied into a
        // PaperSizeEnum array; a missing attribute gives an empty array.
        final org.apache.commons.lang.enums.Enum[] enums = attribs.getEnumArray(ATTR_SIZES, PaperSizeEnum.class,
                new PaperSizeEnum[0]);
        final PaperSizeEnum[] sizeEnums = new PaperSizeEnum[enums.length];
        System.arraycopy(enums, 0, sizeEnums, 0, enums.length);

        setAllowedSizes(sizeEnums);

        loadActiveFlag(printer);

        // An empty list would deny every job, so the filter is switched off instead.
        if (sizeEnums.length == 0)
            setActive(false);
    }

    @Override
    public void save(final Printer printer) {
        final Attributes<PrinterAttribute> attribs = printer.getAttributes();

        // Sizes are written only while active; an inactive filter keeps any list stored earlier.
        if (isActive())
            attribs.setEnumArray(ATTR_SIZES, getAllowedSizes());

        saveActiveFlag(printer);
    }

    @Override
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer printer,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        return filter(printEvent.getPaperSize());
    }

    @Override
    public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer printer,
            RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
        // Held events are judged by the paper size of their underlying print event.
        return filter(heldEvent.getPrintEvent().getPaperSize());
    }

    private FilterResult filter(PaperSizeEnum paperSize) {
        if (!isActive()) {
            return FilterResult.ALLOWED;
        }

        // Custom sized paper? This is odd.
        if (paperSize == PaperSizeEnum.CUSTOM) {
            // CUSTOM is denied even when it appears in the allowed list, since this check runs
            // before the list is searched.
            return DENIED;
        }

        // Is the paper size allowed?
        final PaperSizeEnum[] allowedSizes = getAllowedSizes();
        for (final PaperSizeEnum allowedSize : allowedSizes) {
            // Compared by reference against each configured size; with two sizes allowed, a job on
            // a third size falls through to DENIED.
            if (paperSize == allowedSize)
                return FilterResult.ALLOWED;
        }

        // All other paper sizes are disallowed.
        return DENIED;
    }

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    public PaperSizeEnum[] getAllowedSizes() {
        return _allowedSizes;
    }

    /**
     * Stores the array as given without copying, and getAllowedSizes returns that same array.
     */
    public void setAllowedSizes(PaperSizeEnum[] allowedSizes) {
        this._allowedSizes = allowedSizes;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("active", isActive())
                .append("allowedSizes", StringUtils.join(_allowedSizes, ",")).toString();
    }

}
