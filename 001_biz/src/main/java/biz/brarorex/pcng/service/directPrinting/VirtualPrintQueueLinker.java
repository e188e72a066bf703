/*
 * Links a direct-print virtual queue to a parent printer of type VIRTUAL_PRINTER_WITH_QUEUES. It
 * first checks the queue is eligible, then looks up a parent by the queue's printer name. If no
 * parent is found, it clones one from the queue under a configured server name and saves it.
 * Finally it stores the link on the queue and records it in both the debug log and the application
 * log.
 */
package biz.brarorex.pcng.service.directPrinting;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.persistence.PrinterDAO;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;

import com.papercut.server.lang.DeviceType;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualPrintQueueLinker implements PrintQueueLinker {

    private static final Logger logger = LoggerFactory.getLogger(VirtualPrintQueueLinker.class);

    private final PrinterDAO printerDao;
    private final ApplicationLogManager applicationLogManager;
    private final ConfigManager configManager;

    public VirtualPrintQueueLinker(PrinterDAO printerDao,
                                   ApplicationLogManager applicationLogManager,
                                   ConfigManager configManager) {
        this.printerDao = printerDao;
        this.applicationLogManager = applicationLogManager;
        this.configManager = configManager;
    }

    @Override
    public void link(Printer printer) {
        // Anything other than an unlinked virtual queue marked as direct print returns here with
        // nothing saved or logged at info level.
        if (!isValidCandidateForLinking(printer)) {
            return;
        }

        logger.debug("Attempt to link virtual queue {}.", printer);

        // orElseGet runs createVirtualPrinter only when the lookup is empty, so a new parent is
        // built and saved only when none exists.
        Printer virtualPrinter = findMatchingVirtualPrinter(printer)
            .orElseGet(() -> createVirtualPrinter(printer));

        // The parent is already persisted on both paths, so saving the queue stores a link to an
        // existing record.
        printer.setParentPrinter(virtualPrinter);
        printerDao.save(printer);

        logger.info("Virtual queue {} has been linked with {}.", printer.getDisplayName(), virtualPrinter.getDisplayName());
        applicationLogManager.logInfo(
            this.getClass(),"PrintQueueLinker.linked-virtual-queue",
            new String[]{
                    printer.getDisplayName(),
                    virtualPrinter.getPrinterNameUnnormalised()});
    }

    private boolean isValidCandidateForLinking(Printer printer) {
        if (!printer.getDeviceType().isVirtualQueue()) {
            logger.debug("Printer {} is not a virtual queue.", printer);
            return false;
        }

        // Once link has set a parent, a second call for the same queue stops here and does
        // nothing.
        if (printer.getParentPrinter() != null) {
            logger.debug("Virtual queue {} is already linked to {}.", printer, printer.getParentPrinter());
            return false;
        }

        return printer.isDirectPrintQueue();
    }

    private Optional<Printer> findMatchingVirtualPrinter(Printer printer) {
        // Matching uses the normalised printer name and the parent device type; if several rows
        // match, only the first is used.
        return printerDao.findByPrinterNameAndType(printer.getPrinterName(), DeviceType.VIRTUAL_PRINTER_WITH_QUEUES).stream().findFirst();
    }

    private Printer createVirtualPrinter(Printer virtualQueue) {
        String serverName = configManager.getString("virtual-queue.naming.keyword");
        String printerName = virtualQueue.getPrinterNameUnnormalised();
        Printer virtualPrinter = virtualQueue.clone(serverName, printerName);
        // This is the type findMatchingVirtualPrinter searches for, so later queues with the same
        // name can find this parent.
        virtualPrinter.setDeviceType(DeviceType.VIRTUAL_PRINTER_WITH_QUEUES);
        printerDao.save(virtualPrinter);

        logger.info("created parent virtual printer {} for virtual printer {}", virtualPrinter.getDisplayName(),
                                virtualQueue.getDisplayName());

        return virtualPrinter;
    }
}
