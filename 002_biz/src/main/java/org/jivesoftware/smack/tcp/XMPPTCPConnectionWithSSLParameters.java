package org.jivesoftware.smack.tcp;

import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * An XMPP connection over TCP whose TLS upgrade ("proceed" from the server after STARTTLS) lets a
 * subclass set parameters on the new SSL socket before its handshake starts, through
 * {@link #configureSecureParams(SSLSocket)}.
 * <p>
 * Written for Smack 4.0.x, where the TLS upgrade is the package-private
 * {@code proceedTLSReceived()} of {@link XMPPTCPConnection}; the private members that upgrade
 * uses (reader/writer set-up, the TLS flag and the packet writer) are reached by reflection.
 * Client certificates are taken only from a custom SSL context set on the configuration.
 */
public abstract class XMPPTCPConnectionWithSSLParameters extends XMPPTCPConnection {

    protected XMPPTCPConnectionWithSSLParameters(ConnectionConfiguration config) {
        super(config);
    }

    /**
     * Called with the new SSL socket, layered over the plain one, before the handshake.
     */
    abstract void configureSecureParams(SSLSocket sslSocket);

    @Override
    void proceedTLSReceived() throws Exception {
        final ConnectionConfiguration config = getConfiguration();
        SSLContext context = config.getCustomSSLContext();
        if (context == null) {
            context = SSLContext.getInstance("TLS");
            context.init(null, null, new SecureRandom());
        }

        final Socket plain = socket;
        final SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(plain,
                plain.getInetAddress().getHostAddress(), plain.getPort(), true);
        sslSocket.setSoTimeout(0);
        sslSocket.setKeepAlive(true);
        configureSecureParams(sslSocket);
        socket = sslSocket;

        // Reader and writer now go through the secured socket.
        invoke(this, "initReaderAndWriter");

        sslSocket.startHandshake();

        final HostnameVerifier verifier = config.getHostnameVerifier();
        if (verifier != null && !verifier.verify(getServiceName(), sslSocket.getSession())) {
            throw new CertificateException("Hostname verification of certificate failed. Certificate does not authenticate "
                    + getServiceName());
        }

        field("usingTLS").setBoolean(this, true);

        // Hand the new writer to the packet writer and open a new stream over TLS.
        final Object packetWriter = field("packetWriter").get(this);
        final Writer writer = (Writer) field("writer").get(this);
        final Method setWriter = findMethod(packetWriter.getClass(), "setWriter", Writer.class);
        call(setWriter, packetWriter, writer);
        invoke(packetWriter, "openStream");
    }

    private Field field(String name) throws NoSuchFieldException {
        final Field field = ReflectionHelper.getFieldByName(getClass(), name)
                .orElseThrow(() -> new NoSuchFieldException(name));
        field.setAccessible(true);
        return field;
    }

    private static void invoke(Object target, String name) throws Exception {
        final Method method = ReflectionHelper.getMethodByName(target.getClass(), name)
                .orElseThrow(() -> new NoSuchMethodException(name));
        call(method, target);
    }

    private static Method findMethod(Class<?> cl, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> current = cl; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void call(Method method, Object target, Object... args) throws Exception {
        method.setAccessible(true);
        try {
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw e;
        }
    }
}
