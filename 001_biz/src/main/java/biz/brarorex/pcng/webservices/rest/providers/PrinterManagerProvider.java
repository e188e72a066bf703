/*
 * Hands AbstractBeanBinder the PrinterManager type with the bean name "printerManager", fixed at
 * construction.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.PrinterManager;

public class PrinterManagerProvider extends AbstractBeanBinder<PrinterManager> {

    public PrinterManagerProvider() {
        super(PrinterManager.class, "printerManager");
    }
}
