package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.account.ExtAccountException;
import biz.brarorex.pcng.server.ServerCommandProxy;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.IdGenerator;

import com.papercut.server.lang.ext.device.ExtDeviceException;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.ext.device.ValueLoaderTransactionDetails;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Communicates with a VCC Cash Acceptor terminal, with optional card dispenser
 * and multi-account support.
 */

@Component
@Scope("prototype")
public class VCAAcceptorExtDevice extends BaseVCCExtDevice {
    private static final Logger logger = LoggerFactory.getLogger(VCAAcceptorExtDevice.class);

    private int _addValueTimeOutSecs = 60;
    private String[] _receiptLines;
    private boolean _printReceipts = true;
    private String _machineNo = "";

    private boolean _cardDispenserEnable;
    private double _cardDispenserCardCost;
    private double _cardDispenserMaxEscrow;

    /* Multi-account support: the user may choose to add value to an account
     * on a remote server instead of the local one.
     */
    private boolean _multiAccountEnabled;   // master on/off
    private String _multiAccountLocalDesc = "";     // eg. Copiers
    private String _multiAccountRemoteDesc = "";    // eg. Laser printers
    private String _multiAccountRemoteHost = "";    // remote server host name
    private String _multiAccountRemoteAccessToken = ""; // remote server access token
    private ServerCommandProxy _multiAccountServerProxy;
    private final IdGenerator _multiAccountRemoteTransIDGenerator = new IdGenerator("yyMMddHH'R'",3); 
    
    private static final String TEXT_SESSION_ACTIVE = "session-active";

    private static final String TEXT_ENTER_CASH = "enter-cash";
    
    private static final String TEXT_CANCEL_CARD_DISPENSE = "card-dispenser.cancel";

	private static final String CONFIG_MACHINE_NO = "ext-device.vcc.machine-no";
    
	private static final String CONFIG_TIMEOUT_SECS = "ext-device.vcc.add-value-timeout-secs";
	private static final String CONFIG_PRINT_RECEIPTS = "ext-device.vcc.print-receipts";
	private static final String CONFIG_RECEIPT_LINE_PREFIX = "ext-device.vcc.receipt-line.";
    
    private static final String CONFIG_MULTI_ACCOUNT_PREFIX = "ext-device.vcc.multi-account.";
    private static final String CONFIG_MULTI_ACCOUNT_LOCAL_DESC = "ext-device.vcc.multi-account.local.desc";
    private static final String CONFIG_MULTI_ACCOUNT_REMOTE_DESC = "ext-device.vcc.multi-account.remote.desc";
    private static final String CONFIG_MULTI_ACCOUNT_REMOTE_HOST = "ext-device.vcc.multi-account.remote.hostname";
    private static final String CONFIG_MULTI_ACCOUNT_REMOTE_ACCESS_TOKEN = "ext-device.vcc.multi-account.remote.access-token";
    
    private static final String CONFIG_CARD_DISPENSER_ENABLE = "ext-device.vcc.card-dispenser.enabled";
    private static final String CONFIG_CARD_DISPENSER_CARD_COST = "ext-device.vcc.card-dispenser.card-cost";
    private static final String CONFIG_CARD_DISPENSER_MAX_ESCROW = "ext-device.vcc.card-dispenser.max-escrow";
    
    private static final int	CARD_DISPENSER_MAX_ESCROW = 1000000000;  /* effectively, no limit on escrow units allowed */

    /**
     * Main device loop. Connects, configures and runs the device until a stop
     * is requested.
     */
    @Override
    public void execute() {
        // Only a stop request ends this loop. Every failure closes the connection and retries
        // after 15 s.
        while (! isStopRequested())
        {
            try {
                // 1. Connect and initialise the Device
                getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Trying to connect ...");
                createConnectionAndConnect();

                // The type check runs before the error state is cleared, so a wrong terminal keeps
                // its error marker.
                if (_conn.getTerminalCapabilities().getTerminalType()
                        != VCCTerminalCapabilities.TerminalType.VCCCashAcceptor) {
                    throw new ExtDeviceException("Unexpected terminal type: "
                        + _conn.getTerminalCapabilities().getTerminalType()
                        + ". A VCC Cash Acceptor is required" );
                }
                
                getDeviceAPI().clearDeviceErrorState(getDeviceId());
                
                // 2. Setup receipts, user prompt in the Device Configuration
                configureDevice();

                // 3. Recover incomplete operation if it exists. An incomplete
                // operation is one where the system could not record the
                // sale even though cash was inserted before the Device went
                // off line.
                
                handleIncompleteTransaction();
                // 4. Main loop. Handling device logic
                handleDeviceInternal();

            } catch (ExtDeviceStopRequestedException ese) {
                // Do nothing special. The while loop will break based on
                // isStopRequested() test in 'while' statement.
            } catch (Throwable ioe) {
                // After a stop request, errors are only logged at debug level, and no error state
                // is set on the device.
                if ( isStopRequested() )
                {
                    logger.debug("Error after stop requested: {}", ioe.getMessage(), ioe);
                }
                else
                {
                    // Add error marker for diagnostics and alerts.
                    try {
                        getDeviceAPI().setDeviceErrorState(getDeviceId(), ioe);
                        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Error occurred, retrying to connect.");
                    } catch (Exception e) {
                        logger.error("Error updating device status. {}", e.getMessage(), e);
                    }                    
                }
            } finally {
                // Runs on every pass, including a stop, so each retry starts from a fresh
                // connection.
                closeAndCleanupConnection();
            }
            
            if ( ! isStopRequested() )
            {
                // don't do a fast re-try. 
                sleep(ERROR_RETRY_DELAY_SECS * 1000L);
            }
        } // while ! isStopRequested
    } 

    /**
     * Repeats login sessions on the open connection. It returns only on a stop request, and any
     * exception leaves to the outer reconnect loop.
     */
    private void handleDeviceInternal() throws IOException
    {
        while (! isStopRequested())
        {
            // We have connected and configured the VCC Device, the first action
            // is to check to see if we are to do anything, ie allowed to display
            // anything at all.
            if (!isDeviceEnabled()) {
                getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Disabled by administrator.");
                // Waits 5 seconds less than the device network timeout before re-checking. For
                // example, a 30 s timeout gives 25000 ms.
                displayImmediateWithDelay(
                    "Disabled by the administrator",
                    (_conn.getDeviceNetworkTimeoutSecs() - 5) * 1000L);
                continue;
            }

            
            // On a fault, the delay has already been taken inside checkPeripheralStatus before the
            // loop re-checks.
            if (! checkPeripheralStatus()) {
                // peripheral state displayed.
                continue;
            }

            boolean addValueRequested;
            boolean cardDispenseRequested;
            // When the dispenser is off or faulty, the menu is skipped and every pass goes
            // straight to login, so a dispenser fault never blocks adding value.
            if ( isCardDispenserEnabledAndReady() ) {
                // Any other key, or no key within 60 seconds, sets neither flag, and the loop
                // redraws the menu.
                char key = _conn.waitForKeyPressImmediate("Press 1 to add value\nPress 2 to buy card", KEYPRESS_TIMEOUT_SECS);
                addValueRequested = key == '1';
                cardDispenseRequested = key == '2';
            }
            else
            {
                addValueRequested = true;
                cardDispenseRequested = false;
            }
            if ( cardDispenseRequested ) {
                handleCardBuyAndDispense();
            }
            if ( addValueRequested ) {
                getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Awaiting user login.");
                String userName = retrieveCardOrIDNumberAndAuthenticateUser(_authenticationOptions.isAllowLoginById(),
                        _authenticationOptions.isAllowLoginByCard(), -1);
                // A blank result means no user was authenticated, and the loop starts over.
                if (StringUtils.isNotBlank(userName)) {
                    displayImmediateWithDelay("User: " + userName);
                    handleUser(userName);
                }
            }
        }
    }
    
    /**
     * Returns true if peripherals are ok.
     */
	private boolean checkPeripheralStatus() throws IOException
	{
        // Only the first fault in this order is reported: bill failure, bill jam, coin failure,
        // coin jam.
        VCAPeripheralStatus periphStatus = _conn.getVCAPeripheralStatus();
        final String error;
        
        if (periphStatus.isBillAcceptorFailure())
        {
            error = "Bill/note acceptor failure."; 
        }
        else if (periphStatus.isBillAcceptorJam())
        {
            error = "Bill/note acceptor jam.";
        }
        else if (periphStatus.isCoinAcceptorFailure())
        {
            error = "Coin acceptor failure."; 
        }
        else if (periphStatus.isCoinAcceptorJam())
        {
            error = "Coin acceptor jam.";            
        }
        else
        {
            error = null;
        }
        
        if (error != null)
        {
            getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Error occurred, retrying ...");
            getDeviceAPI().setDeviceErrorState(getDeviceId(), error);
            // Uses the same delay as the disabled message, 5 seconds under the network timeout.
            displayImmediateWithDelay(
                    error,
                    (_conn.getDeviceNetworkTimeoutSecs() - 5) * 1000L);
            return false;
        }
        else 
        {
            // clear error state
            getDeviceAPI().clearDeviceErrorState(getDeviceId());
            return true;
        }
	}

	/**
	 * Runs an add value session for the logged in user.
	 * 
	 * @throws IOException 
     */
    private void handleUser(String userName) throws IOException {
        getDeviceAPI().updateDeviceStatus(getDeviceId(), true, "User '" + userName + "' has logged in.");

        if (logger.isDebugEnabled()) {
            logger.debug("Enable add value station for user: {}", userName);
        }
        
        if (_multiAccountEnabled)
        {
            // Null means a message was already shown or the user cancelled, so nothing is begun.
            Boolean useRemoteAccount = askUserWhichAccountToAddValueTo(userName);
            if (useRemoteAccount == null)
            {
                // already handled and user in inactive state
                return;
            }
            
            // The remote path returns before beginValueLoaderTransaction, so no local transaction
            // is opened for it.
            if (useRemoteAccount)
            {
                handleAddValueToRemoteAccount(userName);
                return;
            }
            
            // local account
        }


        // Start a new transaction.
        ValueLoaderTransactionDetails txnDetails = 
            getDeviceAPI().beginValueLoaderTransaction(getDeviceId(), userName);            

        // A blank transaction ID means the server did not begin the transaction. Nothing has been
        // shown to the user for cash entry yet.
        if (StringUtils.isNotBlank(txnDetails.getTransactionId())) {
            VCAAddValueResponse response = enableAddValueMode(userName, txnDetails.getStartingBalance(), txnDetails.getTransactionId());
            if (response.isSessionCompletedSuccessfully()) {
            
                completeAddValueTransaction(txnDetails, response.getStatus());
                displayImmediateWithLongDelay("Session complete");
            } else {
                // The begun transaction is not completed here. Throwing drops the connection and
                // forces a reconnect.
                throw new VCCProtocolException("Unexpected end of add-value transaction. Reinitiating connection.");                
            }
        } else {
            // Error starting transaction. 
            throw new VCCProtocolException("Unexpected end of add value transaction. Reinitiating connection. Error: " 
                    + txnDetails.getErrorDescription());
        }
        
    }

    /**
     * Setup server default receipt info for this transaction, replacing the %username% string,
     * then enables add value mode on the terminal.
     * 
     * @param addValueAccountDescription the user name
     * @return
     * @throws IOException
     */
    private VCAAddValueResponse enableAddValueMode(
            String addValueAccountDescription, 
            double startBalance,
            String txnIdIn) throws IOException {
        /*
         * Use the last 12 characters for the transaction id, as it appears on
         * the cash acceptor display.
         */
        final String txnNo = StringUtils.right(txnIdIn, 12);
        // Formats the time on a 12-hour clock with an AM/PM marker in the default locale, for
        // example "02:05 PM".
        SimpleDateFormat tf = new SimpleDateFormat("hh:mm aa");

        // Only the lines containing the placeholder are re-sent, and always from the unmodified
        // _receiptLines. Each session therefore overwrites the previous user's name on the
        // terminal.
        setupTransactionReceiptHeaders(addValueAccountDescription);
        
        // Setup Transaction receipt strings
        _conn.setReceiptStrings(
            txnNo,
            Formatter.formatStandardDate(new Date(), Locale.getDefault()),
            tf.format(new Date()),
            _machineNo);

        // Display a friendly prompt for when showing on the screen.
        displayImmediateWithDelay(getText(TEXT_ENTER_CASH));
        
        // A negative starting balance is sent to the terminal as 0 units. calculateValueAdded
        // mirrors this: for a negative start it treats the whole final escrow as added. For
        // example, a start of -2.00 with a final escrow of 5.00 adds 5.00, while a start of 3.00
        // with a final escrow of 8.00 adds 5.00.
        VCAAddValueResponse response = _conn.enableAddValueMode(
            'C',
            _addValueTimeOutSecs,
            (startBalance < 0) ? 0 : _conn.convertCurrencyToPriceUnits(startBalance));
        
        return response;
    }

    private void handleAddValueToRemoteAccount(String userName) throws IOException
    {
        // A non-numeric balance makes parseDouble throw. That ends the session through the outer
        // handler, which then reconnects after a pause.
        String startingBalanceStr = _multiAccountServerProxy.getUserProperty(userName, "balance");
        double startingBalance = Double.parseDouble(startingBalanceStr);
        
        // No value loader transaction is begun for remote sessions. This ID exists only in the
        // receipt strings and in the remote adjustment comment.
        String txnId =  _multiAccountRemoteTransIDGenerator.nextId();

        VCAAddValueResponse response = enableAddValueMode(userName, startingBalance, txnId);
        
        if (response.isSessionCompletedSuccessfully()) {
            double valueAdded = calculateValueAdded(response.getStatus(), startingBalance);
            
            // only adjust the remote balance when value was added
            if(valueAdded > .0001)
            {
                // The 0.0001 threshold absorbs floating-point residue, so zero or negative amounts
                // are never sent to the remote server.
                logger.debug("Adding {} to user '{}' on remote server: {}" ,
                        valueAdded, userName, _multiAccountRemoteHost);
                
                // send adjustAccount command 
                try
                {
                    // A failed adjustment is not retried. The cash has been taken, so the app log
                    // entry is the only record for a manual correction, and the method returns
                    // normally.
                    _multiAccountServerProxy.adjustUserAccountBalance(
                            userName, 
                            valueAdded, 
                            "Value loader: " + _machineNo + ", Trans Id: " + txnId);
                }
                catch (Exception e)
                {
                    String valueAddedStr = getDeviceAPI().formatCost(valueAdded);
                    logger.error("Error occurred adding {} to user '{}' to '{}' for value loader: {}.  Error: {}",
                            valueAddedStr,
                            userName,
                            _multiAccountRemoteDesc,
                            getDeviceName(),
                        	e.getMessage(), e);
                    
                    // application log entry
                    getDeviceAPI().appLogError(getDeviceId(), "Error occurred adding " + valueAddedStr 
                            + " to user '" + userName 
                            + "' on server '" + _multiAccountRemoteHost + "'. "
                            + valueAddedStr
                            + " was collected from the user and should be manually added to their '" 
                            + _multiAccountRemoteDesc + "' balance. Error: " + e.getMessage());
                    
                    // tell user.
                    displayImmediateWithLongDelay("Unable to add credit\nContact admin.");
                }
            }
        } else {
            throw new VCCProtocolException("Unexpected end of add-value transaction. Reinitiating connection.");                
        }
        
    }
    
    private double calculateValueAdded(VCACashAcceptorStatus status, double startingBalance)
    {
        // Final escrow includes the starting balance preloaded by enableAddValueMode, so only the
        // difference is the cash inserted.
        double finalValue = _conn.convertPriceUnitsToCurrency(status.getEscrowUnits());
        double valueAdded = 
            (startingBalance < 0) ? finalValue : finalValue - startingBalance;
        
        return valueAdded;
    }

    /**
     * 
     * @param userName
     * @return true for the remote account, false for the local account, null if
     *         the user cancelled or a problem was detected.
     * @throws IOException 
     */
    private Boolean askUserWhichAccountToAddValueTo(String userName) throws IOException
    {
        char key;
        do 
        {
            // The menu is redrawn until '1' or '2' is pressed. '\0', 'C' and 'E' end the choice
            // with null.
            key = _conn.waitForKeyPressImmediate("1. " + _multiAccountLocalDesc + "\n2. "
                    + _multiAccountRemoteDesc, KEYPRESS_TIMEOUT_SECS);
            if (key == '\0' || key == 'C' || key== 'E') {
                return null;
            }
        } while (key != '1' && key != '2');
        
        if (key == '1') {
            return false;
        }
        
        // locate user on remote system.
        
        boolean userExists = false;
        try {
            // Any exception, not only I/O, is treated as the server being unreachable.
            userExists = _multiAccountServerProxy.isUserExists(userName);
        }
        catch (Exception e)
        {
            String msg = "Unable to contact server '" + _multiAccountRemoteHost + "'. Error: " + e.getMessage();
            getDeviceAPI().appLogWarn(getDeviceId(),msg);
            logger.warn(msg, e);
            displayImmediateWithLongDelay("Cannot connect to "+_multiAccountRemoteDesc+" server");
            return null;
        }
        
        if (! userExists)
        {
            String msg = "User '" + userName + "' does not exist on remote server '" + _multiAccountRemoteHost + "'.";
            logger.warn(msg);
            getDeviceAPI().appLogWarn(getDeviceId(),msg);
            displayImmediateWithLongDelay("User not found for '" + _multiAccountRemoteDesc + "'");
            return null;
        }
        
        return true;
    }
    
    /**
     * Replaces %username% in the receipt lines with the user name.
     * 
     * @throws IOException
     */
    private void setupTransactionReceiptHeaders(String userName) throws IOException {
        // The placeholder match is case-insensitive, so "%UserName%" also matches. Only the first
        // occurrence in a line is replaced.
        for (int i = 0; i < _receiptLines.length; i++) {
            String line = _receiptLines[i];
            int index = line.toLowerCase().indexOf("%username%");
            if (index >= 0) {
                // Replace the old text with new text
                line = line.substring(0, index) + userName + line.substring(index + "%username%".length());
                _conn.setReceiptHeaderFooter(i, line);
            }
        }
    }

    /**
     * Reads every setting and writes back defaults for missing or invalid values, so the stored
     * config always shows the values in use.
     */
    @Override
    public void readAndVerifyConfiguration() {
        // Setup basic debug configuration.
        readAndVerifyBaseConfiguration();
        
        // Keys run from suffix 00 to 10, zero-padded to two digits, for example
        // "ext-device.vcc.receipt-line.07".
        int rlc = 11;
        _receiptLines = new String[rlc];
        
        // Retrieve the receipt header lines
        boolean noLinesDefined = true;
        for (int i = 0; i < _receiptLines.length; i++) {
            String value = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_RECEIPT_LINE_PREFIX +
                    StringUtils.leftPad(String.valueOf(i), 2, '0'));
            if (StringUtils.isBlank(value)) {
                // A blank line is stored as "@", and that value is sent to the terminal by
                // configureDevice.
                value = "@";
            } else {
                noLinesDefined = false;
            }
            _receiptLines[i] = value;
        }
        
        // Defaults are written only when all eleven lines are blank. Index 7 gets the user-name
        // placeholder and the rest stay "@".
        if (noLinesDefined) {
            // Initialise the receipt with the username line.
            for (int i = 0; i < _receiptLines.length; i++) {
                if (i == 7) {
                    _receiptLines[i] = "User:      %username%";
                }

                // Save the line
                String l = _receiptLines[i];
                getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_RECEIPT_LINE_PREFIX +
                        StringUtils.leftPad(String.valueOf(i), 2, '0'), l);
            }
        }
        
        // Machine number.
        _machineNo = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_MACHINE_NO);
        // A blank machine number falls back to the device name, which is also saved.
        if (StringUtils.isBlank(_machineNo)) {
            _machineNo = getDeviceName(); // use the device name
            getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_MACHINE_NO, getDeviceName());
        }
        
        // Retrieve response timeout. Must be at least 5 seconds.
        _addValueTimeOutSecs = -1;
        try {
            String val = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_TIMEOUT_SECS);
            if (StringUtils.isNotBlank(val)) {
                _addValueTimeOutSecs = Integer.parseInt(val);
            }
        } catch (NumberFormatException e) {
            // ignore, setting to -1
        }
        // Missing, unparseable or values under 5 all become 60 and are saved; valid values are
        // kept without rewriting.
        if (_addValueTimeOutSecs < 5) {
            _addValueTimeOutSecs = 60; // default to sixty seconds
            // Store the value
            getDeviceAPI().setDeviceConfig(getDeviceId(),
                CONFIG_TIMEOUT_SECS,
                String.valueOf(_addValueTimeOutSecs));
        }
        
        // Retrieve receipt settings.
        _printReceipts = true;
        String val = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_PRINT_RECEIPTS);
        if (StringUtils.isNotBlank(val)) {
            val = StringUtils.trimToEmpty(val).toUpperCase();
            // Only the first character counts: "yes" gives true and "x" gives false.
            _printReceipts = val.charAt(0) == 'Y';
        }
        // Rewrites any stored value that is not exactly "Y" or "N", for example normalising "yes"
        // to "Y".
        if (!(_printReceipts ? "Y" : "N").equals(val)) {
            // Save the default or changed value.
            getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_PRINT_RECEIPTS, _printReceipts ? "Y" : "N");
        }
                
        // Self registration specific settings (if enabled - which is false by default)        
        val = getDeviceAPI().getDeviceConfig(getDeviceId(),
                "ext-device.self-registration-enabled");
        // These self-registration keys only get defaults written when blank; this method reads no
        // further meaning from them.
        if (StringUtils.isBlank(val)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(),
                "ext-device.self-registration-enabled", "N");
        }
        val = getDeviceAPI().getDeviceConfig(getDeviceId(),
                "ext-device.self-registration-request-pin");
        if (StringUtils.isBlank(val)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(),
                "ext-device.self-registration-request-pin", "Y");
        }
        val = getDeviceAPI().getDeviceConfig(getDeviceId(),
                "ext-device.self-registration-allowed-card-regex");
        if (StringUtils.isBlank(val)) {
            getDeviceAPI().setDeviceConfig(getDeviceId(),
                "ext-device.self-registration-allowed-card-regex", ".*");
        }
        
        // Card dispenser settings.
        
        // config is Y or N, and there must be a value. If not, set to default value.
        boolean gotVal = false; 
        val = this.getDeviceAPI().getDeviceConfig(
                this.getDeviceId(), CONFIG_CARD_DISPENSER_ENABLE);
        if (! StringUtils.isBlank(val)) {
            val = StringUtils.trimToEmpty(val).toUpperCase();
            _cardDispenserEnable = val.charAt(0) == 'Y';
            // A value not starting with Y or N yields false and is rewritten as "N". A blank value
            // leaves the field unchanged.
            gotVal = (val.charAt(0) == 'Y') || (val.charAt(0) == 'N');
        }
        if ( ! gotVal ) {
            this.getDeviceAPI().setDeviceConfig(
                    this.getDeviceId(),
                    CONFIG_CARD_DISPENSER_ENABLE, 
                    _cardDispenserEnable ? "Y" : "N");                    
        }
    
        gotVal = false; 
        val = getDeviceAPI().getDeviceConfig(
                getDeviceId(), CONFIG_CARD_DISPENSER_CARD_COST);
        if (! StringUtils.isBlank(val)) {
            val = StringUtils.trimToEmpty(val);
            try {
                // On a parse failure the field keeps its previous value, 0.0 at first, and that
                // value is written back.
                _cardDispenserCardCost = Double.parseDouble(val);
                gotVal = true;
            } catch (NumberFormatException e) {
                logger.error("{} value '{}' is not a valid floating point number",
                        CONFIG_CARD_DISPENSER_CARD_COST, val);
            }
        }
        if ( ! gotVal ) {
            this.getDeviceAPI().setDeviceConfig(
                    this.getDeviceId(),
                    CONFIG_CARD_DISPENSER_CARD_COST, 
                    String.valueOf(_cardDispenserCardCost));                    
        }

        gotVal = false; 
        val = getDeviceAPI().getDeviceConfig(
                getDeviceId(), CONFIG_CARD_DISPENSER_MAX_ESCROW);
        if (! StringUtils.isBlank(val)) {
            val = StringUtils.trimToEmpty(val);
            try {
                // Zero or negative leaves the dispense maximum effectively unlimited.
                _cardDispenserMaxEscrow = Double.parseDouble(val);
                gotVal = true;
            } catch (NumberFormatException e) {
                logger.error("{} value '{}' is not a valid floating point number",
                        CONFIG_CARD_DISPENSER_MAX_ESCROW, val);
            }
        }
        if ( ! gotVal ) {
            this.getDeviceAPI().setDeviceConfig(
                    this.getDeviceId(),
                    CONFIG_CARD_DISPENSER_MAX_ESCROW, 
                    String.valueOf(_cardDispenserMaxEscrow));                    
        }
        
        loadMultiAccountSettings();
        
        // Display texts with their defaults.
        loadText(TEXT_ENTER_CASH, "    Add cash now    ");
        loadText(TEXT_SESSION_ACTIVE, "   Press * to end   ");
        
        loadText(TEXT_CANCEL_CARD_DISPENSE, "Press C/CE to cancel.");
    }

    /**
     * Loads the multi-account settings and connects to the remote server.
     * Multi-account stays disabled unless all settings are present.
     */
	private void loadMultiAccountSettings() {
        
        // Reset on every reload. If any of the four settings is blank, multi-account stays off,
        // but descriptions read before that point remain in their fields.
        _multiAccountEnabled = false; 
        
        String value = getDeviceAPI().getDeviceConfig(getDeviceId(), 
                CONFIG_MULTI_ACCOUNT_LOCAL_DESC);
        if (StringUtils.isBlank(value))
        {
            logger.debug("No multi-account settings defined for {}", getDeviceName());
            return;
        }
        _multiAccountLocalDesc = StringUtils.trimToEmpty(value);
        
 
        value = getDeviceAPI().getDeviceConfig(getDeviceId(), 
                CONFIG_MULTI_ACCOUNT_REMOTE_DESC);
        if (StringUtils.isBlank(value))
        {
            logger.warn("Multi-account setting '{}' not set for {}",
                    CONFIG_MULTI_ACCOUNT_REMOTE_DESC, getDeviceName());
            return;
        }
        _multiAccountRemoteDesc = StringUtils.trimToEmpty(value);
        
        
        value = getDeviceAPI().getDeviceConfig(getDeviceId(), 
                CONFIG_MULTI_ACCOUNT_REMOTE_HOST);
        if (StringUtils.isBlank(value))
        {
            logger.warn("Multi-account setting '{}' not set for {}",
                    CONFIG_MULTI_ACCOUNT_REMOTE_HOST, getDeviceName());
            return;
        }
        _multiAccountRemoteHost = StringUtils.trimToEmpty(value);
        
        
        value = getDeviceAPI().getDeviceConfig(getDeviceId(), 
                CONFIG_MULTI_ACCOUNT_REMOTE_ACCESS_TOKEN);
        if (StringUtils.isBlank(value))
        {
            logger.warn("Multi-account setting '{}' not set for {}",
                    CONFIG_MULTI_ACCOUNT_REMOTE_ACCESS_TOKEN, getDeviceName());
            return;
        }
        _multiAccountRemoteAccessToken = StringUtils.trimToEmpty(value);
        
        // Enabled before the connection test, so an unreachable remote server at startup still
        // leaves the account menu active.
        _multiAccountEnabled = true;
        
        
        // Network timeouts for the remote server connection.
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(10000));
        // These are JVM-wide properties that apply to every connection made through the JDK's URL
        // handlers in this process, not just the remote proxy. Reads time out at 10 s and connects
        // at 5 s.
        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(5000));
        
        _multiAccountServerProxy = new ServerCommandProxy( 
                _multiAccountRemoteHost, 
                9191,
                _multiAccountRemoteAccessToken); 
        
        try {
            logger.debug("Testing connection to remote server: {}", _multiAccountRemoteHost);
            // The empty user name serves only as a connectivity probe; the result is ignored.
            _multiAccountServerProxy.isUserExists("");
        }
        catch(Throwable e)
        {
            getDeviceAPI().appLogWarn(getDeviceId(), "Error occurred testing connection to remote server:" + _multiAccountRemoteHost 
                    + " Error: " + e.getMessage());
            // not failing here, multi-account stays enabled.
            logger.warn("Error occurred testing connection to remote server for device: {} Error: {}",
                    getDeviceName(), e.getMessage(), e);
        }
        System.out.println("done");
	}

	/**
     * Device has been opened. Now configure device.
     * 
     * @throws IOException
     */
    private void configureDevice() throws IOException {
        configureDeviceBase();
        
        // The last argument sets the keypad mode to 0 here; changeKeypadMode repeats this call
        // with another mode, so the two must change together.
        _conn.setGlobalControl(30, 40, _printReceipts, 0);

        // Setup defaults receipt lines for the client.
        if ( _receiptLines != null ) {
            for (int i = 0; i < _receiptLines.length; i++) {
                _conn.setReceiptHeaderFooter(i, _receiptLines[i]);
            }            
        }
        
        // A 4-line display gets only the session text; other displays also get the dispense-cancel
        // text.
        if (_conn.getTerminalCapabilities().getDisplayLines() == 4)
        {
            // ok to use magic number, associated with 4 line only.
            _conn.setDisplayBufferedData(18, getText(TEXT_SESSION_ACTIVE));
        }
        else
        {
            _conn.setDisplayBufferedData(9, getText(TEXT_SESSION_ACTIVE));
            _conn.setDisplayBufferedData(19, getText(TEXT_CANCEL_CARD_DISPENSE));
        }
             
    }
    
    /*
     * Called at start of callback session where we might want to change the
     * keypad mode mid session.  
     */
    @Override
    protected void changeKeypadMode(int keyPadMode) throws IOException {
    	// Keep the first three arguments identical to configureDevice, so a mid-session keypad
    	// change alters nothing but the keypad mode.
    	_conn.setGlobalControl(30, 40, _printReceipts, keyPadMode);
    }

    @Override
    protected boolean isSelfRegistrationEnabled() {
        return getDeviceAPI().isInternalUserRegistrationEnabled(getDeviceId());
    }
    
    /**
     * See if there is incomplete transaction from the last session before the device went
     * off line. If there is an incomplete process, the cash amount is retrieved and recorded
     * to the user's Credit balance.
     * 
     * @throws IOException
     */
    private void handleIncompleteTransaction() throws IOException {
        // See if there is a partial or incomplete transaction from the last
        // add value transaction before the service stopped or had an error.
        // This method returns null when there is no incomplete transaction 
        // in progress.
        ValueLoaderTransactionDetails txnDetails = 
            getDeviceAPI().getIncompleteAddValueTransaction(getDeviceId());
        
        // Null is the normal case of no unfinished session.
        if (txnDetails == null) {
            // Nothing to do. Normal situation.
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Found incomplete add value transaction: {}", txnDetails);
        }
        VCACashAcceptorStatus status = _conn.getVCAStatus();
        
        VCCProtocol.CashAcceptorTerminationStatus termStatus = status.getTerminationStatus();
        // A session still open on the terminal cannot be settled, so this forces a reconnect and a
        // later re-check. After this point, only an uncorrupted status with escrow of at most
        // 4000000 units is credited; anything else is closed with 0.00.
        if (termStatus == VCCProtocol.CashAcceptorTerminationStatus.SessionStillActive) {
            throw new ExtAccountException(
                "Unexpected terminal state.  Device is still active.  Restarting.");
        }
        
        // Check data
        if ((termStatus != VCCProtocol.CashAcceptorTerminationStatus.CorruptData)
                && (status.getEscrowUnits() <= 4000000)) {

            // Complete the transaction
            completeAddValueTransaction(txnDetails, status);
        } else {
            // Log a warning message 
            logger.warn("Found invalid VCA escrow amount when processing incomplete copier transaction."
                    + " No copying will be logged. VCA Status: {} Add value txn: {}", status, txnDetails);
            // For diagnostic purposes, record a warning event.
            getDeviceAPI().appLogWarn(getDeviceId(), "Detected invalid VCA escrow units ("
                    + status.getEscrowUnits() + ") when processing incomplete add value session. "
                    + "Termination status: "  + status.getTerminationStatus() + ". "
                    + "See server.log for details.");
            // Finalise the transaction, stopping repeat processing
            try {
                // Record a zero amount for this transaction.
                getDeviceAPI().completeValueLoaderTransaction(txnDetails.getTransactionId(), getDeviceId(), 0.00);
            } catch (Exception e) {
                // Failure to record the zero amount is logged only at debug level, and connection
                // setup carries on.
                logger.debug("Error cancelling add value transaction. {}", e.getMessage(), e);
            }
        }
        
    }
    
    private void completeAddValueTransaction(ValueLoaderTransactionDetails txnDetails, VCACashAcceptorStatus status) {
        // Uses the same start-balance rule as a live session, so a negative start credits the
        // whole escrow.
        double valueAdded = calculateValueAdded(status, txnDetails.getStartingBalance());
        // Do final record of the transaction with amount applied.
        getDeviceAPI().completeValueLoaderTransaction(txnDetails.getTransactionId(), getDeviceId(), valueAdded);        
    }

	/**
	 * Only the not-ready flag decides readiness; the empty and jam flags are used only to word the
	 * message.
	 */
	private static boolean isCardDispenserReady(VCADispenseCardStatus status) {
		if ( status.isDispenserNotReady() ) {
			return false;
		}
		return true;
	}
    
    /**
     * If card dispenser is configured and ready, return true. Else return false. 
	 * @throws IOException 
     * 
     * Note: as this may display/setDeviceErrorState, need to allow 
     * results to be shown before setting to idle.
     */
	private boolean isCardDispenserEnabledAndReady() throws IOException {
		if ( ! _cardDispenserEnable ) {
            logger.debug("card dispenser not configured");
			return false;
		}
        // The false argument queries without a reset; true is used only after a jam is seen.
        VCADispenseCardStatus status = _conn.getDispenserStatus(false);
        
        // re-query with reset following a jam.
        if ( status.isDispenserJam() ) {
            status = _conn.getDispenserStatus(true);
        }
        
        logger.debug("Card dispenser status={}", status);
        // A not-ready dispenser is reported in precedence order: empty, then jammed, then generic.
        if ( ! isCardDispenserReady(status) ) {
           final String errorString;
           if (status.isDispenserEmpty()) {
                errorString = "Card dispenser is empty";
           }
           else if ( status.isDispenserJam()) {
                errorString = "Card dispenser is jammed";
           }
           else {
              errorString = "Card dispenser is not ready";
           }
            getDeviceAPI().updateDeviceStatus(getDeviceId(), false, errorString);
            getDeviceAPI().setDeviceErrorState(getDeviceId(), errorString);
            getDeviceAPI().appLogError(getDeviceId(), errorString);
            // The long delay lets the message be read before the caller moves on to the login
            // prompt.
            displayImmediateWithLongDelay(errorString);
			return false;
		}
        
        getDeviceAPI().clearDeviceErrorState(getDeviceId());
		return true;
	}

    /**
     * Will return either after successful card dispense, after error, or after timeout. 
     * @throws IOException
     */
	void handleCardBuyAndDispense() throws IOException {
		// The price is converted to terminal price units, the same units as the escrow and
		// maximum.
		int cardPrice = _conn.convertCurrencyToPriceUnits(_cardDispenserCardCost);
	    VCADispenseCardResponse response; 
	    int maxEscrow = CARD_DISPENSER_MAX_ESCROW;
	    // A zero or negative configured maximum falls back to the effectively unlimited unit
	    // count.
	    if ( _cardDispenserMaxEscrow > 0 ) {
	    	maxEscrow = _conn.convertCurrencyToPriceUnits(_cardDispenserMaxEscrow);
	    }	    
        response = _conn.dispenseCardLong(
            'C',
            _addValueTimeOutSecs,
            cardPrice,
            maxEscrow);

        logger.debug("dispenseCardLong() response={}", response);

        // Timeout and keypad cancel return without setting an error state, because they are not
        // device faults.
        if ( response.getTerminationStatus() == VCCProtocol.CardDispenserTerminationStatus.TimeOut) {
            String msg = "No cash added in " + _addValueTimeOutSecs + " sec";
            getDeviceAPI().updateDeviceStatus(getDeviceId(), false, msg);
            displayImmediateWithLongDelay(msg);
            return;
        }

        // cancelled at the key pad.
        if ( response.getTerminationStatus() == VCCProtocol.CardDispenserTerminationStatus.KeyPadPressed) {
            String msg = "Canceled at key pad";
            getDeviceAPI().updateDeviceStatus(getDeviceId(), false, msg);
            displayImmediateWithLongDelay(msg);
            return;
        }
        
        if ( response.getTerminationStatus() != VCCProtocol.CardDispenserTerminationStatus.SuccessfulDispense) {
            
            // On a jam, attempt to clear it and retry the dispense.
            // If that fails, set error state and show on displays.
            VCADispenseCardStatus status = _conn.getDispenserStatus(false);
            if ( status.isDispenserJam() ) {
                logger.debug("handling dispenser jam");
                final String msg = "Attempting to clear dispenser jam";
                getDeviceAPI().updateDeviceStatus(getDeviceId(), false, msg);
                getDeviceAPI().setDeviceErrorState(getDeviceId(), msg);
                displayImmediateWithLongDelay(msg);

                // The reset query is followed by exactly one immediate dispense attempt; there is
                // no further retry.
                status = _conn.getDispenserStatus(true);
                logger.debug("getDispenserStatus(true) returned {}", status);
                
                response = _conn.dispenseCardImmediate(45);
                logger.debug("dispenseCardImmediate(true) returned {}", response);

            }
            // When no jam was seen, status is the pre-retry query and response is still the
            // original one.
            if ( response.getTerminationStatus() != VCCProtocol.CardDispenserTerminationStatus.SuccessfulDispense) {
                String msg = "Error dispensing card: ";
                // For example, "Error dispensing card: jammed," followed by the termination
                // status.
                if ( status.isDispenserJam()) msg+= "jammed,";
                if ( status.isDispenserEmpty()) msg+= "empty,";
                msg+= response.getTerminationStatus();
                getDeviceAPI().updateDeviceStatus(getDeviceId(), false, msg);
                getDeviceAPI().setDeviceErrorState(getDeviceId(), msg);
                getDeviceAPI().appLogError(getDeviceId(), msg);
                displayImmediateWithLongDelay(msg);
                return;
            }
        }
        
        String msg = "Card successfully dispensed costing " + getDeviceAPI().formatCost(_cardDispenserCardCost);
        // Remaining escrow is only reported here; this method credits it to no account.
        if ( response.getRemainingEscrow() > 0 ) {
            msg += ". Remaining escrow " + getDeviceAPI().formatCost(_conn.convertPriceUnitsToCurrency(response.getRemainingEscrow()));
        }
        logger.info(msg);
        getDeviceAPI().appLogInfo(getDeviceId(), msg);
        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Card dispensed");
	}

}
