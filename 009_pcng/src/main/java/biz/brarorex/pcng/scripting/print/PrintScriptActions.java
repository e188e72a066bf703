/*
 * Exposes print-job actions to a JavaScript print script, run through Rhino, as six wrapper
 * objects: job, client, log, util, user and printer. All of them share one PrintEvent and one
 * ScriptWorkflowState. Most job actions do not act at once; they record the requested change on
 * the script workflow state, for example a cost, a redirect, a release mode or a queued property
 * set or increment. Cost, document name and associated user are also written straight onto the
 * PrintEvent. Emails, client messages, application log entries and client dialogs run through the
 * job state's performActionIfNotDone, keyed by a string built from their content. A dialog that
 * has no answer yet throws PrintScriptContinuation instead of returning.
 */
package biz.brarorex.pcng.scripting.print;

import biz.brarorex.pcng.common.client.dialogrequest.ChoiceDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.ChoiceDialogResponse;
import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogResponse;
import biz.brarorex.pcng.common.client.dialogrequest.HTMLFormDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.HTMLFormDialogResponse;
import biz.brarorex.pcng.common.client.dialogrequest.MessageDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.MessageDialogResponse;
import biz.brarorex.pcng.common.client.dialogrequest.TextDialogRequest;
import biz.brarorex.pcng.common.client.dialogrequest.TextDialogResponse;
import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.release.ReleaseMode;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.scripting.ScriptUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.AccountManagerImpl;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.impl.UserManagerImpl;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Checksum;
import biz.brarorex.pcng.util.Messages;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.NativeObject;

/**
 * Each instance is bound to one print event and its script state, and the inner wrapper classes
 * reach both through the enclosing instance.
 */
public class PrintScriptActions {

    private static final Log logger = LogFactory.getLog(PrintScriptActions.class);

    private final PrintEvent _printEvent;
    /**
     * Taken from the PrintWorkflowState in the constructor. Every wrapper records its actions and
     * queued property operations here.
     */
    private final ScriptWorkflowState _scriptState;
    /**
     * changeUser clears the cached user details on this object, and redirect uses it to look up
     * printers and the job's cost.
     */
    private final PrintScriptInputs _scriptInputs;
    private final UserManager _userManager;
    private final AccountManager _accountManager;
    private final UserAccountConfigManager _userAccountConfigManager;
    private final ClientManager _clientManager;
    private final ApplicationLogManager _appLogManager;
    private final RecentActivityLogManager _recentActivityLogManager;
    private final NotificationManager _notificationManager;

    /**
     * Each wrapper is created once per instance, so repeated getter calls from a script return the
     * same object.
     */
    private final JobWrapper _job;
    private final ClientWrapper _client;
    private final LogWrapper _log;
    private final UtilWrapper _utils;
    private final UserWrapper _user;
    private final PrinterWrapper _printer;


    public PrintScriptActions(PrintEvent printEvent,
                              PrintWorkflowState state,
                              PrintScriptInputs scriptInputs,
                              UserManager userManager,
                              AccountManager accountManager,
                              UserAccountConfigManager userAccountConfigManager,
                              ClientManager clientManager,
                              RecentActivityLogManager recentActivityLogManager,
                              ApplicationLogManager appLogManager,
                              NotificationManager notificationManager) {
        _printEvent = printEvent;
        // Only the script part of the workflow state is kept; this class never touches the rest of
        // the PrintWorkflowState.
        _scriptState = state.getScriptWorkflowState();
        _scriptInputs = scriptInputs;
        _userManager = userManager;
        _accountManager = accountManager;
        _userAccountConfigManager = userAccountConfigManager;
        _clientManager = clientManager;
        _recentActivityLogManager = recentActivityLogManager;
        _appLogManager = appLogManager;
        _notificationManager = notificationManager;

        _job = new JobWrapper();
        _client = new ClientWrapper();
        _log = new LogWrapper();
        _utils = new UtilWrapper();
        _user = new UserWrapper();
        _printer = new PrinterWrapper();
    }

    public UserWrapper getUser() {
        return _user;
    }

    /**
     * Queues user-level property writes on the user props of the script state. Nothing is saved at
     * call time; the operations are added with a save-when-cancelled flag.
     */
    public class UserWrapper {
        public void onCompletionSaveProperty(String propName, Object value,
                                             NativeObject optionalArgs) {
            // Every name gets the fixed prefix, so a script name "count" is stored as
            // "script.user-defined.count".
            _scriptState.getUserProps().addSetOperation("script.user-defined." + propName, value,
                    getSaveWhenCancelledArg(optionalArgs));
        }

        /**
         * The overloads without options always pass false, so these writes are not saved for a
         * cancelled job. The options overloads read "saveWhenCancelled" through
         * getSaveWhenCancelledArg.
         */
        public void onCompletionSaveProperty(String propName, Object value) {
            _scriptState.getUserProps().addSetOperation("script.user-defined." + propName, value,
                    false);
        }

        public void onCompletionIncrementNumberProperty(String propName, double value,
                                                        NativeObject optionalArgs) {
            _scriptState.getUserProps().addIncrementOperation("script.user-defined." + propName, value,
                    getSaveWhenCancelledArg(optionalArgs));
        }

        public void onCompletionIncrementNumberProperty(String propName, double value) {
            _scriptState.getUserProps().addIncrementOperation("script.user-defined." + propName, value,
                    false);
        }
    }

    public PrinterWrapper getPrinter() {
        return _printer;
    }

    /**
     * Works the same way as UserWrapper, but queues the operations on the printer props of the
     * script state.
     */
    public class PrinterWrapper {
        public void onCompletionSaveProperty(String propName, Object value) {
            _scriptState.getPrinterProps().addSetOperation("script.user-defined." + propName, value, false);
        }

        public void onCompletionSaveProperty(String propName, Object value, NativeObject optionalArgs) {
            _scriptState.getPrinterProps().addSetOperation("script.user-defined." + propName, value,
                    getSaveWhenCancelledArg(optionalArgs));
        }

        public void onCompletionIncrementNumberProperty(String propName, double value) {
            _scriptState.getPrinterProps().addIncrementOperation("script.user-defined." + propName, value,
                    false);
        }

        public void onCompletionIncrementNumberProperty(String propName, double value, NativeObject optionalArgs) {
            _scriptState.getPrinterProps().addIncrementOperation("script.user-defined." + propName, value,
                    getSaveWhenCancelledArg(optionalArgs));
        }
    }


    public UtilWrapper getUtils() {
        return _utils;
    }

    /**
     * Alias of getUtils; both return the same UtilWrapper instance.
     */
    public UtilWrapper getUtil() {
        return _utils;
    }

    /**
     * Queues global property operations the same way as the user and printer wrappers. It also
     * sends emails in the background.
     */
    public class UtilWrapper {

        public void onCompletionSaveProperty(String propName, Object value) {
            _scriptState.getGlobalProps().addSetOperation("script.user-defined." + propName, value,
                    false);
        }

        public void onCompletionSaveProperty(String propName, Object value, NativeObject optionalArgs) {
            _scriptState.getGlobalProps().addSetOperation("script.user-defined." + propName, value,
                    getSaveWhenCancelledArg(optionalArgs));
        }

        public void onCompletionIncrementNumberProperty(String propName, double value) {
            _scriptState.getGlobalProps().addIncrementOperation("script.user-defined." + propName, value,
                    false);
        }

        public void onCompletionIncrementNumberProperty(String propName, double value,
                                                        NativeObject optionalArgs) {
            _scriptState.getGlobalProps().addIncrementOperation("script.user-defined." + propName, value,
                    getSaveWhenCancelledArg(optionalArgs));
        }

        /**
         * Copies the array into a list and passes it to the shared private sendEmail.
         */
        public void sendEmail(final String[] recipients, final String subject, final String body) {
            List<String> reps = Lists.newArrayList(recipients);
            sendEmail(reps, subject, body);
        }

        /**
         * A single recipient is wrapped in a one-element list. Each entry may be an email address
         * or a username.
         */
        public void sendEmail(final String recipient, final String subject, final String body) {
            List<String> reps = Lists.newArrayList(recipient);
            sendEmail(reps, subject, body);
        }

        /**
         * The job state runs the Runnable keyed by the message content. The Runnable starts a
         * background thread that resolves recipients to addresses and hands them to the
         * notification manager, so the script returns before any lookup or send takes place.
         */
        private void sendEmail(final List<String> recipients, final String subject, final String body) {
            System.out.println(recipients);

            // The key is the list's string form followed by subject and body. Recipients [u1],
            // subject "Hi" and body "Done" give "[u1]HiDone", so identical calls produce an
            // identical key.
            _scriptState.getJobState().performActionIfNotDone(recipients + subject + body,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Sending email to address: " + recipients + " (in background)");
                            }

                            // send emails in background
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        List<String> emailAddresses = Lists.newArrayList();

                                        for (String userName : recipients) {
                                            // Any entry that contains "@" is taken as an address
                                            // with no further check. Other entries are looked up
                                            // as usernames, and an unknown user or a user with a
                                            // blank address is logged and skipped.
                                            if (userName.contains("@")) {
                                                emailAddresses.add(userName);
                                            } else {
                                                if (_userManager.userExists(userName)) {
                                                    User user = _userManager.getUser(userName);
                                                    String email = _notificationManager.getUserEmailAddress(user);
                                                    if (StringUtils.isNotBlank(email)) {
                                                        emailAddresses.add(email);
                                                    } else {
                                                        logger.error(
                                                                "An error occurrred sending email to user from print script User " +
                                                                        userName + " does not have an email address defined."
                                                        );
                                                    }
                                                } else {
                                                    logger.error(
                                                            "An error occurrred sending email to user from print script: " +
                                                                    userName + " is not a valid email-address or username"
                                                    );
                                                }
                                            }
                                        }

                                        // Sending happens only if at least one recipient resolved;
                                        // if none did, one error is logged and nothing is sent.
                                        if (emailAddresses.size() == 0) {
                                            logger.error(
                                                    "Cannot send print script email.  No valid email addresses " +
                                                            "provided.  Recipients: " +
                                                            recipients
                                            );
                                            return;
                                        }

                                        _notificationManager.sendEmailNotification(
                                                emailAddresses, body, subject
                                        );

                                    } catch (Exception exc) {
                                        // The failure is written both to the server log, with the
                                        // stack trace, and to the application log, with only the
                                        // message.
                                        logger.error(
                                                "An error occurred sending email to user from print script: " +
                                                        exc.getMessage(), exc
                                        );
                                        _appLogManager.logRaw("", ApplicationLogLevelEnum.ERROR,
                                                "An error occurred sending email to user from print script: " +
                                                        exc.getMessage()
                                        );
                                    }
                                }
                            }, "print-script-emailer");

                            // Daemon, so a pending email thread does not keep the JVM running.
                            t.setDaemon(true);
                            t.start();
                        }
                    }
            );
        }

        @Override
        public String toString() {
            return "UtilActions";
        }
    }


    public JobWrapper getJob() {
        return _job;
    }

    /**
     * Job-level actions. Most record a decision on the script state; cost, document name and user
     * changes also update the PrintEvent directly.
     */
    public class JobWrapper {

        /**
         * Several comments in one run are joined with one space. A current value "a" plus "b"
         * gives "a b"; a current value "a " plus "b" gives "a b" with no second space.
         */
        public void addComment(final String comment) {
            if (logger.isDebugEnabled()) {
                logger.debug("Adding job comment: " + comment);
            }
            final String currentAdd = _scriptState.getActionAddComment();
            // isBlank also covers null, so the first comment simply replaces whatever blank value
            // was there.
            if (StringUtils.isBlank(currentAdd)) {
                _scriptState.setActionAddComment(comment);
            } else {
                char lastChar = currentAdd.charAt(currentAdd.length() - 1);
                if (lastChar != ' ') {
                    // insert a space to separate multiple comments added
                    // in current run of scripts
                    _scriptState.setActionAddComment(currentAdd + ' ' + comment);
                } else {
                    _scriptState.setActionAddComment(currentAdd + comment);
                }
            }
        }


        /**
         * NaN and negative values are ignored with a warning and change nothing. Zero is accepted.
         * A valid cost is written both to the event and to the state.
         */
        public void setCost(final double newCost) {

            if (Double.isNaN(newCost)) {
                logger.warn("Print script trying to set job cost to invalid number (NaN). Ignoring.");
                return;
            }

            if (newCost < 0) {
                logger.warn("Print script trying to set job cost negative: " + newCost + ". Ignoring.");
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Set job cost to: " + newCost + " (was: " + _printEvent.getCost() + ").");
            }

            _printEvent.setCost(newCost);
            _scriptState.setActionNewCost(newCost);
        }


        /**
         * trimToEmpty turns null into "" and strips surrounding whitespace before the name is
         * stored on the event.
         */
        public void changeDocumentName(final String newDocName) {
            if (logger.isDebugEnabled()) {
                logger.debug("Set document name to: " +
                        newDocName + " (was: " + _printEvent.getDocumentName() + ")");
            }
            _printEvent.setDocumentName(StringUtils.trimToEmpty(newDocName));
        }

        /**
         * Records a recent-activity entry naming the associated user and "server\printer", then
         * sets the cancelled flag on the state.
         */
        public void cancel() {
            if (logger.isDebugEnabled()) {
                logger.debug("Cancelling job.");
            }
            _recentActivityLogManager.logInfo(Messages.getString(AccountManagerImpl.class,
                    "PrintScriptActions.log-cancel-job",
                    new String[]{
                            _printEvent.getAssociatedUser(),
                            _printEvent.getServerName() + "\\" + _printEvent.getPrinterName()}));
            _scriptState.setActionCancelled(true);
        }

        /**
         * Logs the same recent-activity entry as cancel, but sets only the log-when-cancelled flag
         * on the state.
         */
        public void cancelAndLog() {
            if (logger.isDebugEnabled()) {
                logger.debug("Cancelling job.");
            }
            _recentActivityLogManager.logInfo(Messages.getString(AccountManagerImpl.class,
                    "PrintScriptActions.log-cancel-job",
                    new String[]{
                            _printEvent.getAssociatedUser(),
                            _printEvent.getServerName() + "\\" + _printEvent.getPrinterName()}));
            _scriptState.setActionLogWhenCancelled(true);
        }

        /**
         * The comment is added after the flag is set, and only when it is not blank, so it is
         * appended to any comment already queued in this run.
         */
        public void cancelAndLog(String comment) {
            cancelAndLog();
            if (StringUtils.isNotBlank(comment)) {
                addComment(comment);
            }
        }

        public void chargeToPersonalAccount() {
            if (logger.isDebugEnabled()) {
                logger.debug("Charge to personal account.");
            }
            _scriptState.setActionChargeToPersonalAccount(true);
        }

        /**
         * The name is trimmed and then normalised. A blank name returns with nothing changed.
         */
        public void changeUser(final String userName) {
            String userName2 = StringUtils.trimToEmpty(userName);

            if (StringUtils.isBlank(userName2)) {
                logger.debug("Blank username passed to scripting function" +
                        " changeAssociatedUser: " + userName2);
                return;
            }

            userName2 = UserUtils.normaliseUsername(userName2);

            if (logger.isDebugEnabled()) {
                logger.debug("Change associated user: " + userName2);
            }

            // check that user exists or can be created
            UserManagerImpl.UserCreationEnum r = ServiceUtils.createUserIfRequired(_userManager,
                    userName2);
            if (r.isUserExists()) {
                // everything is OK now
                if (logger.isDebugEnabled()) {
                    logger.debug("Changing associated user from '" +
                            _printEvent.getAssociatedUser() + "' to '" + userName2 + "'");
                }
                // The new name replaces the event's user. Clearing the cached details afterwards
                // makes any later read of user inputs load the new user.
                _printEvent.setAssociatedUser(userName2);
                // force lazy loading of user details for new associated user
                _scriptInputs._userDetails = null;
            } else {
                // When the user can't be found or created, the job keeps its current associated
                // user and only a debug line is written.
                logger.debug("User creation on demand not enabled, cannot" +
                        " create user: " + userName2 + " to change associated user" +
                        " for scripting.");
            }

        }

        /**
         * Kept as an alias and simply delegates.
         */
        @Deprecated
        public void setPersonalAccountChargePriority(
                final String[] namesIn) {

            changePersonalAccountChargePriority(namesIn);
        }

        /**
         * Looks up enabled account configs by name and stores their account types, in the order
         * the lookup returns them, as the personal charge priority.
         */
        public void changePersonalAccountChargePriority(
                final String[] namesIn) {

            UserAccountConfigManager.NameLookupResponse nlr = _userAccountConfigManager.lookupEnabledConfigByName(
                    Arrays.asList(namesIn)
            );

            // Unknown names don't stop the call. They are reported as one application-log error
            // through getLog(), which goes through the keyed job-state action, and then left out
            // of the priority list.
            if (nlr.getMissing().size() > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Print script setting account priority for accounts " +
                            "that do not exists. Missing: " + nlr.getMissing());
                }

                String msg = Messages.getString(
                        AccountManagerImpl.class,
                        "PrintScriptActions.missing-user-account",
                        new String[]{
                                StringUtils.join(nlr.getMissing(), ", "),
                                _printEvent.getServerName() + "\\" + _printEvent.getPrinterName(),
                                _printEvent.getAssociatedUser()});

                getLog().error(msg);
            }

            // create the list of enabled accounts from the names.
            List<AccountTypeEnum> acctPrio = Lists.newArrayList();
            for (UserAccountConfigManager.UserAccountConfig uac : nlr.getConfig()) {
                acctPrio.add(uac.getAccountType());
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Script setting account priority to: " + acctPrio);
            }

            _scriptState.setActionPersonalAccountPriority(acctPrio);
        }

        public void chargeToSharedAccount(final String accountName) {
            if (logger.isDebugEnabled()) {
                logger.debug("Charge to shared account name: " + accountName);
            }

            // The split uses a single backslash with limit 2. "Dept\Sub\X" gives parent "Dept" and
            // sub-account "Sub\X", while "Dept" alone gives a null sub-account. A null accountName
            // would throw here.
            String[] s = accountName.split("\\\\", 2);
            String parentName;
            String subName = null;
            if (s.length == 1) {
                parentName = s[0];
            } else {
                parentName = s[0];
                subName = s[1];
            }
            Account acct = _accountManager.getSharedAccountByName(parentName, subName);

            // A missing or disabled account throws ApplicationException back to the script, and
            // the state is left unchanged.
            if (acct == null) {
                throw new ApplicationException("Script cannot charge to shared account: "
                        + accountName + ". Account does not exist.");
            }

            if (acct.isCurrentlyDisabled()) {
                throw new ApplicationException("Script cannot charge to shared account: "
                        + accountName + ". Account is disabled.");
            }

            // Only the account ID is stored on the state.
            _scriptState.setActionChargeToSharedAccountID(acct.getId());
        }

        public void redirect(final String printerName) {
            redirect(printerName, null);
        }

        /**
         * The single option "recalculateCost" defaults to false. Unknown option names produce a
         * warning, not an error.
         */
        public void redirect(final String printerName, final NativeObject optionalArgs) {
            boolean recalcCost = false;

            if (optionalArgs != null) {
                Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);

                checkForUnknownOptionalArgs("inputs.job.redirect",
                        optionalMap, "recalculateCost");

                recalcCost = parseOptionBoolean(
                        optionalMap, "recalculateCost", false);
            }

            // An unknown printer throws before any state is changed, so a failed redirect leaves
            // an earlier redirect in place.
            final Printer p = _scriptInputs.findPrinter(printerName);

            if (p == null) {
                throw new ApplicationException(
                        "Script unable to redirect to printer: "
                                + printerName + ". Printer does not exist.");
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Redirect job to: " + p.getDisplayName() +
                        ". Recalc Cost: " + recalcCost + " Optional args: " + optionalArgs);
            }

            // The server and printer names are stored in unnormalised form, together with the
            // recalculate flag.
            _scriptState.setActionRedirect(
                    p.getServerNameUnnormalised(), p.getPrinterNameUnnormalised(), recalcCost
            );

            // The new cost goes through setCost, so a NaN or negative result is ignored there.
            // This happens after the redirect has already been recorded.
            if (recalcCost) {
                setCost(_scriptInputs.getJob().calculateCostForPrinter(printerName));
            }
        }

        /**
         * Works on a copy of the map, so the caller's map keeps every key. Names that are not
         * listed as known are only logged as a warning and never rejected.
         */
        private void checkForUnknownOptionalArgs(final String functionName,
                                                 final Map<String, Object> optionalArgs, final String... knownOptions) {
            if (optionalArgs == null || optionalArgs.size() == 0) {
                return;
            }

            HashMap<String, Object> t = new HashMap<String, Object>(optionalArgs);
            for (String known : knownOptions) {
                t.remove(known);
            }

            if (t.size() > 0) {
                logger.warn(
                        "Unknown optional arguments supplied to function '" +
                                functionName + "'. Unknown args: " + t +
                                ". Script for printer: " +
                                _printEvent.getServerName() + "\\" +
                                _printEvent.getPrinterName()
                );
            }
        }

        /**
         * DISABLED replaces any release mode set earlier in the same run. The other release calls
         * also overwrite it, so the last call wins.
         */
        public void bypassReleaseQueue() {
            if (logger.isDebugEnabled()) {
                logger.debug("Disable hold release queue");
            }
            _scriptState.setActionHoldReleaseMode(ReleaseMode.DISABLED);
        }

        public void disableArchiving() {
            if (logger.isDebugEnabled()) {
                logger.debug("Disable archiving");
            }
            _scriptState.setActionDisableArchiving();
        }

        public void holdInReleaseQueue() {
            if (logger.isDebugEnabled()) {
                logger.debug("Enable hold release queue (standard)");
            }
            _scriptState.setActionHoldReleaseMode(ReleaseMode.STANDARD);
        }

        /**
         * "manager-release" maps to MANAGER_ONLY. "user-release", any other string and null all
         * map to STANDARD, and anything not recognised is also logged as a warning.
         */
        public void holdInReleaseQueue(final String mode) {
            if ("manager-release".equals(mode)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Enable hold release queue (manager mode).");
                }
                _scriptState.setActionHoldReleaseMode(ReleaseMode.MANAGER_ONLY);
            } else if ("user-release".equals(mode)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Enable hold release queue (user mode).");
                }
                _scriptState.setActionHoldReleaseMode(ReleaseMode.STANDARD);
            } else {
                logger.warn("Script setting unknown release mode: " + mode + ", assuming 'user-release'.");
                _scriptState.setActionHoldReleaseMode(ReleaseMode.STANDARD);
            }
        }

        public void convertToDuplex() {
            if (logger.isDebugEnabled()) {
                logger.debug("Convert to duplex");
            }
            _scriptState.setConvertToDuplex(true);
        }

        public void convertToGrayscale() {
            if (logger.isDebugEnabled()) {
                logger.debug("Convert to grayscale");
            }
            _scriptState.setConvertToGrayscale(true);
        }


        /**
         * The count is passed on with no range check here; zero or negative values reach the state
         * unchanged.
         */
        public void changeNumberOfCopies(final int newCopies) {
            if (logger.isDebugEnabled()) {
                logger.debug("Change number of copies to " + newCopies);
            }
            _scriptState.setChangeCopies(newCopies);
        }

        public void bypassFilters() {
            if (logger.isDebugEnabled()) {
                logger.debug("Disable printer filters");
            }
            _scriptState.setActionDisablePrintFilters();
        }

        /**
         * The text is stored as given, including null or empty.
         */
        public void setWatermark(String text) {
            if (logger.isDebugEnabled()) {
                logger.debug("Setting job watermark text to: " + text);
            }
            _scriptState.setActionSetWatermarkText(text);
        }

        @Override
        public String toString() {
            return "JobActions";
        }
    }

    public ClientWrapper getClient() {
        return _client;
    }

    /**
     * Client-facing actions: fire-and-forget messages, and prompts that wait for an answer from
     * the user's client session.
     */
    public class ClientWrapper {
        public void sendMessage(final String message) {

            // The key is "clientMsg#" plus the text, so sending the same text twice for one job
            // gives the same key both times.
            _scriptState.getJobState().performActionIfNotDone(
                    "clientMsg#" + message,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Send message to client: " + message);
                            }

                            _clientManager.sendClientMessage(
                                    _printEvent.getAssociatedUser(),
                                    _printEvent.getClientMachine(),
                                    _printEvent.getClientIP(),
                                    message);
                        }
                    }
            );
        }

        /**
         * Each prompt overload turns the script options into a map and calls one of the private
         * display methods with a fixed set of buttons.
         */
        public String promptOK(String message) {
            return promptOK(message, null);
        }

        public String promptOK(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayMessageDialog(message, new String[]{"OK"}, optionalMap);
        }

        public String promptOKCancel(String message) {
            return promptOKCancel(message, null);
        }

        public String promptOKCancel(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayMessageDialog(message, new String[]{"OK", "CANCEL"}, optionalMap);
        }

        public String promptPrintCancel(String message) {
            return promptPrintCancel(message, null);
        }

        public String promptPrintCancel(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayMessageDialog(message, new String[]{"PRINT", "CANCEL"}, optionalMap);
        }

        public String promptYesNo(String message) {
            return promptYesNo(message, null);
        }

        public String promptYesNo(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayMessageDialog(message, new String[]{"YES", "NO"}, optionalMap);
        }

        public String promptYesNoCancel(String message) {
            return promptYesNoCancel(message, null);
        }

        public String promptYesNoCancel(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayMessageDialog(message, new String[]{"YES", "NO", "CANCEL"}, optionalMap);
        }

        /**
         * Returns the label of the button the client pressed, such as "OK" or "NO", or "TIMEOUT"
         * when the dialog wait gives no response.
         */
        private String displayMessageDialog(String message, String[] buttons,
                                            Map<String, Object> optionalArgs) {

            // A null map is swapped for an empty one so that option lookups below don't need null
            // checks.
            if (optionalArgs == null) {
                optionalArgs = Collections.emptyMap();
            }

            if (logger.isDebugEnabled()) {
                logger.debug(
                        "Request message dialog - message: " + message +
                                ", buttons: " + StringUtils.join(buttons) +
                                ", optional: " + optionalArgs
                );
            }

            // Without a "questionID" option, the ID comes from the buttons and the text. Buttons
            // OK, CANCEL and message "Print?" give "clientDialog#message#OK,CANCEL#Print?".
            DialogOptions options = setupStandardDialogOptions(optionalArgs,
                    "clientDialog#message#" +
                            StringUtils.join(buttons, ",") + '#' + message);

            MessageDialogRequest dialog =
                    new MessageDialogRequest(options.uniqueID, optionalArgs, message, buttons);

            ClientDialogResponse resp = displayClientDialog(dialog, options);

            // A null result from displayClientDialog is reported to the script as the string
            // "TIMEOUT".
            if (resp == null) {
                return "TIMEOUT";
            }

            // The cast goes through Object so that the compiler accepts the conversion; a response
            // of another type would throw ClassCastException here.
            MessageDialogResponse r2 = (MessageDialogResponse) (Object) resp;

            String selectedButton = r2.getSelectedButton();

            return selectedButton;
        }


        public String promptForText(String message) {
            return promptForText(message, null);
        }

        public String promptForText(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayTextDialog(message, new String[]{"OK", "CANCEL"},
                    false, optionalMap);
        }

        public String promptForPassword(String message, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayTextDialog(message, new String[]{"OK", "CANCEL"},
                    true, optionalMap);
        }

        public String promptForPassword(String message) {
            return displayTextDialog(message, new String[]{"OK", "CANCEL"},
                    true, null);
        }

        /**
         * Returns the typed text, "CANCEL" if that button was pressed, or "TIMEOUT". The masked
         * flag is passed to the request and is set true by the password prompts.
         */
        private String displayTextDialog(String message, String[] buttons,
                                         boolean masked, Map<String, Object> optionalArgs) {

            if (optionalArgs == null) {
                optionalArgs = Collections.emptyMap();
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Request text dialog - message: " + message +
                        ", buttons: " + StringUtils.join(buttons) +
                        ", optional: " + optionalArgs
                );
            }

            // The default ID uses the "clientAsk#text#" prefix, so a text prompt never shares an
            // ID with a message dialog that has the same text and buttons.
            DialogOptions options = setupStandardDialogOptions(optionalArgs,
                    "clientAsk#text#" + StringUtils.join(buttons, ",") + '#' + message);

            TextDialogRequest dialog =
                    new TextDialogRequest(options.uniqueID, optionalArgs, message, masked, buttons);

            ClientDialogResponse resp = displayClientDialog(dialog, options);

            if (resp == null) {
                return "TIMEOUT";
            }

            TextDialogResponse r2 = (TextDialogResponse) (Object) resp;

            String selectedButton = r2.getSelectedButton();

            if (selectedButton.equals("CANCEL")) {
                return "CANCEL";
            }

            // Any button other than "CANCEL" returns the entered text.
            return r2.getText();
        }

        public String promptForChoice(String message, String[] choices) {
            return promptForChoice(message, choices, null);
        }

        public String promptForChoice(String message, String[] choices,
                                      NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            // The choices are copied into a Vector because ChoiceDialogRequest takes a Vector. A
            // null array would throw here.
            Vector<String> choiceVector = new Vector<String>(choices.length);
            for (String choice : choices) {
                choiceVector.add(choice);
            }
            return displayChoiceDialog(message, choiceVector,
                    new String[]{"OK", "CANCEL"}, optionalMap);
        }

        private String displayChoiceDialog(String message, Vector<String> choices,
                                           String[] buttons, Map<String, Object> optionalArgs) {

            if (optionalArgs == null) {
                optionalArgs = Collections.emptyMap();
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Request choice dialog - message: " + message +
                        ", choices: " + choices + ", buttons: " + StringUtils.join(buttons) +
                        ", optional: " + optionalArgs
                );
            }

            // The choices are part of the default ID, so the same question with a different list
            // of choices counts as a separate dialog.
            DialogOptions options = setupStandardDialogOptions(optionalArgs,
                    "clientAsk#choice#" +
                            StringUtils.join(choices, ",") + '#' +
                            StringUtils.join(buttons, ",") + '#' + message
            );

            ChoiceDialogRequest dialog =
                    new ChoiceDialogRequest(options.uniqueID, optionalArgs, message, choices, buttons);

            ClientDialogResponse resp = displayClientDialog(dialog, options);

            if (resp == null) {
                return "TIMEOUT";
            }

            ChoiceDialogResponse r2 = (ChoiceDialogResponse) (Object) resp;

            String selectedButton = r2.getSelectedButton();

            if (selectedButton.equals("CANCEL")) {
                return "CANCEL";
            }

            // Returns the chosen item for any button other than "CANCEL".
            return r2.getChoice();
        }


        public Object promptForForm(String htmlForm) {
            return promptForForm(htmlForm, null);
        }

        public Object promptForForm(String htmlForm, NativeObject optionalArgs) {
            Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
            return displayFormDialog(htmlForm,
                    new String[]{"OK", "CANCEL"}, optionalMap);
        }


        /**
         * Returns "TIMEOUT" or "CANCEL" as strings. Otherwise it returns a NativeObject that holds
         * the form fields.
         */
        private Object displayFormDialog(String htmlForm, String[] buttons,
                                         Map<String, Object> optionalArgs) {

            if (optionalArgs == null) {
                optionalArgs = Collections.emptyMap();
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Request form dialog - " +
                        "html form: " + htmlForm + ", buttons: " + StringUtils.join(buttons) +
                        ", optional: " + optionalArgs
                );
            }

            // The default ID uses an MD5 sum of the HTML rather than the HTML itself, which keeps
            // the key short while still changing when the form changes.
            DialogOptions options = setupStandardDialogOptions(optionalArgs,
                    "clientAsk#form#" +
                            StringUtils.join(buttons, ",") + '#' +
                            Checksum.getMD5Sum(htmlForm)
            );

            HTMLFormDialogRequest dialog =
                    new HTMLFormDialogRequest(options.uniqueID, optionalArgs, htmlForm, buttons);

            ClientDialogResponse resp = displayClientDialog(dialog, options);

            if (resp == null) {
                return "TIMEOUT";
            }

            HTMLFormDialogResponse r2 = (HTMLFormDialogResponse) (Object) resp;

            String selectedButton = r2.getSelectedButton();

            if (selectedButton.equals("CANCEL")) {
                return "CANCEL";
            }

            final String formDataStr = r2.getFormData().toString();
            // Overriding getDefaultValue makes the object convert to the form data's string form
            // when a script uses it as a string.
            NativeObject no = new NativeObject() {
                static final long serialVersionUID = -6345305608474346996L;

                @Override
                public Object getDefaultValue(Class<?> typeHint) {
                    return formDataStr;
                }
            };

            // Each submitted field becomes a read-only property, so the script can read a field by
            // name but cannot assign to it.
            for (Map.Entry<String, String> e : r2.getFormData().entrySet()) {
                no.defineProperty(e.getKey(), e.getValue(), NativeObject.READONLY);
            }

            return no;
        }

        /**
         * Reads the wait options shared by all dialogs from the script's options and removes them
         * from the map.
         */
        private DialogOptions setupStandardDialogOptions(
                Map<String, Object> optionalArgs, String defaultUniqueID) {

            DialogOptions options = new DialogOptions();

            // A numeric timeoutSecs is cut to an int, so 30.7 becomes 30. A missing or non-numeric
            // value falls back to the default stored on the state.
            Object temp = optionalArgs.get("timeoutSecs");
            if (temp instanceof Number) {
                options.timeoutSecs = ((Number) temp).intValue();
            } else {
                options.timeoutSecs = _scriptState.getDefaultClientTimeoutSecs();
            }

            // "fastResponse" may be a boolean or a hold time in milliseconds
            if (parseOptionBoolean(optionalArgs, "fastResponse", false)) {
                options.printHoldMillis = 2000;
            } else {
                temp = optionalArgs.get("fastResponse");
                if (temp instanceof Number) {
                    Number num = (Number) temp;
                    options.printHoldMillis = Math.min(Math.max(1000, num.intValue()), 10000);
                }
            }

            // unique id to separate this question from any other.
            options.uniqueID = (String) optionalArgs.get("questionID");
            if (StringUtils.isBlank(options.uniqueID)) {
                options.uniqueID = defaultUniqueID;
            }

            // These three keys are removed before the dialog request is built, so the request
            // receives only the remaining options.
            optionalArgs.remove("timeoutSecs");
            optionalArgs.remove("questionID");
            optionalArgs.remove("fastResponse");

            return options;
        }


        /**
         * Runs the dialog as a job-state action keyed by its unique ID, with the option's timeout.
         * The action either returns the client's response or throws PrintScriptContinuation to
         * keep the job waiting.
         */
        private ClientDialogResponse displayClientDialog(
                final MessageDialogRequest dialog, final DialogOptions dialogOptions) {

            ClientDialogResponse resp = _scriptState.getJobState().performActionIfNotDone(
                    dialog.getUniqueID(), dialogOptions.timeoutSecs,
                    new ScriptJobState.ActionWithResult<ClientDialogResponse>() {

                        @Override
                        public ClientDialogResponse run() {
                            // The session is found from the event's client identity and associated
                            // user.
                            ClientSession session =
                                    _clientManager.getClientSessionForPrintPopup(
                                            _printEvent.getClientIdentity(),
                                            _printEvent.getAssociatedUser());

                            // With no client session, the job logs a recent-activity warning and
                            // throws a continuation with hold -1.
                            if (session == null) {
                                _recentActivityLogManager.logWarn(Messages.getString(AccountManagerImpl.class,
                                        "PrintScriptActions.log-hold-for-dialog-no-client",
                                        new String[]{
                                                _printEvent.getAssociatedUser(),
                                                _printEvent.getClientMachineOrIp()}));

                                throw new PrintScriptContinuation(
                                        "Waiting, no client session found for: " + dialog, -1);
                            }

                            // The "holding for dialog" entry is logged only when the session
                            // reports that it has not yet received this dialog ID for this event.
                            if (!session.hasRequestedCustomDialog(
                                    _printEvent.getEventID(),
                                    dialog.getUniqueID())) {

                                _recentActivityLogManager.logInfo(Messages.getString(AccountManagerImpl.class,
                                        "PrintScriptActions.log-hold-for-dialog",
                                        new String[]{
                                                _printEvent.getAssociatedUser(),
                                                _printEvent.getClientMachineOrIp()}));
                            }

                            // call and wait for response from client.
                            ClientDialogResponse response =
                                    session.showCustomDialog(_printEvent, dialog, dialogOptions.timeoutSecs + 80 + 10);

                            // With no answer yet, the continuation carries printHoldMillis: -1 by
                            // default, or the hold worked out from "fastResponse".
                            if (response == null) {
                                // not responded yet, wait some more...
                                throw new PrintScriptContinuation("Waiting for client response for: "
                                        + dialog, dialogOptions.printHoldMillis);
                            }

                            return response;
                        }

                        @Override
                        public void timedOut() {
                            ClientSession session =
                                    _clientManager.getClientSessionForPrintPopup(
                                            _printEvent.getClientIdentity(),
                                            _printEvent.getAssociatedUser());

                            if (session != null) {
                                session.cancelCustomDialog(
                                        _printEvent.getEventID(),
                                        dialog.getUniqueID());
                            }
                        }
                    }
            );

            return resp;
        }

        /**
         * The new default applies only to dialogs set up afterwards that give no "timeoutSecs"
         * option.
         */
        public void setDefaultTimeoutSecs(int secs) {
            if (logger.isDebugEnabled()) {
                logger.debug("Set default client timeout secs: " + secs);
            }
            _scriptState.setDefaultClientTimeoutSecs(secs);
        }


        @Override
        public String toString() {
            return "ClientActions";
        }

    }

    /**
     * Holds the options for one dialog. printHoldMillis stays -1 unless "fastResponse" sets it.
     */
    private static class DialogOptions {
        public String uniqueID;
        public int timeoutSecs;
        public int printHoldMillis = -1;
    }

    public LogWrapper getLog() {
        return _log;
    }

    /**
     * info, warning and error write to the application log through the keyed job-state action.
     * debug writes only to the server log.
     */
    public class LogWrapper {
        public void info(final String message) {
            performAppLog(ApplicationLogLevelEnum.INFORMATION, message);
        }

        public void warning(final String message) {
            performAppLog(ApplicationLogLevelEnum.WARNING, message);
        }

        public void error(final String message) {
            performAppLog(ApplicationLogLevelEnum.ERROR, message);
        }

        private void performAppLog(final ApplicationLogLevelEnum level, final String message) {
            // The key joins the level name and the text, so the same message at a different level
            // gets a different key.
            _scriptState.getJobState().performActionIfNotDone(
                    "appLog#" + level.getName() + "#" + message,
                    new Runnable() {
                        @Override
                        public void run() {
                            _appLogManager.logRaw("", level, message);
                        }
                    }
            );
        }

        /**
         * Logged at info level on the server logger, with the "Script: " prefix, and not through
         * the job state.
         */
        public void debug(final String log) {
            logger.info("Script: " + log);
        }

        @Override
        public String toString() {
            return "LogActions";
        }
    }

    /**
     * Accepts Boolean values and the strings "true" or "false" in any case. null returns the
     * default. Any other value, for example the Number 3000 given for "fastResponse", is logged at
     * debug level and also returns the default.
     */
    private static Boolean parseOptionBoolean(
            Map<String, Object> optionalArgs, String name, Boolean defaultVal) {

        Object obj = optionalArgs.get(name);

        if (obj == null) {
            return defaultVal;
        } else if (obj instanceof Boolean) {
            return (Boolean) obj;
        } else if (obj instanceof String) {
            String s = (String) obj;
            if (s.equalsIgnoreCase("true")) {
                logger.debug("Converting string 'true' to boolean for '" + name + "'");
                return true;
            } else if (s.equalsIgnoreCase("false")) {
                logger.debug("Converting string 'false' to boolean for '" + name + "'");
                return false;
            }
        }

        logger.debug(
                "Unexpected value for boolean argument: " + name + ": " +
                        defaultVal + " - " + obj.getClass().getSimpleName()
        );
        return defaultVal;
    }

    /**
     * Reads "saveWhenCancelled" from the script options and defaults to false when the option is
     * absent or not a boolean.
     */
    private static boolean getSaveWhenCancelledArg(NativeObject optionalArgs) {
        Map<String, Object> optionalMap = ScriptUtils.nativeObjectToNameMap(optionalArgs);
        return parseOptionBoolean(
                optionalMap, "saveWhenCancelled", false
        );
    }

    @Override
    public String toString() {
        return "PrintScriptActions";
    }
}
