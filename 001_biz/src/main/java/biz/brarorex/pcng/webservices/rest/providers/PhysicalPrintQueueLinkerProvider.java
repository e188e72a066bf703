/*
 * Binds the Spring bean "physicalPrinterQueueLinker" for injection wherever a
 * PhysicalPrintQueueLinker is requested.
 */
package biz.brarorex.pcng.webservices.rest.providers;

import biz.brarorex.pcng.service.directPrinting.PhysicalPrintQueueLinker;

public class PhysicalPrintQueueLinkerProvider extends AbstractBeanBinder<PhysicalPrintQueueLinker> {
    public PhysicalPrintQueueLinkerProvider() {
        super(PhysicalPrintQueueLinker.class, "physicalPrinterQueueLinker");
    }
}
