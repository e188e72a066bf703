/*
 * Declares handling of held print jobs. A print event passes through stage 1 and then stage 2,
 * which also receives the target Printer, and both stages share a PrintWorkflowState. The
 * interface also covers pre-notification, deleting and removing events, and recording denied
 * events, and it takes on the ReleaseStationManager and SystemStateSerializable contracts.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;

public interface HeldJobManager extends ReleaseStationManager, SystemStateSerializable {

    PrintEventResponse processPrintEventStage1(
        PrintEvent printEvent,
        PrintWorkflowState printWorkflowState
    );

    PrintEventResponse processPrintEventStage2(
        Printer printer,
        PrintEvent printEvent,
        PrintWorkflowState printWorkflowState
    );

    void processPreNotification(PrintEvent printEvent);

    /**
     * Flagging an event as deleted is a separate operation from removeHeldPrintEvent, though both
     * are keyed by event id.
     */
    void flagHeldPrintEventAsDeleted(String eventId);

    void removeHeldPrintEvent(String eventId);

    void removeAllHeldPrintEvents();

    void createAndAddDeniedPrintEvent(
        Printer printer,
        PrintEvent pEvent,
        PrintDeniedReasonEnum reason
    );

    PrintEventResponse checkForShortCircuitForHeldJob(
        PrintWorkflowState printWorkflowState,
        PrintEvent printEvent
    );
}
