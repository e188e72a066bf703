package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.JobCostModel;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CostCalculator;

import com.papercut.server.lang.PrintJobType;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.ConfigManager;
import com.papercut.server.lang.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of CostCalculator.
 */
public class PrintEventCostCalculator implements CostCalculator
{
    private static final Logger logger = LoggerFactory.getLogger(PrintEventCostCalculator.class);
    /**
     * Both collaborators are setter-injected and may be null; the warning below is skipped when
     * there is no log manager.
     */
    private ApplicationLogManager applicationLogManager;
    private ConfigManager configManager;
    
    @Override
    public double calculateCost(Printer printer, PrintEvent printEvent)
    {
        // Zero pages returns before any cost model lookup, so an unknown job type never throws
        // here.
        if (printEvent.getTotalPages() == 0) {
            // If filters removed all pages, just return cost of zero
            logger.debug("No pages, so cost will be 0.0, no need to calculate it");
            return 0.0;
        }

        // Find appropriate cost model.
        JobCostModel costModel = getJobCostModel(printer, printEvent);

        // Calculate the cost according to the model.
        double cost = costModel.calculateCost(printEvent, this.applicationLogManager, this.configManager);

        logger.debug("Cost calculated as {} for print event: {}", cost, printEvent);

        // A negative model cost is clamped to 0 and a warning naming the printer is logged, when a
        // log manager is set.
        if (cost < 0) {
            cost = 0;
            if (this.applicationLogManager != null) {
                this.applicationLogManager.log(getClass(),
                        ApplicationLogLevelEnum.WARNING,
                        "PrintEventCostCalculator.INVALID_COST",
                        new String[] {printer.getDisplayName() });
            }
        }

        return cost;
    }

    /**
     * Return the correct cost model, print, copy, scan, or fax.  The same base
     * model is used for print and copy.
     *
     * @param printer Printer to work with
     * @param printEvent Print event to work with
     * @return Correct cost model
     */
    private JobCostModel getJobCostModel(final Printer printer, final PrintEvent printEvent)
    {
        // Internal devices always use the print model whatever the job type. External devices pick
        // by type and throw ServiceException for any type other than print, copy, scan or fax.
        final PrintJobType type = printEvent.getPrintJobType();

        // An internal printer or a print or copy job will always use the standard print model
        if (!printer.isExternalDevice()
                || type == PrintJobType.PRINT
                || type == PrintJobType.COPY) {
            return printer.getCostModel();

        } else if (type == PrintJobType.SCAN) {
            return printer.getScanCostModel();

        } else if (type == PrintJobType.FAX) {
            return printer.getFaxCostModel();

        } else {
            // Shouldn't be any other type, but if it does, we need a different cost model!
            throw new ServiceException("Cannot calculate cost for job.  Unknown job type for event: " + printEvent);
        }
    }

    /**
     * Set the application log implementation.
     */
    public void setApplicationLogManager(ApplicationLogManager applicationLogManager)
    {
        this.applicationLogManager = applicationLogManager;
    }

    /**
     * Set the config manager implementation.
     */
    public void setConfigManager(ConfigManager configManager)
    {
        this.configManager = configManager;
    }
}
