/*
 * Runs one thread that talks to the device through ProtocolHandler, polling card presence and
 * purse balance and reporting both through the callbacks. Other threads get card checks and debits
 * done by wrapping them in a FutureTask and placing it in a one-slot queue. The run loop takes and
 * runs that task between polls, so device calls from the loop and from these tasks are made on the
 * controller thread. run is meant for its own thread, and end stops the loop and wakes its waits,
 * after which the device is disconnected.
 */
package biz.brarorex.pcng.release.paystation.creditsource.qismartkit;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

/**
 * Polling thread that monitors the presence of a card and the balance
 * available on it.  The thread runs until {@link #end()} is called.
 * <p>
 * Debiting is handled by allowing the caller to submit a debit command which 
 * blocks waiting for execution by the device controller.
 * 
 */
public class DeviceController implements Runnable {

	/**
	 * Serves both as the queue poll timeout and as each pause between device commands in the loop.
	 */
	private static final long POLL_INTERVAL_MS = 500;
	
	/**
	 * A caller waits at most five seconds for the single queue slot and then at most ten seconds
	 * for its task to finish.
	 */
	private static final long TASK_SUMBIT_TIMEOUT_S = 5;
	private static final long TASK_COMPLETION_TIMEOUT_S = 10;
	
	private final CreditSource.Callbacks _callbacks;
	private final byte _purseId;
	private final Logger _logger;
	private final ProtocolHandler _protocolHandler;
	private final BlockingQueue<FutureTask<?>> _commandQueue;
	private final String _instructions;
	private final String _cardInsertedMessage;
	private final String _debitInProgressMessage;
	
	private final AtomicBoolean _run = new AtomicBoolean(false);
	
	/**
	 * Last known card state, read and written only by the run loop; it starts false on each run,
	 * so a card already present at start is reported as an insert on the first poll.
	 */
	private boolean _cardPresent;
	
	public DeviceController(String commPortName, CreditSource.Callbacks callbacks, 
			String instructions, String cardInsertedMessage, 
			String debitInProgressMessage, byte purseId, long cardInsertWaitMS,
			long debitWaitMS) {
		
		this._callbacks = callbacks;
		this._purseId = purseId;
		
		_logger = new Logger() {
			public void logMessage(String message, CreditSource.Callbacks.MessageType type) {
				_callbacks.logMessage(message, type);
			}
		};
		_protocolHandler = new ProtocolHandler(commPortName, _logger,
				cardInsertWaitMS, debitWaitMS);
		
		// Only allow one command to wait and execute.
		// Allows only the calling thread to wait for completion. 
		_commandQueue = new ArrayBlockingQueue<FutureTask<?>>(1);
		_instructions = instructions;
		
		_cardInsertedMessage = cardInsertedMessage;
		_debitInProgressMessage = debitInProgressMessage;
	}
	
	public void run() {
		_run.set(true);
		_cardPresent = false;
		
		_logger.logMessage("Device controller thread starting.", null);
		
		try {
			_protocolHandler.connect();
		} catch (Exception e) {
			_logger.logMessage("Unable to connect to device: " + 
					e.getMessage(), CreditSource.Callbacks.MessageType.Error);
			_logger.logMessage("Device controller thread ending.", null);
			
			_callbacks.displayUserDialog(null, "Unable to connect to device",
					CreditSource.Callbacks.MessageType.Error);
			_callbacks.endSession();
			return;
		}
		
		// Report revision (just useful to confirm connectivity at this stage)
		String revision = StringUtils.defaultIfEmpty(
				_protocolHandler.readRevision(), "?");
		
		_logger.logMessage("Firmware revision: " + revision, null);
		
		// A null here means the presence query failed, so the device is treated as unusable and
		// the session ends before the loop starts.
		Boolean cardPresent = _protocolHandler.isCardPresent();
		if (cardPresent == null) {
			_callbacks.displayUserDialog(null, "Unable to connect to device", CreditSource.Callbacks.MessageType.Error);
			try {
				_protocolHandler.disconnect();
			} catch (Exception e) {
				_logger.logMessage("Unable to disconnect from device: " + 
						e.getMessage() + ". Ending.", CreditSource.Callbacks.MessageType.Error);
			}
			// End the session, because nothing else can be done without the device
			_callbacks.endSession();
			return;
		}

		// Display card present or instructions if card not present
		if (cardPresent) {
			_callbacks.displayUserMessage(_cardInsertedMessage, CreditSource.Callbacks.MessageType.Information);
		} else {
		    if (StringUtils.isNotBlank(_instructions))
		        _callbacks.displayUserMessage(_instructions, CreditSource.Callbacks.MessageType.Information);
		}

		while (_run.get()) {

			// run any pending commands
			try {
				// Waits up to the poll interval for a submitted task and runs it on this thread; a
				// task already cancelled by a timed-out caller is dropped because nobody waits for
				// its result.
				FutureTask<?> nextCommand = _commandQueue.poll(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
				if (nextCommand != null) {
					if (nextCommand.isCancelled()) {
						_logger.logMessage("Pending command was cancelled, ignoring.", null);
					} else {
						_logger.logMessage("Running pending command.", null);
						nextCommand.run();
					}
				}
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}

			// Pauses before the next device command; end() wakes this wait early.
			waitBetweenCommandsUnlessNotified();

			// Polling is skipped while a task is queued, so the task is taken at the top of the
			// next pass instead of waiting behind two more device commands.
			if (_run.get() && _commandQueue.size() <= 0) {
				try {
					Boolean cardPresent1 = _protocolHandler.isCardPresent();
					if (cardPresent1 == null) {
						_logger.logMessage("Error checking for card presence." , CreditSource.Callbacks.MessageType.Information);
						continue;
					} else if (!_cardPresent && cardPresent1) {
						_logger.logMessage("Card insert detected.", null);
						_callbacks.resetActivityTimeout();
						_callbacks.displayUserMessage(_cardInsertedMessage, CreditSource.Callbacks.MessageType.Information);
					}
					
					// A card removed after being seen ends the session; storing the new state
					// below makes this happen once per removal.
					if (_cardPresent && !cardPresent1) {
						_logger.logMessage("Card eject detected.", null);
						_callbacks.endSession();
					}
					_cardPresent = cardPresent1;
					
					// Without a card there is no balance to read, so the pass ends here.
					if (!cardPresent1) continue;
				} catch (Exception e) {
					_logger.logMessage("Failed to check for card presence: " 
							+ e.getMessage(), CreditSource.Callbacks.MessageType.Error);
					continue;
				}

				waitBetweenCommandsUnlessNotified();

				if (_run.get() && _commandQueue.size() <= 0) {
					Double balance = null;
					try {
						balance = _protocolHandler.getBalance(_purseId);
					} catch (Exception e) {
						_logger.logMessage("Failed to retrieve balance: " +
								e.getMessage(), CreditSource.Callbacks.MessageType.Error);
					}
					
					// The balance is null both when the handler returns null and when it throws;
					// either way the console is reset and the session ended instead of leaving the
					// old credit shown.
					if (balance == null) {
						_logger.logMessage("Could not retrieve balance. " +
								"Resetting console and logging user out...",
								CreditSource.Callbacks.MessageType.Error);
						// Reset and end the session
						_protocolHandler.reset();
						_callbacks.endSession();
					} else {
						_callbacks.updateAvailableCredit(balance);
					}
					
					waitBetweenCommandsUnlessNotified();					
				}
			}
		}
		
		try {
			_protocolHandler.disconnect();
		} catch (Exception e) {
			_logger.logMessage("Unable to disconnect from device: " + 
					e.getMessage() + ". Ending.", CreditSource.Callbacks.MessageType.Error);
		}

		_logger.logMessage("Device controller thread ending.", null);
	}
	
	/**
	 * Waits on _run so end() can notify it, and returns at once after a stop so shutdown is not
	 * delayed by further pauses.
	 */
	private void waitBetweenCommandsUnlessNotified() {
		if (!_run.get()) {
			return;
		}

		try {
			synchronized (_run) {
				_run.wait(POLL_INTERVAL_MS);
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Clears the flag before notifying, so a woken wait already sees that the loop must stop; a
	 * queue poll or device command already under way still finishes first.
	 */
	public synchronized void end() {
		_run.set(false);
		synchronized (_run) {
			_run.notifyAll();
		}
	}

	/**
	 * Returns null when the queue slot is not free within five seconds, when the task does not
	 * finish within ten, or when the query fails.
	 */
	public Boolean isCardPresent() {
		Boolean cardPresent = null;
		_logger.logMessage("Waiting to issue a card presence command...", null);
		try {
			cardPresent = submitTask(new Callable<Boolean>() {
				public Boolean call() {
					return _protocolHandler.isCardPresent();
				}
			});
			
		} catch (TimeoutException te) {
			_logger.logMessage("Timed out waiting to issue card " +
					"presence command.", CreditSource.Callbacks.MessageType.Error);
			
		} catch (Exception e) {
			_logger.logMessage("Error checking for card presence: " + 
					e.getMessage(), null);
		}
		return cardPresent;
	}
	
	/**
	 * Returns true only when the handler returns a new balance, which is then passed to the
	 * callbacks. The in-progress message is shown and cleared inside the task, so both happen on
	 * the controller thread around the device call.
	 */
	public boolean debit(final double amount) {
		boolean success = false;
		_logger.logMessage("Waiting to issue a debit command...", null);
		try {
			Double balance = submitTask(new Callable<Double>() {
				public Double call() {
					_callbacks.displayUserMessage(_debitInProgressMessage, CreditSource.Callbacks.MessageType.Warning);
					Double b = _protocolHandler.debit(_purseId, amount);
					_callbacks.displayUserMessage(null, CreditSource.Callbacks.MessageType.Information);
					return b;
				}
			});
			if (balance != null) {
				success = true;
				_callbacks.updateAvailableCredit(balance);
			}
		} catch (TimeoutException te) {
			_logger.logMessage("Timed out waiting to issue debit command.", 
					CreditSource.Callbacks.MessageType.Error);
			
		} catch (Exception e) {
			_logger.logMessage("Error issuing debit command: " + 
					e.getMessage(), null);
		}
		
		if (success) {
			_logger.logMessage("Debit procedure successful.", null);
		} else {
			_logger.logMessage("Debit procedure failed.", CreditSource.Callbacks.MessageType.Error);
		}
		return success;
	}
	
	/**
	 * On either timeout the task is cancelled with cancel(false): the run loop skips it if it has
	 * not started, but a running one is not interrupted and still completes against the device.
	 * Errors thrown by the task arrive wrapped in a RuntimeException; an interrupt returns null
	 * with the interrupt flag restored.
	 */
	private <T> T submitTask(Callable<T> callable) throws TimeoutException {
		FutureTask<T> task = new FutureTask<T>(callable);
		T result;
		try {
			boolean submitted = _commandQueue.offer(
					task, TASK_SUMBIT_TIMEOUT_S, TimeUnit.SECONDS);
			
			if (!submitted) {
				_logger.logMessage(
						"Timed out waiting to submit command task.", null);
				task.cancel(false);
				throw new TimeoutException("Timed out queuing task");
			}
			
			try {
				result = task.get(TASK_COMPLETION_TIMEOUT_S, TimeUnit.SECONDS);
				
			} catch (TimeoutException te) {
				_logger.logMessage(
						"Timed out waiting for result of command task.", null);
				task.cancel(false);
				throw te;
				
			} catch (ExecutionException ee) {
				throw new RuntimeException(ee);
			}
			
		} catch (InterruptedException ie) {
			result = null;
			Thread.currentThread().interrupt();
		}
		return result;
	}
}
