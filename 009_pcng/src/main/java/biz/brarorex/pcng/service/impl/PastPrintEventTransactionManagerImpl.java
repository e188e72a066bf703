package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.PastPrintEventTransactionManager;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.PrintWorkflowReponse;
import biz.brarorex.pcng.service.PrintWorkflowState;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Replays a past print event through the same operations as a live job, in three steps the caller
 * runs in order: initial operations, account sync, then save and complete.
 */
public class PastPrintEventTransactionManagerImpl  implements PastPrintEventTransactionManager {
	
	private static final Log logger = LogFactory.getLog(PastPrintEventTransactionManagerImpl.class);
	
	private PrintEventOperationsManager _printEventOperationsManager;
	
	/**
	 * Returns null when the event must not be recorded: the job is invalid, or its user was not
	 * created. Username normalization must come before the user override and user creation, so
	 * every later step sees the final name.
	 */
	@Override
	public PrintEvent transaction1InitialOperations(PrintWorkflowState state, PastPrintEvent pastPrintEvent) {

		PrintEvent printEvent = convertToPrintEvent(pastPrintEvent);
		
		PrintWorkflowReponse r = PrintWorkflowReponse.Continue;
		
		r = getPrintEventOperationsManager().checkJobValidity(state, printEvent);
		if (r == PrintWorkflowReponse.HasFinalResponse) {
			return null; // Not logging
		}
		
		// Normalize the user name.
		// This needs to be done upfront, e.g. before a user is created.
		getPrintEventOperationsManager().normalizeUserInformation(state, printEvent);

		getPrintEventOperationsManager().createPrinterIfRequired(state, printEvent);

		// Overrides the username if requested
		getPrintEventOperationsManager().pastPrintEventOverrideUserOnReplay(state, printEvent);
		
		// Create the user here if required
		r = getPrintEventOperationsManager().createUserIfRequired(state, printEvent);
		if (r == PrintWorkflowReponse.HasFinalResponse) {
			logger.debug("User not created, do not log");
			return null; // Not logging
		}   
		
		///////////////////////////////////////////
		// Step 2:  Calculate cost, apply discounts

		// Calculate the cost here, unless an override cost was given.
		if (pastPrintEvent.getOverrideCost() != null) {
			// An override cost is charged as given. Both the calculated cost and the adjustments
			// further down are skipped.
			printEvent.setCost(pastPrintEvent.getOverrideCost());
		} else {
			getPrintEventOperationsManager().normaliseColorInfoAndCalculateJobCost(state,  printEvent);
		}
		
		/////////////////////////////////////
		// Step 3:  Account selection
		// Past print events have their own account selection step.
		getPrintEventOperationsManager().pastPrintEventHandleAccountSelection(state, printEvent, pastPrintEvent.getOverrideSharedAccountId());
		
		// Set up the default person and shared account associations with this printjob before
		// deducting usage from accounts.
		getPrintEventOperationsManager().setupDefaultAccountAssociations(state, printEvent);
		// Adjustments apply only to a calculated cost, and only after the account associations
		// exist.
		if (pastPrintEvent.getOverrideCost() == null) {
			getPrintEventOperationsManager().applyCostAdjustments(state, printEvent);
			getPrintEventOperationsManager().applyCostAdjustmentsExternal(state, printEvent);
		}

		return printEvent;
	}
	
	/**
	 * Copies the details of a past print event into a new, already completed print event.
	 */
	private PrintEvent convertToPrintEvent(PastPrintEvent pastPrintEvent) {
		
		PrintEvent event = new PrintEvent();
		
		event.setEventTime(pastPrintEvent.getEventTime());
		event.setAssociatedUser(pastPrintEvent.getAssociatedUser());
		// The OS user always equals the associated user here, as with alias mapping for live jobs.
		event.setOSUser(event.getAssociatedUser());
		event.setJobID(pastPrintEvent.getJobID());
		event.setServerName(pastPrintEvent.getServerName());
		event.setPrinterName(pastPrintEvent.getPrinterName());
		event.setTotalPages(pastPrintEvent.getTotalPages());
		event.setTotalColorPages(pastPrintEvent.getTotalColorPages());
		event.setCopies(pastPrintEvent.getCopies());
		event.setGrayScale(pastPrintEvent.isGrayScale());
		event.setDuplex(pastPrintEvent.isDuplex());
		event.setPaperSizeName(pastPrintEvent.getPaperSizeName());
		event.setPaperHeightMM(pastPrintEvent.getPaperHeightMM());
		event.setPaperWidthMM(pastPrintEvent.getPaperWidthMM());
		event.setDocumentName(pastPrintEvent.getDocumentName());
		event.setInvoice(pastPrintEvent.isInvoice());
		event.setComment(pastPrintEvent.getComment());
		event.setDocumentSizeKB(pastPrintEvent.getDocumentSizeKB());
		event.setPrinterLanguage(pastPrintEvent.getPrinterLanguage());
		event.setStatusCode(pastPrintEvent.getStatusCode());
		event.setClientIP(pastPrintEvent.getClientIP());
		event.setClientMachine(pastPrintEvent.getClientMachine());
		event.setPrintJobType(pastPrintEvent.getJobType());
		event.setAlreadyCompleted(true);
		// Runs last, so it sees the paper name, height and width copied above.
		event.normalizePaperSizeInformation();
		
		return event;
	}

	@Override
	public void transaction2SyncAccount(PrintWorkflowState state, PrintEvent printEvent) {
		getPrintEventOperationsManager().syncAccountAndCheckAvailableCreditIfRequired(state, printEvent);
	}

	@Override
	public void transaction3SaveAndComplete(PrintWorkflowState state, PrintEvent printEvent) {
		
		// Cleanup runs only if the save returns normally.
		getPrintEventOperationsManager().saveAndComplete(state,  printEvent);

		// A few steps to complete post transaction
		getPrintEventOperationsManager().noTransactionLastCallCleanup(state, printEvent);
	}
	
	public PrintEventOperationsManager getPrintEventOperationsManager() {
		return _printEventOperationsManager;
	}

	public void setPrintEventOperationsManager(PrintEventOperationsManager printEventOperationsManager) {
		_printEventOperationsManager = printEventOperationsManager;
	}

}
