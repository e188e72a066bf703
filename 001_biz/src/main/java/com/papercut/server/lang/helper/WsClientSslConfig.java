package com.papercut.server.lang.helper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jakarta.xml.ws.BindingProvider;

/**
 * SSL settings for SOAP and HTTP clients that talk to devices, which mostly have self-signed
 * certificates.
 */
public final class WsClientSslConfig {

    /**
     * Request context keys of the JAX-WS reference implementation.
     */
    private static final String SSL_SOCKET_FACTORY = "com.sun.xml.ws.transport.https.client.SSLSocketFactory";
    private static final String HOSTNAME_VERIFIER = "com.sun.xml.ws.transport.https.client.hostname.verifier";

    private static final HostnameVerifier ACCEPT_ALL_HOSTNAMES = (hostname, session) -> true;

    /**
     * Makes a not yet connected socket, typically with {@link javax.net.SocketFactory#createSocket()}
     * and a bind to a local address.
     */
    @FunctionalInterface
    public interface SocketCreator {
        Socket create(SSLSocketFactory socketFactory) throws IOException;
    }

    private WsClientSslConfig() {
    }

    /**
     * The port's HTTPS connections trust any certificate and accept any host name.
     */
    public static void configureNoTrustAndHostnameChecks(BindingProvider port)
            throws KeyManagementException, NoSuchAlgorithmException {
        Map<String, Object> requestContext = port.getRequestContext();
        requestContext.put(SSL_SOCKET_FACTORY, trustAllSocketFactory());
        requestContext.put(HOSTNAME_VERIFIER, ACCEPT_ALL_HOSTNAMES);
    }

    /**
     * An HTTPS connection trusts any certificate and accepts any host name; other connections are
     * left as they are.
     */
    public static void configureNoTrustAndHostnameChecks(HttpURLConnection connection)
            throws KeyManagementException, NoSuchAlgorithmException {
        if (connection instanceof HttpsURLConnection https) {
            https.setSSLSocketFactory(trustAllSocketFactory());
            https.setHostnameVerifier(ACCEPT_ALL_HOSTNAMES);
        }
    }

    /**
     * The port's HTTPS sockets are made by the creator, given the SSL socket factory already set on
     * the port (or the default one).
     */
    public static void setUnboundSocketCreator(BindingProvider port, SocketCreator socketCreator) {
        Map<String, Object> requestContext = port.getRequestContext();
        Object current = requestContext.get(SSL_SOCKET_FACTORY);
        SSLSocketFactory delegate = current instanceof SSLSocketFactory factory ? factory
                : HttpsURLConnection.getDefaultSSLSocketFactory();
        requestContext.put(SSL_SOCKET_FACTORY, new CreatorSocketFactory(delegate, socketCreator));
    }

    private static SSLSocketFactory trustAllSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        return context.getSocketFactory();
    }

    /**
     * Delegates to the wrapped factory, except that unconnected sockets come from the creator.
     */
    private static final class CreatorSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory delegate;
        private final SocketCreator socketCreator;

        CreatorSocketFactory(SSLSocketFactory delegate, SocketCreator socketCreator) {
            this.delegate = delegate;
            this.socketCreator = socketCreator;
        }

        @Override
        public Socket createSocket() throws IOException {
            return socketCreator.create(delegate);
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return delegate.createSocket(s, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return delegate.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            return delegate.createSocket(address, port, localAddress, localPort);
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }
    }
}
