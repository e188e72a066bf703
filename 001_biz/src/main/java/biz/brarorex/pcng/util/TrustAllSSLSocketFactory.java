/*
 * Wraps a TLS socket factory whose only trust manager accepts every certificate chain, and
 * forwards each socket and cipher-suite call to it. The same trust-manager instance is handed out
 * by getTrustAllTrustManager, so HTTP clients can pair it with this factory. getDefault builds a
 * new factory, and with it a new SSLContext, on each call.
 */
package biz.brarorex.pcng.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSL socket factory that accepts any server certificate. It is used where the configuration
 * allows untrusted (e.g. self-signed) certificates: by class name for JNDI LDAP and JavaMail, which
 * call {@link #getDefault()}, and directly for HTTP clients together with
 * {@link #getTrustAllTrustManager()}.
 */
public class TrustAllSSLSocketFactory extends SSLSocketFactory {

    private static final X509TrustManager TRUST_ALL_TRUST_MANAGER = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            // trust all
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            // trust all
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array means no certificate issuers are advertised when a client certificate
            // is chosen.
            return new X509Certificate[0];
        }
    };

    private final SSLSocketFactory _factory;

    public TrustAllSSLSocketFactory() {
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. A null SecureRandom leaves
            // the context to its default source.
            context.init(null, new TrustManager[] {TRUST_ALL_TRUST_MANAGER}, null);
            _factory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A missing TLS provider is rethrown unchecked, so callers of getDefault and of the
            // constructor see only a runtime exception.
            throw new IllegalStateException("Unable to create SSL context", e);
        }
    }

    /**
     * This static method is the one found by class name. It returns a separate instance each time
     * rather than a shared one.
     */
    public static SSLSocketFactory getDefault() {
        return new TrustAllSSLSocketFactory();
    }

    public static X509TrustManager getTrustAllTrustManager() {
        return TRUST_ALL_TRUST_MANAGER;
    }

    /**
     * Every override below delegates to _factory, so each socket created carries the context built
     * in the constructor.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return _factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return _factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return _factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return _factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return _factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return _factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return _factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return _factory.createSocket(address, port, localAddress, localPort);
    }
}
