/*
 * Runs a VCC Controller that gates a copier and a print release station for logged-in users.
 * readAndVerifyConfiguration validates device settings into volatile fields and writes defaults
 * back into the device config where items are blank. execute loops until a stop is requested: it
 * connects, checks the terminal type, pushes prices, vending and global settings, settles any
 * copier transaction left open, and then serves users. Copy sessions pick an account, open an
 * escrow transaction, enable the copier in debit or credit mode, and complete the charge from the
 * page counts and remaining escrow the controller reports. Any failure closes the connection and
 * retries after 15 seconds.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.account.ExtAccountException;
import biz.brarorex.pcng.ext.device.DevicePriceLineWithCost;
import biz.brarorex.pcng.ext.device.ExtDeviceException;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.EscrowTransactionDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.HeldPrintJob;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.ReleaseEventStatus;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.ControllerTerminationStatus;
import biz.brarorex.pcng.ext.device.vcc.VCCProtocol.KeypadMaskMode;
import biz.brarorex.pcng.ext.device.vcc.VCCTerminalCapabilities.TerminalType;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Interface to VCC Controller devices.
 */
public class VCCControllerExtDevice extends BaseVCCExtDevice {

    static final Log logger = LogFactory.getLog(VCCControllerExtDevice.class);

    /**
     * Keys into the per-device config store, read in readAndVerifyConfiguration; a blank item gets
     * its default written back under the same key.
     */
    private static final String CONFIG_VEND_PARAMS = "ext-device.vcc.vend-params";
    private static final String CONFIG_VEND_TIMING_1 = "ext-device.vcc.vend-timing.1";
    private static final String CONFIG_VEND_TIMING_2 = "ext-device.vcc.vend-timing.2";
    private static final String CONFIG_COPIER_WARMUP_SECS = "ext-device.vcc.copier-warmup-secs";
    private static final String CONFIG_COPIER_TIMEOUT_SECS = "ext-device.vcc.copier-timeout-secs";
    private static final String CONFIG_RELEASE_JOB_DESC_FORMAT = "ext-device.vcc.release-job-desc-format";
    private static final String CONFIG_ACCOUNT_CODE_KEYPAD_MODE = "ext-device.vcc.account-code-keypad-mode";

    /**
     * Keys for display texts registered through loadText with a default string; the defaults for
     * the select texts differ between touchscreen and keypad screens.
     */
    private static final String TEXT_SELECT_ACCOUNT = "select-account";
    private static final String TEXT_SELECT_ACCOUNT_PERSONAL = "select-account-personal";
    private static final String TEXT_SELECT_ACCOUNT_LIST = "select-account-list";
    private static final String TEXT_SELECT_ACCOUNT_CODE = "select-account-code";
    private static final String TEXT_SELECT_ACCOUNT_SEARCH = "select-account-search";
    private static final String TEXT_ENTER_CODE_PARENT = "enter-code-parent";
    private static final String TEXT_ENTER_CODE_SUB = "enter-code-sub";
    private static final String TEXT_CODE_PARENT = "code-parent";
    private static final String TEXT_CODE_SUB = "code-sub";

    /**
     * Price lines whose costs were last pushed to the controller. They start as the device-wide
     * lines and are replaced by per-user or per-account lines whenever those produce different
     * prices.
     */
    private volatile List<DevicePriceLineWithCost> _lineCosts;
    /**
     * Exactly three flags, passed in index order to setVendingInterfaceParameters; when null,
     * configureDevice sends no vending parameters.
     */
    private volatile boolean[] _vendingParams;
    /**
     * Four timing values, each 0 to 3000, for relay 1; when null, configureDevice sends no timing
     * for that relay.
     */
    private volatile int[] _relay1Timing;
    private volatile int[] _relay2Timing;
    /**
     * Seconds, forced to the defaults 40 and 60 whenever the parsed value is zero or negative.
     */
    private volatile int _copierWarmupSecs;
    private volatile int _copierTimeoutSecs;
    /**
     * Either blank, "DEFAULT" (use the built-in job label) or a template handled by
     * formatReleaseJobDescription.
     */
    private volatile String _releaseJobDescFormat = "";
    /**
     * Keypad mode applied while account codes are typed, kept within 0 to 3; a parsed value
     * outside that range falls back to 0.
     */
    private volatile int _accountCodeKeyPadMode = 0;

    /**
     * Must contain COPIER, RELEASE or both; handleUser uses it to decide whether to ask the user
     * for copy or print.
     */
    private volatile Set<ExtDeviceFunction> _functions;

    @Override
    protected void readAndVerifyConfiguration() {

        // Base settings are read first, so a base failure aborts before any item here is touched.
        readAndVerifyBaseConfiguration();

        String value;

        // Verify and / or set GLOBAL CONFIG ITEMS

        value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_COPIER_WARMUP_SECS);
        // Examples: "55" sets 55; "0" or "-5" parse but are raised to 40 below, while the config
        // keeps the entered text; "abc" throws; blank writes "40" to config and leaves the field
        // at its current value, which is 0 on a first read and so also becomes 40.
        if (StringUtils.isNotBlank(value)) {
            try {
                _copierWarmupSecs = Integer.parseInt(value);
            }
            catch (NumberFormatException nfe) {
                throw new ExtDeviceException("Invalid value for copier warmup seconds. " + "Value: " + value);
            }
        }
        else {
            // Set default config item value
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_COPIER_WARMUP_SECS, "40");
        }
        if (_copierWarmupSecs <= 0) {
            _copierWarmupSecs = 40;
        } // set to default

        // Verify FUNCTIONS
        _functions = getDeviceIntegrationAPI().getDeviceFunctions(getDeviceId());
        // Unlike the other items, functions have no default, so a device without them cannot
        // start.
        if (_functions == null) {
            throw new ExtDeviceException("Device functions are not set.");
        }
        if (!_functions.contains(ExtDeviceFunction.COPIER) && !_functions.contains(ExtDeviceFunction.RELEASE)) {
            throw new ExtDeviceException("Device function must be copier and/or release station.");
        }

        // Verify COPIER TIMEOUT
        value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_COPIER_TIMEOUT_SECS);
        if (StringUtils.isNotBlank(value)) {
            try {
                _copierTimeoutSecs = Integer.parseInt(value);
            }
            catch (NumberFormatException nfe) {
                throw new ExtDeviceException("Invalid value for copier timeout seconds. " + "Value: " + value);
            }
        }
        else {
            // Set default config item value
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_COPIER_TIMEOUT_SECS, "60");
        }
        // Same rule as the warmup: a zero or negative timeout becomes 60, and a blank item leaves
        // the field as it was before this check.
        if (_copierTimeoutSecs <= 0) {
            _copierTimeoutSecs = 60;
        } // set to default

        /*
         * .- Verify VENDING PARAMETERS
         */
        value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_VEND_PARAMS);
        // The value must yield exactly three tokens, each "0" or "1", mapping in order to the
        // three vending parameters; any other token throws rather than falling back to a default.
        if (StringUtils.isNotBlank(value)) {
            String invalidMsg = "Invalid value for vending parameters, expected 3 comma-separated values of 0 or 1. ";
            String[] splitValues = value.split("");
            if (splitValues.length != 3) {
                throw new ExtDeviceException(invalidMsg + "Got " + splitValues.length + " values.");
            }
            boolean[] vals = new boolean[splitValues.length];
            for (int i = 0; i < splitValues.length; i++) {
                if (splitValues[i].equals("0")) {
                    vals[i] = false;
                }
                else if (splitValues[i].equals("1")) {
                    vals[i] = true;
                }
                else {
                    throw new ExtDeviceException(invalidMsg + "Got value: " + splitValues[i]);
                }
            }
            _vendingParams = vals;
        }
        else {
            // A blank item is stored as "0,0,0" and all three flags are cleared.
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_VEND_PARAMS, "0,0,0");
            _vendingParams = new boolean[] { false, false, false };
        }

        // Verify PRICE LINES
        _lineCosts = getDeviceIntegrationAPI().getDevicePriceLinesWithCost(getDeviceId(), null, null);

        /*
         * .- Verify VEND TIMING 1
         */
        value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_VEND_TIMING_1);
        // parseVendingTimings returns null only for blank input and throws for bad input. On
        // blank, an empty string is written back and parsing "" again gives null, so the field
        // stays null and configureDevice sends no timing for relay 1.
        _relay1Timing = parseVendingTimings(value);
        if (_relay1Timing == null) {
            // Set default config item value
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_VEND_TIMING_1, "");
            _relay1Timing = parseVendingTimings("");
        }

        /*
         * .- Verify VEND TIMING 2
         */
        value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_VEND_TIMING_2);
        // Same handling as relay 1: on blank the field ends null and relay 2 timing is not sent.
        _relay2Timing = parseVendingTimings(value);
        if (_relay2Timing == null) {
            // Set default config item value
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_VEND_TIMING_2, "");
            _relay2Timing = parseVendingTimings("");
        }

        // Verify ACCOUNT CODE KEYPAD MODE
        value = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_ACCOUNT_CODE_KEYPAD_MODE);
        // Examples: "2" is kept; "7" becomes 0; "x" throws; blank writes "0" to config and leaves
        // the field at its current value.
        if (StringUtils.isNotBlank(value)) {
            try {
                _accountCodeKeyPadMode = Integer.parseInt(value);
                if (_accountCodeKeyPadMode < 0 || _accountCodeKeyPadMode > 3) {
                    _accountCodeKeyPadMode = 0;
                } // set to default
            }
            catch (NumberFormatException nfe) {
                throw new ExtDeviceException("Invalid value for account code keypad mode. Value: " + value);
            }
        }
        else {
            // Set default config item value
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_ACCOUNT_CODE_KEYPAD_MODE, "0");
        }

        // Verify RELEASE JOB DESCRIPTION FORMAT
        _releaseJobDescFormat = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), CONFIG_RELEASE_JOB_DESC_FORMAT);
        // A null or whitespace format is treated like a missing item, and "DEFAULT" is stored so
        // the config shows the mode in use.
        if (StringUtils.isBlank(_releaseJobDescFormat)) {
            // Set default config item value
            getDeviceIntegrationAPI().setDeviceConfig(getDeviceId(), CONFIG_RELEASE_JOB_DESC_FORMAT, "DEFAULT");
            _releaseJobDescFormat = "DEFAULT"; // set to default
        }

        // Keypad screens get defaults with explicit line breaks; touchscreen defaults are single
        // lines.
        if (isTouchscreen()) {
            // Verify TEXTS
            loadText(TEXT_SELECT_ACCOUNT, "Select account");
            loadText(TEXT_SELECT_ACCOUNT_PERSONAL, "My personal account");
            loadText(TEXT_SELECT_ACCOUNT_LIST, "Select account (Choose from list)");
            loadText(TEXT_SELECT_ACCOUNT_CODE, "Select account (Using pin/code)");
            loadText(TEXT_SELECT_ACCOUNT_SEARCH, "Search accounts");
        }
        else {
            // Verify TEXTS
            loadText(TEXT_SELECT_ACCOUNT, "Select account\n(Use %UP%%DOWN% to select)");
            loadText(TEXT_SELECT_ACCOUNT_PERSONAL, "My personal account");
            loadText(TEXT_SELECT_ACCOUNT_LIST, "Select account\n(Choose from list)");
            loadText(TEXT_SELECT_ACCOUNT_CODE, "Select account\n(Using pin/code)");
            loadText(TEXT_SELECT_ACCOUNT_SEARCH, "Search accounts");
        }

        // Verify other TEXTS
        loadText(TEXT_ENTER_CODE_PARENT, "Enter the account code");
        loadText(TEXT_ENTER_CODE_SUB, "Enter the sub-account code");
        loadText(TEXT_CODE_PARENT, "  * Account code *  ");
        loadText(TEXT_CODE_SUB, "* Sub-account code *");

    }

    /**
     * Returns null for blank input so the caller can apply a default; otherwise returns exactly
     * four values or throws ExtDeviceException.
     */
    private int[] parseVendingTimings(String value) {
        if (StringUtils.isNotBlank(value)) {
            String invalidMsg =
                    "Invalid value for vending timing, expected 4 comma-separated timing values between 0 "
                            + "and 3000 (increments of 5).";
            String[] splitValues = value.split("");
            if (splitValues.length != 4) {
                throw new ExtDeviceException(invalidMsg + "Got " + splitValues.length + " values.");
            }
            int[] vals = new int[splitValues.length];
            for (int i = 0; i < splitValues.length; i++) {
                try {
                    vals[i] = Integer.parseInt(splitValues[i]);
                }
                catch (NumberFormatException nfe) {
                    throw new ExtDeviceException(invalidMsg + " Invalid number: " + splitValues[i]);
                }
                // Inclusive bounds: 0 and 3000 are accepted, while -1 or 3001 throw.
                if (vals[i] < 0 || vals[i] > 3000) {
                    throw new ExtDeviceException(invalidMsg + " Number out of range: " + vals[i]);
                }
            }
            return vals;
        }
        return null;
    }

    /**
     * Each pass connects, verifies, configures, settles leftovers and serves users.
     * handleDeviceInternal returns only when a stop is requested; otherwise it ends by throwing.
     */
    @Override
    final protected void execute() {

        while (!isStopRequested()) {

            try {
                getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Trying to connect ...");

                createConnectionAndConnect();

                verifyConnectedDeviceType();

                // The error state is cleared only after the terminal type is confirmed, so a wrong
                // device keeps its error showing across retries.
                getDeviceIntegrationAPI().clearDeviceErrorState(getDeviceId());

                configureDevice();

                // Leftover escrow from a dropped session is settled before any new user can log
                // in.
                handleIncompleteTransaction();

                handleDeviceInternal();
            }
            catch (ExtDeviceStopRequestedException sre) {
                // expected
            }
            catch (Throwable ioe) {

                // Errors raised while shutting down are logged at debug level only, not recorded
                // as a device error.
                if (isStopRequested()) {
                    logger.debug("Error after stop requested: " + ioe.getMessage(), ioe);
                }
                else {
                    // A failure while reporting the error is logged and swallowed, so the retry
                    // loop survives an unreachable server.
                    try {
                        getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), ioe);
                        getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false,
                                "Error occurred, retrying to connect.");
                    }
                    catch (Exception e2) {
                        logger.error("Error updating device status. " + e2.getMessage(), e2);
                    }
                }
            }
            finally {
                // The connection is closed on every exit path, so each pass starts with a fresh
                // connection.
                closeAndCleanupConnection();
            }

            // The 15 second back-off is skipped when stopping, so shutdown is not delayed.
            if (!isStopRequested()) {
                // Sleep for 15 sec before re-looping
                sleep(1000 * 15);
            }
        }
    }

    protected void verifyConnectedDeviceType() {
        // Any terminal type other than VCCController is rejected before configuration is sent.
        if (_conn.getTerminalCapabilities().getTerminalType() != TerminalType.VCCController) {
            throw new ExtDeviceException("Unexpected terminal type: " + _conn.getTerminalCapabilities().getTerminalType()
                    + ". A VCC Controller is required");
        }
        // This checks the class's own isTouchscreen, which returns false here, so it throws only
        // where that method returns true and this one is not overridden.
        if (isTouchscreen()) {
            throw new ExtDeviceException("The connected device is a touch-screen VCC Controller. "
                    + "You must delete and re-add this as a 'VCC Controller (Touchscreen)' device.");
        }
    }

    /**
     * Charges or cancels an escrow transaction left open by an earlier session, using the page
     * counts the controller still holds.
     */
    private void handleIncompleteTransaction() throws IOException {
        //
        // Check to see if there is an incomplete copier transaction
        //
        EscrowTransactionDetails txnDetails = getDeviceIntegrationAPI().getIncompleteCopierTransaction(getDeviceId());
        if (txnDetails == null) {
            // No incomplete transaction
            return;
        }

        // The status is read from the newly opened connection, so the counts reflect whatever the
        // copier logged before the drop.
        VCCTerminalStatus status = _conn.getStatus();
        // While the copier is still active its counts are not final. Throwing sends execute into
        // its retry path, and the transaction stays open for the next attempt.
        if (status.getTerminationStatus() == ControllerTerminationStatus.CopierStillActive) {
            throw new ExtAccountException("Unexpected terminal state.  Copier is still active.  Restarting.");
        }
        int[] pageCounts = status.getPageCounts();

        // A single counter in either range cancels the whole escrow. The bounds are exclusive:
        // 13300 passes, while 13301 cancels.
        for (int i = 0; i < pageCounts.length; i++) {
            int pageCount = pageCounts[i];
            // Page counts in these ranges are treated as invalid copy meter readings;
            // the transaction is cancelled instead of being charged.
            if ((pageCount > 13300 && pageCount < 13400) || (pageCount > 13800 && pageCount < 13900)) {
                logger.warn("Found invalid VCC copy count when processing incomplete copier transaction. No copying will be logged. VCC Status: "
                        + status + " Copier txn: " + txnDetails);
                getDeviceIntegrationAPI().appLogWarn(
                        getDeviceId(),
                        "Detected invalid VCC page count (" + pageCount + ") when processing "
                                + "incomplete copier session. See server.log for details.");

                getDeviceIntegrationAPI().cancelEscrowTransaction(txnDetails.getEscrowTransactionId());
                return;
            }
        }
        // All counters passed, so the session is charged from the controller status exactly as
        // after a normal copy session.
        completeCopierTransaction(txnDetails, status);
    }

    private void configureDevice() throws IOException {

        // configureDeviceBase runs first, then prices, then the vending settings.
        configureDeviceBase();

        // Forced because the controller on a new connection may not hold the prices, even if the
        // cached array already matches.
        loadPageSetPricesIfRequired(_lineCosts, true);

        //
        // Configure VCC vending parameters
        //
        if (_vendingParams != null) {
            _conn.setVendingInterfaceParameters(_vendingParams[0], _vendingParams[1], _vendingParams[2]);
        }

        //
        // Configure VCC vending timing
        //
        if (_relay1Timing != null) {
            _conn.setVendingInterfaceTiming(1, _relay1Timing[0], _relay1Timing[1],
                    _relay1Timing[2], _relay1Timing[3]);
        }

        //
        // Configure VCC vending timing
        //
        if (_relay2Timing != null) {
            _conn.setVendingInterfaceTiming(2, _relay2Timing[0], _relay2Timing[1],
                    _relay2Timing[2], _relay2Timing[3]);
        }

        //
        // Global copier settings
        //
        _conn.setGlobalControl(30, _copierWarmupSecs, true, 0);
    }

    /**
     * Prices as last sent to the controller, in controller price units. It is null until the first
     * load, and it drives both change detection and checkIfAllLoadedCostsAreZero.
     */
    private volatile int[] _loadedPageSetPrices = null;

    /**
     * Sends page-set prices only when forced or when the converted prices differ from those last
     * sent. Example: loaded [5,10] and new [5,10] without force only logs; new [5,12] reloads and
     * updates both cached fields.
     */
    private void loadPageSetPricesIfRequired(List<DevicePriceLineWithCost> newLineCosts, boolean forceReload)
            throws IOException {

        // A null or empty list leaves the controller prices and both cached fields untouched.
        if (newLineCosts == null || newLineCosts.size() == 0) {
            return;
        }

        int[] newPrices = new int[newLineCosts.size()];
        for (int i = 0; i < newLineCosts.size(); i++) {
            // Array positions follow the order of the price lines, so a reordered list counts as a
            // change.
            newPrices[i] = _conn.convertCurrencyToPriceUnits(newLineCosts.get(i).getPageCost());
        }

        if (forceReload || _loadedPageSetPrices == null || !Arrays.equals(_loadedPageSetPrices, newPrices)) {
            _conn.loadPageSetPrice(newPrices);

            _lineCosts = newLineCosts; // Set member field for later comparison
            _loadedPageSetPrices = newPrices; // Set member field for later comparison
        }
        else {
            logger.debug("Page prices unchanged: " + Arrays.toString(_loadedPageSetPrices));
        }
    }

    /**
     * Keypad mode is part of the global control command, so it is changed by resending that
     * command with the current warmup time.
     */
    @Override
    protected final void changeKeypadMode(int keyPadMode) throws IOException {
        _conn.setGlobalControl(30, _copierWarmupSecs, true, keyPadMode);
    }

    @Override
    protected boolean isSelfRegistrationEnabled() {
        // Always false for VCC Controller
        return false;
    }

    /**
     * Serves one user session per pass until a stop is requested; exceptions propagate to execute,
     * which reconnects.
     */
    private void handleDeviceInternal() throws IOException {

        while (!isStopRequested()) {

            if (!isDeviceEnabled()) {
                getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Disabled by administrator.");
                // The message stays up for 5 seconds less than the network timeout; for example, a
                // 30 second timeout gives a 25000 ms delay. The loop then re-checks the enabled
                // flag.
                displayImmediateWithDelay("Disabled by the administrator", (_conn.getDeviceNetworkTimeoutSecs() - 5) * 1000);
                continue;
            }

            // In auto-login mode no credentials are asked for; any key except '\0' starts a
            // session as the configured user.
            String autoLoginUser = _authenticationOptions.getAutoLoginUserName();
            if (StringUtils.isNotBlank(autoLoginUser)) {
                getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false,
                        "Awaiting start of session (auto-login mode).");
                char key = waitForKeyPressToBegin();
                if (key != '\0') {
                    handleUser(autoLoginUser);
                }

                continue;
            }

            getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Awaiting user login.");

            // A blank result means no login, and the loop starts over.
            String userName = handleUserAuthentication();
            if (StringUtils.isNotBlank(userName)) {
                handleUser(userName);
            }
        }
    }

    protected boolean isTouchscreen() {
        return false;
    }

    /**
     * Username and password login takes precedence; otherwise ID-number and card login are offered
     * as the options allow. A successful login briefly shows the user name.
     */
    protected String handleUserAuthentication() throws IOException {
        String userName = null;

        if (_authenticationOptions.isAllowLoginByUsernamePassword()) {
            userName = retrieveCardOrUserAndAuthenticateUser(_authenticationOptions.isAllowLoginByCard(),
                    -1);
        }
        else {
            userName = retrieveCardOrIDNumberAndAuthenticateUser(_authenticationOptions.isAllowLoginById(),
                    _authenticationOptions.isAllowLoginByCard(), -1);
        }

        if (StringUtils.isNotBlank(userName)) {
            displayImmediateWithDelay("User: " + userName);
        }

        return userName;
    }


    /**
     * Waits up to 60 seconds; callers treat '\0' as no key pressed.
     */
    protected char waitForKeyPressToBegin() throws IOException {
        return _conn.waitForKeyPressImmediate("Press a key to begin", 60);
    }

    /**
     * Routes a logged-in user to the copier ('K') or the release station ('P'), asking only when
     * both functions exist and release-all-on-login is off.
     */
    private void handleUser(String userName) throws IOException {

        getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), true, "User '" + userName + "' has logged in.");

        boolean autoRelease = getDeviceIntegrationAPI().isReleaseAllOnLoginEnabled(getDeviceId());

        char mode;
        // Example: with both functions and release-all-on-login on, no menu appears and mode
        // becomes 'K', because COPIER is checked first in the else branch.
        if (_functions.contains(ExtDeviceFunction.COPIER) && _functions.contains(ExtDeviceFunction.RELEASE) && !autoRelease) {

            while (true) {
                mode = selectCopyOrPrint();

                if (mode == '\0') {
                    // Display timeout so log user out
                    return;
                }
                // 'C' ends the session; keys other than 'C', 'K', 'P' and '\0' show the menu
                // again.
                if (mode == 'C') {
                    return;
                }
                if (mode == 'K' || mode == 'P') {
                    break;
                }
            }
        }
        else {
            if (_functions.contains(ExtDeviceFunction.COPIER)) {
                mode = 'K';
            }
            else {
                mode = 'P';
            }
        }

        // Short pause before sending the next command to the VCC
        sleep(250);

        if (mode == 'K') {
            handleCopierForUser(userName);
        }
        else {
            handleReleaseStationForUser(userName);
        }
    }

    protected char selectCopyOrPrint() throws IOException {
        return _conn.waitForKeyPressImmediate("Choose COPY or PRINT", 60);
    }

    /**
     * Lets the user release held jobs one at a time or all together. It loops until no jobs
     * remain, the selection returns null, or the list lookup throws.
     */
    protected void handleReleaseStationForUser(String userName) throws IOException {

        while (true) {

            // The job list is re-read on every pass, so jobs already released drop out of the next
            // menu.
            List<HeldPrintJob> l = getDeviceIntegrationAPI().getHeldPrintJobs(getDeviceId(), userName, -1, -1);
            if (l.size() == 0) {
                displayImmediateWithLongDelay("No print jobs awaiting release");
                break;
            }

            List<String> jobLabels = new ArrayList<String>(l.size() + 1);
            List<Integer> jobIndexes = new ArrayList<Integer>(l.size() + 1);
            for (int i = 0; i < l.size(); i++) {
                HeldPrintJob job = l.get(i);

                // Menu values are positions in l, so the selected value indexes l directly.
                jobIndexes.add(Integer.valueOf(i));
                jobLabels.add((i + 1) + ". "
                        + formatReleaseJobDescription(job, job.getFormattedJobCost() + " - " + job.getDocumentName()));
            }

            boolean hasPrintAll = false;
            // The print-all entry appears only with two or more jobs. Example: with 3 jobs, values
            // 0 to 2 are jobs and value 3 (jobLabels.size() - 1) means print all.
            if (jobLabels.size() > 1) {
                jobIndexes.add(Integer.valueOf(jobIndexes.size()));
                jobLabels.add("Print all pending jobs");
                hasPrintAll = true;
            }

            double availableCredit = getDeviceIntegrationAPI().getAvailableCredit(getDeviceId(), userName, null);

            String prompt;
            // The balance is hidden in auto-login mode and when the available credit is negative.
            if (StringUtils.isBlank(_authenticationOptions.getAutoLoginUserName()) && availableCredit >= 0) {
                String userBalance = getDeviceIntegrationAPI().formatBalance(availableCredit);
                prompt = "Balance: " + userBalance + "\n";
            }
            else {
                prompt = "";
            }
            prompt += "";

            ListSelectionResponse<Integer> r = selectItemFromList(prompt, jobIndexes, jobLabels);
            // A null value means nothing was chosen, which ends the release loop.
            if (r.getSelectedValue() == null) {
                break;
            }

            int selected = r.getSelectedValue().intValue();

            if (hasPrintAll && selected == (jobLabels.size() - 1)) {
                // User selected print all pending jobs

                List<String> eventIdsToRelease = new ArrayList<String>();
                for (int i = 0; i < l.size(); i++) {
                    eventIdsToRelease.add(l.get(i).getJobEventId());
                }

                Pair<ReleaseEventStatus, Integer> rr =
                        getDeviceIntegrationAPI().releaseHeldPrintEvents(getDeviceId(), userName, eventIdsToRelease);
                // Only Success and NotEnoughCredit get their own messages; any other status shows
                // its enum name.
                switch (rr.get0()) {
                case Success:
                    displayImmediateWithDelay("Printing all jobs");
                    break;

                case NotEnoughCredit:
                    displayImmediateWithDelay("Not enough credit to print all jobs.");
                    break;

                default:
                    displayImmediateWithDelay("Unable to release jobs. Error: " + rr.get0().name());
                    break;
                }

                // Goes back to re-read the job list after the bulk release.
                continue;
            }

            // User selected a specific print job

            String eventIdToRelease = l.get(selected).getJobEventId();

            ReleaseEventStatus status = getDeviceIntegrationAPI().releaseHeldPrintEvent(getDeviceId(), userName,
                    eventIdToRelease);

            // Every status except NotEnoughCredit is reported as printing.
            if (status == ReleaseEventStatus.NotEnoughCredit) {
                displayImmediateWithDelay("Not enough credit to print job");
            }
            else {
                displayImmediateWithDelay("Printing selected print job");
            }
        }
    }

    /**
     * Picks the account to charge, by auto-charge, menu or the single enabled option, then enables
     * the copier for it.
     */
    private void handleCopierForUser(String userName) throws IOException {

        long startTime = System.currentTimeMillis();

        AccountSelectionOptions accountSelOptions = getDeviceIntegrationAPI().getUserAccountSelectionOptions(userName);
        if (accountSelOptions == null) {

            logger.warn("Unable to determine account selection options for user: " + userName);
            return;
        }

        // If the server call took over 10 seconds, a message is sent to the controller before
        // continuing.
        if (System.currentTimeMillis() - startTime > 10000) {
            // The account options took a while to retrieve, so send something
            // to the VCC to keep the connection alive

            logger.debug("Slow retrieval of account options. Display 'Please wait ...' to keep VCC connection alive");

            displayImmediateWithDelay("Please wait ...", 0);
        }

        // An auto-charge shared account skips every account prompt.
        if (accountSelOptions.getAutoChargeToSharedAccount() != null) {
            // User has a default auto charge account so just go ahead and enable the copier
            enableCopier(userName, accountSelOptions.getAutoChargeToSharedAccount());
        }
        else {

            // Menu keys; the order in which they are added below fixes the menu order.
            final int PERSONAL = 0, SHARED_FROM_LIST = 1, SHARED_WITH_PIN = 2, SHARED_SEARCH = 3;

            Integer selectedOption;
            if (accountSelOptions.getEnabledOptionsCount() > 1) {
                List<String> options = new ArrayList<String>(3);
                List<Integer> keys = new ArrayList<Integer>(3);

                if (accountSelOptions.isChargePersonal()) {
                    keys.add(PERSONAL);
                    options.add(getText(TEXT_SELECT_ACCOUNT_PERSONAL));
                }

                // Search is offered only alongside list selection, using the same permission.
                if (accountSelOptions.isChargeSharedAccountFromList()) {
                    keys.add(SHARED_FROM_LIST);
                    options.add(getText(TEXT_SELECT_ACCOUNT_LIST));

                    keys.add(SHARED_SEARCH);
                    options.add(getText(TEXT_SELECT_ACCOUNT_SEARCH));
                }

                if (accountSelOptions.isChargeSharedAccountWithCode()) {
                    keys.add(SHARED_WITH_PIN);
                    options.add(getText(TEXT_SELECT_ACCOUNT_CODE));
                }

                while (true) {
                    ListSelectionResponse<Integer> r = selectItemFromList(getText(TEXT_SELECT_ACCOUNT), keys, options);

                    // Any status other than Completed ends the session without enabling the
                    // copier; a completed response with no value asks again.
                    if (r.getStatus() != ListSelectionResponse.Status.Completed) {
                        // User timed out so log out of device without start copying
                        return;
                    }

                    selectedOption = r.getSelectedValue();
                    if (selectedOption != null) {
                        break;
                    }
                    displayImmediateWithDelay("Please select an account option");
                }
            }
            else {
                // With one or no enabled option, the choice falls through list, then code, then
                // personal, so personal is the fallback when no shared option is set.
                if (accountSelOptions.isChargeSharedAccountFromList()) {
                    selectedOption = SHARED_FROM_LIST;
                }
                else if (accountSelOptions.isChargeSharedAccountWithCode()) {
                    selectedOption = SHARED_WITH_PIN;
                }
                else {
                    selectedOption = PERSONAL;
                }
            }

            // selectedOption is non-null on every path that reaches here, so unboxing in the
            // switch cannot fail.
            switch (selectedOption) {
            case PERSONAL:
                handleCopierPersonalAccount(userName);
                break;
            case SHARED_FROM_LIST:
                handleCopierSharedAccountFromList(userName, null);
                break;
            case SHARED_WITH_PIN:
                handleCopierSharedAccountWithPin(userName);
                break;
            case SHARED_SEARCH:
                handleCopierSearchSharedAccount(userName);
                break;
            default:
                break;
            }
        }
    }

    private void handleCopierPersonalAccount(String userName) throws IOException {
        enableCopier(userName, null);
    }

    /**
     * Asks for an account code, and a sub-account code if needed, under the configured keypad
     * mode, then shows the account and enables the copier.
     */
    private void handleCopierSharedAccountWithPin(String userName) throws IOException {

        getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), true,
                "User '" + userName + "' logged in and selecting account with pin.");

        SharedAccount account =
                runWithKeypadMode(_accountCodeKeyPadMode, new RunnableWithResult<SharedAccount>() {

                    @Override
                    public SharedAccount run() throws IOException {

                        // Counts failed lookups across the loop; the third failure shows "Too many
                        // attempts." and returns null.
                        int retries = 0;

                        mainloop: while (true) {
                            VCCAccountNumber num;

                            num =
                                    retrieveAccountNumber(getText(TEXT_ENTER_CODE_PARENT), getText(TEXT_CODE_PARENT),
                                            true, KeypadMaskMode.NoMasking, false, 60);
                            // A timed-out or abandoned entry returns null at once without counting
                            // as a retry.
                            if (num == null) {
                                break mainloop;
                            }
                            String parentCode = num.getNumber();
                            SharedAccount parentAccount = getDeviceIntegrationAPI().getSharedAccountByCode(
                                    userName, parentCode, "");
                            String accountDisableMsg = "The selected account is disabled";
                            if (parentAccount != null) {

                                // A parent with sub-accounts needs a second code; entering "0"
                                // there selects the parent itself.
                                if (parentAccount.getSubAccountCount() > 0) { // has subaccounts

                                    num =
                                            retrieveAccountNumber(getText(TEXT_ENTER_CODE_SUB),
                                                    getText(TEXT_CODE_SUB), true, KeypadMaskMode.NoMasking, false,
                                                    60);
                                    if (num == null) {
                                        break mainloop;
                                    }
                                    String subCode = num.getNumber();

                                    SharedAccount subAccount =
                                            getDeviceIntegrationAPI().getSharedAccountByCode(userName, parentCode,
                                                    subCode);
                                    if (subAccount != null) {

                                        if (subAccount.isEnabled()) {
                                            return subAccount; // Valid sub account code
                                        }
                                        else {
                                            displayImmediateWithDelay(accountDisableMsg);
                                        }
                                    }
                                    else if (subCode.equals("0")) { // Allow entering code '0'
                                                                    // for parent account
                                        if (parentAccount.isEnabled()) {
                                            return parentAccount; // Valid parent code
                                        }
                                        else {
                                            displayImmediateWithDelay(accountDisableMsg);
                                        }
                                    }
                                }
                                else { // Has no subaccounts

                                    if (parentAccount.isEnabled()) {
                                        return parentAccount; // Valid parent code
                                    }
                                    else {
                                        displayImmediateWithDelay(accountDisableMsg);
                                    }

                                }

                            }
                            else {
                                // try as a full shared account code
                                SharedAccount subAccount = getDeviceIntegrationAPI().getSharedAccountByFullCode(userName, parentCode);
                                if (subAccount != null) {
                                    if (subAccount.isEnabled()) {
                                        return subAccount; // Valid full code
                                    }
                                    else {
                                        displayImmediateWithDelay(accountDisableMsg);
                                    }
                                }
                            }

                            // A disabled account also counts as a failed attempt, so its message
                            // is followed by "No account found. Try again." until the limit is
                            // hit.
                            retries++;
                            if (retries >= 3) {
                                displayImmediateWithLongDelay("Too many attempts.");
                                return null;
                            }
                            else {
                                displayImmediateWithDelay("No account found.\nTry again.");
                            }
                        }
                        return null;
                    }
                });

        if (account != null) {
            // The touchscreen subclass uses the longer label, and backslashes in the full name are
            // shown as '/'.
            String acctLabel = (this instanceof VCCTouchscreenControllerExtDevice ? "Account: " : "Acct: ");
            displayImmediateWithDelay(acctLabel + account.getAccountFullName().replace('\\', '/'));
            enableCopier(userName, account);
        }
    }

    /**
     * Lists enabled shared accounts, all of them or those matching searchText, and enables the
     * copier for the chosen one. Returns true only if the copier was enabled; returns false when
     * nothing can be listed or the user times out.
     */
    private boolean handleCopierSharedAccountFromList(String userName, String searchText) throws IOException {

        getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), true,
                "User '" + userName + "' logged in and selecting account from list.");

        // Retrieve the account list
        List<SharedAccount> accountsIn;
        if (searchText == null) {
            accountsIn = getDeviceIntegrationAPI().getUserSharedAccounts(userName, false, -1, -1);
        }
        else {
            boolean searchAndReturnParentsOnly = false;
            accountsIn =
                    getDeviceIntegrationAPI().searchUserSharedAccountsByName(userName, searchAndReturnParentsOnly,
                            searchText, false, -1, -1);
        }
        List<SharedAccount> enabledAccounts = new ArrayList<SharedAccount>(accountsIn.size());
        List<String> accountNames = new ArrayList<String>(accountsIn.size());
        // Disabled accounts are dropped, and names are added in step so each label lines up with
        // its account.
        for (SharedAccount account : accountsIn) {
            if (account.isEnabled()) {
                enabledAccounts.add(account);
                accountNames.add(formatSharedAccountName(account));
            }
        }
        if (enabledAccounts.size() == 0) {
            displayImmediateWithLongDelay("No accounts available to select");
            return false;
        }

        String prompt;
        if (isTouchscreen()) {
            prompt = getText(TEXT_SELECT_ACCOUNT);
        }
        else {
            // The keypad screen shows the list without a heading.
            prompt = ""; // no prompt on low res screen
        }

        while (true) {
            ListSelectionResponse<SharedAccount> r =
                    selectItemFromList(prompt, enabledAccounts, accountNames);
            // Returning false here makes handleCopierSearchSharedAccount ask for search text
            // again.
            if (r.getStatus() != ListSelectionResponse.Status.Completed) {
                // User timed out so log out of device without start copying
                return false;
            }
            SharedAccount selectedAccount = r.getSelectedValue();
            if (selectedAccount != null) {
                enableCopier(userName, selectedAccount);
                return true; // copier enabled for this account
            }

            displayImmediateWithDelay("Please select an account");
        }
    }

    /**
     * Repeats search-then-select until an account is chosen and the copier enabled, or the search
     * entry returns null.
     */
    private void handleCopierSearchSharedAccount(String userName) throws IOException {

        boolean displayedAccount;
        do {
            // Switch the keypad mode for search text entry
            changeKeypadMode(2);

            VCCAccountNumber searchTextAN =
                    retrieveAccountNumber("Enter search text", " *** Search text ***", true, KeypadMaskMode.NoMasking, false,
                            60);

            // Back to normal keypad mode
            changeKeypadMode(0);

            if (searchTextAN == null) {
                break;
            }
            String searchText = searchTextAN.getNumber();

            displayedAccount = handleCopierSharedAccountFromList(userName, searchText);
        }
        while (!displayedAccount);
    }

    /**
     * Example: parent "Sales" with sub "East" gives "Sales -\nEast"; a parent account gives just
     * "Sales".
     */
    protected String formatSharedAccountName(SharedAccount account) {
        if (account.isParentAccount()) {
            return account.getParentAccountName();
        }
        else {
            return account.getParentAccountName() + " -\n" + account.getSubAccountName();
        }
    }

    /**
     * Runs one copy session: it loads the prices that apply to this user and account, opens
     * escrow, enables the copier until the session ends, and completes the charge. A null
     * sharedAccount charges the personal account.
     */
    private void enableCopier(String userName, SharedAccount sharedAccount) throws IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Enable copier for user: " + userName
                    + (sharedAccount == null ? "" : "Shared Account: " + sharedAccount.getAccountFullName()));
        }

        // Prices can depend on user and account; they are sent only if they differ from those
        // already loaded.
        List<DevicePriceLineWithCost> priceLines =
                getDeviceIntegrationAPI().getDevicePriceLinesWithCost(getDeviceId(), userName, sharedAccount);
        loadPageSetPricesIfRequired(priceLines, false);

        Long sharedAccountId = null;
        if (sharedAccount != null) {
            sharedAccountId = sharedAccount.getAccountId();
        }

        // Update status BEFORE beginning escrow transaction
        String statusDesc =
                "Copier enabled for user: " + userName
                        + (sharedAccount == null ? "" : " Shared Account: " + sharedAccount.getAccountFullName());
        getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), true, statusDesc);

        EscrowTransactionDetails txnDetails =
                getDeviceIntegrationAPI().beginEscrowTransaction(getDeviceId(), userName, sharedAccountId);

        int escrowUnits = _conn.convertCurrencyToPriceUnits(txnDetails.getEscrowAmount());

        VCCCopierSessionResponse response;

        // A non-negative escrow runs a debit session limited to the escrowed units; a negative
        // escrow runs a credit session.
        if (txnDetails.getEscrowAmount() >= 0) {
            // +-------------------------------+
            // DEBIT MODE
            response = _conn.enableCopierInDebitMode('C', _copierTimeoutSecs, escrowUnits);

            // A power failure status while every loaded price is 0 or less is reported as a price
            // setup problem; the session is still completed below.
            if (response.getTerminationStatus() == ControllerTerminationStatus.PowerFailure
                    && checkIfAllLoadedCostsAreZero()) {

                // Power failure status while all loaded prices are zero: report missing copy prices
                displayImmediateWithLongDelay("Invalid config, no copy prices set");
            }
        }
        else {
            // +-------------------------------+
            // CREDIT MODE
            response = _conn.enableCopierInCreditMode('C', _copierTimeoutSecs, 0, 99999999);
        }

        boolean success = response.isSessionCompletedSuccessfully();
        VCCTerminalStatus status = response.getStatus();

        if (success) {

            // NoEscrowLeft means the session stopped because the escrowed credit ran out.
            switch (status.getTerminationStatus()) {

            case NoEscrowLeft:
                displayImmediateWithLongDelay("No credit remaining in account");
                break;

            default:
                displayImmediateWithLongDelay("Session complete");
            }

            completeCopierTransaction(txnDetails, status);
        }
        else {
            // The escrow transaction is left open. After execute reconnects,
            // handleIncompleteTransaction looks for it and settles it from the controller counts.
            throw new VCCProtocolException("Unexpected end of copier transaction. Reinitiating connection.");
        }
    }

    /**
     * Returns false when no prices were ever loaded. Example: [0,0] gives true, while [0,5] gives
     * false.
     */
    private boolean checkIfAllLoadedCostsAreZero() {
        if (_loadedPageSetPrices == null) {
            return false;
        }

        for (int i = 0; i < _loadedPageSetPrices.length; i++) {
            if (_loadedPageSetPrices[i] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Debit sessions are charged the escrow minus the units left. Example: escrow 10.00 with 7.50
     * remaining costs 2.50. Credit sessions pass a cost of -1. The page counts are passed through
     * in both cases.
     */
    private void completeCopierTransaction(EscrowTransactionDetails txnDetails, VCCTerminalStatus status) {

        int[] pageCounts = status.getPageCounts();

        double cost = 0.0;
        if (txnDetails.getEscrowAmount() >= 0) {
            double escrowRemaining = _conn.convertPriceUnitsToCurrency(status.getEscrowUnitsRemaining());
            cost = txnDetails.getEscrowAmount() - escrowRemaining;
            if (logger.isDebugEnabled()) {
                logger.debug("Calculate copy cost from remaining escrow. InitialEscrow: "
                        + txnDetails.getEscrowAmount() + " Remaining: " + escrowRemaining + " Cost: "
                        + cost);
            }
        }
        else {
            cost = -1;
        }

        getDeviceIntegrationAPI().completeCopierEscrowTransaction(txnDetails.getEscrowTransactionId(), cost, "", null, pageCounts);
    }

    /**
     * Builds a job label from the configured format, replacing each recognised key found by the
     * pattern with a job field. It falls back to defaultDescription when the format is blank,
     * "DEFAULT" or yields no match.
     */
    protected String formatReleaseJobDescription(HeldPrintJob job, String defaultDescription) {
        if (StringUtils.isBlank(_releaseJobDescFormat) || _releaseJobDescFormat.equals("DEFAULT")) {
            return defaultDescription;
        }

        Matcher m = Pattern.compile("").matcher(_releaseJobDescFormat);
        StringBuffer result = new StringBuffer();
        boolean foundReplacement = false;
        while (m.find()) {
            foundReplacement = true;
            // Keys are trimmed and lower-cased, so " DocName " matches "docname"; "user" and
            // "username" both map to the printing user.
            String key = m.group(1).trim().toLowerCase();
            String value = null;
            if (key.equals("docname")) {
                value = job.getDocumentName();
            }
            else if (key.equals("cost")) {
                value = job.getFormattedJobCost();
            }
            else if (key.equals("datetime")) {
                value = Formatter.formatStandardDateTime(job.getTime(), null);
            }
            else if (key.equals("time")) {
                value = Formatter.formatTime(job.getTime(), null);
            }
            else if (key.equals("pages")) {
                value = String.valueOf(job.getTotalPages());
            }
            else if (key.equals("user") || key.equals("username")) {
                value = job.getPrintedByUser();
            }
            else if (key.equals("printer")) {
                value = job.getPrinterName();
            }
            else if (key.equals("client")) {
                value = job.getClientMachine();
            }
            // Unknown keys, or fields that are null, are written back as the original group
            // wrapped in '%'.
            if (value == null) {
                value = "%" + m.group(1) + "%";
            }

            // Escape backslashes and dollar signs because the appendReplacement uses these to indicate a
            // group
            if (value.indexOf('\\') >= 0) {
                value = value.replaceAll("\\\\", "\\\\\\\\");
            }
            if (value.indexOf('$') >= 0) {
                value = value.replaceAll("\\$", "\\\\\\$");
            }

            m.appendReplacement(result, value);
        }
        // Text after the last match is kept, so literal text in the format survives around the
        // replacements.
        m.appendTail(result);

        if (!foundReplacement) return defaultDescription;

        return result.toString();
    }

}
