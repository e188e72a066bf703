/*
 * An XMPP TCP connection that, when its TLS socket is configured, sets the SNI server name to the
 * host name of the connected address.
 */
package org.jivesoftware.smack.tcp;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XMPPTCPConnectionWithSni extends XMPPTCPConnectionWithSSLParameters {
    private static final Logger logger = LoggerFactory.getLogger(XMPPTCPConnectionWithSni.class);

    public XMPPTCPConnectionWithSni(ConnectionConfiguration config) {
        super(config);
    }

    @Override
    void configureSecureParams(SSLSocket sslSocket) {
        logger.debug("Set custom socket params for: {}", sslSocket);
        final SSLParameters sslParameters = sslSocket.getSSLParameters();

        // socket is the inherited plain socket; getHostName may do a reverse lookup when the
        // address was created from a literal IP.
        sslParameters.setServerNames(createSniNames(socket.getInetAddress().getHostName()));
        sslSocket.setSSLParameters(sslParameters);
    }

    private static List<SNIServerName> createSniNames(String ... hostNames) {
        // Each name becomes an SNIHostName, whose constructor throws IllegalArgumentException for
        // a name it does not accept.
        return Stream.of(hostNames).map(SNIHostName::new).collect(Collectors.toList());
    }
}
