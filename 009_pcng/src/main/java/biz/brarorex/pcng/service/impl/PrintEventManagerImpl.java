/*
 * Entry point for print-related events: live print events, replayed past print events, jobs
 * cancelled from an OS queue, and hardware page checks on already logged jobs. Each path calls a
 * transaction manager in a fixed order and wraps account, user and printer work in ServiceLocks
 * keyed by account, username and "server\printer". A PrintWorkflowState created per event carries
 * the response between steps. processEvent uses a concurrent map of event IDs to stop two threads
 * from handling the same event at once. It turns any failure into an ERROR response instead of
 * throwing it to the caller.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.event.ChargeableEvent;
import biz.brarorex.pcng.domain.event.ChargeableEventResponse;
import biz.brarorex.pcng.domain.event.PastPrintEvent;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PastPrintEventTransactionManager;
import biz.brarorex.pcng.service.PrintEventManager;
import biz.brarorex.pcng.service.PrintEventTransactionManager;
import biz.brarorex.pcng.service.PrintWorkflowReponse;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.PrinterStateCache;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ThreadDetails;
import biz.brarorex.pcng.util.tuple.Triple;

import com.google.common.collect.Maps;
import com.mchange.v2.resourcepool.TimeoutException;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrintEventManagerImpl extends ServiceBase implements PrintEventManager {

	private static final Log logger = LogFactory.getLog(PrintEventManagerImpl.class);

	private PrintEventTransactionManager _printEventTransactionManager;
	private PastPrintEventTransactionManager _pastPrintEventTransactionManager;
	private AccountManager _accountManager;
	private PrinterManager _printerManager;
	private UserManager _userManager;
	private ConfigManager _configManager;
	private PrinterUsageLogDAO _printerUsageLogDAO;
	private PrinterStateCache _printerStateCache;
	
	/** Print event ids currently being processed, mapped to the name of the processing thread */
	private final Map<String, String> _jobEventIdsInProgress = Maps.newConcurrentMap();
	
	/**
	 * The null and type checks sit outside the try, so their IllegalArgumentExceptions reach the
	 * caller. Every Throwable raised inside the try, Errors included, is caught and becomes
	 * PrintEventResponse.ERROR.
	 */
	@Override
	public ChargeableEventResponse processEvent(ChargeableEvent chargeableEvent) {
				
		if (chargeableEvent == null) {
			throw new IllegalArgumentException("Print event is null");
		}
		if (!(chargeableEvent instanceof PrintEvent)) {
			throw new IllegalArgumentException("Expected a PrintEvent.  Got: " +
					chargeableEvent.getClass().getName());
		}
	
		PrintEventResponse r = null;
		
		// Log how long this takes, along with job details.
		long startTime = System.currentTimeMillis();
		
		String processingPrintEventId = null;
		
		String initialThreadName = null;
		
		try {
			PrintEvent pe = (PrintEvent) chargeableEvent;
			
			// Updates the thread name to include the ID of the job.  Creates a bit more tracing clarity.
			if (logger.isDebugEnabled()) {
				// The thread is renamed only when debug logging is on. Otherwise initialThreadName
				// stays null, which tells the finally block there is nothing to restore.
				initialThreadName = Thread.currentThread().getName();
				Thread.currentThread().setName("job:" + pe.getEventID() + " " + initialThreadName);
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Processing print event: " + pe);
			}
								
			// Pre-notifications skip the in-progress check, so they are never put in the map and
			// can run alongside each other or alongside the full notification for the same ID.
			if (!pe.isPreNotification()) {
			
				final String printEventId = pe.getEventID();
				
				// putIfAbsent is atomic, so only one thread can claim an event ID. Any other
				// thread gets back the claiming thread's name. The cast relies on the field being
				// created with Maps.newConcurrentMap.
				final String processingThread = ((ConcurrentMap<String, String>) _jobEventIdsInProgress)
						.putIfAbsent(printEventId, Thread.currentThread().getName());
				
				if (processingThread != null) {
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder()
							.append("Job is already being processed by thread: '")
							.append(processingThread)
							.append("'. Asking this job to hold for: ")
							.append(80000).toString());
					}
					
					// The duplicate is told to hold for the same 80000 that is logged above.
					// processingPrintEventId is still null here, so the finally block leaves the
					// other thread's claim in place.
					r = PrintEventResponse.createHoldInstance(80000);
					return r; // Does the finally
				}
				
				// Set only after the claim succeeds, so the finally block removes only an entry
				// this thread added.
				processingPrintEventId = printEventId;
			}
						
			r = processPrintEventInternal(pe);
			
		} catch (Throwable e) {   // Need to be careful here.  Necessary to print to event log and
                                  // return a response that allows the print job to continue printing.

			Integer activeThreads = (Integer)ThreadDetails.getValue("RPC_ACTIVE_THREAD_COUNT");
			
			logger.error("Failed to process print job: " + e.getMessage() + ". Servlet Threads: " +
					activeThreads + ", Job: " + chargeableEvent, e);
			
			r = PrintEventResponse.ERROR;
			
			// DB connection timeout errors are not logged to the DB.
			boolean isDBConnectTimeoutError = false;
			// Checks the whole cause chain, so a pool TimeoutException wrapped several levels deep
			// still counts. Such failures are written only to the file log and return ERROR before
			// the application log call.
			for (Throwable cause = e; cause != null; cause = cause.getCause()) {
				if (cause instanceof TimeoutException) {
					isDBConnectTimeoutError = true;
					break;
				}
			}
			if (isDBConnectTimeoutError) {
				logger.debug("DB connect timeout error, don't log error to DB.");
				return r;
			}
								
			getApplicationLogManager().logWarn(getClass(), "PrintEventManager.FAILED_TO_PROCESS", e.getMessage());

		} finally {
			// So we can receive this event again, in case there's some bad error that
			// means we couldn't process it the first time around and a retry is appropriate.
			if (processingPrintEventId != null) {
				// Removing the claim whether processing succeeded or threw lets a later retry with
				// the same event ID go through.
				_jobEventIdsInProgress.remove(processingPrintEventId);
			}
			
			if (logger.isDebugEnabled()) {
				String result = r == null ? "null" : r.toFormattedString();
				logger.debug(new StringBuilder().append("Finished processing print event, instructed to: ")
						.append(result).append(", duration: ").append((System.currentTimeMillis() - startTime))
						.append(" ms").append("  ").append(chargeableEvent).toString());
			}
			
			if (initialThreadName != null) {
				Thread.currentThread().setName(initialThreadName);
			}
		}

		return r;
	}

	/**
	 * Runs one live event through these steps in order: alias mapping, the held-job short circuit,
	 * initial operations, account sync and save under locks, notifications, then cleanup. The
	 * result is whatever response the steps left in the workflow state.
	 */
	private PrintEventResponse processPrintEventInternal(PrintEvent printEvent) {

		// An alias is resolved before any workflow step, so every later lookup and lock key uses
		// the mapped username for both the associated user and the OS user.
		final String mappedUsername = getUserManager().aliasToUsername(printEvent.getAssociatedUser());
		
		if (mappedUsername != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Print event associated user mapped to: " + mappedUsername);
			}
			printEvent.setAssociatedUser(mappedUsername);
		    // We are mapping the associated user and the OS user to be the same thing.
			printEvent.setOSUser(mappedUsername);
		}
				
		//
		// Step 1: Perform initial pre-checks and business operations such as identifying & creating the user and
		// calculating cost
		//	
		final PrintWorkflowState state = new PrintWorkflowState();
		
		PrintWorkflowReponse wfResponse = 
			getPrintEventTransactionManager().noTransaction0CheckForShortCircuitForHeldJob(state, printEvent);
		
		// A held job returns here without the cleanup step.
		if (wfResponse == PrintWorkflowReponse.HasFinalResponse) {
			logger.debug("Held job, short-cutting further processing.");
			return state.getResponse();
		}
		
		wfResponse = getPrintEventTransactionManager().transaction1InitialOperations(state, printEvent);
		if (wfResponse == PrintWorkflowReponse.HasFinalResponse) {
			
			// A final response from the initial operations is still saved only if all of these
			// hold: it is a CANCEL, the job is not a pre-notification, printing was denied or
			// cancelled, and the state asks for disallowed jobs to be logged. Every other final
			// response skips saving but still goes through cleanup.
			if (state.getResponse().getPrintEventAction() == PrintEventActionEnum.CANCEL &&
					!printEvent.isPreNotification() && 
					state.hasPrintingBeenDeniedOrCancelled() && state.isLogDisallowedFinalResponse()) {
				
					logger.debug("Logging denied job after initial operations.");
					transaction3SaveAndCompleteWithUserAndPrinterLocks(state, printEvent);
			}
			
			performFinalCleanupIfRequired(state, printEvent);
			
			return state.getResponse();
		}
		
		// A HOLD without HasFinalResponse is treated as a broken state. The initial operations may
		// leave HOLD only together with a final response.
		if (state.getResponse().getPrintEventAction() == PrintEventActionEnum.HOLD) {
			throw new IllegalStateException("Unexpected response state: " + state.getResponse());
		}
				
		////////////////////////////////////////
		// Step 2: Synchronize the user/printer/event over the lock service.   We need to lock
		// since we are doing some account work.
		Object acctLock;
		// The account lock key is the shared account ID when the job is charged to a shared
		// account, and the username otherwise. The past-event and hardware-check paths build the
		// same key, so all account work on one account uses one lock key. A SHARED charge needs a
		// non-null shared account here.
		if (printEvent.getChargedTo() == PersonalOrSharedEnum.SHARED) {
			acctLock = printEvent.getSharedAccount().getId();
		} else {
			acctLock = printEvent.getAssociatedUser();
		}
		
		ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyAccount, acctLock,
			new Runnable() {
				@Override
				public void run() {
					// If printing was denied or cancelled, the credit sync is skipped, but the
					// event is still saved.
					if (!state.hasPrintingBeenDeniedOrCancelled()) {
						getPrintEventTransactionManager().transaction2SyncAccountAndCheckAvailableCreditIfRequired(state, printEvent);
					}
					transaction3SaveAndCompleteWithUserAndPrinterLocks(state, printEvent);
				}
		});
		
		getPrintEventTransactionManager().transaction4SendNotifications(state, printEvent);
		
		// A few steps to complete post transaction
		performFinalCleanupIfRequired(state, printEvent);
		
		return state.getResponse();
	}
	
	/**
	 * Takes the user lock first and the printer lock inside it, then saves. For example, server
	 * "srv1" and printer "lab" give the printer lock key "srv1\lab".
	 */
	private void transaction3SaveAndCompleteWithUserAndPrinterLocks(final PrintWorkflowState state, final PrintEvent printEvent) {

		ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyUser, printEvent.getAssociatedUser(),
			new Runnable() {
				public void run() {
					String printerName = printEvent.getServerName() + "\\" + printEvent.getPrinterName();
					ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyPrinter, printerName,
						new Runnable() {
							public void run() {
								getPrintEventTransactionManager().transaction3SaveAndComplete(state, printEvent);
							}
					});
			}
		});
	}

	private void performFinalCleanupIfRequired(PrintWorkflowState state, PrintEvent printEvent) {
		
		// Cleanup runs only for a non-pre-notification that is not on HOLD. An exception from
		// cleanup is logged and swallowed, so it cannot change a response that has already been
		// decided.
		if (printEvent.isPreNotification()) {
			// Pre-notifications need no cleanup; it is done on the later notifications.
		} else if (state.getResponse().getPrintEventAction() == PrintEventActionEnum.HOLD) {
			// Do nothing yet - not completely processed
		} else {
			try {
				getPrintEventTransactionManager().noTransactionLastCallCleanup(state, printEvent);
			} catch (Exception e) {
				logger.error("Error occurred during print event cleanup: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * A null result from the initial operations means the event is dropped without logging.
	 * Otherwise the account sync runs under the account lock alone, and the save runs in a second
	 * section holding the account, user and printer locks together.
	 */
	@Override
	public void processPastPrintEvent(PastPrintEvent pastPrintEvent) {
		
		// Step 1
		final PrintWorkflowState state = new PrintWorkflowState();
		
		final PrintEvent printEvent = getPastPrintEventTransactionManager().transaction1InitialOperations(state, pastPrintEvent);
		if (printEvent == null) {
			// The event "succeeded" but we don't continue, e.g. because the user was not created.
			if (logger.isDebugEnabled()) {
				logger.debug("Past print event will not be logged: " + pastPrintEvent);
			}
			
			return;
		}
		
		///////////////////////////////////////////////
		// Step 2: Sync the account
		
		// We need to lock this for account work.
		
		Object acctLock;
		if (printEvent.getChargedTo() == PersonalOrSharedEnum.SHARED) {
			acctLock = printEvent.getSharedAccount().getId();
		} else {
			acctLock = pastPrintEvent.getAssociatedUser();
		}


		ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyAccount, acctLock,
			new Runnable() {
				public void run() {
					getPastPrintEventTransactionManager().transaction2SyncAccount(state, printEvent);
				}
		});
		
		ServiceLocks.runWithAccountUserPrinterLocks(acctLock, printEvent.getAssociatedUser(), printEvent.getServerName() + "\\" + printEvent.getPrinterName(),
			new Runnable() {
				public void run() {
					//
					// Step 3: save the printer usage log and complete
					//
					getPastPrintEventTransactionManager().transaction3SaveAndComplete(state, printEvent);
				}
			}

		);
	}
			
	@Override
	public void processCancelledPrintJob(final String server, final String printer,
			final String jobId, boolean wasPrinting, final int pagesPrinted) {
		if (logger.isDebugEnabled()) {
			logger.debug("Processing cancelled print job: " + server + "\\" + printer +
				" jobID=" + jobId + " " + wasPrinting + " " + pagesPrinted);
		}
		
		// Remove the job from the printer state cache
		Printer p = getPrinterManager().getPrinter(server, printer);
		if (p != null) {
			getPrinterStateCache().removePrintEvent(p, jobId);
			
			// With the default 1440 minutes, the window is 1440 * 60000 = 86,400,000 ms back from
			// now. The long literal makes the multiplication long, so large configured values do
			// not overflow int.
			int timoutMins = getConfigManager().getInteger("print.auto-refund-cancelled-jobs-timeout-mins", /*Default: 24 hours*/1440);
			final Date newerThan = new Date(System.currentTimeMillis() - timoutMins * 60000L);
			final PrinterUsageLog log = getPrinterUsageLogDAO().getMostRecentLogForPrinterWithId(p, jobId, newerThan);
			if (log == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("No print log found for this printer/jobID within " + timoutMins + " mins " + "(since " + newerThan + ")");
					}
			}
			
			// Only a log that was allowed and is not already cancelled is changed, so a repeated
			// cancel notice for the same job does not reverse statistics or refund twice.
			if (log != null && log.isUsageAllowed() && !log.isCancelled()) {
				
				// If requested, we will refund any usage for this job that hasn't yet printed.
				if (logger.isDebugEnabled()) {
					logger.debug("Cancelling job");
				}
				
				// Flag as cancelled regardless of whether the job has started printing
				log.setCancelled(true);
				log.setDeniedReason(PrintDeniedReasonEnum.CANCELLED_FROM_OS_QUEUE);
				
				// A job that had started printing is only flagged as cancelled. A job that had not
				// started has its pages, sheets and cost subtracted from the statistics by passing
				// negated values.
				if (!wasPrinting) {
					
					log.setProducedPaper(false);
					
					// Remove the usage for the job from statistics
					ServiceUtils.addPrintStatistics(getConfigManager(), log.getUsedByUser(), p,
							-log.getTotalPages(),
							-log.getTotalSheets(),
							-log.getUsageCost(), -1);
					
					// The refund is the log's full usage cost and is skipped when the log is
					// already fully refunded.
					if (getConfigManager().getBoolean("print.auto-refund-cancelled-jobs") && !log.isFullyRefunded()) {
						
						final String comment = "[" + Messages.getString(getClass(), "PrintEventManager.auto-refund") + "]";
						
						getAccountManager().refundPrintUsage(log,
								log.getUsageCost(), comment,
								/*pageDetailsRemoved*/true);
					}
				}

			}
		}
		
		// Called for every cancel, even when the printer is unknown or no matching log was found.
		getPrintEventTransactionManager().noTransactionProcessQueueCancelledJob(jobId, server, printer);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Completed processing cancelled print job: " + 
					server + "\\" + printer + " jobID=" + jobId);
		}
	}
	
	/**
	 * Finds the most recent usage log for this printer and job ID inside the same timeout window
	 * as cancelled jobs. The triple gives the log ID, the username and the charged shared account
	 * ID. The hardware check then runs under the account, user and printer locks. If no log is
	 * found in the window, the call returns without doing anything.
	 */
	public void processPrintJobHardwareCheck(final String serverName, final String printerName, final String jobId, 
			final int pages, final int colorPages, final Boolean duplex, final String checkMethod,
			final String status, final String  statusMsg) {
		
		int timoutMins = getConfigManager().getInteger("print.auto-refund-cancelled-jobs-timeout-mins", /*Default: 24 hours*/1440);
		final Date newerThan = new Date(System.currentTimeMillis() - timoutMins * 60000L);
		
		final Triple<Long, String, Long> logInfo = getPrintEventTransactionManager().otherTxnGetMostRecentLogInfoForPrinterWithId(serverName, printerName, jobId, newerThan);
		
		if (logInfo == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("No print log found hardware check within " + timoutMins + " mins " + "(since " + newerThan + ")");
			}
			
			return;
		}
		
		final Long printerUsageLogId = logInfo.get0();
		final String username = logInfo.get1();
		final Long chargedSharedAcctId = logInfo.get2();
				
		final Object acctLock; // This is either the shared account or the user itself.
		// Follows the same lock-key rule as live events: a charged shared account ID is used when
		// present, and the username otherwise.
		if (chargedSharedAcctId != null) {
			acctLock = chargedSharedAcctId;
		} else {
			acctLock = username;
		}
		
		ServiceLocks.runWithAccountUserPrinterLocks(acctLock, username, serverName + "\\" + printerName,
			new Runnable() {
				public void run() {
					getPrintEventTransactionManager().hwCheckTxnProcessPrintJobHardwareCheck(printerUsageLogId, pages,
							colorPages, duplex, checkMethod, status, statusMsg);
				}
			});
	}

	
	public AccountManager getAccountManager() {
		return _accountManager;
	}

	public void setAccountManager(AccountManager accountManager) {
		_accountManager = accountManager;
	}

	public PrinterManager getPrinterManager() {
		return _printerManager;
	}

	public void setPrinterManager(PrinterManager printerManager) {
		_printerManager = printerManager;
	}
	
	public PrinterUsageLogDAO getPrinterUsageLogDAO() {
		return _printerUsageLogDAO;
	}

	public void setPrinterUsageLogDAO(PrinterUsageLogDAO printerUsageLogDAO) {
		_printerUsageLogDAO = printerUsageLogDAO;
	}

	public ConfigManager getConfigManager() {
		return _configManager;
	}

	public void setConfigManager(ConfigManager configManager) {
		_configManager = configManager;
	}
	
	public UserManager getUserManager() {
		return _userManager;
	}

	public void setUserManager(UserManager userManager) {
		_userManager = userManager;
	}
	
	public PrintEventTransactionManager getPrintEventTransactionManager() {
		return _printEventTransactionManager;
	}

	public void setPrintEventTransactionManager(PrintEventTransactionManager printEventTransactionManager) {
		_printEventTransactionManager = printEventTransactionManager;
	}
	
	public PastPrintEventTransactionManager getPastPrintEventTransactionManager() {
		return _pastPrintEventTransactionManager;
	}

	public void setPastPrintEventTransactionManager(PastPrintEventTransactionManager pastPrintEventTransactionManager) {
		_pastPrintEventTransactionManager = pastPrintEventTransactionManager;
	}
	
	public PrinterStateCache getPrinterStateCache() {
		return _printerStateCache;
	}

	public void setPrinterStateCache(PrinterStateCache printerStateCache) {
		_printerStateCache = printerStateCache;
	}
	
}
