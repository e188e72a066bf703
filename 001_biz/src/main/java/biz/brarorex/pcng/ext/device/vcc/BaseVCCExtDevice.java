package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.CurrencySettings;
import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.SetPINResponse;
import com.papercut.server.lang.ext.device.UserPasswordAuthResponse;
import com.papercut.server.lang.service.CreateInternalUserResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * External device base for VCC readers.
 */
public abstract class BaseVCCExtDevice extends ExtDevice {
    private static final Logger logger = LoggerFactory.getLogger(BaseVCCExtDevice.class);

    /**
     * Milliseconds, passed to sleep after a message is shown.
     */
    static final int DISPLAY_MESSAGE_TIME = 2000;
    private static final int DISPLAY_MESSAGE_LONG_TIME = 3000;
    static final int ERROR_RETRY_DELAY_SECS = 15;
    protected static final String CONFIG_PREFIX = "ext-device.vcc.";
    private static final String CONFIG_USE_ENCRYPTION = CONFIG_PREFIX + "use-encryption";
    private static final String CONFIG_LOGIN_KEYPAD_MODE = CONFIG_PREFIX + "login-keypad-mode";
    private static final String TEXT_LOGIN = "login-prompt";
    private static final String TEXT_LOGIN_DEFAULT_VALUE = "DEFAULT";
    private static final String TEXT_LOGIN_OLD_VALUE = " Please swipe card\n or enter ID number";
    private static final String TEXT_LOGIN_ID_NUMBER = "login-id-number";
    /**
     * Seconds to wait for a single key press before treating it as a timeout.
     */
    static final int KEYPRESS_TIMEOUT_SECS = 60;
    /**
     * Seconds allowed for PIN entry screens.
     */
    private static final int ENTER_PIN_TIMEOUT_SECS = 30;

    /** hostname of the VCA/VCS/MCU. */
    protected volatile String _hostName;

    /** Connection to the VCA/VCS/MCU. */
    volatile VCCConnection _conn;

    /** indicates whether to use encrypted communications */
    private volatile boolean _useEncryption;

    /** The keypad mode for the login keypad entry. */
    private volatile int _loginKeyPadMode;

    /**
     * Loaded from the device API on each configuration read. It drives the default prompt and the
     * ID masking.
     */
    volatile AuthenticationOptions _authenticationOptions;

    /** Display texts for various messages that the user might see. */
    private final Map<String, String> _text = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Package-private, so only classes in this package can extend it.
     */
    BaseVCCExtDevice() {
    }

    /**
     * This method should be called to read and verify the base configuration.
     */
    final void readAndVerifyBaseConfiguration() {
        // The hostname is required. Reading config stops with an exception before any other
        // setting is read.
        _hostName = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");
        if (StringUtils.isBlank(_hostName)) {
            throw new ApplicationException("Device '" + getFullDeviceName() + "' hostname not specified. ");
        }

        String value = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_USE_ENCRYPTION);
        _useEncryption = true;
        if (StringUtils.isNotBlank(value)) {
            // Only the first non-blank character counts, case-insensitively. "no" or "0" turns
            // encryption off. "false" or "off" leave it on, because they start with F and O.
            final char ch = value.trim().toUpperCase().charAt(0);
            _useEncryption = ch != 'N' && ch != '0';
        } else {
            // A blank value defaults to encrypted and writes "Y" back, so the setting shows in the
            // device config.
            getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_USE_ENCRYPTION, "Y");
        }

        _authenticationOptions = getDeviceAPI().getAuthenticationOptions(getDeviceId());

        String loginPrompt = getDeviceAPI().getDeviceMessage(getDeviceId(), TEXT_LOGIN, TEXT_LOGIN_DEFAULT_VALUE);
        // Prompts still holding the earlier default text are treated as "DEFAULT", so they are
        // rebuilt from the current login methods instead of kept as a custom text.
        if (StringUtils.equalsIgnoreCase(loginPrompt, TEXT_LOGIN_OLD_VALUE)) {
            // Old default value, so replace with new default value
            loginPrompt = TEXT_LOGIN_DEFAULT_VALUE;
        }
        if (TEXT_LOGIN_DEFAULT_VALUE.equalsIgnoreCase(loginPrompt)) {
            // use default values
            logger.debug("Using default login prompt");
            // figure out the prompt based on the auth methods
            final boolean hasCard = _authenticationOptions.isAllowLoginByCard();
            final boolean hasID = _authenticationOptions.isAllowLoginById();
            final boolean hasUserName = _authenticationOptions.isAllowLoginByUsernamePassword();
            // Best effort - use "Please swipe card or enter ID number" whenever required
            if (hasCard && !hasID) {
                // must use card
                if (hasUserName) {
                    loginPrompt = " Please swipe card\n or enter username";
                } else {
                    loginPrompt = " Please swipe card";
                }
            } else if (hasID && !hasUserName) {
                // must use ID
                if (hasCard) {
                    loginPrompt = " Please swipe card\n or enter ID number";
                } else {
                    loginPrompt = " Please enter ID number";
                }
            } else if (!hasCard && !hasID && hasUserName) {
                loginPrompt = " Please enter username";
            } else {
                // invalid config
                logger.error("Invalid set of login methods:{},{},{}", hasCard, hasID, hasUserName);
                // Falls back to the card-or-ID prompt so the terminal still shows something.
                loginPrompt = " Please swipe card\n or enter ID number";
            }
        } else {
            logger.debug("Custom login prompt: {}", loginPrompt);
        }
        _text.put(TEXT_LOGIN, loginPrompt);

        if (this instanceof VCAAcceptorExtDevice) {
            // The acceptor prompt asks for '#' to end the entry, and other devices show a plain
            // prompt.
            loadText(TEXT_LOGIN_ID_NUMBER, " Enter ID, press #");
        } else {
            loadText(TEXT_LOGIN_ID_NUMBER, "     Enter ID");
        }
        value = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_LOGIN_KEYPAD_MODE);
        _loginKeyPadMode = 0;
        if (StringUtils.isNotBlank(value)) {
            try {
                _loginKeyPadMode = Integer.parseInt(value);
                // Accepted keypad modes are 0 to 3. Values outside that range, and text that
                // doesn't parse, leave mode 0.
                if (_loginKeyPadMode < 0 || _loginKeyPadMode > 3) {
                    _loginKeyPadMode = 0;
                }
            } catch (final NumberFormatException ignore) {
            }
        } else {
            // A blank value writes "0" back so the setting appears in the device config.
            getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_LOGIN_KEYPAD_MODE, "0");
        }
    }

    final void loadText(final String textKey, final String defaultValue) {
        // The message is read with the given default, then cached under textKey. A later load of
        // the same key replaces it.
        String value = getDeviceAPI().getDeviceMessage(getDeviceId(), textKey, defaultValue);
        // replace placeholders with the terminal's display characters
        value = value.replace("%UP%", String.valueOf('\u008d'));
        value = value.replace("%DOWN%", String.valueOf('\u008e'));
        value = value.replace("%ENTER%", String.valueOf('\u007f'));
        _text.put(textKey, value);
    }

    /**
     * Gets the text for the specified key.
     *
     * @param textKey
     *            the key.
     * @return the text.
     */
    protected final String getText(final String textKey) {
        // A missing key yields an empty string, never null, so callers can pass the result
        // straight to the display.
        final String v = _text.get(textKey);
        if (v == null) {
            return "";
        }
        return v;
    }

    final void configureDeviceBase() throws IOException {
        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Configuring device");

        // Encryption is switched on before the currency parameters are sent, so they and all later
        // commands travel on the encrypted link.
        if (_useEncryption) {
            _conn.enableEncryptionWithRandomKey();
        }

        // very simplistic check
        char currencySymbol = ' ';
        char decimalSymbol = '.';
        final CurrencySettings currencySettings = getDeviceAPI().getCurrencySettings();
        if (!currencySettings.getCurrencySymbol().isEmpty()) {
            // Only the first character is sent, e.g. a symbol "kr" becomes 'k'. An empty symbol
            // gives a space, and an empty decimal symbol gives '.'.
            currencySymbol = currencySettings.getCurrencySymbol().charAt(0);
        }
        if (!currencySettings.getDecimalSymbol().isEmpty()) {
            decimalSymbol = currencySettings.getDecimalSymbol().charAt(0);
        }

        int decimals;
        if (this instanceof VCAAcceptorExtDevice) {
            decimals = currencySettings.getBalanceDecimals();
        } else {
            // make sure we can handle balances and settings
            decimals = Math.max(currencySettings.getBalanceDecimals(), currencySettings.getCostSettingDecimals());
        }
        _conn.setCurrencyParameters(currencySymbol, decimalSymbol, decimals);
    }

    void displayImmediateWithDelay(final String s) throws IOException {
        displayImmediateWithDelay(s, DISPLAY_MESSAGE_TIME);
    }

    void displayImmediateWithLongDelay(final String s) throws IOException {
        displayImmediateWithDelay(s, DISPLAY_MESSAGE_LONG_TIME);
    }

    protected void displayImmediateWithDelay(final String s, final long delayMillis) throws IOException {
        int lines = _conn.getTerminalCapabilities().getDisplayLines();
        // The display is treated as having at least two lines, so the text is always split into at
        // least two rows. Rows are numbered from 1.
        if (lines < 2) {
            lines = 2;
        }
        final String[] rows = _conn.splitForDisplay(s, lines);
        for (int i = 0; i < rows.length; i++) {
            _conn.displayImmediate(i + 1, rows[i]);
        }
        // Blocks the calling thread for the whole delay so the message stays readable before the
        // next screen.
        sleep(delayMillis);
    }

    protected <T> ListSelectionResponse<T> selectItemFromList(final String prompt,
                                                              final List<T> values,
                                                              final List<String> text) throws IOException {
        if (values == null || text == null || values.isEmpty()) {
            throw new ApplicationException("List contains no items, so cannot be displayed to user.");
        }
        // Items are matched by index, so both lists must be the same length.
        if (values.size() != text.size()) {
            throw new ApplicationException("values and text contain a different number of values");
        }

        // display prompt
        char key = _conn.waitForKeyPressImmediate(prompt, KEYPRESS_TIMEOUT_SECS);
        if (key == 0 || key == 'C') {
            // A 0 key means the prompt timed out and 'C' means cancel. Any other key, including
            // '^', opens the list.
            return new ListSelectionResponse<T>(key == 0 ? ListSelectionResponse.Status.TimedOut : ListSelectionResponse.Status.Cancelled,
                                                null);
        }

        // if not time out or cancel, show the menu options
        int displayedIndex = 0;
        // if keypressed on prompt was 'up' then start from the end
        if (key == '^') {
            // '^' on the prompt starts at the last item. Any other key starts at the first.
            displayedIndex = text.size() - 1;
        }
        while (true) {
            // Other keys fall out of the switch and redisplay the same item. Each item is cut to
            // two rows whatever the display size.
            final String[] strRows = _conn.splitForDisplay(text.get(displayedIndex), 2);
            key = _conn.waitForKeyPressImmediate2Lines(strRows[0], strRows[1], KEYPRESS_TIMEOUT_SECS);

            switch (key) {
            case 'E':
                return new ListSelectionResponse<T>(ListSelectionResponse.Status.Completed, values.get(displayedIndex));
            case 'C':
            // Inside the list a timeout (0) is reported as Cancelled. Only a timeout on the prompt
            // gives TimedOut.
            case 0:
                return new ListSelectionResponse<T>(ListSelectionResponse.Status.Cancelled, null);
            case '^':
                // Up from the first item wraps to the last, e.g. with 3 items index 0 becomes 2.
                displayedIndex = displayedIndex == 0 ? text.size() - 1 : displayedIndex - 1;
                break;
            case 'v':
                // Down wraps past the end, e.g. with 3 items index 2 becomes 0. With a single item
                // the index stays 0.
                displayedIndex = text.size() == 1 ? 0 : (displayedIndex + 1) % text.size();
                break;
            }
        }
    }

    /**
     * A response from the {@link #selectItemFromList(String, List, List)} method.
     *
     * @param <T>
     *            the type of the selected value.
     */
    protected static class ListSelectionResponse<T> {

        /**
         * The status of the item selection request.
         */
        public enum Status {
            /** The user took too long to make a choice. */
            TimedOut,

            /** The user cancelled the choice. */
            Cancelled,

            /** The user made a choice. */
            Completed
        }

        /** The status of the selection. */
        private final Status _status;

        /** The selected value - may be null */
        @Nullable
        private final T _selectedValue;

        ListSelectionResponse(final Status status, @Nullable final T selectedValue) {
            _status = status;
            _selectedValue = selectedValue;
        }

        /**
         * Gets the status of the selection.
         *
         * @return the status.
         */
        public Status getStatus() {
            return _status;
        }

        /**
         * Gets the selected value.
         *
         * @return the value that was selected - may be null.
         */
        @Nullable
        T getSelectedValue() {
            return _selectedValue;
        }

    }

    protected interface RunnableWithResult<T> {
        @Nullable
        T run() throws IOException;
    }

    /**
     * Synchronized with connection creation, so _conn is either absent or fully set up when
     * stopped.
     */
    public synchronized void requestStop(final boolean isBeingDeleted) {
        if (_conn != null) {
            _conn.requestStop();
        }
    }

    @Override
    public final synchronized void deviceConfigurationChanged() {
        logger.debug("Device configuration changed for: {}", getFullDeviceName());
        // The configuration is re-read first. Stopping the connection and waking any sleep then
        // make the running loop pick up the new settings without waiting out a delay.
        readAndVerifyConfiguration();
        if (_conn != null) {
            _conn.requestStop();
        }
        interruptSleep();
    }

    final synchronized void closeAndCleanupConnection() {
        if (_conn != null) {
            try {
                // Close failures are ignored so _conn is always cleared afterwards.
                _conn.close();
            } catch (Exception ignored) {
            }
        }
        _conn = null;
    }

    final void createConnectionAndConnect() throws IOException {
        // Read before taking the lock, so the lock isn't held during a config lookup.
        final String localAddress = getDeviceAPI().getServerConfig(CONFIG_PREFIX + "local-ip-address", "");
        synchronized (this) {
            // The connection is assigned under the lock that requestStop and
            // closeAndCleanupConnection also take. connect() runs outside it, so a stop request
            // can reach the connection while it is connecting.
            _conn = new VCCConnection(_hostName, -1, -1, localAddress);
            _conn.setLongCommandActiveListener(() -> {
                // Refreshes the device's activity time while a long command runs, so the device is
                // still seen as active during it.
                getDeviceAPI().updateDeviceStatusActivityTime(getDeviceId());
            });

        }
        final String val = getDeviceAPI().getServerConfig(CONFIG_PREFIX + "command-gap-millis", "0");
        long minCmdGapMillis = 0;
        if (StringUtils.isNotBlank(val)) {
            try {
                // Blank, non-numeric, zero or negative values all leave commands unthrottled.
                minCmdGapMillis = Long.parseLong(val);
            } catch (final NumberFormatException ignore) {
            }
        }
        if (minCmdGapMillis > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Throttling VCC commands to a minimum of {} ms apart.", minCmdGapMillis);
            }
            _conn.setMinimumCommandGapMillis(minCmdGapMillis);
        }
        _conn.connect();
    }

    /**
     * Attempts to get authentication for a card or ID number.
     *
     * @param cardOrIdNumber
     *            a wrapper for the card or ID number.
     * @return the user name if successful and null otherwise.
     * @throws IOException
     *             if a connection error occurs.
     */
    @Nullable
    final String authenticateCardOrID(final VCCAccountNumber cardOrIdNumber) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("authenticate card/id: {}", cardOrIdNumber.getNumber());
        }
        final CardIDAuthResponse response;
        if (cardOrIdNumber.getSource() == VCCAccountNumber.AccountNumberSource.KeyPad) {
            response = getDeviceAPI().authenticateUserWithID(getDeviceId(), cardOrIdNumber.getNumber(), "");
        } else {
            // With self-registration on, a card with no user goes straight to registration and
            // skips card authentication. The new username, or null, is returned directly.
            if(isSelfRegistrationEnabled()){
                final String userName = getDeviceAPI().getUserWithCardNo(getDeviceId(),cardOrIdNumber.getNumber());
                if(userName == null){
                    // Returns from here, so handleCardIDAuthResponse never runs for an
                    // unregistered card.
                    return handleUserSelfRegistration(cardOrIdNumber.getNumber()); 
                }
            }
            response = getDeviceAPI().authenticateUserWithCard(getDeviceId(), cardOrIdNumber.getNumber(), "");
        }
        return handleCardIDAuthResponse(cardOrIdNumber, response);
    }

    /**
     * Checks the card/ID authentication response for success.
     * 
     * @param cardOrIdNumber
     *            the card or Id number account
     * @param response
     *            the response
     * @return the user name if successful and null otherwise.
     * @throws IOException
     *             if a connection error occurs.
     */
    @Nullable
    private String handleCardIDAuthResponse(final VCCAccountNumber cardOrIdNumber, final CardIDAuthResponse response)
            throws IOException {
        String userName = null;
        // Status may be a general or a card/ID-specific enum. Enum values not listed in either
        // switch leave userName null and show no message.
        if (response.getStatus() instanceof GeneralAuthStatus) {
            switch ((GeneralAuthStatus) response.getStatus()) {
            case SUCCESS:
                userName = response.getUserName();
                // Jobs released at login are reported on the display before the user continues.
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
            case NOT_LICENSED:
                displayImmediateWithDelay("Not licensed");
                userName = null;
                break;
            }
        } else if (response.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
            switch ((CardIDAuthResponse.CardIDAuthStatus) response.getStatus()) {
            case UNKNOWN_CARD_INVALID_TYPE:
            case UNKNOWN_CARD_REQUEST_REGISTRATION:
                displayImmediateWithDelay("Login failed,\ntry again");
                userName = null;
                break;
            case NEW_PIN_REQUIRED: {
                SetPINResponse setPinResp = null;
                VCCAccountNumber newPin = null;
                int tries = 0;
                // Two rounds at most: tries is checked before being increased, so the third pass
                // returns null. A round spent on an invalid PIN, a mismatch or a rejected reset
                // still counts as a try.
                while (setPinResp == null || !setPinResp.isSuccess()) {
                    if (tries++ >= 2) {
                        return null;
                    }
                    newPin = retrieveAccountNumber("  Enter a new PIN",
                                                   "  (4 or more digits)",
                                                   "    * * PIN * *",
                                                   true,
                                                   VCCProtocol.KeypadMaskMode.FullMasking,
                                                   false,
                                                   ENTER_PIN_TIMEOUT_SECS);
                    if (newPin == null) {
                        return null;
                    }

                    final CardPinValidity validity = ExtDeviceUtils.checkPinValidity(newPin.getNumber());
                    if (!validity.isValid()) {
                        displayImmediateWithDelay(validity.getLocalizedName(Locale.getDefault()));
                    } else {
                        final VCCAccountNumber newPinConfirm = retrieveAccountNumber("   Confirm new PIN",
                                                                                     "  (4 or more digits)",
                                                                                     "    * * PIN * *",
                                                                                     true,
                                                                                     VCCProtocol.KeypadMaskMode.FullMasking,
                                                                                     false,
                                                                                     ENTER_PIN_TIMEOUT_SECS);
                        if (newPinConfirm == null) {
                            return null;
                        }
                        if (!newPin.getNumber().equals(newPinConfirm.getNumber())) {
                            displayImmediateWithDelay("PIN not confirmed");
                        } else {
                            // Anything not typed on the keypad (such as a card swipe) resets the
                            // card PIN. Keypad entries reset the ID PIN, which takes no device ID.
                            if (cardOrIdNumber.getSource() != VCCAccountNumber.AccountNumberSource.KeyPad) {
                                setPinResp = getDeviceAPI().resetUserCardPin(getDeviceId(),
                                                                             cardOrIdNumber.getNumber(),
                                                                             newPin.getNumber());
                            } else {
                                setPinResp = getDeviceAPI().resetUserIDPin(cardOrIdNumber.getNumber(),
                                                                           newPin.getNumber());
                            }
                            if (!setPinResp.isSuccess()) {
                                displayImmediateWithDelay(setPinResp.getErrorMessage());
                            }
                        }
                    }
                }
                // try to auth again with new pin
                userName = authenticateCardOrIDWithPIN(cardOrIdNumber, newPin.getNumber());
                break;
            }
            case PIN_REQUIRED: {
                final VCCAccountNumber enteredPin = retrieveAccountNumber("     Enter PIN",
                                                                          "",
                                                                          "    * * PIN * *",
                                                                          true,
                                                                          VCCProtocol.KeypadMaskMode.FullMasking,
                                                                          false,
                                                                          ENTER_PIN_TIMEOUT_SECS);
                if (enteredPin == null) {
                    // timeout or cancel
                    return null;
                }
                // Recurses through handleCardIDAuthResponse with the entered PIN, so a wrong PIN
                // or a further status such as NEW_PIN_REQUIRED is handled by the same switch.
                userName = authenticateCardOrIDWithPIN(cardOrIdNumber, enteredPin.getNumber());
                break;
            }
            case UNKNOWN_CARD_REQUEST_ASSOCIATION:
                // userName stays null even after a successful association. The user sees "Continue
                // to login" and must authenticate again.
                handleUserSelfAssociation(cardOrIdNumber.getNumber());
                break;
            }
        } else { // unknown response type
            displayImmediateWithDelay("Login failed,\ntry again");
            userName = null;
        }
        return userName;
    }

    /**
     * Attempts to get authentication for a card or ID number + PIN.
     * 
     * @param cardOrIdNumber
     *            a wrapper for the card or ID number.
     * @param pinNo
     *            the PIN
     * @return the user name if successful and null otherwise.
     * @throws IOException
     *             if a connection error occurs.
     */
    @Nullable
    private String authenticateCardOrIDWithPIN(final VCCAccountNumber cardOrIdNumber, final String pinNo)
            throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("authenticate card/id: {} with PIN", cardOrIdNumber.getNumber());
        }
        final CardIDAuthResponse response;
        if (cardOrIdNumber.getSource() == VCCAccountNumber.AccountNumberSource.KeyPad) {
            response = getDeviceAPI().authenticateUserWithID(getDeviceId(), cardOrIdNumber.getNumber(), pinNo);
        } else {
            response = getDeviceAPI().authenticateUserWithCard(getDeviceId(), cardOrIdNumber.getNumber(), pinNo);
        }
        return handleCardIDAuthResponse(cardOrIdNumber, response);
    }
    
    /**
     * Handles logic for self association of a card. Entry point for self association logic using username and password.
     * 
     * @param cardNumber
     *            card number that will be associated with the username
     * @throws IOException
     *             if a connection error occurs.
     */
    protected void handleUserSelfAssociation(final String cardNumber) throws IOException {
        displayImmediateWithLongDelay("Unknown card\nAssociate with user?");
        char key = _conn.waitForKeyPressImmediate("1. Associate\n2. Cancel", KEYPRESS_TIMEOUT_SECS);
        // Only '1' starts association. Any other key, including a timeout, returns without
        // changes.
        switch (key) {
            case '1':
                associateCard(cardNumber);
                break;
            default:
                return;
        }
    }
    
    /**
     * Handles logic for self association of a card. The user is asked for their username and password which is used to
     * authenticate them and then associate their card with their account.
     * 
     * @param cardNumber
     *            card number that will be associated with the username
     * @throws IOException
     *             if a connection error occurs.
     */
    void associateCard(final String cardNumber) throws IOException {
        // Mode 2 allows letters for the username. Every return path below sets mode 0 again.
        changeKeypadMode(2); // 2 = Alpha numeric keypad
        final VCCAccountNumber userName = retrieveAccountNumber("Enter username",
                                                                " *** Username ***",
                                                                true,
                                                                VCCProtocol.KeypadMaskMode.NoMasking,
                                                                false,
                                                                KEYPRESS_TIMEOUT_SECS);
        if (userName == null || StringUtils.isBlank(userName.getNumber())) {
            //user exited or input invalid
            changeKeypadMode(0);
            return;
        }
        final VCCAccountNumber password = retrieveAccountNumber("Enter password",
                                                                " *** Password ***",
                                                                true,
                                                                VCCProtocol.KeypadMaskMode.MaskAllButActive,
                                                                false,
                                                                KEYPRESS_TIMEOUT_SECS);
        if (password == null
                 || StringUtils.isBlank(password.getNumber())) {
            changeKeypadMode(0);
            return; //user exited
        }
        final GeneralAuthStatus r = (GeneralAuthStatus) getDeviceAPI().associateCardNoWithUserWithUsernamePassword(getDeviceId(),
                                                                                 userName.getNumber(),
                                                                                 password.getNumber(),
                                                                                 cardNumber).getStatus();
        // Any status other than those listed, including FAILED, shows the generic failure text.
        if (r == GeneralAuthStatus.SUCCESS) {
            displayImmediateWithLongDelay("Card associated\nContinue to login");
        } else if (r == GeneralAuthStatus.USER_DISABLED) {
            displayImmediateWithDelay("User disabled");
        } else if (r == GeneralAuthStatus.ACCESS_DENIED) {
            displayImmediateWithDelay("Access denied");
        } else {
            displayImmediateWithDelay("Login failed, try again");
        }
        changeKeypadMode(0);
    }

    /**
     * Handles logic for self registration of a new user. Asks the user if they want to register themselves. If so they
     * are created and automatically logged in.
     * 
     * @param cardNumber
     *            The card number that will be associated with the new user.
     * @return the user name if successful and null otherwise.
     * @throws IOException
     *             if a connection error occurs.
     */
    @Nullable
    private String handleUserSelfRegistration(final String cardNumber) throws IOException {
        
        // The card type is checked before offering registration, so a disallowed card never sees
        // the register prompt.
        if(!getDeviceAPI().isCardNumberAllowedForSelfRegistration(getDeviceId(),cardNumber)){
            displayImmediateWithLongDelay("Unknown card. Card type not allowed.");
            return null;
        }
        
        displayImmediateWithLongDelay("Unknown card\nRegister new user?");
        char key = _conn.waitForKeyPressImmediate("1. Register\n2. Cancel", KEYPRESS_TIMEOUT_SECS);
        // Only '1' continues. Any other key, including a timeout, cancels with null.
        switch (key) {
            case '1':
                break;
            default:
                return null;
        }
        
        String pin = "";
        // The PIN is requested only when the setting starts with "Y", case-insensitively. A
        // missing setting counts as empty, and the user is then registered with an empty PIN.
        if( StringUtils.trimToEmpty(getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.self-registration-request-pin")).
                toUpperCase().startsWith("Y")){          
            final VCCAccountNumber newPin = retrieveAccountNumber("  Enter a new PIN",
                    "  (4 or more digits)",
                    "    * * PIN * *",
                    true,
                    VCCProtocol.KeypadMaskMode.FullMasking,
                    false,
                    ENTER_PIN_TIMEOUT_SECS);
            if (newPin == null) {
                return null;
            }

            final CardPinValidity validity = ExtDeviceUtils.checkPinValidity(newPin.getNumber());
            // Unlike a PIN reset at login, an invalid or unconfirmed PIN ends registration at
            // once, with no retry.
            if (!validity.isValid()) {
                displayImmediateWithDelay(validity.getLocalizedName(Locale.getDefault()));
                return null;
            } else {
                final VCCAccountNumber newPinConfirm = retrieveAccountNumber("   Confirm new PIN",
                        "  (4 or more digits)",
                        "    * * PIN * *",
                        true,
                        VCCProtocol.KeypadMaskMode.FullMasking,
                        false,
                        ENTER_PIN_TIMEOUT_SECS);
                if (newPinConfirm == null) {
                    return null;
                }
                if (!newPin.getNumber().equals(newPinConfirm.getNumber())) {
                    displayImmediateWithLongDelay("PIN not confirmed");
                    return null;
                } else {
                    pin = newPin.getNumber();
                }
            }
        }
        
        final CreateInternalUserResponse r = getDeviceAPI().registerInternalUser(getDeviceId(),
                                                                                                "",
                                                                                                pin,
                                                                                                "",
                                                                                                "",
                                                                                                cardNumber,
                                                                                                pin);
        if (r.getStatus() == CreateInternalUserResponse.CreateStatus.SUCCESS) {
            // Registration counts as a login: the new username is returned to the caller as
            // authenticated.
            return r.getUsername();
        } else {
            logger.error("Unable to register new user from device: {} with card number: {} Status: {}",
                    getDeviceName(), cardNumber, r.getStatus());
            displayImmediateWithLongDelay("Unable to register new user.");
            return null;
        }
    }

    /**
     * Prompts the user for a card or ID number and attempts to get authentication.
     *
     * @param enableKeypad
     *            true to enable the keypad and false otherwise.
     * @param enableCardReader
     *            true to enable the card reader and false otherwise.
     * @param timeOutSecs
     *            the timeout.
     * @return the user name if successful and null otherwise.
     * @throws IOException
     *             if a connection error occurs.
     */
    @Nullable
    final String retrieveCardOrIDNumberAndAuthenticateUser(final boolean enableKeypad,
                                                           final boolean enableCardReader,
                                                           final int timeOutSecs) throws IOException {
        // Alternate keypad modes are used only if configured (above 0) and the keypad is on.
        if (_loginKeyPadMode > 0 && enableKeypad) {
            changeKeypadMode(_loginKeyPadMode);
        }

        final VCCAccountNumber accNo = retrieveAccountNumber(getText(TEXT_LOGIN),
                                                             getText(TEXT_LOGIN_ID_NUMBER),
                                                             enableKeypad,
                                                             _authenticationOptions.isMaskIdNumber() ? VCCProtocol.KeypadMaskMode.FullMasking
                                                                     : VCCProtocol.KeypadMaskMode.NoMasking,
                                                             enableCardReader,
                                                             timeOutSecs);
        // Reset before authenticating, because the PIN and message screens that follow expect the
        // numeric keypad.
        if (_loginKeyPadMode > 0 && enableKeypad) {
            // reset to numeric keypad in preparation for next prompt
            changeKeypadMode(0);
        }

        if (accNo == null) {
            return null;
        }
        return authenticateCardOrID(accNo);
    }

    /**
     * Prompts the user for a card or user name and attempts to get authentication. A user name will cause the password
     * prompt to be displayed.
     *
     * @param enableCardReader
     *            true to enable the card reader and false otherwise.
     * @param timeOutSecs
     *            the timeout.
     * @return the user name if successful and null otherwise.
     * @throws IOException
     *             if a connection error occurs.
     */
    @Nullable
    final String retrieveCardOrUserAndAuthenticateUser(final boolean enableCardReader, final int timeOutSecs)
            throws IOException {
        changeKeypadMode(2); // 2 = Alpha numeric keypad

        // ask user for username or card
        String userNameResult = null;
        final VCCAccountNumber userNameOrCardNumber = retrieveAccountNumber(getText(TEXT_LOGIN),
                                                                            "   Enter username",
                                                                            true,
                                                                            VCCProtocol.KeypadMaskMode.NoMasking,
                                                                            enableCardReader,
                                                                            timeOutSecs);
        if (userNameOrCardNumber != null && !StringUtils.isBlank(userNameOrCardNumber.getNumber())) {
            // Keypad text is taken as a username. A card read skips the password and goes to card
            // authentication.
            final boolean isUserPwd = userNameOrCardNumber.getSource() == VCCAccountNumber.AccountNumberSource.KeyPad;
            if (isUserPwd) {
                // ask user for password
                final VCCAccountNumber password = retrieveAccountNumber("Enter password",
                                                                        " *** Password ***",
                                                                        true,
                                                                        VCCProtocol.KeypadMaskMode.MaskAllButActive,
                                                                        false,
                                                                        timeOutSecs);
                if (password != null
                        && StringUtils.isNotBlank(password.getNumber())) {
                    final UserPasswordAuthResponse r = getDeviceAPI().authenticateUserWithPassword(getDeviceId(),
                                                                                  userNameOrCardNumber.getNumber(),
                                                                                  password.getNumber());
                    // A FAILED status, or any other unlisted one, falls to the default branch.
                    switch (r.getStatus()) {
                    case SUCCESS:
                        userNameResult = r.getUserName();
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
                    case NOT_LICENSED:
                        displayImmediateWithDelay("Not licensed");
                        break;

                    default:
                        displayImmediateWithDelay("Login failed, try again");
                        break;
                    }
                }
                // The keypad is reset to mode 0 on every path through this method, including blank
                // or cancelled entry.
                changeKeypadMode(0);
            } else {
                // Reset before self-registration, which may prompt for a numeric PIN.
                changeKeypadMode(0);
                
                if(isSelfRegistrationEnabled()){
                    final String userName = getDeviceAPI().getUserWithCardNo(getDeviceId(),userNameOrCardNumber.getNumber());
                    if(userName == null){
                        return handleUserSelfRegistration(userNameOrCardNumber.getNumber()); 
                    }
                }

                final CardIDAuthResponse response = getDeviceAPI().authenticateUserWithCard(getDeviceId(),
                                                                               userNameOrCardNumber.getNumber(),
                                                                               "");
                userNameResult = handleCardIDAuthResponse(userNameOrCardNumber, response);
            }
        } else {
            changeKeypadMode(0);
        }

        return userNameResult;
    }

    /**
     * Runs the specified runnable while in the specified keypad mode, then resets the keypad mode to 0.
     * 
     * @param keyPadMode
     *            the keypad mode to use while executing the runnable
     * @param runnable
     *            the runnable to execute
     * @param <T>
     *            the type of the return value
     * @return the result of {@link RunnableWithResult#run()} as executed within the specified keypad mode.
     * @throws IOException
     *             if a connection error occurs
     */
    <T> T runWithKeypadMode(final int keyPadMode, final RunnableWithResult<T> runnable) throws IOException {
        if (keyPadMode > 0) {
            changeKeypadMode(keyPadMode);
        }
        // The keypad mode is changed only for modes above 0. With mode 0 the runnable runs in
        // whatever mode is current.
        final T result = runnable.run();
        if (keyPadMode > 0) {
            changeKeypadMode(0);
        }
        return result;
    }

    /**
     * Changes the device's keypad mode by sending the change command to the device
     *
     * @param keyPadMode
     *            the mode to change to.
     * @throws IOException
     *             if a connection error occurs.
     */
    protected abstract void changeKeypadMode(final int keyPadMode) throws IOException;
    
    /**
     * @return true if users may register themselves with an unknown card.
     */
    protected abstract boolean isSelfRegistrationEnabled();

    /**
     * Prompt for an account number (typically user ID or card number). This method allows the caller to provide a
     * single prompt line and the method will automatically split this line into the most appropriate display lines.
     *
     * @param prompt
     *            the prompt text
     * @param entryLine
     *            text describing how to enter data (shown at the end)
     * @param enableKeyPad
     *            true to allow keypad entry
     * @param keypadMaskMode
     *            keypad mask mode
     * @param enableCardReader
     *            true to allow card reader entry
     * @param timeOutSecs
     *            timeout expressed in seconds
     * 
     * @return the entered account number, or null if cancelled or timed out
     * @throws IOException
     *             if a connection error occurs.
     */
    final VCCAccountNumber retrieveAccountNumber(final String prompt,
                                                 final String entryLine,
                                                 final boolean enableKeyPad,
                                                 final VCCProtocol.KeypadMaskMode keypadMaskMode,
                                                 final boolean enableCardReader,
                                                 final int timeOutSecs) throws IOException {
        // The prompt is always split into exactly two lines, the top and bottom of the prompt
        // area.
        final String[] lines = _conn.splitForDisplay(prompt, 2);
        return retrieveAccountNumber(lines[0],
                                     lines[1],
                                     entryLine,
                                     enableKeyPad,
                                     keypadMaskMode,
                                     enableCardReader,
                                     timeOutSecs);
    }

    /**
     * Prompt for an account number (typically user ID or card number).
     *
     * @param promptLine1
     *            the first line of the prompt (this line will be at the top of the screen)
     * @param promptLine2
     *            the second line of the prompt (this line will be at the bottom of the screen)
     * @param entryLine
     *            text describing how to enter data (shown at the end)
     * @param enableKeyPad
     *            true to allow keypad entry
     * @param keypadMaskMode
     *            keypad mask mode
     * @param enableCardReader
     *            true to allow card reader entry
     * @param timeOutSecs
     *            timeout expressed in seconds
     *
     * @return the entered account number, or null if cancelled or timed out
     * @throws IOException
     *             if a connection error occurs.
     */
    private VCCAccountNumber retrieveAccountNumber(final String promptLine1,
                                                   final String promptLine2,
                                                   final String entryLine,
                                                   final boolean enableKeyPad,
                                                   final VCCProtocol.KeypadMaskMode keypadMaskMode,
                                                   final boolean enableCardReader,
                                                   final int timeOutSecs) throws IOException {
        if (_conn.getTerminalCapabilities().getDisplayLines() == 2) {
            // for 2 line displays, display the first two prompt lines at the top line and then the interactions below
            _conn.setDisplayBufferedData(5, promptLine1);
            _conn.setDisplayBufferedData(6, promptLine2);
            _conn.setDisplayBufferedData(11, entryLine);
        } else {
            // Displays with other line counts use a separate set of buffer positions for the same
            // three texts.
            _conn.setDisplayBufferedData(10, promptLine1);
            _conn.setDisplayBufferedData(11, promptLine2);
            _conn.setDisplayBufferedData(22, entryLine);
        }
        // Returns null on cancel or timeout, and every caller here checks for that.
        return _conn.retrieveAccountNumber(enableKeyPad, keypadMaskMode, enableCardReader, timeOutSecs);
    }

}
