package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterStateCache;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PrintEventFilterRunner
{
    private static final Logger logger = LoggerFactory.getLogger(PrintEventFilterRunner.class);

    private final PrinterStateCache printerStateCache;
    private final PrinterManager printerManager;

    @Autowired
    public PrintEventFilterRunner(final PrinterStateCache printerStateCache, final PrinterManager printerManager)
    {
        this.printerStateCache = printerStateCache;
        this.printerManager = printerManager;
    }

    /**
     * Run all non-cost related filters.
     *
     * @param printEvent the print event
     * @param printer The printer
     * @param user the user of the print job
     */
    public Optional<PrintEventFilter.FilterResult> runNonCostRelatedFilters(final PrintEvent printEvent, final Printer printer, final User user)
    {
        boolean applyFilters = true;
        // With restricted-only filtering, filters are skipped only when the user has a built-in
        // account that is unrestricted. A user without one is treated as restricted.
        if (printer.isApplyFiltersToRestrictedOnly()) {
            // No need to apply filters if printer is only to be restricted and user has unrestricted rights.
            applyFilters = Optional.ofNullable(user.getBuiltInUserAccount())
                    .map(Account::isRestricted)
                    .orElse(true);
        }

        if (applyFilters) {
            // The first filter that denies stops the loop, and its result is returned. An empty
            // result means every filter allowed the event or filtering was skipped.
            for (PrintEventFilter filter : printer.getPrintEventFilters(true)) {
                logger.debug("Applying print filter: {}", filter);
                PrintEventFilter.FilterResult filterResult = filter.filterPrintEvent(printEvent, printer, this.printerStateCache, user);

                if (!filterResult.isAllowed()) {
                    logger.debug("Print event denied by filter. Reason: {}", filterResult.getDeniedReason());
                    return Optional.of(filterResult);
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Run only enabled conversion filters.
     *
     * @param printEvent the print event
     * @param printer The printer
     * @param user the user of the print job
     * @return true if changes were made to print event
     */
    public boolean runConversionFilters(final PrintEvent printEvent, final Printer printer, final User user)
    {
        boolean changesApplied = false;

        // The forced-grayscale state of this printer is passed into the choice of conversions.
        for (PrintEventFilter filter : printer.getPrintEventConversions(
                true, printerManager.isForcedToGrayscale(printer.getServerName(), printer.getPrinterName()))) {
            logger.debug("Applying conversion filter: {}", filter);
            filter.filterPrintEvent(printEvent, printer, this.printerStateCache, user);
            // This becomes true once any conversion filter runs, even if that filter left the
            // event unchanged.
            changesApplied = true;
        }

        return changesApplied;
    }
}
