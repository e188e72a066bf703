package biz.brarorex.pcng.scripting;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.UserManager;

import com.google.common.collect.Lists;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.NativeObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base script actions with reusable wrappers (Log, Utils, User/Printer
 * property ops).
 */
public abstract class AbstractScriptActions {

    private static final Logger logger = LoggerFactory.getLogger(AbstractScriptActions.class);

    /**
     * Script-defined properties are namespaced under "script.user-defined.&lt;name&gt;"
     * so the server's own attributes can't be overwritten from user scripts.
     */
    public static final String SCRIPT_PROPERTY_PREFIX = "script.user-defined.";

    /**
     * Property calls from every wrapper only queue operations on this state. They reach users,
     * printers or config only when the state is later passed to
     * ScriptPropertiesService.saveScriptProperties.
     */
    private final AbstractScriptState<?> _scriptState;
    private final ApplicationLogManager _appLogManager;
    private final UserManager _userManager;
    private final ConfigManager _configManager;
    private final NotificationManager _notificationManager;

    private final LogWrapper _log;
    private final UserWrapper _user;
    private final UtilWrapper _utils;

    public AbstractScriptActions(AbstractScriptState<?> scriptState,
                                 ApplicationLogManager applicationLogManager,
                                 UserManager userManager,
                                 ConfigManager configManager,
                                 NotificationManager notificationManager) {
        this._scriptState = scriptState;
        this._appLogManager = applicationLogManager;
        this._userManager = userManager;
        this._configManager = configManager;
        this._notificationManager = notificationManager;
        // The wrappers are inner classes, so each one reaches this instance's managers and script
        // state. One of each is built per actions object and returned by the getters.
        this._user = new UserWrapper();
        this._log = new LogWrapper();
        this._utils = new UtilWrapper();
    }

    /**
     * Accessor for the script's Log wrapper.
     *
     * @return The LogWrapper wrapper instance.
     */
    public LogWrapper getLog() {
        return _log;
    }

    /**
     * Provides the scripts access to log entries in the PaperCut application
     * log.
     *
     * All logs are from the script context.
     */
    public class LogWrapper {

        /**
         * Script API method to log to the Application log with info level
         * severity.
         *
         * @param message The message to display in the Application log.
         */
        public void info(String message) {
            performAppLog(ApplicationLogLevelEnum.INFORMATION, message);
        }

        /**
         * Script API method to log to the Application log with warning level
         * severity.
         *
         * @param message The message to display in the Application log.
         */
        public void warning(String message) {
            performAppLog(ApplicationLogLevelEnum.WARNING, message);
        }

        /**
         * Script API method to log to the Application log with error level
         * severity.
         *
         * @param message The message to display in the Application log.
         */
        public void error(String message) {
            performAppLog(ApplicationLogLevelEnum.ERROR, message);
        }

        /**
         * All three Application log levels go through here, so a subclass of LogWrapper can
         * override this one method to change how script messages are recorded.
         */
        protected void performAppLog(final ApplicationLogLevelEnum level, final String message) {
            _appLogManager.logRaw("", level, message);
        }

        /**
         * Log message to the system log with INFO level.
         *
         * @param log Text to write to the log file.
         */
        public void debug(String log) {
            // Written at INFO despite the method name, and to the server log rather than the
            // Application log. The "Script:" prefix marks where the line came from.
            logger.info("Script: {}", log);
        }

        @Override
        public String toString() {
            return "LogActions";
        }
    }

    /**
     * Accessor for the script's Utilities wrapper.
     *
     * @return The UtilWrapper wrapper instance.
     */
    public UtilWrapper getUtils() {
        return _utils;
    }

    /**
     * Provides access to generic methods not related to print jobs or devices.
     *
     * By default, property values will only be applied if the hook completes
     * with COMPLETE status.
     */
    public class UtilWrapper {

        /**
         * Script API method which can be used to set a global prop in the
         * server.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * e.g.
         *
         * Actions.Utils.onCompletionSaveProperty("myPropValue", "@pageNo");
         *
         * The property will be saved when the hook has completed successfully.
         *
         * NOTE: Any existing property value associated with the same prop
         * reference would be overridden.
         *
         * @param propName Name of the property to be set.
         * @param value The value to set for the property.
         */
        public void onCompletionSaveProperty(String propName, Object value) {

            // saveWhenCancelled is false here, so the value is written only if the hook completes.
            // The name is prefixed, so "count" becomes "script.user-defined.count". A second call
            // with the same name in one run replaces the queued value.
            _scriptState.getGlobalProps().addSetOperation(SCRIPT_PROPERTY_PREFIX + propName, value, false);
        }

        /**
         * Script API method which can be used to set a global prop in the
         * server.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * NOTE: Any existing property value associated with the same prop
         * reference would be overridden.
         *
         * @param propName Name of the property to be set.
         * @param value Value to set for the property.
         * @param optionalArgs Optional arguments deciding whether the property
         * is also saved when the hook is cancelled.
         */
        public void onCompletionSaveProperty(String propName, Object value, NativeObject optionalArgs) {

            // ScriptUtils reads the save-when-cancelled choice from the script's options object.
            // When it is true, the value is written even if the hook is cancelled.
            _scriptState.getGlobalProps().addSetOperation(SCRIPT_PROPERTY_PREFIX + propName, value, ScriptUtils.getSaveWhenCancelledArg(optionalArgs));
        }

        /**
         * Script API method which can be used to increment a global prop in the
         * server. The property value will be a number of type double.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * e.g.
         *
         * Actions.Utils.onCompletionIncrementNumberProperty("myPropValue",
         * "@pageNo");
         *
         * NOTE: The existing property value should also be a number to avoid
         * unexpected results.
         *
         * @param propName The name of the property to be incremented.
         * @param increment The amount to increment the property by (can be a
         * decimal number e.g. 0.25).
         */
        public void onCompletionIncrementNumberProperty(String propName, double increment) {

            // Only the last increment queued for a name in one run is kept, so calls with 1 and
            // then 2 apply 2, not 3. The sum with the stored value is taken at save time, so a
            // stored 2.5 plus 0.25 gives 2.75.
            _scriptState.getGlobalProps().addIncrementOperation(SCRIPT_PROPERTY_PREFIX + propName, increment, false);
        }

        /**
         * Script API method which can be used to increment a global prop in the
         * server. The property value will be a number of type double.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * NOTE: The existing property value should also be a number to avoid
         * unexpected results.
         *
         * @param propName Name of the property to be set.
         * @param increment Amount to increment the property by (can be a
         * decimal number e.g. 0.25).
         * @param optionalArgs Optional arguments deciding whether the property
         * is also saved when the hook is cancelled.
         */
        public void onCompletionIncrementNumberProperty(String propName, double increment, NativeObject optionalArgs) {

            // Same as the two-argument form, except the options object can make the increment
            // apply even when the hook is cancelled.
            _scriptState.getGlobalProps().addIncrementOperation(SCRIPT_PROPERTY_PREFIX + propName, increment, ScriptUtils.getSaveWhenCancelledArg(optionalArgs));
        }

        /**
         * Sends a free-format email to the user(s) specified by recipients.
         *
         * If the specified recipient is not an email address, ie is just a
         * username, then it will do a lookup to try find a matching user, and
         * use the email address for that user (if found).
         *
         * @param recipients the username or email address of the recipient.
         * @param subject the subject of the email message.
         * @param body the body of the email message.
         */
        public void sendEmail(final String[] recipients, final String subject, final String body) {
            // Guava copies the array into a new list, so later changes to the script's array do
            // not reach the background send. A null array fails here, in the caller's thread.
            final List<String> reps = Lists.newArrayList(recipients);
            sendEmail(reps, subject, body);
        }

        /**
         * Sends a free-format email to the user specified by recipient.
         *
         * If the specified recipient is not an email address, ie is just a
         * username, then it will do a lookup to try find a matching user, and
         * use the email address for that user (if found).
         *
         * @param recipient the username or email address of the recipient.
         * @param subject the subject of the email message.
         * @param body the body of the email message.
         */
        public void sendEmail(final String recipient, final String subject, final String body) {
            // Wraps the recipient in a one-element list. A null recipient becomes a null entry,
            // which makes the background send fail with a logged error.
            final List<String> reps = Lists.newArrayList(recipient);
            sendEmail(reps, subject, body);
        }

        /**
         * Returns at once because lookup and delivery run on a separate thread, so the hook is not
         * held up by them. That thread reads the list later, so callers must not change it after
         * this call.
         */
        protected void sendEmail(final List<String> recipients, final String subject, final String body) {
            logger.debug("Sending email to address: {} (in background)", recipients);
            Thread t = new Thread(() -> {
                try {
                    List<String> emailAddresses = Lists.newArrayList();
                    for (String userName : recipients) {
                        // Any entry containing "@" is used as an address as it stands. Every other
                        // entry is looked up as a username.
                        if (userName.contains("@")) {
                            emailAddresses.add(userName);
                        } else {
                            // Unknown usernames and users without an address are logged and
                            // skipped, and the remaining recipients still get the email.
                            if (_userManager.userExists(userName)) {
                                User user = _userManager.getUser(userName);
                                String email = NotificationUtils.getUserEmailAddress(_configManager, user);
                                if (StringUtils.isNotBlank(email)) {
                                    emailAddresses.add(email);
                                } else {
                                    logger.error("An error occurrred sending email to user from script User {} does not have an email address defined.", userName);
                                }
                            } else {
                                logger.error("An error occurrred sending email to user from script: {} is not a valid email-address or username", userName);
                            }
                        }
                    }

                    // Nothing is sent only when no entry resolved to an address.
                    if (emailAddresses.isEmpty()) {
                        logger.error("Cannot send script email.  No valid email addresses provided.  Recipients: {}", recipients);
                    } else {
                        _notificationManager.sendEmailNotification(emailAddresses, body, subject);
                    }
                } catch (Exception exc) {
                    // Any failure here, including a null entry in the list, stops the whole send.
                    // The hook has already returned, so the error can only go to the server log
                    // and the Application log.
                    logger.error("An error occurred sending email to user from script: {}", exc.getMessage(), exc);
                    _appLogManager.logRaw("", ApplicationLogLevelEnum.ERROR, "An error occurred sending email to user from script: " + exc.getMessage());
                }
            }, "script-service-emailer");
            // Daemon, so a pending send does not stop the JVM from exiting, and mail not yet sent
            // at shutdown can be lost.
            t.setDaemon(true);
            t.start();
        }

        @Override
        public String toString() {
            return "UtilActions";
        }
    }

    /**
     * Accessor for the script's User wrapper.
     *
     * @return The UserWrapper wrapper instance.
     */
    public UserWrapper getUser() {
        return _user;
    }

    /**
     * Provides access to user centric methods and properties.
     *
     * By default, property values will only be applied if the hook completes
     * with COMPLETE status.
     */
    public class UserWrapper {

        /**
         * Script API method which can be used to set a user property in the
         * server.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * NOTE: Any existing property value associated with the same prop
         * reference would be overridden.
         *
         * @param propName Name of the property to be set.
         * @param value Value to set for the property.
         * @param optionalArgs Optional arguments deciding whether the property
         * is also saved when the hook is cancelled.
         */
        public void onCompletionSaveProperty(String propName, Object value, NativeObject optionalArgs) {

            // Queued on the user operations. With save-when-cancelled set in the options, the
            // value is written even if the hook is cancelled.
            _scriptState.getUserProps().addSetOperation(SCRIPT_PROPERTY_PREFIX + propName, value, ScriptUtils.getSaveWhenCancelledArg(optionalArgs));
        }

        /**
         * Script API method which can be used to set a user property in the
         * server.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * e.g.
         *
         * Actions.User.onCompletionSaveProperty("myPropValue", "@userFullName");
         *
         * The property will be saved once the hook has completed
         * successfully.
         *
         * NOTE: Any existing property value associated with the same prop
         * reference would be overridden.
         *
         * @param propName Name of the property to be set.
         * @param value Value to set for the property.
         */
        public void onCompletionSaveProperty(String propName, Object value) {

            // Applied to the user passed to saveScriptProperties and stored as a string attribute.
            // It is written only if the hook completes.
            _scriptState.getUserProps().addSetOperation(SCRIPT_PROPERTY_PREFIX + propName, value, false);
        }

        /**
         * Script API method which can be used to increment a user property in
         * the server.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * NOTE: The existing property value should be a number to avoid
         * unexpected results.
         *
         * @param propName Name of the property to be set.
         * @param increment Amount to increment the property by (can be a
         * decimal number e.g. 0.25).
         * @param optionalArgs Optional arguments deciding whether the property
         * is also saved when the hook is cancelled.
         */
        public void onCompletionIncrementNumberProperty(String propName, double increment, NativeObject optionalArgs) {

            // Options form of the user increment. Only the last increment queued for this name in
            // one run is kept.
            _scriptState.getUserProps().addIncrementOperation(SCRIPT_PROPERTY_PREFIX + propName, increment, ScriptUtils.getSaveWhenCancelledArg(optionalArgs));
        }

        /**
         * Script API method which can be used to increment a user property in
         * the server.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * e.g.
         *
         * Actions.User.onCompletionIncrementNumberProperty("myPropValue",
         * "@pageNo");
         *
         * NOTE: The existing property value should be a number to avoid
         * unexpected results.
         *
         * @param propName Name of the property to be set.
         * @param increment Amount to increment the property by (can be a
         * decimal number e.g. 0.25).
         */
        public void onCompletionIncrementNumberProperty(String propName, double increment) {

            // An absent stored user value counts as zero, so a stored 3 plus 0.25 becomes 3.25.
            // Only the last increment queued for a name in one run is kept.
            _scriptState.getUserProps().addIncrementOperation(SCRIPT_PROPERTY_PREFIX + propName, increment, false);
        }

        @Override
        public String toString() {
            return "UserActions";
        }
    }

    /**
     * Provides access to printer entity properties
     *
     * By default, property values will only be applied if the hook completes
     * with COMPLETE status.
     */
    public class PrinterWrapper {

        /**
         * Script API method which can be used to set a printer property in the
         * server.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * e.g.
         *
         * Actions.Printer.onCompletionSaveProperty("myPropValue",
         * "@pageNo");
         *
         * The property will be saved once the hook has completed
         * successfully.
         *
         * NOTE: Any existing property value associated with the same prop
         * reference would be overridden.
         *
         * @param propName Name of the property to be set.
         * @param value Value to set for the property.
         */
        public void onCompletionSaveProperty(String propName, Object value) {

            // Printer counterpart of the user set operation. It is written to the printer passed
            // at save time, and only if the hook completes.
            _scriptState.getPrinterProps().addSetOperation(SCRIPT_PROPERTY_PREFIX + propName, value, false);
        }

        /**
         * Script API method which can be used to set a printer property in the
         * server.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * NOTE: Any existing property value associated with the same prop
         * reference would be overridden.
         *
         * @param propName Name of the property to be set.
         * @param value Value to set for the property.
         * @param optionalArgs Optional arguments deciding whether the property
         * is also saved when the hook is cancelled.
         */
        public void onCompletionSaveProperty(String propName, Object value, NativeObject optionalArgs) {

            // With save-when-cancelled set in the options, the printer value is written even if
            // the hook is cancelled.
            _scriptState.getPrinterProps().addSetOperation(SCRIPT_PROPERTY_PREFIX + propName, value, ScriptUtils.getSaveWhenCancelledArg(optionalArgs));
        }

        /**
         * Script API method which can be used to increment a printer property in
         * the server.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * e.g.
         *
         * Actions.Printer.onCompletionIncrementNumberProperty("myPropValue",
         * "@pageNo");
         *
         * NOTE: The existing property value should be a number to avoid
         * unexpected results.
         *
         * @param propName Name of the property to be set.
         * @param increment Amount to increment the property by (can be a
         * decimal number e.g. 0.25).
         */
        public void onCompletionIncrementNumberProperty(String propName, double increment) {

            // An absent stored printer value counts as zero, and only the last increment queued
            // for a name in one run is kept.
            _scriptState.getPrinterProps().addIncrementOperation(SCRIPT_PROPERTY_PREFIX + propName, increment, false);
        }

        /**
         * Script API method which can be used to increment a printer property in
         * the server.
         *
         * The prop reference will be prefixed with "script.user-defined." so
         * that the server's own internal props can't be overridden.
         *
         * NOTE: The existing property value should be a number to avoid
         * unexpected results.
         *
         * @param propName Name of the property to be set.
         * @param increment Amount to increment the property by (can be a
         * decimal number e.g. 0.25).
         * @param optionalArgs Optional arguments deciding whether the property
         * is also saved when the hook is cancelled.
         */
        public void onCompletionIncrementNumberProperty(String propName, double increment, NativeObject optionalArgs) {

            // Options form of the printer increment. Save-when-cancelled lets it apply even if the
            // hook is cancelled.
            _scriptState.getPrinterProps().addIncrementOperation(SCRIPT_PROPERTY_PREFIX + propName, increment, ScriptUtils.getSaveWhenCancelledArg(optionalArgs));
        }

        @Override
        public String toString() {
            return "PrinterActions";
        }
    }
}
