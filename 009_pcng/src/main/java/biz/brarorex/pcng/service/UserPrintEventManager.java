/*
 * Defines how print events are processed through a print workflow and how a client session later
 * resolves a job left pending. The client can either cancel the job or supply an account, PIN,
 * comment and charge rates. Each client action returns an UpdatePrintJobResponse carrying a
 * success flag and an optional error message.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.util.AbstractResponse;

import java.util.List;

public interface UserPrintEventManager {

    PrintEventResponse processPrintEvent(PrintWorkflowState workflowState, PrintEvent event);

    PrintEventResponse checkForShortCircuitForHeldJob(PrintWorkflowState workflowState, PrintEvent printEvent);

    void removePrintEvent(PrintEvent event);

    PrintEvent getPrintEventRequiringAccountPopupById(String eventId);

    String getPrintedByUserName(String eventId);

    public UpdatePrintJobResponse cancelPrintEventFromClient(ClientSession session, String printEventId);

    /**
     * saveAsDefaultForUser is boxed and so may be null. The chosen account, PIN and charge rates
     * travel together, so a single call can settle the job.
     */
    public UpdatePrintJobResponse updatePrintEventFromClient(ClientSession session, String printEventId,
                                                             PrintEventActionEnum action, Account chosenAccount, String chosenAccountPin, String newComment,
                                                             Boolean saveAsDefaultForUser, final List<ChargeRate> chosenChargeRates);

    /**
     * Why a job waits on the client: either an account must be chosen or the user must
     * authenticate.
     */
    public static enum PendingReason {
        AccountSelection, Authentication
    }

    public static class UpdatePrintJobResponse extends AbstractResponse {
        /**
         * Shared success result with no error message. A failure needs its own instance, created
         * with success set to false and a message.
         */
        public static final UpdatePrintJobResponse SUCCESS = new UpdatePrintJobResponse(true, null);

        public UpdatePrintJobResponse(boolean success, String errorMessage) {
            super(success, errorMessage);
        }
    }
}
