/*
 * Splits the replay of a past print event into three numbered steps. The first turns the
 * PastPrintEvent into a PrintEvent, which the other two then take with the workflow state.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.domain.event.PrintEvent;

public interface PastPrintEventTransactionManager {

	PrintEvent transaction1InitialOperations(
	    PrintWorkflowState printWorkflowState,
	    PastPrintEvent pastPrintEvent);

	void transaction2SyncAccount(
	    PrintWorkflowState printWorkflowState,
	    PrintEvent printEvent);

	void transaction3SaveAndComplete(
	    PrintWorkflowState printWorkflowState,
	    PrintEvent printEvent);

}
