/*
 * Holds print jobs in memory until a user or manager releases or cancels them, and answers the
 * print provider each time it polls about a held job. A job arrives through
 * processPrintEventStage2, which stores a HeldStoredEvent with action HOLD and asks the provider
 * to hold it. Later polls through checkForShortCircuitForHeldJob and processPrintEventStage1 get
 * back a hold interval until a release call sets PRINT, REDIRECT or CANCEL and pushes an unhold,
 * so the next poll returns that instruction. Each job's mutable state is changed only while
 * holding that event's own lock; the cleanup timers and the release-station session map use this
 * manager's monitor. Release stations authenticate with one shared token kept in config, and
 * licensed "gui" stations are counted against the licence.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.common.release.ReleaseStationAuthResponse;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.PrintAccountSelectionMode;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.domain.release.ReleaseResponse;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin3;
import biz.brarorex.pcng.scripting.print.ScriptWorkflowState;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.JobRedirectionManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrintProviderPushEventsManager;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.ReleaseStationManager;
import biz.brarorex.pcng.service.TransactionHelper;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.ThreadDetails;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All held and denied jobs exist only in this instance's two stores, so they are lost when the
 * instance goes away. Expired and abandoned entries are swept from inside ordinary calls rather
 * than by a background timer.
 */
public class ReleaseStationManagerImpl extends ServiceBase implements ReleaseStationManager {

	private static final Log logger = LogFactory.getLog(ReleaseStationManagerImpl.class);

	/**
	 * Shortest gap between two sweeps of the held and denied stores. The sweep in
	 * cleanupOldPrintEventsIfRequired runs only when a call happens to arrive after this gap has
	 * passed.
	 */
	private static final int CLEANUP_DURATION_MILLIS = 1000 * 60; // 1 min

	private ConfigManager _configManager;
	private UserManager _userManager;
	/**
	 * Static, although an instance setter writes it, so that the static nested class
	 * HeldPrintEvents can reach it through the static getGroupManager when it expands group names
	 * into user names.
	 */
	private static GroupManager _groupManager;
	private AccountManager _accountManager;
	private LicenseManager _licenseManager;
	private NotificationManager _notificationManager;
	private JobRedirectionManager _jobRedirectionManager;
	private PrinterManager _printerManager;
	private RecentActivityLogManager _recentActivityLogManager;
	private TransactionHelper _transactionHelper;
	private PrintProviderPushEventsManager _printProviderPushEventsManager;

	/**
	 * Jobs waiting for release, keyed by print event id. Adding a second event with the same id
	 * replaces the first entry.
	 */
	private final HeldPrintEvents<HeldStoredEvent> _heldEvents = new HeldPrintEvents<HeldStoredEvent>();
	/**
	 * Denied jobs kept only so listings can show them when includeDeniedJobs is set. They are
	 * never released and expire after release-station.denied-job-expiry-mins.
	 */
	private final HeldPrintEvents<DeniedStoredEvent> _deniedEvents = new HeldPrintEvents<DeniedStoredEvent>();

	/**
	 * Earliest time at which the next store sweep may run. It is read and reset only inside the
	 * synchronized cleanupOldPrintEventsIfRequired.
	 */
	private long _nextCleanupTime = System.currentTimeMillis() + CLEANUP_DURATION_MILLIS;

	/**
	 * Consulted only when release-station.maintain-order-on-print is on, which is the default. It
	 * can keep answering HOLD for a job that has already been released until the jobs released
	 * ahead of it have gone.
	 */
	private final PrintReleaseOrderingQueue _releaseOrdering = new PrintReleaseOrderingQueue();

	/**
	 * Keyed by the normalised station id (trimmed and lower-cased). It is a plain HashMap, so
	 * every read and write goes through a synchronized method of this class.
	 */
	private final HashMap<String, ReleaseStationSession> _releaseStationSessions = new HashMap<String, ReleaseStationSession>();
	/**
	 * SESSION_CLEANUP_DURATION_MILLIS is a compile-time constant, so it is already available here
	 * even though it is declared below.
	 */
	private long _nextSessionCleanupTime = System.currentTimeMillis()
			+ SESSION_CLEANUP_DURATION_MILLIS;
	/**
	 * A session with no activity for 20 minutes (1,200,000 ms) is dropped by cleanupOldSessions,
	 * and it then stops counting against the licensed station total.
	 */
	private static final int MAX_SESSION_AGE_IN_MILLIS = 1000 * 60 * 20; // 20mins
	private static final int SESSION_CLEANUP_DURATION_MILLIS = 1000 * 60 * 5; // 5min

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#checkForShortCircuitForHeldJob(biz.brarorex.pcng.service.PrintWorkflowState,
	 *      biz.brarorex.pcng.domain.event.PrintEvent)
	 */
	@Override
	public PrintEventResponse checkForShortCircuitForHeldJob(PrintWorkflowState state,
			final PrintEvent printEvent) {

		// This lookup does not remove expired entries. An expired job is answered with PRINT
		// further down, and processPrintEventStage1 then finds it expired, marks it CANCEL and
		// removes it.
		HeldStoredEvent storedEvent = _heldEvents.getEventById(printEvent.getEventID());

		// Either the job was never held or it has already been removed, so the provider carries on
		// with normal processing.
		if (storedEvent == null) {
			return PrintEventResponse.PRINT;
		}

		// Locking the stored event serialises this poll with release, cancel and delete calls,
		// which change the same object under the same lock.
		synchronized (storedEvent) {
			// Record activity from the print provider
			storedEvent.updateLastPrintProviderActivity();

			// A job still waiting for release. It gets a hold instruction unless it is past its
			// expiry.
			if (storedEvent.getAction() == PrintEventActionEnum.HOLD) {
				// PRINT here only means "continue processing". The later stage-1 check sees the
				// same expiry and turns it into a cancel.
				if (storedEvent.getExpiryTime() <= System.currentTimeMillis()) {
					logger.debug("Job expired continue processing.");
					return PrintEventResponse.PRINT;
				}
				// Send notification prior to job expiry timeout
				sendPreTimeoutNotificationIfRequired(state, storedEvent);

				if (logger.isDebugEnabled()) {
					long ageInMins = (System.currentTimeMillis() - storedEvent.getCreationTime())
							/ 1000 / 60;
					logger.debug("Waiting for print release (short-circuit). " + "Created: "
							+ DateFormatUtils.ISO_DATETIME_FORMAT.format(new Date(storedEvent
									.getCreationTime()))
							+ " (age: " + ageInMins + " mins)" + ", Expires: "
							+ DateFormatUtils.ISO_DATETIME_FORMAT.format(new Date(storedEvent
									.getExpiryTime())) + ", Job count: " + _heldEvents.size());
				}

				// The short interval adapts to job age, queue size and RPC load. The long interval
				// is either configured or 80 seconds by default.
				int holdMillis = calculateJobHoldMillis(storedEvent);
				int longHoldMillis = calculateJobLongHoldMillis(storedEvent);

				return PrintEventResponse.createHoldInstanceWithLongHold(holdMillis, longHoldMillis);
			}

			// A job that has been released may still have to wait behind earlier releases. The
			// ordering queue decides whether it is answered with HOLD or with PRINT.
			if (getConfigManager().getBoolean("release-station.maintain-order-on-print", true) &&
					(storedEvent.getAction() == PrintEventActionEnum.PRINT || 
						storedEvent.getAction() == PrintEventActionEnum.REDIRECT)) {
				
				return _releaseOrdering
						.getPrintEventResponse(storedEvent.getPrintEvent());
			}
		}

		// Reached for CANCEL, or for a released job when ordering is off. Normal processing then
		// applies the stored action in stage 1.
		return PrintEventResponse.PRINT;
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#processPrintEventStage1(biz.brarorex.pcng.domain.event.PrintEvent,
	 *      biz.brarorex.pcng.service.PrintWorkflowState)
	 */
	@Override
	public PrintEventResponse processPrintEventStage1(PrintEvent receivedPrintEvent,
			PrintWorkflowState state) {
		// Passing true refreshes the provider-activity time that the sweep checks. An expired job
		// comes back already set to CANCEL and already removed from the store.
		HeldStoredEvent storedEvent = getStoredEventAndRemoveIfExpired(receivedPrintEvent, state,
				true);

		// There is no held record for this event, so the job was never held or has already been
		// finished with.
		if (storedEvent == null) {
			return PrintEventResponse.PRINT;
		}

		synchronized (storedEvent) {
			if (logger.isDebugEnabled()) {
				logger.debug("Found existing release station event: " + storedEvent
						+ ".  Job count: " + _heldEvents.size());
			}

			// A released job may have been given a different user to charge when it was released.
			// The job is moved to that user before the print is charged.
			if (storedEvent.getAction() == PrintEventActionEnum.PRINT || 
					storedEvent.getAction() == PrintEventActionEnum.REDIRECT) {
				// Non-blank only when releaseHeldPrintEventInternal was given a non-blank
				// userToCharge.
				String userToCharge = UserUtils.normaliseUsername(storedEvent.getChargeToUser());

				if (StringUtils.isNotBlank(userToCharge)) {
					// Nothing changes when the release user and the submitting user are the same
					// name, as judged by UserUtils.userNamesAreEqual.
					if (!UserUtils.userNamesAreEqual(userToCharge, receivedPrintEvent
							.getAssociatedUser())) {
						logger
								.debug("Print release (release-any mode) has changed the user the job is charged to (any previously selected accounts will be cleared). New user: "
										+ userToCharge
										+ ", previous user: "
										+ receivedPrintEvent.getAssociatedUser());
						
						// The job is reassigned before the user and printer are loaded below,
						// because both loads are passed this same event.
						receivedPrintEvent.setAssociatedUser(userToCharge);
						
						// Create the user if needed (and enabled this option)
						ServiceUtils.createUserIfRequired(getUserManager(), userToCharge);
						
						// Load the user directly from the database rather than
						// caching it in the state.
						User u = state.getAssociatedUserFromDB(receivedPrintEvent, 
								getUserManager());
						
						// The printer is also loaded from the database, because the account
						// selection options below depend on both the user and the printer.
						Printer p = state.getPrinterFromDB(receivedPrintEvent, 
								getPrinterManager()); 
						
						// Work out any auto-charge options for this user. If the
						// user has an auto-charge shared account then charge it
						// under that account.
						PrintAccountSelectionMode acctOpts = ServiceUtils.resolveAccountSelectionOptions(u, p, false, 
								getConfigManager(), getAccountManager());
						
						// An id above zero means the new user has an automatic shared account.
						// Zero or below falls through to a personal charge.
						if (acctOpts.getAutoSharedAccountId() > 0) {
							logger.debug("Release-any user has auto-charge to shared account");
							// The shared account is looked up by the id that
							// resolveAccountSelectionOptions returned.
							Account acct = getAccountManager().getAccountById(acctOpts.getAutoSharedAccountId());

							// Only the exact value "PERSONAL" charges the personal account, with
							// the shared account associated. A missing attribute defaults to
							// "SHARED", and any other value also charges the shared account.
							String selectAccountChargeAction = u.getAttributes().getString(
									"select-account-charge-action", "SHARED");

							if (StringUtils.equals(selectAccountChargeAction, "PERSONAL")) {
								// charge to personal account with
								// associated shared account
								receivedPrintEvent.associateWithSharedChargeToPersonal(acct);
							} else {
								// charge it to the shared account.
								receivedPrintEvent.chargeToSharedAccount(acct);
							}

							// The job is invoiced only when the account is set to ALWAYS_INVOICE
							// or USER_CHOICE_ON. Any other option clears the invoice flag.
							AccountInvoiceOption invOpt = acct.getInvoicing();
							receivedPrintEvent
									.setInvoice(invOpt == AccountInvoiceOption.ALWAYS_INVOICE
											|| invOpt == AccountInvoiceOption.USER_CHOICE_ON);
						} else {
							// Without an automatic shared account the job is charged to the new
							// user's personal account, replacing any account choice made for the
							// earlier user.
							receivedPrintEvent.chargeToPersonal();
						}
					}
				}
			} else if (storedEvent.getAction() == PrintEventActionEnum.CANCEL) {
				// Removed from the store here so that later polls find nothing. The response below
				// is still built from this local reference, so it comes out as CANCEL.
				_heldEvents.removeEvent(storedEvent);

				// A TIMEOUT reason set by the expiry path in this same call is kept, and is not
				// replaced by CANCELLED.
				if (state != null && state.getDeniedReason() != PrintDeniedReasonEnum.RELEASE_STATION_TIMEOUT) {
					state.setDeniedReason(PrintDeniedReasonEnum.RELEASE_STATION_CANCELLED);
					state.setLogDisallowedFinalResponse(true);
				}
			}
		}

		// Built after the per-event lock is released. It reads the action and may ask the ordering
		// queue or the redirection manager.
		PrintEventResponse response = buildPrintEventResponseFromHeldEvent(storedEvent);

		if (logger.isDebugEnabled()) {
			logger.debug("Release stage 1 - Job instructed to: "
					+ response.getPrintEventAction().getName());
		}

		// A periodic sweep that piggybacks on provider traffic. It does nothing until
		// CLEANUP_DURATION_MILLIS has passed since the last run.
		cleanupOldPrintEventsIfRequired();

		return response;
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#processPrintEventStage2
	 */
	@Override
	public PrintEventResponse processPrintEventStage2(Printer printer,
			PrintEvent receivedPrintEvent, PrintWorkflowState state) {
		// The printer's mode, forced to DISABLED when the user's attributes ask not to hold jobs.
		ReleaseMode printerReleaseMode = getJobReleaseMode(printer, receivedPrintEvent, state);

		// A print script can replace the mode in either direction, including turning holding on
		// for a printer whose mode is DISABLED.
		ScriptWorkflowState scriptState = state.getScriptWorkflowState();
		if (scriptState != null) {
			ReleaseMode newMode = scriptState.getActionReleaseMode();
			if (newMode != null && newMode != printerReleaseMode) {
				logger.debug("Script overriding release mode: " + newMode + " was: "
						+ printerReleaseMode);
				printerReleaseMode = newMode;
			}
		}

		// With holding disabled the job prints straight away. No record is stored, and any
		// existing record with this event id is ignored.
		if (printerReleaseMode == ReleaseMode.DISABLED) {
			cleanupOldPrintEventsIfRequired();
			return PrintEventResponse.PRINT;
		}

		PrintEventResponse response;

		// A record already exists when the provider polls again for a job that is being held.
		HeldStoredEvent storedEvent = getStoredEventAndRemoveIfExpired(receivedPrintEvent, state,
				true);

		// First time this event is seen, so it is stored and a hold is started.
		if (storedEvent == null) {
			// Add the print event to the held store
			// Get the job expiry time (minutes)
			int timeoutMins = getConfigManager().getInteger(
					"release-station.job-expiry-mins");
			// Job expiry time must be at least 5 minutes
			if (timeoutMins < 5) {
				// For example, a configured value of 2 minutes becomes 5, giving 300,000 ms.
				timeoutMins = 5;
			}

			// The long literals make the multiplication happen in long arithmetic, so large minute
			// values cannot overflow an int.
			long timeoutMillis = timeoutMins * 60L * 1000L;

			// A new HeldStoredEvent starts with action HOLD, so the response built below is a
			// hold.
			storedEvent = new HeldStoredEvent(receivedPrintEvent, printerReleaseMode, timeoutMillis);

			// Stored before the held-job count is taken below, so that count includes this job.
			_heldEvents.addEvent(storedEvent);

			if (logger.isDebugEnabled()) {
				logger.debug("Adding new job to release queue: " + storedEvent + " Expiry mins: "
						+ timeoutMins + " Job count: " + _heldEvents.size());
			}

			// For any mode other than MANAGER_ONLY and STANDARD the notification key stays an
			// empty string.
			String notifMsg = "";
			if (printerReleaseMode == ReleaseMode.MANAGER_ONLY) {
				notifMsg = "release-held-manager";
			} else if (printerReleaseMode == ReleaseMode.STANDARD) {
				notifMsg = "release-held-user";
			}

			// The user's total balance is included in the notification data.
			User u = state.getAssociatedUserFromDB(receivedPrintEvent, getUserManager());

			double totalBalance = getAccountManager().getTotalUserBalance(u);

			Map<String, Object> notificationData = getNotificationManager().buildNotificationData(u,
					printer, totalBalance, receivedPrintEvent);

			getNotificationManager().sendNotification(u,
					receivedPrintEvent.getClientMachine(),
					receivedPrintEvent.getClientIP(), notifMsg,
					notificationData);

			// Counts the unexpired held jobs on this printer, this one included, for the activity
			// log message. The array passed in is created here because applyPrinterFilters
			// rewrites it in place.
			int numHeldJobsForQueue = getMatchingEvents(true // isReleaseStationManager
					, null // userName
					, null // forLikeClientMachine
					, null // forLikeDocumentName
					, new String[] { printer.getDisplayName() }
					, false // includeDeniedJobs
					).size();

			getRecentActivityLogManager().logInfo(
					Messages.getString(getClass(), "ReleaseStationManager.log-holding-job", new String[] {
							u.getUserName(),
							printer.getDisplayName(),
							String.valueOf(numHeldJobsForQueue) }));

			// Tells the provider that runs this job to hold it. The provider is identified by its
			// server name and remote address.
			PrintProviderPushEventsManager.ServerUID serverUID = getPrintProviderPushEventsManager().createServerUID(
					receivedPrintEvent.getServerName(), receivedPrintEvent.getServerRemoteAddress());
		
			getPrintProviderPushEventsManager().enqueueJobHoldEvent(serverUID, receivedPrintEvent.getJobID());
		} else {
			// A record whose action is no longer HOLD is being handed its final instruction now,
			// so it is dropped from the store. A record still in HOLD stays for later polls.
			synchronized (storedEvent) {
				if (storedEvent.getAction() != PrintEventActionEnum.HOLD) {
					_heldEvents.removeEvent(storedEvent);
				}
			}
		}

		// Copy any pay-and-release transaction ids onto the event
		receivedPrintEvent.setPaymentTransactionId(storedEvent.getPaymentTransactionId());
		// Carries over the ids stored by associatePayAndReleaseTransactions; both stay null when
		// none were recorded for this job.
		receivedPrintEvent.setUsageTransactionIds(storedEvent.getUsageTransactionIds());

		// Built from the local reference, so a record that was just removed still yields its
		// PRINT, REDIRECT or CANCEL instruction.
		response = buildPrintEventResponseFromHeldEvent(storedEvent);

		if (logger.isDebugEnabled()) {
			logger.debug("Release stage 2 - Job instructed to: "
					+ response.getPrintEventAction().getName());
		}

		cleanupOldPrintEventsIfRequired();

		return response;
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#flagHeldPrintEventAsDeleted
	 */
	@Override
	public void flagHeldPrintEventAsDeleted(String eventId) {
		// Does nothing for an unknown id.
		HeldStoredEvent storedEvent = _heldEvents.getEventById(eventId);
		if (storedEvent != null) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Flagging the job as DELETED for the release station: "
								+ storedEvent.getPrintEvent());
			}

			synchronized (storedEvent) {
				// A deleted record no longer appears in getHeldPrintEvent or getHeldPrintEvents,
				// and processPreNotification removes it when a new job arrives with the same id.
				storedEvent.setDeleted(true);

				if (getConfigManager().getBoolean("release-station.maintain-order-on-print", true) &&
						(storedEvent.getAction() == PrintEventActionEnum.PRINT || 
							storedEvent.getAction() == PrintEventActionEnum.REDIRECT)) {
								
					// Takes the job out of the ordering queue so that jobs released after it are
					// not made to wait for it.
					_releaseOrdering.removeJob(eventId);
				}

				// Setting CANCEL stamps actionSetDate, so the sweep removes the record once the
				// grace period has passed without provider activity.
				storedEvent.setAction(PrintEventActionEnum.CANCEL);
			}
		}
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#removeHeldPrintEvent
	 */
	@Override
	public void removeHeldPrintEvent(String eventId) {
		// Drops the record at once. No lock is taken, and the provider is not told.
		HeldStoredEvent storedEvent = _heldEvents.getEventById(eventId);
		if (storedEvent != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Requested to delete print event from release station: "
						+ storedEvent.getPrintEvent());
			}

			_heldEvents.removeEvent(storedEvent);
		}
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#processPreNotification(biz.brarorex.pcng.domain.event.PrintEvent)
	 */
	@Override
	public void processPreNotification(PrintEvent printEvent) {
		// See if we can find a held job with the same event id and, if it
		// looks like a different job, remove it.

		if (!printEvent.isPreNotification()) {
			// Any other kind of event is logged and ignored.
			logger.warn("processPreNotification passed a non pre-notification: " + printEvent);
			return;
		}

		// Passes a null state and false, so the provider-activity time is left alone, and an
		// expired job is cancelled and removed without recording a denied reason.
		HeldStoredEvent storedEvent = getStoredEventAndRemoveIfExpired(printEvent, null // state
				, false // updatePrintProviderLastActivity
		);

		if (storedEvent == null) {
			return;
		}

		logger.warn("Found existing job in release station with same ID as new job. Existing: "
				+ storedEvent + " New (pre-notification): " + printEvent);

		// The checks run in order and the first match removes the old record. A record is kept
		// only if it is the same job, not deleted, younger than 10 minutes, has had no action for
		// 3 minutes, and belongs to the same user.
		if (!storedEvent.getPrintEvent().isSameJobBasedOnIDsAndTime(printEvent)) {
			logger
					.warn("Existing release station job is for a previous job. Removing: "
							+ storedEvent);
			_heldEvents.removeEvent(storedEvent);
		} else if (storedEvent.isDeleted()) {
			logger
					.warn("Existing release station job was manually deleted from queue, removing: "
							+ storedEvent);
			_heldEvents.removeEvent(storedEvent);
		} else if (storedEvent.getCreationTime() + 10 * 60L * 1000L < System.currentTimeMillis()) { // 10 mins
			logger.warn("Existing release station job is old, removing: " + storedEvent);
			_heldEvents.removeEvent(storedEvent);
		} else if (storedEvent.getActionSetDate() > 0
				&& storedEvent.getActionSetDate() + 180000 < System.currentTimeMillis()) { // 3 min
			// actionSetDate is -1 until an action is set, so this branch applies only to a record
			// that was released, cancelled or redirected more than 180,000 ms ago.
			logger.warn("Existing release station job had action previously set, removing: "
					+ storedEvent);
			_heldEvents.removeEvent(storedEvent);
		} else {
			// The last check compares associated user names without regard to case. A record for
			// the same user is kept as the same job.
			PrintEvent storedPE = storedEvent.getPrintEvent();

			if (!storedPE.getAssociatedUser().equalsIgnoreCase(printEvent.getAssociatedUser())) {
				logger
						.warn("Existing release station job is for a different user, so is different job. New user: "
								+ printEvent.getAssociatedUser() + ", removing: " + storedEvent);
				_heldEvents.removeEvent(storedEvent);
			}
		}
	}

	/**
	 * Works out the release mode for a job from the printer's mode, which a user can only turn
	 * off.
	 */
	private ReleaseMode getJobReleaseMode(Printer printer, PrintEvent printEvent,
			PrintWorkflowState state) {
		ReleaseMode mode = printer.getReleaseStationMode();

		// Apply individual user overrides
		if (mode != ReleaseMode.DISABLED) {
			User u = state.getAssociatedUserFromDB(printEvent, getUserManager());

			// Both attributes must be true. The second attribute has no effect unless the user
			// also overrides printer-level settings.
			if (u.getAttributes().getBoolean("override-printer-level-settings", false)) {
				if (u.getAttributes().getBoolean("dont-hold-jobs-in-release-station", false)) {
					logger.debug("User override disabling hold/release queue.");
					mode = ReleaseMode.DISABLED;
				}
			}
		}

		return mode;
	}

	/**
	 * Shared lookup used by both processing stages and by processPreNotification. When the record
	 * is past expiry it sets CANCEL, records the timeout reason, removes it from the store, logs
	 * and notifies, and it still returns the record.
	 */
	private HeldStoredEvent getStoredEventAndRemoveIfExpired(PrintEvent printEvent,
			PrintWorkflowState state, boolean updatePrintProviderLastActivity) {

		String eventId = printEvent.getEventID();
		HeldStoredEvent storedEvent = _heldEvents.getEventById(eventId);

		if (storedEvent == null) {
			return null;
		}

		// Locked so that the expiry check and the cancel are not interleaved with a release of the
		// same job.
		synchronized (storedEvent) {
			if (updatePrintProviderLastActivity) {
				storedEvent.updateLastPrintProviderActivity();
			}

			// An expiry time equal to now already counts as expired.
			if (storedEvent.getExpiryTime() <= System.currentTimeMillis()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Print event expired, because no-one responded. Event being "
							+ "removed from ReleaseStationManager. " + printEvent);
				}

				// Get the job expiry time (minutes)
				int timeoutMins = getConfigManager().getInteger(
						"release-station.job-expiry-mins");
				// Job expiry time must be at least 5 minutes
				if (timeoutMins < 5) {
					timeoutMins = 5;
				}

				// The clamped minutes value is used only in this log message. The record's real
				// expiry was fixed when it was created.
				getApplicationLogManager().logWarn(
						getClass(),
						"ReleaseStationManager.cancelled-print-no-user-response",
						printEvent.getDocumentName(),
						printEvent.getAssociatedUser(),
						String.valueOf(timeoutMins),
						printEvent.getClientMachineOrIp(),
						Printer.makeDisplayName(printEvent.getServerName(), printEvent
								.getPrinterName()));

				// Set before removal so that the caller's buildPrintEventResponseFromHeldEvent
				// returns CANCEL.
				storedEvent.setAction(PrintEventActionEnum.CANCEL);

				// The state is null when the call comes from processPreNotification, so no denied
				// reason is recorded there.
				if (state != null) {
					// Denied because the release station job timed out
					state.setDeniedReason(PrintDeniedReasonEnum.RELEASE_STATION_TIMEOUT);
					state.setLogDisallowedFinalResponse(true);
				}

				_heldEvents.removeEvent(storedEvent);

				// Send notification that job was cancelled due to timeout
				sendTimeoutNotificationIfRequired(storedEvent);
			}
		}

		// Returned even after removal, so callers can still build the final CANCEL response from
		// it.
		return storedEvent;
	}

	/**
	 * Sends the "held-job-before-deletion" notification at most once per job, once the poll time
	 * is inside the configured window before expiry.
	 */
	private void sendPreTimeoutNotificationIfRequired(final PrintWorkflowState state,
			final HeldStoredEvent spEvent) {
		// The flag is set only after a successful send, so each later poll returns here
		// immediately.
		if (spEvent.isSentPreTimeoutNotification()) {
			return; // already sent
		}

		// Is seconds before job delete notification enabled?
		if (!getNotificationManager().getNotificationOption(
				"held-job-before-deletion").isEnabled()) {
			return;
		}

		// Get the notify seconds before deletion (seconds)
		final int preTimeoutNotifySecs = getConfigManager().getInteger(
				"notify.secs-before-delete-held-job");

		// Get the job expiry time (seconds)
		int holdReleaseTimeoutSecs = getConfigManager().getInteger(
				"release-station.job-expiry-mins") * 60;

		// Is the pre-timeout still longer than the timeout we're currently
		// running?
		if (preTimeoutNotifySecs > holdReleaseTimeoutSecs) {
			return;
		}

		// For example, with notify.secs-before-delete-held-job set to 300, the send time is
		// 300,000 ms before expiry.
		long timeToSendNotification = spEvent.getExpiryTime() - preTimeoutNotifySecs * 1000L;

		// Are we inside the pre-timeout window?
		if (timeToSendNotification <= System.currentTimeMillis()) {
			// The user and printer are loaded and the notification is sent in a transaction of
			// their own.
			getTransactionHelper().runInNewTransaction(new Runnable() {
				@Override
				public void run() {
					PrintEvent pEvent = spEvent.getPrintEvent();

					// Send notification
					final biz.brarorex.pcng.domain.User aUser = state.getAssociatedUserFromDB(
							pEvent, getUserManager());

					final Printer printer = state.getPrinterFromDB(pEvent, getPrinterManager());

					Map<String, Object> notificationData = getNotificationManager()
							.buildNotificationData(
									aUser,
									printer,
									getAccountManager().getTotalUserBalance(
											aUser),
									pEvent);
					// Integer division, so for example 90 seconds is reported as 1 minute.
					notificationData.put("minutes", preTimeoutNotifySecs / 60);

					getNotificationManager().sendNotification(
							aUser,
							pEvent.getClientMachine(),
							pEvent.getClientIP(),
							"held-job-before-deletion",
							notificationData);

					// Reached only after sendNotification returns. If anything fails before this
					// line, the flag stays false and a later poll tries again.
					spEvent.setSentPreTimeoutNotification(true);
				}
			});
		}
	}

	/**
	 * Sends the "held-job-after-deletion" notification when that option is enabled. No workflow
	 * state is available here, so the user and printer are loaded directly by name.
	 */
	private void sendTimeoutNotificationIfRequired(HeldStoredEvent spEvent) {
		// Is delete job notification enabled?
		if (!getNotificationManager().getNotificationOption(
				"held-job-after-deletion").isEnabled()) {
			return;
		}

		// The stored event keeps the job's user, server and printer names, which are used for the
		// lookups below.
		PrintEvent pEvent = spEvent.getPrintEvent();

		// Send notification
		biz.brarorex.pcng.domain.User aUser = getUserManager().getUser(pEvent.getAssociatedUser());
		Printer printer = getPrinterManager().getPrinter(pEvent.getServerName(),
				pEvent.getPrinterName());

		Map<String, Object> notificationData = getNotificationManager().buildNotificationData(aUser,
				printer, getAccountManager().getTotalUserBalance(aUser),
				pEvent);

		getNotificationManager().sendNotification(aUser,
				pEvent.getClientMachine(),
				pEvent.getClientIP(), "held-job-after-deletion",
				notificationData);
	}

	/**
	 * Synchronized on the manager, so only one caller runs a sweep and the others see the new
	 * _nextCleanupTime.
	 */
	private synchronized void cleanupOldPrintEventsIfRequired() {
		if (_nextCleanupTime <= System.currentTimeMillis()) {
			// Do Cleanup
			if (logger.isDebugEnabled()) {
				logger.debug("Performing periodic release station event cleanup.");
			}

			// Both stores are swept with the same 400-second grace rules.
			_heldEvents.deleteOldAndExpiredEvents();
			_deniedEvents.deleteOldAndExpiredEvents();

			// The next sweep is measured from the end of this one.
			_nextCleanupTime = System.currentTimeMillis() + CLEANUP_DURATION_MILLIS;
		}
	}

	/**
	 * Turns a stored action into a provider instruction. The checks run in a fixed order: HOLD
	 * first (with its expiry check), then the ordering queue, then REDIRECT, then a direct mapping
	 * for PRINT and CANCEL.
	 */
	private PrintEventResponse buildPrintEventResponseFromHeldEvent(HeldStoredEvent storedEvent) {

		PrintEventActionEnum action = storedEvent.getAction();

		if (action == PrintEventActionEnum.HOLD) {
			// A held job past expiry is told to CANCEL even on paths that did not run the expiry
			// removal.
			if (storedEvent.getExpiryTime() <= System.currentTimeMillis()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Print event expired, because no-one responded.");
				}

				return PrintEventResponse.CANCEL;
			}

			int holdMillis = calculateJobHoldMillis(storedEvent);
			int longHoldMillis = calculateJobLongHoldMillis(storedEvent);

			return PrintEventResponse.createHoldInstanceWithLongHold(holdMillis, longHoldMillis);
		}

		// Is the print frozen by a previous ordered job?
		if (getConfigManager().getBoolean("release-station.maintain-order-on-print", true) && 
				(action == PrintEventActionEnum.PRINT || 
					action == PrintEventActionEnum.REDIRECT)) {
						
			// Any answer from the ordering queue other than HOLD falls through, so a REDIRECT
			// still gets its target queue below.
			PrintEventResponse r = _releaseOrdering.getPrintEventResponse(storedEvent
					.getPrintEvent());

			if (r.getPrintEventAction() == PrintEventActionEnum.HOLD) {
				return r;
			}
		}

		if (action == PrintEventActionEnum.REDIRECT) {
			String targetServerName = storedEvent.getRedirectToServer();
			String targetPrinterName = storedEvent.getRedirectToPrinter();

			// The UID is generated from the job id and the target queue, and is passed to the
			// provider with the redirect.
			String redirectUID = getJobRedirectionManager().generateRedirectUID(
					storedEvent.getPrintEvent().getJobID(), targetServerName, targetPrinterName);

			return PrintEventResponse.createRedirectInstance(targetServerName, targetPrinterName,
					redirectUID);
		}

		// Reached for PRINT, for CANCEL, and for any other stored action.
		return PrintEventResponse.getInstance(action);
	}

	/**
	 * Returns the configured print.long-hold-time-secs in milliseconds when it is above zero.
	 * Otherwise it returns 240 * 1000 / 3, which is 80,000 ms in int arithmetic.
	 */
	private int calculateJobLongHoldMillis(HeldStoredEvent storedEvent) {
		int configValSecs = getConfigManager().getInteger(
				"print.long-hold-time-secs");

		if (configValSecs > 0) {
			return configValSecs * 1000;
		}

		// Default value
		return 240 * 1000 / 3;
	}

	/**
	 * Works out how long the provider should wait before its next poll. The base is 5,000 ms,
	 * raised for busy queues or old jobs, then multiplied by a factor that grows with RPC thread
	 * load.
	 */
	private int calculateJobHoldMillis(HeldStoredEvent storedEvent) {
		int fixedHoldTimeSecs = getConfigManager().getInteger(
				"print.fixed-hold-time-secs");

		// A fixed time overrides all the scaling below. Math.max keeps it at 2 seconds or more, so
		// a setting of 1 gives 2,000 ms.
		if (fixedHoldTimeSecs > 0) {
			logger.debug("Using fixed hold time: " + fixedHoldTimeSecs + " secs");
			return Math.max(2, fixedHoldTimeSecs) * 1000; // min of 2 seconds
		}

		//
		// Try to speed up small install response times, but slow down large
		// sites to decrease server load
		//
		int heldJobs = _heldEvents.size();
		// Jobs between 5 seconds and 30 minutes old keep this 5,000 ms base.
		int holdMillis = 5000;
		long jobAgeInMillis = System.currentTimeMillis() - storedEvent.getCreationTime();

		// If job is less than 5 seconds old
		if (jobAgeInMillis < 5000) {
			// And there's at least 10 jobs in the queue
			if (heldJobs >= 10) {
				// A new job in a queue of 10 or more jobs polls every 20 seconds instead of every
				// 5.
				holdMillis = 20000; // 5 -> 20 secs
			}
		} else {
			// From 30 up to 60 minutes old the base is 10,000 ms; from 60 minutes on it is 15,000
			// ms.
			if (jobAgeInMillis >= 30 * 60 * 1000) { // >=30 mins
				if (jobAgeInMillis < 60 * 60 * 1000) { // <60 mins
					holdMillis = 10000; // 5 -> 10 secs
				} else {
					holdMillis = 15000; // 5 -> 15 secs
				}
			}
		}

		if (holdMillis > 5000) {
			if (logger.isDebugEnabled()) {
				logger.debug("Slowing release station job polling due to job age: "
						+ jobAgeInMillis + " ms. Hold time: " + holdMillis + " Held Jobs: "
						+ heldJobs);
			}
		}

		// Check the load on the RPC threads
		int activeThreads = (Integer) ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT");
		int maxThreads = ServerConfig.getInstance().getPrintProviderRPCHandlerMaxThreads();

		double loadSlowDownFactor = 1.0;

		// Factors by share of the maximum threads in use: under 50% gives 1, under 75% gives 1.5,
		// under 90% gives 2, otherwise 4. For example, a job 45 minutes old (10,000 ms) with 95 of
		// 100 threads busy waits 40,000 ms.
		if (activeThreads < maxThreads * 0.5) { // <50% utilized
			// Don't slowdown (still full speed)
		} else {
			if (activeThreads < maxThreads * 0.75) { // <75% utilized
				loadSlowDownFactor = 1.5;
			} else {
				if (activeThreads < maxThreads * 0.9) { // <90% utilized
					loadSlowDownFactor = 2;
				} else {
					loadSlowDownFactor = 4;
				}
			}
		}

		if (loadSlowDownFactor > 1) {
			// The cast truncates toward zero. 5,000 * 1.5 gives exactly 7,500.
			holdMillis = (int) (holdMillis * loadSlowDownFactor);

			if (logger.isDebugEnabled()) {
				logger
						.debug("Slowing release station job polling due to high load. Held Jobs: "
								+ heldJobs
								+ " Hold time: "
								+ holdMillis
								+ " Active Threads: "
								+ activeThreads
								+ " Max Threads: " + maxThreads);
			}
		}

		return holdMillis;
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#releaseHeldPrintEvents(java.util.List,
	 *      String, java.util.List, boolean)
	 */
	@Override
	public ReleaseResponse releaseHeldPrintEvents(List<String> jobEventIds, String userToCharge,
			List<String> requestedTargetQueues, boolean checkIfEnoughCredit) {
		// A null list counts as nothing to release and carries no error.
		if (jobEventIds == null) {
			logger.debug("Null printEventIds list");
			return new ReleaseResponse(0, null);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Release all print jobs charged to: " + userToCharge + ". Job count: "
					+ jobEventIds.size());
		}

		// An empty list also returns zero released, before any credit check is done.
		if (jobEventIds.size() == 0) {
			return new ReleaseResponse(0, null);
		}

		// Check if the user has credit
		if (checkIfEnoughCredit) {
			// The credit check covers the whole batch at once. If it fails, no job is released.
			if (!hasEnoughCreditToRelease(jobEventIds, userToCharge)) {
				return new ReleaseResponse(0, ReleaseResponse.ErrorType.NotEnoughCredit);
			}
		}

		// Release all print jobs with the same timestamp
		// The timestamp will be used to ensure all print jobs are released in
		// the same order
		boolean hasNoPotentialRedirectQueuesError = false;
		long releasedTime = System.currentTimeMillis();
		int jobsReleased = 0;
		// Each job is released on its own. A thrown exception is logged and the loop moves on, so
		// one bad id does not stop the rest.
		for (String jobEventId : jobEventIds) {
			// If we get an exception print as many as we can
			try {
				ReleaseResponse response = releaseHeldPrintEventInternal(jobEventId, userToCharge,
						requestedTargetQueues, releasedTime);

				// Only responses without an error count as released. A missing id returns 0 with
				// no error and is simply not counted.
				if (response.getErrorType() == null) {
					jobsReleased++;
				} else {
					// NoPotentialRedirectQueues is the only error remembered for the batch result.
					// Other error types only leave the job uncounted.
					if (response.getErrorType() == ReleaseResponse.ErrorType.NoPotentialRedirectQueues) {
						hasNoPotentialRedirectQueuesError = true;
					}
				}
			} catch (Exception e) {
				// Log what we can't print and print what we can.
				logger.error("Unable to release job in batch. Job Id: " + jobEventId, e);
			}
		}

		// The released count is returned together with the error flag, so a partial batch reports
		// both.
		if (hasNoPotentialRedirectQueuesError) {
			return new ReleaseResponse(jobsReleased, ReleaseResponse.ErrorType.NoPotentialRedirectQueues);
		} else {
			return new ReleaseResponse(jobsReleased, null);
		}
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#releaseHeldPrintEvent
	 */
	@Override
	public ReleaseResponse releaseHeldPrintEvent(String eventId, String userToCharge,
			List<String> requestedTargetQueues) {
		// A single release uses the current time as its release time.
		return releaseHeldPrintEventInternal(eventId, userToCharge, requestedTargetQueues,
				System.currentTimeMillis());
	}

	/**
	 * Releases one job: picks a target queue, sets the stored action, pushes an unhold, records
	 * the charge user and the recent printer, and queues the job for ordered printing. It returns
	 * 1 when released, or 0 with or without an error.
	 */
	private ReleaseResponse releaseHeldPrintEventInternal(String eventId, String userToCharge,
			List<String> requestedTargetQueues, long releasedTime) {
		// Returns zero with no error for an id that has been removed or never existed.
		HeldStoredEvent storedEvent = _heldEvents.getEventById(eventId);

		if (storedEvent == null) {
			logger.debug("Unable to find held event ID to release: " + eventId);
			return new ReleaseResponse(0, null);
		}

		Printer target = null;

		if (logger.isDebugEnabled()) {
			logger.debug("Releasing job: " + eventId + ", userToCharge: " + userToCharge
					+ ", targetQueues: " + requestedTargetQueues + ", job:"
					+ storedEvent.getPrintEvent());
		}

		PrintEvent printEvent = storedEvent.getPrintEvent();

		// 1. Choose the queue to print to and validate the choice
		JobRedirectionManager.BestQueueResponse response = getJobRedirectionManager().chooseBestQueue(printEvent,
				requestedTargetQueues);
		// The queue is chosen before the lock is taken. Nothing on the stored event changes unless
		// a target is found.
		target = response.getBestQueue();

		synchronized (storedEvent) {
			// With no compatible queue the job stays in HOLD and an error is returned.
			if (target == null) {
				logger
						.warn("No compatible target queues found for jobId=" + eventId + ". Reason: "
								+ response.getErrorReason() + ". Job not released.");
				getApplicationLogManager().logWarn(getClass(),
						"ReleaseStationManager.no-target-queues", printEvent.getAssociatedUser(),
						printEvent.getPrinterName());

				return new ReleaseResponse(0, ReleaseResponse.ErrorType.NoPotentialRedirectQueues);
			}

			// Tell the provider to unhold the job and process the new directions
			PrintProviderPushEventsManager.ServerUID serverUID = getPrintProviderPushEventsManager().createServerUID(
					printEvent.getServerName(), printEvent.getServerRemoteAddress());

			// Enqueued while the lock is held. A poll for this job has to wait for the lock, so it
			// sees the action set below.
			getPrintProviderPushEventsManager().enqueueJobUnholdEvent(serverUID,
					printEvent.getJobID());

			// Server and printer names are compared without regard to case. Only a different queue
			// produces a REDIRECT, which stores the target's unnormalised names.
			if (printEvent.getServerName().equalsIgnoreCase(target.getServerName()) && 
					printEvent.getPrinterName().equalsIgnoreCase(target.getPrinterName())) {
				logger.debug("Job is already in the target queue - no need to redirect");
				storedEvent.setAction(PrintEventActionEnum.PRINT);
			} else {
				storedEvent.setAction(PrintEventActionEnum.REDIRECT);
				storedEvent.setRedirectToServer(target.getServerNameUnnormalised());
				storedEvent.setRedirectToPrinter(target.getPrinterNameUnnormalised());
			}

			// Charge to a different user if one was given
			if (StringUtils.isNotBlank(userToCharge)) {
				// A blank userToCharge keeps any charge user set by an earlier release.
				storedEvent.setChargeToUser(userToCharge);
			}

			// Set the printer as the top entry in the last
			// used list (for the user)
			String usernameToUpdate;
			// The recent-printer list is updated for the charged user, or for the job's own user
			// when no charge user is set.
			if (storedEvent.getChargeToUser() != null) {
				usernameToUpdate = storedEvent.getChargeToUser();
			} else {
				usernameToUpdate = printEvent.getAssociatedUser();
			}
			
			UserManager userManager = getUserManager();
			User userToUpdate = userManager.getUser(usernameToUpdate);

			// An unknown user name is skipped, and the release still goes ahead.
			if (userToUpdate != null) {
				userToUpdate.addPrinterToRecentlyUsedReleasePrinters(target, 
						getConfigManager());

				userManager.saveUser(userToUpdate);
			}

			// Release all print jobs with the same timestamp
			// The timestamp will be used to ensure all print jobs are released
			// in the same order
			if (getConfigManager().getBoolean("release-station.maintain-order-on-print", true)) {

				// "DEFAULT", a blank value or a non-numeric value all give 2,000 ms. A value such
				// as "500" gives 500 ms.
				String gapConf = getConfigManager().getString("print.release-ordering-gap-millis",
						"DEFAULT");

				long gapMillis;
				if (gapConf.equals("DEFAULT") || StringUtils.isBlank(gapConf)) {
					gapMillis = 2000L;
				} else {
					try {
						gapMillis = Long.parseLong(gapConf);
					} catch (NumberFormatException nfe) {
						gapMillis = 2000L;
					}
				}

				// The spacing is set again on every release, so a change to the config takes
				// effect on the next release.
				_releaseOrdering.setPrintJobSpacingMillis(gapMillis);
				// All jobs in one batch share releasedTime. The redirect target fields are null
				// when the job prints to its own queue.
				_releaseOrdering.addJobReadyToRelease(storedEvent.getPrintEvent(),
						releasedTime, storedEvent.getRedirectToServer(),
						storedEvent.getRedirectToPrinter(), storedEvent.getChargeToUser());
			}
		}

		return new ReleaseResponse(1, null);
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#cancelHeldPrintEvent
	 */
	@Override
	public void cancelHeldPrintEvent(String eventId) {
		// Sets CANCEL and pushes an unhold so the provider polls and receives the cancel. The
		// record is not removed here; stage 1 or the sweep removes it later.
		HeldStoredEvent storedEvent = _heldEvents.getEventById(eventId);

		if (storedEvent != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling job: " + eventId + ", job: " + storedEvent.getPrintEvent());
			}

			synchronized (storedEvent) {
				storedEvent.setAction(PrintEventActionEnum.CANCEL);
			}

			// The same server identity as the hold push, built from the job's server name and
			// remote address.
			PrintProviderPushEventsManager.ServerUID serverUID = getPrintProviderPushEventsManager().createServerUID(
					storedEvent.getPrintEvent().getServerName(),
					storedEvent.getPrintEvent().getServerRemoteAddress());

			// Send an un-hold so the provider picks up the cancel
			getPrintProviderPushEventsManager().enqueueJobUnholdEvent(serverUID,
					storedEvent.getPrintEvent().getJobID());
		}
	}

	/**
	 * Returns the stored print event, or null when the id is not in the store.
	 */
	private PrintEvent getPrintEventFromEvent(String eventId) {
		HeldStoredEvent storedEvent = _heldEvents.getEventById(eventId);
		if (storedEvent == null) {
			return null;
		}

		PrintEvent printEvent;

		synchronized (storedEvent) {
			printEvent = storedEvent.getPrintEvent();
		}
		return printEvent;
	}

	/**
	 * Picks the accounts to charge in this order: the explicit charge user's accounts, then the
	 * job's shared account, then the job user's accounts. It returns null instead of an empty
	 * list.
	 */
	private List<Account> getAccountsToChargeFromEvent(String eventId, String chargeToUserName) {
		HeldStoredEvent storedEvent = _heldEvents.getEventById(eventId);
		if (storedEvent == null) {
			return null;
		}

		PrintEvent printEvent;
		synchronized (storedEvent) {
			printEvent = storedEvent.getPrintEvent();
		}

		List<Account> r;
		// A non-blank charge user wins even when the job was set to charge a shared account.
		if (StringUtils.isNotBlank(chargeToUserName)) {
			r = getUserAccountsForPrintEvent(chargeToUserName, printEvent);
		} else if (printEvent.getChargedTo() == PersonalOrSharedEnum.SHARED) {
			// The shared account is reloaded by id. If it no longer exists the result is null.
			Account a = getAccountManager().getAccountById(printEvent.getSharedAccount().getId());

			r = a == null ? null : Lists.newArrayList(new Account[] { a });
		} else {
			r = getUserAccountsForPrintEvent(printEvent.getAssociatedUser(), printEvent);
		}

		// Callers treat null as "no accounts to check" and allow the release.
		if (r == null || r.size() == 0) {
			return null;
		}

		return r;
	}

	/**
	 * Returns an empty list for an unknown user. The caller turns that into null.
	 */
	private List<Account> getUserAccountsForPrintEvent(String userName, PrintEvent printEvent) {
		User u = getUserManager().getUser(userName);
		if (u == null) {
			return Collections.emptyList();
		}

		// A non-empty account-type priority from the job limits or orders the personal accounts
		// returned. An empty or null priority returns all of the user's accounts.
		List<AccountTypeEnum> prio = printEvent.getPersonalAccountPriority();
		List<Account> r;
		if (prio == null || prio.size() == 0) {
			r = getAccountManager().getUserAccounts(u);
		} else {
			logger.debug("Getting accounts with priority: " + prio);

			r = getAccountManager().getUserAccounts(u, prio);
		}
		return r;
	}

	/**
	 * Checks whether one held job can be paid for. A missing event, or one with no accounts to
	 * charge, is allowed through.
	 */
	public boolean hasEnoughCreditToRelease(String eventId, String chargeToUserName) {

		if (logger.isDebugEnabled()) {
			logger.debug("Checking for credit to release event: " + eventId + ", Charge to: "
					+ chargeToUserName);
		}

		// The event may have been released or removed between listing and release.
		PrintEvent printEvent = getPrintEventFromEvent(eventId);
		if (printEvent == null) {
			logger.debug("Cannot find event to release. EventId: " + eventId);

			// Let the print go through.
			return true;
		}

		List<Account> accountsToCharge = getAccountsToChargeFromEvent(eventId, chargeToUserName);
		if (accountsToCharge == null) {
			return true;
		}

		// Refresh the balance just in case.
		for (Account account : accountsToCharge) {
			// External balances are synced before the check, using the accounts chosen for this
			// job.
			getAccountManager().syncExternalAccountBalance(account, null);
		}

		// A top-up goes to the charge user if one is given, otherwise to the job's own user.
		String topupUserName = StringUtils.isNotBlank(chargeToUserName) ? chargeToUserName
				: printEvent.getAssociatedUser();

		boolean allowed;
		// The job's cost is passed to the check as a negative adjustment.
		double amountNeeded = printEvent.getCost();

		List<TopupAccountOnDemandPlugin> topUpPlugins = getPluginManager().getPlugins(
				TopupAccountOnDemandPlugin.class);
		// Zero plugins, or more than one, both fall back to a plain balance check. Only exactly
		// one plugin is consulted.
		if (topUpPlugins.size() == 0) {
			allowed = getAccountManager().allowBalanceAdjustment(accountsToCharge, -amountNeeded);
		} else if (topUpPlugins.size() > 1) {
			logger.error("Only one TopupAccountOnDemandPlugin may be loaded at any one time.");
			allowed = getAccountManager().allowBalanceAdjustment(accountsToCharge, -amountNeeded);
		} else {
			TopupAccountOnDemandPlugin plugin = topUpPlugins.get(0);

			// For example, a cost of 10 with 6 available from the plugin means the accounts only
			// need to cover -4. If the plugin offers more than the cost, the adjustment passed is
			// positive.
			if (plugin instanceof TopupAccountOnDemandPlugin3) {
				TopupAccountOnDemandPlugin3.AvailableCredit available = getAvailableCreditForTopup(
						(TopupAccountOnDemandPlugin3) plugin, topupUserName, accountsToCharge);

				// The helper below returns a non-null default when the plugin throws.
				if (available == null) {
					// No answer from the plugin, check the account balance alone
					allowed = getAccountManager().allowBalanceAdjustment(accountsToCharge,
							-amountNeeded);
				} else if (available.isUnlimited()) {
					allowed = true;
					logger
							.debug("Print job cost of "
									+ amountNeeded
									+ " can be satisfied by unlimited amount from top-up on demand plugin.");
				} else {
					// Check the accounts can cover whatever the plugin can't
					double extraNeeded = amountNeeded - available.getAvailable();
					allowed = getAccountManager().allowBalanceAdjustment(accountsToCharge,
							-extraNeeded);
					if (logger.isDebugEnabled() && allowed) {
						logger.debug("Print job cost of " + amountNeeded
								+ " can be satisfied by top-up on demand plugin.");
					}
				}
			} else {
				// Older plugin: top up first, then check the balance
				ServiceUtils.performAccountTopupIfRequired(topupUserName, accountsToCharge,
						printEvent, getAccountManager());

				// An older plugin gets a chance to top up the accounts before the full cost is
				// checked.
				allowed = getAccountManager().allowBalanceAdjustment(accountsToCharge,
						-amountNeeded);
			}
		}

		return allowed;
	}

	/*
	 * Asks the top-up plugin how much credit it can provide for the first
	 * account to charge.
	 */
	@CheckForNull
	private static TopupAccountOnDemandPlugin3.AvailableCredit getAvailableCreditForTopup(
			TopupAccountOnDemandPlugin3 topUpPlugin, String userName, List<Account> accountsToCharge) {
		String sharedAccountName;
		TopupAccountOnDemandPlugin.AccountType accountCharged;

		// Throws IllegalArgumentException for an empty list. getAccountsToChargeFromEvent returns
		// null rather than empty, and its callers stop at null.
		Preconditions.checkArgument(accountsToCharge.size() > 0, "Accounts to charge cannot be empty");

		sharedAccountName = "";
		// Only the first account decides whether the plugin is asked about a shared account or a
		// user account.
		if (accountsToCharge.get(0).isSharedAccount()) {
			accountCharged = TopupAccountOnDemandPlugin.AccountType.SharedAccount;
			sharedAccountName = accountsToCharge.get(0).getDisplayName();
		} else {
			accountCharged = TopupAccountOnDemandPlugin.AccountType.UserAccount;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Checking top-up account on demand plugin \""
					+ topUpPlugin.getClass().getSimpleName() + "\" for available credit. User: "
					+ userName + ", SharedAcct: " + sharedAccountName + " AcctCharged: "
					+ accountCharged);
		}

		// This default is returned when the plugin throws, so the caller then checks the full cost
		// against the accounts.
		TopupAccountOnDemandPlugin3.AvailableCredit availableCredit = new TopupAccountOnDemandPlugin3.AvailableCredit(false, 0.0);

		try {
			// Throwable is caught so that any failure inside the plugin, including an Error, only
			// falls back to the default.
			availableCredit = topUpPlugin.getAvailableCreditForTopUp(userName, sharedAccountName,
					accountCharged);
		} catch (Throwable t) {
			logger.error("TopupAccountOnDemandPlugin threw an exception", t);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Available top-up account on demand credit: " + availableCredit);
		}

		return availableCredit;
	}

	/**
	 * Checks a whole batch against one combined total. Jobs that cannot be found, or that have no
	 * accounts, are skipped. With no accounts at all the batch is allowed.
	 */
	public boolean hasEnoughCreditToRelease(List<String> eventIds, String chargeToUserName) {

		// If a top-up plugin is installed, assume that there is enough balance.
		if (PluginManager.getInstance().getPlugins(TopupAccountOnDemandPlugin.class).size() == 1) {
			return true;
		}

		double totalCost = 0;
		// A linked set removes an account shared by several jobs while keeping the order it was
		// first seen in.
		Set<Account> allAccounts = Sets.newLinkedHashSet();

		if (logger.isDebugEnabled()) {
			logger.debug("Check if user has credit to release jobs: " + eventIds
					+ ". Charge to user: " + chargeToUserName);
		}

		// For example, three jobs costing 1.5, 2 and 0.5 give a total of 4.0, checked once as -4.0
		// against all their accounts together.
		for (String eventId : eventIds) {
			PrintEvent printEvent = getPrintEventFromEvent(eventId);
			if (printEvent == null) {
				logger.debug("Cannot find event to release. EventId: " + eventId);
				continue;
			}

			List<Account> accountsToCharge = getAccountsToChargeFromEvent(eventId, chargeToUserName);

			if (accountsToCharge == null) {
				logger.debug("Unable to get accounts for eventId: " + eventId);
				continue;
			}

			allAccounts.addAll(accountsToCharge);
			totalCost += printEvent.getCost();
		}

		// Every skipped job adds nothing, so an empty set means nothing was checked.
		if (allAccounts.size() > 0) {

			// Refresh the balance just in case.
			for (Account account : allAccounts) {
				getAccountManager().syncExternalAccountBalance(account, null);
			}

			// allowBalanceAdjustment receives the union of all accounts and decides on the
			// combined cost.
			boolean allowed = getAccountManager().allowBalanceAdjustment(
					Lists.newArrayList(allAccounts), -totalCost);

			if (!allowed) {
				if (logger.isDebugEnabled()) {
					logger.debug("Not allowing release of multiple jobs, because accounts: "
							+ allAccounts + " do not have credit to release. Total Cost: "
							+ totalCost);
				}

				return false;
			}
		}

		return true;
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#getHeldPrintEvent(java.lang.String, boolean)
	 */
	@Override
	public HeldPrintEvent getHeldPrintEvent(String eventId, boolean isReleaseStationManager) {
		// Returns null for an unknown or deleted job. An expired job that has not yet been removed
		// is still returned.
		HeldStoredEvent event = _heldEvents.getEventById(eventId);

		if (event == null) {
			return null;
		}

		// Locked so that the deleted flag and the action are read together.
		synchronized (event) {
			if (event.isDeleted()) {
				return null;
			}

			return createHeldPrintEvent(event, isReleaseStationManager);
		}
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#getHeldPrintEvents(boolean,
	 *      String, String, String, String[], boolean, String, boolean)
	 */
	@Override
	public List<HeldPrintEvent> getHeldPrintEvents(boolean isReleaseStationManager, String forUser,
			String forLikeClientMachine, String forLikeDocumentName, String[] forPrinters,
			boolean includeDeniedJobs, String sortField, boolean sortDescending) {
		// Returns held and optionally denied jobs for a listing. Deleted held jobs are left out,
		// and the list is sorted by the requested field.
		List<StoredEvent> storedEvents = getMatchingEvents(isReleaseStationManager, forUser,
				forLikeClientMachine, forLikeDocumentName, forPrinters, includeDeniedJobs);

		List<HeldPrintEvent> events = new ArrayList<HeldPrintEvent>();
		for (StoredEvent storedEvent : storedEvents) {
			// Each event is locked while it is converted, so the action and flags are read in a
			// consistent state.
			synchronized (storedEvent) {
				if (storedEvent instanceof HeldStoredEvent) {
					HeldStoredEvent heldEvent = (HeldStoredEvent) storedEvent;
					if (heldEvent.isDeleted()) {
						continue;
					}

					events.add(createHeldPrintEvent(heldEvent, isReleaseStationManager));
				}

				if (storedEvent instanceof DeniedStoredEvent) {
					DeniedStoredEvent deniedEvent = (DeniedStoredEvent) storedEvent;
					events.add(createDeniedPrintEvent(deniedEvent));
				}
			}
		}
		// See sortList for how an unknown field falls back to newest first.
		sortList(events, sortField, sortDescending);

		if (logger.isDebugEnabled()) {
			logger.debug("Held events matching - "
					+ (isReleaseStationManager ? "manager, " : "")
					+ (StringUtils.isNotBlank(forUser) ? "user: " + forUser + ", " : "")
					+ (StringUtils.isNotBlank(forLikeClientMachine) ? "clientMachine: "
							+ forLikeClientMachine + ", " : "")
					+ (StringUtils.isNotBlank(forLikeDocumentName) ? "docName: "
							+ forLikeDocumentName + ", " : "")
					+ (forPrinters == null || forPrinters.length <= 0 ? "all printers, "
							: "Printers: " + Arrays.toString(forPrinters) + ", ")
					+ "matching events (" + events.size() + "): " + events);
		}

		return events;
	}

	@Override
	public List<HeldPrintEvent> getHeldPrintEventsForPhysicalPrinter(String forUser,
			Long printerId, boolean includeDeniedJobs) {
		// Lists the jobs that could print on a physical printer: those held on it, and those held
		// on STANDARD-mode virtual queues that can redirect to it.
		PrinterManager printerManger = getPrinterManager();
		Printer physicalPrinter = printerManger.getPrinterById(printerId);

		// A virtual queue gives an empty list.
		if (physicalPrinter.isVirtualQueue()) {
			return Lists.newArrayList(); // we only want to show held/denied jobs for physical
											// printers
		}

		// find all virtual queues
		PrinterFilter pf = new PrinterFilter();
		pf.setDeviceTypeStr("VIRTUAL_QUEUE");
		// Every virtual queue is loaded so each one can be checked for a redirect path to this
		// printer.
		Collection<Printer> virtualQueues = printerManger.findPrinters(pf, null, false, -1, -1);

		// The display names collected here are matched case-insensitively against each job's
		// server\printer name by applyPrinterFilters.
		Set<String> printersToFetchHeldPrintEventsFor = Sets.newHashSet(physicalPrinter
				.getDisplayName());
		// for each vQueue that can release to this physical printer
		for (Printer vQueue : virtualQueues) {
			// Jobs on virtual queues in any other mode are left out of this view.
			if (vQueue.getReleaseStationMode() != ReleaseMode.STANDARD) {
				continue; // only standard mode queues
			}
		
			Set<Long> redirectQueueIds = Sets.newHashSet(vQueue.getCompatibleRedirectQueueIds());
			// Included only when this printer's id is among the queue's compatible redirect queue
			// ids.
			if (redirectQueueIds.contains(printerId)) {
				printersToFetchHeldPrintEventsFor.add(vQueue.getDisplayName());
			}
		}

		// Sorted by event time, newest first, without manager rights, so canRelease follows each
		// job's own release mode.
		return getHeldPrintEvents(false, forUser,
				null, // forLikeClientMachine
				null, // forLikeDocumentName
				printersToFetchHeldPrintEventsFor.toArray(new String[0]), includeDeniedJobs, "time",
				true);
	}

	/**
	 * Gathers candidate events and narrows them by printer, client machine and document name. A
	 * held job past expiry is never included, even before the sweep removes it.
	 */
	private List<StoredEvent> getMatchingEvents(boolean isReleaseStationManager, String forUser,
			String forLikeClientMachine, String forLikeDocumentName, String[] forPrinters,
			boolean includeDeniedJobs) {
		// Also sweeps the stores when the cleanup interval has passed.
		cleanupOldPrintEventsIfRequired();

		List<StoredEvent> storedEvents = new ArrayList<StoredEvent>();
		List<HeldStoredEvent> heldEvents;
		// A named user also sees jobs of the users and group members listed in that user's release
		// attributes.
		if (StringUtils.isNotBlank(forUser)) {
			heldEvents = _heldEvents.getEventsForUser(getUserManager(), forUser);
		} else {
			heldEvents = _heldEvents.getEvents();
		}
		storedEvents.addAll(heldEvents);

		if (includeDeniedJobs) {
			List<DeniedStoredEvent> deniedEvents;
			if (StringUtils.isNotBlank(forUser)) {
				deniedEvents = _deniedEvents.getEventsForUser(getUserManager(), forUser);
			} else {
				deniedEvents = _deniedEvents.getEvents();
			}
			storedEvents.addAll(deniedEvents);
		}

		// Printer names must match exactly (ignoring case), while client machine and document name
		// match as substrings.
		applyPrinterFilters(storedEvents, forPrinters);

		// The search text is lower-cased once here. The filters lower-case each event's value
		// before the contains check.
		if (StringUtils.isNotBlank(forLikeClientMachine)) {
			applyClientMachineFilter(storedEvents, forLikeClientMachine.toLowerCase());
		}

		if (StringUtils.isNotBlank(forLikeDocumentName)) {
			applyDocumentNameFilter(storedEvents, forLikeDocumentName.toLowerCase());
		}

		return storedEvents;
	}

	/**
	 * Removes events whose client machine name does not contain the text. Both sides are
	 * lower-cased, so the match ignores case.
	 */
	private void applyClientMachineFilter(List<StoredEvent> storedEvents,
			String forLikeClientMachine) {
		Iterator<StoredEvent> iter = storedEvents.iterator();
		while (iter.hasNext()) {
			StoredEvent event = iter.next();
			if (!event.getPrintEvent().getClientMachine().toLowerCase().contains(
					forLikeClientMachine)) {
				iter.remove();
			}
		}
	}

	/**
	 * Same substring rule as the client machine filter, applied to the document name.
	 */
	private void applyDocumentNameFilter(List<StoredEvent> storedEvents, String forLikeDocumentName) {
		Iterator<StoredEvent> iter = storedEvents.iterator();
		while (iter.hasNext()) {
			StoredEvent event = iter.next();
			if (!event.getPrintEvent().getDocumentName().toLowerCase().contains(
					forLikeDocumentName)) {
				iter.remove();
			}
		}
	}

	/**
	 * A null or empty array keeps every event. Otherwise the caller's array is rewritten in place:
	 * trimmed, lower-cased and sorted.
	 */
	private void applyPrinterFilters(List<StoredEvent> storedEvents, String[] printers) {
		// Filter list by printer
		// We are sorting the input commands to make matching easier.
		if (printers == null || printers.length == 0) {
			return;
		}

		for (int i = 0; i < printers.length; i++) {
			printers[i] = StringUtils.trimToEmpty(printers[i]).toLowerCase();
		}

		// The array must be sorted for the binarySearch below to be valid.
		Arrays.sort(printers);

		Iterator<StoredEvent> iter = storedEvents.iterator();
		while (iter.hasNext()) {
			StoredEvent event = iter.next();
			String fullPrinterName = Printer.makeDisplayName(event.getPrintEvent().getServerName(),
					event.getPrintEvent().getPrinterName()).toLowerCase();
			// A negative result means the event's lower-cased server\printer display name is not
			// in the list.
			if (Arrays.binarySearch(printers, fullPrinterName) < 0) {
				iter.remove();
			}
		}
	}

	/**
	 * Accepts field names without regard to case: user or username, printer, time or date, pages,
	 * client, cost, document. A null or unknown field sorts newest first by event time. A known
	 * field can be reversed, and ties are then broken by printer and then user, both ascending.
	 */
	private void sortList(List<HeldPrintEvent> events, String sortField, boolean sortDescending) {

		List<Comparator<HeldPrintEvent>> comparators = new ArrayList<Comparator<HeldPrintEvent>>();
		Comparator<HeldPrintEvent> firstComparator = null;

		// NATURAL_COMPARATOR uses each value's own compareTo, so the page counts, costs and names
		// are compared in their natural order.
		if (sortField != null) {
			if (sortField.equalsIgnoreCase("user") || sortField.equalsIgnoreCase("username")) {
				firstComparator = USERNAME_COMPARATOR;

			} else if (sortField.equalsIgnoreCase("printer")) {
				firstComparator = PRINTER_COMPARATOR;

			} else if (sortField.equalsIgnoreCase("time") || sortField.equalsIgnoreCase("date")) {
				firstComparator = CREATE_TIME_COMPARATOR;

			} else if (sortField.equalsIgnoreCase("pages")) {
				firstComparator = new Comparator<HeldPrintEvent>() {
					@Override
					public int compare(HeldPrintEvent o1, HeldPrintEvent o2) {
						return ComparatorUtils.NATURAL_COMPARATOR.compare(o1.getPrintEvent().getTotalPages(), o2
								.getPrintEvent().getTotalPages());
					}
				};

			} else if (sortField.equalsIgnoreCase("client")) {
				firstComparator = new Comparator<HeldPrintEvent>() {
					@Override
					public int compare(HeldPrintEvent o1, HeldPrintEvent o2) {
						return ComparatorUtils.NATURAL_COMPARATOR.compare(o1.getPrintEvent()
								.getClientMachineOrIp(), o2.getPrintEvent().getClientMachineOrIp());
					}
				};

			} else if (sortField.equalsIgnoreCase("cost")) {
				firstComparator = new Comparator<HeldPrintEvent>() {
					@Override
					public int compare(HeldPrintEvent o1, HeldPrintEvent o2) {
						return ComparatorUtils.NATURAL_COMPARATOR.compare(o1.getPrintEvent().getCost(), o2
								.getPrintEvent().getCost());
					}
				};

			} else if (sortField.equalsIgnoreCase("document")) {
				firstComparator = new Comparator<HeldPrintEvent>() {
					@Override
					public int compare(HeldPrintEvent o1, HeldPrintEvent o2) {
						return ComparatorUtils.NATURAL_COMPARATOR.compare(o1.getPrintEvent().getDocumentName(), o2
								.getPrintEvent().getDocumentName());
					}
				};
			}
		}

		if (firstComparator != null) {
			if (sortDescending) {
				firstComparator = ComparatorUtils.reversedComparator(firstComparator);
			}
			// Use this as the initial sort comparator, then sort by printer
			// and user name.
			comparators.add(firstComparator);
			// The tie-breakers are never reversed, whatever the sort direction.
			comparators.add(PRINTER_COMPARATOR);
			comparators.add(USERNAME_COMPARATOR);
		} else {
			// Default comparator
			comparators.add(ComparatorUtils.reversedComparator(CREATE_TIME_COMPARATOR));
		}

		// Sorts the caller's list in place.
		Collections.sort(events, ComparatorUtils.chainedComparator(comparators));
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#getHeldJobCount()
	 */
	@Override
	public int getHeldJobCount() {
		// The count includes expired entries that are still within the sweep's 400-second grace
		// period.
		cleanupOldPrintEventsIfRequired();

		return _heldEvents.size();
	}

	/**
	 * A held job can be cancelled only while it is in HOLD. It can be released while in HOLD by a
	 * manager, or by anyone when its mode is STANDARD. For example, a MANAGER_ONLY job viewed
	 * without manager rights can be cancelled but not released.
	 */
	private HeldPrintEvent createHeldPrintEvent(HeldStoredEvent storedEvent,
			boolean isReleaseStationManager) {

		boolean isHeld = storedEvent.getAction() == PrintEventActionEnum.HOLD;

		boolean canCancel = isHeld;
		boolean canRelease = isHeld
				&& (isReleaseStationManager || storedEvent.getReleaseMode() == ReleaseMode.STANDARD);

		String redirectToQueueDisplayName = null;

		// The display name is built as server\printer only when both redirect names are set, which
		// happens after a redirect release.
		if (storedEvent.getRedirectToServer() != null && storedEvent.getRedirectToPrinter() != null) {
			redirectToQueueDisplayName = storedEvent.getRedirectToServer()
				+ '\\' 
				+ storedEvent.getRedirectToPrinter();
		}

		// false and null mark this as a held job rather than a denied one.
		HeldPrintEvent event = new HeldPrintEvent(storedEvent.getPrintEvent(), storedEvent
				.getAction(), redirectToQueueDisplayName, canRelease,
				canCancel, false, null);

		return event;
	}

	/**
	 * A denied job is shown with action DENIED, its denied reason, and neither release nor cancel
	 * allowed.
	 */
	private HeldPrintEvent createDeniedPrintEvent(DeniedStoredEvent deniedEvent) {
		boolean canCancel = false;
		boolean canRelease = false;
		String redirectToQueueDisplayName = null;

		HeldPrintEvent event = new HeldPrintEvent(deniedEvent.getPrintEvent(),
				PrintEventActionEnum.DENIED, redirectToQueueDisplayName, canRelease,
				canCancel, true, deniedEvent.getDeniedReason());

		return event;
	}

	/**
	 * Gives a station the shared auth token, or an error message. A station of type "gui" (any
	 * case) must fit within the licensed count; any other type is recorded as a session and gets
	 * the token without a licence check.
	 */
	@Override
	public ReleaseStationAuthResponse authenticateReleaseStation(String releaseStationId,
			String releaseStationType, String authDetails) {

		ReleaseStationAuthResponse response = new ReleaseStationAuthResponse();

		// Only 'GUI' clients require licensing
		boolean requiresLicense = StringUtils.equalsIgnoreCase("gui", releaseStationType);

		// A session is still created or refreshed here, but it does not count against the licence.
		if (!requiresLicense) {
			// Just send back an auth-token, no authentication required
			ReleaseStationSession session = getReleaseStationSession(releaseStationId,
					requiresLicense);
			if (logger.isDebugEnabled()) {
				logger.debug("Authenticating release station that doesn't require a license: "
						+ session);
			}

			// Client doesn't require a license
			response.setAuthToken(getReleaseStationAuthToken());
			return response;
		}

		// Authenticate release stations that require licenses.

		int licensedReleaseStations = getLicensedReleaseStations();
		// A negative licence value is turned into Integer.MAX_VALUE by getLicensedReleaseStations,
		// so only exactly zero is refused here.
		if (licensedReleaseStations == 0) {
			// Not licensed for release stations, send back error
			response.setErrorMessage(Messages.getString(getClass(), 
					"ReleaseStationManager.no-release-stations-with-free-license", new String[0]));
			return response;
		}

		// Clean up old release station connections before
		// reviewing the currently licensed count.
		cleanupOldSessions();

		// A station that already has a session gets the token without a recount. Asking for it
		// with a licence marks the session as requiring one.
		if (hasReleaseStationSession(releaseStationId)) {
			// already running
			ReleaseStationSession session = getReleaseStationSession(releaseStationId,
					requiresLicense);

			logger.debug("Has existing release station session: " + session);

			response.setAuthToken(getReleaseStationAuthToken());

			return response;
		}

		// Create the session so it is included in the running count
		ReleaseStationSession session = getReleaseStationSession(releaseStationId, requiresLicense);

		// The count includes the session just created. For example, with 3 licences and 3 stations
		// already running, the new one is the 4th, and 4 > 3 gives the error.
		int runningReleaseStations = getRunningReleaseStationCountThatRequireLicenses();
		// A refused station's session stays in the map and keeps counting until it has been idle
		// for 20 minutes.
		if (runningReleaseStations <= licensedReleaseStations) {
			response.setAuthToken(getReleaseStationAuthToken());
		} else {
			response.setErrorMessage(Messages.getString(getClass(), 
					"ReleaseStationManager.not-enough-release-station-licenses",
					new String[] {
							String.valueOf(runningReleaseStations),
							String.valueOf(licensedReleaseStations),
							ApplicationInfo.getInstance().getSupportVendor() }));

			// The licence warning goes to the application log only once per session.
			if (!session.hasLoggedExceededLicense()) {
				getApplicationLogManager().logWarn(
						getClass(),
						"ReleaseStationManager.log-licenses-exceeded",
						String.valueOf(runningReleaseStations),
						String.valueOf(licensedReleaseStations),
						ApplicationInfo.getInstance().getSupportVendor());

				session.setLoggedExceededLicense(true);
			}
		}

		return response;
	}

	/**
	 * A negative licence value, such as -1, means unlimited and is returned as Integer.MAX_VALUE.
	 */
	private int getLicensedReleaseStations() {
		LicenseManager.License license = getLicenseManager().getLicence();

		int licenses = license.getLicensedReleaseStations();
		return (licenses < 0) ? Integer.MAX_VALUE : licenses;
	}

	/**
	 * Returns the single token that all stations share. On first use it creates one (130 random
	 * bits written in base 32, then MD5-hashed) and stores it in config, so later calls return the
	 * stored value.
	 */
	private String getReleaseStationAuthToken() {
		String token = getConfigManager().getString("release-station.auth-token");
		if (StringUtils.isBlank(token)) {
			// Generate a new random token
			token = Checksum.getMD5Sum(new BigInteger(130, new SecureRandom()).toString(32));
			// Save this in the config db (auth-token)
			getConfigManager().setString("release-station.auth-token", token);
		}

		return token;
	}

	@Override
	public void checkReleaseStationSession(String authToken, String releaseStationId) {
		// Refreshes the station's session, creating one with no licence requirement if it is
		// missing, and then compares tokens. A mismatch or a null token throws ServiceException.
		ReleaseStationSession session = getReleaseStationSession(releaseStationId, false);

		if (logger.isDebugEnabled()) {
			logger.debug("Checking release station session: " + session.toString());
		}

		String actualAuthToken = getReleaseStationAuthToken();
		if (!actualAuthToken.equals(authToken)) {
			throw new ServiceException("Unable to authenticate release station. Release station id: "
					+ releaseStationId);
		}
	}

	/**
	 * @see biz.brarorex.pcng.service.ReleaseStationManager#getRecentlyReleasedFromPrinters(java.lang.String,
	 *      int)
	 */
	@Override
	public List<Printer> getRecentlyReleasedFromPrinters(String username, int limit) {
		// Returns up to limit printers from the user's recently-released list. Entries are skipped
		// when their id is non-numeric, or when the printer is unknown, deleted, disabled or not
		// available to the user's groups. An unknown user gives an empty list.
		PrinterManager printerManager = getPrinterManager();

		User user = getUserManager().getUser(username);
		List<Printer> recentPrinters = Lists.newArrayList();
		if (user == null) {
			return recentPrinters;
		}

		// Recent printers are stored in the user attributes
		String[] printerIds = user.getAttributes().getStringArray(
				"stats.recently-released-from-printers", new String[0]);

		for (String printerId : printerIds) {
			try {
				Printer fetchedPrinter = printerManager.getPrinterById(Long.parseLong(printerId));

				if (fetchedPrinter == null || fetchedPrinter.isDeleted()
						|| fetchedPrinter.isDisabled()) {
					logger.debug("Ignoring recently selected printer with ID: " + printerId);
				} else {
					// Only display printer if user is in a group with access to
					// printer
					if (fetchedPrinter.isAvailableToGroups(user.getGroups())) {
						recentPrinters.add(fetchedPrinter);
					}
				}
			} catch (NumberFormatException e) {
				// Id format in user attributes is invalid
				logger.debug("Issue with recently selected printer.", e);
			}
		}

		// The limit is applied after filtering, and Guava's Iterables.limit rejects a negative
		// limit with IllegalArgumentException.
		return Lists.newArrayList(Iterables.limit(recentPrinters, limit));
	}

	@Override
	public void associatePayAndReleaseTransactions(String eventId, Long paymentTransactionId,
			List<Long> usageTransactionIds) {
		// Throws ServiceException for an unknown id. The stored ids are copied onto the print
		// event in processPrintEventStage2.
		synchronized (_heldEvents) {
			HeldStoredEvent e = _heldEvents.getEventById(eventId);
			if (e == null) {
				// This may happen if the job is already released
				String errorMessage = "Unable to find held event ID: " + eventId;
				logger.error(errorMessage);
				throw new ServiceException(errorMessage);
			}
			e.setPaymentTransactionId(paymentTransactionId);
			e.setUsageTransactionIds(usageTransactionIds);
		}
	}

	/**
	 * Looks up a session by its normalised id, without creating one.
	 */
	private synchronized boolean hasReleaseStationSession(String releaseStationId) {
		releaseStationId = ReleaseStationSession.normaliseReleaseStationId(releaseStationId);

		return _releaseStationSessions.containsKey(releaseStationId);
	}

	/**
	 * Gets or creates the session for the normalised id and marks it active. The licence
	 * requirement can be switched on for an existing session but is never switched off here.
	 */
	private synchronized ReleaseStationSession getReleaseStationSession(String releaseStationId,
			boolean requiresLicense) {
		releaseStationId = ReleaseStationSession.normaliseReleaseStationId(releaseStationId);

		ReleaseStationSession session = _releaseStationSessions.get(releaseStationId);
		if (session == null) {
			logger.debug("Creating new release station session for: " + releaseStationId);

			session = new ReleaseStationSession(releaseStationId, requiresLicense);
			_releaseStationSessions.put(releaseStationId, session);
		} else if (requiresLicense) {
			// An existing session may have been created without requiring a
			// license; once requested it requires one.
			session.setRequiresLicense(requiresLicense);
		}

		// Every lookup counts as activity, which keeps the session from being expired.
		session.updateActivity();

		// Expired sessions are cleaned from here at most once every 5 minutes, in addition to the
		// cleanup before each licensed authentication.
		if (System.currentTimeMillis() > _nextSessionCleanupTime) {
			// Clean up expired sessions
			cleanupOldSessions();

			_nextSessionCleanupTime = System.currentTimeMillis()
					+ SESSION_CLEANUP_DURATION_MILLIS;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Total sessions: " + _releaseStationSessions.size());
		}

		return session;
	}

	/**
	 * Keeps a denied job for display. It is stored only for a reason that is not a cancellation
	 * type, or for SCRIPT_CANCELLED.
	 */
	@Override
	public void createAndAddDeniedPrintEvent(PrintEvent event, PrintDeniedReasonEnum deniedReason) {
		int timeoutMins = getConfigManager().getInteger(
				"release-station.denied-job-expiry-mins");
		// A setting of zero or below turns off storing denied jobs.
		if (timeoutMins <= 0) {
			return;
		}

		if (!deniedReason.isCancellationType() || deniedReason == PrintDeniedReasonEnum.SCRIPT_CANCELLED) {
			// For example, 15 minutes gives 900,000 ms.
			long timeoutMillis = timeoutMins * 60L * 1000L;
			DeniedStoredEvent deniedEvent = new DeniedStoredEvent(event, timeoutMillis,
					deniedReason);

			_deniedEvents.addEvent(deniedEvent);
		}
	}

	/**
	 * Counts only sessions that require a licence, including idle sessions that have not been
	 * cleaned up yet.
	 */
	@Override
	public synchronized int getRunningReleaseStationCountThatRequireLicenses() {
		int count = 0;
		for (ReleaseStationSession session : _releaseStationSessions.values()) {
			if (session.isRequiresLicense()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Removes sessions idle for more than 20 minutes. They are collected first and removed
	 * afterwards, so the HashMap is not changed while its values are being iterated.
	 */
	private synchronized void cleanupOldSessions() {
		List<ReleaseStationSession> sessionsToDelete = new ArrayList<ReleaseStationSession>();

		long oldestActivityTime = System.currentTimeMillis() - 
				MAX_SESSION_AGE_IN_MILLIS;

		for (ReleaseStationSession session : _releaseStationSessions.values()) {
			if (session.getLastActivity() < oldestActivityTime) {
				sessionsToDelete.add(session);
			}
		}

		for (ReleaseStationSession session : sessionsToDelete) {
			if (logger.isDebugEnabled()) {
				logger.debug("Expiring release station session for rsId: "
						+ session._releaseStationId);
			}
			_releaseStationSessions.remove(session._releaseStationId);
		}
	}

	// Define comparators as static classes
	private static final Comparator<HeldPrintEvent> PRINTER_COMPARATOR = ComparatorUtils.chainedComparator(
			new Comparator<HeldPrintEvent>() {
				// Part of a chain: server names are compared first, and printer names break ties.
				@Override
				public int compare(HeldPrintEvent o1, HeldPrintEvent o2) {
					return ComparatorUtils.NATURAL_COMPARATOR.compare(o1.getPrintEvent().getServerName(), o2
							.getPrintEvent().getServerName());
				}
			}, new Comparator<HeldPrintEvent>() {
				@Override
				public int compare(HeldPrintEvent o1, HeldPrintEvent o2) {
					return ComparatorUtils.NATURAL_COMPARATOR.compare(o1.getPrintEvent().getPrinterName(), o2
							.getPrintEvent().getPrinterName());
				}
			});

	/**
	 * Uses natural String order, so user names that differ only in case sort apart.
	 */
	private static final Comparator<HeldPrintEvent> USERNAME_COMPARATOR = new Comparator<HeldPrintEvent>() {
		@Override
		public int compare(HeldPrintEvent o1, HeldPrintEvent o2) {
			return ComparatorUtils.NATURAL_COMPARATOR.compare(o1.getPrintEvent().getAssociatedUser(), o2
					.getPrintEvent().getAssociatedUser());
		}
	};

	/**
	 * Compares the print event's own event time, not the record's creation time.
	 */
	private static final Comparator<HeldPrintEvent> CREATE_TIME_COMPARATOR = new Comparator<HeldPrintEvent>() {
		@Override
		public int compare(HeldPrintEvent o1, HeldPrintEvent o2) {
			return ComparatorUtils.NATURAL_COMPARATOR.compare(o1.getPrintEvent().getEventTime(), o2.getPrintEvent()
					.getEventTime());
		}
	};

	/**
	 * Common base for both stores. Creation time and expiry are fixed when the record is
	 * constructed, and expiry is construction time plus timeoutMillis.
	 */
	static abstract class StoredEvent {
		private final PrintEvent _printEvent;
		/**
		 * Taken when the object is created, in the same constructor call as the expiry time.
		 */
		private final long _creationTime = System.currentTimeMillis();

		// Time at which the event expires (millis)
		private final long _expiryTime;

		public final PrintEvent getPrintEvent() {
			return _printEvent;
		}

		public final long getExpiryTime() {
			return _expiryTime;
		}

		public final long getCreationTime() {
			return _creationTime;
		}

		public StoredEvent(PrintEvent event, long timeoutMillis) {
			_expiryTime = System.currentTimeMillis() + timeoutMillis;
			_printEvent = event;
		}
	}

	/**
	 * A denied job kept only for display. It has no action and no lock-guarded state.
	 */
	static class DeniedStoredEvent extends StoredEvent {
		private final PrintDeniedReasonEnum _deniedReason;

		public DeniedStoredEvent(PrintEvent event, long timeoutMillis,
				PrintDeniedReasonEnum deniedReason) {
			super(event, timeoutMillis);
			_deniedReason = deniedReason;
		}

		public PrintDeniedReasonEnum getDeniedReason() {
			return _deniedReason;
		}

		@Override
		public String toString() {
			ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this).append("creationTime",
					new Date(getCreationTime())).append("expiryTime", new Date(getExpiryTime()))
					.append("deniedReason", getDeniedReason());
			return tsb.toString();
		}
	}

	/**
	 * A job awaiting release. The manager changes its action, flags and redirect target only while
	 * synchronized on the object itself.
	 */
	static class HeldStoredEvent extends StoredEvent {
		private final ReleaseMode _releaseMode;
		private String _chargeToUser;
		private PrintEventActionEnum _action;
		private boolean _deleted;
		/**
		 * Stays -1 until PRINT, CANCEL or REDIRECT is set. The sweep and processPreNotification
		 * read any value above zero as "an action was given".
		 */
		private long _actionSetDate = -1;
		/**
		 * Refreshed on each provider poll. The sweep will not remove a record that has an action
		 * set while the provider is still polling it.
		 */
		private long _lastPrintProviderActivity = System.currentTimeMillis();
		private String _redirectToServer;
		private String _redirectToPrinter;

		private Long _paymentTransactionId;
		private List<Long> _usageTransactionIds;
		/**
		 * Guards the pre-timeout notification so it is sent only once.
		 */
		private boolean _sentPreTimeoutNotification;

		public HeldStoredEvent(PrintEvent event, ReleaseMode releaseMode, long timeoutMillis) {
			super(event, timeoutMillis);

			_releaseMode = releaseMode;
			// Every new record starts held with no charge user.
			_action = PrintEventActionEnum.HOLD;
			_chargeToUser = null;
		}

		public ReleaseMode getReleaseMode() {
			return _releaseMode;
		}

		/**
		 * Only PRINT, CANCEL and REDIRECT stamp the action time. Setting one of them again
		 * refreshes the stamp.
		 */
		public void setAction(PrintEventActionEnum action) {
			if (action == PrintEventActionEnum.PRINT ||
					action == PrintEventActionEnum.CANCEL ||
					action == PrintEventActionEnum.REDIRECT) {
				_actionSetDate = System.currentTimeMillis();
			}

			_action = action;
		}

		public PrintEventActionEnum getAction() {
			return _action;
		}

		@Override
		public String toString() {
			// An action time still at -1 is shown as an empty string.
			ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this).append("creationTime",
					new Date(getCreationTime())).append("expiryTime", new Date(getExpiryTime()))
					.append("lastProviderActivity", new Date(_lastPrintProviderActivity)).append(
							"action", _action).append("actionSetDate",
							_actionSetDate > 0 ? (Object) new Date(_actionSetDate) : "").append("deleted",
							_deleted).append("releaseMode", _releaseMode.getName()).append(
							"chargeToUser", _chargeToUser).append("event", super.getPrintEvent());

			if (StringUtils.isNotBlank(_redirectToServer)) {
				tsb.append("redirectToServer", _redirectToServer);
			}
			if (StringUtils.isNotBlank(_redirectToPrinter)) {
				tsb.append("redirectToPrinter", _redirectToPrinter);
			}
			if (_paymentTransactionId != null) {
				tsb.append("paymentTransactionId", _paymentTransactionId);
			}
			if (_usageTransactionIds != null) {
				tsb.append("usageTransactionIds", _usageTransactionIds);
			}

			return tsb.toString();
		}

		public String getChargeToUser() {
			return _chargeToUser;
		}

		public void setChargeToUser(String chargeToUser) {
			_chargeToUser = chargeToUser;
		}

		public long getActionSetDate() {
			return _actionSetDate;
		}

		public long getLastPrintProviderActivity() {
			return _lastPrintProviderActivity;
		}

		public void updateLastPrintProviderActivity() {
			_lastPrintProviderActivity = System.currentTimeMillis();
		}

		public final boolean isDeleted() {
			return _deleted;
		}

		public final void setDeleted(boolean deleted) {
			this._deleted = deleted;
		}

		public String getRedirectToServer() {
			return _redirectToServer;
		}

		public void setRedirectToServer(String redirectToServer) {
			this._redirectToServer = redirectToServer;
		}

		public String getRedirectToPrinter() {
			return _redirectToPrinter;
		}

		public void setRedirectToPrinter(String redirectToPrinter) {
			this._redirectToPrinter = redirectToPrinter;
		}

		public Long getPaymentTransactionId() {
			return _paymentTransactionId;
		}

		public void setPaymentTransactionId(Long paymentTransactionId) {
			this._paymentTransactionId = paymentTransactionId;
		}

		public List<Long> getUsageTransactionIds() {
			return _usageTransactionIds;
		}

		public void setUsageTransactionIds(List<Long> usageTransactionIds) {
			this._usageTransactionIds = usageTransactionIds;
		}

		public boolean isSentPreTimeoutNotification() {
			return _sentPreTimeoutNotification;
		}

		public void setSentPreTimeoutNotification(boolean sentPreTimeoutNotification) {
			this._sentPreTimeoutNotification = sentPreTimeoutNotification;
		}
	}

	/**
	 * Events are stored by event id in a concurrent map.
	 */
	static class HeldPrintEvents<T extends StoredEvent> {
		/**
		 * Guava's MapMaker.makeMap gives a concurrent map, so lookups and removals may run while
		 * other threads iterate over it.
		 */
		private final Map<String, T> _eventsById = new MapMaker().initialCapacity(100).makeMap();

		public void addEvent(T event) {
			_eventsById.put(event.getPrintEvent().getEventID(), event);
		}

		public T getEventById(String eventId) {
			return _eventsById.get(eventId);
		}

		/**
		 * Removes a record whose expiry passed more than 400,000 ms ago, or whose action was set
		 * more than 400,000 ms ago with no provider poll in that time. For example, a record
		 * expiring at time T goes at the first sweep after T + 400,000.
		 */
		public void deleteOldAndExpiredEvents() {
			long oldestExpiryTime = System.currentTimeMillis() - 400000L; // 400 seconds grace period
			long oldestActionSetTime = oldestExpiryTime;

			// Add anything to be removed to this list
			List<T> toRemove = new ArrayList<T>();

			// One record can meet both conditions and be listed twice. The second removal by id is
			// then a no-op.
			for (T event : _eventsById.values()) {
				// Add any expired events to be removed
				if (event.getExpiryTime() < oldestExpiryTime) {
					if (logger.isDebugEnabled()) {
						logger.debug("Removing expired release station event: " + event);
					}

					toRemove.add(event);
				}

				// Add any past action date events to be removed, however only
				// remove if the job wasn't recently picked up by the provider.
				if (event instanceof HeldStoredEvent) {
					HeldStoredEvent heldEvent = (HeldStoredEvent) event;

					if (heldEvent.getActionSetDate() > 0
							&& heldEvent.getActionSetDate() < oldestActionSetTime
							&& heldEvent.getLastPrintProviderActivity() < oldestActionSetTime) {
						if (logger.isDebugEnabled()) {
							logger
									.debug("Removing release station event that hasn't been picked up by provider: "
											+ event);
						}

						toRemove.add(event);
					}
				}
			}

			// Remove any events that we found to be expired above
			for (T event : toRemove) {
				// Removal happens after the scan, which keeps the scan over the map's values
				// separate from the changes.
				removeEvent(event);
			}
		}

		/**
		 * Removes by event id, so whichever entry is stored under that id is removed.
		 */
		public void removeEvent(T event) {
			PrintEvent pEvent = event.getPrintEvent();
			String eventID = pEvent.getEventID();
			if (logger.isDebugEnabled()) {
				logger.debug("Removing event id: " + eventID);
			}
			_eventsById.remove(eventID);
		}

		/**
		 * Returns the unexpired records for a user, for the users named in the user's
		 * "release.jobs-from-other-users" attribute, and for the members of the groups named in
		 * "release.jobs-from-other-groups".
		 */
		public List<T> getEventsForUser(UserManager userManager, String userName) {
			// The requesting user is always included, even if the user is not found below.
			Set<String> userNames = Sets.newHashSet(UserUtils.normaliseUsername(userName));

			// Get the user
			User user = userManager.getUser(userName);

			if (user != null) {
				// Add on behalf of users.. if this isn't blank.
				String onBehalfOfUsers = user.getAttributes().getString(
						"release.jobs-from-other-users", "");
				if (StringUtils.isNotBlank(onBehalfOfUsers)) {
					logger.debug("Getting jobs for user: " + userName
							+ ", including jobs for users: " + onBehalfOfUsers);

					// The list is split on commas and the whitespace around them, so "a , b" gives
					// a and b. Blank parts are ignored.
					for (String u : onBehalfOfUsers.split("\\s*,\\s*")) {
						if (StringUtils.isNotBlank(u)) {
							userNames.add(UserUtils.normaliseUsername(u));
						}
					}
				}

				// Add on behalf of groups...
				String onBehalfOfGroups = user.getAttributes().getString(
						"release.jobs-from-other-groups", "");
				if (StringUtils.isNotBlank(onBehalfOfGroups)) {
					// split groups by comma and iterate through each group
					// adding members to userNames set
					for (String groupName : onBehalfOfGroups.split("\\s*,\\s*")) {
						if (StringUtils.isNotBlank(groupName)) {
							Group group = getGroupManager().getGroup(groupName);
							if (group != null) {
								// Group member names are added as they are returned, while each
								// event's user name is normalised before the contains check.
								List<String> groupMembers = getGroupManager().getGroupMemberUserNames(group);
								userNames.addAll(groupMembers);
							}
						}
					}
				}
			}

			List<T> l = new ArrayList<T>();

			long now = System.currentTimeMillis();

			// Records at or past their expiry are skipped, although they stay in the map until a
			// sweep removes them.
			for (T event : _eventsById.values()) {
				if (event.getExpiryTime() <= now) {
					continue;
				}

				String eventUserName = UserUtils.normaliseUsername(event.getPrintEvent()
						.getAssociatedUser());

				if (userNames.contains(eventUserName)) {
					l.add(event);
				}
			}

			return l;
		}

		/**
		 * Returns every unexpired record, in the map's iteration order.
		 */
		public List<T> getEvents() {
			List<T> l = new ArrayList<T>(_eventsById.size());

			long now = System.currentTimeMillis();

			for (T event : _eventsById.values()) {
				if (event.getExpiryTime() <= now) {
					continue;
				}

				l.add(event);
			}

			return l;
		}

		/**
		 * Counts every stored record, including expired ones.
		 */
		public int size() {
			return _eventsById.size();
		}

		@Override
		public String toString() {
			return ObjectUtils.createToStringBuilder(this).append("eventCount", _eventsById.size())
					.toString();
		}
	}

	/**
	 * Tracks one release station: when it was last active, whether it needs a licence, and whether
	 * the licence warning has already been logged for it.
	 */
	private static class ReleaseStationSession {
		private String _releaseStationId;
		private long _sessionStartTime;
		private long _lastActivity;
		private boolean _loggedExceededLicense;
		private boolean _requiresLicense;

		public ReleaseStationSession(String releaseStationId, boolean requiresLicense) {
			_releaseStationId = normaliseReleaseStationId(releaseStationId);

			_requiresLicense = requiresLicense;
			_sessionStartTime = System.currentTimeMillis();
			_lastActivity = _sessionStartTime;
		}

		/**
		 * Setting the last activity to 0 makes the next cleanupOldSessions remove the session.
		 */
		public void expireSession() {
			_lastActivity = 0;
		}

		public void updateActivity() {
			_lastActivity = System.currentTimeMillis();
		}

		public long getLastActivity() {
			return _lastActivity;
		}

		public String getReleaseStationId() {
			return _releaseStationId;
		}

		public long getSessionStartTime() {
			return _sessionStartTime;
		}

		/**
		 * A null id becomes an empty string, and " RS-1 " becomes "rs-1".
		 */
		public static String normaliseReleaseStationId(String id) {
			return StringUtils.trimToEmpty(id).toLowerCase();
		}

		@Override
		public String toString() {
			return ObjectUtils.createToStringBuilder(this).append("rsId", _releaseStationId).append(
					"sessionStart", new Date(_sessionStartTime)).append("lastActivity",
					new Date(_lastActivity)).toString();
		}

		public boolean hasLoggedExceededLicense() {
			return _loggedExceededLicense;
		}

		public void setLoggedExceededLicense(boolean loggedExceededLicense) {
			this._loggedExceededLicense = loggedExceededLicense;
		}

		public boolean isRequiresLicense() {
			return _requiresLicense;
		}

		public void setRequiresLicense(boolean requiresLicense) {
			this._requiresLicense = requiresLicense;
		}
	}

	public UserManager getUserManager() {
		return _userManager;
	}

	public void setUserManager(UserManager userManager) {
		_userManager = userManager;
	}
	
	public static GroupManager getGroupManager() {
		return _groupManager;
	}

	/**
	 * Writes the static field, so the value set here is seen through the static getGroupManager by
	 * every HeldPrintEvents.
	 */
	public void setGroupManager(GroupManager groupManager) {
		_groupManager = groupManager;
	}

	public AccountManager getAccountManager() {
		return _accountManager;
	}

	public void setAccountManager(AccountManager accountManager) {
		_accountManager = accountManager;
	}

	public LicenseManager getLicenseManager() {
		return _licenseManager;
	}

	public void setLicenseManager(LicenseManager licenseManager) {
		_licenseManager = licenseManager;
	}

	public NotificationManager getNotificationManager() {
		return _notificationManager;
	}

	public void setNotificationManager(NotificationManager notificationManager) {
		_notificationManager = notificationManager;
	}

	public JobRedirectionManager getJobRedirectionManager() {
		return _jobRedirectionManager;
	}

	public void setJobRedirectionManager(JobRedirectionManager jobRedirectionManager) {
		_jobRedirectionManager = jobRedirectionManager;
	}

	public PrinterManager getPrinterManager() {
		return _printerManager;
	}

	public void setPrinterManager(PrinterManager printerManager) {
		_printerManager = printerManager;
	}

	public RecentActivityLogManager getRecentActivityLogManager() {
		return _recentActivityLogManager;
	}

	public void setRecentActivityLogManager(RecentActivityLogManager recentActivityLogManager) {
		_recentActivityLogManager = recentActivityLogManager;
	}

	/**
	 * Uses the PluginManager singleton, the same instance the batch credit check reads directly.
	 */
	private static PluginManager getPluginManager() {
		return PluginManager.getInstance();
	}

	public TransactionHelper getTransactionHelper() {
		return _transactionHelper;
	}

	public void setTransactionHelper(TransactionHelper transactionHelper) {
		this._transactionHelper = transactionHelper;
	}

	public PrintProviderPushEventsManager getPrintProviderPushEventsManager() {
		return _printProviderPushEventsManager;
	}

	public void setPrintProviderPushEventsManager(PrintProviderPushEventsManager printProviderPushEventsManager) {
		this._printProviderPushEventsManager = printProviderPushEventsManager;
	}

	public ConfigManager getConfigManager() {
		return _configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		_configManager = configManager;
	}
}
