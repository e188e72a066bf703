/*
 * Sends application log messages to the file logger, the recent-activity widget and the database,
 * and publishes an ApplicationLogEvent for errors. Message keys are resolved to Locale.US text for
 * the file log and to text from the overload without a locale for the other targets. doLog adds
 * each entry to _pendingLogs and wakes the daemon thread started by init, which drains the queue
 * in batches and saves each batch in one transaction, retrying on failure. init must run after the
 * setters have supplied the collaborators, and only that thread removes queued entries.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.ApplicationLogFilter;
import biz.brarorex.pcng.domain.applog.ApplicationLogEntry;
import biz.brarorex.pcng.domain.applog.ApplicationLogEntryRepository;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.service.ApplicationLogEvent;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.TransactionHelper;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public class ApplicationLogManagerImpl implements ApplicationLogManager, ApplicationEventPublisherAware {

	private static final Logger logger = LoggerFactory.getLogger( ApplicationLogManagerImpl.class );

	private ApplicationLogEntryRepository applicationLogEntryRepository;
	private RecentActivityLogManager _recentActivityLogManager;
	private TransactionHelper _transactionHelper;
	private ApplicationEventPublisher applicationEventPublisher;

	/**
	 * The queue is shared by callers of doLog and the persist thread, and it is also the monitor
	 * for wait and notifyAll, so every access holds its lock.
	 */
	private final List<ApplicationLogEntry> _pendingLogs = Lists.newArrayList();
	/**
	 * Counts retries after the first try, so a batch gets up to 11 attempts before the save is
	 * given up.
	 */
	private static final int MAX_NUMBER_OF_FAILED_DB_INSERT_ATTEMPTS = 10;


	private void doLog(@Nullable String serverName, ApplicationLogLevelEnum level, String message) {
		// A blank or null message is dropped, so nothing reaches the widget, the queue or the
		// event publisher.
		message = StringUtils.trimToNull( message );
		if ( message == null ) {
			return;
		}

		// Log to the recent-activity widget
		if ( level == ApplicationLogLevelEnum.INFORMATION ) {
			_recentActivityLogManager.logInfo( message, true );
		} else if ( level == ApplicationLogLevelEnum.WARNING ) {
			_recentActivityLogManager.logWarn( message, true );
		} else if ( level == ApplicationLogLevelEnum.ERROR ) {
			_recentActivityLogManager.logError( message, true );
		}

		// Spool the message to be inserted into the DB
		ApplicationLogEntry entry = new ApplicationLogEntry( new Date(), serverName, level, message );
		synchronized (_pendingLogs) {
			_pendingLogs.add( entry );
			logger.debug( "Submitted app log entry. Pending logs: {}", _pendingLogs.size() );
			// Wakes the persist thread if it is blocked on an empty queue.
			_pendingLogs.notifyAll();
		}

		// Publish an event so that listeners know an error has occurred
		try {
			if ( level == ApplicationLogLevelEnum.ERROR ) {
				applicationEventPublisher.publishEvent( new ApplicationLogEvent( message, level ) );
			}
		} catch (Exception e) {
			logger.error( "Error sending error notification: {}", e.getMessage(), e );
		}
	}


	public void init() {
		Runnables.startInDaemonThread( "app-log-persist", new Runnable() {

			@Override
			public void run() {
				while ( true ) {
					List<ApplicationLogEntry> logs = Lists.newArrayList();
					synchronized (_pendingLogs) {
						try {
							// This is an if rather than a loop, so after a wake-up the list is
							// copied whatever its size, and an empty batch just saves nothing.
							if ( _pendingLogs.isEmpty() ) {
								logger.debug( "Wait for app logs" );
								_pendingLogs.wait();
							}
							logs.addAll( _pendingLogs );
							_pendingLogs.clear();
						} catch (InterruptedException e) {
							logger.info( "Log persistence thread interrupted. Stopping" );
							// Allow the thread to die peacefully on exit.
							return;
						}
					}
					saveLogEntries(logs);
				}
			}

			private void saveLogEntries(final List<ApplicationLogEntry> logs) {
				// With the limit of 10, i runs from 0 to 10. A failure at i 0 to 9 sleeps 10
				// seconds and retries, while a failure at i 10 records the failure instead. Either
				// way the batch is not kept afterwards.
				for ( int i = 0; i <= MAX_NUMBER_OF_FAILED_DB_INSERT_ATTEMPTS; i++ ) {
					boolean savedLogs = false;
					try {
						logger.debug( "{} app logs to save", logs.size() );
						// All entries of one batch are saved in a single transaction, so a failure
						// retries the whole batch.
						_transactionHelper.runInTransaction(() -> {
							for ( ApplicationLogEntry log : logs ) {
								applicationLogEntryRepository.save( log );
							}
						});
						savedLogs = true;
					} catch (Throwable e) {
						if ( i < MAX_NUMBER_OF_FAILED_DB_INSERT_ATTEMPTS ) {
							logger.error( "Error saving application logs (attempt {} of {}), retrying in 10 seconds. Logs: {}", i, MAX_NUMBER_OF_FAILED_DB_INSERT_ATTEMPTS, logs, e );
							// The thread sleeps through interrupts here, so an interrupt during a
							// retry takes effect only at the next wait.
							Uninterruptibles.sleepUninterruptibly( 10, TimeUnit.SECONDS );
						} else {
							// All retries used up: record the failure itself in the app log
							logger.error( "Error saving application logs, Gave up after {} retries. Logs: {}", i, logs, e );
							handleLogSaveFailed();
						}
					}
					if (savedLogs) {
						break;
					}
				}
			}

			private void handleLogSaveFailed() {
				// Add some details about the failure the database
				String dbErrorMessage = Messages.getString( getClass(), "ApplicationLogManager.failed-saving-entries", "" );

				ApplicationLogEntry entry = new ApplicationLogEntry( new Date(), "", ApplicationLogLevelEnum.ERROR, dbErrorMessage );
				logger.warn( "Attempting to insert an indication of the failure into the app-log. DB Message: {}", entry );
				// save it once - we'll try and add the failure to the database twice
				try {
					applicationLogEntryRepository.save(entry);
				} catch (Throwable firstError) {
					logger.error( "Unable to log the failure to the app-log", firstError );
				}
				// save it again in its own TX
				try {
					_transactionHelper.runInTransaction((Runnable) () -> applicationLogEntryRepository.save(entry));
				} catch (Throwable secondError) {
					logger.error( "Unable to log the failure to the app-log", secondError );
				}
			}
		});
	}


	/**
	 * Informational entries go to the debug level and appear only when debug logging is on. For
	 * example, ("srv1", WARNING, "Disk low") writes "App log: Disk low Server: srv1" at warn
	 * level.
	 */
	public static void doFileLog(@Nullable String serverName, ApplicationLogLevelEnum level, String message) {
		message = "App log: " + message;
		if ( StringUtils.isNotBlank( serverName ) ) {
			message = message + " Server: " + serverName;
		}

		if ( level == ApplicationLogLevelEnum.INFORMATION ) {
			logger.debug( message );
		} else if ( level == ApplicationLogLevelEnum.WARNING ) {
			logger.warn( message );
		} else if ( level == ApplicationLogLevelEnum.ERROR ) {
			logger.error( message );
		}
	}

	@Override
	public void logRaw(@Nullable String serverName, ApplicationLogLevelEnum level, String message) {
		doFileLog( serverName, level, message );
		
		doLog( serverName, level, message );
	}
	
	@Override
	public void log(Class<?> callingClass, ApplicationLogLevelEnum level, String messageKey, String... args) {
		// An empty server name counts as blank in doFileLog, so no server suffix is written.
		log( "", callingClass, level, messageKey, args );
	}
	
	public void log(String serverName, Class<?> callingClass, ApplicationLogLevelEnum level, String messageKey, String... args) {
		// The file log always gets Locale.US text, while the widget and database get text from the
		// overload without a locale, so the two can differ in language.
		String debugMessage = Messages.getString( callingClass, Locale.US, messageKey, args );
		doFileLog( serverName, level, debugMessage );
		
		String msg = Messages.getString( callingClass, messageKey, args );
		doLog( serverName, level, msg );
	}

	@Override
	public void logInfo(Class<?> callingClass, String messageKey, String... args) {
		log( callingClass, ApplicationLogLevelEnum.INFORMATION, messageKey, args );
	}

	@Override
	public void logWarn(Class<?> callingClass, String messageKey, String... args) {
		log( callingClass, ApplicationLogLevelEnum.WARNING, messageKey, args );
	}

	@Override
	public void logError(Class<?> callingClass, String messageKey, String... args) {
		log( callingClass, ApplicationLogLevelEnum.ERROR, messageKey, args );
	}

	@Override
	public List<ApplicationLogEntry> findLogEntries(@Nullable String onServer, @Nullable ApplicationLogLevelEnum entryLevel, @Nullable Date minDate, @Nullable Date maxDate, @Nullable String messageText, @Nullable String orderOn, boolean orderDescending, int startIndex, int maxResults) {
		return applicationLogEntryRepository.filteredFind(onServer, entryLevel, minDate, maxDate, messageText, orderOn, orderDescending, startIndex, maxResults );
	}

	public int countLogEntries(@Nullable String onServer, @Nullable ApplicationLogLevelEnum entryLevel, @Nullable Date minDate, @Nullable Date maxDate, @Nullable String messageText) {
		// Counts with the same filters as findLogEntries but without ordering or paging, so the
		// count can serve as the total for a paged find.
		ApplicationLogFilter filter = new ApplicationLogFilter(onServer, entryLevel, minDate, maxDate, messageText );
		return applicationLogEntryRepository.count(filter);
	}

	public void setRecentActivityLogManager(RecentActivityLogManager recentActivityLogManager) {
		this._recentActivityLogManager = recentActivityLogManager;
	}

	public void setTransactionHelper(TransactionHelper transactionHelper) {
		this._transactionHelper = transactionHelper;
	}

	public void setApplicationLogEntryRepository(ApplicationLogEntryRepository applicationLogEntryRepository) {
		this.applicationLogEntryRepository = applicationLogEntryRepository;
	}

	@Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}
}
