package com.papercut.server.lang.service;

import com.papercut.server.lang.PastPrintEvent;

import javax.annotation.Nullable;

/**
 * Print event processing shared with device integrations.
 */
public interface PrintEventManager {

    /**
     * Records and charges a print job that a device reported after it was printed.
     */
    void processPastPrintEvent(PastPrintEvent pastPrintEvent);

    /**
     * Applies what the printer reported about a job (pages, colour pages, duplex) to the most
     * recent usage log for that job on the given queue.
     *
     * @param duplex null when the printer did not report it
     */
    void processPrintJobHardwareCheck(String serverName, String printerName, String jobId, int pages,
            int colorPages, @Nullable Boolean duplex, String checkMethod, String status, String statusMsg);
}
