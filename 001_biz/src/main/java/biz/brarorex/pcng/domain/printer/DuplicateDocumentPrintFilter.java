/*
 * Rejects a print or held job when an equivalent job reached the same printer's queue within a
 * configurable number of seconds. The window and active flag come from printer attributes. filter
 * skips web print jobs and otherwise calls hasRecentDuplicateEvent. That method scans queue
 * history from the RecentPrintEventHistoryStore and compares each entry using
 * PrintEvent.isDuplicateEvent.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.PrintQueue;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplicateDocumentPrintFilter extends PrintEventFilter {

    private static final Logger logger = LoggerFactory.getLogger(DuplicateDocumentPrintFilter.class);

    private static final String ATTR_PREFIX = "filter.duplicate-doc.";
    private static final String ATTR_SECONDS = ATTR_PREFIX + "secs";
    private static final int DEFAULT_SECS = 10;
    private static final FilterResult DENIED =
    		new FilterResult(false, PrintDeniedReasonEnum.DUPLICATE_DOCUMENT);

    private int _duplicateDurationSecs;
    
    @Override
    public void load(Printer printer) {

        Attributes<PrinterAttribute> attribs = printer.getAttributes();

        // Uses 10 seconds when no window is stored.
        setDuplicateDurationSecs(attribs.getInteger(ATTR_SECONDS, DEFAULT_SECS));

        loadActiveFlag(printer);
        
        // Applied after loadActiveFlag, so a zero or negative window leaves the filter off
        // regardless of the stored flag.
        if (getDuplicateDurationSecs() <= 0) {
            setActive(false);
        }
    }

    @Override
    public void save(Printer printer) {

        Attributes<PrinterAttribute> attribs = printer.getAttributes();

        if (isActive()) {
            attribs.setInteger(ATTR_SECONDS, getDuplicateDurationSecs());
        }

        saveActiveFlag(printer);
    }

    @Override
    public FilterResult filterPrintEvent(PrintEvent printEvent, Printer printer, RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
    	return filter(printer, printEvent, printHistoryStore);
    }

    @Override
    public FilterResult filterHeldEvent(HeldEvent heldEvent, Printer printer, RecentPrintEventHistoryStore printHistoryStore, User associatedUser) {
    	// Held jobs are checked through their underlying print event, so that event's time marks
    	// the end of the window.
    	return filter(printer, heldEvent.getPrintEvent(), printHistoryStore);
    }

    private FilterResult filter(Printer printer, PrintEvent printEvent, RecentPrintEventHistoryStore printHistoryStore) {
    	
    	if (isActive()) {
	    	
    		// Web print jobs are exempt and pass even while the filter is active.
    		if (printEvent.isWebPrintJob()) {
    			
    			logger.debug("Web print job, don't perform duplicate job filter.");
    			
    			return FilterResult.ALLOWED;
    		}
    		
	        if (hasRecentDuplicateEvent(printEvent, printer, printHistoryStore)) {
	            return DENIED;
	        }
    	}
    	return FilterResult.ALLOWED;
	}
    
    protected boolean hasRecentDuplicateEvent(PrintEvent printEvent, Printer printer, RecentPrintEventHistoryStore printHistoryStore) {
    	
    	// At most 25 history entries are requested from the store; a duplicate the store does not
    	// return is not seen, even inside the time window.
    	final int MAX_RECENT_EVENTS_TO_CHECK = 25;
    	
        PrintEvent[] history = printHistoryStore.getPrintQueueEventHistory(new PrintQueue(printer), MAX_RECENT_EVENTS_TO_CHECK);
        
        // The window start is the job's time minus the window: with 10 seconds and a job at 100000
        // ms, earliest is 90000 ms.
        Date earliest = new Date(printEvent.getEventTime().getTime()
                                 - (getDuplicateDurationSecs() * 1000));

        logger.debug("Checking for duplicate jobs. Candidates: {}", history.length);
        
        for (PrintEvent historyEvent : history) {
        	
            Date eventTime = historyEvent.getEventTime();
            
            // The lower bound is inclusive, so a matching job at exactly 90000 ms counts; no upper
            // bound is checked.
            if ((eventTime.after(earliest) || eventTime.equals(earliest))
                    && printEvent.isDuplicateEvent(historyEvent)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getAttributePrefix() {
        return ATTR_PREFIX;
    }

    public int getDuplicateDurationSecs() {
        return _duplicateDurationSecs;
    }

    public void setDuplicateDurationSecs(int duplicateDurationSecs) {
        _duplicateDurationSecs = duplicateDurationSecs;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
            .append("active", isActive())
            .append("duplicateDurationSecs", _duplicateDurationSecs)
            .toString();
    }
}
