/*
 * Runs a VCC Controller as a copier terminal, a print release station or both, inside a reconnect
 * loop. execute connects, checks the terminal type, pushes vending, timing and price settings,
 * settles any copier session left open, and then serves users until a stop is requested.
 * readAndVerifyConfiguration has to run first, because it fills the volatile settings fields that
 * configureDevice and the session methods read. Each session authenticates the user and chooses
 * copy or print. It then either releases held jobs, or picks an account and opens an escrow
 * transaction that is completed from the page counts and escrow the terminal reports. Loaded page
 * prices are cached, so a user whose price lines convert to the same device units causes no
 * reload.
 */
package biz.brarorex.pcng.ext.device.vcc;

import biz.brarorex.pcng.ext.account.ExtAccountException;
import biz.brarorex.pcng.util.Formatter;

import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.DevicePriceLineWithCost;
import com.papercut.server.lang.ext.device.EscrowTransactionDetails;
import com.papercut.server.lang.ext.device.ExtDeviceException;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.ext.device.HeldPrintJob;
import com.papercut.server.lang.ext.device.JobReleaseResponse;
import com.papercut.server.lang.ext.device.JobReleaseStatus;
import com.papercut.server.lang.ext.device.SharedAccount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring context build a new instance on each lookup, so the per-device
 * state below is not shared between separately obtained instances.
 */
@Component
@Scope("prototype")
public class VCCControllerExtDevice extends BaseVCCExtDevice {

    private static final Logger logger = LoggerFactory.getLogger(VCCControllerExtDevice.class);
    /**
     * Device config keys. When any of these is blank, readAndVerifyConfiguration writes a default
     * value back to the device config.
     */
    private static final String CONFIG_VEND_PARAMS = "ext-device.vcc.vend-params";
    private static final String CONFIG_VEND_TIMING_1 = "ext-device.vcc.vend-timing.1";
    private static final String CONFIG_VEND_TIMING_2 = "ext-device.vcc.vend-timing.2";
    private static final String CONFIG_COPIER_WARMUP_SECS = "ext-device.vcc.copier-warmup-secs";
    private static final String CONFIG_COPIER_TIMEOUT_SECS = "ext-device.vcc.copier-timeout-secs";
    private static final String CONFIG_RELEASE_JOB_DESC_FORMAT = "ext-device.vcc.release-job-desc-format";
    private static final String CONFIG_ACCOUNT_CODE_KEYPAD_MODE = "ext-device.vcc.account-code-keypad-mode";

    /**
     * Keys for display texts registered through loadText in readAndVerifyConfiguration; the menus
     * and prompts below fetch them with getText.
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
     * Price lines read at configuration time. loadPageSetPricesIfRequired later replaces them with
     * whichever list it last loaded onto the terminal.
     */
    private volatile List<DevicePriceLineWithCost> _lineCosts;
    /**
     * Three flags passed in order to setVendingInterfaceParameters, parsed from a config string;
     * for example 1,0,1 becomes true,false,true.
     */
    private volatile boolean[] _vendingParams;
    /**
     * Four values, each in 0..3000, passed in order to setVendingInterfaceTiming for relay 1. Null
     * means configureDevice sends no timing for this relay.
     */
    private volatile int[] _relay1Timing;
    private volatile int[] _relay2Timing;
    private volatile int _copierWarmupSecs;
    private volatile int _copierTimeoutSecs;
    private volatile String _releaseJobDescFormat = "";
    /**
     * Keypad mode used while shared account codes are entered; readAndVerifyConfiguration keeps it
     * within 0..3.
     */
    private volatile int _accountCodeKeyPadMode;
    private volatile Set<ExtDeviceFunction> _functions;

    /**
     * Prices last sent to the terminal, one per price line, in device price units. They are
     * compared with freshly converted prices to skip redundant loads, and
     * checkIfAllLoadedCostsAreZero scans them.
     */
    private volatile int[] _loadedPageSetPrices;

    @Override
    public void readAndVerifyConfiguration() {
        // Throws ExtDeviceException if invalid.
        readAndVerifyBaseConfiguration();

        // Each numeric setting follows the same pattern. A blank value writes a default back to
        // the config, a non-number throws ExtDeviceException, and zero or a negative number falls
        // back to the default. On a blank value the field keeps what it held before; on the first
        // read that is 0, so the check below sets 40.
        String value = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_COPIER_WARMUP_SECS);
        if (StringUtils.isNotBlank(value)) {
            try {
                _copierWarmupSecs = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                throw new ExtDeviceException("Invalid value for copier warmup seconds. Value: " + value);
            }
        } else {
            // Initialize to 40 seconds.
            getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_COPIER_WARMUP_SECS, "40");
        }
        if (_copierWarmupSecs <= 0) {
            // Default to 40 seconds.
            _copierWarmupSecs = 40;
        }

        // The device must have at least one of the copier and release functions. handleUser later
        // uses the same set to decide whether to offer the COPY or PRINT choice.
        _functions = getDeviceAPI().getDeviceFunctions(getDeviceId());
        if (_functions == null) {
            throw new ExtDeviceException("Device functions are not set.");
        }
        if (!_functions.contains(ExtDeviceFunction.COPIER) && !_functions.contains(ExtDeviceFunction.RELEASE)) {
            throw new ExtDeviceException("Device function must be copier and/or release station.");
        }

        value = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_COPIER_TIMEOUT_SECS);
        if (StringUtils.isNotBlank(value)) {
            try {
                _copierTimeoutSecs = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                throw new ExtDeviceException("Invalid value for copier timeout seconds. Value: " + value);
            }
        } else {
            // Initialize to 60 seconds.
            getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_COPIER_TIMEOUT_SECS, "60");
        }
        if (_copierTimeoutSecs <= 0) {
            _copierTimeoutSecs = 60;
        }

        // Requires exactly three comma-separated tokens, each exactly 0 or 1. For example 1,0,1
        // passes, while 1, 0, 1 fails because the spaces make the tokens match neither case.
        value = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_VEND_PARAMS);
        if (StringUtils.isNotBlank(value)) {
            String invalidMsg = "Invalid value for vending parameters, expected " +
                    "3 comma-separated values of 0 or 1. ";

            String[] splitValues = value.split(",");
            if (splitValues.length != 3) {
                throw new ExtDeviceException(invalidMsg + "Got " + splitValues.length + " values.");
            }

            boolean[] vals = new boolean[splitValues.length];
            for (int i = 0; i < splitValues.length; i++) {
                switch (splitValues[i]) {
                    case "0":
                        vals[i] = false;
                        break;
                    case "1":
                        vals[i] = true;
                        break;
                    default:
                        throw new ExtDeviceException(invalidMsg + "Got value: " + splitValues[i]);
                }
            }

            // Assigned only after all three tokens pass, so a bad value throws and leaves the
            // earlier flags untouched.
            _vendingParams = vals;
        } else {
            getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_VEND_PARAMS, "0,0,0");
            _vendingParams = new boolean[]{false, false, false};
        }

        // Base price lines, with no user and no shared account. configureDevice loads these onto
        // the terminal on every connect.
        _lineCosts = getDeviceAPI().getDevicePriceLinesWithCost(getDeviceId(), null, null);

        // A blank timing parses to null. The empty string is then written back and parsed again,
        // which also gives null, so the relay timing stays unset and configureDevice skips it. A
        // malformed value throws from parseVendingTimings instead.
        value = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_VEND_TIMING_1);
        _relay1Timing = parseVendingTimings(value);
        if (_relay1Timing == null) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_VEND_TIMING_1, "");
            _relay1Timing = parseVendingTimings("");
        }

        value = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_VEND_TIMING_2);
        _relay2Timing = parseVendingTimings(value);
        if (_relay2Timing == null) {
            getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_VEND_TIMING_2, "");
            _relay2Timing = parseVendingTimings("");
        }

        // A number outside 0..3 is quietly replaced by 0 (for example 5 becomes 0), while a
        // non-number throws.
        value = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_ACCOUNT_CODE_KEYPAD_MODE);
        if (StringUtils.isNotBlank(value)) {
            try {
                _accountCodeKeyPadMode = Integer.parseInt(value);
                if (_accountCodeKeyPadMode < 0 || _accountCodeKeyPadMode > 3) {
                    _accountCodeKeyPadMode = 0;
                }
            } catch (NumberFormatException nfe) {
                throw new ExtDeviceException("Invalid value for account code keypad mode. Value: " + value);
            }
        } else {
            // Initialize.
            getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_ACCOUNT_CODE_KEYPAD_MODE, "0");
        }

        // The literal DEFAULT makes formatReleaseJobDescription return the built-in
        // cost-and-document-name label.
        _releaseJobDescFormat = getDeviceAPI().getDeviceConfig(getDeviceId(), CONFIG_RELEASE_JOB_DESC_FORMAT);
        if (StringUtils.isBlank(_releaseJobDescFormat)) {
            // Initialize.
            getDeviceAPI().setDeviceConfig(getDeviceId(), CONFIG_RELEASE_JOB_DESC_FORMAT, "DEFAULT");
            _releaseJobDescFormat = "DEFAULT";
        }

        // The non-touchscreen variants put the hint on a second display line and mention the up
        // and down keys; the remaining texts are the same for both kinds of terminal.
        if (isTouchscreen()) {
            loadText(TEXT_SELECT_ACCOUNT, "Select account");
            loadText(TEXT_SELECT_ACCOUNT_PERSONAL, "My personal account");
            loadText(TEXT_SELECT_ACCOUNT_LIST, "Select account (Choose from list)");
            loadText(TEXT_SELECT_ACCOUNT_CODE, "Select account (Using pin/code)");
            loadText(TEXT_SELECT_ACCOUNT_SEARCH, "Search accounts");
        } else {
            loadText(TEXT_SELECT_ACCOUNT, "Select account\n(Use %UP%%DOWN% to select)");
            loadText(TEXT_SELECT_ACCOUNT_PERSONAL, "My personal account");
            loadText(TEXT_SELECT_ACCOUNT_LIST, "Select account\n(Choose from list)");
            loadText(TEXT_SELECT_ACCOUNT_CODE, "Select account\n(Using pin/code)");
            loadText(TEXT_SELECT_ACCOUNT_SEARCH, "Search accounts");
        }
        loadText(TEXT_ENTER_CODE_PARENT, "Enter the account code");
        loadText(TEXT_ENTER_CODE_SUB, "Enter the sub-account code");
        loadText(TEXT_CODE_PARENT, "  * Account code *  ");
        loadText(TEXT_CODE_SUB, "* Sub-account code *");
    }

    /**
     * Parses four comma-separated integers, each within 0..3000, for example 100,250,0,3000.
     * Returns null for a blank value. Throws ExtDeviceException for a wrong count, a non-number,
     * or a value out of range such as 3005.
     */
    @Nullable
    private int[] parseVendingTimings(String value) {
        if (StringUtils.isNotBlank(value)) {
            String invalidMsg = "Invalid value for vending timing, expected "
                    + "4 comma-separated timing values between 0 and 3000 "
                    + "(increments of 5).";
            String[] splitValues = value.split(",");
            if (splitValues.length != 4) {
                throw new ExtDeviceException(invalidMsg + "Got " + splitValues.length + " values.");
            }

            int[] vals = new int[splitValues.length];
            for (int i = 0; i < splitValues.length; i++) {

                try {
                    vals[i] = Integer.parseInt(splitValues[i]);
                } catch (NumberFormatException nfe) {
                    throw new ExtDeviceException(invalidMsg + " Invalid number: " + splitValues[i]);
                }

                if (vals[i] < 0 || vals[i] > 3000) {
                    throw new ExtDeviceException(invalidMsg + " Number out of range: " + vals[i]);
                }
            }

            // Returned only when all four values pass, so a partly valid string never yields a
            // partial array.
            return vals;
        } else {
            return null;
        }
    }

    /**
     * Reconnect loop that runs until a stop is requested. Each pass connects, verifies the
     * terminal, clears the error state, configures the device, settles a copier transaction left
     * from an earlier connection, and then serves users. A failure is recorded as the device error
     * state, the connection is closed in finally on every pass, and the loop waits before the next
     * try.
     */
    @Override
    public final void execute() {
        while (!isStopRequested()) {
            try {

                getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Trying to connect ...");

                createConnectionAndConnect();
                verifyConnectedDeviceType();

                // Connected - Mark device status.
                getDeviceAPI().clearDeviceErrorState(getDeviceId());

                configureDevice();
                // Runs before any user is served, so a copier transaction left open by a dropped
                // connection is completed or cancelled before a new one can begin.
                handleIncompleteTransaction();
                handleDeviceInternal();
            } catch (ExtDeviceStopRequestedException ignored) {
            } catch (Throwable ioe) {

                // Any Throwable reaches this point, including the VCCProtocolException thrown when
                // a copier session ends unexpectedly. Errors raised after a stop request are only
                // logged at debug level.
                if (isStopRequested()) {
                    logger.debug("Error after stop requested: {}", ioe.getMessage(), ioe);
                } else {
                    try {
                        getDeviceAPI().setDeviceErrorState(getDeviceId(), ioe);
                        getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Error occurred, retrying to connect.");
                    } catch (Exception e2) {
                        logger.error("Error updating device status. {}", e2.getMessage(), e2);
                    }
                }
            } finally {
                closeAndCleanupConnection();
            }

            // Wait 15 seconds before retrying.
            // Note: Exception should mean disconnected.
            if (!isStopRequested()) {
                sleep(ERROR_RETRY_DELAY_SECS * 1000L);
            }
        }
    }

    /**
     * Rejects any terminal that does not report the VCC Controller type. It also rejects a
     * touchscreen controller, which has to be set up as the separate touchscreen device type.
     */
    protected void verifyConnectedDeviceType() {
        // Verify we connected to a VCCController.
        if (_conn.getTerminalCapabilities().getTerminalType() != VCCTerminalCapabilities.TerminalType.VCCController) {
            throw new ExtDeviceException("Unexpected terminal type: " + _conn.getTerminalCapabilities().getTerminalType() + ". A VCC Controller is required");
        }

        if (isTouchscreen()) {
            throw new ExtDeviceException("The connected device is a touch-screen VCC Controller. You must delete "
                    + "and re-add this as a 'VCC Controller (Touchscreen)' device.");
        }
    }

    /**
     * Settles a copier escrow transaction left incomplete for this device. A copier that is still
     * active throws, so execute drops the connection and retries. A page count strictly inside
     * 13300..13400 or 13800..13900 cancels the escrow instead of charging it: 13350 cancels, while
     * 13400 is charged. Otherwise the transaction is completed from the current terminal status,
     * as at a normal session end.
     */
    private void handleIncompleteTransaction() throws IOException {
        // Check for incomplete copier transactions on start for this device.
        EscrowTransactionDetails txnDetails = getDeviceAPI().getIncompleteCopierTransaction(getDeviceId());
        if (txnDetails == null) {
            return;
        }

        VCCTerminalStatus status = _conn.getStatus();
        if (status.getTerminationStatus() == VCCProtocol.ControllerTerminationStatus.CopierStillActive) {
            throw new ExtAccountException("Unexpected terminal state.  Copier is still active.  Restarting.");
        }

        // Check page counts aren't in the invalid ranges.
        for (int pageCount : status.getPageCounts()) {
            if ((pageCount > 13300 && pageCount < 13400)
                    || (pageCount > 13800 && pageCount < 13900)) {
                // Don't count this copy.
                logger.warn("Found invalid VCC copy count when processing incomplete copier transaction."
                                + " No copying will be logged. VCC Status: {} Copier txn: {}",
                        status, txnDetails);
                getDeviceAPI()
                        .appLogWarn(getDeviceId(), "Detected invalid VCC page count (" + pageCount
                                + ") when processing incomplete copier session." + " See server.log for details.");

                // Cancel escrow transaction.
                getDeviceAPI().cancelEscrowTransaction(txnDetails.getEscrowTransactionId());

                // Returns on the first count in range, so nothing is charged even if the other
                // counts are fine.
                return;
            }
        }

        // Not an invalid copy count. Complete as normal.
        completeCopierTransaction(txnDetails, status);
    }

    /**
     * Pushes the configured settings onto a fresh connection in this order: base settings, the
     * base prices, the vending flags, both relay timings, and finally the global control with
     * keypad mode 0.
     */
    private void configureDevice() throws IOException {
        configureDeviceBase();

        // Forced so the prices are sent on every new connection, even when the cached array
        // already matches them.
        loadPageSetPricesIfRequired(_lineCosts, true);

        if (_vendingParams != null) {
            _conn.setVendingInterfaceParameters(_vendingParams[0], _vendingParams[1], _vendingParams[2]);
        }

        if (_relay1Timing != null) {
            _conn.setVendingInterfaceTiming(1, _relay1Timing[0], _relay1Timing[1], _relay1Timing[2], _relay1Timing[3]);
        }
        if (_relay2Timing != null) {
            _conn.setVendingInterfaceTiming(2, _relay2Timing[0], _relay2Timing[1], _relay2Timing[2], _relay2Timing[3]);
        }

        // Setup warmup timer.
        // Keypad mode left as 0.
        _conn.setGlobalControl(30, _copierWarmupSecs, true, 0);
    }

    /**
     * Converts each line's page cost to device price units and loads the array onto the terminal
     * when forced, when nothing is cached, or when it differs from the cache. For example, costs
     * converting to [10,20] are not resent if [10,20] was loaded last. A null or empty list
     * returns without touching the terminal or the cache, so the earlier prices stay in effect.
     * _lineCosts and the cache change only after loadPageSetPrice returns.
     */
    private void loadPageSetPricesIfRequired(List<DevicePriceLineWithCost> newLineCosts,
                                             boolean forceReload)
    throws IOException {
        if (newLineCosts == null || newLineCosts.isEmpty()) {
            return;
        }
        
        int[] newPrices = new int[newLineCosts.size()];
        for (int i = 0; i < newLineCosts.size(); i++) {

            // Convert enabled cost to device format cost.
            newPrices[i] = _conn.convertCurrencyToPriceUnits(newLineCosts.get(i).getPageCost());
        }

        if (forceReload || _loadedPageSetPrices == null || !Arrays.equals(_loadedPageSetPrices, newPrices)) {
            // Load price.
            _conn.loadPageSetPrice(newPrices);
            _lineCosts = newLineCosts;
            _loadedPageSetPrices = newPrices;
        } else {
            logger.debug("Page prices unchanged: {}", Arrays.toString(_loadedPageSetPrices));
        }
    }

    /**
     * Reuses the warmup settings that configureDevice sends and varies only the keypad mode.
     * handleCopierSearchSharedAccount switches to 2 for text entry and back to 0 afterwards.
     */
    @Override
    protected final void changeKeypadMode(int keyPadMode) throws IOException {
        // Setup warmup timer, and change keypad mode.
        _conn.setGlobalControl(30, _copierWarmupSecs, true, keyPadMode);
    }

    @Override
    protected boolean isSelfRegistrationEnabled() {
        return false;
    }

    /**
     * Serves one user session per pass until a stop is requested. A disabled device shows a
     * message for five seconds less than the network timeout (25000 ms for a 30 second timeout)
     * and then checks again. With an auto-login user set, a key press starts a session for that
     * user; otherwise the user must authenticate, and a blank name starts nothing.
     */
    private void handleDeviceInternal() throws IOException {
        while (!isStopRequested()) {

            if (!isDeviceEnabled()) {
                getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Disabled by administrator.");
                displayImmediateWithDelay("Disabled by the administrator",
                        ((_conn.getDeviceNetworkTimeoutSecs() - 5) * 1000L)); // Wait slightly less than timeout.
                continue;
            }

            String autoLoginUser = _authenticationOptions.getAutoLoginUserName();
            if (StringUtils.isNotBlank(autoLoginUser)) {

                getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Awaiting start of session (auto-login mode).");
                char key = waitForKeyPressToBegin();
                // A zero key is treated as no key press, so the loop simply starts over.
                if (key != 0) {
                    handleUser(autoLoginUser);
                }
            } else {

                getDeviceAPI().updateDeviceStatus(getDeviceId(), false, "Awaiting user login.");
                String userName = handleUserAuthentication();

                if (StringUtils.isNotBlank(userName)) {
                    handleUser(userName);
                }
            }
        }
    }

    protected boolean isTouchscreen() {
        return false;
    }

    /**
     * Uses card or username/password entry when password login is allowed; otherwise it uses card
     * and/or ID number entry, as the options permit. A non-blank name is shown briefly before it
     * is returned.
     */
    @Nullable
    protected String handleUserAuthentication() throws IOException {
        String userName;
        if (_authenticationOptions.isAllowLoginByUsernamePassword()) {
            userName = retrieveCardOrUserAndAuthenticateUser(_authenticationOptions.isAllowLoginByCard(), -1);
        } else {
            userName = retrieveCardOrIDNumberAndAuthenticateUser(_authenticationOptions.isAllowLoginById(), _authenticationOptions.isAllowLoginByCard(), -1);
        }

        if (StringUtils.isNotBlank(userName)) {
            displayImmediateWithDelay("User: " + userName);
        }
        return userName;
    }

    protected char waitForKeyPressToBegin() throws IOException {
        return _conn.waitForKeyPressImmediate("Press a key to begin", KEYPRESS_TIMEOUT_SECS);
    }

    /**
     * Picks the copier or release path for a logged-in user. When the device has both functions
     * and release-all-on-login is off, K chooses copy and P chooses print, 0 or C ends the
     * session, and any other key asks again. Otherwise the mode is forced to K whenever the device
     * has the copier function, including when release-all-on-login is on for a device with both
     * functions, and to P if not.
     */
    private void handleUser(String userName) throws IOException {

        getDeviceAPI().updateDeviceStatus(getDeviceId(), true, "User '" + userName + "' has logged in.");

        char mode;

        boolean autoRelease = getDeviceAPI().isReleaseAllOnLoginEnabled(getDeviceId(), userName);

        // If user is authorized for both copier and release station offer the user a choice.
        if (_functions.contains(ExtDeviceFunction.COPIER) && _functions.contains(ExtDeviceFunction.RELEASE) && !autoRelease) {
            while (true) {
                mode = selectCopyOrPrint();
                if (mode == 0 || mode == 'C') {
                    // Cancelled or error occurred - return.
                    return;
                }

                // Leave loop if 'K' or 'P' pressed.
                if (mode == 'K' || mode == 'P') {
                    break;
                }
            }
        } else {
            // User choice is forced - user only has either copier or release.
            mode = (_functions.contains(ExtDeviceFunction.COPIER)) ? 'K' : 'P';
        }

        sleep(250L);

        if (mode == 'K') {
            handleCopierForUser(userName);
        } else {
            handleReleaseStationForUser(userName);
        }
    }

    protected char selectCopyOrPrint() throws IOException {
        return _conn.waitForKeyPressImmediate("Choose COPY or PRINT", KEYPRESS_TIMEOUT_SECS);
    }

    /**
     * Lists the user's held jobs and releases the chosen one, then repeats with a fresh job list
     * until it is empty or nothing is chosen. With more than one job, a final print-all entry is
     * added whose key equals the job count. For three jobs the keys are 0,1,2,3, and choosing 3
     * releases all three event IDs in one call.
     */
    protected void handleReleaseStationForUser(String userName) throws IOException {
        while (true) {
            List<HeldPrintJob> l = getDeviceAPI().getHeldPrintJobs(getDeviceId(), userName, -1, -1);

            // Also reached after the last pending job has been released, which ends release
            // handling.
            if (l.isEmpty()) {
                displayImmediateWithLongDelay("No print jobs awaiting release");
                return;
            }

            List<String> jobLabels = new ArrayList<>(l.size() + 1);
            List<Integer> jobIndexes = new ArrayList<>(l.size() + 1);

            for (int i = 0; i < l.size(); i++) {
                HeldPrintJob job = l.get(i);
                jobIndexes.add(i);
                jobLabels.add((i + 1) + ". " + formatReleaseJobDescription(job, job.getFormattedJobCost() + " - " + job.getDocumentName()));
            }
            boolean hasPrintAll = false;
            if (jobLabels.size() > 1) {
                jobIndexes.add(jobIndexes.size());
                jobLabels.add("Print all pending jobs");
                hasPrintAll = true;
            }
            String prompt;

            double availableCredit = getDeviceAPI().getAvailableCredit(getDeviceId(), userName, null);
            // The balance line appears only for users who logged in themselves and whose available
            // credit is zero or more.
            if (StringUtils.isBlank(_authenticationOptions.getAutoLoginUserName()) && availableCredit >= 0) {
                final String userBalance = getDeviceAPI().formatBalance(availableCredit, Locale.getDefault());
                prompt = "Balance: " + userBalance + "\n";
            } else {
                prompt = "";
            }
            prompt += "";

            ListSelectionResponse<Integer> r = selectItemFromList(prompt, jobIndexes, jobLabels);
            if (r.getSelectedValue() == null) {
                // Nothing selected.
                break;
            }

            int selected = r.getSelectedValue();
            // jobLabels.size() - 1 means print-all only when hasPrintAll is set; with a single job
            // it is 0, the job itself.
            if (hasPrintAll && (selected == (jobLabels.size() - 1))) {

                List<String> eventIdsToRelease = new ArrayList<>();
                for (HeldPrintJob job : l) {
                    eventIdsToRelease.add(job.getJobEventId());
                }
                JobReleaseResponse response = getDeviceAPI().releaseHeldPrintEvents(getDeviceId(), userName, eventIdsToRelease);
                switch (response.status) {
                    case SUCCESS:
                        displayImmediateWithDelay("Printing all jobs");
                        break;
                    case NO_CREDIT:
                        displayImmediateWithDelay("Not enough credit to print all jobs.");
                        break;
                    default:
                        displayImmediateWithDelay("Unable to release jobs. Error: " + response.status.name());
                        break;
                }
            } else {

                String eventIdToRelease = l.get(selected).getJobEventId();
                JobReleaseResponse response = getDeviceAPI().releaseHeldPrintEvent(getDeviceId(), userName, eventIdToRelease);
                // Every status other than NO_CREDIT, failures included, shows the printing
                // message.
                if (response.status == JobReleaseStatus.NO_CREDIT) {
                    displayImmediateWithDelay("Not enough credit to print job");
                } else {
                    // Assume success.
                    displayImmediateWithDelay("Printing selected print job");
                }
            }
        }
    }

    /**
     * Fetches the user's account selection options. If that took more than 10 seconds, it shows a
     * message at once so the terminal connection does not sit idle. When no options come back, the
     * session ends with only a log warning.
     */
    private void handleCopierForUser(String userName) throws IOException {
        final long startTime = System.currentTimeMillis();
        AccountSelectionOptions accountSelOptions = getDeviceAPI().getUserAccountSelectionOptions(userName, getDeviceId());
        if (accountSelOptions == null) {
            logger.warn("Unable to determine account selection options for user: {}", userName);
            return;
        }
        if (System.currentTimeMillis() - startTime > 10000) {
            // Display message to keep the connection alive.
            logger.debug("Slow retrieval of account options. Display 'Please wait ...' to keep VCC connection alive");
            displayImmediateWithDelay("Please wait ...", 0L);
        }

        if (accountSelOptions.isAccountSelectionRequired()) {
            handleAccountSelection(accountSelOptions, userName);
        } else {
            // No account selection required; use the auto-charged shared account, if any.
            enableCopier(userName, accountSelOptions.getAutoChargedSharedAccount());
        }
    }

    /**
     * Builds the account-type menu from the allowed options and runs the chosen path.
     * Shared-from-list adds two entries, list and search, but counts as one option. So when it is
     * the only option allowed, keys.getFirst() picks the plain list and the search entry is never
     * shown. With more options, leaving the menu or a failed selection ends the session.
     */
    private void handleAccountSelection(final AccountSelectionOptions accountSelOptions, String userName) throws IOException {
        final int PERSONAL = 0;
        final int SHARED_FROM_LIST = 1;
        final int SHARED_WITH_PIN = 2;
        final int SHARED_SEARCH = 3;

        Integer selectedOption = null;
        List<String> options;
        List<Integer> keys;

        int enabledOptionsCount = 0;
        options = new ArrayList<>(3);
        keys = new ArrayList<>(3);

        if (accountSelOptions.isPersonalAccountAllowed()) {
            keys.add(PERSONAL);
            options.add(getText(TEXT_SELECT_ACCOUNT_PERSONAL));
            enabledOptionsCount++;
        }

        if (accountSelOptions.isSharedAccountFromListAllowed()) {
            keys.add(SHARED_FROM_LIST);
            options.add(getText(TEXT_SELECT_ACCOUNT_LIST));
            // Add search shared accounts item next to the from list option.
            keys.add(SHARED_SEARCH);
            options.add(getText(TEXT_SELECT_ACCOUNT_SEARCH));
            enabledOptionsCount++;
        }

        if (accountSelOptions.isSharedAccountWithCodeAllowed()) {
            keys.add(SHARED_WITH_PIN);
            options.add(getText(TEXT_SELECT_ACCOUNT_CODE));
            enabledOptionsCount++;
        }

        // With exactly one option counted, no menu is shown; otherwise the menu is offered until a
        // value is chosen.
        if (enabledOptionsCount == 1) {
            // A single option is enabled.
            selectedOption = keys.getFirst();
        } else {
            while (selectedOption == null) {

                ListSelectionResponse<Integer> r = selectItemFromList(getText(TEXT_SELECT_ACCOUNT), keys, options);

                if (r.getStatus() != ListSelectionResponse.Status.Completed) {
                    // Either escaped from menu or exception occurred.
                    return;
                }

                // A completed selection that carries no value shows a hint, and the menu is
                // offered again.
                selectedOption = r.getSelectedValue();

                if (selectedOption == null) {
                    displayImmediateWithDelay("Please select an account option");
                }
            }
        }

        // selectedOption is non-null on both paths that reach here, so unboxing it for the switch
        // cannot throw.
        switch (selectedOption) {
            case PERSONAL:
                // Pass null as account for the personal account.
                enableCopier(userName, null);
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
        }
    }

    /**
     * Asks for a parent account code, and for a sub-account code when that account has
     * sub-accounts, using the configured keypad mode. A parent code that matches nothing is tried
     * again as a full account code. Each failed pass counts toward the limit of three, including
     * one that found only a disabled account. Cancelling either prompt returns null, and then the
     * copier is not enabled.
     */
    private void handleCopierSharedAccountWithPin(final String userName) throws IOException {
        getDeviceAPI()
                .updateDeviceStatus(getDeviceId(), true, "User '" + userName + "' logged in and selecting account with pin.");

        SharedAccount account = runWithKeypadMode(_accountCodeKeyPadMode, () -> {
            // Retrieve an account code
            int retries = 0;
            while (true) {
                VCCAccountNumber num;

                num = retrieveAccountNumber(getText(TEXT_ENTER_CODE_PARENT), getText(TEXT_CODE_PARENT), true, VCCProtocol.KeypadMaskMode.NoMasking, false, KEYPRESS_TIMEOUT_SECS);
                if (num == null) {
                    return null;
                }

                String parentCode = num.getNumber();

                SharedAccount parentAccount = getDeviceAPI().getSharedAccountByCode(getDeviceId(), userName, parentCode, "");
                String accountDisableMsg = "The selected account is disabled";

                if (parentAccount != null) {
                    if (parentAccount.getSubAccountCount() <= 0) {

                        // Only parent account for this account code exist.
                        if (parentAccount.isEnabled()) {
                            return parentAccount;
                        } else {
                            displayImmediateWithDelay(accountDisableMsg);
                        }
                    } else {

                        num = retrieveAccountNumber(getText(TEXT_ENTER_CODE_SUB), getText(TEXT_CODE_SUB), true, VCCProtocol.KeypadMaskMode.NoMasking, false,
                                KEYPRESS_TIMEOUT_SECS);
                        if (num == null) {
                            return null;
                        }

                        String subCode = num.getNumber();
                        SharedAccount subAccount = getDeviceAPI().getSharedAccountByCode(getDeviceId(), userName, parentCode, subCode);

                        if (subAccount != null) {
                            if (subAccount.isEnabled()) {
                                return subAccount;
                            } else {
                                displayImmediateWithDelay(accountDisableMsg);
                            }
                        } else {
                            // Only an exact 0 sub-code falls back to the parent in this branch; a
                            // sub-code such as 00 counts as a failed attempt.
                            if (subCode.equals("0")) {
                                // Sub-account code "0" selects the parent shared account.
                                if (parentAccount.isEnabled()) {
                                    return parentAccount;
                                } else {
                                    displayImmediateWithDelay(accountDisableMsg);
                                }
                            }
                        }
                    }
                } else {
                    // Try and match on full account code.
                    SharedAccount subAccount = getDeviceAPI().getSharedAccountByFullCode(getDeviceId(), userName, parentCode);
                    if (subAccount != null) {

                        if (subAccount.isEnabled()) {
                            return subAccount;
                        } else {
                            displayImmediateWithDelay(accountDisableMsg);
                        }
                    }
                }

                // For example, two unknown codes show the try-again message, and the third ends
                // entry with the too-many-attempts message.
                retries++;
                if (retries >= 3) {
                    displayImmediateWithLongDelay("Too many attempts.");
                    return null;
                } else {
                    displayImmediateWithDelay("No account found.\nTry again.");
                }
            }
        });

        if (account != null) {
            String acctLabel;
            // The touchscreen subclass gets the longer label. Backslashes in the full name are
            // shown as slashes, so Parent\Sub displays as Parent/Sub.
            if (this instanceof VCCTouchscreenControllerExtDevice) {
                acctLabel = "Account: ";
            } else {
                acctLabel = "Acct: ";
            }
            displayImmediateWithDelay(acctLabel + account.getAccountFullName().replace('\\', '/'));

            enableCopier(userName, account);
        }
    }

    /**
     * Shows the user's enabled shared accounts, either all of them or those whose names match
     * searchText, and enables the copier for the one chosen. Returns true only when the copier was
     * enabled. It returns false when no enabled account is found or the menu is left, which lets
     * the search caller ask for new text. Disabled accounts are dropped first, so the value and
     * name lists stay index-aligned.
     */
    private boolean handleCopierSharedAccountFromList(String userName, @Nullable String searchText) throws IOException {
        getDeviceAPI()
                .updateDeviceStatus(getDeviceId(), true, "User '" + userName + "' logged in and selecting account from list.");

        List<SharedAccount> accountsIn;
        if (searchText == null) {
            accountsIn = getDeviceAPI().getUserSharedAccounts(getDeviceId(), userName, false, -1, -1);
        } else {
            accountsIn = getDeviceAPI().searchUserSharedAccountsByName(getDeviceId(), userName, false, searchText, false, -1, -1);
        }

        // Only offer enabled accounts.
        final List<SharedAccount> enabledAccounts = new ArrayList<>(accountsIn.size());
        final List<String> accountNames = new ArrayList<>(accountsIn.size());
        for (SharedAccount account : accountsIn) {
            if (account.isEnabled()) {
                enabledAccounts.add(account);
                accountNames.add(formatSharedAccountName(account));
            }
        }

        if (enabledAccounts.isEmpty()) {
            displayImmediateWithLongDelay("No accounts available to select");
            return false;
        }
        String prompt;
        // Only the touchscreen variant shows a heading above the account list.
        if (isTouchscreen()) {
            prompt = getText(TEXT_SELECT_ACCOUNT);
        } else {
            prompt = "";
        }

        while (true) {
            ListSelectionResponse<SharedAccount> r = selectItemFromList(prompt, enabledAccounts, accountNames);

            if (r.getStatus() != ListSelectionResponse.Status.Completed) {
                // Either escaped from menu or communication exception occurred.
                return false;
            }

            SharedAccount selectedAccount = r.getSelectedValue();
            if (selectedAccount != null) {
                enableCopier(userName, selectedAccount);
                return true;
            } else {
                displayImmediateWithDelay("Please select an account");
            }
        }
    }

    /**
     * Reads free text in keypad mode 2 and restores mode 0 before any lookup. It asks again while
     * the search finds no enabled account or the list is left. Cancelling the text entry ends the
     * search.
     */
    private void handleCopierSearchSharedAccount(String userName) throws IOException {
        while (true) {
            // Search for alphabetical text.
            changeKeypadMode(2);

            VCCAccountNumber searchTextAN;
            searchTextAN = retrieveAccountNumber("Enter search text", " *** Search text ***", true, VCCProtocol.KeypadMaskMode.NoMasking, false, KEYPRESS_TIMEOUT_SECS);

            // Change keypad mode back to normal ASAP.
            changeKeypadMode(0);

            if (searchTextAN == null) {
                return;
            }

            final String searchText = searchTextAN.getNumber();

            if (handleCopierSharedAccountFromList(userName, searchText)) {
                return;
            }
        }
    }

    /**
     * Parent accounts show their own name. Sub-accounts show the parent name followed by a dash,
     * with the sub-account name on the next display line.
     */
    protected String formatSharedAccountName(SharedAccount account) {
        if (account.isParentAccount()) {
            return account.getParentAccountName();
        } else {
            return account.getParentAccountName() + " -\n" + account.getSubAccountName();
        }
    }

    /**
     * Loads the user's price lines, opens an escrow transaction and runs one copier session on the
     * terminal. A non-negative escrow amount runs debit mode with that amount converted to price
     * units, and a NoEscrowLeft ending reports that it was used up. A negative amount runs credit
     * mode. A successful session is completed through completeCopierTransaction; any other ending
     * throws, leaving the escrow open for handleIncompleteTransaction after reconnecting.
     */
    private void enableCopier(String userName, @Nullable SharedAccount sharedAccount) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Enable copier for user: {}{}", userName, (sharedAccount == null) ? ""
                    : "Shared Account: " + sharedAccount.getAccountFullName());
        }

        // Price lines for the user and the shared account, if any.
        List<DevicePriceLineWithCost> priceLines = getDeviceAPI().getDevicePriceLinesWithCost(getDeviceId(), userName, sharedAccount);
        // Not forced: prices are sent only when this user's lines convert to an array that differs
        // from the one already loaded.
        loadPageSetPricesIfRequired(priceLines, false);

        Long sharedAccountId = null;
        if (sharedAccount != null) {
            sharedAccountId = sharedAccount.getAccountId();
        }
        String statusDesc = "Copier enabled for user: " + userName + ((sharedAccount == null) ? ""
                : " Shared Account: " + sharedAccount.getAccountFullName());

        getDeviceAPI().updateDeviceStatus(getDeviceId(), true, statusDesc);
        EscrowTransactionDetails txnDetails = getDeviceAPI().beginEscrowTransaction(getDeviceId(), userName, sharedAccountId);

        VCCCopierSessionResponse response;
        // Converted before the mode is chosen, but only sent to the terminal in debit mode.
        final int escrowUnits = _conn.convertCurrencyToPriceUnits(txnDetails.getEscrowAmount());

        boolean success; // Session completed successfully.
        if (txnDetails.getEscrowAmount() >= 0) {
            // Use debit mode so that user only pays for the copies used.
            response = _conn.enableCopierInDebitMode('C',
                    _copierTimeoutSecs,
                    escrowUnits);

            if (response.getTerminationStatus() == VCCProtocol.ControllerTerminationStatus.PowerFailure) {

                // Power failure with all loaded prices at zero indicates a config fault.
                if (checkIfAllLoadedCostsAreZero()) {
                    displayImmediateWithLongDelay("Invalid config, no copy prices set");
                }
            }
        } else {
            // All copies will be logged and then charged afterwards.
            response = _conn.enableCopierInCreditMode('C',
                    _copierTimeoutSecs, 0, 99999999);
        }

        success = response.isSessionCompletedSuccessfully();
        VCCTerminalStatus status = response.getStatus();

        if (success) {
            switch (status.getTerminationStatus()) {
                case NoEscrowLeft:
                    displayImmediateWithLongDelay("No credit remaining in account");
                    break;
                default:
                    // Assume transaction completed successfully.
                    displayImmediateWithLongDelay("Session complete");
                    break;
            }

            // Completed before returning, so the escrow is not left open for the next reconnect to
            // find.
            completeCopierTransaction(txnDetails, status);
            return;
        }

        // Caught by execute, which records the error and reconnects, and on reconnect
        // handleIncompleteTransaction finds this escrow still open.
        throw new VCCProtocolException("Unexpected end of copier transaction. Reinitiating connection.");
    }

    /**
     * Checks currently loaded page set prices, and return true if all costs are zero. Returns false if no costs.
     *
     * @return True if currently loaded costs are all zero.
     */
    private boolean checkIfAllLoadedCostsAreZero() {
        if (_loadedPageSetPrices == null) {
            return false;
        }
        // Check all costs are zero.
        for (int price : _loadedPageSetPrices) {
            // Negative prices count as zero here; only a price above zero returns false.
            if (price > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports the session's page counts and cost against the escrow transaction. When the escrow
     * amount is non-negative, the cost is the starting escrow less the amount the terminal reports
     * as left; for example 5.00 minus 3.50 gives 1.50. With a negative escrow amount the cost is
     * sent as -1. Used both at the normal end of a session and for a transaction found incomplete
     * on reconnect.
     */
    private void completeCopierTransaction(EscrowTransactionDetails txnDetails,
                                           VCCTerminalStatus status) {
        int[] pageCounts = status.getPageCounts();

        double cost;
        if (txnDetails.getEscrowAmount() >= 0) {
            // Determine the cost from the escrow remaining.
            final double escrowRemaining = _conn.convertPriceUnitsToCurrency(status.getEscrowUnitsRemaining());
            // Calculate cost.
            cost = txnDetails.getEscrowAmount() - escrowRemaining;
            if (logger.isDebugEnabled()) {
                logger.debug("Calculate copy cost from remaining escrow. InitialEscrow:"
                                + " {} Remaining: {} Cost: {}", txnDetails.getEscrowAmount(),
                        escrowRemaining, cost);
            }

        } else {
            // No escrow to calculate the cost from.
            cost = -1;
        }

        // No image URL or PDL.
        getDeviceAPI()
                .completeCopierEscrowTransaction(txnDetails.getEscrowTransactionId(),
                        cost,
                        "",
                        null,
                        pageCounts);
    }

    /**
     * Builds a release-list label from the configured format by replacing each matched placeholder
     * with a job field. A blank or DEFAULT format, or a format with no match, returns the default
     * description.
     */
    String formatReleaseJobDescription(HeldPrintJob job, String defaultDescription) {
        if (StringUtils.isBlank(_releaseJobDescFormat) || _releaseJobDescFormat.equals("DEFAULT")) {
            return defaultDescription;
        }

        Pattern p = Pattern.compile("");
        final Matcher m = p.matcher(_releaseJobDescFormat);

        final StringBuilder result = new StringBuilder();
        boolean foundReplacement = false;
        while (m.find()) {

            foundReplacement = true;

            // Keys are trimmed and compared in lower case; user and username both give the
            // printing user, and an unknown key is written back between percent signs.
            String key = m.group(1).trim().toLowerCase();
            String value = switch (key) {
                case "docname" -> job.getDocumentName();
                case "cost" -> job.getFormattedJobCost();
                case "user", "username" -> job.getPrintedByUser();
                case "printer" -> job.getPrinterName();
                case "client" -> job.getClientMachine();
                case "pages" -> String.valueOf(job.getTotalPages());
                case "time" -> Formatter.formatTime(job.getTime(), null);
                case "datetime" -> Formatter.formatStandardDateTime(job.getTime(), null);
                default -> null;
            };
            if (value == null) {
                value = "%" + m.group(1) + "%";
            }

            // Escape \ before passing through appendReplacement.
            if (value.indexOf('\\') >= 0) {
                // appendReplacement treats backslash and dollar as special, so both are escaped
                // first. Backslashes are escaped before dollars, so the backslash added in front
                // of a dollar is not doubled again. A document name such as Q$1 would otherwise be
                // read as a group reference.
                value = value.replaceAll("\\\\", "\\\\\\\\");
            }
            // Escape $ before passing through appendReplacement.
            if (value.indexOf('$') >= 0) {
                value = value.replaceAll("\\$", "\\\\\\$");
            }

            m.appendReplacement(result, value);
        }
        // Adds the format text after the last match, so the literal parts of the format are kept.
        m.appendTail(result);

        if (!foundReplacement) {
            return defaultDescription;
        }
        return result.toString();
    }
}
