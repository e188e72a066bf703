/*
 * Carries the server certificate chain, which may be null, alongside a connection failure so
 * callers can inspect the rejected certificates.
 */
package biz.brarorex.extdevice.client;

import java.security.cert.X509Certificate;

public class ConnectionCertificateException extends ServerConnection.ConnectionException {

    private final X509Certificate[] _chain;

    public ConnectionCertificateException(String message, X509Certificate[] chain, Throwable throwable) {
        super(message, throwable);
        _chain = chain;
    }

    public X509Certificate[] getCertificates() {
        return _chain;
    }
}
