/*
 * Keeps one shared CBORDDXConnection and runs balance and debit requests on it, with throttled
 * reconnects, resends and a rolling sequence number. Each public call rejects a blank card id,
 * takes the manager's lock, and passes a lambda to doWithConnection. That method gets or opens the
 * connection and runs the lambda; on any exception it closes the connection and retries, up to
 * three attempts. getConnection opens a new connection only when RECONNECT_WAIT_MS has passed
 * since the last attempt, and tries twice with a pause between. When no connection is available,
 * callers receive a CONNECT_FAILED result rather than an exception.
 */
package biz.brarorex.pcng.ext.paymentgateway.cbord.dx;

import biz.brarorex.pcng.ext.paymentgateway.EventLog;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CBORDDXConnectionManager {
    private static final Logger logger = LoggerFactory.getLogger(CBORDDXConnectionManager.class);
    private static final int CONNECT_ATTEMPTS = 2;
    /**
     * Sequence numbers cycle from 1 to 999999.
     */
    private static final int MAX_SEQUENCE_NUMBER = 999999;
    private static final int RECONNECT_WAIT_MS = 1000;
    private static final int TIMEOUT_MS = 10000;
    private static final int MESSAGE_RESEND_ATTEMPTS = 3; // 1 +2 resends

    private final CBORDDXConnectionConfig _connectionConfig;
    private final String _provider;
    @CheckForNull
    private final String _currency;
    @CheckForNull
    private final String _operator;

    @Nullable
    @GuardedBy("this")
    private CBORDDXConnection _connection;
    @GuardedBy("this")
    private int _sequenceNumber = 1;
    /**
     * Starting one wait period in the past lets the constructor's first connect run immediately:
     * now - last - wait equals 0, which is not negative.
     */
    @GuardedBy("this")
    private long _lastConnectAttempt = System.currentTimeMillis() - RECONNECT_WAIT_MS;

    /**
     * Connects at construction; a failure is only logged and leaves no connection, and the first
     * request retries subject to the throttle.
     */
    public CBORDDXConnectionManager(final CBORDDXConnectionConfig connectionConfig, final String provider, @Nullable final String currency, @Nullable final String operator) {
        _connectionConfig = connectionConfig;
        _provider = provider;
        _currency = currency;
        _operator = operator;

        // open a connection on construction
        getConnection();
    }

    public BalanceResponse getBalance(final String cardOrId, final RequestMessage.CardOrIdType cardOrIdType, final String location, final String codeMap) {
        if (StringUtils.isBlank(cardOrId)) {
            return new BalanceResponse(false, "NO_ID", "Card/id not defined", null, null, 0.0, 0.0);
        }
        final long startTime = System.currentTimeMillis();

        synchronized (this) {
            // startTime is taken before acquiring the lock, so this measures time spent waiting
            // behind another request; e.g. a 12 s wait returns TIMED_OUT.
            if (System.currentTimeMillis() - startTime > TIMEOUT_MS) {
                return new BalanceResponse(false, "TIMED_OUT", "Timed out waiting to connect to CBORD", null, null, 0.0, 0.0);
            }

            // The sequence number is drawn inside the lambda, so each resend uses a fresh number;
            // a null result from doWithConnection becomes CONNECT_FAILED.
            final BalanceResponse response = doWithConnection((c, isRetry) -> c.getBalance(getProvider(), cardOrId, cardOrIdType, location, codeMap, getNextSequenceNumber(), getOperator()));
            return Objects.requireNonNullElseGet(response,
                    () -> new BalanceResponse(false, "CONNECT_FAILED", "Unable to connect to CBORD", null, null, 0.0, 0.0));
        }
    }


    public DebitResponse performDebit(final String cardOrId, final RequestMessage.CardOrIdType cardOrIdType, final String location, final String codeMap, final int amountCents, final String orderId) {

        if (StringUtils.isBlank(cardOrId)) {
            return new DebitResponse(false, "NO_ID", "Card/id not defined", null, null, null, 0.0);
        }

        final long startTime = System.currentTimeMillis();

        synchronized (this) {
            if (System.currentTimeMillis() - startTime > TIMEOUT_MS) {
                return new DebitResponse(false, "TIMED_OUT", "Timed out waiting to connect to CBORD", null, null, null, 0.0);
            }

            // isRetry is passed through so the connection can accept a DOUBLE POST on a resend.
            final DebitResponse response = doWithConnection((c, isRetry) -> c.performDebit(getProvider(), cardOrId, cardOrIdType, location, codeMap, getNextSequenceNumber(), getCurrency(), amountCents, orderId, getOperator(), isRetry));
            return Objects.requireNonNullElseGet(response,
                    () -> new DebitResponse(false, "CONNECT_FAILED", "Unable to connect to CBORD", null, null, null, 0.0));
        }
    }

    /**
     * Clears the held connection so the next getConnection opens a new one.
     */
    private synchronized void disconnect() {
        final CBORDDXConnection connection = getConnection();
        if (connection != null) {
            connection.close();
            setConnection(null);
        }
    }

    @CheckForNull
    private synchronized CBORDDXConnection getConnection() {
        if (_connection == null) {
            // A negative value means the last attempt was too recent; e.g. an attempt 400 ms ago
            // gives 400 - 1000 = -600, which logs "try again in 600ms" and returns null.
            final long tryAgainTime = System.currentTimeMillis() - _lastConnectAttempt - RECONNECT_WAIT_MS;
            if (tryAgainTime < 0) {
                final String msg = "CBORD connection down, will try again in " + Math.abs(tryAgainTime) + "ms";
                if (logger.isDebugEnabled()) {
                    logger.debug(msg);
                }
                EventLog.getInstance().logEvent(msg);
                return null;
            }
            int connectAttempt = 0;
            do {
                // Only the second attempt pauses. wait releases this object's lock while pausing,
                // so other threads can enter its synchronized methods meanwhile. An interrupt is
                // re-flagged and the loop goes on.
                if (++connectAttempt != 1) {
                    try {
                        wait(RECONNECT_WAIT_MS);
                    } catch (final InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Stamped before each attempt, so the throttle counts from the most recent try,
                // whether it succeeded or not.
                _lastConnectAttempt = System.currentTimeMillis();
                try {
                    setConnection(new CBORDDXConnection(_connectionConfig));
                } catch (final Exception e) {
                    final String msg = "Unable to connect to CBORD: " + e;
                    logger.debug(msg);
                    EventLog.getInstance().logEvent(msg);
                }
            } while (_connection == null && connectAttempt < CONNECT_ATTEMPTS);
            if (_connection == null) {
                final String msg = "Unable to connect to CBORD at " + _connectionConfig.getServerHost() + ":" + _connectionConfig.getServerPort() + " after " + connectAttempt + " attempts.";
                logger.error(msg);
                EventLog.getInstance().logEvent(msg);
            }
        }
        return _connection;
    }

    private void setConnection(@Nullable final CBORDDXConnection connection) {
        _connection = connection;
    }

    /**
     * Runs the request up to three times while the result is null; attempts 2 and 3 pass isRetry
     * true. After a failure the connection is closed. If the last connect attempt was under
     * RECONNECT_WAIT_MS ago, the next getConnection returns null and the whole call returns null.
     */
    @CheckForNull
    private <T> T doWithConnection(final ConnectionRunnable<T> runnable) {
        T result = null;
        int sendAttempt = 0;
        while (result == null && sendAttempt++ < MESSAGE_RESEND_ATTEMPTS) {
            final CBORDDXConnection connection = getConnection();
            if (connection == null) {
                return null;
            }
            try {
                result = runnable.run(connection, sendAttempt > 1);
            } catch (final Exception e) {
                final String msg = "Error sending message to CBORD (attempt " + sendAttempt + " of " + MESSAGE_RESEND_ATTEMPTS + "): " + e.getMessage() + ". ";
                logger.debug(msg);
                EventLog.getInstance().logEvent(msg);
                disconnect(); // closes connection
            }
        }
        return result;
    }

    @CheckForNull
    public String getCurrency() {
        return _currency;
    }

    protected String getProvider() {
        return _provider;
    }

    @CheckForNull
    private String getOperator() {
        return _operator;
    }

    /**
     * Returns the current number and advances it; e.g. at 999999 it returns 999999 and resets the
     * counter to 1.
     */
    protected synchronized int getNextSequenceNumber() {
        final int sequenceNumber = _sequenceNumber++;
        if (_sequenceNumber > MAX_SEQUENCE_NUMBER) {
            _sequenceNumber = 1;
        }
        return sequenceNumber;
    }

    /**
     * Lets lambdas throw the connection's checked exceptions so that doWithConnection can catch
     * them.
     */
    private interface ConnectionRunnable<T> {
        T run(CBORDDXConnection connection, boolean isRetry) throws ProtocolException, IOException;
    }
}
