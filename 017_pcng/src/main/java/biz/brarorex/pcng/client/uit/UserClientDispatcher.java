/*
 * Starts the user client: shows the frame's pre-connection UI, opens a server connection and loads
 * the server's global and per-user configuration, then finishes the frame and starts a
 * ClientController wired to the frame and to the print-job, dialog-request and auth handlers.
 * Identity is resolved through a UPN lookup, an identity dialog or an open-ended retry loop before
 * the user config is read. Swing work goes through invokeAndWait, so startUserClient must run off
 * the event dispatch thread. A daemon watcher detects system sleep from timing drift, then shuts
 * down the current controller, clears the frame and runs startUserClient again, replacing the
 * shared clientController field.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientGlobalConfigFromServer;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.concurrent.Runnables;
import biz.brarorex.pcng.util.swing.DialogUtils;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Uninterruptibles;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserClientDispatcher {

    private static final Logger logger = LoggerFactory.getLogger(UserClientDispatcher.class);

    private final UserClientConfig userClientConfig;
    private final UserClientFrame userClientFrame;

    /**
     * Holds the controller from the latest startUserClient call. It is null until the first start,
     * and each restart by the wake-up watcher replaces it after the watcher has asked the old one
     * to shut down.
     */
    private ClientController clientController;

    UserClientDispatcher(UserClientConfig userClientConfig, UserClientFrame userClientFrame) {
        this.userClientConfig = userClientConfig;
        this.userClientFrame = userClientFrame;
    }

    void startUserClient() throws Exception {

        // The frame's pre-connection setup finishes on the event thread before any connection
        // attempt starts.
        SwingUtilities.invokeAndWait(() -> userClientFrame.preConnectionInit(userClientConfig));

        ServerConnection serverConnection;
        try {
            logger.debug("Creating server connection: {}:{}, timeout: {}s",
                    userClientConfig.getServerIP(),
                    userClientConfig.getServerPort(),
                    userClientConfig.getTimeoutSecs());

            // A ServerConnectionException here is fatal: the frame is hidden and disposed, and
            // exitWithError ends the process.
            serverConnection = new ServerConnection(
                    userClientConfig.getServerName(),
                    userClientConfig.getServerIP(),
                    userClientConfig.getServerPort(),
                    userClientConfig.getTimeoutSecs(),
                    userClientConfig.isSilent(),
                    userClientConfig.isUseStrictSSLVerification());

        } catch (ServerConnection.ServerConnectionException sce) {
            // Exit here
            userClientFrame.setVisible(false);
            userClientFrame.dispose();
            exitWithError(format("unable-to-connect", sce.getMessage()), userClientConfig.isSilent());
            return;
        }

        // Must run before completeInitialisation and the auth-popup check, because it fills the
        // global and user config they read. It can block for an unbounded time while waiting for
        // the user to exist.
        loadServerConfig(userClientConfig, userClientFrame, serverConnection, false);

        logger.debug("Config: {}", userClientConfig);

        SwingUtilities.invokeAndWait(() -> userClientFrame.completeInitialisation(serverConnection, userClientConfig));

        // Without pre-authentication, any authentication held by the connection is cleared so the
        // client starts unauthenticated.
        if (!userClientConfig.isUsePreAuthentication()) {
            serverConnection.clearAuthentication();
        } else {
            logger.debug("Starting using pre-authentication");
        }

        ClientPrintJobHandler printJobHandler = new ClientPrintJobHandler(userClientFrame, serverConnection, userClientConfig);
        DialogRequestHandler dialogRequestHandler = new DialogRequestHandler(userClientFrame, serverConnection, userClientConfig);
        AuthHandler authHandler = new AuthHandler(userClientFrame, serverConnection, userClientConfig);

        if (clientController != null) {
            logger.debug("Replacing client controller that was shutdown: {}", clientController);
        }

        // Each call builds a fresh controller on the new connection. A controller left from an
        // earlier start is not reused.
        clientController = createClientController(
                serverConnection,
                printJobHandler,
                dialogRequestHandler,
                authHandler);

        // Applies only to an unauthenticated user when the server config asks for the popup.
        // invokeAndWait blocks until doAuthRequest returns, so the controller starts only after
        // that.
        if (userClientConfig.getServerUserConfig().isUnauthenticatedUser() && userClientConfig.getServerGlobalConfig().isAuthPopupOnStartupIfUnauthenticated()) {
            //Pause a second before opening the dialog box
            Thread.sleep(1000);

            //Open the authentication dialog if its activated in the config
            SwingUtilities.invokeAndWait(authHandler::doAuthRequest);
        }

        clientController.start();
    }

    private ClientController createClientController(ServerConnection serverConnection,
                                                    ClientPrintJobHandler printJobHandler,
                                                    DialogRequestHandler dialogRequestHandler,
                                                    AuthHandler authHandler) {

        // The frame listens for message and balance events, while the handlers receive print jobs,
        // dialog requests and authentication requests.
        ClientController clientController = new ClientController(serverConnection, userClientConfig, userClientFrame);

        clientController.addMessageListener(userClientFrame);
        clientController.addBalanceListener(userClientFrame);

        clientController.addPrintJobListener(printJobHandler);
        clientController.addDialogRequestListener(dialogRequestHandler);

        // Add listener that asks user to authenticate
        clientController.addAuthenticationRequestListener(authHandler);

        return clientController;
    }

    void startWakeupWatcher() {
        // Runs on a daemon thread, so the endless watcher loop does not keep the JVM alive.
        Runnables.startInDaemonThread("client-wake-up-watcher", new WakeupWatcher());
    }

    /**
     * ClientController thread will lockup during suspend and wake, so this will check that the thread has been locked up and then
     * relaunch a new thread using a new server connection.
     */
    private class WakeupWatcher implements Runnable {

        // Each time around the loop we sleep for this period. If the loop takes more
        // than error ms than we get a bit unhappy. Masses of error means that the
        // machine was sleeping.
        private final long sleep = 10000;
        /**
         * With sleep 10000 and error 500, any pass that takes longer than 10500 ms counts as a
         * wake from system sleep.
         */
        private final long error = 500;

        public void run() {

            logger.debug("Starting client connection watcher, client connection/controller re-launched after {}ms of process inactivity", sleep);

            // Run forever
            while (true) {

                Stopwatch stopwatch = Stopwatch.createStarted();

                Uninterruptibles.sleepUninterruptibly(sleep, TimeUnit.MILLISECONDS);

                // For example, if the machine is suspended for five minutes during the 10 s sleep,
                // elapsed is about 310000 ms, which exceeds 10500, so the client is restarted.
                if (stopwatch.elapsed().toMillis() > (sleep + error)) {
                    try {

                        logger.info("Wake from sleep detected - starting a new user client connection");

                        // Shut down the stale controller, then wait one full sleep period before
                        // clearing the frame and starting over with a new connection.
                        UserClientDispatcher.this.clientController.requestShutdown();
                        Thread.sleep(sleep);
                        // clear the panels (since everything is gone now its k to close down)
                        SwingUtilities.invokeAndWait(userClientFrame::removeAllComponents);
                        // Then start the whole damn thing again
                        UserClientDispatcher.this.startUserClient();
                    } catch (Exception e) {
                        // Any failure while restarting is fatal, including an interrupted wait.
                        // The error dialog is shown regardless of the silent setting.
                        logger.error("Error starting client: {}", e.getMessage(), e);
                        exitWithError(format("unexpected-error", e.getMessage()), false);
                    }
                }
            }
        }
    }

    /**
     * Logs the message and, unless silent, shows a modal error dialog on the event thread. It then
     * terminates with status 1 in every case; a failure to show the dialog is only logged.
     */
    private static void exitWithError(String msg, boolean silent) {
        logger.error("Exiting with error: {}", msg);
        if (!silent) {
            try {
                SwingUtilities.invokeAndWait(() -> DialogUtils.showErrorMessageDialog(null, "", msg));
            } catch (Exception e) {
                logger.error("Exiting with error: {}", msg);
            }
        }
        System.exit(1);
    }

    /**
     * Prefixes the key with "UserClient." and resolves it through Messages, with UserClient as the
     * owning class. For example, "user-not-found" with the user name becomes the text for
     * "UserClient.user-not-found".
     */
    private static String format(String key, String... args) {
        String fullKey = "UserClient." + key;
        return Messages.getString(UserClient.class, fullKey, args);
    }

    /**
     * Set server config.
     */
    @VisibleForTesting
    protected void loadServerConfig(UserClientConfig conf, UserClientFrame uit, ServerConnection connection, boolean isTest) throws Exception {
        // The connection's user name is set first, and the global config is stored before any
        // identity checks.
        connection.setUserName(conf.getUserName());

        conf.setServerGlobalConfig(connection.getGlobalConfig());

        boolean userExists = connection.userExists(conf.getUserName());

        // The UPN fallback is tried only when the OS username is unknown to the server and UPN
        // search is enabled.
        if (!userExists && conf.isUpnSearchEnabled()) {

            String userUpn = getUserUpn(conf.getUserName());

            // check if the userUpn is different from the basic OS Username, if so, update all the config and connection details to user upns and call user exist again
            if (StringUtils.isNotBlank(userUpn) && !userUpn.equals(conf.getUserName())) {
                logger.debug("Obtained a UPN that is different from the basic OS username: {}", userUpn);


                //Check whether the user UPN actually exists
                userExists = connection.userExists(userUpn);

                logger.debug("UPN exists in the system? {}", userExists);

                // Lets make the change
                if (userExists) {
                    // Config user name, display name and connection switch to the UPN only when
                    // the server knows it. Otherwise the original name stays.
                    conf.setUserName(userUpn);
                    conf.setDisplayUserName(userUpn);
                    connection.setUserName(userUpn);

                    // The result only decides what is logged and shown. If HTTPS cannot be
                    // enforced, an information dialog naming the server port appears unless
                    // silent, and startup continues either way.
                    boolean higherSecEnforced = UserClientUtils.enforceHigherSec(connection, conf, userUpn, isTest);
                    if (higherSecEnforced) {
                        logger.debug("HTTPS protocol enforced due to MFA and Azure requirements");
                    } else {
                        logger.debug("Failed to enforce HTTPS connection for user client, some links may not work well");
                        if (!conf.isSilent()) {
                            try {
                                String msg = format("cannot-enforce-https", String.valueOf(conf.getServerPort()));
                                SwingUtilities.invokeAndWait(() -> DialogUtils.showInformationMessageDialog(null, "", msg));
                            } catch (Exception e) {
                                logger.error("Exiting with error: {}", e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        // Keeps the identity dialog to at most one showing. Always-request mode shows it
        // unconditionally; otherwise it appears only if the user is still unknown and
        // never-request is off.
        boolean hasShownIdentDialog = false;

        if (conf.isAlwaysRequestIdentity()) {
            logger.debug("Displaying identity dialog - configured to always display");
            displayIdentDialog(conf, uit, connection);
            hasShownIdentDialog = true;
            // Rechecks with whatever user name the dialog left in the config.
            userExists = checkUserExists(conf, connection);
        }

        if (!hasShownIdentDialog && !userExists && !conf.isNeverRequestIdentity()) {
            logger.debug("Displaying identity dialog - user does not exist");
            displayIdentDialog(conf, uit, connection);
            userExists = checkUserExists(conf, connection);
        }

        if (!userExists) {

            // When not silent and not identified, the client exits here. When silent or already
            // identified, it instead sets a tray tooltip and polls until the account appears.
            if (!conf.isSilent() && !conf.isSuccessfullyIdentified()) {
                // No point carrying on
                String errorMessage = format("user-not-found", conf.getUserName());

                uit.setVisible(false);
                uit.dispose();

                exitWithError(errorMessage, conf.isSilent());
            }


            uit.setTaskTrayToolTip(format("user-not-found-task-tray", conf.getUserName()));

            // The backoff waits 2, 5, 8, 11 and so on up to 29 seconds, then 30 seconds forever:
            // after the 29 s wait the delay becomes 32 and is capped to 30.
            int maxRetryDelay = 30;
            int retryDelayIncrement = 3;
            int retryDelay = 2;

            do {
                logger.debug("Retry checking if user exists in: {} secs.", retryDelay);

                // Wait now...I will wait forever!
                Uninterruptibles.sleepUninterruptibly(retryDelay, TimeUnit.SECONDS);

                retryDelay = retryDelay + retryDelayIncrement;

                if (retryDelay > maxRetryDelay) {
                    retryDelay = maxRetryDelay;
                }

                // An ApplicationException is logged and leaves userExists false, so the loop
                // retries. Other exceptions propagate out of loadServerConfig.
                try {
                    userExists = connection.userExists(conf.getUserName());
                } catch (ApplicationException exception) {
                    logger.debug("Failed to determine if the user has been created yet: {}", exception.getMessage(), exception);
                }
            }
            while (!userExists);
        }

        // The user config is fetched only once the user is known to exist. The hide-balance option
        // then overrides the server's show-balance flag.
        conf.setServerUserConfig(connection.getUserConfig());

        if (conf.isHideBalance()) {
            logger.debug("Hide balance specified on command-line or config file.");
            conf.getServerUserConfig().setShowBalance(false);
        }
        // The URLs use the connection's host name, so they point at the host actually connected
        // to.
        setupWebPageURLs(conf, connection.getConnectionName());
        ClientAccountCache.initialise(connection, conf);
    }

    /**
     * Protected and overridable so tests can supply a UPN without a Windows lookup.
     */
    @VisibleForTesting
    protected String getUserUpn(String osUsername) {
        return UserClientUtils.getWindowsUserUpn(osUsername);
    }

    /**
     * Copies the config's current user name onto the connection before asking the server whether
     * it exists.
     */
    private static boolean checkUserExists(UserClientConfig conf, ServerConnection connection) {
        connection.setUserName(conf.getUserName());
        return connection.userExists(conf.getUserName());
    }

    /**
     * Creates, shows and disposes the dialog on the event thread. The caller waits until that
     * runnable finishes before rechecking the user.
     */
    private static void displayIdentDialog(final UserClientConfig conf, final UserClientFrame uit, final ServerConnection connection) throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(() -> {
            IdentDialog d = new IdentDialog(uit, conf, connection);
            d.setVisible(true);
            d.dispose();
        });
    }

    private static void setupWebPageURLs(UserClientConfig conf, String connectionHostName) throws MalformedURLException {
        ClientGlobalConfigFromServer serverConf = conf.getServerGlobalConfig();

        boolean ssl = serverConf.isUseSslInBrowser() && serverConf.getSslPort() > 0;
        String protocol = ssl ? "https" : "http";
        int port = ssl ? serverConf.getSslPort() : conf.getServerPort();

        URL userPageURL = new URL(protocol, connectionHostName, port, serverConf.getUserPagePath());
        URL registerPageURL = new URL(protocol, connectionHostName, port, serverConf.getRegisterPagePath());

        conf.setUserPageURL(userPageURL.toString());
        conf.setRegisterPageURL(registerPageURL.toString());

        conf.setServerUrl(new URL(protocol, connectionHostName, port, "").toString());
    }
}
