/*
 * Fans a single link call out to every PrintQueueLinker that Spring injects, calling them in the
 * collection's iteration order. An exception from one linker stops the remaining ones from
 * running.
 */
package biz.brarorex.pcng.service.directPrinting;

import biz.brarorex.pcng.domain.Printer;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DelegatingPrintQueueLinker implements PrintQueueLinker {

    private final Collection<PrintQueueLinker> printQueueLinkers;

    @Autowired
    public DelegatingPrintQueueLinker(Collection<PrintQueueLinker> printQueueLinkers) {
        this.printQueueLinkers = printQueueLinkers;
    }

    @Override
    public void link(Printer printer) {
        printQueueLinkers.forEach(linker -> linker.link(printer));
    }
}
