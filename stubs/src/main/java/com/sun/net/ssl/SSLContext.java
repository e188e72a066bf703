// Stand-in for the device platform's com.sun.net.ssl.SSLContext (the JSSE 1.0 API that the device's Java runtime
// still ships and current JDKs no longer have). It holds only the members this project calls and
// works by handing over to javax.net.ssl.

package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {
    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    /** A chain is trusted when the given X.509 trust manager says so; other kinds are passed over. */
    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
            throws KeyManagementException {
        javax.net.ssl.TrustManager[] converted = null;
        if (trustManagers != null) {
            converted = new javax.net.ssl.TrustManager[trustManagers.length];
            for (int i = 0; i < trustManagers.length; i++) {
                final X509TrustManager tm = (X509TrustManager) trustManagers[i];
                converted[i] = new javax.net.ssl.X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        if (!tm.isClientTrusted(chain)) {
                            throw new CertificateException("Client certificate is not trusted");
                        }
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        if (!tm.isServerTrusted(chain)) {
                            throw new CertificateException("Server certificate is not trusted");
                        }
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        X509Certificate[] issuers = tm.getAcceptedIssuers();
                        return issuers != null ? issuers : new X509Certificate[0];
                    }
                };
            }
        }
        context.init(keyManagers, converted, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }
}
