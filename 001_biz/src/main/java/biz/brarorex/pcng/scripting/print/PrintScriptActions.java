/*
 * Gives a print script the job, client, log, util and printer actions it can call while a print
 * job is being processed. Most job actions only record a request on the shared
 * ScriptWorkflowState, while setCost, changeDocumentName and changeUser also change the PrintEvent
 * so later script code sees the new values. Client messages, dialogs, emails and application log
 * entries go through the job state's performActionIfNotDone, keyed by a string built from their
 * contents. Dialogs throw PrintScriptContinuation while no client session or no answer is
 * available, so the script is continued later rather than blocking.
 */
package biz.brarorex.pcng.scripting.print;

import biz.brarorex.pcng.common.client.dialogrequest.ChoiceDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.ChoiceDialogResponse;
import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogResponse;
import biz.brarorex.pcng.common.client.dialogrequest.HTMLFormDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.HTMLFormDialogResponse;
import biz.brarorex.pcng.common.client.dialogrequest.MessageDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.MessageDialogResponse;
import biz.brarorex.pcng.common.client.dialogrequest.TextDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.TextDialogResponse;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventResponse;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.scripting.AbstractScriptActions;
import biz.brarorex.pcng.scripting.ScriptUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.AccountManagerImpl;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Lists;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.NativeObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actions available to print scripts.
 */
public class PrintScriptActions extends AbstractScriptActions {

    /**
     * Util actions for print scripts; sending an email is routed through the job state so the same
     * email is not repeated for the job.
     */
    public class PrintUtilWrapper extends AbstractScriptActions.UtilWrapper {

        @Override
        protected void sendEmail(final List<String> recipients, final String subject, final String body) {
            System.out.println(recipients);
            // The dedupe key is recipients, subject and body joined together, so two emails that
            // differ in any of them are both sent.
            _scriptState.getJobState().performActionIfNotDone(recipients + subject + body, () -> {
                super.sendEmail(recipients, subject, body);
            });
        }

        @Override
        public String toString() {
            return "PrintUtilActions";
        }

    }

    private static final Logger logger = LoggerFactory.getLogger(PrintScriptActions.class);

    private final PrintEvent _printEvent;
    /**
     * The same script workflow state handed to the superclass; every wrapper below writes its
     * requested actions into it.
     */
    private final ScriptWorkflowState _scriptState;
    /**
     * Job inputs: changeUser clears its cached user details, and redirect finds printers and
     * target costs through it.
     */
    private final PrintScriptInputs _scriptInputs;

    private final AccountManager _accountManager;
    private final UserAccountConfigManager _userAccountConfigManager;
    private final ClientManager _clientManager;
    private final RecentActivityLogManager _recentActivityLogManager;
    private final UserCoordinator _userCoordinator;

    /**
     * One wrapper of each kind per actions instance, handed out by the getters, so every script
     * call adds to the same shared state.
     */
    private final JobWrapper _job;
    private final ClientWrapper _client;
    private final PrintLogWrapper _log;
    private final PrintUtilWrapper _utils;
    private final PrinterWrapper _printer;

    public PrintScriptActions(
            PrintEvent printEvent,
            PrintWorkflowState state,
            PrintScriptInputs scriptInputs,
            UserManager userManager,
            AccountManager accountManager,
            UserAccountConfigManager userAccountConfigManager,
            ClientManager clientManager,
            RecentActivityLogManager recentActivityLogManager,
            ApplicationLogManager appLogManager,
            NotificationManager notificationManager,
            ConfigManager configManager,
            UserCoordinator userCoordinator)
    {
        // The superclass gets the script workflow state taken from the print workflow state, the
        // same object kept in _scriptState.
        super(state.getScriptWorkflowState(), appLogManager, userManager, configManager, notificationManager);

        _printEvent = printEvent;
        _scriptState = state.getScriptWorkflowState();
        _scriptInputs = scriptInputs;
        _accountManager = accountManager;
        _userAccountConfigManager = userAccountConfigManager;
        _clientManager = clientManager;
        _recentActivityLogManager = recentActivityLogManager;
        _userCoordinator = userCoordinator;

        // Wrappers are inner classes that read the fields above, so they are created after those
        // fields are set.
        _job = new JobWrapper();
        _client = new ClientWrapper();
        _log = new PrintLogWrapper();
        _utils = new PrintUtilWrapper();
        _printer = new PrinterWrapper();
    }

    public PrinterWrapper getPrinter() {
        return _printer;
    }

    // Defined in AbstractScriptActions but need to override to avoid returning the
    // AbstractScript one of these wrapper instances.
    @Override
    public PrintUtilWrapper getUtils() {
        return _utils;
    }

    /**
     * Same instance as getUtils, reachable from scripts under either name.
     */
    public PrintUtilWrapper getUtil() {
        return _utils;
    }

    /**
     * Job actions: each records a change to the job on the script state and, for cost, name and
     * user, on the print event as well.
     */
    public class JobWrapper {

        /**
         * Each call adds to the comment built up so far rather than replacing it.
         */
        public void addComment(String comment) {
            logger.debug("Adding job comment: {}", comment);

            // Append to any previously added comment.
            String currentAdd = _scriptState.getActionAddComment();

            // A blank current comment, including one of only spaces, is replaced outright.
            if (StringUtils.isBlank(currentAdd)) {
                _scriptState.setActionAddComment(comment);
            }
            else {
                  // Adds one space only when the current comment does not already end in one:
                  // "Colour job" plus "over quota" gives "Colour job over quota", and "Note: "
                  // plus "over quota" gives "Note: over quota".
                  char lastChar = currentAdd.charAt(currentAdd.length() - 1);
                  if (lastChar != ' ') {
                        _scriptState.setActionAddComment(currentAdd + " " + comment);
                  }
                  else {
                        _scriptState.setActionAddComment(currentAdd + comment);
                  }
            }
        }

        /**
         * NaN and negative costs are logged and ignored, leaving both the event cost and any cost
         * set earlier unchanged; zero is accepted.
         */
        public void setCost(double newCost) {
            if (Double.isNaN(newCost)) {
                logger.warn("Print script trying to set job cost to invalid number (NaN). Ignoring.");
                return;
            }

            if (newCost < 0) {
                logger.warn("Print script trying to set job cost negative: {}. Ignoring.", newCost);
                return;
            }

            logger.debug("Set job cost to: {} (was: {}).", newCost, _printEvent.getCost());

            // Update the event cost here so usage in any further scripting is correct.
            _printEvent.setCost(newCost);

            // Overrides any cost previously set by the script.
            _scriptState.setActionNewCost(newCost);
        }

        /**
         * Only the print event is changed, not the script state; a null name is stored as an empty
         * string and surrounding spaces are trimmed.
         */
        public void changeDocumentName(String newDocName) {
            logger.debug("Set document name to: {} (was: {})",
                    newDocName, _printEvent.getDocumentName());
            _printEvent.setDocumentName(StringUtils.trimToEmpty(newDocName));
        }

        /**
         * Writes a recent activity entry naming the user and server\printer, then flags the job as
         * cancelled on the script state.
         */
        public void cancel() {
            logger.debug("Cancelling job.");
            _recentActivityLogManager.logInfo(
                    Messages.getString(AccountManagerImpl.class, "PrintScriptActions.log-cancel-job", new String[] {
                            _printEvent.getAssociatedUser(),
                            _printEvent.getServerName() + "\\" + _printEvent.getPrinterName() }),
                    false);

            _scriptState.setActionCancelled(true);
        }

        /**
         * Writes the same recent activity entry as cancel, but sets the log-when-cancelled flag
         * instead of the cancelled flag.
         */
        public void cancelAndLog() {
            logger.debug("Cancelling job.");
            _recentActivityLogManager.logInfo(
                    Messages.getString(AccountManagerImpl.class, "PrintScriptActions.log-cancel-job", new String[] {
                            _printEvent.getAssociatedUser(),
                            _printEvent.getServerName() + "\\" + _printEvent.getPrinterName() }),
                    false);

            _scriptState.setActionLogWhenCancelled(true);
        }

        /**
         * A blank or null comment is not added; otherwise it is appended through addComment after
         * the flag is set.
         */
        public void cancelAndLog(String comment) {
            cancelAndLog();
            if (StringUtils.isNotBlank(comment)) {
                addComment(comment);
            }
        }

        public void chargeToPersonalAccount() {
            logger.debug("Charge to personal account.");
            _scriptState.setActionChargeToPersonalAccount(true);
        }

        /**
         * Trims the name, ignores a blank one, normalises it and asks the user coordinator to
         * create the user if needed; the job's user changes only if that user then exists.
         */
        public void changeUser(String userName) {
            userName = StringUtils.trimToEmpty(userName);
            if (StringUtils.isBlank(userName)) {
                logger.debug("Blank username passed to scripting function changeAssociatedUser: {}"
                , userName);
                return;   // If we get a blank username, do nothing.
            }

            // Normalised after the blank check, so the name logged and stored is the normalised
            // form.
            userName = UserUtils.normaliseUsername(userName);

            logger.debug("Change associated user: {}", userName);
            UserManagerImpl.UserCreationEnum r = _userCoordinator.createUserIfRequired(userName);

            // If the user does not exist and cannot be created, the job keeps its current user and
            // only a debug message is written.
            if (r.isUserExists()) {
                logger.debug("Changing associated user from '{}' to '{}'", _printEvent.getAssociatedUser(), userName);
                _printEvent.setAssociatedUser(userName);

                // Invalidate the cached user details so they are looked up again for the new user.
                _scriptInputs._userDetails = null;
            }
            else {
                logger.debug("User creation on demand not enabled, cannot create user: {} to change "
                        + "associated user for scripting.", userName);
            }
        }

        /**
         * Use changePersonalAccountChargePriority instead.
         *
         * @see changePersonalAccountChargePriority
         */
        @Deprecated
        public void setPersonalAccountChargePriority(String[] namesIn) {
            changePersonalAccountChargePriority(namesIn);
        }

        /**
         * Looks up enabled personal account configs for the given names, reports names with no
         * match as an error, and sets the priority from the configs that were found.
         */
        public void changePersonalAccountChargePriority(String[] namesIn) {
            UserAccountConfigManager.NameLookupResponse nlr =
                    _userAccountConfigManager.lookupEnabledConfigByName(Arrays.asList(namesIn));

            // Missing names do not stop the call; the priority is still set from the remaining
            // accounts, and is empty if none matched.
            if (!nlr.getMissing().isEmpty()) {
                logger.debug("Print script setting account priority for accounts that do not exists. Missing: {}",
                        nlr.getMissing());
                String msg = Messages.getString(AccountManagerImpl.class, "PrintScriptActions.missing-user-account",
                        new String[] { StringUtils.join(nlr.getMissing(), ", "),
                                _printEvent.getServerName() + "\\" + _printEvent.getPrinterName(),
                                _printEvent.getAssociatedUser() });
                // Goes through PrintLogWrapper, so the same error text is logged once per job even
                // if the script runs again.
                getLog().error(msg);
            }

            // Only the account type of each found config is kept, in the order the lookup response
            // returns them.
            List<AccountTypeEnum> acctPrio = Lists.newArrayList();
            for (UserAccountConfigManager.UserAccountConfig uac: nlr.getConfig()) {
                acctPrio.add(uac.getAccountType());
            }

            logger.debug("Script setting account priority to: {}", acctPrio);
            _scriptState.setActionPersonalAccountPriority(acctPrio);
        }

        /**
         * Resolves a shared account name of the form "parent" or "parent\sub" and stores its ID as
         * the account to charge; an unknown or disabled account throws ApplicationException.
         */
        public void chargeToSharedAccount(String accountName) {
            logger.debug("Charge to shared account name: {}", accountName);
            // The regex matches one backslash and the limit of 2 splits only at the first:
            // "Dept\Sub\X" gives parent "Dept" and sub "Sub\X", while "Dept" gives parent "Dept"
            // with a null sub.
            String[] s = accountName.split("\\\\", 2);
            String parentName;
            String subName = null;
            if (s.length == 1) {
                parentName = s[0];
            }
            else {
                parentName = s[0];
                subName = s[1];
            }
            Account acct = _accountManager.getSharedAccountByName(parentName, subName);
            if (acct == null) {
                throw new ApplicationException("Script cannot charge to shared account: " + accountName
                        + ". Account does not exist.");
            }
            if (acct.isCurrentlyDisabled()) {
                throw new ApplicationException("Script cannot charge to shared account: " + accountName
                        + ". Account is disabled.");
            }

            // The account ID is stored, not the name, so the lookup is done now rather than when
            // the charge is made.
            _scriptState.setActionChargeToSharedAccountID(acct.getId());
        }

        public void redirect(String printerName) {
            redirect(printerName, null);
        }

        /**
         * Options recalculateCost and allowHoldAtTarget both default to false when no options
         * object is given or a key is absent.
         */
        public void redirect(String printerName, NativeObject optionalArgs) {
            boolean recalcCost = false;
            boolean allowHold = false;
            if (optionalArgs != null) {
                Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
                // Unknown keys only produce a warning; the call still goes ahead with the known
                // options.
                checkForUnknownOptionalArgs(
                        "inputs.job.redirect",
                        optionalMap,
                        "recalculateCost",
                        "allowHoldAtTarget");

                recalcCost = ScriptUtils.parseOptionBoolean(optionalMap, "recalculateCost", false);
                allowHold = ScriptUtils.parseOptionBoolean(optionalMap, "allowHoldAtTarget", false);
            }

            Printer p = _scriptInputs.findPrinter(printerName);

            if (p == null) {
                // A missing target printer cancels the job before throwing, so the job is not left
                // printing to its original printer.
                cancel();
                throw new ApplicationException("Script unable to redirect to non-existent printer: "
                        + printerName + ". Job cancelled.");
            }

            logger.debug("Redirect job to: {}. Recalc Cost: {} Optional args: {}",
                    p.getDisplayName(), recalcCost, optionalArgs);

            // The target's unnormalised server and printer names are stored for the redirect.
            _scriptState.setActionRedirect(
                    p.getServerNameUnnormalised(),
                    p.getPrinterNameUnnormalised(),
                    recalcCost,
                    allowHold);

            // If recalc set, also make sure we change the cost in the script so any more changes
            // stack up correctly on the recalculated cost.
            if (recalcCost) {
                // Get the cost as calculated by the redirect target.
                double newCost = _scriptInputs.getJob().calculateCostForPrinter(printerName);
                // Goes through setCost, so the event cost changes too and a NaN or negative target
                // cost is ignored.
                setCost(newCost);
            }
        }

        /**
         * Warns about option keys not in knownOptions; a null or empty map does nothing.
         */
        private void checkForUnknownOptionalArgs(
                String functionName, Map<String, Object> optionalArgs, String...knownOptions)
        {
            if ((optionalArgs == null) || optionalArgs.isEmpty()) {
                return;
            }

            // Just warn if any unknown options found.
            HashMap<String, Object> unknownOptions = new HashMap<String, Object>(optionalArgs);
            for (String known: knownOptions) {
                unknownOptions.remove(known);
            }

            if (!unknownOptions.isEmpty()) {
                logger.warn("Unknown optional arguments supplied to function '{}'. Unknown args: {}. "
                  + "Script for printer: {}\\{}",
                  functionName, unknownOptions, _printEvent.getServerName(), _printEvent.getPrinterName());
            }
        }

        /**
         * Overrides any hold mode set earlier in the script, since all hold calls set the same
         * value.
         */
        public void bypassReleaseQueue() {
            logger.debug("Disable hold release queue");
            _scriptState.setActionHoldReleaseMode(ReleaseMode.DISABLED);
        }

        public void disableArchiving() {
            logger.debug("Disable archiving");
            _scriptState.setActionDisableArchiving();
        }

        public void holdInReleaseQueue() {
            logger.debug("Enable hold release queue (standard)");
            _scriptState.setActionHoldReleaseMode(ReleaseMode.STANDARD);
        }

        /**
         * "manager-release" selects manager-only release; "user-release" and any other value, null
         * included, select standard release, with a warning for the unrecognised ones.
         */
        public void holdInReleaseQueue(String mode) {
            if ("manager-release".equals(mode)) {
                logger.debug("Enable hold release queue (manager mode).");
                _scriptState.setActionHoldReleaseMode(ReleaseMode.MANAGER_ONLY);
            }
            else if ("user-release".equals(mode)) {
                logger.debug("Enable hold release queue (user mode).");
                _scriptState.setActionHoldReleaseMode(ReleaseMode.STANDARD);
            }
            else {
                logger.warn("Script setting unknown release mode: {}, assuming 'user-release'.", mode);
                _scriptState.setActionHoldReleaseMode(ReleaseMode.STANDARD);
            }
        }

        /**
         * This and the simple setters below only record the request on the script state.
         */
        public void convertToDuplex() {
            logger.debug("Convert to duplex");
            _scriptState.setConvertToDuplex(true);
        }

        public void convertToGrayscale() {
            logger.debug("Convert to grayscale");
            _scriptState.setConvertToGrayscale(true);
        }

        public void changeNumberOfCopies(int newCopies) {
            logger.debug("Change number of copies to {}", newCopies);
            _scriptState.setChangeCopies(newCopies);
        }

        public void bypassFilters() {
            logger.debug("Disable printer filters");
            _scriptState.setActionDisablePrintFilters();
        }

        public void setWatermark(String text) {
            logger.debug("Setting job watermark text to: {}", text);
            _scriptState.setActionSetWatermarkText(text);
        }

        /**
         * The timeout is stored as given, in minutes.
         */
        public void setHoldReleaseTimeout(int timeoutMins) {
            logger.debug("Setting release hold timeout to: {} minutes", timeoutMins);
            _scriptState.setHoldReleaseTimeout(timeoutMins);
        }

        @Override
        public String toString() {
            return "JobActions";
        }
    }

    public JobWrapper getJob() {
        return _job;
    }

    /**
     * Client actions: messages and dialogs shown on the user's client machine, each keyed so it
     * happens once per job.
     */
    public class ClientWrapper {

        public void sendMessage(final String message) {
            // Keyed on the message so the same message is only sent once per job.
            _scriptState.getJobState().performActionIfNotDone("clientMsg#" + message, () -> {
                logger.debug("Send message to client: {}", message);
                // Sent to the job's associated user at the job's client machine and IP address.
                _clientManager.sendClientMessage(_printEvent.getAssociatedUser(),
                        _printEvent.getClientMachine(), _printEvent.getClientIP(), message);
            });
        }

        /**
         * Each prompt returns the label of the button pressed, such as "OK" or "CANCEL", or
         * "TIMEOUT" when no answer came back.
         */
        public String promptOK(String message) {
            return promptOK(message, null);
        }

        public String promptOK(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayMessageDialog(message, new String[] {"OK" }, optionalMap);
        }

        public String promptOKCancel(String message) {
            return promptOKCancel(message, null);
        }

        public String promptOKCancel(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayMessageDialog(message, new String[] { "OK", "CANCEL" }, optionalMap);
        }

        public String promptPrintCancel(String message) {
            return promptPrintCancel(message, null);
        }

        public String promptPrintCancel(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayMessageDialog(message, new String[] { "PRINT", "CANCEL" }, optionalMap);
        }

        public String promptYesNo(String message) {
            return promptYesNo(message, null);
        }

        public String promptYesNo(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayMessageDialog(message, new String[] { "YES", "NO" }, optionalMap);
        }

        public String promptYesNoCancel(String message) {
            return promptYesNoCancel(message, null);
        }

        public String promptYesNoCancel(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayMessageDialog(message, new String[] { "YES", "NO", "CANCEL" }, optionalMap);
        }

        /**
         * Builds a message dialog with the given buttons, shows it through displayClientDialog and
         * returns the chosen button, or "TIMEOUT" for a null response.
         */
        private String displayMessageDialog(String message, String[] buttons, Map<String, Object> optionalArgs) {
            if (optionalArgs == null) {
                optionalArgs = Collections.emptyMap();
            }
            logger.debug("Request message dialog - message: {}, buttons: {}, optional: {}",
                    message, StringUtils.join(buttons), optionalArgs);

            // The default ID joins type, buttons and message: promptYesNo("Print?") gives
            // "clientDialog#message#YES,NO#Print?", so asking the same question again reuses the
            // earlier answer.
            DialogOptions options = setupStandardDialogOptions(
                    optionalArgs, "clientDialog#message#" + StringUtils.join(buttons, ",") + "#" + message);
            MessageDialogRequest dialog = new MessageDialogRequest(
                    options.uniqueID, optionalArgs, message, buttons);

            ClientDialogResponse resp = displayClientDialog(dialog, options);

            if (resp == null) {
                return "TIMEOUT";
            }
            else {
                return ((MessageDialogResponse) resp).getSelectedButton();
            }
        }

        public String promptForText(String message) {
            return promptForText(message, null);
        }

        /**
         * Returns the typed text when OK is pressed, "CANCEL" when cancelled, or "TIMEOUT".
         */
        public String promptForText(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayTextDialog(message, new String[] { "OK", "CANCEL" }, false, optionalMap);
        }

        public String promptForPassword(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayTextDialog(message, new String[] { "OK", "CANCEL" }, true, optionalMap);
        }

        public String promptForPassword(String message) {
            // Passes null options directly; displayTextDialog treats null as an empty map.
            return displayTextDialog(message, new String[] { "OK", "CANCEL" }, true, null);
        }

        /**
         * Shared by text and password prompts, which differ only in the masked flag sent with the
         * request.
         */
        private String displayTextDialog(String message, String[] buttons, boolean masked,
                Map<String, Object> optionalArgs)
        {
            if (optionalArgs == null) {
                optionalArgs = Collections.emptyMap();
            }
            logger.debug("Request text dialog - message: {}, buttons: {}, optional: {}",
                    message, StringUtils.join(buttons), optionalArgs);

            DialogOptions options = setupStandardDialogOptions(
                    optionalArgs, "clientAsk#text#" + StringUtils.join(buttons, ",") + "#" + message);
            TextDialogRequest dialog = new TextDialogRequest(
                    options.uniqueID, optionalArgs, message, masked, buttons);

            ClientDialogResponse resp = displayClientDialog(dialog, options);

            if (resp == null) {
                return "TIMEOUT";
            }
            // The response is cast to the text response type, the same type the request was built
            // for.
            TextDialogResponse textResp = (TextDialogResponse) resp;
            String selectedButton = textResp.getSelectedButton();
            if (selectedButton.equals("CANCEL")) {
                return "CANCEL";
            }
            else {
                return textResp.getText();
            }
        }

        public String promptForChoice(String message, String[] choices) {
            return promptForChoice(message, choices, null);
        }

        /**
         * Copies the choices into a Vector because the choice dialog request is built from one.
         */
        public String promptForChoice(String message, String[] choices, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            Vector<String> choiceVector = new Vector<String>(choices.length);
            Collections.addAll(choiceVector, choices);
            return displayChoiceDialog(
                    message, choiceVector, new String[] { "OK", "CANCEL" }, optionalMap);
        }

        private String displayChoiceDialog(String message,
                Vector<String> choices, String[] buttons, Map<String, Object> optionalArgs)
        {
            if (optionalArgs == null) {
                optionalArgs = Collections.emptyMap();
            }
            logger.debug("Request choice dialog - message: {}, choices: {}, buttons: {}, optional: {}",
                    message, choices, StringUtils.join(buttons), optionalArgs);

            // The default ID also holds the choices, so the same message with a different choice
            // list counts as a different question.
            DialogOptions options = setupStandardDialogOptions(optionalArgs,
                    "clientAsk#choice#" + StringUtils.join(choices, ",") + "#"
                    + StringUtils.join(buttons, ",") + "#" + message);
            ChoiceDialogRequest dialog = new ChoiceDialogRequest(
                    options.uniqueID, optionalArgs, message, choices, buttons);

            ClientDialogResponse resp = displayClientDialog(dialog, options);

            if (resp == null) {
                return "TIMEOUT";
            }
            // Returns the selected choice, or "CANCEL" if the cancel button was pressed.
            ChoiceDialogResponse textResp = (ChoiceDialogResponse) resp;
            String selectedButton = textResp.getSelectedButton();
            if (selectedButton.equals("CANCEL")) {
                return "CANCEL";
            }
            else {
                return textResp.getChoice();
            }
        }

        public Object promptForForm(String htmlForm) {
            return promptForForm(htmlForm, null);
        }

        public Object promptForForm(String htmlForm, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayFormDialog(
                    htmlForm, new String[] { "OK", "CANCEL" }, optionalMap);
        }

        /**
         * Returns "TIMEOUT" or "CANCEL" as strings, or an object holding the submitted form
         * fields.
         */
        private Object displayFormDialog(String htmlForm, String[] buttons, Map<String, Object> optionalArgs)
        {
            if (optionalArgs == null) {
                optionalArgs = Collections.emptyMap();
            }
            logger.debug("Request form dialog - html form: {}, buttons: {}, optional: {}",
                    htmlForm, StringUtils.join(buttons), optionalArgs);

            // The form HTML goes into the ID as an MD5 checksum rather than in full.
            DialogOptions options = setupStandardDialogOptions(
                    optionalArgs, "clientAsk#form#" + StringUtils.join(buttons, ",") + "#" + Checksum.getMD5Sum(htmlForm));
            HTMLFormDialogRequest dialog = new HTMLFormDialogRequest(
                    options.uniqueID, optionalArgs, htmlForm, buttons);

            ClientDialogResponse resp = displayClientDialog(dialog, options);

            if (resp == null) {
                return "TIMEOUT";
            }
            HTMLFormDialogResponse formResp = (HTMLFormDialogResponse) resp;
            String selectedButton = formResp.getSelectedButton();
            if (selectedButton.equals("CANCEL")) {
                return "CANCEL";
            }
            else {
                // Wrap the form data in a NativeObject so the script can read each field as a
                // read-only property. Its default value is the form data as a string.
                String formDataStr = formResp.getFormData().toString();
                // Scripts that use the object as a value get the form data's string form through
                // getDefaultValue.
                NativeObject no = new NativeObject() {
                    static final long serialVersionUID = -6345305608474346996L;

                    @Override
                    public Object getDefaultValue(Class<?> typeHint) {
                        return formDataStr;
                    }
                };
                // Each form field becomes a read-only property, so the script can read but not
                // change the submitted values.
                for (Map.Entry<String, String> e: formResp.getFormData().entrySet()) {
                    no.defineProperty(e.getKey(), e.getValue(), NativeObject.READONLY);
                }

                return no;
            }
        }

        /**
         * Pulls the script-only options timeoutSecs, fastResponse and questionID out of the map
         * and turns them into DialogOptions.
         */
        private DialogOptions setupStandardDialogOptions(Map<String, Object> optionalArgs, String defaultUniqueID)
        {
            DialogOptions options = new DialogOptions();

            Object optionValue = optionalArgs.get("timeoutSecs");
            // Any Number is accepted and truncated, so 30.9 becomes 30; a missing or non-numeric
            // value falls back to the script's default client timeout.
            if (optionValue instanceof Number) {
                options.timeoutSecs = ((Number) optionValue).intValue();
            }
            else {
                options.timeoutSecs = _scriptState.getDefaultClientTimeoutSecs();
            }

            // fastResponse true sets a 2000 ms hold; false or absent leaves printHoldMillis at -1.
            if (ScriptUtils.parseOptionBoolean(optionalArgs, "fastResponse", false)) {
                options.printHoldMillis = 2000;   // 2 secs
            }
            else {
                optionValue = optionalArgs.get("fastResponse");
                if (optionValue instanceof Number) {
                    Number num = (Number) optionValue;
                    // A numeric fastResponse is clamped to 1000..10000 ms: 500 gives 1000, 3000
                    // stays 3000, 15000 gives 10000.
                    options.printHoldMillis = Math.min(Math.max(1000, num.intValue()), 10000);
                }
            }

            // The unique ID keeps the same question from being asked more than once in a job.
            // If the script gives no questionID, the default ID built from the dialog contents is used.
            options.uniqueID = (String) optionalArgs.get("questionID");
            if (StringUtils.isBlank(options.uniqueID)) {
                options.uniqueID = defaultUniqueID;
            }

            // These options are not sent to the client, so take them out of the map
            optionalArgs.remove("timeoutSecs");
            optionalArgs.remove("questionID");
            optionalArgs.remove("fastResponse");

            return options;
        }

        /**
         * Runs the dialog once for its unique ID with the given timeout; timedOut cancels the
         * dialog on the client when the job state gives up waiting.
         */
        private ClientDialogResponse displayClientDialog(
                final ClientDialogRequest dialog, final DialogOptions dialogOptions)
        {
            // Shows the dialog once per job; the script is continued later while the client
            // session is missing or no response has arrived yet.
            return _scriptState.getJobState().performActionIfNotDone(
                    dialog.getUniqueID(), dialogOptions.timeoutSecs,
                    new ScriptJobState.ActionWithResult<ClientDialogResponse>() {
                @Override
                public ClientDialogResponse run() {
                    // The client session is found from the job's client identity and user, and
                    // whether the job was spooled.
                    ClientSession session = _clientManager.getClientSessionForPrintPopup(
                            _printEvent.getClientIdentity(), _printEvent.getAssociatedUser(),
                            _printEvent.isSpooledJob());

                    if (session == null) {
                        _recentActivityLogManager.logWarn(Messages.getString(AccountManagerImpl.class,
                                "PrintScriptActions.log-hold-for-dialog-no-client", new String[] {
                                _printEvent.getAssociatedUser(), _printEvent.getJobSourceName()}), false);
                        // With no client session, a warning is logged and the script is continued
                        // later, with -1 passed instead of the dialog's hold time.
                        throw new PrintScriptContinuation("Waiting, no client session found for: " + dialog, -1);
                    }

                    // We only want to report this to recent activity once
                    if (!session.hasRequestedCustomDialog(_printEvent.getEventID(), dialog.getUniqueID())) {
                        _recentActivityLogManager.logInfo(Messages.getString(AccountManagerImpl.class,
                                "PrintScriptActions.log-hold-for-dialog", new String[] {
                                _printEvent.getAssociatedUser(), _printEvent.getJobSourceName()}), false);
                    }

                    // The client is given the dialog timeout plus the maximum print hold time plus
                    // ten seconds, so the client-side dialog stays open longer than the script
                    // waits.
                    ClientDialogResponse response = session.showCustomDialog(_printEvent, dialog,
                            dialogOptions.timeoutSecs + PrintEventResponse.MaxHoldTime.seconds() + 10);
                        if (response == null) {
                        // No answer yet: the script is continued later, using the hold time from
                        // fastResponse.
                        throw new PrintScriptContinuation("Waiting for client response for: " + dialog,
                                dialogOptions.printHoldMillis);
                    }
                    else {
                        return response;
                    }
                }

                @Override
                public void timedOut() {
                    ClientSession session = _clientManager.getClientSessionForPrintPopup(
                            _printEvent.getClientIdentity(), _printEvent.getAssociatedUser(),
                            _printEvent.isSpooledJob());

                    if (session != null) {
                        session.cancelCustomDialog(_printEvent.getEventID(), dialog.getUniqueID());
                    }
                }
            });
        }

        /**
         * Used by later dialogs in this job that give no timeoutSecs option.
         */
        public void setDefaultTimeoutSecs(int secs) {
            logger.debug("Set default client timeout secs: {}", secs);
            _scriptState.setDefaultClientTimeoutSecs(secs);
        }

        @Override
        public String toString() {
            return "ClientActions";
        }
    }

    /**
     * Per-dialog settings taken from the script options; none of them is sent to the client.
     */
    private static class DialogOptions {
        public String uniqueID;
        public int timeoutSecs;
        /**
         * Stays -1 unless fastResponse is true or numeric.
         */
        public int printHoldMillis = -1;
    }

    public ClientWrapper getClient() {
        return _client;
    }

    /**
     * Log actions for print scripts; each application log entry is written once per job.
     */
    public class PrintLogWrapper extends AbstractScriptActions.LogWrapper {

        @Override
        protected void performAppLog(final ApplicationLogLevelEnum level, final String message) {
            // Keyed on level name and message, so the same text at two different levels is logged
            // twice.
            _scriptState.getJobState().performActionIfNotDone(
                    "appLog#" + level.getName() + "#" + message, () -> {
                super.performAppLog(level, message);
            });
        }

        @Override
        public String toString() {
            return "PrinterLogActions";
        }

    }

    /**
     * Returns the print variant so log calls made through getLog, including the error in
     * changePersonalAccountChargePriority, are deduplicated per job.
     */
    @Override
    public PrintLogWrapper getLog() {
        return _log;
    }

    @Override
    public String toString() {
        return "PrintScriptActions";
    }

}
