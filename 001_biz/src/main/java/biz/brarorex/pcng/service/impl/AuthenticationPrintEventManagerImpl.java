/*
 * Holds print jobs that need the submitting client to authenticate, keeping each one in a
 * stored-event holder keyed by event ID until a client session supplies a user, the job is
 * cancelled, or a configured timeout passes. processPrintEvent creates the stored entry the first
 * time a job that needs authentication is seen, and on each later call answers hold, print or
 * cancel. checkForShortCircuitForHeldJob answers repeat checks for an already held job without
 * touching the workflow state. Each stored event is locked on itself while its access time,
 * cancelled flag and authenticated user are read or changed. The holder's contents can be written
 * to and read back from object streams, and all collaborators are injected through setters before
 * use.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.OfflineUnauthenticatedUserPolicy;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationPrintEventManager;
import biz.brarorex.pcng.service.ClientIdentity;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrintWorkflowResponse;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds print jobs that require authentication until the submitting client has authenticated.
 */
public class AuthenticationPrintEventManagerImpl implements AuthenticationPrintEventManager {

  private static final Logger logger = LoggerFactory
      .getLogger(AuthenticationPrintEventManagerImpl.class);

  /**
   * Name returned by getStateName, paired with the holder contents written by saveState and read
   * by restoreState.
   */
  private static final String STATE_NAME = "job-authentication";
  
  /**
   * Shared by every method below; entries are added only in processPrintEvent and removed by event
   * ID, as a stale pre-notification match, or all at once.
   */
  private final StoredPrintEventHolder<AuthPrintEvent> _storedEventHolder = new StoredPrintEventHolder<AuthPrintEvent>();
  
  private UserManager _userManager;
  private PrinterManager _printerManager;
  private ClientManager _clientManager;
  private AccountManager _accountManager;
  private ConfigManager _configManager;
  private RecentActivityLogManager _recentActivityLogManager;
  private UserCoordinator _userCoordinator;
  private ApplicationLogManager _applicationLogManager;

  
  public AuthenticationPrintEventManagerImpl() {
    
  }
  
  @Override
  public String getStateName() {
    return STATE_NAME;
  }

  @Override
  public void saveState(ObjectOutputStream ostream) throws IOException {
    _storedEventHolder.saveState(ostream);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void restoreState(ObjectInputStream istream) throws IOException, ClassNotFoundException {
    // The account manager is passed to the holder here, so setAccountManager must have been called
    // before state is restored.
    _storedEventHolder.restoreState(istream, _accountManager);
  }
    
  @Override
  public PrintEventResponse checkForShortCircuitForHeldJob(PrintEvent printEvent) {
    AuthPrintEvent event = _storedEventHolder.getStoredEventByEventID(printEvent.getEventID());
    
    // With no stored entry there is nothing to hold, so the job is simply allowed to print.
    if (event == null) {
      // Presumably the job has gone past the HOLD stage? Let it print again anyway
      return PrintEventResponse.PRINT;
    }
    
    // Locks on the same object that processPrintEvent and the cancel method lock on, so the flags
    // read below are consistent.
    synchronized (event) {
      
      event.updateAccessTime();
    
      if (event.isCancelled()) {
        return PrintEventResponse.PRINT;
      }
      
      if (event.getAuthenticatedUser() != null) {
        return PrintEventResponse.PRINT;
      }
      
      // Let the job through if the client session is already authenticated.
      ClientSession session = _clientManager.getClientSessionForAuthentication(printEvent.getClientIdentity());
      if (session != null && session.isAuthenticated()) {
        return PrintEventResponse.PRINT;
      }
      
      // The timeout runs from creation, not from the last access, so repeated checks never extend
      // it; with the 2-minute minimum, a job created at time T prints once the clock passes T +
      // 120000 ms. Unlike processPrintEvent, expiry here lets the job print rather than cancelling
      // it.
      if (System.currentTimeMillis() > event.getCreationTime() + getJobTimeoutMillis()) {
        logger.debug("Job expired continue processing.");
        return PrintEventResponse.PRINT;
      }
      
      // A failed request is only logged; the job is still held.
      boolean success = _clientManager.requestClientAuthentication(printEvent.getClientIdentity());
      if (!success) {
        logger.debug("Require authentication but no client sessions found.");
      }
      
      logger.debug("Holding job waiting for authentication (short-circuit). Job count: {}", _storedEventHolder.size());
      
      // Asks for another hold with the same 5000 value that processPrintEvent uses.
      return PrintEventResponse.createHoldInstance(5000);
    }
  }

  @Override
  public PrintWorkflowResponse processPrintEvent(PrintWorkflowState state, PrintEvent printEvent) {
    AuthPrintEvent event = _storedEventHolder.getStoredEventByEventID(printEvent.getEventID());

    // A pre-notification may share its ID with an earlier, different job - drop the stale data then
    if (event != null && printEvent.isPreNotification()) {
      logger.debug("Checking if pre-existing auth print event is old (i.e. same jobID, different job). {}", event);
      // When the IDs and time match, the existing entry is kept so any authentication already
      // gathered still applies.
      if (!printEvent.isSameJobBasedOnIDsAndTime(event.getPrintEvent())) {
        logger.debug("This looks like a different job.  Ignoring previous authentication data.");
        _storedEventHolder.removeEvent(event);
        event = null;
      }
    }

    boolean isNew = false;
    if (event == null) {
      // Only jobs that need authentication get a stored entry; all others print and the workflow
      // continues.
      if (!requiresAuthentication(state, printEvent)) {
        state.setResponse(PrintEventResponse.PRINT);
        return PrintWorkflowResponse.Continue;
      }

      logger.debug("Authentication required for new print job: {}", printEvent);
      event = new AuthPrintEvent(printEvent);
      // Stored before the lock is taken, which makes the entry visible to the cancel and lookup
      // methods straight away.
      _storedEventHolder.storeEvent(event);
      // isNew limits the recent-activity log entries to the first time the job is held.
      isNew = true;
    }

    synchronized (event) {

      event.updateAccessTime();

      // Set by cancelAllPendingPrintEventsPendingAuthenticationFromClient; the cancel becomes the
      // final response.
      if (event.isCancelled()) {
        logger.debug("Authentication was canceled, cancel job");
        state.setResponse(PrintEventResponse.CANCEL);
        return PrintWorkflowResponse.HasFinalResponse;
      }

      if (event.getAuthenticatedUser() == null) {
        // Are we already associated with a user?
        ClientSession session = _clientManager.getClientSessionForAuthentication(printEvent.getClientIdentity());
        if (session != null && session.isAuthenticated()) {
          logger.debug("Associating user with previously unauthenticated job");
          // Recording the user on the stored event means later calls for this job print even if
          // the session changes afterwards.
          event.setAuthenticatedUser(session.getAuthenticatedUser());
          if (session.isAuthenticatedForSingleJob()) {
            logger.debug("Clear authentication as it is valid for one job only. {}", session);
            // A single-job authentication is used up by this job, so the next job from the client
            // must authenticate again.
            session.clearAuthentication(true);
          }
        } else {
          boolean success = _clientManager.requestClientAuthentication(printEvent.getClientIdentity());
          if (!success) {
            logger.debug("Require authentication but no client sessions found.");
            // only logged when the job is first held
            if (isNew) {
              _recentActivityLogManager.logWarn(Messages.getString(getClass(),
                  "AuthenticationPrintEventManager.log-hold-for-auth-no-client", new String[] { printEvent.getAssociatedUser(),
                      printEvent.getJobSourceName() }), false);
            }
          } else if (isNew) {
            _recentActivityLogManager.logInfo(Messages.getString(getClass(), "AuthenticationPrintEventManager.log-hold-for-auth",
                new String[] { printEvent.getAssociatedUser(), printEvent.getJobSourceName() }), false);
          }
        }
      }

      // Covers both a user recorded on an earlier call and one just copied from the session.
      if (event.getAuthenticatedUser() != null) {

        logger.debug("Associating authenticated user: {} with print: {}", event.getAuthenticatedUser(), printEvent);

        // Replaces the job's associated user with the authenticated one for the later workflow
        // steps.
        printEvent.setAssociatedUser(event.getAuthenticatedUser());
        state.setResponse(PrintEventResponse.PRINT);
        return PrintWorkflowResponse.Continue;
      } else {
        logger.debug("Holding job waiting for authentication");
        // On expiry the job is cancelled and the timeout is logged in whole minutes, e.g. a
        // 10-minute setting gives 600000 ms, logged as 10.
        if (System.currentTimeMillis() > event.getCreationTime() + getJobTimeoutMillis()) {
          logger.debug("Print event timed out - no authentication response. Cancelling job.");
          _applicationLogManager.logWarn(getClass(), "AuthenticationPrintEventManager.cancelled-print-no-user-response",
              new String[] { printEvent.getDocumentName(), printEvent.getAssociatedUser(),
                  Long.toString(getJobTimeoutMillis() / (60 * 1000)), printEvent.getJobSourceName(), printEvent.getPrinterName() });
          state.setResponse(PrintEventResponse.CANCEL);
          return PrintWorkflowResponse.HasFinalResponse;
        }
        // Still waiting: the hold is final for this pass, so later workflow steps are skipped.
        state.setResponse(PrintEventResponse.createHoldInstance(5000));
        return PrintWorkflowResponse.HasFinalResponse;
      }
    }
  }
  
  @Override
  public PrintWorkflowResponse processOfflinePrintEvent(PrintWorkflowState state, PrintEvent printEvent) {
    boolean authenticated = false;
    // A user that cannot be found is treated the same as one needing authentication.
    User user = state.fetchAssociatedUser(printEvent, _userManager);
    if (user != null) {
      authenticated = !requiresAuthentication(state, printEvent);
    }
    if (!authenticated) {
      // CANCEL cancels; UNMANAGED prints with a final response so later workflow steps are
      // skipped; any other value falls through to the offline user.
      OfflineUnauthenticatedUserPolicy policy = OfflineUnauthenticatedUserPolicy
          .fromString(_configManager.getString("system.site.offline-unauthenticated-user-policy"));
      if (policy == OfflineUnauthenticatedUserPolicy.CANCEL) {
        logger.debug("Will cancel due to OfflineUnauthenticatedUserPolicy=CANCEL for event: {}", printEvent);
        state.setResponse(PrintEventResponse.CANCEL);
        return PrintWorkflowResponse.HasFinalResponse;
      } else if (policy == OfflineUnauthenticatedUserPolicy.UNMANAGED) {
        logger.debug("Will print but not track due to OfflineUnauthenticatedUserPolicy=UNMANAGED for event: {}", printEvent);
        state.setResponse(PrintEventResponse.PRINT);
        return PrintWorkflowResponse.HasFinalResponse;
      } else {
        String offlineUsername = _configManager.getString("system.site.unknown-offline-username");
        User offlineUser = state.fetchUser(offlineUsername, _userManager);
        // The configured offline user must exist; otherwise the job is cancelled rather than
        // printed untracked.
        if (offlineUser == null) {
          logger.error("Unable to assign job to non-existent offline user \"{}\" - will cancel event: {}", offlineUsername, printEvent);
          state.setResponse(PrintEventResponse.CANCEL);
          return PrintWorkflowResponse.HasFinalResponse;
        }
        logger.debug("Assigning offline user \"{}\" to job due to OfflineUnauthenticatedUserPolicy=USE_OFFLINE_USER. Event: {}", offlineUsername, printEvent);
        // The job continues through the workflow under the offline user's name.
        printEvent.setAssociatedUser(offlineUsername);
        state.setResponse(PrintEventResponse.PRINT);
        return PrintWorkflowResponse.Continue;
      }
    }
    else {
      // If authentication is not required then print normally in the offline mode
      state.setResponse(PrintEventResponse.PRINT);
      return PrintWorkflowResponse.Continue;
    }
  }
    
  private boolean requiresAuthentication(PrintWorkflowState state, PrintEvent printEvent) {
    // Checks run in order: web and spooled jobs are exempt first, then the printer flag, which
    // applies even when the user does not exist and before any user creation is attempted.
    if (printEvent.isWebPrintJob()) {
      // no os user
      return false;
    }
    
    if (printEvent.isSpooledJob()) {
      return false;
    }
    
    Printer p = state.fetchPrinter(printEvent, _printerManager);
    if (p != null && p.getAttributes().getBoolean("unauthenticated", false)) {
      logger.debug("Authentication required on printer associated with event: {}", printEvent);
      return true;
    }
    
    User user = state.fetchUser(printEvent.getAssociatedUser(), _userManager);
    if (user == null) {
      // maybe this doesnt exist? force a create
      UserManagerImpl.UserCreationEnum creationResult = _userCoordinator.createUserIfRequired(printEvent.getAssociatedUser());
      if (!creationResult.isUserExists()) {
        return false;
      }
      else {
        // fetch the user that was just created
        user = state.fetchUser(printEvent.getAssociatedUser(), _userManager);
      }
    }
    // The user's own flag is checked only after the printer's flag was not set.
    if (user != null && (user.getAttributes().getBoolean("unauthenticated", false))) {
      logger.debug("Authentication required on os user associated with event: {}", printEvent);
      return true;
    }

    return false;
  }

  private long getJobTimeoutMillis() {
    int timeoutMins = _configManager.getInteger("client.print-job-timeout-mins");
    // Values below 2, including 0 and negatives, become 2 minutes, i.e. 120000 ms.
    if (timeoutMins < 2) {
      timeoutMins = 2;
    }
    // Multiplying by a long avoids int overflow for large minute values.
    return timeoutMins * (60 * 1000L);
  }
  

  @Override
  public void cancelAllPendingPrintEventsPendingAuthenticationFromClient(ClientIdentity identity) {
    
    // Events are only marked cancelled and stay stored; the next processPrintEvent call for each
    // returns CANCEL.
    List<AuthenticationPrintEventManager.AuthPrintEvent> storedPendingAuthEvents = getPendingAuthEventsForClient(identity);
    
    if (storedPendingAuthEvents.isEmpty()) {
      return;
    }
    
    for (AuthPrintEvent event : storedPendingAuthEvents) {
      synchronized (event) {
        logger.debug("Canceling event pending authentication: {}", event);
        event.setCancelled(true);
      }
    }    
  }

  
  /**
   * Returns a list of pending authentication events for a client.
   * 
   * @param identity The client identity to look for.
   * @return a list of pending authentication events for the given client identity.
   */
  @Override
  public List<AuthenticationPrintEventManager.AuthPrintEvent> getPendingAuthEventsForClient(ClientIdentity identity) {

    // Setting client.allow-match-on-truncated-netbios-machine to true allows matches on a truncated machine name.
    boolean allowMatchOnTruncMachine = _configManager.getBoolean("client.allow-match-on-truncated-netbios-machine");
    // Both machine-matching options come from config and are passed through to the holder's client
    // lookup.
    boolean allowMatchMachine = _configManager.getBoolean("client.allow-match-on-machine");
    List<AuthenticationPrintEventManager.AuthPrintEvent> storedEvents = _storedEventHolder.getStoredEventsForClient(identity, false,
        true, allowMatchMachine, allowMatchOnTruncMachine);
    List<AuthPrintEvent> pendingAuthEvents = new ArrayList<AuthPrintEvent>();
    
    for (AuthPrintEvent event : storedEvents) {
      synchronized (event) {
        // Only events that still have no authenticated user count as pending; the check is made
        // under each event's lock.
        if (event.getAuthenticatedUser() == null) {
          pendingAuthEvents.add(event);
        }
      }
    }
    
    return pendingAuthEvents;
  }

  @Override
  public void removePrintEvent(String printEventID) {
    AuthPrintEvent storedEvent = _storedEventHolder.getStoredEventByEventID(printEventID);
    // An unknown ID is ignored.
    if (storedEvent != null) {
      _storedEventHolder.removeEvent(storedEvent);
    }    
  }

  /**
   * Remove all print events from the handler.
   */
  @Override
  public void removeAllPrintEvents() {
    _storedEventHolder.removeAll();
  }
  
  public void setAccountManager(AccountManager accountManager) {
    _accountManager = accountManager;
  }
  
  public void setClientManager(ClientManager clientManager) {
    _clientManager = clientManager;
  }
  
  public void setConfigManager(ConfigManager configManager) {
    _configManager = configManager;
  }

  public void setPrinterManager(PrinterManager printerManager) {
    _printerManager = printerManager;
  }

  public void setUserManager(UserManager userManager) {
    _userManager = userManager;
  }

  public void setRecentActivityLogManager(RecentActivityLogManager recentActivityLogManager) {
    _recentActivityLogManager = recentActivityLogManager;
  }
  
  public void setUserCoordinator(UserCoordinator userCoordinator) {
    this._userCoordinator = userCoordinator;
  }

  public void setApplicationLogManager(ApplicationLogManager applicationLogManager) {
    this._applicationLogManager = applicationLogManager;
  }

}
