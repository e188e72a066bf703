/*
 * Builds SSL contexts and host name verifiers for the client connections and probes whether a port
 * speaks SSL. createTrustManager wraps the platform's default trust manager in a
 * PinningTrustManager that falls back to a fingerprint match. configureHttps pairs that manager
 * with a verifier reading the flag the manager set during the handshake, so both must share one
 * instance. isSslPort connects with a thread-based timeout and handshakes while accepting any
 * certificate, so only protocol support is measured.
 */
package biz.brarorex.extdevice.client;

import com.sun.net.ssl.HostnameVerifier;
import com.sun.net.ssl.HttpsURLConnection;
import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SslHelper {

    private static final Logger logger = Logger.getLogger(SslHelper.class);

    /**
     * Returns false when the handshake fails or negotiates no cipher suite; connect failures,
     * timeouts and SSL context setup failures are wrapped in ConnectionException instead.
     */
    public static boolean isSslPort(final String host, final int port, final String sslProtocol,
                                    final int connectTimeoutMsecs) throws ServerConnection.ConnectionException {

        try {
            return checkSslConnection(host, port, sslProtocol, connectTimeoutMsecs);
        } catch (GeneralSecurityException e) {

            logger.error("Unable to use SSL: " + e);
            return false;
        } catch (Exception e) {

            // Unexpected problems here
            throw new ServerConnection.ConnectionException("Failed to connect to " + host + ":" + port + ".", e);
        }
    }

    public static PinningTrustManager createTrustManager(String fingerprintAlgorithm, String fingerprint) {

        try {

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

            // A null key store makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);

            // Only the first manager the factory returns is used, cast to the X509 interface.
            return new PinningTrustManager((X509TrustManager)tmf.getTrustManagers()[0], fingerprintAlgorithm, fingerprint);
        } catch (GeneralSecurityException e) {
            throw new ClientException("Failed to create SSL trust manager", e);
        }
    }

    public static void configureHttps(HttpsURLConnection connection, String sslProtocol,
                                      TrustManager trustManager) throws IOException {

        SSLContext sslContext = getSSLContext(sslProtocol, trustManager);

        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setHostnameVerifier(new ServerHostnameVerifier(trustManager));
    }

    public static SSLContext getSSLContext(String sslProtocol, TrustManager trustManager) throws IOException {

        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance(sslProtocol);
            // Null key managers and null randomness select the provider defaults; the single trust
            // manager passed decides which server chains are accepted.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
        } catch (Exception e) {

            logger.debug("Unable to configure HTTPS", e);
            // The cause is logged at debug level only and not attached to the IOException.
            throw new IOException("Unable to configure HTTPS");
        }
        return sslContext;
    }

    private static boolean checkSslConnection(String host, int port, String sslProtocol,
                                              int connectTimeoutMsecs) throws GeneralSecurityException,
            InterruptedException, IOException {

        // Any certificate is accepted so a probe against a self-signed server still completes its
        // handshake.
        SSLContext sslContext = SslHelper.getSSLContext(sslProtocol, new TrustAllTrustManager());

        logger.debug("Connecting to " + host + ":" + port + "...");

        Socket s = connectWithTimeout(host, port, connectTimeoutMsecs);
        // The read timeout on both the plain and the layered socket bounds the handshake; a value
        // of 0 means reads never time out.
        s.setSoTimeout(connectTimeoutMsecs);

        SSLSocketFactory f = sslContext.getSocketFactory();
        SSLSocket sslSocket;
        // Layers SSL over the already connected socket; true makes closing sslSocket close s too.
        sslSocket = (SSLSocket) f.createSocket(s, host, port, true);
        sslSocket.setSoTimeout(connectTimeoutMsecs);

        try {

            logger.debug("Initiating handshake...");
            sslSocket.startHandshake();
            // This suite name is what a session reports when no suite was negotiated, so it counts
            // as a failed probe.
            if (sslSocket.getSession().getCipherSuite().equals("SSL_NULL_WITH_NULL_NULL")) {

                logger.debug("Connected: " + host + ":" + port + " - SSL cipher suite invalid.");
                return false;
            } else {
                logger.debug("Connected: " + host + ":" + port + " - SSL handshake succeeded.");
                return true;
            }
        } catch (IOException e) {
            // Handshake failed
            // E.g. SSLHandshakeException
            logger.debug("Connected: " + host + ":" + port + " - SSL handshake failed: " + e);
            return false;
        } finally {
            sslSocket.close();
        }
    }

    /**
     * Runs the blocking Socket constructor, which takes no timeout, on a separate thread and waits
     * up to connectTimeoutMsecs; the two Reference holders bring the socket or the thrown
     * Throwable back to the caller.
     */
    private static Socket connectWithTimeout(final String host, final int port, final int connectTimeoutMsecs)
            throws InterruptedException, IOException {

        final Reference throwableReference = new Reference();
        final Reference socketReference = new Reference();

        Thread t = new Thread(new Runnable() {
            public void run() {

                try {

                    socketReference.value = new Socket(host, port);
                } catch (Throwable e) {

                    throwableReference.value = e;
                }
            }
        }, "");
        // As a daemon, a connect still hanging after the timeout cannot hold the JVM open; the
        // thread is left running.
        t.setDaemon(true);
        t.start();

        // join(0) waits without limit, so a zero timeout disables the connect timeout.
        t.join(connectTimeoutMsecs);
        if (t.isAlive()) {

            // Timed out
            throw new IOException("Network timeout after " + connectTimeoutMsecs + " msec");
        }

        if (throwableReference.value != null) {

            if (throwableReference.value instanceof IOException) {

                throw (IOException) throwableReference.value;
            } else {

                // Unexpected
                Throwable throwable = (Throwable) throwableReference.value;
                logger.error("Unexpected error from connection: " + throwable.getMessage(), throwable);
                // Non-IO throwables become an IOException carrying only the message.
                throw new IOException(throwable.getMessage());
            }
        } else {
            return (Socket) socketReference.value;
        }
    }

    public static class PinningTrustManager implements X509TrustManager {

        private final X509TrustManager _tm; // factory tm
        private final String _fingerprintAlgorithm;
        private final String _trustedFingerprint;
        /**
         * Set to every chain checked, accepted or not; package-visible so the HTTPS client can
         * attach it to ConnectionCertificateException.
         */
        X509Certificate[] _untrustedChain = null;
        /**
         * Reset on every check and set only when the pinned fingerprint, rather than default
         * validation, accepted the chain; ServerHostnameVerifier reads it.
         */
        volatile boolean _trustedByFingerprint = false;

        public PinningTrustManager(X509TrustManager tm, String fingerprintAlgorithm,
                                   String trustedFingerprint) {

            _tm = tm;
            _fingerprintAlgorithm = fingerprintAlgorithm;
            _trustedFingerprint = trustedFingerprint;
        }

        public boolean isClientTrusted(X509Certificate[] cert) {
            return _tm.isClientTrusted(cert);
        }

        /**
         * Default validation is asked first; the fingerprint is compared only after a rejection. A
         * blank pinned or computed fingerprint leaves the chain rejected, and the comparison
         * ignores letter case. A chain accepted by default validation leaves _trustedByFingerprint
         * false.
         */
        public boolean isServerTrusted(X509Certificate[] cert) {

            _untrustedChain = cert;
            _trustedByFingerprint = false;

            boolean trusted = _tm.isServerTrusted(cert);
            if (!trusted) {

                // Fall back to comparing the chain's fingerprint with the pinned one
                final String errorMessage = "Server certificate is untrusted";
                if (StringUtils.isBlank(_trustedFingerprint)) {

                    logger.debug(errorMessage + " - no fingerprint is trusted");
                } else {

                    String fingerprint = DeviceUtils.getFingerprint(_fingerprintAlgorithm, cert);
                    if (StringUtils.isBlank(fingerprint)) {

                        logger.debug(errorMessage + " - failed to get fingerprint");
                    } else {

                        trusted = StringUtils.equalsIgnoreCase(_trustedFingerprint, fingerprint);
                        _trustedByFingerprint = trusted;
                        if (!trusted) {

                            logger.debug(errorMessage + " - fingerprint is different to trusted fingerprint");
                            logger.debug(fingerprint + " (server)");
                            logger.debug(_trustedFingerprint + " (trusted)");
                        }
                    }
                }
            }
            return trusted;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return _tm.getAcceptedIssuers();
        }
    }

    /**
     * Always-trust trust manager.
     */
    private static class TrustAllTrustManager implements X509TrustManager {

        public boolean isClientTrusted(X509Certificate[] cert) {
            return true;
        }

        public boolean isServerTrusted(X509Certificate[] cert) {
            return true;
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static class ServerHostnameVerifier implements HostnameVerifier {

        private final TrustManager _trustManager;

        ServerHostnameVerifier(TrustManager trustManager) {
            _trustManager = trustManager;
        }

        /**
         * Called when the URL host and certificate host differ; any other trust manager type, or a
         * chain accepted by default validation, makes the mismatch fail.
         */
        public boolean verify(String urlHostname, String certHostname) {

            // A certificate matched by its pinned fingerprint is accepted whatever host name it carries
            return _trustManager instanceof PinningTrustManager
                    && ((PinningTrustManager) _trustManager)._trustedByFingerprint;
        }
    }
}
