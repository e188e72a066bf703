/*
 * Adapts the card reader to the CreditSource interface. startup() reads the qi-smartkit.* settings
 * and builds a single DeviceController, and beginSession() runs that controller on a new thread.
 * debit() and endSession() call into the controller from the caller's thread, and shutdown() drops
 * every reference. startup() must come before the other calls, and because shutdown() nulls the
 * fields, startup() has to run again before any further use.
 */
package biz.brarorex.pcng.release.paystation.creditsource.qismartkit;

import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.util.UnsignedByteUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class QISmartKitCreditSource implements CreditSource {
	
	public static final String CONFIG_PREFIX = "qi-smartkit.";

	private static final String CONFIG_COMM_PORT_NAME = CONFIG_PREFIX + "comm-port";
	private static final String CONFIG_INSTRUCTIONS = CONFIG_PREFIX + "instructions";
	private static final String CONFIG_CARD_INSERTED_MESSAGE = CONFIG_PREFIX + "card-inserted-message";
	private static final String CONFIG_DEBIT_IN_PROGRESS_MESSAGE = CONFIG_PREFIX + "debit-in-progress-message";
	private static final String CONFIG_PURSE_ID = CONFIG_PREFIX + "purse-id";
	private static final String CONFIG_EJECT_CARD_MESSAGE = CONFIG_PREFIX + "eject-card-message";
	private static final String CONFIG_CARD_INSERT_WAIT_MS = CONFIG_PREFIX + "card-insert-wait-ms";
	private static final String CONFIG_DEBIT_WAIT_MS = CONFIG_PREFIX + "debit-wait-ms";
	
	private static final String VENDOR_ID = "papercut-qi-smartkit";
	private static final String VENDOR_KEY = "YOUR_VENDOR_KEY";
	
	private static final byte DEFAULT_PURSE_ID = 0x01;
	private static final long DEFAULT_CARD_INSERT_WAIT_MS = 1500;
	private static final long DEFAULT_DEBIT_WAIT_MS = 3000;
	
	private Callbacks _callbacks;
	private DeviceController _controller;
	private Thread _controllerThread;
	
	private String _ejectCardMessage;

	public String getVendorId() {
		return VENDOR_ID;
	}

	public String getVendorKey() {
		return VENDOR_KEY;
	}
	
	/**
	 * Only the comm port is required: a blank one throws IllegalArgumentException, and so does a
	 * purse id that UnsignedByteUtils cannot parse. Returns null.
	 */
	public Map<String, String> startup(Callbacks callbacks, Map<String, String> configuration) {
		_callbacks = callbacks;
		String commPortName = configuration.get(CONFIG_COMM_PORT_NAME);
		if (StringUtils.isBlank(commPortName)) {
			throw new IllegalArgumentException("Comm port name must not be blank");
		}
		String instructions = configuration.get(CONFIG_INSTRUCTIONS);
		
		byte purseId = DEFAULT_PURSE_ID;
		String purseIdStr = configuration.get(CONFIG_PURSE_ID);
		if (purseIdStr != null) {
			try {
				purseId = UnsignedByteUtils.valueOf(configuration.get(CONFIG_PURSE_ID));
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid purse id: " + purseIdStr);
			}
		}
		
		String cardInsertedMessage = configuration.get(CONFIG_CARD_INSERTED_MESSAGE);
		String debitInProgressMessage = configuration.get(CONFIG_DEBIT_IN_PROGRESS_MESSAGE);
		
		long cardInsertWaitMS = DEFAULT_CARD_INSERT_WAIT_MS;
		String cardInsertWaitMSStr = configuration.get(CONFIG_CARD_INSERT_WAIT_MS);
		// Long.valueOf also throws when the setting is absent, so a missing value is logged as
		// invalid and the 1500 ms default is kept. The debit wait below behaves the same way, with
		// a 3000 ms default.
		try {
			cardInsertWaitMS = Long.valueOf(cardInsertWaitMSStr);
		} catch (Exception e) {
			_callbacks.logMessage("Invalid value for card insert wait time: " + cardInsertWaitMSStr, null);
		}
		
		long debitWaitMS = DEFAULT_DEBIT_WAIT_MS;
		String debitWaitMSStr = configuration.get(CONFIG_DEBIT_WAIT_MS);
		try {
			debitWaitMS = Long.valueOf(debitWaitMSStr);
		} catch (Exception e) {
			_callbacks.logMessage("Invalid value for debit wait time: " + debitWaitMSStr, null);
		}
		
		// The controller is only created here; beginSession() is what starts it.
		_controller = new DeviceController(commPortName, callbacks, instructions, cardInsertedMessage,
				debitInProgressMessage, purseId, cardInsertWaitMS, debitWaitMS);
		_ejectCardMessage = configuration.get(CONFIG_EJECT_CARD_MESSAGE);
		
		return null;
	}

	public void shutdown() {
		_callbacks.logMessage("Shutting down.", null);
		_callbacks = null;
		_controller = null;
		_controllerThread = null;
	}

	public void beginSession(Map<String, String> details) {
		// Each session starts a new thread on the same controller instance that startup() created.
		_controllerThread = new Thread(_controller, "QISmartKitCreditSourceController");
		_controllerThread.start();
	}

	/**
	 * The returned DebitResponse always echoes the requested amount; only the success flag
	 * reflects the controller's result.
	 */
	public DebitResponse debit(double amount) {
		boolean success = _controller.debit(amount);
		return new CreditSource.DebitResponse(success, amount, null);
	}

	public boolean canGiveChange() {
		return true;
	}

	/**
	 * The eject prompt appears only when the controller reports a card as definitely present, and
	 * null (unknown) is treated like no card. The controller is told to end without this method
	 * waiting for its thread, and the result is always true.
	 */
	public boolean endSession() {
		_callbacks.logMessage("Asked to end session.", null);
		Boolean cardPresent = _controller.isCardPresent();
		if (cardPresent != null && cardPresent) {
			if (StringUtils.isBlank(_ejectCardMessage)) {
				_callbacks.logMessage("Card present, but no eject message specified.", null);
			} else {
				_callbacks.logMessage("Card present, asking user to eject...", null);
				_callbacks.displayUserDialog(null, _ejectCardMessage, Callbacks.MessageType.Information);
			}
		}
		_callbacks.logMessage("Signalling controller to end...", null);
		_controller.end();
		_controllerThread = null;
		return true;
	}

}
