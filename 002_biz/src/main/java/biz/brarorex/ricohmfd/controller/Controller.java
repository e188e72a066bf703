/*
 * Runs the device-side application. It locks the device and shows a startup dialog, then registers
 * with the server on a background thread, falling back to offline mode when that is enabled. After
 * startup it shows a welcome or disabled screen, takes the user through login, account selection
 * and access to a device function, and completes the transaction at logout. Threads share state
 * through atomic flags and references (_started, _attemptingConnection, _restartPending,
 * _logoutPending, _currentDialog, _currentSession); the connection and offline state are read and
 * written under the instance monitor. The normal order is construct, start,
 * establishConnectionAndConfigure, connectToServer, startupCompleted, displayInitialScreen, login,
 * then logoutUser; restart and restartDueToError clean up and re-enter
 * establishConnectionAndConfigure. Transaction details are written to files in the home directory,
 * so an interrupted session or offline work is uploaded after a later successful connection.
 */
package biz.brarorex.ricohmfd.controller;

import biz.brarorex.extdevice.client.BinaryRPCHttpsConnectionClient;
import biz.brarorex.extdevice.client.BinaryRPCSocketConnectionClient;
import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ConnectionCertificateException;
import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.RestConnectionClient;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.extdevice.client.SslHelper;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.ClientInfo;
import biz.brarorex.ricohmfd.controller.scan.ScannerController;
import biz.brarorex.ricohmfd.device.RicohDevice;
import biz.brarorex.ricohmfd.device.SystemEventAdapter;
import biz.brarorex.ricohmfd.device.v4.CardReaderController;
import biz.brarorex.ricohmfd.gui.AccountSelectionLongListDialog;
import biz.brarorex.ricohmfd.gui.AccountSelectionPersonalOrWithCodeDialog;
import biz.brarorex.ricohmfd.gui.AccountSelectionShortListDialog;
import biz.brarorex.ricohmfd.gui.AccountSelectionWithCodeDialog;
import biz.brarorex.ricohmfd.gui.AdminUsernamePasswordDialog;
import biz.brarorex.ricohmfd.gui.AuthIDAndPinDialog;
import biz.brarorex.ricohmfd.gui.AuthUsernamePasswordDialog;
import biz.brarorex.ricohmfd.gui.BaseDialog;
import biz.brarorex.ricohmfd.gui.ConfigDialog;
import biz.brarorex.ricohmfd.gui.ConfirmDialog;
import biz.brarorex.ricohmfd.gui.DeviceDisabledDialog;
import biz.brarorex.ricohmfd.gui.HomeDialog;
import biz.brarorex.ricohmfd.gui.ManageConnectionDialog;
import biz.brarorex.ricohmfd.gui.MessageDialog;
import biz.brarorex.ricohmfd.gui.OfflineUnlockDialog;
import biz.brarorex.ricohmfd.gui.PrintReleaseDialog;
import biz.brarorex.ricohmfd.gui.SharedAccountOptionsDialog;
import biz.brarorex.ricohmfd.gui.StartupDialog;
import biz.brarorex.ricohmfd.gui.WelcomeDialog;
import biz.brarorex.ricohmfd.utils.AtomicBoolean;
import biz.brarorex.ricohmfd.utils.AtomicReference;
import biz.brarorex.ricohmfd.utils.DeviceManagementUtils;
import biz.brarorex.ricohmfd.utils.IOUtils;
import biz.brarorex.ricohmfd.utils.RicohUtils;
import biz.brarorex.ricohmfd.utils.SimpleTimer;

import biz.brarorex.ricohmfd.remotelog.RemoteLogClient;
import biz.brarorex.ricohmfd.remotelog.config.Configuration;
import biz.brarorex.ricohmfd.remotelog.log4j.Log4jDebugLogger;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import jp.co.velralio.dsdk.core.manager.SystemEventListener;
import jp.co.velralio.dsdk.core.manager.SystemEventManager;
import jp.co.velralio.dsdk.panel.Component;
import jp.co.velralio.dsdk.panel.Dialog;
import jp.co.velralio.dsdk.panel.Frame;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;
import jp.co.velralio.dsdk.system.GetOwnerShipException;
import jp.co.velralio.dsdk.system.GetOwnerShipResultException;
import jp.co.velralio.dsdk.system.SysEventManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * MVC Controller.  Coordinates dialogs, navigation, starting/stopping internal
 * components, and handling user and device events.
 */
public class Controller {

    private final Logger logger = Logger.getLogger(Controller.class);

    /** Root frame of Xlet.  This is not visible. */
    private final Frame _rootFrame;

    /** Interface to device functions.  eg. Release jobs, lock/unlock device. */
    private final RicohDevice _device;

    /** Thread object to periodically update the device status on the server. */
    private final StatusUpdater _statusUpdater;

    /** Thread object to check device inactivity and log out user. */
    private final SimpleTimer _inactivityTimer;

    /** Flag for whether or not inactivity timer is enabled. */
    private boolean _inactivityTimerEnabled = true;

    /** Listener implementation which allows us to process system events such as gaining/losing focus. */
    private final SystemEventListener _systemEventListener;

    /** Interface to card readers which perform user authentication services. */
    private final CardReaderController _cardReaderController;

    /** Time of the last reported user activity. */
    private volatile long _lastUserActivity = 0;

    /** Indicates that we are in the process of connecting to/registering with the Embedded Application Server. */
    private final AtomicBoolean _attemptingConnection = new AtomicBoolean(false);  // for quick reading between threads

    /** Indicates whether this Xlet is active ie start() or restart() has been called but shutdown() has not. */
    private final AtomicBoolean _started = new AtomicBoolean(false);  // for quick reading between threads

    /**
     * Flag for whether or not a restart is currently pending.  While it is set,
     * further restart requests are ignored.  It is cleared once startup has
     * completed.
     */
    private final AtomicBoolean _restartPending = new AtomicBoolean(false);  // for quick reading between threads

    /** Flag for whether or not a logout is currently pending. */
    private final AtomicBoolean _logoutPending = new AtomicBoolean(false);  // for quick reading between threads

    /** Flag set when re-configuration is required.  Re-configuration will happen next chance there is no user activity. */
    private final AtomicBoolean _reconfigurationRequired = new AtomicBoolean(false);  // for quick reading between threads

    /** The window that is currently being displayed. */
    private final AtomicReference _currentDialog = new AtomicReference();  // for quick reading between threads

    /** The time at which the current window was displayed. */
    private volatile long _currentDialogDisplayTime = 0;

    /** The state for the currently logged in user. */
    private final AtomicReference _currentSession = new AtomicReference();  // for quick reading between threads

    /** Flag for whether or not the Xlet is currently in focus. */
    private final AtomicBoolean _inFocus = new AtomicBoolean(true);  // for quick reading between threads

    /** Startup dialog object.  This is set to null whenever there is no startup in progress. */
    private StartupDialog _startupDialog;

    /** Connection/client proxy to the Embedded Application Server. This will not be null when online. */
    private ServerConnection _connection;

    /** True when in offline mode. */
    private boolean _offline = false;

    /** Client to the remote logging server. */
    private final RemoteLogClient remoteLogClient;

    /** Filename for storing details of incomplete (saved to device) session. */
    private static final String COPIER_TXN_FILE = "copier-txn";
    /**
     * Each offline transaction is written to its own file, named with this prefix plus a 17-digit
     * timestamp in the yyyyMMddHHmmssSSS pattern. getOfflineTransactionTimestamp removes exactly
     * this many leading characters before it parses the rest, so the prefix and the parser must
     * stay in step.
     */
    private static final String OFFLINE_TXN_FILE_PREFIX = "offline-txn-";

    /** Date format for creating timestamps in filenames. */
    private final SimpleDateFormat timestampFormatForFilenames = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /** Singleton instance. */
    private static Controller _instance;

    /** Flag which indicates whether or not we have already displayed the message about a new version being available. */
    private static boolean _shownVersionWarning = false;

    /** Number of milliseconds to wait before retrying server connection after an error. */
    private static final long SERVER_RETRY_MS = 5000;

    /** Flag for whether or not unlock code required for offline mode. */
    private boolean _requireOfflineUnlockPerLogin = true;

    /** device function requested by user. */
    private DeviceFunction requestedDeviceFunction;

    /**
     * Created once in the constructor. grantAccessToDeviceFunction always passes it the function
     * stored in requestedDeviceFunction, never a function passed in directly.
     */
    private final DeviceFunctionAccessGranter deviceFunctionAccessGranter;

    /**
     * Null when the device does not meet the minimum requirements for scanning. Internal uses test
     * for null first, and getScannerController throws UnsupportedOperationException rather than
     * return null.
     */
    private final ScannerController scannerController;

    /**
     * Level strings for application logging. The WARNING constant holds the text WARN, so callers
     * comparing strings must use the value, not the constant's name.
     */
    public static class AppLogLevel {
        public static final String ERROR = "ERROR";
        public static final String INFO = "INFO";
        public static final String WARNING = "WARN";
    }

    /**
     * Values compared with the "status" entry of the result in releaseAllJobs. Any other value is
     * treated as failure, and its message comes from "statusMessage" or a generic text.
     */
    public static class ReleaseStatus {
        public static final String NO_CREDIT = "NO_CREDIT";
        public static final String SUCCESS = "SUCCESS";
    }

    /**
     * Prefixes that bringShortcutToForeground matches without regard to case. A target with
     * neither prefix is treated as an xlet product ID.
     */
    public static class ShortcutPrefix {
        public static final String BOOKMARK = "bookmark:";
        public static final String SCREEN = "screen:";
    }

    /**
     * Values of the "status" entry in authentication results. Only SUCCESS is tested in this class
     * (in autoLogIn), and authenticateOffline always returns SUCCESS. ASSOCIATE_CARD holds a
     * string that differs from the constant's name.
     */
    public static class AuthStatus {
        public static final String ASSOCIATE_CARD = "UNKNOWN_CARD_REQUEST_ASSOCIATION";
        public static final String DENIED = "ACCESS_DENIED";
        public static final String FAILED = "FAILED";
        public static final String NEW_PIN_REQUIRED = "NEW_PIN_REQUIRED";
        public static final String PIN_REQUIRED = "PIN_REQUIRED";
        public static final String SUCCESS = "SUCCESS";
    }

    // ==========================================================================
    // APPLICATION-LEVEL RESTART AND SHUTDOWN METHODS
    //
    // *  START - Main entry point to application.
    // *  ESTABLISH - Establish connection and configure device. ServerConnection completes registration.
    // *  STARTUP COMPLETED - ServerConnection lets us know registration completed successfully.
    // *  RESTART - Shutdown and restart application.
    // *  SHUTDOWN - Shutdown application.
    // *  LOGOUT - User logs out.
    // ==========================================================================

    /**
     * Start application.
     */
    public void start() {
        logger.info("Starting ...");
        // The compare-and-set makes any later start a no-op until shutdown clears _started.
        // Restarts do not pass through here; they call establishConnectionAndConfigure directly.
        if(!(_started.compareAndSet(false, true))) {
            logger.debug("Already started.");
            return;
        }
        // Remote logging is first set from the locally stored config. startupCompleted applies it
        // again once the server config has been loaded, because the server may change the setting.
        handleRemoteLoggingConfiguration();
        establishConnectionAndConfigure();
    }

    /** State: ESTABLISH (final cleanup, show startup dialog, attempt connection and configuration) */
    public synchronized void establishConnectionAndConfigure() {
        // This method is synchronized, so it cannot overlap the cleanup block in restartInternal
        // or the other synchronized connection methods. Any Throwable becomes a restartDueToError
        // call; if a restart is already pending, that call only logs and returns.
        try {
            logger.info("Establishing connection ...");
            // The device is locked before any window changes, so it stays locked while the
            // connection is rebuilt. displayInitialScreen locks it again later.
            _device.lock();

            RicohUtils.lockInterrupt();

            // De-allocate current session if necessary
            _currentSession.set(null);

            // Close any open windows
            closeAllOpenWindowsExcept(null);

            // Display startup dialog
            StartupDialog dialog = new StartupDialog(_rootFrame);
            // Showing the dialog also records it as _currentDialog and closes other windows.
            // _startupDialog is assigned only after that, so status and button updates from the
            // connect thread go to the new dialog.
            showAndStartDialogAndCloseOtherWindows(dialog);
            _startupDialog = dialog;
            logger.debug("Completed opening startup dialog ...");
            // The only case that skips the foreground request is offline mode after
            // offlineUnlocked(false) has cleared _requireOfflineUnlockPerLogin.
            if (!isOffline() || _requireOfflineUnlockPerLogin) {
                bringToForegroundIfRequired();
            }

            // Returns at once. The connection work runs on a separate thread and later calls
            // startupCompleted, or leaves the startup dialog offering Retry.
            startConnectingToServer();
            // Clearing the flag here allows new restart requests while the connect thread is still
            // running. initiateRestart still refuses them as long as _attemptingConnection is set.
            _restartPending.set(false);    // now that restart is complete, allow future restarts

        } catch (Throwable e) {
            restartDueToError("Error occurred when setting up the device. " + e.getMessage(), e);
        }
    }

    /**
     * The flag is tested and set inside the monitor, so two callers can never both start a connect
     * thread. The thread clears the flag in its finally block, so both a normal exit and an
     * exception let a later Retry start over.
     */
    public synchronized void startConnectingToServer() {

        // Return if already attempting to connect
        if(_attemptingConnection.get()) {
            if (logger.isDebugEnabled()) logger.debug("Already attempting to connect");
            return;
        } else {
            _attemptingConnection.set(true);
        }

        // Try connecting in another thread
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    connectToServer();
                } catch (Throwable e) {
                    logger.error("Unexpected error connecting. " + e.getMessage(), e);
                    // An unexpected Throwable ends this attempt. The message is shown in the
                    // startup dialog and the button becomes Retry.
                    setStartupStatus(ClientConfig.getString("StartupDialog.cannot-connect", e.getMessage()));
                    enableStartupRetryServerConnection();
                } finally {
                    _attemptingConnection.set(false);
                }
            }
        }, "startup-" + System.currentTimeMillis());
        // Daemon thread, so an unfinished connection loop does not keep the VM alive.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Clearing the flag makes connectToServer's loop exit at its next check. notifyAll, on the
     * same monitor that waitServerRetry waits on, cuts the 5-second pause short. With
     * _startupDialog null, later status and button calls do nothing.
     */
    public synchronized void stopConnectingToServer() {
        _attemptingConnection.set(false);
        notifyAll();   // interrupt waits before retrying the server
        _startupDialog = null;
    }

    private void setStartupStatus(String text) {
        // The field is copied to a local once, so stopConnectingToServer cannot set it to null
        // between the check and the call.
        StartupDialog dialog = _startupDialog;
        if(dialog != null) {
            dialog.updateStatusText(text);
        }
    }

    /**
     * Turns the startup button into "manage connection" for the rejected certificate chain. It
     * does this only when the button is not already enabled, so an offered Retry or offline-unlock
     * action is never replaced. The button is set up on a new thread so the connect loop is not
     * held up.
     */
    private synchronized void enableStartupManageConnection(final X509Certificate[] chain) {
        final StartupDialog dialog = _startupDialog;
        if (dialog != null && !dialog.isButtonEnabled()) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    dialog.setButtonAction(ClientConfig.getString("StartupDialog.manage-connection"), new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            logger.debug("Manage connection pressed");
                            // Connection attempts stop before the admin dialogs open. Both
                            // accepting and cancelling lead to establishConnectionAndConfigure,
                            // which starts connecting again.
                            stopConnectingToServer();
                            ActionListener listener = new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    establishConnectionAndConfigure();
                                }
                            };
                            manageConnection(_rootFrame, chain, listener, true);
                        }
                    });
                    dialog.setButtonEnabled(true);
                }
            }, "manage-connection-" + System.currentTimeMillis());
            t.start();
        }
    }

    /**
     * Builds a connection from the current config while a wait message is shown; the returned
     * connection is not kept. Only a ConnectionCertificateException that carries a chain diverts
     * into manageConnection (without the admin prompt), which then becomes responsible for calling
     * the listener. Success, other exceptions and an empty chain all call the listener directly.
     */
    public static void checkServerConnection(Window parent, ActionListener listener) {
        boolean completed = false;
        try {
            MessageDialog dialog = new MessageDialog(parent, null, false);
            dialog.showWaitMessage("Client.wait-initializing");
            Controller.createServerConnection(ClientConfig.getInstance());
        } catch (ConnectionCertificateException e) {
            X509Certificate[] certificates = e.getCertificates();
            if (certificates != null && certificates.length > 0) {
                completed = true;
                manageConnection(parent, certificates, listener, false);
            } else {
                // This method is static, so the instance logger cannot be used and diagnostics go
                // to System.out.
                System.out.println("DEBUG Controller - Ignoring certificate exception - chain is null or empty");
            }
        } catch (Exception e) {
            System.out.println("DEBUG Controller - Ignoring exception: " + e.getMessage());
        }

        // Call listener if it was not handled by manageConnection
        if (!completed) {
            listener.actionPerformed(new ActionEvent(parent));
        }
    }

    /**
     * The chain is dumped with SHA1, the same algorithm used for pinning. When authenticate is
     * true, admin credentials come first: their success listener opens the manage dialog, and the
     * caller's listener is also passed on as the dialog's other listener.
     */
    public static void manageConnection(final Window parent, final X509Certificate[] chain, final ActionListener listener, boolean authenticate) {

        DeviceUtils.dumpCertificates("SHA1", chain);   // for debugging

        if (authenticate) {
            AdminUsernamePasswordDialog dialog = new AdminUsernamePasswordDialog(parent, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    showManageConnectionDialog(parent, chain, listener);
                }
            }, listener);
            dialog.showAndStart();
        } else {
            showManageConnectionDialog(parent, chain, listener);
        }
    }

    private static void showManageConnectionDialog(final Window parent, final X509Certificate[] chain, final ActionListener listener) {
        // The fingerprint of the subject certificate is computed with SHA1, the algorithm
        // createTrustManager uses, so the value saved on acceptance is the one the trust manager
        // later compares against.
        X509Certificate certificate = DeviceUtils.getSubjectCertificate(chain);
        final String fingerprint = DeviceUtils.getFingerprint("SHA1", certificate);
        ActionListener acceptListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ClientConfig config = ClientConfig.getInstance();
                // Accepting pins this fingerprint and saves the runtime config. If saving fails,
                // the error is printed and shown, and the caller's listener still runs.
                config.setTrustedServerFingerprint(fingerprint);
                String error = saveRuntimeConfig(config, parent);
                if (StringUtils.isNotBlank(error)) {
                    System.out.println("ERROR Controller - " + error);
                }
                listener.actionPerformed(e);
            }
        };
        // The caller's listener is passed a second time as the other action, so declining also
        // continues the caller's flow, only without pinning.
        ManageConnectionDialog dialog = new ManageConnectionDialog(parent,
            certificate.getSubjectDN(),
            certificate.getIssuerDN(),
            certificate.getNotBefore(),
            certificate.getNotAfter(),
            fingerprint,
            acceptListener,
            listener
        );
        dialog.showAndStart();
    }

    /**
     * Returns null on success, or the error text on failure. When a window is given, the error is
     * also shown in a message dialog on it. Any Throwable is caught, so callers only ever need to
     * check the return value.
     */
    public static String saveRuntimeConfig(ClientConfig config, Window window) {
        try {
            config.saveRuntimeConfigFile();
            return null;
        } catch (Throwable t) {
            String error = ClientConfig.getString("FirstStartConfigDialog.error") + " " + t.getMessage();
            if (window != null) {
                MessageDialog md = new MessageDialog(window);
                md.showMessage(
                    ClientConfig.getString("FirstStartConfigDialog.config-error-title"),
                    ClientConfig.getString("FirstStartConfigDialog.config-error-body") + "\n\n" + error);
            }
            return error;
        }
    }

    /**
     * Unlike the manage-connection and offline-unlock variants, this replaces the button action
     * even when the button is already enabled. Pressing Retry while a connect thread is running
     * does nothing, because startConnectingToServer returns early.
     */
    private void enableStartupRetryServerConnection() {
        final StartupDialog dialog = _startupDialog;
        if(dialog != null) {
            dialog.setButtonAction(ClientConfig.getString("StartupDialog.retry"), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    logger.debug("Retry pressed");
                    startConnectingToServer();
                }
            });
            dialog.setButtonEnabled(true);
        }
    }

    /**
     * Called at the start of connectToServer, so a Retry button left from an earlier run is not
     * shown during a new attempt.
     */
    private void disableStartupButton() {
        StartupDialog dialog = _startupDialog;
        if(dialog != null) {
            dialog.setButtonEnabled(false);
        }
    }

    /**
     * connectToServer uses this: while a button action is offered, offline mode is not started.
     */
    private boolean isStartupButtonEnabled() {
        StartupDialog dialog = _startupDialog;
        return dialog != null && dialog.isButtonEnabled();
    }

    /**
     * Timeout is 15000 ms. In the emulator the fixed port 9193 is used without SSL; otherwise the
     * configured port is probed to decide whether it speaks SSL. On SSL, a single pinning trust
     * manager is shared by the RPC factory and the REST client. On plain HTTP, the REST client
     * gets only the host; applyConfigFromServer sets its port later if the server did not supply
     * one.
     */
    public static ServerConnection createServerConnection(ClientConfig config) {
        String sslProtocol = config.getSslProtocol();
        int timeoutMillis = 15000;

        String host = config.getServerHostname();
        int port;
        ServerConnection.RpcConnectionClientFactory rpcConnectionClientFactory;
        RestConnectionClient restConnectionClient;
        boolean useSsl;

        if (RicohUtils.runningInEmulator()) {
            port = 9193;
            useSsl = false;
        } else {
            port = config.getServerPort();
            useSsl = SslHelper.isSslPort(host, port, sslProtocol, timeoutMillis);
        }
        if (useSsl) {
            SslHelper.PinningTrustManager trustManager = createTrustManager(config);
            rpcConnectionClientFactory = BinaryRPCHttpsConnectionClient.getFactory(sslProtocol, trustManager);
            restConnectionClient = RestConnectionClient.createHttpsClient(host, port, timeoutMillis, sslProtocol, trustManager);
        } else {
            rpcConnectionClientFactory = BinaryRPCSocketConnectionClient.getFactory();
            restConnectionClient = RestConnectionClient.createHttpClient(host, timeoutMillis);
        }
        return new ServerConnection(host, port, rpcConnectionClientFactory, restConnectionClient);
    }

    /**
     * Pins the server to the SHA1 fingerprint stored in the config; the same algorithm is used
     * when the fingerprint is saved in showManageConnectionDialog.
     */
    private static SslHelper.PinningTrustManager createTrustManager(ClientConfig config) {
        String fingerprintAlgorithm = "SHA1";
        String trustedServerFingerprint = config.getTrustedServerFingerprint();
        return SslHelper.createTrustManager(fingerprintAlgorithm, trustedServerFingerprint);
    }

    /**
     * Runs on the startup thread. The loop repeats until stopConnectingToServer clears
     * _attemptingConnection, registration succeeds, or the server returns a registration error
     * code. Certificate and connection errors are retried every SERVER_RETRY_MS. Offline mode may
     * start during the loop, and the loop goes on trying to connect after it does.
     */
    private void connectToServer() {
        ServerConnection connection = null;
        // Disabling the button first removes any Retry left from before and lets the offline check
        // below pass its "button not enabled" condition.
        disableStartupButton();

        // Update the config to contain the actual runtime values
        ClientConfig config = ClientConfig.getInstance();
        setStartupStatus(ClientConfig.getString("StartupDialog.check-config"));
        // The runtime device IP is filled into the config before anything is sent to the server.
        config.determineDeviceIP();

        Hashtable deviceCapabilities = getDeviceCapabilities();

        // attempts counts passes through the loop, and startTime is the base for the offline
        // delay.
        int attempts = 0;
        long startTime = System.currentTimeMillis();
        boolean offlineStarted = false;
        boolean completedConnect = false;

        // Connection retry loop
        while (_attemptingConnection.get()) {

            // Determine if we should revert to offline mode
            //   1. Config set to allow offline mode.
            //   2. Offline mode not already started and the startup button is not enabled.
            //   3. Device is not disabled by admin.
            //   4. Already offline, or has waited at least the offline delay time
            if (config.isOfflineEnabled() && !offlineStarted && !isStartupButtonEnabled()) {
                // While the device is disabled by an admin, offline mode is never started and only
                // the first pass logs why.
                if (config.isDisabledByAdmin()) {
                    if (attempts == 0) {
                        logger.debug("Ignoring offline mode as device is currently disabled. Keep trying to connect.");
                    }
                } else {
                    long elapsed = System.currentTimeMillis() - startTime;
                    // _offline is not reset by cleanup, so a restart from offline mode goes
                    // offline again on the first pass. Otherwise at least one attempt must have
                    // failed and the delay must have passed. Example: with a delay of 30000 ms and
                    // about 6.5 s per failed pass (1 s of sleeps, the connection call, 5 s of
                    // waiting), offline mode starts on the sixth pass, about 32.5 s in.
                    if (isOffline() || (attempts > 0 && elapsed > config.getOfflineDelay())) {
                        logger.debug("Starting offline mode: offline=" + isOffline() + ", attempts=" + attempts + ", elapsed=" + elapsed + " ms");
                        config.adjustForOffline();
                        // offlineStarted keeps offline startup to once per call. The loop keeps
                        // trying: a later success calls startupCompleted with the connection, and
                        // a user login ends the attempts through stopConnectingToServer.
                        offlineStarted = true;
                        startOffline();
                    }
                }
            }

            attempts++;
            // Attempt 1 shows no count; attempt 3 appends "(3)".
            String attemptsStr = (attempts > 1 ? "(" + attempts + ")" : "");
            try {
                setStartupStatus(ClientConfig.getString("StartupDialog.connecting-name", config.getServerHostname()) + " ... " + attemptsStr);
                if (attempts == 1) {
                    logger.debug("config=" + config);
                }
                connection = createServerConnection(config);
                // The three half-second sleeps in a pass make a successful registration take at
                // least 1.5 s; each lets the status text just set stay readable.
                sleep(500);

                setStartupStatus(ClientConfig.getString("StartupDialog.connected"));
                String uniqueName;
                // The device name is the trimmed configured name if set, or else the fixed prefix
                // plus the trimmed serial number. Example: serial " A1 " gives the prefix followed
                // by "A1". Without either value, an empty name is sent.
                if (StringUtils.isNotBlank(config.getDeviceUniqueName())) {
                    uniqueName = StringUtils.trimToEmpty(config.getDeviceUniqueName());
                } else {
                    String serialNo = config.getDeviceSerialNo();
                    if (StringUtils.isBlank(serialNo)) {
                        uniqueName = "";
                    } else {
                        uniqueName = "ricoh-" + serialNo.trim();
                    }
                }
                sleep(500);
                // A non-blank deviceId in the result means registration succeeded. Otherwise the
                // result carries errorCode and errorMessage.
                final Hashtable r = connection.registerDeviceWithCapabilities(uniqueName, "RICOH_V4", deviceCapabilities);
                final String deviceId = (String)r.get("deviceId");
                if (StringUtils.isNotBlank(deviceId)) {

                    if (logger.isDebugEnabled()) logger.debug("Registered as device: " + deviceId);
                    setStartupStatus(ClientConfig.getString("StartupDialog.retrieving"));
                    sleep(500);
                    // Server config is loaded before the locale is sent, so the locale read next
                    // comes from the config after the server values are applied.
                    applyConfigFromServer(connection);
                    setStartupStatus(ClientConfig.getString("StartupDialog.got-config"));
                    if (logger.isDebugEnabled()) logger.debug("Updated config: " + config);
                    connection.setUserLocale(ClientConfig.getInstance().getLocale().toString());
                    completedConnect = true;
                    break;

                } else {

                    // Determine error code
                    final String code = (String)r.get("errorCode");
                    final String msg = (String)r.get("errorMessage");
                    // Every registration error code leaves the loop with completedConnect false.
                    // Registration errors are therefore never retried automatically; the user gets
                    // Retry after the loop.
                    if (code.equals("DUPLICATE_NAME")) {
                        setStartupStatus(ClientConfig.getString("StartupDialog.duplicate", uniqueName));
                        break;
                    } else if (code.equals("INVALID_TYPE")) {
                        setStartupStatus(ClientConfig.getString("StartupDialog.bad-type"));
                        break;
                    } else if (code.equals("NOT_LICENSED")) {
                        setStartupStatus(ClientConfig.getString("StartupDialog.insufficient-license"));
                        break;
                    } else {
                        setStartupStatus(ClientConfig.getString("StartupDialog.misc-error") + " : " + msg);
                        break;
                    }
                }

            } catch (ConnectionCertificateException e) {
                // With a presented chain, an admin may pin it through the manage-connection
                // button. The loop keeps retrying every 5 s until that button stops it or the
                // pinned server is accepted.
                String message;
                X509Certificate[] certificates = e.getCertificates();
                if (certificates != null && certificates.length > 0) {
                    message = ClientConfig.getString("StartupDialog.admin-required");
                    enableStartupManageConnection(certificates);
                } else {
                    message = ClientConfig.getString("StartupDialog.no-certificate");
                }
                logger.debug("Connection certificate exception: " + message);
                setStartupStatus(ClientConfig.getString("StartupDialog.secure-connect-error", message) + " " + attemptsStr);
                connection = null;

            } catch (ServerConnection.ConnectionException e) {
                logger.error("Error connecting to server. " + e.getMessage());
                Throwable cause = e.getCause();
                // An IOException cause counts as a normal network failure: it is only logged, and
                // the status keeps the "connecting" text until the next pass updates it.
                if (cause instanceof IOException) {
                    // expected type of error, retried below
                } else {
                    logger.debug("Unusual error, cause=" + cause);
                    setStartupStatus(ClientConfig.getString("StartupDialog.connect-error", e.getMessage()) + " " + attemptsStr);
                }
                connection = null;

            }

            // Delay before retrying
            waitServerRetry();
        }

        if (logger.isDebugEnabled()) logger.debug("Finished trying to connect. Connected: " + completedConnect);
        // If the loop ended without success, a connection from a pass that reached registration is
        // closed and Retry is offered. After stopConnectingToServer, _startupDialog is null, so
        // the Retry offer does nothing.
        if (!completedConnect) {

            // Connection failed or was aborted
            if (connection != null) {
                connection.close();
            }
            enableStartupRetryServerConnection();

        } else {

            // Check for updates
            String newVersionMsg = ClientInfo.getNewVersionAvailableMessage();
            // The new-version notice is shown at most once per VM, because the flag is static. In
            // that case startup finishes only when the user dismisses the message.
            if (!_shownVersionWarning && !StringUtils.isBlank(newVersionMsg)) {
                _shownVersionWarning = true;
                final ServerConnection myConn;
                myConn = connection;
                MessageDialog md = new MessageDialog(_rootFrame, new ActionListener() {
                    public void actionPerformed(ActionEvent actionevent) {
                        startupCompleted(myConn);
                    }
                });
                md.showMessage(ClientConfig.getString("StartupDialog.new-version"), newVersionMsg);
            } else {
                getInstance().startupCompleted(connection);
            }
        }
    }

    /**
     * Scan capabilities are merged in when a scanner controller exists, and a failure there is
     * only logged, so registration still goes ahead. The remote-logging entry is always present,
     * as a Vector holding "TRUE".
     */
    private Hashtable getDeviceCapabilities() {
        Hashtable deviceCapabilities = new Hashtable();
        try {
            if (scannerController != null) {
                deviceCapabilities.putAll(scannerController.getCapabilitiesInServerFormat());
            }
        } catch (Exception e) {
            logger.error("Unable to get scan capabilities to register with server", e);
        }

        // Also report the remote logging capability
        Vector remoteLoggingCapabilities = new Vector();
        remoteLoggingCapabilities.add("TRUE");
        deviceCapabilities.put("remote-logging", remoteLoggingCapabilities);
        return deviceCapabilities;
    }

    /**
     * When enabled, logging uses a 102400-byte buffer (100 × 1024) and uploads every 60000 ms.
     * When disabled, stop is called, so a config change seen at startupCompleted can turn logging
     * off.
     */
    private void handleRemoteLoggingConfiguration() {
        ClientConfig clientConfig = ClientConfig.getInstance();
        if (clientConfig.isRemoteLoggingEnabled()) {
            int bufferSizeBytes = 102400;
            int uploadIntervalMs = 60000;
            Configuration configuration = new Configuration(bufferSizeBytes, uploadIntervalMs);
            remoteLogClient.start(configuration);
        } else {
            remoteLogClient.stop();
        }
    }

    /**
     * Returns early on interrupt without rethrowing, so callers simply carry on.
     */
    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * wait releases the monitor, so stopConnectingToServer and other synchronized methods can run
     * during the pause, and their notifyAll ends it early.
     */
    private synchronized void waitServerRetry() {
        try {
            wait(SERVER_RETRY_MS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The load methods fill newConfigs and newMessages, and those are sent back to the server only
     * when non-empty. The REST port falls back to the local HTTP port only when the server gave
     * none.
     */
    private void applyConfigFromServer(ServerConnection connection) {
        ClientConfig config = ClientConfig.getInstance();

        // Read global config
        config.loadGlobalConfigFromServer(connection.getAllGlobalConfig());

        // Read and store updated copier/scanner config
        Hashtable newConfigs = new Hashtable();
        config.loadDeviceConfigFromServer(connection.getAllDeviceConfig(), newConfigs);
        if (newConfigs.size() > 0) {
            connection.setDeviceConfigs(newConfigs);
        }

        // Read and store updated server messages
        Hashtable newMessages = new Hashtable();
        config.loadMessageConfigFromServer(connection.getAllDeviceMessages(), newMessages);
        if (newMessages.size() > 0) {
            connection.setDeviceMessages(newMessages);
        }

        // Check if the server did not supply a REST port
        if (!connection.hasRestPortNumber()) {

            // Fall back to the locally configured HTTP port
            connection.setRestPort(config.getAppServerHttpPort());
        }
    }


    /* ========================================================== */
    /* OFFLINE MODE - Functions to support running in offline mode */
    /* ========================================================== */

    /**
     * Start offline mode, asking for the unlock code first if required.
     */
    private void startOffline() {
        // Runs on its own thread so the connect loop is not blocked. When an unlock code is
        // required by the config and per-login unlock is still on, the startup button becomes the
        // unlock action; otherwise offline startup goes ahead at once.
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (ClientConfig.getInstance().isOfflineUnlockRequired() && _requireOfflineUnlockPerLogin) {
                    enableStartupOfflineUnlock();
                } else {
                    offlineUnlocked(false);
                }
            }
        }, "offline-" + System.currentTimeMillis());
        t.start();
    }

    private void enableStartupOfflineUnlock() {
        final StartupDialog startup = _startupDialog;
        // The button is taken only when nothing else is offered, so a manage-connection or Retry
        // action already on the button stays in place.
        if (startup != null && !startup.isButtonEnabled()) {
            startup.setButtonAction(ClientConfig.getString("StartupDialog.offline"), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    logger.debug("Unlock offline mode pressed");
                    // The dialog gets the code it must match, from the config.
                    OfflineUnlockDialog unlock = new OfflineUnlockDialog(_rootFrame, ClientConfig.getInstance().getOfflineUnlockCode());
                    showAndStartDialogAndCloseOtherWindows(unlock);
                }
            });
            startup.setButtonEnabled(true);
        }
    }

    /**
     * Called when unlock code entered.  Proceed with offline startup.
     */
    public void offlineUnlocked(boolean lockOnLogout) {
        // Passing false means later offline restarts in this run skip the unlock prompt and, in
        // establishConnectionAndConfigure, the foreground request. An online startupCompleted
        // turns the requirement back on.
        _requireOfflineUnlockPerLogin = lockOnLogout;
        startupCompleted(null);
    }

    /**
     * State: STARTUP COMPLETED
     * Called when application startup is complete.  Updates UI to display
     * welcome screen and start monitoring device status.  If connection is null, starts running in offline mode.
     */
    public void startupCompleted(ServerConnection connection) {
        // A null connection marks offline mode. The restart and reconfiguration flags are cleared,
        // and the inactivity period is reloaded from the config, which the server may have
        // changed. Only online: connection attempts end, the status updater starts, remote logging
        // is re-applied, and saved offline work is uploaded. In every case an interrupted session
        // is then completed and the initial screen shown.
        try {
            logger.info("Startup completed");
            setConnection(connection);
            _restartPending.set(false);    // now that restart is complete, allow future restarts
            setOffline(connection == null);
            _reconfigurationRequired.set(false);
            _inactivityTimer.setPeriodMillis(ClientConfig.getInstance().getInactivityTimeMillis());
            if (!isOffline()) {
                // connectToServer has already left its loop, but clearing the flag here lets
                // initiateRestart accept restarts before that thread's finally block runs.
                _attemptingConnection.set(false);
                _statusUpdater.start();
                handleRemoteLoggingConfiguration();  // remote logging may have been enabled only after receiving the server config
                // Offline files are uploaded before the interrupted session is handled. If
                // completing that session fails, it is saved as a new offline file, which waits
                // for the next online startup.
                processOfflineTransactions();
                _requireOfflineUnlockPerLogin = true;

            }
            processIncompleteTransactionIfRequired();
            displayInitialScreen();

        } catch (Throwable e) {
            restartDueToError("Error occurred after startup completed. " + e.getMessage(), e);
        }
    }

    /**
     * Resets all per-user state, then shows the admin-disabled screen or the welcome screen. It
     * runs after startup and after each logout that does not need a restart.
     */
    private void displayInitialScreen() {
        try {
            logger.info("Displaying initial screen");
            _device.lock();

            // Cleanup - make sure we don't still have session objects
            _restartPending.set(false);
            ClientGlobal.getInstance().logoutUser();
            _currentSession.set(null);
            stopInactivityTimer();
            _inactivityTimerEnabled = true;

            // Cancel any active soft keyboards
            RicohUtils.cancelActiveSoftKeyboards();

            // Initialise card readers if card authentication is enabled, otherwise unlock power off
            ClientConfig conf = ClientConfig.getInstance();
            // Card readers are set up only when card login is enabled and the reader controller
            // was created; in every other case the power-off lock is released instead.
            if (conf.isAuthCardEnabled() && _cardReaderController != null) {
                _cardReaderController.initialiseCardReadersIfRequired();
            } else {
                RicohUtils.unlockPowerOff();
            }

            final String status;
            // While disabled, card login is turned off, so a swipe cannot start a session behind
            // the disabled screen.
            if (conf.isDisabledByAdmin()) {
                status = "Device disabled by administrator";
                showDeviceDisabledDialog();
                if (_cardReaderController != null) {
                    _cardReaderController.disableCardReaderLogin(); /* ensure we are not in init login mode */
                }

            } else {
                status = "Waiting for user to log in";
                BaseDialog dialog = showWelcomeDialog();
                if (_cardReaderController != null) {
                    // Any reader setup error is shown over the welcome dialog just displayed, and
                    // card login is then enabled.
                    if (conf.isAuthCardEnabled()) {
                        // prompt if card reader issue exists
                        _cardReaderController.displayCardReaderInitErrorIfRequired(dialog);
                        _cardReaderController.enableCardReaderLogin();
                    } else {
                        _cardReaderController.disableCardReaderLogin(); /* ensure we are not in init login mode */
                    }
                }
            }
            updateDeviceStatusSafe(false, false, status);

            // Memory figures are read only when debug logging is on, so the three Runtime calls
            // cost nothing otherwise.
            if (logger.isDebugEnabled()) {
                final Runtime runtime = Runtime.getRuntime();
                final long total = runtime.totalMemory();
                final long free = runtime.freeMemory();
                final long max = runtime.maxMemory();
                logger.debug("Runtime memory free=" + free + " total=" + total + " max=" + max);
            }

        } catch (Throwable e) {
            restartDueToError("Error occurred displaying initial screen. " + e.getMessage(), e);
        }
    }

    /**
     * Displayed through showInitialScreen, which closes every other window and brings the app
     * forward.
     */
    private BaseDialog showDeviceDisabledDialog() {
        BaseDialog dialog = new DeviceDisabledDialog(_rootFrame);
        showInitialScreen(dialog);
        return dialog;
    }

    private BaseDialog showWelcomeDialog() {
        WelcomeDialog dialog = new WelcomeDialog(_rootFrame, isOffline());
        showInitialScreen(dialog);
        return dialog;
    }

    /**
     * Other windows are closed before and after the dialog is shown. Unlike other screens, initial
     * screens always request the foreground.
     */
    private synchronized void showInitialScreen(BaseDialog initialScreen) {
        closeAllOpenWindowsExcept(initialScreen);
        showAndStartDialogAndCloseOtherWindows(initialScreen);
        bringToForegroundIfRequired();
    }

    /**
     * setReconfigurationRequired uses this to decide whether it may restart right away. A null
     * dialog fails both instanceof tests and gives false.
     */
    private boolean isInitialDialog(Dialog dialog) {
        return
            (dialog instanceof WelcomeDialog) ||
            (dialog instanceof DeviceDisabledDialog);
    }

    /** User selected a login method (USERNAME_PASSWORD, ID, etc.) */
    public void loginMethodSelected(String loginMethod) {
        // Card login is disabled first, so a card swipe cannot start a second login while this
        // method runs. An unknown method shows nothing, but card login stays disabled.
        try {
            logger.info("Login method selected: " + loginMethod);

            if(_cardReaderController != null) {
                _cardReaderController.disableCardReaderLogin();
            }

            if ("AUTO_LOGIN".equals(loginMethod)) {
                autoLogIn();
            } else if ("ID".equals(loginMethod)) {
                AuthIDAndPinDialog dialog = new AuthIDAndPinDialog(_rootFrame);
                showAndStartDialogAndCloseOtherWindows(dialog);
            } else if ("USERNAME_PASSWORD".equals(loginMethod)) {
                AuthUsernamePasswordDialog dialog = new AuthUsernamePasswordDialog(_rootFrame);
                showAndStartDialogAndCloseOtherWindows(dialog);
            }

        } catch (Throwable e) {
            restartDueToError("Error occurred after login selected: " + loginMethod + ". " + e.getMessage(), e);
        }
    }

    /**
     * A local SUCCESS with a blank user name and -1 auto-released jobs, the same value
     * getAutoReleasedJobCount returns when the entry is missing.
     */
    public Hashtable authenticateOffline() {
        final Hashtable result = new Hashtable();
        result.put("status", AuthStatus.SUCCESS);
        result.put("userName", "");
        result.put("autoReleasedJobs", new Integer(-1));
        return result;
    }

    /**
     * Returns the <code>Hashtable</code> containing information regarding the auto login.
     *
     * @return <code>Hashtable</code> containing the logged in user information.
     * It will contain a key called <code>status</code> with the status of the login. The
     * user should be logged in if the status returns <code>SUCCESS</code>
     */
    public Hashtable authenticateAutoLogin() {
        // The wait dialog is shown before the blocking server call. Offline, no server call is
        // made and the synthetic result is returned.
        if (isOffline()) {
            logger.debug("Offline, so skip auto authentication");
            return authenticateOffline();
        } else {
            showWaitDialog("Controller.authenticating");
            return getConnection().authenticateAutoLogin();
        }
    }

    /**
     * Returns the <code>Hashtable</code> containing information regarding the user
     * who is attempting to log in authenticating.
     *
     * @param cardNumber     Card identifying the user.
     * @param pin            PIN.
     * @return <code>Hashtable</code> containing the logged in user information.
     * It will contain a key called <code>status</code> with the status of the login. The
     * user should be logged in if the status returns <code>SUCCESS</code>
     */
    public Hashtable authenticateUserWithCard(String cardNumber, String pin) {
        // Same pattern as auto login: offline returns the synthetic success, online shows the wait
        // dialog and asks the server.
        if (isOffline()) {
            logger.debug("Offline, so skip card authentication");
            return authenticateOffline();
        } else {
            showWaitDialog("Controller.authenticating");
            return getConnection().authenticateUserWithCard(cardNumber, pin);
        }
    }

    /**
     * Returns the <code>Hashtable</code> containing information regarding the user
     * who is attempting to log in authenticating.
     *
     * @param idNumber       ID identifying the user.
     * @param pin            PIN for the user
     * @return <code>Hashtable</code> containing the logged in user information.
     * It will contain a key called <code>status</code> with the status of the login. The
     * user should be logged in if the status returns <code>SUCCESS</code>
     */
    public Hashtable authenticateUserWithID(String idNumber, String pin) {
        showWaitDialog("Controller.authenticating");
        return getConnection().authenticateUserWithID(idNumber, pin);
    }

    /**
     * Returns the <code>Hashtable</code> containing information regarding the user
     * who is attempting to log in authenticating.
     *
     * @param username       Username for the user
     * @param password       Password for the user
     * @return <code>Hashtable</code> containing the logged in user information.
     * It will contain a key called <code>status</code> with the status of the login. The
     * user should be logged in if the status returns <code>SUCCESS</code>
     */
    public Hashtable authenticateUserWithPassword(String username, String password) {
        showWaitDialog("Controller.authenticating");
        return getConnection().authenticateUserWithPassword(username, password);
    }

    /** Log in automatically as the configured auto-login user. */
    private void autoLogIn() {
        // On success the user name comes from the config, not from the result. A failure shows a
        // message that closes itself after the inactivity period, using a generic text when the
        // server gave no message.
        ClientConfig config = ClientConfig.getInstance();
        String user = config.getAutoLoginUsername();
        if (logger.isDebugEnabled()) logger.debug("Auto-login as: " + user);
        Hashtable result = authenticateAutoLogin();
        String status = (String)result.get("status");
        if (AuthStatus.SUCCESS.equals(status)) {
            userAuthenticated(user, "", "", getAutoReleasedJobCount(result));
        } else {
            String statusMessage = (String)result.get("statusMessage");
            if (StringUtils.isBlank(statusMessage)) {
                statusMessage = ClientConfig.getString("Controller.unknown-login-error");
            }

            // Show login error message
            MessageDialog md = new MessageDialog(_rootFrame, null, true, config.getInactivityTimeMillis());
            md.showMessage(ClientConfig.getString("Controller.login-failed"), statusMessage);
        }
    }

    public void showWaitDialog(String messageKey) {
        MessageDialog dialog = new MessageDialog(_rootFrame, null, false);
        dialog.showWaitMessage(messageKey);
    }

    /**
     * Example: no "autoReleasedJobs" entry gives -1; an entry of 3 gives 3.
     */
    public static int getAutoReleasedJobCount(Hashtable authenticationResult) {
        Integer numJobs = (Integer)authenticationResult.get("autoReleasedJobs");
        return (numJobs == null ? -1 : numJobs.intValue());
    }

    /** State: LOGGED IN (Display post-login functions). */
    public void userAuthenticated(String authenticatedUsername, String password, String cardNumber, int autoReleasedJobs) {
        handleLoggedInUser(authenticatedUsername, password, cardNumber, autoReleasedJobs);
    }

    /** Log in as administrator and display the configuration dialog. */
    public void adminLoginForConfig() {
        // Stopping the connect loop first keeps a late startupCompleted from replacing the admin
        // screens. In the emulator, credentials are skipped. Cancelling the credentials re-enters
        // establishConnectionAndConfigure, which starts connecting again.
        stopConnectingToServer();
        if (RicohUtils.runningInEmulator()) {
            logger.debug("Running in emulator, just show settings.");
            showConfigDialog();

        } else {
            AdminUsernamePasswordDialog dialog = new AdminUsernamePasswordDialog(
                _rootFrame,
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        showConfigDialog();
                    }
                },
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        establishConnectionAndConfigure();
                    }
                }
            );
            showAndStartDialogAndCloseOtherWindows(dialog);
        }
    }

    /** Display the configuration dialog. */
    private void showConfigDialog() {
        // One listener goes through restart(), with initiateRestart's checks and a full cleanup.
        // The other re-enters establishConnectionAndConfigure directly, without that cleanup.
        ConfigDialog dialog = new ConfigDialog(
            _rootFrame,
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    restart();
                }
            },
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    establishConnectionAndConfigure();
                }
            }
        );
        showAndStartDialogAndCloseOtherWindows(dialog);
    }

    /** Process a logged in user. */
    private void handleLoggedInUser(String userName, String password, String cardNumber, int autoReleasedJobs) {
        // Ends any background connection attempts, including those still running in offline mode.
        // It then loads the user's details (synthetic when offline), records the login, reports
        // the device as in use, shows the post-login screen and only then starts the inactivity
        // timer. completeSessionAndDisplayPostLoginScreen reuses it with the stored credentials.
        try {
            stopConnectingToServer();
            DeviceManagementUtils.disableScanToMeRetries();
            ServerConnection.UserDetails ud = getUserDetails(userName, cardNumber);
            ClientGlobal global = ClientGlobal.getInstance();
            global.loginUser(ud, password);
            updateDeviceStatusSafe(true, false, "User '" + userName + "' logged in");
            global.setAutoReleasedJobs(autoReleasedJobs);
            if (logger.isDebugEnabled()) {
                logger.debug("Number autoRelease jobs = " + autoReleasedJobs);
            }

            displayPostLoginScreen();
            startInactivityTimer();

        } catch (Throwable e) {
            restartDueToError("Error occurred handling user login: " + userName + ". " + e.getMessage(), e);
        }
    }

    /**
     * Checked in order: home screen, then release station, then direct access to native device
     * functions.
     */
    public void displayPostLoginScreen() {
        if (isHomeScreenRequired()) {
            displayHome();
        } else if (isReleaseStationRequired()){
            displayReleaseStation();
        } else {
            accessNativeDeviceFunctions();
        }
    }

    /**
     * Never on a small panel. Otherwise true when integrated scanning is available, or when the
     * home screen is mandatory and a release station is required. Example: large panel, mandatory,
     * no release station, no scanning gives false.
     */
    public boolean isHomeScreenRequired() {
        ClientConfig clientConfig = ClientConfig.getInstance();
        return !clientConfig.isDevicePanelSmall() &&  (
             (clientConfig.isHomeScreenMandatory()
                 && (isReleaseStationRequired()
                 )
             )|| isIntegratedScanningAvailable());
    }

    /**
     * True when neither integrated scanning nor a release station applies, leaving only the native
     * functions.
     */
    public boolean isOnlyDeviceFunctionsAvailable() {
        return !(isIntegratedScanningAvailable() || isReleaseStationRequired());
    }

    /**
     * On success a message shows the released count and then returns to the post-login screen. On
     * failure the message shows the credit text for NO_CREDIT, else the server's message, else a
     * generic text with the status, and no navigation follows.
     */
    public void releaseAllJobs() {
        final ClientGlobal global = ClientGlobal.getInstance();
        final ServerConnection conn = getConnection();
        final Hashtable res = conn.releaseAllReleaseStationJobs(global.getLoggedInUserName());
        final String status = (String)res.get("status");
        if (ReleaseStatus.SUCCESS.equals(status)) {
            MessageDialog md = new MessageDialog(_rootFrame, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    displayPostLoginScreen();
                }
            });
            md.showMessage(
                ClientConfig.getString("PrintReleaseJobsDialog.all-released"),
                ClientConfig.getString("PrintReleaseJobsDialog.successfully-released", res.get("jobsReleased")));
        } else {
            String msg;
            if (ReleaseStatus.NO_CREDIT.equals(status)) {
                msg = ClientConfig.getString("PrintReleaseJobsDialog.insufficient-credit-all");
            } else {
                msg = (String)res.get("statusMessage");
                if (StringUtils.isBlank(msg)) {
                    msg = ClientConfig.getString("PrintReleaseJobsDialog.misc-fail-all", status);
                }
            }
            MessageDialog md = new MessageDialog(_rootFrame);
            md.showMessage(ClientConfig.getString("PrintReleaseJobsDialog.cannot-print-all"), msg);
        }
    }

    public void displayHome() {
        HomeDialog homeDialog = new HomeDialog(_rootFrame);
        showAndStartDialogAndCloseOtherWindows(homeDialog);
    }

    private ServerConnection.UserDetails getUserDetails(String username, String cardNumber) {
        ServerConnection.UserDetails user;
        // Offline, details are built locally: zero balance, personal charging allowed, colour
        // copying allowed, cost multiplier 1.0. The card number is set in both branches.
        if (isOffline()) {
            user = new ServerConnection.UserDetails();
            user.balance = 0;
            user.canChargePersonal = true;
            user.canColorCopy = true;
            user.costMultiplier = 1.0;
            user.userName = username;
        } else {
            user = getConnection().getUserDetails(username);
        }
        user.cardNumber = cardNumber;
        return user;
    }

    /* ============================================================================================================== */
    /* COPY FUNCTION - Flows for copy transaction (save current session, display dialogs, enable/disable copier) */
    /* ============================================================================================================== */

    /**
     * Completes any copier session and returns to the user's post-login screen.
     */
    public void completeSessionAndDisplayPostLoginScreen() {
        // Completes the copier session first. If that fails, the app restarts. On success the
        // login flow runs again with the stored credentials, so the user's details are fetched
        // again from the server.
        logger.debug("User navigate back to post-login screen");
        reportActivity("navigate back to post-login screen");

        try {
            if(!(completeCurrentCopierSession())) {
                restart();
            } else {
                // After completing copier session, we want to return to the post-login screen
                ClientGlobal global = ClientGlobal.getInstance();
                handleLoggedInUser(global.getLoggedInUserName(), global.getLoggedInPassword(), global.getLoggedInCardNumber(), global.getAutoReleasedJobs());
            }
        } catch (Throwable e) {
            restartDueToError("Error occurred navigating back to post-login screen: " + e.getMessage(), e);
        }
    }

    /**
     * If the Xlet has lost focus, this method brings it back to the foreground.
     */
    public void bringToForegroundIfRequired() {
        // Acts only after a lost-focus event. requestVisibleXlet is retried every 500 ms for up to
        // 6 s on ownership exceptions, about 12 tries. Success clears cause before break, so
        // nothing is logged; any other error ends the attempt at once.
        if (!isInFocus()) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        logger.debug("bringing app to foreground");
                        long start = System.currentTimeMillis();
                        Exception cause = null;
                        while (System.currentTimeMillis() - start < 6000L) {
                            cause = null;
                            try {
                                SysEventManager.getInstance().requestVisibleXlet(ClientConfig.getInstance().getXletProductID());
                                break;	// no need to retry
                            } catch (GetOwnerShipException e) {
                                cause = e;
                            } catch (GetOwnerShipResultException e) {
                                cause = e;
                            }
                            Thread.sleep(500L);
                        }
                        if (cause != null) {
                            logger.error("failed to bring app to foreground within 6s, last cause:", cause);
                        }
                    } catch (InterruptedException e) {
                        logger.debug("bring to foreground interrupted");
                    } catch (Throwable e) {
                        logger.error("Unable bring application to foreground" + e.getMessage(), e);
                    }
                }
            }, "bring-to-foreground-b").start();
        } else {
            logger.debug("App is already in focus");
        }
    }

    /**
     * Given a shortcut on welcome screen, bring that application to foreground.
     */
    public void bringShortcutToForeground(String target) {
        // Example: "Screen:copy" switches to screen "COPY", and a failure there is only logged. A
        // target without a prefix is an xlet ID, and a failure there is rethrown as
        // ClientException.
        if (StringUtils.startsWithIgnoreCase(target, ShortcutPrefix.BOOKMARK)) {
            RicohUtils.switchToBookmark(StringUtils.removeStartIgnoreCase(target, ShortcutPrefix.BOOKMARK));
        } else if (StringUtils.startsWithIgnoreCase(target, ShortcutPrefix.SCREEN)) {
            try {
                RicohUtils.switchToScreen(StringUtils.removeStartIgnoreCase(target, ShortcutPrefix.SCREEN).toUpperCase());
            } catch (Exception e) {
                // Ignore screen switch errors
                logger.debug("Failed to switch to screen: " + e.getMessage());
            }
        } else {
            try {
                SysEventManager.getInstance().requestVisibleXlet(target);
            } catch (Throwable e) {
                throw new ClientException(e.getMessage(), e);
            }
        }
    }

    /**
     * Required only when the release-station function is configured and the logged-in user does
     * not have auto-release.
     */
    public boolean isReleaseStationRequired() {
        return ClientConfig.getInstance().isDeviceFunctionReleaseStation() && !ClientGlobal.getInstance().isAutoReleaseEnabled();
    }

    public void displayReleaseStation() {
        try {
            final PrintReleaseDialog d = new PrintReleaseDialog(_rootFrame);
            showAndStartDialogAndCloseOtherWindows(d);
            bringToForegroundIfRequired();
        } catch (Throwable e) {
            restartDueToError("Error displaying release station: " + e.getMessage(), e);
        }
    }

    /**
     * Get the current list of print jobs for the logged in user.
     */
    public List getHeldPrintJobs() {
        // Without a logged-in user an empty list is returned and the server is not called.
        // Otherwise -1 is passed for both trailing arguments.
        ClientGlobal cg = ClientGlobal.getInstance();
        ServerConnection.UserDetails userDetails = cg.getLoggedInUserDetails();
        if (userDetails == null) {
            return new ArrayList();
        }
        return getConnection().getUserReleaseStationJobs(userDetails.userName, -1, -1);
    }


    /**
     * Called from the app when simple device function access is requested eg. unfiltered copier, fax, etc.
     */
    public void accessNativeDeviceFunctions() {
        // Wraps the device in a NativeFunctions instance and sends it through the same
        // account-selection flow as the other functions.
        accessDeviceFunctionViaAccountSelection(new NativeFunctions(_device));
    }


    /**
     * Called from the app when device function access is requested eg. unfiltered copier, fax, integrated scanner, etc.
     */
    public void accessDeviceFunctionViaAccountSelection(DeviceFunction deviceFunction) {
        // The function is stored first, because grantAccessToDeviceFunction and the callbacks from
        // the selection dialogs read requestedDeviceFunction. Untracked functions skip selection.
        // For tracked ones the order is: auto-charge shared account, account list, account code,
        // personal account, and otherwise a restart.
        logger.debug("Device access requested: " + deviceFunction.getClass().getName());
        requestedDeviceFunction = deviceFunction;
        try {

            if (!deviceFunction.requiresTracking()) {
                grantAccessToDeviceFunction();
                return;
            }

            ClientGlobal global = ClientGlobal.getInstance();
            ServerConnection.UserDetails ud = global.getLoggedInUserDetails();
            if (StringUtils.isNotBlank(ud.autoChargeToSharedWithId)) {

                // Use the auto-charge shared account
                ServerConnection.SharedAccount acc = getConnection().getSharedAccountById(ud.userName, ud.autoChargeToSharedWithId);
                if (acc == null) {
                    restartDueToError("Cannot find user's auto-charged shared account with ID " + ud.autoChargeToSharedWithId, null);
                    return;
                }
                selectedSharedAccount(acc);

            } else if (ud.canChargeSharedFromList) {

                // One account more than the short-list limit is requested, which shows whether
                // more exist without fetching them all. Example: limit 5, request 6; 5 returned
                // gives the short list, 6 returned gives the long list.
                int maxAcctsForShortList = AccountSelectionShortListDialog.getMaxAccountsForShortList(ud);
                int maxAcctsPlusOne = maxAcctsForShortList + 1;
                List accts = getConnection().getUserSharedAccounts(ud.userName, false, 0, maxAcctsPlusOne);
                if (logger.isDebugEnabled()) {
                    logger.debug("Requested the first " + maxAcctsPlusOne + " accounts, got: " + accts.size());
                }

                // Get and display list of shared accounts
                if (accts.size() <= maxAcctsForShortList) {
                    AccountSelectionShortListDialog d = new AccountSelectionShortListDialog(_rootFrame, accts);
                    showAndStartDialogAndCloseOtherWindows(d);
                    bringToForegroundIfRequired();

                } else {
                    AccountSelectionLongListDialog d = new AccountSelectionLongListDialog(_rootFrame);
                    showAndStartDialogAndCloseOtherWindows(d);
                    bringToForegroundIfRequired();
                }

            } else if (ud.canChargeSharedWithCode) {
                AccountSelectionPersonalOrWithCodeDialog d = new AccountSelectionPersonalOrWithCodeDialog(_rootFrame);
                showAndStartDialogAndCloseOtherWindows(d);
                bringToForegroundIfRequired();

            } else if (ud.canChargePersonal) {
                selectedPersonalAccount();

            } else {
                restartDueToError("No supported account selection options for user: " + global.getLoggedInUserName(), null);
            }

        } catch (Throwable e) {
            restartDueToError("Error initiating account selection: " + e.getMessage(), null);
        }
    }

    /**
     * True only for a logged-in user with account choices and a function that needs tracking.
     * requestedDeviceFunction must be set whenever the user has choices.
     */
    public boolean isAccountSelectionRequiredForDeviceFunction() {
        ServerConnection.UserDetails userDetails = ClientGlobal.getInstance().getLoggedInUserDetails();
        boolean userHasAccountSelection = userDetails != null && userDetails.hasCopyAccountSelectChoices();
        return userHasAccountSelection && requestedDeviceFunction.requiresTracking();
    }

    /**
     * Throws IllegalStateException when no function was requested. The callers in this class catch
     * Throwable, so that case ends in restartDueToError.
     */
    public void grantAccessToDeviceFunction() {
        if(requestedDeviceFunction != null) {
            deviceFunctionAccessGranter.grantAccess(requestedDeviceFunction);
        }
        else {
            throw new IllegalStateException("Unable to enable device function. Requested device function not set");
        }
    }

    /**
     * Runs account selection again for the function already stored.
     */
    public void accessDeviceFunctionViaAccountSelection() {
        if (requestedDeviceFunction != null) {
            accessDeviceFunctionViaAccountSelection(requestedDeviceFunction);
        }
        else {
            throw new IllegalStateException("Unable to enable device function. Requested device function not set");
        }
    }

    public void selectAccountUsingCodeOnlySelectionOption() {
        try {
            if (logger.isDebugEnabled()) logger.debug("Displaying account code entry (only option)");
            // Used when entering an account code is the user's only choice, so no list dialog is
            // shown.
            AccountSelectionWithCodeDialog d = new AccountSelectionWithCodeDialog(_rootFrame);
            showAndStartDialogAndCloseOtherWindows(d);

        } catch (Throwable e) {
            restartDueToError("Error occurred selecting account by code. " + e.getMessage(), e);
        }
    }

    public void selectedPersonalAccount() {
        try {
            logger.info("User selected personal account");
            // Clears any shared account left from an earlier selection before access is granted.
            ClientGlobal.getInstance().setSelectedSharedAccount(null);
            grantAccessToDeviceFunction();

        } catch (Throwable e) {
            restartDueToError("Error occurred after selecting to user personal account." + e.getMessage(), e);
        }
    }

    public void selectedSharedAccount(ServerConnection.SharedAccount acct) {
        try {
            logger.info("User selected shared account: " + acct.getFullAccountName());
            final ClientGlobal g = ClientGlobal.getInstance();
            g.setSelectedSharedAccount(acct);
            // Example: commentOption "CR" and invoiceOption "UCI", for a user with advanced
            // options, open the options dialog with a required comment and invoicing preset on.
            // Without a prompt, such a user is invoiced only when invoiceOption equals "AI". For
            // other users the invoiced flag is left unchanged.
            boolean promptForComment = StringUtils.startsWith(acct.commentOption, "C");
            boolean promptForInvoicing = StringUtils.startsWith(acct.invoiceOption, "UC");
            ServerConnection.UserDetails user = g.getLoggedInUserDetails();
            if (user.hasAdvancedAccountOptions && (promptForComment || promptForInvoicing)) {
                boolean isCommentRequired = StringUtils.equals(acct.commentOption, "CR");
                boolean invoicingDefault = StringUtils.equals(acct.invoiceOption, "UCI");
                SharedAccountOptionsDialog d =
                    new SharedAccountOptionsDialog(_rootFrame, promptForComment, isCommentRequired, promptForInvoicing, invoicingDefault);
                showAndStartDialogAndCloseOtherWindows(d);
            } else {
                if (user.hasAdvancedAccountOptions) {
                    boolean invoiced = StringUtils.equals(acct.invoiceOption, "AI");
                    g.setInvoiced(invoiced);
                }
                grantAccessToDeviceFunction();
            }

        } catch (Throwable e) {
            restartDueToError("Error occurred after selecting shared account." + e.getMessage(), e);
        }
    }

    /** Add/remove/update the Scan-To-Me email address for this device depending on logged in user. */
    public boolean updateScanToMeEntry() {
        // Any Throwable is logged and false returned, so callers, including the background thread
        // in logoutUser, never see an exception.
        boolean updated = false;
        try {
            updated = DeviceManagementUtils.updateScanToMeEntry();
        } catch (Throwable e) {
            logger.error("Error adding/removing scan-to-me email address: " + e, e);
        }
        return updated;
    }

    public void switchToInitialScreen() {
        try {
            // A configured screen that is not permitted is replaced by the first permitted one. An
            // empty list makes get(0) throw, which is caught and logged like other switch errors.
            String screen = ClientConfig.getInstance().getInitialScreen();
            List permittedScreens = ClientGlobal.getInstance().getPermittedScreens();
            if (!permittedScreens.contains(screen)) {
                screen = (String)permittedScreens.get(0);
            }
            RicohUtils.switchToScreen(screen);
        } catch (Exception e) {
            // Ignore screen switch errors
            logger.debug("Failed to switch to initial screen: " + e.getMessage());
        }
    }

    public UserDeviceSession getDeviceSession() {
        return (UserDeviceSession)_currentSession.get();
    }

    /**
     * Called through the device job listener. It returns false when there is no session, the
     * credit is not enough, or the page limit is reached, and true otherwise. The updated balance
     * is shown before the checks. Example: limit 100 stops at 100 pages, because the test is >=.
     */
    protected boolean onDeviceCompletedCopies(ServerConnection.JobDetails jobDetails) {

        // Retrieve current session
        UserDeviceSession s = (UserDeviceSession)_currentSession.get();
        if (s == null) {
            logger.warn("Copying, scanning or faxing is being performed when we don't have a current copier/scanner/fax session: " + jobDetails);
            return false;
        }

        // Credit comes from the transaction and cost models stored with the session, plus the job
        // details so far.
        final DeviceUtils.CreditRemainingResponse cr = DeviceUtils.getCreditRemaining(
            s.copierTxnDetails, s.priceLineCosts, s.scanCostModel, s.faxCostModel, jobDetails);
        logger.debug(cr);
        requestedDeviceFunction.displayUpdatedBalance(cr);

        if (!userHasCreditToContinue(cr)) {
            requestedDeviceFunction.displayZeroStopDueToInsufficientBalance(cr);
            return false;
        }

        int totalPages = jobDetails.getTotalPages();
        int pageLimit = ClientConfig.getInstance().getSessionPageLimit();
        if (totalPages >= pageLimit) {
            logger.debug("Reached page limit - pages: " + totalPages + ", limit: " + pageLimit);
            requestedDeviceFunction.displayZeroStopDueToExceededPageLimit(cr);
            return false;
        }
        return true;
    }

    /**
     * Checks copying, then scanning, then faxing. A failed check skips the later ones. A kind
     * whose device function is not configured counts as permitted without a credit check. If no
     * kind is permitted, the result is false.
     */
    private boolean userHasCreditToContinue(DeviceUtils.CreditRemainingResponse balance) {
        boolean hasCredit = true;
        boolean permitted = false;
        ClientGlobal global = ClientGlobal.getInstance();
        ClientConfig config = ClientConfig.getInstance();

        if (global.isCopyingPermitted()) {
            if (config.isDeviceFunctionCopier()) {
                hasCredit = balance.hasCreditForMoreCopying();
            }
            permitted = true;
        }

        if (hasCredit && global.isScanningPermitted()) {
            if (config.isDeviceFunctionScanner()) {
                hasCredit = balance.hasCreditForMoreScanning()
                        || shouldAllowOnePageOverrun(balance);
            }
            permitted = true;
        }

        if (hasCredit && global.isFaxingPermitted()) {
            if (config.isDeviceFunctionFax()) {
                hasCredit = balance.hasCreditForMoreFaxing();
            }
            permitted = true;
        }

        if (!permitted) {
            hasCredit = false;
        }
        return hasCredit;
    }

    private boolean shouldAllowOnePageOverrun(DeviceUtils.CreditRemainingResponse balance) {
        // Allows one extra page when the transaction is valid with a balance that is not negative,
        // and the requested function also allows it.
        boolean allowPageOverrun = balance.isTransactionValidAndNotNegativeBalance() && requestedDeviceFunction.shouldAllowOnePageOverrun();
        if (allowPageOverrun) {
            logger.debug("Allowing one page overrun");
        }
        return allowPageOverrun;
    }


    // ==============================================================
    // WINDOW MANAGEMENT - Centralized methods for window management
    // ==============================================================

    public void showAndStartDialogAndCloseOtherWindows(Dialog dialog) {
        // The dialog and its display time are recorded before showing, so
        // setReconfigurationRequired's 3-second rule and startXlet's reshow use it even while
        // showing blocks. If showAndStart returns false, other windows stay open. If closing them
        // leaves the dialog invalid, it is shown again.
        try {
            boolean showingWindow = true;

            // Remember current window
            _currentDialogDisplayTime = System.currentTimeMillis();
            _currentDialog.set(dialog);

            // Show/Start window
            if (logger.isDebugEnabled()) logger.debug("Showing/Starting: " + dialog);
            if (dialog instanceof BaseDialog) {
                showingWindow = ((BaseDialog)dialog).showAndStart();
            } else {
                dialog.show();
            }
            if (logger.isDebugEnabled()) logger.debug("After show dialog. Showing: " + showingWindow + ". Dialog: " + dialog);

            // Close other windows (but re-show current window if necessary)
            if (showingWindow) {
                closeAllOpenWindowsExcept(dialog);
                if(!((Component)dialog).isValid()) {
                    logger.debug("Reshowing dialog, because it is not valid.");
                    dialog.show();
                }
            }
            if (logger.isDebugEnabled()) logger.debug("Showing/Starting (end): " + dialog);

            // Make sure screen is repainted - runs only in emulator
            if (RicohUtils.runningInEmulator()) {
                ((Window)dialog).repaint();
            }

        } catch (Throwable e) {
            restartDueToError("Error occurred displaying window. " + e.getMessage(), e);
        }
    }

    // ==============================================================
    // STATE HANDLING METHODS
    // ==============================================================

    /**
     * Unforeseen exception occurred, probably due to a programming bug.  Show
     * the status and restart again.
     */
    public void restartDueToError(final String message, final Throwable ex) {
        // Logs to both the logger and System.out. When initiateRestart refuses, nothing else
        // happens and no dialog appears. Otherwise the device is locked and a daemon thread beeps,
        // shows the error, waits up to 10 s for OK and then restarts anyway. Example: OK after 3 s
        // restarts then, and no answer restarts at 10 s.
        logger.error("Restarting due to error: " + message);
        // also write to System.out
        final Date errorTime = new Date();
        System.out.println("Restarting due to error: " + message + " - " + errorTime + " - " + errorTime.getTime() + " ["+Thread.currentThread().getName()+"]");
        if(ex != null) {
            ex.printStackTrace(System.out);
        }
        if(!initiateRestart()) {
            return;
        }

        _device.lock();

        Thread t = new Thread(new Runnable() {
            public void run() {
                logger.debug("Error restart thread ...");
                // also write to System.out
                System.out.println("Error restart thread ... [" + Thread.currentThread().getName()+"]");
                // A local lock object: the OK listener notifies it, which ends the 10-second wait
                // early.
                final Object restartLock = new Object();
                RicohUtils.errorBeep(_rootFrame);
                try {Thread.sleep(250);} catch (InterruptedException ie) { }
                String dialogMsg = "An unexpected error occurred:\n\nError: " +
                    StringUtils.trimToEmpty(message) + "\n\nPress OK to restart.";
                MessageDialog md = new MessageDialog(_rootFrame, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        synchronized (restartLock) { restartLock.notifyAll(); }
                    }
                });
                md.showMessage(ClientConfig.getString("Controller.unexpected-problem"), dialogMsg);
                synchronized (restartLock) {
                    try {restartLock.wait(10000);} catch (InterruptedException ie) { }
                }
                restartInternal();
                System.out.println("Error restart thread completed. [" + Thread.currentThread().getName()+"]");
            }
        }, "restart-for-err-" + errorTime.getTime());
        t.setDaemon(true);
        t.start();
    }

    /**
     * Marks a restart as pending.  Returns false (and the restart must not go ahead)
     * if the application is stopped, a server connection is in progress, or a
     * restart is already pending.
     */
    public boolean initiateRestart() {
        // Checked in order: app started, no connection in progress, no restart pending. The
        // compare-and-set comes last, so the pending flag is set only when the other checks pass.
        // A caller that gets true must carry out the restart; the flag is cleared during the next
        // startup.
        String message = null;
        if (!_started.get()) {
            message = "Application stopped";
        } else if (_attemptingConnection.get()) {
            message = "Server connection is in progress";
        } else if (!_restartPending.compareAndSet(false, true)) {
            message = "Restart is in progress";
        }
        if (message != null) {
            System.out.println(message + ", ignore this restart request. [" + Thread.currentThread().getName() + "]");
            debugBeepAndDumpStacktrace();
            return false;
        }
        return true;
    }

    // ============================================================
    // JOB MANAGEMENT - Load and save transactions as required
    //    Private access only
    // ============================================================

    private void processIncompleteTransactionIfRequired() {
        // Device must be initialized for reading copy job details
        if (_device == null) {
            // Reads the saved transaction from copier-txn. If loading fails, both the file and the
            // device's saved job details are removed and nothing is completed. Empty job details
            // are replaced by a new empty instance, so a begun transaction is still ended.
            throw new IllegalStateException("Assert: device not initialized.");
        }

        // Check if the saved copier transaction object is there
        ClientConfig conf = ClientConfig.getInstance();
        final File txnFile = new File(conf.getHomeDirectory(), COPIER_TXN_FILE);
        ServerConnection.DeviceTransactionDetails txnDetails = null;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Checking for incomplete transaction file: " + txnFile);
            }
            if (txnFile.exists()) {
                txnDetails = (ServerConnection.DeviceTransactionDetails)IOUtils.deserializeObjectFromFile(txnFile);
                logger.info("Found incomplete device transaction. " + txnDetails);
            }

        } catch (Throwable e) {
            logger.error("Error occurred loading incomplete transaction details. " + e.getMessage(), e);
            txnFile.delete();
            _device.clearIncompleteSessionJobDetails();
        }

        // Only continue if copier transaction details is there
        if (txnDetails == null) {
            return;
        }

        // Read the incomplete job details saved on the device
        ServerConnection.JobDetails job = _device.getIncompleteSessionJobDetails();
        if (ServerConnection.JobDetails.isEmpty(job)) {
            job = new ServerConnection.JobDetails();
        }
        completeDeviceTransaction(txnDetails, job);
    }

    private void completeDeviceTransaction(ServerConnection.DeviceTransactionDetails txnDetails, ServerConnection.JobDetails job) {
        logger.debug("Completing device transaction. Txn: " + txnDetails + ", Jobs: " + job);
        // Comment and invoiced flag are read from ClientGlobal at this moment. Offline, or after
        // any Exception from the server call, the transaction is saved as an offline file. The
        // incomplete-session data is removed in every case.
        final ClientGlobal global = ClientGlobal.getInstance();
        final String comment = global.getComment();
        final Boolean invoiced = global.getInvoiced();
        boolean save = isOffline();
        if (!save) {
            try {
                completeDeviceTransaction(txnDetails.userName, txnDetails.sharedAccountId, txnDetails.transactionId, job, comment, invoiced);
            } catch (Exception e) {
                save = true;
            }
        }
        if (save) {
            saveOfflineTransaction(txnDetails, job, comment, invoiced);
        }
        removeIncompleteCopyTxnDetails();
    }

    /**
     * If the server no longer knows the escrow transaction, a new one is begun for the same user
     * and account and completed once; any other connection error is rethrown. Example: an "Unknown
     * escrow transaction" message leads to begin and then complete with the new ID.
     */
    private void completeDeviceTransaction(String username, String sharedAccountId, String transactionId, ServerConnection.JobDetails job, String comment, Boolean invoiced) {
        if (ServerConnection.JobDetails.isEmpty(job)) {
            // Note: If transaction was started, we still need to end it!
            logger.info("No pages were copied/scanned/faxed in session.");
        } else {
            logger.info("Sending job details to server. " +
                job.getCopies().size() + " copies, " +
                job.getScans().size() + " scans, " +
                job.getFaxes().size() + " faxes.");
        }

        double costOverride = -1;   // do not override default cost
        try {
            getConnection().completeDeviceTransaction(transactionId, costOverride, job, comment, invoiced);
        } catch (ServerConnection.ConnectionException ce) {
            String error = StringUtils.trimToEmpty(ce.getMessage());
            if (error.indexOf("Unknown escrow transaction") >= 0) {
                logger.debug("Server reported unknown escrow transaction. Restart transaction to try again. Reported error: " + error);
                ServerConnection.DeviceTransactionDetails txn = getConnection().beginDeviceTransaction(username, sharedAccountId);
                getConnection().completeDeviceTransaction(txn.transactionId, costOverride, job, comment, invoiced);
            } else {
                throw ce;
            }
        }
    }

    /**
     * Each file is uploaded by transaction ID and user when both are set; otherwise it is logged
     * by card number, with the time parsed from its filename. A network error stops the scan and
     * keeps this file and the rest for the next online start. Any other error, like success,
     * deletes the file.
     */
    private void processOfflineTransactions() {
        final File[] files = IOUtils.getFilesWithPrefix(ClientConfig.getInstance().getHomeDirectory(), OFFLINE_TXN_FILE_PREFIX);
        for (int index = 0; index < files.length; index++) {
            final String filename = files[index].getName();
            try {
                final OfflineTransaction ot = (OfflineTransaction)IOUtils.deserializeObjectFromFile(files[index]);
                logger.debug("uploading offline: transaction=" + ot + " filename=" + filename);
                if (StringUtils.isNotBlank(ot.transactionId) && StringUtils.isNotBlank(ot.username)) {
                    completeDeviceTransaction(ot.username, ot.sharedAccountId, ot.transactionId, ot.job, ot.comment, ot.invoiced);
                } else if(StringUtils.isNotBlank(ot.cardNumber)) {
                    getConnection().logDeviceTransaction(getOfflineTransactionTimestamp(filename), ot.cardNumber, "", -1.0, ot.job, ot.comment, ot.invoiced);
                } else {
                    throw new Exception("transaction user identification missing");
                }
            } catch (ServerConnection.ConnectionException ce) {
                logger.error("Error uploading offline transaction for file " + filename, ce);
                if (ce.isNetworkError()) { // back to offline mode
                    return;
                }
            } catch (Throwable t) {
                logger.error("Error processing offline transaction in file " + filename, t);
            }
            files[index].delete(); // unless network failure, delete bad or successful transaction
        }
    }

    /**
     * Copies every field the upload needs, including the card number for files that have no
     * transaction ID. A save failure is logged and not rethrown.
     */
    private void saveOfflineTransaction(ServerConnection.DeviceTransactionDetails transaction, ServerConnection.JobDetails job, String comment, Boolean invoiced) {
        final OfflineTransaction ot = new OfflineTransaction();
        ot.transactionId = transaction.transactionId;
        ot.cardNumber = transaction.cardNumber;
        ot.job = job;
        ot.comment = comment;
        ot.invoiced = invoiced;
        ot.username = transaction.userName;
        ot.sharedAccountId = transaction.sharedAccountId;
        final String filename = getNewOfflineTransactionFilename();
        logger.debug("saving offline: transaction=" + ot + " filename=" + filename);
        try {
            final File saveFile = new File(ClientConfig.getInstance().getHomeDirectory(), filename);
            IOUtils.serializeObjectToFile(saveFile, ot);
        } catch (Throwable t) {
            logger.error("Error saving offline transaction.", t);
        }
    }

    /**
     * Names differ only down to the millisecond of the timestamp.
     */
    private String getNewOfflineTransactionFilename() {
        return OFFLINE_TXN_FILE_PREFIX + formatFilenameTimestamp(new Date());
    }

    private Date getOfflineTransactionTimestamp(String filename) throws ParseException {
        // SimpleDateFormat is not thread-safe, so parsing and formatting both lock the shared
        // formatter.
        synchronized (timestampFormatForFilenames) {
            return timestampFormatForFilenames.parse(filename.substring(OFFLINE_TXN_FILE_PREFIX.length()));
        }
    }

    /**
     * Two separate try blocks, so the device's saved job details are cleared even if deleting the
     * file throws.
     */
    private void removeIncompleteCopyTxnDetails() {
        ClientConfig conf = ClientConfig.getInstance();

        if (logger.isDebugEnabled()) logger.debug("Cleaning saved incomplete job details.");
        try {
            File txnFile = new File(conf.getHomeDirectory(), COPIER_TXN_FILE);
            txnFile.delete();
        } catch (Throwable e) {
            logger.error("Error deleting incomplete copier transaction file. " + e.getMessage(), e);
        }

        try {
            _device.clearIncompleteSessionJobDetails();
        } catch (Throwable e) {
            logger.error("Error removing incomplete copy job details. " + e.getMessage(), e);
        }
    }

    public void userRequestedExit() {
        logger.debug("User requested logout");

        // When logout is not allowed now, the user is asked to confirm. Yes logs out; No shows the
        // recorded current dialog again. The app is brought forward first so the prompt is
        // visible.
        if (!ClientGlobal.getInstance().canLogout()) {
            ActionListener yesListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    logoutUser();
                }
            };
            ActionListener noListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Dialog currentDialog = (Dialog)_currentDialog.get();
                    logger.debug("currentDialog=" + currentDialog);
                    showAndStartDialogAndCloseOtherWindows(currentDialog);
                }
            };
            bringToForegroundIfRequired();
            BaseDialog dialog = new ConfirmDialog(
                _rootFrame,
                ClientConfig.getString("Controller.confirm-logout-title"),
                ClientConfig.getString("Controller.confirm-logout-message"),
                yesListener,
                noListener,
                true
            );
            dialog.show();
        } else {
            try {
                logoutUser();
            } catch (Throwable e) {
                restartDueToError("Error occurred after user logout. " + e.getMessage(), e);
            }
        }
    }

    /** State: LOGOUT (complete the current device session and re-display the initial screen). */
    public void logoutUser() {
        // Refused while a restart is pending or another logout runs. The pending flag is cleared
        // in finally, so an exception cannot block later logouts.
        if (_restartPending.get()) {
            logger.warn("Restart is in progress, ignore this logout request.");
            debugBeepAndDumpStacktrace();
            return;
        }
        if (!_logoutPending.compareAndSet(false, true)) {
            logger.warn("Logout is in progress, ignore this logout request.");
            debugBeepAndDumpStacktrace();
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Start logout");
        }
        boolean restartRequired = false;

        try {
            stopInactivityTimer();

            ClientGlobal g = ClientGlobal.getInstance();
            if (g.isUserLoggedIn()) {

                // Complete session
                final String loggedInUser = g.getLoggedInUserName();
                if(logger.isDebugEnabled()) {
                    logger.debug("Log out user: " + loggedInUser);
                }
                DeviceManagementUtils.enableScanToMeRetries();
                // A failed session completion does not stop the logout; it forces a restart below
                // instead of returning to the welcome screen.
                if (!completeCurrentCopierSession()) {
                    restartRequired = true;
                }
                g.logoutUser();

                // Update scan-to-me entry for this device
                if (ClientConfig.getInstance().isScanToMe()) {
                    // The scan-to-me update runs on its own thread, so logout does not wait for
                    // it.
                    new Thread(new Runnable() {
                        public void run() {
                            updateScanToMeEntry();
                        }
                    },"update-scan-to-me-" + System.currentTimeMillis()).start();
                }
            }
            _currentSession.set(null);

            // Restart or re-display welcome screen
            if (_reconfigurationRequired.get() || restartRequired || (getConnection() == null)) {
                restart();
            } else {
                displayInitialScreen();
            }

        } catch (Throwable e) {
            restartDueToError("Error occurred re-displaying user login. " + e.getMessage(), e);
        } finally {
            _logoutPending.set(false);
        }
    }

    public boolean isLogoutPending() {
        return _logoutPending.get();
    }
    public boolean isRestartPending() {
        return _restartPending.get();
    }

    /**
     * @return true if session stored OR no session to store
     */
    private boolean completeCurrentCopierSession() {
        // With no session this counts as success. Otherwise the function ends its session, a
        // waiting display is shown, and the transaction is completed. A ConnectionException
        // returns false and keeps the session and the requested function.
        final UserDeviceSession currentSession = getDeviceSession();
        if(currentSession==null) {
            return true;  // no current copier session
        }

        logger.debug("Completing session for device function - " + requestedDeviceFunction.getClass().getName());
        ServerConnection.JobDetails job = requestedDeviceFunction.completeSession();
        if (logger.isDebugEnabled()) {
            logger.debug("Job details: " + job);
        }
        requestedDeviceFunction.displayWaitingForTransactionCompletion();
        try {
            completeDeviceTransaction(currentSession.copierTxnDetails, job);
        } catch (ServerConnection.ConnectionException e) {
            if (logger.isDebugEnabled()) {
                logger.error("Error occurred saving transaction to server. " + e.getMessage(), e);
            }
            return false;
        }
        _currentSession.set(null);
        requestedDeviceFunction = null;
        return true;
    }

    // ===========================================================
    // APPLICATION LOG METHODS - Methods to copy app log to server
    // ===========================================================

    public void writeApplicationLog(String level, String message) {
        // Without a connection, for example offline, the entry is dropped.
        final ServerConnection connection = getConnection();
        if(connection != null) {
            connection.writeApplicationLog(level, message);
        }
    }

    // ==============================================================
    // PRIVATE METHODS - Methods to support the above stuff
    // ==============================================================

    /**
     * Restart application eg. because of configuration changed or admin functions.
     * The restart only occurs if a "restart pending" flag is not already set.
     * The restart is done in a separate thread.
     */
    private void restart() {
        // Same guards as restartDueToError, but without the dialog. The device is locked at once,
        // and the work runs on a daemon thread.
        logger.debug("restart");
        if(!initiateRestart()) {
            return;
        }

        _device.lock();

        Thread t = new Thread(new Runnable() {
            public void run() {
                restartInternal();
            }
        }, "restart-" + System.currentTimeMillis());
        t.setDaemon(true);
        t.start();
    }

    /**
     * Cleanup runs under the monitor and any error there is only logged.
     * establishConnectionAndConfigure, which is itself synchronized, follows, so other
     * synchronized calls can run between the two.
     */
    private void restartInternal() {
        logger.debug("Restarting (internal) ...");
        synchronized (this) {
            try {
                closeConnectionAndCleanup();
            } catch (Throwable e) {
                logger.error("Error during cleanup. " + e.getMessage(), e);
            }
        }
        logger.debug("Reestablish and configure");
        establishConnectionAndConfigure();
    }

    public void updateDeviceStatusSafe(boolean inUse, boolean inError, String statusDesc) {
        // The current remote-logging setting is read on each call and sent with the status.
        boolean isRemoteLoggingEnabled = ClientConfig.getInstance().isRemoteLoggingEnabled();
        _statusUpdater.updateDeviceStatusSafe(inUse, inError, isRemoteLoggingEnabled, statusDesc);
    }

    /** Called asynchronously to indicate that we need to restart as soon as the current user has logged out. */
    public void setReconfigurationRequired() {
        // The compare-and-set means only the first request acts until startupCompleted clears the
        // flag. It restarts at once only with no user logged in and an initial dialog shown more
        // than 3 s ago. Example: welcome shown at t, request at t+2000 is deferred, at t+5000
        // restarts. Deferred requests take effect at the next logoutUser.
        if (_reconfigurationRequired.compareAndSet(false, true)) {
            if (!ClientGlobal.getInstance().isUserLoggedIn() && isInitialDialog((Dialog)_currentDialog.get())) {
                logger.debug("Reconfig required and initial dialog displayed, so restart now");
                logger.debug("Last dialog displayed at: " + _currentDialogDisplayTime + " Time: " + System.currentTimeMillis());
                if (System.currentTimeMillis() < (_currentDialogDisplayTime + 3000L)) {
                    logger.debug("Message dialog only displayed recently, don't restart yet.");
                } else {
                    restart();
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Reconfiguration required. Reconfiguration will occur at a convenient time.");
                }
            }
        }
    }

    /**
     * Called whenever there is user activity.
     * Mark the current time (which pushes out the time we will check for inactivity) and start the timer if it isn't currently running.
     */
    public void reportActivity(String reason) {
        if (logger.isDebugEnabled()) {
            logger.debug("User activity reported" + (reason != null ? " - " + reason : ""));
        }
        // volatile, so checkForInactivity on the timer thread sees the latest time. The timer is
        // started only while a user is logged in.
        _lastUserActivity = System.currentTimeMillis();
        if (ClientGlobal.getInstance().isUserLoggedIn()) {
            startInactivityTimer();
        }
    }

    public boolean isCardReaderLoginInProgress() {
        // True only when the controller exists, a card login is in progress and card login is
        // enabled in the config.
        return _cardReaderController != null && _cardReaderController.isCardReaderLoginInProgress() && ClientConfig.getInstance().isAuthCardEnabled();
    }

    protected void checkForInactivity() {
        if (logger.isDebugEnabled()) {
            logger.debug("Check for inactivity");
        }

        try {
            // The later of app activity and device use counts.
            final long mostRecentActivity = Math.max(_lastUserActivity, _device.getDeviceLastInUseTime());  // get most recent time
            final long inactivityTimeoutMillis = ClientConfig.getInstance().getInactivityTimeMillis();

            // If inactive, trigger user logout
            long inactiveTime = mostRecentActivity + inactivityTimeoutMillis;
            if (inactiveTime <= System.currentTimeMillis() && !_inactivityTimerEnabled) {
                logger.debug("Inactivity but timer disabled");
            }
            // Logout runs on a daemon thread, so the timer thread is not held up. When the timeout
            // has passed but logout is not allowed, the remaining time is negative, so the check
            // repeats every 1000 ms.
            if (inactiveTime <= System.currentTimeMillis() && _inactivityTimerEnabled && ClientGlobal.getInstance().canLogout()) {
                logger.info("Detected inactivity.  Restart. Inactive for: " + (System.currentTimeMillis() - mostRecentActivity) + " ms");
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            logoutUser();
                        } catch (Throwable e) {
                            restartDueToError("Problem occurred checking user activity. " + e.getMessage(), e);
                        }
                    }
                }, "inactivity-logout-" + System.currentTimeMillis());
                t.setDaemon(true);
                t.start();

            } else {
                // If there was recent activity, schedule another inactivity check.
                long timeToInactive = Math.max(1000, inactiveTime - System.currentTimeMillis() + 250);
                if (logger.isDebugEnabled()) {
                    logger.debug("Had recent activity.  Check again in: " + timeToInactive + " ms.");
                }
                _inactivityTimer.resetWithInitialDelay(timeToInactive);
            }

        } catch (Throwable e) {
            restartDueToError("Problem occurred checking user activity. " + e.getMessage(), e);
        }
    }

    private void startInactivityTimer() {
        logger.debug("Start inactivity timer");
        _inactivityTimer.start();
    }

    private void stopInactivityTimer() {
        logger.debug("Stop inactivity timer");
        _inactivityTimer.stop();
    }

    /**
     * Close any open windows (but don't close the exceptWindow).
     */
    private void closeAllOpenWindowsExcept(Window exceptWindow) {
        // A null argument closes every child window of the root frame. Errors are only logged.
        try {
            if(logger.isDebugEnabled()) {
                logger.debug("Closing all windows" + (exceptWindow==null ? "" : (" except: " + exceptWindow)));
            }
            RicohUtils.closeChildWindowsRecursive(_rootFrame, exceptWindow);
        } catch (Throwable e) {
            logger.error("Error closing open windows. " + e.getMessage(), e);
        }
    }

    /**
     * Each step is guarded on its own, so one failure does not skip the others. _offline is not
     * reset, so the next connectToServer may go offline on its first pass.
     */
    private void closeConnectionAndCleanup() {
        logger.debug("Closing connection, and cleaning up");

        stopConnectingToServer();

        if(_cardReaderController != null) {
            _cardReaderController.disableCardReaderLogin();
        }

        //Ensure user is logged out
        ClientGlobal.getInstance().logoutUser();

        // Internal components
        try {
            stopInactivityTimer();
        } catch (Throwable e) {
            logger.debug("Problem occurred stopping inactivity timer. " + e.getMessage(), e);
        }
        try {
            logger.debug("Stop status updater");
            _statusUpdater.stop();
        } catch (Throwable e) {
            logger.debug("Problem occurred stopping status updater timer. " + e.getMessage(), e);
        }
        try {
            logger.debug("Cleanup device: " + _device);
            _device.cleanupDeviceMonitoring();
        } catch (Throwable e) {
            logger.debug("Problem occurred cleaning up device. " + e.getMessage(), e);
        }

        if (scannerController != null) {
            try {
                logger.debug("Cleanup integrated scanning");
                scannerController.reset();
            } catch (Throwable e) {
                logger.debug("Problem occurred cleaning up integrated scanning. " + e.getMessage(), e);
            }
        }

        // Close all open windows (prevents menus from allowing operations during restart)
        try {
            logger.debug("Close open windows");
            _currentDialog.set(null);
            closeAllOpenWindowsExcept(null);
        } catch (Throwable e) {
            logger.error("Error closing all open windows. " + e.getMessage(), e);
        }

        // Close connection
        try {
            logger.debug("Get connection");
            ServerConnection conn = getConnection();
            // If close throws, the error is swallowed and the connection reference is not cleared.
            if (conn != null) {
                logger.debug("Close connection");
                conn.close();
                logger.debug("Closed connection");
                setConnection(null);
            }
        } catch (Throwable e) {
        }

        // Clear current function
        requestedDeviceFunction = null;

        logger.debug("Completed cleanup.");
    }

    /**
     * Called when our xlet is closing.
     * Disconnect and cleanup as required.
     */
    public synchronized void shutdown() {
        // Stops remote logging, cleans up, releases the interrupt lock, removes the event
        // listener, shuts down the timers and card readers, and clears _started last, so focus
        // events are ignored and start works again.
        logger.debug("Shutdown");

        // Main stuff
        try {
            remoteLogClient.stop();
            closeConnectionAndCleanup();
            DeviceManagementUtils.disableScanToMeRetries();
        } catch (Throwable e) {
            logger.error("Error during cleanup. " + e.getMessage(), e);
        }
        RicohUtils.unlockInterrupt();

        // Internal components
        try {
            SystemEventManager.getInstance().removeListener(_systemEventListener);
        } catch (Throwable e) {
            logger.error("Error unregistering system event listener", e);
        }
        _statusUpdater.shutdown();
        _inactivityTimer.shutdown();

        try {
            if(_cardReaderController != null) {
                _cardReaderController.shutdownCardReadersIfRequired();
            }
        } catch (Throwable t) {
            logger.error("Error occurred shutting down card readers: " + t.getMessage(), t);
        }
        _started.set(false);
        logger.debug("Completed shutdown");
    }

    /** Make a beep sound and show a stacktrace in the emulator. */
    private void debugBeepAndDumpStacktrace() {
        // Does anything only in the emulator.
        if (RicohUtils.runningInEmulator()) {
            RicohUtils.errorBeep(_rootFrame);
            System.out.println("Dumping current stacktrace");
            Exception e = new Exception("");
            e.fillInStackTrace();
            e.printStackTrace(System.out);
        }
    }

    // ==============================
    // SINGLETON ACCESS
    // ==============================

    /** Construct singleton instance. */
    public static synchronized Controller construct(
        Frame rootFrame,
        RicohDevice device
    ) {
        // Replaces the singleton. The device listeners set in the constructor go through
        // _instance, so they always reach the latest Controller built here.
        _instance = new Controller(rootFrame, device);
        return _instance;
    }

    /** Get singleton instance. */
    public static synchronized Controller getInstance() {
        return _instance;
    }

    /** Private constructor. */
    private Controller(
        Frame rootFrame,
        RicohDevice device
    ) {
        remoteLogClient = new RemoteLogClient(new Log4jDebugLogger(), new RemoteLogConnectionImpl());
        _rootFrame = rootFrame;

        _device = device;
        // _instance is read only when the listener fires, which is after construct has stored the
        // new instance.
        _device.setDeviceJobListener(new RicohDevice.DeviceJobListener() {
            public boolean completedCopies(ServerConnection.JobDetails jobDetails) {
                return _instance.onDeviceCompletedCopies(jobDetails);
            }
        });
        _device.setInactivityTimerEnabler(new RicohDevice.InactivityTimerEnabler() {
            public void enableInactivityTimer(boolean enable) {
                _instance.enableInactivityTimer(enable);
            }
        });

        deviceFunctionAccessGranter = new DeviceFunctionAccessGranter();
        ClientConfig config = ClientConfig.getInstance();

        // Scanning support is decided once here; scannerController stays null for the object's
        // life when it is not supported.
        if (ScannerController.deviceMeetsMinimumRequirements()) {
            scannerController = new ScannerController(_device);
        } else {
            logger.debug("This device does not meet the minimum API support for scanning");
            scannerController = null;
        }

        // Create inactivity timer object.
        _inactivityTimer = new SimpleTimer(new Runnable() {
            public void run() {
                checkForInactivity();
            }
        }, config.getInactivityTimeMillis());
        _statusUpdater = new StatusUpdater();

        // Register system event listener to handle system events such as locale changed
        _systemEventListener = new SystemEventAdapter() {
            // On losing focus, interrupts are unlocked and, while a device session is active, the
            // inactivity timer stops. Both handlers ignore events when the app is stopped and
            // always return true.
            public boolean askPanelRelease() {
                logger.debug("Lost focus");
                if(!_started.get()) {
                    logger.debug("Stopped, ignore lost focus event");
                    return true;
                }
                setInFocus(false);
                RicohUtils.unlockInterrupt();
                if (_currentSession.get() != null) {
                    logger.info("Application has lost focus while copier enabled");
                    stopInactivityTimer();
                }
                return true;
            }

            // On regaining focus, interrupts are locked. With an active session, inactivity is
            // checked at once; without one, the device is locked.
            public boolean askPanelOwner() {
                logger.debug("Received focus");
                if(!_started.get()) {
                    logger.debug("Stopped, ignore focus event");
                    return true;
                }
                setInFocus(true);
                RicohUtils.lockInterrupt();
                if (_currentSession.get() != null) {
                    logger.info("Application has received focus while copier enabled");
                    checkForInactivity();
                } else {
                    _device.lock();
                }
                return true;
            }

            // With no user logged in, userRequestedExit rebuilds the screens in the new language
            // through logoutUser.
            public void changeLocale(Locale locale) {
                logger.debug("Locale changed to: " + locale);
                // When no user is logged in, reset the screens so they show the new language.
                if (!ClientGlobal.getInstance().isUserLoggedIn()) {
                    logger.debug("No user logged in, reset screens to display new language.");
                    userRequestedExit();
                }
            }
        };

        SystemEventManager.getInstance().addListener(_systemEventListener);

        // Card reader setup failure is logged and leaves the field null; every use in this class
        // checks for null.
        CardReaderController crc = null;
        try {
            crc = new CardReaderController(this);
        } catch (Throwable t) {
            logger.error("Error initialising card reader controller: " + t.getMessage(), t);
        }
        _cardReaderController = crc;
        DeviceManagementUtils.disableScanToMeRetries();
    }

    /**
     * Synchronized with setConnection, so threads see the same connection.
     */
    public final synchronized ServerConnection getConnection() {
        return _connection;
    }

    private synchronized void setConnection(ServerConnection conn) {
        _connection = conn;
    }

    public synchronized boolean isOffline() {
        return _offline;
    }

    private synchronized void setOffline(boolean offline) {
        _offline = offline;
    }

    public final synchronized Window getRootFrame() {
        return _rootFrame;
    }

    public boolean isInFocus() {
        return _inFocus.get();
    }

    private void setInFocus(boolean inFocus) {
        _inFocus.set(inFocus);
    }

    // ===================================
    // XLET METHODS - events and callbacks
    // ===================================

    public void startXlet() {
        // Reshows an invalid current dialog, except while a MessageDialog is displayed or the
        // dialog owns child windows.
        final Dialog currentDialog = (Dialog)_currentDialog.get();
        if (currentDialog != null && !((Component)currentDialog).isValid()) {
            logger.debug("Xlet starting and current window not valid - reshow: " + currentDialog);

            // Don't recover while a MessageDialog is displayed
            if(RicohUtils.hasDisplayedDialogOfType(_rootFrame, MessageDialog.class)) {
                logger.debug("Message dialog displayed, do not reshow invalid window: " + currentDialog);
                return;
            }

            // If a dialog has a child window, also don't recover, as the information on the child window
            // may be important
            Window[] childWindows = ((Window)currentDialog).getOwnedWindows();
            if(childWindows != null && childWindows.length > 0) {
                logger.debug("Current window has child windows, do not reshow invalid window: " + currentDialog);
                return;
            }

            // Otherwise just reshow the current dialog
            try {
                currentDialog.show();
            } catch (Exception e) {
                logger.error("Error reshowing invalid dialog (startXlet): " + e.getMessage(), e);
            }
        }
    }

    public void pauseXlet() {
    }

    /**
     * Enable or disable the inactivity timer as required.
     */
    public void enableInactivityTimer(boolean enable) {
        // Enabling reports activity, so the timeout counts from now. Disabling only sets the flag:
        // the timer keeps running, but checkForInactivity will not log out.
        _inactivityTimerEnabled = enable;
        if (enable) {
            reportActivity("enable inactivity timer");
        }
        logger.debug("enableInactivityTimer(" + enable + ")");
    }

    /**
     * Store the current device session and persist its transaction details.
     */
    public void storeDeviceSession(UserDeviceSession copierSession) {
        // The session is set in memory first. The transaction details are then written to
        // copier-txn, which processIncompleteTransactionIfRequired reads at the next startup; a
        // write failure is only logged.
        ServerConnection.DeviceTransactionDetails txnDetails = copierSession.copierTxnDetails;

        if (logger.isDebugEnabled()) {
            logger.debug("Storing session for user: " + txnDetails.userName);
        }
        _currentSession.set(copierSession);

        try {
            File f = new File(ClientConfig.getInstance().getHomeDirectory(), COPIER_TXN_FILE);
            IOUtils.serializeObjectToFile(f, txnDetails);
        } catch (Throwable e) {
            logger.error("Problem saving copier transaction details to persistent storage: " + e.getMessage(), e);
        }
    }

    public ScannerController getScannerController() {
        // Throws UnsupportedOperationException rather than return null when scanning is not
        // supported.
        if (scannerController != null) {
            return scannerController;
        }

        throw new UnsupportedOperationException("Scanning functionality not supported on this device");
    }

    public String formatFilenameTimestamp(final Date date) {
        // Shares the lock with getOfflineTransactionTimestamp because SimpleDateFormat is not
        // thread-safe.
        synchronized (timestampFormatForFilenames) {
            return timestampFormatForFilenames.format(date);
        }
    }

    public Dialog getCurrentDialog() {
        return (Dialog)_currentDialog.get();
    }

    public void forceDeviceFunctionStop() {
        // requestedDeviceFunction must be set; it is null after cleanup or a completed session.
        requestedDeviceFunction.forceStop();
    }

    public boolean isIntegratedScanningAvailable() {
        // Requires both the config setting and scan actions being available in ClientGlobal.
        return ClientConfig.getInstance().isIntegratedScanningEnabled() && ClientGlobal.getInstance().isScanActionsAvailable();
    }

}
