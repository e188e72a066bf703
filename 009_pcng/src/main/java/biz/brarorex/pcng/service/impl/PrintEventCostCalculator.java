/*
 * Works out the cost of a print event in three steps. It finds the event's printer, looking it up
 * through the printer manager when no workflow state is given and through the state otherwise. It
 * then picks that printer's cost model for the job type and asks the model for the figure. A
 * zero-page event returns 0.0 without looking up the printer. A negative result is logged as an
 * application warning and replaced by 0.0.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.JobCostModel;
import biz.brarorex.pcng.domain.PrintJobType;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.CostCalculator;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrintEventCostCalculator extends ServiceBase implements CostCalculator {
    
    private static final Log logger = LogFactory.getLog(PrintEventCostCalculator.class);
    
    private PrinterManager _printerManager;

	@Override
	public double calculateCost(@Nullable PrintWorkflowState state, PrintEvent printEvent) {
		
		if (printEvent.getTotalPages() == 0) {
			logger.debug("No pages, so cost will be 0.0, no need to calculate it");
			return 0.0;
		}
		
		final Printer p;
		
		if (state == null) {
			// No workflow state, so look the printer up directly
			p = getPrinterManager().getPrinter(printEvent.getServerName(), printEvent.getPrinterName());
		} else {
			p = state.getPrinterFromDB(printEvent, getPrinterManager());
		}
		
		//
		// Here we find the right cost model depending on the printjob type
		//
		final JobCostModel costModel;
		final PrintJobType type = printEvent.getPrintJobType();
		// An external device uses its scan or fax cost model only for SCAN and FAX jobs. PRINT and
		// COPY jobs on it, and every job on a non-external printer, use the general cost model.
		// Any other job type on an external device raises ServiceException.
		if (p.isExternalDevice() && type != PrintJobType.PRINT && type != PrintJobType.COPY) {
			
			if (type == PrintJobType.SCAN) {
				costModel = p.getScanCostModel();
			
			} else if (type == PrintJobType.FAX) {
				costModel = p.getFaxCostModel();
			
			} else {
				throw new ServiceException("Cannot calculate cost for job.  Unknown job type for event: " + printEvent);
			}
		} else {
			costModel = p.getCostModel();
		}
		
		final double cost = costModel.calculateCost(printEvent, getApplicationLogManager());
		
		if (logger.isDebugEnabled()) {
			logger.debug("Cost calculated as " + cost + " for print event: " + printEvent + " using cost model: " + costModel);
		}
		
		// For example, a cost model returning -0.5 logs a warning carrying the printer's display
		// name, and the method returns 0.0 instead.
		if (cost < 0.0) {
			// The job is not stopped here, but a warning is logged so the invalid cost can be tracked down.
			getApplicationLogManager().log(
					getClass(),
					ApplicationLogLevelEnum.WARNING,
					"PrintEventCostCalculator.INVALID_COST", p.getDisplayName());
					
			return 0.0;
		}
		
		return cost;
	}

	public PrinterManager getPrinterManager() {
		return _printerManager;
	}

	public void setPrinterManager(PrinterManager printerManager) {
		_printerManager = printerManager;
	}
	
}
