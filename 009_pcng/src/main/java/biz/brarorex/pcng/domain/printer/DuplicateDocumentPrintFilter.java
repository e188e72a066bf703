/*
 * Denies a print event that repeats one of the printer's recent events within a configured window
 * of seconds. load reads the window from printer attributes, defaulting to 10, and turns the
 * filter off when the window is zero or negative. save writes the window back only while the
 * filter is active. filterPrintEvent skips inactive filters and web print jobs, then
 * hasRecentDuplicateEvent fetches recent printer history and applies the event's own duplicate
 * test to each record inside the window.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DuplicateDocumentPrintFilter extends PrintEventFilter
{
    private static final Log logger =
        LogFactory.getLog(DuplicateDocumentPrintFilter.class);

    private static final String ATTR_PREFIX = "filter.duplicate-doc.";

    private static final String ATTR_SECONDS = ATTR_PREFIX + "secs";

    private static final int DEFAULT_SECS = 10;

    /**
     * A single shared result instance is returned for every duplicate denial.
     */
    private static final FilterResult DENIED = new FilterResult(
        false, PrintDeniedReasonEnum.DUPLICATE_DOCUMENT);
    
    /**
     * Stays zero until load or the setter runs.
     */
    private int _duplicateDurationSecs = 0;

    public void load(final Printer printer)
    {
        final Attributes attribs = printer.getAttributes();
        
        setDuplicateDurationSecs(
            attribs.getInteger(ATTR_SECONDS, DEFAULT_SECS)
        );

        loadActiveFlag(printer);

        // Disable the filter if no seconds is specified...
        if (getDuplicateDurationSecs() <= 0)
        {
            // This runs after loadActiveFlag, so a non-positive window overrides a stored active
            // flag.
            setActive(false);
        }
    }
    
    public void save(final Printer printer)
    {
        final Attributes attribs = printer.getAttributes();
        
        if (isActive())
        {
            attribs.setInteger(ATTR_SECONDS, getDuplicateDurationSecs());
        }
        
        saveActiveFlag(printer);
    }

    public FilterResult filterPrintEvent(
        PrintEvent printEvent, Printer printer, 
        RecentPrintEventHistoryStore printHistoryStore,
        final User associatedUser)
    {
        if (!isActive())
        {
            return FilterResult.ALLOWED;
        }

        // Web print jobs are not checked for duplicates.
        if (printEvent.isWebPrintJob())
        {
            logger.debug("Web print job, don't perform duplicate job filter.");
            return FilterResult.ALLOWED;
        }

        if (hasRecentDuplicateEvent(printEvent, printer, printHistoryStore))
        {
            return DENIED;
        }
        
        return FilterResult.ALLOWED;
    }

    /*
     * The history check is limited to the 25 most recent history records
     * of the printer.
     */
    
    protected boolean hasRecentDuplicateEvent(
        PrintEvent printEvent, final Printer printer,
        final RecentPrintEventHistoryStore printHistoryStore)
    {
        // History older than the 25 most recent records is never examined, even if it falls within
        // the window.
        final int MAX_RECENT_EVENTS_TO_CHECK = 25;

        final PrintEvent[] history = printHistoryStore.getPrinterEventHistory(
            printer, MAX_RECENT_EVENTS_TO_CHECK);
        
        // For example, an event at 50,000 ms with a 10-second window gives an earliest time of
        // 40,000 ms.
        final Date earliest = 
            new Date(printEvent.getEventTime().getTime() - (getDuplicateDurationSecs() * 1000));

        for (int i = 0; i < history.length; i++)
        {
            final PrintEvent historyEvent = history[i];
            final Date eventTime = historyEvent.getEventTime();
            // The bound is inclusive: a record at exactly 40,000 ms counts, and one at 39,999 ms
            // does not. There is no upper bound, so records timed after the new event also count.
            if ((eventTime.after(earliest) || eventTime.equals(earliest)) && 
                    printEvent.isDuplicateEvent(historyEvent))
            {
                return true;
            }
        }

        return false;
    }

    public String getAttributePrefix()
    {
        return ATTR_PREFIX;
    }
    
    public int getDuplicateDurationSecs()
    {
        return _duplicateDurationSecs;
    }

    public void setDuplicateDurationSecs(int duplicateDurationSecs)
    {
        this._duplicateDurationSecs = duplicateDurationSecs;
    }

    public String toString()
    {
        return ObjectUtils.createToStringBuilder(this)
          .append("active", isActive())
          .append("duplicateDurationSecs", this._duplicateDurationSecs)
          .toString();
    }

}
