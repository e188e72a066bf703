package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDevice;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.service.InternalUserManager;
import biz.brarorex.pcng.util.ApplicationException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shared base for VCC terminal devices. It holds login configuration, display texts and the
 * connection, and runs the card, ID, username, PIN, association and self-registration dialogs.
 * Subclasses supply keypad-mode switching and the self-registration switch.
 */
public abstract class BaseVCCExtDevice extends ExtDevice {
	private static final Log logger = LogFactory.getLog(BaseVCCExtDevice.class);

	/**
	 * Milliseconds that a message is displayed
	 */
	protected static final int DISPLAY_MESSAGE_TIME = 2 * 1000;
	protected static final int DISPLAY_MESSAGE_LONG_TIME = 3 * 1000;

	/**
	 * Time between retries when the terminal reported an error that cannot be
	 * ignored
	 */
	protected static final int ERROR_RETRY_DELAY_SECS = 15;

	protected static final String CONFIG_PREFIX = "ext-device.vcc.";

	private static final String CONFIG_USE_ENCRYPTION = CONFIG_PREFIX + "use-encryption";
	private static final String CONFIG_LOGIN_KEYPAD_MODE = CONFIG_PREFIX + "login-keypad-mode";

	private static final String TEXT_LOGIN = "login-prompt";
	private static final String TEXT_LOGIN_DEFAULT_VALUE = "DEFAULT";
	/**
	 * Former login prompt value, which is treated the same as the default value.
	 */
	private static final String TEXT_LOGIN_OLD_VALUE = " Please swipe card\n or enter ID number";
	private static final String TEXT_LOGIN_ID_NUMBER = "login-id-number";

	protected static final int KEYPRESS_TIMEOUT_SECS = 60;

	private static final int ENTER_PIN_TIMEOUT_SECS = 30;

	/**
	 * Volatile because they are written during configuration and connection setup and read without
	 * holding the lock.
	 */
	protected volatile String _hostName;
	protected volatile VCCConnection _conn;
	protected volatile boolean _useEncryption;
	protected volatile int _loginKeyPadMode = 0;
	protected volatile AuthenticationOptions _authenticationOptions = null;

	/**
	 * Synchronized because texts can be reloaded while being read. Missing keys read as "" through
	 * getText.
	 */
	private Map<String, String> _text = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Throws if the hostname is blank. Blank encryption and keypad-mode settings get their
	 * defaults written back.
	 */
	protected final void readAndVerifyBaseConfiguration() {
		_hostName = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "system.hostname");
		if (StringUtils.isBlank(_hostName)) {
			throw new ApplicationException("Device '" + getFullDeviceName() + "' hostname not specified. ");
		}

		String value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_USE_ENCRYPTION);
		_useEncryption = true;
		if (StringUtils.isNotBlank(value)) {
			// Encryption stays on unless the trimmed value starts with N or 0 in any case. "no" or
			// "0" turn it off, while "false" or "off" leave it on.
			char ch = value.trim().toUpperCase().charAt(0);
			_useEncryption = (ch != 'N' && ch != '0');
		} else {
			// A blank value means encryption on, and "Y" is written back so the setting appears in
			// the device config.
			getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_USE_ENCRYPTION, "Y");
		}

		_authenticationOptions = getDeviceIntegrationAPI().getAuthenticationOptions(getDeviceId());
		String loginPrompt = getDeviceIntegrationAPI().getDeviceMessage(getDeviceId(), TEXT_LOGIN,
				TEXT_LOGIN_DEFAULT_VALUE);
		// Only the exact former text maps to the default, in any case and including its leading
		// space and line break. An edited variant counts as a custom prompt.
		if (StringUtils.equalsIgnoreCase(loginPrompt, TEXT_LOGIN_OLD_VALUE)) {
			loginPrompt = TEXT_LOGIN_DEFAULT_VALUE;
		}
		if (TEXT_LOGIN_DEFAULT_VALUE.equalsIgnoreCase(loginPrompt)) {
			// Standard login prompt handling logic
			logger.debug("Using default login prompt");
			boolean hasCard = _authenticationOptions.isAllowLoginByCard();
			boolean hasID = _authenticationOptions.isAllowLoginById();
			boolean hasUserName = _authenticationOptions.isAllowLoginByUsernamePassword();
			// Card only, ID only, username only, card+ID and card+username each get their own
			// prompt. Every other combination, including none enabled, is logged as an error and
			// falls back to the card-or-ID prompt.
			if (hasCard && !hasID && !hasUserName) {
				loginPrompt = " Please swipe card";
			} else if (!hasCard && hasID && !hasUserName) {
				loginPrompt = " Please enter ID number";
			} else if (!hasCard && !hasID && hasUserName) {
				loginPrompt = " Please enter username";
			} else if (hasCard && hasID && !hasUserName) {
				loginPrompt = " Please swipe card\n or enter ID number";
			} else if (hasCard && !hasID && hasUserName) {
				loginPrompt = " Please swipe card\n or enter username";
			} else { // includes Card && ID && Username
				logger.error("Invalid set of login methods:" + hasCard + "," + hasID + "," + hasUserName);
				loginPrompt = " Please swipe card\n or enter ID number";
			}
		} else {
			logger.debug("Custom login prompt: " + loginPrompt);
		}
		// Stored as is. Unlike texts read by loadText, the login prompt gets no playcode
		// replacement.
		_text.put(TEXT_LOGIN, loginPrompt);

		// ID number entry line
		if (this instanceof VCAAcceptorExtDevice) {
			loadText(TEXT_LOGIN_ID_NUMBER, " Enter ID, press #");
		} else {
			loadText(TEXT_LOGIN_ID_NUMBER, "     Enter ID");
		}

		value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_LOGIN_KEYPAD_MODE);
		_loginKeyPadMode = 0;
		// Valid modes are 0 to 3. A non-numeric or out-of-range value gives 0, and a blank value
		// writes "0" back.
		if (StringUtils.isNotBlank(value)) {
			try {
				_loginKeyPadMode = Integer.parseInt(value);
				if (_loginKeyPadMode < 0 || _loginKeyPadMode > 3) {
					_loginKeyPadMode = 0;
				}
			} catch (NumberFormatException nfe) {
				// Left as 0
			}
		} else {
			getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_LOGIN_KEYPAD_MODE, "0");
		}
	}

	protected final void loadText(String textKey, String defaultValue) {
		String value = getDeviceIntegrationAPI().getDeviceMessage(getDeviceId(), textKey, defaultValue);
		// Support UP/DOWN/ENTER playcodes
		value = value.replace("%UP%", String.valueOf('\u008d'));
		value = value.replace("%DOWN%", String.valueOf('\u008e'));
		value = value.replace("%ENTER%", String.valueOf('\u007f'));

		_text.put(textKey, value);
	}

	protected final String getText(String textKey) {
		String v = _text.get(textKey);
		// Unknown keys give "" rather than null.
		if (v == null) {
			return "";
		}
		return v;
	}

	/**
	 * Needs an open connection, since the line count comes from the terminal.
	 */
	protected final String[] getTextLines(String textKey) {
		String value = getText(textKey);
		// Word wrap
		return _conn.splitForDisplay(value, _conn.getTerminalCapabilities().getDisplayLines());
	}

	protected final void configureDeviceBase() throws IOException {
		getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Configuring device");

		// Encryption is switched on before the currency parameters are sent.
		if (_useEncryption) {
			_conn.enableEncryptionWithRandomKey();
		}

		char currencySymbol = ' ';
		char decimalSymbol = '.';

		ExtDeviceIntegrationAPI.CurrencySettings currencySettings = getDeviceIntegrationAPI().getCurrencySettings();
		// Only the first character of each symbol is sent. An empty currency symbol becomes a
		// space, and an empty decimal symbol becomes '.'.
		if (currencySettings.getCurrencySymbol().length() > 0) {
			currencySymbol = currencySettings.getCurrencySymbol().charAt(0);
		}
		if (currencySettings.getDecimalSymbol().length() > 0) {
			decimalSymbol = currencySettings.getDecimalSymbol().charAt(0);
		}

		int decimals;
		if (this instanceof VCAAcceptorExtDevice) {
			decimals = currencySettings.getBalanceDecimals();
		} else {
			// Uses the larger of the two precisions, e.g. balance 2 and cost setting 3 give 3
			// decimals.
			decimals = Math.max(currencySettings.getBalanceDecimals(), currencySettings.getCostSettingDecimals());
		}

		_conn.setCurrencyParameters(currencySymbol, decimalSymbol, decimals);

	}

	protected void displayImmediateWithDelay(String s) throws IOException {
		displayImmediateWithDelay(s, DISPLAY_MESSAGE_TIME);
	}

	protected void displayImmediateWithLongDelay(String s) throws IOException {
		displayImmediateWithDelay(s, DISPLAY_MESSAGE_LONG_TIME);
	}

	protected void displayImmediateWithDelay(String s, long delayMillis) throws IOException {
		// Displays s, then waits delayMillis milliseconds.

		int lines = _conn.getTerminalCapabilities().getDisplayLines();
		// At least two lines are used, even if the terminal reports one.
		if (lines < 2) {
			lines = 2;
		}

		String[] rows = _conn.splitForDisplay(s, lines);
		for (int i = 0; i < rows.length; i++) {
			_conn.displayImmediate(i + 1, rows[i]);
		}

		// Blocks the calling thread for the whole delay.
		sleep(delayMillis);
	}

	protected static interface RunnableWithResult<T> {
		T run() throws IOException;

	}

	/**
	 * Response returned from {@link #selectItemFromList(String, List, List)}.
	 * <p>
	 * Instances of this class should consider themselves immutable.
	 * 
	 *
	 * @param <T>
	 *            The type of value to return.
	 */
	protected static class ListSelectionResponse<T> {
		public static enum Status {
			TimedOut, Cancelled, Completed
		};

		private Status _status;

		private T _selectedValue;

		/**
		 * Fields are not final. Immutability holds only because no setters exist.
		 */
		public ListSelectionResponse(Status status, T selectedValue) {
			super();
			_status = status;
			_selectedValue = selectedValue;
		}

		public Status getStatus() {
			return _status;
		}

		public T getSelectedValue() {
			return _selectedValue;
		}
	}

	/**
	 * Interacts with end user, allowing them to select a value from a list.
	 * <p>
	 * Navigation:
	 * <ul>
	 * <li>Up arrow to move up the list (wrapping to the bottom of the list when you
	 * reach the end).</li>
	 * <p>
	 * <li>Down arrow to move down the list (wrapping to the top of the list when
	 * you reach the end).</li>
	 * <p>
	 * <li>Enter to "click".</li>
	 * <p>
	 * <li>C to cancel.</li>
	 * </ul>
	 * <p>
	 * This method is written so that it works for 1 or 2 line VCC displays.
	 * <p>
	 * This method handles the display and navigation of the list. It does NOT
	 * handle any other displays before or after the list is shown to the user.
	 * For example, if the list is for picking the month of a month date input
	 * process, then this method would return and have displayed the selected month
	 * to the user, but the code would then need to display the text message for day
	 * entry. This method does not handle that.
	 * 
	 * @param <T>
	 *            The type of value to return (example: Integer for month number,
	 *            String for user name, etc)
	 * @param prompt
	 *            - Prompt text to display to user.
	 * @param values
	 *            - List of values to choose from.
	 * @param text
	 *            - Text to show the user for each value.
	 * @return The selection status, with the selected value if one was chosen.
	 * @throws IOException
	 */
	protected <T> ListSelectionResponse<T> selectItemFromList(String prompt, List<T> values, List<String> text)
			throws IOException {

		// A null, empty or mismatched-size list throws ApplicationException before anything is
		// displayed.
		if (values == null || text == null || values.size() == 0) {
			throw new ApplicationException("List contains no items, so cannot be displayed to user.");
		} else if (values.size() != text.size()) {
			throw new ApplicationException("values and text contain a different number of values");
		}

		// Step 1: Show the prompt and wait for a key
		char key = _conn.waitForKeyPressImmediate(prompt, KEYPRESS_TIMEOUT_SECS);
		// A timeout at the prompt reports TimedOut. Inside the list loop below, a timeout reports
		// Cancelled.
		if (key == '\0' || key == 'C') {
			return new ListSelectionResponse<T>(key == '\0' ? ListSelectionResponse.Status.TimedOut
					: ListSelectionResponse.Status.Cancelled, null);
		}

		// Set the list item we're displaying. We start at the 1st item, UNLESS the
		// 'prompt' key pressed was the Up cursor key, in which case we start at last
		// item:
		int displayedIndex = (key == '^' ? text.size() - 1 : 0);

		for (;;) {
			// Build up the 2 lines of output:
			String[] rows = _conn.splitForDisplay(text.get(displayedIndex), 2);

			// Items are always shown in two rows, whatever the terminal's line count.
			key = _conn.waitForKeyPressImmediate2Lines(rows[0], rows[1], KEYPRESS_TIMEOUT_SECS);

			switch (key) {
			case 'E': {
				// Selection confirmed. Go to next step of process:
				return new ListSelectionResponse<T>(ListSelectionResponse.Status.Completed,
						values.get(displayedIndex));
			}
			case '\0':
			case 'C': {
				// User cancelled, or device session timed out:
				return new ListSelectionResponse<T>(ListSelectionResponse.Status.Cancelled, null);
			}
			case '^': {
				// Goto prev list item:
				displayedIndex = (displayedIndex == 0 ? text.size() - 1 : displayedIndex - 1);
				break;
			}
			case 'v': {
				// Goto next list item:
				displayedIndex = (text.size() == 1 ? 0 : (displayedIndex + 1) % text.size());
				break;
			}
			default: {
				// An invalid key was pressed. Ignore
				break;
			}
			}
		}
	}

	@Override
	public synchronized void requestStop(boolean isBeingDeleted) {
		// Synchronized with connection setup and teardown, so _conn cannot be swapped during the
		// stop.
		if (_conn != null) {
			_conn.requestStop();
		}
	}

	@Override
	public final synchronized void deviceConfigurationChanged() {
		logger.debug("Device configuration changed for: " + getFullDeviceName());

		// Pick up the changed configuration
		readAndVerifyConfiguration();
		// Also cancel anything going on in thread
		if (_conn != null) {
			_conn.requestStop();
		}
		interruptSleep();
	}

	protected final synchronized void closeAndCleanupConnection() {
		if (_conn != null) {
			try {
				_conn.close();
			} catch (Exception e) {
				// Ignore
			}
		}
		// Cleared even when close fails. Close errors are discarded.
		_conn = null;
	}

	protected final void createConnectionAndConnect() throws UnknownHostException, IOException {

		String localAddress = getDeviceIntegrationAPI().getServerConfig("ext-device.vcc.local-ip-address", "");

		// The connection and its listener are set up under the lock that requestStop and
		// closeAndCleanupConnection take, so they never see _conn without its listener. connect()
		// runs outside the lock, so requestStop can reach the connection while it is connecting.
		synchronized (this) {
			_conn = new VCCConnection(_hostName, -1, -1, localAddress);

			// This listener is called while an existing command is active - used
			// to update the activity time now that there is some activity other
			// than commands
			_conn.setLongCommandActiveListener(new VCCConnection.LongCommandActiveListener() {

				public void connectionIsActive() {
					getDeviceIntegrationAPI().updateDeviceStatusActivityTime(getDeviceId());
				}
			});
		}

		// Configure milliseconds gap between commands if required:
		String val = getDeviceIntegrationAPI().getServerConfig("ext-device.vcc.command-gap-millis", "0");
		// A blank, non-numeric, zero or negative value leaves commands unthrottled. The gap is set
		// before connect.
		long minCmdGapMillis = 0;
		if (StringUtils.isNotBlank(val)) {
			try {
				minCmdGapMillis = Long.parseLong(val);
			} catch (NumberFormatException nfe) {
				/* do nothing */
			}
		}
		if (minCmdGapMillis > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("Throttling VCC commands to a minimum of " + minCmdGapMillis + " ms apart.");
			}
			_conn.setMinimumCommandGapMillis(minCmdGapMillis);
		}

		_conn.connect();
	}

	/**
	 * Authenticates the user with the card-or-id number string.
	 * <p>
	 * If self registration is enabled and the card is unknown, the user is
	 * offered to register a new user.
	 * 
	 * @param cardOrIdNumber
	 * @return The PaperCut user's name, or null if not authenticated
	 * @throws IOException
	 */
	protected final String authenticateCardOrID(VCCAccountNumber cardOrIdNumber) throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("authenticate card/id: " + cardOrIdNumber.getNumber());
		}

		ExtDeviceIntegrationAPI.CardIDAuthResponse response;

		// An ID typed on the keypad goes to ID authentication, and anything else is treated as a
		// card. This first attempt sends an empty PIN, and a PIN status in the response leads to
		// the PIN prompts.
		if (cardOrIdNumber.getSource() == VCCAccountNumber.AccountNumberSource.KeyPad) {
			response = getDeviceIntegrationAPI().authenticateUserWithID(getDeviceId(), cardOrIdNumber.getNumber(), "");
		} else {
			// With self-registration on, a card the server does not know goes to registration.
			// That result is returned without card authentication.
			if (isSelfRegistrationEnabled()) {
				String userName = getDeviceIntegrationAPI().getUserWithCardNo(getDeviceId(), cardOrIdNumber.getNumber());
				if (userName == null) {
					// New user, try to register
					return handleUserSelfRegistration(cardOrIdNumber.getNumber());
				}
			}
			response = getDeviceIntegrationAPI().authenticateUserWithCard(getDeviceId(), cardOrIdNumber.getNumber(),
					"");
		}
		
		String userName = handleCardIDAuthResponse(cardOrIdNumber, response);
		
		return userName;
	}

	/**
	 * NULL means could not authenticate
	 * 
	 * @param cardOrIdNumber
	 * @param response
	 * @throws IOException
	 */
	private String handleCardIDAuthResponse(VCCAccountNumber cardOrIdNumber,
			ExtDeviceIntegrationAPI.CardIDAuthResponse response) throws IOException {
		
		String userName = null;
		
		if (response.getStatus() instanceof ExtDeviceIntegrationAPI.GeneralAuthStatus) {
			// Nice case for login methods other then card+pin
			switch ((ExtDeviceIntegrationAPI.GeneralAuthStatus) response.getStatus()) {
			case SUCCESS:
				userName = response.getUserName();
				if (response.getAutoReleasedJobs() > 0) {
					displayImmediateWithDelay("Released " + response.getAutoReleasedJobs() + " print jobs");
				}
				break;
			case FAILED:
				displayImmediateWithDelay("Login failed,\ntry again");
				userName = null;
				break;
			case USER_DISABLED:
				displayImmediateWithDelay("User disabled");
				userName = null;
				break;
			case ACCESS_DENIED:
				displayImmediateWithDelay("Access denied");
				userName = null;
				break;
			}
		} else if (response.getStatus() instanceof ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus) {
			switch ((ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus) response.getStatus()) {

			case UNKNOWN_CARD_INVALID_TYPE:
			case UNKNOWN_CARD_REQUEST_REGISTRATION:
				displayImmediateWithDelay("Login failed,\ntry again");
				userName = null;
				break;

			// userName stays null even when association succeeds, so the user has to present the
			// card again to log in.
			case UNKNOWN_CARD_REQUEST_ASSOCIATION: {
				handleUserSelfAssociation(cardOrIdNumber.getNumber());
				break;
			}

			case NEW_PIN_REQUIRED: {
				ExtDeviceIntegrationAPI.SetPINResponse setPinResp = null;
				VCCAccountNumber newPin = null;

				// At most two rounds. An invalid PIN, a mismatched confirmation or a rejected
				// reset each ends a round, and once tries reaches 2 the method returns null. The
				// loop only ends normally after the server accepts the new PIN.
				for (int tries = 0; setPinResp == null || !setPinResp.isSuccess(); tries++) {

					if (tries >= 2) {
						return null;
					}

					// Tries: ask up to 2 times
					newPin = retrieveAccountNumber("  Enter a new PIN", "  (4 or more digits)", "    * * PIN * *",
							true, VCCProtocol.KeypadMaskMode.FullMasking, false, ENTER_PIN_TIMEOUT_SECS);
					if (newPin == null) {
						// Abort auth due to timeout (or error)
						return null;
					}

					CardPinValidity validity = ExtDeviceUtils.checkPinValidity(newPin.getNumber());

					if (!validity.isValid()) {
						displayImmediateWithDelay(validity.getLocalizedName(Locale.getDefault()));
						continue; // back to "for"
					}

					VCCAccountNumber newPinConfirm = retrieveAccountNumber("   Confirm new PIN",
							"  (4 or more digits)", "    * * PIN * *", true, VCCProtocol.KeypadMaskMode.FullMasking,
							false, ENTER_PIN_TIMEOUT_SECS);
					if (newPinConfirm == null) {
						// Abort auth due to timeout (or error)
						return null;
					}

					if (!newPin.getNumber().equals(newPinConfirm.getNumber())) {
						displayImmediateWithDelay("PIN not confirmed");
						continue; // back to "for"
					}

					// Card PINs are reset through the device, while ID PINs are reset by ID number
					// alone.
					if (cardOrIdNumber.getSource() != VCCAccountNumber.AccountNumberSource.KeyPad) {
						setPinResp = getDeviceIntegrationAPI().resetUserCardPin(getDeviceId(),
								cardOrIdNumber.getNumber(), newPin.getNumber());
					} else {
						setPinResp = getDeviceIntegrationAPI().resetUserIDPin(cardOrIdNumber.getNumber(),
								newPin.getNumber());
					}
					if (!setPinResp.isSuccess()) {
						displayImmediateWithDelay(setPinResp.getErrorMessage());
					}
				}

				// Logs in again with the new PIN. That response comes back through
				// handleCardIDAuthResponse, so any further PIN status prompts again.
				userName = authenticateCardOrIDWithPIN(cardOrIdNumber, newPin.getNumber());
				break;
			}

			case PIN_REQUIRED: {
				// Enter pin
				VCCAccountNumber enteredPin = retrieveAccountNumber("     Enter PIN", "", "    * * PIN * *", true,
						VCCProtocol.KeypadMaskMode.FullMasking, false, ENTER_PIN_TIMEOUT_SECS);
				if (enteredPin == null) {
					// Abort auth due to timeout (or error)
					return null;
				}

				userName = authenticateCardOrIDWithPIN(cardOrIdNumber, enteredPin.getNumber());
				break;
			}
			}
		} else {
			// Should never happen, but just in case:
			displayImmediateWithDelay("Login failed,\ntry again");
			userName = null;
		}
		
		return userName;
	}//handleCardIDAuthResponse

	private final String authenticateCardOrIDWithPIN(VCCAccountNumber cardOrIdNumber, String pinNo)
			throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("authenticate card/id with pin: " + cardOrIdNumber.getNumber());
		}

		ExtDeviceIntegrationAPI.CardIDAuthResponse response;

		if (cardOrIdNumber.getSource() == VCCAccountNumber.AccountNumberSource.KeyPad) {
			response = getDeviceIntegrationAPI().authenticateUserWithID(getDeviceId(), cardOrIdNumber.getNumber(),
					pinNo);
		} else {
			response = getDeviceIntegrationAPI().authenticateUserWithCard(getDeviceId(), cardOrIdNumber.getNumber(),
					pinNo);
		}
		
		String userName = handleCardIDAuthResponse(cardOrIdNumber, response);
		
		return userName;
	}// authenticateCardOrIDWithPIN

	/**
	 * Handles user self association, or denial, of the unregistered card
	 * 
	 * @param cardNumber
	 * @throws IOException
	 */
	protected void handleUserSelfAssociation(String cardNumber) throws IOException {

		displayImmediateWithLongDelay("Unknown card\nAssociate with user?");

		char key = _conn.waitForKeyPressImmediate("1. Associate\n2. Cancel", KEYPRESS_TIMEOUT_SECS);
		if (key == '\0') {
			return;
		}

		// Only key 1 associates. Any other key or a timeout returns without a message.
		if (key == '1') {
			associateCard(cardNumber);
		}
	}

	protected void associateCard(String cardNumber) throws IOException {
		// Keypad mode 2 is used for username entry and set back to 0 after the attempt, whatever
		// its outcome.
		changeKeypadMode(2);

		VCCAccountNumber userName = retrieveAccountNumber("Enter username", " *** Username ***", true,
				VCCProtocol.KeypadMaskMode.NoMasking, false, KEYPRESS_TIMEOUT_SECS);

		if (userName == null || StringUtils.isBlank(userName.getNumber())) {
			// Cancelled or timeout
		} else {
			VCCAccountNumber password = retrieveAccountNumber("Enter password", " *** Password ***", true,
					VCCProtocol.KeypadMaskMode.MaskAllButActive, false, KEYPRESS_TIMEOUT_SECS);

			if (password == null || StringUtils.isBlank(password.getNumber())) {
				// Cancelled or timeout
			} else {
				ExtDeviceIntegrationAPI.GeneralAuthStatus r = getDeviceIntegrationAPI()
						.associateCardNoWithUserWithUsernamePassword(getDeviceId(), userName.getNumber(),
								password.getNumber(), cardNumber);

				if (r == ExtDeviceIntegrationAPI.GeneralAuthStatus.SUCCESS) {
					displayImmediateWithLongDelay("Card associated\nContinue to login");
				} else if (r == ExtDeviceIntegrationAPI.GeneralAuthStatus.USER_DISABLED) {
					displayImmediateWithDelay("User disabled");
				} else if (r == ExtDeviceIntegrationAPI.GeneralAuthStatus.ACCESS_DENIED) {
					displayImmediateWithDelay("Access denied");
				} else {
					displayImmediateWithDelay("Login failed, try again");
				}
			}
		}

		changeKeypadMode(0);

	}

	private String handleUserSelfRegistration(String cardNumber) throws IOException {
		// The card format is checked before the user is asked anything.
		if (!getDeviceIntegrationAPI().isCardNumberAllowedForSelfRegistration(getDeviceId(), cardNumber)) {
			// invalid card number format/length
			displayImmediateWithLongDelay("Unknown card. Card type not allowed.");
			return null;
		}

		displayImmediateWithLongDelay("Unknown card\nRegister new user?");

		char key = _conn.waitForKeyPressImmediate("1. Register\n2. Cancel", KEYPRESS_TIMEOUT_SECS);
		if (key == '\0') {
			return null;
		}

		// Only key 1 registers. Any other key or a timeout returns null.
		if (key == '1') {

			// The PIN stays empty unless the device config value, trimmed, starts with Y in any
			// case. Unlike a required new PIN, a single invalid or unconfirmed entry ends
			// registration.
			String pin = "";
			// get the config value for self registration request pin.
			if (StringUtils
					.trimToEmpty(getDeviceIntegrationAPI()
							.getDeviceConfig(getDeviceId(), "ext-device.self-registration-request-pin"))
					.toUpperCase().startsWith("Y")) {
				VCCAccountNumber newPin = retrieveAccountNumber("  Enter a new PIN", "  (4 or more digits)",
						"    * * PIN * *", true, VCCProtocol.KeypadMaskMode.FullMasking, false, ENTER_PIN_TIMEOUT_SECS);
				if (newPin == null) {
					return null;
				}
				CardPinValidity validity = ExtDeviceUtils.checkPinValidity(newPin.getNumber());
				if (!validity.isValid()) {
					displayImmediateWithDelay(validity.getLocalizedName(Locale.getDefault()));
					return null;
				}
				VCCAccountNumber newPinConfirm = retrieveAccountNumber("   Confirm new PIN", "  (4 or more digits)",
						"    * * PIN * *", true, VCCProtocol.KeypadMaskMode.FullMasking, false, ENTER_PIN_TIMEOUT_SECS);
				if (newPinConfirm == null) {
					return null;
				}
				if (!newPin.getNumber().equals(newPinConfirm.getNumber())) {
					displayImmediateWithLongDelay("PIN not confirmed");
					return null;
				}
				pin = newPin.getNumber();
			}

			InternalUserManager.CreateInternalUserResponse r = getDeviceIntegrationAPI().registerInternalUser(
					getDeviceId(), "", pin, "", "", cardNumber, pin);

			if (r.getStatus() == InternalUserManager.CreateInternalUserResponse.CreateStatus.SUCCESS) {
				return r.getUsername();
			} else {
				logger.error("Unable to register new user from device: " + getDeviceName() + " with card number: "
						+ cardNumber + " Status: " + r.getStatus());
				displayImmediateWithLongDelay("Unable to register new user.");
				return null;
			}
		}
		return null;
	}

	/**
	 * Waits for user to specify a card number or an ID number, and then authenticates the user
	 * against the PaperCut server using either card+pin authentication, or ID number login.
	 * <p>
	 * 
	 * @param enableKeypad
	 *            Specify whether the keypad should be enabled for ID number entry.
	 * @param enableCardReader
	 *            Specifies whether a card can be read.
	 * @param timeOutSecs
	 *            Normal device session timeout period.
	 * @return A user name if there is an authenticated user, or null if the operation
	 *         timed out, was cancelled by the user, or authentication failed.
	 * @throws IOException
	 */
	protected final String retrieveCardOrIDNumberAndAuthenticateUser(boolean enableKeypad, boolean enableCardReader,
			int timeOutSecs) throws IOException {
		// The configured mode applies only while the ID is typed. Mode 0 is restored before
		// authentication, so any PIN prompt runs in the default mode.
		if (_loginKeyPadMode > 0 && enableKeypad) {
			changeKeypadMode(_loginKeyPadMode);
		}

		VCCAccountNumber accNo = retrieveAccountNumber(getText(TEXT_LOGIN), getText(TEXT_LOGIN_ID_NUMBER), enableKeypad,
				_authenticationOptions.isMaskIdNumber() ? VCCProtocol.KeypadMaskMode.FullMasking
						: VCCProtocol.KeypadMaskMode.NoMasking,
				enableCardReader, timeOutSecs);

		if (_loginKeyPadMode > 0 && enableKeypad) {
			// Restore the default keypad mode
			changeKeypadMode(0);
		}

		if (accNo == null) { // timeout/cancelled/invalid card
			return null;
		}

		return authenticateCardOrID(accNo);
	}

	
	/**
	 * Waits for the user to swipe a card or enter a username, and then
	 * authenticates the user by card or by username and password.
	 * 
	 * @param enableCardReader
	 *            Specifies whether a card can be read.
	 * @param timeOutSecs
	 *            Normal device session timeout period.
	 * @return A user name if there is an authenticated user, or null if the operation
	 *         timed out, was cancelled by the user, or authentication failed.
	 * @throws IOException
	 */
	protected final String retrieveCardOrUserAndAuthenticateUser(boolean enableCardReader,
			int timeOutSecs) throws IOException {
		changeKeypadMode(2); // keypad mode for username entry
		String userNameResult = null;
		
		VCCAccountNumber userNameOrCardNumber = retrieveAccountNumber(getText(TEXT_LOGIN), "   Enter username", true,
				VCCProtocol.KeypadMaskMode.NoMasking, enableCardReader, timeOutSecs);

		if (userNameOrCardNumber!=null && !StringUtils.isBlank(userNameOrCardNumber.getNumber())) {
			// Keypad input is a username that needs a password. Anything else is treated as a
			// swiped card.
			boolean isUserPwd = userNameOrCardNumber.getSource() == VCCAccountNumber.AccountNumberSource.KeyPad;
			if (isUserPwd) {
				VCCAccountNumber userName = userNameOrCardNumber;
				VCCAccountNumber password = retrieveAccountNumber("Enter password", " *** Password ***", true,
						VCCProtocol.KeypadMaskMode.MaskAllButActive, false, timeOutSecs);
				if (password == null || StringUtils.isBlank(password.getNumber())) {
					// Cancelled or timeout
				} else {
					ExtDeviceIntegrationAPI.UserPasswordAuthResponse r = getDeviceIntegrationAPI()
							.authenticateUserWithPassword(getDeviceId(), userName.getNumber(), password.getNumber());
					
					switch ((ExtDeviceIntegrationAPI.GeneralAuthStatus)r.getStatus()) {
						case SUCCESS:
							userNameResult = r.getRealUserName();
							if (r.getAutoReleasedJobs() > 0) {
								displayImmediateWithDelay("Released " + r.getAutoReleasedJobs() + " print jobs");
							}
							break;					
						case USER_DISABLED:
							displayImmediateWithDelay("User disabled");
							break;
						case ACCESS_DENIED:
							displayImmediateWithDelay("Access denied");
							break;
						default:
							displayImmediateWithDelay("Login failed, try again");
					}
				}
				changeKeypadMode(0);
			}else {
				// Returns to the default mode before card authentication, so any PIN prompts use
				// mode 0.
				changeKeypadMode(0);
				VCCAccountNumber cardNumber = userNameOrCardNumber;
				
				if (isSelfRegistrationEnabled()) {
					String userName = getDeviceIntegrationAPI().getUserWithCardNo(getDeviceId(), cardNumber.getNumber());
					if (userName == null) {
						// New user, try to register
						return handleUserSelfRegistration(cardNumber.getNumber());
					}
				}

				ExtDeviceIntegrationAPI.CardIDAuthResponse response;
				response = getDeviceIntegrationAPI().authenticateUserWithCard(getDeviceId(), cardNumber.getNumber(),
						"");
				userNameResult = handleCardIDAuthResponse(cardNumber, response);
			}
			return userNameResult;
		}else{
			// A blank entry, timeout or cancel leaves no user authenticated.
			changeKeypadMode(0);
			return userNameResult;
		}
	}

	protected <T> T runWithKeypadMode(int keyPadMode, RunnableWithResult<T> runnable) throws IOException {
		// A mode of 0 or below runs without switching or restoring.
		if (keyPadMode > 0) {
			changeKeypadMode(keyPadMode);
		}
		T result = runnable.run();
		if (keyPadMode > 0) {
			// Restore the default keypad mode
			changeKeypadMode(0);
		}
		return result;
	}

	protected abstract void changeKeypadMode(int keyPadMode) throws IOException;

	protected abstract boolean isSelfRegistrationEnabled();

	/**
	 * 
	 * @param prompt
	 *            The prompt message, split over two lines
	 * @param entryLine
	 *            The secure entry line
	 * @param enableKeyPad
	 *            Whether the Keypad is accepted.
	 * @param keypadMaskMode
	 *            How keypad input is masked on the display.
	 * @param enableCardReader
	 *            Whether the Card Reader is accepted.
	 * @param timeOutSecs
	 *            How many seconds before inputting times out.
	 * @return Account number entered/swiped.
	 * @throws IOException
	 */
	protected final VCCAccountNumber retrieveAccountNumber(String prompt, String entryLine, boolean enableKeyPad,
			VCCProtocol.KeypadMaskMode keypadMaskMode, boolean enableCardReader, int timeOutSecs) throws IOException {
		// The prompt is always split into exactly two lines.
		String[] lines = _conn.splitForDisplay(prompt, 2);
		return retrieveAccountNumber(lines[0], lines[1], entryLine, enableKeyPad, keypadMaskMode, enableCardReader,
				timeOutSecs);
	}

	private VCCAccountNumber retrieveAccountNumber(String promptLine1, String promptLine2, String entryLine,
			boolean enableKeyPad,
			VCCProtocol.KeypadMaskMode keypadMaskMode,
			boolean enableCardReader, int timeOutSecs) throws IOException {

		// Only a two-line display uses buffer slots 5, 6 and 11. Every other size, including one
		// line, uses 10, 11 and 22.
		if (_conn.getTerminalCapabilities().getDisplayLines() == 2) {
			_conn.setDisplayBufferedData(5, promptLine1);
			_conn.setDisplayBufferedData(6, promptLine2);
			_conn.setDisplayBufferedData(11, entryLine);
		} else {
			// Larger display - init prompt
			_conn.setDisplayBufferedData(10, promptLine1);
			_conn.setDisplayBufferedData(11, promptLine2);
			// Entry line:
			_conn.setDisplayBufferedData(22, entryLine);
		}

		return _conn.retrieveAccountNumber(enableKeyPad, keypadMaskMode, enableCardReader, timeOutSecs);

	}
}
