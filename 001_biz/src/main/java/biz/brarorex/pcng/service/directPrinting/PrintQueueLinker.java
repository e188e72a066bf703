package biz.brarorex.pcng.service.directPrinting;

import biz.brarorex.pcng.domain.Printer;

/**
 * Implementations attach a queue to a parent printer; DelegatingPrintQueueLinker runs all of them.
 */
public interface PrintQueueLinker {
    /**
     * Link print queue logically to a printer, which is a facade of
     * print queues.
     *
     * @param printer queue to be linked to another printer
     */
    void link(Printer printer);
}
