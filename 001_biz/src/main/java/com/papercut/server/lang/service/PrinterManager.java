package com.papercut.server.lang.service;

import com.papercut.server.lang.PrinterInterface;

import javax.annotation.Nullable;

/**
 * Printer lookups and updates shared with device integrations.
 *
 * @param <P> the printer type
 */
public interface PrinterManager<P extends PrinterInterface> {

    /**
     * @return the printer or device, or null if there is none with that id
     */
    @Nullable
    P getPrinterById(long printerId);

    void savePrinter(P printer);
}
