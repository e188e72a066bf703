/*
 * Contract for a user's session on the device, combining configuration queries (balance format,
 * authentication modes, which job types are tracked, whether the device acts as a copier or
 * release station), login state and transactions. Server work goes through withServerConnection,
 * which hands the caller's ServerRunnable a ServerConnection. startTxn opens a TxnWrapper, on
 * which copy, scan and fax pages each have an add method and a matching cancel method.
 */
package biz.brarorex.samsung;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.util.BooleanReference;

import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.List;

/**
 * Represents the session/user/transaction details.
 */
public interface DeviceSession {

    DecimalFormat getBalanceFormat();

    LookAndFeel getLookAndFeel();

    boolean isTracking(ServerConnection.JobType jt);

    boolean isCopier();

    boolean isReleaseStation();

    List<String> getAuthModes();

    boolean isAuthIdWithPin();

    boolean isAuthMaskId();

    String getAuthAutoUsername();

    boolean isShowAccountConfirmation();

    boolean isShowReleaseOnLogin();

    /**
     * The runnable may throw ServerConnection.ConnectionException, but this method declares only
     * ClientException and InterruptedException.
     */
    void withServerConnection(ServerRunnable operation)
            throws ClientException, InterruptedException;

    void setStatus(String status);

    void setUserMessage(String message);

    void clearLogin() throws ClientException;

    void updateLoggedInUser(String user, String pass, String cardNo, String balance);

    String getLoggedInUsername();

    String getLoggedInPassword();

    String getLoggedInCardNo();

    /**
     * addToRunningTotal is a boxed Boolean, so null is a possible argument alongside true and
     * false; isCancelled is passed by reference as a BooleanReference.
     */
    TxnWrapper startTxn(boolean isCopyJob, ServerConnection.SharedAccount acct,
            String accountName, Boolean addToRunningTotal, BooleanReference isCancelled)
            throws IOException, ClientException, InterruptedException;

    String getSwipedCardNo();

    String getLoginTarget();

    TxnWrapper getCurrentTxn();

    TxnWrapper getLastTxn();

    void updateSwipedCardNo(String cardNo);

    void resetLogoutTimer();

    void setLoginTarget(String target);

    int getDeleteBlockedJobsAfterMins();

    interface ServerRunnable {
        void run(ServerConnection c) throws ServerConnection.ConnectionException,
                InterruptedException;
    }

    /**
     * Being Serializable, an implementation can be written through Java serialization only if its
     * non-transient fields are serializable too.
     */
    interface TxnWrapper extends Serializable {
        TxnWrapper acquire();

        /**
         * Only copy pages carry a PriceLine; scan and fax calls take just a client reference and
         * an int page count.
         */
        void addCopyPages(String clientRef, ServerConnection.PriceLine priceLine,
                final int numPages);

        void cancelCopyPages(String clientRef, ServerConnection.PriceLine priceLine,
                final int numPages);

        void addScanPages(String clientRef, final int numPages);

        void cancelScanPages(String clientRef, final int numPages);

        void addFaxPages(String clientRef, final int numPages);

        void cancelFaxPages(String clientRef, final int numPages);

        void completeJob(ServerConnection.JobType trackingType, String jobName);

        boolean hasCreditForMore(ServerConnection.JobType jobType);

        boolean isUnrestricted();

        double getBalance();

        ServerConnection.SharedAccount getAccount();

        boolean isCostOverrun();
    }

    interface LookAndFeel {
        byte[] getFooter();
        Hashtable<String, String> getCustomMessages();
    }
}
