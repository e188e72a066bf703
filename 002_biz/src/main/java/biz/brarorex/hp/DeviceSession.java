package biz.brarorex.hp;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.hp.util.BooleanReference;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 * A session between the device and the server: its settings, the logged-in user and the current
 * transaction.
 */
interface DeviceSession {

    DecimalFormat getBalanceFormat();

    LookAndFeel getLookAndFeel();

    boolean isShowBusyOnRelease();

    boolean isPersonalizedSender();

    /**
     * Runs the operation with the session's server connection, one operation at a time.
     */
    void withServerConnection(ServerRunnable operation) throws ClientException, InterruptedException;

    void clearLogin() throws ClientException;

    void updateLoggedInUser(String user);

    String getLoggedInUsername();

    /**
     * Starts a transaction for the logged-in user, charged to the personal account or to the
     * given shared account. Returns null when none could be started; isRestricted then tells
     * whether that was for lack of credit.
     */
    TxnWrapper startTxn(boolean personal, ServerConnection.SharedAccount account, BooleanReference isRestricted)
            throws IOException, ClientException, InterruptedException;

    TxnWrapper getCurrentTxn();

    interface ServerRunnable {
        void run(ServerConnection serverConnection) throws ServerConnection.ConnectionException, InterruptedException;
    }

    interface TxnWrapper {
        boolean isUnrestricted();

        double getBalance();
    }

    interface LookAndFeel {
        Hashtable getCustomMessages();

        String getReleaseListFormat();
    }
}
