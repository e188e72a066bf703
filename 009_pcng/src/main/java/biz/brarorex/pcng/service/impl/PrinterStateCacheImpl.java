/*
 * Keeps, per printer id, an in-memory newest-first list of recent print events, capped at a fixed
 * size. getJobsList lazily creates each printer's list under the instance lock, and callers then
 * lock that list object itself for every read or change. getMostRecentEventForUser holds the
 * instance lock while it scans every printer's list.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.PrinterStateCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrinterStateCacheImpl extends ServiceBase implements PrinterStateCache {

    private static final Log logger = LogFactory.getLog(PrinterStateCacheImpl.class);

    /**
     * When a 26th event is recorded, the oldest is dropped, so each list holds at most 25 entries.
     */
    private static final int JOBS_TO_STORE_PER_PRINTER = 25;
    
    /**
     * Keyed by printer id and read or written only inside the synchronized methods of this
     * instance.
     */
    private Map<Long, LinkedList<PrintEvent>> _printerData =
        new HashMap<Long, LinkedList<PrintEvent>>();
    
    public void recordPrintEvent(Printer printer, PrintEvent printEvent) {
        LinkedList<PrintEvent> jobsList = getJobsList(printer.getId());
        synchronized (jobsList) {
            // Adding at the head keeps index 0 as the newest event, which getPrinterEventHistory
            // depends on to return the latest first.
            jobsList.addFirst(printEvent);

            // Only one entry is removed per add, which is enough because each add grows the list
            // by exactly one.
            if (jobsList.size() > JOBS_TO_STORE_PER_PRINTER) {
                jobsList.removeLast();
            }
        }
    }
    
    /**
     * Removes every event with a matching job id, not just the first, and returns true if at least
     * one was removed; null entries are skipped.
     */
    public boolean removePrintEvent(Printer printer, String jobID) {
        boolean ret = false;
        LinkedList<PrintEvent> jobsList = getJobsList(printer.getId());
        synchronized (jobsList) {
            Iterator<PrintEvent> iterator = jobsList.iterator();
            while (iterator.hasNext()) {
                PrintEvent printEvent = iterator.next();
                if (printEvent != null && printEvent.getJobID().equals(jobID)) {
                    logger.debug("Removing print event from state cache: " + printEvent.toString());
                    iterator.remove();
                    ret = true;
                }
            }
        }
        return ret;
    }

    public PrintEvent[] getPrinterEventHistory(Printer printer, int maxEvents) {
        LinkedList<PrintEvent> jobsList = getJobsList(printer.getId());
        
        synchronized (jobsList) {
            // For example, with 25 stored events and maxEvents of 10, the 10 newest are copied in
            // newest-first order.
            int jobsToReturn = Math.min(jobsList.size(), maxEvents);
            PrintEvent[] events = new PrintEvent[jobsToReturn];
            for (int i = 0; i < jobsToReturn; i++) {
                events[i] = jobsList.get(i);
            }
            return events;
        }
    }

    /**
     * Stores a new empty list for an unseen id so later callers share the same list object;
     * synchronizing here stops two threads from creating separate lists for one printer.
     */
    private synchronized LinkedList<PrintEvent> getJobsList(long printerID) {
        LinkedList<PrintEvent> ll = _printerData.get(printerID);
        if (ll == null) {
            ll = new LinkedList<PrintEvent>();
            _printerData.put(printerID, ll);
        }
        return ll;
    }

    /**
     * Matches the user name case-insensitively across all printers and keeps the event with the
     * latest printedAt; on equal times the first one found wins because the comparison is strict.
     */
    public synchronized PrintEvent getMostRecentEventForUser(String userName) {
        PrintEvent mostRecentEvent = null;
        for (Map.Entry<Long, LinkedList<PrintEvent>> entry : _printerData.entrySet()) {
            LinkedList<PrintEvent> eventList = entry.getValue();
            synchronized (eventList) {
                for (PrintEvent event : eventList) {
                    if (event.getAssociatedUser().equalsIgnoreCase(userName)) {
                        if (mostRecentEvent == null) {
                            mostRecentEvent = event;
                        } else {
                            if (event.getPrintedAt().getTime() > mostRecentEvent.getPrintedAt().getTime()) {
                                mostRecentEvent = event;
                            }
                        }
                    }
                }
            }
        }
        return mostRecentEvent;
    }
}
