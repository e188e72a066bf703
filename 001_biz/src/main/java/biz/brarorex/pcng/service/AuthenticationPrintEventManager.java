package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.service.impl.StoredPrintEventHolder;
import biz.brarorex.pcng.util.ObjectUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Definition for an object that can keep track of print events that are in a pending authentication state / awaiting user
 * input
 */
public interface AuthenticationPrintEventManager extends SystemStateSerializable {

  /**
   * Process and store a received print event, to be authenticated
   * 
   * @param workflowState the current state of the print workflow processor
   * @param printEvent the event that requires user authentication
   * @return print progress information - what's happening with the job now?
   */
  PrintWorkflowResponse processPrintEvent(PrintWorkflowState workflowState, PrintEvent printEvent);

  /**
   * Process and store a print event, delivered from a previously offline client, which was not printed during the offline
   * session
   * 
   * @param workflowState the current state of the print workflow processor
   * @param printEvent the event that requires user authentication
   * @return print progress information - what's happening with the job now?
   */
  PrintWorkflowResponse processOfflinePrintEvent(PrintWorkflowState workflowState, PrintEvent printEvent);

  /**
   * @param eventId id of the event to remove
   */
  void removePrintEvent(String eventId);

  /**
   * Clear all pending events
   */
  void removeAllPrintEvents();

  /**
   * Consider all pending events from a specific client to have been cancelled - no further action required
   * 
   * @param clientIdentity details of the client and user
   */
  void cancelAllPendingPrintEventsPendingAuthenticationFromClient(ClientIdentity clientIdentity);

  /**
   * This method looks at all pending authentications for the user and checks the job on hold is visible to them. If the
   * job becomes visible to them we 'short-circuit' the authentication page and return a response containing details on
   * the job(s) visible to the user.
   * 
   * @param authEvent the authentication event
   * @return an event response describing the client authorisations and suggested actions
   */
  PrintEventResponse checkForShortCircuitForHeldJob(PrintEvent authEvent);

  /**
   * Get an updated list of events that have been made authenticated from the given client
   * 
   * @param clientIdentity from whom we are asking
   * @return the list of pending print events that have been authenticated
   */
  List<AuthPrintEvent> getPendingAuthEventsForClient(ClientIdentity clientIdentity);

  /**
   * Stored form of a pending event: adds the authenticating user and a cancelled flag to the
   * holder's creation and access times. Because it is Serializable, any field added here must
   * itself be serializable or transient.
   */
  public static class AuthPrintEvent extends StoredPrintEventHolder.BaseStoredPrintEvent implements Serializable {

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 112003916097656465L;

    /**
     * Stays null until a user has authenticated the event.
     */
    @Nullable
    private String _authenticatedUser;

    /**
     * Starts false; only setCancelled changes it.
     */
    private boolean _cancelled = false;

    public AuthPrintEvent(PrintEvent printEvent) {
      super(printEvent);
    }

    @Nullable
    public String getAuthenticatedUser() {
      return _authenticatedUser;
    }

    /**
     * Has no null check, so passing null returns the event to the unauthenticated state seen by
     * getAuthenticatedUser.
     */
    public void setAuthenticatedUser(String authenticatedUser) {
      _authenticatedUser = authenticatedUser;
    }

    public boolean isCancelled() {
      return _cancelled;
    }

    public void setCancelled(boolean cancelled) {
      _cancelled = cancelled;
    }

    @Override
    public String toString() {
      // The creation and access times are longs wrapped in Date, read as epoch milliseconds, only
      // so the output is readable.
      return ObjectUtils
          .createToStringBuilder(this)
          .append("auth-user", _authenticatedUser)
          .append("cancelled", _cancelled)
          .append("created", new Date(getCreationTime()))
          .append("last-accessed", new Date(getLastAccessTime()))
          .append("event", getPrintEvent())
          .toString();        
    }
  }
}
