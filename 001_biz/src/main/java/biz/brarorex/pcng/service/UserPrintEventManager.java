package biz.brarorex.pcng.service;

import biz.brarorex.pcng.common.ChargeRate;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.util.AbstractResponse;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Store and manage manage state and events related to print activity happening
 * around a user.
 * 
 */
public interface UserPrintEventManager extends SystemStateSerializable {

	/**
	 * Online counterpart of processOfflinePrintEvent. Both state and event must be non-null, and
	 * the package default declares the returned response non-null, so failures come back inside
	 * the response rather than as null.
	 */
	PrintEventResponse processPrintEvent(PrintWorkflowState state, PrintEvent event);

	/**
	 * Processes a print event received while offline.
	 * 
	 * @return a print event response.
	 */
	PrintEventResponse processOfflinePrintEvent(PrintWorkflowState state, PrintEvent event);

	/**
	 * Performs processing required for a held job determined from the current state
	 * of the system.
	 * 
	 * @param state the workflow state of the document
	 * @param event the print event object describing the document to be printed
	 * @return the print event response associated with the event
	 */
	PrintEventResponse checkForShortCircuitForHeldJob(PrintWorkflowState state, PrintEvent event);

	/**
	 * Removes the event with the given eventID from the events map.
	 *
	 * @param eventID the event ID to remove from the events map.
	 */
	public void removePrintEvent(String eventID);

	/**
	 * Removes the all <b>pending</b> print events from the events map. It does NOT
	 * remove <b>processed</b> events.
	 *
	 */
	public void removeAllPrintEvents();

	/**
	 * Will retrieve the print event associated to the event id if flagged as
	 * requiring user interaction
	 * via Virtual Pop-up or Client pop-up
	 * 
	 * @param providedEventId
	 * @return PrintEvent with event id, null if not found
	 */
	@Nullable
	PrintEvent getPrintEventRequiringAccountPopupById(String providedEventId);

	/**
	 * Retrieves the user id for the given print event
	 *
	 * @param providedEventId the print event Id to find.
	 * @return String of the user user name associated to the given Event ID, null
	 *         if not found
	 */
	@Nullable
	String getPrintedByUserName(String providedEventId);

	/**
	 * Cancel an active print document for a user.
	 * 
	 * @param session The user session
	 * @param eventId the unique id associated with the print job
	 * @return result of the operation, wrapped as an
	 *         {@link UpdatePrintJobResponse}
	 */
	UpdatePrintJobResponse cancelPrintEventFromClient(ClientSession session, String eventId);

	/**
	 * Update an active print document for a user.
	 * 
	 * @param session             The user session
	 * @param eventId             the unique id associated with the print job
	 * @param log                 Create Prompt Log event
	 * @param selectedAccount     Selected account or <code>null</code> to remove
	 *                            existing account selection
	 * @param customPropertyType  Name of selected property type (i.e. Project,
	 *                            Department, etc)
	 * @param customPropertyValue Name of selected property value (i.e. GroupA, Eng,
	 *                            etc)
	 * @param simplexDuplex       Indicates that the SimpleDuplex setting has been
	 *                            set
	 * @param chargeRates         the charge rates to apply to the print job.
	 * @return result of the operation, wrapped as an
	 *         {@link UpdatePrintJobResponse}
	 */
	UpdatePrintJobResponse updatePrintEventFromClient(ClientSession session, String eventId, PrintEventActionEnum log,
			@Nullable Account selectedAccount, @Nullable String customPropertyType,
			@Nullable String customPropertyValue, @Nullable Boolean simplexDuplex,
			@Nullable List<ChargeRate> chargeRates);

	/**
	 * Used when processing client responses
	 */
	public static class UpdatePrintJobResponse extends AbstractResponse {

		/**
		 * Shared success result with no message. Failures are built through the constructor with
		 * success false and, usually, a message for the client.
		 */
		public static final UpdatePrintJobResponse SUCCESS = new UpdatePrintJobResponse(true, null);

		/**
		 * message may be null, so callers must decide the outcome from the success flag, not from
		 * whether a message is present.
		 */
		public UpdatePrintJobResponse(boolean success, @Nullable String message) {
			super(success, message);
		}

	}

	/**
	 * Will indicate if the print event is awaiting authentication prompt or account
	 * selection prompt
	 */
	public static enum PendingReason {
		/**
		 * The trailing comma after the last constant is legal Java and adds no constant. Adding a
		 * reason here changes every switch over this enum that expects exactly these two.
		 */
		AccountSelection, Authentication,
	}
}
