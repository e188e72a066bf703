package biz.brarorex.pcng.ext.paymentgateway.heartland;

import java.io.IOException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages connections to the Heartland CapHost. Handles opening a connection and resending attempts in the case of
 * issues such as timeouts and sequence numbers out of synch. Handles requests from multiple threads in a thread-safe
 * way.
 */
class HeartlandConnectionManager
{
	private static final Log logger = LogFactory.getLog(HeartlandConnectionManager.class);

	/**
	 * Number of connection attempts to make.
	 */
	private static final int CONNECT_ATTEMPTS = 2;

	/**
	 * Maximum allowed value for the message sequence number.
	 */
	private static final int MAX_SEQUENCE_NUMBER = 99;

	/**
	 * Amount of time to wait between connection attempts.
	 */
	private static final int RECONNECT_WAIT_MS = 1000;

	/**
	 * Amount of time to wait before timing out on particular waiting actions (including connection).
	 */
	private static final int TIMEOUT_MS = 10000;

	/**
	 * Number of attempts to resend a message before giving up and assuming the connection is bad.
	 */
	private static final int MESSAGE_RESEND_ATTEMPTS = 3;

	/**
	 * Connection configuration for the CapHost.
	 */
	private final HeartlandConnectionConfig _connectionConfig;

	/**
	 * Terminal ID assigned by Heartland.
	 */
	private final int _terminalId;

	/**
	 * Connection to the CapHost. May be null if not currently connected.
	 */
	@Nullable
	@GuardedBy("this")
	private HeartlandConnection _connection;

	/**
	 * Current message sequence number. This starts with the most recent number sent to the CapHost plus one and is
	 * incremented with each use.
	 */
	@GuardedBy("this")
	private int _sequenceNumber;

	/**
	 * Constructs a manager for connecting to Heartland CapHost.
	 * @param connectionConfig CapHost connection configuration.
	 * @param terminalId Terminal ID assigned by Heartland.
	 * @throws Exception Thrown if there's a problem connecting to the CapHost.
	 */
	public HeartlandConnectionManager(final HeartlandConnectionConfig connectionConfig, final int terminalId)
			throws Exception
	{
		_connectionConfig = connectionConfig;
		_terminalId = terminalId;

		// If this throws, nothing is left open, so the finally block below is not needed for it.
		getConnection(); // throws if there's a problem connecting to the Host.
		try
		{
			_sequenceNumber = _connection.getCurrentDSN(terminalId);
			// This starts one past the host's DSN, so a DSN of 42 gives 43. A DSN of 99 wraps to
			// 1.
			getNextSequenceNumber(); // increment to actually start as per our documentation
			logger.debug("Start connection using dsn of " + _sequenceNumber);
		}
		catch (Exception e)
		{
			logger.debug("Unable to get current DSN: " + e.getMessage());
			throw e;
		}
		finally
		{
			// The constructor only reads the DSN, and each request later opens its own connection.
			disconnect();
		}
	}

	/**
	 * Sends a Heartland balance inquiry to the CapHost.
	 * @param account User to request balance for.
	 * @param pin PIN to use for balance check.
	 * @return Account balance.
	 */
	public TransactionResponse getBalance(final HeartlandAccount account, final String pin)
	{
		final long startTime = System.currentTimeMillis();

		// Get connection, this will initiate handshake with the host.
		// Ensure a connection is established before locking this object, if it is not
		// possible to connect to the Host.
		try
		{
			getConnection();
		}
		catch (Exception e)
		{
			return new TransactionResponse(false, -1, "Timed out connecting to Heartland", 0);
		}

		// Synchronize on this object to prevent other threads from using the connection at the same time to ensure
		// sequence numbers are used in the correct order.
		synchronized (this)
		{
			// startTime is taken before connecting and before waiting for the lock, so this budget
			// covers both. For example, a 2000 ms connect plus 9000 ms spent waiting for another
			// thread's request gives 11000 ms, which is over TIMEOUT_MS, so the request fails
			// without being sent.
			if (System.currentTimeMillis() - startTime > TIMEOUT_MS)
			{
				// Getting CapHost connection timed out, since could have timed out for a reason other than connection
				// issues, disconnect from CapHost to be safe.
				disconnect();
				return new TransactionResponse(false, -1, "Timed out waiting to connect to Heartland", 0);
			}

			// The number is reserved while holding the lock, so requests send their numbers in order.
			// Every resend inside doWithConnection reuses this same sequenceNumber.
			final int sequenceNumber = getNextSequenceNumber();
			final TransactionResponse response = doWithConnection(new ConnectionRunnable<TransactionResponse>()
			{
				@Override
				public TransactionResponse run(final HeartlandConnection connection)
						throws ProtocolException, IOException
				{
					return connection.getBalance(account, pin, getTerminalId(), sequenceNumber);
				}
			});

			// The connection is closed after every request, whatever the outcome, so each request
			// opens a fresh connection.
			disconnect();

			if (response == null)
			{
				return new TransactionResponse(false, -1, "Unable to connect to Heartland", 0);
			}

			return response;
		}
	}

	/**
	 * Sends a Heartland debit payment to the CapHost from the specified user account.
	 * @param account User to take payment from.
	 * @param pin PIN to use for payment (if required).
	 * @param amountInCents Amount to take from user (in cents).
	 * @param orderId Unique identifier for particular payment.
	 * @return Result of the debit.
	 */
	public TransactionResponse performDebit(final HeartlandAccount account, final String pin, final int amountInCents,
			final String orderId)
	{
		final long startTime = System.currentTimeMillis();

		// Get connection, this will initiate handshake with the host.
		// Ensure a connection is established before locking this object, if it is not
		// possible to connect to the Host.
		try
		{
			getConnection();
		}
		catch (Exception e)
		{
			return new TransactionResponse(false, -1, "Timed out connecting to Heartland", 0);
		}

		// Synchronize on this object to prevent other threads from using the connection at the same time to ensure
		// sequence numbers are used in the correct order.
		synchronized (this)
		{
			if (System.currentTimeMillis() - startTime > TIMEOUT_MS)
			{
				// Getting CapHost connection timed out, since could have timed out for a reason other than connection
				// issues, disconnect from CapHost to be safe.
				disconnect();
				return new TransactionResponse(false, -1, "Timed out waiting to connect to Heartland", 0);
			}

			final int sequenceNumber = getNextSequenceNumber();
			final TransactionResponse response = doWithConnection(new ConnectionRunnable<TransactionResponse>()
			{
				@Override
				public TransactionResponse run(final HeartlandConnection connection) throws ProtocolException, IOException
				{
					return connection.performDebit(account, amountInCents, pin, getTerminalId(), sequenceNumber,
							orderId);
				}
			});

			disconnect();

			if (response == null)
			{
				return new TransactionResponse(false, -1, "Unable to connect to Heartland", 0);
			}
			return response;
		}
	}

	/**
	 * Disconnects current CapHost session.
	 */
	private synchronized void disconnect()
	{
		// Calling this when already disconnected does nothing, so it is safe to repeat.
		if (_connection != null)
		{
			_connection.close();
			setConnection(null);
		}
	}

	/**
	 * Gets an existing CapHost connection or creates a new one if one does not exist.
	 * @return Connection to use.
	 * @throws IOException Thrown on connection error.
	 */
	@CheckForNull
	private synchronized HeartlandConnection getConnection() throws IOException
	{
		if (_connection == null)
		{
			int connectAttempt = 0;
			do
			{
				connectAttempt++;
				if (connectAttempt > 1)
				{
					// Wait before reconnect attempt.
					try
					{
						// wait() releases this object's monitor, so other threads can enter
						// synchronized methods during the pause. Unlike sleep(), it does not hold
						// them off.
						wait(RECONNECT_WAIT_MS);
					}
					catch (final InterruptedException ie)
					{
						// The interrupt flag is restored, and the next connect attempt still runs.
						Thread.currentThread().interrupt();
					}
				}

				try
				{
					setConnection(new HeartlandConnection(_connectionConfig));
				}
				catch (Exception e)
				{
					logger.debug("Unable to connect to Heartland: " + e);
				}
			} while (_connection == null && connectAttempt < CONNECT_ATTEMPTS);

			if (_connection == null)
			{
				// Connection attempts failed, throw exception.
				logger.error("Unable to connect to Heartland at " + _connectionConfig.getServerHost() + ":"
						+ _connectionConfig.getServerPort() + " after " + connectAttempt + " attempts.");
				throw new IOException("Unable to connect to Heartland");
			}
		}

		// The result is never null here: either a connection exists or an IOException was thrown
		// above.
		return _connection;
	}

	/**
	 * Sets the CapHost connection. Can set to null to empty connection.
	 * @param connection Connection to set to.
	 */
	private void setConnection(@Nullable final HeartlandConnection connection)
	{
		// Callers hold the lock on this object, since _connection is guarded by it.
		_connection = connection;
	}

	/**
	 * Performs logic on a connection multiple times as required to get a response. Returns null if valid response is
	 * not received in the alloted number of attempts.
	 * @param runnable Logic to run on a connection.
	 * @param <T> Type of data to be returned.
	 * @return Data retrieved or null if unable to.
	 */
	@CheckForNull
	private <T> T doWithConnection(final ConnectionRunnable<T> runnable)
	{
		T result = null;
		int sendAttempt = 0;

		// Send the message until we times out or get a valid response.
		while (result == null && sendAttempt++ < MESSAGE_RESEND_ATTEMPTS)
		{
			final HeartlandConnection connection;
			try
			{
				connection = getConnection();
			}
			catch (Exception e)
			{
				// Couldn't get a connection to the host, give up
				return null;
			}

			try
			{
				result = runnable.run(connection);
			}
			catch (Exception e)
			{
				// Error in sending the message disconnect so that it will be reconnected before the next retry.
				logger.debug("Error sending message to Heartland (attempt " + sendAttempt + " of "
						+ MESSAGE_RESEND_ATTEMPTS + "): " + e.getMessage() + ". ");
				disconnect();
			}
		}

		return result;
	}

	/**
	 * Returns the next sequence number to use. Will roll over back to 1 once MAX_SEQUENCE_NUMBER is reached.
	 * @return Sequence number to use.
	 */
	protected synchronized int getNextSequenceNumber()
	{
		final int sequenceNumber = _sequenceNumber++;

		// Values stay in 1 to MAX_SEQUENCE_NUMBER after the first call. For example, at 99 the
		// call returns 99 and the next call returns 1.
		if (_sequenceNumber > MAX_SEQUENCE_NUMBER)
		{
			// If the maximum number of sequence numbers has been reached then reset it
			_sequenceNumber = 1;
		}

		return sequenceNumber;
	}

	/**
	 * Returns the sequence number that will be used for the next sent message.
	 * @return Next sequence number to use.
	 */
	public synchronized int getSequenceNumber()
	{
		// This only reads the value and does not reserve it. A concurrent request may take it
		// first.
		return _sequenceNumber;
	}

	/**
	 * Returns the Terminal ID assigned by Heartland.
	 * @return Terminal ID used.
	 */
	public int getTerminalId()
	{
		return _terminalId;
	}

	/**
	 * Defines a piece of logic to run on a CapHost connection.
	 * @param <T> Type of data to return.
	 */
	private interface ConnectionRunnable<T>
	{
		/**
		 * Runs logic with a CapHost connection.
		 * @param connection Connection to run with.
		 * @return Result of operation.
		 * @throws ProtocolException On invalid communication.
		 * @throws IOException On error communicating with host.
		 */
		T run(final HeartlandConnection connection) throws ProtocolException, IOException;
	}
}
