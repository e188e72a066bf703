/*
 * Builds a TLS socket factory whose key managers come from a caller-supplied key store, then
 * forwards every socket request, unchanged, to the factory of that context. The constructor does
 * all the work once, and the overrides only forward, so the cipher lists and socket behaviour are
 * those of the JDK's TLS implementation. Setup failures come out as an unchecked exception.
 */
package biz.brarorex.pcng.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSL socket factory that presents a client certificate from the given key store, for LDAP servers
 * that authenticate clients by certificate. Server certificates are checked with the JVM's default
 * trust store. JNDI finds a socket factory through a static getDefault() method, which the
 * subclasses provide.
 */
public class ClientCertSSLSocketFactory extends SSLSocketFactory {

    private static final Logger logger = LoggerFactory.getLogger(ClientCertSSLSocketFactory.class);

    private final SSLSocketFactory delegate;

    /**
     * Protected, so only subclasses create instances.
     */
    protected ClientCertSSLSocketFactory(final KeyStore clientKeyStore, final char[] clientKeyStorePassword) {
        try {
            // Listing the aliases walks the whole enumeration, so the list is built only when
            // debug logging is on.
            if (logger.isDebugEnabled()) {
                logger.debug("Create SSL context for '{}' client key store: {}", clientKeyStore.getType(),
                        Collections.list(clientKeyStore.aliases()));
            }
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The password unlocks the private key entries; a wrong one fails here with a
            // GeneralSecurityException.
            kmf.init(clientKeyStore, clientKeyStorePassword);
            final SSLContext context = SSLContext.getInstance("TLS");
            // Passing null for the trust managers and the random source makes JSSE use its
            // defaults for both.
            context.init(kmf.getKeyManagers(), null, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Wrapped as unchecked, so the constructor declares no checked exception to its
            // subclasses.
            throw new IllegalStateException("Cannot create SSL context with the client certificate", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, which the caller connects itself.
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes s.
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
}
