/*
 * Sends binary RPC calls as HTTPS POST requests to the fixed path /rpc/extdevice/binrpc on one
 * host and port. The factory holds an SSL protocol name and an optional pinning trust manager, and
 * passes the same instances to every client it creates, so that manager's per-handshake state is
 * shared across those clients. Each execute opens a new connection, applies SslHelper's settings,
 * serializes the call into the request body and deserializes the reply. Certificate rejections are
 * raised as ConnectionCertificateException carrying the chain the manager last saw.
 */
package biz.brarorex.extdevice.client;

import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;

import com.sun.net.ssl.HttpsURLConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.Vector;

import javax.net.ssl.SSLException;

public class BinaryRPCHttpsConnectionClient extends ServerConnection.RpcConnectionClient {

    private static class BinaryRPCHttpsConnectionClientFactory implements ServerConnection.RpcConnectionClientFactory {
        private final String _sslProtocol;
        private final SslHelper.PinningTrustManager _pinningTrustManager;

        private BinaryRPCHttpsConnectionClientFactory(String sslProtocol, SslHelper.PinningTrustManager pinningTrustManager) {
            _sslProtocol = sslProtocol;
            _pinningTrustManager = pinningTrustManager;
        }

        public ServerConnection.RpcConnectionClient create(String hostName, int port) throws IOException {
            return new BinaryRPCHttpsConnectionClient(hostName, port, _sslProtocol, _pinningTrustManager);
        }
    }

    public static ServerConnection.RpcConnectionClientFactory getFactory(String sslProtocol, SslHelper.PinningTrustManager pinningTrustManager) {
        return new BinaryRPCHttpsConnectionClientFactory(sslProtocol, pinningTrustManager);
    }

    /**
     * The fingerprint pair becomes a manager backed by the platform's default trust store, so a
     * chain is accepted either by normal validation or by matching the pinned fingerprint.
     */
    public static ServerConnection.RpcConnectionClientFactory getFactory(String sslProtocol, String fingerprintAlgorithm, String fingerprint) {
        return getFactory(sslProtocol, SslHelper.createTrustManager(fingerprintAlgorithm, fingerprint));
    }

    private final URL _url;
    private final String _sslProtocol;
    private final SslHelper.PinningTrustManager _pinningTrustManager;
    /**
     * Holds only the connection most recently opened by execute, which is the one close
     * disconnects.
     */
    private HttpsURLConnection _connection;

    private BinaryRPCHttpsConnectionClient(String hostName, int port, String sslProtocol, SslHelper.PinningTrustManager pinningTrustManager)
            throws IOException {

        super(port);
        _url = new URL("https", hostName, port, "/rpc/extdevice/binrpc");
        _sslProtocol = sslProtocol;
        _pinningTrustManager = pinningTrustManager;
    }

    public Object execute(final String methodName, final Vector params) throws IOException, ServerConnection.ConnectionException {

        // A fresh connection is opened for every call, since an HttpURLConnection instance serves
        // a single request.
        _connection = (HttpsURLConnection)_url.openConnection();
        // This must run before post connects, because the socket factory and host name verifier
        // only take effect when the connection is established.
        SslHelper.configureHttps(_connection, _sslProtocol, _pinningTrustManager);

        try {
            return post(_connection, methodName, params);
        } catch (SSLException e) {
            // Only SSL failures rooted in a certificate problem are translated; other SSL errors
            // propagate unchanged. The chain is null without a pinning manager, and otherwise is
            // whatever chain that shared manager checked last.
            if (isCausedByCertificateException(e)) {
                throw new
                        ConnectionCertificateException("Server certificate is untrusted.", _pinningTrustManager != null ? _pinningTrustManager._untrustedChain : null, e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Recurses down the cause chain starting at e's cause, not e itself, until getCause returns
     * null; for example SSLException -> RuntimeException -> CertificateException returns true on
     * the second level.
     */
    private boolean isCausedByCertificateException(Throwable e) {
        Throwable cause = e.getCause();
        if (cause != null) {
            if (cause instanceof CertificateException) {
                return true;
            } else {
                return isCausedByCertificateException(cause);
            }
        }
        return false;
    }

    public synchronized void close() {
        if (_connection != null)
            _connection.disconnect();
    }

    private static Object post(final HttpsURLConnection connection, final String methodName, final Vector params) throws IOException, ServerConnection.ConnectionException {

        // Headers and method must be set before getOutputStream, which connects; changing them
        // after connecting makes the connection throw.
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);

        OutputStream os = connection.getOutputStream();
        Serializer serializer = new Serializer(os);
        try {

            serializer.call(methodName, params);
            // Ensures output is written to connection
            serializer.flush();
        } finally {

            // Closing the request stream completes the body before the response code is requested.
            os.close();
        }

        // For example, a 500 reply with reason "Internal Server Error" becomes an IOException with
        // the message "500 (Internal Server Error)".
        int returnStatus = connection.getResponseCode();
        if (returnStatus != HttpURLConnection.HTTP_OK) {
            String message = connection.getResponseMessage();
            // The error stream is closed unread and the connection dropped before the failure is
            // thrown.
            InputStream es = connection.getErrorStream();
            if (es != null)
                es.close();
            connection.disconnect();
            throw new IOException(returnStatus + " (" + message + ")");
        }
        InputStream is = connection.getInputStream();
        Deserializer deserializer = new Deserializer(is);
        try {

            return deserializer.readReply();
        } catch (RPCFault e) {

            // Server faults become ConnectionException carrying only the fault message, keeping
            // them distinct from transport IOExceptions.
            throw new ServerConnection.ConnectionException(e.getMessage());
        } finally {

            is.close();
        }
    }
}
