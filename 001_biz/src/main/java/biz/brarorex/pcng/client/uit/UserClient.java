/*
 * Starts the user client. A leading --stress-test argument hands control to StressTester.
 * Otherwise the loaded properties are overlaid with command-line options and turned into a
 * UserClientConfig by createConfig. That config then drives debug logging, an optional
 * single-instance check, creation of the platform frame on the Swing event thread, and the
 * dispatcher start. An exception while building the frame or starting the dispatcher is logged,
 * shown in a dialog unless silent is set, and ends the process with exit code 1.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ChargeToAccountType;
import biz.brarorex.pcng.util.swing.DialogUtils;
import biz.brarorex.pcng.util.swing.SingleInstanceLock;

import java.util.Properties;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start class of the user client. Reads config.properties from the client home (plus the
 * user-level file), applies command-line options over it, creates the balance window and starts
 * the dispatcher that connects to the server.
 * <p>
 * Command-line options use the config file names: {@code --silent}, {@code --user=guest} or
 * {@code --user guest}. A flag without a value means "Y". {@code --stress-test ...} as the first
 * argument runs the {@link StressTester} instead.
 */
public final class UserClient {

    private static final Logger logger = LoggerFactory.getLogger(UserClient.class);

    /**
     * Recognised only as args[0]; further along the list it is parsed like any option and becomes
     * a plain "stress-test" property.
     */
    private static final String STRESS_TEST_OPTION = "--stress-test";

    /** Prefix of the single-instance lock file: .uc-&lt;server hash&gt;.&lt;user&gt;.&lt;workstation&gt;.tmp */
    private static final String LOCK_NAME_PREFIX = "uc-";

    /**
     * No instances; the class is used only through its static entry point.
     */
    private UserClient() {
    }

    public static void main(String[] args) {
        if (args.length > 0 && STRESS_TEST_OPTION.equals(args[0])) {
            // The whole args array, including the option itself, is passed on unchanged.
            StressTester.main(args);
            return;
        }

        Properties props = ClientConfigFile.loadConfig();
        // Runs after the file is loaded and before createConfig, so a command-line value replaces
        // a file value with the same key.
        applyCommandLine(args, props);
        Messages.processCustomMessages(props);
        UserClientConfig config = createConfig(props);

        if (config.isDebugEnabled()) {
            Configurator.setLevel("biz.brarorex", Level.DEBUG);
        }
        logger.debug("Starting user client: {}", config);

        // isFirstInstance is called only when multiple instances are not allowed, because && stops
        // early. The server id hash in the lock name makes the check per server, and the
        // configured lock directory decides where the lock lives.
        if (!config.isMultipleInstancesAllowed()
                && !new SingleInstanceLock(LOCK_NAME_PREFIX + config.getServerIdHash(), config.getLockDirectory()).isFirstInstance()) {
            logger.info("Another instance of the client is already running for this user. Exiting.");
            // Exit code 0, so a second instance ends as a normal exit and not as an error.
            System.exit(0);
        }

        try {
            // A one-element array lets the lambda running on the event thread hand the frame back,
            // since a lambda cannot assign a local variable.
            UserClientFrame[] frame = new UserClientFrame[1];
            // invokeAndWait blocks until the frame exists, so the dispatcher below is never built
            // with a null frame. On macOS the Mac frame subclass is created instead.
            SwingUtilities.invokeAndWait(() -> frame[0] = SystemUtils.IS_OS_MAC_OSX ? new UserMacClientFrame() : new UserClientFrame());

            UserClientDispatcher dispatcher = new UserClientDispatcher(config, frame[0]);
            dispatcher.startUserClient();
            // The wakeup watcher starts only after startUserClient has returned, and only when the
            // connection watcher option is on.
            if (config.isConnectionWatcherEnabled()) {
                dispatcher.startWakeupWatcher();
            }
        } catch (Exception e) {
            logger.error("Error starting client: {}", e.getMessage(), e);
            if (!config.isSilent()) {
                String msg = Messages.getString(UserClient.class, "UserClient.unexpected-error", e.getMessage());
                try {
                    // invokeAndWait holds System.exit below until the dialog call on the event
                    // thread has returned.
                    SwingUtilities.invokeAndWait(() -> DialogUtils.showErrorMessageDialog(null, "", msg));
                } catch (Exception ignored) {
                    // already logged
                }
            }
            System.exit(1);
        }
    }

    /**
     * Command-line options override the config file values of the same name.
     */
    private static void applyCommandLine(String[] args, Properties props) {
        // Example: "--user guest --silent --x=1 extra" sets user=guest, silent=Y and x=1, and logs
        // "extra" as unknown.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // A single-dash option such as -x does not start with "--", so it is skipped like any
            // bare word.
            if (!arg.startsWith("--")) {
                logger.warn("Ignoring unknown argument: {}", arg);
                continue;
            }
            String option = arg.substring(2);
            // Only the first '=' splits, so --a=b=c sets a to "b=c".
            int eq = option.indexOf('=');
            if (eq >= 0) {
                props.setProperty(option.substring(0, eq), option.substring(eq + 1));
            } else if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                // The next argument is taken as the value only when it does not start with '-'.
                // ++i consumes it so the loop does not read it again as an option. So "--silent
                // --debug" sets both flags to "Y".
                props.setProperty(option, args[++i]);
            } else {
                // "Y" is one of the values isSet accepts, so a bare flag always reads as enabled.
                props.setProperty(option, "Y");
            }
        }
    }

    /**
     * Flags are read through isSet. Text options are trimmed and applied only when not blank, so a
     * blank entry leaves the UserClientConfig default in place.
     */
    private static UserClientConfig createConfig(Properties props) {
        UserClientConfig config = new UserClientConfig();

        config.setServerName(StringUtils.trimToNull(props.getProperty("server-name")));
        config.setServerIP(StringUtils.trimToNull(props.getProperty("server-ip")));
        // server-port must be present and a whole number. Otherwise parseInt throws
        // NumberFormatException, and startup stops before any window is created.
        config.setServerPort(Integer.parseInt(StringUtils.trim(props.getProperty("server-port"))));

        config.setDebugEnabled(isSet(props, "debug"));
        config.setSilent(isSet(props, "silent"));
        config.setStartMinimised(isSet(props, "minimized"));
        config.setNeverRequestIdentity(isSet(props, "neverrequestidentity"));
        config.setDisallowExit(isSet(props, "noquit"));
        config.setHideBalance(isSet(props, "hide-balance"));
        config.setDisableTaskTray(isSet(props, "disabletasktrayicon"));
        config.setDisableToastNotifications(isSet(props, "disable-toast-notifications"));
        config.setDisableTaskTrayBalloonTips(isSet(props, "disable-balloon-tips"));
        config.setDisableGUIEffects(isSet(props, "disable-gui-effects"));
        config.setDisableAuthByIdNumber(isSet(props, "disable-auth-by-id-number"));
        config.setUseStrictSSLVerification(isSet(props, "use-strict-ssl-verification"));

        // The same trimmed value becomes both the login name and the display name.
        String user = StringUtils.trimToNull(props.getProperty("user"));
        if (user != null) {
            config.setUserName(user);
            config.setDisplayUserName(user);
        }

        String value;
        if ((value = StringUtils.trimToNull(props.getProperty("windowposition"))) != null) {
            config.setWindowPosition(value);
        }
        if ((value = StringUtils.trimToNull(props.getProperty("windowtitle"))) != null) {
            config.setWindowTitle(value);
        }
        if ((value = StringUtils.trimToNull(props.getProperty("background-color"))) != null) {
            config.setBackgroundColor(value);
        }
        if ((value = StringUtils.trimToNull(props.getProperty("text-color"))) != null) {
            config.setTextColor(value);
        }
        if ((value = StringUtils.trimToNull(props.getProperty("link-color"))) != null) {
            config.setLinkColor(value);
        }
        if ((value = StringUtils.trimToNull(props.getProperty("link-hover-color"))) != null) {
            config.setLinkHoverColor(value);
        }
        if ((value = StringUtils.trimToNull(props.getProperty("additional-link-color"))) != null) {
            config.setAdditionalLinkColor(value);
        }
        if ((value = StringUtils.trimToNull(props.getProperty("negative-balance-color"))) != null) {
            config.setNegativeBalanceColor(value);
        }
        if ((value = StringUtils.trimToNull(props.getProperty("default-selection"))) != null) {
            // An unrecognised option gives null from toChargeToAccountType, and that null is still
            // passed to the setter.
            config.setDefaultSelectedOption(toChargeToAccountType(value));
        }
        if ((value = StringUtils.trimToNull(props.getProperty("default-account"))) != null) {
            config.setDefaultSelectedAccount(value);
        }
        // Present but blank means "always start with a blank PIN"; absent keeps the remembered PIN.
        if (props.getProperty("default-account-pin") != null) {
            config.setDefaultSelectedAccountPin(props.getProperty("default-account-pin").trim());
        }
        if ((value = StringUtils.trimToNull(props.getProperty("auth-ttl-values"))) != null) {
            config.setAuthTTLValues(value);
        }
        if ((value = StringUtils.trimToNull(props.getProperty("auth-ttl-default"))) != null) {
            // Trimmed first, so " 30 " gives 30, but "30s" throws NumberFormatException.
            config.setAuthTTLDefault(Integer.valueOf(value));
        }
        // This directory is where main places the single-instance lock.
        if ((value = StringUtils.trimToNull(props.getProperty("lockdir"))) != null) {
            config.setLockDirectory(value);
        }
        return config;
    }

    /**
     * Y, yes and true count as set in any letter case, and so does exactly "1". A missing or blank
     * value, or anything else such as "no" or "2", is false.
     */
    private static boolean isSet(Properties props, String name) {
        String value = StringUtils.trimToEmpty(props.getProperty(name));
        return value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("true") || value.equals("1");
    }

    private static ChargeToAccountType toChargeToAccountType(String option) {
        // Lower-casing makes matching ignore case, so "Charge-Personal" maps to PersonalAccount.
        switch (option.toLowerCase()) {
            case "charge-personal":
                return ChargeToAccountType.PersonalAccount;
            case "charge-account-list":
                return ChargeToAccountType.AccountFromList;
            case "charge-account-pin":
                return ChargeToAccountType.AccountWithPin;
            case "print-as-user":
                return ChargeToAccountType.OtherUser;
            default:
                logger.warn("Unknown default-selection option: {}", option);
                return null;
        }
    }
}
