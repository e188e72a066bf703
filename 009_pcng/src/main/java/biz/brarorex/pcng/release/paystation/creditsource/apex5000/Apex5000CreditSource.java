package biz.brarorex.pcng.release.paystation.creditsource.apex5000;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.release.paystation.creditsource.CreditSource.Callbacks.MessageType;
import biz.brarorex.pcng.release.paystation.creditsource.CreditSource.Callbacks.Payment;
import biz.brarorex.pcng.release.paystation.creditsource.apex5000.RequestMessage.RequestCommand;
import biz.brarorex.pcng.release.paystation.creditsource.apex5000.ResponseMessage.Status;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Apex5000CreditSource implements CreditSource
{
	private static final Log logger = LogFactory.getLog(Apex5000CreditSource.class);

	// Bills
	public static final int NO_OF_SUPPORTED_BILLS = 7;

	// Configuration
	public static final String CONFIG_PREFIX = "apex-5000.";

	public static final String CONFIG_COM_PORT_NAME = CONFIG_PREFIX + "com-port";
	public static final String CONFIG_INSTRUCTIONS = CONFIG_PREFIX + "instructions";
	public static final String CONFIG_BILL_X_VALUE_PREFIX = CONFIG_PREFIX + "bill-";
	public static final String CONFIG_BILL_X_VALUE_SUFFIX = "-value";
	public static final String CONFIG_ESCROW_MODE = CONFIG_PREFIX + "escrow-mode";

	private static final String VENDOR_ID = "YOUR_VENDOR_ID";
	private static final String VENDOR_KEY = "YOUR_VENDOR_KEY";

	private static final int SLOW_POLL_INTERVAL_MS = 2000;
	private static final int FAST_POLL_INTERVAL_MS = 500;
	private static final int CONNECT_ATTEMPTS = 3;

	private double[] _billValues;
	private boolean _stackBeforeReportingTransaction;
	private DeviceCommunicator _communicator;
	private volatile Thread _communicatorThread;

	// Supplied by the API
	private CreditSource.Callbacks _callbacks;

	private String _instructions;

	private volatile boolean _keepRunning = true;

	public String getVendorId()
	{
		return VENDOR_ID;
	}

	public String getVendorKey()
	{
		return VENDOR_KEY;
	}

	public Map<String, String> startup(Callbacks callbacks, Map<String, String> configuration)
	{
		logger.info("Initializing device handler for Apex 5000.");

		_callbacks = callbacks;

		String[] billValuesAsString = new String[NO_OF_SUPPORTED_BILLS];
		_billValues = new double[NO_OF_SUPPORTED_BILLS];
		boolean[] acceptedBills = new boolean[NO_OF_SUPPORTED_BILLS];

		// Read configuration values into local strings
		String comPortName = configuration.get(CONFIG_COM_PORT_NAME);
		_instructions = configuration.get(CONFIG_INSTRUCTIONS);

		for (int i = 0; i < NO_OF_SUPPORTED_BILLS; i++)
		{
			// Keys run from apex-5000.bill-1-value to apex-5000.bill-7-value. A blank or missing
			// value disables that bill.
			billValuesAsString[i] = configuration.get(Apex5000CreditSource.CONFIG_BILL_X_VALUE_PREFIX + (i + 1) + CONFIG_BILL_X_VALUE_SUFFIX);
		}

		if (StringUtils.isBlank(comPortName))
		{
			throw new IllegalArgumentException("COM port name must not be blank");
		}

		// Configure accepted bills
		for (int i = 0; i < NO_OF_SUPPORTED_BILLS; i++)
		{
			if (StringUtils.isBlank(billValuesAsString[i]))
			{
				acceptedBills[i] = false;
			}
			else
			{
				try
				{
					_billValues[i] = Double.valueOf(billValuesAsString[i]).doubleValue();
					acceptedBills[i] = true;
				}
				catch (NumberFormatException nfe)
				{
					throw new IllegalArgumentException("Unknown value for bill " + (i + 1) + ": " + billValuesAsString[i] + ". Check configuration and try again.");
				}
			}
		}

		// Configure stacking vs transaction reporting order
		String escrowMode = configuration.get(CONFIG_ESCROW_MODE);
		// Only "partial" (any case) selects report-then-stack. A missing or other value stacks
		// first.
		if ("partial".equalsIgnoreCase(escrowMode))
		{
			_stackBeforeReportingTransaction = false;
		}
		else
		{
			// Default
			_stackBeforeReportingTransaction = true;
		}

		// Initialise the device communicator
		setCommunicator(new DeviceCommunicatorImpl(comPortName, acceptedBills));

		// Test the device connection
		ResponseMessage response;
		try
		{
			response = getCommunicator().testConnection();
			validateResponseState(response);
		}
		catch (Exception e)
		{
			// Any connection error or bad device state aborts startup.
			throw new RuntimeException(e);
		}

		logger.info("Connection to Apex 5000 device successful.  Model number: " + response.getModelNumber() + ", firmware revision: " + response.getFirmwareRevision());

		// No configuration changes are returned.
		return null;
	}

	private void validateResponseState(ResponseMessage response) throws Exception
	{

		// The checks run in this order, so a missing cassette is reported ahead of Full, Failure
		// or Jammed.
		if (!response.getStatus().contains(ResponseMessage.Status.CassettePresent))
		{
			throw new Exception("The device's cassette is not present.  The cassette must be installed before the device may be used.");
		}
		if (response.getStatus().contains(ResponseMessage.Status.Full))
		{
			throw new Exception("The device is reporting a full cassette.  Empty the cassette and try again.");
		}
		if (response.getStatus().contains(ResponseMessage.Status.Failure))
		{
			throw new Exception("The device is reporting a failure.  Consult the manufacturer's documentation and testing tools for assistance.");
		}
		if (response.getStatus().contains(ResponseMessage.Status.Jammed))
		{
			throw new Exception("The device is jammed.  Clear the jam and try again.");
		}
	}

	public void beginSession(Map<String, String> details)
	{
		// endSession leaves the flag false, so it must be set again before the loop thread starts.
		setKeepRunning(true);

		// Provide instructions specific to this device
		_callbacks.displayUserMessage(_instructions, CreditSource.Callbacks.MessageType.Information);

		// Start device handling in separate thread so that we don't tie up the station with device processing
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				handleDeviceCommunication();
				_callbacks.logMessage("Device controller thread ending.", null);
			}
		});
		// Daemon, so a stuck device thread does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		_communicatorThread = t;
	}

	protected void handleDeviceCommunication()
	{
		ResponseMessage response = null;

		// Connect to the device
		connect();

		// Bail if we can't connect
		if (!getCommunicator().isConnected())
		{
			String errorMsg = "Unable to connect to device.";
			_callbacks.displayUserDialog(null, errorMsg, CreditSource.Callbacks.MessageType.Error);

			getCommunicator().disconnect();
			_callbacks.endSession();
			return;
		}

		while (isKeepRunning())
		{
			try
			{
				// Poll device for status reports (idling, bill escrow, bill stacking, credit, error etc)
				response = getCommunicator().sendCommand(RequestCommand.Poll);

				validateResponseState(response);

				// Make sure station doesn't idle us
				if (!response.getStatus().contains(Status.Idling))
				{
					_callbacks.resetActivityTimeout();
				}

				// Do the bill handling if we have a bill to turn to a credit
				if (response.getStatus().contains(Status.Escrowed))
				{
					if (isStackBeforeReportingTransaction())
					{
						handleBillEscrowStackThenReport(response);
					}
					else
					{
						handleBillEscrowReportThenStack(response);
					}
				}
				else if (response.getStatus().contains(Status.Stacking) || response.getStatus().contains(Status.Stacked))
				{
					// We are stacking but haven't asked to
					logger.error("A bill is stacking without being asked to! Hardware fault?");
					// The unrequested bill is still credited, then the loop waits until the device
					// leaves Stacking and Stacked.
					billAdded(response.getBillIndex());
					response = pollUntilStatusNotIn(Status.Stacking, Status.Stacked);
				}
				else
					waitBeforePollingAgain(response);

			}
			catch (IOException ioe)
			{
				// On success the loop continues polling. On failure, keepRunning is already false,
				// so the loop exits to disconnect().
				handleIOException(ioe);

			}
			catch (Exception e)
			{
				setKeepRunning(false);
				disconnect();
				_callbacks.displayUserDialog(null, e.getMessage(), CreditSource.Callbacks.MessageType.Error);
				_callbacks.endSession();
				return;
			}

		}

		disconnect();
	}

	private void connect()
	{
		int connectAttempt = 0;

		// Up to 3 tries with a 2 s pause after each failure. The pause can end early through
		// setKeepRunning's notifyAll.
		while (!getCommunicator().isConnected() && connectAttempt < CONNECT_ATTEMPTS)
		{
			try
			{
				connectAttempt++;
				getCommunicator().connect();
			}
			catch (Exception e)
			{
				_callbacks.logMessage("Error connecting to device (attempt " + connectAttempt + " of " + CONNECT_ATTEMPTS + "), error: " + e.getMessage(), null);

				// Give device some time to wakeup before retrying
				try
				{
					synchronized (this)
					{
						this.wait(SLOW_POLL_INTERVAL_MS);
					}
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
	}

	private ResponseMessage pollUntilStatusNotIn(ResponseMessage.Status... statuses) throws IOException, Exception
	{
		ResponseMessage response = null;
		int maxPolls = 20;
		int i = 0;

		// Allows at most 20 polls. The check at i == maxPolls throws on the pass after the 20th
		// poll, and each poll is followed by a 500 or 2000 ms wait.
		while (i <= maxPolls)
		{
			if (i == maxPolls)
			{
				throw new Exception("Device is stuck in a bad state.");
			}

			boolean containsStatus = false;

			response = getCommunicator().sendCommand(RequestCommand.Poll);

			// For each status passed in, check if the response contains it
			for (Status s : statuses)
			{
				if (response.getStatus().contains(s))
				{
					// If we find it, set indicator
					containsStatus = true;
				}
			}

			// If, after checking all statuses, we haven't found a match then
			// exit
			if (!containsStatus)
			{
				break;
			}

			waitBeforePollingAgain(response);
			i++;
		}

		return response;
	}

	private void disconnect()
	{
		ResponseMessage response = null;

		logger.debug("Ending/cancelling any pending transactions.");
		try
		{
			// Flush device of any pending messages to ensure transaction end
			// has completed properly
			do
			{
				// Polls without waiting for a reply. The loop repeats every 500 ms while the
				// device reports Accepting.
				response = getCommunicator().sendCommand(RequestCommand.Poll, false);

				if (response.getStatus().contains(ResponseMessage.Status.Accepting))
				{
					try
					{
						synchronized (this)
						{
							this.wait(FAST_POLL_INTERVAL_MS);
						}
					}
					catch (InterruptedException ie)
					{
					}
				}
			} while (response.getStatus().contains(ResponseMessage.Status.Accepting));

			// If the transaction has ended with a bill escrowed then make sure
			// it is returned
			if (response.getStatus().contains(Status.Escrowed))
			{
				logger.debug("A bill is escrowed while ending transaction, returning it.");
				getCommunicator().sendCommand(RequestCommand.ReturnBill);
			}
		}
		catch (IOException ioe)
		{
		}

		getCommunicator().disconnect();
	}

	private void handleIOException(IOException ioe)
	{
		int reconnectAttempt = 0;

		// Closes first so that reconnect() starts from a closed port, then retries up to
		// CONNECT_ATTEMPTS (3) times with 2 s between failures.
		getCommunicator().disconnect();

		while (!getCommunicator().isConnected() && reconnectAttempt < CONNECT_ATTEMPTS)
		{
			reconnectAttempt++;

			_callbacks.logMessage("Error communicating with device: " + ioe.getMessage() + " Trying to reconnect (attempt " + reconnectAttempt + " of " + CONNECT_ATTEMPTS + ").", MessageType.Warning);

			try
			{
				getCommunicator().reconnect();
			}
			catch (Exception e)
			{
				try
				{
					synchronized (this)
					{
						this.wait(SLOW_POLL_INTERVAL_MS);
					}

				}
				catch (InterruptedException ie)
				{
				}
			}
		}

		if (!getCommunicator().isConnected())
		{
			setKeepRunning(false);
			_callbacks.displayUserDialog(null, "Lost connection with device.", CreditSource.Callbacks.MessageType.Error);
			_callbacks.endSession();
			return;
		}
	}

	private void handleBillEscrowReportThenStack(ResponseMessage response) throws Exception, IOException
	{
		// This algorithm first reports the transaction (ie adds the credit to
		// the user's account) and then stacks the bill.

		boolean transactionReported = false;
		boolean transactionSuccess = false;

		// Loops until the bill is neither escrowed nor stacking. If a bill is escrowed again after
		// reporting, it is stacked or returned according to the first result, so the credit is
		// never applied twice.
		while (response.getStatus().contains(Status.Escrowed) || response.getStatus().contains(Status.Stacking))
		{
			int billIndex = response.getBillIndex();
			_callbacks.resetActivityTimeout();

			// Still holding bill which hasn't yet been stacked
			if (response.getStatus().contains(Status.Escrowed))
			{
				if (transactionReported)
				{
					// Already reported, return the bill/stack if possible
					if (transactionSuccess)
					{
						response = stackBill();
					}
					else
					{
						response = getCommunicator().sendCommand(RequestCommand.ReturnBill);
					}
				}
				else
				{
					// Not yet reported, report transaction then stack bill
					logger.debug("Bill has been escrowed.  Bill type: " + billIndex + ".  Reporting transaction.");
					try
					{
						// If billAdded throws, transactionReported stays false and
						// transactionSuccess stays false, so the bill is returned rather than
						// stacked.
						transactionSuccess = billAdded(billIndex);
						transactionReported = true;
					}
					catch (Exception e)
					{
					}
					if (transactionSuccess)
					{
						response = stackBill();
					}
					else
					{
						response = getCommunicator().sendCommand(RequestCommand.ReturnBill);
					}
				}
			}
			else
			{
				// A bill is being stacked
				response = getCommunicator().sendCommand(RequestCommand.Poll);
			}

			if (response.getStatus().contains(Status.Stacked))
			{
				logger.debug("Bill has been stacked.  Bill type: " + billIndex);

				// Wait for actual device idle state (stacking completed)
				pollUntilStatusNotIn(Status.Stacked);

			}
			else if (response.getStatus().contains(Status.Cheated))
			{
				_callbacks.logMessage("Device has reported cheating.  Transaction has been applied but bill may have been returned.",MessageType.Warning);
			}
			else
				waitBeforePollingAgain(response);
		}
	}

	private void handleBillEscrowStackThenReport(ResponseMessage response) throws Exception, IOException
	{
		// This algorithm first stacks the bill and then reports
		// the transaction (ie adds the credit to the user's account).

		int billIndex = -1;

		// billIndex keeps the index from the last escrowed response. The credit is reported only
		// after Stacked is seen.
		while (response.getStatus().contains(Status.Escrowed))
		{
			billIndex = response.getBillIndex();
			logger.debug("Bill has been escrowed.  Bill type: " + billIndex + ".  Requesting stacking.");

			// Ask the bill to be stacked
			response = stackBill();

			waitBeforePollingAgain(response);
		}

		if (response.getStatus().contains(Status.Stacking))
		{
			// Wait until the device has completed stacking the bill
			// before reporting the transaction
			response = pollUntilStatusNotIn(Status.Stacking);
		}

		if (response.getStatus().contains(Status.Stacked))
		{
			// Stacked, report transaction
			boolean transactionSuccess = false;

			try
			{
				transactionSuccess = billAdded(billIndex);
			}
			catch (Exception e)
			{
			}

			if (!transactionSuccess)
			{
				logger.error("Bill was stacked but transaction failed to report. Bill type: " + billIndex);
				// The main loop ends the session on this exception, because the bill is kept but
				// no credit was given.
				throw new Exception("Value was not added to account. Contact a system administrator for assistance.");
			}
			else
			{
				logger.debug("Bill has been stacked. Bill type: " + billIndex);

				// Wait for actual device idle state (stacking completed)
				pollUntilStatusNotIn(Status.Stacked);
			}
		}
		else
		{
			logger.debug("Bill was not stacked. Transaction will not be reported.");
		}

	}

	private ResponseMessage stackBill() throws Exception
	{
		boolean stackRequestSent = false;
		int stackRequestAttempt = 0;
		ResponseMessage response = null;

		// Sends StackBill up to 3 times, ignoring errors. Throws only if every send failed, which
		// ends the session in the main loop.
		while (!stackRequestSent && stackRequestAttempt < CONNECT_ATTEMPTS)
		{
			try
			{
				stackRequestAttempt++;
				response = getCommunicator().sendCommand(RequestCommand.StackBill);
				stackRequestSent = true;
			}
			catch (Exception e)
			{
			}
		}

		if (response == null)
		{
			_callbacks.logMessage("Bill stacking failed due to device communication failure.  Transaction has been applied but bill may have been returned.", MessageType.Error);
			throw new Exception("Bill stacking failed due to device communication failure.");
		}

		return response;
	}

	private void waitBeforePollingAgain(ResponseMessage response)
	{
		// Wait shorter period if we're part way through a transaction
		try
		{
			synchronized (this)
			{
				// Idle polls are spaced 2000 ms apart. Any other state polls every 500 ms.
				if (response.getStatus().contains(ResponseMessage.Status.Idling))
				{
					this.wait(SLOW_POLL_INTERVAL_MS);
				}
				else
				{
					this.wait(FAST_POLL_INTERVAL_MS);
				}
			}
		}
		catch (InterruptedException ie)
		{
			// TODO Should we re-assert the interrupt?
		}
	}

	public boolean endSession()
	{
		// NOTE: It is possible that this method call will occur in a
		// different thread to the device communication.  In that case
		// we must be careful of synchronising the shutting down of the
		// device comms so that any messages are processed (and any currently
		// escrowed bills are returned) before exiting the device loop.
		//
		if (getCommunicator().isConnected())
		{
			logger.debug("Station requested end of transaction. Closing connection to device.");
		}

		// Setting this false also wakes any wait on this monitor, so the device thread notices
		// within one poll.
		setKeepRunning(false);

		_callbacks.logMessage("Waiting for device controller thread to end...", null);
		// And let's wait for this device controller thread to end properly before returning from this method
		try
		{
			// Returns only after the device thread has left its loop and run disconnect(), which
			// hands back any escrowed bill.
			_communicatorThread.join();
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
		}
		_callbacks.logMessage("Device controller thread ended.", null);

		return true;
	}

	public void shutdown()
	{
		setCommunicator(null);
	}

	private boolean billAdded(int billIndex)
	{
		double billValue = getBillValueFromBillIndex(billIndex);

		if (billValue == -1)
		{
			_callbacks.displayUserDialog(null, "Bill type " + billIndex + " could not be converted to a value.  " + "Check configuration and try again.", CreditSource.Callbacks.MessageType.Error);
			setKeepRunning(false);
			_callbacks.endSession();
			return false;
		}

		logger.debug("Bill type " + billIndex + " converted to value " + billValue + " as per configuration.");

		_callbacks.credit(Arrays.asList(new Payment[] { new Payment(billValue, Payment.DenominationType.Bill) }), null);

		return true;
	}

	private double getBillValueFromBillIndex(int billIndex)
	{
		try
		{
			// The device reports bills 1-based, so bill 1 reads _billValues[0]. Any index outside
			// 1..7 gives -1, which billAdded treats as unmappable. A configured value of exactly
			// -1 is treated the same way. Unconfigured bills keep a value of 0.0.
			return _billValues[billIndex - 1];
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
		return -1;
	}

	public boolean canGiveChange()
	{
		return false;
	}

	public DebitResponse debit(double amount)
	{
		// Not implemented
		return new DebitResponse(false, 0, null);
	}

	private boolean isKeepRunning()
	{
		return _keepRunning;
	}

	protected void setKeepRunning(boolean keepRunning)
	{
		_keepRunning = keepRunning;

		// If we shutdown we want to make sure we notify the thread
		// that may have been waiting after handling the last message
		synchronized (this)
		{
			this.notifyAll();
		}
	}

	public DeviceCommunicator getCommunicator()
	{
		return _communicator;
	}

	public void setCommunicator(DeviceCommunicator communicator)
	{
		this._communicator = communicator;
	}

	public boolean isStackBeforeReportingTransaction()
	{
		return _stackBeforeReportingTransaction;
	}

	public void setStackBeforeReportingTransaction(boolean stackBeforeReportingTransaction)
	{
		this._stackBeforeReportingTransaction = stackBeforeReportingTransaction;
	}
}
