/*
 * Sends user-facing notifications by email, pop-up command, client message or an external program,
 * and seeds the default notification options. The user-based entry point asks the
 * NotificationUtils helpers whether a notification is due and which option applies. It formats the
 * message and subject once, then schedules one background task per enabled, configured and
 * unfiltered method. Each task reloads the user by id and dispatches on the method. Lists of raw
 * addresses and queued emails go instead through a private single-thread executor. All
 * collaborators arrive through setters, and each must be set before the calls that use it.
 */
package biz.brarorex.pcng.service.impl;

import static biz.brarorex.pcng.server.SecurityConfig.resolvePathForCustomExecutable;
import static biz.brarorex.pcng.service.NotificationUtils.ALL_REASONS;
import static biz.brarorex.pcng.service.NotificationUtils.formatMessage;
import static biz.brarorex.pcng.service.NotificationUtils.getNotificationCodeFromReason;
import static biz.brarorex.pcng.service.NotificationUtils.getNotificationMessageKey;
import static biz.brarorex.pcng.service.NotificationUtils.getNotificationOption;
import static biz.brarorex.pcng.service.NotificationUtils.getNotificationSubjectKey;
import static biz.brarorex.pcng.service.NotificationUtils.getUserEmailAddress;
import static biz.brarorex.pcng.service.NotificationUtils.isNotificationMethodConfigured;
import static biz.brarorex.pcng.service.NotificationUtils.isNotificationMethodFilteredOut;
import static biz.brarorex.pcng.service.NotificationUtils.isSendNotification;
import static biz.brarorex.pcng.util.Messages.getOptString;
import static biz.brarorex.pcng.util.Messages.getString;
import static org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.NotificationMethod;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.NotificationOption;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.persistence.UserDAO;
import biz.brarorex.pcng.service.BackgroundTaskManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.MailManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.util.ProcessUtils;
import biz.brarorex.pcng.util.ProcessUtils.LineStreamHandler;
import biz.brarorex.pcng.util.io.NullLineHandler;
import biz.brarorex.pcng.util.io.StringBufferLineHandler;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.papercut.server.lang.service.ServiceException;

import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationManagerImpl implements NotificationManager {
    private static final Logger logger = LoggerFactory.getLogger(NotificationManagerImpl.class);
    /**
     * One worker thread, so recipient-list notifications and queueEmailNotification run one at a
     * time in submission order; the name format numbers the thread, e.g.
     * queue-email-notification-0.
     */
    private final ExecutorService _executorService = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setNameFormat("queue-email-notification-%d").build());

    /**
     * Collaborators injected through the setters below; none is null-checked here, so each must be
     * set before the methods that use it run.
     */
    private ConfigManager _configManager;
    private MailManager _mailManager;
    private ClientManager _clientManager;
    private CreditUtilities _creditUtilities;
    private BackgroundTaskManager _backgroundTaskManager;
    private UserAccountConfigManager _userAccountConfigManager;
    /**
     * Read through getUserDao when a background task reloads the user.
     */
    private UserDAO _userDao;

    @Override
    public void sendNotification(final User toUser, @Nullable final String clientMachine,
            @Nullable final String clientIP, final Object reason,
            @Nullable final Map<String, Object> notificationData) {
        // Same as the six-argument form with no filter list.
        sendNotification(toUser, clientMachine, clientIP, reason, notificationData, null);
    }

    @Override
    public void sendNotification(final User toUser, @Nullable final String clientMachine,
            @Nullable final String clientIP, final Object reason,
            @Nullable final Map<String, Object> notificationData, @Nullable final List<NotificationMethod> filterOut) {

        // Returns before any formatting when the config, user and reason say no notification is
        // due.
        if (!isSendNotification(_configManager, toUser, reason)) {
            return;
        }

        // The option carries the message and subject templates and the enabled methods for this
        // reason.
        NotificationOption notificationOption = getNotificationOption(_configManager, reason);
        sendNotificationToEnabledMethods(toUser, clientMachine, clientIP, notificationOption, notificationData,
                filterOut);
    }

    @Override
    public void sendNotification(final List<String> recipients, final Object reason,
            @Nullable final Map<String, Object> notificationData) {
        // A null or empty list is logged and ignored rather than raising an error.
        if ((recipients == null) || recipients.isEmpty()) {
            logger.info("Skipping notification as there are no recipients");
            return;
        }

        NotificationOption notificationOption = getNotificationOption(_configManager, reason, true);

        // A null user is passed because the recipients here are plain addresses, not users.
        final String message =
                formatMessage(_configManager, _creditUtilities, notificationOption.getMessage(), null, notificationData);

        // A missing subject template stays null instead of being formatted.
        final String subject = (notificationOption.getSubject() != null)
                ? formatMessage(_configManager, _creditUtilities, notificationOption.getSubject(), null, notificationData)
                : null;

        // Checked after formatting, so a template that expands to only whitespace is skipped too;
        // the subject has already been formatted by then.
        if (StringUtils.isBlank(message)) {
            logger.info("Skipping notification as message content is blank");
            return;
        }

        // Message and subject are built once and shared; each address is its own executor task, so
        // one failing send is logged and does not stop the rest.
        for (final String address : recipients) {
            _executorService.submit(() -> {
                try {
                    sendEmailNotification(address, message, subject);
                } catch (Exception e) {
                    logger.error("Error sending notification to recipient: {}", address, e);
                }
            });
        }
    }

    private void sendNotificationToEnabledMethods(final User toUser, @Nullable String clientMachine,
            @Nullable String clientIP, final NotificationOption notificationOption,
            @Nullable final Map<String, Object> notificationData, @Nullable final List<NotificationMethod> filterOut) {
        String message = formatMessage(_configManager, _creditUtilities, notificationOption.getMessage(), toUser,
                notificationData);

        String subject = (notificationOption.getSubject() != null)
                ? formatMessage(_configManager, _creditUtilities, notificationOption.getSubject(), toUser,
                notificationData)
                : null;

        // Trimming to null makes blank text count as absent: a blank message ends the call with
        // nothing sent, while a blank subject is simply passed on as null.
        message = StringUtils.trimToNull(message);
        subject = StringUtils.trimToNull(subject);

        if (message == null) {
            return;
        }

        logger.debug("Send notification to: {}, subject: {}, message: {}", toUser, subject, message);

        // Blank client names and addresses become null before the background tasks capture them.
        clientMachine = StringUtils.trimToNull(clientMachine);
        clientIP = StringUtils.trimToNull(clientIP);

        // Each enabled method must have its transport configured and must not be in filterOut;
        // e.g. with EMAIL and CLIENT enabled and filterOut holding EMAIL, only CLIENT is
        // scheduled.
        for (NotificationMethod notificationMethod : notificationOption.getEnabledNotificationMethods()) {
            if (!isNotificationMethodConfigured(_configManager, notificationMethod)) {
                continue;
            }
            if (isNotificationMethodFilteredOut(notificationMethod, filterOut)) {
                continue;
            }

            // This try covers only scheduling; failures of the send itself happen later inside the
            // background task.
            try {
                sendNotificationInBackground(toUser, clientMachine, clientIP, notificationMethod, message, subject);
            } catch (Exception e) {
                logger.error("Error sending notification. {}", e.getMessage(), e);
            }
        }
    }

    /**
     * Sends the notification from a background task, refetching the user by id.
     */
    private void sendNotificationInBackground(final User toUser, @Nullable final String clientMachine,
            @Nullable final String clientIP, final NotificationMethod method, final String message,
            @Nullable final String subject) {

        // Only the id is captured, so the task works with the user as loaded when it runs.
        final long userId = toUser.getId();
        _backgroundTaskManager.addSingleRunTask(() -> {

            User toUserRefetch = getUserDao().findById(userId);
            // A user no longer found raises IllegalStateException outside the try below, so it
            // escapes the task instead of being logged by that catch.
            if (toUserRefetch == null) {
                throw new IllegalStateException();
            }

            try {
                // Goes through the public per-method dispatch with the already formatted text.
                sendNotification(toUserRefetch, clientMachine, clientIP, method, message, subject);
            } catch (Exception e) {
                logger.error("Error sending notification to user: {}, machine: {}, ip: {}", toUserRefetch, clientMachine,
                        clientIP, e);
            }
        });
    }

    @Override
    public void sendNotification(final User toUser, @Nullable final String clientMachine,
            @Nullable final String clientIP, final NotificationMethod notificationMethod, final String message,
            @Nullable final String subject) {

        logger.debug("Send notification for method: {}", notificationMethod);

        // Dispatches by identity on the enum value; any method other than these four raises
        // IllegalArgumentException.
        if (notificationMethod == NotificationMethod.EMAIL) {
            sendEmailNotification(toUser, message, subject);
        } else if (notificationMethod == NotificationMethod.WINPOPUP) {
            String machineOrIP = (StringUtils.isNotBlank(clientMachine)) ? clientMachine : clientIP;
            sendWinpopupNotification(toUser, machineOrIP, message);
        } else if (notificationMethod == NotificationMethod.CLIENT) {
            // The client channel receives both the machine and the IP, each possibly null.
            _clientManager.sendClientMessage(toUser.getUserName(), clientMachine, clientIP, message);
        } else if (notificationMethod == NotificationMethod.CUSTOM) {
            sendCustomNotification(toUser, clientMachine, clientIP, message);
        } else {
            throw new IllegalArgumentException("Unknown notification method: " + notificationMethod);
        }
    }

    @Override
    public void sendEmailNotification(final String emailAddress, final String message,
            @Nullable final String subject) {
        // A blank address fails before the mail manager is touched.
        if (StringUtils.isBlank(emailAddress)) {
            throw new ServiceException("No email address specified.");
        }

        _mailManager.send(emailAddress, subject, message);
    }

    @Override
    public void sendEmailNotification(final List<String> emailAddresses, final String message, final String subject) {
        // An empty list raises ServiceException; a null list fails on isEmpty itself.
        if (emailAddresses.isEmpty()) {
            throw new ServiceException("No email address specified.");
        }

        _mailManager.send(emailAddresses, subject, message);
    }

    @Override
    public void queueEmailNotification(final String emailAddress, final String message, final String subject) {
        // A failure is rethrown on the executor thread with the address in its message and the
        // original failure as its cause; the caller gets no result back.
        _executorService.execute(() -> {
            try {
                logger.debug("Queuing email notification to be sent to: {}", emailAddress);
                sendEmailNotification(emailAddress, message, subject);
            } catch (Exception e) {
                throw new ServiceException("Email could not be send to: " + emailAddress, e);
            }
        });
    }

    private void sendCustomNotification(final User toUser, @Nullable final String clientMachine,
            @Nullable final String clientIP, final String message) {
        // The setting is trimmed so that blank means unset; with no resolved path a
        // ServiceException carrying the localised not-configured text is thrown before any process
        // starts.
        String customProg = StringUtils.trimToNull(_configManager.getString("notify.custom-program"));
        Path customProgPath = resolvePathForCustomExecutable(customProg).orElseThrow(
                () -> new ServiceException(getString(getClass(), "NotificationManager.custom-program-not-configured")));

        // Host prefers the IP here, the reverse of the pop-up choice, and falls back to the
        // machine name, which may itself be null.
        String host = (StringUtils.isBlank(clientIP)) ? clientMachine : clientIP;

        // Fixed argument order: program path, external user name, email, host; the three values go
        // through quoteArgument while the path does not.
        int args = 4;
        String cmd[] = new String[args];
        int arg = 0;
        cmd[arg++] = customProgPath.toString();
        cmd[arg++] = ProcessUtils.quoteArgument(toUser.getExternalUserName());
        cmd[arg++] = ProcessUtils.quoteArgument(toUser.getEmail());
        cmd[arg++] = ProcessUtils.quoteArgument(host);

        // The message is fed to the program's standard input, standard output is discarded and
        // standard error is kept for the failure text.
        Reader input = new StringReader(message);
        StringBufferLineHandler stderr = new StringBufferLineHandler();

        try {
            int exitStatus = ProcessUtils.exec(cmd, new LineStreamHandler(input, NullLineHandler.getInstance(), stderr));

            if (exitStatus != 0) {
                throw new ServiceException(
                        "Exited with status: " + exitStatus + ". Standard Error: " + stderr.getStringBuffer());
            }
        } catch (Exception e) {
            // This catch also wraps the nonzero-exit exception thrown just above, so that case
            // reaches the caller wrapped twice, with the full command line in the outer message.
            throw new ServiceException(
                    "Failed running '" + StringUtils.join(cmd, ' ') + "': " + e.getMessage() + ".", e);
        }
    }

    private void sendWinpopupNotification(final User toUser, @Nullable final String clientMachine,
            final String message) {
        String[] cmd = null;

        // A version that does not parse as a double, e.g. "10.0.1", stays 0.0 and so selects the
        // net.exe branch.
        double osVersion = 0.0D;
        try {
            osVersion = Double.parseDouble(SystemUtils.OS_VERSION);
        } catch (Exception e) {
            // unparseable version is treated as 0.0
        }

        // Windows at version 6.0 or above uses msg.exe; any other host, including non-Windows
        // ones, builds a four-part net.exe send command.
        if (IS_OS_WINDOWS && (osVersion >= 6.0)) {
            // windows vista/2008 use msg.exe
            List<String> parameters = new ArrayList<>(4);
            parameters.add("msg.exe");

            parameters.add(ProcessUtils.quoteArgument(toUser.getExternalUserName()));

            // using this parameter will mean we need to make sure the user is connected to this server
            // if it is the server, we shall just send to the user
            if (StringUtils.isNotBlank(clientMachine)) {
                parameters.add(ProcessUtils.quoteArgument("/SERVER:" + clientMachine));
            }

            // The message is added unquoted as the last argument.
            parameters.add(message);
            cmd = parameters.toArray(new String[0]);
        } else {
            boolean sendToComputer = _configManager.getBoolean("notify.winpopup-to-computer");

            cmd = new String[4];

            cmd[0] = "net.exe";
            cmd[1] = "send";

            // Targets the computer only when that setting is on and a machine name is known;
            // otherwise the user name.
            if (sendToComputer && StringUtils.isNotBlank(clientMachine)) {
                cmd[2] = ProcessUtils.quoteArgument(clientMachine);
            } else {
                cmd[2] = ProcessUtils.quoteArgument(toUser.getExternalUserName());
            }

            // Carriage returns are dropped and each line feed becomes the character with code 20,
            // so a multi-line message stays one argument; e.g. "a\r\nb" becomes a, that character,
            // b.
            String netNewLineChar = String.valueOf((char) 20);
            String temp = message.replaceAll("\r", "");
            temp = temp.replaceAll("\n", netNewLineChar);
            cmd[3] = temp;
        }

        StringBufferLineHandler stderr = new StringBufferLineHandler();

        try {
            // No input reader is passed, since the message travels as a command argument.
            int exitStatus = ProcessUtils.exec(cmd, new LineStreamHandler(null, NullLineHandler.getInstance(), stderr));

            if (exitStatus != 0) {
                throw new ServiceException(
                        "Exited with status: " + exitStatus + ". Standard Error: " + stderr.getStringBuffer());
            }
        } catch (Exception e) {
            // Failures, including a nonzero exit, are only logged at debug level and never reach
            // the caller, unlike the custom-program path.
            logger.debug("Failed sending winpopup message using command: '{}': {}.", StringUtils.join(cmd, ' '),
                    e.getMessage());
        }
    }

    private void sendEmailNotification(final User toUser, final String message, @Nullable final String subject) {
        // The address comes from getUserEmailAddress; a blank result throws with the user name in
        // the localised text, which the background task's catch logs.
        String email = getUserEmailAddress(_configManager, toUser);
        if (StringUtils.isBlank(email)) {
            throw new ServiceException(
                    getString(getClass(), "NotificationManager.no-email-address", toUser.getUserName()));
        }

        _mailManager.send(email, subject, message);
    }

    @Override
    public void setupNotificationDefaults() {
        final ConfigManager cm = _configManager;

        // A fresh option is built per reason with its code; one whose defaults are already saved
        // is skipped, so options saved earlier are left untouched on a later run.
        for (Object reason : ALL_REASONS) {
            NotificationOption notifOption = new NotificationOption();
            notifOption.setReason(reason);
            notifOption.setNotificationCode(getNotificationCodeFromReason(reason));

            if (notifOption.areDefaultsSaved(cm)) {
                continue;
            }

            logger.debug("Setting up default notification option");
            // setup defaults
            notifOption.setEnabled(true);

            // Every option starts enabled, and these four reasons are switched off by default.
            if (reason == "low-credit") {
                notifOption.setEnabled(false);
            } else if (reason == PrintDeniedReasonEnum.ALLOWED) {
                notifOption.setEnabled(false);
            } else if (reason == "held-job-after-deletion") {
                notifOption.setEnabled(false);
            } else if (reason == "cancel-job") {
                notifOption.setEnabled(false);
            }

            // The scan and fax delivery reasons additionally get email enabled.
            if (reason == "scan-delivery-completed" || reason == "scan-delivery-failed"
                    || reason == "scan-max-job-size-exceeded" || reason == "scan-fax-delivery-completed"
                    || reason == "scan-fax-delivery-failed" || reason == "scan-fax-max-job-size-exceeded"
                    || reason == "scan-delivery-first-retry" || reason == "scan-fax-delivery-first-retry") {
                notifOption.setNotificationMethodEnabled(NotificationMethod.EMAIL, true);
            }

            // The default message key must resolve, while the subject uses the optional lookup and
            // may stay null.
            notifOption.setMessage(getDefaultNotificationMessage(notifOption.getNotificationCode()));
            notifOption.setSubject(getDefaultNotificationSubject(notifOption.getNotificationCode()));

            // Whatever the reason, each new option ends with pop-up off and client on before it is
            // saved.
            notifOption.setNotificationMethodEnabled(NotificationMethod.WINPOPUP, false);
            notifOption.setNotificationMethodEnabled(NotificationMethod.CLIENT, true);
            notifOption.save(cm);
        }
    }

    private String getDefaultNotificationMessage(final String notificationCode) {
        return getString(getClass(), getNotificationMessageKey(notificationCode));
    }

    @Nullable
    private String getDefaultNotificationSubject(final String notificationCode) {
        // Returns null when no subject text exists for the code.
        return getOptString(getClass(), getNotificationSubjectKey(notificationCode));
    }

    @Override
    public void sendLowBalanceNotificationToClientIfRequired(final User user, final ClientSession clientSession) {
        // Returns at once unless the low-credit option has the client method enabled.
        NotificationOption lowCreditNotif = getNotificationOption(_configManager, "low-credit");
        if (!lowCreditNotif.isNotificationMethodEnabled(NotificationMethod.CLIENT)) {
            return;
        }

        // Only users whose built-in account is restricted and who may see their personal balance
        // are considered.
        if (!(user.getBuiltInUserAccount().isRestricted() && user.isPersonalBalanceVisibleToUser())) {
            return;
        }

        // Sums personal accounts of enabled types; e.g. 3.00 and 1.50 give 4.50, below a limit of
        // 5.00, so a message goes out, while exactly 5.00 is not low.
        double balance = 0.0D;
        List<AccountTypeEnum> enabledAccountTypes = _userAccountConfigManager.getEnabledAccountTypes();
        for (Account acct : user.getAccounts()) {
            if (acct.isAnyUserPersonalAccount() && enabledAccountTypes.contains(acct.getAccountType())) {
                balance += acct.getBalance();
            }
        }

        double warningLimit = _configManager.getDouble("notify.low-balance-limit");
        boolean lowBalance = (balance < warningLimit);
        if (!lowBalance) {
            return;
        }

        // Users flagged as unauthenticated are skipped even when their balance is low.
        if (user.getAttributes().getBoolean("unauthenticated", false)) {
            return;
        }

        Map<String, Object> notificationData = new HashMap<>();
        // The summed balance is the only data handed to the template.
        notificationData.put("balance", balance);

        String message =
                formatMessage(_configManager, _creditUtilities, lowCreditNotif.getMessage(), user, notificationData);
        // Sent straight to the given session, bypassing the enabled-method loop and the background
        // tasks.
        _clientManager.sendClientMessage(clientSession, message);
    }

    public void setConfigManager(final ConfigManager configManager) {
        _configManager = configManager;
    }

    public void setMailManager(final MailManager mailManager) {
        _mailManager = mailManager;
    }

    public void setBackgroundTaskManager(final BackgroundTaskManager backgroundTaskManager) {
        _backgroundTaskManager = backgroundTaskManager;
    }

    public void setClientManager(final ClientManager clientManager) {
        _clientManager = clientManager;
    }

    public void setCreditUtilities(final CreditUtilities creditUtilities) {
        _creditUtilities = creditUtilities;
    }

    public void setUserAccountConfigManager(final UserAccountConfigManager accountConfigManager) {
        _userAccountConfigManager = accountConfigManager;
    }

    /**
     * Used by the background task to reload the user when it runs.
     */
    public UserDAO getUserDao() {
        return _userDao;
    }

    public void setUserDao(final UserDAO _userDao) {
        this._userDao = _userDao;
    }
}
