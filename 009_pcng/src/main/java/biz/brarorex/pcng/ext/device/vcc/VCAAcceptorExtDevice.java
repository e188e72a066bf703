/*
 * Runs a cash-acceptor value-loading terminal over a VCC connection. The outer loop connects,
 * confirms the terminal type, configures the device, settles any add-value transaction left
 * incomplete, and then serves sessions until a stop is requested, reconnecting 15 seconds after
 * any failure. Each session pass checks that the device is enabled and its bill and coin units are
 * healthy, may offer a card purchase, then authenticates a user and opens an add-value session.
 * The final escrow minus the starting balance is credited, either through the integration API's
 * value-loader transaction or to the user's account on a remote server. The settings that
 * readAndVerifyConfiguration stores in fields (receipt lines, timeout, card dispenser,
 * multi-account) are what configureDevice and the session methods read later.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.account.ExtAccountException;
import biz.brarorex.pcng.ext.device.ExtDeviceException;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.server.ServerCommandProxy;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.IdGenerator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Uses the connection field _conn and the authentication helpers from BaseVCCExtDevice, and
 * reports all state back through getDeviceIntegrationAPI().
 */
public class VCAAcceptorExtDevice extends BaseVCCExtDevice
{

    private static final Log logger = LogFactory.getLog(VCAAcceptorExtDevice.class);

    /**
     * Seconds the terminal waits for cash, also reused as the card-dispense timeout;
     * readAndVerifyConfiguration replaces any configured value below 5 with 60.
     */
    private int _addValueTimeOutSecs = 60;
    /**
     * Eleven header/footer strings indexed by device slot; blank config slots hold "@", and lines
     * containing %username% are rewritten per session without changing this array.
     */
    private String[] _receiptLines;
    /**
     * Passed as the third argument of every setGlobalControl call, both at configuration and on
     * keypad mode changes.
     */
    private boolean _printReceipts = true;
    /**
     * Sent with each session's receipt strings and written into the remote balance-adjustment
     * comment; falls back to the device name when not configured.
     */
    private String _machineNo = "";
    private boolean _cardDispenserEnable = false;
    /**
     * Card price in currency units, converted to terminal price units only when a dispense starts.
     */
    private double _cardDispenserCardCost = 0.00;
    /**
     * Zero or negative means no configured limit, so handleCardBuyAndDispense uses
     * CARD_DISPENSER_MAX_ESCROW instead.
     */
    private double _cardDispenserMaxEscrow = 0.00;
    /**
     * Set true only after all four multi-account settings are found non-blank; handleUser offers
     * the account choice only when this is set.
     */
    private boolean _multiAccountEnabled = false;
    private String _multiAccountLocalDesc = "";
    private String _multiAccountRemoteDesc = "";
    private String _multiAccountRemoteHost = "";
    private String _multiAccountRemoteAccessToken = "";
    /**
     * Created only when multi-account is enabled, so it is left unset whenever
     * _multiAccountEnabled is false.
     */
    private ServerCommandProxy _multiAccountServerProxy;
    /**
     * Supplies transaction ids for remote-account adds, which have no integration-API transaction
     * of their own to take an id from.
     */
    private IdGenerator _multiAccountRemoteTransIDGenerator = new IdGenerator("yyMMddHH\'R\'", 3);

    /**
     * Keys of display texts registered with defaults at the end of readAndVerifyConfiguration and
     * fetched with getText.
     */
    private static final String TEXT_SESSION_ACTIVE = "session-active";
    private static final String TEXT_ENTER_CASH = "enter-cash";
    private static final String TEXT_CANCEL_CARD_DISPENSE = "card-dispenser.cancel";

    private static final String CONFIG_MACHINE_NO = "ext-device.vcc.machine-no";
    private static final String CONFIG_TIMEOUT_SECS = "ext-device.vcc.add-value-timeout-secs";
    private static final String CONFIG_PRINT_RECEIPTS = "ext-device.vcc.print-receipts";
    /**
     * Completed with a zero-padded two-digit index, so slot 7 reads the key ending
     * "receipt-line.07".
     */
    private static final String CONFIG_RECEIPT_LINE_PREFIX = "ext-device.vcc.receipt-line.";
    private static final String CONFIG_MULTI_ACCOUNT_PREFIX = "ext-device.vcc.multi-account.";
    private static final String CONFIG_MULTI_ACCOUNT_LOCAL_DESC = "ext-device.vcc.multi-account.local.desc";
    private static final String CONFIG_MULTI_ACCOUNT_REMOTE_DESC = "ext-device.vcc.multi-account.remote.desc";
    private static final String CONFIG_MULTI_ACCOUNT_REMOTE_HOST = "ext-device.vcc.multi-account.remote.hostname";
    private static final String CONFIG_MULTI_ACCOUNT_REMOTE_ACCESS_TOKEN = "ext-device.vcc.multi-account.remote.access-token";
    private static final String CONFIG_CARD_DISPENSER_ENABLE = "ext-device.vcc.card-dispenser.enabled";
    private static final String CONFIG_CARD_DISPENSER_CARD_COST = "ext-device.vcc.card-dispenser.card-cost";
    private static final String CONFIG_CARD_DISPENSER_MAX_ESCROW = "ext-device.vcc.card-dispenser.max-escrow";

    /**
     * Price-unit cap passed to the dispenser when no positive max escrow is configured.
     */
    private static final int CARD_DISPENSER_MAX_ESCROW = 1000000000;

    @Override
    protected void execute()
    {
        // Each iteration is one connection lifetime: connect, configure, serve sessions, and on
        // any exit close the connection.
        while (!isStopRequested())
        {
            try
            {
                getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Trying to connect ...");

                createConnectionAndConnect();

                // Any other terminal type throws, so the catch below records the error state and
                // the loop retries after the sleep.
                if (_conn.getTerminalCapabilities().getTerminalType() != VCCTerminalCapabilities.TerminalType.VCCCashAcceptor)
                {
                    throw new ExtDeviceException("Unexpected terminal type: " + _conn.getTerminalCapabilities().getTerminalType() + ". A VCC Cash Acceptor is required");
                }

                // Clears an error left by a previous failed attempt now that a matching terminal
                // has answered.
                getDeviceIntegrationAPI().clearDeviceErrorState(getDeviceId());
                configureDevice();
                // Runs before any new login, so escrow from a session cut off by a disconnect is
                // settled before another user can start one.
                handleIncompleteTransaction();

                // Device loop here
                handleDeviceInternal();
            }
            catch (ExtDeviceStopRequestedException sre)
            {
                // Ignore this
            }
            catch (Throwable ioe)
            {
                // Failures raised while shutting down are logged only at debug level and do not
                // set the device error state.
                if (isStopRequested())
                {
                    logger.debug("Error after stop requested: " + ioe.getMessage(), ioe);
                }
                else
                {
                    // The inner catch keeps a failing status update from escaping execute, so the
                    // retry loop keeps running.
                    try
                    {
                        getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), ioe);
                        getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Error occurred, retrying to connect.");
                    }
                    catch (Exception e2)
                    {
                        logger.error("Error updating device status. " + e2.getMessage(), e2);
                    }
                }
            }
            finally
            {
                // Runs on every exit path, including a stop request, so the next iteration always
                // starts from a fresh connection.
                closeAndCleanupConnection();
            }

            // End device loop, sleep and start over again
            if (!isStopRequested())
            {
                // Fixed 15-second back-off before reconnecting, skipped when stopping so shutdown
                // isn't held up.
                sleep(15000);
            }
        }
    }

    /**
     * Loops until a stop is requested; any IOException or protocol exception propagates to
     * execute, which closes and reconnects.
     */
    private void handleDeviceInternal() throws IOException
    {
        while (!isStopRequested())
        {
            if (!isDeviceEnabled())
            {
                getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Disabled by administrator.");
                // Holds the message for the network timeout minus 5 seconds, e.g. a 30-second
                // timeout gives 25000 ms, then re-checks the enabled flag.
                displayImmediateWithDelay("Disabled by the administrator", (_conn.getDeviceNetworkTimeoutSecs() - 5) * 1000);
                continue;
            }

            // A peripheral fault skips this pass entirely; checkPeripheralStatus has already
            // displayed the fault and waited.
            if (!checkPeripheralStatus())
            {
                continue;
            }

            boolean addValueRequested;
            boolean cardDispenseRequested;
            // The menu is shown only when the dispenser is enabled and ready; otherwise the pass
            // goes straight to add value.
            if (isCardDispenserEnabledAndReady())
            {
                // Any key other than '1' or '2', including whatever is returned on the 60-second
                // timeout, leaves both flags false, so the loop simply starts over.
                char key = _conn.waitForKeyPressImmediate("Press 1 to add value\nPress 2 to buy card", 60);

                addValueRequested = key == '1';
                cardDispenseRequested = key == '2';
            }
            else
            {
                addValueRequested = true;
                cardDispenseRequested = false;
            }

            if (cardDispenseRequested)
            {
                handleCardBuyAndDispense();
            }

            if (addValueRequested)
            {
                getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Awaiting user login.");

                // A blank user name means no login completed, so nothing further happens this
                // pass.
                String userName = retrieveCardOrIDNumberAndAuthenticateUser(_authenticationOptions.isAllowLoginById(), _authenticationOptions.isAllowLoginByCard(), -1);
                if (StringUtils.isNotBlank(userName))
                {
                    displayImmediateWithDelay("User: " + userName);
                    handleUser(userName);
                }

            }
        }
    }

    /**
     * Returns false after reporting and displaying a fault, true after clearing any error state.
     */
    private boolean checkPeripheralStatus() throws IOException
    {
        VCAPeripheralStatus periphStatus = _conn.getVCAPeripheralStatus();

        String error = null;
        // Only the first fault found is reported, checked in the order bill failure, bill jam,
        // coin failure, coin jam.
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

        if (error != null)
        {
            getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Error occurred, retrying ...");
            getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), error);

            // We have an error -- display on device for the network timeout minus 5 secs
            displayImmediateWithDelay(error, (_conn.getDeviceNetworkTimeoutSecs() - 5) * 1000);

            // Don't bother checking for user login
            return false;
        }
        else
        {
            // Clearing here lets a peripheral error recorded on an earlier pass disappear once the
            // hardware recovers.
            getDeviceIntegrationAPI().clearDeviceErrorState(getDeviceId());
            return true;
        }
    }

    private void handleUser(String userName) throws IOException
    {
        // This is the only status update in the class that passes true as the second argument.
        getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), true, "User '" + userName + "' has logged in.");

        if (logger.isDebugEnabled())
        {
            logger.debug("Enable add value station for user: " + userName);
        }

        if (_multiAccountEnabled)
        {
            // Null means cancelled or remote unusable, false means the local account, and true
            // means the remote server's account.
            final Boolean useRemoteAccount = askUserWhichAccountToAddValueTo(userName);
            if (useRemoteAccount == null)
            {
                // User cancelled or the remote account is unavailable
                return;
            }
            if (useRemoteAccount != null && useRemoteAccount)
            {
                // The remote path returns without beginning a local value-loader transaction, so
                // nothing is left for handleIncompleteTransaction.
                handleAddValueToRemoteAccount(userName);
                return;
            }
        }

        // Begin the value loader transaction for the user
        final ExtDeviceIntegrationAPI.ValueLoaderTransactionDetails txnDetails = getDeviceIntegrationAPI().beginValueLoaderTransaction(getDeviceId(), userName);
        // A blank transaction id is treated as failure and throws, forcing execute to reconnect.
        if (StringUtils.isNotBlank(txnDetails.getTransactionId()))
        {
            // Enable add value mode
            VCAAddValueResponse response = enableAddValueMode(userName, txnDetails.getStartingBalance(), txnDetails.getTransactionId());
            // Otherwise the begun transaction is not completed here; after reconnecting,
            // handleIncompleteTransaction looks for an incomplete one.
            if (response.isSessionCompletedSuccessfully())
            {
                // Get the amount to add
                completeAddValueTransaction(txnDetails, response.getStatus());

                // Inactivating
                displayImmediateWithLongDelay("Session complete");
            }
            else
            {
                // Unexpected termination - stop the device, try reconnecting later
                throw new VCCProtocolException("Unexpected end of add-value transaction. Reinitiating connection.");
            }
        }
        else
        {
            throw new VCCProtocolException("Unexpected end of add value transaction. Reinitiating connection. Error: " + txnDetails.getErrorDescription());
        }
    }

    /**
     * Prepares receipts and display, then hands the session to the terminal; it returns the
     * terminal's response and completes no transaction itself.
     */
    private VCAAddValueResponse enableAddValueMode(String userName, double startBalance, String txnIdIn) throws IOException
    {

        // The receipt shows the last 12 characters of the transaction id, and StringUtils.right
        // keeps a shorter id whole.
        final String txnNo = StringUtils.right(txnIdIn, 12);
        // Twelve-hour clock with an AM/PM marker, formatted in the default locale.
        SimpleDateFormat tf = new SimpleDateFormat("hh:mm aa");

        // Setup audit trail header elements
        setupTransactionReceiptHeaders(userName);
        // Per-session receipt fields (transaction number, date, time, machine number) are sent
        // before the session starts.
        _conn.setReceiptStrings(txnNo, Formatter.formatStandardDate(new Date(), Locale.getDefault()), tf.format(new Date()), _machineNo);

        displayImmediateWithDelay(getText(TEXT_ENTER_CASH));

        // Enable add value (we're using the cash priority)
        int startBalanceUnits;
        // A negative balance is sent as zero, e.g. -2.50 becomes 0 units; calculateValueAdded
        // relies on this by crediting the whole escrow.
        if (startBalance < 0.0)
        {
            startBalanceUnits = 0;
        }
        else
        {
            startBalanceUnits = _conn.convertCurrencyToPriceUnits(startBalance);
        }

        VCAAddValueResponse response = _conn.enableAddValueMode('C', _addValueTimeOutSecs, startBalanceUnits);

        return response;
    }

    /**
     * Follows the local path but credits the remote server through the proxy, using a locally
     * generated id instead of an integration-API transaction.
     */
    private void handleAddValueToRemoteAccount(String userName) throws IOException
    {
        // get the starting balance
        String startingBalanceStr = _multiAccountServerProxy.getUserProperty(userName, "balance");
        // A null or non-numeric balance makes Double.parseDouble throw, which propagates to
        // execute before any cash is taken.
        double startingBalance = Double.parseDouble(startingBalanceStr);

        // This id appears on the receipt and in the remote adjustment comment, which links the
        // two.
        final String txnId = _multiAccountRemoteTransIDGenerator.nextId();

        // Enable add value mode
        VCAAddValueResponse response = enableAddValueMode(userName, startingBalance, txnId);
        if (response.isSessionCompletedSuccessfully())
        {
            // Only amounts above 0.0001 are sent, so a session where no cash was entered, or float
            // residue, makes no remote call.
            double valueAdded = calculateValueAdded(response.getStatus(), startingBalance);

            // Perform the add
            if (valueAdded > 0.0001)
            {
                logger.debug("Adding " + valueAdded + " to user '" + userName + "' on remote server: " + _multiAccountRemoteHost);
                // If the remote credit fails after cash was collected, the amount is logged as an
                // application error for manual crediting, shown on screen, and the method returns
                // normally without reconnecting.
                try
                {
                    // Now add the credit on the remote server
                    _multiAccountServerProxy.adjustUserAccountBalance(userName, valueAdded, "Value loader: " + _machineNo + ", Trans Id: " + txnId);
                }
                catch (Exception e)
                {
                    String valueAddedStr = getDeviceIntegrationAPI().formatCost(valueAdded);
                    logger.error("Error occurred adding " + valueAddedStr + " to user '" + userName + "' to '" + _multiAccountRemoteDesc + "' for value loader: " + getDeviceName() + ". " + " Error: " + e.getMessage(), e);
                    getDeviceIntegrationAPI().appLogError(getDeviceId(), "Error occurred adding " + valueAddedStr + " to user '" + userName + "' on server '" + _multiAccountRemoteHost + "'. " + valueAddedStr
                            + " was collected from the user and should be manually added to their '" + _multiAccountRemoteDesc + "' balance. Error: " + e.getMessage());
                    displayImmediateWithLongDelay("Unable to add credit" + "\n" + "Contact admin.");
                    return;
                }
            }
        }
        else
        {
            // Unexpected termination - stop the device, try reconnecting later
            throw new VCCProtocolException("Unexpected end of add-value transaction. Reinitiating connection.");
        }
    }

    /**
     * The terminal's escrow is the final balance it was started with plus the cash entered, so
     * subtracting the start gives the added value; e.g. start 5.00 and escrow 12.00 give 7.00,
     * while start -3.00 (sent as 0) and escrow 4.00 give 4.00.
     */
    private double calculateValueAdded(VCACashAcceptorStatus status, double startingBalance)
    {
        // Get the amount to add
        double finalValue = _conn.convertPriceUnitsToCurrency(status.getEscrowUnits());
        double valueAdded;

        // A negative starting balance was sent to the device as zero, so the whole escrow was added
        if (startingBalance < 0.0)
        {
            valueAdded = finalValue;
        }
        else
        {
            valueAdded = finalValue - startingBalance;
        }

        return valueAdded;
    }

    /**
     * Returns a tri-state Boolean: null to abandon the login, false for the local account, true
     * for the remote account after confirming the user exists there.
     */
    private Boolean askUserWhichAccountToAddValueTo(String userName) throws IOException
    {
        char key;

        do
        {
            key = _conn.waitForKeyPressImmediate("1. " + _multiAccountLocalDesc + "\n" + "2. " + _multiAccountRemoteDesc, 60);

            // Key 0 marks the timeout and 'C' or 'E' cancel; any other key besides '1' or '2'
            // repeats the prompt.
            if (key == 0 || key == 'C' || key == 'E')
            {
                // Timeout. User cancelled
                return null;
            }
        }
        while (key != '1' && key != '2');

        if (key == '1')
        {
            return false;
        }
        else
        {
            // Check if the user exists on the remote server
            // and continue
            boolean userExists = false;

            try
            {
                // A lookup failure is logged as a warning, shown on the display, and returns null,
                // so handleUser ends without opening a session.
                userExists = _multiAccountServerProxy.isUserExists(userName);
            }
            catch (Exception e)
            {
                String msg = "Unable to contact server '" + _multiAccountRemoteHost + "'. Error: " + e.getMessage();
                getDeviceIntegrationAPI().appLogWarn(getDeviceId(), msg);
                logger.warn(msg, e);
                displayImmediateWithLongDelay("Cannot connect to " + _multiAccountRemoteDesc + " server");
                return null;
            }

            // A missing remote user also returns null, so no cash is accepted for an account that
            // cannot be credited.
            if (!userExists)
            {
                String msg = "User '" + userName + "' does not exist on remote server '" + _multiAccountRemoteHost + "'.";
                logger.warn(msg);
                getDeviceIntegrationAPI().appLogWarn(getDeviceId(), msg);
                displayImmediateWithLongDelay("User not found for '" + _multiAccountRemoteDesc + "'");
                return null;
            }

            return true;
        }

    }

    /**
     * Re-sends only the lines containing the placeholder; other slots keep what configureDevice
     * sent on connect.
     */
    private void setupTransactionReceiptHeaders(String userName) throws IOException
    {
        for (int i = 0; i < _receiptLines.length; i++)
        {
            String line = _receiptLines[i];
            // The match ignores case by searching a lowercased copy, and only the first occurrence
            // is replaced, e.g. "User:      %username%" becomes "User:      user1".
            int index = line.toLowerCase().indexOf("%username%");
            if (index >= 0)
            {
                line = line.substring(0, index) + userName + line.substring(index + "%username%".length());
                _conn.setReceiptHeaderFooter(i, line);
            }
        }
    }

    /**
     * For each setting, a missing or invalid stored value is replaced with the effective default
     * and written back, so the stored config shows what the device uses.
     */
    @Override
    protected void readAndVerifyConfiguration()
    {
        readAndVerifyBaseConfiguration();

        String val = "";
        // Receipt slots are numbered 00 through 10.
        final int receiptLines = 11;
        _receiptLines = new String[receiptLines];
        boolean noLinesDefined = true;
        for (int i = 0; i < _receiptLines.length; i++)
        {
            val = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_RECEIPT_LINE_PREFIX + StringUtils.leftPad(String.valueOf(i), 2, '0'));
            if (StringUtils.isBlank(val))
            {
                // Blank slots become "@", which is stored and later sent to the device as is.
                val = "@";
            }
            else
            {
                noLinesDefined = false;
            }

            _receiptLines[i] = val;
        }

        // Only when all eleven slots are blank is the default user line put in slot 7 and every
        // slot written back; the written "@" values are non-blank, so later reads skip this.
        if (noLinesDefined)
        {
            _receiptLines[7] = "User:      %username%";

            for (int i = 0; i < _receiptLines.length; i++)
            {
                String l = _receiptLines[i];
                getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_RECEIPT_LINE_PREFIX + StringUtils.leftPad(String.valueOf(i), 2, '0'), l);
            }
        }

        _machineNo = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_MACHINE_NO);
        // A blank machine number becomes the device name, which is also persisted.
        if (StringUtils.isBlank(_machineNo))
        {
            // Substitute machine name for machine no
            _machineNo = getDeviceName();
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_MACHINE_NO, getDeviceName());
        }

        // Timeout secs
        _addValueTimeOutSecs = -1;
        // Starting from -1 lets a missing or unparsable value fall into the check below, e.g.
        // "abc" stays -1 and "3" is below 5, and both become 60 and are written back.
        try
        {
            val = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_TIMEOUT_SECS);
            if (StringUtils.isNotBlank(val))
            {
                _addValueTimeOutSecs = Integer.parseInt(val);
            }
        }
        catch (NumberFormatException nfe)
        {
        }
        if (_addValueTimeOutSecs < 5)
        {
            _addValueTimeOutSecs = 60;
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_TIMEOUT_SECS, String.valueOf(_addValueTimeOutSecs));
        }

        // Printing receipts
        _printReceipts = true;
        // Only the first character decides: "yes" is true, and "no" or "x" are false.
        val = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_PRINT_RECEIPTS);
        if (StringUtils.isNotBlank(val))
        {
            val = StringUtils.trimToEmpty(val).toUpperCase();
            _printReceipts = val.charAt(0) == 'Y';
        }
        // Writes the canonical single letter whenever the stored text differs, e.g. "yes" is
        // rewritten as "Y" and a blank value as "Y".
        if (!((_printReceipts ? "Y" : "N").equals(val)))
        {
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_PRINT_RECEIPTS, _printReceipts ? "Y" : "N");
        }

        // Self registration

        val = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "ext-device.self-registration-enabled");
        // The three self-registration keys only get defaults written when blank; their values are
        // not read into fields here.
        if (StringUtils.isBlank(val))
        {
            // Setup blank config setting
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), "ext-device.self-registration-enabled", "N");
        }

        val = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "ext-device.self-registration-request-pin");
        if (StringUtils.isBlank(val))
        {
            // Setup blank config setting
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), "ext-device.self-registration-request-pin", "Y");
        }

        val = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "ext-device.self-registration-allowed-card-regex");
        if (StringUtils.isBlank(val))
        {
            // The default pattern ".*" matches any card value.
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), "ext-device.self-registration-allowed-card-regex", ".*");
        }

        // Card dispenser settings
        boolean gotVal = false;
        // 'Y' enables and 'N' disables; any other first letter disables and is overwritten with
        // "N". A blank value keeps the field's current value and writes it back.
        val = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_CARD_DISPENSER_ENABLE);
        if (StringUtils.isNotBlank(val))
        {
            val = StringUtils.trimToEmpty(val).toUpperCase();
            _cardDispenserEnable = val.charAt(0) == 'Y';
            gotVal = val.charAt(0) == 'Y' || val.charAt(0) == 'N';
        }
        if (!gotVal)
        {
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_CARD_DISPENSER_ENABLE, _cardDispenserEnable ? "Y" : "N");
        }

        gotVal = false;
        // An unparsable cost is logged, the previous value is kept, and that value is written back
        // over the invalid text.
        val = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_CARD_DISPENSER_CARD_COST);
        if (StringUtils.isNotBlank(val))
        {
            val = StringUtils.trimToEmpty(val);
            try
            {
                _cardDispenserCardCost = Double.parseDouble(val);
                gotVal = true;
            }
            catch (NumberFormatException e)
            {
                logger.error(CONFIG_CARD_DISPENSER_CARD_COST + " value \'" + val + "\' is not a valid floating point number");
            }
        }
        if (!gotVal)
        {
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_CARD_DISPENSER_CARD_COST, String.valueOf(_cardDispenserCardCost));
        }

        gotVal = false;
        // Same parse-or-keep rule as the card cost; zero means unlimited in
        // handleCardBuyAndDispense.
        val = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_CARD_DISPENSER_MAX_ESCROW);
        if (StringUtils.isNotBlank(val))
        {
            val = StringUtils.trimToEmpty(val);
            try
            {
                _cardDispenserMaxEscrow = Double.parseDouble(val);
                gotVal = true;
            }
            catch (NumberFormatException e)
            {
                logger.error(CONFIG_CARD_DISPENSER_MAX_ESCROW + " value \'" + val + "\' is not a valid floating point number");
            }
        }
        if (!gotVal)
        {
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_CARD_DISPENSER_MAX_ESCROW, String.valueOf(_cardDispenserMaxEscrow));
        }

        loadMultiAccountSettings();

        loadText(TEXT_ENTER_CASH, "    Add cash now    ");
        loadText(TEXT_SESSION_ACTIVE, "   Press * to end   ");
        loadText(TEXT_CANCEL_CARD_DISPENSE, "Press C/CE to cancel.");
    }

    /**
     * Enables multi-account only when all four settings are non-blank; each missing one returns
     * early, leaving _multiAccountEnabled false even if earlier fields were filled.
     */
    private void loadMultiAccountSettings()
    {
        _multiAccountEnabled = false;
        String value;
        value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_MULTI_ACCOUNT_LOCAL_DESC);

        // A blank local description is the normal off switch and is logged only at debug level;
        // later missing settings are warned about.
        if (StringUtils.isBlank(value))
        {
            logger.debug("No multi-account settings defined for " + getDeviceName());
            return;
        }
        _multiAccountLocalDesc = StringUtils.trimToEmpty(value);

        // Get the remote description
        value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_MULTI_ACCOUNT_REMOTE_DESC);
        if (StringUtils.isBlank(value))
        {
            logger.warn("Multi-account setting '" + CONFIG_MULTI_ACCOUNT_REMOTE_DESC + "' not set for " + getDeviceName());
            return;
        }
        _multiAccountRemoteDesc = StringUtils.trimToEmpty(value);

        // Get the remote hostname
        value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_MULTI_ACCOUNT_REMOTE_HOST);
        if (StringUtils.isBlank(value))
        {
            logger.warn("Multi-account setting '" + CONFIG_MULTI_ACCOUNT_REMOTE_HOST + "' not set for " + getDeviceName());
            return;
        }
        _multiAccountRemoteHost = StringUtils.trimToEmpty(value);

        // Get the remote access token
        value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_MULTI_ACCOUNT_REMOTE_ACCESS_TOKEN);
        if (StringUtils.isBlank(value))
        {
            logger.warn("Multi-account setting '" + CONFIG_MULTI_ACCOUNT_REMOTE_ACCESS_TOKEN + "' not set for " + getDeviceName());
            return;
        }
        _multiAccountRemoteAccessToken = StringUtils.trimToEmpty(value);

        _multiAccountEnabled = true;

        // Set the network timeout system properties
        System.setProperty("sun.net.client.defaultReadTimeout",String.valueOf(10000));
        System.setProperty("sun.net.client.defaultConnectTimeout",String.valueOf(5000));

        // construct the multi-account script proxy
        _multiAccountServerProxy = new ServerCommandProxy(_multiAccountRemoteHost, 9191, _multiAccountRemoteAccessToken);

        // Try calling the exists method to configure
        try
        {
            logger.debug("Testing connection to remote server: " + _multiAccountRemoteHost);

            // A probe with an empty user name only tests connectivity; a failure is warned about
            // but leaves multi-account enabled, so errors are handled per session.
            _multiAccountServerProxy.isUserExists("");
        }
        catch (Throwable e)
        {
            getDeviceIntegrationAPI().appLogWarn(getDeviceId(), "Error occurred testing connection to remote server:" + _multiAccountRemoteHost + " Error: " + e.getMessage());
            logger.warn("Error occurred testing connection to remote server for device: " + getDeviceName() + " Error: " + e.getMessage(), e);
        }

        System.out.println("done");
    }

    /**
     * Runs once per connection after the terminal type check, pushing the stored settings to the
     * device.
     */
    private void configureDevice() throws IOException
    {
        configureDeviceBase();

        // Soft bill escrow
        _conn.setGlobalControl(30, 40, _printReceipts, 0);

        // Setup header/footer
        if (_receiptLines != null)
        {
            // All eleven lines are sent, including "@" slots and unreplaced placeholders;
            // setupTransactionReceiptHeaders overwrites placeholder lines at each session.
            for (int i = 0; i < _receiptLines.length; i++)
            {
                _conn.setReceiptHeaderFooter(i, _receiptLines[i]);
            }
        }

        // Four-line displays receive only the session text; other displays also receive the
        // card-dispense cancel text at a separate buffer position.
        if (_conn.getTerminalCapabilities().getDisplayLines() == 4)
        {
            _conn.setDisplayBufferedData(18, getText(TEXT_SESSION_ACTIVE));
        }
        else
        {
            _conn.setDisplayBufferedData(9, getText(TEXT_SESSION_ACTIVE));
            _conn.setDisplayBufferedData(19, getText(TEXT_CANCEL_CARD_DISPENSE));
        }
    }

    /**
     * Repeats the first three arguments used in configureDevice, so only the keypad mode differs
     * from the configured global control.
     */
    @Override
    protected void changeKeypadMode(int keyPadMode) throws IOException
    {
        // event flags
        _conn.setGlobalControl(30, 40, _printReceipts, keyPadMode);
    }

    /**
     * Answers from the integration API's internal registration flag, not from the
     * self-registration keys written in readAndVerifyConfiguration.
     */
    @Override
    protected boolean isSelfRegistrationEnabled()
    {
        return getDeviceIntegrationAPI().isInternalUserRegistrationEnabled(getDeviceId());
    }

    /**
     * Settles, once per connection, an add-value transaction that the integration API still
     * reports as incomplete, using the escrow the terminal kept.
     */
    private void handleIncompleteTransaction() throws IOException
    {
        // Check if there's a pending transaction
        final ExtDeviceIntegrationAPI.ValueLoaderTransactionDetails txnDetails = getDeviceIntegrationAPI().getIncompleteAddValueTransaction(getDeviceId());
        if (txnDetails == null)
        {
            // Nothing to do
            return;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Found incomplete add value transaction: " + txnDetails);
        }

        final VCACashAcceptorStatus status = _conn.getVCAStatus();
        final VCCProtocol.CashAcceptorTerminationStatus termStatus = status.getTerminationStatus();

        // A session still running here throws, so execute drops the connection and retries after
        // its back-off.
        if (termStatus == VCCProtocol.CashAcceptorTerminationStatus.SessionStillActive)
        {
            // Something's really strange, a session should not be active at this point
            throw new ExtAccountException("Unexpected terminal state.  Device is still active.  Restarting.");
        }

        // Corrupt data or escrow above 4000000 units cancels instead of crediting, e.g. 4000001
        // units cancels while 4000000 completes.
        if (termStatus != VCCProtocol.CashAcceptorTerminationStatus.CorruptData && status.getEscrowUnits() <= 4000000)
        {
            // Escrow value is acceptable, complete the transaction
            completeAddValueTransaction(txnDetails, status);
        }
        else
        {
            logger.warn("Found invalid VCA escrow amount when processing incomplete copier transaction. No copying will be logged. VCA Status: " + status + " Add value txn: " + txnDetails);

            getDeviceIntegrationAPI().appLogWarn(
                    getDeviceId(),
                    "Detected invalid VCA escrow units (" + status.getEscrowUnits() + ") when processing " + "incomplete add value session. Termination status: " + status.getTerminationStatus()
                            + ". See server.log for details.");

            // Cancel the transaction
            try
            {
                // Completing with 0.00 closes the transaction without crediting; a failure here is
                // only debug-logged, so the device still comes up.
                getDeviceIntegrationAPI().completeValueLoaderTransaction(txnDetails.getTransactionId(), getDeviceId(), 0.00);
            }
            catch (Exception e)
            {
                logger.debug("Error cancelling add value transaction. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Shared by live sessions and recovered ones; the starting balance comes from the transaction
     * details and the escrow from the terminal status.
     */
    private void completeAddValueTransaction(final ExtDeviceIntegrationAPI.ValueLoaderTransactionDetails txnDetails, final VCACashAcceptorStatus status)
    {
        // Get the amount to add
        final double valueAdded = calculateValueAdded(status, txnDetails.getStartingBalance());

        // Add amount to user's account
        getDeviceIntegrationAPI().completeValueLoaderTransaction(txnDetails.getTransactionId(), getDeviceId(), valueAdded);
    }

    /**
     * @param status
     *            card dispenser status
     * @return true if dispenser ready for action
     */
    private static boolean isCardDispenserReady(VCADispenseCardStatus status)
    {
        return !(status.isDispenserNotReady());
    }

    /**
     * @return true if card dispenser enabled and in a good state
     * @throws IOException
     */
    private boolean isCardDispenserEnabledAndReady() throws IOException
    {
        if (!_cardDispenserEnable)
        {
            logger.debug("card dispenser not configured");
            return false;
        }
        // Queries first with false, and repeats with true only on a jam, as the existing comment
        // says, before judging readiness.
        VCADispenseCardStatus status = _conn.getDispenserStatus(false);
        if (status.isDispenserJam())
        {
            // need to wake up dispenser to clear jam
            status = _conn.getDispenserStatus(true);
        }
        logger.debug("Card dispenser status=" + status);
        // A not-ready dispenser is reported to status, error state, app log and display on every
        // menu pass while it persists, and handleDeviceInternal then goes straight to add value.
        if (!isCardDispenserReady(status))
        {
            String errorString;
            if (status.isDispenserEmpty())
            {
                errorString = "Card dispenser is empty";
            }
            else if (status.isDispenserJam())
            {
                errorString = "Card dispenser is jammed";
            }
            else
            {
                errorString = "Card dispenser is not ready";
            }

            getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, errorString);
            getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), errorString);
            getDeviceIntegrationAPI().appLogError(getDeviceId(), errorString);
            displayImmediateWithLongDelay(errorString);
            return false;
        }
        // status is OK
        getDeviceIntegrationAPI().clearDeviceErrorState(getDeviceId());
        return true;
    }

    /**
     * asks user to pay and dispenses card.
     * 
     * @throws IOException
     */
    void handleCardBuyAndDispense() throws IOException
    {

        // Both amounts are converted to price units; e.g. a max escrow of 0 uses the 1000000000
        // cap.
        final int cardPrice = _conn.convertCurrencyToPriceUnits(_cardDispenserCardCost);
        final int maxEscrow = (_cardDispenserMaxEscrow > 0.0) ? _conn.convertCurrencyToPriceUnits(_cardDispenserMaxEscrow) : CARD_DISPENSER_MAX_ESCROW;
        // Uses the same 'C' argument and timeout as add value, passing the card price and the
        // escrow limit.
        VCADispenseCardResponse response = _conn.dispenseCardLong('C', _addValueTimeOutSecs, cardPrice, maxEscrow);
        logger.debug("dispenseCardLong() response=" + response);
        // A timeout or a keypad cancel returns after a status message, without setting the error
        // state.
        if (response.getTerminationStatus() == VCCProtocol.CardDispenserTerminationStatus.TimeOut)
        {
            String msg = "No cash added in " + _addValueTimeOutSecs + " sec";
            getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, msg);
            displayImmediateWithLongDelay(msg);
            return;
        }
        else if (response.getTerminationStatus() == VCCProtocol.CardDispenserTerminationStatus.KeyPadPressed)
        {
            String msg = "Canceled at key pad";
            getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, msg);
            displayImmediateWithLongDelay(msg);
            return;
        }
        else if (response.getTerminationStatus() != VCCProtocol.CardDispenserTerminationStatus.SuccessfulDispense)
        {
            // no card was dispensed
            VCADispenseCardStatus status = _conn.getDispenserStatus(false);
            // On a jam after a failed dispense, the dispenser is woken with a true status query
            // and one retry is made through dispenseCardImmediate with a 45-second argument.
            if (status.isDispenserJam())
            {
                logger.debug("handling dispenser jam");
                // Attempt to clear jam and try again
                String msg = "Attempting to clear dispenser jam";
                getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, msg);
                getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), msg);
                displayImmediateWithLongDelay(msg);
                status = _conn.getDispenserStatus(true);
                logger.debug("getDispenserStatus(true) returned " + status);
                // Wake up dispenser (if needed) and try again.
                response = _conn.dispenseCardImmediate(45); // 45 sec.
                logger.debug("dispenseCardImmediate(true) returned " + response);
            }
            // The failure message joins the jam and empty flags from the latest status with the
            // termination status, e.g. "Error dispensing card: jammed," followed by that status.
            if (response.getTerminationStatus() != VCCProtocol.CardDispenserTerminationStatus.SuccessfulDispense)
            {
                String msg = "Error dispensing card: ";
                if (status.isDispenserJam())
                {
                    msg += "jammed,";
                }
                if (status.isDispenserEmpty())
                {
                    msg += "empty,";
                }
                msg += response.getTerminationStatus();

                getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, msg);
                getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), msg);
                getDeviceIntegrationAPI().appLogError(getDeviceId(), msg);
                displayImmediateWithLongDelay(msg);
                return;
            }
        }
        // Card dispensed successfully
        String msg = "Card successfully dispensed costing " + getDeviceIntegrationAPI().formatCost(_cardDispenserCardCost);
        // Remaining escrow is in price units, converted to currency and added to the message only
        // when positive.
        if (response.getRemainingEscrow() > 0)
        {
            msg += ". Remaining escrow " + getDeviceIntegrationAPI().formatCost(_conn.convertPriceUnitsToCurrency(response.getRemainingEscrow()));
        }
        logger.info(msg);
        getDeviceIntegrationAPI().appLogInfo(getDeviceId(), msg);
        getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Card dispensed");
    }
}
