/*
 * Drives one device session on its own thread. run connects, puts the device into a transaction,
 * then loops until end clears the run flag. Each pass executes at most one queued command, reads
 * status and, unless the device is busy, reads and publishes the balance; afterwards run ends the
 * transaction and disconnects. Public calls such as debit never touch the port: submitTask puts a
 * callable on a one-slot queue that only the polling loop drains, keeping device commands
 * serialized with polling. startupConfiguration is a separate connect, audit and disconnect that
 * must run before run sets the flag.
 */
package biz.brarorex.pcng.release.paystation.creditsource.semacs9500s;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

public class DeviceController implements Runnable {

  // How often to be polling the device for status, balance, etc.
  private static final long POLL_INTERVAL_MS = 500;

  // How long to wait before giving up if a device doesn't respond to commands.
  private static final long COMMAND_TIMEOUT_MS = 4000;

  // How many attempts to make when resending failed commands.
  private static final int MAX_COMMAND_ATTEMPTS = 5;

  // How many attempts to make when waiting for the device to update balance
  // after ending the transaction.
  private static final int MAX_COMMAND_ATTEMPTS_BALANCE_UPDATE = 60;

  // The minimum amount of user change details than can be given.
  private static final double MIN_CHANGE_GIVEN = 0.05d;

  // The minimum supported SEM-ACS devices firmware that is supported.
  private static final int MIN_SUPPORTED_FIRMWARE_MAJOR = 1;
  private static final int MIN_SUPPORTED_FIRMWARE_MINOR = 13;
  private static final String MIN_SUPPORTED_FIRMWARE = MIN_SUPPORTED_FIRMWARE_MAJOR + "."
      + MIN_SUPPORTED_FIRMWARE_MINOR;

  private final CreditSource.Callbacks _callbacks;
  private final Logger _logger;
  private final ProtocolHandler _protocolHandler;
  /**
   * Capacity one: at most one command waits at a time, and further submitters block in offer for
   * up to COMMAND_TIMEOUT_MS.
   */
  private final BlockingQueue<FutureTask<?>> _commandQueue;

  private final String _instructions;
  private final String _coinTubesLowMessage;
  private final String _billStackerFullMessage;
  private final String _endingTransactionMessage;

  /**
   * Set true by run and false by end. The polling loop and the start and debit retry loops check
   * it, so end stops polling and cuts those retries short.
   */
  private final AtomicBoolean _run = new AtomicBoolean(false);
  /**
   * Guarded by this object's lock. startTransaction sets it and endTransaction clears it; debit,
   * canGiveChange and updateAvailableCredit check it.
   */
  private boolean _inTransaction;
  /**
   * Last balance seen, written by the polling loop and by updateAvailableCredit. It starts at 0,
   * so the first nonzero balance resets the activity timeout.
   */
  private volatile double _previousBalance;

  public DeviceController(String commPortName, CreditSource.Callbacks callbacks, String instructions,
      String coinTubesLowMessage, String billStackerFullMessage, String endingTransactionMessage) {

    _callbacks = callbacks;
    // Forwards log output to the callbacks so the protocol layer reports through the same channel
    // as this class.
    _logger = new Logger() {
      @Override
      public void logMessage(String message, CreditSource.Callbacks.MessageType type) {

        _callbacks.logMessage(message, type);
      }
    };

    _protocolHandler = new ProtocolHandler(commPortName, _logger);
    _commandQueue = new ArrayBlockingQueue<FutureTask<?>>(1);

    _instructions = instructions;
    _coinTubesLowMessage = coinTubesLowMessage;
    _billStackerFullMessage = billStackerFullMessage;
    _endingTransactionMessage = endingTransactionMessage;
  }

  public void startupConfiguration() {

    // This method of startup configuration relies on use of Callbacks passed
    // into this class.

    Preconditions.checkState(!_run.get());

    _callbacks.logMessage("Beginning device startup configuration...", null);

    // Connect to device
    try {
      _protocolHandler.connect();
    } catch (Exception e) {
      String msg = "Unable to connect to device: " + e.getMessage() + ". Restart station once "
          + "device is connected and powered on.";
      _logger.logMessage(msg, CreditSource.Callbacks.MessageType.Error);
      // The RuntimeException carries the same text that was logged as an error.
      throw new RuntimeException(msg);
    }

    _protocolHandler.getAudit();

    // Done
    _callbacks.logMessage("Device startup configuration complete.", null);

    _protocolHandler.disconnect();
  }

  @Override
  public void run() {

    // Set first. The failure paths below call endSession only while the flag is still true, that
    // is, only if end has not been called in the meantime.
    _run.set(true);
    _logger.logMessage("Device controller thread starting.", null);

    // Connect to the device
    try {
      _protocolHandler.connect();
    } catch (Exception e) {
      _logger.logMessage("Unable to connect to device: " + e.getMessage(),
          CreditSource.Callbacks.MessageType.Error);
      _logger.logMessage("Device controller thread ending.", null);
      _callbacks.displayUserDialog(null, "Unable to connect to device", CreditSource.Callbacks.MessageType.Error);
      if (_run.get()) {
        _callbacks.endSession();
      }
      return;
    }

    // Get the device in the correct mode
    if (!startTransaction()) {
      // Error already logged

      _logger.logMessage("Unable to enter on-line transaction mode with device.",
          CreditSource.Callbacks.MessageType.Error);
      // This disconnect skips ending a transaction because none was started.
      try {
        _protocolHandler.disconnect();
      } catch (Exception e) {
        _logger.logMessage("Unable to disconnect from device: " + e.getMessage() + ". Ending.",
            CreditSource.Callbacks.MessageType.Error);
      }
      _logger.logMessage("Device controller thread ending.", null);
      _callbacks.displayUserDialog(null, "Unable to connect to device", CreditSource.Callbacks.MessageType.Error);
      if (_run.get()) {
        _callbacks.endSession();
      }
      return;
    }

    // Each pass runs one optional command, then status, then balance. When idle, a pass comes
    // roughly every 500 ms, because poll waits that long for a command.
    while (_run.get()) {

      // Run any queued commands
      try {
        // Wait a little on the queue to prevent busy-spinning the CPU
        FutureTask<?> nextCommand = _commandQueue.poll(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        if (nextCommand != null) {
          if (nextCommand.isCancelled()) {
            _logger.logMessage("Pending command was cancelled, ignoring.", null);
          } else {
            _logger.logMessage("Running pending command.", null);
            // Runs on this thread while the submitting thread blocks in task.get, which receives
            // the result or the exception.
            nextCommand.run();
          }
        }
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      }
      // Re-checked after each step, so an end call during a command or a status read skips the
      // rest of this pass's device traffic.
      if (!_run.get()) {
        continue;
      }

      // Get status
      Set<DeviceStatus> status;
      try {
        status = _protocolHandler.getStatus();
        handleStatus(status);
        // A busy device gets no balance request this pass; the loop goes straight back to the
        // queue.
        if (status.contains(DeviceStatus.Busy)) {
          // No point continuing if device is busy
          continue;
        }
      } catch (Exception e) {
        _logger.logMessage("Failed to retrieve device status: " + e.getMessage(),
            CreditSource.Callbacks.MessageType.Error);
        continue;
      }
      if (!_run.get()) {
        continue;
      }

      // Get balance
      double credit;
      try {
        credit = _protocolHandler.getBalance();
        // Exact comparison: any change in balance, up or down, resets the activity timeout.
        if (credit != _previousBalance) {
          // If we put balance into the credit source station, reset the
          // transaction timeout
          _callbacks.resetActivityTimeout();
        }
        _previousBalance = credit;
        _callbacks.updateAvailableCredit(credit);
      } catch (Exception e) {
        _logger.logMessage("Failed to retrieve balance: " + e.getMessage(),
            CreditSource.Callbacks.MessageType.Error);
      }
    }

    // Return to off-line mode
    if (!endTransaction()) {
      // The end command was rejected; the thread disconnects and returns here.
      _logger.logMessage("Error ending session with device, but session was ending anyway.  "
          + "If balance remains in session it will be returned after the timeout.",
          CreditSource.Callbacks.MessageType.Error);
      // endTransaction has already waited for the balance update before this point, even when the
      // end command was rejected.
      try {
        _protocolHandler.disconnect();
      } catch (Exception e) {
        _logger.logMessage("Unable to disconnect from device: " + e.getMessage() + ". Ending.",
            CreditSource.Callbacks.MessageType.Error);
      }
      _logger.logMessage("Device controller thread ending.", null);
      return;
    }

    // Disconnect from the device
    try {
      _protocolHandler.disconnect();
    } catch (Exception e) {
      _logger.logMessage("Unable to disconnect from device: " + e.getMessage() + ". Ending.",
          CreditSource.Callbacks.MessageType.Error);
    }

    _logger.logMessage("Device controller thread ending.", null);
  }

  /**
   * Warns when the tube-level flag is absent, not when it is present, and warns when the stacker
   * flag is present. If both apply, the two texts are joined by two spaces into one warning.
   */
  private void handleStatus(Set<DeviceStatus> status) {

    _logger.logMessage("Status: " + status, null);

    StringBuilder msg = new StringBuilder();

    if (!status.contains(DeviceStatus.MinumumTubeLevel)) {
      msg.append(_coinTubesLowMessage);
    }
    if (status.contains(DeviceStatus.StackerFull)) {
      if (msg.length() > 0) {
        msg.append("  ");
      }
      msg.append(_billStackerFullMessage);
    }

    if (msg.length() > 0) {
      _callbacks.displayUserMessage(msg.toString(), CreditSource.Callbacks.MessageType.Warning);
    }
  }

  /**
   * Only clears the flag; the controller thread notices it at its next check, after the current
   * poll, command or status read completes. notifyAll wakes threads waiting on _run itself, not
   * those in wait() on this controller.
   */
  public synchronized void end() {

    _run.set(false);
    synchronized (_run) {
      _run.notifyAll();
    }
  }

  /**
   * Makes up to MAX_COMMAND_ATTEMPTS status checks 500 ms apart, and wait releases this object's
   * lock in between. busy starts true, so if every status read throws, the device counts as busy
   * and the method returns false.
   */
  private synchronized boolean startTransaction() {

    Preconditions.checkState(!_inTransaction, "Transaction already started");

    // Start transaction
    boolean busy = true;
    int attempt = 0;
    do {
      attempt++;

      // Check status, wait if busy
      try {
        Set<DeviceStatus> status = _protocolHandler.getStatus();
        _logger.logMessage("Status: " + status, null);
        busy = status.contains(DeviceStatus.Busy);
      } catch (Exception e) {
        _logger.logMessage("Error checking device status: " + e.getMessage(), null);
      }
      if (busy && _run.get()) {
        _logger.logMessage(
            "Cannot start transaction yet, device is busy (attempt " + attempt + " of "
                + MAX_COMMAND_ATTEMPTS + ").", null);
        try {
          wait(POLL_INTERVAL_MS);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }

    } while (_run.get() && busy && (attempt < MAX_COMMAND_ATTEMPTS));

    // Also reached when end cleared the flag while the device was still busy.
    if (busy) {
      _logger.logMessage("Failed to start transaction command after " + attempt + " attempts. Device "
          + "is busy.", CreditSource.Callbacks.MessageType.Error);
      return false;
    }

    // Sent directly rather than through the queue, because this runs on the controller thread
    // before the polling loop starts.
    boolean success = _protocolHandler.startTransaction();
    if (success) {
      _inTransaction = true;
      if (StringUtils.isNotBlank(_instructions)) {
        _callbacks.displayUserMessage(_instructions, CreditSource.Callbacks.MessageType.Information);
      }
      _logger.logMessage("Start transaction command successful.", null);
    } else {
      _logger.logMessage("Start transaction command unexpectedly rejected.",
          CreditSource.Callbacks.MessageType.Error);
    }

    return success;
  }

  /**
   * Hands the callable to the controller thread: up to 4 s to queue and 4 s more for the result,
   * or until it finishes once it has started.
   * cancel(false) skips a queued task but lets a running one finish. Returns null if interrupted;
   * task errors come back wrapped in RuntimeException.
   */
  private <T> T submitTask(Callable<T> callable) throws TimeoutException {

    final Callable<T> inner = callable;
    // Settles the race between the task starting and its waiter timing out: whichever side sets
    // the flag first wins. If the controller thread wins, the task runs and the waiter blocks for
    // it. If the waiter wins, the task is cancelled, and if it is still run later it returns null
    // without calling the callable.
    final AtomicBoolean started = new AtomicBoolean(false);
    FutureTask<T> task = new FutureTask<>(new Callable<T>() {
      @Override
      public T call() throws Exception {

        if (!started.compareAndSet(false, true)) {
          return null;
        }
        return inner.call();
      }
    });

    try {
      boolean submitted = _commandQueue.offer(task, COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      if (!submitted) {
        // Submitted timed out
        task.cancel(false);
        throw new TimeoutException("Timed out queuing task");
      }

      try {
        return task.get(COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      } catch (TimeoutException te) {
        if (!started.compareAndSet(false, true)) {
          // Already running on the controller thread; wait for its result.
          try {
            return task.get();
          } catch (ExecutionException ee) {
            throw new RuntimeException(ee);
          }
        }
        // Time out executing task
        task.cancel(false);
        throw new TimeoutException("Timed out waiting for task to execute");
      } catch (ExecutionException ee) {
        // Some other error
        throw new RuntimeException(ee);
      }
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }

    // Reached only after an interrupt; the interrupt flag is restored so the caller can see it.
    return null;
  }

  /**
   * Fetches the balance through the controller thread, publishes it the same way the polling loop
   * does and returns it. Returns 0 when no balance was obtained.
   */
  private synchronized double updateAvailableCredit() {

    Preconditions.checkState(_inTransaction, "Transaction not started");

    Double credit = null;
    try {
      credit = submitTask(new Callable<Double>() {
        @Override
        public Double call() {

          return _protocolHandler.getBalance();
        }
      });
      if (credit != _previousBalance) {
        // If we put balance into the credit source station, reset
        // the transaction timeout
        _callbacks.resetActivityTimeout();
      }
      _previousBalance = credit;
      _callbacks.updateAvailableCredit(credit);
    } catch (TimeoutException te) {
      _logger.logMessage("Timed out waiting to issue balance check command.",
          CreditSource.Callbacks.MessageType.Error);
    } catch (Exception e) {
      _logger.logMessage("Error retrieving balance: " + e.getMessage(), null);
    }

    return credit == null ? 0 : credit;
  }

  /**
   * Holds this object's lock across all retries, but each wait releases it. Makes up to
   * MAX_COMMAND_ATTEMPTS tries, each bounded by submitTask's timeouts, with 500 ms between
   * failures. A false result from the device counts as a failure and is retried. Stops early once
   * end clears the run flag.
   */
  public synchronized boolean debit(final double amount) {

    Preconditions.checkState(_inTransaction, "Transaction not started");

    boolean success = false;
    int attempt = 0;

    do {
      attempt++;

      try {
        success = submitTask(new Callable<Boolean>() {
          @Override
          public Boolean call() {

            return _protocolHandler.debit(amount);
          }
        });
      } catch (TimeoutException te) {
        _logger.logMessage("Timed out waiting to issue debit command: " + te.getMessage(),
            CreditSource.Callbacks.MessageType.Error);
      } catch (Exception e) {
        _logger.logMessage("Error performing debit: " + e.getMessage(), null);
      }
      if (!success && _run.get()) {
        // Wait a little before trying again
        _logger.logMessage("Failed to issue debit command (attempt " + attempt + " of "
            + MAX_COMMAND_ATTEMPTS + ").", null);
        try {
          synchronized (this) {
            wait(POLL_INTERVAL_MS);
          }
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }

    } while (_run.get() && !success && (attempt < MAX_COMMAND_ATTEMPTS));

    if (success) {
      _logger.logMessage("Debit command successful.", null);
    } else {
      _logger.logMessage("Debit command failed.", CreditSource.Callbacks.MessageType.Error);
    }

    // On success the balance is re-read through the queue, so the displayed credit reflects the
    // debit.
    if (success) {
      // Update balance UI
      updateAvailableCredit();
    }

    return success;
  }

  public synchronized boolean canGiveChange() {

    Preconditions.checkState(_inTransaction, "Transaction not started");

    // Uses the balance from the last poll rather than a fresh read: 0.05 gives true and 0.04 gives
    // false.
    if (_previousBalance >= MIN_CHANGE_GIVEN) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Called from run after the loop. The balance-update wait runs whether or not the end command
   * was accepted: up to 60 status checks 500 ms apart, about 30 s plus read time. The result
   * reflects only the end command; a missing balance update is logged but does not change it.
   */
  private synchronized boolean endTransaction() {

    Preconditions.checkState(_inTransaction, "Transaction not started");

    // Make a display notification
    if (_endingTransactionMessage != null) {
      _callbacks.displayUserMessage(_endingTransactionMessage, CreditSource.Callbacks.MessageType.Warning);
    }

    boolean success = _protocolHandler.endTransaction();
    if (success) {
      _inTransaction = false;
      _logger.logMessage("End transaction command successful.", null);
    } else {
      _logger.logMessage("End transaction command unexpectedly rejected.",
          CreditSource.Callbacks.MessageType.Error);
    }

    // Wait for a 'New Balance Update' status message indicating
    // that the station has actually returned it's change.
    boolean balanceUpdate = false;
    int attempt = 0;
    do {
      attempt++;

      try {
        Set<DeviceStatus> status = _protocolHandler.getStatus();
        _logger.logMessage("Status: " + status, null);
        balanceUpdate = status.contains(DeviceStatus.NewBalanceUpdate);
      } catch (Exception e) {
        _logger.logMessage("Error checking device status: " + e.getMessage(), null);
      }

      // Wait a little before trying again
      if (!balanceUpdate) {
        _logger.logMessage("Waiting for 'balance update' after ending transaction "
            + "(attempt " + attempt + " of " + MAX_COMMAND_ATTEMPTS_BALANCE_UPDATE + ").", null);
        try {
          wait(POLL_INTERVAL_MS);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }

    } while (!balanceUpdate && (attempt < MAX_COMMAND_ATTEMPTS_BALANCE_UPDATE));

    if (!balanceUpdate) {
      _logger.logMessage("Did not see balance update after " + attempt + " attempts. Device may "
          + "be in bad state or still paying change.", CreditSource.Callbacks.MessageType.Error);
    }

    return success;
  }
}
