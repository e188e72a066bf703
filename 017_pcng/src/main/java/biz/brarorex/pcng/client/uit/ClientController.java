/*
 * Runs a background polling loop that asks the server which kinds of client events are pending
 * and, for each kind, fetches the details and passes them to every listener registered for that
 * kind. Listeners are registered through the add methods and are called on this polling thread,
 * each inside its own try, so one failing listener neither stops the others nor ends the loop. The
 * loop runs until requestShutdown sets a volatile flag and interrupts the thread. An empty poll is
 * followed by a short random pause, and any error by a back-off of 30 to 60 seconds.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientAction;
import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.common.client.dialogrequest.ClientDialogRequestWithJobInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The ClientController handles the polling of ClientActions from the server.
 * If a new ClientAction is received then different listeners are notified
 * depending on the new event.
 *
 */

public class ClientController extends Thread {

    static private final Log logger =
            LogFactory.getLog(ClientController.class);

    /**
     * Pause before fetching the balance after a BalanceUpdate action.
     */
    private static final int BALANCE_CHECK_WAIT_MS = 1000;
    private final ServerConnection _connection;
    private final UserClientConfig _config;

    /**
     * Listener sets read by the polling thread; a HashSet ignores a listener added twice, so each
     * listener is called once per event.
     */
    private final Set<MessageListener> _msgListeners =
            new HashSet<MessageListener>(1);

    private final Set<PrintJobListener> _printJobListeners =
            new HashSet<PrintJobListener>(1);

    private final Set<BalanceUpdateListener> _balanceListeners =
            new HashSet<BalanceUpdateListener>(1);

    private final Set<AuthenticationEventListener> _authListeners =
            new HashSet<AuthenticationEventListener>(1);

    private final Set<DialogRequestListener> _dialogRequestListeners =
            new HashSet<DialogRequestListener>(1);

    /**
     * Volatile, so a value written by another thread is seen by the polling loop without locking.
     */
    private volatile boolean _shutdownRequested;

    public ClientController(ServerConnection connection,
            UserClientConfig clientConfig) {
        _connection = connection;
        _config = clientConfig;
        // Daemon, so a running poller does not keep the JVM alive.
        this.setDaemon(true);
    }

    /**
     * The frame is the window the controller serves; its listeners are added separately.
     */
    public ClientController(ServerConnection connection,
            UserClientConfig clientConfig, UserClientFrame userClientFrame) {
        this(connection, clientConfig);
    }

    /**
     * Asks the polling loop to end after the current poll. Used when the wake-up watcher replaces
     * a controller that stalled during a suspend.
     */
    public void requestShutdown() {
        logger.debug("Shutdown requested");
        // The interrupt ends a pending sleep at once. An interrupted sleep inside the try leads to
        // the 30 to 60 second back-off, which that same interrupt no longer cuts short, so the
        // loop can take up to about a minute to stop.
        _shutdownRequested = true;
        interrupt();
    }

    public void addMessageListener(MessageListener listener) {
        _msgListeners.add(listener);
    }

    public void addPrintJobListener(PrintJobListener listener) {
        _printJobListeners.add(listener);
    }

    public void addDialogRequestListener(DialogRequestListener listener) {
        _dialogRequestListeners.add(listener);
    }

    public void addBalanceListener(BalanceUpdateListener listener) {
        _balanceListeners.add(listener);
    }

    public void addAuthenticationRequestListener(
            AuthenticationEventListener listener) {
        _authListeners.add(listener);
    }

    @Override
    public void run() {
        // One generator, kept for the life of the loop, supplies both random pauses.
        Random rand = new Random();
        List<ClientAction> actions;

        // Runs until requestShutdown. Any error, including interruption of the sleeps inside the try, leads to the
        // long back-off below.
        while (!_shutdownRequested) {
            try {
                // The configured timeout is passed to the server call; an exception here goes
                // straight to the back-off.
                actions =
                        _connection.getPendingActions(_config.getTimeoutSecs());

                // Actions are handled in the order returned, and each one fetches its own details
                // first; an exception in any of them skips the rest of the batch.
                for (ClientAction action : actions) {
                    switch (action) {
                        case UserMessages:
                            sendMessagesToListeners(_connection
                                    .getPendingMessages());
                            break;
                        case PrintJobs:
                            sendPrintJobsToListeners(_connection
                                    .getPendingPrintJobs());
                            break;
                        case BalanceUpdate:
                            // Wait briefly before requesting the updated
                            // balance.
                            Thread.sleep(BALANCE_CHECK_WAIT_MS);
                            // Runs after the BALANCE_CHECK_WAIT_MS pause above and passes the
                            // balance for the configured display user to listeners unchanged.
                            sendBalanceToListeners(_connection
                                    .getUserBalance(_config
                                            .getDisplayUserName()));
                            break;
                        case AuthenticationRequested:
                            sendAuthenticationRequestToListeners();
                            break;
                        case AuthenticationExpired:
                            sendAuthenticationExpiredEventToListeners();
                            break;
                        case DialogRequest:
                            sendDialogRequestsToListeners(_connection
                                    .getPendingClientDialogs());
                            break;
                        // Actions without a case are only logged.
                        default:
                            logger.debug("Unknown action: " + action + ".");
                    }
                }

                // If no actions returned (i.e., poll timeout) then wait
                // between
                // 0-1 second before attempting to fetch next set of actions
                if (actions.size() == 0) {
                    // nextInt(1000) gives 0 to 999 ms, so clients with empty polls do not ask
                    // again in lockstep.
                    Thread.sleep(rand.nextInt(1000));
                }

            } catch (Throwable t) {
                // The back-off is 30,000 + nextInt(30,000), that is 30,000 to 59,999 ms; an
                // interrupt during it is swallowed, and the loop then rechecks the shutdown flag.
                logger.error("Error fetching client actions", t);
                try {
                    Thread.sleep(30000 + rand.nextInt(30000));
                } catch (InterruptedException e) {
                    // Ignore.
                }
            }
        }
    }

    private void sendMessagesToListeners(List<String> msgs) {

        // Nothing is sent for a null or empty list; print jobs and dialog requests follow the same
        // rule, while auth and balance events are always sent.
        if (msgs == null || msgs.size() == 0) {
            return;
        }
        for (MessageListener listener : _msgListeners) {
            try {
                // Every listener receives the same list instance together with the config.
                listener.newMessages(msgs, _config);
            } catch (Throwable t) {
                logger.error("Error sending new messages to listener: "
                        + listener + ". " + t.getMessage(), t);
            }
        }
    }

    private void sendPrintJobsToListeners(List<ClientPrintJob> printJobs) {

        if (printJobs == null || printJobs.size() == 0) {
            return;
        }

        for (PrintJobListener listener : _printJobListeners) {
            try {
                listener.newPrintJobs(printJobs);
            } catch (Throwable t) {
                logger.error("Error sending new print jobs to listener: "
                        + listener + ". " + t.getMessage(), t);
            }
        }
    }

    private void sendDialogRequestsToListeners(
            List<ClientDialogRequestWithJobInfo> list) {

        if (list == null || list.size() == 0) {
            return;
        }

        for (DialogRequestListener listener : _dialogRequestListeners) {
            try {
                listener.newDialogRequests(list);
            } catch (Throwable t) {
                logger.error("Error sending new dialogs to listener: "
                        + listener + ". " + t.getMessage(), t);
            }
        }
    }

    private void sendAuthenticationRequestToListeners() {
        for (AuthenticationEventListener listener : _authListeners) {
            try {
                listener.newAuthenticationRequest();
            } catch (Throwable t) {
                logger.error("Error sending new auth request to listener: "
                        + listener + ". " + t.getMessage(), t);
            }
        }
    }

    private void sendAuthenticationExpiredEventToListeners() {
        for (AuthenticationEventListener listener : _authListeners) {
            try {
                listener.authenticationExpired();
            } catch (Throwable t) {
                logger.error("Error sending new auth expired listeners: "
                        + listener + ". " + t.getMessage(), t);
            }
        }
    }

    private void sendBalanceToListeners(String balance) {
        for (BalanceUpdateListener listener : _balanceListeners) {
            try {
                listener.newBalance(balance);
            } catch (Throwable t) {
                logger.error("Error sending new balance to listener: "
                        + listener + ". " + t.getMessage(), t);
            }
        }
    }

    /**
     * Callbacks below run synchronously on the polling thread, not the Swing event thread, and the
     * next poll waits until they return.
     */
    public interface MessageListener {
        void newMessages(List<String> messages,
                UserClientConfig config);
    }

    public interface BalanceUpdateListener {
        void newBalance(String newBalance);
    }

    public interface AuthenticationEventListener {
        void newAuthenticationRequest();

        void authenticationExpired();
    }

    public interface PrintJobListener {
        void newPrintJobs(List<ClientPrintJob> printJobs);
    }

    public interface DialogRequestListener {
        void newDialogRequests(
                List<ClientDialogRequestWithJobInfo> dialogRequests);
    }
}
