/*
 * Drives a card reader over a serial-style link. Each public operation builds a RequestMessage for
 * one RequestCommand, sends it through DeviceCommunicator via send(), and interprets the
 * ResponseMessage that comes back. connect() must run before any command, because send() throws
 * IllegalStateException when the communicator is not connected. Failures are mostly reported
 * through the Logger and a null or empty result rather than an exception. A ProtocolException
 * raised while parsing a reply still propagates from every command except reset(). debit() reuses
 * getBalance() to confirm that the card's balance actually changed.
 */
package biz.brarorex.pcng.release.paystation.creditsource.qismartkit;

import biz.brarorex.pcng.release.ReleaseStationUtils;
import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.release.paystation.creditsource.CreditSource.Callbacks.MessageType;
import biz.brarorex.pcng.release.paystation.creditsource.ProtocolException;
import biz.brarorex.pcng.util.UnsignedByteUtils;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;

import org.apache.commons.lang.ArrayUtils;

public class ProtocolHandler {

	/**
	 * A retried command is sent up to 15 times with a 1000 ms pause after each failure, so a
	 * reader that stays busy blocks the caller for roughly 15 seconds.
	 */
	private static final int MAX_COMMAND_ATTEMPTS = 15;
	private static final long COMMAND_RETRY_INTERVAL_MS = 1000l;

	private final DeviceCommunicator _communicator;
	private final Logger _logger;
	private final long _cardInsertWaitMS;
	private final long _debitWaitMS;

	/**
	 * True from the first poll that sees a card until a poll sees none, so the post-insert delay
	 * runs once per insertion rather than on every poll.
	 */
	private boolean _cardInserted;

	public ProtocolHandler(String commPortName, Logger logger, long cardInsertWaitMS, long debitWaitMS) {
		_communicator = new DeviceCommunicator(commPortName, logger);
		_logger = logger;
		_cardInsertWaitMS = cardInsertWaitMS;
		_debitWaitMS = debitWaitMS;
	}

	public void connect() throws Exception {
		_communicator.connect();
	}

	/**
	 * Returns true or false, or null when sending failed or the reader answered with an error or
	 * an unexpected command; callers must treat null as unknown, not as absent.
	 */
	public Boolean isCardPresent() {
		_logger.logMessage("Checking for card presence...", null);
		RequestCommand rc = RequestCommand.CardPresence;
		ResponseMessage response = send(rc, null);
		if (response == null) {
			return null; // Failure message already logged
		}
		if (response.isError()) {
			_logger.logMessage("Response: " + response.getErrorType(), MessageType.Error);
			return null;
		} else {
			if (response.getCommand() == rc.getValidResponseCommand()) {
				// Indexing is safe because ResponseMessage rejects a successful CardPresence reply
				// whose data is not exactly one byte.
				byte data = response.getData()[0];
				if (data == (byte) 0x00) {
					_logger.logMessage("No card present.", null);
					_cardInserted = false; // Reset the card inserted flag
					return false;
				} else if (data == (byte) 0x01) {
					_logger.logMessage("Card present.", null);
					// The delay runs only on the absent-to-present transition and blocks the
					// calling thread; an interrupt ends it early and restores the thread's
					// interrupt flag.
					if (!_cardInserted) {
						// Card just inserted
						_cardInserted = true;
						_logger.logMessage("Waiting " + _cardInsertWaitMS
								+ "ms after card insert to work around console bug", null);
						try {
							Thread.sleep(_cardInsertWaitMS);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}

					}
					return true;
				} else {
					throw new ProtocolException("Unexpected data in response: " + data + ", message: " + response);
				}
			} else {
				_logger.logMessage("Unrecognized response message: " + response, MessageType.Error);
				return null;
			}
		}

	}

	/**
	 * Returns the purse balance in currency units, or null on a send failure or an error that is
	 * not retried. ReaderBusy and BadChecksum error replies are retried up to MAX_COMMAND_ATTEMPTS
	 * times, with a sleep after each one. A successful reply has a null error type, so the loop
	 * stops on the first good answer.
	 */
	public Double getBalance(byte purseId) {
		_logger.logMessage("Requesting balance...", null);
		RequestCommand rc = RequestCommand.BalanceRequest;
		ResponseMessage response = null;
		int attempt = 1;
		do {
			response = send(rc, new byte[] { purseId });
			if (response == null) {
				return null; // Failure message already logged
			}
			if (response.isError()) {
				_logger.logMessage("Balance response: " + response.getErrorType(), MessageType.Error);
				if (response.getErrorType() == ResponseMessage.ErrorType.ReaderBusy
						|| response.getErrorType() == ResponseMessage.ErrorType.BadChecksum) {
					_logger.logMessage("Reader is busy, waiting " + COMMAND_RETRY_INTERVAL_MS
							+ "ms before trying again (attempt " + attempt + " of " + MAX_COMMAND_ATTEMPTS + ").",
							null);
					try {
						Thread.sleep(COMMAND_RETRY_INTERVAL_MS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		} while ((response.getErrorType() == ResponseMessage.ErrorType.ReaderBusy || response.getErrorType() == ResponseMessage.ErrorType.BadChecksum)
				&& attempt++ < MAX_COMMAND_ATTEMPTS);
		Double balance = null;
		if (response.isError()) {
			_logger.logMessage("Unable to retrieve balance after " + MAX_COMMAND_ATTEMPTS + " attempts. Giving up.",
					CreditSource.Callbacks.MessageType.Error);
		} else {
			byte[] data = response.getData();
			// Only the first four bytes of the five-byte reply are read as the balance.
			byte[] balanceData = ArrayUtils.subarray(data, 0, 4);
			balance = parseBalance(balanceData);
		}
		return balance;
	}

	/**
	 * Returns the card's new balance only when a later balance read equals the balance taken from
	 * the debit reply; every other outcome returns null. Only ReaderBusy is retried here, and a
	 * null response from send() ends the loop at once.
	 */
	public Double debit(byte purseId, double amount) {
		_logger.logMessage("Debiting " + amount + "...", null);
		RequestCommand rc = RequestCommand.Debit;
		byte[] sendData = formatAmountAndPurse(amount, purseId);
		ResponseMessage response = null;
		boolean success = false;
		boolean retry;
		int attempt = 1;
		do {
			retry = false;
			response = send(rc, sendData);
			if (response != null) {
				if (response.isError()) {
					_logger.logMessage("Debit response: " + response.getErrorType(), MessageType.Error);
					if (response.getErrorType() == ResponseMessage.ErrorType.ReaderBusy) {
						retry = true;
					}
				} else {
					success = true;
				}
			}
			if (!success && retry) {
				_logger.logMessage("Failed to issue debit command (attempt " + attempt + " of "
						+ MAX_COMMAND_ATTEMPTS + ").", null);
				try {
					// A timed wait on this object rather than a sleep, so the pause ends after the
					// interval, or earlier if another thread notifies this handler.
					synchronized (this) {
						wait(COMMAND_RETRY_INTERVAL_MS);
					}
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				}
			}
		} while (!success && retry && attempt++ < MAX_COMMAND_ATTEMPTS);

		if (success) {
			_logger.logMessage("Debit command issued. Waiting for card update.", null);
			if (response == null) {
				return null; // Failure message already logged
			}

			// The expected balance is read from the first four bytes of the debit reply; for
			// example, bytes holding 750 give 7.50.
			double expectedBalance = parseBalance(ArrayUtils.subarray(response.getData(), 0, 4));

			_logger.logMessage("Waiting " + _debitWaitMS + "ms after debit to work around console bug", null);
			try {
				synchronized (this) {
					wait(_debitWaitMS);
				}
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}

			// A null balance read or a mismatch counts the debit as failed, even though the reader
			// accepted the debit command.
			Double newBalance = getBalance(purseId);
			if (newBalance == null) {
				_logger.logMessage("Unable to retrieve balance to check if debit succeeded. Assuming debit failed.",
						MessageType.Error);
				return null;
			}

			if (ReleaseStationUtils.compareCredit(expectedBalance, newBalance) == 0) {
				_logger.logMessage("Card balance updated successfully. Debit succeeded.", null);
				return newBalance;
			} else {
				NumberFormat nf = NumberFormat.getInstance();
				_logger.logMessage("Issued a debit for " + nf.format(amount) + ". Expected new balance "
						+ nf.format(expectedBalance) + " but saw " + nf.format(newBalance)
						+ ". Considering debit as failed.", MessageType.Error);
				return null;
			}
		} else {
			_logger.logMessage("Debit command failed.", MessageType.Error);
			return null;
		}
	}

	/**
	 * Returns the reply data decoded as UTF-8, or an empty string on a send failure or an error
	 * reply; ResponseMessage skips both the length check and the checksum check for Revision.
	 */
	public String readRevision() {
		_logger.logMessage("Reading revision...", null);
		RequestCommand rc = RequestCommand.Revision;
		ResponseMessage response = send(rc, null);
		String revision = "";
		if (response != null) {
			if (response.isError()) {
				_logger.logMessage("Error reading firmware revision.", MessageType.Error);
			} else {
				try {
					revision = new String(response.getData(), "UTF-8");
				} catch (UnsupportedEncodingException uee) {
					// Will not occur under normal circumstances
				}
			}
		}
		return revision;
	}

	public void reset() {
		_logger.logMessage("Restarting console...", null);
		RequestCommand rc = RequestCommand.Reset;
		ResponseMessage response = null;
		// A ProtocolException from parsing the reply is swallowed and handled like no reply. The
		// IllegalStateException from send() is not caught here.
		try {
			response = send(rc, null);
		} catch (ProtocolException pe) {
			// Ignored
		}
		if (response == null) {
			return; // Failure message already logged
		}
		if (response.isError()) {
			_logger.logMessage("Response: " + response.getErrorType(), MessageType.Error);
		} else {
			if (response.getCommand() == rc.getValidResponseCommand()) {
				_logger.logMessage("Console restarting...", MessageType.Information);
			} else {
				_logger.logMessage("Unrecognized response message: " + response, MessageType.Error);
			}
		}
	}

	public void disconnect() {
		_communicator.disconnect();
	}

	private void ensureConnected() {
		if (!_communicator.isConnected()) {
			throw new IllegalStateException("Not connected to device");
		}
	}

	/**
	 * Shared by every command. It throws IllegalStateException when not connected, and logs and
	 * returns null when the communicator throws or returns null. Otherwise it builds a
	 * ResponseMessage, whose constructor may throw ProtocolException.
	 */
	private ResponseMessage send(RequestCommand command, byte[] data) {
		ensureConnected();
		RequestMessage request = RequestMessage.valueOf(command, data);
		byte[] message = null;
		try {
			message = _communicator.send(request.getMessage());
		} catch (Exception e) {
			_logger.logMessage("Error sending message to device: " + e.getMessage(), MessageType.Error);
		}
		if (message == null) {
			return null; // Failure message already logged
		}
		return new ResponseMessage(command, message);
	}

	/**
	 * Reads the four bytes as a whole number of cents; for example, 1234 becomes 12.34.
	 */
	private double parseBalance(byte[] data) {
		int balanceCents = UnsignedByteUtils.toInt(data);
		return balanceCents / 100d;
	}

	/**
	 * Rounds to whole cents and appends the purse id. For example, 2.50 with purse 0x01 gives the
	 * four bytes of 250 followed by 0x01, five bytes in all.
	 */
	private byte[] formatAmountAndPurse(double amount, byte purseId) {
		int amountCents = (int) Math.round(amount * 100d);
		byte[] amountBytes = UnsignedByteUtils.intToByteArray(amountCents, 4);
		return ArrayUtils.add(amountBytes, purseId);
	}

}
